/*
 * OkHttp interceptor that sets a per-request read timeout from a timeOut value in the URL, leaving
 * requests without one on the client's default timeout.
 */
package org.galraria.helloservice.service.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DynamicTimeOutInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String urlString = request.url().toString();
        int timeOutArgsIndex = urlString.indexOf("timeOut");
        if (timeOutArgsIndex == -1) {
            return chain.proceed(request);
        }
        // Parses the text after "timeOut" plus one character (the '=') up to the next parameter as
        // milliseconds, e.g. "...?timeOut=3000&a=1" gives 3000.
        int timeOutEndIndex = urlString.indexOf('&', timeOutArgsIndex);
        // A value that is empty or not an integer makes parseInt throw NumberFormatException,
        // which escapes intercept and fails the call.
        int timeOut = Integer.parseInt(urlString.substring(timeOutArgsIndex + 8, timeOutEndIndex == -1 ? urlString.length() : timeOutEndIndex));
        return chain.withReadTimeout(timeOut, TimeUnit.MILLISECONDS).proceed(request);
    }

}
