/*
 * Array adapter that shows each DataItem's title in a chosen TextView of a custom row layout and
 * reuses recycled rows. Titles lose a trailing parenthesised suffix. An optional menu button in
 * the row opens the same context menu as a long press on that row.
 */
package com.valbetor.friend.podcastslib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valbetor.friend.podcastslib.data.DataItem;

import java.util.ArrayList;

public class DefaultItemAdapter<T extends DataItem> extends ArrayAdapter<T>
{
	private final Context context;

	private final ArrayList<T> mItems;

	private final int mTextViewResourceId;

	private final int mRowLayoutResourceId;

	public DefaultItemAdapter(
			final Context context,
			final int rowLayoutResourceId,
			final int textViewResourceId,
			final ArrayList<T> items)
	{
		// The text view id is also passed to ArrayAdapter as its resource, but getView is
		// overridden, so rows are always inflated from the row layout instead.
		super(context, textViewResourceId, items);
		this.context = context;
		this.mItems = items;
		mTextViewResourceId = textViewResourceId;
		mRowLayoutResourceId = rowLayoutResourceId;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final View view = inflate(convertView);
		final TextView textViewHeadline = (TextView) view.findViewById(mTextViewResourceId);
		String note = mItems.get(position).getTitle();
		// A null title shows as empty text.
		if (note == null) note = "";

		// strip a trailing " (...)" from the title
		note = note.replaceAll(" \\([^\\)]+\\)$", "");
		textViewHeadline.setText(note);

		final ImageButton imageButtonMenu = (ImageButton) view.findViewById(R.id.imageButtonMenu);
		if (imageButtonMenu != null) {
			// Keeping the button unfocusable lets the list row still receive item clicks.
			imageButtonMenu.setFocusable(false);
			imageButtonMenu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View button)
				{
					// The headline must sit inside the button's parent view. Calling
					// showContextMenu on it lets the ListView build the context menu for that row.
					final ViewGroup parent = (ViewGroup) button.getParent();
					final TextView target = (TextView) parent.findViewById(mTextViewResourceId);
					target.showContextMenu();
				}
			});
		}
		return view;
	}

	private View inflate(final View convertView)
	{
		if (convertView == null) {
			return LayoutInflater.from(context).inflate(mRowLayoutResourceId, null, true);
		}

		return convertView;
	}
}
