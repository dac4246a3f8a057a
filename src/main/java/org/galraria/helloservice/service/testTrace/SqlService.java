/*
 * Calls the database API URL repeatTimes times in sequence and stops at the first failure: a null
 * response or any status other than 200 raises a RuntimeException, while a zero or negative count
 * makes no request.
 */
package org.galraria.helloservice.service.testTrace;

import okhttp3.Response;

import org.galraria.helloservice.service.util.HttpUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SqlService {
    /**
     * Resolved by Spring from the dbapi.url property; every GET goes to this one URL unchanged.
     */
    @Value("${dbapi.url}")
    private String dbApiUrl;

    /**
     * 使用API与数据库进行交互
     * @param repeatTimes 重复的次数
     */
    public void doSqlWithDBApi(int repeatTimes) throws Exception {
        for (int i = 0; i < repeatTimes; i++) {
            // Each iteration issues one blocking GET, and its response is closed before any throw.
            Response response = HttpUtil.httpRequest(dbApiUrl, null, null, "GET", null);
            if (response == null) {
                throw new RuntimeException("DBApiNullResponseException");
            } else if (response.code() != 200) {
                response.close();
                throw new RuntimeException("DBApiResponseNot200Exception");
            }
            response.close();
        }
    }
}
