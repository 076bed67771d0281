/*
 * Tests the smaller web screens: the banner page, the toolbar page, HuiYingWebActivity, the
 * creator and question pages, and the template store. Each test builds the activity with its
 * intent extras and checks the URL its WebView last loaded, plus any toolbar, share, navigation or
 * result behaviour. loaded() reads that URL from a WebView found by id.
 */
package cn.norvofen.bigcaption.activities.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPagesTest extends AppTestBase {

    /**
     * Returns the last URL the WebView with that id was asked to load, which includes javascript
     * URLs.
     */
    private static String loaded(Activity page, int webViewId) {
        return shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void bannerPage() throws Exception {
        HomeLogin.login("13800000070");
        // The page must load exactly this URL, with no further changes.
        String url = WebUrlBuilder.appendQuery("http://127.0.0.1/activity/collect/index.html");
        BannerWebViewActivity page = Robolectric.buildActivity(BannerWebViewActivity.class, new Intent()
                .putExtra("URL", url).putExtra("share_shown", true).putExtra("vip_source", "homePageBanner")
                .putExtra("ACTIVITY_NAME", "作品征集")).setup().get();
        WebView web = page.findViewById(R.id.webview_banner);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("作品征集", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());

        // a page it links to on another host gets no login information
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com/");
        // The last loaded URL is still the page URL, so no header call was injected for the other
        // host.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Once the page's own URL finishes, the header call is injected.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setRequestHeader("));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "huiying://openVip"));
        Intent vip = shadowOf(page).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        // The vip_source extra is passed on to the VIP screen as extra_source_page.
        assertEquals("homePageBanner", vip.getStringExtra("extra_source_page"));

        page.findViewById(R.id.iv_banner_share).performClick();
        // Sharing opens a chooser; the actual ACTION_SEND intent is in its EXTRA_INTENT.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the activity name and a newline.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("作品征集\n"));
    }

    @Test
    public void toolbarPage() {
        ToolbarWebViewActivity plain = Robolectric.buildActivity(ToolbarWebViewActivity.class, new Intent()
                .putExtra("URL", "http://127.0.0.1/help.html").putExtra("toolbar_state", "0")).setup().get();
        assertEquals("http://127.0.0.1/help.html", loaded(plain, R.id.webview_my_feedback));
        assertEquals(View.GONE, plain.findViewById(R.id.layout_toolbar).getVisibility());

        // bar=2: a close button that leaves the page even after it has moved on inside
        ToolbarWebViewActivity closable = Robolectric.buildActivity(ToolbarWebViewActivity.class, new Intent()
                .putExtra("URL", "http://127.0.0.1/help.html").putExtra("toolbar_state", "2")).setup().get();
        assertEquals(View.VISIBLE, closable.findViewById(R.id.layout_toolbar).getVisibility());
        // Pretends the page has history, so back navigation would have somewhere to go; the close
        // button must still finish the screen.
        shadowOf((WebView) closable.findViewById(R.id.webview_my_feedback)).setCanGoBack(true);
        Toolbar toolbar = closable.findViewById(R.id.toolbar);
        findNavButton(toolbar).performClick();
        assertTrue(closable.isFinishing());
    }

    /**
     * Returns the first ImageButton child, which is the toolbar's navigation button. Fails with an
     * AssertionError if the toolbar has none.
     */
    private static View findNavButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void introCreatorQuestionsAndStorePages() {
        // Recognition type 5 loads the OCR page and type 1 loads the intro page.
        HuiYingWebActivity ocr = Robolectric.buildActivity(HuiYingWebActivity.class,
                new Intent().putExtra("extra_recognition_type", 5)).setup().get();
        assertEquals(WebUrlBuilder.getOcrUrl(), loaded(ocr, R.id.wv_web_huiying));
        HuiYingWebActivity intro = Robolectric.buildActivity(HuiYingWebActivity.class,
                new Intent().putExtra("extra_recognition_type", 1)).setup().get();
        assertEquals(WebUrlBuilder.getIntroUrl(), loaded(intro, R.id.wv_web_huiying));

        VideoProductorCooperationActivity creator = Robolectric.buildActivity(VideoProductorCooperationActivity.class).setup().get();
        // Only the page name is checked; the query string after it is not.
        assertTrue(loaded(creator, R.id.webview_video_productor_co).contains("hy-creator.html?"));
        CommonQuestionsActivity qa = Robolectric.buildActivity(CommonQuestionsActivity.class).setup().get();
        assertEquals(WebUrlBuilder.getQaUrl(), loaded(qa, R.id.webview_qa));

        TemplateWebViewActivity store = Robolectric.buildActivity(TemplateWebViewActivity.class,
                new Intent().putExtra("URL", WebUrlBuilder.getStoreUrl())).setup().get();
        assertEquals(WebUrlBuilder.getStoreUrl(), loaded(store, R.id.webview));
        // Backing out of the store finishes it with RESULT_OK and no ID extra.
        store.onBackPressed();
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        assertNull(shadowOf(store).getResultIntent().getStringExtra("ID"));
        // Finishing the store screen leaves the other screens open.
        assertFalse(ocr.isFinishing());
    }
}
