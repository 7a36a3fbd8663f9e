package com.altemex.multiwindowmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a list of ItemDetails, each as item_details_view: icon, label and package name. The list
 * is the caller's own, so a change to it shows once the list view is invalidated.
 */
public class ItemListBaseAdapter extends BaseAdapter {

	private ArrayList<ItemDetails> itemDetailsList;
	private LayoutInflater inflater;

	public ItemListBaseAdapter(Context context, ArrayList<ItemDetails> results) {
		itemDetailsList = results;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return itemDetailsList.size();
	}

	public Object getItem(int position) {
		return itemDetailsList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_details_view, parent, false);
		}
		ItemDetails item = itemDetailsList.get(position);
		((ImageView) convertView.findViewById(R.id.photo)).setImageDrawable(item.getIcon());
		((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.itemDescription)).setText(item.getItemDescription());
		return convertView;
	}
}
