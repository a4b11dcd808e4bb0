/*
 * Click handler that sends the user to an app store listing for the PDF reader package. It picks
 * the store through StoreLauncher on each click and passes its Context and two addresses to
 * StoreLauncher.openStore.
 */
package net.mivorio.dev24266.app204666;

import android.content.Context;
import android.content.DialogInterface;

/**
 * <p>
 * Opens the store page of the PDF reader app when clicked.
 * </p>
 */
final class Pdf8215_StoreDialogListener implements DialogInterface.OnClickListener {
	final Pdf8215 page;
	/**
	 * The only field the click uses: it is the Context handed to StoreLauncher.openStore.
	 */
	final Context context;

	Pdf8215_StoreDialogListener(final Pdf8215 page, final Context context) {
		this.page = page;
		this.context = context;

		return;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The store is chosen on every click and never cached here. Each branch passes an
		// app-scheme URI and a web URL for the same package.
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
