/*
 * Computes great-circle distances in metres on a sphere of radius 6,371 km, using the haversine
 * formula.
 */
package lt.quadavan.ejimas

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val R = 6_371_000.0

    /** Haversine atstumas metrais. */
    fun atstumas(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin((lat2Rad - lat1Rad) / 2).pow(2) +
            cos(lat1Rad) * cos(lat2Rad) * sin(dLng / 2).pow(2)
        // min keeps sqrt(a) at or below 1, because rounding can push it slightly higher and asin
        // would then return NaN.
        return 2 * R * asin(min(1.0, sqrt(a)))
    }
}
