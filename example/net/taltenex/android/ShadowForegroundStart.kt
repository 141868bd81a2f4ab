/*
 * Overrides ContextImpl.startForegroundService under Robolectric so that each intent is recorded
 * in a shared list before the normal start runs; AppHost later takes entries out of that list by
 * identity.
 */
package net.taltenex.android

import android.content.ComponentName
import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Android's part of a foreground start: Robolectric records `startForegroundService` as a plain
 * start, so this shadow notes which intents came that way and AppHost holds their services to
 * Android's rule (the service must be in the foreground once the command is handled).
 */
@Implements(className = "android.app.ContextImpl")
class ShadowForegroundStart : ShadowContextImpl() {
    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? {
        // The very Intent object is kept, because AppHost matches it by identity; it leaves the
        // list only when AppHost delivers it.
        foregroundStarts += service
        return super.startForegroundService(service)
    }

    companion object {
        /** The intents started with startForegroundService and not yet delivered. */
        val foregroundStarts = mutableListOf<Intent>()
    }
}
