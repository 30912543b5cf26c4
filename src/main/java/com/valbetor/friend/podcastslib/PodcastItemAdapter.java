/*
 * Binds PodcastItem rows: each row shows the item title and a star button whose icon and tag (1
 * for bookmarked, 0 for not) mirror BookmarkDbAdapter's state for the item's link. Tapping the
 * star flips the tag and icon and calls toggleBookmark, which writes the database and shows a
 * toast; PodcastActivity calls the same method from its context menu. The row's menu button opens
 * the context menu through the row's headline view.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.valbetor.friend.podcastslib.data.PodcastItem;
import com.valbetor.friendlib.VolleySingleton;

import java.util.ArrayList;

/**
 * BookmarkDB integrated.
 */
public class PodcastItemAdapter extends ArrayAdapter<PodcastItem> {

	private final Context context;
	private final int mTextViewResourceId;
	private final int mRowLayoutResourceId;
	/**
	 * This is the same list given to the superclass, so items added through add() are visible to
	 * getView.
	 */
	private final ArrayList<PodcastItem> mItems;
	private final ImageLoader mImageLoader;

	public PodcastItemAdapter(Context context, int rowLayoutResourceId, int textViewResourceId,
			ArrayList<PodcastItem> items) {
		super(context, textViewResourceId, items);

		this.context = context;
		this.mItems = items;
		this.mTextViewResourceId = textViewResourceId;
		this.mRowLayoutResourceId = rowLayoutResourceId;
		this.mImageLoader = VolleySingleton.getInstance(context.getApplicationContext())
				.getImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// xml를 row를 inflate한다
		View row = inflate(convertView);
		TextView tv = (TextView) row.findViewById(mTextViewResourceId);
		final PodcastItem item = mItems.get(position);
		final String url = item.link;
		final String title = item.title;
		tv.setText(title);		
		
        final ImageButton ibInternet = (ImageButton) row.findViewById(R.id.imageButtonInternet);
        // Buttons in a row are made non-focusable so that the row itself still receives list item
        // clicks.
        ibInternet.setFocusable(false);
        // Recycled rows still carry the previous item's tag, icon and listener, so all three are
        // set again on every call.
        final boolean bookmarked = BookmarkDbAdapter.isBookmarked(context, url);
        if (bookmarked) {
        	ibInternet.setTag(1);
        	ibInternet.setImageResource(R.drawable.star_full);
        } else {
        	ibInternet.setTag(0);
        	ibInternet.setImageResource(R.drawable.star_gray);
        }
        ibInternet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tag counts as not bookmarked.
				if (ibInternet.getTag() != null && !ibInternet.getTag().equals(0)) {
					// bookmarked
					ibInternet.setTag(0);
	        		ibInternet.setImageResource(R.drawable.star_gray);
	        		toggleBookmark(false, title, url);
				} else {
					ibInternet.setTag(1);
	        		ibInternet.setImageResource(R.drawable.star_full);
	        		toggleBookmark(true, title, url);
				}
			}
		});
        
        final ImageButton ibMenu = (ImageButton) row.findViewById(R.id.imageButtonMenu);
        ibMenu.setFocusable(false);
        ibMenu.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// hack to display context menu when menubutton is clicked.
	        	ViewGroup vg = (ViewGroup) v.getParent();
	        	// The headline is looked up in the clicked button's own row, so the context menu
	        	// opens for that row's position.
	        	TextView tv = (TextView) vg.findViewById(R.id.textViewHeadline);
	        	tv.showContextMenu();
	        }
        });

		return row;
	}
	
	private View inflate(View convertView) {
		View row;
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(mRowLayoutResourceId, null, true);
		} else {
			row = convertView;
		}
		return row;
	}
	
	// Bookmark
	
	/**
	 * Add or remove a bookmark in the database
	 * @param isSet true to add, false to remove
	 * @param title
	 * @param link
	 */
	protected void toggleBookmark(boolean isSet, String title, String link) {
		// A database adapter is opened on every call; adding stores the title and link, and
		// removing matches by link alone.
		final BookmarkDbAdapter dbAdapter = BookmarkDbAdapter.open(context);
		if (isSet) {
			dbAdapter.create(title, link);
			Toast.makeText(context, "Bookmark added", Toast.LENGTH_LONG).show();
		} else {
			dbAdapter.delete(link);
			Toast.makeText(context, "Bookmark canceled", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Get bookmarks
	 * @return titles only
	 */
	private ArrayList<String> getBookmarks() {
		// Only the title column is collected, and the cursor is closed even if reading fails.
		final BookmarkDbAdapter dbAdapter = BookmarkDbAdapter.open(context);
		ArrayList<String> bookmarks = new ArrayList<String>();
		final Cursor cursor = dbAdapter.fetchAll();
		try {
			while (cursor.moveToNext()) {
				bookmarks.add(cursor.getString(cursor
						.getColumnIndex("title")));
			}
		} finally {
			cursor.close();
		}			
		return bookmarks;
	}
}
