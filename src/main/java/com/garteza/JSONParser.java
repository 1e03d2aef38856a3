package com.garteza;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * The JSON object answered by an HTTP GET of the url, or null on any failure.
	 */
	public JSONObject getJSONFromUrl(String url) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			return null;
		}
	}
}
