/*
 * One tick of the progress display: reads the service position, updates bar and time label, and
 * posts progressRunnable again after 1000 ms while playing.
 */
package net.mivorio.dev24266.app204666;

final class ProgressUpdater implements Runnable {

	final Audio23288 audio;

	ProgressUpdater(Audio23288 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.progressBar != null) {
				int pos = audio.audioService.getPosition();
				// A position of -1 shows "0:00"; ProgressBar clamps the -1 to its minimum.
				if (pos != -1) {
					audio.progressBar.setProgress(pos);
					audio.setTimeLabel(Audio23288.formatTime(pos));
				} else {
					audio.progressBar.setProgress(pos);
					audio.setTimeLabel("0:00");
				}
				if (audio.audioService.isPlaying()) {
					audio.progressBar.postDelayed(audio.progressRunnable, 1000);
				}
			} else {
				// Without a progress bar, falls back to updateViews and does not reschedule.
				Audio23288.updateViews();
			}
		}
	}

}
