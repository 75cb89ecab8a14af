package com.bramerel.puzzle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Makes solid-coloured photos under the picker's folder and removes them, and what the tests
 * saved, afterwards.
 */
public abstract class TestPhotos {
    static final String DCIM = "/sdcard/DCIM";

    private final ArrayList<File> mMade = new ArrayList<File>();

    /** A photo of w x h in one colour, its format by its ending; returns its path. */
    String photo(String name, int w, int h, int color) throws Exception {
        File file = made(new File(DCIM, name));
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Removes the file after the test, and the folders above it that the test makes. */
    File made(File file) {
        mMade.add(file);
        for (File f = file.getParentFile(); !f.exists(); f = f.getParentFile()) {
            mMade.add(f);
        }
        return file;
    }

    @After
    public void removeMade() {
        mMade.sort((a, b) -> b.getPath().length() - a.getPath().length());
        for (File f : mMade) {
            f.delete();
        }
    }

    /** Runs the main looper, and lets time pass, until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent as another activity gets it: through a parcel, as Android hands it on. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(ImageInfo.class.getClassLoader());
        return copy;
    }

    /** Lets more than a double tap's timeout pass. */
    static void pause() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
