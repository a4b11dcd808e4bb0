/*
 * Forwards a click on any view to the About20740 instance, asking it to open the URL fixed at
 * construction.
 */
package net.mivorio.dev24266.app204666;

import android.view.View;

final class LinkClickListener implements View.OnClickListener
{
   LinkClickListener( About20740 about, String url )
   {
      this.about = about;
      this.url = url;
   }

   @Override
   public final void onClick( View v )
   {
      about.openUrl( url );
   }

   private About20740 about;
   private String url;
}
