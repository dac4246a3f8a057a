/*
 * Exposes GET endpoints under couchDB, each of which forwards its query and path parameters to
 * CouchService. The endpoints cover database initialization, monitor-chain reads over a start and
 * end range, IPFS put and get tests, an asynchronous query with fixed arguments, and index
 * creation. The init, async and index endpoints return the literal "success" after the service
 * call returns. The readMonitor find endpoint returns the service's string as the response body,
 * and the void endpoints send an empty body.
 */
package org.galraria.helloservice.controller;

import javax.annotation.Resource;

import org.galraria.helloservice.service.CouchService;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "couchDB")
public class couchController {

    @Resource
    CouchService couchService;

    @GetMapping("/init")
    public String initCouchDB(@RequestParam int couchNumber, @RequestParam int cheatNumber, @RequestParam int colludeNumber,
                              @RequestParam int m, @RequestParam double coefficient) {
        // Every parameter is a required primitive, so a missing or non-numeric value makes Spring
        // reject the request before this call runs.
        couchService.initFHDB(couchNumber, cheatNumber, colludeNumber, m, coefficient);
        return "success";
    }

    /**
     *   获取对于监控链的一级查询，返回的记录是couchDB中的一条条记录
     */
    @GetMapping("/readMonitor/{dbName}/_find")
    public String getMonitorData(@PathVariable String dbName, @RequestParam Long start, @RequestParam Long end, @RequestParam int trails) throws Exception {
        // Start, end and trails are passed through unchanged, and any exception from the service
        // propagates to Spring.
        return couchService.readSecondDataFromMonitorChain(dbName, start, end, trails);
    }

    /**
     *  单次；两次
     */
    @GetMapping("/readMonitor/{dbName}/query")
    public void getMonitorDataOneTrail(@PathVariable String dbName, @RequestParam Long start, @RequestParam Long end) throws Exception {
        // Nothing is returned to the client, so results are visible only through what the service
        // itself does.
        couchService.queryMonitorChain(dbName, start, end);
    }

    @GetMapping("/ipfsPutTest")
    public void ipfsPutTest() {
        couchService.putIPFSPutTest();
    }

    @GetMapping("/ipfsGetTest")
    public void ipfsGetTest() {
        // The GET test endpoint delegates to putIPFSGetTest.
        couchService.putIPFSGetTest();
    }

    @GetMapping("/readMonitor/async")
    public String doAsyncTask() throws Exception {
        // The database name and the five numeric arguments are constants, so this endpoint ignores
        // request input.
        String dbName = "2-1-7";
        couchService.queryTask(dbName, 28, 9, 9, 15, 0.54);
        return "success";
    }

    /*
     * 建立一个索引
     */
    @GetMapping("/createIndex")
    public String createIndex() throws Exception {
        // Any exception from createIndex propagates, and "success" is reached only when it returns
        // normally.
        couchService.createIndex();
        return "success";
    }

}
