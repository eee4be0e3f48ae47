/*
 * Wraps one shared loopj AsyncHttpClient for JSON posts, multipart posts and file downloads. The
 * two post methods wrap the caller's HttpCallback in a UTF-8 text handler. The download uses a
 * file handler. Each outcome reaches exactly one HttpCallback method.
 */
package com.hi.abd.asyncHttp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * The app's HTTP requests on loopj's client; the answers reach the callback on the main thread.
 */
public class AsyncHttpHelper {
	/**
	 * Static, so every helper instance sends through the same client.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Posts a JSON body.
	 */
	public void postJson(Context context, String url, String json, HttpCallback callback) {
		// The body is encoded as UTF-8 and declared as JSON with the same charset.
		client.post(context, url, new StringEntity(json, "UTF-8"), "application/json; charset=UTF-8",
				textHandler(callback));
	}

	/**
	 * Posts a multipart form; returns whether the request was handed on.
	 */
	public boolean postFile(Context context, String url, RequestParams params, HttpCallback callback) {
		// True when the client returns a request handle, that is, when the request was queued.
		return client.post(context, url, params, textHandler(callback)) != null;
	}

	/**
	 * Downloads url into filePath.
	 */
	public void AsyncHttpGetFileJson(Context context, String url, String filePath, final HttpCallback callback) {
		client.get(context, url, new FileAsyncHttpResponseHandler(new File(filePath)) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				callback.onHttpSuccess(statusCode, file);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// On failure the partly written target file is deleted. The callback gets a null
				// reason and the throwable as text.
				file.delete();
				callback.onHttpFailure(null, String.valueOf(throwable));
			}
		});
	}

	private TextHttpResponseHandler textHandler(final HttpCallback callback) {
		return new TextHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				callback.onHttpSuccess(statusCode, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// The server's body, if any, is passed as the reason, and the throwable as text.
				callback.onHttpFailure(responseString, String.valueOf(throwable));
			}
		};
	}
}
