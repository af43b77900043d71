/*
 * Sends each GET through a newly built AsyncHttpClient with a 3000 ms timeout, so no client
 * settings are shared between calls; results reach the caller only through the given response
 * handler.
 */
package com.hl.reader.network;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class HttpRequester {

	private Context context;
	private final String tag = getClass().getName();
	private final int timeoutMs = 3000;

	public HttpRequester(Context context) {
		this.context = context;
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		AsyncHttpClient aclient = new AsyncHttpClient();
		aclient.setTimeout(timeoutMs);
		aclient.get(context, url, params, handler);
	}

}
