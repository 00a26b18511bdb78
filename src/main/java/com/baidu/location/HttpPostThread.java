/*
 * Performs one form-encoded POST for a LocationRequester on a background thread, retrying up to
 * the owner's retryCount. It reads the server address from LocationServerConfig and has the owner
 * build its parameters. It then posts until it gets a 200 response, reporting through
 * handleResponse(true) with the entity, or handleResponse(false) with null. A static failure
 * counter shared on LocationRequester rises on each failed run and resets on success.
 */
package com.baidu.location;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;

class HttpPostThread extends Thread {
    HttpPostThread(LocationRequester owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.requestUrl = LocationServerConfig.getServerUrl();
        owner.buildRequestParams();
        // If retryCount is zero or negative, the loop never runs and the run is reported as
        // failed.
        int attempts = owner.retryCount;
        owner.onRequestStart();

        HttpPost post = null;
        while (attempts > 0) {
            try {
                post = new HttpPost(owner.requestUrl);
                HttpEntity entity = new UrlEncodedFormEntity(owner.requestParams, "utf-8");
                post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                post.setHeader("Accept-Charset", "UTF-8;");
                post.setEntity(entity);
                // Each attempt uses a fresh client with 12000 ms connect and read timeouts and
                // Expect: 100-continue turned off.
                HttpClient client = new DefaultHttpClient();
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
                HttpProtocolParams.setUseExpectContinue(client.getParams(), false);

                // Every other attempt goes through the proxy on these network types
                if ((LocationRequester.networkType == 1) || (LocationRequester.networkType == 4)) {
                    // The attempt index is retryCount minus attempts. With retryCount 3, attempts
                    // 3, 2, 1 give indexes 0, 1, 2, so the first and third attempts use the proxy
                    // and the second goes direct.
                    if ((this.owner.retryCount - attempts) % 2 == 0) {
                        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(LocationRequester.proxyHost, LocationRequester.proxyPort, "http"));
                    }
                }

                HttpResponse response = client.execute(post);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    this.owner.responseEntity = response.getEntity();
                    // handleResponse runs before the connection manager shuts down, while the
                    // entity's connection is still open. The break leaves attempts above zero,
                    // which marks the run as successful below.
                    this.owner.handleResponse(true);
                    client.getConnectionManager().shutdown();
                    break;
                }
                // A non-200 status aborts the request, releases the client and uses up one
                // attempt.
                post.abort();
                client.getConnectionManager().shutdown();
                attempts--;
            } catch (Exception e) {
                // An exception also uses up one attempt.
                if (post != null) post.abort();
                attempts--;
                Log.d("baidu_location_service", "NetworkCommunicationException!");
            }
        }
        if (attempts <= 0) {
            LocationRequester.failureCount++;
            this.owner.responseEntity = null;
            this.owner.handleResponse(false);
        } else {
            LocationRequester.failureCount = 0;
        }

        // Cleared after either outcome so the owner can start another request.
        this.owner.requesting=false;
    }

    private final LocationRequester owner;
}
