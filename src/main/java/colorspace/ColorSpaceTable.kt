package colorspace

import android.graphics.ColorSpace

object ColorSpaceTable {
    val defaultSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
}
