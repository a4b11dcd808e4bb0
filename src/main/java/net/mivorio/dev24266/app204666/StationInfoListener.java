/*
 * Metadata callback for the audio service. When non-null metadata other than the
 * TrackMetadata.empty() instance arrives, it copies the stream info with the metadata URL, then
 * applies and refreshes the stream. In every case it then reports the station update.
 */
package net.mivorio.dev24266.app204666;

final class StationInfoListener implements MetadataCallback
{
    final AudioService service;

    StationInfoListener(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        if(metadata != null && metadata != TrackMetadata.empty())
        {
            StreamInfoBuilder builder = new StreamInfoBuilder(service.streamInfo);
            builder.url = metadata.getUrl();
            service.streamInfo = builder.build();
            service.applyStream(service.getStreamUrl());
            service.refreshStream();
        }
        service.onStationUpdated();
    }
}
