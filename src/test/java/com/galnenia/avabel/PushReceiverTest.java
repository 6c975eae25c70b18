/*
 * Robolectric tests for MyReceiver, fed the way the push service feeds it: broadcasts whose
 * actions and extras come from JPushInterface, restricted to this package. push() sends a
 * broadcast and idles the main looper, because the receiver runs only when the looper does. Custom
 * messages must appear as toasts only while the game activity is in the foreground; an opened
 * notification must start TestActivity showing its title and text; the remaining actions are
 * checked through log lines under the tag JPush.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Pushes arrive as the push service's broadcasts, to MyReceiver as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String action, Bundle extras) {
        // setPackage limits delivery to this app's receivers, which Robolectric matches against
        // the manifest's intent filters.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void customMessage(String message, String extras) {
        Bundle bundle = new Bundle();
        bundle.putString(JPushInterface.EXTRA_MESSAGE, message);
        bundle.putString(JPushInterface.EXTRA_EXTRA, extras);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, bundle);
    }

    @Test
    public void customMessageReachesTheGameOnlyInFront() {
        ActivityController<ExtendedUnityPlayerActivity> game = GameActivityTest.launch();
        // Trace: message "hello" with extras {"gift":1} gives "message : hello\n" followed by
        // "extras : {\"gift\":1}\n".
        customMessage("hello", "{\"gift\":1}");
        assertEquals("message : hello\nextras : {\"gift\":1}\n", ShadowToast.getTextOfLatestToast());
        customMessage("empty", "{}");
        // An empty JSON object adds no extras line.
        assertEquals("message : empty\n", ShadowToast.getTextOfLatestToast());
        customMessage("broken", "not json");
        // Extras that are not JSON add no extras line and raise nothing.
        assertEquals("message : broken\n", ShadowToast.getTextOfLatestToast());

        // Pausing clears the foreground flag, so a later message, here with null extras, must show
        // no toast at all.
        game.pause();
        int shown = ShadowToast.shownToastCount();
        customMessage("away", null);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void openedNotificationShowsTestActivity() {
        Bundle bundle = new Bundle();
        bundle.putString(JPushInterface.EXTRA_NOTIFICATION_TITLE, "News");
        bundle.putString(JPushInterface.EXTRA_ALERT, "Event starts");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, bundle);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an activity is started
        // from a context that is not an activity, such as a receiver's.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        TextView text = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Two spaces separate the title part from the content part.
        assertEquals("Title : News  Content : Event starts", text.getText().toString());
    }

    @Test
    public void otherActionsAreLogged() {
        Bundle bundle = new Bundle();
        bundle.putString(JPushInterface.EXTRA_REGISTRATION_ID, "reg-1");
        // One bundle carries every extra, so each action below must pick out only its own key.
        bundle.putInt(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
        bundle.putBoolean(JPushInterface.EXTRA_CONNECTION_CHANGE, true);
        bundle.putString(JPushInterface.EXTRA_EXTRA, "rich");
        push(JPushInterface.ACTION_REGISTRATION_ID, bundle);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, bundle);
        push(JPushInterface.ACTION_RICHPUSH_CALLBACK, bundle);
        push(JPushInterface.ACTION_CONNECTION_CHANGE, bundle);
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPush")) {
            log += item.msg + "\n";
        }
        assertTrue(log.contains("接收Registration Id : reg-1"));
        assertTrue(log.contains("接收到推送下来的通知的ID: 7"));
        assertTrue(log.contains("RICH PUSH CALLBACK: rich"));
        assertTrue(log.contains("connected state change to true"));
        // An action the manifest does not name never reaches the receiver; a direct call is logged.
        new MyReceiver().onReceive(app, new Intent("other.ACTION").putExtras(bundle));
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(i -> i.msg.endsWith("Unhandled intent - other.ACTION")));
    }
}
