/*
 * Mirrors the WebView's load state into the page: onPageStarted sets showProgress and shows the
 * indicator, and onPageFinished clears the flag and hides it, so the flag always matches what is
 * shown.
 */
package net.mivorio.dev24266.app204666;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links in the page's WebView and shows progress on the refresh item while a page loads.
 */
final class PageClient77830 extends WebViewClient {

	private final Custompage77830 page;

	PageClient77830(Custompage77830 page) {
		this.page = page;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		page.showProgress = true;
		page.showProgressIndicator();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		page.showProgress = false;
		page.hideProgressIndicator();
	}
}
