/*
 * Finds nearby devices with Nearby Connections and saves files they send into app-private storage.
 * Discovery uses the P2P_STAR strategy and the package name as service id, and each endpoint found
 * goes into discoveredDevices, the list the RecyclerView adapter shows. A tap calls
 * requestConnection, whose lifecycle callback accepts every initiated connection and routes its
 * payloads to payloadCallback. BYTES and STREAM payloads go to saveReceivedFile. On Android 12 and
 * later, discovery waits until all four runtime permissions are granted. onDestroy stops discovery
 * and drops every endpoint.
 */
package com.prirorio.xfiles;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.prirorio.xfiles.adapters.DeviceListAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReceiveActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private DeviceListAdapter adapter;
    /**
     * Registered as a field initializer because a launcher must be registered before the activity
     * reaches STARTED. getOrDefault turns a missing key into false, and the null checks guard the
     * unboxing. Discovery starts only when all four permissions are true; otherwise a toast is
     * shown and nothing retries the request.
     */
    private final ActivityResultLauncher<String[]> requestPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean bluetoothAdvertise = result.getOrDefault(Manifest.permission.BLUETOOTH_ADVERTISE, false);
                Boolean bluetoothScan = result.getOrDefault(Manifest.permission.BLUETOOTH_SCAN, false);
                Boolean bluetoothConnect = result.getOrDefault(Manifest.permission.BLUETOOTH_CONNECT, false);
                Boolean accessFineLocation = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);

                if (bluetoothAdvertise != null && bluetoothScan != null && bluetoothConnect != null
                        && accessFineLocation != null
                        && bluetoothAdvertise && bluetoothScan && bluetoothConnect
                        && accessFineLocation) {
                    startDiscovery();
                } else {
                    Toast.makeText(this, "Permissions not granted", Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * This same list instance is handed to the adapter in onCreate, so the discovery callbacks
     * edit it in place and then call notifyDataSetChanged. onEndpointFound adds without checking
     * for an existing id, so an endpoint reported twice is listed twice.
     */
    private final List<DeviceListAdapter.Device> discoveredDevices = new ArrayList<>();
    private final ConnectionLifecycleCallback connectionLifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(@NonNull String endpointId, @NonNull ConnectionInfo connectionInfo) {
            // Accepts every incoming connection without inspecting connectionInfo. payloadCallback
            // is declared below, but this method only runs after construction, when the field is
            // already set.
            Nearby.getConnectionsClient(ReceiveActivity.this).acceptConnection(endpointId, payloadCallback);
        }


        @Override
        public void onConnectionResult(@NonNull String endpointId, @NonNull ConnectionResolution result) {
            // Only toasts the outcome. No connection state is stored here.
            if (result.getStatus().isSuccess()) {
                Toast.makeText(ReceiveActivity.this, "Connected to: " + endpointId, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ReceiveActivity.this, "Connection failed", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDisconnected(@NonNull String endpointId) {
            Toast.makeText(ReceiveActivity.this, "Disconnected from: " + endpointId, Toast.LENGTH_SHORT).show();
        }
    };
    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(@NonNull String endpointId, @NonNull Payload payload) {
            // FILE and any other payload types only toast. The two accepted types are both read
            // through an InputStream in saveReceivedFile.
            if (payload.getType() == Payload.Type.BYTES || payload.getType() == Payload.Type.STREAM) {
                saveReceivedFile(payload);
            } else {
                Toast.makeText(ReceiveActivity.this, "Received non-bytes payload from: " + endpointId, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPayloadTransferUpdate(@NonNull String endpointId, @NonNull PayloadTransferUpdate update) {
            // Only SUCCESS produces feedback; in-progress and failed updates are ignored.
            if (update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                Toast.makeText(ReceiveActivity.this, "Payload transfer complete", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        recyclerView = findViewById(R.id.endpoint_recycler_view);
        // The method reference receives the endpoint id of the tapped row, which onDeviceClick
        // passes to requestConnection.
        adapter = new DeviceListAdapter(discoveredDevices, this::onDeviceClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Runtime Bluetooth permissions exist only from API 31 (S), so older versions skip the
        // request and discover immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasRequiredPermissions()) {
                requestPermissionsLauncher.launch(new String[]{
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            } else {
                startDiscovery();
            }
        } else {
            startDiscovery();
        }
    }

    /**
     * Checks the same four permissions the launcher requests; all must be granted.
     */
    private boolean hasRequiredPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startDiscovery() {
        Nearby.getConnectionsClient(this)
                .startDiscovery(getPackageName(), new EndpointDiscoveryCallback() {
                    @Override
                    public void onEndpointFound(@NonNull String endpointId, @NonNull DiscoveredEndpointInfo info) {
                        DeviceListAdapter.Device device = new DeviceListAdapter.Device(endpointId, info.getEndpointName());
                        discoveredDevices.add(device);
                        // Refreshes the whole list, since the position of the new row is not
                        // tracked.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onEndpointLost(@NonNull String endpointId) {
                        // Removes every entry with this id, including duplicates added by repeated
                        // onEndpointFound calls.
                        discoveredDevices.removeIf(device -> device.getEndpointId().equals(endpointId));
                        adapter.notifyDataSetChanged();
                        Toast.makeText(ReceiveActivity.this, "Endpoint Lost: " + endpointId, Toast.LENGTH_SHORT).show();
                    }
                }, new DiscoveryOptions(Strategy.P2P_STAR))
                .addOnSuccessListener(aVoid -> Toast.makeText(this, "Discovery started", Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(this, "Discovery failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * "Device A" is the local endpoint name the advertiser sees, the same for every receiving
     * device. Connection events for this request go to connectionLifecycleCallback.
     */
    private void onDeviceClick(String endpointId) {
        Nearby.getConnectionsClient(this)
                .requestConnection("Device A", endpointId, connectionLifecycleCallback)
                .addOnSuccessListener(aVoid -> Toast.makeText(this, "Connection requested", Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(this, "Connection request failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Every payload is written to the same path, getFilesDir()/received_file. FileOutputStream
     * truncates that file, so each new payload replaces the last. A STREAM payload is read from
     * its stream, while a BYTES payload is wrapped in a ByteArrayInputStream so one copy loop
     * serves both. Each read moves up to 8192 bytes: a 20000-byte payload needs at least three
     * writes (8192, 8192, 3616). try-with-resources closes both streams. On an IOException,
     * whatever was written stays in the file and a toast shows the error.
     */
    private void saveReceivedFile(Payload payload) {
        try {
            File file = new File(getFilesDir(), "received_file");
            try (InputStream inputStream = payload.getType() == Payload.Type.STREAM
                    ? payload.asStream().asInputStream() : new ByteArrayInputStream(payload.asBytes());
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte[] data = new byte[8192];
                for (int read; (read = inputStream.read(data)) != -1; ) {
                    outputStream.write(data, 0, read);
                }
            }
            Toast.makeText(this, "File saved to: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "Error saving file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops discovery first, then disconnects every endpoint, so no callback from this
        // activity keeps a connection open after it is destroyed.
        Nearby.getConnectionsClient(this).stopDiscovery();
        Nearby.getConnectionsClient(this).stopAllEndpoints();
    }
}
