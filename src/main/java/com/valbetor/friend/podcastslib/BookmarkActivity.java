/*
 * Shows the saved bookmarks as a list and lets the user open, share, copy or delete each one.
 * Every list refresh reads all rows through BookmarkDbAdapter, turns them into PodcastItem objects
 * in reversed query order and wraps them in a new DefaultItemAdapter. Tapping a row, or choosing
 * its open menu entry, starts MediaActivity with the bookmark's title and link. Deleting also
 * drops the cached feed preference keyed by the collection id. A result with request code 0 adds a
 * new row and rebuilds the list the same way.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbetor.friend.podcastslib.data.PodcastItem;
import com.valbetor.friendlib.ui.AmznHelper;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkActivity extends DefaultFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The tab layout is set up first because installAdsForHD and installContent then look up
		// views by id (linearLayoutAmzn, android.R.id.list), and those only resolve once a content
		// view exists.
		TabUtils.setTabView(this, R.layout.bookmark_activity, R.id.bookmarktab);
		installAdsForHD();
		installContent();
	}

	/**
	 * Menu item ids are used both when installContent builds the context menu and when
	 * onContextItemSelected dispatches, so they must stay distinct.
	 */
	private static final int ID_ITEM_CONTEXT_OPEN = 0;

	private static final int ID_ITEM_CONTEXT_DELETE = 1;

	private static final int ID_ITEM_CONTEXT_SHARE = 2;

	private static final int ID_ITEM_CONTEXT_COPY_LINK = 3;

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The long-pressed row is found by its adapter position, so the adapter must still hold
		// the list the menu was built from.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		final PodcastItem item = (PodcastItem) getListAdapter().getItem(info.position);
		switch (menuItem.getItemId()) {
		case ID_ITEM_CONTEXT_OPEN:
			onItemClick(item.title, item.link);
			break;
		case ID_ITEM_CONTEXT_DELETE:
			doContextDelete(item);
			break;
		case ID_ITEM_CONTEXT_SHARE:
			doContextShare(item);
			break;
		case ID_ITEM_CONTEXT_COPY_LINK:
			doContextCopyLink(item);
			break;
		default:
			// Any id not added by installContent's menu listener fails here instead of being
			// passed on.
			throw new IllegalStateException();
		}
		return super.onContextItemSelected(menuItem);
	}

	private void doContextDelete(final PodcastItem item)
	{
		// delete cache from preference
		final String id = MediaActivity.getIdFromCollectionUrl(item.link);
		// Only links from which MediaActivity extracts a non-empty id have a cache key; for other
		// links the preference step is skipped and only the row is deleted.
		if (id.length() > 0) {
			final String key = MediaActivity.getFeedUrlCacheKey(id);
			Log.d("@@@", "removing cache of key " + key);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final Editor editor = prefs.edit();
			editor.remove(key).apply();
		}

		// delete from database & refresh
		final BookmarkDbAdapter db = BookmarkDbAdapter.open(this);
		// Deletion is by row id, so another bookmark with the same link stays; the adapter is then
		// replaced with a freshly read list.
		db.delete(item.dbRowId);
		setListAdapter(new DefaultItemAdapter<PodcastItem>(this, R.layout.bookmark_item, R.id.textViewHeadline, createListFromDb()));
	}

	private void doContextShare(final PodcastItem item)
	{
		final Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The shared text is the title on one line followed by the link on the next.
		intent.putExtra(android.content.Intent.EXTRA_TEXT, item.title + "\n" + item.link);
		startActivity(Intent.createChooser(intent, "Share"));
	}

	private void doContextCopyLink(final PodcastItem item)
	{
		final String text = item.link;
		final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cm.setText(text);
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private ArrayList<PodcastItem> createListFromDb()
	{
		final ArrayList<PodcastItem> list = new ArrayList<PodcastItem>();
		final BookmarkDbAdapter db = BookmarkDbAdapter.open(this);
		final Cursor cursor = db.fetchAll();
		try {
			while (cursor.moveToNext()) {
				final int title_index = cursor.getColumnIndex(BookmarkDbAdapter.COL_TITLE);
				final int url_index = cursor.getColumnIndex(BookmarkDbAdapter.COL_URL);
				final int dbid_index = cursor.getColumnIndex(BookmarkDbAdapter.COL_ROWID);
				// Only the title, link and row id are filled; the other PodcastItem fields stay
				// null.
				list.add(new PodcastItem(null, cursor.getString(title_index), null, cursor.getString(url_index), null, cursor.getLong(dbid_index)));
			}
		} finally {
			cursor.close();
		}

		// fetchAll sets no ORDER BY, so the list shows whatever order the query yields, flipped.
		Collections.reverse(list);
		return list;
	}

	/*
	 * (non-Javadoc)
	 * @see com.valbetor.friend.podcastslib.DefaultFragmentActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		final PodcastItem item = (PodcastItem) l.getItemAtPosition(position);
		onItemClick(item.title, item.link);
	}

	private void onItemClick(String title, String link)
	{
		final Intent intent = new Intent(this, MediaActivity.class);
		intent.putExtra("media-site-title", title);
		intent.putExtra("media-site-link", link);
		// One of two type strings is chosen: the first when the link contains the fixed site
		// fragment, the second for every other link.
		intent.putExtra("media-site-type", link.contains("badgeek.fr/") ? "badgeek" : "itunes");
		startActivity(intent);
	}

	/**
	 * adds the returned feed (title, url) to the bookmarks<br>
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				// On RESULT_OK the returned intent's "title" and "url" extras become a new row,
				// even when that link is already bookmarked.
				final String title = data.getStringExtra("title");
				final String url = data.getStringExtra("url");

				// add to database & refresh
				BookmarkDbAdapter db = BookmarkDbAdapter.open(this);
				db.create(title, url);
				showToast("Custom Feed Added: " + title);
				setListAdapter(new DefaultItemAdapter<PodcastItem>(this, R.layout.bookmark_item, R.id.textViewHeadline, createListFromDb()));
			} else {
				Log.d("ActivityResult", "result : Cancel");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * sets up the bookmark list and its context menu<br>
	 */
	private void installContent()
	{
		setListAdapter(new DefaultItemAdapter<PodcastItem>(this, R.layout.bookmark_item, R.id.textViewHeadline, createListFromDb()));

		final ListView lv = getListView();
		// context menu
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				final ViewGroup vg = (ViewGroup) info.targetView;
				final TextView tv = (TextView) vg.findViewById(R.id.textViewHeadline);
				// The header uses the headline as rendered, so DefaultItemAdapter has already
				// stripped any trailing parenthesised part.
				menu.setHeaderTitle(tv.getText());
				menu.setHeaderIcon(R.drawable.star_full);
				menu.add(0, ID_ITEM_CONTEXT_OPEN, 0, getString(R.string.context_open));
				// Share and copy-link entries appear only when AmznHelper.isAmazonMode is false;
				// open and delete are always offered, in the order open, share, copy link, delete.
				if (!AmznHelper.isAmazonMode(BookmarkActivity.this)) {
					menu.add(0, ID_ITEM_CONTEXT_SHARE, 0, getString(R.string.context_share));
					menu.add(0, ID_ITEM_CONTEXT_COPY_LINK, 0, getString(R.string.context_copy_link));
				}
				menu.add(0, ID_ITEM_CONTEXT_DELETE, 0, getString(R.string.context_delete));
			}
		});
	}
}
