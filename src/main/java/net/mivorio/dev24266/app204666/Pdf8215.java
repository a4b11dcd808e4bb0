/*
 * Opens a bundled PDF asset in an outside viewer. onCreate copies the asset into the app's
 * external files folder and sends a view intent, then shows dialog 1 if no app takes it. Dialog 0
 * is the shared about box, which gets the version added each time it is shown. onStart and onStop
 * keep the navigation selection and an analytics session named "PDF" in step with the page being
 * visible.
 */
package net.mivorio.dev24266.app204666;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Page that opens its PDF document in a PDF viewer app. With no viewer installed, dialog 1
 * offers the reader's store page.
 */
public class Pdf8215 extends SherlockActivity {
	/**
	 * The page's index in the navigation list, read in onCreate and reselected in onStart; it is
	 * -1 until onCreate runs.
	 */
	int actionBarMode = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.initialize(this);

		actionBarMode = ActionBarHelper.getActivityIndex(this);
		ActionBar actionBar = getSupportActionBar();
		// Without an action bar the page still opens the document; only the navigation setup is
		// skipped.
		if (actionBar != null) {
			ActionBarHelper.setupHomeAndTitle(actionBar, false);
			ActionBarHelper.setupNavigationDropdown(actionBar, actionBarMode);
		}

		// Only on a first creation, so that coming back from the viewer does not open it again.
		if (savedInstanceState == null && !viewDocument(getString(documentName()))) {
			showDialog(1);
		}
	}

	/** The asset that this page shows; Pdf8217 names its own. */
	int documentName() {
		return R.string.Pdf8215_document;
	}

	/**
	 * Copies the asset where a viewer app can read it (assets are private to this app) and asks
	 * a viewer to show the copy. Returns false when no viewer is installed.
	 */
	private boolean viewDocument(String assetName) {
		// The copy keeps the asset's name, so each opening overwrites the copy made last time.
		File copy = new File(getExternalFilesDir(null), assetName);
		try {
			InputStream in = getAssets().open(assetName);
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read reports no more bytes.
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The MIME type is fixed, so only apps that declare they handle PDF are offered the file.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(copy), "application/pdf");
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return DialogHelper.createDialog(this);
		case 1:
			// Activity creates each numbered dialog once and then reuses it, so these listeners
			// are built only the first time dialog 1 is shown.
			return createStoreDialog(new Pdf8215_StoreDialogListener(this, this),
					new Pdf8215_StoreDialogCancelListener(this));
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Dialog 1: no PDF viewer is installed; offers the reader's store page. */
	Dialog createStoreDialog(DialogInterface.OnClickListener store,
			DialogInterface.OnClickListener cancel) {
		return new AlertDialog.Builder(this)
				.setMessage(R.string.pdf_no_viewer)
				.setPositiveButton(R.string.pdf_get_reader, store)
				.setNegativeButton(android.R.string.cancel, cancel)
				.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Only dialog 0 needs refreshing, because dialog 1's text never changes.
		if (id == 0) {
			DialogHelper.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarHelper.inflateOptionsMenus(getSupportMenuInflater(), menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActionBarHelper.handleOptionsItemSelected(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reselecting on every start keeps this page's entry showing after the user returns from
		// another page.
		ActionBarHelper.setSelectedItem(getSupportActionBar(), actionBarMode);
		// The session opens here and closes in onStop, so it covers just the time the page is
		// visible.
		Analytics.startSession(this, "PDF");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
}
