/*
 * Edits the list of alarms kept in the temporary setting data: each alarm has a time and a string
 * of day digits, shown as a two-column table. Tapping a row opens the edit panel in edit mode
 * (action 1, curPosition), while the add button clears the fields for a new alarm (action 0). The
 * time comes from a 24-hour TimePickerDialog and the days from CustomMultipleChoiceActivity, whose
 * result is kept in strWeek. On confirm, checkData validates the input, updateData changes the
 * in-memory alarms list, and initTableData rebuilds the table from that list. A receiver
 * registered between onStart and onStop listens for the "alarm" broadcast and reloads the table
 * when the edit panel is not shown.
 */
package com.hi.abd.activity.setting;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseListUIActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.adapter.Table2Adapter;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.Column;
import com.hi.abd.model.Row;
import com.hi.abd.model.TableData;
import com.hi.abd.model.TerminalConfAlarm;
import com.hi.abd.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 闹钟设置Activity
 * 
 */
public class SettingAlarm extends BaseListUIActivity implements View.OnClickListener,
		Table2Adapter.IdelHttpCallback, AdapterView.OnItemClickListener {
	public static final String[] CONTENT_PROJECTION = { "alarm" };
	private Table2Adapter adapter;// 表格适配器
	private EditText edTime;
	private EditText edWeek;
	/**
	 * Set only from the day-picker result and cleared when a row is opened for editing, so an
	 * empty value means the user has not picked days during this edit.
	 */
	private String strWeek; // 选择周
	private ImageView timeSelect;
	private ImageView weekSelect;
	private ListView list;
	private String mDelRowData;
	private ProgressDialog mProgressDialog;
	private TableData tableData;
	TextView tvEmpty;
	private MessageReceiver mPushMessageReceiver;
	private LinearLayout dataLayout = null;
	final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Stays null until initTableData runs; after that it is never null and holds the rows in the
	 * same order as the table.
	 */
	private List<TerminalConfAlarm> alarms = null;

	/**
	 * 弹出时间选择对话框
	 */
	private View.OnClickListener mTimePickerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);
			TimePickerDialog timePickDialog = new TimePickerDialog(SettingAlarm.this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							StringBuffer strBuffer = new StringBuffer();
							String strHourOfDay;
							if (hourOfDay < 10) {
								strHourOfDay = "0" + String.valueOf(hourOfDay);
							} else {
								strHourOfDay = String.valueOf(hourOfDay);
							}
							String strMinute = minute < 10 ? "0" + String.valueOf(minute)
									: String.valueOf(minute);
							strBuffer.append(strHourOfDay).append(":").append(strMinute);
							edTime.setText(strBuffer.toString());
						}
					}, mHour, mMinute, true);
			timePickDialog.setTitle(getResources().getString(R.string.set_time));
			timePickDialog.show();
		}
	};

	/**
	 * 打开周选择界面
	 */
	private View.OnClickListener mWeekClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SettingAlarm.this, CustomMultipleChoiceActivity.class);
			intent.putExtra("week", edWeek.getText().toString());
			startActivityForResult(intent, 0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_list_alarm);
		addToEditContainer(R.layout.setting2_alarm_edit);
		mPushMessageReceiver = new MessageReceiver();

		setHelpInfo(getResources().getString(R.string.hint_alarm_start)
				+ Utils.getMaxAlarmNum(this)
				+ getResources().getString(R.string.hint_alarm_end));
		tvEmpty = new TextView(this);

		initview();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 注册接收广播
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("alarm");
		// Registered here and unregistered in onStop so the receiver only runs while the screen is
		// visible; the two calls must stay paired, because Android throws when an unregistered
		// receiver is unregistered.
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 注销接收广播
		unregisterReceiver(mPushMessageReceiver);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are not filtered by request code; the only request made here is the day picker,
		// and the "week" extra replaces strWeek and the displayed days.
		if (resultCode == RESULT_OK) {
			strWeek = data.getStringExtra("week");
			edWeek.setText(strWeek);
		}
	}

	/**
	 * 初始化组件对象
	 */
	private void initview() {
		edTime = (EditText) findViewById(R.id.ed_time);
		edWeek = (EditText) findViewById(R.id.ed_week);
		timeSelect = (ImageView) findViewById(R.id.time_select);
		weekSelect = (ImageView) findViewById(R.id.week_select);
		// 为两个imageview设置同一个点击事件
		timeSelect.setOnClickListener(this);
		weekSelect.setOnClickListener(this);

		// 编辑面板的显示表格内容
		initTableLayout();
	}

	/**
	 * 初始化表格布局
	 */
	private void initTableLayout() {
		// In demo mode the list, table and adapter are never created.
		if (!BabyMainApplication.getInstance().isDemo()) {

			list = (ListView) findViewById(R.id.listLayout_alarm);
			// list must be assigned before this call, because initTableData sets its visibility.
			tableData = initTableData();
			adapter = new Table2Adapter(this, tableData);
			adapter.setCallback(this);
			list.setOnItemClickListener(this);
			list.setAdapter(adapter);
		}
	}

	/**
	 * 装载闹钟列表用的数据
	 */
	private TableData initTableData() {

		int rowNum, dataCount;
		List<Row> datas;
		rowNum = 0;
		dataCount = 0;

		if (tableData == null)
			tableData = new TableData();

		// 初始提醒参数配置数据
		if (getTempSettingData() != null) {
			alarms = this.getTempSettingData().getAlarms();
		}

		if (alarms == null) {
			rowNum = 0;
			alarms = new ArrayList<TerminalConfAlarm>();
		} else {
			rowNum = alarms.size();
		}

		// An empty list hides the ListView and shows the no-alarm status text instead.
		if (rowNum == 0) {
			setNormalStatus(R.string.no_alarm_data);
			list.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.VISIBLE);
		}

		TerminalConfAlarm itemAlarm;
		datas = new ArrayList<Row>();
		int i = 0;
		while (i < rowNum) {
			try {
				itemAlarm = alarms.get(i++);

				String strColumn1 = itemAlarm.getAlarmtime();
				String strColumn2 = concatWeek(itemAlarm.getDate());

				Column[] row = {
						new Column(0, Row.DataType.TEXT_VIEW, strColumn1, 0.3f),
						new Column(1, Row.DataType.TEXT_VIEW, strColumn2, 0.3f) };

				// Row ids count only the alarms that were converted without an exception, so ids
				// stay consecutive even when an item is skipped.
				datas.add(new Row(dataCount++, row));
			} catch (Exception e) {
				LogUtil.logErr(e);
			}
		}
		tableData.setDatas(datas);
		return tableData;
	}

	/**
	 * Formats a day string for display: "*" and "1234567" become the every-day label, a single day
	 * such as "3" is returned as-is, and "135" becomes "1/3/5".
	 */
	public String concatWeek(String str) {
		int length = str.length();
		if (str.equals("*")||str.equals("1234567"))
			str=getString(R.string.everyday);
		else {
			if (length == 1)
				return str;
			else {
				StringBuffer sbRet = new StringBuffer();
				for (int i = 0; i < length; i++) {
					sbRet.append(str.substring(i, i + 1));
					if (i == length - 1)
						continue;
					sbRet.append("/");
				}
				return sbRet.toString();
			}
		}
		return str;
	}

	/**
	 * Inserts a colon after the first two characters, so "0730" becomes "07:30"; the input needs
	 * at least four characters.
	 */
	public String concatTime(String str) {
		StringBuffer sbRet = new StringBuffer();
		sbRet.append(str.substring(0, 2)).append(":").append(str.substring(2, 4));
		return sbRet.toString();
	}

	/**
	 * 闹钟数据操作
	 */
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();

		if (!BabyMainApplication.getInstance().isDemo()) {
			switch (id) {
			case R.id.btn_add:
				edTime.getText().clear();
				edWeek.getText().clear();
				break;
			case R.id.btn_update:
				// Only an untagged update button saves here; a tagged one is left to the base
				// class.
				if (v.getTag() == null) {
					// 判断所添加的数据的合法性
					if (checkData()) {
						// 更新列表中的数据
						updateData();
					}
				}
				break;
			case R.id.time_select:
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				int mHour = c.get(Calendar.HOUR_OF_DAY);
				int mMinute = c.get(Calendar.MINUTE);
				TimePickerDialog timePickDialog = new TimePickerDialog(this,
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								StringBuffer strBuffer = new StringBuffer();
								// 时
								String strHourOfDay;
								// 分
								String strMinute;
								if (hourOfDay < 10) {
									strHourOfDay = "0" + String.valueOf(hourOfDay); // 不足10补0
								} else {
									strHourOfDay = String.valueOf(hourOfDay); // 转String类
								}
								if (minute < 10) {
									strMinute = "0" + String.valueOf(minute); // 不足10补0
								} else {
									strMinute = String.valueOf(minute); // 转String类
								}
								strBuffer.append(strHourOfDay).append(":").append(strMinute); // 组成时间
								edTime.setText(strBuffer.toString()); // 输出到edTime控件中
							}
						}, mHour, mMinute, true);

				timePickDialog.setTitle(getResources()
						.getString(R.string.set_time));// 设置对话框标题
				timePickDialog.setCanceledOnTouchOutside(true); // 设置可以戳外部收起
				timePickDialog.show();
				break;
			case R.id.week_select:
				Intent intent = new Intent();
				intent.setClass(this, CustomMultipleChoiceActivity.class);
				intent.putExtra("week", edWeek.getText().toString());
				startActivityForResult(intent, 0);
				break;
			}
		}

	}

	/**
	 * 更新列表中的数据和方法
	 */
	private void updateData() {
		TerminalConfAlarm newItem = new TerminalConfAlarm();
		// The time is stored with its colon; the clash check in checkData compares against this
		// form.
		newItem.setAlarmtime(edTime.getText().toString());// 显示结果为 00:00

		if (!TextUtils.isEmpty(strWeek)) {
			newItem.setDate(strWeek.replace("/", ""));
		}
		// 添加数据
		if (action == 0) {
			alarms.add(newItem);
		} else {// 修改数据
			// While editing, if no days were picked again the row keeps its old date, and the new
			// item replaces the old one at the same index.
			if (TextUtils.isEmpty(strWeek)) {
				TerminalConfAlarm oldalarmItem = alarms.get(curPosition);
				newItem.setDate(oldalarmItem.getDate());
			}
			alarms.remove(curPosition);
			alarms.add(curPosition, newItem);
		}

		// 显示列表
		showEditPanle(false);
		// 更新设置状态为“更新完成”
		setNormalStatus(getString(R.string.save_success));
		// 重新初始化表格将其呈现

		tableData = initTableData();
		adapter.notifyDataChanged(tableData);
		list.invalidate();
		list.invalidateViews();
		// 消除设置状态显示动画
		showStatusAnimation();
	}

	/**
	 * 检测添加的数据是否合格
	 */
	public boolean checkData() {

		// Checks run in this order: the alarm-count limit (add mode only), empty time, clash with
		// an existing alarm, then empty days.
		if (action == 0
				&& tableData.getRowCount() >= Utils.getMaxAlarmNum(this)) {
			Toast.makeText(this, R.string.clock_max_error, Toast.LENGTH_SHORT).show();
			return false;
		}

		// 检测时间是否为空
		if (TextUtils.isEmpty(edTime.getText().toString())) {
			Toast.makeText(this, R.string.time_add_empty, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		// 如果时间不同可以添加
		String time = edTime.getText().toString();
		// The field shows "1/3/5" or the every-day label; removing slashes and mapping the label
		// gives "135" or "1234567", which matches the stored date format.
		String week = edWeek.getText().toString().replace("/", "");
		if (week.equals(getString(R.string.everyday))) {
			week = "1234567";
		}
		char[] chWeek;
		if (alarms != null) {
			// A clash means the same time plus at least one shared day: 07:00 on "135" clashes
			// with 07:00 on "35" or "*". When editing, the row being edited is skipped.
			for (int i = 0; i < alarms.size(); i++) {
				if (action == 1 && i == curPosition)
					continue;
				TerminalConfAlarm itemAlarm = alarms.get(i);
				if (time.equals(itemAlarm.getAlarmtime())) {
					chWeek = week.toCharArray();
					for (int j = 0; j < chWeek.length; j++) {
						if (itemAlarm.getDate().replace("*", "1234567").indexOf(chWeek[j]) != -1) {
							Toast.makeText(this, R.string.time_add_again,
									Toast.LENGTH_SHORT).show();
							return false;
						}
					}
				}
			}
		}
		// 检测周是否为空
		if (TextUtils.isEmpty(edWeek.getText().toString())) {
			Toast.makeText(this, R.string.week_add_empty, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	/**
	 * 添加到数据库的数据
	 */
	private void packDataForDB() {
		TerminalConfAlarm newItem = new TerminalConfAlarm();
		newItem.setAlarmtime(edTime.getText().toString().replace(":", ""));
		newItem.setDate(strWeek.replace("/", ""));
		alarms.add(newItem);
	}

	/**
	 * 删除
	 */
	@Override
	public void sendDelHttpContent(String tableContent, int position) {

		// The position comes from the adapter and is used directly as an index into alarms, which
		// relies on rows and alarms sharing the same order.
		alarms.remove(position);

		// 更新设置结果状态为“保存成功”
		setNormalStatus(getString(R.string.save_success));
		// 初始化表格
		tableData = initTableData();
		adapter.notifyDataSetChanged();

		// 消除设置状态显示动画
		showStatusAnimation();
	}

	/**
	 * 获取表格控件中的内容
	 */
	private String getTableContent() {
		String strContent = "";
		for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {// 行循环
			String rowData = "";
			Row row = tableData.getRowItem(rowIndex);
			Column column;
			for (int columnIndex = 0; columnIndex < row.getColumnCount(); columnIndex++) {
				column = row.getColumn(columnIndex);
				rowData += column.getContent() + ";";
			}
			strContent += parseRowData(rowData);
		}

		return strContent;
	}

	/**
	 * 获取表格控件中的时间内容
	 */
	private String getTableTime() {
		String strContent = "";
		for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {// 行循环
			Row row = tableData.getRowItem(rowIndex);
			// 获取第一列
			Column column = row.getColumn(0);
			strContent += column.getContent() + ",";
		}

		return strContent.replace(":", "");
	}

	/**
	 * 获取表格控件中的周内容
	 */
	private String[] getTableWeek() {
		String[] strContent = null;
		// Returns null, not an empty array, when there are no rows.
		if (tableData.getRowCount() == 0) {
			return null;
		} else {
			strContent = new String[tableData.getRowCount()];
		}
		for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {// 行循环
			Row row = tableData.getRowItem(rowIndex);
			// 获取第二列
			Column column = row.getColumn(1);
			// 如果设置时有每天则下发数据为1234567
			if (column.getContent().contains(getString(R.string.everyday))) {
				// This changes the table's own column content, so later reads of the table see
				// "1234567" instead of the every-day label.
				column.setContent("1234567");
			}
			// 把周替换为空
			strContent[rowIndex] = column.getContent()
					.replace(getResources().getString(R.string.week), "")
					.replace(",", "");
		}

		return strContent;
	}

	/**
	 * 解析每行的数据为所需数据
	 */
	String parseRowData(String rawData) {
		// Expects "time;days;" as built by getTableContent; index 0 is the time and index 1 is the
		// day text.
		String[] splitData = rawData.split(";");

		if (splitData[1].contains(getResources().getString(R.string.everyday))) {
			splitData[1] = splitData[1].replace(
					getResources().getString(R.string.everyday),
					getResources().getString(R.string.everyday_data));
		}
		String week = splitData[1].replace(getString(R.string.week), "").replace(
				",", "");

		String time = splitData[0].replace(":", "");

		// The days come first and the time last, each pair ends with a comma, and the slashes
		// between days are kept, so "07:30;1/3/5;" gives "1/3/5/0730,".
		String retData = week + "/" + time + ",";
		return retData;
	}

	/**
	 * 点击列表项进入编辑界面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Switches to edit mode for the tapped row; updateData and checkData use curPosition to
		// replace that row and to skip it when looking for clashes.
		action = 1;
		curPosition = position;
		strWeek = null; // the days picked for an earlier row are not this row's
		showEditPanle(true);

		TerminalConfAlarm alarm = alarms.get(position);
		edTime.setText(alarm.getAlarmtime());
		edWeek.setText(concatWeek(alarm.getDate()));
	}

	/**
	 * 接收刷新数据的广播
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if ("alarm".equals(action)) {
					// The update hint is always shown, but the table is only rebuilt when the edit
					// panel is hidden, so values the user is typing are not disturbed.
					showHintDialog(R.string.data_update);
					if (!isEditView()) {
						tableData = initTableData();
						adapter.notifyDataChanged(tableData);
						list.invalidate();
						list.invalidateViews();
					}
				}
			}
		}
	}

}
