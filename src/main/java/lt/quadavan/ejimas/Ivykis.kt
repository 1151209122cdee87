/*
 * Plain value holding an event's tipas, with optional kryptis and atstumasM.
 */
package lt.quadavan.ejimas

data class Ivykis(
    val tipas: String,
    val kryptis: String? = null,
    val atstumasM: Double? = null,
)
