/*
 * Stand-in for libnekosportsworldtool, the native program behind NekoActivity (its egui UI and
 * renderer), which is not in this repository and can't be built here. It implements only the JNI
 * surface that NekoActivity declares, on real state: one text field (committed text, composing
 * text, focus), the clipboard text that Java last pushed, a copy-out buffer of code points and a
 * share flag. The public static methods are what a person does in the native UI: focus the field,
 * copy it, share it. The state is static, like the natives; reset() clears it, and the tests call
 * it before each test (Robolectric runs @Resetter only for its own shadows).
 */
package stubs;

import com.dorratix.sportsworldtool.NekoActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NekoActivity.class)
public class ShadowNekoActivity extends ShadowNativeActivity {
    private static final StringBuilder text = new StringBuilder();
    private static final StringBuilder composing = new StringBuilder();
    private static boolean focused;
    private static final StringBuilder incomingClip = new StringBuilder();
    private static String clipboard = "";
    private static int[] copyOut = new int[0];
    private static boolean shareFlag;

    public static void reset() {
        text.setLength(0);
        composing.setLength(0);
        focused = false;
        incomingClip.setLength(0);
        clipboard = "";
        copyOut = new int[0];
        shareFlag = false;
    }

    // ---------- the native UI: what a person does ----------

    public static void focus(boolean hasFocus) {
        focused = hasFocus;
    }

    public static void copy() {
        copyOut = text.codePoints().toArray();
    }

    public static void share() {
        copy();
        shareFlag = true;
    }

    public static String text() {
        return text.toString();
    }

    public static String composing() {
        return composing.toString();
    }

    public static String clipboard() {
        return clipboard;
    }

    // ---------- JNI: IME ----------

    @Implementation
    protected static int nativeImeWanted() {
        return focused ? 1 : 0;
    }

    @Implementation
    protected static void nativeBeginComposing() {
        composing.setLength(0);
    }

    @Implementation
    protected static void nativeCommitChar(int codepoint) {
        text.appendCodePoint(codepoint);
    }

    @Implementation
    protected static void nativeComposingChar(int codepoint) {
        composing.appendCodePoint(codepoint);
    }

    @Implementation
    protected static void nativeDeleteBackward() {
        if (text.length() > 0) {
            text.setLength(text.offsetByCodePoints(text.length(), -1));
        }
    }

    // ---------- JNI: system clipboard -> native ----------

    @Implementation
    protected static void nativeClipChar(int codepoint) {
        incomingClip.appendCodePoint(codepoint);
    }

    @Implementation
    protected static void nativeClipDone() {
        clipboard = incomingClip.toString();
        incomingClip.setLength(0);
    }

    // ---------- JNI: native -> system clipboard ----------

    @Implementation
    protected static int nativeCopyOutCount() {
        return copyOut.length;
    }

    @Implementation
    protected static int nativeCopyOutChar(int index) {
        return copyOut[index];
    }

    @Implementation
    protected static void nativeCopyOutClear() {
        copyOut = new int[0];
    }

    // ---------- JNI: share flag ----------

    @Implementation
    protected static int nativeShareTake() {
        int flag = shareFlag ? 1 : 0;
        shareFlag = false;
        return flag;
    }
}
