/*
 * Serves map tile images to a WebView by intercepting GET requests from both page loads (Klientas)
 * and service workers (perimkServiceWorkeri), which both call atsakyk. Https requests to the app's
 * own hosts are answered only when Sritys.plytele returns the tile; otherwise null lets normal
 * loading continue. Custom-scheme URLs are unwrapped to https, looked up the same way, then
 * fetched over the network with session cookies. They always get an answer, a 204 if nothing was
 * found.
 */
package lt.quadavan.plyteles

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Pateikejas {

  const val SCHEMA = "sk-plyteles"

  private val SAVI = setOf("quadavan.lt", "www.quadavan.lt")

  /**
   * Captures style id, z, x, y and extension at the path's end, e.g. "/maps/a/tiles/5/17/11.png"
   * gives ("a", "5", "17", "11", "png").
   */
  private val SABLONAS = Regex("/maps/([^/]+)/tiles/(\\d+)/(\\d+)/(\\d+)\\.([a-z0-9]+)$")

  // Disables redirects and attaches WebView cookies only for the app's own hosts.
  fun sesija(c: HttpURLConnection, url: String) {
    // With redirects off, a 3xx stays a non-200 code and isTinklo rejects it.
    c.instanceFollowRedirects = false
    val host = try { URL(url).host } catch (e: Exception) { return }
    if (host !in SAVI) return
    val s = try { CookieManager.getInstance().getCookie(url) } catch (e: Exception) { null }
    if (!s.isNullOrEmpty()) c.setRequestProperty("Cookie", s)
  }

  fun paveikslas(c: HttpURLConnection): Boolean {
    // A missing Content-Type is treated as an image.
    val t = (c.contentType ?: "image/").lowercase()
    return t.startsWith("image/")
  }

  /**
   * Any unknown extension is served as WebP.
   */
  private fun mime(pletinys: String): String = when (pletinys.lowercase()) {
    "jpg" , "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    else -> "image/webp"
  }

  private fun atsakas(duomenys: ByteArray?, mime: String): WebResourceResponse {
    val dd = duomenys ?: ByteArray(0)
    val antr = mapOf(
      "Cache-Control" to "public, max-age=31536000",
      "Access-Control-Allow-Origin" to "*"
    )
    // Null or empty data becomes a 204 with an empty body; both statuses carry the one-year cache
    // header.
    return if (dd.isEmpty())
      WebResourceResponse(mime, null, 204, "No Content", antr, ByteArrayInputStream(dd))
    else
      WebResourceResponse(mime, null, 200, "OK", antr, ByteArrayInputStream(dd))
  }

  // Turns "sk-plyteles:///<scheme>/<rest>" back into "<scheme>://<rest>", keeping the query.
  private fun isSchemos(u: Uri): Uri? {
    val kelias = u.path?.trimStart('/') ?: return null
    val p = kelias.indexOf('/')
    if (p <= 0) return null
    val ori = kelias.substring(0, p)
    val likut = kelias.substring(p + 1)
    val q = u.encodedQuery?.let { "?$it" } ?: ""
    return Uri.parse("$ori://$likut$q")
  }

  private fun isDisko(u: Uri): Pair<ByteArray?, String>? {
    val kelias = u.path ?: return null
    val m = SABLONAS.find(kelias) ?: return null
    val (styleId, z, x, y, ext) = m.destructured
    // Any lookup failure counts as "not on disk". The MIME type is still returned, so callers can
    // tell a missing tile from a path that is not a tile.
    val dd = try { Sritys.plytele(styleId, z.toInt(), x.toInt(), y.toInt()) } catch (e: Exception) { null }
    return dd to mime(ext)
  }

  private fun isTinklo(u: Uri): ByteArray? {
    val c = try { URL(u.toString()).openConnection() as HttpURLConnection } catch (e: IOException) { return null }
    try {
      c.connectTimeout = 15000
      c.readTimeout = 20000
      c.setRequestProperty("User-Agent", "QuadavanProgramele/1.0 (Android)")
      sesija(c, u.toString())
      // A non-200 or non-image reply yields null, which atsakyk turns into a 204.
      if (c.responseCode != 200 || !paveikslas(c)) return null
      return c.inputStream.use { it.readBytes() }
    } catch (e: IOException) {
      return null
    } finally {
      c.disconnect()
    }
  }

  fun atsakyk(uzklausa: WebResourceRequest): WebResourceResponse? {
    if (uzklausa.method != "GET") return null
    val u = uzklausa.url
    when (u.scheme) {
      "https" -> {
        if (u.host !in SAVI) return null
        val (dd, mime) = isDisko(u) ?: return null
        return if (dd != null) atsakas(dd, mime) else null
      }
      SCHEMA -> {
        // This scheme is never passed on, so every failure here answers 204 rather than null.
        val real = isSchemos(u) ?: return atsakas(null, "image/webp")
        if (real.scheme != "https" || real.host !in SAVI) return atsakas(null, "image/webp")
        val (dd, mime) = isDisko(real) ?: return atsakas(null, "image/webp")
        // The network is tried only when the disk lookup returned nothing.
        val galas = dd ?: isTinklo(real)
        return atsakas(galas, mime)
      }
      else -> return null
    }
  }

  fun perimkServiceWorkeri(bridge: Bridge) {
    // The setting is read once, when the client is installed.
    val perduoti = bridge.config.isResolveServiceWorkerRequests
    ServiceWorkerController.getInstance().setServiceWorkerClient(
      object : ServiceWorkerClient() {
        override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
          val atsakas = atsakyk(request)
          if (atsakas != null) return atsakas
          if (perduoti) return bridge.localServer?.shouldInterceptRequest(request)
          return null
        }
      }
    )
  }

  class Klientas(bridge: Bridge) : BridgeWebViewClient(bridge) {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
      // Requests atsakyk does not answer go to BridgeWebViewClient's normal handling.
      return Pateikejas.atsakyk(request) ?: super.shouldInterceptRequest(view, request)
    }
  }
}
