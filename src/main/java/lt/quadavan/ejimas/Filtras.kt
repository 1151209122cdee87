package lt.quadavan.ejimas

import kotlin.math.max

/** GPS taškų filtras: tikslumo riba ir šuolio greičio sąlyga; skaičiuoja nueitą ilgį. */
class Filtras(private val accMax: Float = 25f, private val suolisMs: Double = 15.0) {

    var ilgisM = 0.0
        private set
    private var pask: DoubleArray? = null   // lat, lng
    private var paskT = 0L

    /** Priima tašką į ilgį; false = atmestas. */
    fun priimk(lat: Double, lng: Double, tMs: Long, acc: Float): Boolean {
        // An inaccurate point changes neither the length nor the last point.
        if (acc > accMax) return false
        val p = pask
        if (p != null) {
            val d = Geo.atstumas(p[0], p[1], lat, lng)
            // per greitas šuolis į ilgį neįskaičiuojamas
            val greitis = d / max(1.0, (tMs - paskT) / 1000.0)
            if (greitis <= suolisMs) ilgisM += d
        }
        // A skipped jump still becomes the last point.
        pask = doubleArrayOf(lat, lng)
        paskT = tMs
        return true
    }
}
