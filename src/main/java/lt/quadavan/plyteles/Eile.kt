package lt.quadavan.plyteles

/**
 * Siuntimo eilė: daugiausia [daugiausia] siuntų vienu metu, likusios laukia eilėje.
 *
 * Nepriklausoma nuo Android.
 */
class Eile(private val daugiausia: Int) {

    private val aktyvios = HashSet<String>()
    private val laukiancios = ArrayDeque<String>() // FIFO, be pasikartojimų

    /** Paprašo vietos; true — pradėti dabar; false — įdėta į eilę arba jau dirba. */
    @Synchronized
    fun prasyk(id: String): Boolean = when {
        // An id that is already active is neither queued nor counted twice.
        id in aktyvios -> false
        // Removing it from the queue keeps an id from being both active and waiting.
        aktyvios.size < daugiausia -> { aktyvios.add(id); laukiancios.remove(id); true }
        else -> { if (id !in laukiancios) laukiancios.addLast(id); false }
    }

    /** Nurodo, kad [id] baigėsi; vieta atiduodama pirmai laukiančiai, kurios ID grąžinamas (arba null). */
    @Synchronized
    fun baigesi(id: String): String? {
        // An id that is not active frees no slot.
        if (!aktyvios.remove(id)) return null
        val kitas = laukiancios.removeFirstOrNull() ?: return null
        // The next id is marked active here, so the caller must start it.
        aktyvios.add(kitas)
        return kitas
    }

    /** Išima [id] ir iš laukiančių, ir iš aktyvių. */
    @Synchronized
    fun isimk(id: String) {
        laukiancios.remove(id)
        aktyvios.remove(id)
    }

    @Synchronized fun laukia(id: String) = id in laukiancios
    @Synchronized fun dirba(id: String) = id in aktyvios
}
