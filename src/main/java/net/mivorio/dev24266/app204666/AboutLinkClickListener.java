/*
 * Passes each click to the About screen's openUrl with the URL captured when the listener was
 * built, whatever view was clicked.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;

final class AboutLinkClickListener
    implements android.view.View.OnClickListener
{

    final About20740 about;
    final String url;

    AboutLinkClickListener(About20740 about, String url)
    {
        this.about = about;
        this.url = url;
    }

    @Override
    public final void onClick(View view)
    {
        about.openUrl(url);
    }
}
