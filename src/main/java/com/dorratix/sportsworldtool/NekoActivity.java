/*
 * Connects a NativeActivity's native library to the Android soft keyboard, system clipboard and
 * share sheet. While the activity is resumed, a 250 ms main-thread heartbeat asks the native side
 * whether it wants a keyboard and drains any text it has copied out. That text goes either to a
 * share chooser or to the clipboard. Keyboard input arrives through a 1x1 focusable proxy view,
 * whose InputConnection forwards composing, committed and deleted text as native calls and mirrors
 * committed text to answer the keyboard's queries. The current clipboard text is pushed to the
 * native side one code point at a time on create, on resume and on every clip change. Each step
 * writes breadcrumbs to logcat and to an appended file, and most steps catch Throwable so that
 * failures are logged rather than thrown.
 */
package com.dorratix.sportsworldtool;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 原生 Activity + 输入法收发文字桥。
 *
 * <p>一个 1x1、可获焦的 IME 代理视图接收输入法文字，逐 code point 送入原生库；
 * 按原生库的需求绑定/收起键盘。系统剪贴板内容逐 code point 推入原生库；原生库复制出的
 * 文字由心跳轮询取回，写入系统剪贴板，或在原生库置了分享标志时交给系统分享面板。
 */
public class NekoActivity extends NativeActivity {
    /**
     * Loaded once in the static initializer below, and every native method declared in this class
     * resolves against it.
     */
    private static final String NATIVE_LIB = "nekosportsworldtool";
    private static final String TAG = "NekoIme";

    static {
        try {
            // A load failure is only logged, so the class still initializes; the JNI self-check in
            // onCreate then records whether the native methods actually work.
            System.loadLibrary(NATIVE_LIB);
        } catch (Throwable t) {
            Log.e(TAG, "‼ 加载本库失败，Java→Rust 的调用将全部不可用", t);
        }
    }

    // ---------- JNI：IME ----------
    private static native int nativeImeWanted();
    /**
     * Called at the start of every setComposingText, finishComposingText and commitText, before
     * that call's characters are sent.
     */
    private static native void nativeBeginComposing();
    private static native void nativeCommitChar(int codepoint);
    private static native void nativeComposingChar(int codepoint);
    private static native void nativeDeleteBackward();

    // ---------- JNI：系统剪贴板 -> 原生库 ----------
    // 逐 code point 推入，nativeClipDone 收尾。
    private static native void nativeClipChar(int codepoint);
    private static native void nativeClipDone();

    // ---------- JNI：原生库 -> 系统剪贴板（Java 心跳轮询）----------
    private static native int nativeCopyOutCount();
    /**
     * Read for index 0 to count-1 by the heartbeat; a returned value of zero or below is skipped
     * rather than appended.
     */
    private static native int nativeCopyOutChar(int index);
    /**
     * The heartbeat calls this after every character has been read, and before nativeShareTake, so
     * one batch is delivered once.
     */
    private static native void nativeCopyOutClear();

    // ---------- JNI：分享标志（取并清零）----------
    private static native int nativeShareTake();

    // ---------- 运行状况心跳 ----------
    private static final long TICK_MS = 250;
    /**
     * Counts ticks since this activity instance was created; it is not reset on pause.
     */
    private int tickCount = 0;

