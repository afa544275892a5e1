/*
 * Shows every installed app except this one as a row with a checkbox; unchecked apps form the
 * excluded-package list that Preferences stores. onCreateView attaches the adapter, shows a
 * progress dialog and starts LoadApplicationTask. The task reads the installed packages and the
 * saved exclusions off the UI thread, then sorts the items, fills Applications, applies the
 * defaults on first launch and dismisses the dialog. The adapter, the menu actions and the
 * checkbox listeners all work on the shared Applications list, and each change saves the whole
 * excluded list again through saveToPreference.
 */
package com.zaltevel.activenotifications;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zaltevel.activenotifications.util.SharedFunctions;

import gueei.binding.Command;
import gueei.binding.Observable;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlockApplicationListFragment extends Fragment {
	private String TAG = "BlockApplicationListActivity";

	AppListAdapter mAdapter;
	private ListView mAppsList;

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Set only when the defaults are applied in onPostExecute, and cleared once the how-to dialog
	 * has been shown.
	 */
	private boolean firstLaunch = false;
	MaterialDialog progressDialog;

	/**
	 * The adapter reads rows by position straight from this list, so it must be refreshed with
	 * notifyDataSetChanged after each change.
	 */
	public final ArrayListObservable<AppItem> Applications = new ArrayListObservable<AppItem>(AppItem.class);

	/**
	 * Included true means the app is not excluded. The task always passes false for Important, so
	 * loaded items are ordered by label alone.
	 */
	public class AppItem implements Comparable<AppItem> {
		public final StringObservable Label = new StringObservable();
		public final StringObservable Name = new StringObservable();
		public final StringObservable PackageName = new StringObservable();
		public final Observable<Drawable> Icon = new Observable<Drawable>(Drawable.class);
		public final BooleanObservable Included = new BooleanObservable(false);
		public final BooleanObservable Important = new BooleanObservable(false);

		public AppItem(String label, String name, String packageName, Drawable icon, boolean included, boolean important) {
			Label.set(label);
			Name.set(name);
			PackageName.set(packageName);
			Icon.set(icon);
			Included.set(included);
			Important.set(important);
		}

		@Override
		public int compareTo(AppItem another) {
			// Important items come first; the rest use case-sensitive String.compareTo, so "Zoo"
			// sorts before "apple".
			if (Important.get() && !another.Important.get()) {
				return -1;
			} else if (!Important.get() && another.Important.get()) {
				return 1;
			}

			return Label.get().compareTo(another.Label.get());
		}

		/**
		 * A binding command that flips the flag and saves the full excluded list right away.
		 */
		public final Command ToggleIncluded = new Command() {
			public void Invoke(View view, Object... args) {
				Included.toggle();
				saveToPreference();
			}
		};
	}

	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static BlockApplicationListFragment newInstance(int sectionNumber) {
		BlockApplicationListFragment fragment = new BlockApplicationListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public BlockApplicationListFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.block_list, container, false);
		mAppsList = (ListView) rootView.findViewById(android.R.id.list);
		mAdapter = new AppListAdapter(getActivity());
		mAppsList.setAdapter(mAdapter);

		// The progress dialog is indeterminate, and it stays up until the load task's
		// onPostExecute dismisses it.
		progressDialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.exclude_app_list_please_wait_title)
				.content(R.string.exclude_app_list_please_wait_summary)
				.progress(true, 0)
				.build();
		progressDialog.show();
		new LoadApplicationTask().execute();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu before this list's actions are inflated.
		menu.clear();
		inflater.inflate(R.menu.block_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_exclude_all:
				excludeAll();
				return true;
			case R.id.action_include_all:
				includeAll();
				return true;
			// Reverting checks every app, then unchecks the default packages; excludeDefault does
			// the single save and refresh.
			case R.id.action_revert_defaults:
				selectAll();
				excludeDefault();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unlike includeAll, this neither saves nor refreshes, so a caller must follow it with a step
	 * that does both.
	 */
	private void selectAll() {
		for (AppItem app : Applications) {
			app.Included.set(true);
		}
	}

	private void includeAll() {
		for (AppItem app : Applications) {
			app.Included.set(true);
		}
		saveToPreference();
		mAdapter.notifyDataSetChanged();
	}

	private void excludeAll() {
		for (AppItem app : Applications) {
			app.Included.set(false);
		}
		saveToPreference();
		mAdapter.notifyDataSetChanged();
	}

	private void excludeDefault() {
		// The resource holds semicolon-separated package names; "a;b" splits into ["a", "b"].
		// Names that match no installed app have no effect.
		String[] list = getActivity().getString(R.string.exclude_app_list_default_packages).split(";");
		int len = list.length;
		for (AppItem app : Applications) {
			for (int j = 0; j < len; j++) {
				if (app.PackageName.get().equals(list[j])) {
					app.Included.set(false);
					break;
				}
			}
		}
		saveToPreference();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the list only from the apps now in Applications, so a saved exclusion for a package
	 * no longer installed is dropped at the next save. If every app is included, an empty array is
	 * saved.
	 */
	private void saveToPreference() {
		ArrayList<String> excluded = new ArrayList<String>();
		for (AppItem app : Applications) {
			if (!app.Included.get()) {
				excluded.add(app.PackageName.get());
				Log.i(TAG, "Excluded: " + app.PackageName.get());
			}
		}
		Preferences.getInstance(getActivity()).saveExcludedApplicationList(excluded.toArray(new String[0]));
	}

	/**
	 * Builds items in a list of its own off the UI thread, and hands them to Applications only in
	 * onPostExecute on the UI thread.
	 */
	private class LoadApplicationTask extends AsyncTask<Integer, Integer, Integer> {
		private ArrayList<AppItem> items = new ArrayList<AppItem>();
		// Taken when the task starts: the fragment loses its activity if the user leaves meanwhile
		private final Context mContext = getActivity().getApplicationContext();

		@Override
		protected Integer doInBackground(Integer... params) {
			Drawable image;

			PackageManager packageManager = mContext.getPackageManager();
			List<PackageInfo> mApps;
			mApps = packageManager.getInstalledPackages(0);

			boolean included;

			String[] list = Preferences.getInstance(mContext).getExcludedApplicationList();
			int len = list.length;

			int length = mApps.size();
			for (int i = 0; i < length; i++) {
				PackageInfo info = mApps.get(i);
				ApplicationInfo appInfo = info.applicationInfo;
				try {
					// If an icon runs out of memory while loading, the row falls back to the
					// default drawable so the loop can carry on.
					image = appInfo.loadIcon(packageManager);
				} catch (OutOfMemoryError e) {
					image = mContext.getResources().getDrawable(R.drawable.default_app_icon);
				}

				included = true;
				// A linear scan of the saved exclusions; a match unchecks the app.
				for (int j = 0; j < len; j++) {
					if (appInfo.packageName.equals(list[j])) {
						included = false;
						break;
					}
				}

				// Don't include our app in list, Active Notifications.
				if (appInfo.packageName.equals("com.zaltevel.activenotifications")) {
					Log.i(TAG, "Don't include own app");
					continue;
				}

				items.add(new AppItem(
						appInfo.loadLabel(packageManager).toString(),
						appInfo.name,
						appInfo.packageName,
						image,
						included,
						false));
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The user left the screen while the list loaded: nothing is left to fill
			if (getActivity() == null) {
				return;
			}
			// Sorting before addAll means the adapter only ever sees the final order.
			Collections.sort(items);
			Applications.addAll(items);

			// On first launch, the default exclusions replace whatever was loaded and are saved.
			// The flag is then cleared so this happens once.
			if (Preferences.getInstance(getActivity()).getIsFirstLaunchIncludeAll()) {
				firstLaunch = true;

				selectAll();
				excludeDefault();
				Preferences.getInstance(getActivity()).setIsFirstLaunchIncludeAll(false);
			}

			// Any exception from dismissing is ignored, so the how-to dialog and the list refresh
			// still run.
			try {
				progressDialog.dismiss();
			} catch (Exception e1) {
			}

			// Explain how the list works on first launch
			if (firstLaunch) {
				SharedFunctions.showDialog(
						getActivity(),
						getString(R.string.exclude_app_list_diag_howto_title),
						getString(R.string.exclude_app_list_diag_howto_message),
						getString(R.string.ok));
				firstLaunch = false;
			}

			// reload list
			mAdapter.notifyDataSetChanged();
		}
	}

	public class AppListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AppListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return Applications.size();
		}

		public Object getItem(int position) {
			return Applications.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the row id, because rows are only looked up by index in
			// Applications.
			return position;
		}

		public class AppViewHolder {
			private TextView mTitle;
			private ImageView mIcon;
			private CheckBox mCBInclude;

			public void setTitle(String title) {
				mTitle.setText(title);
			}

			public void setIcon(Drawable img) {
				// A null icon leaves the view's current image as it is.
				if (img != null) {
					mIcon.setImageDrawable(img);
				}
			}

			public void setCheckbox(boolean checked) {
				mCBInclude.setChecked(checked);
			}
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {
			AppViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.block_list_item, null);
				holder = new AppViewHolder();
				holder.mTitle = (TextView) convertView.findViewById(R.id.app_title);
				holder.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.mCBInclude = (CheckBox) convertView.findViewById(R.id.cbAllow);
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}

			AppItem app = Applications.get(pos);
			holder.setTitle(app.Label.get());
			holder.setIcon(app.Icon.get());

			// The listener is removed before setChecked so that restoring a recycled row's state
			// does not fire an earlier listener and toggle an app.
			holder.mCBInclude.setOnCheckedChangeListener(null);
			holder.mCBInclude.setChecked(app.Included.get());
			// The listener reads the position from this tag when clicked, since the same checkbox
			// is reused for other positions.
			holder.mCBInclude.setTag(Integer.valueOf(pos));

			holder.mCBInclude.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
					int pos = ((Integer)buttonView.getTag()).intValue();
					AppItem app = Applications.get(pos);
					String packageName = app.PackageName.get();
					// This toggles instead of applying isChecked, which relies on Included having
					// matched the checkbox before the click.
					app.Included.toggle();
					saveToPreference();
					Log.i(TAG, packageName + "isIncluded: " + String.valueOf(app.Included.get()));
				}

			});

			return convertView;
		}
	}

}
