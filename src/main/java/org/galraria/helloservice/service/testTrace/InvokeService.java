/*
 * Runs one simulated service node for a trace. It calls each downstream edge of that trace over
 * HTTP, either synchronously or fire-and-forget, then applies the node's simulated timeout and
 * error faults, and finally runs its local sql, calculate and sleep tasks, reporting whether
 * everything succeeded. monitorAndDoAllService also records response time and outcome in a
 * per-service QpsCollector cache keyed by sampleDuration slot; init must have built that cache,
 * and expired collectors are persisted through FullServiceStateRemovalListener. The static
 * tunables and maps are shared process-wide and are changed by the reset methods. The strategy
 * initialisers write per-time-unit monitoring bitmaps through StrategyMapper.
 */
package org.galraria.helloservice.service.testTrace;

import cn.hutool.core.lang.Snowflake;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.Striped;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.galraria.helloservice.entity.ClusterUnit;
import org.galraria.helloservice.entity.FaultSimulation;
import org.galraria.helloservice.entity.InvokeEdge;
import org.galraria.helloservice.entity.MyClusterer;
import org.galraria.helloservice.entity.QpsCollector;
import org.galraria.helloservice.entity.ServiceNode;
import org.galraria.helloservice.entity.Strategy;
import org.galraria.helloservice.exception.FaultSimulateSleepException;
import org.galraria.helloservice.mapper.StrategyMapper;
import org.galraria.helloservice.service.qps.FullServiceStateRemovalListener;
import org.galraria.helloservice.service.util.HttpUtil;
import org.galraria.helloservice.service.util.TimeUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.concurrent.ListenableFuture;

@Service
public class InvokeService {
    @Resource
    private SleepService sleepService;
    @Resource
    private CalculateService calculateService;
    @Resource
    private SqlService sqlService;

    @Resource
    private StrategyMapper strategyMapper;

    @Autowired
    private ApplicationContext context;

    private final ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * invoke使用的全局id生成器
     */
    private Snowflake IDGenerator;

    /**
     * 检测一次的时间单元
     */
    public static long timeUnitLength = 1000;

    /**
     * 采样间隔。
     */
    public static long sampleDuration = 100;

    /**
     * 触发聚类时的timeout停顿数量。
     */
    public static long clusterNum = 50;

    /**
     * Stays at -1 until resetR assigns it; no shown method reads it.
     */
    public static double recoveryR = -1;

    public static AtomicInteger clusterTimes = new AtomicInteger(0);

    /**
     * Counter whose next value becomes the key of each stored sleep future, so every simulated
     * timeout gets its own entry until its sleep ends.
     */
    public static AtomicLong sleepTimes = new AtomicLong(0);
    private final ConcurrentHashMap<Long, Future<?>> futureMap = new ConcurrentHashMap<>();


    /**
     * recoveryLock wakes threads waiting on this monitor.
     */
    public final Object lock = new Object();
    /**
     * 服务名，QpsCollector的缓存
     */
    public static ConcurrentHashMap<String, Cache<Long, QpsCollector>> fullServiceStates = new ConcurrentHashMap<>();
    /**
     * Created by init and stopped by cleanMap; cleanMap before init would fail on a null
     * scheduler.
     */
    ScheduledExecutorService fullServiceStateScheduler;

    /**
     * 服务名，采样监控每个现象单元的cache
     */
    public static ConcurrentHashMap<String, Cache<Long, QpsCollector>> sampledServiceStates = new ConcurrentHashMap<>();

    /**
     * 服务名，聚类信息
     */
    public static Cache<String, MyClusterer> dbscanClusters = CacheBuilder.newBuilder().maximumSize(60).concurrencyLevel(4).build();

    /**
     * 并发锁,锁key
     */
    private static final Striped<Lock> locks = Striped.lazyWeakLock(16);

    /**
     * 服务名，每个qps单元的cache
     */
    public static ConcurrentHashMap<String, Cache<Long, ClusterUnit>> clusterUnits = new ConcurrentHashMap<>();

