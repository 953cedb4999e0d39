/*
 * Sends one HTTP request per call with a fresh Apache HttpClient. The request is built on the
 * caller's thread, then signed, executed and read inside a Runnable, and the result goes to the
 * callback by status. With sync true everything runs on the calling thread and the callback fires
 * before oauth returns. Signing reads GreePlatform's consumer key and secret at send time, so the
 * SDK must be initialized before the first request.
 */
package net.talveren.asdk.api;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * An HTTP request signed with OAuth 1.0 (HMAC-SHA1) by the consumer key and secret that the SDK
 * was initialized with.
 */
public class Request {

    private static final String TAG = "Request";

    /**
     * Sends the request. Not sync: on a background thread, with the callback on the main looper.
     * A 2xx status goes to onSuccess; any other status, and a failed connection (status 0), to
     * onFailure.
     */
    public void oauth(String url, final String method, HttpEntity entity, Map<String, String> headers, final boolean sync, final OnResponseCallback<String> callback) {
        // Overriding getMethod lets any verb, GET and DELETE included, go out through one request
        // type that can also carry an entity, which stays null when none is given.
        final HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        request.setURI(URI.create(url));
        request.setEntity(entity);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        Runnable send = new Runnable() {
            public void run() {
                int status = 0;
                HeaderIterator iterator = null;
                String body;
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    // Only the consumer key and secret are set, so no token takes part in the
                    // signature.
                    new CommonsHttpOAuthConsumer(GreePlatform.consumerKey, GreePlatform.consumerSecret).sign(request);
                    HttpResponse response = client.execute(request);
                    status = response.getStatusLine().getStatusCode();
                    iterator = response.headerIterator();
                    // The body is read fully here, before the connection manager shuts down in
                    // finally; a response without an entity gives a null body.
                    body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                    // The exception's text becomes the failure body, with status still 0 and
                    // headers still null.
                    body = e.toString();
                } finally {
                    // Runs on success and failure alike and releases the client's connections;
                    // each call makes its own client.
                    client.getConnectionManager().shutdown();
                }
                final int statusCode = status;
                final HeaderIterator responseHeaders = iterator;
                final String entity = body;
                Runnable answer = () -> {
                    // E.g. 201 goes to onSuccess, while 304 or 404 go to onFailure.
                    if (statusCode >= 200 && statusCode < 300) {
                        callback.onSuccess(statusCode, responseHeaders, entity);
                    } else {
                        callback.onFailure(statusCode, responseHeaders, entity);
                    }
                };
                if (sync) {
                    answer.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(answer);
                }
            }
        };
        if (sync) {
            send.run();
        } else {
            new Thread(send).start();
        }
    }
}
