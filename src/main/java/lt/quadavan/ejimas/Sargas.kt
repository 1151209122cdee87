/*
 * Follows a stream of positions against an optional Riba, switching the uz state only after two
 * consecutive samples agree, and returns Ivykis events. taskas updates the counters and a
 * one-minute history that kryptis reads to estimate heading. With a null riba no event is
 * produced, but history is still kept. Pruning and repeat timing compare tMs values, so they
 * assume timestamps that do not go backwards.
 */
package lt.quadavan.ejimas

// Du taškai iš eilės už ribos — „isklydo“, du iš eilės viduje — „grizo“;
// kol už ribos, „isklydo“ kartojamas kas kartotiMs.
class Sargas(
    private val riba: Riba?,
    private val kartotiMs: Long = 30_000,
) {
    private data class Taskas(val lat: Double, val lng: Double, val t: Long)

    var uz = false
        private set
    private var eiluteUz = 0
    private var eiluteVid = 0
    private var paskutinis = 0L
    private val ist = ArrayDeque<Taskas>()

    // Skirtumas tarp judėjimo krypties ir krypties į artimiausią ribos tašką.
    private fun kryptis(dab: Taskas): String {
        val r = riba ?: return "nezinoma"
        // The current point is not in the history yet. Prefers the newest point at least 10 s old,
        // otherwise the oldest; if that point is under 5 m away, heading is treated as unknown.
        val a = ist.lastOrNull { dab.t - it.t >= 10_000 } ?: ist.firstOrNull() ?: return "nezinoma"
        if (a.atstumasIki(dab) < 5.0) return "nezinoma"
        val b = ist.lastOrNull { it.atstumasIki(dab) >= 10.0 } ?: return "nezinoma"
        val judejimas = Kryptis.azimutas(b.lat, b.lng, dab.lat, dab.lng)
        val tikslas = r.taikinys(dab.lat, dab.lng)
        val iTaikini = Kryptis.azimutas(dab.lat, dab.lng, tikslas[0], tikslas[1])
        return Kryptis.puse(Kryptis.skirtumas(judejimas, iTaikini))
    }

    fun taskas(lat: Double, lng: Double, tMs: Long): Ivykis? {
        val dab = Taskas(lat, lng, tMs)
        var akt: Ivykis? = null
        riba?.let { r ->
            val d = r.nuokrypis(lat, lng)
            val uzRibos = d > r.ribaM
            // Returning needs a stricter test than leaving. A polygon requires being inside; a
            // line requires being within 70% of ribaM. For example, with ribaM 20, leaving means
            // beyond 20 m and returning means within 14 m.
            val vid = if (r.plotas) d <= 0.0 else d <= 0.7 * r.ribaM

            if (!uz) {
                eiluteUz = if (uzRibos) eiluteUz + 1 else 0
                if (eiluteUz >= 2) {
                    uz = true; eiluteVid = 0
                    paskutinis = tMs
                    akt = Ivykis("isklydo", kryptis(dab), d)
                }
            } else {
                eiluteVid = if (vid) eiluteVid + 1 else 0
                if (eiluteVid >= 2) { uz = false; eiluteUz = 0; akt = Ivykis("grizo") }
                else if (tMs - paskutinis >= kartotiMs) {
                    paskutinis = tMs
                    akt = Ivykis("isklydo", kryptis(dab), d)
                }
            }
        }
        ist.addLast(dab)
        // Istorija laikoma paskutinę minutę.
        while (ist.isNotEmpty() && tMs - ist.first().t > 60_000) ist.removeFirst()
        return akt
    }

    private fun Taskas.atstumasIki(b: Taskas): Double = Geo.atstumas(lat, lng, b.lat, b.lng)
}
