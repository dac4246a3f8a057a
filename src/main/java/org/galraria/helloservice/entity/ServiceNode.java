/*
 * Builds one service's configuration from a JSON object: its name, its list of actions, its
 * instance addresses, its outgoing call edges and its FaultSimulation. The constructor fills every
 * field, and the getters return the lists themselves.
 */
package org.galraria.helloservice.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class ServiceNode {
    // todo: 服务器资源占用率模拟
    private ArrayList<String[]> thingsTODO;
    private String serviceName;
    private ArrayList<String> ipList;
    private int instanceNum;


    private ArrayList<InvokeEdge> invokeEdges;

    private FaultSimulation faultSimulation;



    public ServiceNode(JSONObject serviceJson){

        this.serviceName = serviceJson.getString("serviceName");
        this.thingsTODO = stringToThingsTODO(serviceJson.getString("thingsTODO"));
        this.ipList = (ArrayList<String>) serviceJson.getJSONArray("ipList").toJavaList(String.class);
        // The instance count is the number of listed addresses, so a repeated address counts
        // twice.
        this.instanceNum = ipList.size();
        this.invokeEdges = new ArrayList<>();
        JSONArray edgeArray = serviceJson.getJSONArray("edges");
        for (int i=0; i<edgeArray.size(); i++){
            JSONObject edgeArgs = edgeArray.getJSONObject(i);
            invokeEdges.add(new InvokeEdge(edgeArgs.getString("invoker"), edgeArgs.getString("invokee"), edgeArgs.getBooleanValue("type"), edgeArgs.getBooleanValue("returnImmediately"), edgeArgs.getLongValue("timeOut"), edgeArgs.getLongValue("traceID")));
        }
        JSONObject faultSimulationJson = serviceJson.getJSONObject("faultSimulation");
        // Building the nested "faultSimulation" object starts both fault cycles as soon as the
        // node is constructed.
        faultSimulation = new FaultSimulation(faultSimulationJson);

    }

    public ArrayList<String[]> stringToThingsTODO(String serviceInfo){
        ArrayList<String[]> thingsTODO = new ArrayList<>();
        String[] allThings = serviceInfo.split("@@");
        for (int i=0; i<allThings.length; i++){
            String[] serviceAndArgs = allThings[i].split("##");
            thingsTODO.add(serviceAndArgs);

        }
        return thingsTODO;
    }

    public ArrayList<String[]> getThingsTODO() {
        return thingsTODO;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ArrayList<String> getIpList() {
        return ipList;
    }

    public int getInstanceNum() {
        return instanceNum;
    }

    public ArrayList<InvokeEdge> getInvokeEdges() {
        return invokeEdges;
    }

    public FaultSimulation getFaultSimulation() {
        return faultSimulation;
    }

    @Override
    public String toString() {
        StringBuffer thingsTODOSb = new StringBuffer();
        thingsTODOSb.append("[");
        for (int i=0; i<thingsTODO.size(); i++){
            String[] strings = thingsTODO.get(i);
            thingsTODOSb.append("[");
            // Any entry other than "nothing" must have at least two parts, since its second part
            // is printed.
            if(strings[0].equals("nothing")){
                thingsTODOSb.append("nothing");
            }else{
                thingsTODOSb.append(strings[0]+", "+strings[1]);
            }
            thingsTODOSb.append("], ");
        }
        thingsTODOSb.append("]");
        return "ServiceNode{" +
                "thingsTODO=" + thingsTODOSb +
                ", serviceName='" + serviceName + '\'' +
                ", ipList=" + ipList +
                ", instanceNum=" + instanceNum +
                ", invokeEdges=" + invokeEdges +
                ", faultSimulation"+faultSimulation +
                '}';
    }
}
