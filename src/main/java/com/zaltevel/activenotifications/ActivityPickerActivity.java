package com.zaltevel.activenotifications;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the installed launchable apps for a custom shortcut target. Picking one returns
 * RESULT_OK with the app's launch intent (EXTRA_SHORTCUT_INTENT), its label (EXTRA_SHORTCUT_NAME),
 * its icon (EXTRA_SHORTCUT_ICON_RESOURCE, or EXTRA_SHORTCUT_ICON as a bitmap when the icon has no
 * resource name) and the target position it was started with (EXTRA_SHORTCUT_POSITION).
 */
public class ActivityPickerActivity extends ListActivity {
	private static final String TAG = "ActivityPickerActivity";

	private PackageManager mPackageManager;
	private final List<AppEntry> mApps = new ArrayList<AppEntry>();

	private static class AppEntry {
		ResolveInfo info;
		String label;
		Drawable icon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.appearance_picker_title);
		mPackageManager = getPackageManager();

		final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo info : mPackageManager.queryIntentActivities(launcherIntent, 0)) {
			final AppEntry app = new AppEntry();
			app.info = info;
			app.label = String.valueOf(info.loadLabel(mPackageManager));
			app.icon = info.loadIcon(mPackageManager);
			mApps.add(app);
		}
		Collections.sort(mApps, new Comparator<AppEntry>() {
			@Override
			public int compare(AppEntry a, AppEntry b) {
				return a.label.compareToIgnoreCase(b.label);
			}
		});
		Log.i(TAG, "Launchable apps: " + mApps.size());

		setListAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mApps.size();
			}

			@Override
			public Object getItem(int position) {
				return mApps.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(ActivityPickerActivity.this).inflate(android.R.layout.activity_list_item, parent, false);
				}
				((TextView) convertView.findViewById(android.R.id.text1)).setText(mApps.get(position).label);
				((ImageView) convertView.findViewById(android.R.id.icon)).setImageDrawable(mApps.get(position).icon);
				return convertView;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final AppEntry app = mApps.get(position);
		final ActivityInfo activityInfo = app.info.activityInfo;

		final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		final Intent result = new Intent();
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.label);
		result.putExtra(NotificationAppearanceConfigActivity.EXTRA_SHORTCUT_POSITION,
				getIntent().getIntExtra(NotificationAppearanceConfigActivity.EXTRA_SHORTCUT_POSITION, 0));

		// The callers store only an icon resource, so a named resource is preferred to a bitmap
		Intent.ShortcutIconResource iconResource = null;
		final int iconId = app.info.getIconResource();
		if (iconId != 0) {
			try {
				iconResource = new Intent.ShortcutIconResource();
				iconResource.packageName = activityInfo.packageName;
				iconResource.resourceName = mPackageManager.getResourcesForApplication(activityInfo.applicationInfo).getResourceName(iconId);
			} catch (Exception e) {
				Log.i(TAG, "No icon resource name for " + activityInfo.packageName + ": " + e);
				iconResource = null;
			}
		}
		if (iconResource != null) {
			result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		} else {
			final int width = Math.max(1, app.icon.getIntrinsicWidth());
			final int height = Math.max(1, app.icon.getIntrinsicHeight());
			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			app.icon.setBounds(0, 0, width, height);
			app.icon.draw(new Canvas(bitmap));
			result.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		}

		Log.i(TAG, "Picked: " + app.label);
		setResult(RESULT_OK, result);
		finish();
	}
}
