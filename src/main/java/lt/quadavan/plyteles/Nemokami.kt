/*
 * Decides whether a map id counts as free. Ids in ZINOMI always do; others are checked against a
 * set fetched from a server and stored in the "plyteles" preferences under "nemokami". ar loads
 * that stored set into memory on first use. atnaujink downloads one list per country and merges
 * them with sujunk. When at least one country answered, it replaces both the memory copy and the
 * stored copy.
 */
package lt.quadavan.plyteles

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Nemokami {
    /** Žemėlapiai, kurie visada laikomi nemokamais, nepriklausomai nuo serverio sąrašo. */
    val ZINOMI = setOf("vtk126k", "vtk126k-lv")

    /** Valstybių kodai, iš kurių traukiamas sąrašas: Lietuva, Latvija, Estija. */
    private val SALYS = listOf("lt", "lv", "ee")

    private fun p(): SharedPreferences =
        Siuntimai.kontekstas.getSharedPreferences("plyteles", Context.MODE_PRIVATE)

    @Volatile
    private var serverio: Set<String>? = null

    fun ar(zemelapis: String): Boolean {
        if (zemelapis in ZINOMI) return true
        // After the first call, serverio holds the set and the preferences are not read again.
        // atnaujink later overwrites it.
        val rinkinys = serverio ?: (p().getStringSet("nemokami", emptySet()) ?: emptySet()).also { serverio = it }
        return rinkinys.contains(zemelapis)
    }

    fun atnaujink() {
        val senas = serverio ?: (p().getStringSet("nemokami", emptySet()) ?: emptySet())
        val rinkinys = sujunk(SALYS.map { gauk("https://plyteles.example/api/maps/public?country=$it") }, senas)
            ?: return
        serverio = rinkinys
        p().edit().putStringSet("nemokami", rinkinys).apply()
    }

    // null, jei neatsakė nė viena šalis; jei atsakė ne visos, pridedamas senas sąrašas.
    fun sujunk(atsakymai: List<String?>, senas: Set<String>): Set<String>? {
        val bendras = HashSet<String>()
        var atsakė = 0
        for (tekstas in atsakymai) {
            if (tekstas == null) continue
            val masyvas = try {
                JSONObject(tekstas).optJSONArray("maps")
            } catch (_: Exception) {
                null
            } ?: continue
            // A response counts as answered only if it parses as JSON with a maps array. Malformed
            // text is skipped the same way as a missing response.
            atsakė++
            for (i in 0 until masyvas.length()) {
                masyvas.optJSONObject(i)
                    ?.takeIf { it.optBoolean("free") }
                    ?.optString("id")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { bendras.add(it) }
            }
        }
        if (atsakė == 0) return null
        // With three countries and two answering, their free ids are joined with the old set. This
        // way maps from the silent country are not dropped.
        if (atsakė < atsakymai.size) bendras.addAll(senas)
        return bendras
    }

    private fun gauk(adresas: String): String? {
        val k = try {
            URL(adresas).openConnection() as HttpURLConnection
        } catch (_: IOException) {
            return null
        }
        return try {
            k.connectTimeout = 15_000
            k.readTimeout = 20_000
            k.useCaches = false
            k.instanceFollowRedirects = false
            k.setRequestProperty("User-Agent", "ZemelapioProgramele/1.0 (Android)")
            // Redirects are not followed, so any status other than 200, including a redirect,
            // gives null.
            if (k.responseCode != 200) null else k.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (_: IOException) {
            null
        } finally {
            k.disconnect()
        }
    }
}