    /**
     * The cast to the com.sun interface exposes extra OS metrics beyond the standard
     * java.lang.management bean.
     */
    public static OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    public static MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

    ScheduledExecutorService sampledServiceStateScheduler;
    ScheduledExecutorService sampledServiceStateRecoveryScheduler;

    /**
     * 监测策略map
     */
    public static ConcurrentHashMap<String, Cache<Long, boolean[]>> monitorStrategyMap = new ConcurrentHashMap<>();


    /**
     * Must run before any invoke call. Both invoke methods call nextId for every edge, so a null
     * generator throws as soon as a node has an edge.
     */
    public void setIDGenerator(long workerID, long datacenterID) {
        this.IDGenerator = new Snowflake(workerID, datacenterID);
    }

    /**
     * Spring runs this on the "asyncTaskExecutor" pool only when it is called through the bean
     * proxy. startTime is taken here, so the recorded RT covers downstream calls, faults and local
     * tasks.
     */
    @Async("asyncTaskExecutor")
    public CompletableFuture<Boolean> invokeService(long reqID, String serviceName, Map<String, ServiceNode> allService, long traceID) {

        long startTime = TimeUtil.currentTimeMillis();

        boolean result=monitorAndDoAllService(reqID,serviceName,allService,traceID,startTime);

        return CompletableFuture.completedFuture(result);

    }

