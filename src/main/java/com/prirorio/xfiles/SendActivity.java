/*
 * Advertises this device over Nearby Connections and sends one file, as a stream, to whichever
 * device connects. onCreate reads the file's URI string from the "file_uri" intent extra into
 * fileUri. It then starts advertising, after the runtime permission check on Android 12 and later.
 * The advertising callback accepts each initiated connection and stores its id in
 * connectedEndpointId. A successful result then calls sendFile, which opens fileUri through the
 * ContentResolver and sends it as a stream payload. sendFile does nothing unless both fields are
 * set. onDestroy stops advertising and drops every endpoint.
 */
package com.prirorio.xfiles;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.io.IOException;
import java.io.InputStream;

public class SendActivity extends AppCompatActivity {

    /**
     * Stays null when the intent has no "file_uri" extra; sendFile then returns without any
     * message.
     */
    private Uri fileUri;
    /**
     * Overwritten by every initiated connection, so the most recent connection is the one that
     * receives the file.
     */
    private String connectedEndpointId;

    /**
     * Same grant logic as in ReceiveActivity, but on success it advertises instead of discovering.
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
                    startAdvertising(getDeviceName());
                } else {
                    Toast.makeText(this, "Permissions not granted", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        Intent intent = getIntent();
        // The extra must be a string form of a URI; Uri.parse turns it into the content URI that
        // sendFile later opens.
        if (intent != null && intent.hasExtra("file_uri")) {
            fileUri = Uri.parse(intent.getStringExtra("file_uri"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasRequiredPermissions()) {
                requestPermissionsLauncher.launch(new String[]{
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            } else {
                startAdvertising(getDeviceName());
            }
        } else {
            startAdvertising(getDeviceName());
        }
    }

    /**
     * Build.MODEL becomes the endpoint name that ReceiveActivity shows in its device list via
     * getEndpointName().
     */
    private String getDeviceName() {
        return Build.MODEL;
    }

    private boolean hasRequiredPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startAdvertising(String deviceName) {
        Nearby.getConnectionsClient(this)
                .startAdvertising(deviceName, getPackageName(), new ConnectionLifecycleCallback() {
                    @Override
                    public void onConnectionInitiated(@NonNull String endpointId, @NonNull ConnectionInfo connectionInfo) {
                        // Stored before accepting, so the id is in place when onConnectionResult
                        // arrives and triggers sendFile.
                        connectedEndpointId = endpointId;
                        Nearby.getConnectionsClient(SendActivity.this).acceptConnection(endpointId, payloadCallback);
                    }

                    @Override
                    public void onConnectionResult(@NonNull String endpointId, @NonNull ConnectionResolution result) {
                        // Failed results are ignored silently; only success sends.
                        if (result.getStatus().isSuccess()) {
                            Toast.makeText(SendActivity.this, "Connected", Toast.LENGTH_SHORT).show();
                            // Runs once for every successful connection, so each new connection
                            // receives the file again.
                            sendFile();
                        }
                    }

                    @Override
                    public void onDisconnected(@NonNull String endpointId) {
                        Toast.makeText(SendActivity.this, "Disconnected", Toast.LENGTH_SHORT).show();
                    }
                }, new AdvertisingOptions(Strategy.P2P_STAR))
                .addOnSuccessListener(aVoid -> Toast.makeText(this, "Advertising started", Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(this, "Advertising failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    private void sendFile() {
        // Both the connected endpoint and the source URI are required.
        if (connectedEndpointId == null || fileUri == null) return;

        try {
            // openInputStream may throw FileNotFoundException, an IOException caught below, or
            // return null, handled by the else branch.
            InputStream inputStream = getContentResolver().openInputStream(fileUri);
            if (inputStream != null) {
                // The stream is handed to the payload rather than read here. The success listener
                // means the payload was queued; payloadCallback reports completion.
                Payload payload = Payload.fromStream(inputStream);
                Nearby.getConnectionsClient(this).sendPayload(connectedEndpointId, payload)
                        .addOnSuccessListener(aVoid -> Toast.makeText(this, "File sent", Toast.LENGTH_SHORT).show())
                        .addOnFailureListener(e -> Toast.makeText(this, "Failed to send file: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            } else {
                Toast.makeText(this, "Error: File not found", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Toast.makeText(this, "Error sending file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The sender expects nothing back, so incoming payloads are ignored. Only completed transfers
     * give feedback.
     */
    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(@NonNull String endpointId, @NonNull Payload payload) {}

        @Override
        public void onPayloadTransferUpdate(@NonNull String endpointId, @NonNull PayloadTransferUpdate update) {
            if (update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                Toast.makeText(SendActivity.this, "Payload transfer complete", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops advertising before disconnecting all endpoints, mirroring ReceiveActivity's
        // teardown.
        Nearby.getConnectionsClient(this).stopAdvertising();
        Nearby.getConnectionsClient(this).stopAllEndpoints();
    }
}
