/*
 * Shows the saved Wi-Fi configurations in a drag-sortable list backed by a cursor adapter, and
 * drives the app's services from the activity lifecycle. onCreate sets up the list, its header and
 * the drag controller, then loads the configs. On a fresh start only, it also starts the
 * notification service. Each onResume reloads the adapter, starts the prioritizing service and
 * listens for the local priorities-updated broadcast; onPause stops listening and releases the
 * adapter's data source. The options menu opens settings or an about dialog, whose buttons lead to
 * the dismiss, Wi-Fi info and send-log listeners.
 */
package org.za.flash.wifiprioritizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortController;

import org.za.flash.wifiprioritizer.middletier.LogLevel;
import org.za.flash.wifiprioritizer.middletier.Logger;
import org.za.flash.wifiprioritizer.middletier.NotificationService;
import org.za.flash.wifiprioritizer.middletier.PrioritizeWifiConnectionService;
import org.za.flash.wifiprioritizer.middletier.WifiConfigCursorAdapter;

public class MainActivity extends ListActivity
	{

	private WifiConfigCursorAdapter adapter;
	/**
	 * This field is package-visible so the dialog listeners can log under the same tag.
	 */
	final String logTag = "MainActivity";
	// Reloads the list when a job or a signal change broadcasts new priorities.
	private final BroadcastReceiver listUpdateReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			// Queries all configs again through the adapter's own data source and swaps in the new
			// cursor, so the list redraws without a new adapter.
			adapter.changeCursor(adapter.getDataSource().getAllWifiConfigsCursor());
			}
		};

	private void loadConfigs()
		{
		try
			{
			Logger.log(getApplicationContext(), LogLevel.Debugging, logTag, "Reading all configs..");
			// Columns and views pair up by position: ssid goes to listitem and autoswitch goes to
			// itemCheckbox.
			final String[] from =
					{ "ssid", "autoswitch" };
			final int[] to =
					{ R.id.listitem, R.id.itemCheckbox };
			// The adapter starts with a null cursor and is replaced each time this method runs.
			adapter =
					new WifiConfigCursorAdapter(this, R.layout.list_item_checked,
							null, from, to, 0);
			setListAdapter(adapter);
			Logger.log(getApplicationContext(), LogLevel.Info, logTag,
					"Read " + getListAdapter().getCount() + " configs.");
			}
		catch (SQLiteDiskIOException e)
			{
			// Failures are only logged, so the activity keeps running with the previous adapter,
			// or with none.
			Logger.log(getApplicationContext(), LogLevel.Error, logTag,
					"Unable to open the mWifiPriorityDataSource. " + e);
			}
		catch (Exception e)
			{
			Logger.log(getApplicationContext(), LogLevel.Error, logTag,
					"Unable to update list. " + e);
			}
		}

	private void startWifiService()
		{
		SharedPreferences settings =
				PreferenceManager.getDefaultSharedPreferences(this);
		// TimedWifiOn defaults to false when unset. FromScan false marks this as a start that did
		// not come from a scan.
		Boolean enableWifi = settings.getBoolean("TimedWifiOn", false);
		Logger.log(getApplicationContext(), LogLevel.Debugging, logTag,
				"Starting service manually.");
		Intent i = new Intent(this, PrioritizeWifiConnectionService.class);
		i.putExtra("FromScan", false);
		i.putExtra("EnableWifi", enableWifi);
		startService(i);
		}

	public DragSortListView getDragListView()
		{
		// The cast relies on the list in activity_main being a DragSortListView. The getListView
		// override sends every caller here.
		return (DragSortListView) super.getListView();
		}

	@Override
	public ListView getListView()
		{
		return getDragListView();
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		DragSortListView listView = getDragListView();
		// The empty view appears while the adapter has no rows.
		listView.setEmptyView(findViewById(R.id.emptyResults));

		ViewGroup header =
				(ViewGroup) getLayoutInflater().inflate(R.layout.list_header,
						listView, false);
		// The header cannot be selected. It is added before loadConfigs sets the adapter, because
		// older Android versions need header views to be added before the adapter is set.
		listView.addHeaderView(header, null, false);

		// init. drag-sort float view manager
		DragSortController dragSortController = new DragSortController(listView);
		dragSortController.setBackgroundColor(Color.LTGRAY);
		listView.setFloatViewManager(dragSortController);

		loadConfigs();

		// savedInstanceState is null only on a fresh creation, so recreating the activity, such as
		// on rotation, does not start the notification service again.
		if (savedInstanceState == null)
			{
			final Intent notificationService =
					new Intent(getApplicationContext(), NotificationService.class);
			Logger.log(getApplicationContext(), LogLevel.Debugging, logTag,
					"Starting notification service.");
			startService(notificationService);
			}

		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
		}

	@Override
	protected void onDestroy()
		{
		adapter.releaseDataSource();
		super.onDestroy();
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;
		switch (item.getItemId())
			{
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				handled = true;
				break;
			case R.id.menu_about:
				final AlertDialog.Builder aboutBuilder =
						new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();
				View abt = inflater.inflate(R.layout.dialog_about, null);
				// A blank PackageInfo lets the catch block set versionName even when the lookup
				// fails. If the package manager or the name is null, versionName stays unset.
				PackageInfo pi = new PackageInfo();
				try
					{
					PackageManager pckgManager = getPackageManager();
					if (pckgManager != null)
						{
						String packageName = getPackageName();
						if (packageName != null)
							{
							pi = pckgManager.getPackageInfo(
									packageName, 0);
							}
						}
					}
				catch (Exception e)
					{
					// Any failure during the lookup shows "Unknown" as the version.
					pi.versionName = "Unknown";
					}
				String version = pi.versionName;
				// The same version string goes into the send-log report.
				aboutBuilder.
								setView(abt).
								setPositiveButton(R.string.ok, new DismissClickListener(this)).
								setNeutralButton("WiFi Info", new WifiInfoClickListener(this)).
								setNegativeButton(R.string.sendlog,
										new SendLogClickListener(this, version));
				aboutBuilder.setTitle(getTitle());
				aboutBuilder.setIcon(R.drawable.ic_launcher);
				aboutBuilder.setInverseBackgroundForced(true);
				if (abt != null)
					{
					TextView aboutRow1 = (TextView) abt.findViewById(R.id.aboutRow1);
					TextView aboutRow3 = (TextView) abt.findViewById(R.id.aboutRow3);
					TextView aboutRow4 = (TextView) abt.findViewById(R.id.aboutRow4);
					aboutRow4.setText(R.string.aboutRow4);
					// LinkMovementMethod makes the links in rows 3 and 4 clickable.
					aboutRow4.setMovementMethod(LinkMovementMethod.getInstance());
					aboutRow3.setText(R.string.aboutRow3);
					aboutRow3.setMovementMethod(LinkMovementMethod.getInstance());
					aboutRow1.setText("Version " + version);
					}
				aboutBuilder.create().show();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			}
		return handled;
		}

	@Override
	protected void onPause()
		{
		// The receiver is unregistered before the data source is released, so a later broadcast
		// cannot query a released source.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(listUpdateReceiver);
		adapter.releaseDataSource();
		super.onPause();
		}

	@Override
	protected void onResume()
		{
		Logger.log(getApplicationContext(), LogLevel.Debugging, logTag,
				"onResume called");
		// The data source was released in onPause, so the list is rebuilt here with a new adapter.
		loadConfigs();
		startWifiService();
		// The action string must match the one used by whatever sends the update broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(listUpdateReceiver,
				new IntentFilter("org.za.flash.wifiprioritizer.WifiPrioritiesUpdated"));
		super.onResume();
		}

	}
