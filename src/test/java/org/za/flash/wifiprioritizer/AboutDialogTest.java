/*
 * Drives the About dialog of MainActivity under Robolectric. Each test opens it through the menu
 * item, clicks one of its three buttons and checks what follows. The click helper idles the main
 * looper after the click, so dialogs and activity starts posted by a button handler are visible to
 * the assertions. The send-log test cannot assert at once, because the mail chooser appears only
 * after asynchronous work. It polls instead, sleeping and idling the main looper up to 100 times,
 * about ten seconds, before it gives up.
 */
package org.za.flash.wifiprioritizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own freshly set-up
	 * activity.
	 */
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Returns whichever AlertDialog Robolectric saw last, which is the About dialog only if the
	 * menu click showed one.
	 */
	AlertDialog openAbout() {
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without this idle, work the button handler posts to the main thread would not have run
		// when the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsVersionAndLinksAndClosesOnOk() {
		AlertDialog dialog = openAbout();
		assertEquals("WiFi Prioritizer", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.aboutRow1)).getText().toString());
		// Rows 3 and 4 must each carry exactly one URL span, so each is one clickable link.
		for (int row : new int[] { R.id.aboutRow3, R.id.aboutRow4 }) {
			Spanned text = (Spanned) ((TextView) dialog.findViewById(row)).getText();
			assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
		}
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void wifiInfoSaysWhenTheScreenIsMissing() {
		// With checkActivities on, starting an intent that no activity resolves fails, so the
		// neutral button's target is missing and the app shows its "Activity not found" dialog
		// instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		click(openAbout(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Activity not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void sendLogMailsTheAppsLogLines() throws Exception {
		// The first line goes through the app's logger, and the second uses another tag, so the
		// attachment should hold the first and not the second.
		Logger.log(activity, LogLevel.Info, "Test", "line for the log");
		Log.i("OtherApp", "not for the log");
		click(openAbout(), AlertDialog.BUTTON_NEGATIVE);

		ShadowActivity.IntentForResult chooser = null;
		// Rounds of 100 ms, at most 100 of them; if the chooser never appears, chooser stays null
		// and the assertion below fails with a NullPointerException.
		for (int wait = 0; chooser == null && wait < 100; wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			chooser = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertEquals(12629, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("[support@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("WiFi Prioritizer log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Application version: 1.0"));
		// The attachment is read back from the path of the stream URI the mail intent carries.
		File attachment = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String log = new String(Files.readAllBytes(attachment.toPath()), "UTF-8");
		assertTrue(log.contains("Test - line for the log"));
		// Every line must carry the app's WiFiPrioritizer tag, which proves the OtherApp line was
		// filtered out and not merely outnumbered.
		for (String line : log.split("\n")) assertTrue(line, line.contains("WiFiPrioritizer"));
	}
}
