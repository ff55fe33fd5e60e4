/*
 * Shows the stored WiFi networks as a drag-sortable list of checked rows and, after a drop, writes
 * the new order to WifiPriorityDataSource as priorities. Each row shows its position, its SSID
 * and, when one can be found, the current or scanned signal. Its checkbox mirrors the autoswitch
 * column and carries a WifiNetwork built from the row for ToggleClickListener. getDataSource opens
 * the data source lazily, and it stays open until releaseDataSource is called; each reorder that
 * writes changes swaps in a fresh cursor from it.
 */
package org.za.flash.wifiprioritizer.middletier;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.List;

import org.za.flash.wifiprioritizer.R;
import org.za.flash.wifiprioritizer.model.WifiNetwork;

public class WifiConfigCursorAdapter extends SimpleDragSortCursorAdapter {
    private WifiPriorityDataSource dataSource;
    private final Context context;
    private final String logTag;

    public WifiConfigCursorAdapter(Context context, int layout, Cursor c,
                                   String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.logTag = "WifiConfigCursorAdapter";
        // When the caller passes no cursor, the adapter loads all stored networks itself, which
        // opens the data source.
        if (c == null) changeCursor(getDataSource().getAllWifiConfigsCursor());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the row layout with the adapter's own context rather than the one passed in,
        // and returns null when no inflater service is available.
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            return inflater.inflate(R.layout.list_item_checked, parent, false);
        }
        return null;
    }

    @Override
    public void drop(int oldPosition, int newPosition) {
        super.drop(oldPosition, newPosition);

        // Every entry whose stored priority differs from its list index gets its index as
        // priority, so all rows of the new order hold 0, 1, 2... and the reload keeps that order.
        if (oldPosition != newPosition) {
            // getCursorPositions gives, for each row in its on-screen order, the cursor position
            // it came from. After the third of three rows is dragged to the top, it reads [2, 0,
            // 1].
            List<Integer> cursorPositions = getCursorPositions();
            boolean updated = false;
            if (cursorPositions != null) {
                for (Integer index = 0; index < cursorPositions.size(); index++) {
                    Integer cursorPosition = cursorPositions.get(index);
                    getCursor().moveToPosition(cursorPosition);
                    // Column 2 holds the priority. In the example, rows C, A and B get 0, 1 and 2,
                    // so all three are rewritten; a row that already matches its index is left
                    // alone.
                    if (getCursor().getInt(2) != index) {
                        Logger.log(context, LogLevel.Debugging, logTag, "drop - oldPosition: " +
                                cursorPosition.toString() + " newPosition: " + index.toString());
                        // Columns 0 to 6 are passed in the order the WifiNetwork constructor takes
                        // them, and only the priority is changed before saving.
                        WifiNetwork wifiNetwork = new WifiNetwork(getCursor().getInt(0),
                                getCursor().getString(1),
                                getCursor().getInt(2),
                                getCursor().getInt(3),
                                getCursor().getInt(4),
                                getCursor().getInt(5),
                                getCursor().getInt(6), context);

                        Logger.log(context, LogLevel.Debugging, logTag, "drop - Moving " +
                                wifiNetwork.toString());
                        wifiNetwork.setPriority(index);
                        getDataSource().updateWifiConfig(wifiNetwork);
                        Logger.log(context, LogLevel.Debugging, logTag, "drop - Moved " +
                                wifiNetwork.toString());
                        updated = true;
                    }
                }
            }
            if (updated) {
                // The reload shows the priorities as stored in the database. When nothing was
                // written, the order from the drag alone is kept.
                changeCursor(getDataSource().getAllWifiConfigsCursor());
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView newTextView = (TextView) view.findViewById(R.id.listitem);
        CheckedTextView newCheckedTextView = (CheckedTextView) view.findViewById(R.id.itemCheckbox);

        int signalPercentage = 0;
        // Scan results and connection info are fetched again for each row that is bound.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        WifiInfo currentConnection = wifiManager.getConnectionInfo();
        String currentSsid = "";

        // The connection's signal becomes the default percentage, and only the row for the
        // connected SSID keeps it.
        if (currentConnection != null && wifiManager.isWifiEnabled() && (currentConnection.getNetworkId() != -1)) {
            currentSsid = currentConnection.getSSID();
            signalPercentage = WifiManager.calculateSignalLevel(currentConnection.getRssi(), 20) * 5;
            if (signalPercentage>100) signalPercentage = 100;
        }

        if (cursor != null) {
            String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
            // Other networks show their scanned signal, or none if not in range
            if ((ssid == null) || (!ssid.equals(currentSsid))) {
                signalPercentage = 0;
                // The first scan result whose trimmed SSID equals the row's supplies the level; 0
                // means none was found.
                if ((ssid != null) && (scanResults != null)) {
                    for (ScanResult scanned : scanResults) {
                        if (ssid.equals(scanned.SSID.trim())) {
                            signalPercentage = WifiManager.calculateSignalLevel(scanned.level, 20) * 5;
                            if (signalPercentage>100) signalPercentage = 100;
                            break;
                        }
                    }
                }
            }
            // Numbering is the cursor position plus one, as in "1. Home (60%)". A 0% signal, which
            // includes a network out of range, shows no percentage.
            String displaySsid = (cursor.getPosition() + 1) + ". " + ssid;
            if (signalPercentage > 0) displaySsid += " (" + signalPercentage + "%)";
            if (newTextView != null) newTextView.setText(displaySsid);
            if (newCheckedTextView != null) {
                // Any non-zero autoswitch value shows as checked.
                Boolean checkedviaDb = cursor.getInt(cursor.getColumnIndex("autoswitch")) != 0;
                newCheckedTextView.setChecked(checkedviaDb);
            }
        }
    }

    public WifiPriorityDataSource getDataSource() {
        if (dataSource == null) {
            dataSource = new WifiPriorityDataSource(context);
            dataSource.open(true);
        }
        return dataSource;
    }

    public void releaseDataSource() {
        // After release, the next getDataSource call opens a new instance.
        if (dataSource != null) dataSource.close();
        dataSource = null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView moves the adapter's cursor to this row, which is why the getCursor() calls
        // below read this row's columns.
        View rowView = super.getView(position, convertView, parent);
        View itemCheckbox;
        if (rowView != null) {
            itemCheckbox = rowView.findViewById(R.id.itemCheckbox);
        } else {
            itemCheckbox = null;
        }
        if (itemCheckbox != null) {
            itemCheckbox.setTag(new WifiNetwork(getCursor().getInt(0),
                    getCursor().getString(1),
                    getCursor().getInt(2),
                    getCursor().getInt(3),
                    getCursor().getInt(4),
                    getCursor().getInt(5),
                    getCursor().getInt(6), context));
            // The tag holds a new WifiNetwork for this row, so each click sees the values from the
            // latest getView call.
            itemCheckbox.setOnClickListener(new ToggleClickListener(this));
        }
        return rowView;
    }
}
