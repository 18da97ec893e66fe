/*
 * Drives a home-screen widget that shows one product. On each update it reads the favorite ids the
 * web layer saved and fetches those products with a GraphQL POST, or the newest products when
 * there are no favorites or none come back. It picks one product, preferring an active sale,
 * converts its USD price into the device's currency, downloads a downscaled image, and binds
 * everything into RemoteViews with a tap target. All network work runs on one shared single-thread
 * executor, so refreshes never overlap. Any failure leaves a bare layout that opens the site's
 * home page.
 */
package uz.zinfurn.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ilova vidjeti.
 *
 * Sevimlilar ro'yxatini WidgetBridgePlugin shu shared-prefs kalitiga yozadi.
 * Bu sinf sevimli (ular bo'lmasa — eng yangi) tovarlarni tarmoqdan olib
 * keladi va bittasini narxi va rasmi bilan ko'rsatadi; chegirmadagi tovar
 * ustun turadi. Ma'lumot yo'q bo'lsa — minimal fallback.
 */
public class ProductWidget extends AppWidgetProvider {
    /**
     * Shared with WidgetBridgePlugin, which writes the favorite ids here as one comma-separated
     * string.
     */
    static final String PREFS = "zinfurn_widget";
    static final String KEY_FAVORITES = "favorite_ids";

    private static final String API_BASE =
            System.getProperty("zinfurn.api.base", "https://api.store.example/");
    private static final String GRAPHQL_URL = API_BASE + "graphql";
    private static final String RATES_URL =
            System.getProperty("zinfurn.rates.url", "https://open.er-api.com/v6/latest/USD");
    private static final String SITE_BASE = "https://store.example";
    private static final int TIMEOUT_MS = 15000;
    /**
     * Number of newest products requested when no favorites are used; with favorites the limit
     * equals the id count.
     */
    private static final int PRODUCT_LIMIT = 16;
    private static final int IMAGE_MAX_SIDE = 400;
    private static final int SALE_PRICE_COLOR = 0xFFE53935;
    private static final int PRICE_COLOR = 0xFF1A1A1A;

    // Tarmoq so'rovlari uchun bitta fon oqimi.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Selection set appended after the getProperties call. Its last brace closes the outer query
     * brace opened in buildQuery.
     */
    private static final String QUERY_FIELDS =
            "{list{_id propertyTitle propertyPrice propertyIsOnSale "
                    + "propertySalePrice propertySaleStartsAt propertySaleExpiresAt propertyImages}}}";

    /** Barcha qo'yilgan vidjetlarni yangilaydi (WidgetBridgePlugin.setFavorites chaqiradi). */
    static void refreshAll(Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final int[] ids = manager.getAppWidgetIds(new ComponentName(context, ProductWidget.class));
        // With no placed widgets nothing is fetched at all.
        if (ids.length == 0) return;
        final Context appContext = context.getApplicationContext();
        // The same views object is pushed to every widget id once the build ends.
        EXECUTOR.execute(() -> {
            final RemoteViews views = buildViews(appContext);
            for (int id : ids) manager.updateAppWidget(id, views);
        });
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // onUpdate asosiy oqimda chaqiriladi — tarmoqni alohida oqimda
        // yuritamiz: ANR xavfi bo'lmasin.
        final PendingResult pending = goAsync();
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                RemoteViews views = buildViews(appContext);
                for (int id : appWidgetIds) manager.updateAppWidget(id, views);
            } finally {
                // finish() sits in finally so the broadcast is released even if buildViews throws
                // an unchecked error; buildViews itself catches ordinary exceptions.
                pending.finish();
            }
        });
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_product);
        // Starts as the site home, so any failure below still leaves a working tap target.
        String clickUri = SITE_BASE;
        try {
            String[] favoriteIds = readFavorites(context);
            JSONArray list = (favoriteIds.length > 0) ? fetchProducts(favoriteIds)
                    : new JSONArray();
            // A non-empty favorites result marks the badge as favorite. Otherwise the newest
            // products are fetched; for example, favorites whose ids no longer exist give an empty
            // list and fall back to newest.
            boolean isFavorite = list.length() > 0;
            if (!isFavorite) list = fetchProducts(new String[0]);
            JSONObject product = pickProduct(list);
            if (product != null) {
                boolean onSale = isSaleActive(product);
                // The currency comes from the device locale and the rate is per 1 USD, because the
                // product price is treated as USD.
                String currency = currentCurrency();
                double rate = fetchRate(currency);
                double basePrice = product.getDouble("propertyPrice");

                // Badge priority is sale, then favorite, then new.
                views.setTextViewText(R.id.widget_badge, context.getString(
                        onSale ? R.string.widget_sale
                                : isFavorite ? R.string.widget_favorite : R.string.widget_new));
                views.setTextViewText(R.id.widget_title, product.getString("propertyTitle"));
                views.setTextViewText(R.id.widget_price, formatPrice(
                        onSale ? product.getDouble("propertySalePrice") : basePrice, currency, rate));
                views.setTextColor(R.id.widget_price, onSale ? SALE_PRICE_COLOR : PRICE_COLOR);
                // The strike-through flag is set even when no sale is shown; the empty text then
                // draws nothing.
                views.setTextViewText(R.id.widget_old_price, onSale ? formatPrice(basePrice, currency, rate) : "");
                views.setInt(R.id.widget_old_price, "setPaintFlags",
                        Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                Bitmap image = null;
                JSONArray images = product.optJSONArray("propertyImages");
                if (images != null && images.length() > 0) {
                    image = fetchImage(API_BASE + images.getString(0));
                }
                // Without a decoded image, the layout's own image is left as it is.
                if (image != null) views.setImageViewBitmap(R.id.widget_image, image);
                // Only a successfully shown product changes the tap target to its detail page.
                clickUri = SITE_BASE + "/products/detail?id=" + product.getString("_id");
            }
        } catch (Exception e) {
            // tarmoq/parsing xatosi — fallback qoldiriladi
        }
        // Vidjetni bosganda sahifa shu ilovaning o'zida ochiladi (setPackage).
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse(clickUri))
                        .setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_root, pi);
        return views;
    }

    private static String[] readFavorites(Context context) {
        String csv = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_FAVORITES, "");
        // An empty string must be caught first, because splitting it would give one empty id.
        // Trailing empty pieces are dropped by split, so "a,b," gives two ids.
        if (csv.isEmpty()) return new String[0];
        return csv.split(",");
    }

    private static String buildQuery(String[] ids) {
        StringBuilder search = new StringBuilder("{");
        if (ids.length > 0) {
            search.append("idList:[");
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) search.append(',');
                // Each id keeps only lowercase hex characters, so no quote or brace from stored
                // data reaches the query text; for example "65aB-c1" becomes "65ac1".
                search.append('"').append(ids[i].replaceAll("[^0-9a-f]", "")).append('"');
            }
            search.append(']');
        }
        search.append('}');
        // With no ids the search object is just "{}" and the 16 newest products are requested;
        // with three ids the limit is 3.
        int limit = (ids.length > 0) ? ids.length : PRODUCT_LIMIT;
        return "{getProperties(input:{page:1,limit:" + limit
                + ",sort:\"createdAt\",direction:DESC,search:" + search + "})" + QUERY_FIELDS;
    }

    private static JSONArray fetchProducts(String[] ids) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(GRAPHQL_URL).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            byte[] body = new JSONObject()
                    .put("query", buildQuery(ids))
                    .toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            try (InputStream is = conn.getInputStream()) {
                String response = new String(readAll(is), StandardCharsets.UTF_8);
                // A response without data.getProperties.list, such as a GraphQL error, throws
                // JSONException. An error HTTP status makes getInputStream throw. Both end in the
                // caller's fallback.
                return new JSONObject(response).getJSONObject("data")
                        .getJSONObject("getProperties").getJSONArray("list");
            }
        } finally {
            conn.disconnect();
        }
    }

    private static JSONObject pickProduct(JSONArray list) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // The first product with an active sale wins; otherwise the first in list order, which
            // the query sorts newest first.
            if (isSaleActive(list.getJSONObject(i))) return list.getJSONObject(i);
        }
        return list.length() > 0 ? list.getJSONObject(0) : null;
    }

    /**
     * Chegirma yoqilgan + hozir aktiv (vaqt oralig'ida).
     */
    private static boolean isSaleActive(JSONObject p) {
        // A sale counts only when it is flagged and a sale price is present. A missing or
        // unparsable bound is treated as open, and the exact end instant still counts as active.
        if (!p.optBoolean("propertyIsOnSale") || p.isNull("propertySalePrice")) return false;
        long now = System.currentTimeMillis();
        Date starts = parseDate(p.optString("propertySaleStartsAt", null));
        Date ends = parseDate(p.optString("propertySaleExpiresAt", null));
        if (starts != null && starts.getTime() > now) return false;
        return ends == null || ends.getTime() >= now;
    }

    private static Date parseDate(String s) {
        // The literal "null" is treated like a missing value. The pattern needs milliseconds and a
        // zone such as Z; any other form parses to null.
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** 400px'gacha pasaytirilgan rasm. */
    private static Bitmap fetchImage(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            byte[] bytes;
            try (InputStream is = conn.getInputStream()) {
                bytes = readAll(is);
            } finally {
                conn.disconnect();
            }
            // A first bounds-only decode reads the size without pixels. The sample size then
            // doubles while the halved side would still be at least 400. A 1600 px image gets 4
            // and decodes to 400 px; a 1000 px image gets 2 and decodes to 500 px.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            while (largest / (opts.inSampleSize * 2) >= IMAGE_MAX_SIDE) {
                opts.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = is.read(chunk)) != -1) buffer.write(chunk, 0, read);
        return buffer.toByteArray();
    }

    // --- Valyuta ---

    private static String currentCurrency() {
        Locale locale = Locale.getDefault();
        // Country takes precedence over language, so a Korean-language device set to Russia gets
        // RUB. Anything unmatched falls back to USD.
        switch (locale.getCountry()) {
            case "KR": return "KRW";
            case "RU": return "RUB";
            case "AE": return "AED";
            case "UZ": return "UZS";
            default: break;
        }
        switch (locale.getLanguage()) {
            case "ko": return "KRW";
            case "ru": return "RUB";
            case "uz": return "UZS";
            case "ar": return "AED";
            default: return "USD";
        }
    }

    /**
     * Per-USD rates used when the live rate request fails; USD and unknown codes map to 1.
     */
    private static double fallbackRate(String currency) {
        switch (currency) {
            case "UZS": return 12700.0;
            case "RUB": return 90.0;
            case "KRW": return 1350.0;
            case "AED": return 3.67;
            default: return 1.0;
        }
    }

    /** 1 USD uchun kurs; xato bo'lsa taxminiy kurs ishlatiladi. */
    private static double fetchRate(String currency) {
        // USD needs no conversion, so no request is made.
        if (currency.equals("USD")) return 1.0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(RATES_URL).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try (InputStream is = conn.getInputStream()) {
                String response = new String(readAll(is), StandardCharsets.UTF_8);
                // A currency missing from the rates object throws here and also falls back.
                return new JSONObject(response).getJSONObject("rates").getDouble(currency);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return fallbackRate(currency);
        }
    }

    private static String formatPrice(double usd, String currency, double rate) {
        // The converted amount is rounded to whole units before formatting; for example, 200 USD
        // at 12700 gives 2540000, shown as "2.5 mln so'm".
        double value = Math.round(usd * rate);
        switch (currency) {
            case "UZS":
                if (value >= 1e9) return String.format(Locale.US, "%.1f mlrd so'm", value / 1e9);
                if (value >= 1e6) return String.format(Locale.US, "%.1f mln so'm", value / 1e6);
                // Amounts from one thousand up show as whole thousands; for example, 45500 gives
                // "46 ming so'm".
                if (value >= 1e3) return String.format(Locale.US, "%.0f ming so'm", value / 1e3);
                return String.format(Locale.US, "%.0f so'm", value);
            case "RUB":
                return String.format(new Locale("ru", "RU"), "%,.0f", value) + " ₽";
            case "KRW":
                return "₩" + String.format(Locale.KOREA, "%,.0f", value);
            case "AED":
                return String.format(Locale.US, "%,.0f", value) + " د.إ";
            default:
                // The dollar case formats the unconverted price with up to two decimals; for
                // example, 1234.5 becomes "$1,234.5".
                return "$" + new DecimalFormat("#,##0.##",
                        DecimalFormatSymbols.getInstance(Locale.US)).format(usd);
        }
    }
}
