/*
 * Click handler that opens the app store listing of the PDF reader package. Which store is used
 * depends on StoreLauncher.useAmazonStore at the moment of the click, and this listener's Context
 * is what StoreLauncher.openStore receives.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.DialogInterface;

/**
 * <p>
 * Opens the store page of the PDF reader app when clicked.
 * </p>
 */
final class Pdf8217_StoreDialogListener implements DialogInterface.OnClickListener {
	final Pdf8217 page;
	/**
	 * The only field the click uses: it is the Context given to StoreLauncher.openStore.
	 */
	final Context context;

	Pdf8217_StoreDialogListener(final Pdf8217 page,
			final Context context) {
		this.page = page;
		this.context = context;

		return;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The store is chosen anew on every click. Both branches pass an app-scheme URI first and
		// a web URL second for the same package.
		if (StoreLauncher.useAmazonStore()) {
			StoreLauncher.openStore(this.context,
					"amzn://apps/android?p=com.adobe.reader",
					"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
		} else {
			StoreLauncher
					.openStore(this.context,
							"market://details?id=com.adobe.reader",
							"https://play.google.com/store/apps/details?id=com.adobe.reader");
		}
	}
}
