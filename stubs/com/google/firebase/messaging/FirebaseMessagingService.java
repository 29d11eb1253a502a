// Stands in for Firebase Cloud Messaging's FirebaseMessagingService. Instead of Google's push
// channel it uses the app backend's push queue: while the service runs it polls
// GET {myfamily.api_url}/push/poll?token=TOKEN (a JSON array of objects of string fields, emptied by
// the read) and hands each object to onMessageReceived on its poll thread, as FCM does. The token is
// made once per install and handed to onNewToken (on the main thread) each time the service starts.
// Without the myfamily.api_url setting there is no queue to poll and the service stays idle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessagingService extends Service {

    private static final long POLL_INTERVAL = 2000;

    private volatile boolean running;
    private Thread poller;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final String apiUrl = System.getProperty("myfamily.api_url");
        final String token = token();
        onNewToken(token);
        if (apiUrl == null)
            return;
        running = true;
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    poll(apiUrl, token);
                    try {
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "firebase-messaging-poll");
        poller.start();
    }

    @Override
    public void onDestroy() {
        running = false;
        // A poll in flight is finished and delivered first, so no message is taken from the
        // queue after the service has stopped.
        if (poller != null) {
            poller.interrupt();
            try {
                poller.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    private String token() {
        SharedPreferences prefs = getSharedPreferences("com.google.firebase.messaging", MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    private void poll(String apiUrl, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "/push/poll?token="
                    + URLEncoder.encode(token, "UTF-8")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
            connection.disconnect();

            JSONArray messages = new JSONArray(body.toString("UTF-8"));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject object = messages.getJSONObject(i);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, object.getString(key));
                }
                onMessageReceived(new RemoteMessage(data));
            }
        } catch (Exception ex) {
            // The backend is unreachable or answered no array: try again on the next round.
        }
    }
}
