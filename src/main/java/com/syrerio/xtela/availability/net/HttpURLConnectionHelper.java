package com.syrerio.xtela.availability.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers for sending a request and reading its response over an HttpURLConnection.
 */
public class HttpURLConnectionHelper {

	private HttpURLConnectionHelper() {
	}

	/**
	 * Sets the Basic Authorization header when a user is given.
	 */
	public static void populateAuth(HttpURLConnection connection, String user, String password) {
		// No header is set without a user. A null password is sent as empty.
		if (user != null) {
			String credentials = user + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Reads the response body, from the error stream for codes of 400 and above.
	 * @return the body, "" when there is none
	 */
	public static String getContent(HttpURLConnection connection) throws IOException {
		// getResponseCode sends the request if it has not been sent yet. getErrorStream can return
		// null when there is no error body.
		InputStream in = (connection.getResponseCode() >= 400) ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			in.transferTo(body);
		} finally {
			in.close();
		}
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return body.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Sends the request with the given body.
	 */
	public static void connectWithPostData(HttpURLConnection connection, String postData) throws IOException {
		// Output must be enabled before getOutputStream is called.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		try {
			// The body is sent as UTF-8. The response is not read here; use getContent afterwards.
			out.write(postData.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
