package lt.quadavan.paleidimas;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Įrenginio dalis: WebView be naršyklės variklio. Kaip tikrasis, įkėlęs puslapį jis rodo 100 % eigą
 * (MainActivity to laukia, kad nuimtų užsklandą); JavaScript'o jis nevykdo.
 */
@Implements(WebView.class)
public class NarsyklesSeselis extends ShadowWebView {

    private volatile int eiga;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        eiga = 0;
        new Handler(Looper.getMainLooper()).post(() -> eiga = 100);
    }

    @Implementation
    protected int getProgress() {
        return eiga;
    }
}