    // 写于 filesDir 的面包屑日志文件（追加写），同时打到 logcat。
    private File crumbFile;
    /**
     * Writes to logcat first, so logcat still gets the line if the file write fails. It then opens
     * the file in append mode, writes one UTF-8 line stamped HH:mm:ss.SSS, and closes it. Any
     * error, including from getFilesDir, is swallowed so logging never throws into its caller.
     * Nothing in this class truncates the file, so it accumulates across runs.
     */
    private void crumb(String msg) {
        Log.i(TAG, msg);
        try {
            if (crumbFile == null) crumbFile = new File(getFilesDir(), "last_run.log");
            String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            // 追加写
            FileOutputStream out = new FileOutputStream(crumbFile, true);
            try {
                out.write(("[" + ts + "] Java: " + msg + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }

    // 异常侧写：异常本身 + 前 20 帧栈。
    private void logThrown(String where, Throwable t) {
        crumb("‼ " + where + " 抛异常：" + t);
        StackTraceElement[] frames = t.getStackTrace();
        // Caps output at 20 frames; a 5-frame trace prints all 5 and a 50-frame trace prints the
        // top 20.
        int n = Math.min(frames.length, 20);
        for (int i = 0; i < n; i++) {
            crumb("    at " + frames[i]);
        }
    }

    /**
     * Bound to the main looper, so tickTask runs on the same thread as the lifecycle callbacks
     * that set ticking.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * True from onResume until onPause; it stops a second heartbeat from being posted and lets a
     * running tick decide whether to reschedule.
     */
    private boolean ticking = false;
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            try {
                // 把 Rust 诉求的 IME 模式同步到系统键盘。
                syncImeWithEgui();

                tickCount++;
                if (tickCount % 20 == 0) {
                    crumb("心跳 " + tickCount);
                }

                // 取回原生库复制出的逐 char 缓冲：有分享标志则分享，否则写入系统剪贴板。
                int count = nativeCopyOutCount();
                // A count of zero or less means nothing was copied out, and the buffer, clear and
                // share-flag calls are all skipped.
                if (count > 0) {
                    // Capacity is a hint in chars; supplementary code points take two chars each,
                    // and the builder grows as needed.
                    StringBuilder sb = new StringBuilder(count);
                    for (int i = 0; i < count; i++) {
                        int cp = nativeCopyOutChar(i);
                        // Zero entries are dropped, so native values [72, 0, 105] yield "Hi".
                        if (cp > 0) {
                            sb.appendCodePoint(cp);
                        }
                    }
                    nativeCopyOutClear();
                    // Taken after the clear so the flag applies to exactly this batch; taking it
                    // also resets it natively, so the next batch defaults to the clipboard.
                    boolean share = nativeShareTake() != 0;
                    String text = sb.toString();
                    if (share) {
                        shareText(text);
                    } else {
                        writeSystemClipboard(text);
                    }
                    // The length reported here is in UTF-16 chars, not code points.
                    Log.i(TAG, "剪贴板/分享已处理，长度 " + sb.length());
                }
            } catch (Throwable t) {
                logThrown("tickTask", t);
            }
            // Rescheduling is in its own try, so an exception in the tick body does not end the
            // heartbeat. Checking ticking lets onPause stop the loop even if a tick is already
            // running.
            try {
                if (ticking) {
                    tickHandler.postDelayed(this, TICK_MS);
                }
            } catch (Throwable t) {
                logThrown("tickTask.postDelayed", t);
            }
        }
    };

    private ClipboardManager clipboard;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    /**
     * Kept so onDestroy can tell whether this handler is still the installed default before
     * restoring the previous one.
     */
    private Thread.UncaughtExceptionHandler crashHandler;
    private Thread.UncaughtExceptionHandler previousHandler;
    private ImeProxyView imeView;
    /**
     * Set to the most recent connection from onCreateInputConnection, so that bindImeToProxyView
     * can clear its mirror when focus moves.
     */
    private NekoInputConnection inputConnection;

    // -------------------- 生命周期 --------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate, so the file shows entry even if the native startup in
        // super fails.
        crumb("onCreate 进入");
        super.onCreate(savedInstanceState);
        crumb("super.onCreate 返回（原生线程已启动）");

        // Java 未捕获异常侧写：先记面包屑，再交给原默认处理器。
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is still called afterward, so normal crash handling goes on
        // after the breadcrumbs are written. onDestroy puts it back, so a recreated activity does
        // not wrap this one.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = (thread, ex) -> {
            Log.e(TAG, "‼ Java 未捕获异常（线程 " + thread.getName() + "）", ex);
            crumb("‼ Java 未捕获异常（线程 " + thread.getName() + "）");
            logThrown("未捕获", ex);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        });

        // JNI 自检：确认 Java→Rust 的 native 已关联。
        try {
            // First native call of the activity; a link failure is caught here and logged, and the
            // rest of onCreate continues.
            int probe = nativeImeWanted();
            crumb("JNI 自检通过（nativeImeWanted -> " + probe + "）");
        } catch (Throwable t) {
            crumb("‼ JNI 自检失败：Java→Rust 的调用全部不可用（库未关联到本类加载器？）");
            logThrown("JNI 自检", t);
        }

