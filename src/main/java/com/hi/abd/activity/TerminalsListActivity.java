package com.hi.abd.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.model.RequestLoginUserInfoJson;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminals of the login: picture, nickname and number. A tap opens TerminalEditActivity for
 * that terminal; when it saved, the list is shown again.
 */
public class TerminalsListActivity extends BaseUIActivity implements
		AdapterView.OnItemClickListener {
	private static final int INTENT_REQ_EDIT = 0;

	private TerminalAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.terminals_list_activity);
		showButtons(false, false);
		setTitle(getString(R.string.terminals_title));
		ListView listView = (ListView) findViewById(R.id.terminal_list);
		mAdapter = new TerminalAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, TerminalEditActivity.class);
		intent.putExtra("position", position);
		startActivityForResult(intent, INTENT_REQ_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INTENT_REQ_EDIT && resultCode == RESULT_OK) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private List<RequestLoginUserInfoJson> getTerminals() {
		if (getLoginData() == null || getLoginData().getTerminals() == null) {
			return new ArrayList<RequestLoginUserInfoJson>();
		}
		return getLoginData().getTerminals();
	}

	private class TerminalAdapter extends BaseAdapter {
		private final TypedArray iconArray = getResources().obtainTypedArray(R.array.icon_array);

		@Override
		public int getCount() {
			return getTerminals().size();
		}

		@Override
		public Object getItem(int position) {
			return getTerminals().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.terminals_list_item, parent, false);
			}
			RequestLoginUserInfoJson terminal = getTerminals().get(position);
			((ImageView) convertView.findViewById(R.id.item_icon)).setImageResource(
					iconArray.getResourceId(Integer.valueOf(terminal.getPicture()), 0));
			((TextView) convertView.findViewById(R.id.item_name)).setText(terminal.getNickName());
			((TextView) convertView.findViewById(R.id.item_number)).setText(terminal.getPhonenum());
			return convertView;
		}
	}
}
