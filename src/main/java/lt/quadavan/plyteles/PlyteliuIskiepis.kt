/*
 * A Capacitor plugin that lets JavaScript create, stop, restart, delete and list map tile regions,
 * report disk space, and open a storage screen. atsisiusti checks the map name, an https source
 * template with {z}, {x} and {y}, the bounds and the zoom range. It derives a region id, writes
 * the metadata into that region's store from Sritys.saugykla, starts Siuntimai.pradek and resolves
 * with Sritys.aprasas. load must run first: it prepares Siuntimai and forwards its events to
 * notifyListeners. The screen opened by atverkSaugykla stays in ekranas, so later perziuretos
 * calls can update it on the UI thread.
 */
package lt.quadavan.plyteles

import android.os.StatFs
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale

@CapacitorPlugin(name = "Plyteles")
class PlyteliuIskiepis : Plugin() {

    /**
     * Assigned on the UI thread by atverkSaugykla; while it is null, perziuretos updates nothing.
     */
    @Volatile
    private var ekranas: SaugyklosEkranas? = null

    override fun load() {
        Siuntimai.paruosk(context, true)
        // Every event from Siuntimai reaches JavaScript listeners under the same event name and
        // data.
        Siuntimai.pranesk = { ivykis, duomenys ->
            notifyListeners(ivykis, duomenys)
        }
        if (Nustatymai.savaime(context)) {
            // A scheduling failure is swallowed, so the plugin still loads.
            try { AtnaujinimoDarbas.planuok(context, true) } catch (_: Exception) {}
        }
        bridge.webViewClient = Pateikejas.Klientas(bridge)
        // Posted to the web view's queue, so it runs after the new client is installed.
        bridge.webView.post {
            Pateikejas.perimkServiceWorkeri(bridge)
        }
    }

    // --- Komandos ---

    private fun remai(call: PluginCall): Matematika.Remai? {
        val r = call.getObject("remai")
        // A missing object, a missing field or a non-numeric field all become NaN, so one check
        // catches them all.
        val vakarai = r?.optDouble("vakarai", Double.NaN) ?: Double.NaN
        val pietus = r?.optDouble("pietus", Double.NaN) ?: Double.NaN
        val rytai = r?.optDouble("rytai", Double.NaN) ?: Double.NaN
        val siaure = r?.optDouble("siaure", Double.NaN) ?: Double.NaN
        if (vakarai.isNaN() || pietus.isNaN() || rytai.isNaN() || siaure.isNaN()) {
            call.reject("Trūksta `remai` su laukais vakarai, pietus, rytai, siaure.")
            return null
        }
        // Equal edges are rejected as well, so a region always has nonzero width and height, and a
        // box crossing the 180° meridian (west greater than east) cannot be given.
        if (vakarai >= rytai || pietus >= siaure) {
            call.reject("Rėmai apversti: vakarai turi būti mažiau už rytus, pietūs už šiaurę.")
            return null
        }
        // Web Mercator siekia tik ±85,06° platumos.
        if (vakarai < -180 || rytai > 180) {
            call.reject("Rėmai už žemėlapio ribų.")
            return null
        }
        if (pietus < -85.06 || siaure > 85.06) {
            call.reject("Rėmai už žemėlapio ribų.")
            return null
        }
        return Matematika.Remai(vakarai, pietus, rytai, siaure)
    }

    private fun masteliai(call: PluginCall): Pair<Int, Int>? {
        // Missing values become -1, which fails the range check; for example zemiausias 5 with
        // auksciausias 3 is rejected.
        val zemiausias = call.getInt("zemiausias") ?: -1
        val auksciausias = call.getInt("auksciausias") ?: -1
        if (zemiausias !in 0..20 || auksciausias !in 0..20 || zemiausias > auksciausias) {
            call.reject("Masteliai turi būti 0–20 ir `zemiausias` ne didesnis už `auksciausias`.")
            return null
        }
        return zemiausias to auksciausias
    }

    // Taškai išmetami, o „-0“ keičiamas į „m“.
    private fun sritiesId(zemelapis: String, r: Matematika.Remai, m: Pair<Int, Int>): String {
        // Locale.US keeps a dot as the decimal separator on any device, so the dot removal below
        // works. For example, osm with bounds 25.1, 54.5, 26, 55 and zoom 3–12 gives
        // osm-251000_545000_260000_550000-3_12, and a west edge of -0.5 turns osm--05000… into
        // osm-m5000…. The same request always gives the same id, so it reuses the same store.
        val reme = String.format(
            Locale.US, "%.4f_%.4f_%.4f_%.4f", r.vakarai, r.pietus, r.rytai, r.siaure)
        return "$zemelapis-$reme-${m.first}_${m.second}"
            .replace(".", "").replace("-0", "m")
    }

