/*
 * Serves as the settings hub: a grid of buttons opens the individual setting screens, and leaving
 * the screen runs a sync check. That check compares the edited temporary configuration with the
 * configuration from login and lists each changed section. If the user confirms, it sends the
 * settings as JSON over HTTP. The first response can start a poll timer and can ask for an SMS to
 * be sent through the bound SmsService. Results arrive as HTTP poll responses, SMS send/delivery
 * broadcasts or a "setting" push broadcast. Success and failure both pass through settingFinish,
 * which stops polling, unregisters the receivers and closes the progress dialog.
 */
package com.hi.abd.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseSettingUIActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.activity.Utils;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.http.SmsService;
import com.hi.abd.model.CommandRspDto;
import com.hi.abd.model.LoginTerminalConfJson;
import com.hi.abd.model.NumberInfoJson;
import com.hi.abd.model.TerminalConfAlarm;
import com.hi.abd.model.TerminalConfCall;
import com.hi.abd.model.TerminalConfCustomSMS;
import com.hi.abd.model.TerminalConfSleep;
import com.hi.abd.sweetalert.SweetAlertDialog;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.LogUtil;
import com.hi.abd.utils.StringUtil;

import java.util.List;

public class SettingMainGridActivity extends BaseSettingUIActivity {

    private Context mContext;
    /**
     * Created only when the user confirms a sync; stays null until then.
     */
    HttpSendReceiver httpReceiver = null;
    /**
     * Set in onServiceConnected and used to send the SMS the server can request; it stays null
     * until the binding made in onStart connects.
     */
    protected SmsService msgService;
    private Intent serverIntent;
    private PushMessageReceiver mPushMessageReceiver;
    /**
     * Holds the last sync prompt so a later showAlertDialog call can dismiss it before building a
     * new one.
     */
    private SweetAlertDialog dialog = null;
    private Dialog softUpdateDialog = null;

    /**
     * Only the first back-key event closes the progress dialog; key repeats are ignored. Returning
     * false lets the dialog still handle the key itself.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                closeProgressDailog();
            }
            return false;

        }
    };

    /**
     * Utils.setBabyData runs before the power-save check, which reads the device state from this
     * context. The check is skipped entirely in demo mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        addToContainer(R.layout.setting_main_grid_activity2);
        setupViews();
        setTitleText("设置");

        Utils.setBabyData(this);

        if (!BabyMainApplication.getInstance().isDemo() && Utils.isTerminalInSavePower(mContext)) {
            showHintDialog(R.string.setting_shengdian);
        }
    }

    /**
     * Binds on every start; onStop unbinds, so msgService is only usable while the screen is
     * visible.
     */
    @Override
    protected void onStart() {
        Intent i = new Intent(this, SmsService.class);
        bindService(i, conn, Context.BIND_AUTO_CREATE);
        super.onStart();
    }


