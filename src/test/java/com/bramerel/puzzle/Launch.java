package com.bramerel.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the launcher activity as a phone's launcher would, lets it run, and writes a
 * picture of the topmost window to target/launch.png. Run by `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Robolectric.buildActivity(activity, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The topmost window: the highest window type, the last added among equals (a dialog
        // shown in onCreate stands above its activity's base window, added later).
        View top = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (top == null || type(root) >= type(top)) {
                top = root;
            }
        }
        Bitmap picture = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(picture));
        File out = new File("target/launch.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(out.getAbsolutePath());
    }

    private static int type(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type;
    }
}
