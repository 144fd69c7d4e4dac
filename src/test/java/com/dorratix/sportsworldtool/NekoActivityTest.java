package com.dorratix.sportsworldtool;

import static com.dorratix.sportsworldtool.Launch.launch;
import static com.dorratix.sportsworldtool.Launch.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.ShadowNekoActivity;

@RunWith(RobolectricTestRunner.class)
public class NekoActivityTest {
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() {
        ShadowNekoActivity.reset();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static View proxyView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static InputConnection inputConnection(Activity activity) {
        return proxyView(activity).onCreateInputConnection(new EditorInfo());
    }

    private static boolean keyboardShown(Activity activity) {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    private static void assertInOrder(String log, String... steps) {
        int at = 0;
        for (String step : steps) {
            int found = log.indexOf(step, at);
            assertTrue(step + " missing or out of order in\n" + log, found >= 0);
            at = found + step.length();
        }
    }

    // ---------- 1. launch ----------

    @Test
    public void launchLogsEachStepAndAHeartbeatUntilPaused() throws Exception {
        ActivityController<? extends Activity> app = launch();
        assertTrue(app.get() instanceof NekoActivity);
        assertEquals(1, proxyView(app.get()).getWidth());
        idle(6000);
        app.pause();
        assertInOrder(log(app.get()), "onCreate 进入", "JNI 自检通过", "IME 代理视图已挂载",
                "系统剪贴板已接入", "onResume", "心跳 20", "onPause");
    }

    @Test
    public void pauseStopsTheTicksAndASecondResumeStartsNoSecondChain() throws Exception {
        ActivityController<? extends Activity> app = launch();
        app.resume();
        idle(6000);
        assertTrue(log(app.get()).contains("心跳 20"));
        assertFalse("two tick chains", log(app.get()).contains("心跳 40"));
        app.pause();
        idle(6000);
        assertFalse("ticks after pause", log(app.get()).contains("心跳 40"));
        app.resume();
        idle(6000);
        assertTrue(log(app.get()).contains("心跳 40"));
    }

    // ---------- 2. crash breadcrumbs ----------

    private static void throwAtDepth(int depth) {
        if (depth == 0) throw new IllegalStateException("boom");
        throwAtDepth(depth - 1);
    }

    @Test
    public void uncaughtExceptionIsLoggedWithTwentyFramesThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        Activity activity = launch().get();
        Thread worker = new Thread(() -> throwAtDepth(30), "worker");
        worker.start();
        worker.join();

        String log = log(activity);
        assertInOrder(log, "‼ Java 未捕获异常（线程 worker）", "IllegalStateException: boom",
                "    at " + NekoActivityTest.class.getName() + ".throwAtDepth");
        assertEquals(20, log.split("Java:     at ", -1).length - 1);
        assertEquals(1, handedOn.size());
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    // ---------- 3. clipboard in ----------

    @Test
    public void clipboardReachesNativeAtCreateResumeAndEveryChange() throws Exception {
        clipboard().setPrimaryClip(ClipData.newPlainText("x", "a😀b"));
        ActivityController<? extends Activity> app = launch();
        assertEquals("a😀b", ShadowNekoActivity.clipboard());
        assertInOrder(log(app.get()), "已读取系统剪贴板，长度 4", "系统剪贴板已接入",
                "onResume", "已读取系统剪贴板，长度 4");
        clipboard().setPrimaryClip(ClipData.newPlainText("x", "再"));
        assertEquals("再", ShadowNekoActivity.clipboard());
        clipboard().clearPrimaryClip();
        assertEquals("", ShadowNekoActivity.clipboard());
    }

    // ---------- 4. copy out ----------

    @Test
    public void copiedTextGoesToTheClipboardOnTheNextTickWithoutZeros() throws Exception {
        Activity activity = launch().get();
        inputConnection(activity).commitText("a\u0000😀", 1);
        ShadowNekoActivity.copy();
        idle(250);
        ClipData clip = clipboard().getPrimaryClip();
        assertEquals("K神运动", clip.getDescription().getLabel());
        assertEquals("a😀", clip.getItemAt(0).getText().toString());

        // The buffer was cleared: later ticks write nothing over the clipboard.
        clipboard().setPrimaryClip(ClipData.newPlainText("x", "other"));
        idle(1000);
        assertEquals("other", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---------- 5. share ----------

    @Test
    public void sharedTextGoesToTheShareSheetInsteadOfTheClipboard() throws Exception {
        Activity activity = launch().get();
        inputConnection(activity).commitText("运行日志", 1);
        ShadowNekoActivity.share();
        idle(250);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("K神运动 运行日志", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("运行日志", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(clipboard().hasPrimaryClip());

        // The flag was taken: the next copy-out goes to the clipboard.
        ShadowNekoActivity.copy();
        idle(250);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("运行日志", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareFlagRaisedWithNothingCopiedWaitsForTheNextCopyOut() throws Exception {
        Activity activity = launch().get();
        ShadowNekoActivity.share();
        idle(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());

        inputConnection(activity).commitText("z", 1);
        ShadowNekoActivity.copy();
        idle(250);
        Intent send = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("z", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(clipboard().hasPrimaryClip());
    }

    // ---------- 6. keyboard ----------

    @Test
    public void keyboardFollowsWhetherTheNativeSideWantsIt() throws Exception {
        Activity activity = launch().get();
        ShadowNekoActivity.focus(true);
        idle(250);
        assertTrue(proxyView(activity).isFocused());
        assertTrue(keyboardShown(activity));

        ShadowNekoActivity.focus(false);
        idle(250);
        assertFalse(keyboardShown(activity));
    }

    @Test
    public void keyboardActsOnlyOnAChange() throws Exception {
        Activity activity = launch().get();
        idle(1000);
        assertFalse("an initial 0 hides nothing", log(activity).contains("不需要键盘"));

        ShadowNekoActivity.focus(true);
        idle(250);
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(proxyView(activity).getWindowToken(), 0);
        idle(1000);
        assertFalse("shown again without a change", keyboardShown(activity));
    }

    // ---------- 7. typing ----------

    @Test
    public void typedTextReachesTheNativeSide() throws Exception {
        Activity activity = launch().get();
        ShadowNekoActivity.focus(true);
        idle(250);
        InputConnection ic = inputConnection(activity);

        ic.setComposingText("ni", 1);
        assertEquals("ni", ShadowNekoActivity.composing());
        ic.setComposingText("nih", 1);
        assertEquals("nih", ShadowNekoActivity.composing());
        ic.finishComposingText();
        assertEquals("", ShadowNekoActivity.composing());
        assertEquals("nih", ShadowNekoActivity.text());
        assertEquals("nih", ic.getTextBeforeCursor(10, 0).toString());

        ic.setComposingText("ni", 1);
        ic.commitText("你好😀", 1);
        ic.finishComposingText();
        assertEquals("", ShadowNekoActivity.composing());
        assertEquals("nih你好😀", ShadowNekoActivity.text());
        // The keyboard deletes the emoji as two chars: one code point goes.
        ic.deleteSurroundingText(2, 0);
        assertEquals("nih你好", ShadowNekoActivity.text());
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("nih你", ShadowNekoActivity.text());
    }

    @Test
    public void mirrorAnswersTheKeyboardAfterCommitsAndDeletes() throws Exception {
        InputConnection ic = inputConnection(launch().get());
        ic.commitText("abc", 1);
        ic.commitText("de", 1);
        assertEquals("cde", ic.getTextBeforeCursor(3, 0).toString());
        assertEquals("abcde", ic.getTextBeforeCursor(10, 0).toString());

        ic.deleteSurroundingText(2, 0);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.deleteSurroundingText(5, 0);
        assertEquals("", ic.getTextBeforeCursor(3, 0).toString());
        ic.commitText("xy😀", 1);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
        assertEquals("xy", et.text.toString());
        assertEquals(2, et.selectionStart);
        assertEquals(2, et.selectionEnd);
    }
}
