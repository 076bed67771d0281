package cn.norvofen.bigcaption.activities.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.event.DeleteFileEvent;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FeedbackWebViewActivityTest extends AppTestBase {

    /** Collects the DeleteFileEvents the page posts (MainActivity's subscriber turns them into DELETE calls). */
    public static class Deletes {
        /**
         * Ids in the order the events arrived.
         */
        final List<Long> fileIds = new ArrayList<>();

        @Subscribe
        public void onDelete(DeleteFileEvent event) {
            fileIds.add(event.getFileId());
        }
    }

    /**
     * JUnit builds a new test instance for each test, so the list starts empty every time.
     */
    private final Deletes deletes = new Deletes();
    private ActivityController<FeedbackWebViewActivity> controller;
    private WebView web;

    @After
    public void unregister() {
        EventBus.getDefault().unregister(deletes);
    }

    private FeedbackWebViewActivity open() {
        // Opens the feedback URL with start_src 1 and feedback_id "7". The controller is kept so
        // tests can drive pause, stop and destroy themselves.
        controller = Robolectric.buildActivity(FeedbackWebViewActivity.class, new Intent()
                .putExtra("URL", WebUrlBuilder.getFeedbackUrl()).putExtra("start_src", 1)
                .putExtra("feedback_id", "7")).setup();
        web = controller.get().findViewById(R.id.webview_qa);
        return controller.get();
    }

    private boolean tap(String uri) {
        // True means the activity handled the link itself; false leaves the WebView to load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, uri);
    }

    private String header(String... more) {
        // Builds setRequestHeader('<info query>', '2', '<token>') and adds each extra argument as
        // another quoted string. For example, header("9", "1") ends with , '9', '1'). The values
        // are not escaped.
        StringBuilder js = new StringBuilder("javascript:setRequestHeader('")
                .append(AppUtils.getInfoQuery(RuntimeEnvironment.getApplication())).append("', '2', '")
                .append(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserToken()).append("'");
        for (String m : more) {
            js.append(", '").append(m).append("'");
        }
        return js.append(")").toString();
    }

    @Test
    public void feedbackCentrePagesAndUpload() throws Exception {
        HomeLogin.login("13800000060");
        EventBus.getDefault().register(deletes);
        FeedbackWebViewActivity page = open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(WebUrlBuilder.getFeedbackUrl(), shadowOf(web).getLastLoadedUrl());
        // The feedback URL carries the logged-in account's number, so it only matches after login.
        assertTrue(WebUrlBuilder.getFeedbackUrl().endsWith("&pn=13800000060"));
        client.onPageFinished(web, WebUrlBuilder.getFeedbackUrl());
        // Finishing the feedback page loads the header call with no extra arguments.
        assertEquals(header(), shadowOf(web).getLastLoadedUrl());

        // the page opens a reply thread
        assertTrue(tap("huiying://openWebViewPage?page=feedback/message.html&id=9"));
        assertEquals(WebUrlBuilder.getMessageUrl(), shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, WebUrlBuilder.getMessageUrl());
        assertEquals(header("9", "1"), shadowOf(web).getLastLoadedUrl());

        // the page asks for a video; the chosen upload goes back into the page
        assertTrue(tap("huiying://feedBackUploadFile"));
        ShadowActivity.IntentForResult choose = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ChooseVideoActivity.class.getName(), choose.intent.getComponent().getClassName());
        // Purpose 1 matches the mode VideoPreviewActivity uses for feedback uploads; request code
        // 8 routes the result back to the upload handler.
        assertEquals(1, choose.intent.getIntExtra("EXTRA_PURPOSE", 0));
        assertEquals(8, choose.requestCode);
        client.onPageFinished(web, WebUrlBuilder.getFeedbackUrl());
        // The chosen upload comes back as a result carrying the file id and the video name.
        shadowOf(page).receiveResult(choose.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_file_id", 55L).putExtra("extra_video_name", "it's.mp4"));
        // The apostrophe in the name arrives escaped as \' so the javascript string literal stays
        // whole. The Java literal "it\\'s" is it\'s.
        assertEquals("javascript:setFeedBackUploadFileInfo('55', 'it\\'s.mp4')", shadowOf(web).getLastLoadedUrl());

        // leaving without submitting drops the uploaded file
        controller.pause().stop().destroy();
        // The upload was never submitted, so destroying the page posts exactly one delete, for
        // file 55.
        assertEquals(List.of(55L), deletes.fileIds);
    }

    @Test
    public void submittedFeedbackClosesThePage() throws Exception {
        HomeLogin.login("13800000061");
        EventBus.getDefault().register(deletes);
        FeedbackWebViewActivity page = open();
        assertTrue(tap("huiying://feedBackUploadFile"));
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_file_id", 56L).putExtra("extra_video_name", "a.mp4"));
        assertTrue(tap("huiying://feedBackSuccess"));
        // Submitting shows a toast and closes the page. Because the upload was submitted,
        // destroying the page afterwards posts no delete.
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(deletes.fileIds.isEmpty());
    }

    @Test
    public void inPageActionsGoThroughTheRouter() throws Exception {
        FeedbackWebViewActivity page = open();
        // Ordinary http links are not intercepted, so the WebView loads them itself.
        assertFalse(tap("http://127.0.0.1/feedback/list.html"));

        assertTrue(tap("huiying://openInvitation"));
        assertEquals(OneKeyLoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        HomeLogin.login("13800000062");
        assertTrue(tap("huiying://openInvitation"));
        Intent invite = shadowOf(page).getNextStartedActivity();
        // Once logged in, the same tap opens the inviter page in BannerWebViewActivity.
        assertEquals(BannerWebViewActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(WebUrlBuilder.getInviterUrl(), invite.getStringExtra("URL"));

        // The url parameter becomes the new page's URL; bar is passed on unchanged as the string
        // toolbar_state.
        assertTrue(tap("huiying://openUrl?url=http://127.0.0.1/help.html&bar=2"));
        Intent toolbar = shadowOf(page).getNextStartedActivity();
        assertEquals(ToolbarWebViewActivity.class.getName(), toolbar.getComponent().getClassName());
        assertEquals("http://127.0.0.1/help.html", toolbar.getStringExtra("URL"));
        assertEquals("2", toolbar.getStringExtra("toolbar_state"));

        assertTrue(tap("huiying://openCourse?videoId=5"));
        assertEquals(WebUrlBuilder.getCourseUrl("5"), shadowOf(page).getNextStartedActivity().getStringExtra("URL"));
        // A trailing from parameter with no value gives the same course URL.
        assertTrue(tap("huiying://openCourse?videoId=5&from"));
        assertEquals(WebUrlBuilder.getCourseUrl("5"), shadowOf(page).getNextStartedActivity().getStringExtra("URL"));
        assertTrue(tap("huiying://openVip"));
        assertEquals(VipActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // market links are handed to the system as an ACTION_VIEW intent carrying the same URI.
        assertTrue(tap("market://details?id=cn.norvofen.bigcaption"));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=cn.norvofen.bigcaption", view.getDataString());

        // An unknown huiying action is still consumed (returns true), shows the upgrade toast and
        // keeps the page open.
        assertTrue(tap("huiying://somethingNew"));
        assertEquals("当前版本过低，请升级后使用", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertTrue(tap("huiying://closeWebView"));
        assertTrue(page.isFinishing());
    }
}
