// Not a Firebase class: the stand-ins in stubs/ use it to reach the application Context and their files.
package com.google.firebase;

import android.content.Context;

import java.io.File;

public class StandInContext {

    /**
     * The running application, read through android.app.ActivityThread.currentApplication(),
     * which answers on a device and under Robolectric alike.
     */
    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    /**
     * The folder that holds the Storage stand-in's objects, one subfolder per bucket:
     * <files dir>/firebase-storage/<bucket>/<object path>.
     */
    public static File storageRoot() {
        return new File(get().getFilesDir(), "firebase-storage");
    }
}
