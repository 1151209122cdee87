package lt.quadavan.paleidimas;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lt.quadavan.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * Paleista programėlė Robolectric'e (įrenginio vietoje) ir tinklalapio dalis: iskiepių kvietimai
 * perduodami tiltui taip, kaip juos siunčia puslapis (MessageHandler.postMessage), o atsakymai ir
 * įvykiai surenkami. Naudoja paleidimo komanda (Paleidimas) ir testai; kviesti Robolectric'o gijoje.
 */
public final class Programa {

    private final ActivityController<MainActivity> valdiklis;
    private final Tarpininkas tarpininkas;
    private final AtomicInteger numeris = new AtomicInteger();
    private final Map<String, JSONObject> atsakymai = new ConcurrentHashMap<>();
    private final Map<String, String[]> klausytojai = new ConcurrentHashMap<>();
    private final List<JSONObject> nepaimti = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> paslaugos = new HashMap<>();
    private ShadowActivity.PermissionsRequest atsakyta;
    private int komanda;
    /**
     * Kviečiamas kiekvienam atsakymui ({"plugin","method","atsakymas"}) ir įvykiui ({"plugin","ivykis",
     * "duomenys"}), kai jis ateina (paleidimo komanda juos spausdina).
     */
    public volatile Consumer<JSONObject> gavus;

