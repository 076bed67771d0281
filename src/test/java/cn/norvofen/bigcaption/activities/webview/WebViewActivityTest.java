/*
 * Tests WebViewActivity. One test checks that the page URL and title are shown, and that the error
 * layout appears and recovers when the page's host cannot be found. The other checks that a
 * DEFAULT_METHOD page gets the login session through the injected setRequestHeader call. The two
 * static helpers build a WebResourceError and a WebResourceRequest to feed into the
 * WebViewClient's onReceivedError.
 */
package cn.norvofen.bigcaption.activities.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebViewActivityTest extends AppTestBase {

    /**
     * An error with ERROR_HOST_LOOKUP as its code, the kind a device reports when it has no
     * network.
     */
    static WebResourceError hostLookupError() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    /**
     * A plain GET request for the main frame, with no gesture, redirect or headers. isForMainFrame
     * marks the failure as the page itself rather than one of its resources.
     */
    static android.webkit.WebResourceRequest mainFrame(String url) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() {
                return android.net.Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Collections.emptyMap();
            }
        };
    }

    @Test
    public void showsPageWithTitleAndRecoversFromLookupError() {
        String url = WebUrlBuilder.getPrivacyPolicyUrl();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("URL", url).putExtra("title", "隐私政策")).setup().get();
        WebView web = page.findViewById(R.id.webview_qa);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());

        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(url), hostLookupError());
        // The error swaps the WebView for the network error layout.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_network_error).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        page.findViewById(R.id.tv_refresh).performClick();
        // Refresh hides the error layout and reloads the same URL, but the WebView stays hidden
        // until that load finishes.
        assertEquals(View.GONE, page.findViewById(R.id.layout_network_error).getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void accountPageGetsTheSession() throws Exception {
        HomeLogin.login("13800000050");
        String url = WebUrlBuilder.getAccountDestroyUrl();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("URL", url).putExtra("DEFAULT_METHOD", true)).setup().get();
        WebView web = page.findViewById(R.id.webview_qa);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        String token = AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserToken();
        // With no extra page arguments, the call carries only the info query, '2' and the token.
        assertEquals("javascript:setRequestHeader('" + AppUtils.getInfoQuery(RuntimeEnvironment.getApplication())
                + "', '2', '" + token + "')", shadowOf(web).getLastLoadedUrl());
        // A non-empty token ensures the comparison above checks a real session.
        assertTrue(!token.isEmpty());
    }
}
