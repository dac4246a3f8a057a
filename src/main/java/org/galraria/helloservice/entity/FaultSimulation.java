/*
 * Drives time-based fault injection for one service from two configured patterns, one for timeouts
 * and one for errors. The constructor turns each pattern into a list of FaultSimulator slots, each
 * covering 100 ms, plus a template copy holding the configured rates. Each simulate call picks the
 * slot for the time elapsed since its cycle start. Once that time runs past the last slot, one
 * reset per cycle restores the template rates, clears the counters and restarts the cycle; a map
 * keyed on the old start time limits it to one reset. recovery rewrites the rates of up to 30
 * upcoming slots, and those edits last until the next reset.
 */
package org.galraria.helloservice.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.galraria.helloservice.config.AsyncThreadPoolTaskConfig;
import org.galraria.helloservice.exception.FaultSimulateSleepException;
import org.galraria.helloservice.service.util.TimeUtil;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class FaultSimulation {
    /**
     * Keys are timeout cycle start times whose reset has already run; computeIfAbsent on them lets
     * only the first caller that sees an expired cycle do the reset.
     */
    private final ConcurrentHashMap<Long, Boolean> tMap= new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Boolean> eMap= new ConcurrentHashMap<>();
    /**
     * Start of the current timeout cycle; the slot index is elapsed milliseconds from it divided
     * by 100. The error cycle keeps its own start, so the two cycles can restart at different
     * moments.
     */
    private long faultTimeOutStartTime;
    private long faultErrorStartTime;
    private final long sleepTime;
    public long getFaultStartTime() {
        return faultTimeOutStartTime;
    }
    public long getSleepTime() {
        return sleepTime;
    }
    private ArrayList<FaultSimulator> faultTimeOutSimulators = new ArrayList<>();
    /**
     * Holds the configured rates; each reset copies them back into the live slots, undoing any
     * recovery edits.
     */
    private ArrayList<FaultSimulator> templateFaultTimeOutSimulators = new ArrayList<>();

    private ArrayList<FaultSimulator> faultErrorSimulators = new ArrayList<>();
    private ArrayList<FaultSimulator> templateFaultErrorSimulators = new ArrayList<>();
    private ThreadPoolTaskExecutor taskExecutor;

    public void setFaultTimeOutSimulators(ArrayList<FaultSimulator> faultTimeOutSimulators) {
        this.faultTimeOutSimulators = faultTimeOutSimulators;
    }

    public void setFaultErrorSimulators(ArrayList<FaultSimulator> faultErrorSimulators) {
        this.faultErrorSimulators = faultErrorSimulators;
    }

    public ArrayList<FaultSimulator> getFaultTimeOutSimulators() {
        return faultTimeOutSimulators;
    }

    public ArrayList<FaultSimulator> getFaultErrorSimulators(){
        return faultErrorSimulators;
    }


    /**
     * Reads the keys faultTimeOutPattern, faultErrorPattern and faultSleepTime; a pattern of n
     * values yields n-1 slots, so it needs at least two values to give any slot.
     */
    public FaultSimulation(JSONObject faultSimulationJson){
        // faultSimulate time out and error patterns
        JSONArray faultTimeOutPatternJson = faultSimulationJson.getJSONArray("faultTimeOutPattern");
        JSONArray faultErrorPatternJson = faultSimulationJson.getJSONArray("faultErrorPattern");

        sleepTime = faultSimulationJson.getLongValue("faultSleepTime"); // 超时休眠时间

        ArrayList<Double> faultPatternBuffer = new ArrayList<>();
        for (int i=0; i<faultTimeOutPatternJson.size(); i++){
            faultPatternBuffer.add(faultTimeOutPatternJson.getDouble(i));
        }

        // Each adjacent pair yields one slot whose rate is one minus the later value, since start
        // plus span equals that value up to rounding; for example 1.0, 0.8, 0.9 gives slots with
        // rates of about 0.2 and 0.1.
        for (int i=1; i<faultPatternBuffer.size(); i++){
            double faultSpan = faultPatternBuffer.get(i) - faultPatternBuffer.get(i-1); // 相邻两点的故障率之差
            double startFaultRate = faultPatternBuffer.get(i-1); // 上一个故障率
            for (int j=0; j<1; j++){
                double faultRate = 1-(startFaultRate + faultSpan/(j+1));
                // An exact 0 is stored as -1, the marker recovery tests for; FaultSimulator never
                // fails for either value because its failure ratio is never negative.
                if (faultRate == 0){
                    faultTimeOutSimulators.add(new FaultSimulator(-1));
                    templateFaultTimeOutSimulators.add(new FaultSimulator(-1));
                }else{
                    faultTimeOutSimulators.add(new FaultSimulator(faultRate));
                    templateFaultTimeOutSimulators.add(new FaultSimulator(faultRate));
                }
            }

        }

        faultPatternBuffer.clear();
        for (int i=0; i<faultErrorPatternJson.size(); i++){
            faultPatternBuffer.add(faultErrorPatternJson.getDouble(i));
        }
        for (int i=1; i<faultPatternBuffer.size(); i++){
            double faultSpan = faultPatternBuffer.get(i) - faultPatternBuffer.get(i-1);
            double startFaultRate = faultPatternBuffer.get(i-1);
            for (int j=0; j<1; j++){
                double faultRate = 1-(startFaultRate + faultSpan/(j+1));
                if (faultRate == 0){
                    faultErrorSimulators.add(new FaultSimulator(-1));
                    templateFaultErrorSimulators.add(new FaultSimulator(-1));
                }else{
                    faultErrorSimulators.add(new FaultSimulator(faultRate));
                    templateFaultErrorSimulators.add(new FaultSimulator(faultRate));
                }
            }
        }
        // The executor is built from the same settings without a Spring context of its own; it starts
        // no thread until a task is submitted.
        taskExecutor = new AsyncThreadPoolTaskConfig().asyncTaskExecutor();
        faultTimeOutStartTime = TimeUtil.currentTimeMillis();
        faultErrorStartTime = TimeUtil.currentTimeMillis();
    }


    /**
     * Adds Gaussian noise with standard deviation 0.03 and clamps the result to 0..1; for example
     * 0.99 plus a draw of 0.02 returns 1.
     */
    public double addGaussianNoise(double value) {
        double randomNoise = 0.03 * ThreadLocalRandom.current().nextGaussian();
        double noisyValue = value + randomNoise;
        return Math.max(0, Math.min(1, noisyValue)); 
    }


    /**
     * Adds noise drawn uniformly from -0.05 to 0.05, clamped the same way; 0.02 with a draw of
     * -0.04 returns 0.
     */
    public double addUniformNoise(double value) {
        double randomNoise = 0.05 * ThreadLocalRandom.current().nextDouble(-1, 1);
        double noisyValue = value + randomNoise;
        return Math.max(0, Math.min(1, noisyValue)); 
    }

    public boolean simulateTimeOutFault() throws FaultSimulateSleepException {
        long currentTime = TimeUtil.currentTimeMillis();
        // todo: magic numbers!
        long buffStartTime = faultTimeOutStartTime;
        // Example: with 50 slots, 4999 ms elapsed gives slot 49, and 5000 ms gives 50, which
        // triggers the reset.
        int idx = (int)((currentTime-buffStartTime)/100);
        if (idx >= faultTimeOutSimulators.size()) {
            // Threads that read the same expired start find the key already present and skip the
            // reset; the entries stay in the map afterwards.
            tMap.computeIfAbsent(buffStartTime, key -> {
                for (int i = 0; i < faultTimeOutSimulators.size(); i++) {
                    faultTimeOutSimulators.get(i).resetFaultSimulator(templateFaultTimeOutSimulators.get(i).getFaultRate());
                }
                faultTimeOutStartTime = TimeUtil.currentTimeMillis();
                return true;  // 如果成功更新，就返回true
            });
            // Recomputed from the restarted cycle, so both the thread that reset and any that
            // skipped read an index near 0.
            idx = (int)((TimeUtil.currentTimeMillis()-faultTimeOutStartTime)/100);
            
        }
        return faultTimeOutSimulators.get(idx).simulateTimeOutFault(sleepTime, taskExecutor);
    }

    /**
     * Error counterpart of the timeout check, with the same 100 ms slots and single-reset rule but
     * no sleep time or executor.
     */
    public boolean simulateErrorFault(){
        long currentTime = TimeUtil.currentTimeMillis();
        // todo: magic numbers!
        long buffStartTime = faultErrorStartTime;
        int idx = (int)((currentTime-buffStartTime)/100);
        if (idx >= faultErrorSimulators.size()) {
            eMap.computeIfAbsent(buffStartTime, key -> {
                    for (int i = 0; i < faultErrorSimulators.size(); i++) {
                        faultErrorSimulators.get(i).resetFaultSimulator(templateFaultErrorSimulators.get(i).getFaultRate());
                    }
                    faultErrorStartTime = TimeUtil.currentTimeMillis();
                    return true;  // 如果成功更新，就返回true
                });
                idx = (int)((TimeUtil.currentTimeMillis()-faultErrorStartTime)/100);
            
        }
        return faultErrorSimulators.get(idx).simulateErrorFault();
    }


    @Override
    public String toString() {
        return "FaultSimulation{" +
                "faultStartTime=" + faultTimeOutStartTime +
                ", faultSleepTime=" + sleepTime +
                '}';
    }

    /**
     * Over up to 30 slots (3 s) from timePoint, either keeps them fault-free or keeps the current
     * slot fault-free and ramps the later ones linearly up to the end slot's rate.
     */
    public void recovery(long timePoint){
        System.out.println("Recovery of "+timePoint/1000+" at "+TimeUtil.currentTimeMillis()/100);
        try{
            // timeOut
            int recoveryIndex = (int)((timePoint - faultTimeOutStartTime)/100);
            int recoveryEndIndex = Math.min(recoveryIndex+30, faultTimeOutSimulators.size());
            // The rate of the window's last slot picks the mode: -1 there clears the whole window,
            // and any other value becomes the ramp target.
            if (faultTimeOutSimulators.get(recoveryEndIndex-1).getFaultRate()==-1){
                for (int i = recoveryIndex; i < recoveryEndIndex; i++) {
                    faultTimeOutSimulators.get(i).setFaultRate(-1); 
                }
            }else {
                faultTimeOutSimulators.get(recoveryIndex).setFaultRate(-1); // 当前100ms没故障，后续恢复故障
                // Example: end rate 0.3 over 30 slots gives a step of 0.01, so slot k after the
                // current one gets 0.01*k.
                double faultChangingSpan = (faultTimeOutSimulators.get(recoveryEndIndex-1).getFaultRate() / (recoveryEndIndex - recoveryIndex)); // 恢复故障率变化速度
                for (int i = recoveryIndex + 1; i < recoveryEndIndex; i++) {
                    faultTimeOutSimulators.get(i).setFaultRate(faultChangingSpan * (i - recoveryIndex)); // 故障率逐步恢复
                }
            }

            //error  
            recoveryIndex = (int)((timePoint - faultErrorStartTime)/100);
            recoveryEndIndex = Math.min(recoveryIndex+30, faultErrorSimulators.size());
           
            if (faultErrorSimulators.get(recoveryEndIndex-1).getFaultRate()==-1){
                for (int i = recoveryIndex; i < recoveryEndIndex; i++) {
                    faultErrorSimulators.get(i).setFaultRate(-1); 
                }
            }else {
                faultErrorSimulators.get(recoveryIndex).setFaultRate(-1); // 当前100ms没故障，后续恢复故障
                double faultChangingSpan = (faultErrorSimulators.get(recoveryEndIndex-1).getFaultRate() / (recoveryEndIndex - recoveryIndex)); // 恢复故障率变化速度
                for (int i = recoveryIndex + 1; i < recoveryEndIndex; i++) {
                    faultErrorSimulators.get(i).setFaultRate(faultChangingSpan * (i - recoveryIndex)); // 故障率逐步恢复
                }
            }
            
        }catch (Exception e){
            System.out.println(e);
        }
    }

}
