/*
 * Simulates majority-vote reads over a set of CouchDB nodes, some labelled as cheaters, and
 * measures how often and how quickly the vote lands on an honest node. initFHDB takes the first
 * configured addresses and gives each node an identity label; createIndex, getMFHUrls,
 * queryMonitorChain and readSecondDataFromMonitorChain read the fields it fills, so it must run
 * before them. Each sampling round draws distinct node indices, sends one timestamp-range _find
 * query to those nodes through HttpUtil, and counts the labels of the drawn nodes, repeating until
 * one label reaches a threshold set by the coefficient. queryTask repeats the same experiment on
 * local lists so it can run asynchronously, and writes its statistics to a file.
 */
package org.galraria.helloservice.service;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.galraria.helloservice.service.util.HttpUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;

@Service
@Repository
public class CouchService {
    Logger logger = LoggerFactory.getLogger(CouchService.class);
    ThreadLocalRandom r = ThreadLocalRandom.current();
    /**
     * Addresses chosen by initFHDB, indexed by node number from 0 to couchNumber - 1; getMFHUrls
     * and createIndex read it.
     */
    List<String> FHDBAddress = new ArrayList<>();
    /**
     * Every node address (host:port/) that the couchdb.nodes setting lists.
     */
    @Value("${couchdb.nodes}")
    List<String> allDBAddr;

    /**
     * Identity label per node index: 0 for honest nodes, 1 shared by every colluding node, and a
     * distinct negative value for each remaining cheater, so lone cheaters never pool their counts
     * in a vote.
     */
    List<Integer> nodeCheated = new ArrayList<>();
    Integer couchNumber;
    Integer cheatNumber;
    Integer colludeNumber;

    /**
     * Initial sample size per round and the fraction of it that one label must reach; both are
     * boxed and stay null until initFHDB sets them.
     */
    Integer m;
    Double coefficient;

    /**
     * Must run before the methods that read FHDBAddress, nodeCheated, couchNumber, m or
     * coefficient.
     */
    public void initFHDB(int couchNumber, int cheatNumber, int colludeNumber, int m, double coefficient) {
        /**
         * 算法选择fhdb地址，获得couchnumber个url，指定初试节点数m和系数
         * */
        this.couchNumber = couchNumber;
        this.cheatNumber = cheatNumber;
        this.colludeNumber = colludeNumber;
        this.m = m;
        this.coefficient = coefficient;

        FHDBAddress.clear();
        nodeCheated.clear();
        // couchNumber must not exceed the number of known addresses, or get throws
        // IndexOutOfBoundsException. Both lists are cleared first, so calling this again replaces
        // the earlier setup.
        for (int i=0;i<couchNumber;i++){
            FHDBAddress.add(allDBAddr.get(i));
        }
        // Example: couchNumber 6, cheatNumber 3, colludeNumber 2 gives honest 3, and the loops
        // below build labels [0, 0, 0, 1, 1, -5].
        int honest = couchNumber - cheatNumber;
        int idx = 0;
        for (;idx<honest;idx++){
            nodeCheated.add(0);
        }
        for (;idx<honest+colludeNumber;idx++){
            nodeCheated.add(1);
        }
        for (;idx<couchNumber;idx++){
            // Multiplying by idx gives each independent cheater its own value, because idx differs
            // for every node.
            nodeCheated.add(-1*idx);
        }
    }

