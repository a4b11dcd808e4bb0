// Stand-in for the fallback ad network: a banner that is never enabled and shows nothing.
package net.mivorio.dev24266.app204666;

import android.view.View;

final class FallbackNetwork extends SlidingBanner {

	@Override
	protected boolean isEnabled() {
		return false;
	}

	@Override
	protected boolean onViewCreated(View view) {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected int getStubId() {
		return 0;
	}
}
