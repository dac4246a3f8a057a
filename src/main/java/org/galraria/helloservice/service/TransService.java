/*
 * Times one form-encoded POST to a remote translation endpoint and returns the elapsed
 * milliseconds as a string, or null if anything fails.
 */
package org.galraria.helloservice.service;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.galraria.helloservice.service.util.TimeUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TransService {
    @Value("${trans.url}")
    private String url;

    public String transWorker() throws Exception{

        // The start time is taken before the connection opens, so the measured time covers
        // connecting, sending and reading the whole response.
        long start = TimeUtil.currentTimeMillis();

        try {
            String cookie = "BAIDUID=YOUR_BAIDUID; BDUSS=YOUR_BDUSS";
            URL urlCon = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlCon.openConnection();
            conn.setDoOutput(true); //设置允许输出
            // Only the connect phase is bounded, to 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Host", "fanyi.baidu.com");
            conn.setRequestProperty("Referer", "https://fanyi.baidu.com/");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/110.0.0.0 Safari/537.36");
            // Headers have to be set before connect; the body is written afterwards through the
            // connection's output stream.
            conn.connect();
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            String content = "from=zh&to=jp&query=哈哈&transtype=translang&simple_means_flag=3&sign=404035.182642&token=YOUR_TOKEN&domain=common";
            dos.write(content.getBytes(StandardCharsets.UTF_8));
            dos.flush();
            dos.close(); // flush and close
            InputStream inStream=conn.getInputStream();
            //转换为字符串
            BufferedReader in = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.US_ASCII));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = in.readLine()) != null){
                buffer.append(line);
            }
            in.close();
            // Returns the elapsed time rather than the translation, e.g. "312" if the round trip
            // took 312 ms.
            return String.valueOf(TimeUtil.currentTimeMillis() - start);

        } catch (Exception e) {
            // Any failure, including the IOException getInputStream throws for a status of 400 or
            // above, is printed and turned into null.
            e.printStackTrace();
            return null;
        }




    }
}
