/*
 * Each time the view is created, the fragment reads DeviceStore once and lists every device as a
 * two-line row, name over address; the list does not change afterwards. The count goes to the
 * hosting activity, which must implement Listener, and is sent again whenever the view is rebuilt.
 */
package com.velterix.bluetoothearphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Advance page: every device that DeviceStore holds, registered or not, by name and address. The
 * hosting activity is told the count.
 */
public class DeviceListFragment extends Fragment {

    public interface Listener {
        void onItemCountChanged(int count);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> rows = new ArrayList<>();
        // Devices arrive in the rowid order that getDevices returns.
        for (ConnectedDevice device : new DeviceStore(requireContext()).getDevices()) {
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        ListView listView = new ListView(requireContext());
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        ((Listener) requireActivity()).onItemCountChanged(rows.size());
        return listView;
    }
}
