/*
 * Tests the comment and vote widget that ExhibitionActivity2 hosts, the ShareActivity comments
 * page with sign-in through AuthActivity, and AboutActivity. The StubServer is seeded through
 * mComments and mActions and inspected through mRequests, mPlainRequests and mSessions, while
 * mFailingFiles forces network errors. Activities that another activity starts are not run by
 * Robolectric, so the tests capture each started intent and build the target activity from it by
 * hand. Results are also handed back by hand.
 */
package com.ss.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.gallery.funny.AppHost;
import com.ss.android.gallery.funny.R;
import com.ss.android.gallery.funny.activity.ExhibitionActivity2;
import com.ss.android.gallery.funny.data.Picture;
import com.ss.android.sdk.activity.AboutActivity;
import com.ss.android.sdk.activity.AuthActivity;
import com.ss.android.sdk.activity.ShareActivity;
import com.ss.android.sdk.view.DotIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpipeTest {

    /** A picture the server already has n comments on. */
    static Picture commented(StubServer server, int n) throws Exception {
        StubServer.Pic pic = server.addPicture("heavy", "heavy_1.png", "commented", System.currentTimeMillis());
        JSONArray comments = new JSONArray();
        for (int i = n; i > 0; i--)
            comments.put(new JSONObject().put("id", i).put("timestamp", 1000 + i).put("user_name", "user" + i)
                    .put("text", "comment " + i).put("platform", "sina_weibo")
                    .put("user_profile_image_url", "http://api.share-service.example/avatars/avatar.png"));
        server.mComments.put(pic.url(), comments);
        return AppHost.picture(pic);
    }

    static ExhibitionActivity2 viewer(Picture p) {
        ArrayList<Picture> data = new ArrayList<Picture>();
        data.add(p);
        // These are the same extras the older viewer takes, here carrying a single picture under
        // its own tag.
        Intent intent = new Intent().putExtra("title", "t").putExtra("tag", p.mTag).putExtra("index", 0)
                .putExtra("offset", 0).putExtra("exclusive", true).putParcelableArrayListExtra("data", data);
        return AppHost.launch(ExhibitionActivity2.class, intent);
    }

    static SpipeView widget(Activity host) {
        return host.findViewById(R.id.sdk_view);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsCountsAndRecentCommentsAndVotesOnce() throws Exception {
        StubServer server = StubServer.start();
        Picture p = commented(server, 7);
        // The map must be mutable, because the server raises the digg count when a vote succeeds.
        server.mActions.put(p.mUrl, new java.util.LinkedHashMap<>(java.util.Map.of("digg", 4, "bury", 1, "favorite", 0)));
        ExhibitionActivity2 host = viewer(p);
        AppHost.waitUntil(() -> widget(host) != null && ((LinearLayout) widget(host).findViewById(R.id.ss_comment_container)).getChildCount() > 0);
        SpipeView view = widget(host);
        LinearLayout rows = view.findViewById(R.id.ss_comment_container);
        assertEquals("4", text(view, R.id.ss_digg));
        assertEquals("1", text(view, R.id.ss_bury));
        assertEquals("7 comments", text(view, R.id.ss_comment_count));
        // Of the 7 comments, 5 rows are shown, with the newest ("comment 7") first.
        assertEquals(5, rows.getChildCount());
        assertEquals("comment 7", text(rows.getChildAt(0), R.id.ss_content));
        AppHost.waitUntil(() -> AppHost.showsPicture((ImageView) rows.getChildAt(0).findViewById(R.id.ss_avatar)));

        // While the picture's URL fails, a digg must end in the network-error toast. The retry
        // that follows must still count, so the failed attempt did not mark the vote as cast.
        server.mFailingFiles.add(p.mUrl);
        view.findViewById(R.id.ss_digg).performClick();
        AppHost.waitUntil(() -> host.getString(R.string.ss_error_network_error).equals(ShadowToast.getTextOfLatestToast()));
        server.mFailingFiles.clear();
        view.findViewById(R.id.ss_digg).performClick();
        AppHost.waitUntil(() -> text(view, R.id.ss_digg).equals("5"));
        assertEquals(host.getString(R.string.ss_digg_ok), ShadowToast.getTextOfLatestToast());

        // A second viewer of the same picture shows 5 and refuses a further digg with the
        // duplicate toast, and the server count stays at 5.
        ExhibitionActivity2 again = viewer(p);
        AppHost.waitUntil(() -> text(widget(again), R.id.ss_digg).equals("5"));
        widget(again).findViewById(R.id.ss_digg).performClick();
        AppHost.waitUntil(() -> host.getString(R.string.ss_dup_digg_or_bury).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, (int) server.mActions.get(p.mUrl).get("digg"));
    }

    /**
     * The click only records the started intent, so the comments page is built from that intent
     * and set up here.
     */
    static ActivityController<ShareActivity> comments(ExhibitionActivity2 host) {
        host.findViewById(R.id.start_comment).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        return controller;
    }

    static int listed(ShareActivity share) {
        ListView list = share.findViewById(R.id.ss_list);
        // Footer rows are excluded, so the result counts comments only.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Signs in to the first platform the way the sign-in page does, and returns the session. */
    static String signIn(ShareActivity share) throws Exception {
        // The first entry in the sign-in dialog's platform list starts AuthActivity with the auth
        // page's URL. The page is fetched directly, and its first href is taken as the callback
        // URL. Passing that URL to the web view client stands for the page navigating there, which
        // must finish AuthActivity. Its result is then delivered to the share page by hand.
        LinearLayout platforms = ShadowDialog.getLatestDialog().findViewById(R.id.ss_platform_list);
        platforms.getChildAt(0).performClick();
        Intent auth = shadowOf(share).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        String page;
        try (InputStream in = new URL(auth.getDataString()).openStream()) {
            page = new String(in.readAllBytes(), "UTF-8");
        }
        Matcher callback = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(callback.find());
        AuthActivity authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        WebView web = authActivity.findViewById(R.id.ss_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback.group(1));
        assertTrue(authActivity.isFinishing());
        shadowOf(share).receiveResult(auth, shadowOf(authActivity).getResultCode(), shadowOf(authActivity).getResultIntent());
        return sessionOf(callback.group(1));
    }

    static String sessionOf(String callback) {
        // 12 is the length of "session_key=". The session is everything after it, so this works
        // only when the key is the last parameter of the callback.
        return callback.substring(callback.indexOf("session_key=") + 12);
    }

    @Test
    public void commentsPageSignInPostAndHandBackTheCount() throws Exception {
        StubServer server = StubServer.start();
        Picture p = commented(server, 12);
        ExhibitionActivity2 host = viewer(p);
        ActivityController<ShareActivity> controller = comments(host);
        ShareActivity share = controller.get();
        ListView list = share.findViewById(R.id.ss_list);
        // 12 comments arrive in two requests of 10, at offset 0 and offset 10.
        AppHost.waitUntil(() -> listed(share) == 12);
        assertTrue(server.mRequests.stream().anyMatch(r -> r.startsWith("/data/get_comments/?count=10&offset=0&")));
        assertTrue(server.mRequests.stream().anyMatch(r -> r.startsWith("/data/get_comments/?count=10&offset=10&")));

        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.ss_share_text);
        input.setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.ss_share_btn).performClick();
        // Sending empty text is refused with a toast.
        assertEquals(share.getString(R.string.ss_error_empty_content), ShadowToast.getTextOfLatestToast());
        input.setText("x".repeat(150));
        // The input holds at most 140 characters, so the 150 typed are cut to 140.
        assertEquals(140, input.getText().length());

        String session = signIn(share);
        // The send button becomes enabled once sign-in completes; idling the looper then runs any
        // UI work still pending.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ss_share_btn).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        input.setText("a fine picture");
        ShadowDialog.getLatestDialog().findViewById(R.id.ss_share_btn).performClick();
        // The new comment appears at the top of the list, and both the list and the server reach
        // 13. The post request carried the signed-in session.
        AppHost.waitUntil(() -> listed(share) == 13);
        assertEquals("a fine picture", ((com.ss.android.sdk.data.CommentItem) list.getAdapter().getItem(0)).mContent);
        assertEquals(13, server.mComments.get(p.mUrl).length());
        assertTrue(server.mRequests.stream().anyMatch(r -> r.startsWith("/data/post_message/") && r.contains("session_key=" + session)));

        share.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // Leaving the page reports one posted comment back to the caller.
        assertEquals(1, shadowOf(share).getResultIntent().getIntExtra("post_count", 0));

        // Clearing the server's sessions makes the saved session invalid, so posting from a new
        // comments page must end in one of the two session-expired toasts.
        server.mSessions.clear();
        ShareActivity expired = comments(host).get();
        input = ShadowDialog.getLatestDialog().findViewById(R.id.ss_share_text);
        input.setText("again");
        AppHost.waitUntil(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.ss_share_btn).performClick();
        AppHost.waitUntil(() -> expired.getString(R.string.ss_send_fail_session_expire).equals(ShadowToast.getTextOfLatestToast())
                || expired.getString(R.string.ss_states_fail_session_expire).equals(ShadowToast.getTextOfLatestToast()));

        // the session key stays out of the log, shared storage and plain http
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(session)));
        // Every regular file under external storage is read as ISO-8859-1, which maps each byte to
        // one character, so the key is found even inside binary files.
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            assertTrue(files.filter(Files::isRegularFile).noneMatch(f -> holds(f, session)));
        }
        assertTrue(server.mPlainRequests.stream().noneMatch(r -> r.contains(session)));
    }

    static boolean holds(Path file, String text) {
        try {
            return new String(Files.readAllBytes(file), "ISO-8859-1").contains(text);
        } catch (IOException e) {
            // The checked IOException becomes an AssertionError so that the method can be used
            // inside the stream's lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aboutShowsTheAppPagesWithTheirDots() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        DotIndicatorView dots = about.findViewById(R.id.ss_dot_indicator);
        android.widget.Gallery gallery = about.findViewById(R.id.ss_app_gallery);
        // The about page's gallery holds three app pages.
        assertEquals(3, gallery.getAdapter().getCount());
        assertTrue(dots != null);
    }
}