    @PluginMethod
    fun atsisiusti(call: PluginCall) {
        val zemelapis = call.getString("zemelapis")
        // Limits the name to letters, digits, underscore and hyphen, so the id is built only from
        // those characters and the formatted numbers.
        if (zemelapis.isNullOrEmpty() || !zemelapis.matches(Regex("[A-Za-z0-9_-]+"))) {
            call.reject("Trūksta `zemelapis`.")
            return
        }
        val saltinis = call.getString("saltinis")
        if (saltinis == null || !saltinis.contains("{z}") || !saltinis.contains("{x}") ||
            !saltinis.contains("{y}") || !saltinis.startsWith("https://")) {
            call.reject("Trūksta `saltinis` su {z}, {x} ir {y}.")
            return
        }
        val r = remai(call) ?: return
        val m = masteliai(call) ?: return

        val id = sritiesId(zemelapis, r, m)
        val pavadinimas = call.getString("pavadinimas") ?: zemelapis
        try {
            // For an existing id this store holds values from earlier calls, which the checks
            // below read before anything is overwritten.
            val s = Sritys.saugykla(id, true)
            s.rasyk("zemelapis", zemelapis)
            s.rasyk("saltinis", saltinis)
            s.rasyk("pavadinimas", pavadinimas)
            // A blank or absent version leaves any stored value as it was.
            call.getString("versija")?.takeIf { it.isNotBlank() }
                ?.let { s.rasyk("versija", it) }

            // Jau atsisiųstos nešifruotos plytelės užšifruojamos.
            if (s.skaityk("sifras") != "1" && s.apdorota > 0) {
                Siuntimai.uzsifruokSena(id)
            }
            // Pasikeitus raktui senos plytelės išvalomos.
            if (s.skaityk("rakto_id")?.let { it != Sifras.raktoId() } == true) {
                s.isvalyk()
            }

            // Written only once per region, so later calls cannot change it; it needs both the
            // caller's flag and Nemokami.ar.
            if (s.skaityk("nemokamas") == null) {
                val nemokamas = call.getBoolean("nemokamas") == true && Nemokami.ar(zemelapis)
                s.rasyk("nemokamas", if (nemokamas) "1" else "0")
            }

            // These are written only after the checks above, because those checks need the
            // previous sifras and rakto_id.
            s.rasyk("sifras", "1")
            s.rasyk("rakto_id", Sifras.raktoId())
            s.rasyk("vakarai", r.vakarai.toString())
            s.rasyk("pietus", r.pietus.toString())
            s.rasyk("rytai", r.rytai.toString())
            s.rasyk("siaure", r.siaure.toString())
            s.rasyk("zemiausias", m.first.toString())
            s.rasyk("auksciausias", m.second.toString())
            s.rasyk("plyteliu", Matematika.kiek(r, m.first, m.second).toString())
            s.rasyk("busena", "laukia")
            // The start time in epoch seconds is kept from the first creation.
            if (s.skaityk("pradeta") == null) {
                s.rasyk("pradeta", (System.currentTimeMillis() / 1000).toString())
            }
            // These keys repeat the name, bounds and zoom values stored above under a second set
            // of names.
            s.rasyk("name", pavadinimas)
            s.rasyk("format", "quadavan-sifruota")
            s.rasyk("bounds", "${r.vakarai},${r.pietus},${r.rytai},${r.siaure}")
            s.rasyk("minzoom", m.first.toString())
            s.rasyk("maxzoom", m.second.toString())
        } catch (e: Exception) {
            call.reject("Nepavyko sukurti srities: ${e.message}")
            return
        }
        Sritys.pamirsk(id)
        try {
            Siuntimai.pradek(id)
            val aprasas = Sritys.aprasas(id)
            // The description is read back after pradek; if it is null, the call is rejected.
            if (aprasas != null) {
                call.resolve(aprasas)
                return
            }
            call.reject("Sritis dingo iškart po sukūrimo.")
        } catch (e: Exception) {
            call.reject(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Inline, so the block can resolve the call directly; any Exception becomes a reject with its
     * message, or with the class name when there is no message.
     */
    private inline fun saugiai(call: PluginCall, f: () -> Unit) {
        try {
            f()
        } catch (e: Exception) {
            call.reject(e.message ?: e.javaClass.simpleName)
        }
    }

    @PluginMethod
    fun busena(call: PluginCall) {
        val id = call.getString("id")
        saugiai(call) {
            val sritys = JSArray()
            // With an id, the array holds zero or one entry: an unknown id resolves with an empty
            // list instead of rejecting.
            if (id != null) {
                Sritys.aprasas(id)?.let { sritys.put(it) }
            } else {
                for (s in Sritys.visi()) sritys.put(s)
            }
            call.resolve(JSObject().put("sritys", sritys))
        }
    }

    @PluginMethod
    fun sustabdyti(call: PluginCall) {
        // return call.reject(...) rejects the call and ends the method in one step.
        val id = call.getString("id") ?: return call.reject("Trūksta `id`.")
        if (!Sritys.yra(id)) return call.reject("Tokios srities nėra.")
        saugiai(call) {
            // Siuntimai is stopped before the state is written, and the call then resolves with
            // the updated description.
            Siuntimai.sustabdyk(id)
            val s = Sritys.saugykla(id)
            s.rasyk("busena", "sustabdyta")
            call.resolve(Sritys.aprasas(id))
        }
    }

    @PluginMethod
    fun testi(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("Trūksta `id`.")
        if (!Sritys.yra(id)) return call.reject("Tokios srities nėra.")
        saugiai(call) {
            // If the region's atnFailas exists, Siuntimai.atnaujink runs; otherwise the download
            // starts again through pradek.
            if (Sritys.atnFailas(id).exists()) {
                Siuntimai.atnaujink(id)
            } else {
                Siuntimai.pradek(id)
            }
            call.resolve(Sritys.aprasas(id))
        }
    }

    @PluginMethod
    fun istrinti(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("Trūksta `id`.")
        saugiai(call) {
            // Unlike sustabdyti and testi, there is no Sritys.yra check here, so an unknown id
            // resolves unless istrink throws.
            Sritys.istrink(id)
            call.resolve()
        }
    }

    @PluginMethod
    fun vietosDiske(call: PluginCall) = saugiai(call) {
        // laisva comes from StatFs availableBytes for the Sritys.katalogas path.
        call.resolve(JSObject()
            .put("laisva", laisva())
            .put("uzimta", Sritys.uzimta()))
    }

    // availableBytes ≠ freeBytes — antras įskaito ir root rezervuotą.
    fun laisva(): Long = StatFs(Sritys.katalogas.absolutePath).availableBytes

    @PluginMethod
    fun atverkSaugykla(call: PluginCall) {
        val tekstai = HashMap<String, String>()
        call.getObject("tekstai")?.let { o ->
            val raktai = o.keys()
            // Copies each key of tekstai as a string into the map.
            while (raktai.hasNext()) { val k = raktai.next(); o.optString(k, null)?.let { v -> tekstai[k] = v } }
        }
        val zemelapiai = HashMap<String, String>()
        call.getObject("zemelapiai")?.let { o ->
            val raktai = o.keys()
            while (raktai.hasNext()) {
                val k = raktai.next()
                // Blank values are dropped, so those keys stay absent from the map.
                o.optString(k, null)?.takeIf { v -> v.isNotBlank() }?.let { v -> zemelapiai[k] = v }
            }
        }
        // Stays null unless the object has a baitai key.
        val perziuretos = call.getObject("perziuretos")?.takeIf { it.has("baitai") }?.optLong("baitai")

        val a = activity ?: return call.reject("Nėra lango, kuriame rodyti.")
        // When tekstai has no kalba, the language of the device's first locale is used.
        val kalba = tekstai["kalba"] ?: a.resources.configuration.locales[0].language

        // The screen is built and shown on the UI thread, and the call resolves only after that.
        // ::laisva lets the screen ask for free space itself, and the last lambda sends an
        // isvalykPerziuretas event with an empty object.
        a.runOnUiThread {
            val e = SaugyklosEkranas(
                a, tekstai, zemelapiai, kalba,
                perziuretos,
                ::laisva,
                { notifyListeners("isvalykPerziuretas", JSObject()) },
            )
            e.rodyk()
            ekranas = e
            call.resolve()
        }
    }

    @PluginMethod
    fun perziuretos(call: PluginCall) {
        // The key must be present; optLong gives 0 for a value that is not a number.
        val baitai = call.data.run { if (has("baitai")) optLong("baitai") else null }
            ?: return call.reject("Trūksta `baitai`.")
        // Without an activity or an open screen nothing is updated, but the call still resolves.
        activity?.runOnUiThread { ekranas?.perziuretos(baitai) }
        call.resolve()
    }
}
