/*
 * Exercises the secure folder: PIN setup and entry, the forgot-PIN answer, and locking files and
 * folders from the internal storage browser into SecureFolder as .enc files, then unlocking them.
 * Each test starts with kept.txt already in SecureFolder and a running main activity. answer fills
 * the newest dialog's text fields and presses a button, while waitFor polls the app's worker
 * threads under Device.run. Row lookups read only the RecyclerView's laid-out children. Named
 * pipes, made with the host's mkfifo, make a lock block on its first read, so it can be cancelled
 * at a known point.
 */
package com.prirorio.xfiles;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.xfiles.fragments.SecureFolderFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1000dp-tall screen gives the lists room, since names and row see only rows that have been
 * laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SecureFolderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Device.useStorage(temp.getRoot());
        Device.file(temp.getRoot(), "SecureFolder/kept.txt", 10);
        // The 1000 ms run lets the home screen settle before a test taps its tiles.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(1000);
    }

    /**
     * Collects EditTexts depth-first in view order, which is the order answer fills them.
     */
    private static void fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Types the texts into the latest dialog's fields in order and presses its button. */
    private static void answer(int button, String... texts) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<EditText> inputs = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), inputs);
        // Texts go to the first fields in order; passing more texts than the dialog has fields
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) inputs.get(i).setText(texts[i]);
        dialog.getButton(button).performClick();
        Device.run(500);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private List<String> names(int listId) {
        RecyclerView list = shown().getView().findViewById(listId);
        List<String> names = new ArrayList<>();
        // getChildCount covers only attached rows, so names off screen are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private View row(int listId, String name) {
        int i = names(listId).indexOf(name);
        // Fails with the listed names when the row is absent, instead of a bare index error.
        assertTrue(name + " is not in " + names(listId), i >= 0);
        return ((RecyclerView) shown().getView().findViewById(listId)).getChildAt(i);
    }

    private void back() throws Exception {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.run(500);
    }

    private void openSecureFolder() throws Exception {
        activity.findViewById(R.id.secureFolder).performClick();
        Device.run(500);
    }

    @Test
    public void firstVisitSetsThePinAndLaterVisitsAskForIt() throws Exception {
        openSecureFolder();
        // The first visit sets a PIN and a recovery answer; the second visit asks only for the
        // PIN.
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "Blue");
        assertEquals(List.of("kept.txt"), secureFiles());
        back();

        openSecureFolder();
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        assertEquals(List.of("kept.txt"), secureFiles());
    }

    /** Lets the app's worker threads run until the condition holds, then the posted results. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of a 50 ms sleep plus 100 ms of device clock; it returns without
        // failing when time runs out, so the caller's next assertion reports it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Device.run(100);
        }
        Device.run(500);
    }

    /** The secure folder's rows, once its listing has arrived. */
    private List<String> secureFiles() throws Exception {
        waitFor(() -> !names(R.id.recycler_view_secure_folder).isEmpty());
        return names(R.id.recycler_view_secure_folder);
    }

    private File text(String path, String content) throws Exception {
        File file = Device.file(temp.getRoot(), path, 0);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void locksTheSelectedFilesAndOpensThemAgainAfterThePin() throws Exception {
        File a = text("a.txt", "first file");
        File b = text("b.txt", "second file");
        text("c.txt", "third file");
        // An encrypted copy already exists for c.txt, so the lock must skip c.txt and leave that
        // copy alone.
        text("SecureFolder/c.txt.enc", "locked before");
        text("Docs/note.txt", "in a folder");
        // A hidden file and a hidden folder inside Docs check that the folder's zip keeps them.
        text("Docs/.keep", "hidden file");
        text("Docs/.old/note.txt", "in a hidden folder");
        activity.findViewById(R.id.internalStorage).performClick();
        Device.run(500);
        waitFor(() -> names(R.id.recyclerView).contains("a.txt"));

        // The long click starts selection; later plain clicks add b.txt, c.txt and Docs to it.
        row(R.id.recyclerView, "a.txt").performLongClick();
        Device.run(300);
        for (String name : List.of("b.txt", "c.txt", "Docs")) row(R.id.recyclerView, name).performClick();
        activity.findViewById(R.id.action_lock).performClick();
        Device.run(300);
        // The first lock has no PIN yet, so it asks for a PIN and a recovery answer.
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "Blue");
        waitFor(() -> !a.exists() && !b.exists());

        File secure = new File(temp.getRoot(), "SecureFolder");
        assertFalse(a.exists() || b.exists());
        byte[] locked = Files.readAllBytes(new File(secure, "a.txt.enc").toPath());
        // The encrypted bytes must not contain the plain text.
        assertFalse(new String(locked).contains("first file"));
        assertTrue(new File(secure, "b.txt.enc").exists());
        assertTrue(ShadowToast.showedToast("File already locked: c.txt"));
        assertEquals("locked before", new String(Files.readAllBytes(new File(secure, "c.txt.enc").toPath())));
        assertTrue(new File(secure, "Docs.zip.enc").exists());
        // A folder is zipped and the zip encrypted: only Docs.zip.enc stays, and both the plain
        // zip and the folder are gone.
        assertFalse(new File(secure, "Docs.zip").exists() || new File(temp.getRoot(), "Docs").exists());

        back();
        openSecureFolder();
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        assertTrue(secureFiles().containsAll(List.of("a.txt.enc", "b.txt.enc", "Docs.zip.enc", "kept.txt")));
        row(R.id.recycler_view_secure_folder, "a.txt.enc").performClick();
        // A wrong PIN shows a toast and writes no decrypted file.
        answer(AlertDialog.BUTTON_POSITIVE, "9999");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(secure, "a.txt").exists());
        row(R.id.recycler_view_secure_folder, "a.txt.enc").performClick();
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        // Unlocking replaces a.txt.enc with a.txt in the same folder and opens it with an
        // ACTION_VIEW intent.
        waitFor(() -> !new File(secure, "a.txt.enc").exists());
        assertEquals("first file", new String(Files.readAllBytes(new File(secure, "a.txt").toPath())));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());

        // The locked folder's hidden items come back with it.
        row(R.id.recycler_view_secure_folder, "Docs.zip.enc").performClick();
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        // A folder unlocks by unzipping into the cache dir under unzipped_ plus the zip's name.
        File docs = new File(activity.getCacheDir(), "unzipped_Docs.zip/Docs");
        waitFor(() -> new File(docs, ".old/note.txt").exists());
        assertEquals("hidden file", new String(Files.readAllBytes(new File(docs, ".keep").toPath())));
        assertEquals("in a hidden folder", new String(Files.readAllBytes(new File(docs, ".old/note.txt").toPath())));
    }

    private File pipe(String path) throws Exception {
        File pipe = new File(temp.getRoot(), path);
        // Needs mkfifo on the host; a non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        return pipe;
    }

    /** Locks the pipe (the lock waits on its first read), cancels the lock and lets it read. */
    private void cancelLock(int listId, File pipe, String... pin) throws Exception {
        // A pipe blocks its reader until a writer opens it, so the lock stalls on its first read
        // until this method writes.
        row(listId, pipe.getName()).performLongClick();
        Device.run(300);
        activity.findViewById(R.id.action_lock).performClick();
        Device.run(300);
        // A PIN is passed only when no PIN is set yet; the NEGATIVE answer then cancels the
        // running lock.
        if (pin.length > 0) answer(AlertDialog.BUTTON_POSITIVE, pin);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Opening the pipe for writing also blocks until the lock has opened it for reading; the
        // three bytes let the stalled read return and see the cancel.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("abc".getBytes());
        }
        waitFor(() -> "Failed to lock the file: Encryption cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Failed to lock the file: Encryption cancelled", ShadowToast.getTextOfLatestToast());
        // Closes the snackbar the cancelled lock left on screen.
        activity.findViewById(R.id.snackbar_cancel).performClick();
        Device.run(300);
    }

    @Test
    public void aCancelledLockIsNotLeftOverForTheNextLockOrUnlock() throws Exception {
        File first = pipe("pipe");
        // The second pipe sits inside SecureFolder, so a lock can be cancelled from the secure
        // folder's own list.
        File second = pipe("SecureFolder/held");
        File a = text("a.txt", "first file");
        activity.findViewById(R.id.internalStorage).performClick();
        Device.run(500);
        waitFor(() -> names(R.id.recyclerView).contains("pipe"));
        // The first pipe's cancelled lock also sets the PIN, so the later lock of a.txt asks for
        // no dialog.
        cancelLock(R.id.recyclerView, first, "1234", "Blue");
        row(R.id.recyclerView, "a.txt").performLongClick();
        Device.run(300);
        // Right after a cancelled lock, a new lock must still succeed.
        activity.findViewById(R.id.action_lock).performClick();
        waitFor(() -> !a.exists());
        File locked = new File(temp.getRoot(), "SecureFolder/a.txt.enc");
        assertTrue(locked.exists() && !a.exists());

        back();
        openSecureFolder();
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        waitFor(() -> names(R.id.recycler_view_secure_folder).contains("a.txt.enc"));
        // No PIN is passed, since the PIN is already set.
        cancelLock(R.id.recycler_view_secure_folder, second);
        // After the second cancel, unlocking with the PIN must still restore the plain text.
        row(R.id.recycler_view_secure_folder, "a.txt.enc").performClick();
        answer(AlertDialog.BUTTON_POSITIVE, "1234");
        waitFor(() -> !locked.exists());
        assertEquals("first file", new String(Files.readAllBytes(new File(temp.getRoot(), "SecureFolder/a.txt").toPath())));
    }

    @Test
    public void aLockWhoseIvCannotBeSavedFailsAndKeepsTheOriginals() throws Exception {
        File a = text("a.txt", "first file");
        File note = text("Docs/note.txt", "in a folder");
        // A file takes the place of the IVs' folder, so no IV can be written.
        Files.write(new File(activity.getFilesDir(), "iv_files").toPath(), new byte[0]);
        activity.findViewById(R.id.internalStorage).performClick();
        Device.run(500);
        waitFor(() -> names(R.id.recyclerView).contains("a.txt"));
        row(R.id.recyclerView, "a.txt").performLongClick();
        Device.run(300);
        row(R.id.recyclerView, "Docs").performClick();
        activity.findViewById(R.id.action_lock).performClick();
        Device.run(300);
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "Blue");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to lock the file"));
        // Both the folder and the file fail: the folder's toast shows first and the file's toast
        // is the latest.
        assertTrue(ShadowToast.showedToast("Failed to lock the folder"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to lock the file"));
        // A failed lock leaves both originals with their content unchanged.
        assertEquals("first file", new String(Files.readAllBytes(a.toPath())));
        assertEquals("in a folder", new String(Files.readAllBytes(note.toPath())));
    }

    @Test
    public void wrongPinClosesTheFolderAndForgotPinAsksTheAnswer() throws Exception {
        openSecureFolder();
        answer(AlertDialog.BUTTON_POSITIVE, "1234", "Blue");
        back();

        openSecureFolder();
        // A wrong PIN on entry shows a toast and does not open the folder.
        answer(AlertDialog.BUTTON_POSITIVE, "4321");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(shown() instanceof SecureFolderFragment);

        openSecureFolder();
        // NEUTRAL is the forgot-PIN button; it asks for the recovery answer.
        answer(AlertDialog.BUTTON_NEUTRAL);
        answer(AlertDialog.BUTTON_POSITIVE, "red");
        assertEquals("Incorrect answer", ShadowToast.getTextOfLatestToast());
        // A wrong answer shows a toast and closes the dialog without asking for a new PIN.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        openSecureFolder();
        answer(AlertDialog.BUTTON_NEUTRAL);
        // "BLUE" matches the stored "Blue", so the answer check ignores case; a new PIN and answer
        // are then set.
        answer(AlertDialog.BUTTON_POSITIVE, "BLUE");
        answer(AlertDialog.BUTTON_POSITIVE, "5678", "green");
        assertEquals(List.of("kept.txt"), secureFiles());
        back();
        openSecureFolder();
        // Only the new PIN 5678 opens the folder now.
        answer(AlertDialog.BUTTON_POSITIVE, "5678");
        assertEquals(List.of("kept.txt"), secureFiles());
    }
}
