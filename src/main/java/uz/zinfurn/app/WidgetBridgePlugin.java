/*
 * Exposes setFavorites to the web layer. It joins the given ids into one comma-separated string,
 * stores it under the key ProductWidget reads, and asks every placed widget to rebuild.
 */
package uz.zinfurn.app;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    /** Sevimli tovar IDlarini shared prefs'ga yozadi va vidjetlarni yangilaydi. */
    @PluginMethod
    public void setFavorites(PluginCall call) {
        // A missing ids argument becomes an empty array, which stores an empty string and makes
        // the widget show the newest products.
        JSArray ids = call.getArray("ids", new JSArray());
        StringBuilder csv = new StringBuilder();
        try {
            for (int i = 0; i < ids.length(); i++) {
                if (i > 0) csv.append(',');
                csv.append(ids.getString(i));
            }
        } catch (JSONException e) {
            // The call is rejected before anything is written, so the stored favorites stay as
            // they were.
            call.reject("ids must be strings");
            return;
        }
        Context context = getContext();
        context.getSharedPreferences(ProductWidget.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(ProductWidget.KEY_FAVORITES, csv.toString())
                .apply();
        // apply() writes to disk later but updates the in-memory preferences at once, so the
        // background rebuild already reads the new list.
        ProductWidget.refreshAll(context);
        call.resolve();
    }
}
