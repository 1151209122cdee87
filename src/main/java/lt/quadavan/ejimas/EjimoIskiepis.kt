/*
 * Exposes walking sessions to JavaScript as a Capacitor plugin, connecting web calls to the
 * Patikros checks, the Saugykla store and the EjimoPaslauga foreground service. Service events
 * reach JavaScript through the process-wide Busena.klausytojas, which load installs. Starting a
 * session validates permission, id and bounds, closes a stale session, records the start in
 * storage and only then launches the service. Stopping asks the service to finish, then polls
 * storage every 100 ms on the main looper for up to 3 s, and finishes the session directly if the
 * service is unreachable or too slow. Busena.vyksta is shared with the service as the flag that
 * says whether a loop is running.
 */
package lt.quadavan.ejimas

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * Capacitor tiltas.
 */
@CapacitorPlugin(
    name = "Ejimas",
    permissions = [
        Permission(
            alias = "vieta",
            strings = [
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ],
        ),
        Permission(alias = "pranesimai", strings = ["android.permission.POST_NOTIFICATIONS"]),
    ],
)
class EjimoIskiepis : Plugin() {

    companion object {
        /**
         * Sent unchanged to JavaScript by patikros as galimybes.
         */
        val GALIMYBES = listOf("linijos")
    }

    /**
     * Lazy, so context is read on first use rather than while the plugin object is being
     * constructed.
     */
    private val patikros by lazy { Patikros(context) }
    private val saugykla by lazy { EjimoPaslauga.saugykla(context) }
    /**
     * Used only by laukiam to schedule each next poll on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept as a field so handleOnDestroy can compare it by identity with the listener currently in
     * Busena.
     */
    private val klausytojas: (String, JSONObject) -> Unit = { vardas, d ->
        // baigimo įvykis išlaikomas, kol JS jį perims
        val islaikyti = vardas == "ivykis" && d.optString("tipas") == "baigta"
        bridge?.executeOnMainThread {
            // The third argument makes Capacitor keep the finished event until a JavaScript
            // listener takes it, so a completion that arrives while no listener is attached is
            // still delivered.
            notifyListeners(vardas, JSObject.fromJSONObject(d), islaikyti)
        }
    }

    /**
     * Atminties klaidas paverčia aiškiu atmetimu.
     */
    private inline fun saugiai(call: PluginCall, f: () -> Unit) {
        try { f() } catch (e: Exception) {
            call.reject("Telefono atmintis nepasiekiama.", e)
        }
    }

    override fun load() {
        Busena.klausytojas = klausytojas
    }

    override fun handleOnDestroy() {
        // The identity check keeps a listener installed by a newer plugin instance from being
        // cleared.
        if (Busena.klausytojas === klausytojas) Busena.klausytojas = null
    }

    /**
     * Returns seconds, while Busena.paskBaigta stores milliseconds.
     */
    private fun dabar(): Long = System.currentTimeMillis() / 1000
    /**
     * Turns a missing description into JSON null, so the sesija key is still present in the
     * response.
     */
    private fun sesija(m: JSONObject?) = m ?: JSONObject.NULL

    // --- patikros ----------------------------------------------------

