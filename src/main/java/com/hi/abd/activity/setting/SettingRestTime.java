/*
 * Keeps a list of rest periods, each with a start time, an end time and a set of week days. The
 * periods are read from getTempSettingData().getSleeps() into the sleeps list and shown as a
 * two-column table. Tapping a row loads it into the edit panel in edit mode (action 1 at
 * curPosition). On save, checkData runs and ends in checkDupData; updateData then adds or replaces
 * the period in sleeps and rebuilds the table through initTableData. The adapter's delete callback
 * removes periods from sleeps the same way. A "rest_time" broadcast, heard only between onStart
 * and onStop, reloads the list unless the edit panel is open.
 */
package com.hi.abd.activity.setting;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.hi.abd.model.TerminalConfSleep;
import com.hi.abd.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the picker icons and the base class's buttons, as the adapter's
 * delete callback and as the list's row-click listener.
 */
public class SettingRestTime extends BaseListUIActivity implements
		View.OnClickListener, Table2Adapter.IdelHttpCallback, AdapterView.OnItemClickListener {
	private PushMessageReceiver mPushMessageReceiver;

	private EditText edStart, edEnd, edWeek;
	private ImageView timeSelectStart, timeSelectEnd;
	private ImageView weekSelect;

	private String strWeek;
	private Table2Adapter adapter;
	private TableData tableData;
	private ListView mListView;
	/**
	 * Row index passed to the last delete callback.
	 */
	private int mDelPosition;

	private ArrayList<Integer> startTimeList = new ArrayList<Integer>(); // 存储开始时间
	private ArrayList<Integer> stopTimeList = new ArrayList<Integer>(); // 存储结束时间

	final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	public static final String[] CONTENT_PROJECTION = { "sleep_time", };

	/**
	 * 时间选择回调
	 */
	private View.OnClickListener mTimePickerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int viewId = v.getId();
			final SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String time = df.format(new Date());
			String[] str = time.split(" ");
			String[] newStr = str[1].split(":");
			int mHour = Integer.valueOf(newStr[0]);
			int mMinute = Integer.valueOf(newStr[1]);
			TimePickerDialog timePickDialog = new TimePickerDialog(
					SettingRestTime.this, new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							StringBuffer strBuffer = new StringBuffer();
							String strHourOfDay;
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
							strBuffer.append(strHourOfDay).append(":")
									.append(strMinute);
							switch (viewId) {
							// 选择开始时间
							case R.id.time_start:
								edStart.setText(strBuffer.toString());
								break;
							// 选择结束时间
							case R.id.time_end:
								edEnd.setText(strBuffer.toString());
								break;
							default:
								break;
							}

						}
					}, mHour, mMinute, true);
			timePickDialog.show();
		}
	};

	/**
	 * 星期选择回调
	 */
	private View.OnClickListener mWeekClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(SettingRestTime.this,
					CustomMultipleChoiceActivity.class);
			intent.putExtra("week", edWeek.getText().toString());
			startActivityForResult(intent, 0);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			strWeek = data.getStringExtra("week");
			edWeek.setText(strWeek);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addToMainContainer(R.layout.setting_list_ui);

		addToEditContainer(R.layout.setting2_deactive_edit);

		setTitle(R.string.decative_setting);
		// The help text wraps the rest-period cap from Utils.getMaxRestNum, the same cap that
		// checkData enforces when adding.
		String s = getResources().getString(R.string.hint_rest_start)
				+ Utils.getMaxRestNum(this)
				+ getResources().getString(R.string.hint_rest_end);
		setHelpInfo(s);
		initview();

		// Created once here and registered in onStart, so each onStart/onStop pair registers and
		// unregisters this same instance.
		mPushMessageReceiver = new PushMessageReceiver();

	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("rest_time");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Balances the registration in onStart; broadcasts sent while the activity is stopped are
		// not seen.
		unregisterReceiver(mPushMessageReceiver);

	}

	private void initview() {

		timeSelectStart = (ImageView) findViewById(R.id.time_start);
		timeSelectEnd = (ImageView) findViewById(R.id.time_end);
		weekSelect = (ImageView) findViewById(R.id.week_select);
		edStart = (EditText) findViewById(R.id.ed_start);
		edEnd = (EditText) findViewById(R.id.ed_end);
		edWeek = (EditText) findViewById(R.id.ed_week);

		// All three icons route to this activity's onClick, which opens the time picker or the
		// week chooser.
		timeSelectStart.setOnClickListener(this);
		timeSelectEnd.setOnClickListener(this);
		weekSelect.setOnClickListener(this);
		hideNormalStatus(true);

		initList();

	}

	private void initList() {
		// In demo mode the list, the adapter and sleeps are never set up, and onClick also ignores
		// every button.
		if (!BabyMainApplication.getInstance().isDemo()) {
			mListView = (ListView) findViewById(R.id.listview);
			// mListView must be looked up before initTableData runs, because that method toggles
			// the list's visibility.
			tableData = initTableData();
			adapter = new Table2Adapter(this, tableData);
			adapter.setCallback(this);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(this);
		}
	}

	/**
	 * Row positions from the adapter, onItemClick and curPosition are used directly as indexes
	 * into this list.
	 */
	private List<TerminalConfSleep> sleeps;

	/**
	 * Rebuilds the table rows from sleeps and reuses the existing TableData object when there is
	 * one. When getTempSettingData() is null, the previous sleeps list is kept. When there is no
	 * list at all, an empty one is created so later adds have a target. An empty list shows the
	 * no-data status and hides the ListView.
	 */
	private TableData initTableData() {
		String[] strColumns = new String[3];
		int index, length;
		if (tableData == null) {
			tableData = new TableData();
		}
		if (getTempSettingData() != null) {
			sleeps = getTempSettingData().getSleeps();
		}

		if (sleeps == null) {
			length = 0;
			sleeps = new ArrayList<TerminalConfSleep>();
		} else {
			length = sleeps.size();
		}

		if (length == 0) {
			setNormalStatus(R.string.no_rest_data);
			mListView.setVisibility(View.GONE);
		} else {
			setNormalStatus(null);
			mListView.setVisibility(View.VISIBLE);
		}

		ArrayList<Row> datas = new ArrayList<Row>();
		startTimeList.clear();
		stopTimeList.clear();

		for (index = 0; index < length; index++) {
			try {
				TerminalConfSleep s = sleeps.get(index);
				String startTime = s.getStarttime();
				String endTime = s.getEndtime();
				// Stored times are "HH:mm"; removing the colon gives an integer that orders times
				// within a day, e.g. "08:30" becomes 830.
				startTimeList.add(Integer.valueOf(startTime.replace(":", "")));
				stopTimeList.add(Integer.valueOf(endTime.replace(":", "")));
				// Example: start 08:30, end 12:00 and days "135" give the columns "08:30-12:00"
				// and "1/3/5".
				strColumns[1] = startTime + "-" + endTime;
				strColumns[2] = concatWeek(s.getDate());

				Column[] columns = new Column[] {
						new Column(0, Row.DataType.TEXT_VIEW, strColumns[1], 0.28f),
						new Column(1, Row.DataType.TEXT_VIEW, strColumns[2], 0.28f) };
				datas.add(new Row(index, columns));
			} catch (Exception e) {
				// A period whose times fail to parse is logged and left out of the table.
				LogUtil.logErr(e);
			}
		}

		tableData.setDatas(datas);
		return tableData;
	}

	/**
	 * Turns a days string into display text: "*" or "1234567" become the everyday label, and
	 * anything else gets a slash between characters, so "135" becomes "1/3/5" and an empty string
	 * stays empty.
	 */
	public String concatWeek(String strWeek) {
		String strRet = null;
		int length = strWeek.length();
		if (strWeek.equals("*") || strWeek.equals("1234567")) {
			strRet = getString(R.string.everyday);
		} else {
			StringBuffer sbRet = new StringBuffer();

			for (int index = 0; index < length; index++) {
				sbRet.append(strWeek.substring(index, index + 1));

				if (index != (length - 1)) {
					sbRet.append("/");
				}
			}
			strRet = sbRet.toString();
		}

		return strRet;
	}

	public String concatTime(String start, String end) {
		String strRet = null;
		if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
			return strRet;
		}

		StringBuffer sbRet = new StringBuffer();
		sbRet.append(start.substring(0, 2)).append(":")
				.append(start.substring(2)).append("-")
				.append(end.substring(0, 2)).append(":")
				.append(end.substring(2));
		strRet = sbRet.toString();

		return strRet;
	}

	@Override
	public void onClick(View v) {
		// Runs before the demo check, so the base class handles the click even in demo mode.
		super.onClick(v);

		int id = v.getId();
		if (!BabyMainApplication.getInstance().isDemo()) {
			switch (id) {
			case R.id.time_start:
			case R.id.time_end:
				final int viewId = v.getId();
				// Seeds the 24-hour picker with the current hour and minute, cut from the
				// formatted time part, e.g. "14:05:33" gives 14 and 5.
				final SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = df.format(new Date());
				String[] str = time.split(" ");
				String[] newStr = str[1].split(":");
				int mHour = Integer.valueOf(newStr[0]);
				int mMinute = Integer.valueOf(newStr[1]);
				TimePickerDialog timePickDialog = new TimePickerDialog(this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								StringBuffer strBuffer = new StringBuffer();
								String strHourOfDay;
								// Zero-pads both fields so the text is always "HH:mm", e.g. 7 and
								// 5 give "07:05"; the colon-free integer compares in checkData
								// depend on this form.
								if (hourOfDay < 10) {
									strHourOfDay = "0"
											+ String.valueOf(hourOfDay);
								} else {
									strHourOfDay = String.valueOf(hourOfDay);
								}

								String strMinute;
								if (minute < 10) {
									strMinute = "0" + String.valueOf(minute);
								} else {
									strMinute = String.valueOf(minute);
								}

								strBuffer.append(strHourOfDay).append(":")
										.append(strMinute);
								switch (viewId) {
								// 选择开始时间
								case R.id.time_start:
									edStart.setText(strBuffer.toString());
									break;
								// 选择结束时间
								case R.id.time_end:
									edEnd.setText(strBuffer.toString());
									break;
								default:
									break;
								}
							}
						}, mHour, mMinute, true);
				timePickDialog.show();
				break;
			case R.id.week_select:
				Intent intent = new Intent();
				intent.setClass(this, CustomMultipleChoiceActivity.class);
				// Passes the current days text to the chooser; the picked value comes back through
				// onActivityResult as strWeek.
				intent.putExtra("week", edWeek.getText().toString());
				startActivityForResult(intent, 0);
				break;
			case R.id.btn_add:
				// Only clears the three fields; strWeek keeps the last value picked in the
				// chooser.
				edStart.getText().clear();
				edEnd.getText().clear();
				edWeek.getText().clear();

				break;
			case R.id.btn_update:

				// A button that carries a tag is skipped. Without a tag, a failed check leaves the
				// panel open with the entered values.
				if (v.getTag() == null) {
					if (checkData()) {
						updateData();
					} else {
						return;
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds a new period from the fields. In add mode (action 0) it is appended; otherwise it
	 * replaces the period at curPosition and keeps that period's days when no new days were
	 * picked. Slashes are removed from picked days, so "1/3/5" is stored as "135". The method then
	 * closes the panel, rebuilds the table and hands the new data to the adapter.
	 */
	private void updateData() {
		TerminalConfSleep sleep = new TerminalConfSleep();
		sleep.setStarttime(edStart.getText().toString());
		sleep.setEndtime(edEnd.getText().toString());
		if (!TextUtils.isEmpty(strWeek)) {
			sleep.setDate(strWeek.replace("/", ""));
		}

		if (action == 0) {
			sleeps.add(sleep);
		} else {
			if (TextUtils.isEmpty(strWeek)) {
				TerminalConfSleep oldsleep = sleeps.get(curPosition);
				sleep.setDate(oldsleep.getDate());
			}
			sleeps.remove(curPosition);
			sleeps.add(curPosition, sleep);
		}

		showEditPanle(false);

		setNormalStatus(getString(R.string.save_success));
		tableData = initTableData();
		adapter.notifyDataChanged(tableData);
		adapter.notifyDataSetChanged();
		showStatusAnimation();
	}

	/**
	 * Checks in a fixed order and toasts the first failure: the row cap when adding, both times
	 * missing, one time missing, days missing, start not before end, then an overlap with a stored
	 * period. Times compare as colon-free integers, so 22:00 to 06:00 (2200 >= 600) is rejected
	 * and no period can span midnight.
	 */
	private boolean checkData() {
		boolean ret = false;
		String timeStart = edStart.getText().toString();
		String timeEnd = edEnd.getText().toString();

		if (action == 0
				&& tableData.getRowCount() >= Utils.getMaxRestNum(this)) {
			Toast.makeText(this, "数据超过最大限制！", Toast.LENGTH_LONG).show();
			return ret;
		} else if (TextUtils.isEmpty(timeStart) && TextUtils.isEmpty(timeEnd)) {
			Toast.makeText(this, "请输入休眠时间！", Toast.LENGTH_LONG).show();
			return ret;
		} else if ((TextUtils.isEmpty(timeStart) && !TextUtils
				.isEmpty(timeEnd))
				|| (TextUtils.isEmpty(timeEnd) && !TextUtils.isEmpty(timeStart))) {
			Toast.makeText(this, "请输入休眠时间！", Toast.LENGTH_LONG).show();
			return ret;
		} else if (TextUtils.isEmpty(edWeek.getText().toString())) {
			Toast.makeText(this, "请输入星期！", Toast.LENGTH_LONG).show();
			return ret;
		} else if (!TextUtils.isEmpty(timeStart) && !TextUtils.isEmpty(timeEnd)) {
			timeStart = timeStart.replace(":", "");
			timeEnd = timeEnd.replace(":", "");
			if (Integer.valueOf(timeStart) >= Integer.valueOf(timeEnd)) {
				Toast.makeText(this, "输入时间有错误，请检查！", Toast.LENGTH_LONG).show();
				return ret;
			}

			// Both time fields are non-empty here, so the outcome comes from the overlap check.
			ret = checkDupData(sleeps, timeStart, timeEnd);
			return ret;
		}
		ret = true;
		return ret;
	}

	/**
	 * Rejects the new period when its times overlap a stored period that shares any day. In edit
	 * mode the row at curPosition is skipped so a period is not compared with itself. A stored
	 * period whose days are empty after commas are removed is ignored, and one containing "*"
	 * clashes on every day.
	 */
	private boolean checkDupData(List<TerminalConfSleep> sleeps, String newStart,
			String newEnd) {
		for (int index = 0; index < sleeps.size(); index++) {

			if (action == 1 && index == curPosition) {
				continue;
			}

			TerminalConfSleep oldSleep = sleeps.get(index);
			if (isTimeOverlay(Integer.valueOf(newStart),
					Integer.valueOf(newEnd),
					Integer.valueOf(oldSleep.getStarttime().replace(":", "")),
					Integer.valueOf(oldSleep.getEndtime().replace(":", "")))) {
				String weeks = oldSleep.getDate().replace(",", "");

				if (TextUtils.isEmpty(weeks)) {
					continue;
				}

				if (weeks.contains("*")) {
					Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT).show();
					return false;
				}

				char[] chWeek = edWeek.getText().toString()
						.replace(getString(R.string.everyday), "1234567").toCharArray();
				// Any character of the days field (the everyday label read as all seven days) that
				// also appears in the stored days counts as a clash.
				for (int j = 0; j < chWeek.length; j++) {
					int nIndex = weeks.indexOf(chWeek[j]);

					if (nIndex != -1) {
						Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT)
								.show();
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 判断时间片段是否有交集
	 */
	private boolean isTimeOverlay(int newStart, int newStop, int oldStart, int oldStop) {
		// Ranges are half-open, so periods that only touch do not overlap: new 0800-1200 against
		// old 1200-1400 gives 800<1400 true but 1200>1200 false.
		if (newStart < oldStop && newStop > oldStart)
			return true;
		return false;
	}

	/**
	 * Delete callback from the adapter. It removes the period at delPos from sleeps and rebuilds
	 * the rows into the same TableData object before notifying the adapter.
	 */
	@Override
	public void sendDelHttpContent(final String sendStr, int delPos) {
		mDelPosition = delPos;
		StringBuilder sb = new StringBuilder();
		String text = sendStr;
		if (text.contains(getResources().getString(R.string.everyday))) {
			text = text.replace(getResources().getString(R.string.everyday),
					"*");
		}

		String[] weeks = new String[1];
		weeks[0] = text;

		String[] strTime = getTableContent().split(",");

		for (int index = 0; index < strTime.length; index++) {
			if (mDelPosition != index) {
				sb.append(strTime[index]);
				sb.append(",");
			}
		}

		sleeps.remove(delPos);

		setNormalStatus(getString(R.string.save_success));
		tableData = initTableData();
		adapter.notifyDataSetChanged();
		showStatusAnimation();
	}

	/**
	 * Serialises every row: the non-empty column texts are joined with ";", passed through
	 * parseRowData and followed by ",", so each row ends in a comma.
	 */
	private String getTableContent() {
		String content = "";

		for (int i = 0; i < tableData.getRowCount(); i++) {
			String strRow = "";
			Row row = tableData.getRowItem(i);
			for (int j = 0; j < row.getColumnCount(); j++) {
				Column column = row.getColumn(j);
				if (!TextUtils.isEmpty(column.getContent())) {
					strRow += column.getContent() + ";";
				}
			}

			content += parseRowData(strRow) + ",";
		}
		return content;
	}

	/**
	 * Splitting drops the trailing ";", so a table row gives two parts, time range and days. That
	 * case strips dashes and colons from the range, strips "星期:" and commas from the days, swaps
	 * the everyday label for "*" and returns days/time, e.g. "08:30-12:00;1/3/5;" gives
	 * "1/3/5/08301200". Any other count is read as start;end;days and returns days/start/end.
	 */
	String parseRowData(String sourceData) {

		String[] sourceArray = sourceData.split(";");
		String timeAM, timePM, week, newData;
		if (sourceArray.length == 2) {
			// 开始时间
			timeAM = sourceArray[0].replace("-", "").replace(":", "");
			// 星期
			week = sourceArray[1].replace("星期:", "").replace(",", "");

			if (week.contains(getResources().getString(R.string.everyday))) {
				week = week
						.replace(
								getResources().getString(R.string.everyday),
								"*");
			}
			
			newData = week + "/" + timeAM;
			return newData;

		} else {
			// 开始时间
			timeAM = sourceArray[0].replace("-", "").replace(":", "");
			// 结束时间
			timePM = sourceArray[1].replace("-", "").replace(":", "");
			// 星期
			week = sourceArray[2].replace("星期:", "").replace(",", "");

			if (week.contains(getResources().getString(R.string.everyday))) {
				week = week
						.replace(
								getResources().getString(R.string.everyday),
								"*");
			}

			newData = week + "/" + timeAM + "/" + timePM;
		}
		return newData;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Switches to edit mode for this row; checkDupData and updateData read action and
		// curPosition.
		this.action = 1;
		this.curPosition = position;
		strWeek = null; // the days picked for an earlier row are not this row's
		showEditPanle(true);

		TerminalConfSleep sleep = sleeps.get(position);
		edStart.setText(sleep.getStarttime());
		edEnd.setText(sleep.getEndtime());
		// Days are shown in the same slash form as the table, e.g. "135" as "1/3/5".
		edWeek.setText(concatWeek(sleep.getDate()));
	}

	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && "rest_time".equals(action)) {
				showHintDialog(R.string.data_update);
				// While the edit panel is open only the hint dialog appears, so sleeps and
				// curPosition stay as they were during the edit.
				if (!SettingRestTime.this.isEditView()) {
					tableData = initTableData();
					adapter.notifyDataChanged(tableData);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
