import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * A delayed ad action: type 1 repaints a canvas, type 2 checks on an image ad that is loading.
 */

public final class AdTask extends TimerTask {

	private int type;

	private Object target;

	/**
	 * The type decides the cast in run: type 1 needs a Canvas target and any other type an Ad, or
	 * run throws ClassCastException.
	 */
	public AdTask(int type, Object target) {
		this.type = type;
		this.target = target;
	}

	public final void run() {
		if (type == 1) {
			((Canvas) target).repaint();
		} else {
			// The image has not arrived within ten seconds: paintLoading closes the ad. An ad
			// that was reset meanwhile is no longer loading and is left alone.
			Ad ad = (Ad) target;
			if (ad.loading && !ad.loaded) {
				ad.paintLoading();
			}
		}
	}

}
