package net.mivorio.dev24266.app204666;

import android.content.DialogInterface;

/**
 * <p>
 * Cancels the dialog when clicked.
 * </p>
 */
final class SecondDialogCancelListener implements DialogInterface.OnClickListener {
	final Pdf8217 dialog;

	SecondDialogCancelListener(final Pdf8217 dialog) {
		this.dialog = dialog;

		return;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Cancels the DialogInterface passed in, which also fires any cancel listener set on it.
		dialog.cancel();
	}
}
