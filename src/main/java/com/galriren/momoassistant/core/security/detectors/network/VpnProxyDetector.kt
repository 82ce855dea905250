/*
 * Reads the active network's capabilities and link properties, plus the JVM proxy property, and
 * emits VPN_ACTIVE and PROXY_CONFIGURED as separate MEDIUM signals. With no connectivity service
 * or no active network, only the system property can still trigger a signal.
 */
package com.galriren.momoassistant.core.security.detectors.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galriren.momoassistant.core.security.audit.SecuritySeverity
import com.galriren.momoassistant.core.security.integrity.ThreatDetector
import com.galriren.momoassistant.core.security.trust.DetectorType
import com.galriren.momoassistant.core.security.trust.ThreatSignal

/** Signale un VPN actif et un proxy HTTP configuré (système ou réseau actif). */
class VpnProxyDetector(private val context: Context) : ThreatDetector {
    override val detectorType = DetectorType.VPN_PROXY

    override suspend fun detect(): List<ThreatSignal> = buildList {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm?.activeNetwork
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        // Both signals together weigh 30 in DefaultTrustPolicy, which gives a score of 70,
        // MODERATE.
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
            add(ThreatSignal("VPN_ACTIVE", SecuritySeverity.MEDIUM))
        }
        val linkProxy = network?.let { cm.getLinkProperties(it)?.httpProxy?.host }
        // A non-blank JVM http.proxyHost counts even when the active link has no proxy.
        val systemProxy = System.getProperty("http.proxyHost")
        if (!linkProxy.isNullOrBlank() || !systemProxy.isNullOrBlank()) {
            add(ThreatSignal("PROXY_CONFIGURED", SecuritySeverity.MEDIUM))
        }
    }
}