    /**
     * 监控与正式服务
     */
    public boolean monitorAndDoAllService(long reqID,String serviceName,Map<String,ServiceNode> allService,long traceID,long startTime){
        // flag starts true and any failure clears it. Nothing short-circuits, so every edge and
        // task still runs after a failure.
        boolean flag=true;

        ServiceNode serviceNode = allService.get(serviceName);
        List<InvokeEdge> invokees = serviceNode.getInvokeEdges();
        ArrayList<String[]> thingsTODO = serviceNode.getThingsTODO();

        for (int i = 0; i < invokees.size(); i++) {

            // An ID is drawn for every edge, including the ones skipped just below.
            long newReqID = IDGenerator.nextId();
            InvokeEdge invokeEdge = invokees.get(i);

            // The literal string "null" marks an edge with no callee.
            if (invokeEdge.getInvokee().equals("null")) {
                continue;
            }
            // A node holds edges for many traces, and only the current trace's edges are followed.
            if (invokeEdge.getTraceID() != traceID) {
                continue;
            }

            List<String> ipList = allService.get(invokeEdge.getInvokee()).getIpList();
            // Picks a callee instance by clock. For example, with 3 addresses at millis ending
            // ...1001, 1001 % 3 = 2 selects the third. An empty list throws ArithmeticException.
            String ip = ipList.get((int) (TimeUtil.currentTimeMillis() % ipList.size()));
            // The callee name is appended directly to the ip entry, and the remaining parameters
            // start with "&". The ip entry must therefore already carry the path and the start of
            // the query string.
            String ipaddr = ip + invokeEdge.getInvokee() + "&traceID=" + traceID + "&returnImmediately=" + invokeEdge.isReturnImmediately()+"&reqID="+newReqID;

            // isType true means a blocking call whose reply is checked, and false means
            // fire-and-forget.
            if (invokeEdge.isType()) {
                Response response = null;
                // Here the request always passes a null client, so the edge's timeOut has no
                // effect. An exception from the call, such as a refused connection, clears flag.
                try {
                    response = HttpUtil.httpRequest(ipaddr, null, null, "GET",null);
                    String tmp = response.body().string();

                    // A non-200 status or a body of exactly "error" counts as a failed call.
                    if (response.code()!=200) {
                        flag=false;
                    }
                    if (tmp.equals("error")) {
                        flag=false;
                    }
                }catch (Exception e){
                    flag=false;
                }finally {
                    // Closing in finally returns the connection to OkHttp's pool even when reading
                    // the body failed.
                    if (response != null) {
                        response.close();
                    }
                }
            } else {
                try {
                    // An async request can only fail here while being submitted, and that
                    // clears flag as in doAllService.
                    HttpUtil.asyncHttpRequest(ipaddr, null, null, "GET");
                }catch (Exception e){
                    flag=false;
                }
            }
        }

        FaultSimulation fs = allService.get(serviceName).getFaultSimulation();//得到隐蔽故障种类以及参数
        boolean sleepFlag=false;
        try {
            // A true result marks a timeout that is not slept on this thread; it is replayed later
            // on the async pool. The sleep exception only marks failure and does not set
            // sleepFlag.
            boolean timeoutFault = fs.simulateTimeOutFault();
            if (timeoutFault) {
                sleepFlag=true;
                flag=false;
            }
        } catch (FaultSimulateSleepException e) {
            flag=false;
        }

        if (fs.simulateErrorFault()) {
            flag=false;
        }
        // Local tasks run after all downstream calls and fault checks. logDetail is passed as
        // null, and the callee never reads it.
        if (!monitorServiceOfInvoker(thingsTODO, null)) {
            flag=false;
        }

        long endTime = TimeUtil.currentTimeMillis();

        // Rounds the end time down to its sampling slot. For example, 12345 with sampleDuration
        // 100 gives 12300, so a request that spans a slot boundary counts in the slot where it
        // finished.
        long qpsCollectorIndex = endTime - endTime % sampleDuration;
        // init must have created this service's cache, otherwise asMap below throws
        // NullPointerException.
        Cache<Long, QpsCollector> qpsCollectorCache=fullServiceStates.get(serviceName);

        // computeIfAbsent on the cache's map view lets concurrent requests in the same slot share
        // one collector. The entry expires 1.3*sampleDuration after it is written, which is 130 ms
        // with the default of 100.
        QpsCollector qpsCollector=qpsCollectorCache.asMap().computeIfAbsent(qpsCollectorIndex, key -> new QpsCollector(key, serviceName));
        if(sleepFlag){
            // The simulated sleep never happened on this path, so its length is added to the RT.
            // For example, 40 ms measured plus 500 ms of sleep records 540.
            qpsCollector.addRt(endTime-startTime+fs.getSleepTime());
        }else{
            qpsCollector.addRt(endTime-startTime);
        }
        // Each call adds exactly one success or one exception to its slot.
        if(flag){
            qpsCollector.addSuccess();
        }else{
            qpsCollector.addException();
        }

        // The simulated timeout occupies a thread of the async pool instead of blocking this one.
        if(sleepFlag){
            try {
                // The executor is looked up from the context on every timeout, which gives the
                // same pool that @Async uses.
                ThreadPoolTaskExecutor executor = context.getBean("asyncTaskExecutor", ThreadPoolTaskExecutor.class);
                long sleepKey = sleepTimes.getAndIncrement();
                ListenableFuture<?> future = executor.submitListenable(() -> {
                    try {
                        Thread.sleep(fs.getSleepTime());
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag lets the pool thread see that it was
                        // interrupted.
                        Thread.currentThread().interrupt();
                    }
                });
                futureMap.put(sleepKey, future);
                // The entry leaves the map once its sleep is over, at once if it already is.
                future.addCallback(result -> futureMap.remove(sleepKey), e -> futureMap.remove(sleepKey));
            } catch (Exception e) {
                // A submission failure, such as a rejection by the pool, escapes as an unchecked
                // exception after the metrics above were already recorded.
                throw new RuntimeException(e);
            }

        }

        // The caller gets the outcome only after the metrics are recorded and any simulated sleep
        // has been handed off.
        return flag;
    }


