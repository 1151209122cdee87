package lt.quadavan.ejimas

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.io.File

/**
 * Ėjimų saugykla (SQLite programos failuose): sesijos ir jų GPS taškai.
 * Laikai sekundėmis nuo epochos, taškų laikas — milisekundėmis.
 */
class Saugykla(ctx: Context) {

    private val db = SQLiteDatabase.openOrCreateDatabase(File(ctx.filesDir, "ejimas.db"), null)

    init {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS sesijos (id TEXT PRIMARY KEY, pradzia INTEGER NOT NULL, " +
                "pabaiga INTEGER, juosta_m REAL, ribos TEXT, ilgis_m REAL, issiusta INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS taskai (sesija TEXT NOT NULL, nr INTEGER NOT NULL, lat REAL, lng REAL, " +
                "tikslumas_m REAL, laikas_ms INTEGER, PRIMARY KEY (sesija, nr))"
        )
    }

    /** Vykstančios (nebaigtos) sesijos id; kelių — naujausios. */
    @Synchronized
    fun aktyvi(): String? =
        db.rawQuery("SELECT id FROM sesijos WHERE pabaiga IS NULL ORDER BY pradzia DESC LIMIT 1", null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    @Synchronized
    fun aprasas(id: String): JSONObject? =
        db.rawQuery("SELECT $LAUKAI FROM sesijos WHERE id = ?", arrayOf(id))
            .use { if (it.moveToFirst()) sesija(it) else null }

    /**
     * Pradeda sesiją arba tęsia tą pačią: pradžia ir taškai lieka, baigta sesija vėl atveriama.
     */
    @Synchronized
    fun pradek(id: String, pradzia: Long, juosta: Double, ribos: JSONObject?) {
        // Be UPSERT: iki Android 11 SQLite jo nepažįsta (minSdk 23).
        db.execSQL(
            "INSERT OR IGNORE INTO sesijos (id, pradzia) VALUES (?, ?)",
            arrayOf<Any?>(id, pradzia),
        )
        db.execSQL(
            "UPDATE sesijos SET pabaiga = NULL, issiusta = 0, juosta_m = ?, ribos = ? WHERE id = ?",
            arrayOf<Any?>(juosta, ribos?.toString(), id),
        )
    }

    /** Įrašo sesijos tašką; nr — eilės numeris sesijoje nuo 0. */
    @Synchronized
    fun idek(id: String, lat: Double, lng: Double, tikslumas: Float, laikasMs: Long) {
        db.execSQL(
            "INSERT INTO taskai SELECT ?, COALESCE(MAX(nr) + 1, 0), ?, ?, ?, ? FROM taskai WHERE sesija = ?",
            arrayOf<Any>(id, lat, lng, tikslumas.toDouble(), laikasMs, id),
        )
    }

    /**
     * Baigia sesiją: [pabaiga] null — dabar, bet ne vėliau nei 12 val. nuo pradžios. Jau baigtos
     * pabaiga nekeičiama, tik papildomas nežinotas ilgis. Per trumpa (mažiau nei
     * [MAZIAUSIAI_TASKU] taškų) sesija išmetama; grąžinamas jos aprašas su per_trumpas true.
     */
    @Synchronized
    fun baik(id: String, pabaiga: Long?, ilgisM: Double?): JSONObject {
        val dabar = System.currentTimeMillis() / 1000
        val esama = aprasas(id)
            // įrašo nebėra — jis jau išmestas kaip per trumpas
            ?: return JSONObject().put("id", id).put("pradzia", JSONObject.NULL)
                .put("pabaiga", dabar).put("per_trumpas", true)
        val galas = pabaiga ?: pabaigaGyvai(esama.getLong("pradzia"), dabar)
        db.execSQL(
            "UPDATE sesijos SET pabaiga = COALESCE(pabaiga, ?), ilgis_m = COALESCE(ilgis_m, ?) WHERE id = ?",
            arrayOf<Any?>(galas, ilgisM, id),
        )
        val aprasas = aprasas(id)!!
        val tasku = db.rawQuery("SELECT COUNT(*) FROM taskai WHERE sesija = ?", arrayOf(id))
            .use { it.moveToFirst(); it.getLong(0) }
        if (tasku < MAZIAUSIAI_TASKU) {
            db.execSQL("DELETE FROM taskai WHERE sesija = ?", arrayOf(id))
            db.execSQL("DELETE FROM sesijos WHERE id = ?", arrayOf(id))
            aprasas.put("per_trumpas", true)
        }
        return aprasas
    }

    /** Sesijos taškai, kurių nr ne mažesnis nei [nuo]. */
    @Synchronized
    fun taskai(id: String, nuo: Long): List<JSONObject> =
        db.rawQuery(
            "SELECT nr, lat, lng, tikslumas_m, laikas_ms FROM taskai WHERE sesija = ? AND nr >= ? ORDER BY nr",
            arrayOf(id, nuo.toString()),
        ).use { c ->
            val out = mutableListOf<JSONObject>()
            while (c.moveToNext()) out.add(
                JSONObject().put("nr", c.getLong(0)).put("lat", c.getDouble(1)).put("lng", c.getDouble(2))
                    .put("tikslumas_m", c.getDouble(3)).put("laikas_ms", c.getLong(4))
            )
            out
        }

    /** Baigtos, dar neišsiųstos sesijos. */
    @Synchronized
    fun neissiustos(): List<JSONObject> =
        db.rawQuery(
            "SELECT $LAUKAI FROM sesijos WHERE pabaiga IS NOT NULL AND issiusta = 0 ORDER BY pradzia", null
        ).use { c ->
            val out = mutableListOf<JSONObject>()
            while (c.moveToNext()) out.add(sesija(c))
            out
        }

    @Synchronized
    fun issiusta(id: String) {
        db.execSQL("UPDATE sesijos SET issiusta = 1 WHERE id = ?", arrayOf(id))
    }

    /** Sesijos aprašas iš [LAUKAI] eilutės; NULL reikšmės lieka kaip JSONObject.NULL. */
    private fun sesija(c: Cursor): JSONObject {
        fun arba(i: Int, v: () -> Any) = if (c.isNull(i)) JSONObject.NULL else v()
        return JSONObject()
            .put("id", c.getString(0))
            .put("pradzia", c.getLong(1))
            .put("pabaiga", arba(2) { c.getLong(2) })
            .put("juosta_m", arba(3) { c.getDouble(3) })
            .put("ribos", arba(4) { JSONObject(c.getString(4)) })
            .put("ilgis_m", arba(5) { c.getDouble(5) })
            .put("per_trumpas", false)
    }

    companion object {
        /** Ėjimas, ilgesnis nei tiek sekundžių (12 val.), laikomas baigtu. */
        private const val ILGIAUSIAS_S = 12 * 3600L

        /** Sesija su mažiau taškų laikoma per trumpa ir baigiant išmetama. */
        private const val MAZIAUSIAI_TASKU = 2

        private const val LAUKAI = "id, pradzia, pabaiga, juosta_m, ribos, ilgis_m"

        /** Ar nuo [pradzia] praėjo daugiau nei 12 val. */
        fun virsLaiko(pradzia: Long, dabar: Long): Boolean = dabar - pradzia > ILGIAUSIAS_S

        /** Vykusio ėjimo pabaiga: [dabar], bet ne vėliau nei 12 val. nuo [pradzia]. */
        fun pabaigaGyvai(pradzia: Long, dabar: Long): Long = minOf(dabar, pradzia + ILGIAUSIAS_S)
    }
}
