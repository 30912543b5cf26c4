/*
 * Each privacy dialog is shown in a new Robolectric activity and the trimmed text of its
 * tv_license view is compared with the expected link. The last check changes the resource
 * qualifiers first, so the order of the checks matters.
 */
package com.valbetor.friendlib.dialog;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.valbetor.friendlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the AppLovin and nend privacy dialogs show their policy link (nend's by language). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {
	private static String linkShown(DialogFragment fg) {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		fg.show(activity.getSupportFragmentManager(), "fg_privacy");
		// Idling the main looper runs the pending show transaction, so getDialog is not null on
		// the next line.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) fg.getDialog().findViewById(R.id.tv_license)).getText().toString().trim();
	}

	@Test
	public void privacyLinks() {
		assertEquals("https://www.applovin.com/privacy/", linkShown(new ApplovinPrivacyDialogFragment()));
		assertEquals("https://www.fancs.com/en/privacy", linkShown(new NendPrivacyDialogFragment()));
		// Activities created after this use the ja qualifier, which is why linkShown builds a new
		// activity on every call.
		RuntimeEnvironment.setQualifiers("ja");
		assertEquals("https://www.nend.net/privacy/sdkpolicy", linkShown(new NendPrivacyDialogFragment()));
	}
}
