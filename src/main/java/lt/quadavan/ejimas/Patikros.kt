/*
 * Reports whether location permission, notification permission and enablement, and the
 * battery-optimisation exemption are in place, and keeps manual marks in the "ejimas" shared
 * preferences. sarasas turns the checks into JSON entries, pazymek stores a mark, and atrakinta
 * reads the stored marks. ketinimai supplies settings screens for each check. The manual
 * manufacturer step exists only when Build.MANUFACTURER matches the brand pattern.
 */
package lt.quadavan.ejimas

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

// Telefono leidimų ir nustatymų patikros sąrašui; gamintojo žingsnis žymimas rankiniu būdu.
class Patikros(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("ejimas", Context.MODE_PRIVATE)
    private val gam = Build.MANUFACTURER ?: ""
    /**
     * The pattern is a case-insensitive substring match, so any manufacturer string containing a
     * listed brand counts. An empty manufacturer gives false, which hides the manufacturer step
     * everywhere.
     */
    private val reikiaGamintojo = Regex("xiaomi|redmi|poco|samsung|huawei|honor|oneplus|oppo|realme|vivo", RegexOption.IGNORE_CASE)
        .containsMatchIn(gam)

    fun vieta(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Below Android 13 there is no runtime notification permission, so this returns true there.
     */
    fun pranesimuLeidimas(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // Reikia ir leidimo, ir įjungtų programos pranešimų.
    fun pranesimai(): Boolean =
        pranesimuLeidimas() && NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    fun baterija(): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)

    fun automatiniaiOk(): Boolean = vieta() && pranesimai() && baterija()

    // Atrakinta, kai pažymėtas bandymas ir, jei gamintojas to reikalauja, gamintojo žingsnis.
    fun atrakinta(): Boolean = prefs.getBoolean("bandymas", false) &&
        (!reikiaGamintojo || prefs.getBoolean("gamintojas", false))

    /**
     * The automatic entries are recomputed on each call. Only the manufacturer entry comes from a
     * stored mark; it has rankinis true and carries the raw manufacturer string.
     */
    fun sarasas(): List<JSONObject> {
        val out = mutableListOf(
            JSONObject().put("id", "vieta").put("ok", vieta()).put("rankinis", false),
            JSONObject().put("id", "pranesimai").put("ok", pranesimai()).put("rankinis", false),
            JSONObject().put("id", "baterija").put("ok", baterija()).put("rankinis", false),
        )
        if (reikiaGamintojo) out.add(JSONObject().put("id", "gamintojas")
            .put("ok", prefs.getBoolean("gamintojas", false)).put("rankinis", true)
            .put("gamintojas", gam))
        return out
    }

    // Bandymo negalima pažymėti, kol neįvykdytos visos automatinės patikros.
    fun pazymek(id: String, ok: Boolean): Boolean {
        // Clearing "bandymas" is always allowed. Any other id is stored unchecked, under its own
        // key in the same preferences.
        if (id == "bandymas" && ok && !automatiniaiOk()) return false
        prefs.edit().putBoolean(id, ok).apply()
        return true
    }

    // Nustatymų ekranai bandymui paeiliui; paskutinis — programos informacijos ekranas.
    fun ketinimai(id: String): List<Intent> {
        fun nustatymai() = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}"))
        // The app details screen is always last, so an id without its own case, such as "vieta",
        // yields only that screen. Every intent gets FLAG_ACTIVITY_NEW_TASK so it can be started
        // from a non-activity context.
        return when (id) {
            "baterija" -> listOf(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), nustatymai())
            "pranesimai" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                listOf(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName), nustatymai())
            else listOf(nustatymai())
            "gamintojas" -> if (Regex("xiaomi|redmi|poco", RegexOption.IGNORE_CASE).containsMatchIn(gam))
                listOf(Intent().setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"), nustatymai())
            else listOf(nustatymai())
            else -> listOf(nustatymai())
        }.map { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }
}
