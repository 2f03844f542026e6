/*
 * Lists devices with the platform's two-line row, showing the name above and the endpoint id
 * below, and reports a tapped row's endpoint id to the listener given at construction. The adapter
 * keeps the caller's list itself, not a copy, so the caller changes that list and then notifies
 * the adapter.
 */
package com.prirorio.xfiles.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    public interface OnDeviceClickListener {
        void onDeviceClick(String endpointId);
    }

    /**
     * An immutable pair of endpoint id and display name; the adapter reads both fields directly,
     * which a nested class may do.
     */
    public static class Device {
        private final String endpointId;
        private final String name;

        public Device(String endpointId, String name) {
            this.endpointId = endpointId;
            this.name = name;
        }

        public String getEndpointId() {
            return endpointId;
        }
    }

    private final List<Device> devices;
    private final OnDeviceClickListener listener;

    public DeviceListAdapter(List<Device> devices, OnDeviceClickListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.text1.setText(device.name);
        holder.text2.setText(device.endpointId);
        // A new listener is set on every bind, so a recycled row reports the device it currently
        // shows.
        holder.itemView.setOnClickListener(v -> listener.onDeviceClick(device.endpointId));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text1;
        final TextView text2;

        ViewHolder(View itemView) {
            super(itemView);
            // text1 and text2 are the ids that simple_list_item_2 gives its two lines.
            text1 = itemView.findViewById(android.R.id.text1);
            text2 = itemView.findViewById(android.R.id.text2);
        }
    }
}
