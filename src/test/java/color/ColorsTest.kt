/*
 * Checks the red, green, blue and alpha extension functions on packed Long colors: on Colors
 * constants, on an sRGB color packed from an ARGB int, and on a Display P3 color.
 */
package color

import android.graphics.Color
import android.graphics.ColorSpace
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.AppTest

@RunWith(RobolectricTestRunner::class)
class ColorsTest : AppTest() {
    private fun Long.rgba() = listOf(red(), green(), blue(), alpha())

    @Test
    fun constantsAndSrgbComponents() {
        assertEquals(listOf(0f, 0f, 0f, 1f), Colors.Black.rgba())
        assertEquals(listOf(1f, 0f, 0f, 1f), Colors.Red.rgba())
        assertEquals(listOf(0f, 0f, 1f, 1f), Colors.Blue.rgba())
        // The int 0x80336699 carries alpha 0x80, then red 0x33, green 0x66 and blue 0x99, so each
        // expected component is its byte divided by 255.
        assertEquals(listOf(0x33, 0x66, 0x99, 0x80).map { it / 255f }, Color.pack(0x80336699.toInt()).rgba())
    }

    @Test
    fun wideGamutComponents() {
        val p3 = Color.pack(0.5f, 0.25f, 0.75f, 0.5f, ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
        assertEquals(listOf(0.5f, 0.25f, 0.75f), p3.rgba().take(3))
        // Alpha is compared with a tolerance because the packed P3 color need not give back
        // exactly 0.5.
        assertEquals(0.5f, p3.alpha(), 0.001f)
    }
}
