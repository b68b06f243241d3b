/*
 * Checks ConscryptSocketAdapterFactory with socket classes from the test tree. matchesSocket
 * accepts a socket whose class is in the conscrypt package but not one in the conscryptx package.
 * create builds an AndroidSocketAdapter for a socket with an OpenSSLSocketImpl superclass and
 * throws AssertionError for a plain SSLSocket.
 */
package app.tls

import com.google.android.gms.org.conscrypt.GmsSocket
import com.google.android.gms.org.conscrypt.PlainSocket
import com.google.android.gms.org.conscryptx.SiblingSocket
import okhttp3.internal.platform.android.AndroidSocketAdapter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConscryptSocketAdapterFactoryTest {
    private val factory = ConscryptSocketAdapterFactory()

    @Test
    fun matchesOnlySocketsOfConscryptsPackage() {
        assertTrue(factory.matchesSocket(GmsSocket()))
        assertFalse(factory.matchesSocket(SiblingSocket()))
    }

    @Test
    fun buildsAnAdapterForTheOpenSSLSocketImplSuperclass() {
        assertTrue(factory.create(SiblingSocket()) is AndroidSocketAdapter)
        assertThrows(AssertionError::class.java) { factory.create(PlainSocket()) }
    }
}
