/*
 * Shows every app that a launcher would list, sorted by display name, and stores the picked one
 * for the tap action named by the app_type extra. onCreate first maps app_type to a trio of
 * preference keys: label, package and activity class. It then queries the apps, pre-checks the
 * stored one and wires three buttons. mChecked is the single selection shared by the list clicks,
 * the adapter and the OK button. storeApp always writes all three keys together, so label, package
 * and class stay in step.
 */
package com.ixrazo.fancywidget;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrazo.androidtrace.ExceptionHandler;

import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps. OK stores the checked app as the one the tap action of the given
 * app_type launches, Clear removes it and Cancel leaves it.
 */
public class AppPickerActivity extends ListActivity {

	/**
	 * Created in onCreate and used by storeApp and by the stored-app lookup.
	 */
	private PreferenceStore mPrefStore = null;
	private PackageManager mPackageManager = null;
	private List<ResolveInfo> mApps = null;
	/**
	 * Index into mApps of the checked row; -1 means no row is checked.
	 */
	private int mChecked = -1;
	/**
	 * The label, package and class keys chosen from app_type; null until setKeys runs.
	 */
	private String mAppKey;
	private String mPkgKey;
	private String mActKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);
		mPrefStore = new PreferenceStore(this);

		// A missing or unknown app_type closes the screen before any layout or query, and the
		// return keeps the null keys from being used.
		String appType = getIntent().getStringExtra("app_type");
		if ("app_clock".equals(appType)) {
			setKeys(PreferenceStore.KEY_CLOCK_APP, PreferenceStore.KEY_CLOCK_PKG, PreferenceStore.KEY_CLOCK_ACT);
		} else if ("app_date".equals(appType)) {
			setKeys(PreferenceStore.KEY_DATE_APP, PreferenceStore.KEY_DATE_PKG, PreferenceStore.KEY_DATE_ACT);
		} else if ("app_weather".equals(appType)) {
			setKeys(PreferenceStore.KEY_WEATHER_APP, PreferenceStore.KEY_WEATHER_PKG, PreferenceStore.KEY_WEATHER_ACT);
		} else if ("app_forecast".equals(appType)) {
			setKeys(PreferenceStore.KEY_FORECAST_APP, PreferenceStore.KEY_FORECAST_PKG, PreferenceStore.KEY_FORECAST_ACT);
		} else {
			finish();
			return;
		}
		setContentView(R.layout.app_list);

		// The loader and comparator need the PackageManager kept here, and so do the adapter and
		// OK, which load labels and icons from it.
		mPackageManager = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Flags 0 adds no filtering, so every activity declaring MAIN plus LAUNCHER is listed.
		mApps = mPackageManager.queryIntentActivities(launcher, 0);
		Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(mPackageManager));
		// The app stored for this tap action starts checked.
		String pkgName = mPrefStore.getTapApp(mPkgKey);
		// Both package and class must match, since one package can have several launcher
		// activities. With nothing stored, equals(null) is false and mChecked stays -1. The loop
		// does not break, so if two entries match, the last one wins.
		String className = mPrefStore.getTapApp(mActKey);
		for (int i = 0; i < mApps.size(); i++) {
			ActivityInfo info = mApps.get(i).activityInfo;
			if (info.packageName.equals(pkgName) && info.name.equals(className)) {
				mChecked = i;
			}
		}
		setListAdapter(new AppAdapter());

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no row checked, OK stores nothing and leaves any earlier choice in place.
				if (mChecked >= 0) {
					ResolveInfo app = mApps.get(mChecked);
					// The label is stored as text for display, while the package and the full
					// class name are what a launch needs.
					storeApp(app.loadLabel(mPackageManager).toString(), app.activityInfo.packageName, app.activityInfo.name);
				}
				finish();
			}
		});
		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nulls go through the same three writes, so Clear removes the label, package and
				// class together.
				storeApp(null, null, null);
				finish();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setKeys(String appKey, String pkgKey, String actKey) {
		mAppKey = appKey;
		mPkgKey = pkgKey;
		mActKey = actKey;
	}

	/** Null values remove the stored app. */
	private void storeApp(String label, String pkgName, String className) {
		mPrefStore.setTapApp(mAppKey, label);
		mPrefStore.setTapApp(mPkgKey, pkgName);
		mPrefStore.setTapApp(mActKey, className);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Moves the single check to the clicked row. The redraw below clears the check on the row
		// that had it before.
		mChecked = position;
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private class AppAdapter extends BaseAdapter {

		/**
		 * Backs the list straight from mApps, so positions here are the indexes that mChecked and
		 * OK use.
		 */
		public int getCount() {
			return mApps.size();
		}

		public ResolveInfo getItem(int position) {
			return mApps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the list scrolls. Every view in the row is therefore set again,
			// the checkbox included, so a reused row never keeps an old check.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.app_item, parent, false);
			}
			ResolveInfo app = mApps.get(position);
			((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(app.loadIcon(mPackageManager));
			((TextView) convertView.findViewById(R.id.app_name)).setText(app.loadLabel(mPackageManager));
			((CheckBox) convertView.findViewById(R.id.app_checked)).setChecked(position == mChecked);
			return convertView;
		}
	}
}
