/*
 * Guards a list of the files in a SecureFolder directory on shared external storage behind a
 * numeric PIN kept in app-private SharedPreferences. Each time the view is created it checks
 * whether both a PIN and a security answer are stored, then shows either the PIN prompt or the
 * setup dialog. A correct PIN or a completed setup runs loadFiles, which reads metadata for the
 * folder's direct children and attaches a FileMetadataAdapter for that folder. A wrong PIN or
 * Cancel pops the back stack. A correct answer to the fixed security question reopens setup, which
 * overwrites both stored values. While a snackbar is shown, the list's bottom margin is raised and
 * later reset.
 */
package com.prirorio.xfiles.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.adapters.FileMetadataAdapter;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both adapter callback interfaces so loadFiles can pass this fragment into each
 * listener slot.
 */
public class SecureFolderFragment extends Fragment implements
        OnDirectoryChangeListener,
        FileMetadataAdapter.OnSnackbarListener {

    private RecyclerView recyclerView;
    private FileMetadataAdapter adapter;
    /**
     * Starts empty and is replaced with a new list, not appended to, each time loadFiles runs.
     */
    private List<FileMetadataEntity> fileMetadataList = new ArrayList<>();

    /**
     * Both keys live in this one private preferences file, and isPinSet requires both of them.
     */
    private static final String PREFS_NAME = "PIN_PREFS";
    private static final String PIN_KEY = "user_pin";
    private static final String SECURITY_ANSWER_KEY = "security_answer";
    /**
     * Used as the setup hint and as the reset prompt; only the answer is stored, never the
     * question.
     */
    private static final String SECURITY_QUESTION = "What is your favorite color?";
    private static final String TAG = "SecureFolderFragment";


    public SecureFolderFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: SecureFolderFragment created");

        View rootView = inflater.inflate(R.layout.fragment_secure_folder, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view_secure_folder);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Runs on every view creation, so a recreated view prompts again; the list has no adapter
        // until a dialog succeeds.
        authenticateUser();

        return rootView;
    }

    private void authenticateUser() {
        Context context = requireContext();

        if (isPinSet(context)) {
            // Prompt the user to enter the PIN
            showPinInputDialog(context);
        } else {
            // If no PIN is set, prompt the user to set up a PIN and security question
            showPinSetupDialog(context);
        }
    }

    private void showPinInputDialog(final Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Secure Access");
        builder.setMessage("Enter your PIN");

        final TextInputLayout pinLayout = new TextInputLayout(context);
        final TextInputEditText pinInput = new TextInputEditText(pinLayout.getContext());
        // The number class with the password variation gives a digit keypad and masks what is
        // typed.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinLayout.addView(pinInput);

        builder.setView(pinLayout);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Read when OK is pressed; an empty entry is compared with the stored PIN like any
            // other string.
            String enteredPin = pinInput.getText().toString();
            if (validatePin(context, enteredPin)) {
                loadFiles();  // PIN is correct, load files
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                // One wrong entry ends the visit; the prompt is not shown again.
                closeFragment();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> closeFragment());

        // This dialog closes when the button is pressed, so after a failed reset no PIN prompt
        // remains open.
        builder.setNeutralButton("Forgot PIN", (dialog, which) -> {
            showResetPinDialog(context);
        });

        builder.show();
    }


    private void showPinSetupDialog(final Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Set up a New PIN");

        final TextInputLayout pinLayout = new TextInputLayout(context);
        final TextInputEditText pinInput = new TextInputEditText(pinLayout.getContext());
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Only the hint states four digits; the length is enforced in the Set PIN handler.
        pinLayout.setHint("Create a 4-digit PIN");
        pinLayout.addView(pinInput);

        final TextInputLayout securityAnswerLayout = new TextInputLayout(context);
        final TextInputEditText securityAnswerInput = new TextInputEditText(securityAnswerLayout.getContext());
        securityAnswerLayout.setHint(SECURITY_QUESTION);
        securityAnswerLayout.addView(securityAnswerInput);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pinLayout);
        layout.addView(securityAnswerLayout);

        builder.setView(layout);

        builder.setPositiveButton("Set PIN", (dialog, which) -> {
            String pin = pinInput.getText().toString();
            String securityAnswer = securityAnswerInput.getText().toString();
            // For example, '1234' with 'Blue' is saved, while '123' or a blank answer shows the
            // toast.
            if (pin.length() == 4 && !securityAnswer.isEmpty()) {
                savePinAndSecurityAnswer(context, pin, securityAnswer);
                loadFiles();  // PIN and security question are set, load files
            } else {
                Toast.makeText(context, "PIN must be 4 digits and answer must not be empty", Toast.LENGTH_SHORT).show();
                // A new dialog is built, so both fields come back empty; the user loops until
                // input is valid or Cancel is pressed.
                showPinSetupDialog(context);
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> closeFragment());

        builder.show();
    }

    private void showResetPinDialog(final Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Reset PIN");
        builder.setMessage(SECURITY_QUESTION);

        final TextInputLayout answerLayout = new TextInputLayout(context);
        final TextInputEditText answerInput = new TextInputEditText(answerLayout.getContext());
        answerLayout.addView(answerInput);

        builder.setView(answerLayout);

        builder.setPositiveButton("Submit", (dialog, which) -> {
            String enteredAnswer = answerInput.getText().toString();
            // Case is ignored here, and the stored answer was lowercased when saved.
            if (validateSecurityAnswer(context, enteredAnswer)) {
                // Reuses the setup flow, so both a new PIN and a new answer replace the old ones.
                showPinSetupDialog(context);  // Correct answer, allow the user to reset their PIN
            } else {
                Toast.makeText(context, "Incorrect answer", Toast.LENGTH_SHORT).show();
                // Unlike a wrong PIN, a wrong answer only closes this dialog and leaves the
                // fragment in place.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    private boolean isPinSet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A PIN stored without an answer still counts as not set, which sends the user to setup.
        return prefs.contains(PIN_KEY) && prefs.contains(SECURITY_ANSWER_KEY);
    }

    private boolean validatePin(Context context, String enteredPin) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedPin = prefs.getString(PIN_KEY, "");
        // Plain string equality, so leading zeros matter: '0123' and '123' do not match.
        return enteredPin.equals(storedPin);
    }

    private boolean validateSecurityAnswer(Context context, String enteredAnswer) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedAnswer = prefs.getString(SECURITY_ANSWER_KEY, "");
        return enteredAnswer.equalsIgnoreCase(storedAnswer);
    }

    private void savePinAndSecurityAnswer(Context context, String pin, String securityAnswer) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PIN_KEY, pin)
                .putString(SECURITY_ANSWER_KEY, securityAnswer.toLowerCase())
                .apply();
    }

    private void loadFiles() {
        File secureFolder = getSecureFolder();

        // Load files from the secure folder
        fileMetadataList = loadFilesFromSecureFolder(secureFolder);

        // Set up the adapter and link it to the fragment (implements OnDirectoryChangeListener and OnSnackbarListener)
        adapter = new FileMetadataAdapter(getContext(), secureFolder, this, this, recyclerView);
        recyclerView.setAdapter(adapter);
    }

    private File getSecureFolder() {
        File externalStorage = Environment.getExternalStorageDirectory();
        // The folder sits directly under the shared external storage root.
        File secureFolder = new File(externalStorage, "SecureFolder");
        if (!secureFolder.exists()) {
            secureFolder.mkdirs();  // Create the secure folder if it doesn't exist
        }
        return secureFolder;
    }

    private List<FileMetadataEntity> loadFilesFromSecureFolder(File secureFolder) {
        List<FileMetadataEntity> files = new ArrayList<>();
        // Lists direct children only, with no recursion; a null result, when the path cannot be
        // listed, gives an empty list.
        File[] folderFiles = secureFolder.listFiles();

        if (folderFiles != null) {
            for (File file : folderFiles) {
                FileMetadataEntity metadata = new FileMetadataEntity();
                metadata.setFileName(file.getName());
                metadata.setPath(file.getAbsolutePath());
                metadata.setSize(file.length());
                metadata.setDirectory(file.isDirectory());
                // File exposes only the last-modified time, so it fills all three date fields.
                metadata.setCreationDate(file.lastModified());
                metadata.setModificationDate(file.lastModified());
                metadata.setAccessDate(file.lastModified());
                files.add(metadata);
            }
        }
        return files;
    }

    private void closeFragment() {
        if (getFragmentManager() != null) {
            // Pops the top back-stack entry, which removes this fragment only if its transaction
            // was the last one added to the back stack.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDirectoryChanged(String newPath) {
        // Handle the directory change if needed
    }

    @Override
    public void onSelectionChanged(int selectedItemCount) {
        // Handle selection change if needed
    }

    @Override
    public void onSnackbarShown() {
        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view_secure_folder);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // Converts 50dp to pixels: at a density of 3.0 the margin is 150 px, which lifts the end
        // of the list clear of the snackbar.
        params.bottomMargin = (int) (50 * getResources().getDisplayMetrics().density);  // 50dp converted to pixels
        recyclerView.setLayoutParams(params);
    }

    @Override
    public void onSnackbarDismissed() {
        View rootView = getView();
        // getView is null before onCreateView and after the view is destroyed, so the method logs
        // and returns.
        if (rootView == null) {
            Log.e("SnackbarDismissed", "Fragment view is null, cannot update RecyclerView layout.");
            return;
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_secure_folder);

        if (recyclerView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            params.bottomMargin = 0;  // Reset the margin when Snackbar is dismissed
            recyclerView.setLayoutParams(params);
        } else {
            Log.e("SnackbarDismissed", "RecyclerView not found in the fragment's view.");
        }
    }
}
