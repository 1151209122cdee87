package lt.quadavan.plyteles

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Foninis atnaujinimų darbas (WorkManager): kas parą tikrina naujas versijas ir paleidžia
 * [Siuntimai] atnaujinimus bei Wi-Fi laukiančias siuntas.
 */
class AtnaujinimoDarbas(ctx: Context, p: WorkerParameters) :
    Worker(ctx, p) {

    override fun doWork(): Result {
        // This must come first: Galiojimas reads Siuntimai.kontekstas.
        Siuntimai.paruosk(applicationContext)
        // The signed state is loaded before atnaujink so that its write starts from stored values.
        Galiojimas.ikelk()
        Galiojimas.atnaujink()
        // The return value is not used; the call only refreshes the server versions.
        Atnaujinimai.tikrink()

        // Pasenusios ar atnaujinamos sritys atnaujinamos; Wi-Fi laukiančios pradedamos ir
        // įsimenamos, kad nespėjus būtų grąžintos į laukimą.
        val eileje = mutableListOf<String>()
        val uzsikabinti = mutableListOf<String>()
        for (id in Sritys.idai()) {
            try {
                val a = Sritys.aprasas(id) ?: continue
                // Locked areas are never updated or started.
                if (a.optBoolean("uzrakinta")) continue
                when {
                    a.optBoolean("pasenusi") || a.optString("busena") == "atnaujinama" -> {
                        // Only a null result is tracked in the wait below.
                        if (Siuntimai.atnaujink(id) == null) eileje.add(id)
                    }
                    a.optString("busena") == "laukia_wifi" -> {
                        Siuntimai.pradek(id)
                        eileje.add(id)
                        uzsikabinti.add(id)
                    }
                }
            } catch (_: Exception) {}
        }
        // Laukia, kol siuntos baigsis, bet ne ilgiau nei RIBA_MS ir kol darbas nesustabdytas.
        val riba = System.currentTimeMillis() + RIBA_MS
        // Polls every 5 s. The 9-minute cap keeps the run under WorkManager's 10-minute execution
        // limit.
        while (System.currentTimeMillis() < riba && !isStopped &&
            eileje.any { dirba(it) }
        ) Thread.sleep(5_000)
        // Nespėtos siuntos sustabdomos ir tęsiamos atskiru darbu.
        val nespejo = eileje.filter { dirba(it) }
        Siuntimai.sustabdykVisus(nespejo)
        // Nespėtos Wi-Fi laukiančios sritys grąžinamos į laukimo būseną.
        for (id in uzsikabinti) if (id in nespejo) try {
            Sritys.saugykla(id).rasyk("busena", "laukia_wifi")
        } catch (_: Exception) {}
        // A continuation is queued only when something is left unfinished.
        if (nespejo.isNotEmpty()) tesk(applicationContext)
        return Result.success()
    }

    /** Ar srities siunta dar vyksta arba laukia eilėje. */
    private fun dirba(id: String): Boolean =
        Sritys.siuntejas(id) != null || Siuntimai.atnaujinaDabar(id) ||
            Siuntimai.eileje(id)

    companion object {
        const val VARDAS = "plyteles-atnaujinimas"

        /** Kiek ilgiausiai vienas darbas laukia siuntų pabaigos. */
        const val RIBA_MS = 9 * 60 * 1000L

        // Nustatymai is read when the work is scheduled, so a settings change takes effect only
        // after planuok or tesk runs again.
        private fun salygos(ctx: Context): Constraints {
            return Constraints.Builder()
                .setRequiresCharging(true)                  // tik kraunantis
                .setRequiresBatteryNotLow(true)             // baterija neturi būti išsekusi
                .setRequiredNetworkType(
                    if (Nustatymai.tikWifi(ctx)) NetworkType.UNMETERED // tik Wi-Fi, jei taip nustatyta
                    else NetworkType.CONNECTED              // kitaip — bet koks tinklas
                )
                .build()
        }

        /**
         * Suplanuoja kasdienį atnaujinimų darbą (UPDATE — esamas planas atnaujinamas, o ne
         * pakeičiamas) arba, kai išjungta, atšaukia jį kartu su tęsiniu.
         */
        fun planuok(ctx: Context, ijungta: Boolean) {
            val darbas = WorkManager.getInstance(ctx)
            if (!ijungta) {
                // The continuation is cancelled too; otherwise a pending one would still run after
                // updates are turned off.
                darbas.cancelUniqueWork(VARDAS)
                darbas.cancelUniqueWork(VARDAS + TESINYS)
                return
            }
            // UPDATE keeps the existing schedule and applies new constraints to it.
            darbas.enqueueUniquePeriodicWork(
                VARDAS,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequest.Builder(AtnaujinimoDarbas::class.java, 1, TimeUnit.DAYS)
                    .setConstraints(salygos(ctx))
                    .build()
            )
        }

        private const val TESINYS = "-tesinys"

        /** Suplanuoja vienkartinį tęsinį nespėtoms siuntoms su tomis pačiomis sąlygomis. */
        private fun tesk(ctx: Context) {
            // REPLACE keeps at most one pending continuation.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                VARDAS + TESINYS,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(AtnaujinimoDarbas::class.java)
                    .setConstraints(salygos(ctx))
                    .build()
            )
        }
    }
}
