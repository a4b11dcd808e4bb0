/*
 * Pdf8215 page with its own document string resource. For dialog id 1 it builds the store dialog
 * with the Pdf8217 listeners and leaves every other id to Pdf8215.
 */
package net.mivorio.dev24266.app204666;

import android.app.Dialog;

/**
 * Page that opens its own PDF document as Pdf8215 does; its dialog 1 has its own listeners.
 */
public class Pdf8217 extends Pdf8215 {

	@Override
	int documentName() {
		return R.string.Pdf8217_document;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			// The page serves as both the listener's page and its Context.
			return createStoreDialog(new Pdf8217_StoreDialogListener(this, this),
					new Pdf8217_StoreDialogCancelListener(this));
		}
		return super.onCreateDialog(id);
	}
}
