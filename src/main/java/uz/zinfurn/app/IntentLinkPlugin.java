/*
 * Intercepts WebView navigations whose scheme is exactly "intent", turns the URL into an Android
 * Intent and starts it, limited to browsable activities. When no activity matches, it opens the
 * intent's browser_fallback_url extra with a view intent, also limited to browsable activities.
 * Every intent URL is reported as handled, so the WebView never tries to load one itself.
 */
package uz.zinfurn.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;

/**
 * Android'ning `intent:` havolalarini boshqaradi.
 *
 * WebView bunday sxemani tushunolmaydi. Bu plugin shu manzilni Android
 * Intent'iga aylantirib ishga tushiradi; agar uni ochadigan ilova bo'lmasa
 * `browser_fallback_url` ochiladi.
 */
@CapacitorPlugin(name = "IntentLink")
public class IntentLinkPlugin extends Plugin {
    private static final String INTENT_SCHEME = "intent";
    private static final String FALLBACK_URL_EXTRA = "browser_fallback_url";

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // WebView shu URL'ni yuklamoqchi. Faqat `intent:` bilan
        // boshlanadiganlarni ushlaymiz — qolganini WebView'ning o'zi hal qilsin.
        String scheme = url.getScheme();
        // Returning null leaves the decision to the Capacitor bridge. The comparison is
        // case-sensitive, so only the lowercase scheme is caught.
        if (scheme == null || !scheme.equals(INTENT_SCHEME)) {
            return null;
        }

        Intent intent;
        try {
            intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // A malformed intent URL is still reported as handled, so the load is cancelled and
            // nothing is launched.
            return true;
        }

        // CATEGORY_BROWSABLE talab qilinadi va aniq komponent/selector
        // olib tashlanadi: havola faqat brauzerdan ochilishga ruxsat bergan
        // activity'larni ishga tushira olsin.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);

        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback is read from the parsed intent's string extras. If there is none, or
            // nothing can open it either, the link does nothing.
            String fallbackUrl = intent.getStringExtra(FALLBACK_URL_EXTRA);
            if (fallbackUrl != null) {
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException ignored) {
                    // nothing more to do
                }
            }
        }
        return true;
    }
}
