package app.dialer.callbridge;

import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.socket2.PlainSocket;
import logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONObject;

public final class NetworkProbe extends Thread {

    public final int mode;

    public final Object owner;

    public Object payload;

    public Object endpoint;

    public final int index;

    public final String host;

    public Object handle;

    // Mode 0: HTTP IP API lookup thread.
    public NetworkProbe(NetworkDetector detector, String host, int index) {
        this.mode = 0;
        this.owner = detector;
        this.host = host;
        this.index = index;
    }

    // Mode 1: SSL probe thread, started right away.
    public NetworkProbe(StunProvider provider, InetSocketAddress endpoint,
            ByteArray payload, String host) {
        this.mode = 1;
        this.owner = provider;
        this.payload = payload;
        this.endpoint = endpoint;
        this.index = 1;
        this.host = host;
        start();
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            NetworkDetector detector = (NetworkDetector) owner;
            try {
                handle = new URL(host);
                endpoint = (HttpURLConnection) ((URL) handle).openConnection();
                ((HttpURLConnection) endpoint).setRequestProperty("Content-Type", "application/json");
                ((HttpURLConnection) endpoint).setRequestProperty("Accept", "application/json");
                ((HttpURLConnection) endpoint).setRequestMethod("GET");
                ((HttpURLConnection) endpoint).setConnectTimeout(1000);
                ((HttpURLConnection) endpoint).setReadTimeout(3000);
                int responseCode = ((HttpURLConnection) endpoint).getResponseCode();
                if (responseCode == 200) {
                    payload = new BufferedInputStream(((HttpURLConnection) endpoint).getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) payload));
                    StringBuilder content = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        content.append(line);
                    }
                    reader.close();
                    ((InputStream) payload).close();
                    detector.ipInfo[index] = content.toString();
                    detector.progress += 100;
                    try {
                        JSONObject json = new JSONObject(content.toString());
                        if (json.has("query")) {
                            NetworkDetector.ipAddress = json.getString("query");
                            Logger2.debug("GOT ip in query: %s", NetworkDetector.ipAddress);
                        } else if (json.has("ip")) {
                            NetworkDetector.ipAddress = json.getString("ip");
                            Logger2.debug("GOT ip in ip: %s", NetworkDetector.ipAddress);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger2.info("[" + detector.sessionId + "] val: " + detector.progress
                            + " URL: " + host + " Response code: " + responseCode);
                }
            } catch (Exception e) {
                Logger2.error(e);
            } finally {
                if (endpoint != null) ((HttpURLConnection) endpoint).disconnect();
            }
            break;
        }
        default: {
            StunProvider provider = (StunProvider) owner;
            try {
                handle = new PlainSocket();
                ((PlainSocket) handle).connect((InetSocketAddress) endpoint, 60000);
                ((PlainSocket) handle).handshake(host);
                ByteArray array = (ByteArray) payload;
                ((PlainSocket) handle).send(array.arr, array.offset, array.length);
                ByteArray response = new ByteArray(2000);
                int responseLength = ((PlainSocket) handle).readRecord(response.arr);
                provider.processStunResponse(response.arr, responseLength, index,
                        "SSL: " + ((PlainSocket) handle).socket.getRemoteSocketAddress());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (handle != null) ((PlainSocket) handle).close();
            }
            break;
        }}
    }
}
