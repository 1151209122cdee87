package lt.quadavan.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Pagrindinė Capacitor veikla. Kol kraunasi pagrindinis puslapis, ant jo rodoma
 * atskiro WebView užsklanda (uzsklanda/index.html). Ji švelniai nuimama, kai
 * pagrindinis puslapis įkeltas ir užsklandos animacija baigta (JS «SkUzsklanda»
 * sąsaja), arba praėjus DAUGIAUSIA milisekundžių.
 */
public class MainActivity extends BridgeActivity {

    // Ilgiausia užsklandos trukmė (ms); po jos užsklanda nuimama bet kuriuo atveju.
    private static final long DAUGIAUSIA = 12_000;
    // Užsklandos išblukimo trukmė (ms).
    private static final long ISBLUKIMAS = 350L;

    private WebView uzsklanda;
    private final Handler rankena = new Handler(Looper.getMainLooper());
    private long pradzia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        senuosePaprastasLangas();
        rodykUzsklanda();
    }

    /**
     * Senesnėse nei 35 API versijose nuima pagrindinio WebView tėvinio vaizdo
     * paraštes, kurias prideda lango įdėklai (insets). Naujesnėse nieko nedaroma.
     */
    private void senuosePaprastasLangas() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return;

        WebView naršyklė = getBridge() != null ? getBridge().getWebView() : null;
        if (naršyklė == null || !(naršyklė.getParent() instanceof View)) return;

        View turinysRėmelyje = (View) naršyklė.getParent();
        // Padding is zeroed and the insets are consumed, so they are not passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(turinysRėmelyje, (vaizdas, įdėklai) -> {
            vaizdas.setPadding(0, 0, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(turinysRėmelyje);
    }

    private void rodykUzsklanda() {
        ViewGroup turinys = findViewById(android.R.id.content);
        if (turinys == null) return;

        // Atskiras WebView su užsklandos puslapiu, uždengiantis visą turinį.
        WebView ws = new WebView(this);
        ws.setBackgroundColor(Color.parseColor("#efe6d3"));
        WebSettings nar = ws.getSettings();
        nar.setJavaScriptEnabled(true);
        ws.setVerticalScrollBarEnabled(false);
        ws.setHorizontalScrollBarEnabled(false);
        // The splash page must call the method as SkUzsklanda.baigta(). A different name leaves
        // the flag false.
        ws.addJavascriptInterface(new Sasaja(), "SkUzsklanda");
        ws.loadUrl("file:///android_asset/uzsklanda/index.html?programele=1");

        // Added last to the content FrameLayout, so it is drawn above the main WebView.
        turinys.addView(ws, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        uzsklanda = ws;
        // Elapsed time is measured with uptimeMillis, so wall-clock changes do not shorten or
        // extend the splash.
        pradzia = SystemClock.uptimeMillis();
        // The first check comes after 200 ms, then every 150 ms, so reaching DAUGIAUSIA takes
        // about 80 checks.
        rankena.postDelayed(this::tikrink, 200);
    }

    private void tikrink() {
        if (uzsklanda == null) return;
        long truko = SystemClock.uptimeMillis() - pradzia;
        // Nuimama, kai pagrindinis puslapis įkeltas ir užsklandos animacija baigta,
        // arba praėjus DAUGIAUSIA; kitaip tikrinama vėl po 150 ms.
        WebView naršyklė = getBridge() != null ? getBridge().getWebView() : null;
        // animacijaBaigta is written from the WebView's JavaScript thread, hence volatile. If the
        // splash page never calls baigta(), removal waits the full DAUGIAUSIA even when the main
        // page loaded long ago.
        boolean įėjo = naršyklė != null && naršyklė.getProgress() >= 100 && animacijaBaigta;
        if (įėjo || truko >= DAUGIAUSIA) {
            nuimk();
        } else {
            rankena.postDelayed(this::tikrink, 150);
        }
    }

    // JS sąsaja: užsklandos puslapis kviečia baigta(), kai jo animacija baigiasi.
    private volatile boolean animacijaBaigta = false;
    private class Sasaja {
        @JavascriptInterface
        public void baigta() { animacijaBaigta = true; }
    }

    private void nuimk() {
        WebView ws = uzsklanda;
        uzsklanda = null; // iš karto – kad pakartotinis kvietimas nieko nedarytų
        if (ws == null) return;
        ws.animate().alpha(0f).setDuration(ISBLUKIMAS).withEndAction(() -> {
            ViewGroup tėvas = (ViewGroup) ws.getParent();
            if (tėvas != null) tėvas.removeView(ws);
            ws.destroy(); // atlaisvina atskirą WebView
        });
    }

    @Override
    public void onDestroy() {
        // Drops any pending tikrink so polling does not run after the activity is destroyed.
        rankena.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
