import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an ad.
 */

public final class Ad {

	/**
	 * Id of the ad.
	 */
	public int adId;

	/**
	 * The download url of the ad (for image ads).
	 */
	private String url;

	/**
	 * The label of the ad.
	 */
	private String label;

	/**
	 * Whether ad is hiding
	 */
	private boolean isHiding;

	/**
	 * Whether ad is fading
	 */
	private boolean isFading;

	/**
	 * Fading step
	 */
	private int fadeStep;

	/**
	 * Fading alpha
	 */
	private int fadeRGB;

	/**
	 * The Canvas that paints the ad
	 */
	private Canvas canvas;

	/**
	 * The graphics that paint the ad
	 */
	private Graphics graphics;

	/**
	 * The current x location of the ad.
	 */
	private int x;

	/**
	 * The current y location of the ad.
	 */
	private int y;

	/**
	 * The current width of the ad.
	 */
	private int width;

	/**
	 * The current height of the ad.
	 */
	private int height;

	/**
	 * The image of the ad (for image ads).
	 */
	private Image image;

	/**
	 * The image loader of the ad (for image ads).
	 */
	private ImageLoader imageLoader;

	/**
	 * The start time of the ad.
	 */
	private long startTime;

	/**
	 * Set once loading of the image is under way
	 */
	public boolean loading;

	/**
	 * Whether the image is ready to be drawn
	 */
	public boolean loaded;

	/**
	 * The adListener object
	 */
	public AdListener adListener;

	/**
	 * Fixed wrap width of a text ad; 0 wraps at half the clip width
	 */
	private int fixedWidth;

	/**
	 * Ad padding
	 */
	private int[] padding = {3, 3, 3, 3};

	/**
	 * Text ad colours
	 */
	private int textColor;

	private int backgroundColor;

	/**
	 * The one thread that runs the ads' delayed tasks
	 */
	private static final Timer timer = new Timer();
	
	/**
	 * Construct a new ad.
	 * 
	 * @param l
	 *            the ad's label <code>String</code>.
	 * @param u
	 *            the retrieve url <code>String</code>.
	 * @param id
	 *            the ad's id <code>int</code>.
	 */
	public Ad(int id, String u, String l) {
		adId = id;
		url = u;
		label = l;
	}

	/**
	 * The type of the ad.
	 */
	public final int getType() {
		// url must not be null. An empty url means a text ad (1); anything else means an image ad
		// (2).
		if (!url.equals("")) {
			// The assumption that is taken is that ads that have a url is
			// an image ad
			return 2;
		} else {
			// the ad without url is a text ad
			return 1;
		}
	}

