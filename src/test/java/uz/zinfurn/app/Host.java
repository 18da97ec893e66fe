package uz.zinfurn.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.robolectric.RuntimeEnvironment;

import uz.zinfurn.store.StoreServer;

/** The host's part around the app, for the tests and Launch: the store stand-in, the launcher. */
final class Host {
    static HttpServer store;
    static HttpServer rates;

    private Host() {
    }

    /**
     * Starts the store stand-in once for the whole run, and a second one as the rate service, and
     * points ProductWidget's two settings at them. Call it before the application is made, since
     * that loads ProductWidget and its settings.
     */
    static synchronized void startStore() throws IOException {
        if (store != null) return;
        store = StoreServer.start(0);
        rates = StoreServer.start(0);
        System.setProperty("zinfurn.api.base", "http://127.0.0.1:" + port(store) + "/");
        System.setProperty("zinfurn.rates.url",
                "http://127.0.0.1:" + port(rates) + "/v6/latest/USD");
    }

    /** Runs the check with the server down, then serves again on the same port. */
    static HttpServer whileDown(HttpServer server, Runnable check) throws IOException {
        server.stop(0);
        try {
            check.run();
        } finally {
            server = StoreServer.start(port(server));
        }
        return server;
    }

    private static int port(HttpServer server) {
        return server.getAddress().getPort();
    }

    /** Places the widget as the launcher does: binds it, then sends APPWIDGET_UPDATE. */
    static View placeWidget(int widgetId) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(app, ProductWidget.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        return waitForWidget(widgetId);
    }

    /** Waits for ProductWidget's single thread (a task queued now runs last) and gives the view. */
    static View waitForWidget(int widgetId) {
        try {
            Field executor = ProductWidget.class.getDeclaredField("EXECUTOR");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(null)).submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(widgetId);
    }

    /** The text that the widget's TextView id shows. */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps the widget and gives the activity intent that the tap started. */
    static Intent tap(View widget) {
        widget.findViewById(R.id.widget_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
