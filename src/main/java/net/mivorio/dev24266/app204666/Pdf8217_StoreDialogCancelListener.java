/*
 * Click handler that only cancels the dialog it is attached to. It keeps the Pdf8217 page it was
 * built for but never uses it on a click.
 */
package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * <p>
 * Cancels the dialog when clicked.
 * </p>
 */
final class Pdf8217_StoreDialogCancelListener implements DialogInterface.OnClickListener {
	final Pdf8217 page;

	Pdf8217_StoreDialogCancelListener(final Pdf8217 page) {
		this.page = page;

		return;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cancels the DialogInterface passed in, which also fires any cancel listener set on it.
		dialog.cancel();
	}
}
