/*
 * Draws a rounded bar split into coloured segments sized by each part's byte count. rodyk stores
 * the parts, sets a spoken description from their names and formatted sizes, and requests a
 * redraw. onDraw then clips to the rounded shape, fills the background and paints the segments
 * left to right.
 */
package lt.quadavan.plyteles

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

class Juosta(ctx: Context) : View(ctx) {

    private var dalys = emptyList<Suvestine.Dalis>()
    private val dažai = Paint(Paint.ANTI_ALIAS_FLAG)
    private val kontūras = Path()
    private val tarpas = 2 * resources.displayMetrics.density

    fun rodyk(d: List<Suvestine.Dalis>, kalba: String = "lt") {
        dalys = d
        contentDescription = d.joinToString(", ") { "${it.vardas} ${Suvestine.dydis(it.baitai, kalba)}" }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val bendras = dalys.sumOf { it.baitai }.toFloat()
        val r = height / 2f
        kontūras.reset()
        kontūras.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), r, r, Path.Direction.CW)
        c.save()
        c.clipPath(kontūras)
        // šviesus fonas; tarpai tarp dalių lieka jo spalvos
        dažai.color = 0xFFE4D9C1.toInt()
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dažai)
        if (bendras > 0) {
            var x = 0f
            for (d in dalys) {
                // Example: a width of 300 with parts of 100 and 200 bytes gives segments of 100
                // and 200 px. Each one is shortened by tarpas, so background shows after it.
                val plotis = width * d.baitai / bendras
                dažai.color = d.spalva
                c.drawRect(x, 0f, x + plotis - tarpas, height.toFloat(), dažai)
                x += plotis
            }
        }
        c.restore()
    }
}
