package uz.zinfurn.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, left out of the test run: Robolectric, as the Android host, launches the
 * app against the store stand-in, saves the favorite ids given as -Dids=id1,id2 the way the page
 * does, places the widget, and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @BeforeClass
    public static void startStore() throws Exception {
        Host.startStore();
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String ids = System.getProperty("ids", "");
        if (!ids.isEmpty()) {
            String options = new JSONObject()
                    .put("ids", new JSONArray(Arrays.asList(ids.split(",")))).toString();
            activity.getBridge().postMessage("WidgetBridge", "setFavorites", options);
        }
        View widget = Host.placeWidget(1);
        Drawable image = ((ImageView) widget.findViewById(R.id.widget_image)).getDrawable();

        WebView webView = activity.getBridge().getWebView();
        System.out.println("WebView:   " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("badge:     " + Host.text(widget, R.id.widget_badge));
        System.out.println("title:     " + Host.text(widget, R.id.widget_title));
        System.out.println("price:     " + Host.text(widget, R.id.widget_price));
        System.out.println("old price: " + Host.text(widget, R.id.widget_old_price));
        System.out.println("image:     " + (image == null ? "none"
                : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()));
        System.out.println("tap opens: " + Host.tap(widget).getDataString());
    }
}
