/*
 * Edits the allowed incoming-call setting: three buttons pick a mode (0 for all, 1 for none, 2 for
 * a custom number list), and in mode 2 a number and name can be added or replaced. initTableData
 * reads the TerminalConfCall from the temporary setting data, colours the buttons and builds
 * name/number rows in tableData. initDataFromTableData then copies those rows into mListValue for
 * the WhiteListAdapter. The update button runs checkData, then updateData, which writes the mode
 * and the entry. List items open the edit panel, the delete callback removes an entry after a
 * confirm dialog, and an "allow" broadcast reloads the list.
 */
package com.hi.abd.activity.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseListUIActivity;
import com.hi.abd.activity.ContactActivity;
import com.hi.abd.activity.Utils;
import com.hi.abd.adapter.WhiteListAdapter;
import com.hi.abd.application.BabyMainApplication;
import com.hi.abd.model.Column;
import com.hi.abd.model.NumberInfoJson;
import com.hi.abd.model.Row;
import com.hi.abd.model.TableData;
import com.hi.abd.model.TerminalConfCall;
import com.hi.abd.sweetalert.SweetAlertDialog;
import com.hi.abd.utils.FunctionMask;
import com.hi.abd.utils.StringUtil;
import com.hi.abd.widget.BaseListItemWidget;
import com.hi.abd.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class SettingWhiteList extends BaseListUIActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		BaseListItemWidget.onClickCallback {

	/**
	 * The bright blue background marks the selected mode; the other two buttons are light grey.
	 */
	private Button rd_none, rd_all, rd_define;
	private ClearEditText edNumber;
	private ClearEditText edName;
	private TextView tvName;
	private LinearLayout mPartInfo2;
	private TextView tvPartInfo;

	/**
	 * The pending mode (0 all, 1 none, 2 custom); it is written to allowcalls only in updateData.
	 */
	private int selectType = 0;
	/**
	 * Created once in initTableData and reused; each call replaces its rows.
	 */
	private TableData tableData;

	public static final String[] CONTENT_PROJECTION = new String[] { "allow" };
	/**
	 * Entries are added, replaced and removed directly on the list returned by its getAllowInfo.
	 */
	private TerminalConfCall allowcalls = null;
	private PushMessageReceiver mPushMessageReceiver;
	private ListView mListView;
	private WhiteListAdapter mAdapter;
	/**
	 * The adapter holds this list instance, so it is refilled in place and followed by
	 * notifyDataSetChanged rather than being replaced.
	 */
	private List<NumberInfoJson> mListValue;
	private RelativeLayout mPartInfo;
	/**
	 * Row index saved by onDelClick and read when the delete dialog is confirmed.
	 */
	private int mSelectItemID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_list_ui);
		addToEditContainer(R.layout.setting2_white_edit);
		setTitle(R.string.allow_incall);
		// The maximum number of allowed entries is formatted into the help text.
		final String helpInfo = String.format(
				getString(R.string.hint_whitelist_help_info),
				Integer.valueOf(Utils.getMaxAllowNum(this)));
		setHelpInfo(helpInfo);
		initview();
		mPushMessageReceiver = new PushMessageReceiver();

	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("allow");
		registerReceiver(mPushMessageReceiver, pushfilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unregisterReceiver(mPushMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initview() {
		mPartInfo = (RelativeLayout) findViewById(R.id.part_info);
		mPartInfo2 = (LinearLayout) findViewById(R.id.part_info2);
		tvPartInfo = (TextView) findViewById(R.id.part_info_tx);
		rd_none = (Button) findViewById(R.id.allow_none);
		rd_all = (Button) findViewById(R.id.allow_all);
		rd_define = (Button) findViewById(R.id.allow_define);
		edNumber = (ClearEditText) findViewById(R.id.editText);
		edName = (ClearEditText) findViewById(R.id.editName);
		tvName = (TextView) findViewById(R.id.textName);
		rd_define.setOnClickListener(this);
		rd_all.setOnClickListener(this);
		rd_none.setOnClickListener(this);
		ImageView imageAdd = (ImageView) findViewById(R.id.selectContact);
		imageAdd.setOnClickListener(this);
		// The name field and its label appear only when FunctionMask reports name support.
		if(FunctionMask.isSupportSettingName(this)){
			edName.setVisibility(View.VISIBLE);
			tvName.setVisibility(View.VISIBLE);
		} else {
			edName.setVisibility(View.GONE);
			tvName.setVisibility(View.GONE);	
		}
		// 初始化list
		initList();

	}

	private void initDataFromTableData() {
		tableData = initTableData();
		// Cleared rather than reassigned so the adapter keeps showing the same list object.
		mListValue.clear();
		for (int i = 0; i < tableData.getRowCount(); i++) {
			NumberInfoJson mEntry = new NumberInfoJson();
			// Column 0 holds the name and column 1 the number, as built in initTableData.
			mEntry.setName(tableData.getRowItem(i).getColumn(0).getContent());
			mEntry.setNumber(tableData.getRowItem(i).getColumn(1).getContent());
			mListValue.add(mEntry);
		}
	}

	private void initList() {
		// In demo mode the list is never built, so mListView, mListValue and mAdapter stay null.
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListValue = new ArrayList<NumberInfoJson>();

		initDataFromTableData();
		mAdapter = new WhiteListAdapter(this, mListValue);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private TableData initTableData() {
		int rowCount = 0;
		String[] strColumns = new String[3];
		List<NumberInfoJson> allowNumber = null;
		if (tableData == null) {
			tableData = new TableData();
		}
		// If there is no temporary setting data, allowcalls keeps whatever it held before.
		if (getTempSettingData() != null) {
			allowcalls = getTempSettingData().getAllowcalls();
		}
		if (allowcalls != null) {
			selectType = allowcalls.getType();
			// Mode 2 leaves the panels' visibility unchanged; modes 0 and 1 hide them.
			switch (allowcalls.getType()) {
			case 0:
				rd_all.setBackgroundResource(R.color.bright_blue);
				rd_none.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.light_grey);
				edNumber.setText("");
				mPartInfo.setVisibility(View.INVISIBLE);
				mPartInfo2.setVisibility(View.INVISIBLE);
				tvPartInfo.setVisibility(View.INVISIBLE);
				setNormalStatus(getResources().getText(R.string.allow_all)
						.toString());
				break;
			case 1:
				rd_none.setBackgroundResource(R.color.bright_blue);
				rd_all.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.light_grey);
				setNormalStatus(getResources().getText(R.string.forbbin_all)
						.toString());
				mPartInfo.setVisibility(View.INVISIBLE);
				mPartInfo2.setVisibility(View.INVISIBLE);
				tvPartInfo.setVisibility(View.INVISIBLE);
				break;
			case 2:
				rd_all.setBackgroundResource(R.color.light_grey);
				rd_none.setBackgroundResource(R.color.light_grey);
				rd_define.setBackgroundResource(R.color.bright_blue);
				setNormalStatus(getResources().getText(R.string.custom)
						.toString());
				break;
			default:
				break;
			}
			allowNumber = allowcalls.getAllowInfo();
			// With allowcalls null, rowCount stays 0 and the list view is hidden.
			rowCount = allowNumber.size();
		}
		if (rowCount == 0) {
			mListView.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.VISIBLE);
		}
		ArrayList<Row> datas = new ArrayList<Row>();
		for (int i = 0; i < rowCount; i++) {
			// strColumns is reused for every row and only indexes 1 and 2 are filled.
			strColumns[2] = allowNumber.get(i).getName();
			strColumns[1] = allowNumber.get(i).getNumber();
			Column[] row = {
					new Column(0, Row.DataType.TEXT_VIEW, strColumns[2], 5.0f),
					new Column(1, Row.DataType.TEXT_VIEW, strColumns[1], 5.0f), };
			datas.add(new Row(i, row));
		}
		tableData.setDatas(datas);
		return tableData;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		switch (id) {
		case R.id.btn_add:
			// 清空数据
			edNumber.getText().clear();
			edName.getText().clear();
			break;
		case R.id.btn_update:
			// updateData runs only when the button carries no tag and checkData passes.
			if (v.getTag() == null && checkData()) {
				updateData();
			}
			break;
		case R.id.allow_all:
			// Only the on-screen selection changes here; nothing is saved until update.
			selectType = 0;
			rd_none.setBackgroundResource(R.color.light_grey);
			rd_all.setBackgroundResource(R.color.bright_blue);
			rd_define.setBackgroundResource(R.color.light_grey);
			mPartInfo.setVisibility(View.INVISIBLE);
			mPartInfo2.setVisibility(View.INVISIBLE);
			tvPartInfo.setVisibility(View.INVISIBLE);
			break;
		case R.id.allow_none:
			selectType = 1;
			rd_none.setBackgroundResource(R.color.bright_blue);
			rd_all.setBackgroundResource(R.color.light_grey);
			rd_define.setBackgroundResource(R.color.light_grey);
			mPartInfo.setVisibility(View.INVISIBLE);
			mPartInfo2.setVisibility(View.INVISIBLE);
			tvPartInfo.setVisibility(View.INVISIBLE);
			break;
		case R.id.allow_define:
			selectType = 2;
			rd_none.setBackgroundResource(R.color.light_grey);
			rd_all.setBackgroundResource(R.color.light_grey);
			rd_define.setBackgroundResource(R.color.bright_blue);
			// Only the custom mode shows the number entry panels.
			mPartInfo.setVisibility(View.VISIBLE);
			tvPartInfo.setVisibility(View.VISIBLE);
			mPartInfo2.setVisibility(View.VISIBLE);
			break;
		case R.id.selectContact:
			Intent i = new Intent(this, ContactActivity.class);
			// Request code 0 is the one onActivityResult accepts.
			startActivityForResult(i, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled picks are ignored; the result supplies the "number"
		// and "name" extras.
		if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
			String number = data.getStringExtra("number");
			String name = data.getStringExtra("name");
			edNumber.setText(number);
			edName.setText(name);
		}
	}

	private void updateData() {

		// Modes 0 and 1 only change the type; stored entries are kept.
		if (selectType == 0) {
			allowcalls.setType(0);
		} else if (selectType == 1) {
			allowcalls.setType(1);
		} else {
			allowcalls.setType(2);
			// 号码为空时不添加
			if (!TextUtils.isEmpty(edNumber.getText().toString())) {
				NumberInfoJson numberInfo = new NumberInfoJson();
				numberInfo.setNumber(edNumber.getText().toString());
				numberInfo.setName(edName.getText().toString());
				// Action 0 appends. Otherwise the entry at curPosition is removed and the new one
				// inserted at the same index, so [A, B, C] with curPosition 1 becomes [A, new, C].
				if (action == 0) {
					allowcalls.getAllowInfo().add(numberInfo);
				} else {
					allowcalls.getAllowInfo().remove(curPosition);
					allowcalls.getAllowInfo().add(curPosition, numberInfo);
				}
				// The contact is written to history only when it is actually saved.
				Utils.writeContactsHistory(this, numberInfo.getNumber(),
						numberInfo.getName());
			}
		}

		// After closing the panel, the list is rebuilt from allowcalls and redrawn.
		showEditPanle(false);
		initDataFromTableData();
		mAdapter.notifyDataSetChanged();
		mBaseHandler.obtainMessage(100,
				getString(R.string.save_success)).sendToTarget();

	}

	private boolean checkData() {
		// Modes 0 and 1 skip every check.
		if (selectType == 0 || selectType == 1) {
			return true;
		}
		// Adding stops at the limit: with a maximum of 10 and 10 rows, a new entry is refused.
		// Editing is not limited.
		if (action == 0
				&& tableData.getRowCount() >= Utils.getMaxAllowNum(this)) {
			Toast.makeText(this, R.string.data_max_error, Toast.LENGTH_LONG)
					.show();
		} else if (action == 1 && selectType == 2
				&& edNumber.getText().toString().isEmpty()) {
			// 修改时如果号码为空给出提示
			Toast.makeText(this, R.string.number_null, Toast.LENGTH_LONG)
					.show();
		} else {
			String number = edNumber.getText().toString();
			String name = edName.getText().toString();
			// A non-empty number must be a mobile or fixed, emergency or short number. An empty
			// number passes here, and updateData then adds nothing.
			if (!TextUtils.isEmpty(number)
					&& (!StringUtil.isMobleOrFixedNumner(number)
							&& !StringUtil.isEmergencyNumner(number) && !StringUtil
								.isShortNumner(number))) {
				Toast.makeText(this, R.string.number_allow_fomat_err,
						Toast.LENGTH_LONG).show();
				return false;
			}
			List<NumberInfoJson> allows = getTempSettingData().getAllowcalls()
					.getAllowInfo();
			// Duplicates are refused only when adding, so an edit may keep its own number.
			for (NumberInfoJson numberInfo : allows) {
				if (action == 0 && numberInfo.getNumber().equals(number)) {
					Toast.makeText(this, R.string.number_again,
							Toast.LENGTH_LONG).show();
					return false;
				}
			}
			// 检测name中是否可以提交
			if (!TextUtils.isEmpty(name)
					&& (Utils.containsEmoji(name) || StringUtil
							.containsSpectial(name))) {
				Toast.makeText(this, R.string.input_anjian_err,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		// Reached after either the limit toast or the empty-number toast.
		return false;
	}

	/**
	 * Joins the column 0 values (names), each followed by a comma, for example "Ann,Bob,".
	 */
	private String getTableContent() {
		String strContent = "";
		Column column = null;
		Row rowTemp = null;
		int rowCount = tableData.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			rowTemp = tableData.getRowItem(i);
			column = rowTemp.getColumn(0);
			strContent += column.getContent() + ",";
		}
		return strContent;
	}

	// 设置ListView Item点击动作
	// 修改情况处理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Action 1 tells updateData to replace the entry at curPosition instead of appending.
		action = 1;// 1改变
		curPosition = position;
		showEditPanle(true);
		NumberInfoJson numberInfo;
		int type = allowcalls.getType();
		if (type == 0) {
			rd_none.setBackgroundResource(R.color.light_grey);
			rd_all.setBackgroundResource(R.color.bright_blue);
			rd_define.setBackgroundResource(R.color.light_grey);
		} else if (type == 1) {
			rd_none.setBackgroundResource(R.color.bright_blue);
			rd_all.setBackgroundResource(R.color.light_grey);
			rd_define.setBackgroundResource(R.color.light_grey);
		} else {
			rd_none.setBackgroundResource(R.color.light_grey);
			rd_all.setBackgroundResource(R.color.light_grey);
			rd_define.setBackgroundResource(R.color.bright_blue);
			// Only in custom mode are the fields filled from the entry; in other modes they keep
			// their previous text.
			numberInfo = allowcalls.getAllowInfo().get(position);
			edNumber.setText(numberInfo.getNumber());
			edName.setText(numberInfo.getName());
		}
		selectType = type;
	}

	private void delItemByIndex(int id) {
		try {
			// The entry is removed from allowcalls, tableData is rebuilt, and the same index is
			// removed from mListValue separately. Any exception, such as a bad index, is reported
			// with the failure text.
			allowcalls.getAllowInfo().remove(id);
			tableData = initTableData();
			mListValue.remove(id);
			mAdapter.notifyDataSetChanged();
			mBaseHandler.obtainMessage(100,
					getString(R.string.save_success)).sendToTarget();
		} catch (Exception e) {
			mBaseHandler.obtainMessage(100,
					getString(R.string.set_fail) + e.toString())
					.sendToTarget();
		}
	}

	private void showDelAlertDialog() {
		SweetAlertDialog pDialog = new SweetAlertDialog(SettingWhiteList.this,
				SweetAlertDialog.WARNING_TYPE);
		pDialog.setTitleText("提示").setContentText(getString(R.string.del_check))
				.setCancelText("取消").setConfirmText("确定")
				.showCancelButton(true)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						delItemByIndex(mSelectItemID);
						sDialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onDelClick(View view) {
		// The index comes from the list item widget that raised the callback.
		mSelectItemID = ((BaseListItemWidget) view).getMyIndex();
		showDelAlertDialog();
	}

	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			if ("allow".equals(action)) {
				showHintDialog(R.string.data_update);
				// While the edit view is open the list is left as it is; only the hint dialog is
				// shown.
				if (!isEditView()) {
					initDataFromTableData();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
