package lt.quadavan.ejimas

/**
 * Vienas linijų sekimo įvykis: [nr] — atkarpos indeksas sąraše, [nuokrypisM] — vidutinis nuokrypis
 * metrais su ženklu, [galas] — pasiektas atkarpos galas, [kryptis] — pusė („kaire" / „desine") arba
 * null, [vibruoti] — ar vibruoti.
 */
data class LinijosIvykis(
    val nr: Int,
    val nuokrypisM: Double,
    val galas: Boolean = false,
    val kryptis: String? = null,
    val vibruoti: Boolean = false
)