    /**
     * Any menu item, whatever its id, runs the leave-and-sync check instead of its own action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showAlertDialog();
        return false;
    }

    /**
     * These codes are treated as errors: the progress dialog is closed and the text in msg.obj is
     * shown, so msg.obj must be non-null for them. Code 20 shows its text but leaves any progress
     * dialog open. All messages are reported as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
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
                closeProgressDailog();
                String server_error = msg.obj.toString();
                showHintDialog(server_error);
                break;
            case 20:
                showHintDialog(msg.obj.toString());
                break;
            default:
                break;
        }

        return true;
    }

    private void setupViews() {
        findViewById(R.id.btn_jianhu).setOnClickListener(this);
        findViewById(R.id.btn_baimingdan).setOnClickListener(this);
        findViewById(R.id.btn_xiumian).setOnClickListener(this);
        findViewById(R.id.btn_huanxing).setOnClickListener(this);
        findViewById(R.id.btn_gaojing).setOnClickListener(this);
        findViewById(R.id.btn_shengdian).setOnClickListener(this);
        findViewById(R.id.btn_naozhong).setOnClickListener(this);
        findViewById(R.id.btn_mima).setOnClickListener(this);
        findViewById(R.id.btn_sos).setOnClickListener(this);
        findViewById(R.id.btn_mqtt).setOnClickListener(this);
    }

    /**
     * In demo mode every button except the family-number one is ignored. An id not listed below
     * leaves name null, so no screen is started.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (BabyMainApplication.getInstance().isDemo() && id != R.id.btn_jianhu) {
            return;
        }

        Class<?> name = null;
        switch (id) {
            case R.id.btn_jianhu:// 亲情号码
                name = SettingAnJianHaoMaActivity.class;
                break;
            case R.id.btn_gaojing:// 报警短信设置
                name = SettingAlarmSMS.class;
                break;
            case R.id.btn_baimingdan:// 白名单
                name = SettingWhiteList.class;
                break;
            case R.id.btn_huanxing:// 唤醒和休眠
                name = TempSettingRestTime.class;
                break;
            case R.id.btn_xiumian:// 定时唤醒
                name = SettingRestTime.class;
                break;
            case R.id.btn_naozhong:// 闹钟
                name = SettingAlarm.class;
                break;
            case R.id.btn_mima:// 管理密码
                name = ModifyPasswordActivity.class;
                break;
            case R.id.btn_shengdian:// 省电功能
                name = SettingSavePower.class;
                break;
            case R.id.btn_sos:
                name = SettingSOSNumber.class;
                break;
            case R.id.btn_mqtt:
                name = SettingMqtt.class;
                break;
        }

        if (name != null) {
            Intent i = new Intent(this, name);
            startActivity(i);

            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Consumes the back key so the screen only closes through showAlertDialog, which may first
     * offer to sync.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showAlertDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Demo mode skips the comparison and goes back to the map. Missing login data turns push off
     * and asks the user to log in again. Otherwise each changed section adds its label and a
     * comma. For example, if only the sleep times and alarms changed, the prompt is
     * save_before_exit + "sleep_time,alarm_set," + save_before_exit_end, with the trailing comma
     * kept.
     */
    public void showAlertDialog() {
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }

        if (BabyMainApplication.getInstance().isDemo()) {
            finish();
            startActivity(new Intent(mContext, Map2Activity.class));
            return;
        }
        if (getLoginData() == null && !BabyMainApplication.getInstance().isDemo()) {
            Utils.setPush(false);
            showExitHintDialog(getResources().getString(R.string.relogin_hint));
            return;
        }

        // Assumes getTempSettingData() is non-null here. It is compared section by section against
        // the configs from login.
        LoginTerminalConfJson mLoginTerminalConfJson = getLoginData().getConfigs();
        List<NumberInfoJson> familys = mLoginTerminalConfJson.getFamilyInfo();
        List<TerminalConfSleep> sleeps = mLoginTerminalConfJson.getSleeps();
        String sosNumber = mLoginTerminalConfJson.getSosnumber();
        TerminalConfCall allowcalls = mLoginTerminalConfJson.getAllowcalls();
        List<TerminalConfAlarm> alarms = mLoginTerminalConfJson.getAlarms();
        TerminalConfCustomSMS customsms = mLoginTerminalConfJson.getCustomsms();

        StringBuilder sb = new StringBuilder();
        StringBuilder msgBuilder = new StringBuilder();
        if (!getTempSettingData().getFamilyInfo().equals(familys)) {
            msgBuilder.append(getString(R.string.keyguard) + ",");
            List<NumberInfoJson> tempFamilys = getTempSettingData().getFamilyInfo();
            // The master number is taken as the first family entry, so both lists must be
            // non-empty or get(0) throws. A different first number sets the master-changed flag,
            // which a successful result in dealWithResult acts on.
            if (!tempFamilys.get(0).getNumber().equals(familys.get(0).getNumber())) {
                babyData.setMasterChange(true);
            }
        }

