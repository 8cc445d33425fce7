package app.signalling;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpsReceiveThread extends Thread {
	public SIPProvider provider;
	public volatile boolean running;
	
	public HttpsURLConnection connection;
	public volatile boolean waiting;
	public HttpsReceiveThread(SIPProvider provider, String  connectionName, HttpsURLConnection connection) {
		super(connectionName);
		this.provider = provider;
		this.connection = connection;
		running = true;
		waiting = true;
	}
	
	public static String parseAnswer(JSONObject dnsResponse) throws JSONException {
	     StringBuilder dataBuilder = new StringBuilder();
	     if (dnsResponse.has("Answer")) {
	         JSONArray Answer = dnsResponse.getJSONArray("Answer");
	         for (int i = 0; i < Answer.length(); i++) {
	        	 String d = Answer.getJSONObject(i).getString("data");
	        	 
	        	 d = d.replaceAll("\"", "");
	        	 dataBuilder.append(d);
		}
	         }return dataBuilder.toString();
	   }
	
	@Override
	public final void run() {
		final int up_lim = 2000;
		final ByteArray temp = new ByteArray(up_lim);

		while (SIPProvider.active) {
			if (!running)
				break;
			temp.reset();
			try {

				if (waiting || connection==null) {
					synchronized (this) {
						wait();
					}
				}
				
				BufferedReader in;
				try {
					BufferedInputStream iStream = new BufferedInputStream(connection.getInputStream());
					in = new BufferedReader( new InputStreamReader(iStream));
				}
				catch (IOException ex) {
					ex.printStackTrace();
					in = null;
				}
				
				StringBuilder sb = new StringBuilder();
				try {
					String result;
					while ((result = in.readLine()) != null) {
						sb.append(result);
						sb.append("\n");
					}
				} catch (Exception readEx) {
					readEx.printStackTrace();
				}

				try {
					JSONObject dnsResponse = new JSONObject(sb.toString());

					Logger2.debug("Raw Data (DNS)  :  %s", dnsResponse.toString(4));

					String raw_data = parseAnswer(dnsResponse);
					Logger2.debug("Raw Data (Data) :  %s", raw_data);
					temp.copy(raw_data.getBytes());
					Logger2.debug("Raw Data (Check):  %s", temp.toString());

					temp.length = ConnectionNotifier.decode(temp.arr, 0, temp.length);
					Logger2.debug("Raw Len: " + raw_data.length() + " Decoded Len: " + temp.length);

					if (temp.length > 10) {
						this.provider.removeHeader(temp);
						this.provider.processReceivedData(temp);
					}

					Logger2.info("SDNS Received len:  %s", temp.length);

				} catch (Exception sockEx) {
				}

			} catch (InterruptedException e) {
			} catch (Exception e) {
			} finally {
				if(connection!=null) {
					connection.disconnect();
					connection = null;
				}
			}

		}
	}

	public HttpsReceiveThread(String connectionName) {
		super(connectionName);
	}
}