    @PluginMethod
    fun patikros(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("patikros", JSONArray(patikros.sarasas()))
                .put("atrakinta", patikros.atrakinta())
                .put("galimybes", JSONArray(GALIMYBES))
        )
    }

    @PluginMethod
    fun atidarykNustatymus(call: PluginCall) {
        val id = call.getString("id")
        // Branches that request a permission return early and leave the answer to poLeidimo; every
        // other branch yields candidate intents.
        val ketinimai = when (id) {
            "vieta" -> {
                // leidimo nėra, bet jo dar galima paprašyti
                if (!patikros.vieta() &&
                    getPermissionState("vieta") != PermissionState.DENIED) {
                    // Used only when the permission can still be requested; once it is DENIED, the
                    // code opens the settings screen instead.
                    requestPermissionForAlias("vieta", call, "poLeidimo"); return
                }
                patikros.ketinimai("vieta")
            }
            "pranesimai" -> {
                // POST_NOTIFICATIONS is a runtime permission only on API 33 and above, so older
                // versions go straight to the settings intents.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !patikros.pranesimuLeidimas() &&
                    getPermissionState("pranesimai") != PermissionState.DENIED) {
                    requestPermissionForAlias("pranesimai", call, "poLeidimo"); return
                }
                patikros.ketinimai("pranesimai")
            }
            "baterija", "gamintojas" -> patikros.ketinimai(id!!)
            else -> { call.reject("Netinkamas id.", "NETINKAMAS_ID"); return }
        }
        // The first candidate that starts ends the loop; if none can start, the call still
        // resolves.
        for (ketinimas in ketinimai) {
            try {
                context.startActivity(ketinimas)
                break
            } catch (_: Exception) {}  // nėra tokio ekrano — kitas kandidatas
        }
        call.resolve()
    }

    @PermissionCallback
    private fun poLeidimo(call: PluginCall) {
        // Resolves whatever the user chose; the caller learns the result by calling patikros
        // again.
        call.resolve()
    }

    @PluginMethod
    fun pazymek(call: PluginCall) {
        val id = call.getString("id")
        if (id != "gamintojas" && id != "bandymas") {
            call.reject("Netinkamas id.", "NETINKAMAS_ID"); return
        }
        // ok counts only when the caller passes true; pazymek returning false ends the call with
        // NEPARUOSTA.
        if (!patikros.pazymek(id, call.getBoolean("ok", false) == true)) {
            call.reject("Ne visi nustatymai sutvarkyti.", "NEPARUOSTA"); return
        }
        call.resolve(JSObject().put("atrakinta", patikros.atrakinta()))
    }

    @PluginMethod
    fun bandymas(call: PluginCall) {
        if (!patikros.vieta()) {
            call.reject("Nėra vietos leidimo.", "NERA_LEIDIMO"); return
        }
        try {
            ContextCompat.startForegroundService(
                context, paslauga("lt.quadavan.ejimas.BANDYMAS")
            )
        } catch (e: Exception) {
            call.reject("Bandymo paleisti nepavyko.", e)
            return
        }
        call.resolve()
    }

    // --- ciklas ------------------------------------------------------

    @PluginMethod
    fun pradek(call: PluginCall) {
        if (!patikros.vieta()) {
            call.reject("Nėra vietos leidimo.", "NERA_LEIDIMO"); return
        }
        val id = sesijosId(call) ?: return
        val ribos = call.getObject("ribos")
        // A missing, non-finite, zero or negative juosta_m falls back to 2.0, so -1 and NaN both
        // become 2.0 metres.
        val juosta = call.getData().optDouble("juosta_m", 2.0)
            .takeIf { it.isFinite() && it > 0 } ?: 2.0
        if (ribos != null) {
            // Both calls only validate the bounds; their results are discarded, and any exception
            // rejects the call.
            try { EjimoPaslauga.riba(ribos); Linijos.pagal(ribos, juosta) }
            catch (e: Exception) {
                call.reject("Netinkamos ribos.", "NETINKAMOS_RIBOS"); return
            }
        }
        // Sound is on unless the caller explicitly passes false.
        val garsas = call.getBoolean("garsas", true) != false
        val dbr = dabar()
        var pradeta = false
        var perTrumpas: JSONObject? = null
        saugiai(call) {
            // ankstesnę pakibusią sesiją baigiam
            saugykla.aktyvi()?.takeIf { it != id && !Busena.vyksta }
                ?.let { saugykla.baik(it, null, null) }
            val esama = saugykla.aprasas(id)
            // Applies only to an unfinished record with the same id while no loop runs; if
            // virsLaiko holds, the session is finished and the call is rejected.
            if (esama?.isNull("pabaiga") == true && !Busena.vyksta &&
                Saugykla.virsLaiko(esama.optLong("pradzia", dbr), dbr)) {
                // tas pats id, bet praėjo per daug laiko — baigiam ir atmetam
                perTrumpas = saugykla.baik(id, null, null)
            } else {
                // Every other case goes to saugykla.pradek, including a new id or a loop that is
                // already running.
                saugykla.pradek(id, dbr, juosta, ribos)
                pradeta = true
            }
        }
        // Responses are sent after saugiai. If saugiai rejected, perTrumpas is null and pradeta is
        // false, so no second response is sent.
        perTrumpas?.let {
            call.reject("Ėjimas jau baigtas (12 val.).", "BAIGTA",
                JSObject().put("per_trumpas", it.optBoolean("per_trumpas")))
            return
        }
        if (pradeta) {
            // Set before the service starts, so busena reports running at once; reset if the
            // launch throws.
            Busena.vyksta = true
            val nustatymai = JSONObject()
                .put("sesija_id", id).put("juosta_m", juosta)
                .put("garsas", garsas).put("ribos", ribos ?: JSONObject.NULL)
            try {
                ContextCompat.startForegroundService(
                    context,
                    paslauga("lt.quadavan.ejimas.PRADEK")
                        .putExtra("nust", nustatymai.toString()),
                )
            } catch (e: Exception) {
                Busena.vyksta = false
                call.reject("Ėjimo pradėti nepavyko.", e)
                return
            }
            call.resolve()
        }
    }

    /** Baigia ėjimą ir laukia (iki 3 s), kol jis bus užbaigtas. */
    @PluginMethod
    fun baik(call: PluginCall) {
        saugiai(call) {
            val id = saugykla.aktyvi()
            if (id == null) {
                // ėjimas jau baigtas — grąžinam paskutinį rezultatą, jei jis ne senesnis nei minutė
                val paskutinis = (Busena.paskBaigta
                    ?.takeIf { System.currentTimeMillis() - it.first in 0..60000 })?.second
                    ?.takeIf { r ->
                        r.optBoolean("per_trumpas") || saugykla.aprasas(r.getString("id")) != null
                    }
                // Example: a session finished 30 s ago whose record still exists is returned; one
                // finished 61 s ago is not, and gets NEVYKSTA.
                if (paskutinis == null) {
                    call.reject("Ėjimas nevyksta.", "NEVYKSTA")
                    return@saugiai
                }
                // The stored description is preferred over the cached one, since storage may be
                // newer.
                atsakyk(call, saugykla.aprasas(paskutinis.getString("id")) ?: paskutinis)
                return@saugiai
            }
            var rezultatas: JSONObject? = null
            var paslaugaBaigia = false
            if (Busena.vyksta) {
                try {
                    // The service finishes the session itself, so rezultatas stays null and
                    // laukiam waits on storage.
                    context.startService(paslauga("lt.quadavan.ejimas.BAIK"))
                    paslaugaBaigia = true
                } catch (e: Exception) { }
            }
            // paslauga nevyksta arba nepasiekiama — baigiam patys
            if (!paslaugaBaigia) rezultatas = saugykla.baik(id, null, null)
            // laikrodis is the start point of the 3000 ms deadline used by laukiam.
            laukiam(call, id, rezultatas, System.currentTimeMillis())
        }
    }

    /**
     * Resolves with the first usable result: a missing record, a record that has pabaiga, or a
     * forced finish once more than 3000 ms have passed since laikrodis.
     */
    private fun laukiam(
        call: PluginCall, id: String, rezultatas: JSONObject?, laikrodis: Long,
    ) {
        saugiai(call) {
            val aprasas = saugykla.aprasas(id)
            if (aprasas == null) {
                // įrašo nebėra — atsakom turimu rezultatu
                atsakyk(call, rezultatas
                    ?: (Busena.paskBaigta?.takeIf { it.second.optString("id") == id }?.second)
                    ?: saugykla.baik(id, null, null))
                return@saugiai
            }
            if (!aprasas.isNull("pabaiga")) {
                atsakyk(call, aprasas)
                return@saugiai
            }
            // Example: with laikrodis at 0, the polls run at about 100, 200 and so on; the first
            // poll past 3000 ms finishes with pabaigaGyvai built from pradzia and the current
            // second.
            if (System.currentTimeMillis() - laikrodis > 3000) {
                // nebaigta per 3 s — baigiam patys
                atsakyk(
                    call,
                    saugykla.baik(
                        id,
                        Saugykla.pabaigaGyvai(aprasas.optLong("pradzia", dabar()), dabar()),
                        null,
                    ),
                )
                return@saugiai
            }
            // tikrinam vėl po 100 ms
            mainHandler.postDelayed({ laukiam(call, id, rezultatas, laikrodis) }, 100)
        }
    }

    private fun atsakyk(call: PluginCall, m: JSONObject) {
        // Sends all points of the session, counting from 0.
        call.resolve(
            JSObject().put("sesija", m)
                .put("taskai", JSONArray(saugykla.taskai(m.getString("id"), 0)))
        )
    }

    @PluginMethod
    fun busena(call: PluginCall) {
        saugiai(call) {
            val id = saugykla.aktyvi()
            call.resolve(
                JSObject()
                    .put("vyksta", Busena.vyksta && id != null)
                    .put("sesija", sesija(id?.let { saugykla.aprasas(it) }))
            )
        }
    }

    // --- sinchronizacija ---------------------------------------------

    @PluginMethod
    fun taskai(call: PluginCall) {
        saugiai(call) {
            val id = sesijosId(call) ?: return@saugiai
            // Infinite or NaN values become 0; toLong truncates toward zero, so 12.9 becomes 12.
            val nuo = (call.getData().optDouble("nuo", 0.0)
                .takeIf { !it.isInfinite() && !it.isNaN() } ?: 0.0).toLong()
            call.resolve(JSObject().put("taskai", JSONArray(saugykla.taskai(id, nuo))))
        }
    }

    @PluginMethod
    fun neissiustos(call: PluginCall) {
        saugiai(call) {
            call.resolve(JSObject().put("sesijos", JSONArray(saugykla.neissiustos())))
        }
    }

    @PluginMethod
    fun issiusta(call: PluginCall) {
        saugiai(call) {
            val id = sesijosId(call) ?: return@saugiai
            // The call resolves even when the active session is skipped.
            if (saugykla.aktyvi() != id) saugykla.issiusta(id)  // aktyvios nelieskim
            call.resolve()
        }
    }

    // --- pagalbos ----------------------------------------------------

    private fun sesijosId(call: PluginCall): String? {
        // On null the call has already been rejected, so every caller must return without
        // responding again.
        val id = call.getString("sesija_id")?.takeIf { EjimoPaslauga.gerasId(it) }
        if (id == null) call.reject("Netinkamas sesija_id.", "NETINKAMAS_ID")
        return id
    }

    /**
     * Every service action starts EjimoPaslauga with an Intent; the action string tells it what to
     * do.
     */
    private fun paslauga(veiksmas: String) =
        Intent(context, EjimoPaslauga::class.java).setAction(veiksmas)
}