        // IME 代理视图：1x1、可获焦，键盘绑定到它。
        try {
            imeView = new ImeProxyView(this);
            android.widget.FrameLayout.LayoutParams lp =
                    new android.widget.FrameLayout.LayoutParams(1, 1);
            // Added on top of the native content; at 1x1 pixels and transparent, it exists only to
            // hold focus and the keyboard connection.
            addContentView(imeView, lp);
            crumb("IME 代理视图已挂载");
        } catch (Throwable t) {
            logThrown("onCreate/挂载 IME 视图", t);
        }

        // 布局变化侧写：窗口 decor 尺寸一变就记一行。
        try {
            getWindow().getDecorView().addOnLayoutChangeListener(
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        int w = right - left, h = bottom - top;
                        int ow = oldRight - oldLeft, oh = oldBottom - oldTop;
                        // Only size changes are logged; relayouts that just move the decor view
                        // without resizing it are ignored.
                        if (w != ow || h != oh) {
                            crumb("窗口布局 " + ow + "x" + oh + " → " + w + "x" + h
                                    + "（键盘弹出/收起会触发）");
                        }
                    });
        } catch (Throwable t) {
            logThrown("onCreate/注册布局监听", t);
        }

        try {
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Stored in clipListener so onDestroy can unregister the same instance.
                clipboard.addPrimaryClipChangedListener(
                        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                            @Override
                            public void onPrimaryClipChanged() {
                                pushClipboardToRust();
                            }
                        });
                pushClipboardToRust(); // 首次推送当前剪贴板
                crumb("系统剪贴板已接入");
            } else {
                Log.e(TAG, "取不到 ClipboardManager");
            }
        } catch (Throwable t) {
            logThrown("onCreate/接入剪贴板", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            crumb("onResume");
            // The clipboard is re-read on every resume, in addition to the change listener.
            pushClipboardToRust();
            // Posts only when not already ticking, and the first tick runs after TICK_MS rather
            // than immediately.
            if (!ticking) {
                ticking = true;
                tickHandler.postDelayed(tickTask, TICK_MS);
            }
        } catch (Throwable t) {
            logThrown("onResume", t);
        }
    }

    @Override
    protected void onPause() {
        try {
            crumb("onPause（退到后台）");
            // Clearing ticking stops a tick in progress from rescheduling, and removeCallbacks
            // drops a tick already queued.
            ticking = false;
            tickHandler.removeCallbacks(tickTask);
        } catch (Throwable t) {
            logThrown("onPause", t);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if (clipboard != null) {
                clipboard.removePrimaryClipChangedListener(clipListener);
            }
            // Restores the previous handler only if ours is still the default, so a handler
            // installed later by other code is left in place.
            if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
                Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            }
        } catch (Throwable t) {
            logThrown("onDestroy", t);
        }
        super.onDestroy();
    }

    /** 窗口拿到焦点时，请求把焦点给代理视图。 */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            crumb("onWindowFocusChanged hasFocus=" + hasFocus);
            // Each time the window regains focus, focus is requested for the proxy view so a later
            // showSoftInput has a focused target.
            if (hasFocus && imeView != null) {
                boolean got = imeView.requestFocus();
                Log.i(TAG, "请求 IME 焦点=" + got + "，当前焦点视图=" + getCurrentFocus());
            }
        } catch (Throwable t) {
            logThrown("onWindowFocusChanged", t);
        }
    }

    // -------------------- 剪贴板 --------------------

    private void pushClipboardToRust() {
        // With no ClipboardManager, nothing is sent, not even nativeClipDone.
        if (clipboard == null) {
            return;
        }
        try {
            String text = "";
            ClipData clip = clipboard.getPrimaryClip();
            // An empty or missing clip leaves text as "", so the native side gets nativeClipDone
            // with no characters before it. Only the first item is read, and coerceToText converts
            // non-text items to text.
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence cs = clip.getItemAt(0).coerceToText(this);
                text = cs != null ? cs.toString() : "";
            }
            // 逐 code point 推入原生库
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                nativeClipChar(cp);
                // Advances by the code point's char count, so "a😀" (three chars) sends two code
                // points while i goes 0, 1, 3.
                i += Character.charCount(cp);
            }
            nativeClipDone();
            crumb("已读取系统剪贴板，长度 " + text.length());
        } catch (Throwable t) {
            logThrown("pushClipboardToRust", t);
        }
    }

    /** 把文本写入系统剪贴板。 */
    private void writeSystemClipboard(String text) {
        if (clipboard == null) {
            return;
        }
        try {
            // Sent as a single plain-text item, which replaces whatever clip was there.
            clipboard.setPrimaryClip(ClipData.newPlainText("K神运动", text));
            crumb("已写入系统剪贴板，长度 " + text.length());
        } catch (Throwable t) {
            logThrown("writeSystemClipboard（长度 " + text.length() + "）", t);
        }
    }

    // -------------------- 输入法 --------------------

    private int lastImeWanted = 0;

    private void syncImeWithEgui() {
        int want = nativeImeWanted();
        // Edge-triggered, acting only when the wanted value changes; a native sequence 0, 1, 1, 0
        // binds on the second tick and hides on the fourth. lastImeWanted is updated before
        // binding, so a failed bind is not retried until the value changes again.
        if (want == lastImeWanted) {
            return;
        }
        lastImeWanted = want;
        if (want != 0) {
            bindImeToProxyView();
        } else {
            hideIme();
        }
    }

    /**
     * 先把焦点给代理视图（requestFocus 失败再试 requestFocusFromTouch），拿到焦点后
     * 再请求显示键盘；聚焦失败时记下焦点快照并退出。
     */
    private void bindImeToProxyView() {
        try {
            if (imeView == null) {
                return;
            }
            // The focus steps, including the mirror reset, run only when focus is moving to the
            // proxy view; if it is already focused, only showSoftInput is requested again.
            if (getCurrentFocus() != imeView) {
                boolean got = imeView.requestFocus();
                if (!got) {
                    crumb("聚焦覆盖视图失败（requestFocus）："
                            + describeFocus());
                    // Its return value is not used; success is judged by checking getCurrentFocus
                    // afterward.
                    imeView.requestFocusFromTouch();
                    if (getCurrentFocus() != imeView) {
                        crumb("聚焦覆盖视图失败（requestFocusFromTouch 也无效）："
                                + describeFocus());
                        return;
                    }
                }
                crumb("聚焦覆盖视图成功：" + describeFocus());
                if (inputConnection != null) {
                    // A fresh focus session starts with nothing committed, so the keyboard's view
                    // of prior text is cleared.
                    inputConnection.resetMirror();
                }
            }
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                crumb("取不到 InputMethodManager");
                return;
            }
            // The shown result is only logged; no fallback is tried if it is false.
            boolean shown = imm.showSoftInput(imeView, InputMethodManager.SHOW_IMPLICIT);
            crumb("已请求输入法绑定到覆盖视图，shown=" + shown);
        } catch (Throwable t) {
            logThrown("bindImeToProxyView", t);
        }
    }

    /** 焦点与可焦点性快照：沿父链打出每一级的 descendantFocusability。 */
    private String describeFocus() {
        // Dereferences imeView without a check; both callers reach it only after their own null
        // check on imeView.
        StringBuilder sb = new StringBuilder();
        sb.append("当前焦点=").append(getCurrentFocus());
        sb.append("，可聚焦=").append(imeView.isFocusable());
        sb.append("，触摸模式可聚焦=").append(imeView.isFocusableInTouchMode());
        sb.append("，可见=").append(imeView.isShown());
        sb.append("，窗口有焦点=").append(imeView.hasWindowFocus());
        sb.append("，处于触摸模式=").append(imeView.isInTouchMode());
        sb.append("，祖先焦点策略=[");
        android.view.ViewParent p = imeView.getParent();
        boolean first = true;
        // Walks from the proxy's parent up to the root, where getParent returns null, giving
        // output such as "FrameLayout(AFTER) < ...".
        while (p != null) {
            if (!first) sb.append(" < ");
            sb.append(p.getClass().getSimpleName());
            if (p instanceof android.view.ViewGroup) {
                sb.append("(").append(focusStrategyName(
                        ((android.view.ViewGroup) p).getDescendantFocusability()))
                        .append(")");
            }
            first = false;
            p = p.getParent();
        }
        sb.append("]");
        return sb.toString();
    }

    private static String focusStrategyName(int s) {
        if (s == android.view.ViewGroup.FOCUS_BEFORE_DESCENDANTS) return "BEFORE";
        if (s == android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS) return "AFTER";
        if (s == android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS) return "BLOCK(致命：子视图拿不到焦点)";
        // Values not matched above print as "?" followed by the number.
        return "?" + s;
    }

    private void hideIme() {
        try {
            if (imeView == null) {
                return;
            }
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Hides using the proxy view's window token with no flags.
                imm.hideSoftInputFromWindow(imeView.getWindowToken(), 0);
                crumb("egui 已不需要键盘，收起");
            }
        } catch (Throwable t) {
            logThrown("hideIme", t);
        }
    }

    // -------------------- 分享 --------------------

    /** 把文本交给系统分享面板。 */
    private void shareText(String text) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "K神运动 运行日志");
            send.putExtra(Intent.EXTRA_TEXT, text);
            // Wrapped in a chooser so the user picks a target; a failure to start it is caught and
            // logged below.
            startActivity(Intent.createChooser(send, "分享日志"));
            crumb("已拉起分享面板，长度 " + text.length());
        } catch (Throwable t) {
            logThrown("shareText", t);
        }
    }

    // -------------------- IME 代理视图 --------------------

    /** 可获焦的代理视图：键盘绑定到它，并由它提供 InputConnection。 */
    private final class ImeProxyView extends View {
        ImeProxyView(Context context) {
            super(context);
            setFocusable(true);
            // Focusable in touch mode too, so requestFocus can succeed while the device is in
            // touch mode.
            setFocusableInTouchMode(true);
            setBackgroundColor(Color.TRANSPARENT);
        }

        // 不消费触摸。
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returns false so the view never consumes a touch.
            return false;
        }

        // 恒放行代理检查。
        @Override
        public boolean checkInputConnectionProxy(View view) {
            try {
                // Always returns true, whichever view is passed.
                crumb("checkInputConnectionProxy -> true（键盘请求放行）");
            } catch (Throwable t) {
                logThrown("checkInputConnectionProxy", t);
            }
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            try {
                crumb("onCreateInputConnection 被调用 —— IME 已指向本视图");
                // 纯文本、无联想。
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                // 不进全屏提取界面；回车键为「完成」。
                outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_ACTION_DONE;
                if (imeView == null) {
                    Log.e(TAG, "imeView 为空，放弃接入 IME");
                    return null;
                }
                // Each call creates a new connection with an empty mirror and replaces the field,
                // so earlier mirrored text is not carried over.
                inputConnection = new NekoInputConnection();
                return inputConnection;
            } catch (Throwable t) {
                Log.e(TAG, "onCreateInputConnection 失败", t);
                return null;
            }
        }
    }

    /** 把输入法文字逐 code point 发给原生库，并维护已提交文字的镜像以回应输入法查询。 */
    private final class NekoInputConnection extends BaseInputConnection {
        /**
         * Holds committed text only, with the cursor treated as always at its end; composing text
         * is kept in composingText until it is finished.
         */
        private final StringBuilder mirror = new StringBuilder();

        NekoInputConnection() {
            // Passes the proxy view as the target and marks the connection as a full editor.
            super(imeView, true);
        }

        void resetMirror() {
            mirror.setLength(0);
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags) {
            int end = mirror.length();
            // Returns the last length chars: with mirror "hello" and length 3 it returns "llo",
            // and any length of 5 or more returns the whole mirror.
            int start = Math.max(0, end - length);
            return mirror.substring(start, end);
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags) {
            // Returns "" because the cursor is always reported at the end, so nothing follows it.
            return "";
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            return "";
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            return 0;
        }

        @Override
        public android.view.inputmethod.ExtractedText getExtractedText(
                android.view.inputmethod.ExtractedTextRequest request, int flags) {
            android.view.inputmethod.ExtractedText et =
                    new android.view.inputmethod.ExtractedText();
            // Reports the whole mirror with the selection collapsed at its end; partial offsets of
            // -1 mark this as full text rather than a change range.
            et.text = mirror.toString();
            et.startOffset = 0;
            et.selectionStart = mirror.length();
            et.selectionEnd = mirror.length();
            et.partialStartOffset = -1;
            et.partialEndOffset = -1;
            return et;
        }

        @Override
        public boolean setSelection(int start, int end) {
            // Accepts any selection but leaves the mirror and cursor unchanged.
            return true;
        }

        /**
         * A null text sends nothing. Otherwise each code point goes out as one native call, so a
         * surrogate pair is sent as a single value.
         */
        private void sendChars(CharSequence text, boolean composing) {
            if (text == null) {
                return;
            }
            int len = text.length();
            for (int i = 0; i < len; ) {
                int cp = Character.codePointAt(text, i);
                if (composing) {
                    nativeComposingChar(cp);
                } else {
                    nativeCommitChar(cp);
                }
                i += Character.charCount(cp);
            }
        }

        /** The text of the current composition, committed by finishComposingText. */
        private String composingText = "";

        /**
         * Per connection, only the first setComposingText is logged, to keep the breadcrumb file
         * from filling with every keystroke.
         */
        private boolean firstComposing = true;

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            try {
                if (firstComposing) {
                    firstComposing = false;
                    crumb("setComposingText: " + text);
                }
                // Each update restarts the composition and resends the full composing text, so
                // typing "n" then "ni" sends "n", then a new begin followed by "n", "i".
                nativeBeginComposing();
                sendChars(text, true);
                // Remembered so finishComposingText can commit the same text; null becomes "".
                composingText = text != null ? text.toString() : "";
            } catch (Throwable t) {
                logThrown("setComposingText", t);
            }
            return true;
        }

        @Override
        public boolean finishComposingText() {
            try {
                // The composition is ended and its text is committed and added to the mirror.
                nativeBeginComposing();
                // If there is no composition, composingText is "" and only the begin call reaches
                // the native side.
                sendChars(composingText, false);
                mirror.append(composingText);
                composingText = "";
            } catch (Throwable t) {
                logThrown("finishComposingText", t);
            }
            return true;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            try {
                crumb("commitText: " + text);
                nativeBeginComposing();
                // Dropping any pending composition here means a later finishComposingText commits
                // nothing twice.
                composingText = "";
                sendChars(text, false);
                if (text != null) {
                    mirror.append(text);
                }
            } catch (Throwable t) {
                logThrown("commitText", t);
            }
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            try {
                crumb("deleteSurroundingText before=" + beforeLength);
                // beforeLength is in chars. Each step sends one native delete and trims one code
                // point (one or two chars) from the mirror, and the mirror never goes below empty.
                // afterLength is ignored because nothing is ever reported after the cursor.
                for (int i = 0; i < beforeLength; i++) {
                    // A native delete is sent each step even when the mirror is empty. With mirror
                    // "a😀" and beforeLength 2, the first step removes the two-char emoji and
                    // advances i by one extra, so only one delete is sent.
                    nativeDeleteBackward();
                    if (mirror.length() > 0) {
                        int n = Character.charCount(mirror.codePointBefore(mirror.length()));
                        mirror.setLength(mirror.length() - n);
                        i += n - 1;
                    }
                }
            } catch (Throwable t) {
                logThrown("deleteSurroundingText", t);
            }
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            try {
                // Only the down event of DEL is handled here; its up event and all other keys fall
                // through to the base implementation.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    crumb("sendKeyEvent DEL");
                    nativeDeleteBackward();
                    if (mirror.length() > 0) {
                        // offsetByCodePoints steps back one whole code point, so a trailing
                        // surrogate pair is removed together.
                        mirror.setLength(mirror.offsetByCodePoints(mirror.length(), -1));
                    }
                    return true;
                }
                return super.sendKeyEvent(event);
            } catch (Throwable t) {
                logThrown("sendKeyEvent", t);
                return false;
            }
        }
    }
}
