/*
 * Carries what a ChunkDownloader needs beyond the command parameters: the playback context, the
 * sampler, the notification manager and whether interstitials are played, the flag create() uses
 * to pick the subclass.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.notification.NotificationManager;

public class ChunkDownloaderParams {
    private final CommandParams commandParams;
    private final HLSSampler.Context context;
    private final HLSSampler sampler;
    private final NotificationManager notificationManager;
    private final boolean withInterstitials;

    public ChunkDownloaderParams(CommandParams commandParams, HLSSampler.Context context, HLSSampler sampler,
                                 NotificationManager notificationManager, boolean withInterstitials) {
        this.commandParams = commandParams;
        this.context = context;
        this.sampler = sampler;
        this.notificationManager = notificationManager;
        this.withInterstitials = withInterstitials;
    }

    public CommandParams getCommandParams() {
        return commandParams;
    }

    public HLSSampler.Context getContext() {
        return context;
    }

    public HLSSampler getSampler() {
        return sampler;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public boolean isWithInterstitials() {
        return withInterstitials;
    }

    /**
     * Reads the handle's flag on every call, so a release or interruption is seen by the next
     * check in the download loops.
     */
    public boolean isStopped() {
        return commandParams.getHandle().isStopped();
    }
}
