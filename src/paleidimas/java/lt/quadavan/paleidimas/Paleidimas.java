package lt.quadavan.paleidimas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.webkit.WebResourceResponse;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import lt.quadavan.stubs.PlyteliuServeris;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Paleidimo komanda: MainActivity Robolectric'e (įrenginio vietoje), tada tinklalapio dalis.
 * Skaito po vieną JSON objektą eilutėje iš failo (argumentas) arba standartinės įvesties:
 * <ul>
 * <li>{"plugin":"Ejimas","method":"patikros","options":{...}} -- iskiepio kvietimas kaip iš puslapio;
 *     addListener prideda klausytoją, ir jo įvykiai spausdinami, kai ateina;</li>
 * <li>{"irenginys":"gps","platuma":..,"ilguma":..,"tikslumas":..,"laikas":ms} -- GPS vieta;</li>
 * <li>{"irenginys":"laukti","ms":..} -- laikas praeina (fono darbai dirba);</li>
 * <li>{"irenginys":"fonas"} -- įrenginys paleidžia suplanuotus WorkManager darbus;</li>
 * <li>{"irenginys":"uzklausa","url":".."} -- WebView prašo adreso (pvz. plytelės) iš programėlės;</li>
 * <li>{"irenginys":"tinklas","matuojamas":true|false} -- mobilusis arba Wi-Fi ryšys;</li>
 * <li>{"irenginys":"ekranas"} -- spausdina viršutinio dialogo tekstus; {"irenginys":"spausk","tekstas":".."}
 *     -- naudotojas paspaudžia jame pirmą valdiklį su tuo tekstu;</li>
 * <li>{"serveris":"versija","prievadas":..,"zemelapis":..,"versija":..} -- plytelių serverio stand-in'o
 *     tiles.json versija.</li>
 * </ul>
 * Plytelių serverio stand-in'as (stubs/) paleidžiamas, kai kvietimo saltinis rodo į localhost:prievadas.
 * Kiekvienas atsakymas ir įvykis spausdinamas JSON eilute, kai ateina; įrenginio vibracija ir garsas po GPS
 * vietos – taip pat.
 */
@RunWith(RobolectricTestRunner.class)
public class Paleidimas {

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("quadavan.komandos", args[0]);
        Result r = new JUnitCore().run(Paleidimas.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static synchronized void spausdink(JSONObject o) {
        System.out.println(o);
        System.out.flush();
    }

    @Test
    public void vykdyk() throws Exception {
        Programa p = Programa.paleisk();
        p.gavus = Paleidimas::spausdink;
        // Užsklandos puslapio animacija baigiasi ir jis kviečia SkUzsklanda.baigta().
        p.palauk(1200);
        p.uzsklandaBaigta();
        p.palauk(500);
        spausdink(new JSONObject().put("paleista", true));

        String failas = System.getProperty("quadavan.komandos");
        try (BufferedReader in = new BufferedReader(failas != null ? new FileReader(failas)
                : new InputStreamReader(System.in))) {
            for (String eilute; (eilute = in.readLine()) != null; ) {
                if (eilute.isBlank()) continue;
                JSONObject k = new JSONObject(eilute);
                if (k.has("irenginys")) irenginys(p, k);
                else if (k.has("serveris")) PlyteliuServeris.paleisk(k.getInt("prievadas"))
                    .versija(k.getString("zemelapis"), k.getString("versija"));
                else kviesk(p, k);
            }
        }
        p.palauk(300);
    }

    private static void kviesk(Programa p, JSONObject k) throws Exception {
        JSONObject parinktys = k.optJSONObject("options");
        String saltinis = parinktys != null ? parinktys.optString("saltinis", "") : "";
        if (saltinis.startsWith("https://localhost:")) {
            PlyteliuServeris.paleisk(URI.create(saltinis.replaceAll("[{}]", "")).getPort());
        }
        p.kviesk(k.getString("plugin"), k.getString("method"), parinktys);
    }

    private static void irenginys(Programa p, JSONObject k) throws Exception {
        switch (k.getString("irenginys")) {
            case "gps":
                // Kuo įrenginys atsiliepė į šią vietą: vibracija ir garsas.
                Vibrator vibra = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
                vibra.cancel();
                int garsai = ShadowToneGenerator.getPlayedTones().size();
                p.gps(k.getDouble("platuma"), k.getDouble("ilguma"), (float) k.optDouble("tikslumas", 5),
                    k.optLong("laikas", System.currentTimeMillis()));
                if (shadowOf(vibra).isVibrating()) {
                    spausdink(new JSONObject().put("irenginys", "vibracija").put("ms", shadowOf(vibra).getMilliseconds())
                        .put("garsas", ShadowToneGenerator.getPlayedTones().size() > garsai));
                }
                break;
            case "laukti":
                p.palauk(k.getLong("ms"));
                break;
            case "fonas":
                TestDriver vairuotojas = WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
                for (WorkInfo darbas : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                        .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                    vairuotojas.setAllConstraintsMet(darbas.getId());
                    if (darbas.getPeriodicityInfo() != null) vairuotojas.setPeriodDelayMet(darbas.getId());
                    spausdink(new JSONObject().put("irenginys", "fonas").put("darbas", darbas.getTags().toString()));
                }
                break;
            case "uzklausa":
                WebResourceResponse r = p.tiltas().getWebViewClient()
                    .shouldInterceptRequest(p.tiltas().getWebView(), Programa.uzklausa(k.getString("url")));
                JSONObject o = new JSONObject().put("uzklausa", k.getString("url"));
                if (r == null) o.put("perimta", false);
                else try (InputStream d = r.getData()) {
                    o.put("statusas", r.getStatusCode()).put("tipas", r.getMimeType())
                        .put("baitai", d == null ? 0 : d.readAllBytes().length);
                }
                spausdink(o);
                break;
            case "tinklas":
                p.tinklas(k.getBoolean("matuojamas"));
                p.palauk(100);
                break;
            case "ekranas":
                JSONArray tekstai = new JSONArray();
                for (View v : Programa.vaizdai(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
                    if (v instanceof TextView) tekstai.put(((TextView) v).getText().toString());
                    else if (v.getContentDescription() != null) tekstai.put(v.getContentDescription().toString());
                }
                spausdink(new JSONObject().put("ekranas", tekstai));
                break;
            case "spausk":
                for (View v : Programa.vaizdai(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
                    if (v instanceof TextView && ((TextView) v).getText().toString().equals(k.getString("tekstas"))) {
                        v.performClick();
                        break;
                    }
                }
                p.palauk(500);
                break;
            default:
                throw new IllegalArgumentException("Nežinomas įrenginio veiksmas: " + k);
        }
    }
}
