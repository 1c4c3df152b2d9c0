/*
 * Builds OkHttp requests for the app's API, using one shared OkHttpClient so connections and
 * threads are reused across calls. All request methods except postUpload return an unsent Call, so
 * the caller chooses execute or enqueue; postUpload enqueues its request itself with the given
 * Callback. The token variants read the stored token through SessionManager on every call and send
 * it unchanged as the Authorization header, so a token saved by refresh_token is used from the
 * next request onward.
 */
package com.zaldetia.asis.libs;

import android.content.Context;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Connect {
    public static Context context_2;
    /**
     * Created once per process and shared by every method here, so all requests use the same
     * connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();
    public static String url = "https://app.service.example/api";
    public static String SOCKET_URL="https://app.service.example/socket.io/";

    public static String getUrl(){
        return url;
    }

    public static Call postData(RequestBody requestBody, String urlapi){
        Request request = new Request.Builder()
                .url(url+urlapi)
                .post(requestBody)
                .build();

        // newCall only prepares the request; nothing is sent until the caller runs execute or
        // enqueue on the returned Call.
        Call call = client.newCall(request);
        return call;
    }

    public static void postUpload(Context context, RequestBody requestBody, String urlapi, Callback responseAPIHandler){
        SessionManager sessionManager = new SessionManager(context);
        String token = sessionManager.get_token();

        Request request = new Request.Builder()
                .addHeader("Authorization",token)
                .url(url+urlapi)
                .post(requestBody)
                .build();

        // enqueue sends the request on OkHttp's background dispatcher, so responseAPIHandler runs
        // off the main thread.
        client.newCall(request).enqueue(responseAPIHandler);
    }

    // urlapi is a full URL here, not a path under the base url
    public static Call getDataToken( String urlapi, Context context){
        SessionManager sessionManager = new SessionManager(context);
        String token = sessionManager.get_token();

        Request request = new Request.Builder()
                .addHeader("Authorization",token)
                .url(urlapi)
                .build();

        Call call = client.newCall(request);
        return call;

    }

    public static Call postDataToken( RequestBody requestBody, String urlapi, Context context){
        SessionManager sessionManager = new SessionManager(context);
        String token = sessionManager.get_token();

        Request request = new Request.Builder()
                .addHeader("Authorization",token)
                .url(url+urlapi)
                .post(requestBody)
                .build();

        Call call = client.newCall(request);
        return call;
    }


    public static Call putDataToken( RequestBody requestBody, String urlapi, Context context){
        SessionManager sessionManager = new SessionManager(context);
        String token = sessionManager.get_token();

        Request request = new Request.Builder()
                .addHeader("Authorization",token)
                .url(url+urlapi)
                .put(requestBody)
                .build();

        Call call = client.newCall(request);
        return call;
    }


    public static Call refreshToken(Context context){
        SessionManager sessionManager = new SessionManager(context);
        String token = sessionManager.get_token();

        // An empty form body is built because OkHttp rejects a POST without a request body.
        RequestBody requestBody = new FormBody.Builder()
                .build();

        Request request = new Request.Builder()
                .addHeader("Authorization",token)
                .url(url+"/auth/refresh")
                .post(requestBody)
                .build();

        Call call = client.newCall(request);
        return call;

    }


}