    /**
     * Does the same work as monitorAndDoAllService without recording metrics. It differs in three
     * ways: it applies each edge's read timeout, lets a blocking call's runtime exceptions propagate,
     * and ignores the boolean returned by the timeout fault.
     */
    public boolean doAllService(String serviceName,Map<String,ServiceNode> allService,long traceID){
        boolean flag=true;

        ServiceNode serviceNode = allService.get(serviceName);
        List<InvokeEdge> invokees = serviceNode.getInvokeEdges();
        ArrayList<String[]> thingsTODO = serviceNode.getThingsTODO();

        for (int i = 0; i < invokees.size(); i++) {

            long newReqID = IDGenerator.nextId();
            InvokeEdge invokeEdge = invokees.get(i);

            if (invokeEdge.getInvokee().equals("null")) {
                continue;
            }
            if (invokeEdge.getTraceID() != traceID) {
                continue;
            }
            List<String> ipList = allService.get(invokeEdge.getInvokee()).getIpList();
            String ip = ipList.get((int) (TimeUtil.currentTimeMillis() % ipList.size()));
            String ipaddr = ip + invokeEdge.getInvokee() + "&traceID=" + traceID + "&returnImmediately=" + invokeEdge.isReturnImmediately()+"&reqID="+newReqID;

            if (invokeEdge.isType()) {
                Response response = null;
                try {
                    long timeOut=invokeEdge.getTimeOutWaitingTime();
                    // A timeOut of 0 uses the shared client. Any other value derives a client with
                    // that read timeout in milliseconds, and newBuilder lets it share the shared
                    // client's connection pool.
                    if (timeOut == 0) {
                        response = HttpUtil.httpRequest(ipaddr, null, null, "GET",null);
                    } else {
                        OkHttpClient myClient = HttpUtil.okHttpClient.newBuilder().readTimeout(timeOut, TimeUnit.MILLISECONDS).build();
                        response = HttpUtil.httpRequest(ipaddr, null, null, "GET", myClient);
                    }
                    String tmp = response.body().string();
                    if (response.code()!=200) {
                        flag=false;
                    }
                    if (tmp.equals("error")) {
                        flag=false;
                    }
                }catch (IOException e){
                    // A read timeout surfaces as an IOException, so it lands here and marks
                    // failure. Other runtime exceptions propagate to the caller.
                    flag=false;
                }finally {
                    if (response != null) {
                        response.close();
                    }
                }
            } else {
                try {
                    HttpUtil.asyncHttpRequest(ipaddr, null, null, "GET");
                }catch (Exception e){
                    flag=false;
                }
            }
        }

        FaultSimulation fs = allService.get(serviceName).getFaultSimulation();//得到隐蔽故障种类以及参数

        try {
            // The return value is discarded, so only a thrown sleep exception counts as a failure
            // here.
            fs.simulateTimeOutFault();
        } catch (FaultSimulateSleepException e) {
           flag=false;
        }

        if (fs.simulateErrorFault()) {
            flag=false;
        }
        if (!doServiceOfInvoker(thingsTODO)) {
            flag=false;
        }
        return flag;
    }

    /**
     * 监测端执行服务的各项任务（sql、calculate、sleep）
     * @param thingsTODO
     * @param logDetail
     * @return
     */
    private boolean monitorServiceOfInvoker(ArrayList<String[]> thingsTODO,StringBuffer logDetail) {
        // Each task is a pair of kind and argument: "sql" or "calculate" with a repeat count, or
        // "sleep" with milliseconds. Unknown kinds are skipped, and a failing task clears flag
        // while the rest still run.
        boolean flag=true;

        for(int i=0;i<thingsTODO.size();i++){
            if(thingsTODO.get(i)[0].equals("sql")){
                // parseInt runs outside the try, so a malformed sql count throws out of the
                // method. The calculate branch parses inside its try and only clears flag.
                int repeatTimes = Integer.parseInt(thingsTODO.get(i)[1]);
                try {
                    sqlService.doSqlWithDBApi(repeatTimes);
                }catch (Exception e){
                    flag=false;
                }
            }else if(thingsTODO.get(i)[0].equals("calculate")){
                try {
                    int repeatTimes = Integer.parseInt(thingsTODO.get(i)[1]);
                    calculateService.calculate(repeatTimes);
                }catch (Exception e){
                    flag=false;
                }
            }else if(thingsTODO.get(i)[0].equals("sleep")){
                // Like the sql branch, a malformed sleep time escapes the method rather than
                // clearing flag.
                long sleepTime=Long.parseLong(thingsTODO.get(i)[1]);
                try {
                    sleepService.serviceSleep(sleepTime);
                }catch (Exception e){
                    flag=false;
                }
            }
        }
        return flag;
    }

