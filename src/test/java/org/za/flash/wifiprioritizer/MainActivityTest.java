/*
 * Exercises MainActivity against networks and scan results set up through Device. It covers the
 * list rows, each row's checkbox, drag-and-drop reordering, the services started on create and
 * resume, and the reload on a list-update broadcast. The rows helper idles the main looper first,
 * so adapter changes the activity posts are in place before it reads the children. The checkbox
 * helper shifts the row index by one for the header. The reorder test destroys the activity and
 * opens a new one, because the new open is what writes the order back to the device's system
 * priorities.
 */
package org.za.flash.wifiprioritizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.za.flash.wifiprioritizer.middletier.NotificationService;
import org.za.flash.wifiprioritizer.middletier.PrioritizeWifiConnectionService;
import org.za.flash.wifiprioritizer.middletier.WifiPriorityDataSource;
import org.za.flash.wifiprioritizer.middletier.WifiUtils;
import org.za.flash.wifiprioritizer.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Keeps only children that have a listitem text view, so the header row is skipped and the
	 * result holds one entry per visible network row.
	 */
	static List<String> rows(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView item = (TextView) list.getChildAt(i).findViewById(R.id.listitem);
			if (item != null) rows.add(item.getText().toString());
		}
		return rows;
	}

	static CheckedTextView checkbox(MainActivity activity, int row) {
		// Child 0 is the header.
		return (CheckedTextView) activity.getListView().getChildAt(row + 1).findViewById(R.id.itemCheckbox);
	}

	/** The start of the app: also what the README's start command prints. */
	@Test
	public void listsSavedNetworksInPriorityOrder() {
		// Device.save gives these network ids and system priorities 0, 1 and 2. Only Office is in
		// range, so only its row shows a percent.
		Device.save("Home", "Office", "Cafe");
		Device.inRange(60, "Office");
		// TimedWifiOn set before the activity opens is what makes the started job carry EnableWifi
		// true, as checked below.
		PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putBoolean("TimedWifiOn", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		List<String> rows = rows(activity);
		for (String row : rows) System.out.println(row);
		assertEquals("[1. Home, 2. Office (60%), 3. Cafe]", rows.toString());
		assertTrue(checkbox(activity, 0).isChecked());
		assertEquals(View.GONE, activity.findViewById(R.id.emptyResults).getVisibility());
		ShadowApplication app = shadowOf(activity.getApplication());
		// getNextStartedService takes started services in order, so this checks that
		// NotificationService starts first and the PrioritizeWifiConnectionService job second.
		assertEquals(NotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		Intent job = app.getNextStartedService();
		assertEquals(PrioritizeWifiConnectionService.class.getName(), job.getComponent().getClassName());
		assertTrue(job.getBooleanExtra("EnableWifi", false));

		// A pause and resume starts the job once more and starts nothing else, which the null
		// check after it confirms.
		controller.pause().resume();
		assertEquals(PrioritizeWifiConnectionService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(null, app.getNextStartedService());
	}

	@Test
	public void showsEmptyViewWithoutSavedNetworks() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyResults).getVisibility());
	}

	@Test
	public void dropReordersAndNextOpenSetsSystemPriorities() {
		// System priorities as devices give them, not 0, 1, 2...
		Device.save("Lab", "Garage", "Attic", "Porch");
		// Overwrites the priorities with 50, 57, 64 and 71 for ids 0 to 3, so the test does not
		// depend on them equalling the ids.
		for (int networkId = 0; networkId < 4; networkId++) {
			WifiConfiguration config = Device.saved(networkId);
			config.priority = 50 + 7 * networkId;
			Device.wifiManager().updateNetwork(config);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		DragSortListView list = controller.get().getDragListView();
		assertTrue(list.isDragEnabled());

		// Lab stays above the moved range.
		((DragSortListView.DropListener) list.getInputAdapter()).drop(3, 1);
		// drop(3, 1) moves Porch from index 3 to index 1; Garage and Attic each shift down one
		// place and Lab keeps index 0.
		assertEquals("[1. Lab, 2. Porch, 3. Garage, 4. Attic]", rows(controller.get()).toString());

		// Closing this activity and opening a new one writes the shown order to the device: 10000
		// for the top row and one less for each row below. That gives Lab (id 0) 10000, Porch (id
		// 3) 9999, Garage (id 1) 9998 and Attic (id 2) 9997.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(10000, Device.saved(0).priority);
		assertEquals(9999, Device.saved(3).priority);
		assertEquals(9998, Device.saved(1).priority);
		assertEquals(9997, Device.saved(2).priority);
	}

	@Test
	public void checkboxClickTogglesAutoSwitchAndDeviceNetwork() {
		Device.save("Home", "Office");
		// Home starts enabled on the device, so the first click is the one that turns it off.
		Device.wifiManager().enableNetwork(0, false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		checkbox(activity, 0).performClick();
		// Called only for its looper idle, so the redrawn checkbox state is what gets read.
		rows(activity);
		assertFalse(checkbox(activity, 0).isChecked());
		assertTrue(checkbox(activity, 1).isChecked());
		// Unchecking a row also disables that network on the device, and checking it again
		// re-enables it.
		assertFalse(Device.wifi().isNetworkEnabled(0));

		checkbox(activity, 0).performClick();
		rows(activity);
		assertTrue(checkbox(activity, 0).isChecked());
		assertTrue(Device.wifi().isNetworkEnabled(0));
	}

	@Test
	public void listUpdateBroadcastShowsNewOrder() {
		Device.save("Home", "Office");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WifiPriorityDataSource dataSource = new WifiPriorityDataSource(Device.context());
		dataSource.open(false);
		WifiNetwork office = dataSource.getWifiConfig("Office");
		// Stored priorities start at 0 for Home and 1 for Office. Setting Office to -1 puts it
		// first, because the list shows lower stored values first.
		office.setPriority(-1);
		dataSource.updateWifiConfig(office);
		dataSource.close();

		// The change went through a separate data source while the activity was open; this test
		// relies on the broadcast to make the activity show the new order.
		WifiUtils.broadcastListUpdate(Device.context());
		assertEquals("[1. Office, 2. Home]", rows(activity).toString());
	}
}
