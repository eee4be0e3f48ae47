/*
 * Shows the white-list numbers, one BaseListItemWidget per entry with its name and number. The
 * context given to the constructor must implement BaseListItemWidget.onClickCallback; each widget
 * receives it and reports its clicks there. getView recycles widgets and sets their index and
 * content on every bind.
 */
package com.hi.abd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hi.abd.model.NumberInfoJson;
import com.hi.abd.widget.BaseListItemWidget;

import java.util.List;

/**
 * 白名单列表适配器：每行是一个 BaseListItemWidget，删除点击交给 Context（白名单界面）处理。
 */
public class WhiteListAdapter extends BaseAdapter {
	private Context context;
	private List<NumberInfoJson> list;
	private BaseListItemWidget.onClickCallback callback;

	public WhiteListAdapter(Context context, List<NumberInfoJson> list) {
		this.context = context;
		this.list = list;
		// The cast throws ClassCastException at construction if the context does not implement the
		// callback.
		this.callback = (BaseListItemWidget.onClickCallback) context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseListItemWidget item;
		if (convertView == null) {
			item = new BaseListItemWidget(context, callback);
		} else {
			item = (BaseListItemWidget) convertView;
		}
		NumberInfoJson info = list.get(position);
		// The index is set on every bind because a recycled widget may still carry an earlier
		// row's index.
		item.setMyIndex(position);
		item.setContent(info.getName(), info.getNumber());
		return item;
	}
}
