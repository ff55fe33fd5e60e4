/*
 * Covers SettingsActivity's preferences and the alarm they control, the minimum-signal dialog, and
 * PermissionsActivity. Its static helpers are also used by other test classes. received registers
 * a LocalBroadcastManager receiver that appends each Message extra to a list the caller keeps
 * reading, and alarms gives Robolectric's view of the AlarmManager. openSignalDialog clicks the
 * MinimumSignalPercent row and returns the newest dialog. Local broadcasts are delivered through
 * the main looper, so tests idle it before they read collected messages.
 */
package org.za.flash.wifiprioritizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.za.flash.wifiprioritizer.middletier.SignalStrengthPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Device.context());

	static List<String> notifications() {
		// The action of the broadcasts that carry notification texts.
		return received("org.za.flash.wifiprioritizer.UpdateNotification");
	}

	/** Collects the "Message" extra of each local broadcast with the given action. */
	static List<String> received(String action) {
		// The list is returned empty and fills later, one entry per delivered broadcast; the same
		// list keeps growing for as long as the receiver stays registered.
		final List<String> messages = new ArrayList<String>();
		LocalBroadcastManager.getInstance(Device.context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getStringExtra("Message"));
			}
		}, new IntentFilter(action));
		return messages;
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Device.context().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void menuOpensSettingsWithEveryPreferenceItsTypeAndDefault() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		// Setting up the settings screen stores every default in shared preferences. The TreeMap
		// sorts the keys, so the expected text below is in alphabetical order.
		Robolectric.buildActivity(SettingsActivity.class, settings).setup();

		StringBuilder stored = new StringBuilder();
		for (Object entry : new TreeMap<String, Object>(preferences.getAll()).entrySet()) {
			// Each line reads key=value followed by the value's class name, so the check also
			// fixes the stored type of each value.
			stored.append(entry).append(' ').append(((java.util.Map.Entry<?, ?>) entry).getValue().getClass().getSimpleName()).append('\n');
		}
		// Types matter here: for example UpdateInterval and InetDisableTime are stored as Strings,
		// while the two signal percents are Integers.
		assertEquals("CheckInet=false Boolean\nInetDisableTime=600 String\nInetURL=http://www.google.com/ String\n"
				+ "LogLevel=Debugging String\nLowSignalPercent=100 Integer\nMinimumSignalPercent=30 Integer\n"
				+ "Notification=true Boolean\nSystemPriorityUpdate=true Boolean\nTimedRefresh=true Boolean\n"
				+ "TimedWifiOn=false Boolean\nToast=false Boolean\nUpdateInterval=60000 String\n", stored.toString());
	}

	@Test
	public void intervalReschedulesAlarmAndTimedRefreshOffCancelsIt() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		List<String> messages = notifications();

		((EditTextPreference) activity.findPreference("UpdateInterval")).setText("120000");
		// Setting the interval replaces the alarm: exactly one stays scheduled, with the new
		// 120000 ms interval and an intent carrying the Reprioritize action.
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(120000, alarm.interval);
		assertEquals("org.za.flash.wifiprioritizer.Reprioritize", shadowOf(alarm.operation).getSavedIntent().getAction());

		((CheckBoxPreference) activity.findPreference("TimedRefresh")).setChecked(false);
		// Unchecking TimedRefresh cancels the alarm, and once the looper runs, the notification
		// receives "Scheduled Job Disabled".
		assertEquals(0, alarms().getScheduledAlarms().size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Scheduled Job Disabled]", messages.toString());
	}

	@Test
	public void upGoesBackToMainScreen() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The home menu item is the Up action: it starts MainActivity and finishes the settings
		// screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	static AlertDialog openSignalDialog(SettingsActivity activity) {
		ListView list = activity.getListView();
		// Uses the preference's order as the row position, and builds that row's view from the
		// adapter so there is a view to pass to the click.
		int position = activity.findPreference("MinimumSignalPercent").getOrder();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void signalDialogSnapsToFivePercentAndOnlyOkStoresIt() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		AlertDialog dialog = openSignalDialog(activity);
		SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.preference_minsignalSeekbar);
		TextView text = (TextView) dialog.findViewById(R.id.preference_minsignalText);
		// Both the seek bar and its text start at the stored default of 30.
		assertEquals(30, seekBar.getProgress());
		assertEquals("30%", text.getText().toString());

		// A raw progress of 37 snaps to 35 in the shown text.
		seekBar.setProgress(37);
		assertEquals("35%", text.getText().toString());
		// Cancel leaves the stored value at 30.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, preferences.getInt("MinimumSignalPercent", 0));

		dialog = openSignalDialog(activity);
		((SeekBar) dialog.findViewById(R.id.preference_minsignalSeekbar)).setProgress(37);
		// OK stores the snapped value, 35, not the raw 37.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(35, preferences.getInt("MinimumSignalPercent", 0));
	}

	@Test
	public void nonPersistentSignalValueSurvivesRecreation() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SignalStrengthPreference preference = (SignalStrengthPreference) activity.findPreference("MinimumSignalPercent");
		// Non-persistent, the chosen value lives only in the preference and its saved state, so
		// shared preferences keep 30, as the last assertion checks.
		preference.setPersistent(false);
		AlertDialog dialog = openSignalDialog(activity);
		((SeekBar) dialog.findViewById(R.id.preference_minsignalSeekbar)).setProgress(45);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Bundle closed = new Bundle();
		// This state is saved after OK has closed the dialog with 45.
		preference.saveHierarchyState(closed);
		SignalStrengthPreference neverOpened = (SignalStrengthPreference) Robolectric.buildActivity(SettingsActivity.class)
				.setup().get().findPreference("MinimumSignalPercent");
		neverOpened.setPersistent(false);
		// Restoring a closed-dialog state into a preference that never opened its dialog must not
		// throw.
		neverOpened.restoreHierarchyState(closed);
		// Reopening the dialog means the state saved next includes an open dialog.
		openSignalDialog(activity);
		Bundle state = new Bundle();
		preference.saveHierarchyState(state);

		// The state makes a round trip through a Parcel, as on a real recreation. The class loader
		// is needed to read back the preference's own saved-state class.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(SignalStrengthPreference.class.getClassLoader());
		SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SignalStrengthPreference again = (SignalStrengthPreference) recreated.findPreference("MinimumSignalPercent");
		again.setPersistent(false);
		// Restoring reopens the dialog, and its seek bar shows 45 while shared preferences still
		// hold the default 30.
		again.restoreHierarchyState(restored);
		SeekBar seekBar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.preference_minsignalSeekbar);
		assertEquals(45, seekBar.getProgress());
		assertEquals(30, preferences.getInt("MinimumSignalPercent", 0));
	}

	@Test
	public void permissionsScreenReturnsTheChoiceAndCloses() {
		// The test clicks child 1 and expects RESULT_OK, then child 2 and expects RESULT_CANCELED;
		// both close the screen.
		for (int choice : new int[] { 1, 2 }) {
			Activity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
			ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			layout.getChildAt(choice).performClick();
			assertEquals(choice == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
			assertTrue(activity.isFinishing());
		}
	}
}
