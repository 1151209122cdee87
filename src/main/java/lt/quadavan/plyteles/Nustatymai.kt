package lt.quadavan.plyteles

import android.content.Context
import androidx.core.content.edit

/** Paprastos programos parinktys. */
object Nustatymai {
    /**
     * The same file is used in Nemokami under key "nemokami", so new keys here must not reuse it.
     */
    private fun p(ctx: Context) =
        ctx.getSharedPreferences("plyteles", Context.MODE_PRIVATE)

    /** Atsisiuntimą leisti tik per Wi-Fi; įjungta pagal nutylėjimą. */
    fun tikWifi(ctx: Context) = p(ctx).getBoolean("tikWifi", true)

    /**
     * The androidx edit writes with apply, so the value is saved in the background.
     */
    fun tikWifi(ctx: Context, v: Boolean) = p(ctx).edit { putBoolean("tikWifi", v) }

    /** Savaiminis talpyklos papildymas; išjungtas pagal nutylėjimą. */
    fun savaime(ctx: Context) = p(ctx).getBoolean("savaime", false)

    fun savaime(ctx: Context, v: Boolean) = p(ctx).edit { putBoolean("savaime", v) }
}
