package uz.zinfurn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 4: start, back, intent: links and setFavorites, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    private MainActivity activity;
    private WebView webView;

    @BeforeClass
    public static void startStore() throws Exception {
        Host.startStore();
    }

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs onCreate through onResume, and the Bridge and its WebView are made in
        // onCreate.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startShowsTheWebViewWithTheStartPageOrTheOpenedUrl() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(webView, content.getChildAt(0));
        // The launch intent carries no data, so the activity loads the configured start page.
        assertEquals("https://store.example", shadowOf(webView).getLastLoadedUrl());

        String detail = "https://store.example/products/detail?id=65a1b2c3d4e5f60718293a02";
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(detail));
        // The second activity is given a VIEW intent, and it loads that URL instead of the start
        // page.
        MainActivity other = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(detail, shadowOf(other.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void backClosesAnOverlayElseGoesBackElseMovesTheTaskToTheBack() {
        ShadowWebView page = shadowOf(webView);
        // Back first asks the page, through a script, whether a modal overlay is open. The test
        // then answers the script's callback itself.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains(".MuiModal-root"));
        // The answer "true" means the page closed an overlay, so the app neither goes back nor
        // leaves.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        page.pushEntryToHistory("https://store.example");
        page.pushEntryToHistory("https://store.example/products");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With the page answering "false" and two history entries, back navigates the WebView
        // once.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        webView.clearHistory();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history and a "null" answer, goBack stays at 1 and the task moves to the back.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void intentLinksStartOnlyBrowsableActivitiesElseTheFallback() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "component=com.example.scanner/.Scan;"
                + "S.browser_fallback_url=https%3A%2F%2Fstore.example%2Fscan;SEL;action=a.MAIN;end";
        // The link names a package, a component and a selector. The started intent keeps only its
        // zxing data, with BROWSABLE added and the component and selector removed.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertNull(started.getSelector());

        // Nothing takes the scanner link, so the fallback opens as a VIEW (here in this app).
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent fallback = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        // The fallback URL arrives percent-encoded inside the link and is started decoded.
        assertEquals("https://store.example/scan", fallback.getDataString());
        assertTrue(fallback.hasCategory(Intent.CATEGORY_BROWSABLE));

        shadowOf(app).checkActivities(false);
        // This malformed link is still consumed (returns true), while a plain https link is left
        // for the WebView to load.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;X.bad=1;end"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://store.example/catalog"));
        // getNextStartedActivity removes each intent it returns, so null here shows that neither
        // of the last two calls started anything.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setFavoritesStoresTheIdsAndResolvesTheCall() {
        // The page reaches plugins through the object registered under this name, so the test
        // calls it the same way the page would.
        Bridge bridge = (Bridge) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("WidgetBridge", "setFavorites", "{\"ids\":[\"a1\",\"b2\"]}");
        // The id array is stored in SharedPreferences as one comma-joined string.
        assertEquals("a1,b2", favorites());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .contains("\"success\":true"));

        bridge.postMessage("WidgetBridge", "setFavorites", "{}");
        // Options without ids store an empty string, not null.
        assertEquals("", favorites());
    }

    private String favorites() {
        return app.getSharedPreferences(ProductWidget.PREFS, Context.MODE_PRIVATE)
                .getString(ProductWidget.KEY_FAVORITES, null);
    }
}
