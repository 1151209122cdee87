package lt.quadavan.plyteles

import android.database.sqlite.SQLiteDatabase
import lt.quadavan.paleidimas.Programa
import lt.quadavan.stubs.PlyteliuServeris
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** Testų pagalba: plytelių serverio pakaitalas ir iskiepio kvietimai kaip iš puslapio. */
abstract class PlyteliuPagrindas {

    companion object {
        val serveris: PlyteliuServeris by lazy { PlyteliuServeris.paleisk(0) }

        fun remai(v: Double, p: Double, r: Double, s: Double): JSONObject =
            JSONObject().put("vakarai", v).put("pietus", p).put("rytai", r).put("siaure", s)

        /** 13 plytelių 12–13 masteliuose (3 tuščios). */
        val MAZI: JSONObject get() = remai(25.25, 54.66, 25.32, 54.70)
    }

    fun Programa.plyteles(metodas: String, o: JSONObject = JSONObject()): JSONObject =
        kviesk("Plyteles", metodas, o)

    /** `atsisiusti` iš serverio pakaitalo; grąžina srities aprašą. */
    fun Programa.atsisiusk(zemelapis: String, r: JSONObject, nuo: Int, iki: Int): JSONObject =
        plyteles("atsisiusti", JSONObject().put("zemelapis", zemelapis).put("nemokamas", true)
            .put("saltinis", serveris.saltinis(zemelapis)).put("versija", "1")
            .put("remai", r).put("zemiausias", nuo).put("auksciausias", iki))
            .also { assertTrue(it.toString(), it.getBoolean("success")) }.getJSONObject("data")

    fun Programa.busena(id: String): JSONObject? = plyteles("busena", JSONObject().put("id", id))
        .getJSONObject("data").getJSONArray("sritys").optJSONObject(0)

    /** Laukia, kol srities būsena taps [busena]; grąžina paskutinį aprašą. */
    fun Programa.laukBusenos(id: String, busena: String, ms: Long = 20_000): JSONObject? {
        val iki = System.currentTimeMillis() + ms
        var a = busena(id)
        while (a?.optString("busena") != busena && System.currentTimeMillis() < iki) { palauk(50); a = busena(id) }
        return a
    }

    /** Kitas srities [ivykis] (kitų sričių įvykiai praleidžiami). */
    fun Programa.ivykis(ivykis: String, id: String, ms: Long = 20_000): JSONObject? {
        val iki = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < iki) {
            val d = lauk("Plyteles", ivykis, iki - System.currentTimeMillis()) ?: return null
            if (d.optString("id") == id) return d
        }
        return null
    }

    /** WebView užklausa programai, kaip [Pateikejas.Klientas] ją gauna ([schema] „https://“ arba „sk-plyteles:///https/“). */
    fun plytele(zemelapis: String, z: Int, x: Int, y: Int, schema: String = "https://") =
        Pateikejas.atsakyk(Programa.uzklausa("${schema}quadavan.lt/maps/$zemelapis/tiles/$z/$x/$y.png"))

    /** Visų srities failo plytelių turinys tiesiai iš SQLite (tuščios — null). */
    fun failoPlyteles(id: String): List<ByteArray?> {
        val db = SQLiteDatabase.openDatabase(Sritys.failas(id).path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            val r = ArrayList<ByteArray?>()
            db.rawQuery("SELECT tile_data FROM tiles", null).use { while (it.moveToNext()) r.add(it.getBlob(0)) }
            return r
        } finally {
            db.close()
        }
    }
}
