package graphics

import android.graphics.Color
import android.graphics.ColorSpace

object ColorCodec {
    /** An sRGB ARGB value packed into the upper 32 bits; the low 6 bits (the space id) stay 0. */
    fun fromArgb(argb: Long): Long = (argb and 0xFFFFFFFFL) shl 32

    fun fromComponents(red: Float, green: Float, blue: Float, alpha: Float, space: ColorSpace): Long =
        Color.pack(red, green, blue, alpha, space)

    /** v read as unsigned. */
    fun longToDouble(v: Long): Double = v.toULong().toDouble()
}
