package app.tls

import javax.net.ssl.SSLSocket

class ConscryptSocketAdapterFactory : SocketAdapterLoader.Factory {
    @JvmField
    val packagePrefix = "com.google.android.gms.org.conscrypt"

    /**
     * The trailing dot limits matches to classes inside that package or its subpackages, not a
     * sibling package whose name only starts with the same text.
     */
    override fun matchesSocket(socket: SSLSocket): Boolean = socket.javaClass.name.startsWith("$packagePrefix.", false)

    override fun buildSocket(socket: SSLSocket): SocketAdapter {
        var c: Class<*> = socket.javaClass

        val socketClass = socket.javaClass
        // Walk up the class hierarchy until the OpenSSLSocketImpl base class is found
        while (true) {
            if (c.simpleName == "OpenSSLSocketImpl") {
                return ConscryptSocketAdapter(c)
            }

            // The walk ends at Object, whose superclass is null, so a socket without that base
            // class fails here.
            c = c.superclass
                ?: throw AssertionError("No OpenSSLSocketImpl superclass of socket of type $socketClass")
        }
    }
}
