/*
 * Behaves exactly as PageDownloadListener77828, but its constructor accepts only a Custompage77830
 * page.
 */
package net.mivorio.dev24266.app204666;

/**
 * Hands a download link on to an app that can view it, as the first page's listener does.
 */
final class PageDownloadListener77830 extends PageDownloadListener77828 {

	PageDownloadListener77830(Custompage77830 page) {
		super(page);
	}
}
