/*
 * Fills the license dialog when the base class calls onComplete: the text view gets the about text
 * from DefaultFragmentActivity.createAboutText, and loadInfo gets the web view, a notice page
 * address and the key "notice".
 */
package com.valbetor.friend.podcastslib.dialog;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import com.larswerkman.licenseview.LicenseView;
import com.valbetor.friendlib.DefaultFragmentActivity;
import com.valbetor.friendlib.dialog.AbsLicenseDialogFragment;

public class NoticeDialogFragment extends AbsLicenseDialogFragment {

	@Override
	public void onComplete(Context context, TextView tv, LicenseView lv, WebView wv) {
		tv.setText(
				DefaultFragmentActivity.createAboutText(context, "2020", "Examplesoft", "support@examplesoft.example")
				);
		
		loadInfo(context, wv, "http://examplesoft.example/notice/podcastslib/", "notice");
	}
}
