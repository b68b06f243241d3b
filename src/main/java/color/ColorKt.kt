package color

import colorspace.ColorSpaceTable
import graphics.ColorCodec

/**
 * Packed color constants.
 */
object Colors {
    // Black
    val Black: Long = ColorCodec.fromArgb(0xFF000000L)

    // Grays and white, computed but not stored
    init {
        ColorCodec.fromArgb(0xFF444444L)
        ColorCodec.fromArgb(0xFF888888L)
        ColorCodec.fromArgb(0xFFCCCCCCL)
        ColorCodec.fromArgb(0xFFFFFFFFL)
    }

    // Red
    val Red: Long = ColorCodec.fromArgb(0xFFFF0000L)

    // Green, computed but not stored
    init {
        ColorCodec.fromArgb(0xFF00FF00L)
    }

    // Blue
    val Blue: Long = ColorCodec.fromArgb(0xFF0000FFL)

    // Yellow, cyan, magenta and an all-zero color, computed but not stored
    init {
        ColorCodec.fromArgb(0xFFFFFF00L)
        ColorCodec.fromArgb(0xFF00FFFFL)
        ColorCodec.fromArgb(0xFFFF00FFL)
        ColorCodec.fromComponents(0f, 0f, 0f, 0f, ColorSpaceTable.defaultSpace)
    }
}

// Low 6 bits zero: 8-bit components packed in the upper 32 bits.
// Otherwise: half-float color components and a 10-bit alpha.
fun Long.red(): Float {
    return if ((0x3FL and this) == 0L) {
        ColorCodec.longToDouble((this ushr 48) and 0xFFL).toFloat() / 255.0f
    } else {
        HalfFloats.halfToFloat(((this ushr 48) and 0xFFFFL).toShort())
    }
}

fun Long.green(): Float {
    return if ((0x3FL and this) == 0L) {
        ColorCodec.longToDouble((this ushr 40) and 0xFFL).toFloat() / 255.0f
    } else {
        HalfFloats.halfToFloat(((this ushr 32) and 0xFFFFL).toShort())
    }
}

fun Long.blue(): Float {
    return if ((0x3FL and this) == 0L) {
        ColorCodec.longToDouble((this ushr 32) and 0xFFL).toFloat() / 255.0f
    } else {
        HalfFloats.halfToFloat(((this ushr 16) and 0xFFFFL).toShort())
    }
}

fun Long.alpha(): Float {
    return if ((0x3FL and this) == 0L) {
        ColorCodec.longToDouble((this ushr 56) and 0xFFL).toFloat() / 255.0f
    } else {
        ColorCodec.longToDouble((this ushr 6) and 0x3FFL).toFloat() / 1023.0f
    }
}
