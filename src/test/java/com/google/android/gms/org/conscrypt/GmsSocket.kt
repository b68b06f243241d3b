/*
 * PlainSocket is an SSLSocket whose overrides do nothing and return empty arrays, null or fixed
 * flags. OpenSSLSocketImpl adds session-ticket, hostname and ALPN methods that also do nothing,
 * and GmsSocket is its concrete subclass. Their package name is what the adapter factory's
 * matching is tested against.
 */
package com.google.android.gms.org.conscrypt

import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket

/** Test stand-ins for Play services' Conscrypt sockets, which the adapter factory knows by name. */
abstract class OpenSSLSocketImpl : PlainSocket() {
    /**
     * OkHttp's AndroidSocketAdapter looks these four methods up by name on the class it is given,
     * so they must be declared here.
     */
    fun setUseSessionTickets(use: Boolean) {}
    fun setHostname(name: String?) {}
    fun getAlpnSelectedProtocol(): ByteArray? = null
    fun setAlpnProtocols(protocols: ByteArray?) {}
}

/**
 * Left open so SiblingSocket, in another package, can extend it.
 */
open class GmsSocket : OpenSSLSocketImpl()

/** An SSLSocket of no OpenSSLSocketImpl. */
open class PlainSocket : SSLSocket() {
    override fun getSupportedCipherSuites() = arrayOf<String>()
    override fun getEnabledCipherSuites() = arrayOf<String>()
    override fun setEnabledCipherSuites(suites: Array<out String>?) {}
    override fun getSupportedProtocols() = arrayOf<String>()
    override fun getEnabledProtocols() = arrayOf<String>()
    override fun setEnabledProtocols(protocols: Array<out String>?) {}
    override fun getSession(): SSLSession? = null
    override fun addHandshakeCompletedListener(listener: HandshakeCompletedListener?) {}
    override fun removeHandshakeCompletedListener(listener: HandshakeCompletedListener?) {}
    override fun startHandshake() {}
    override fun setUseClientMode(mode: Boolean) {}
    override fun getUseClientMode() = true
    override fun setNeedClientAuth(need: Boolean) {}
    override fun getNeedClientAuth() = false
    override fun setWantClientAuth(want: Boolean) {}
    override fun getWantClientAuth() = false
    override fun setEnableSessionCreation(flag: Boolean) {}
    override fun getEnableSessionCreation() = true
}
