/*
 * Lets the user edit one terminal's nickname and picture, taken from the logged-in user's terminal
 * list at the index passed as the "position" extra. The picture comes from a stored custom image
 * URL or from a bundled large icon indexed by the terminal's picture string, and a new one is
 * chosen through SelectIconActivity, whose answer arrives in onActivityResult. Saving posts a
 * nickname-and-picture request, and its reply in onHttpSuccess updates the cached terminal and
 * offers a sync. A "SyncRsp" reply starts polling, and a "GetSyncRsp" success or a "sync"
 * broadcast ends it with RESULT_OK. The broadcast receiver lives from onStart to onStop, and
 * onStop also stops polling and closes the progress dialog.
 */
package com.hi.abd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.image.utils.ImageLoader;
import com.hi.abd.model.CommandRspDto;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.sweetalert.SweetAlertDialog;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TerminalEditActivity extends BaseUIActivity implements
		View.OnClickListener {
	private final int INTENT_REQ_SELECT_ICON = 0;

	private Context mContext;
	private EditText edName;
	private ImageView imageView;
	private ImageView imageSelect;
	/**
	 * Index of the chosen bundled icon; it is sent as the picture value on save and written back
	 * into babyInfo when the save succeeds.
	 */
	private int checked;
	/**
	 * The terminal entry being edited; after a successful save it replaces the list element at
	 * itemIndex.
	 */
	private RequestLoginUserInfoJson babyInfo;
	private int itemIndex;
	private PushMessageReceiver mPushMessageReceiver;

	/**
	 * Indexed by the terminal's picture string parsed as an integer, so "0" gives baby_large and
	 * "3" gives tx3_large; the valid values are 0 to 10.
	 */
	private Integer[] mImageIds = { R.drawable.baby_large,
			R.drawable.tx1_large, R.drawable.tx2_large, R.drawable.tx3_large,
			R.drawable.tx4_large, R.drawable.tx5_large, R.drawable.tx6_large,
			R.drawable.tx7_large, R.drawable.tx8_large, R.drawable.tx9_large, R.drawable.tx10_large };
	private String customImageUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_back));
		mContext = this;
		setContentView(R.layout.terminal_edit_activity);
		customImageUrl = ImageLoader.getCustomUrl(this);
		itemIndex = getIntent().getIntExtra("position", 0);
		initView();
	}

	private void initView() {
		imageView = (ImageView) findViewById(R.id.imageView);
		edName = (EditText) findViewById(R.id.edName);
		imageSelect = (ImageView) findViewById(R.id.imageSelect);
		// Every step below, including binding the click listener and filling the name, runs only
		// when login data exists.
		if (getLoginData()!=null) {
			babyInfo = getLoginData()
				.getTerminals().get(itemIndex);
		String url = ImageLoader.getCustomUrl(mContext);
		BitmapDrawable roundBmp;
		boolean bSelected = ImageLoader.getIfCustomSelected(mContext);
		// The custom image is used only when a URL is stored and the custom-selected flag is set;
		// if it loads as null, the bundled icon is used instead, with a corner radius of 15 as in
		// every other branch.
		if (!TextUtils.isEmpty(url) && bSelected) {
			Drawable drawable = ImageLoader.getImageFromUrl(mContext, url);
			if (drawable != null) {
				roundBmp = new BitmapDrawable(
						Utils.toRoundCorner(mContext, drawable, 15));
			} else {
				roundBmp = new BitmapDrawable(
						Utils.toRoundCorner(this, mImageIds[Integer.valueOf(babyInfo.getPicture())], 15));
			}
		} else {
			roundBmp = new BitmapDrawable(
					Utils.toRoundCorner(this, mImageIds[Integer.valueOf(babyInfo.getPicture())], 15));
		}
		imageView.setBackgroundDrawable(roundBmp);
		imageSelect.setOnClickListener(this);
		edName.setText(babyInfo.getNickName());
		// Starting from the current picture means a save without a new choice resends the same
		// icon.
		checked = Integer.valueOf(babyInfo.getPicture());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageSelect) {
			Intent intent = new Intent(this, SelectIconActivity.class);
			// Passes the current picture index so the picker can start from it.
			intent.putExtra("index", Integer.valueOf(babyInfo.getPicture()));
			startActivityForResult(intent, INTENT_REQ_SELECT_ICON);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The action bar's home button also saves, so leaving that way submits the edits; with no
		// network the screen just closes without sending.
		if (item.getItemId() == R.id.menu_save || item.getItemId() == android.R.id.home) {
			if (!Utils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				result = true;
				String name = edName.getText().toString();
				// An empty name skips the emoji and special-character check and is still sent; a
				// rejected name clears result, which keeps the screen open.
				if (!TextUtils.isEmpty(name)) {
					if (Utils.containsEmoji(name)
							|| StringUtil.containsSpectial(name)) {
						result = false;
						Toast.makeText(this, R.string.input_name_err,
								Toast.LENGTH_SHORT).show();
					}
				}
				if (result) {
					showProgressDialog();
					String jsonString = JsonUtils.getNickNameString(this, babyInfo.getPhonenum(), edName.getText().toString(), String.valueOf(checked));
					// Passing this as the callback routes the reply to onHttpSuccess below.
					JsonUtils.sendAsyncJsonHttp(this, jsonString, this);
				}
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A custom URL only redraws the view through setBg and leaves checked and babyInfo
		// unchanged; otherwise the "selected" index, defaulting to 0, is looked up in
		// icon_array_large and stored in babyInfo at once.
		if (resultCode==RESULT_OK) {
			String url=data.getStringExtra("url");
			boolean bSelected = data.getBooleanExtra("bSelected", false);
			if (!TextUtils.isEmpty(url) && bSelected) {
				setBg(url);
			} else {
				checked = data.getIntExtra("selected", 0);
				TypedArray iconArray = getResources().obtainTypedArray(R.array.icon_array_large);
				BitmapDrawable roundBmp = new BitmapDrawable(
						Utils.toRoundCorner(this, iconArray.getResourceId(checked, 0), 15));
				iconArray.recycle();
				imageView.setBackgroundDrawable(roundBmp);
				babyInfo.setPicture(String.valueOf(checked));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is registered on every start and unregistered in onStop, so each
		// registration is paired.
		mPushMessageReceiver = new PushMessageReceiver();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("sync");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		closeProgressDailog();
		stopPollTimer();
		unregisterReceiver(mPushMessageReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.save_btn_menu, menu);
		return true;
	}
	
	@Override
	public void onHttpSuccess(int resultCode, String result) {
		super.onHttpSuccess(resultCode, result);
		// Empty replies and the literal "error" are ignored.
		if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
			Gson gson = new Gson();
			final CommandRspDto commandRspDto = gson.fromJson(result,
					CommandRspDto.class);
			String cause = commandRspDto.getCause();
			String command = commandRspDto.getCommand();
			int status = JsonUtils.convertStatus(commandRspDto.getStatus());
			// Status 0 commits the edit locally and asks whether to sync; cancel returns RESULT_OK
			// at once, and confirm sends a sync request if the network is up.
			if (command.equals("SetNickNamePreImageRsp")) {
				switch (status) {
				case 0:
					closeProgressDailog();
					babyInfo.setNickName(edName.getText().toString());
					babyInfo.setPicture(String.valueOf(checked));
					// Removing and re-adding at the same index keeps the list's size and order.
					getLoginData().getTerminals().remove(itemIndex);
					getLoginData().getTerminals().add(itemIndex, babyInfo);
					new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("提示").setContentText(
							getString(R.string.info_update)).setCancelText(
							"取消").setConfirmText("同步")
					.showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							Intent resultIntent = new Intent(mContext,TerminalsListActivity.class);
							setResult(RESULT_OK, resultIntent);
							finish();
						}
					}).setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							if (!Utils.isNetworkAvailable(mContext)) {
								Toast.makeText(mContext,
										R.string.network_err,
										Toast.LENGTH_SHORT).show();
							} else {
								showProgressDialog(R.string.data_sync_now);
								String jsonString = JsonUtils.getSyncString();
								JsonUtils.sendAsyncJsonHttp(mContext,
										jsonString, TerminalEditActivity.this);
							}
						}
					}).show();
					break;
				case 1:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				default:
					break;
				}
			} 
			// This is checked separately from the branch above rather than chained, but a reply
			// carries only one command, so at most one branch acts.
			if (command.equals("SyncRsp")) {
				switch (status) {
				case 0:
					// On success the period and poll request are kept in JsonUtils' static fields
					// for later polling; the progress dialog stays open until GetSyncRsp or the
					// "sync" broadcast closes it.
					int sendsms = commandRspDto.getSendsms();
					JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
					JsonUtils.mJsonContent = JsonUtils.getPollSyncString();
					// A period of 0 means no poll timer is started.
					if (JsonUtils.mJsonPeriod!=0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					// When sendsms is 1, the reply's content is also sent by SMS to the current
					// terminal's address.
					if (sendsms == 1) {
						msgService.sendSMS(Utils.getCurrentBabyAddr(this,""), commandRspDto.getContent(), 0);
					}
					break;
				case 1:
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;

				default:
					break;
				}
			} else if (command.equals("GetSyncRsp")) {
				switch (status) {
				case 0:
					stopPollTimer();
					closeProgressDailog();
					// Message 100 carries the success text to the base handler for display.
					mBaseHandler.obtainMessage(100, getString(R.string.data_sync_success)).sendToTarget();
					Intent resultIntent = new Intent(mContext,TerminalsListActivity.class);
					setResult(RESULT_OK, resultIntent);
					finish();
					break;
				case 1:
					stopPollTimer();
					closeProgressDailog();
					showHintDialog(getString(R.string.set_fail), cause);
					break;
				case 2:
					if (JsonUtils.mJsonPeriod!=0) {
						setPollTimer(this, JsonUtils.mJsonPeriod);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Opens and closes the URL stream on the calling thread. A malformed URL falls through to the
	 * default icon. An IOException shows a toast and leaves the image unchanged.
	 */
	public void setBg(String urlString) {
		Drawable drawable = null;
		if (imageView != null) {
			try (InputStream in = new URL(urlString).openStream()) {
				drawable = Drawable.createFromStream(in, "image.jpg");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "图片设置失败~", Toast.LENGTH_LONG).show();
				return;
			}
			// Drawable.createFromStream yields null when the bytes cannot be decoded, which also
			// reaches the fallback; that uses icon_array, not the large array, at the terminal's
			// stored picture index.
			if (drawable != null) {
				BitmapDrawable roundBmp = new BitmapDrawable(
						Utils.toRoundCorner(mContext, drawable, 15));
				imageView.setBackgroundDrawable(roundBmp);
			} else {
				TypedArray iconArray = mContext.getResources().obtainTypedArray(R.array.icon_array);
				int resId = iconArray.getResourceId(Integer.valueOf(babyInfo.getPicture()), 0);
				iconArray.recycle();
				BitmapDrawable roundBmp = new BitmapDrawable(
						Utils.toRoundCorner(this, resId, 15));
				imageView.setBackgroundDrawable(roundBmp);
			}
		}
	}
	
	/**
	 * Draws the given resource with the same 15 corner radius; nothing happens before the view is
	 * bound.
	 */
	public void setBg(int resId) {
		if (imageView!=null) {
			BitmapDrawable roundBmp = new BitmapDrawable(
					Utils.toRoundCorner(this, resId, 15));
			imageView.setBackgroundDrawable(roundBmp);
		}
	}
	
	/**
	 * A "sync" broadcast ends the flow the same way as a successful GetSyncRsp, so whichever
	 * arrives first stops polling and returns RESULT_OK.
	 */
	public class PushMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action != null && action.equals("sync")) {
				stopPollTimer();
				closeProgressDailog();
				mBaseHandler.obtainMessage(100, getString(R.string.data_sync_success)).sendToTarget();
				Intent resultIntent = new Intent(mContext, TerminalsListActivity.class);
				TerminalEditActivity.this.setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
	}
}
