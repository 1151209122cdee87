package lt.quadavan.plyteles

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * Vienos srities failas: MBTiles SQLite duomenų bazė (`metadata` ir `tiles`).
 *
 * Eilutė `tile_row` laikoma pagal MBTiles (TMS, apversta); kviečiantieji visur naudoja XYZ y.
 */
class Saugykla(private val failas: File, kurti: Boolean = false) {

    /** Viena plytelė; [data] null — žinoma tuščia plytelė. */
    class Plytele(val z: Int, val x: Int, val y: Int, val data: ByteArray?)

    // NO_LOCALIZED_COLLATORS keeps Android from adding its android_metadata table to the file.
    private val db: SQLiteDatabase = SQLiteDatabase.openDatabase(
        failas.path, null,
        SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS or
            SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING or
            (if (kurti) SQLiteDatabase.CREATE_IF_NECESSARY else 0),
    )

    init {
        if (kurti) {
            db.execSQL("CREATE TABLE IF NOT EXISTS metadata (name TEXT PRIMARY KEY, value TEXT)")
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, " +
                "tile_row INTEGER, tile_data BLOB, PRIMARY KEY (zoom_level, tile_column, tile_row))")
        }
    }

    /** TMS eilutė iš XYZ y ir atvirkščiai (tas pats skaičiavimas abiem kryptimis). */
    private fun eilute(z: Int, y: Int): Int = (1 shl z) - 1 - y

    fun skaityk(k: String): String? =
        db.rawQuery("SELECT value FROM metadata WHERE name = ?", arrayOf(k)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun rasyk(k: String, v: String) {
        db.insertWithOnConflict("metadata", null,
            ContentValues().apply { put("name", k); put("value", v) },
            SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Kiek plytelių turima, tuščias įskaitant. */
    val apdorota: Long
        get() = db.rawQuery("SELECT COUNT(*) FROM tiles", null).use {
            it.moveToFirst(); it.getLong(0)
        }

    /** Kiek baitų sritis užima diske, kartu su „-wal“ ir „-shm“ dalimis. */
    val baitai: Long
        get() = listOf("", "-wal", "-shm").sumOf { File(failas.path + it).length() }

    /** Turimų [z] mastelio plytelių raktai (x shl 32 | y). */
    fun esamos(z: Int): Set<Long> {
        val r = HashSet<Long>()
        db.rawQuery("SELECT tile_column, tile_row FROM tiles WHERE zoom_level = ?",
            arrayOf(z.toString())).use {
            while (it.moveToNext())
                r.add((it.getLong(0) shl 32) or eilute(z, it.getInt(1)).toLong())
        }
        return r
    }

    /** Įrašo plyteles vienoje transakcijoje. */
    fun idekPaketa(p: List<Plytele>) {
        db.beginTransaction()
        try {
            for (t in p) db.insertWithOnConflict("tiles", null, ContentValues().apply {
                put("zoom_level", t.z)
                put("tile_column", t.x)
                put("tile_row", eilute(t.z, t.y))
                put("tile_data", t.data)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Plytelės turinys arba null, kai jos nėra ar ji tuščia. */
    fun imk(z: Int, x: Int, y: Int): ByteArray? =
        db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
            arrayOf(z.toString(), x.toString(), eilute(z, y).toString())).use {
            if (it.moveToFirst()) it.getBlob(0) else null
        }

    /**
     * Perrašo kiekvienos netuščios plytelės turinį tuo, ką grąžina [f] (z, x, y, turinys).
     * Rašoma paketais po [PERRASYMO_PAKETAS], kiekvienas savo transakcijoje.
     */
    fun perrasyk(f: (Int, Int, Int, ByteArray) -> ByteArray) {
        var nuo = 0L
        while (true) {
            val eilutes = ArrayList<Pair<Long, Plytele>>()
            db.rawQuery("SELECT rowid, zoom_level, tile_column, tile_row, tile_data FROM tiles " +
                "WHERE rowid > ? AND tile_data IS NOT NULL ORDER BY rowid LIMIT ?",
                arrayOf(nuo.toString(), PERRASYMO_PAKETAS.toString())).use {
                while (it.moveToNext()) {
                    val z = it.getInt(1)
                    eilutes.add(it.getLong(0) to
                        Plytele(z, it.getInt(2), eilute(z, it.getInt(3)), it.getBlob(4)))
                }
            }
            if (eilutes.isEmpty()) return
            db.beginTransaction()
            try {
                for ((rowid, t) in eilutes) db.update("tiles",
                    ContentValues().apply { put("tile_data", f(t.z, t.x, t.y, t.data!!)) },
                    "rowid = ?", arrayOf(rowid.toString()))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            nuo = eilutes.last().first
        }
    }

    /** Ištrina visas plyteles; metaduomenys lieka. */
    fun isvalyk() {
        db.delete("tiles", null, null)
    }

    /** Perkelia WAL turinį į pagrindinį failą ir ištuština „-wal“. */
    fun suvesk() {
        db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
    }

    fun uzdaryk() {
        db.close()
    }

    companion object {
        private const val PERRASYMO_PAKETAS = 200
    }
}
