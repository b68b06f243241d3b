package support

import android.os.Looper
import java.io.File
import org.junit.After
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** Each test gets the app's own start; Koin is stopped after it, as the next one starts it anew. */
abstract class AppTest {
    /** The stand-in site's folder (stubs/start.sh). */
    val standIn = File(System.getProperty("standin.dir"))

    @After
    fun stopApp() {
        File(standIn, "down").delete()
        stopKoin()
    }

    /** Runs the main looper until condition holds, while the IO threads work. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Gives work that may have started time to finish, then runs the main looper. */
    fun settle() {
        Thread.sleep(500)
        waitUntil { true }
    }
}
