/*
 * Runs PrioritizeWifiConnectionService on one intent, on the test thread, and checks which network
 * it picks, what text it sends to the notification and what it changes on the device. setUp starts
 * NotificationService, saves Home (network id 0) and Office (id 1), and registers the collector of
 * notification texts before any run. run idles the main looper so that the local broadcasts reach
 * messages, then returns the last one. update changes one stored network through its own data
 * source, opened and closed around the change. The internet-check tests use a local HTTP server
 * and a socket that never answers.
 */
package org.za.flash.wifiprioritizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.za.flash.wifiprioritizer.middletier.NotificationService;
import org.za.flash.wifiprioritizer.middletier.PrioritizeWifiConnectionService;
import org.za.flash.wifiprioritizer.middletier.WifiPriorityDataSource;
import org.za.flash.wifiprioritizer.middletier.WifiUtils;
import org.za.flash.wifiprioritizer.model.WifiNetwork;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReprioritizeTest {

	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Device.context());
	ServiceController<NotificationService> notificationService;
	List<String> messages;

	@Before
	public void setUp() {
		notificationService = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		Device.save("Home", "Office");
		// The receiver is registered before any run, so messages sees every text a run sends; run
		// throws an index error if a run sends none.
		messages = SettingsActivityTest.notifications();
	}

	@After
	public void tearDown() {
		notificationService.destroy();
	}

	/** Runs the job as Android does and returns the last text it sent to the notification. */
	String run(boolean enableWifi) {
		Intent intent = new Intent(Device.context(), PrioritizeWifiConnectionService.class).putExtra("EnableWifi", enableWifi);
		// handleIntent runs the job synchronously, so its work is done when this returns.
		Robolectric.buildIntentService(PrioritizeWifiConnectionService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return messages.get(messages.size() - 1);
	}

	void update(String ssid, boolean autoSwitch, int disabledTill) {
		WifiPriorityDataSource dataSource = new WifiPriorityDataSource(Device.context());
		dataSource.open(false);
		WifiNetwork network = dataSource.getWifiConfig(ssid);
		network.setAutoSwitch(autoSwitch);
		// The tests give disabledTill in seconds since the epoch, matching how they compute now
		// from currentTimeMillis / 1000.
		network.setDisabledTill(disabledTill);
		dataSource.updateWifiConfig(network);
		dataSource.close();
	}

	@Test
	public void switchesFromWeakNetworkToBetterOneInRange() {
		Device.connect("Office", 1);
		// Both networks are in range at 45%, and the job leaves the connected Office for Home.
		Device.inRange(45, "Home", "Office");
		assertEquals("Home", run(false));
		assertEquals("Home", Device.notification());
		// The pair is the network id and the disable-others flag: Home (id 0) is enabled and the
		// other networks are disabled.
		assertEquals(new Pair<Integer, Boolean>(0, true), Device.wifi().getLastEnabledNetwork());
		assertEquals("Home", preferences.getString("SelectedWifi", null));
	}

	@Test
	public void passesOverCandidatesUnderMinimumWithoutAutoSwitchOrDisabled() {
		Device.connect("Office", 1);
		Device.inRange(45, "Home", "Office");
		// With 45% under a minimum of 50, no network qualifies and the job reports "Sleeping...";
		// setting 45 makes both eligible again.
		preferences.edit().putInt("MinimumSignalPercent", 50).commit();
		assertEquals("Sleeping...", run(false));
		preferences.edit().putInt("MinimumSignalPercent", 45).commit();

		// With auto-switch off, Home is passed over and the connected Office stays.
		update("Home", false, 0);
		assertEquals("Office", run(false));
		// Home is disabled until a minute from now, so it is still skipped even with auto-switch
		// back on.
		update("Home", true, (int) (System.currentTimeMillis() / 1000) + 60);
		assertEquals("Office", run(false));
		// Only the auto-switch change above enabled Home, without connecting to it.
		assertEquals(new Pair<Integer, Boolean>(0, false), Device.wifi().getLastEnabledNetwork());
	}

	@Test
	public void stopsOnWifiOffAirplaneModeStrongSignalOrNoScanResults() {
		Device.wifiManager().setWifiEnabled(false);
		// With WiFi off and EnableWifi false, the job only reports the state.
		assertEquals("Disabled (WiFi Off)", run(false));
		Settings.System.putInt(Device.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		// Airplane mode takes precedence over EnableWifi true: WiFi stays off.
		assertEquals("Disabled (Airplane Mode On)", run(true));
		assertFalse(Device.wifiManager().isWifiEnabled());
		Settings.System.putInt(Device.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		// With airplane mode off, EnableWifi true turns WiFi on and starts a scan, which the
		// Scanning preference records.
		assertEquals("Scanning...", run(true));
		assertTrue(Device.wifiManager().isWifiEnabled());
		assertTrue(preferences.getBoolean("Scanning", false));

		// No scan results have been set yet, so there is nothing to choose.
		assertEquals("No available networks found.", run(false));
		// With LowSignalPercent at 40, Office's 45% does not count as low, so the job keeps Office
		// and enables no network; getLastEnabledNetwork stays null.
		preferences.edit().putString("SelectedWifi", "Office").putInt("LowSignalPercent", 40).commit();
		Device.connect("Office", 1);
		Device.inRange(45, "Home", "Office");
		assertEquals("Office", run(false));
		assertNull(Device.wifi().getLastEnabledNetwork());
	}

	@Test
	public void internetCheckKeepsNetworkOnOkAndOtherwiseDisablesItForAWhile() throws IOException {
		// One-element arrays let the anonymous handler change values that the test reads and
		// writes.
		final int[] status = { 200 };
		final int[] requests = { 0 };
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests[0]++;
				// A response length of -1 means the reply has no body.
				exchange.sendResponseHeaders(status[0], -1);
				exchange.close();
			}
		});
		server.start();
		preferences.edit().putBoolean("CheckInet", true)
				.putString("InetURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
		Device.connect("Home", 0);
		Device.inRange(45, "Home", "Office");
		// Home is enabled without disabling the others, so isNetworkEnabled can show when it is
		// later disabled.
		Device.wifiManager().enableNetwork(0, false);
		try {
			assertEquals("Home", run(false));
			// A 200 answer keeps Home after a single request.
			assertEquals(1, requests[0]);

			status[0] = 503;
			int now = (int) (System.currentTimeMillis() / 1000);
			assertEquals("Office", run(false));
			// With 503, the count goes from 1 to 4: the failing check makes three more requests
			// before the job moves to Office.
			assertEquals(4, requests[0]);
			assertFalse(Device.wifi().isNetworkEnabled(0));
			assertEquals(new Pair<Integer, Boolean>(1, true), Device.wifi().getLastEnabledNetwork());
			WifiPriorityDataSource dataSource = new WifiPriorityDataSource(Device.context());
			dataSource.open(false);
			int disabledTill = dataSource.getWifiConfig("Home").getDisabledTill();
			dataSource.close();
			// 600 seconds is the InetDisableTime default; the extra 10 seconds allow for the time
			// the run itself takes.
			assertTrue(disabledTill >= now + 600 && disabledTill <= now + 610);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void internetCheckGivesUpOnAServerThatNeverAnswers() throws Exception {
		// The socket's backlog accepts the connection; nothing ever reads or answers it.
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Starts true, so only a check that finishes and returns false passes.
		final boolean[] reachable = { true };
		Thread check = new Thread() {
			@Override
			public void run() {
				reachable[0] = WifiUtils.isInternetReachable(Device.context(), "http://127.0.0.1:" + silent.getLocalPort() + "/");
			}
		};
		// A daemon thread cannot keep the JVM alive if the check hangs.
		check.setDaemon(true);
		check.start();
		// The check gets up to ten seconds; if it is still running, the isAlive assertion fails.
		check.join(10000);
		silent.close();
		assertFalse(check.isAlive());
		assertFalse(reachable[0]);
	}
}
