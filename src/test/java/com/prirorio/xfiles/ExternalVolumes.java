package com.prirorio.xfiles;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/**
 * The device's part, beside Device: the app's files dir on each external volume given to
 * ShadowEnvironment.addExternalDir, as the framework builds them (Robolectric's ContextImpl gives only one), so a
 * second volume (Device.useCard) is the SD card. Set with @Config(shadows = ExternalVolumes.class).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ExternalVolumes extends ShadowContextImpl {
    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] dirs = ReflectionHelpers.callStaticMethod(Environment.class, "buildExternalStorageAppFilesDirs",
                ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName()));
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = type == null ? dirs[i] : new File(dirs[i], type);
            dirs[i].mkdirs();
        }
        return dirs;
    }
}
