/*
 * Robolectric tests for ExtendedUnityPlayerActivity, each starting from launch(), which finds the
 * activity through the package's launch intent and runs it through setup. Forwarding of lifecycle
 * events to the SDK helper is checked by counting log lines under the tag SFOnlineHelper, so the
 * order of controller calls decides each expected count. The other tests cover the anti-cheat
 * warning raised from a background thread, the exit dialog's buttons and cancel, the restart
 * intent, and the PendingIntent from getDefalutIntent.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Launches the game activity as Android does, from the manifest's launch intent. */
    static ActivityController<ExtendedUnityPlayerActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line would then fail with a NullPointerException rather than a clear
        // assertion.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ExtendedUnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the activity visible, so every
        // test starts with the game already in the foreground.
        return Robolectric.buildActivity(ExtendedUnityPlayerActivity.class, intent).setup();
    }

    /**
     * Counts the helper's log messages that start with the event name; a prefix match, so any
     * message beginning with "onResume" counts as one resume.
     */
    private static int sdkHelperCalls(String event) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SFOnlineHelper")) {
            if (item.msg.startsWith(event)) n++;
        }
        return n;
    }

    @Test
    public void startsAndForwardsItsLifecycle() {
        ActivityController<ExtendedUnityPlayerActivity> controller = launch();
        ExtendedUnityPlayerActivity activity = controller.get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, ExtendedUnityPlayerActivity.instance);
        assertTrue(activity.getContentView() instanceof ExtendedUnityPlayer);
        // The player view must be the first child of the window's content frame, not merely
        // attached somewhere below it.
        assertSame(activity.getContentView(), ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1, sdkHelperCalls("onCreate"));
        assertTrue(ExtendedUnityPlayerActivity.isForeground);
        // The SDK resume comes 1000 ms after Unity's.
        assertEquals(0, sdkHelperCalls("onResume"));
        // The main looper is paused in Robolectric, so the delayed SDK resume runs only when the
        // clock is moved on by the full 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, sdkHelperCalls("onResume"));

        controller.pause();
        assertFalse(ExtendedUnityPlayerActivity.isForeground);
        assertEquals(1, sdkHelperCalls("onPause"));
        // stop then restart must produce exactly one onRestart, and the resume at the end must set
        // the foreground flag again.
        controller.stop().restart().start().resume();
        assertEquals(1, sdkHelperCalls("onRestart"));
        assertTrue(ExtendedUnityPlayerActivity.isForeground);
        controller.pause().stop().destroy();
        assertEquals(1, sdkHelperCalls("onDestroy"));
    }

    @Test
    public void hackDetectionShowsWarning() throws Exception {
        ExtendedUnityPlayerActivity activity = launch().get();
        // Calling from a separate thread, as an anti-cheat callback would; the dialog exists only
        // after the main looper idles, so the activity posts it to the UI thread.
        Thread antiCheat = new Thread(() -> activity.OnHackDetected(1, "hack"));
        antiCheat.start();
        antiCheat.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("系统提示", shadowOf(dialog).getTitle());
        assertEquals("检测到外挂程序，游戏即将关闭！", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Showing the warning does not by itself finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitGameAsksFirst() {
        ExtendedUnityPlayerActivity activity = launch().get();
        activity.exitgame();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("继续游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The negative button keeps the game running; idling runs whatever the click posted before
        // finishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.exitgame();
        // Cancelling the dialog, as the back key does, also leaves the game running.
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(activity.isFinishing());
        activity.exitgame();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Only the positive button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartRelaunchesThroughLaunchIntent() {
        ExtendedUnityPlayerActivity activity = launch().get();
        activity.RestartGame();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExtendedUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set on the relaunch intent, alongside finishing the
        // current activity.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void defaultIntentIsAnActivityPendingIntent() {
        ExtendedUnityPlayerActivity activity = launch().get();
        PendingIntent pending = activity.getDefalutIntent(PendingIntent.FLAG_UPDATE_CURRENT);
        assertTrue(shadowOf(pending).isActivityIntent());
        // The PendingIntent must target an activity, use request code 1, and carry exactly the
        // flags passed in.
        assertEquals(1, shadowOf(pending).getRequestCode());
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT, shadowOf(pending).getFlags());
    }
}