	/**
	 * Paint the ad.
	 * 
	 * @param c
	 *            the canvas that the ad will be painted on.
	 * @param g
	 *            the graphics of the canvas.
	 * @param x
	 *            the display horizontal offset of the ad.
	 * @param y
	 *            the display vertical offset of the ad.
	 */
	public final void paint(Canvas c, Graphics g, int x, int y) {
		canvas = c;
		graphics = g;
		this.x = x;
		this.y = y;
		// Choose which type of the ad will be painted
		if (getType() != 2) {
			// Paint text ad

			// Initialize
			int height, width;
			Font font = g.getFont();
			Vector lines;
			// The wrap width is the fixed width when one is set, otherwise half the clip width.
			if (fixedWidth != 0) {
				width = fixedWidth;
			} else {
				width = g.getClipWidth() / 2;
			}
			// Calculate the label lines that will be painted
			lines = new Vector();

			// The loading ad (id 0) schedules an AdTask one second after each paint.
			if (adId == 0) {
				AdTask tt = new AdTask(1, c);
				timer.schedule(tt, 1000);
			}
			int length = label.length();
			String line = "";
			int pos = 0;
			int lastSpaceIndex = 0;
			boolean isCompleteLine = true;
			while (pos < length) {
				line = "";
				lastSpaceIndex = 0;
				isCompleteLine = true;
				// Until a space has been seen, characters are taken regardless of width. Each line
				// therefore gets at least one character, and an over-long first word overflows.
				while ((pos < length)
						&& ((lastSpaceIndex == 0) || font
								.stringWidth(line + label.charAt(pos)) <= width)) {
					if (label.charAt(pos) == ' ') {
						lastSpaceIndex = line.length();
					}
					line += label.charAt(pos++);
					if (font.stringWidth(line) > width) {
						isCompleteLine = false;
					}
				}

				// When a line that fits stops mid-word, it is cut at its last space and pos
				// rewinds to just after that space. For "ab cd|e" the line is "ab" and wrapping
				// resumes at "c".
				if ((pos < length) && (label.charAt(pos) != ' ') && isCompleteLine
						&& lastSpaceIndex > 0) {
					pos = pos + lastSpaceIndex - line.length() + 1;
					line = line.substring(0, lastSpaceIndex);
				}

				lines.addElement(line);
			}
			String[] adLabel = new String[lines.size()];
			for (int i = 0; i < adLabel.length; i++) {
				adLabel[i] = (String) lines.elementAt(i);
			}

			height = adLabel.length * font.getHeight();

			// Paint the text on its background
			int co = g.getColor();
			g.setColor(backgroundColor);
			g.fillRect(this.x, this.y, width, height);
			g.setColor(textColor);
			for (int i = 0; i < adLabel.length; i++) {
				g.drawString(adLabel[i], this.x, this.y + i * font.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(co);

			this.width = width;
			this.height = height;

		} else {
			// Paint image ad
			paintLoading();
		}
	}

	/**
	 * Padding entries 0 and 2 add to the width, and 1 and 3 add to the height. With 3 on each
	 * side, a 50-pixel ad totals 56.
	 */
	public final int getTotalWidth() {
		return width + padding[0] + padding[2];
	}

	public final int getTotalHeight() {
		return height + padding[1] + padding[3];
	}

	public final void dismiss(int timeOut) {
		isHiding = true;
		fadeStep = 0;
	}

	public final void fade(int timeOut) {
		isFading = true;
		fadeRGB = 255;
	}

	public final void setFixedWidth(int w) {
		fixedWidth = w;
	}

	public final void setTextColor(int c) {
		textColor = c;
	}

	public final void setBackgroundColor(int c) {
		backgroundColor = c;
	}

	/**
	 * Uses the canvas, graphics and position from the last paint. Image ads also need adListener
	 * set.
	 */
	public final void paintLoading() {
		if (!loaded) {
			String label = "Please wait.. Loading..";
			Font font = graphics.getFont();
			width = font.stringWidth(label);
			height = font.getHeight();
			// paint white square
			int co = graphics.getColor();
			graphics.setColor(255, 255, 255);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(co);
			graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);

			// The first call starts the loader and a ten-second AdTask. Later calls close the ad
			// through adListener once ten seconds have passed.
			if (loading == false) { // no loader started yet
				startTime = System.currentTimeMillis();
				imageLoader = new ImageLoader(this, canvas, url, adListener.getUserAgent());
				imageLoader.start();
				AdTask tt = new AdTask(2, this);
				timer.schedule(tt, 10000);

			} else {
				// check if more than 10 secs
				if (System.currentTimeMillis() - startTime > 10000) {
					adListener.closeAd(canvas);
				}

			}
		} else {
			// draw image
			int c = graphics.getColor();
			graphics.setColor(255, 255, 255);
			graphics.fillRect(x, y, image.getWidth(), image.getHeight());
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(c);
		}
	}

	/**
	 * The size follows the image, so the total width and height match what is drawn.
	 */
	public final void setImage(Image i) {
		image = i;
		width = i.getWidth();
		height = i.getHeight();
	}

	public final void reset() {
		image = null;
		loading = false;
		loaded = false;
		// Stops a running loader. With loading false, the next paint starts a fresh load.
		if ((imageLoader != null) && imageLoader.isAlive()) {
			imageLoader.stopLoading();
		}
	}

}
