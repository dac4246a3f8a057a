/*
 * Serves HTTP endpoints under trace that keep an in-memory ConcurrentHashMap of ServiceNode
 * objects keyed by service name and pass it to InvokeService for strategy setup, invocation and
 * recovery. Services enter the map only through /registry. Until then, the recovery and pattern
 * endpoints do nothing or return null for that name. The pattern endpoints rewrite each service's
 * per-second fault-rate list, and insertPattern persists it through a static mapper. Other
 * endpoints report CPU and memory, trigger GC, inspect or shut down the asyncTaskExecutor bean,
 * block and wake request threads on a shared monitor, and run a clustering benchmark. That
 * benchmark runs either in a loop on the request thread, stopped by a volatile flag, or on a
 * scheduled pool.
 */
package org.galraria.helloservice.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.galraria.helloservice.entity.ClusterUnit;
import org.galraria.helloservice.entity.FaultSimulation;
import org.galraria.helloservice.entity.FaultSimulator;
import org.galraria.helloservice.entity.MyClusterer;
import org.galraria.helloservice.entity.PatternPoint;
import org.galraria.helloservice.entity.ServiceNode;
import org.galraria.helloservice.service.testTrace.InvokeService;
import org.galraria.helloservice.service.util.TimeUtil;
import org.galraria.helloservice.service.util.TraceLogUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("trace")
public class traceController {
    /**
     * Several ThreadPoolTaskExecutor beans exist, so Spring falls back to the field name to pick
     * the asyncTaskExecutor bean.
     */
    @Autowired
    private ThreadPoolTaskExecutor asyncTaskExecutor;

    @Autowired
    private ApplicationContext context;

    @Resource
    private InvokeService invokeService;

    /*
     * 计算机资源监控相关类，用于度量测试过程中的资源开销
     */
    public static OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    /**
     * The com.sun cast on osBean is needed for getSystemCpuLoad, and memoryBean supplies the heap
     * and non-heap usage read in getMetrics.
     */
    public static MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

    /*
     * 提供一个接口，使客户端可以向服务端注册所有的服务信息，从而为调用服务提供服务信息
     * args:
     * {
     *      nodes: [{
     *          serviceName: "A",
     *          ...
     *      }]
     * }
     */
    @RequestMapping("/registry")
    public void registryService(@RequestBody String args) throws Exception {
        // Two random values in 0 to 31 inclusive are drawn and handed to the ID generator on every
        // registration call, so they change each time.
        long i1 = ThreadLocalRandom.current().nextLong(0, 32);
        long i2 = ThreadLocalRandom.current().nextLong(0, 32);
        invokeService.setIDGenerator(i1, i2);
        JSONObject requestJson = JSONObject.parseObject(args);
        // The body must contain a nodes array, because getJSONArray returns null otherwise and the
        // size call below then fails.
        JSONArray nodes = requestJson.getJSONArray("nodes");
        for (int i = 0; i < nodes.size(); ++i) {
            JSONObject serviceJson = nodes.getJSONObject(i);
            String serviceName = serviceJson.getString("serviceName");
            // A name already in the map keeps its first ServiceNode, so re-registering or listing
            // a name twice does not replace it.
            if (!allService.containsKey(serviceName)){
                allService.put(serviceName, new ServiceNode(serviceJson));
            }
        }
        // The whole map, including services from earlier calls, is passed on every registration.
        invokeService.init(allService);
    }

    /*
     * 初始化监控策略
     */
    @RequestMapping("/initStrategy")
    public void initStrategy(@RequestParam("time") int fullMonitorTime, @RequestParam("value") int initValue){
        invokeService.initMonitoringStrategy(allService, fullMonitorTime, initValue);
    }

    @RequestMapping("/initRandomStrategy")
    public void initRandomStrategy(@RequestParam("time") int fullMonitorTime, @RequestParam("count") int monitorCost){
        invokeService.initRandomMonitoringStrategy(allService, fullMonitorTime, monitorCost);
    }

    /*
     * 客户端需要持有服务节点对象的内存索引，这里可以获取相关内存信息
     */
    private Map<String, ServiceNode> allService = new ConcurrentHashMap<>();

    @RequestMapping("/print")
    public void printInfo(){
        allService.forEach((key, value) -> {
            System.out.println(value);
        });
    }

    /*
     * 清除某所有服务信息
     */
    @RequestMapping("/cleanMap")
    public void cleanMap() {
        allService.clear();
        invokeService.cleanMap();
    }

