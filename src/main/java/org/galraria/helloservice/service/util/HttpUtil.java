package org.galraria.helloservice.service.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The shared OkHttp client and the request helpers built on it. The IPFS API address is a setting,
 * kept in a static field by this bean's constructor, as TraceLogUtil does with its mappers.
 */
@Component
public class HttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A URL that carries timeOut=N gets a read timeout of N ms through DynamicTimeOutInterceptor.
     */
    public static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .addInterceptor(new DynamicTimeOutInterceptor())
            .build();

    private static String ipfsApi;

    public HttpUtil(@Value("${ipfs.api}") String ipfsApi) {
        HttpUtil.ipfsApi = ipfsApi;
    }

    private static Request buildRequest(String url, Map<String, String> headers, String body, String method) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            headers.forEach(builder::addHeader);
        }
        return builder.method(method, body == null ? null : RequestBody.create(body, JSON)).build();
    }

    /**
     * A null client means the shared one. The caller closes the response.
     */
    public static Response httpRequest(String url, Map<String, String> headers, String body, String method, OkHttpClient client) throws IOException {
        OkHttpClient httpClient = client == null ? okHttpClient : client;
        return httpClient.newCall(buildRequest(url, headers, body, method)).execute();
    }

    /**
     * Enqueues the call and closes its reply when it comes; a failed call is only printed.
     */
    public static void asyncHttpRequest(String url, Map<String, String> headers, String body, String method) {
        okHttpClient.newCall(buildRequest(url, headers, body, method)).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                System.out.println(call.request().url() + " failed: " + e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                response.close();
            }
        });
    }

    public static void asyncBatchPost(List<String> urls, String body) {
        for (String url : urls) {
            asyncHttpRequest(url, null, body, "POST");
        }
    }

    /**
     * Adds the content as one file through the IPFS HTTP API.
     */
    public static Response ipfsPostRequest(String content, String fileName) throws IOException {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(content, MediaType.parse("application/octet-stream")))
                .build();
        return okHttpClient.newCall(new Request.Builder().url(ipfsApi + "/api/v0/add").post(form).build()).execute();
    }

    public static Response ipfsGetRequest(String cid) throws IOException {
        return okHttpClient.newCall(new Request.Builder().url(ipfsApi + "/api/v0/cat?arg=" + cid)
                .post(RequestBody.create(new byte[0])).build()).execute();
    }
}