        if (!StringUtil.equalsList(getTempSettingData().getSleeps(), sleeps)) {
            msgBuilder.append(getString(R.string.sleep_time) + ",");
        }

        if (!StringUtil.equals(getTempSettingData().getSosnumber(), sosNumber)) {
            msgBuilder.append(getString(R.string.sos_set) + ",");
        }

        if (getTempSettingData().getAllowcalls().getType() != allowcalls.getType()
                || !StringUtil.equalsList(getTempSettingData().getAllowcalls().getAllowInfo(), allowcalls.getAllowInfo())) {
            msgBuilder.append(getString(R.string.incall_white) + ",");
        }
        if (!StringUtil.equalsList(getTempSettingData().getAlarms(), alarms)) {
            msgBuilder.append(getString(R.string.alarm_set) + ",");
        }
        // If customsms differs only in fields other than energysaving, lowpower and poweronoff, no
        // label is added. With no other changes, the screen then just finishes.
        if (!StringUtil.equals(getTempSettingData().getCustomsms(), customsms)) {
            if(getTempSettingData().getCustomsms().getEnergysaving() != customsms.getEnergysaving()) {
                msgBuilder.append(getString(R.string.setting_save_power) + ",");
            }
            if(getTempSettingData().getCustomsms().getLowpower() != customsms.getLowpower() ||
                    getTempSettingData().getCustomsms().getPoweronoff() != customsms.getPoweronoff()) {
                msgBuilder.append(getString(R.string.sms_alarm) + ",");
            }
        }


