/*
 * Stand-in for android.app.NativeActivity's native loading, which Robolectric lacks: its
 * NativeActivity.onCreate casts the class loader to BaseDexClassLoader and calls the native
 * loadNativeCode. This shadow keeps the Java part that the app relies on: it finds the library
 * named by the activity's "android.app.lib_name" meta-data ("main" when there is none), refuses
 * any library but the one it holds, then runs Activity.onCreate. It starts no native thread and
 * takes no surface or input queue.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    /** The one native library this stand-in holds (see ShadowNekoActivity). */
    static final String LIBRARY = "nekosportsworldtool";

    @RealObject private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        String libname = "main";
        ActivityInfo ai;
        try {
            ai = nativeActivity.getPackageManager().getActivityInfo(
                    nativeActivity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error getting activity info", e);
        }
        if (ai.metaData != null) {
            String ln = ai.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
            if (ln != null) libname = ln;
        }
        if (!LIBRARY.equals(libname)) {
            throw new IllegalArgumentException("Unable to find native library " + libname);
        }
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
