package lt.quadavan.plyteles

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

object Matematika {
    /** Web Mercator X plytelių vienetais (0..2^z). */
    fun tolydiX(ilguma: Double, z: Int): Double =
        (ilguma + 180) / 360 * 2.0.pow(z)

    /** Web Mercator Y plytelių vienetais (0..2^z). */
    fun tolydiY(platuma: Double, z: Int): Double {
        // Mercator is undefined at the poles, and this latitude makes the map square; beyond it
        // the result would leave 0..2^z.
        val p = min(KRASTAS, max(-KRASTAS, platuma))
        val r = p * PI / 180
        return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * 2.0.pow(z)
    }

    /**
     * Plytelių langas, kuriuo [r] patenka į [z]. Ribos suspaudžiamos į mastelio apimtį,
     * o [Langas.x2] ir [Langas.y2] niekada nebūna mažesni už [Langas.x1] ir [Langas.y1].
     */
    fun langas(r: Remai, z: Int): Langas {
        val x1 = floor(tolydiX(r.vakarai, z)).toInt()
        // Minus one keeps an east edge lying exactly on a tile boundary from taking the next tile:
        // at z=1 and longitude 0, X is 1.0, giving x2=0.
        val x2 = ceil(tolydiX(r.rytai, z)).toInt() - 1
        // Y grows southward, so north gives the smaller tile row.
        val y1 = floor(tolydiY(r.siaure, z)).toInt()
        val y2 = ceil(tolydiY(r.pietus, z)).toInt() - 1
        // Shifting an Int limits z to 30.
        val maks = (1 shl z) - 1
        val x1r = min(maks, max(0, x1))
        val y1r = min(maks, max(0, y1))
        return Langas(
            x1r, min(maks, max(x1r, x2)),
            y1r, min(maks, max(y1r, y2)),
        )
    }

    /** Plytelių skaičius keliuose mastelio lygmenyse. */
    fun kiek(r: Remai, nuo: Int, iki: Int): Long {
        var k = 0L
        // If iki is below nuo, only level nuo is counted.
        for (z in nuo..maxOf(nuo, iki)) {
            val l = langas(r, z)
            k += l.kiek
        }
        return k
    }

    data class Remai(val vakarai: Double, val pietus: Double, val rytai: Double, val siaure: Double)

    data class Langas(val x1: Int, val x2: Int, val y1: Int, val y2: Int) {
        /**
         * Long, because a whole level at z=16 holds 65536² tiles, which is more than an Int can
         * hold.
         */
        val kiek: Long get() = (x2 - x1 + 1).toLong() * (y2 - y1 + 1)
        fun turi(x: Int, y: Int) = x in x1..x2 && y in y1..y2
    }

    const val KRASTAS = 85.0511287798066
}
