/*
 * Drives the sending and receiving screens together under Robolectric and checks what the user
 * would see: the receiver's list of endpoint names, the toasts both screens show, and the bytes
 * that land in the receiver's files directory. Each screen is opened through open, which records
 * its controller in screens so leaveScreens can destroy whatever a test left running. A sender
 * shows up under the model set with ShadowBuild.setModel before it is opened, so each test sets
 * the model first. Toasts are read from the application's shadow, and ShadowToast.reset clears
 * them where a step must see only its own.
 */
package com.prirorio.xfiles;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendReceiveTest {
    /** What Nearby needs in the foreground; Android 11 and later refuse background location asked with these. */
    private static final String[] NEARBY = {Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so files written there
     * never carry over to another test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds every controller built by open, in opening order, for the teardown in leaveScreens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void leaveScreens() {
        for (ActivityController<?> screen : screens) {
            // exchange and the leaving test destroy some screens themselves, so those are skipped
            // here and each screen is destroyed only once.
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
    }

    /**
     * setup() takes the activity through create, start and resume, and the device then runs for
     * 200, so the screen is already running or showing its permission dialog when this returns.
     * The "file_uri" extra is added only for a non-null fileUri; with null the sender starts with
     * no file.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, String fileUri) throws Exception {
        Intent intent = new Intent(Device.context(), type);
        if (fileUri != null) {
            intent.putExtra("file_uri", fileUri);
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        Device.run(200);
        return screen;
    }

    /** The user answers the permission dialog the screen shows. */
    private static void answer(Activity activity, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must name exactly the four NEARBY permissions, in that order, or the check
        // fails.
        assertEquals(Arrays.asList(NEARBY), Arrays.asList(request.requestedPermissions));
        int[] results = new int[NEARBY.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the application shadow as well as in the results means later permission
            // checks, including any made while the callback runs, agree with the answer; a refusal
            // leaves the shadow as the test set it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEARBY);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Device.run(200);
    }

    private static List<String> names(Activity receiver) {
        RecyclerView list = receiver.findViewById(R.id.endpoint_recycler_view);
        List<String> names = new ArrayList<>();
        // getChildCount counts only laid-out rows, so an endpoint outside the laid-out area would
        // not be listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity receiver, int row) throws Exception {
        ((RecyclerView) receiver.findViewById(R.id.endpoint_recycler_view)).getChildAt(row).performClick();
        Device.run(200);
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is held in a field of its shadow and is read here by reflection.
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    private static boolean bothConnected(List<String> toasts) {
        // Both a plain "Connected" toast and a "Connected to: " toast followed by a name must
        // appear; either one alone fails.
        return toasts.contains("Connected") && toasts.stream().anyMatch(t -> t.startsWith("Connected to: "));
    }

    /**
     * Every transfer lands at this one path, so the second exchange's byte check also shows that
     * the later file replaced the earlier one.
     */
    private static File received() {
        return new File(Device.context().getFilesDir(), "received_file");
    }

    /**
     * Runs one whole transfer: open a sender with fileUri, answer its dialog only on firstUse,
     * open a receiver, expect exactly one endpoint named model, tap it, then check the connection
     * toasts, the received bytes and exactly two completion toasts. Calls after the first rely on
     * the grant left in the application shadow, so no dialog is answered for them.
     */
    private void exchange(String model, String fileUri, byte[] bytes, boolean firstUse) throws Exception {
        ShadowToast.reset();
        ShadowBuild.setModel(model);
        ActivityController<SendActivity> sender = open(SendActivity.class, fileUri);
        if (firstUse) {
            answer(sender.get(), true);
        }
        ActivityController<ReceiveActivity> receiver = open(ReceiveActivity.class, null);
        assertEquals(Collections.singletonList(model), names(receiver.get()));
        tap(receiver.get(), 0);
        assertTrue(bothConnected(toasts()));
        assertArrayEquals(bytes, Files.readAllBytes(received().toPath()));
        assertEquals(2, Collections.frequency(toasts(), "Payload transfer complete"));
        // Destroying both leaves no sender running, so the next exchange's receiver again lists a
        // single endpoint.
        sender.destroy();
        receiver.destroy();
    }

    @Test
    public void sendsTwoFilesOneAfterTheOther() throws Exception {
        File notes = temp.newFile("notes.txt");
        Files.write(notes.toPath(), "shopping list".getBytes());
        byte[] photo = new byte[100_000];
        // Seed 7 makes the 100,000 bytes the same on every run.
        new Random(7).nextBytes(photo);
        File picture = new File(Device.context().getCacheDir(), "picture.jpg");
        Files.write(picture.toPath(), photo);

        exchange("Pixel One", Uri.fromFile(notes).toString(), "shopping list".getBytes(), true);
        exchange("Pixel Two", FileProvider.getUriForFile(Device.context(), "com.prirorio.xfiles.fileprovider", picture)
                .toString(), photo, false);
    }

    @Test
    public void refusedPermissionsStartNeitherSide() throws Exception {
        // With every NEARBY permission denied, both screens must ask, both get a refusal,
        // "Permissions not granted" is shown exactly twice and the receiver lists no one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(NEARBY);
        answer(open(SendActivity.class, null).get(), false);
        ReceiveActivity receiver = open(ReceiveActivity.class, null).get();
        answer(receiver, false);
        assertEquals(2, Collections.frequency(toasts(), "Permissions not granted"));
        assertEquals(0, names(receiver).size());
    }

    @Test
    public void receiverAskingFirstFindsTheSenderOnceTheUserAllows() throws Exception {
        ReceiveActivity receiver = open(ReceiveActivity.class, null).get();
        // Discovery starts only after the grant; the sender opened afterwards needs no dialog
        // because the grant stays in the application shadow.
        answer(receiver, true);
        assertTrue(toasts().contains("Discovery started"));
        ShadowBuild.setModel("Pixel Three");
        open(SendActivity.class, null);
        assertEquals(Collections.singletonList("Pixel Three"), names(receiver));
    }

    @Test
    public void senderWithoutFileConnectsAndSendsNothing() throws Exception {
        // Granting up front means neither screen shows a dialog, so answer is not called.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEARBY);
        open(SendActivity.class, null);
        ReceiveActivity receiver = open(ReceiveActivity.class, null).get();
        tap(receiver, 0);
        assertTrue(bothConnected(toasts()));
        // With no file_uri the connection still forms, but no completion toast appears and no
        // received_file is written.
        assertFalse(toasts().contains("Payload transfer complete"));
        assertFalse(received().exists());
    }

    @Test
    public void leavingEitherScreenStopsAdvertisingDiscoveryAndEndpoints() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEARBY);
        ShadowBuild.setModel("Sender A");
        ActivityController<SendActivity> senderA = open(SendActivity.class, null);
        ActivityController<ReceiveActivity> first = open(ReceiveActivity.class, null);
        tap(first.get(), 0);

        // Clearing the toasts first means the list afterwards holds only what destroying the
        // receiver produced: exactly one "Disconnected".
        ShadowToast.reset();
        first.destroy();
        Device.run(200);
        assertEquals(Collections.singletonList("Disconnected"), toasts());
        ShadowBuild.setModel("Sender B");
        open(SendActivity.class, null);
        RecyclerView firstList = first.get().findViewById(R.id.endpoint_recycler_view);
        // Sender B was opened after that receiver was destroyed, and the receiver's adapter still
        // holds its one item, so leaving the receiver stopped its discovery.
        assertEquals(1, firstList.getAdapter().getItemCount());

        ReceiveActivity second = open(ReceiveActivity.class, null).get();
        // A new receiver finds both senders, in the order they were opened.
        assertEquals(Arrays.asList("Sender A", "Sender B"), names(second));
        tap(second, 0);
        ShadowToast.reset();
        senderA.destroy();
        Device.run(200);
        // Destroying Sender A while connected makes the receiver report "Disconnected from: "
        // followed by a name.
        assertTrue(toasts().stream().anyMatch(t -> t.startsWith("Disconnected from: ")));
        // A receiver opened afterwards lists only Sender B, so Sender A stopped advertising when
        // its screen went.
        assertEquals(Collections.singletonList("Sender B"), names(open(ReceiveActivity.class, null).get()));
    }
}