    public void createIndex() throws IOException {
        // CouchDB index definition on the timestamp field, which the timestamp range selectors
        // used by the query methods can be served from.
        String body = "{\n" +
                "   \"index\": {\n" +
                "      \"fields\": [\n" +
                "         \"timestamp\"\n" +
                "      ]\n" +
                "   },\n" +
                "   \"name\": \"timestamp-index\",\n" +
                "   \"type\": \"json\"\n" +
                "}";
        // Each node gets its own request; a failure is printed and the loop goes on to the next
        // node.
        for (String db:FHDBAddress){
            // Addresses end with a slash, so the database name is appended directly.
            String url = "http://"+db+"monitorchannel_monitor/_index";
            try {
                Response r = HttpUtil.httpRequest(url,null,body,"POST",null);
                // assert only runs when the JVM enables assertions; otherwise a null body surfaces
                // as an exception from string() and is caught below.
                assert r.body() != null;
                System.out.println(r.body().string());
                r.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The first m entries of randomNumList select nodes from FHDBAddress, so the list needs at
     * least m entries and each must be below FHDBAddress.size().
     */
    public List<String> getMFHUrls(String path, Integer m, List<Integer> randomNumList){
        List<String> urlList = new ArrayList<String>();
        int randomNum;
        for (int i=0;i<m;i++){
            StringBuilder url = new StringBuilder();
            randomNum = randomNumList.get(i);
            url.append("http://").append(FHDBAddress.get(randomNum)).append(path);
            urlList.add(url.toString());
        }
        return urlList;
    }

    /**
     * Same as getMFHUrls but reads the caller's address list, which lets queryTask avoid the
     * shared FHDBAddress field.
     */
    public List<String> getMTaskUrls(String path, Integer m, List<Integer> randomNumList,List<String> taskDBAddress){
        List<String> urlList = new ArrayList<String>();
        int randomNum;
        for (int i=0;i<m;i++){
            StringBuilder url = new StringBuilder();
            randomNum = randomNumList.get(i);
            url.append("http://").append(taskDBAddress.get(randomNum)).append(path);
            urlList.add(url.toString());
        }
        return urlList;
    }

    /**
     * Draws from [start, end) and rejects repeats, returning nums distinct values in draw order;
     * nums must not exceed end - start or the loop cannot finish, and end must exceed start for
     * nextInt. Example: nums 3, start 0, end 5 might give [4, 1, 3].
     */
    public List<Integer> getRandomNumList(int nums, int start, int end){
        List<Integer> list = new ArrayList<Integer>();
        Random r = new Random();
        while (list.size() != nums) {
            int num = (r.nextInt(end - start) + start);
            if (!list.contains(num)) {
                list.add(num);
            }
        }
        return list;
    }

    /**
     * Logs and returns the statistics of trails independent votes; initFHDB must have run, and
     * trails must be at least 1 because the averages divide by it and the percentile lookups index
     * timeList.
     */
    public String readSecondDataFromMonitorChain(String name, Long startTimeStamp, Long endTimeStamp,int trails) throws Exception {
        /**
         * 按时间段反复抽样查询，统计正确率、抽样数量和耗时
         */
        double correctNum = 0;
        double totalVisitNum = 0;
        double totalRound = 0;
        double maxVnum = 0;
        long maxTime = 0;
        long totalTime = 0;
        ArrayList<Long> timeList = new ArrayList<>();
        int maxRound = 0;
        for (int q=0;q<trails;q++) {
            long start = System.currentTimeMillis();
                String data = "{\n" +
                        "   \"selector\": {\n" +
                        "      \"timestamp\": {\n" +
                        "         \"$gte\": " + startTimeStamp + ",\n" +
                        "         \"$lte\": " + endTimeStamp + "\n" +
                        "      }\n" +
                        "   },\n" +
                        "   \"fields\": [\"_id\", \"timestamp\", \"monitorData\",\"monitorTime\",\"receiveTimestamp\"],\n" +
                        "   \"limit\":"+10000+"" +
                        "}";
                // maxvalue is the highest label count seen in any single round of this trial, and
                // maxIdentity is the label that set it.
                int maxvalue = 0;
                int round = 0;
                int visitNum = 0;
                int maxIdentity = 0;
                // The loop variable m shadows the field and never changes, so every round draws
                // this.m nodes and the threshold stays ceil(coefficient * m). Example: m 5,
                // coefficient 0.5 needs one label on 3 of the 5 drawn nodes. A label appears at
                // most m times per round, so the threshold must not exceed m; with coefficient 0
                // or less no round runs and the trial counts as correct.
                for (int m = this.m; maxvalue < Math.ceil(this.coefficient * m); ) {
                    List<Integer> randomNumsList = getRandomNumList(m, 0, couchNumber);
                    // The query goes to the drawn nodes, but the outcome below is decided only
                    // from their labels.
                    HttpUtil.asyncBatchPost(getMFHUrls(name + "/" + "_find", m, randomNumsList), data);
                    //统计签名身份出现次数
                    List<Integer> chosenCouchIdentity = new ArrayList<>();
                    for (Integer integer : randomNumsList) {
                        chosenCouchIdentity.add(nodeCheated.get(integer));
                    }
                    //对数字List进行计数
                    Map<Integer, Integer> couchIdentityCount = new HashMap<>();
                    for (Integer identity : chosenCouchIdentity) {
                        couchIdentityCount.put(identity, couchIdentityCount.getOrDefault(identity, 0) + 1);
                    }
                    //统计出现次数最多的元素
                    for (Map.Entry<Integer, Integer> entry : couchIdentityCount.entrySet()) {
                        int frequency = entry.getValue();
                        // Strict comparison keeps whichever label reached a count first, in
                        // HashMap iteration order within a round, and a later round replaces
                        // maxIdentity only when it beats the earlier best.
                        if (frequency > maxvalue) {
                            maxvalue = frequency;
                            maxIdentity = entry.getKey();
                        }
                    }

                    // Prints the running maximum from the sixth round on.
                    if (round > 4) {
                        System.out.println();
                        System.out.print("max::");
                        System.out.println(maxvalue);
                    }
                    round++;
                    // totalVisitNum spans all trials for the average; visitNum is this trial's
                    // count, used for the maximum.
                    totalVisitNum += m;
                    visitNum += m;
                }
                long time = System.currentTimeMillis() - start;
                if (visitNum > maxVnum) {
                    maxVnum = visitNum;
                }
                // Example: labels [0, 0, 1, 0, -5] give label 0 a count of 3, meeting threshold 3,
                // so the trial counts as correct.
                boolean cheated = maxIdentity != 0;
                if (!cheated) {
                    correctNum += 1;
                }
                totalRound += round;
                if (round > maxRound) {
                    maxRound = round;
                }
                totalTime += time;
                timeList.add(time);
                if (time > maxTime) {
                    maxTime = time;
                }
                // Progress is printed at q 0, 100, 200 and so on.
                if (q % 100 == 0) {
                    System.out.println(q + " trails of total " + trails + " finished.");
                }
            }
            System.out.println();
            // Sorted ascending so the index lookups below act as percentiles.
            Collections.sort(timeList,new Comparator<Long>() {
                @Override
                public int compare(Long o1, Long o2) {
                    return (int) (o1-o2);
                }
            });
            logger.info("初始抽取节点数:{},初始系数:{}",this.m,this.coefficient);
            logger.info("测试轮数：{},正确率:{},平均抽样数量：{},平均抽样轮数:{},最大抽样数量:{},最大抽样轮数:{},",
                    trails,(correctNum / trails),(totalVisitNum / trails),(totalRound / trails),maxVnum,maxRound);
            // Percentile indices are size/10, size/2 and (size/10)*9; with 1000 trials these are
            // entries 100, 500 and 900. Fewer than 10 trials makes the 10% and 90% lookups both
            // read index 0.
            logger.info("平均测试时间：{},10%分位测试时间:{},50%分位测试时间:{},90%分位测试时间:{},最大测试时间:{},",
                    (totalTime / trails),timeList.get(timeList.size()/10),timeList.get(timeList.size()/2),
                    timeList.get((timeList.size()/10)*9),maxTime);
            // Same figures as the log lines; maxVnum is cast because %d rejects a double.
            return String.format("初始抽取节点数:%d,初始系数:%.2f\n", this.m, this.coefficient)
                    + String.format("测试轮数：%d,正确率:%.5f,平均抽样数量：%.5f,平均抽样轮数:%.5f,最大抽样数量:%d,最大抽样轮数:%d,\n", trails, (correctNum / trails),
                    (totalVisitNum / trails), (totalRound / trails), (int)maxVnum, maxRound)
                    + String.format("平均测试时间：%d,10分位测试时间:%d,50分位测试时间:%d,90分位测试时间:%d,最大测试时间:%d,\n", (totalTime / trails),
                    timeList.get(timeList.size()/10),timeList.get(timeList.size()/2),
                    timeList.get((timeList.size()/10)*9), maxTime);
    }

    /**
     * Runs one vote on the fields set by initFHDB and keeps no statistics; if initFHDB has not
     * run, unboxing the null field m throws NullPointerException.
     */
    public void queryMonitorChain(String name, Long startTimeStamp, Long endTimeStamp) throws Exception {
        /**
         * 按时间段抽样查询数据
         */
        String data = "{\n" +
                "   \"selector\": {\n" +
                "      \"timestamp\": {\n" +
                "         \"$gte\": " + startTimeStamp + ",\n" +
                "         \"$lte\": " + endTimeStamp + "\n" +
                "      }\n" +
                "   },\n" +
                "   \"fields\": [\"_id\", \"timestamp\", \"monitorData\",\"monitorTime\",\"receiveTimestamp\"],\n" +
                "   \"limit\":"+10000+"" +
                "}";
        int maxvalue = 0;
        int round = 0;
        int visitNum = 0;
        // Same stopping rule as readSecondDataFromMonitorChain: rounds of this.m draws repeat
        // until one label's count in a single round reaches ceil(coefficient * m).
        for (int m=this.m; maxvalue < Math.ceil(this.coefficient * m);)
        {
            List<Integer> randomNumsList = getRandomNumList(m, 0, couchNumber);
            HttpUtil.asyncBatchPost(getMFHUrls(name+"/"+"_find", m, randomNumsList), data);
            //统计签名身份出现次数
            List<Integer> chosenCouchIdentity = new ArrayList<Integer>();
            for (Integer integer : randomNumsList) {
                chosenCouchIdentity.add(nodeCheated.get(integer));
            }
            //对数字List进行计数
            Map<Integer,Integer> couchIdentityCount = new HashMap<>();
            for (Integer identity : chosenCouchIdentity) {
                couchIdentityCount.put(identity, couchIdentityCount.getOrDefault(identity, 0) + 1);
            }
            //统计出现次数最多的元素
            for (Map.Entry<Integer, Integer> entry : couchIdentityCount.entrySet()) {
                int frequency = entry.getValue();
                if (frequency > maxvalue) {
                    maxvalue = frequency;
                }
            }

            if (round > 4) {
                System.out.println();
                System.out.print("max::");
                System.out.println(maxvalue);
            }
            round++;
            visitNum += m;
        }
    }

    /**
     * Calls HttpUtil.ipfsPostRequest with fixed arguments and prints the reply; the response is
     * closed in both branches, and any exception is printed, not thrown.
     */
    public void putIPFSPutTest() {
        try {
            Response response = HttpUtil.ipfsPostRequest("aaa","monitorChannel");
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                System.out.println(responseBody.string());
                response.close();
            }
            else {
                System.out.println("Null Body");
                response.close();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Calls HttpUtil.ipfsGetRequest with a fixed identifier and handles the reply, a missing body
     * and exceptions the same way as putIPFSPutTest.
     */
    public void putIPFSGetTest() {
        try {
            Response response = HttpUtil.ipfsGetRequest("QmNqQKFq7xqQz76aGTihW8UJvRmat52i3rSKjDMmDpHmVi");
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                System.out.println(responseBody.string());
                response.close();
            }
            else {
                System.out.println("Null Body");
                response.close();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the named executor. It builds local address and identity lists instead of touching
     * the shared fields, so parallel tasks with different parameters do not interfere. couchNumber
     * must not exceed the number of addresses in the couchdb.nodes setting.
     */
    @Async("asyncTaskExecutor")
    public void queryTask(String taskName,int couchNumber, int cheatNumber, int colludeNumber, int m, double coefficient) throws Exception {
        // These locals shadow the fields of the same names.
        List<String> taskDBAddress = new ArrayList<>();
        List<Integer> nodeCheated = new ArrayList<>();
        for (int i=0;i<couchNumber;i++) {
            taskDBAddress.add(allDBAddr.get(i));
        }
        int honest = couchNumber - cheatNumber;
        int idx = 0;
        for (;idx<honest;idx++){
            nodeCheated.add(0);
        }
        for (;idx<honest+colludeNumber;idx++){
            nodeCheated.add(1);
        }
        for (;idx<couchNumber;idx++){
            nodeCheated.add(-1*idx);
        }
        // Database name, time window and trial count are fixed here, not passed in.
        String name = "monitorchannel_monitor";
        long startTimeStamp = 1691238191000L;
        long endTimeStamp = 1691238193000L;
        int trails = 1000;
        double correctNum = 0;
        double totalVisitNum = 0;
        double totalRound = 0;
        double maxVnum = 0;
        long maxTime = 0;
        long totalTime = 0;
        ArrayList<Long> timeList = new ArrayList<>();
        int maxRound = 0;
        for (int q=0;q<trails;q++) {
            long start = System.currentTimeMillis();
            String data = "{\n" +
                    "   \"selector\": {\n" +
                    "      \"timestamp\": {\n" +
                    "         \"$gte\": " + startTimeStamp + ",\n" +
                    "         \"$lte\": " + endTimeStamp + "\n" +
                    "      }\n" +
                    "   },\n" +
                    "   \"fields\": [\"_id\", \"timestamp\", \"monitorData\",\"monitorTime\",\"receiveTimestamp\"],\n" +
                    "   \"limit\":"+10000+"" +
                    "}";
            int maxvalue = 0;
            int round = 0;
            int visitNum = 0;
            int maxIdentity = 0;
            // Uses the parameters m and coefficient directly; neither changes during the loop.
            for (; maxvalue < Math.ceil(coefficient * m); ) {
                List<Integer> randomNumsList = getRandomNumList(m, 0, couchNumber);
                // getRandomNumList creates its own Random and getMTaskUrls reads only
                // taskDBAddress, so concurrent tasks do not touch the shared lists here.
                HttpUtil.asyncBatchPost(getMTaskUrls(name + "/" + "_find", m, randomNumsList,taskDBAddress), data);
                //统计签名身份出现次数
                List<Integer> chosenCouchIdentity = new ArrayList<>();
                for (Integer integer : randomNumsList) {
                    chosenCouchIdentity.add(nodeCheated.get(integer));
                }
                //对数字List进行计数
                Map<Integer, Integer> couchIdentityCount = new HashMap<>();
                for (Integer identity : chosenCouchIdentity) {
                    couchIdentityCount.put(identity, couchIdentityCount.getOrDefault(identity, 0) + 1);
                }
                //统计出现次数最多的元素
                for (Map.Entry<Integer, Integer> entry : couchIdentityCount.entrySet()) {
                    int frequency = entry.getValue();
                    if (frequency > maxvalue) {
                        maxvalue = frequency;
                        maxIdentity = entry.getKey();
                    }
                }
                if (round > 4) {
                    System.out.println();
                    System.out.print("max::");
                    System.out.println(maxvalue);
                }
                round++;
                totalVisitNum += m;
                visitNum += m;
            }
            long time = System.currentTimeMillis() - start;
            if (visitNum > maxVnum) {
                maxVnum = visitNum;
            }
            // Only the honest label 0 counts as a correct vote.
            boolean cheated = maxIdentity != 0;
            if (!cheated) {
                correctNum += 1;
            }
            totalRound += round;
            if (round > maxRound) {
                maxRound = round;
            }
            totalTime += time;
            timeList.add(time);
            if (time > maxTime) {
                maxTime = time;
            }
            if (q % 100 == 0) {
                System.out.println(taskName+": "+q + " trails of total " + trails + " finished.");
            }
        }
        Collections.sort(timeList,new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return (int) (o1-o2);
            }
        });
        // With trails fixed at 1000, the percentile entries are indices 100, 500 and 900 of the
        // sorted times.
        String log = String.format("初始抽取节点数:%d,初始系数:%.2f\n", m, coefficient)
                + String.format("测试轮数：%d,正确率:%.5f,平均抽样数量：%.5f,平均抽样轮数:%.5f,最大抽样数量:%d,最大抽样轮数:%d,\n", trails, (correctNum / trails)
                , (totalVisitNum / trails), (totalRound / trails), (int)maxVnum, maxRound)
                + String.format("平均测试时间：%d,10分位测试时间:%d,50分位测试时间:%d,90分位测试时间:%d,最大测试时间:%d,\n", (totalTime / trails)
                , timeList.get(timeList.size()/10), timeList.get(timeList.size()/2), timeList.get((timeList.size()/10)*9), maxTime);
        try {
            // Validation throws IOException, so a bad name reaches the same catch as a write
            // failure: the trace is printed and no file is written.
            checkTaskFileName(taskName);
            // FileWriter replaces any existing file of that name and throws if the exp directory
            // is missing, which also lands in the catch below.
            BufferedWriter writer = new BufferedWriter(new FileWriter(".\\exp\\"+taskName+".txt"));
            writer.write(log);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(taskName + " finished.");
    }

    /**
     * Rejects null and names containing slash, backslash, colon or NUL, so taskName forms one file
     * name inside the exp directory, not a path elsewhere.
     */
    private static void checkTaskFileName(String taskName) throws IOException {
        if (taskName == null || taskName.indexOf('/') >= 0 || taskName.indexOf('\\') >= 0
                || taskName.indexOf(':') >= 0 || taskName.indexOf('\0') >= 0) {
            throw new IOException("Invalid task name: " + taskName);
        }
    }

}
