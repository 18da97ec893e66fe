/*
 * Hosts the Capacitor bridge and registers the two app plugins. It also replaces the system back
 * action with a three-step chain: close the topmost open overlay in the page, otherwise go back in
 * the WebView history, otherwise send the task to the background instead of finishing the
 * activity.
 */
package uz.zinfurn.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Ochiq MUI modal yoki chat'ni yopadigan JS; biror narsa yopilsa true qaytaradi.
    private static final String CLOSE_OVERLAY_JS =
            "(function(){" +
            "var m=document.querySelectorAll('.MuiModal-root:not(.MuiModal-hidden)');" +
            "if(m.length){m[m.length-1].dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return true;}" +
            "var b=document.querySelector('.mob-chat-backdrop');" +
            "if(b){b.click();return true;}" +
            "return false;})()";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that picks up
        // registered plugins.
        registerPlugin(IntentLinkPlugin.class);
        registerPlugin(WidgetBridgePlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge().getWebView();
                webView.evaluateJavascript(CLOSE_OVERLAY_JS, result -> {
                    // evaluateJavascript delivers the script's value JSON-encoded, so a boolean
                    // true arrives as the string "true". Any other result falls through to history
                    // or background.
                    if ("true".equals(result)) return; // modal/chat yopildi
                    if (webView.canGoBack()) {
                        webView.goBack();            // oldingi sahifaga
                    } else {
                        moveTaskToBack(true);        // ilovani fonga
                    }
                });
            }
        });
    }
}
