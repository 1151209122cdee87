package lt.quadavan.plyteles

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Atnaujinimų tikrinimas ir saugus atsisiųstų failų pakeitimas.
 *
 * Serverio versijos imamos iš kiekvieno žemėlapio `tiles.json`; jos lyginamos su
 * įdiegtomis per [Suvestine].
 */
object Atnaujinimai {

    /** Paskutinė serveryje rasta kiekvieno žemėlapio versija. */
    private val serverio = ConcurrentHashMap<String, String>()

    /** Paskutinė serveryje rasta [zemelapis] versija, arba null. */
    fun serverio(zemelapis: String): String? = serverio[zemelapis]

    /** Atsarginės kopijos priesaga, naudojama keičiant failą. */
    private const val ATSARGA = ".senas"

    /**
     * Patikrina visas įdiegtas sritis: parsiunčia jų `tiles.json`, įsimena serverio
     * versijas ir grąžina, kiek sričių yra pasenusių.
     */
    fun tikrink(): Int {
        // Tas pats žemėlapis gali kartotis keliose srityse — kiekvieną šaltinį skaitom tik kartą.
        val adresai = HashMap<String, String>() // zemelapio id → tiles.json url
        // One area whose store cannot be opened is skipped so it does not stop the check of the
        // others.
        for (id in Sritys.idai()) {
            val s = try {
                Sritys.saugykla(id)
            } catch (x: Exception) {
                continue
            }
            val zemelapis = s.skaityk("zemelapis") ?: continue
            val saltinis = s.skaityk("saltinis") ?: continue
            // When several areas share a map, the last area's URL wins; an area without a
            // tiles.json URL adds nothing.
            adresai[zemelapis] = Suvestine.tilesJson(saltinis) ?: continue
        }
        // One request per map. A failed fetch keeps that map's version from an earlier run in
        // `serverio`.
        for ((zemelapis, url) in adresai) {
            val manifestas = gauk(url) ?: continue
            val versija = Suvestine.versijaIs(manifestas) ?: continue
            serverio[zemelapis] = versija
        }
        var naujesniu = 0
        for (id in Sritys.idai()) {
            val s = try {
                Sritys.saugykla(id)
            } catch (x: Exception) {
                continue
            }
            val parsiuntusi = s.skaityk("versija")
            val zemelapis = s.skaityk("zemelapis").orEmpty()
            // The count is of areas, not maps, so two stale areas on one map count twice.
            val pasenusi = Suvestine.pasenusi(parsiuntusi, serverio(zemelapis))
            if (pasenusi) naujesniu++
        }
        return naujesniu
    }

    /** `GET` tekstas, arba null, jei nėra ryšio ar atsakymo kodas ne 200. */
    private fun gauk(urlAdresas: String): String? {
        val jungtis: HttpURLConnection = try {
            URL(urlAdresas).openConnection() as HttpURLConnection
        } catch (x: IOException) {
            return null
        }
        try {
            jungtis.connectTimeout = 15_000
            jungtis.readTimeout = 20_000
            jungtis.useCaches = false
            jungtis.setRequestProperty("User-Agent", "PlyteliuProgramele/1.0 (Android)")
            Pateikejas.sesija(jungtis, urlAdresas)
            return if (jungtis.responseCode == 200) {
                jungtis.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } else null
        } catch (x: IOException) {
            return null
        } finally {
            // Runs on success, failure and the early return alike.
            jungtis.disconnect()
        }
    }

    /**
     * Pakeičia [senas] failą [naujas]: pirma pervadina seną į atsarginę kopiją, po to
     * naują į jo vietą; nepavykus — grąžina seną atgal. Likę WAL/SHM/žurnalo failai
     * ištrinami. Grąžina, ar pakeitimas pavyko.
     */
    fun pakeisk(senas: File, naujas: File): Boolean {
        if (!naujas.exists()) return false
        // A non-empty -wal means the new SQLite database still holds changes outside its main
        // file; moving the main file alone would lose them.
        if (File(naujas.path + "-wal").length() > 0) return false
        // Stale side files are deleted so the renamed file is never paired with the old file's WAL
        // or SHM.
        for (ext in listOf("-wal", "-shm", "-journal")) {
            File(senas.path + ext).delete()
            File(naujas.path + ext).delete()
        }
        val atsarga = File(senas.path + ATSARGA)
        // A backup left by an earlier attempt would make the rename below fail.
        atsarga.delete()
        // With no old file there is nothing to back up, and the new file simply takes the name.
        if (senas.exists() && !senas.renameTo(atsarga)) return false
        if (!naujas.renameTo(senas)) {
            // Best effort: the result is not checked, and a leftover backup is handled by
            // atkurkNebaigtus.
            atsarga.renameTo(senas)
            return false
        }
        atsarga.delete()
        return true
    }

    /** Sutvarko po nutraukto pakeitimo likusias atsargines `.mbtiles` kopijas. */
    fun atkurkNebaigtus(katalogas: File) {
        // listFiles() gives null for a missing or unreadable directory.
        for (failas in katalogas.listFiles().orEmpty()) {
            val vardas = failas.name
            if (!vardas.endsWith(".mbtiles" + ATSARGA)) continue
            val kelias = failas.path
            val galinis = File(kelias.removeSuffix(ATSARGA))
            // If the target exists, the replacement finished and the backup is stale; otherwise it
            // stopped between the two renames, so the backup is put back.
            if (galinis.exists()) failas.delete() else failas.renameTo(galinis)
        }
    }

}
