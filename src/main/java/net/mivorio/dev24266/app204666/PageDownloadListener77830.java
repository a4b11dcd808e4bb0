package net.mivorio.dev24266.app204666;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a download link on to an app that can view it.
 */
final class PageDownloadListener77830 implements DownloadListener {

	private final Custompage77830 page;

	PageDownloadListener77830(Custompage77830 page) {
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
