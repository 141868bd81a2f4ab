/*
 * Under Robolectric, turns VpnService.Builder's address, route and excluded-app calls into no-ops
 * that return the builder. establish returns one end of a fresh pipe as the tun interface.
 */
package net.taltenex.android

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The tun device, the host's part: Robolectric's VpnService.Builder gives no interface (and its
 * String overloads need Android's address parser), so this shadow takes the settings and hands
 * out one end of a pipe as the interface.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Returns the real builder so the app's chained calls keep working; the arguments are ignored.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { (tun, device) ->
        deviceEnds += device
        tun
    }

    /**
     * Shared by every builder and never cleared, so each establish in a run adds one entry.
     */
    companion object {
        /** The device's ends of the handed-out interfaces, kept open for the run. */
        private val deviceEnds = mutableListOf<ParcelFileDescriptor>()
    }
}
