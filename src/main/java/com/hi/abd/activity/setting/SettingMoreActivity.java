/*
 * Runs the "more settings" screen, which offers help, data sync, feedback, update check, about and
 * logout, and carries out the data-sync exchange for the current baby device. A sync click checks
 * demo mode, network and power-saving state, may ask for confirmation with the last sync time read
 * from LocationDB, then sends the sync JSON with this activity as the HTTP callback. onHttpSuccess
 * handles the "SyncRsp" reply by arming a poll timer and maybe sending an SMS through the bound
 * SmsService. It handles "GetSyncRsp" replies until a final status stops the timer and records the
 * sync time. The service binding and three broadcast receivers are set up in onStart and released
 * in onStop, so they are live only while the screen is visible.
 */
package com.hi.abd.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseSettingUIActivity;
import com.hi.abd.activity.ChangeTerminalActivity;
import com.hi.abd.activity.HelpActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.http.SmsService;
import com.hi.abd.model.CommandRspDto;
import com.hi.abd.provider.LocationDB;
import com.hi.abd.sweetalert.SweetAlertDialog;
import com.hi.abd.utils.FunctionMask;
import com.hi.abd.utils.JsonUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingMoreActivity extends BaseSettingUIActivity {
	private Context mContext;
	/**
	 * Listens for the SMS sent and delivered broadcasts and reports send failures to the user.
	 */
	HttpSendReceiver httpReceiver = null;
	private PushMessageReceiver mPushMessageReceiver;
    private SoftWareUpdateReceiver softWareUpdateReceiver = null;
    private Dialog softUpdateDialog = null;
    private IntentFilter softUpdateFilter;
    /**
     * Null until onServiceConnected runs after the bind in onStart; onHttpSuccess uses it to send
     * the sync SMS.
     */
    protected SmsService msgService;
    private Intent serverIntent;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		addToContainer(R.layout.setting_more_activity);
		setupViews();
		setTitleText("设置");
		Utils.setBabyData(this);

	}
	
	@Override
	protected void onStart() {	
		// BIND_AUTO_CREATE starts SmsService if needed; onStop unbinds it with the same conn.
		Intent it = new Intent(this, SmsService.class);
        bindService(it, conn, Context.BIND_AUTO_CREATE);
        
		httpReceiver = new HttpSendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("lab.sodino.sms.send");
		filter.addAction("lab.sodino.sms.delivery");		
		// Priority 1000 places this receiver high among receivers of ordered broadcasts for these
		// actions.
		filter.setPriority(1000);
		registerReceiver(httpReceiver, filter);	
		
		// 注册推送消息接收器
		mPushMessageReceiver = new PushMessageReceiver();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("sync");	
		// A "sync" push ends a pending sync the same way a successful GetSyncRsp poll does.
		registerReceiver(mPushMessageReceiver, pushfilter);
		
		//注册软件升级接收器( "no_update", "update_soft", "checkversion_error")
        softWareUpdateReceiver = new SoftWareUpdateReceiver();
        softUpdateFilter = new IntentFilter();
        softUpdateFilter.addAction("no_update");
        softUpdateFilter.addAction("update_soft");
        softUpdateFilter.addAction("checkversion_error");
        softUpdateFilter.setPriority(1000);
        // "update_soft" is registered, but SoftWareUpdateReceiver acts on it only by closing the
        // progress dialog.
        registerReceiver(softWareUpdateReceiver, softUpdateFilter); 
		
		super.onStart();
	}
	
    @Override
	protected void onRestart() {
		super.onRestart();
	}
    
    @Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// Codes 1, 2, 4–6 and 9–12 are error results whose text is in msg.obj: the progress dialog
		// is closed before the hint is shown. Code 20 shows its text and leaves any progress
		// dialog open. Both paths need a non-null obj.
		switch (msg.what) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 9:
		case 10:
		case 11:
		case 12:
        {
			closeProgressDailog();
			String server_error = msg.obj.toString();
			showHintDialog(server_error);
        }
			break;
		case 20:
			showHintDialog(msg.obj.toString());
			break;
		default:
			break;
		}
		// Returns true for every code, including the 100 messages posted by this class, whose
		// handling is left to the super call above.
		return true;
	}

	private void setupViews() {
		RelativeLayout helpLayout = (RelativeLayout) findViewById(R.id.layout_bangzhu);
		// The help row is hidden and given no click listener when the feature mask does not
		// support help.
		if (FunctionMask.bSupportHelpInfo()) {
			helpLayout.setVisibility(View.VISIBLE);
			helpLayout.setOnClickListener(this);
		} else {
			helpLayout.setVisibility(View.GONE);
		}
		RelativeLayout synLayout = (RelativeLayout) findViewById(R.id.layout_tongbu);
		synLayout.setOnClickListener(this);
		RelativeLayout adviceLayout = (RelativeLayout) findViewById(R.id.layout_yijian);
		adviceLayout.setOnClickListener(this);
		RelativeLayout gengxinLayout = (RelativeLayout) findViewById(R.id.layout_gengxin);
		gengxinLayout.setOnClickListener(this);
		RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.layout_about);
		aboutLayout.setOnClickListener(this);
		RelativeLayout exitLayout = (RelativeLayout) findViewById(R.id.layout_exit);
		exitLayout.setOnClickListener(this);
	}
	
    @Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent;
		switch (v.getId()) {
        case R.id.layout_about:
        	intent = new Intent().setClass(SettingMoreActivity.this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.layout_tongbu:
			// In demo mode the sync row does nothing.
			if(!BabyMainApplication.getInstance().isDemo()){
				if (!Utils.isNetworkAvailable(mContext)) {
					Toast.makeText(mContext, R.string.network_err,
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// A terminal in power-saving mode is not synced; only a hint is shown.
					if(Utils.isTerminalInSavePower(mContext)){
						showHintDialog(R.string.setting_shengdian_hint);
						return;
					}
					String latestSyncTime = getLatestSyncTime();
					Log.v("Baby", "latestSyncTime "+latestSyncTime);
					// An empty or null time means no sync has been recorded for the current baby,
					// so the sync starts at once without asking.
					if(TextUtils.isEmpty(latestSyncTime)){
						showProgressDialog(R.string.data_sync_now);
						String jsonString = JsonUtils.getSyncString();
						JsonUtils.sendAsyncJsonHttp(mContext, jsonString, SettingMoreActivity.this);
					} else {
						new SweetAlertDialog(this)
					      .setTitleText("提示")
					      .setContentText("最近一次同步时间\n\n"+latestSyncTime+",\n\n确定要再次同步吗?")
					      .setConfirmText(getString(R.string.ok))
					      .setCancelText(getString(R.string.cancel))
					      .showCancelButton(true)
					      .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
								showProgressDialog(R.string.data_sync_now);
								String jsonString = JsonUtils.getSyncString();
								JsonUtils.sendAsyncJsonHttp(mContext, jsonString, SettingMoreActivity.this);
							}
						}).show();	
					}
				}
			}
			break;
		case R.id.layout_bangzhu:
			intent = new Intent().setClass(this, HelpActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.layout_yijian:
			intent = new Intent().setClass(this, UserFeedback.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.layout_gengxin:
			if (!Utils.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, R.string.network_err,
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				checkVersion();
			}
			break;
		case R.id.layout_exit:
			showAlertDialog();
			break;
		default:
			break;
		}
	}	
	
    /**
     * Reads the stored sync time for the row whose current_num equals the current baby address. If
     * several rows match, the loop keeps the last one's value. Returns null when there is no match
     * or the query gives no cursor.
     */
    public String getLatestSyncTime() {
    	Cursor cursor = null;
    	String latestSyncTime = null;
    	String babyNum = Utils.getCurrentBabyAddr(this, "");
    	final String[] CONTENT_PROJECTION = { "latest_sync_time" };
        final String select = "current_num=?";
        try {
			cursor = getContentResolver().query(
			        LocationDB.ImageUriColumns.BABY_IMAGE_URI, CONTENT_PROJECTION, select, new String[] { babyNum }, null);
			if(null != cursor) {
				while (cursor.moveToNext()) { 
					latestSyncTime = cursor.getString(cursor.getColumnIndex("latest_sync_time"));
				}
			}
        } finally {
			if(cursor != null) cursor.close();
		}
		return latestSyncTime;
    }
    
    /**
     * Stores the current time as the latest sync time for the current baby, updating the existing
     * row or inserting a new one.
     */
    private void writeLatestSyncTime() {
    	Cursor cursor = null;
    	int count =0;
    	Uri uri = LocationDB.ImageUriColumns.BABY_IMAGE_URI;
        String babyNum = Utils.getCurrentBabyAddr(this, "");
        final String select = "current_num=?";
        
        // The pattern gives text such as "2015-03-07 14:05:09" in the device's default time zone,
        // which getLatestSyncTime later shows in the confirmation dialog.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        String time =  sDateFormat.format(new Date()); 
        try{
        	cursor = getContentResolver().query(uri, null, select, new String[] { babyNum }, null);
        	// If the query throws or returns null, count stays 0, so the code below inserts a row
        	// rather than updating.
        	if(null != cursor)
        		count = cursor.getCount();
		}catch(Exception e) {
        	Log.v("Baby", "Exception");
        	
        } finally {
			if(cursor != null) cursor.close();
		}
        
    	if(count != 0) {
    		ContentValues values = new ContentValues();
            values.put("latest_sync_time", time);
            getContentResolver().update(uri, values, select, new String[] { babyNum });
    	} else {    		
    		ContentValues values = new ContentValues();
            values.put("latest_sync_time", time);
            values.put("current_num", babyNum);
            getContentResolver().insert(uri, values);
    	}
    }
    
	private void checkVersion(){
		showProgressDialog();
		// Turns off the library's own popup, so the listener below decides what is shown for each
		// status.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				closeProgressDailog();
				// Per the case comments, 0 opens the update dialog and 1–3 post a code-100 message
				// with the matching text to the base handler. Any other status only closes the
				// progress dialog.
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
					break;
				case 1: // has no update
					getBaseHandler()
							.obtainMessage(100, getString(R.string.version_is_newest))
							.sendToTarget();
					break;
				case 2: // none wifi
					getBaseHandler().obtainMessage(100, "没有wifi连接， 只在wifi下更新")
							.sendToTarget();
					break;
				case 3: // time out
					getBaseHandler()
							.obtainMessage(100, getString(R.string.version_check_error))
							.sendToTarget();
					break;
				default:
					break;
				}

			}
		});
		// Starts the check; the listener set above receives the result, so it must be set first.
		UmengUpdateAgent.forceUpdate(mContext);	
	}

    public void showAlertDialog() {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
		      .setTitleText("提示")
		      .setContentText("是否退出登录?")
		      .showCancelButton(true)
		      .setCancelText("取消")
		      .setConfirmText("确定")
		      .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					// Logout stops polling and pops every other tracked activity. It then finishes
					// this one and starts ChangeTerminalActivity with NEW_TASK and CLEAR_TASK, so
					// that activity starts a fresh task.
					stopPollTimer(); 
					BabyMainApplication.getInstance().manager.popAllActivityExceptOne(SettingMoreActivity.class);	
					finish();
			    	startActivity(new Intent(SettingMoreActivity.this, ChangeTerminalActivity.class).addFlags(
			    			Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}
			}).show();
    }	

	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
 
			// The action is checked for null before equals, so a broadcast without an action is
			// ignored.
			if (action != null && action.equals("sync")) {
				closeProgressDailog();
				stopPollTimer();
				writeLatestSyncTime();
				mBaseHandler.obtainMessage(100, getString(R.string.data_sync_success)).sendToTarget();
			}
		}
	}	
	
    ServiceConnection conn = new ServiceConnection() {
    	
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // The binder must be SmsService.MsgBinder, or the cast throws.
          msgService = ((SmsService.MsgBinder)service).getService();
          
        }
    };	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Releases everything set up in onStart; closing the progress dialog first keeps no dialog
		// attached to a stopped screen.
		try {
			closeProgressDailog();
			unbindService(conn);
			unregisterReceiver(httpReceiver);
			unregisterReceiver(mPushMessageReceiver); 
	        unregisterReceiver(softWareUpdateReceiver);
		} catch (Exception e) {
		}	
	}	
	
	private class HttpSendReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String actionName = intent.getAction();
      	  	// The result code is the one set by the sender of this broadcast. For both send and
      	  	// delivery, RESULT_OK is only logged, the four SmsManager errors close the progress
      	  	// dialog and show sms_send_fail, and any other code is ignored.
      	  	int resultCode = getResultCode();
		    if (actionName.equals("lab.sodino.sms.send")) {
		    	switch (resultCode) {
				case Activity.RESULT_OK:
					Log.d("Baby", "BaseListUIActivity ACTION_SMS_SEND RESULT_OK ");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.d("Baby", "onReceive ACTION_SMS_SEND ERROR");
					closeProgressDailog();
					showHintDialog(R.string.sms_send_fail);
					break;
				default:
					
				}
        }else if( actionName.equals("lab.sodino.sms.delivery")){	        	
        	// Same error handling as the send branch, so a failure at either stage gives the same
        	// message.
        	switch (getResultCode())
    	      {
    	        case Activity.RESULT_OK:
    	        	Log.d("Baby", "ACTION_SMS_DELIVERY RESULT_OK ");
    	        	break;
    	        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        		case SmsManager.RESULT_ERROR_RADIO_OFF:
        		case SmsManager.RESULT_ERROR_NULL_PDU:
        		case SmsManager.RESULT_ERROR_NO_SERVICE:
    	        	Log.d("Baby", "ACTION_SMS_DELIVERY ERROR ");
    	        	closeProgressDailog();
    				showHintDialog(R.string.sms_send_fail);
    	        	break;
    	      }
        }
		}
	}	
	
    @Override
    public void onHttpSuccess(int resultCode, String result) {
    	super.onHttpSuccess(resultCode, result);
    	
    	// An empty body or the literal "error" is ignored, leaving any progress dialog as it is.
    	if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
    		Gson gson = new Gson();
    		CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
	    	String cause = commandRspDto.getCause();
	    	String command = commandRspDto.getCommand();
	    	// A period of 0 keeps the previous JsonUtils.mJsonPeriod, so a reply without a period
	    	// reuses the last interval.
	    	int period =commandRspDto.getPeriod();
	    	if(period != 0) {
	    		JsonUtils.mJsonPeriod = period;
	    	}
	    	int status = JsonUtils.convertStatus(commandRspDto.getStatus());
	    	// command must be non-null here, or equals throws.
	    	if(command.equals("SyncRsp")) {
	    		 switch(status) {
	    		 // Status 0 means the request was accepted. The poll request is stored in
	    		 // JsonUtils.mJsonContent, and the timer runs only for a non-zero period. The
	    		 // progress dialog stays open until a GetSyncRsp or a "sync" push ends the sync.
	    		 case 0:
	    			//同步成功后 每隔mJsonPeriod 取一次手机端的状态
					int sendsms = commandRspDto.getSendsms();
					JsonUtils.mJsonContent = JsonUtils.getPollSyncString();
					if(JsonUtils.mJsonPeriod != 0)
						setPollTimer(this, JsonUtils.mJsonPeriod);
	    			// When sendsms is 1, the reply's content is sent as an SMS to the current baby
	    			// address through the bound service.
	    			if(sendsms == 1) {
	    				 String content = commandRspDto.getContent();
	    				 msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), content, 0);
	    			}
	    			break;
	    		 // Status 1 is a refusal: the dialog shows set_fail with the server's cause.
	    		 case 1: 
	    			 closeProgressDailog();
	    			 showHintDialog(getString(R.string.set_fail), cause);
	    			 break;
	    		 }
	    	} else if (command.equals("GetSyncRsp")){
	    		 switch (status) {
	    		 case 0:
	    			 // A final success stops polling before the time is written and the success
	    			 // message is posted, so no further poll can follow.
	    			 stopPollTimer();
	    			 closeProgressDailog();
	    			 writeLatestSyncTime();
	    			 mBaseHandler.obtainMessage(100, getString(R.string.data_sync_success)).sendToTarget();
	    			 break;
	    		 case 1:
	    			 // A final failure also stops polling, so the timer never outlives the sync.
	    			 stopPollTimer();
	    			 closeProgressDailog();
	    			 showHintDialog(getString(R.string.set_fail), cause);
	    			 break;

	    		 // Status 2 means the sync is not finished yet: the timer is set again with the
	    		 // same period and the progress dialog stays open.
	    		 case 2:
						if(JsonUtils.mJsonPeriod != 0)
							setPollTimer(this, JsonUtils.mJsonPeriod);
	    			 break;
	    		 }
	    	} 
    	}
    	
    }
    
    //软件版本升级监听器
	private class SoftWareUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String actionName = intent.getAction();
			// The progress dialog is closed for every registered action, including "update_soft".
			closeProgressDailog();
			if("no_update".equals(actionName)){
				getBaseHandler().obtainMessage(100, getString(R.string.version_is_newest)).sendToTarget();
			}else if("checkversion_error".equalsIgnoreCase(actionName)){
				getBaseHandler().obtainMessage(100, getString(R.string.version_check_error)).sendToTarget();
			}
		}
    }   
    
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener(){

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Closes the progress dialog on the first back-key event. It returns false in every
			// case, so the dialog still handles the key itself.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
					closeProgressDailog();
					return false;   
			}
			return false;
		}
    	
    };
}
