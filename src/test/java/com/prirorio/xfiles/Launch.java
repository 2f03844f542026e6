/*
 * Runs one app activity on a real folder as shared storage and reports what it shows. Storage, an
 * optional SD card and the activity name come from system properties, with defaults for storage
 * and activity. After 10 s of device clock it prints every visible text, then lays the window out
 * at 1080 × 2280 and writes it as target/screen.png.
 */
package com.prirorio.xfiles;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here. Not a test; the plain test command leaves it out.
 * mvn -q test -Dtest=Launch -Dactivity=MainActivity -Dstorage=/some/folder -Dsdcard=/other/folder
 *     -Drobolectric.graphicsMode=NATIVE
 * The SD card (-Dsdcard) is optional.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ExternalVolumes.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Device.useStorage(new File(System.getProperty("storage", "target/storage")).getAbsoluteFile());
        if (System.getProperty("sdcard") != null) {
            Device.useCard(new File(System.getProperty("sdcard")).getAbsoluteFile());
        }
        String name = System.getProperty("activity", "MainActivity");
        // The name resolves in the app's package; a class that is not an Activity fails at
        // asSubclass.
        Class<? extends Activity> type = Class.forName("com.prirorio.xfiles." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Device.run(10000);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact specs give the view tree the same size as the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        Bitmap screen = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // An unshown view ends the walk for its whole subtree, so texts in hidden screens are not
        // printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
