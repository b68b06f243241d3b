package color

import android.util.Half

object HalfFloats {
    fun halfToFloat(h: Short): Float = Half.toFloat(h)
}
