/*
 * Runs HTTP POSTs of JSON bodies: sendRequest checks connectivity, assigns an increasing id and
 * queues the request on a single thread, which performs the POST and publishes the outcome on the
 * event bus under that id's key. Because the id comes back before the request runs, the response
 * may be published before the caller subscribes, and the bus then keeps it for them. The
 * constructor also registers a connectivity receiver, so bus listeners hear of network changes.
 */
package com.melrerel.internal.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.melrerel.internal.eventbus.EventBus;
import com.melrerel.internal.network.exception.NoNetworkException;
import com.melrerel.internal.util.NamedThreadsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends requests one at a time on its own thread, and publishes each one's {@link NetworkResponse},
 * or its IOException, on the {@link EventBus} under {@link EventKeyBuilder#getKey(long)}.
 */
public class NetworkManager {

    /**
     * One thread means requests go out one at a time, in the order sendRequest accepted them.
     */
    private final ExecutorService networkThread = Executors.newSingleThreadExecutor(new NamedThreadsFactory("Network thread"));
    private final AtomicLong lastRequestId = new AtomicLong();
    private final Context context;
    private final EventBus eventBus;

    public NetworkManager(Context context, EventBus eventBus) {
        this.context = context;
        this.eventBus = eventBus;
        context.registerReceiver(new NetworkConnectivityListener(eventBus), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * @param headers extra request headers, or null for none.
     * @return the request's id, at once; the response follows on the event bus.
     */
    public long sendRequest(final NetworkRequest request, final Map<String, String> headers, final SSLSocketFactory sslSocketFactory) throws NoNetworkException {
        // Checked on the calling thread before an id is taken, so a refused request uses up no id.
        if (!NetworkConnectivityListener.isConnected(context)) {
            throw new NoNetworkException();
        }
        // Ids start at 1 and grow by one per accepted request, so the first response is published
        // under NetworkManager.response.1.
        final long requestId = lastRequestId.incrementAndGet();
        networkThread.execute(new Runnable() {
            @Override
            public void run() {
                String key = EventKeyBuilder.getKey(requestId);
                try {
                    eventBus.publish(key, post(request, headers, sslSocketFactory));
                } catch (IOException e) {
                    // Only IOException is caught and published; listeners get it through
                    // onException, and this includes the error statuses that getInputStream turns
                    // into IOExceptions.
                    eventBus.publish(key, e);
                }
            }
        });
        return requestId;
    }

    private NetworkResponse post(NetworkRequest request, Map<String, String> headers, SSLSocketFactory sslSocketFactory) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // A null factory, or a plain http connection, keeps the platform's default socket
            // setup.
            if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set before the caller's headers, so a header of the same name in the map replaces
            // this one.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the charset declared in Content-Type.
            out.write(request.getBody().getBytes("UTF-8"));
            out.close();
            // getInputStream throws an IOException for an error status.
            return new NetworkResponse(connection.getResponseCode(), read(connection.getInputStream()));
        } finally {
            // Runs on success and on failure alike, so an exception leaves no connection open.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at end of stream, at most 4096 bytes per pass.
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // Decoding once, after every byte is in, keeps a multi-byte character that was split
        // across two reads intact.
        return bytes.toString("UTF-8");
    }

    public static class EventKeyBuilder {
        public static String getKey(long requestId) {
            // Both the publishing and the subscribing side must build the key here: request id 7
            // gives NetworkManager.response.7.
            return "NetworkManager.response." + requestId;
        }
    }
}
