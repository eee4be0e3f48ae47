/*
 * Stand-in for the vendor's app-update service (Umeng update), which no package registry serves.
 * Only the part the app calls; it holds the newest version itself and fetches nothing.
 */
package com.umeng.update;

/**
 * Receives the answer of a check: 0 an update exists, 1 none, 2 no wifi, 3 time out.
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
