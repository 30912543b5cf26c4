// Stand-in for com.larswerkman.licenseview.LicenseView: a text view listing the licences an XML resource names (not served by any registry)
package com.larswerkman.licenseview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Shows one line per &lt;license name="..." license="..."/&gt; element of an XML resource,
 * e.g. "Jsoup - MIT License".
 */
public class LicenseView extends TextView {

    public LicenseView(Context context) {
        super(context);
    }

    public LicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLicenses(int xmlRes) throws Resources.NotFoundException, XmlPullParserException, IOException {
        final XmlResourceParser parser = getResources().getXml(xmlRes);
        final StringBuilder text = new StringBuilder();
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "license".equals(parser.getName())) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(parser.getAttributeValue(null, "name"))
                            .append(" - ").append(parser.getAttributeValue(null, "license"));
                }
            }
        } finally {
            parser.close();
        }
        setText(text);
    }
}