    /*
     * 调用一个服务，参数
     */
    @RequestMapping("/invoke")
    public String invokeHandler(@RequestParam("serviceName") String serviceName, @RequestParam("returnImmediately") String returnImmediately,
                                      @RequestParam("traceID") long traceID, @RequestParam("reqID") long reqID){
        // Only "true", in any case, takes the fire-and-forget path, and any other text waits for
        // the result.
        if (Boolean.parseBoolean(returnImmediately)){
            invokeService.invokeService(reqID, serviceName, allService, traceID);
            return "success";
        } else {
            CompletableFuture<Boolean> completableFuture = invokeService.invokeService(reqID, serviceName, allService, traceID);
            // join blocks this request thread until the invocation completes and throws
            // CompletionException if the future failed. A false result becomes "error".
            if (completableFuture.join()){
                return "success";
            }
            else {
                return "error";
            }
        }
    }

    @RequestMapping("/recovery")
    public void recovery(@RequestParam("serviceName") String serviceName, @RequestParam("timePoint") long timePoint){
        // An unregistered name is ignored silently rather than reported.
        if (!allService.containsKey(serviceName)) {
            return;
        }
        FaultSimulation faultSimulation = allService.get(serviceName).getFaultSimulation();
        invokeService.recovery(faultSimulation, timePoint);
    }

    /*
     * 全监控模式
     */
    @RequestMapping("/recovery_full_monitor")
    public void recoveryFullMonitoring() {

    }
    /*
     * 获取本机当前时间，单位秒
     */
    @RequestMapping("/time")
    public long currentTime(){
        // Integer division truncates, so a reading of 1,234,999 yields 1,234.
        return TimeUtil.currentTimeMillis() / 1000;
    }

    /*
     * 获取某服务每秒的故障率模式
     */
    @RequestMapping("/printPattern")
    public ArrayList<Double> printPattern(@RequestParam("serviceName") String serviceName){
        if (!allService.containsKey(serviceName)) {
            // An unknown service yields null, which gives an empty response body instead of an
            // error.
            return null;
        }
        FaultSimulation faultSimulation = allService.get(serviceName).getFaultSimulation();
        ArrayList<Double> doubleArrayList = new ArrayList<>();
        // Rates are listed in simulator order, one entry per second of the pattern.
        for (FaultSimulator fs : faultSimulation.getFaultTimeOutSimulators()) {
            doubleArrayList.add(fs.getFaultRate());
        }
        return doubleArrayList;
    }

    @RequestMapping("/setPatternBySeconds")
    public void setPatternBySeconds(@RequestBody String args) {
        JSONObject jsonArgs = JSONObject.parseObject(args);
        JSONArray patterns = jsonArgs.getJSONArray("patterns");
        for (int j = 0; j < patterns.size(); j++) {
            JSONObject patternInfo = patterns.getJSONObject(j);
            String serviceName = patternInfo.getString("serviceName");
            // Entries for unregistered services are skipped, and the rest of the batch is still
            // applied.
            if (!allService.containsKey(serviceName)) {
                continue;
            }
            JSONArray pattern = patternInfo.getJSONArray("pattern");

            ArrayList<FaultSimulator> faultSimulators = new ArrayList<>();
            for (int i = 0; i < pattern.size(); ++i) {
                // Each input is a success ratio turned into a fault rate, so the pattern [1.0,
                // 0.75] gives -1.0 and 0.25. The float literal 1.0f equals 1.0 exactly.
                double faultRate = 1.0f - pattern.getDouble(i);
                /*
                 * 故障率为0时以-1表示
                 */
                if (faultRate == 0) {
                    faultSimulators.add(new FaultSimulator(-1.0));
                } else {
                    faultSimulators.add(new FaultSimulator(faultRate));
                }

            }
            FaultSimulation faultSimulation = allService.get(serviceName).getFaultSimulation();
            // The new list replaces the service's previous simulators entirely, and its length
            // sets the number of seconds in the pattern.
            faultSimulation.setFaultTimeOutSimulators(faultSimulators);
        }
    }

    /*
     * 将模式持久化到持久层中
     */
    @RequestMapping("/insertPattern")
    public void insertPattern(@RequestParam("serviceName") String serviceName) {
        if (!allService.containsKey(serviceName)) {
            return;
        }
        List<FaultSimulator> faultSimulators = allService.get(serviceName).getFaultSimulation().getFaultTimeOutSimulators();
        List<PatternPoint> patternPoints = new ArrayList<>();
        long faultStartTime = allService.get(serviceName).getFaultSimulation().getFaultStartTime();
        // Simulator i is stamped 1000 ms after the fault start time per index, so index 2 gets
        // start + 2000. The long literal keeps the multiplication in long arithmetic.
        for (int i = 0; i < faultSimulators.size(); ++i) {
            FaultSimulator faultSimulator = faultSimulators.get(i);
            patternPoints.add(new PatternPoint(serviceName, faultStartTime + i * 1000L, faultSimulator.getCount(),
                    faultSimulator.getFailureCount(), faultSimulator.getFaultRate()));
        }
        TraceLogUtil.recoveryPointMapper.insertFaultSimulator(patternPoints);
    }

    /*
     * 打印异步线程池当前线程数
     */
    @RequestMapping("/test")
    public void test(){
        // Prints how many threads the asyncTaskExecutor pool currently holds, not its configured
        // limits.
        System.out.println(context.getBean("asyncTaskExecutor", ThreadPoolTaskExecutor.class).getPoolSize());
    }

