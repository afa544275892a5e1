/*
 * Lets the user choose which installed apps are included, using one checkbox per app. The package
 * names of unticked apps are stored in Preferences as the excluded list. onCreate shows a progress
 * dialog and starts LoadApplicationTask. That task reads the installed packages and the saved
 * exclusions off the UI thread, then sorts the items and publishes them into Applications, which
 * the adapter reads directly. Every change rewrites the whole stored list from Applications
 * through saveToPreference. This covers a row checkbox, the header checkbox, the revert menu item
 * and the first-launch defaults.
 */
package com.zaltevel.activenotifications.excludelist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltevel.activenotifications.Preferences;
import com.zaltevel.activenotifications.R;
import com.zaltevel.activenotifications.util.SharedFunctions;

import gueei.binding.Command;
import gueei.binding.Observable;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BlockApplicationListActivity extends ActionBarActivity
{
	//A simple menu
	private static final int MENU_REVERT_TO_DEFAULTS = 0;
	
	//Context
	private Context					mContext							= this;
	private String  TAG  												= "BlockApplicationListActivity";
	/**
	 * Set only in onPostExecute, so the how-to dialog appears after the progress dialog is
	 * dismissed; it is reset straight after the dialog is shown.
	 */
	private boolean firstLaunch 										= false;

	ProgressDialog loading;
	private ListView mAppsList;
	/**
	 * Reads Applications on each call, so bulk changes to Applications need notifyDataSetChanged
	 * to show.
	 */
	AppListAdapter mAdapter;
	
	//Installed applications list
	public final ArrayListObservable<AppItem> Applications = new ArrayListObservable<AppItem>(AppItem.class);
	
	//Menu stuff
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// SHOW_AS_ACTION_NEVER keeps the revert item in the overflow menu rather than on the action
		// bar.
		menu.add(0, MENU_REVERT_TO_DEFAULTS, 0, getText(R.string.exclude_app_list_ab_menu_revert_to_defaults)).setIcon(R.drawable.ic_action_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_REVERT_TO_DEFAULTS:
			{
				// selectAll ticks every app without saving. excludeDefault then unticks the
				// default packages and saves once, so the stored list becomes the installed
				// default packages only.
				selectAll();
				excludeDefault();
				return true;
			}
			case android.R.id.home:
			{
				// app icon in action bar clicked; goto parent activity.
				this.finish();
				return true;
			}
			default:
			{
				// Returning false lets normal menu processing handle items this activity does not
				// know.
				return false;
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block_list);
		
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.block_list_ab_checkbox);

		// Checking this box includes every app and unchecking it excludes every app, and both save
		// at once; the listener fires only when the state actually changes.
		CheckBox mCheckbox = (CheckBox) getSupportActionBar().getCustomView().findViewById(R.id.cbExcludeAll);
		mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					Log.i(TAG,"checked");
					includeAll();
				} else {
					Log.i(TAG,"unchecked");
					excludeAll();
				}
			}
		});
		
		mAppsList = (ListView) findViewById(android.R.id.list);
		// Applications is still empty here, so the list shows no rows until the load task
		// publishes its items.
		mAdapter = new AppListAdapter(getApplicationContext());
		mAppsList.setAdapter(mAdapter);

	    // Stays up until onPostExecute dismisses it.
	    loading = ProgressDialog.show(this, getString(R.string.exclude_app_list_please_wait_title), getString(R.string.exclude_app_list_please_wait_summary));
	    new LoadApplicationTask().execute();
	}
	
    public class AppListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private Map<String, Drawable> mIcons;
        private Drawable mStdImg;

        public AppListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            mStdImg = context.getResources().getDrawable(R.drawable.default_app_icon);
        }

        public int getCount() {
            return Applications.size();
        }

        public Object getItem(int position) {
            return Applications.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int pos, View convertView, ViewGroup parent) {
            AppViewHolder holder;

            // View holder pattern: the row is inflated and its views looked up only once, then
            // reused through the tag when a row is recycled.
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

            final AppItem app = Applications.get(pos);
            holder.setTitle(app.Label.get());
            holder.setIcon(app.Icon.get());
            // The listener is cleared before setChecked. Otherwise binding a recycled row would
            // fire the previous row's listener, which would toggle and save the wrong app.
            holder.mCBInclude.setOnCheckedChangeListener(null);
            holder.mCBInclude.setChecked(app.Included.get());
            // The position is kept in the tag so the listener reads the row's current position,
            // not one captured when the view was first bound.
            holder.mCBInclude.setTag(pos);
            holder.mCBInclude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (Integer) buttonView.getTag();
                	AppItem app = Applications.get(pos);
                	String packageName = app.PackageName.get();
                	// A toggle stays correct because setChecked at bind time matched Included, so
                	// each user click flips both together; every click rewrites the whole stored
                	// list.
                	app.Included.toggle();
                	saveToPreference();
                	Log.i(TAG,packageName + "isIncluded: " + String.valueOf(app.Included.get()));
                }
            });

            return convertView;
        }
        
        public class AppViewHolder {
            private TextView mTitle;
            private ImageView mIcon;
            private CheckBox mCBInclude;
            
            public void setTitle(String title) {
                this.mTitle.setText(title);
            }

            public void setIcon(Drawable img) {
                if (img != null) {
                    this.mIcon.setImageDrawable(img);
                }
            }

            public void setCheckbox(boolean checked) {
            	this.mCBInclude.setChecked(checked);
            }
        }
    }

	private class LoadApplicationTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Filled on the background thread and handed to Applications only in onPostExecute, on the
         * UI thread.
         */
        ArrayList<AppItem> items = new ArrayList<AppItem>();

	    @Override
	    protected Integer doInBackground(Integer... params) {
            final PackageManager packageManager = getPackageManager();
            List<PackageInfo> mApps = packageManager.getInstalledPackages(0);
            // The saved exclusions are read once. Each app is then checked by a linear scan, so
            // the cost grows with apps times excluded entries.
            String[] list = com.zaltevel.activenotifications.Preferences.getInstance(BlockApplicationListActivity.this).getExcludedApplicationList();
            int len = list.length;
	        int length = mApps.size();
	        
            for (int i = 0; i < length; i++)
            {
            	Drawable image;
                PackageInfo info = mApps.get(i);

                ApplicationInfo appInfo = info.applicationInfo;

                try 
                {
                     // If loading an icon runs out of memory, the default icon is used instead and
                     // the load goes on.
                     image = appInfo.loadIcon(getPackageManager());
                } 
                catch(OutOfMemoryError e) 
                {
                	image = mContext.getResources().getDrawable(R.drawable.default_app_icon);
                }
                
                // enable by default except in list
                boolean included = true;
                for(int j = 0; j < len; j++) {
                	if(appInfo.packageName.equals(list[j])) {
                		included = false;
                		break;
                	}
                }

                // remove own app from list
                if(appInfo.packageName.equals("com.zaltevel.activenotifications")) {
                    Log.i(TAG, "Don't include own app");
                } else {
    		        // Important is always false here, so sorting comes down to label order.
    		        items.add(new AppItem(appInfo.loadLabel(getPackageManager()).toString(), appInfo.name, appInfo.packageName, image, included, false));
                }
            }
	        
	        return 0;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);

            Collections.sort(items);
	        Applications.addAll(items);
            // First launch applies the same defaults as the revert menu item; clearing the flag
            // makes this run only once.
            if(Preferences.getInstance(mContext).getIsFirstLaunchIncludeAll()) {
                firstLaunch = true;

                selectAll();
                excludeDefault();

                Preferences.getInstance(mContext).setIsFirstLaunchIncludeAll(false);
            }
			//Disable the dialog
			try
			{
				// dismiss can throw if the dialog's window is already gone, for example after the
				// activity has closed; that case is ignored.
				loading.dismiss();
			}
			catch (Exception ex)
			{
				//Don't care
			}
            if(firstLaunch) {
                SharedFunctions.showDialog(mContext, getString(R.string.exclude_app_list_diag_howto_title), getString(R.string.exclude_app_list_diag_howto_message), getString(R.string.ok));
                firstLaunch = false;
            }
	        // Needed after addAll so the list shows the rows that were just loaded.
	        mAdapter.notifyDataSetChanged();
	    }
	}

    /**
     * Row data held in observables for the binding library; Included is the only field that gets
     * saved.
     */
    public class AppItem implements Comparable<AppItem>
    {
		public final StringObservable Label = new StringObservable();
        public final StringObservable Name = new StringObservable();
        public final StringObservable PackageName = new StringObservable();
	    public final Observable<Drawable> Icon = new Observable<Drawable>(Drawable.class);
		public final BooleanObservable Included = new BooleanObservable(false);
		public final BooleanObservable Important = new BooleanObservable(false);

		public AppItem(final String label, final String name, final String pkgName, final Drawable icon, final boolean included, final boolean important) 
		{
			Label.set(label);
            Name.set(name);
            PackageName.set(pkgName);
			Icon.set(icon);
			Included.set(included);
			Important.set(important);
		}
	
		/**
		 * Same effect as clicking a row checkbox: flips Included and saves the full list.
		 */
		public final Command ToggleIncluded = new Command()
		{
			@Override
			public void Invoke(View view, Object... args) {
				Included.toggle();
				saveToPreference();
			}
		};
		
		/**
		 * Important items sort first. Otherwise String.compareTo on labels is case-sensitive, so
		 * "Zeta" sorts before "alpha".
		 */
		@Override
		public int compareTo(AppItem another) {
			if (Important.get() && !another.Important.get()) {
				return -1;
			} else if (!Important.get() && another.Important.get()) {
				return 1;
			} else {
				return Label.get().compareTo(another.Label.get());
			}			
		}
	}

    /**
     * Unlike includeAll, this neither saves nor refreshes the list, so the caller must do both, as
     * excludeDefault does.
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
        // The default packages come from a string resource separated by ';'; for example "a.b;c.d"
        // gives {"a.b", "c.d"}.
        String [] list = mContext.getString(R.string.exclude_app_list_default_packages).split(";");
        int len = list.length;

        for(AppItem app : Applications) {
            for(int j = 0; j < len; j++) {
                // Only installed apps found in the list are affected; default packages that are
                // not installed are ignored.
                if(app.PackageName.get().equals(list[j])) {
                    app.Included.set(false);
                    break;
                }
            }
        }
        saveToPreference();
        mAdapter.notifyDataSetChanged();
    }

	private void saveToPreference() {
        // Rebuilt from Applications each time. Any saved package that is not in Applications, such
        // as an app no longer installed, drops out of the stored list on the next save.
        ArrayList<String> excluded = new ArrayList<String>();
        for (AppItem app : Applications) {
            if(!app.Included.get()) {
                excluded.add(app.PackageName.get());
                Log.i(TAG,"Excluded: " + app.PackageName.get());
            }
        }
        // Replaces the stored list as a whole instead of merging it with the old one.
        com.zaltevel.activenotifications.Preferences.getInstance(BlockApplicationListActivity.this).saveExcludedApplicationList(excluded.toArray(new String[0]));
	}
}
