/*
 * Clusters monitoring samples with DBSCAN and scores the outcome against labels read from a CSV.
 * loadData fills the shared clusterParams tree, keyed by click time and then by service instance.
 * For each instance it stores the 4-value points, the expected and previous labels, and the host
 * of each row. modelLocalTest calls loadData itself and then clusters every instance's points in
 * parallel through getClusters. It marks points in the largest cluster 1 and all others 999, then
 * prints agreement counts; testCluster is a standalone run on random data.
 */
package org.galraria.helloservice.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import lombok.SneakyThrows;
import net.sf.javaml.clustering.Clusterer;
import net.sf.javaml.clustering.DensityBasedSpatialClustering;
import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.DenseInstance;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;

import org.springframework.stereotype.Service;

@Service
public class MLService {
    private final ExecutorService clusterPool = Executors.newFixedThreadPool(16);
    //Map clickTimeInt,Map instance,Map String,String/dataset/list<list<int>>
    private Map<String, Map<String, Map<String,Object>>> clusterParams = new HashMap<>();

    /**
     * Builds 22 random points of 100 coordinates each in [0, 10000). It runs DBSCAN with epsilon
     * 0.4 and a minimum of one point, then prints each point's 1-based number with its cluster
     * index.
     */
    public void testCluster(){
        // 创建数据点
        Dataset dataset = new DefaultDataset();
        // 随机生成数据点
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < 22; i++) {
            double[] values = new double[100];
            for (int j = 0; j < 100; j++) {
                values[j] = r.nextDouble(0, 10000);
            }
            dataset.add(new SparseInstance(values));
        }


        // 创建DBSCAN聚类器
        Clusterer dbscan = new DensityBasedSpatialClustering(0.4, 1);

        // 进行聚类
        Dataset[] clusters = dbscan.cluster(dataset);

