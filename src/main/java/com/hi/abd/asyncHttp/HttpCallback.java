package com.hi.abd.asyncHttp;

import java.io.File;

/**
 * Receives the answers of the app's HTTP requests, on the main thread.
 */
public interface HttpCallback {
	void onHttpSuccess(int resultCode, String result);

	void onHttpSuccess(int resultCode, File file);

	void onHttpFailure(String reason, String throwString);
}
