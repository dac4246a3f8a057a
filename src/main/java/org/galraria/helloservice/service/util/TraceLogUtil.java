/*
 * Buffers trace records in memory and moves them to the database in batches. Request threads
 * append through the static add methods. A poller drains each buffer with the process methods,
 * which swap its contents out under the list's lock, and passes the batch to the async insert
 * methods. A second buffer stages TempLog batches and releases them once it is large or a minute
 * has passed. The Spring-created instance stores the mappers in static fields so static callers
 * can reach them.
 */
package org.galraria.helloservice.service.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galraria.helloservice.entity.CallingLog;
import org.galraria.helloservice.entity.TempLog;
import org.galraria.helloservice.mapper.CallingLogMapper;
import org.galraria.helloservice.mapper.RecoveryPointMapper;
import org.galraria.helloservice.mapper.SampledServiceStateMapper;
import org.galraria.helloservice.mapper.ServiceStateMapper;
import org.galraria.helloservice.mapper.TempLogMapper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class TraceLogUtil {
    /************************************************* 日志处理 **************************************************/
    public TraceLogUtil(TempLogMapper tempLogMapper, CallingLogMapper callingLogMapper, ServiceStateMapper serviceStateMapper, SampledServiceStateMapper sampledServiceStateMapper, RecoveryPointMapper recoveryPointMapper) {
        // Copies the injected mappers into static fields; the insert methods read them from there,
        // so this bean must have been constructed before they run.
        TraceLogUtil.tempLogMapper = tempLogMapper;
        TraceLogUtil.callingLogMapper = callingLogMapper;
        TraceLogUtil.serviceStateMapper = serviceStateMapper;
        TraceLogUtil.sampledServiceStateMapper = sampledServiceStateMapper;
        TraceLogUtil.recoveryPointMapper = recoveryPointMapper;
    }

    public static int batchSize = 25000;

    // 0. 用于记录tempLog的列表
    private static final List<TempLog> tempLogList = Collections.synchronizedList(new ArrayList<>());

    // 1. 用于记录callingLog的列表
    private static final List<CallingLog> callingLogList = Collections.synchronizedList(new ArrayList<>());

    // 2. 批量写入数据库的mapper
    private static TempLogMapper tempLogMapper;
    private static CallingLogMapper callingLogMapper;

    public static ServiceStateMapper serviceStateMapper;

    public static SampledServiceStateMapper sampledServiceStateMapper;

    public static RecoveryPointMapper recoveryPointMapper;

    public static void addTempLog(TempLog tempLog) {
        tempLogList.add(tempLog);
    }

    public static void addCallingLog(CallingLog callingLog) {
        callingLogList.add(callingLog);
    }

    public List<TempLog> processTempLogs(){
        List<TempLog> returnList;
        // A synchronizedList locks on itself, so holding its monitor makes the copy and the clear
        // one step: an add from another thread lands either in this batch or in the next, never
        // between them.
        synchronized (tempLogList) {
            returnList = new ArrayList<>(tempLogList);
            tempLogList.clear();
        }
        // An empty drain returns null rather than an empty list, so callers must check for null
        // before inserting.
        if (returnList.size() == 0) {
            return null;
        }
        return returnList;
    }

    public List<CallingLog> processCallingLogs(){
        List<CallingLog> returnList;
        synchronized (callingLogList) {
            returnList = new ArrayList<>(callingLogList);
            callingLogList.clear();
        }
        if (returnList.size() == 0) {
            return null;
        }
        return returnList;
    }

    /**
     * Runs on the logInsertExecutor pool when called through the Spring proxy, so the caller
     * returns at once; the printed time covers only the batch insert.
     */
    @Async("logInsertExecutor")
    public void insertBatchTempLog(List<TempLog> insertList) {
        long startTime = TimeUtil.currentTimeMillis();
        tempLogMapper.batchInsertTempLogs(insertList);
        long timeUsed = TimeUtil.currentTimeMillis() - startTime;
        System.out.println(Thread.currentThread().getName() + " insert " + insertList.size() + " invoke rows, using " + timeUsed + " ms");
    }

    @Async("logInsertExecutor")
    public void insertBatchCallingLog(List<CallingLog> insertList) {
        long startTime = TimeUtil.currentTimeMillis();
        callingLogMapper.batchInsertCallingLogs(insertList);
        long timeUsed = TimeUtil.currentTimeMillis() - startTime;
        System.out.println(Thread.currentThread().getName() + " insert " + insertList.size() + " call rows, using " + timeUsed + " ms");
    }

    /**
     * Prints one comma-separated line whose first field is the calling thread's name, followed by
     * the arguments in parameter order.
     */
    public static void spanLog(long reqID, String invoker, long startTime, long callingEndTime, long monitorStartTime, long endTime, String ipaddr, String logDetail) {
        String log = Thread.currentThread().getName() + "," + reqID + "," + invoker + "," + startTime + "," + callingEndTime + "," + monitorStartTime + "," + endTime + "," + ipaddr + "," + logDetail;
        System.out.println(log);
    }

    public static void waitingTimeLog(String callingLog) {
        System.out.println(callingLog);
    }

    /************************************************** 异步日志处理工具 **************************************************/
    //用于记录待插入的tempLog的列表
    private static final List<TempLog> insertTempLogList = Collections.synchronizedList(new ArrayList<>());
    //上次插入的时间
    private static long lastInsertTime = 0;

    //添加到要插入的列表中，在getInsertTempLogListIfNeeded中进行处理
    public void addInsertList(List<TempLog> returnList) {
        // addAll on a synchronizedList holds the list's lock, so it cannot interleave with the
        // copy-and-clear below.
        insertTempLogList.addAll(returnList);
    }

    //列表超过250000条或距上次插入超过60秒时，取出列表内的内容用于插入
    public synchronized List<TempLog> getInsertTempLogListIfNeeded() {
        // Because lastInsertTime starts at 0, the first call always flushes. After that, a flush
        // needs more than 250000 staged entries or over 60000 ms since the last flush; for
        // example, 1000 entries staged 61 s after the last flush are returned.
        if (insertTempLogList.size() > 250000 || TimeUtil.currentTimeMillis() - lastInsertTime > 60000) {
            List<TempLog> returnList;
            synchronized (insertTempLogList) {
                returnList = new ArrayList<>(insertTempLogList);
                insertTempLogList.clear();
            }
            // The timestamp is reset even when nothing was staged, so an empty flush still delays
            // the next time-based flush by a full minute.
            setLastInsertTime(TimeUtil.currentTimeMillis());
            if (returnList.size() == 0) {
                return null;
            }
            return returnList;
        }
        return null;
    }

    public static void setLastInsertTime(long lastInsertTime) {
        TraceLogUtil.lastInsertTime = lastInsertTime;
    }

    public static String logSeparator = "##";

    public static String secondarySeparator = "@@";
}
