package com.hi.abd.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.hi.abd.R;
import com.hi.abd.activity.Base.BaseUIActivity;
import com.hi.abd.image.utils.ImageLoader;

/**
 * Picks a terminal's picture: one of the icons of icon_array (the one of extra "index" is
 * marked), or a picture address. Returns "selected", or "url" with "bSelected" true.
 */
public class SelectIconActivity extends BaseUIActivity implements
		AdapterView.OnItemClickListener {
	private EditText etUrl;
	private TypedArray iconArray;
	private int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.select_icon_activity);
		showButtons(false, false);
		setTitle(getString(R.string.select_icon_title));
		index = getIntent().getIntExtra("index", 0);
		iconArray = getResources().obtainTypedArray(R.array.icon_array);
		GridView grid = (GridView) findViewById(R.id.icon_grid);
		grid.setAdapter(new IconAdapter());
		grid.setOnItemClickListener(this);
		etUrl = (EditText) findViewById(R.id.et_url);
		findViewById(R.id.btn_url_ok).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageLoader.setCustom(this, ImageLoader.getCustomUrl(this), false);
		Intent data = new Intent();
		data.putExtra("selected", position);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_url_ok) {
			String url = etUrl.getText().toString().trim();
			if (TextUtils.isEmpty(url)) {
				Toast.makeText(this, R.string.custom_url_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			ImageLoader.setCustom(this, url, true);
			Intent data = new Intent();
			data.putExtra("url", url);
			data.putExtra("bSelected", true);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class IconAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return iconArray.length();
		}

		@Override
		public Object getItem(int position) {
			return iconArray.getResourceId(position, 0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(SelectIconActivity.this);
				float density = getResources().getDisplayMetrics().density;
				imageView.setLayoutParams(new GridView.LayoutParams((int) (72 * density), (int) (72 * density)));
				int padding = (int) (8 * density);
				imageView.setPadding(padding, padding, padding, padding);
			}
			imageView.setImageResource(iconArray.getResourceId(position, 0));
			if (position == index) {
				imageView.setBackgroundResource(R.drawable.icon_selected_bg);
			} else {
				imageView.setBackgroundDrawable(null);
			}
			return imageView;
		}
	}
}
