/*
 * A privacy-policy dialog that sets its own title and shows one clickable link, picked by the
 * device language, in the shared about layout.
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

public class NendPrivacyDialogFragment extends AbsLicenseDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Privacy Policy");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onComplete(Context context, TextView tv, LicenseView lv, WebView wv) {
        String link;
        // Only a language code of exactly "ja" selects the first page; a ja-JP locale also
        // qualifies, because getLanguage drops the region. Every other language gets the second
        // page.
        if (getResources().getConfiguration().locale.getLanguage().equals("ja"))
            link = "https://www.nend.net/privacy/sdkpolicy";
        else
            link = "https://www.fancs.com/en/privacy";

        tv.setText(Html.fromHtml("<p><a href=\"" + link + "\">"+link+"</a></p>"));
    }
}
