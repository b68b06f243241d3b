package color

import android.graphics.Color
import android.graphics.ColorSpace
import android.util.Half

/**
 * Packed color constants.
 */
object Colors {
    // Black
    val Black: Long = Color.pack(Color.BLACK)

    // Grays and white, computed but not stored
    init {
        Color.pack(Color.DKGRAY)
        Color.pack(Color.GRAY)
        Color.pack(Color.LTGRAY)
        Color.pack(Color.WHITE)
    }

    // Red
    val Red: Long = Color.pack(Color.RED)

    // Green, computed but not stored
    init {
        Color.pack(Color.GREEN)
    }

    // Blue
    val Blue: Long = Color.pack(Color.BLUE)

    // Yellow, cyan, magenta and an all-zero color, computed but not stored
    init {
        Color.pack(Color.YELLOW)
        Color.pack(Color.CYAN)
        Color.pack(Color.MAGENTA)
        Color.pack(0f, 0f, 0f, 0f, ColorSpace.get(ColorSpace.Named.SRGB))
    }
}

// Low 6 bits zero: 8-bit components packed in the upper 32 bits.
// Otherwise: half-float color components and a 10-bit alpha.
fun Long.red(): Float {
    return if ((0x3FL and this) == 0L) {
        ((this ushr 48) and 0xFFL).toFloat() / 255.0f
    } else {
        Half.toFloat(((this ushr 48) and 0xFFFFL).toShort())
    }
}

fun Long.green(): Float {
    return if ((0x3FL and this) == 0L) {
        ((this ushr 40) and 0xFFL).toFloat() / 255.0f
    } else {
        Half.toFloat(((this ushr 32) and 0xFFFFL).toShort())
    }
}

fun Long.blue(): Float {
    return if ((0x3FL and this) == 0L) {
        ((this ushr 32) and 0xFFL).toFloat() / 255.0f
    } else {
        Half.toFloat(((this ushr 16) and 0xFFFFL).toShort())
    }
}

fun Long.alpha(): Float {
    return if ((0x3FL and this) == 0L) {
        ((this ushr 56) and 0xFFL).toFloat() / 255.0f
    } else {
        ((this ushr 6) and 0x3FFL).toFloat() / 1023.0f
    }
}
