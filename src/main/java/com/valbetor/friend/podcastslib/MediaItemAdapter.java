/*
 * Renders each MediaItem row: it shows the video or audio icon, colors the headline at one
 * highlighted position, and writes the title followed by a smaller gray description. The highlight
 * position is set from outside through setPosHighlight and takes effect only when getView next
 * runs for a row.
 */
package com.valbetor.friend.podcastslib;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbetor.friend.podcastslib.data.MediaItem;

import java.util.ArrayList;

public class MediaItemAdapter extends DefaultItemAdapter<MediaItem> {

    /**
     * -1 highlights nothing, since list positions start at 0.
     */
    private int mPosHighlight = -1;
    private ColorStateList mColorDefault;
    private ColorStateList mColorPlaying;

	public MediaItemAdapter(Activity activity, ArrayList<MediaItem> items) {
		super(activity, R.layout.media_item, R.id.textViewHeadline, items);

        mColorDefault = activity.getResources().getColorStateList(R.color.fg_text);
        mColorPlaying = activity.getResources().getColorStateList(R.color.fg_text_playing);
	}

    public void setPosHighlight(int pos) {
        mPosHighlight = pos;
    }

    public int getPosHighlight() {
        return mPosHighlight;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View holder = super.getView(position, convertView, parent);

		ImageView imageViewVideo = (ImageView)holder.findViewById(R.id.imageViewVideo);
		ImageView imageViewAudio = (ImageView)holder.findViewById(R.id.imageViewAudio);

		MediaItem mediaItem = super.getItem(position);
		boolean isVideo = mediaItem.isVideo();
		
		// Both icons are set on every call because a recycled row view keeps the state of the item
		// it showed before.
		if (isVideo) {
			imageViewVideo.setVisibility(View.VISIBLE);
			imageViewAudio.setVisibility(View.INVISIBLE);
		} else {
			imageViewVideo.setVisibility(View.INVISIBLE);
			imageViewAudio.setVisibility(View.VISIBLE);
		}


        TextView textView = (TextView)holder.findViewById(R.id.textViewHeadline);
        // The color is set in both branches for the same reason, so a recycled row never keeps the
        // playing color.
        if (position == mPosHighlight) {
            textView.setTextColor(mColorPlaying);
        } else {
            textView.setTextColor(mColorDefault);
        }


        // Set '<title> <description>'
        String title = mediaItem.getTitle();
        String description;
        // Split on TT_SEPARATOR; a title with nothing after the separator gives an empty
        // description.
        if (title.contains(DownloadDbAdapter.TT_SEPARATOR))
        {
            // Limit -1 keeps the empty trailing part, so parts[1] always exists here, and anything
            // after a second separator is left out. The separator has no regex metacharacters, so
            // split treats it literally.
            String[] parts = title.split(DownloadDbAdapter.TT_SEPARATOR, -1);
            title = parts[0];
            description = parts[1];
        } else {
            description = mediaItem.getDetail();
            // Capped at 100 characters; shorter text is kept whole.
            description = description.substring(0, Math.min(description.length(), 100));
        }

        textView.setText(title + " " + description, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) textView.getText();
        int spanEnd = spannable.length();
        // The span starts at the space after the title; e.g. 'Ep 1' and 'intro' give 'Ep 1 intro',
        // and characters 4 to 10 are drawn at 0.8 size in light gray.
        int spanStart = title.length();
        spannable.setSpan(new RelativeSizeSpan(0.8f), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY),  spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return holder;
	}
	
}
