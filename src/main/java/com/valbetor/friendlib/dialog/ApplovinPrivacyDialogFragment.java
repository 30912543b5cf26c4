/*
 * A privacy-policy dialog that sets its own title and, in the shared about layout, shows a single
 * clickable link to a fixed privacy page; the license list and web view are not filled.
 */
package com.valbetor.friendlib.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.larswerkman.licenseview.LicenseView;

public class ApplovinPrivacyDialogFragment extends AbsLicenseDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set here because onCreateDialog has already built the dialog that getDialog
        // returns.
        getDialog().setTitle("Privacy Policy");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onComplete(Context context, TextView tv, LicenseView lv, WebView wv) {
        String link = "https://www.applovin.com/privacy/";
        // The same URL serves as both href and visible text; the LinkMovementMethod set by the
        // base class makes it tappable.
        tv.setText(Html.fromHtml("<p><a href=\"" + link + "\">"+link+"</a></p>"));
    }
}