    private Programa() {
        Application programa = RuntimeEnvironment.getApplication();
        // Įrenginio dalis: WebView paketas, leidimai, kuriuos naudotojas jau davė, GPS, Wi-Fi, vieta diske
        // (4 GB) ir fono darbai.
        PackageInfo narsykle = new PackageInfo();
        narsykle.packageName = "com.google.android.webview";
        narsykle.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(narsykle);
        shadowOf(programa).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((LocationManager) programa.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tinklas(false);
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        WorkManagerTestInitHelper.initializeTestWorkManager(programa,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        valdiklis = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge tiltas = valdiklis.get().getBridge();
        tarpininkas = new Tarpininkas(tiltas);
        palauk(50);
    }

    /** Paleidžia MainActivity su įrenginio dalimi; kviesti Robolectric'o teste. */
    public static Programa paleisk() {
        return new Programa();
    }

    public MainActivity veikla() {
        return valdiklis.get();
    }

    public Bridge tiltas() {
        return veikla().getBridge();
    }

    /** Užsklandos WebView (virš tilto WebView), kol ji nenuimta; kitaip null. */
    public WebView uzsklanda() {
        ViewGroup turinys = veikla().findViewById(android.R.id.content);
        for (int i = 0; i < turinys.getChildCount(); i++) {
            View v = turinys.getChildAt(i);
            if (v instanceof WebView && v != tiltas().getWebView()) return (WebView) v;
        }
        return null;
    }

    /** Užsklandos puslapio animacija baigiasi: jo JavaScript'as kviečia SkUzsklanda.baigta(). */
    public void uzsklandaBaigta() {
        Object sasaja = shadowOf(uzsklanda()).getJavascriptInterface("SkUzsklanda");
        try {
            Method baigta = sasaja.getClass().getMethod("baigta");
            baigta.setAccessible(true);
            baigta.invoke(sasaja);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Vaizdas ir visi jo palikuonys. */
    public static List<View> vaizdai(View v) {
        List<View> visi = new ArrayList<>();
        visi.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visi.addAll(vaizdai(((ViewGroup) v).getChildAt(i)));
        }
        return visi;
    }

    /** WebView'o GET užklausa adresui, kokią gauna programos WebViewClient. */
    public static WebResourceRequest uzklausa(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Kviečia iskiepio metodą kaip puslapis ir laukia atsakymo (iki 30 s). Atsakymas toks, kokį tiltas
     * siunčia puslapiui: {"success":true,"data":{...}} arba {"success":false,"error":{"message","code"}}.
     * addListener atsakymo nelaukia: vėliau ateinantys įvykiai surenkami.
     */
    public JSONObject kviesk(String iskiepis, String metodas, JSONObject parinktys) {
        String id = String.valueOf(numeris.incrementAndGet());
        JSONObject p = parinktys != null ? parinktys : new JSONObject();
        try {
            if ("addListener".equals(metodas)) klausytojai.put(id, new String[] {iskiepis, p.getString("eventName")});
            tarpininkas.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", iskiepis).put("methodName", metodas).put("options", p).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (klausytojai.containsKey(id)) {
            palauk(20);
            return null;
        }
        long iki = System.currentTimeMillis() + 30_000;
        while (!atsakymai.containsKey(id) && System.currentTimeMillis() < iki) palauk(10);
        JSONObject atsakymas = atsakymai.remove(id);
        if (atsakymas == null) throw new AssertionError(iskiepis + "." + metodas + " neatsakė per 30 s");
        // Tai, ką iskiepis atsakydamas paskelbė pagrindinei gijai (pvz. ekrano perpiešimas), atliekama.
        shadowOf(Looper.getMainLooper()).idle();
        return atsakymas;
    }

    /** Prideda įvykio klausytoją, kaip tai daro puslapis. */
    public void klausyk(String iskiepis, String ivykis) {
        try {
            kviesk(iskiepis, "addListener", new JSONObject().put("eventName", ivykis));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Laukia (iki ms) kito dar nepaimto tokio įvykio ir grąžina jo duomenis, arba null. */
    public JSONObject lauk(String iskiepis, String ivykis, long ms) {
        long iki = System.currentTimeMillis() + ms;
        do {
            synchronized (nepaimti) {
                for (JSONObject e : nepaimti) {
                    if (e.optString("plugin").equals(iskiepis) && e.optString("ivykis").equals(ivykis)) {
                        nepaimti.remove(e);
                        return e.optJSONObject("duomenys");
                    }
                }
            }
            palauk(10);
        } while (System.currentTimeMillis() < iki);
        return null;
    }

    /** GPS vietos nustatymas iš įrenginio (laikas ms nuo epochos). */
    public void gps(double platuma, double ilguma, float tikslumas, long laikas) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(platuma);
        l.setLongitude(ilguma);
        l.setAccuracy(tikslumas);
        l.setTime(laikas);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
            .simulateLocation(l);
        palauk(20);
    }

    /** Įrenginio tinklas: Wi-Fi (nematuojamas) arba mobilusis (matuojamas); apie pokytį pranešama klausytojams. */
    public void tinklas(boolean matuojamas) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities galimybes = ShadowNetworkCapabilities.newInstance();
        shadowOf(galimybes).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (matuojamas) shadowOf(galimybes).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        else {
            shadowOf(galimybes).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(galimybes).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        Network tinklas = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(tinklas, galimybes);
        for (ConnectivityManager.NetworkCallback k : shadowOf(cm).getNetworkCallbacks()) {
            k.onCapabilitiesChanged(tinklas, galimybes);
        }
    }

    /** Leidžia praeiti ms laiko: pagrindinė gija vykdo savo darbus, kitos gijos dirba tikru laiku. */
    public void palauk(long ms) {
        long iki = System.currentTimeMillis() + ms;
        do {
            paslaugos();
            leidimai();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < iki);
    }

    /** Įrenginio dalis: į leidimo užklausą naudotojas atsako „leisti“. */
    private void leidimai() {
        ShadowActivity.PermissionsRequest u = shadowOf(veikla()).getLastRequestedPermission();
        if (u == null || u == atsakyta) return;
        atsakyta = u;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(u.requestedPermissions);
        veikla().onRequestPermissionsResult(u.requestCode, u.requestedPermissions, new int[u.requestedPermissions.length]);
    }

    /** Įrenginio dalis: programos paleistas paslaugas sukuria ir perduoda joms komandas, sustojusias sunaikina. */
    @SuppressWarnings("unchecked")
    private void paslaugos() {
        Application programa = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(programa).getNextStartedService()) != null; ) {
            String klase = i.getComponent().getClassName();
            ServiceController<? extends Service> c = paslaugos.get(klase);
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(klase), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                paslaugos.put(klase, c);
            }
            c.withIntent(i).startCommand(0, ++komanda);
        }
        paslaugos.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
    }

    /** Tilto pranešimų tvarkyklė, kuri atsakymus grąžina čia, o ne į puslapio JavaScript'ą. */
    private final class Tarpininkas extends MessageHandler {
        private final Bridge tiltas;

        Tarpininkas(Bridge tiltas) {
            super(tiltas, tiltas.getWebView(), null);
            this.tiltas = tiltas;
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult gerai, PluginResult klaida) {
            try {
                JSONObject d = new JSONObject().put("success", klaida == null);
                if (klaida != null) d.put("error", new JSONObject(klaida.toString()));
                else if (gerai != null) d.put("data", new JSONObject(gerai.toString()));
                String[] klausytojas = klausytojai.get(call.getCallbackId());
                Consumer<JSONObject> g = gavus;
                if (klausytojas == null) {
                    atsakymai.put(call.getCallbackId(), d);
                    if (g != null) g.accept(new JSONObject().put("plugin", call.getPluginId())
                        .put("method", call.getMethodName()).put("atsakymas", d));
                } else {
                    JSONObject ivykis = new JSONObject().put("plugin", klausytojas[0])
                        .put("ivykis", klausytojas[1]).put("duomenys", d.optJSONObject("data"));
                    synchronized (nepaimti) {
                        nepaimti.add(ivykis);
                    }
                    if (g != null) g.accept(ivykis);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (!call.isKeptAlive()) call.release(tiltas);
        }
    }
}
