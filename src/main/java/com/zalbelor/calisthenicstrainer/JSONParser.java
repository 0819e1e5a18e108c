package com.zalbelor.calisthenicstrainer;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a request to the web service and returns its answer as a JSONObject. Text goes both ways
 * as ISO-8859-1: callers re-encode their values with Globals.toUTF8 before sending and decode with
 * Globals.toIso88591 what they read back. A value with a character ISO-8859-1 can't hold is sent
 * as UTF-8 instead. Calls block, so they run off the main thread.
 */
public class JSONParser {

	private static final String TAG = "JSONParser";
	private static final String CHARSET = "ISO-8859-1";
	private static final int TIMEOUT = 15000;

	public JSONParser() {
	}

	/**
	 * POST sends the parameters as a form body, GET puts them in the query. Returns null when the
	 * request or the parsing fails.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			String query = encode(params);
			boolean post = "POST".equals(method);
			if (!post && query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				byte[] body = query.getBytes(CHARSET);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				connection.setFixedLengthStreamingMode(body.length);
				try {
					OutputStream out = connection.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					connection.disconnect();
					throw e;
				}
			}
			return new JSONObject(read(connection));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Request to " + url + " failed: " + e);
			return null;
		}
	}

	/**
	 * A GET with no parameters. Never returns null: a failure gives an empty object.
	 */
	public JSONObject getJSONFromUrl(String url) {
		JSONObject json = makeHttpRequest(url, "GET", new ArrayList<NameValuePair>());
		return json != null ? json : new JSONObject();
	}

	private static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
				if (pair.getValue() != null) {
					boolean latin1 = StandardCharsets.ISO_8859_1.newEncoder().canEncode(pair.getValue());
					query.append(URLEncoder.encode(pair.getValue(), latin1 ? CHARSET : "UTF-8"));
				}
			}
		}
		return query.toString();
	}

	private static String read(HttpURLConnection connection) throws IOException {
		InputStream in = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			while (in != null && (n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			connection.disconnect();
		}
		return bytes.toString(CHARSET);
	}
}
