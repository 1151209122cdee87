package lt.quadavan.ejimas

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos

/**
 * Bendroji kompaso logika. Visi kampai laipsniais.
 */
object Kryptis {
    /** ±30° laikoma „tiesiai". */
    const val TIESIAI_LAIPSN = 30.0

    /** Geografinis azimutas nuo vieno taško į kitą (laipsniais nuo šiaurės). */
    fun azimutas(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // The longitude difference is scaled by the cosine of the mean latitude, so both legs are
        // in comparable units. This is a flat approximation.
        val vidLat = (lat1 + lat2) / 2.0
        val dLng = lng2 - lng1
        val dLat = lat2 - lat1
        val x = dLng * cos(Math.toRadians(vidLat))
        val atsak = Math.toDegrees(atan2(x, dLat))
        // atan2 gives (-180, 180]; adding 360 and taking % maps into [0, 360), e.g. due west -90
        // becomes 270.
        return (atsak + 360.0) % 360.0
    }

    /**
     * Signedas kampo skirtumas tarp judėjimo krypties ir tikslo krypties:
     * teigiamas = tikslas į dešinę, neigiamas = į kairę; ribos [-180, 180].
     */
    fun skirtumas(judejimas: Double, taikinys: Double): Double {
        // Kotlin % keeps the dividend's sign, so from 350 to 10 gives -340, folded to 20.
        var d = (taikinys - judejimas) % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }

    /** Pusė pagal kampo skirtumą; be skirtumo — „nezinoma". */
    fun puse(skirtumas: Double?): String {
        if (skirtumas == null) return "nezinoma"
        // Exactly ±30 still counts as straight.
        if (abs(skirtumas) <= TIESIAI_LAIPSN) return "tiesiai"
        return if (skirtumas > 0) "desine" else "kaire"
    }
}
