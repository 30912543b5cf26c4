/*
 * Base for dialog fragments that show an about-style view holding a text view, a license list and
 * a web view. createDialog inflates the shared layout and hands its three views to the subclass's
 * onComplete to fill. It then makes the text's links clickable and wraps the view in the generic
 * about dialog. setLicenses and loadInfo are helpers that onComplete implementations can call;
 * loadInfo fetches HTML off the main thread and touches the WebView only back on the UI thread.
 */
package com.valbetor.friendlib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.larswerkman.licenseview.LicenseView;
import com.valbetor.friendlib.DefaultFragmentActivity;
import com.valbetor.friendlib.R;
import com.valbetor.friendlib.http.OkUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public abstract class AbsLicenseDialogFragment extends DefaultDialogFragment {
    @Override
    protected Dialog createDialog(Context context) {
        View v = View.inflate(context, R.layout.flib_about, null);
        TextView tv = (TextView)v.findViewById(R.id.tv_license);
        LicenseView lv = (LicenseView)v.findViewById(R.id.licenseview);
        WebView wv = (WebView)v.findViewById(R.id.wv_info);
        onComplete(context, tv, lv, wv);

        // make links in the text clickable
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return DefaultFragmentActivity.createGenericAboutDialog(context, v);
    }

    public abstract void onComplete(Context context, TextView tv, LicenseView lv, WebView wv);

    /**
     * Missing-resource, parse and read failures are all swallowed, so the caller gets no error
     * signal.
     */
    public static void setLicenses(LicenseView lv, int ID_XML) {
        try {
            lv.setLicenses(ID_XML);
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
        }
    }

    /**
     * The context must be an Activity, because the result is posted with runOnUiThread. When the
     * lookup yields null, the WebView is left untouched and stays in whatever visibility it had.
     */
    public static void loadInfo(final Context context, final WebView wv, final String urlApi, final String keyJson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = OkUtils.getJsonValueOf(urlApi, keyJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                Log.d("@@@", "body: "+body);

                if (body != null) {
                    final String _b = body;

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wv.loadDataWithBaseURL(null, _b, "text/html", "UTF-8", null);
                            wv.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }
}
