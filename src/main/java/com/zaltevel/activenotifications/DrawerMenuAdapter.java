/*
 * Builds navigation drawer rows from a string array. Entries beginning with "-sep-" inflate a
 * separator layout and get no text. All other entries inflate an item layout that shows the string
 * and an icon chosen by list position.
 */
package com.zaltevel.activenotifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerMenuAdapter extends ArrayAdapter<String> {
	private Context context;
	/**
	 * Kept so each row's type and label can be looked up by position.
	 */
	private String[] values;

	public DrawerMenuAdapter(Context context, String[] values) {
		super(context, R.layout.nav_drawer_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		// A fresh row is inflated on every call, so a recycled row of the other layout is never
		// handed back.
		if (values[position].startsWith("-sep-")) {
			rowView = inflater.inflate(R.layout.nav_drawer_separator, parent, false);
		} else {
			rowView = inflater.inflate(R.layout.nav_drawer_item, parent, false);
		}
		
		TextView elementText = (TextView) rowView.findViewById(R.id.label);
		String textValue = values[position];
		if (!textValue.startsWith("-sep-")) {
			elementText.setText(textValue);

			ImageView elementImage = (ImageView) rowView.findViewById(R.id.icon);
			// Change icon based on the item's position
			switch (position) {
			case 0:
				elementImage.setImageResource(R.drawable.ic_nav_behavior);
				break;
			case 1:
				elementImage.setImageResource(R.drawable.ic_nav_appearance);
				break;
			case 2:
				elementImage.setImageResource(R.drawable.ic_nav_manage_apps);
				break;
			case 4:
				elementImage.setImageResource(R.drawable.ic_nav_import_export_settings);
				break;
			case 5:
				elementImage.setImageResource(R.drawable.ic_nav_faq);
				break;
			case 6:
				elementImage.setImageResource(R.drawable.ic_nav_support);
				break;
			}//switch

		}
		
		return rowView;
	}
}