    /**
     * Uses the same task rules as monitorServiceOfInvoker, including which malformed counts throw
     * and which only clear flag.
     */
    private boolean doServiceOfInvoker(ArrayList<String[]> thingsTODO){
        boolean flag=true;

        for(int i=0;i<thingsTODO.size();i++){
            if(thingsTODO.get(i)[0].equals("sql")){
                int repeatTimes = Integer.parseInt(thingsTODO.get(i)[1]);
                try {
                    sqlService.doSqlWithDBApi(repeatTimes);
                }catch (Exception e){
                    flag=false;
                }
            }else if(thingsTODO.get(i)[0].equals("calculate")){
                try {
                    int repeatTimes = Integer.parseInt(thingsTODO.get(i)[1]);
                    calculateService.calculate(repeatTimes);
                }catch (Exception e){
                    flag=false;
                }
            }else if(thingsTODO.get(i)[0].equals("sleep")){
                long sleepTime=Long.parseLong(thingsTODO.get(i)[1]);
                try {
                    sleepService.serviceSleep(sleepTime);
                }catch (Exception e){
                    flag=false;
                }
            }
        }

        return flag;
    }



    /**
     * Forwards straight to the node's FaultSimulation and adds nothing.
     */
    public void recovery(FaultSimulation faultSimulation, long timePoint) {
        faultSimulation.recovery(timePoint);
    }



    public void initMonitoringStrategy(Map<String,ServiceNode> allService,int fullMonitorTime,int initValue){
        List<Strategy> strategies=new ArrayList<>();
        StringBuilder result=new StringBuilder();
        // Number of sampling slots per time unit: 1000 / 100 = 10 with the defaults.
        int count= (int) (timeUnitLength/ sampleDuration);
        // The first value goes in here, and the loop adds the remaining count-1 with commas
        // between them. For example, count 3 and initValue 1 give "1,1,1", and count 1 gives just
        // "1".
        if(count==1){
            result.append(initValue);
        }else{
            result.append(initValue).append(",");
        }
        for(int i = 1; i<count; i++){
            result.append(initValue);
            if(i<count-1){
                result.append(",");
            }
        }
        String finalString=result.toString();


        allService.forEach((key,value) -> {
            // The start is the current time-unit index, which is seconds with the defaults. It is
            // read separately per service, so services can start one unit apart if a boundary
            // passes during the loop.
            long startTime=TimeUtil.currentTimeMillis()/ timeUnitLength;
            // Adds one strategy row per time unit, covering fullMonitorTime consecutive units.
            for(long offset = 0; offset<fullMonitorTime; offset++){
                strategies.add(new Strategy(key,startTime+offset,finalString));
            }
        });

        // All rows for all services go to the database in one batch after the loop.
        strategyMapper.insertStrategies(strategies);
    }


