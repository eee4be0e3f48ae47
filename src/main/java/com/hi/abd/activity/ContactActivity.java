package com.hi.abd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.model.NumberInfoJson;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the numbers kept by Utils.writeContactsHistory; a tap returns its "number" and "name".
 */
public class ContactActivity extends BaseUIActivity implements AdapterView.OnItemClickListener {

	private List<NumberInfoJson> mContacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.contact_activity);
		showButtons(false, false);
		setTitle(R.string.contact_title);

		mContacts = Utils.getContactsHistory(this);
		List<String> rows = new ArrayList<String>();
		for (NumberInfoJson contact : mContacts) {
			String name = contact.getName();
			rows.add(TextUtils.isEmpty(name) ? contact.getNumber() : name + " " + contact.getNumber());
		}
		ListView list = (ListView) findViewById(R.id.contact_list);
		list.setEmptyView(findViewById(R.id.contact_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("number", mContacts.get(position).getNumber());
		data.putExtra("name", mContacts.get(position).getName());
		setResult(RESULT_OK, data);
		finish();
	}
}
