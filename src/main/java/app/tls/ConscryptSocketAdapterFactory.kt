/*
 * Gives OkHttp's deferred socket adapter lookup a factory for SSL sockets whose classes live under
 * packagePrefix; create climbs the socket's class hierarchy to OpenSSLSocketImpl and wraps that
 * class in an AndroidSocketAdapter.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

class ConscryptSocketAdapterFactory : DeferredSocketAdapter.Factory {
    @JvmField
    val packagePrefix = "com.google.android.gms.org.conscrypt"

    override fun matchesSocket(socket: SSLSocket): Boolean = socket.javaClass.name.startsWith("$packagePrefix.", false)

    override fun create(socket: SSLSocket): SocketAdapter {
        var c: Class<*> = socket.javaClass

        val socketClass = socket.javaClass
        // Walk up the class hierarchy until the OpenSSLSocketImpl base class is found
        while (true) {
            if (c.simpleName == "OpenSSLSocketImpl") {
                @Suppress("UNCHECKED_CAST")
                return AndroidSocketAdapter(c as Class<in SSLSocket>)
            }

            // Reaching a null superclass past Object ends the search with an AssertionError
            // instead of looping.
            c = c.superclass
                ?: throw AssertionError("No OpenSSLSocketImpl superclass of socket of type $socketClass")
        }
    }
}
