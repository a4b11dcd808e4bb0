/*
 * Reacts to a primary and backup stream URL for the audio service. A usable primary URL replaces
 * the stream info URL when it differs. Otherwise the backup URL is applied if usable and
 * different, and the retry counter grows. Either way, any pending load is cancelled, and while
 * retries stay under a connection-dependent limit a new load of the stream source is scheduled.
 */
package net.mivorio.dev24266.app204666;

final class StreamUrlListener implements StreamCallback
{
    final AudioService service;

    StreamUrlListener(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onStreamChanged(String url, String backupUrl)
    {
        boolean connected = NetworkUtils.isConnected(service);
        // With a primary URL, the delay is the base value raised to at least 10 seconds. In the
        // fallback branch it is replaced by the retry value capped at 60 seconds.
        long delayMs = connected ? AudioService.CONNECTED_BASE_DELAY : AudioService.DISCONNECTED_BASE_DELAY;
        if(delayMs < 10000L)
        {
            delayMs = 10000L;
        }
        // An empty string or "unspecified" in any letter case counts as no URL.
        if(url != null && !"".equals(url) && !"unspecified".equalsIgnoreCase(url))
        {
            if(service.streamInfo == null || !url.equals(service.streamInfo.getUrl()))
            {
                StreamInfoBuilder builder = new StreamInfoBuilder(service.streamInfo);
                builder.url = url;
                service.streamInfo = builder.build();
                service.applyStream(service.getStreamUrl());
                service.refreshStream();
            }
            service.onStreamResolved();
        } else
        {
            // No usable primary URL: fall back to the backup one and retry later with a capped delay
            if(backupUrl != null && !"".equals(backupUrl) && !"unspecified".equalsIgnoreCase(backupUrl) && (service.streamInfo == null || !backupUrl.equals(service.streamInfo.getUrl())))
            {
                StreamInfoBuilder builder = new StreamInfoBuilder(service.streamInfo);
                builder.url = backupUrl;
                service.streamInfo = builder.build();
                service.applyStream(service.getStreamUrl());
                service.refreshStream();
            }
            service.retryCount++;
            delayMs = connected ? AudioService.CONNECTED_RETRY_DELAY : AudioService.DISCONNECTED_RETRY_DELAY;
            if(delayMs > 60000L)
            {
                delayMs = 60000L;
            }
        }
        service.cancelPendingLoad();
        int maxRetries = connected ? AudioService.CONNECTED_MAX_RETRIES : AudioService.DISCONNECTED_MAX_RETRIES;
        if(service.retryCount < maxRetries)
        {
            // retryCount only grows in the fallback branch, so even after a resolved URL a reload
            // is scheduled while earlier failures keep the count below maxRetries.
            service.scheduleStreamLoad(service.streamInfo.getSource(), delayMs);
        }
        service.onStreamUrlHandled();
    }
}
