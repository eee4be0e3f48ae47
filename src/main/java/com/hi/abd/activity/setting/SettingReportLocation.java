/*
 * Edits the list of timed location-report windows for the current device, where each window has a
 * start time, an end time, an interval and a set of weekdays. The reports list comes from the
 * application's temporary setting data. initTableData turns it into table rows, updateData changes
 * it once checkData accepts the edit panel, and the adapter's delete callback removes entries.
 * Leaving the screen compares that list with the login config's list and, if they differ, offers
 * to send the settings over HTTP. onHttpSuccess then polls for the outcome and may ask the bound
 * SmsService to send a text. onStart binds the service and registers two receivers, which onStop
 * releases.
 */
package com.hi.abd.activity.setting;

import android.app.Activity;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseListUIActivity;
import com.hi.abd.activity.Map2Activity;
import com.hi.abd.activity.Utils;
import com.hi.abd.adapter.Table2Adapter;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.http.SmsService;
import com.hi.abd.model.Column;
import com.hi.abd.model.CommandRspDto;
import com.hi.abd.model.LoginTerminalConfJson;
import com.hi.abd.model.Row;
import com.hi.abd.model.TableData;
import com.hi.abd.model.TerminalConfInfoJson;
import com.hi.abd.model.TerminalConfReport;
import com.hi.abd.sweetalert.SweetAlertDialog;
import com.hi.abd.utils.JsonUtils;
import com.hi.abd.utils.LogUtil;
import com.hi.abd.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingReportLocation extends BaseListUIActivity implements View.OnClickListener,
        Table2Adapter.IdelHttpCallback, AdapterView.OnItemClickListener {
    public static final String[] CONTENT_PROJECTION = new String[] {
            "report_time", "reportTimeStatus"
    };

    /**
     * True while the edit panel is in reporting-on mode. Only setStartReport assigns it. checkData
     * applies the 10 to 250 interval bounds only when it is true, and packAddDataForDB and
     * getFunctionStatus branch on it.
     */
    private boolean bReport;
    private Button btnStart;
    private Button btnStop;
    private EditText edInterval;
    private ImageView endSelect;
    private EditText edStartTime;
    private EditText edStopTime;
    private ImageView startSelect;
    private ImageView weekSelect;
    private EditText edWeek;
    private LinearLayout mPartInfo;
    private ListView mListView;
    private TableData tableData;
    private Table2Adapter adapter;
    private int mDelPosition = 0;
    /**
     * Filled by initTableData with each report's times as HHmm integers, so "08:30" becomes 830.
     * The arrays are reallocated to the current report count on every rebuild.
     */
    private int[] startTimeArray;
    private int[] stopTimeArray;
    /**
     * Days returned by the week picker in onActivityResult, in the picker's own text form.
     * onItemClick clears it, and updateData strips its '/' before storing, so "1/3/5" is stored as
     * "135".
     */
    private String strWeek;
    private Context mContext;

    final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * A new instance is created and registered on every onStart and unregistered in onStop, so one
     * registration exists per start/stop cycle.
     */
    HttpSendReceiver httpReceiver = null;
    /**
     * The list the table shows and that edits change. initTableData loads it from the temporary
     * setting data or replaces it with an empty list. Row ids are the report's index in this list,
     * and onItemClick, updateData and sendDelHttpContent index into it by adapter position.
     */
    private List<TerminalConfReport> reports = null;

    // 与SmsService通讯
    ServiceConnection conn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {

        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // 获得SmsService提供的方法，通过此方法就可以访问Service对Activity提供的接口。
            msgService = ((SmsService.MsgBinder) service).getService();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Utils.setBabyData(this);
        addToMainContainer(R.layout.setting_list_ui);
        addToEditContainer(R.layout.settting2_report_location_edit);
        setHelpInfo(getResources().getString(R.string.report_hint_start) + Utils.getMaxReportNum(this)
                + getResources().getString(R.string.report_hint_end));
        setupEditPanel();
        initList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 绑定Service
        Intent intent = new Intent(this, SmsService.class);
        bindService(intent, conn, Service.BIND_AUTO_CREATE);
        httpReceiver = new HttpSendReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lab.sodino.sms.send");
        filter.addAction("lab.sodino.sms.delivery");
        // The priority only affects ordered broadcasts, which are delivered to higher-priority
        // receivers first.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(httpReceiver, filter);
        mPushMessageReceiver = new PushMessageReceiver();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("setting");
        pushfilter.addAction("report");
        registerReceiver(mPushMessageReceiver, pushfilter);
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        String server_error;
        switch (msg.what) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12: {
                closeProgressDailog();
                server_error = msg.obj.toString();
                showHintDialog(server_error);
                break;
            }
            case 18:

                String result = msg.obj.toString();
                // A WAITING reply on 18 means no further answer will be awaited, so it is reported
                // as a timeout.
                if (result.contains("WAITING")) {
                    showHintDialog(R.string.setting_timeout);
                } else {
                    dealWithResult(result);
                }
                break;
            case 19:

                result = msg.obj.toString();
                // On 19, a WAITING reply keeps the progress dialog up while bUpdateProgressBar()
                // allows it. After that the result goes to dealWithResult, which shows WAITING as
                // a timeout.
                if (result.contains("WAITING") && bUpdateProgressBar()) {
                    showProgressDialog(R.string.setting_wait_again);
                } else {
                    dealWithResult(result);
                }
                break;
            case 20:

                server_error = msg.obj.toString();
                showHintDialog(server_error);
                break;
            default:

        }
        return true;
    }

    /**
     * Checks run in a fixed order: any text containing SUCCESS wins, then an exact "ERROR", then
     * FAIL, then WAITING. A result that matches none of them leaves the progress dialog showing.
     */
    private void dealWithResult(String result) {
        if (result.contains("SUCCESS")) {
            closeProgressDailog();
            Utils.setBabyData(this);
            mBaseHandler.obtainMessage(100, getString(R.string.set_cmd_success)).sendToTarget();
            // Success refreshes babyData, posts a success message through the base handler and
            // closes the screen.
            finish();
        } else if ("ERROR".equals(result)) {
            closeProgressDailog();
            showHintDialog(R.string.setting_success_data_error);
        } else if (result.contains("FAIL")) {
            closeProgressDailog();
            // Shows the text after the first colon, so "FAIL:busy" displays "busy".
            showHintDialog(result.split(":")[1]);
        } else if (result.contains("WAITING")) {
            closeProgressDailog();
            showHintDialog(R.string.setting_timeout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            strWeek = data.getStringExtra("week");
            edWeek.setText(strWeek);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            closeProgressDailog();
            unbindService(conn);
            unregisterReceiver(httpReceiver);
            unregisterReceiver(mPushMessageReceiver);
        } catch (Exception ignored) {
        }
    }

    private void initList() {
        mListView = (ListView) findViewById(R.id.listview);
        tableData = initTableData();
        adapter = new Table2Adapter(this, tableData);
        adapter.setCallback(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
    }

    private void setupEditPanel() {
        mPartInfo = (LinearLayout) findViewById(R.id.part_info);
        btnStart = (Button) findViewById(R.id.btn_start);
        btnStop = (Button) findViewById(R.id.btn_stop);
        startSelect = (ImageView) findViewById(R.id.start_select);
        endSelect = (ImageView) findViewById(R.id.end_select);
        weekSelect = (ImageView) findViewById(R.id.week_select);
        startSelect.setOnClickListener(this);
        endSelect.setOnClickListener(this);
        weekSelect.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        edStartTime = (EditText) findViewById(R.id.time_start);
        edStopTime = (EditText) findViewById(R.id.time_end);
        edInterval = (EditText) findViewById(R.id.edit_interval);
        edWeek = (EditText) findViewById(R.id.ed_week);
    }

    /**
     * 获取TableView中的数据
     */
    private String getTableContent() {
        String strContent = "";
        for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {
            String rowData = "";
            Row row = tableData.getRowItem(rowIndex);
            for (int columnIndex = 0; columnIndex < row.getColumnCount(); columnIndex++) {
                Column column = row.getColumn(columnIndex);
                rowData += column.getContent() + ";";
            }
            strContent += parseRowData(rowData);
        }

        return strContent;
    }

    /**
     * 把数据拼成字符串
     */
    String parseRowData(String rawData) {
        String retData = "";
        String[] splitData;

        if (rawData.contains(getResources().getString(R.string.everyday)))
            rawData = rawData.replace(getResources().getString(R.string.everyday), "*");

        splitData = rawData.split(";");

        String time = splitData[0].replace("-", "").replace(":", "");
        String interval = splitData[1].replace(",", "");
        String week = splitData[2].replace(getString(R.string.week), "").replace(",", "");

        retData = week + "/" + time + interval + ",";
        return retData;
    }

    /**
     * 初始化表格数据
     */
    private TableData initTableData() {
        String strColumns[] = new String[3];

        if (tableData == null)
            tableData = new TableData();

        int rowIndex = 0;
        int startTimeIndex = 0;
        int stopTimeIndex = 0;
        TerminalConfInfoJson tempSettingData = BabyMainApplication.getInstance().getTempSettingData();
        if (getTempSettingData() != null)
            reports = tempSettingData.getReports();
        int length;
        if (reports == null) {
            reports = new ArrayList<TerminalConfReport>();
            length = 0;
        } else
            length = reports.size();

        if (length == 0) {
            mListView.setVisibility(View.GONE);
            setNormalStatus(getResources().getText(R.string.no_report_data).toString());
        } else {
            mListView.setVisibility(View.VISIBLE);
        }

        ArrayList<Row> datas = new ArrayList<Row>();
        startTimeArray = new int[length];
        stopTimeArray = new int[length];
        // A report whose times fail Integer.valueOf, for example a null or non-numeric value, is
        // logged and skipped. The loop still advances, so later row ids keep matching list
        // indexes.
        while (rowIndex < length) {
            try {
                TerminalConfReport report = reports.get(rowIndex);
                startTimeArray[startTimeIndex++] = Integer.valueOf(report.getStarttime().replace(":", ""));
                stopTimeArray[stopTimeIndex++] = Integer.valueOf(report.getEndtime().replace(":", ""));
                strColumns[0] = report.getStarttime() + "-" + report.getEndtime();
                // A period of 0 is shown as a stopped label instead of a number, and onItemClick
                // maps it back to the off mode.
                if (report.getPeriod() == 0) {
                    strColumns[1] = "停止上报";
                } else {
                    strColumns[1] = String.valueOf(report.getPeriod());
                }
                strColumns[2] = concatWeek(report.getDate());
                // Three text columns with fixed width weights, in the order that parseRowData
                // later splits them.
                Column[] row = {
                        new Column(0, Row.DataType.TEXT_VIEW, strColumns[0], 0.1f),
                        new Column(1, Row.DataType.TEXT_VIEW, strColumns[1], 0.28f),
                        new Column(2, Row.DataType.TEXT_VIEW, strColumns[2], 0.18f),
                };
                datas.add(new Row(rowIndex, row));
                ++rowIndex;
            } catch (Exception e) {
                LogUtil.logErr(e);
                // 跳过无法解析的数据
                ++rowIndex;
            }
        }
        tableData.setDatas(datas);
        return tableData;
    }

    /**
     * 转化上报间隔中的星期格式
     */
    public String concatWeek(String str) {
        String sRet;
        int i = 0;
        int length = str.length();
        if (str.equals("*") || str.equals("1234567")) {
            sRet = getString(R.string.everyday);
        } else {
            StringBuffer sbRet = new StringBuffer();
            for (; i < length; i++) {
                sbRet.append(str.substring(i, i + 1));
                if (i != length - 1) {
                    sbRet.append("/");
                }
            }
            sRet = sbRet.toString();
        }
        return sRet;
    }

    /**
     * 转化上报间隔中的时间段格式
     */
    public String concatTime(String str) {
        String sRet;

        StringBuffer sbRet = new StringBuffer();
        sbRet.append(str.substring(0, 2)).append(":").append(str.substring(2, 4)).append("-")
                .append(str.substring(4, 6)).append(":").append(str.substring(6, 8));

        sRet = sbRet.toString();
        return sRet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_help) {
            showHelpPopUp();
        } else if (item.getItemId() == android.R.id.home) {
            showAlertDialog();
        }
        return false;
    }

    /**
     * Back is consumed here so that showAlertDialog decides whether the screen closes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showAlertDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In demo mode the screen closes and the map opens. Otherwise the temporary reports are
     * compared with the login config's reports. Only when StringUtil.equals reports a difference
     * does a confirm dialog appear; with no difference the screen simply finishes.
     */
    public void showAlertDialog() {
        if (BabyMainApplication.getInstance().isDemo()) {
            finish();
            startActivity(new Intent(mContext, Map2Activity.class));
        } else {
            LoginTerminalConfJson configs = getLoginData().getConfigs();
            // This local list shadows the field of the same name and holds the login config's
            // copy, not the edited one.
            List<TerminalConfReport> reports = configs.getReports();

            StringBuilder sb = new StringBuilder();
            StringBuilder msgBuilder = new StringBuilder();
            if (!StringUtil.equals(getTempSettingData().getReports(), reports))
                msgBuilder.append("\"定时定位间隔设置\",");

            if (TextUtils.isEmpty(msgBuilder.toString())) {
                finish();
            } else {

                sb.append(getString(R.string.save_before_exit));
                sb.append(msgBuilder.toString());
                sb.append(getString(R.string.save_before_exit_end));
                new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("提示")
                        .setContentText(sb.toString())
                        .setCancelText("取消")
                        .setConfirmText("同步!")
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                // Cancel discards without sending. It clears two change flags on
                                // babyData before closing.
                                if (babyData.isbChangeShengdian()) {
                                    babyData.setbChangeShengdian(false);
                                }

                                if (babyData.isbChangeAlarmSms()) {
                                    babyData.setbChangeAlarmSms(false);
                                }

                                finish();
                                sDialog.dismiss();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                if (!Utils.isNetworkAvailable(mContext)) {
                                    Toast.makeText(mContext, R.string.network_err, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The settings JSON is sent asynchronously with this activity
                                    // as the callback, so the reply arrives in onHttpSuccess while
                                    // the progress dialog stays up.
                                    showProgressDialog();
                                    String jsonString = JsonUtils.getSettingString(mContext);
                                    JsonUtils.sendAsyncJsonHttp(mContext, jsonString, SettingReportLocation.this);
                                }

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * super.onClick runs first for every click. In demo mode none of the cases below act.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        if (!BabyMainApplication.getInstance().isDemo()) {

            switch (id) {
                case R.id.btn_start:
                    setStartReport(true);
                    break;
                case R.id.btn_stop:
                    setStartReport(false);
                    break;
                case R.id.week_select: {
                    Intent intent = new Intent();
                    intent.setClass(this, CustomMultipleChoiceActivity.class);
                    intent.putExtra("week", edWeek.getText().toString());
                    startActivityForResult(intent, 0);
                    break;
                }
                case R.id.start_select:
                case R.id.end_select: {
                    // The picker opens at the current wall-clock time in 24-hour mode.
                    final Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    int mHour = c.get(Calendar.HOUR_OF_DAY);
                    int mMinute = c.get(Calendar.MINUTE);

                    // The clicked id is copied into a final local so the listener can tell whether
                    // to fill the start field or the stop field.
                    final long viewId = v.getId();
                    TimePickerDialog timePickDialog = new TimePickerDialog(this,
                            new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            StringBuffer strBuffer = new StringBuffer();
                            String strHourOfDay;
                            // Hours and minutes are zero-padded, so 7:05 becomes "07:05". That
                            // gives the HH:mm form that checkData splits on ':' and compares as
                            // 705.
                            if (hourOfDay < 10) {

                                strHourOfDay = "0" + String.valueOf(hourOfDay);
                            } else {

                                strHourOfDay = String.valueOf(hourOfDay);
                            }

                            String strMinute;
                            if (minute < 10) {

                                strMinute = "0" + String.valueOf(minute);
                            } else {

                                strMinute = String.valueOf(minute);
                            }

                            strBuffer.append(strHourOfDay).append(":").append(strMinute);

                            if (viewId == R.id.start_select) {
                                edStartTime.setText(strBuffer.toString());
                            } else {
                                edStopTime.setText(strBuffer.toString());
                            }
                        }
                    }, mHour, mMinute, true);
                    timePickDialog.show();

                    break;
                }
                case R.id.btn_add:
                    // Clears all four inputs, then switches to reporting-on mode with a default
                    // interval of 10.
                    edStartTime.getText().clear();
                    edStopTime.getText().clear();
                    edInterval.getText().clear();
                    edWeek.getText().clear();
                    edInterval.setText("10");
                    setStartReport(true);
                    break;
                case R.id.btn_update:
                    // Saving runs only for a button without a tag, and only when checkData accepts
                    // the input.
                    if (v.getTag() == null) {
                        if (checkData()) {
                            updateData();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The parameter shadows the field, hence this.bReport. On mode sets interval 10 and leaves it
     * editable. Off mode forces 0 and locks the field, and 0 is what initTableData and onItemClick
     * read as stopped.
     */
    private void setStartReport(boolean bReport) {
        if (bReport) {
            btnStart.setBackgroundResource(R.color.bright_blue);
            btnStop.setBackgroundResource(R.color.light_grey);
            edInterval.setText("10");
            edInterval.setEnabled(true);
            this.bReport = true;

        } else {
            btnStop.setBackgroundResource(R.color.bright_blue);
            btnStart.setBackgroundResource(R.color.light_grey);
            edInterval.setText("0");
            edInterval.setEnabled(false);
            this.bReport = false;
        }
    }

    /**
     * 编辑后更新数据
     */
    private void updateData() {
        TerminalConfReport reportItem = new TerminalConfReport();
        reportItem.setStarttime(edStartTime.getText().toString());
        reportItem.setEndtime(edStopTime.getText().toString());
        reportItem.setPeriod(Integer.valueOf(edInterval.getText().toString()));
        if (!TextUtils.isEmpty(strWeek))
            reportItem.setDate(strWeek.replace("/", ""));
        // Action 0 appends a new report. Any other action replaces the report at curPosition.
        if (action == 0) {

            reports.add(reportItem);
        } else {
            // With no new pick, strWeek is null after onItemClick, so the edited report keeps the
            // old report's days.
            if (TextUtils.isEmpty(strWeek)) {

                TerminalConfReport oldreportItem = reports.get(curPosition);
                reportItem.setDate(oldreportItem.getDate());
            }
            reports.remove(curPosition);
            reports.add(curPosition, reportItem);
        }
        showEditPanle(false);
        // The table is rebuilt from reports and both adapter notifications are sent so the list
        // redraws with the change.
        tableData = initTableData();
        adapter.notifyDataChanged(tableData);
        adapter.notifyDataSetChanged();
        mBaseHandler.obtainMessage(100, getString(R.string.save_success)).sendToTarget();
    }

    /**
     * 检查用户输入是否正确
     */
    private boolean checkData() {

        if (action == 0 && tableData.getRowCount() >= Utils.getMaxReportNum(this)) {
            getBaseHandler().obtainMessage(100, getString(R.string.data_max_error))
                    .sendToTarget();
            return false;
        }
        if (TextUtils.isEmpty(edStartTime.getText().toString())) {
            getBaseHandler().obtainMessage(100, getString(R.string.input_start_time))
                    .sendToTarget();
            return false;
        }
        if (TextUtils.isEmpty(edStopTime.getText().toString())) {
            getBaseHandler().obtainMessage(100, getString(R.string.input_end_time))
                    .sendToTarget();
            return false;
        }
        String startTime = edStartTime.getText().toString().replace(":", "");
        String stopTime = edStopTime.getText().toString().replace(":", "");

        String edIntervalTime = edInterval.getText().toString();
        if (TextUtils.isEmpty(edIntervalTime)) {
            getBaseHandler().obtainMessage(100, getString(R.string.input_gap_time))
                    .sendToTarget();
            edInterval.requestFocus();
            return false;
        } else if ((Integer.parseInt(edIntervalTime) < 10) && bReport) {
            getBaseHandler().obtainMessage(100, getString(R.string.input_gap_time_small))
                    .sendToTarget();
            edInterval.requestFocus();
            return false;
        } else if ((Integer.parseInt(edIntervalTime) > 250) && bReport) {
            getBaseHandler().obtainMessage(100, getString(R.string.input_gap_time_big))
                    .sendToTarget();
            edInterval.requestFocus();
            return false;
        }

        int startHour;
        int stopHour;
        int startMinute;
        int stopMinute;

        String start = edStartTime.getText().toString();
        String stop = edStopTime.getText().toString();

        startHour = Integer.valueOf(start.split(":")[0]);
        stopHour = Integer.valueOf(stop.split(":")[0]);
        startMinute = Integer.valueOf(start.split(":")[1]);
        stopMinute = Integer.valueOf(stop.split(":")[1]);

        // The interval may not exceed the window length in minutes. For 08:30-09:00 the length is
        // 540-510=30, so 45 is rejected and 30 passes. In off mode the interval is 0 and always
        // passes.
        if (Integer.parseInt(edIntervalTime) > ((stopHour * 60 + stopMinute) - (startHour * 60 + startMinute))) {
            getBaseHandler().obtainMessage(100, getString(R.string.input_gap_time_err))
                    .sendToTarget();
            edInterval.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(edWeek.getText().toString())) {
            getBaseHandler().obtainMessage(100, getString(R.string.input_week_please))
                    .sendToTarget();
            edWeek.requestFocus();
            return false;
        }
        int newStart = Integer.valueOf(startTime);
        int newStop = Integer.valueOf(stopTime);

        // Times compare as HHmm integers, for example 830 against 1700. Equal times and windows
        // that cross midnight, such as 22:00-06:00, are rejected.
        if (newStart >= newStop) {
            getBaseHandler().obtainMessage(100, getString(R.string.time_error)).sendToTarget();
            return false;
        }

        // 判断是否已经添加过
        int oldStart;
        int oldStop;
        // Only reports whose time windows overlap the new one are checked for shared days.
        for (int index = 0; index < reports.size(); index++) {

            if (action == 1 && index == curPosition)
                // 编辑状态下，忽略被修改的数据
                continue;
            TerminalConfReport reportItem = reports.get(index);
            oldStart = Integer.valueOf(reportItem.getStarttime().replace(":", ""));
            oldStop = Integer.valueOf(reportItem.getEndtime().replace(":", ""));
            if (!isTimeOverlay(newStart, newStop, oldStart, oldStop)) {
                continue;
            }
            // 判断星期是否重复
            String week = reportItem.getDate().replace(",", "");
            // A stored report with no days never conflicts.
            if (TextUtils.isEmpty(week)) {
                continue;
            }
            // A stored "*" means every day, so any overlapping window conflicts.
            if (week.contains("*")) {
                getBaseHandler().obtainMessage(100, getString(R.string.time_add_again))
                        .sendToTarget();
                return false;
            }
            // Each character of the displayed week text, the everyday label read as all seven
            // days, is looked up in the stored days. Days stored by updateData have had their '/'
            // removed, so the separators in "1/3/5" never match them.
            char[] chWeek = edWeek.getText().toString()
                    .replace(getString(R.string.everyday), "1234567").toCharArray();
            for (int j = 0; j < chWeek.length; j++) {
                if (week.indexOf(chWeek[j]) != -1) {
                    getBaseHandler().obtainMessage(100, getString(R.string.time_add_again))
                            .sendToTarget();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Treats windows as half-open, so touching ends do not overlap. 800-1200 against 1200-1500
     * gives 800<1500 but 1200>1200 is false, so the result is false.
     */
    private boolean isTimeOverlay(int newStart, int newStop, int oldStart, int oldStop) {
        if ((newStart < oldStop) && (newStop > oldStart)) {
            return true;
        }
        return false;
    }

    /**
     * 拼装上报设置字符串：星期/开始时间结束时间间隔，多段之间以逗号分隔；
     * 关闭上报时为 "*&#47;*0"
     */
    private String packAddDataForDB() {
        String week;
        StringBuffer sbContent = new StringBuffer();
        String flag = bReport ? "1" : "0";
        if (flag.equals("0")) {
            return "*/*0";
        } else {
            sbContent.append(getTableContent());
            week = strWeek.replace("/", "");
            if (week.equals("1234567")) {

                week = "*";
            }
            sbContent.append(week);
            sbContent.append("/");
            sbContent.append(edStartTime.getText().toString().replace(":", ""));
            sbContent.append(edStopTime.getText().toString().replace(":", ""));
            // The regex strips leading zeros, so "015" becomes "15".
            sbContent.append(edInterval.getText().toString().replaceFirst("^0*", ""));
            return sbContent.toString();
        }
    }

    @Override
    public void sendDelHttpContent(String tableContent, int position) {
        mDelPosition = position;
        reports.remove(position);
        setNormalStatus(getString(R.string.save_success));
        tableData = initTableData();
        adapter.notifyDataSetChanged();
        showStatusAnimation();
    }

    /**
     * In on mode it also reveals mPartInfo. Off mode leaves that view's visibility unchanged.
     */
    public String getFunctionStatus() {
        if (bReport) {
            mPartInfo.setVisibility(View.VISIBLE);
            return "定时定位功能开启";
        } else {
            return "定时定位功能已经关闭";
        }
    }

    // 通过此方法接收信息，并操作UI
    @Override
    public void onHttpSuccess(int resultCode, String result) {
        super.onHttpSuccess(resultCode, result);
        if (!TextUtils.isEmpty(result)) {
            if (!result.equalsIgnoreCase("error")) {
                Gson gson = new Gson();
                CommandRspDto commandRspDto = gson.fromJson(result, CommandRspDto.class);
                String cause = commandRspDto.getCause();
                String command = commandRspDto.getCommand();
                if (commandRspDto.getPeriod() != 0) {
                    JsonUtils.mJsonPeriod = commandRspDto.getPeriod();
                }
                int status = JsonUtils.convertStatus(commandRspDto.getStatus());
                // A SettingRsp with status 0 means the server accepted the request. The poll
                // content and timer are set up to ask for the final outcome, and when sendsms is 1
                // the response content is also texted to the device address through the bound
                // service.
                if (command.equals("SettingRsp")) {
                    switch (status) {
                        case 0:
                            int sendsms = commandRspDto.getSendsms();
                            JsonUtils.mJsonContent = JsonUtils.getPollSettingString();
                            if (JsonUtils.mJsonPeriod != 0) {
                                setPollTimer(this, JsonUtils.mJsonPeriod);
                            }
                            if (sendsms == 1)
                                msgService.sendSMS(Utils.getCurrentBabyAddr(this, ""), commandRspDto.getContent(),
                                        0);
                            break;
                        case 1:
                            closeProgressDailog();
                            showHintDialog(getString(R.string.set_fail), cause);
                            break;
                    }
                } else if (command.equals("GetSettingRsp")) {
                    switch (status) {
                        case 0:
                            stopPollTimer();
                            closeProgressDailog();
                            getLoginData().getConfigs().setReports(getTempSettingData().getReports());
                            mBaseHandler.obtainMessage(100, getString(R.string.success))
                                    .sendToTarget();
                            finish();
                            break;
                        case 1:
                            stopPollTimer();
                            closeProgressDailog();
                            showHintDialog(getString(R.string.set_fail), cause);
                            break;
                        case 2:
                            if (JsonUtils.mJsonPeriod != 0) {
                                setPollTimer(this, JsonUtils.mJsonPeriod);
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // action 1 and curPosition put the edit panel in edit mode for this row. checkData and
        // updateData both read them, and bReport, the buttons and the interval field follow the
        // stored period, with 0 meaning stopped.
        action = 1;
        curPosition = position;
        strWeek = null; // the days picked for an earlier row are not this row's
        showEditPanle(true);
        // Fills the edit panel from the stored report. Times appear exactly as stored, and the
        // interval shows 0 for a stopped report.
        TerminalConfReport report = reports.get(position);
        if (report.getPeriod() == 0)
            setStartReport(false);
        else
            setStartReport(true);
        edStartTime.setText(report.getStarttime());
        edStopTime.setText(report.getEndtime());
        edInterval.setText(String.valueOf(report.getPeriod()));
        // The stored days are shown in slash form, "135" as "1/3/5". checkData later reads this
        // text character by character.
        edWeek.setText(concatWeek(report.getDate()));
    }

    /**
     * Reacts to the result codes of the send and delivery broadcasts. A failed send closes
     * progress and shows a hint. A failed delivery only closes progress. Success and unlisted
     * codes only log or do nothing.
     */
    private class HttpSendReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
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
                }
            } else if (actionName.equals("lab.sodino.sms.delivery")) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.d("Baby", "ACTION_SMS_DELIVERY RESULT_OK ");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Log.d("Baby", "ACTION_SMS_DELIVERY ERROR ");
                        closeProgressDailog();
                        break;
                }
            }
        }
    }

    /**
     * Rebuilt and registered in each onStart, paired with the unregister in onStop.
     */
    private PushMessageReceiver mPushMessageReceiver;

    /**
     * "setting" is handled like a GetSettingRsp success: polling stops, the reports are committed
     * to the login config and the screen closes. "report" shows an update hint and reloads the
     * table, except while isEditView() is true.
     */
    public class PushMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("setting")) {
                    stopPollTimer();
                    closeProgressDailog();
                    getLoginData().getConfigs().setReports(getTempSettingData().getReports());
                    mBaseHandler.obtainMessage(100, getString(R.string.success)).sendToTarget();
                    finish();
                } else if (action.equals("report")) {

                    showHintDialog(R.string.data_update);
                    if (!isEditView()) {
                        tableData = initTableData();
                        adapter.notifyDataChanged(tableData);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
