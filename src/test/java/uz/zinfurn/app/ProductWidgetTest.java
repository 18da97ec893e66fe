/*
 * Places the product widget through a simulated launcher and checks what it shows and where a tap
 * leads. The cases cover a saved favorite, no favorites (falling back to a sale), Uzbek prices
 * with and without the rate service, a downed store, and a change made through the bridge. The
 * default locale is set to US for every test and restored afterwards, because the price text
 * depends on it. Favorites are written straight into the widget's SharedPreferences before the
 * widget is placed.
 */
package uz.zinfurn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the widget, updated by the APPWIDGET_UPDATE broadcast, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProductWidgetTest {
    private static final String SOFA = "65a1b2c3d4e5f60718293a02";
    /**
     * Any id works here, since placeWidget binds it to the provider before sending the update.
     */
    private static final int WIDGET_ID = 7;

    private Application app;
    private Locale locale;

    @BeforeClass
    public static void startStore() throws Exception {
        Host.startStore();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Locale.setDefault is JVM-wide, so the old default is kept here and restored in
        // restoreLocale, so it doesn't leak into other test classes.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void favoriteShowsItsBadgeTitlePriceDownscaledImageAndDetailPage() {
        saveFavorites(SOFA);
        View widget = Host.placeWidget(WIDGET_ID);
        assertEquals("Favorite", Host.text(widget, R.id.widget_badge));
        assertEquals("Linen sofa", Host.text(widget, R.id.widget_title));
        assertEquals("$45", Host.text(widget, R.id.widget_price));
        assertEquals("", Host.text(widget, R.id.widget_old_price));
        ImageView image = widget.findViewById(R.id.widget_image);
        // The bitmap shown is 400 px wide, the check that the image was scaled down.
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        Intent tap = Host.tap(widget);
        assertEquals("https://store.example/products/detail?id=" + SOFA, tap.getDataString());
        // The tap intent is limited to this app's package and resolves to MainActivity.
        assertEquals(app.getPackageName(), tap.getPackage());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void withoutFavoritesTheNewestActiveSaleWinsAndAnExpiredSaleCountsAsNone() {
        // Nothing is saved in this test, because each test gets a fresh application with empty
        // preferences.
        View widget = Host.placeWidget(WIDGET_ID);
        assertEquals("Sale", Host.text(widget, R.id.widget_badge));
        assertEquals("Walnut wardrobe", Host.text(widget, R.id.widget_title));
        assertEquals("$990", Host.text(widget, R.id.widget_price));
        TextView oldPrice = widget.findViewById(R.id.widget_old_price);
        assertEquals("$1,234.5", oldPrice.getText().toString());
        // The old price is drawn with strike-through.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void uzbekPricesUseTheServedRateElseTheFallbackRate() throws Exception {
        Locale.setDefault(new Locale("uz", "UZ"));
        saveFavorites(SOFA);
        assertEquals("569 ming so'm", Host.text(Host.placeWidget(WIDGET_ID), R.id.widget_price));
        // whileDown returns the restarted server, and it is stored back in Host so later tests and
        // calls use the live one. With the rate service down, the price is converted at the
        // fallback rate, which differs from the served one (572 against 569).
        Host.rates = Host.whileDown(Host.rates, () -> assertEquals("572 ming so'm",
                Host.text(Host.placeWidget(WIDGET_ID), R.id.widget_price)));
    }

    @Test
    public void storeDownLeavesTheBareLayoutOpeningTheSiteHome() throws Exception {
        Host.store = Host.whileDown(Host.store, () -> {
            View widget = Host.placeWidget(WIDGET_ID);
            assertEquals("", Host.text(widget, R.id.widget_title));
            // With no product loaded, the title stays empty and the tap opens the site home.
            assertEquals("https://store.example", Host.tap(widget).getDataString());
        });
    }

    @Test
    public void setFavoritesThroughTheBridgeRebuildsAPlacedWidget() {
        assertEquals("Walnut wardrobe", Host.text(Host.placeWidget(WIDGET_ID), R.id.widget_title));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getBridge().postMessage("WidgetBridge", "setFavorites",
                "{\"ids\":[\"" + SOFA + "\"]}");
        // The bridge call triggers a widget rebuild on ProductWidget's executor, and waitForWidget
        // waits for that work before reading the new title.
        assertEquals("Linen sofa", Host.text(Host.waitForWidget(WIDGET_ID), R.id.widget_title));
    }

    private void saveFavorites(String csv) {
        app.getSharedPreferences(ProductWidget.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ProductWidget.KEY_FAVORITES, csv).commit();
    }
}