        // Nothing changed, so the screen closes without prompting.
        if (TextUtils.isEmpty(msgBuilder.toString())) {
            finish();
        } else {
            sb.append(getString(R.string.save_before_exit));
            sb.append(msgBuilder.toString());
            sb.append(getString(R.string.save_before_exit_end));
            new SweetAlertDialog(mContext)
                    .setTitleText("提示")
                    .setContentText(sb.toString())
                    .setCancelText("取消")
                    .setConfirmText("同步!")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        // Cancelling discards the edits' side flags so the power-save, alarm-SMS
                        // and master-changed markers don't carry into the next visit, then closes
                        // the screen.
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            SettingMainGridActivity.this.dialog = sDialog;
                            if (babyData.isbChangeShengdian()) {
                                babyData.setbChangeShengdian(false);
                            }
                            if (babyData.isbChangeAlarmSms()) {
                                babyData.setbChangeAlarmSms(false);
                            }
                            if (babyData.isMasterChanged()) {
                                babyData.setMasterChange(false);
                            }
                            finish();
                            SettingMainGridActivity.this.dialog.dismiss();
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        // The dialog is hidden rather than dismissed and kept in the field, so
                        // showAlertDialog can dismiss it later. Receivers are registered before
                        // the request is sent so that SMS status and push results arriving early
                        // are not missed.
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            SettingMainGridActivity.this.dialog = sDialog;
                            SettingMainGridActivity.this.dialog.hide();
                            if (!Utils.isNetworkAvailable(mContext)) {
                                Toast.makeText(mContext, R.string.network_err,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                showProgressDialog();
                                registerBroadcastReceivers();
                                String jsonString = JsonUtils.getSettingString(mContext);
                                JsonUtils.sendAsyncJsonHttp(mContext, jsonString, SettingMainGridActivity.this);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Closes the progress dialog and unbinds the service. Unbinding a service that is not bound
     * throws IllegalArgumentException, which the empty catch absorbs.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            closeProgressDailog();
            unbindService(conn);
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters here as well, in case the screen is destroyed while a sync is still waiting for
     * a result.
     */
    @Override
    protected void onDestroy() {
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on SmsService returning its MsgBinder from onBind.
            SmsService.MsgBinder binder = (SmsService.MsgBinder) service;
            msgService = binder.getService();
        }
    };

    /**
     * Each call creates fresh receivers and overwrites the fields, so only the latest pair can be
     * unregistered later. The priority only affects ordered broadcasts.
     */
    private void registerBroadcastReceivers() {
        // 短信发送与送达状态的广播
        httpReceiver = new HttpSendReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lab.sodino.sms.send");
        filter.addAction("lab.sodino.sms.delivery");
        filter.setPriority(1000);
        registerAppReceiver(httpReceiver, filter);
        mPushMessageReceiver = new PushMessageReceiver();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("setting");
        registerAppReceiver(mPushMessageReceiver, pushfilter);
    }

    /**
     * RECEIVER_NOT_EXPORTED exists from API 33 and keeps these receivers from getting broadcasts
     * sent by other apps. Older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * Both calls share one try, so if the first throws, for example because the receiver was never
     * registered or was already removed, the second is skipped.
     */
    private void unregisterBroadcastReceivers() {
        try {
            unregisterReceiver(httpReceiver);
            unregisterReceiver(mPushMessageReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Checks for "SUCCESS" first, by substring, then an exact "ERROR", then "FAIL". A failure
     * shows the text after the first colon, e.g. "FAIL:timeout" shows "timeout"; a FAIL text
     * without a colon makes split()[1] throw. Any other result changes nothing.
     */
    private void dealWithResult(String result) {
        if (result.contains("SUCCESS")) {
            closeProgressDailog();
            Utils.setBabyData(this);

            if (babyData.isbChangeShengdian()) {
                babyData.setbChangeShengdian(false);
            }
            if (babyData.isbChangeAlarmSms()) {
                babyData.setbChangeAlarmSms(false);
            }

            if (babyData.isMasterChanged()) {
                babyData.setMasterChange(false);
                // A changed master number ends with the exit hint instead of the success message
                // and finish.
                showExitHintDialog(getString(R.string.master_changed));
            } else {
                // Message 100 goes to the base handler, not to the codes handled in handleMessage
                // above.
                mBaseHandler.obtainMessage(100,
                        getString(R.string.set_cmd_success)).sendToTarget();
                finish();
            }
        } else if ("ERROR".equals(result)) {
            closeProgressDailog();
            showHintDialog(R.string.setting_success_data_error);
        } else if (result.contains("FAIL")) {
            closeProgressDailog();
            showHintDialog(result.split(":")[1]);
        }
    }

    @Override
    public void onHttpSuccess(int resultCode, String result) {
        super.onHttpSuccess(resultCode, result);
        // Empty bodies and "error" in any letter case are dropped before parsing. A body that is
        // not valid CommandRspDto JSON makes Gson throw, and a null command throws at the
        // comparison below.
        if (TextUtils.isEmpty(result) || result.equalsIgnoreCase("error")) {
            return;
        }

        Gson gson = new Gson();
        CommandRspDto commandRspDto = gson.fromJson(result,
                CommandRspDto.class);

        String cause = commandRspDto.getCause();
        String command = commandRspDto.getCommand();
        // A non-zero period from the server replaces the shared poll interval used by
        // startPollTimer and by status 2 below.
        if (commandRspDto.getPeriod() != 0) {
            JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
        }

        int status = JsonUtils.convertStatus(commandRspDto.getStatus());

        // SettingRsp answers the initial send. Status 0 means accepted: polling starts, and if
        // sendsms is 1 the returned content is also sent by SMS to the current device number.
        // Status 2 here is ignored.
        if (command.equals("SettingRsp")) {
            switch (status) {
                case 0:
                    int sendsms = commandRspDto.getSendsms();
                    // 设置成功
                    startPollTimer();
                    if (sendsms == 1) {
                        msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(), 0);
                    }
                    break;
                case 1:
                    // 设置失败，显示原因
                    settingFailure(cause);
                    break;
                case 2:
                    // 正在设置，无效轮询命令
                    break;

            }
        } else if (command.equals("GetSettingRsp")) {
            switch (status) {
                case 0:
                    // 设置成功
                    settingSuccess();
                    break;
                case 1:
                    // 设置失败，显示原因
                    settingFailure(cause);
                    break;
                case 2:
                    // 正在设置
                    if (JsonUtils.mJsonPeriod != 0) {
                        setPollTimer(this, JsonUtils.mJsonPeriod);
                    }
                    break;
            }
        }
    }

    /**
     * Replaces the shared JSON content with the poll request so later timer ticks ask for the
     * result instead of resending the settings. A period of 0 leaves the timer unset.
     */
    private void startPollTimer() {
        JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
        if (JsonUtils.mJsonPeriod != 0) {
            setPollTimer(this, JsonUtils.mJsonPeriod);
        }
    }

    /**
     * Shared teardown for every outcome. It also unregisters the receivers, so a later onDestroy
     * finds nothing to remove.
     */
    private void settingFinish() {
        stopPollTimer();
        unregisterBroadcastReceivers();
        closeProgressDailog();
    }

    private void settingFailure(String cause) {
        settingFinish();
        showHintDialog(getString(R.string.set_fail),
                cause);
    }

    /**
     * Copies each edited section into the login configs, so the next comparison in showAlertDialog
     * finds no differences. It is reached from a poll response with status 0 and from the
     * "setting" push.
     */
    private void settingSuccess() {
        settingFinish();
        // 设置成功，保存新配置
        getLoginData().getConfigs().setAlarms(getTempSettingData().getAlarms());
        getLoginData().getConfigs().setAllowcalls(getTempSettingData().getAllowcalls());
        getLoginData().getConfigs().setCustomsms(getTempSettingData().getCustomsms());
        getLoginData().getConfigs().setFamilyInfo(getTempSettingData().getFamilyInfo());
        getLoginData().getConfigs().setSleeps(getTempSettingData().getSleeps());
        getLoginData().getConfigs().setSosnumber(getTempSettingData().getSosnumber());

        mBaseHandler.obtainMessage(100,
                getString(R.string.success)).sendToTarget();
        finish();
    }

    /**
     * An HTTP failure ends the sync the same way as a failure response, but adds no message of its
     * own; any message comes from the base class.
     */
    @Override
    public void onHttpFailure(String reason, String throwString) {
        super.onHttpFailure(reason, throwString);
        settingFinish();
    }

    /**
     * Reads the result code set for the SMS PendingIntents. Send success only logs, because
     * polling waits for delivery. Delivery success starts polling. The four listed SmsManager
     * errors abort the sync and tell the user. Other codes are ignored.
     */
    private class HttpSendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            int resultCode = getResultCode();
            if (actionName.equals("lab.sodino.sms.send")) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // 短信发送成功
                        LogUtil.log("Baby",
                                "BaseListUIActivity ACTION_SMS_SEND RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        LogUtil.log("Baby", "onReceive ACTION_SMS_SEND ERROR");
                        closeProgressDailog();
                        unregisterBroadcastReceivers();
                        showHintDialog(R.string.sms_send_fail);
                        break;
                }
            } else if (actionName.equals("lab.sodino.sms.delivery")) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // 短信对应的用户成功接收到
                        LogUtil.log("Baby",
                                "ACTION_SMS_DELIVERY RESULT_OK ");
                        startPollTimer();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        LogUtil.log("Baby", "ACTION_SMS_DELIVERY ERROR ");
                        closeProgressDailog();
                        unregisterBroadcastReceivers();
                        showHintDialog(R.string.sms_send_fail);
                        break;
                }
            }
        }
    }

    /**
     * Any broadcast with the "setting" action counts as success; the intent's extras are not
     * checked.
     */
    public class PushMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("setting")) {
                settingSuccess();
            }
        }
    }
}
