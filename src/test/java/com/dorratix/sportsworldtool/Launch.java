package com.dorratix.sportsworldtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.ShadowNekoActivity;

/**
 * The start (README: mvn -q test -Dtest=Launch). It does the host's part: the launcher intent from
 * the manifest starts the activity it names, the main looper runs for 6 s, the activity pauses,
 * and last_run.log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Starts the app as the launcher does: its launcher intent, then create, start, resume, visible. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).create().start().resume().visible();
    }

    /** The breadcrumb log as the app wrote it. */
    static String log(Activity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "last_run.log").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws Exception {
        ShadowNekoActivity.reset();
        ActivityController<? extends Activity> app = launch();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        app.pause();
        System.out.print(log(app.get()));
    }
}