    /**
     * 每个时间单元随机选取monitorCost个采样单元进行监测
     * @param allService
     * @param fullMonitorTime
     * @param monitorCost
     */
    public void initRandomMonitoringStrategy(Map<String,ServiceNode> allService,int fullMonitorTime,int monitorCost){
        // For each service and time unit, marks monitorCost distinct sampling slots out of count
        // with "1" and the rest with "0". For example, count 10 and monitorCost 3 could give
        // "0,1,0,0,1,0,0,0,1,0".
        List<Strategy> strategies=new ArrayList<>();
        int count= (int) (timeUnitLength/ sampleDuration);
        ThreadLocalRandom r=ThreadLocalRandom.current();
        allService.forEach((key,value) -> {
            long startTime=TimeUtil.currentTimeMillis()/ timeUnitLength;
            for(long offset = 0; offset<fullMonitorTime; offset++){
                StringBuilder result=new StringBuilder();
                if(count!=1){
                    List<Integer> monitorUnits=new ArrayList<>();
                    int costCount=0;
                    // The loop redraws until it has monitorCost distinct indexes. monitorCost must
                    // not exceed count, or it never finishes.
                    while(costCount<monitorCost){
                        Integer index=r.nextInt(count);
                        if(!monitorUnits.contains(index)){
                            monitorUnits.add(index);
                            costCount++;
                        }
                    }
                    boolean[] booleanArray = new boolean[count];
                    for (Integer index : monitorUnits) {
                        booleanArray[index] = true;
                    }
                    for(int j = 0; j<count; j++){
                        boolean flag=booleanArray[j];
                        if(flag){
                            result.append("1");
                        }else{
                            result.append("0");
                        }
                        if(j<count-1){
                            result.append(",");
                        }
                    }
                    strategies.add(new Strategy(key,startTime+offset,result.toString()));
                }else{
                    // With a single slot per unit, monitorCost is ignored and the slot is switched
                    // on or off with equal chance.
                    result.append(r.nextInt(2));
                    strategies.add(new Strategy(key,startTime+offset,result.toString()));
                }
            }
        });

        strategyMapper.insertStrategies(strategies);
    }

    public void init(Map<String,ServiceNode> allService) {

        for (String serviceName : allService.keySet()) {
            // Each service gets its own cache of up to 200 slot collectors. Each cache has its own
            // removal listener and therefore its own 16-thread insert pool. Entries expire
            // 1.3*sampleDuration after they are written.
            fullServiceStates.put(serviceName, CacheBuilder
                    .newBuilder()
                    .maximumSize(200)
                    .concurrencyLevel(4)
                    .expireAfterWrite((long)(1.3*sampleDuration), TimeUnit.MILLISECONDS)
                    .removalListener(new FullServiceStateRemovalListener())
                    .build());
        }

        // 创建定时器
        fullServiceStateScheduler = Executors.newScheduledThreadPool(1);

        // 启动定时器，定时清理过期条目
        fullServiceStateScheduler.scheduleAtFixedRate(() -> {
            // Guava expires entries lazily, during cache activity. Calling cleanUp every
            // 15*sampleDuration (1500 ms by default) makes expired collectors reach the removal
            // listener even when a service gets no traffic.
            fullServiceStates.forEach((key, value) -> value.cleanUp());
        },0, 15*sampleDuration, TimeUnit.MILLISECONDS);

    }


    /**
     * notifyAll requires the monitor, which is why it runs inside the synchronized block.
     */
    public void recoveryLock() {
        synchronized (lock) {
            lock.notifyAll();
            System.out.println("Damn");
        }
    }


    /**
     * Only services already present in clusterUnits and dbscanClusters are replaced. Each gets a
     * fresh cache, or a fresh clusterer, of the new size, and the cluster counter restarts at
     * zero.
     */
    public void resetCluster(int size) {
        clusterNum = size;
        clusterTimes.getAndSet(0);
        clusterUnits.replaceAll((n, v) -> CacheBuilder.newBuilder().maximumSize(size).concurrencyLevel(4).build());
        dbscanClusters.asMap().replaceAll((n, v) -> new MyClusterer(size, 4));
    }

    public void resetR(double r) {
        recoveryR = r;
    }

    public void cleanMap() {
        // Removing the caches from the map does not invalidate them, so collectors still inside
        // never reach the removal listener. init has to run again before monitorAndDoAllService.
        fullServiceStates.clear();
        fullServiceStateScheduler.shutdown();
    }
}
