/*
 * Checks two helpers in Utils against Robolectric's ConnectivityManager and NotificationManager.
 * isNetworkAvailable follows the active network info. getNotificationCompatBuilder registers a
 * channel with the given id and name, and returns a builder whose notifications carry that channel
 * id.
 */
package com.valbetor.friendlib;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the network check and the notification builder with its channel. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void networkAvailableOnlyWhenConnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network counts as available; disconnected info and no active network
		// at all both count as unavailable.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utils.isNetworkAvailable(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Utils.isNetworkAvailable(app));
		// A null active network info must give false rather than throw.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Utils.isNetworkAvailable(app));
	}

	@Test
	public void builderCreatesChannelWithImportance() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The boolean picks the channel importance, true for IMPORTANCE_HIGH and false for
		// IMPORTANCE_LOW, as the channel lookups below confirm; the test creates the channels only
		// through these builder calls.
		assertEquals("hi", Utils.getNotificationCompatBuilder(app, "hi", "High", true).build().getChannelId());
		assertEquals("lo", Utils.getNotificationCompatBuilder(app, "lo", "Low", false).build().getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("hi").getImportance());
		assertEquals("High", nm.getNotificationChannel("hi").getName().toString());
		assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("lo").getImportance());
	}
}
