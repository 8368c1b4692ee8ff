/*
 * Tests for the feedback screen, covering sending a message, listing it and opening a link, and
 * for the notice the main screen raises when a newer reply exists. The helpers open the screen
 * with APPKEY, fill the input and press send, and read the last listed FeedbackItem. Replies are
 * seeded on the server under APPKEY and TestFunnyGallery.DEVICE_ID, and their timestamps are in
 * seconds.
 */
package com.ss.android.gallery.funny.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.TestFunnyGallery;
import com.ss.android.gallery.funny.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Replies are stored on the server under this key, so it must match the key the screen is
     * opened with.
     */
    static final String APPKEY = "gallery-funny-android";

    static FeedbackActivity open() {
        return AppHost.launch(FeedbackActivity.class, new Intent().putExtra(FeedbackActivity.KEY_APPKEY, APPKEY));
    }

    static ListView list(FeedbackActivity feedback) {
        return feedback.findViewById(R.id.normal_item_list);
    }

    static FeedbackItem last(FeedbackActivity feedback) {
        ListView list = list(feedback);
        // Polls can run before the first load sets an adapter; a missing adapter or an empty list
        // both give null.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        return count == 0 ? null : (FeedbackItem) list.getAdapter().getItem(count - 1);
    }

    static void send(FeedbackActivity feedback, String text) {
        ((EditText) feedback.findViewById(R.id.feedback_input_text)).setText(text);
        feedback.findViewById(R.id.feedback_send_button).performClick();
    }

    @Test
    public void aSentMessageIsListedAndALinkOpens() throws Exception {
        StubServer server = StubServer.start();
        FeedbackActivity feedback = open();
        // A blank message is sent first. After both sends the server has counted one post, so the
        // blank one never left the device.
        send(feedback, "  ");
        send(feedback, "http://help.example/faq");
        AppHost.waitUntil(() -> last(feedback) != null && last(feedback).content.equals("http://help.example/faq"));
        // A message sent from this device is listed with type 0.
        assertEquals(0, last(feedback).type);
        assertEquals(1, server.hits("/feedback/1/post_message/"));

        // Tapping the last listed row, which holds the link text, must start ACTION_VIEW on that
        // text.
        shadowOf(list(feedback)).performItemClick(list(feedback).getAdapter().getCount() - 1);
        Intent view = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://help.example/faq", view.getDataString());
    }

    /** Starts the main screen and returns the dialog it raises, if one is expected. */
    static AlertDialog mainScreenDialog(boolean expected) throws Exception {
        StubServer server = StubServer.start();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int lists = server.hits("/feedback/1/list/");
        AppHost.launch(MainActivity.class, null);
        AppHost.waitUntil(() -> server.hits("/feedback/1/list/") > lists);
        if (expected)
            AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : latest;
    }

    @Test
    public void aNewerReplyRaisesTheNoticeOnTheMainScreenAndAnOlderOneDoesNot() throws Exception {
        StubServer server = StubServer.start();
        // Seconds, matching the reply timestamps given to addFeedbackReply.
        long now = System.currentTimeMillis() / 1000;
        server.addFeedbackReply(APPKEY, TestFunnyGallery.DEVICE_ID, "first answer", now - 100);
        FeedbackActivity feedback = open();
        // Showing "first answer" at now - 100 sets the reference point: "older answer" at now -
        // 200 is earlier and must raise nothing, while "new answer" at now is later and must raise
        // the notice.
        AppHost.waitUntil(() -> last(feedback) != null && last(feedback).content.equals("first answer"));

        server.addFeedbackReply(APPKEY, TestFunnyGallery.DEVICE_ID, "older answer", now - 200);
        assertNull(mainScreenDialog(false));

        server.addFeedbackReply(APPKEY, TestFunnyGallery.DEVICE_ID, "new answer", now);
        AlertDialog notice = mainScreenDialog(true);
        assertEquals(feedback.getString(R.string.info_has_new_feedback), shadowOf(notice).getTitle().toString());
    }
}
