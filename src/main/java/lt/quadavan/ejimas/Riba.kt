/*
 * Projects latitude and longitude points onto a flat metre plane centred on the mean of the
 * inputs, and measures how far a position lies from the boundary. With plotas the points form a
 * closed polygon, and any point inside it has zero deviation; otherwise they form an open
 * polyline. taikinys maps the nearest boundary point back to latitude and longitude.
 */
package lt.quadavan.ejimas

// Riba vietinėje plokštumoje: poligonas (plotas) arba linija su leistinu nuokrypiu ribaM.
class Riba(val plotas: Boolean, coords: List<DoubleArray>, val ribaM: Double) {
    /**
     * Declaration order matters, because lngMeters and points read lat0 and lng0. An empty coords
     * list gives NaN means and no points, so the require in init fails.
     */
    private val lat0 = coords.map { it[0] }.average()
    private val lng0 = coords.map { it[1] }.average()
    private val latMeters = 110540.0
    /**
     * Longitude metres shrink with the cosine of the mean latitude. For example, at latitude 60
     * one degree of longitude is 111320 × 0.5 = 55660 m.
     */
    private val lngMeters = 111320.0 * Math.cos(Math.toRadians(lat0))
    private val points = coords.map { toPlane(it[0], it[1]) }

    init { require(if (plotas) points.size >= 3 else points.size >= 2) { "NETINKAMOS_RIBOS" } }

    private fun toPlane(lat: Double, lng: Double) =
        doubleArrayOf((lng - lng0) * lngMeters, (lat - lat0) * latMeters)

    private fun toLatLng(x: Double, y: Double) =
        doubleArrayOf(y / latMeters + lat0, x / lngMeters + lng0)

    // atkarpos: poligonui uždaros (rib[i]→rib[i+1 mod n]), linijai tarp gretimų taškų.
    private fun atkarpos(): List<Pair<DoubleArray, DoubleArray>> {
        return if (plotas) (points.indices).map { i -> points[i] to points[(i + 1) % points.size] }
        else (0 until points.size - 1).map { i -> points[i] to points[i + 1] }
    }

    private fun artimiausiasAtkarpoje(q: DoubleArray, a: DoubleArray, b: DoubleArray): DoubleArray {
        val dx = b[0] - a[0]
        val dy = b[1] - a[1]
        val len2 = dx * dx + dy * dy
        // t is q's projection onto the segment, clamped to its ends. For example, with a=(0,0),
        // b=(10,0) and q=(15,3), t is 1.5, clamped to 1, so the result is b. A zero-length segment
        // returns a.
        val t = if (len2 == 0.0) 0.0 else (((q[0] - a[0]) * dx + (q[1] - a[1]) * dy) / len2).coerceIn(0.0, 1.0)
        return doubleArrayOf(a[0] + t * dx, a[1] + t * dy)
    }

    private fun artimiausias(q: DoubleArray): DoubleArray =
        atkarpos().map { (a, b) -> artimiausiasAtkarpoje(q, a, b) }
            .minBy { Math.hypot(it[0] - q[0], it[1] - q[1]) }

    // Ray-casting: ar taškas poligono viduje.
    private fun viduje(q: DoubleArray): Boolean {
        var inside = false
        var j = points.size - 1
        for (i in points.indices) {
            val pi = points[i]; val pj = points[j]
            if ((pi[1] > q[1]) != (pj[1] > q[1])) {
                val x = (pj[0] - pi[0]) * (q[1] - pi[1]) / (pj[1] - pi[1]) + pi[0]
                if (q[0] < x) inside = !inside
            }
            j = i
        }
        return inside
    }

    fun nuokrypis(lat: Double, lng: Double): Double {
        val q = toPlane(lat, lng)
        // Poligono viduje nuokrypis lygus nuliui.
        if (plotas && viduje(q)) return 0.0
        val c = artimiausias(q)
        return Math.hypot(c[0] - q[0], c[1] - q[1])
    }

    // Artimiausias ribos taškas (platuma, ilguma).
    fun taikinys(lat: Double, lng: Double): DoubleArray =
        artimiausias(toPlane(lat, lng)).let { toLatLng(it[0], it[1]) }
}