        // 输出每个数据点所属的簇
        Map<Integer, Integer> clusterMapping = new HashMap<>();
        for (int clusterId = 0; clusterId < clusters.length; clusterId++) {
            Dataset cluster = clusters[clusterId];
            for (Instance instance : cluster) {
                // indexOf recovers the point's position in the input dataset, so cluster ids can
                // be printed in input order below.
                int originalId = dataset.indexOf(instance);
                clusterMapping.put(originalId, clusterId);
            }
        }
        for (int originalId = 0; originalId < dataset.size(); originalId++) {
            int clusterId = clusterMapping.get(originalId);
            System.out.println("Data point " + (originalId + 1) + " belongs to cluster " + clusterId);
        }
    }

    @SneakyThrows
    public void loadData(){
        //用try-with-resources关闭资源br,出错时也会关闭
        //读取csv,填入map：clickTimeInt -> serviceInstance -> {monitorIndex, indexCurrent, param(Dataset), result(list<list<int>>)}
        String csvFile = "C:\\sampleUser\\Files\\personal\\registorMonitorBlockchain\\allResources\\src\\hello-spring-cloud-alibaba-dependencies\\gateway-monitor\\model\\monitor.csv";

        // Columns by position: click time, service instance, monitor host, expected label,
        // previous result label, then four numeric features.
        String csvSeparator = ",";


        // Each load starts over, so a second call does not store every row again.
        clusterParams.clear();
        // 使用 try-with-resources，确保资源被正确关闭
        try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
            // 跳过第一行（列名行）
            br.readLine();

            String line;
            // 读取每一行
            while ((line = br.readLine()) != null) {
                // Quotes are stripped from the whole line before splitting, so "a","1" yields the
                // fields a and 1.
                String[] fields = line.trim().replace("\"", "").split(csvSeparator);


                // 解析每一列的值
                String clickTimeInt = fields[0];
                String serviceInstance = fields[1];
                String monitorHost = fields[2];
                int clusterExpect = Integer.parseInt(fields[3]);
                int clusterResult = Integer.parseInt(fields[4]);
                double x1= Double.parseDouble(fields[5]);
                double x2=Double.parseDouble(fields[6]);
                double x3=Double.parseDouble(fields[7]);
                double x4=Double.parseDouble(fields[8]);

                // 构建参数Map
                Map<String, Map<String,Object>> clickTimeIntMap = clusterParams.computeIfAbsent(clickTimeInt, k -> new HashMap<>());
                Map<String,Object> serviceInstanceMap = clickTimeIntMap.computeIfAbsent(serviceInstance, k -> new HashMap<>());
                Map<Integer,String> monitorIndex = (Map<Integer,String>) serviceInstanceMap.computeIfAbsent("monitorIndex", k -> new HashMap<>());
                // indexCurrent counts the rows already stored for this instance and is the shared
                // position in monitorIndex, param and result, which keeps the three aligned. For
                // example, the first row of an instance gets position 0 and the next gets 1.
                int indexCurrent = (int)serviceInstanceMap.getOrDefault("indexCurrent",0);
                Dataset paramList =  (Dataset) serviceInstanceMap.computeIfAbsent("param", k -> new DefaultDataset());
                List<List<Integer>> resultList =  (List<List<Integer>>) serviceInstanceMap.computeIfAbsent("result", k -> new ArrayList<>());

                monitorIndex.put(indexCurrent,monitorHost);//维护当前
                paramList.add(new DenseInstance(new double[]{x1,x2,x3,x4}));//一个instance{x,y}代表dataset中一个点：[[1,1],[2,2]]表示二维平面上两个点(1,1)和(2,2)
                List<Integer> resultEntry = new ArrayList<>();
                resultEntry.add(clusterExpect);
                resultEntry.add(clusterResult);
                resultList.add(resultEntry);

                // Written back after the inserts; without it the next row would reuse the same
                // monitorIndex key while param and result keep growing.
                serviceInstanceMap.put("indexCurrent",indexCurrent+1);
            }
        }

    }

    /**
     * Labels each point 1 if it lies in its instance's largest cluster and 999 otherwise. It then
     * counts labels that differ from the previous-result column and labels that disagree with or
     * match the expected column.
     */
    public void modelLocalTest() throws ExecutionException, InterruptedException {
        //测试聚类是否正确
        this.loadData();

        int differentCnt=0;
        int wrongCnt=0;
        int correctCnt=0;

        Map<String,Map<String,Future<Dataset[]>>> clusterResultDict = new HashMap<>();

        ExecutorService pool = Executors.newFixedThreadPool(10);
        for (Map.Entry<String, Map<String, Map<String, Object>>> clickTimeEntry : clusterParams.entrySet()) {
            String clickTimeInt = clickTimeEntry.getKey();
            Map<String, Map<String, Object>> instanceData = clickTimeEntry.getValue();

            clusterResultDict.put(clickTimeInt,new HashMap<>());

            for (Map.Entry<String, Map<String, Object>> instanceEntry : instanceData.entrySet()) {
                String instance = instanceEntry.getKey();
                Map<String, Object> clusterParam = instanceEntry.getValue();
                clusterResultDict.get(clickTimeInt).put(instance,pool.submit(() -> getClusters((Dataset) clusterParam.get("param"))));
            }
        }
        // shutdown only blocks new submissions, and the already queued jobs still run, so the
        // futures read below complete.
        pool.shutdown();

        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : clusterParams.entrySet()) {
            String clickTimeInt = entry.getKey();
            Map<String, Map<String, Object>> instanceData = entry.getValue();




            for (Map.Entry<String, Map<String, Object>> instanceEntry : instanceData.entrySet()) {
                String instance = instanceEntry.getKey();
                Map<String, Object> clusterParam = instanceEntry.getValue();


                // get blocks until this instance's job is done; an exception inside getClusters
                // surfaces here as ExecutionException.
                Dataset[] result = clusterResultDict.get(clickTimeInt).get(instance).get();


                //找到最大cluster的index
                int maxIndex =0,maxLen=0;
                // Strict > keeps the first cluster on ties. With no clusters, maxIndex stays 0 and
                // the labelling loop below does nothing.
                for (int i = 0,len = result.length;i < len;i++){
                    Dataset value = result[i];
                    if (value.size()>maxLen){
                        maxIndex = i;
                        maxLen = value.size();
                    }
                }

                //找到最大簇外的点，将999填入第三列，剩余为1
                Dataset param = (Dataset) clusterParam.get("param");
                for (int i = 0,j = result.length;i < j;i++) {
                    Dataset value = result[i];
                    for (Instance item : value) {
                        // The position links the point back to its result entry, relying on param
                        // and result positions being aligned as loadData builds them.
                        int originalId = param.indexOf(item);//返回该instance在dataset的index
                        // The label is appended to the stored entry itself, so it becomes element
                        // 2 after expected (0) and previous result (1).
                        List<Integer> resultItem = ((List<List<Integer>>) clusterParam.get("result")).get(originalId);//标注999 or 1
                        if (i!=maxIndex ){
                            resultItem.add(999);
                        }else {
                            resultItem.add(1);
                        }
                        // Counted as different when previous 1 became 999, or previous anything
                        // other than 1 became 1. Example: entry [1, 1] labelled 999 counts once as
                        // different and once as wrong.
                        if(resultItem.get(1)==1 && resultItem.get(2)==999) differentCnt++;//与原聚类结果不同
                        else if(resultItem.get(1)!=1 && resultItem.get(2)== 1) differentCnt++;//与原聚类结果不同
                        // Only the exact pairs 1/999 and 999/1 count as wrong; every other
                        // combination, including an expected value that is neither, counts as
                        // correct.
                        if (resultItem.get(0)==1 && resultItem.get(2)== 999) wrongCnt++;//与期望结果不符
                        else if (resultItem.get(0)== 999 && resultItem.get(2)==1) wrongCnt++;//与期望结果不符
                        else correctCnt++;//与期望结果一致

                    }
                }
            }

        }

        System.out.println("CorrectCnt: "+correctCnt);
        System.out.println("DifferentCnt cluster: "+differentCnt);
        System.out.println("WrongCnt cluster: "+wrongCnt);

    }

    /**
     * Runs DBSCAN with epsilon 0.2 and a minimum of one point on the given points and returns the
     * clusters. modelLocalTest calls it from pool threads, one dataset per job.
     */
    public Dataset[] getClusters(Dataset param) {
        // 创建DBSCAN聚类器
        Clusterer dbscan = new DensityBasedSpatialClustering(0.2, 1);

        // 进行聚类
        return dbscan.cluster(param);
    }


}
