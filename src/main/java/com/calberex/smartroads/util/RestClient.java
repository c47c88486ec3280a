/*
 * Sends a single HTTP request with no body, so any parameters must be in the URL. Execute blocks
 * until the answer arrives or a 10 s connect or read timeout runs out. It stores the decoded body
 * only for a 2xx status, and I/O errors are thrown to the caller.
 */
package com.calberex.smartroads.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to a URL; getResponse() is the body of a 2xx answer, else null.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST, DELETE
	}

	private String url;
	private String response = null;

	public RestClient(String url) {
		this.url = url;
	}

	public void Execute(RequestMethod method) throws Exception {
		// Resetting first means a reused client never reports an earlier request's body after a
		// failure.
		response = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method.name());
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getResponseCode sends the request and waits for the status line.
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads until end of stream in 4096-byte chunks; an empty body yields an empty
				// string, not null.
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
				response = body.toString("UTF-8");
			}
		} finally {
			// Runs even when reading throws, so the connection is released.
			connection.disconnect();
		}
	}

	public String getResponse() {
		return response;
	}
}
