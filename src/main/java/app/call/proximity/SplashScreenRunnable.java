/*
 * Runnable run for SplashScreen. Mode 0 moves on to RootActivity without a transition animation
 * and finishes the splash, so Back does not return to it. The one-argument constructor gives mode
 * 1, which shows the splash's managed dialog 100 instead.
 */
package app.call.proximity;

import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;

public final class SplashScreenRunnable implements Runnable {
	public int mode;
	public final SplashScreen splash;

	public SplashScreenRunnable(final SplashScreen splash) {
		this(splash, 1);
	}

	public SplashScreenRunnable(final SplashScreen splash, final int mode) {
		this.mode = mode;
		this.splash = splash;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			Intent openStartingPoint = new Intent(splash, RootActivity.class);
			openStartingPoint.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			splash.startActivity(openStartingPoint);
			splash.finish();
			break;
		default:
			splash.showDialog(100);
		}
	}
}
