package lt.quadavan.plyteles

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Matuojamojo (brangaus) ryšio atpažinimas.
 */
object Tinklas {

    private fun manager(ctx: Context): ConnectivityManager? =
        ctx.getSystemService(ConnectivityManager::class.java)

    /** Aktyvus tinklas nepažymėtas kaip nematuojamas → matuojamas. */
    fun matuojamas(ctx: Context): Boolean {
        // With no manager or no active network, the connection counts as unmetered and nothing is
        // held back.
        val cm = manager(ctx) ?: return false
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return false
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    @Volatile private var stebima = false
    @Volatile private var buvoNematuojamas: Boolean? = null

    /**
     * Klausosi numatytojo tinklo pasikeitimų: kai tinklas tampa nematuojamas
     * (o prieš tai toks nebuvo), iškviečia [kai].
     * Registruoja vieną kartą per procesą.
     */
    fun stebek(ctx: Context, kai: () -> Unit) {
        // Later calls are ignored, including their kai.
        if (stebima) return
        stebima = true
        manager(ctx)?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val nematuojamas = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                val praeitas = buvoNematuojamas
                buvoNematuojamas = nematuojamas
                // A null previous state counts as a change, so the first unmetered report fires.
                // Repeated reports on the same unmetered network do not.
                if (nematuojamas && praeitas != true) kai()
            }

            // Resetting to false lets a later unmetered network fire kai again.
            override fun onLost(network: Network) { buvoNematuojamas = false }
        })
    }
}
