/*
 * Follows a walker's GPS fixes along a set of straight segments: which segment is being walked, in
 * which direction, how far off to the side, and whether its end is reached. Points are projected
 * once into flat metres around the mean of coords. Each fix goes through taskas, which filters bad
 * fixes, picks the segment via sekama, updates direction and a three-fix offset average, and
 * returns a LinijosIvykis or null. State carries over between calls, so fixes of one walk must
 * reach one instance in time order; pagal builds an instance from a JSON record.
 */
package lt.quadavan.ejimas

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sekimo logika: judant nustato artimiausią atkarpą, kiek nuo jos nukrypta ir ar pasiektas jos galas.
 * Atstumai vietiniame metriniame xy (nuo coords vidurkio).
 */
class Linijos(
    coords: List<DoubleArray>,
    linijos: List<List<DoubleArray>>,
    tarpasM: Double,
    juostaM: Double,
) {
    private class Segment(val from: DoubleArray, val to: DoubleArray)
    private class Nuokr(val offset: Double, val along: Double)
    private class Pask(val point: DoubleArray, val time: Long, val along: Double, val index: Int)

    /**
     * Metres per degree of latitude; kx does the same for longitude at the mean latitude, so xy
     * returns east and north metres from the mean point.
     */
    private val ky = 110540.0
    private val lat0: Double
    private val lng0: Double
    private val kx: Double
    private val tarpas: Double
    private val leistina: Double
    private val segments: List<Segment>

    /**
     * Index of the followed segment, null until the first accepted fix; zenkl is +1 when moving
     * from the segment's first point to its second and -1 the other way.
     */
    private var current: Int? = null
    private var zenkl = 1.0
    private val paskM = ArrayDeque<Double>()

    private var nuokrNuo: Long? = null
    private var nuokrPuse = 0.0
    /**
     * Direction anchor: along stays fixed until the walker moves over 1 m along the same segment,
     * while point and time update on every fix for the jump filter.
     */
    private var pask: Pask? = null
    private var paskSignalasT: Long? = null
    private var paskSignalasQ: DoubleArray? = null
    private var kryptisZinoma = false
    /**
     * Segment and direction of the last end event; it survives segment switches, so the same end
     * is reported once until another end is reported.
     */
    private var galasPranestas: Pair<Int, Double>? = null

    init {
        // Rejects empty input, more than DAUGIAUSIA segments, non-positive or non-finite widths,
        // segments without exactly two points and out-of-range lat/lng; segments shorter than 1 m
        // after projection are rejected below.
        require(
            coords.isNotEmpty() && linijos.isNotEmpty() && linijos.size <= DAUGIAUSIA &&
                tarpasM > 0 && !tarpasM.isInfinite() && !tarpasM.isNaN() &&
                juostaM > 0 && !juostaM.isInfinite() && !juostaM.isNaN() &&
                linijos.all { l ->
                    l.size == 2 && l.all { p -> p.size >= 2 && abs(p[0]) <= 90 && abs(p[1]) <= 180 }
                }
        ) { "NETINKAMOS_RIBOS" }
        lat0 = coords.map { it[0] }.average()
        lng0 = coords.map { it[1] }.average()
        kx = cos(Math.toRadians(lat0)) * 111320.0
        tarpas = tarpasM
        leistina = juostaM / 2
        segments = linijos.map { l -> Segment(xy(l[0][0], l[0][1]), xy(l[1][0], l[1][1])) }
        segments.forEach { s -> require(atstumas(s.from, s.to) >= TRUMPIAUSIA_M) { "NETINKAMOS_RIBOS" } }
    }

    private fun xy(lat: Double, lng: Double) = doubleArrayOf((lng - lng0) * kx, (lat - lat0) * ky)

    private fun nuokrypis(l: Segment, q: DoubleArray): Nuokr {
        val dx = l.to[0] - l.from[0]
        val dy = l.to[1] - l.from[1]
        val d2 = dx * dx + dy * dy
        // u0 is q's projection as a fraction of segment length, left unclamped so callers can tell
        // q is before or past an end; the clamped u gives the nearest point.
        val u0 = ((q[0] - l.from[0]) * dx + (q[1] - l.from[1]) * dy) / (if (d2 == 0.0) 1e-9 else d2)
        val u = max(0.0, minOf(1.0, u0))
        val d = atstumas(doubleArrayOf(l.from[0] + u * dx, l.from[1] + u * dy), q)
        // A positive cross product means q is left of the from-to direction, so offset is negative
        // on the left and positive on the right.
        val sign = if (dx * (q[1] - l.from[1]) - dy * (q[0] - l.from[0]) > 0) -d else d
        return Nuokr(sign, u0)
    }

    private fun artimiausia(q: DoubleArray, dabartine: Int?): Int {
        var idx = -1
        var best = Double.POSITIVE_INFINITY
        for (i in segments.indices) {
            var atst = abs(nuokrypis(segments[i], q).offset)
            // The current and next segment get a 0.5 m bonus so near ties keep the walker in
            // place; the callers here pass null, so no bonus applies.
            if (dabartine != null && (i == dabartine || i == dabartine + 1)) atst -= 0.5
            if (atst < best) { best = atst; idx = i }
        }
        return idx
    }

    private fun sekama(q: DoubleArray): Int {
        val dab = current
        if (dab == null || dab !in segments.indices) return artimiausia(q, null)
        val kur = segments[dab]
        val nk = nuokrypis(kur, q)
        val ats = atstumas(kur.from, kur.to)
        // Overrun allowed past either end is 15 m as a fraction: on a 100 m segment tol is 0.15,
        // so along must stay within -0.15 to 1.15, and the offset within max(6, 3 × tarpas).
        val tol = (TRUMPIAUSIA_M + 14) / (if (ats == 0.0) 1.0 else ats)
        val pagrinde = !(nk.offset.absoluteValue > max(6.0, 3 * tarpas)) &&
            !(nk.along < -tol) && !(nk.along > 1 + tol)
        // per toli nuo dabartinės atkarpos — ieškoma tarp visų iš naujo
        if (!pagrinde) return artimiausia(q, null)
        // Near the end means over 90% along in the travel direction, or outside the segment; only
        // then are neighbours compared, and the current segment wins ties.
        val uzGalo = (if (zenkl < 0) 1 - nk.along else nk.along) > 0.9 || nk.along < 0 || nk.along > 1
        if (!uzGalo) return dab
        // prie galo — renkamasi tarp dabartinės ir gretimų atkarpų
        var best = abs(nk.offset)
        var idx: Int = dab
        for (i in intArrayOf(dab - 1, dab + 1)) {
            if (i in segments.indices) {
                val a2 = abs(nuokrypis(segments[i], q).offset)
                if (a2 < best) { best = a2; idx = i }
            }
        }
        return idx
    }

    fun taskas(lat: Double, lng: Double, tMs: Long, acc: Double, uzZonos: Boolean = false): LinijosIvykis? {
        // Fixes with accuracy over 10 m or negative are dropped without touching any state.
        if (acc > TIKSLUMAS_M || acc < 0) return null
        val q = xy(lat, lng)
        // Speed since the previous fix, with time floored at 1 s: 6 m in 2 s is 3 m/s, above
        // SUOLIS_MS, so the fix is dropped.
        pask?.let { if (atstumas(it.point, q) / max(1.0, (tMs - it.time) / 1000.0) > SUOLIS_MS) return null }

        val kas = sekama(q)
        var perjungta = false
        // Direction, deviation timers and offset average were all relative to the old segment, so
        // they restart.
        if (kas != current) {
            perjungta = true
            current = kas
            zenkl = 1.0
            kryptisZinoma = false
            nuokrNuo = null
            paskSignalasT = null; paskSignalasQ = null
            paskM.clear()
        }

        val kur = segments[kas]
        val nk = nuokrypis(kur, q)
        val ats = atstumas(kur.from, kur.to)
        pask?.let { pk ->
            if (pk.index == kas && abs((nk.along - pk.along) * ats) > 1) {
                val naujas = if (nk.along > pk.along) 1.0 else -1.0
                if (naujas != zenkl) { nuokrNuo = null; paskSignalasT = null; paskSignalasQ = null }
                zenkl = naujas
                kryptisZinoma = true
            }
        }

        paskM.addLast(nk.offset)
        if (paskM.size > VIDURKIS) paskM.removeFirst()
        val offS = paskM.sum() / paskM.size
        // Multiplying by zenkl makes the offset relative to travel: positive means right of the
        // line as walked.
        val pagalLin = offS * zenkl
        val tarpsU = if (zenkl > 0) nk.along else 1 - nk.along

        pask = pask?.takeIf { it.index == kas && !(abs((nk.along - it.along) * ats) > 1) }
            ?.let { Pask(q, tMs, it.along, kas) }
            ?: Pask(q, tMs, nk.along, kas)

        // At 97% along in a known direction the end is reached, and deviation tracking stops even
        // if the walker is off the line.
        if (kryptisZinoma && tarpsU >= GALAS_U) {
            nuokrNuo = null; paskSignalasT = null; paskSignalasQ = null
            val perz = galasPranestas
            if (perz != null && perz.first == kas && perz.second == zenkl) return null
            galasPranestas = kas to zenkl
            return LinijosIvykis(kas, pagalLin, galas = true, vibruoti = true)
        }

        // With uzZonos set, or inside half the band, the else branch clears the deviation timers.
        if (abs(pagalLin) > leistina && !uzZonos) {
            val puse = if (pagalLin > 0) 1.0 else -1.0
            if (nuokrNuo == null || puse != nuokrPuse) {
                nuokrNuo = tMs; nuokrPuse = puse
                paskSignalasT = null; paskSignalasQ = null
            }
            val tuom = paskSignalasT
            val tuomQ = paskSignalasQ
            // The first signal needs 2 s outside on one side; repeats need 10 s and 3 m moved
            // since the last one.
            val delsaPraejo = tMs - nuokrNuo!! >= DELSA_MS
            val pajudejes = tuom == null || tuomQ == null ||
                (tMs - tuom >= KARTOTI_MS && atstumas(tuomQ, q) >= KARTOTI_PAJUDEJUS_M)
            if (delsaPraejo && pajudejes) {
                paskSignalasT = tMs; paskSignalasQ = q
                // kryptis names the side the line is on: "kaire" when the walker is right of it.
                return LinijosIvykis(kas, pagalLin, vibruoti = true, kryptis = if (pagalLin > 0) "kaire" else "desine")
            }
        } else {
            nuokrNuo = null; paskSignalasT = null; paskSignalasQ = null
        }

        // A switch with no other event still returns the new index.
        return if (perjungta) LinijosIvykis(kas, pagalLin) else null
    }

    companion object {
        const val TIKSLUMAS_M = 10.0
        const val VIDURKIS = 3
        const val TRUMPIAUSIA_M = 1.0
        const val DAUGIAUSIA = 5000
        const val GALAS_U = 0.97
        const val SUOLIS_MS = 2.5
        const val DELSA_MS = 2000L
        const val KARTOTI_MS = 10000L
        const val KARTOTI_PAJUDEJUS_M = 3.0

        /**
         * Only JSON numbers pass; numeric strings throw.
         */
        private fun skaicius(o: Any?): Double = (o as? Number)?.toDouble()
            ?: throw IllegalArgumentException("NETINKAMOS_RIBOS")

        private fun taskas(o: Any?): DoubleArray {
            val a = o as? JSONArray ?: throw IllegalArgumentException("NETINKAMOS_RIBOS")
            if (a.length() < 2) throw IllegalArgumentException("NETINKAMOS_RIBOS")
            return doubleArrayOf(skaicius(a.opt(0)), skaicius(a.opt(1)))
        }

        private fun atstumas(a: DoubleArray, b: DoubleArray): Double {
            val dx = b[0] - a[0]
            val dy = b[1] - a[1]
            return hypot(dx, dy)
        }

        /**
         * Sukuria `Linijos` pagal įrašą arba meta `IllegalArgumentException("NETINKAMOS_RIBOS")`.
         * Grąžina `null`, jei `linijos` nėra arba sąrašas tuščias.
         *
         * @param r įrašas
         * @param juostaM juostos plotis metrais (be `tarpas_m` naudojamas ir kaip tarpas)
         */
        fun pagal(r: JSONObject, juostaM: Double): Linijos? {
            val lin = r.opt("linijos")
            // Missing, null or empty linijos gives null, which tinkamos counts as usable; other
            // malformed input throws.
            if (lin == null || lin == JSONObject.NULL) return null
            val linArr = lin as? JSONArray ?: throw IllegalArgumentException("NETINKAMOS_RIBOS")
            if (linArr.length() == 0) return null
            val coordsAny = r.opt("coords")
            if (r.opt("tipas") != "plotas" || coordsAny !is JSONArray) {
                throw IllegalArgumentException("NETINKAMOS_RIBOS")
            }
            val coords = (0 until coordsAny.length()).map { taskas(coordsAny.opt(it)) }
            val linijos = (0 until linArr.length()).map { i ->
                val p = linArr.opt(i)
                if (p !is JSONArray || p.length() != 2) throw IllegalArgumentException("NETINKAMOS_RIBOS")
                listOf(taskas(p.opt(0)), taskas(p.opt(1)))
            }
            val tarpasO = r.opt("tarpas_m")
            // Without tarpas_m the band width also serves as the spacing used in sekama's offset
            // limit.
            val tarpas = if (tarpasO == null || tarpasO == JSONObject.NULL) juostaM else skaicius(tarpasO)
            return Linijos(coords, linijos, tarpas, juostaM)
        }

        /** Ar įrašas tinkamas naudoti (toks, kuriam [pagal] nemes klaidos). */
        fun tinkamos(r: JSONObject, juostaM: Double): Boolean =
            try { pagal(r, juostaM); true } catch (_: IllegalArgumentException) { false }
    }
}
