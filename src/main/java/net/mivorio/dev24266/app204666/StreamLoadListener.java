/*
 * Handles stream info for the audio service. Null info, the StreamInfo.empty() instance, or an
 * access error flagged on the service shows the generic access error; offline info shows the
 * offline message instead. Only online info with no access error posts a service refresh after 100
 * ms, starts the periodic task and signals that the stream is accessible.
 */
package net.mivorio.dev24266.app204666;

final class StreamLoadListener implements StreamInfoCallback
{
    final AudioService service;

    StreamLoadListener(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        if(streamInfo != null && streamInfo != StreamInfo.empty())
        {
            if(!streamInfo.isOnline())
            {
                service.showError(service.getString(R.string.shoutcast_stream_offline));
                return;
            }
            if(!service.accessError)
            {
                service.handler.postDelayed(service.serviceUpdateRunnable, 100L);
                service.periodicTask.start();
                service.onStreamAccessible();
                return;
            } else
            {
                service.showError(service.getString(R.string.error_accessing_audio_file));
                return;
            }
        } else
        {
            service.showError(service.getString(R.string.error_accessing_audio_file));
            return;
        }
    }
}
