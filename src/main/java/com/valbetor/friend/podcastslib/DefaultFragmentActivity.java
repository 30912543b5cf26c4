/*
 * Base activity that gives FragmentActivity subclasses list handling plus shared menus, toasts,
 * ads and row highlighting. The list is looked up lazily under android.R.id.list, so subclass
 * layouts must contain it. setListAdapter keeps the adapter and routes item clicks to
 * onListItemClick, which subclasses override. The options menu opens about and privacy dialogs
 * through the support fragment manager. An ads helper created in installAdsForHD is kept in a
 * field so onDestroy can release it.
 */
package com.valbetor.friend.podcastslib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbetor.friend.podcastslib.dialog.NoticeDialogFragment;
import com.valbetor.friendlib.dialog.NendPrivacyDialogFragment;
import com.valbetor.friendlib.ui.AmznAdsHelper;
import com.valbetor.friendlib.ui.AmznHelper;
import com.valbetor.friendlib.ui.ValbetorAdsHelper;

import java.util.Locale;

public class DefaultFragmentActivity extends FragmentActivity
{
	private ListView mListView;

	private ListAdapter mListAdapter;

	protected AmznAdsHelper mAmznAdsHelper;

	protected final ListView getListView()
	{
		if (mListView == null) {
			// 参照をとる
			mListView = (ListView) findViewById(android.R.id.list);
			// Dividers and fading edge are turned off once, on first lookup; later calls return
			// the cached view unchanged.
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			mListView.setVerticalFadingEdgeEnabled(false);
		}
		return mListView;
	}

	protected final ListAdapter getListAdapter()
	{
		return mListAdapter;
	}

	protected final void setListAdapter(ListAdapter adapter)
	{
		mListAdapter = adapter;

		// リスナをセットする
		final ListView lv = getListView();
		lv.setAdapter(adapter);
		// A new listener is attached on every adapter change. It only forwards to onListItemClick,
		// so replacing the adapter keeps clicks working.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onListItemClick((ListView) parent, view, position, id);
			}
		});
	}

	/**
	 * Empty by default; subclasses such as BookmarkActivity override it to act on the tapped row.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
	}

	/** call this fun on main thread */
	protected void showDialogFragment(DialogFragment df, String tag)
	{
		// The tag names the fragment in the manager, e.g. "fg_about".
		df.show(getSupportFragmentManager(), tag);
	}

	/**
	 * call this fun on main thread<br>
	 * shows the info as a long toast
	 * 
	 * @param context
	 * @param info
	 */
	public static void showToast(final Context context, final String info)
	{
		// Shows a long toast. The short variant differs only in duration, and the instance
		// versions pass the application context.
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(final Context context, final String info)
	{
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	public void showToast(final String info)
	{
		showToast(getApplicationContext(), info);
	}

	public void showToastShort(final String info)
	{
		showToastShort(getApplicationContext(), info);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// When AmznHelper.isAmazonMode is true, only the reduced menu resource is inflated;
		// returning true lets the menu be shown.
		if (AmznHelper.isAmazonMode(this)) {
			inflater.inflate(R.menu.options_menu_only_info, menu);
		} else {
			if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
				inflater.inflate(R.menu.options_menu, menu);
			} else {
				inflater.inflate(R.menu.options_menu, menu);
			}
		}
		return true;
	}

	/*
	 * 画面サイズが LARGE より大きい場合は、一時的に LARGE として扱ってメニューを開く
	 */
	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		// Only size classes above large are changed, read through SCREENLAYOUT_SIZE_MASK. The
		// whole screenLayout value is written back after super.openOptionsMenu, so the override
		// lasts only for that call.
		if ((config.screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) >
				Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	public void openOptionsMenuCompat()
	{
		openOptionsMenu();
	}

	private View.OnClickListener getMenuOnClickListener()
	{
		// Each call returns a new listener that opens the options menu through
		// openOptionsMenuCompat, so the size workaround above applies.
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openOptionsMenuCompat();
			}
		};
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item)
	{
		final int id = item.getItemId();
		// About and privacy are consumed here by returning true; any other item goes to the
		// superclass.
		if (id == R.id.menu_about) {
			showDialogFragment(new NoticeDialogFragment(), "fg_about");
			return true;
		} else if (id == R.id.menu_privacy) {
			final String lang = getResources().getConfiguration().locale.getLanguage();
			if (lang.equals("ja")) {
				showDialogFragment(new NendPrivacyDialogFragment(), "fg_privacy");
			} else {
				showDialogFragment(new NendPrivacyDialogFragment(), "fg_privacy");
			}
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	protected void handlePlayHighlight(final ListView listview, final View playing, final int position)
	{
		// unhighlight all the items
		final int last = listview.getLastVisiblePosition();
		// Each child the list returns is reset to the normal headline color first, so only one row
		// stays highlighted. getChildAt gives null where no view exists; those indexes are logged
		// and skipped.
		for (int pos = 0; pos <= last; ++pos) {
			final View target = listview.getChildAt(pos);
			if (target == null) {
				Log.d("@@@", "this child view is null at this moment. pos: " + pos);
				continue;
			}
			final TextView tv_headline = (TextView) target.findViewById(R.id.textViewHeadline);
			final ColorStateList colors = getResources().getColorStateList(R.color.fg_text);
			tv_headline.setTextColor(colors);
		}

		// highlight the current additionally
		if (playing == null) {
			Log.d("@@@", "woops, sth wrong with the target view");
			return;
		}

		// After coloring, the position is stored in the adapter, which must be a MediaItemAdapter
		// here or the cast throws.
		final TextView tv_headline = (TextView) playing.findViewById(R.id.textViewHeadline);
		final ColorStateList colors_play = getResources().getColorStateList(R.color.fg_text_playing);
		tv_headline.setTextColor(colors_play);
		((MediaItemAdapter) getListAdapter()).setPosHighlight(position);
	}

	protected static Intent checkPackageInstalled(Context context, String pkg, String cls)
	{
		final PackageManager pm = context.getPackageManager();

		// Builds a launcher intent for the given package and class. It is returned only if the
		// package manager finds that activity; otherwise the result is null.
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final ComponentName cn = new ComponentName(pkg, cls);
		try {
			pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
			intent.setComponent(cn);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return intent;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The helper exists only when installAdsForHD created it; on every other ad path the field
		// stays null.
		if (mAmznAdsHelper != null) {
			mAmznAdsHelper.destroy();
		}
	}

	protected void installAdsForHD()
	{
		// When isAmazonMode and isAmazonFreeVersion are both true, the layout must contain
		// linearLayoutAmzn or this throws, and the helper is kept for onDestroy. With isAmazonMode
		// true but not the free version, no ads are installed. Otherwise
		// ValbetorAdsHelper.installNendOnly is used.
		if (AmznHelper.isAmazonMode(this)) {
			if (AmznHelper.isAmazonFreeVersion(this)) {

				final LinearLayout linearLayoutAmzn = (LinearLayout) findViewById(R.id.linearLayoutAmzn);
				if (linearLayoutAmzn == null) {
					throw new IllegalStateException();
				}
				mAmznAdsHelper = new AmznAdsHelper(this, linearLayoutAmzn, getString(R.string.app_amazon_appkey));
				mAmznAdsHelper.install();
			}
		} else {
			Log.d("@@@", "lang: " + Locale.getDefault().getLanguage());
			ValbetorAdsHelper.installNendOnly(this);
		}
	}
}
