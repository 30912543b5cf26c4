/*
 * Drives a bottom tab bar shared by several activities, where each tab switch finishes the current
 * activity and starts the one for the chosen tab. An activity calls setTabView during setup, which
 * requests window features, inflates the layout, recolors the bar when AmznHelper's mode check is
 * true and then calls updateButtonBar to show the bar and wire its tabs. Tab clicks and focus go
 * through processTabClick, which compares against the tab at the static sActiveTabIndex, launches
 * the target via activateTab and stores the chosen tab id under "activetab". The bar is shown only
 * when the launching Intent carries a true "withtabs" extra, and activateTab always sets that
 * extra.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valbetor.friendlib.ui.AmznHelper;

public class TabUtils {

	/**
	 * Child index of the tab marked active by the latest updateButtonBar call, shared by every
	 * listener; it stays -1 until some child's id matches.
	 */
	static int sActiveTabIndex = -1;
	
	/**
	 * Preferences live in a private file named after the package, the same file setIntPref writes.
	 */
	static int getIntPref(Context ctx, String key, int defval) {
		SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		return settings.getInt(key, defval);
	}
	static void setIntPref(Context ctx, String key, int value) {
		SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after already sees the new value.
		editor.apply();
	}

	/**
	 * Returns whether the Intent asked for tabs; an activeTabId of 0 or a missing extra hides the
	 * bar and skips all wiring.
	 */
	static boolean updateButtonBar(final Activity activity, int activeTabId) {
		final TabWidget tabWidget = activity.findViewById(R.id.buttonbar);
		boolean withtabs = false;
		final Intent intent = activity.getIntent();
		if (intent != null) {
			withtabs = intent.getBooleanExtra("withtabs", false);
		}
		if (activeTabId == 0 || !withtabs) {
			tabWidget.setVisibility(View.GONE);
			return withtabs;
		}

		if (withtabs) {
			tabWidget.setVisibility(View.VISIBLE);
		}
		int childcount = tabWidget.getChildCount();
		for (int i = childcount - 1; i >= 0; i--) {
			final View tab = tabWidget.getChildAt(i);
			boolean active = (tab.getId() == activeTabId);
			if (active) {
				tabWidget.setCurrentTab(i);
				sActiveTabIndex = i;
			}
			// The index stored here is read back by processTabClick as an Integer to select the
			// clicked tab.
			tab.setTag(i);
			// Gaining focus switches to the tab just as a click does.
			tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						for (int i = 0; i < tabWidget.getTabCount(); i++) {
							View tab = tabWidget.getChildTabViewAt(i);
							if (tab == v) {
								tabWidget.setCurrentTab(i);
								// The current tab id is looked up from sActiveTabIndex when the
								// event fires, not captured earlier, so it reflects the latest
								// updateButtonBar call.
								processTabClick((Activity) tabWidget.getContext(), v, tabWidget.getChildAt(sActiveTabIndex).getId());
								return;
							}
						}
					}
				}
			});
			
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					processTabClick((Activity) tabWidget.getContext(), v, tabWidget.getChildAt(sActiveTabIndex).getId());
				}
			});
		}
		return withtabs;
	}

	/**
	 * Example: if the download tab is active and the bookmark tab is clicked, the ids differ, so
	 * BookmarkActivity is started and "activetab" becomes the bookmark tab's id; clicking the
	 * download tab itself returns at once.
	 */
	static void processTabClick(Activity act, View v, int curTabId) {
		int tabid = v.getId();
		if (tabid == curTabId) return;
		activateTab(act, tabid);
		TabWidget tw = act.findViewById(R.id.buttonbar);
		tw.setCurrentTab((Integer)v.getTag());
		setIntPref(act, "activetab", tabid);
	}

	static void activateTab(Activity act, int tabId) {
		Class cls;
		Intent intent = new Intent();
		if (tabId == R.id.sitetab) {
			cls = SiteActivity.class;
		} else if (tabId == R.id.bookmarktab) {
			cls = BookmarkActivity.class;
		} else if (tabId == R.id.downloadtab) {
			cls = DownloadActivity.class;
		} else {
			// Ids other than the three known tabs start nothing.
			return;
		}
		intent.setClass(act, cls);
		intent.putExtra("withtabs", true);
		// CLEAR_TOP clears activities above an existing instance of the target, and finish plus a
		// zero transition makes the swap look like an in-place tab change.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(intent);
		act.finish();
		act.overridePendingTransition(0,0);
	}

	static void setTabView(Activity activity, int layoutResId, int activeTabId) {
		// Window features must be requested before setContentView, which is why this runs first.
		activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Intent intent = activity.getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra("withtabs", false)) {
				activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}

		activity.setContentView(layoutResId);
		if (AmznHelper.isAmazonMode(activity)) {
			activity.findViewById(R.id.sitetab).setBackgroundResource(R.drawable.buttonbarbackground_grad_orange);
			activity.findViewById(R.id.bookmarktab).setBackgroundResource(R.drawable.buttonbarbackground_grad_orange);
			activity.findViewById(R.id.downloadtab).setBackgroundResource(R.drawable.buttonbarbackground_grad_orange);
			activity.findViewById(R.id.buttonbarStrip).setBackgroundResource(R.color.buttonbar_strip_orange);
		}
		if (AmznHelper.isAmazonMode(activity)) {
			int iconResId = R.drawable.ic_tab_sites_white;
			if (AmznHelper.isAmazonFreeVersion(activity)) {
				iconResId = R.drawable.ic_tab_sites_blue;
			}
			TextView tv = (TextView) activity.findViewById(R.id.sitetab);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
		}
		updateButtonBar(activity, activeTabId);
	}
}
