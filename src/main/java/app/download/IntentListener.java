/*
 * Forwards each new intent that Flutter delivers to the BackgroundDownloader and returns its
 * answer on whether the intent was handled.
 */
package app.download;

import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

public final class IntentListener implements PluginRegistry.NewIntentListener {
    public final BackgroundDownloader downloader;

    public IntentListener(BackgroundDownloader backgroundDownloader) {
        this.downloader = backgroundDownloader;
    }

    @Override
    public final boolean onNewIntent(Intent intent) {
        return this.downloader.handleIntent(intent);
    }
}