    /**
     * Monitor shared by every testLock request on this singleton controller.
     */
    final Object lock = new Object();

    /*
     * count为1时等待，否则唤醒等待线程
     */
    @RequestMapping("/testLock")
    public void testLock(@RequestParam("count") int count){
        // A request with count 1 parks its server thread inside wait, which releases the monitor.
        // Only a later call with any other count wakes it, and that notifyAll wakes every waiting
        // request at once. Interruption and other exceptions are printed, not rethrown.
        if (count == 1){
           try {
               synchronized (lock) {
                   lock.wait();
                   System.out.println("Fuck");
               }
           } catch (Exception e) {
               System.out.println(e);
           }
        } else {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /*
     * 唤醒等待线程池
     */
    @RequestMapping("/recoveryLock")
    public void recoveryLock(){
        invokeService.recoveryLock();
    }

    /*
     * 获取当前CPU和内存的度量值
     */
    @RequestMapping("/getMetrics")
    public Map<String, Object> getMetrics(){
        // getSystemCpuLoad gives whole-machine load from 0.0 to 1.0, or a negative value when
        // unavailable.
        Double cpuUsage = osBean.getSystemCpuLoad();
        // Memory is reported in bytes as heap plus non-heap used, for example 200 MB plus 60 MB
        // gives about 260 MB.
        Long memoryUsed = memoryBean.getHeapMemoryUsage().getUsed() + memoryBean.getNonHeapMemoryUsage().getUsed();
        Map<String, Object> res = new HashMap<>();
        res.put("cpu", cpuUsage);
        res.put("memory", memoryUsed);
        return res;
    }

    /*
     * 更新分簇数目
     */
    @RequestMapping("/resetCluster")
    public void resetCluster(@RequestParam("size") int size){
        invokeService.resetCluster(size);
    }

    /*
     * 更新分簇R值
     */
    @RequestMapping("/setR")
    public void setR(@RequestParam("r") double r){
        invokeService.resetR(r);
    }

    /*
     * 关闭线程池
     */
    @RequestMapping("/shutdownPool")
    public void shutdownPool() {
        // The singleton is not recreated, so the pool stays shut down. Later submissions are then
        // rejected, and CallerRunsPolicy discards tasks for a pool that has been shut down.
        context.getBean("asyncTaskExecutor", ThreadPoolTaskExecutor.class).shutdown();
        System.gc();
    }

    /*
     * 用于强制GC
     */
    @RequestMapping("/gc")
    public void gc() {
        // System.gc only asks the JVM to collect and may return before, or without, a collection.
        System.gc();
    }

    /*
     * 指标聚类函数
     */
    public static MyClusterer myClusterer = new MyClusterer(50, 4);

    /**
     * Guava cache shared with the clusterer, holding at most 50 entries and evicting older ones
     * once full.
     */
    public static Cache<Long, ClusterUnit> clusterUnits = CacheBuilder.newBuilder()
            .maximumSize(50).concurrencyLevel(4).build();

    /**
     * volatile lets the loop in one request thread see the stop written by another request.
     */
    public static volatile boolean clusterTestFlag = false;
    @RequestMapping("/cluster")
    public void startCLusterTest() throws InterruptedException {
        clusterTestFlag = true;
        // The request does not return until /clusterStop is called. Each pass takes at least 100
        // ms, so a 30 ms clustering sleeps 70 ms, while a 120 ms one starts the next pass at once.
        while (clusterTestFlag) {
            long clusterStartTime= TimeUtil.currentTimeMillis();
            myClusterer.cluster(clusterUnits);
            long clusterTime = TimeUtil.currentTimeMillis() - clusterStartTime;
            if (clusterTime < 100) {
                Thread.sleep(100 - clusterTime);
            }
        }
    }

    @RequestMapping("/clusterStop")
    public void stopCLusterTest(){
        clusterTestFlag = false;
    }

    public static ScheduledExecutorService clusterTestTimer = Executors.newScheduledThreadPool(16);
    @RequestMapping("/clusterTimer")
    public void startCLusterTimerTest() {
        // Each call adds another fixed-rate task starting at once, so calling twice clusters twice
        // per 100 ms. A run that overruns delays the next run without overlapping it, and a thrown
        // exception stops that task's later runs.
        clusterTestTimer.scheduleAtFixedRate(() -> {
            myClusterer.cluster(clusterUnits);
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    @RequestMapping("/clusterTimerStop")
    public void stopCLusterTimerTest(){
        // With the executor's default policy, shutdown cancels the pending periodic runs, while a
        // run already in progress finishes.
        clusterTestTimer.shutdown();
        // A new pool lets /clusterTimer start again after a stop.
        clusterTestTimer = Executors.newScheduledThreadPool(16);
    }



}
