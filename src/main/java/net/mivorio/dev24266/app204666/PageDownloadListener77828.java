/*
 * Turns any download the WebView starts into a view intent carrying the server's url and MIME
 * type, and leaves the file to whichever app accepts it.
 */
package net.mivorio.dev24266.app204666;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download link on to an app that can view it.
 */
class PageDownloadListener77828 implements DownloadListener {

	/**
	 * Any activity will do; subclasses pass their own page.
	 */
	private final Activity page;

	PageDownloadListener77828(Activity page) {
		this.page = page;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		page.startActivity(intent);
	}
}
