/*
 * Runnable that calls refreshServiceState on its audio service, so the refresh can be posted to a
 * Handler.
 */
package net.mivorio.dev24266.app204666;

final class ServiceUpdateRunnable
    implements Runnable
{

    final AudioService service;

    ServiceUpdateRunnable(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        service.refreshServiceState();
    }
}
