/*
 * A Fragment that owns the items list and builds a ListView whose ArrayAdapter reads that same
 * list. setItems and updateItem change the list in place, and notifyRows redraws only once the
 * view exists. Each row is drawn by the static bindRow. Row taps go to the hosting activity, which
 * must implement OnDeviceSelectedListener.
 */
package com.velterix.bluetoothearphone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velterix.bluetooth.earphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page: one row per registered device with its connection, levels and charging. Items may be
 * set before the page has a view; a tap on a row asks the activity to open the device settings.
 */
public class DeviceListAdapter extends Fragment {

    /**
     * The hosting activity must implement this; otherwise the cast in the click listener throws.
     */
    public interface OnDeviceSelectedListener {
        void openDeviceSettings(ConnectedDevice connectedDevice);
    }

    /**
     * Backs the ArrayAdapter directly, so it must be changed in place and never replaced.
     */
    private final List<ConnectedDevice> items = new ArrayList<>();
    private ArrayAdapter<ConnectedDevice> rows;
    /**
     * Set when an update arrives for a device not in the list and add is false; the next setItems
     * clears it.
     */
    private boolean needsRefresh;

    public static DeviceListAdapter create() {
        return new DeviceListAdapter();
    }

    public void setItems(List<ConnectedDevice> devices) {
        items.clear();
        items.addAll(devices);
        // A full list replaces any pending refresh.
        needsRefresh = false;
        notifyRows();
    }

    /**
     * Replaces the row of the device with the same address. Without one, the device is added when
     * add is true; otherwise the list waits for the next setItems and needsRefresh answers true.
     */
    public void updateItem(ConnectedDevice device, boolean add) {
        for (int i = 0; i < items.size(); i++) {
            // The address identifies the device, and the new instance takes the old one's place so
            // that its latest levels are shown.
            if (items.get(i).getAddress().equals(device.getAddress())) {
                items.set(i, device);
                notifyRows();
                return;
            }
        }
        if (add) {
            items.add(device);
            notifyRows();
        } else {
            needsRefresh = true;
        }
    }

    public boolean needsRefresh() {
        return needsRefresh;
    }

    private void notifyRows() {
        // rows is null until onCreateView; items set earlier appear when the adapter is first
        // built over the same list.
        if (rows != null) {
            rows.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        // The adapter gets items itself, not a copy, so rows follow every edit made by setItems
        // and updateItem.
        rows = new ArrayAdapter<ConnectedDevice>(requireContext(), R.layout.item_device, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row can be reused because bindRow overwrites both text views, so no
                // old text survives.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_device, parent, false);
                bindRow(row, getItem(position));
                return row;
            }
        };
        listView.setAdapter(rows);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The ListView has no headers and shows items in order, so position indexes items
            // directly.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnDeviceSelectedListener) requireActivity()).openDeviceSettings(items.get(position));
            }
        });
        return listView;
    }

    /**
     * Fills an item_device view. DeviceInfoActivity shows a device the same way.
     */
    public static void bindRow(View row, ConnectedDevice device) {
        Context context = row.getContext();
        // The status is the connected or disconnected string plus a newline, then one level line
        // per slot: three for AirPods, one (the left slot) for other headsets.
        String status = context.getString(device.isConnected() ? R.string.connected : R.string.disconnected) + "\n";
        if (device.isAirPods()) {
            status += levelText(context, R.string.battery_left, device.getLeftLevel(), device.isLeftCharging())
                    + "\n" + levelText(context, R.string.battery_right, device.getRightLevel(), device.isRightCharging())
                    + "\n" + levelText(context, R.string.battery_case, device.getCaseLevel(), device.isCaseCharging());
        } else {
            status += levelText(context, R.string.battery_level, device.getLeftLevel(), device.isLeftCharging());
        }
        ((TextView) row.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) row.findViewById(R.id.device_status)).setText(status);
    }

    private static String levelText(Context context, int labelId, int level, boolean charging) {
        // A negative level shows the unknown string, and otherwise a level such as 80 becomes "80
        // %"; while charging, a comma and the charging string are appended.
        return context.getString(labelId) + ": "
                + (level < 0 ? context.getString(R.string.battery_unknown) : level + " %")
                + (charging ? ", " + context.getString(R.string.battery_charging) : "");
    }
}
