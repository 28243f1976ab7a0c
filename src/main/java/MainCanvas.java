/*
 * Runs a GameCanvas2 engine's loop on its own thread, drawing each frame into an offscreen image
 * that paint copies to the screen. Each pass sleeps for the target period minus the frame's work
 * time and a sleepOffset. Warm-up sets that offset to the mean sleep overshoot, and later it moves
 * by one when the rate, measured from a 60-slot ring of frame start times, stays more than one
 * frame per second off target. Key events become the engine's static input flags, and hide/show
 * notifications drive its pause state. start builds the back buffer and engine, so it must come
 * first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements GameCanvas, Runnable, CommandListener {

	private long startTime; 
	private long loopCount; 
	private Graphics backBuffer; 
	private Image offscreenImage; 
	private int frameIndex = 0;
	private GameCanvas2 engine;
	private Startup startup;
	private boolean paused = false;
	
	/**
	 * sleepOffset is subtracted from each planned sleep to make up for the platform sleeping
	 * longer than asked.
	 */
	private long sleepError = 0;
	private long sleepErrorSum = 0;
	private long sleepOffset = 0;
	private long sampleCount = 0;

	private boolean fixedRate = true;
	private long targetPeriod = 0;
	/**
	 * targetRate is compared with getFps output, which is in thousandths of a frame per second, so
	 * the 1000 in those comparisons means one frame per second.
	 */
	private long targetRate = 0;
	
	/**
	 * Each counter counts down frames spent off target in one direction. Reaching zero moves
	 * sleepOffset by one and restarts the count at 60.
	 */
	private int slowdownCounter = 60;
	private int speedupCounter = 60;
	
	/**
	 * Caps one warm-up overshoot sample at 10 ms, so a single long stall does not dominate the
	 * average.
	 */
	private int maxSlack = 10;
	private boolean warmedUp = false;
	
	private int tickIndex = 0;
	/**
	 * Ring of frame start times: tickIndex points at the newest entry, and the slot after it holds
	 * the oldest.
	 */
	private long[] tickTimes = new long[60];
	private boolean ringFilled = false;

	/**
	 * These flags are static, so every instance shares them. painting blocks paint while the
	 * engine draws the back buffer, and paintDone lets paint copy that buffer only once per frame.
	 */
	private static boolean painting = false;
	private static boolean paintDone = false;

	/**
	 * paused stays true until the loop next draws a frame, so repeated hide events open the pause
	 * screen only once.
	 */
	protected final void hideNotify() {
		if ((this.engine != null) && (this.engine.running)) {
			if (!this.paused) {
				this.paused = true;
				this.engine.enterPauseScreen(false);
			}
		}
	}

	/**
	 * This only clears the suspend flag; drawing resumes on the loop's next pass.
	 */
	protected final void showNotify() {
		if ((this.engine != null) && (this.engine.running)) {
			GameCanvas2.suspended = false;
		}
	}

	public final void start(Startup startUp) {

		this.startup = startUp;
		
		try {
			
			// The back buffer takes the canvas size at this moment; later size changes are not
			// followed.
			this.offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
			this.backBuffer = this.offscreenImage.getGraphics();
			this.startTime = 0;
			this.loopCount = 0;
			
			engine = new GameCanvas2(this);
			setCommandListener(this);
			
		} catch (Exception e) { e.printStackTrace(); }
		
		sleepError = 0;
		sleepErrorSum = 0;
		sleepOffset = 0;
		sampleCount = 0;
		
		startTime = System.currentTimeMillis();
		loopCount = 0;
		this.resetTiming();
		
		// Setup exceptions are only printed, and the loop thread still starts.
		new Thread(this).start();

	}

	public final void shutdown() {
		startup.exit();
	}

	public final void resetTiming() {
		startTime = System.currentTimeMillis();
		loopCount = 0;
		
		sleepError = 0;
		sleepErrorSum = 0;
		sleepOffset = 0;
		sampleCount = 0;
		
		// Filling every slot with the start time means the not-yet-written oldest slot measures
		// from the reset, so getFps gives a value before the ring fills.
		for (int i = 0; i < tickTimes.length; i++) {
			tickTimes[i] = startTime;
		}
		
		tickIndex = 0;
		warmedUp = false;
		ringFilled = false;
	}
	
	public final void setFixedRate(boolean fixedRate) {
		this.fixedRate = fixedRate;
	}

	public final void setTiming(long targetPeriod, long targetRate) {
		this.targetPeriod = targetPeriod;
		this.targetRate = targetRate;
	}
	
	public final void run() {
		
		//
		// initialize/reset
		//
		
		this.resetTiming();
		
		//
		// main loop
		//
		
		long beforeTime = 0, afterTime = 0;
		long timeDiff = 0;
		long sleepTime = 0;
		long timeSpentSleeping = 0;

		for (;;) {			

			//
			// draw frame
			//
			
			beforeTime = System.currentTimeMillis();
			
			// The index advances before the write, so slot 0 is first written on the 60th frame,
			// and ringFilled is set on the 59th.
			this.tickIndex++;
			this.tickIndex %= 60;
			this.tickTimes[this.tickIndex] = beforeTime;
			if (this.tickIndex == 59) {
				this.ringFilled = true;
			}
			
			try {
				// Frames are drawn while not suspended, or while the engine reports
				// pausedByPlayer.
				if (!GameCanvas2.suspended || engine.pausedByPlayer) {
					
					this.frameIndex++;
					
					painting = true;
					paintDone = false;
					
					this.engine.update(frameIndex);
					this.engine.paint(this.backBuffer);
					
					// painting is cleared before repaint, so the following paint call is allowed
					// to copy the finished buffer.
					painting = false;
					
					this.repaint();
					this.serviceRepaints();
					this.paused = false;
					
				} 
			} catch (Exception e) { }
			 
			//
			// do sleep/delay
			//
			
			afterTime = System.currentTimeMillis();

			timeDiff = afterTime - beforeTime;
			
			this.loopCount++;
			
			if (this.fixedRate) {
				// Example: a 50 ms period, 12 ms of work and an offset of 3 give a 35 ms sleep.
				// Any result at or below zero becomes 1 ms, so the thread always yields.
				sleepTime = targetPeriod - timeDiff - sleepOffset;
				if (sleepTime <= 0) sleepTime = 1;
			} else {
				sleepTime = 1;
			}
			
			try { Thread.sleep(sleepTime); } catch (Exception e) {
				System.out.println("exception sleeping:" + e);
			}
			
			afterTime = System.currentTimeMillis();
			
			// Measures from the end of the frame's work to now, which is the real sleep including
			// any overshoot.
			timeSpentSleeping = afterTime - (beforeTime + timeDiff);

			if (sleepTime > 0) {
				
				if (!warmedUp) {
					
					// Warm-up lasts 61 frames, each setting the offset to the mean capped
					// overshoot. For example, overshoots of 4, 6 and 20 ms (the last capped to 10)
					// give offsets of 4, 5, then 20/3 = 6.
					if (sampleCount <= 60) {
						sampleCount++;
						sleepError = timeSpentSleeping - sleepTime;
						sleepError = Math.min(sleepError, maxSlack);
						sleepErrorSum += sleepError;
						sleepOffset = sleepErrorSum / sampleCount;		
						continue;
					} else {
						warmedUp = true;
					}
					
				} else {
					
					long currentRate = getFps();
					
					// This branch needs an offset above 1 and a rate more than one fps under
					// target. Every 60 such frames raise the offset by one, shortening each sleep
					// by 1 ms.
					if ((fixedRate) && (sleepOffset > 1) && (targetRate - currentRate > 1000)) {
						
						// 
						// screen draw slower than target rate,
						// increase the sleep offset to sleep less
						// 
						
						slowdownCounter--;
						if (slowdownCounter <= 0) {
							slowdownCounter = 60;
							sleepOffset++;
						}
						speedupCounter = 60;

					} else if ((fixedRate) && (currentRate - targetRate > 1000)) {

						//
						// otherwise if screen draw faster than target rate,
						// reduce the sleep offset to sleep longer
						//

						speedupCounter--;
						if (speedupCounter <= 0) {
							speedupCounter = 60;
							sleepOffset--;
						}
						slowdownCounter = 60;
						// Keeps the offset at 1 or more whenever the loop runs fast.
						sleepOffset = Math.max(1, sleepOffset); 
					}
					
				}
			}			
		}

	}

	private long newestTick() {
		return tickTimes[this.tickIndex];
	}

	private long oldestTick() {
		return tickTimes[(this.tickIndex + 1) % 60];
	}

	/**
	 * Number of intervals between the oldest and newest tick: tickIndex until the ring fills, then
	 * 59.
	 */
	private int sampleSize() {
		if (ringFilled) return 59; else return this.tickIndex;		
	}
	
	public final long getRate() {
		long ticks = newestTick() - oldestTick() + 1;
		int samples = sampleSize();
		// Adds one millisecond to the span, then divides the sample count by the span using
		// GameCanvas2's conversion helpers, with the span scaled by 1000.
		return GameCanvas2.toFixedWide(samples)/(GameCanvas2.toFixedLong(ticks)/1000);
	}
	
	public final long getFps() {
		long ticks = newestTick() - oldestTick();
		int samples = sampleSize();
		// Example: 59 intervals over 1180 ms give 1000000*59/1180 = 50000, which is 50 fps in
		// thousandths.
		return 1000000 * (long)samples / ticks;
	}
	
	protected final void paint(Graphics aGraphics) {
		// Platform repaints are ignored while the engine is drawing or once this frame has been
		// copied.
		if (painting || paintDone) return;
		paintDone = true;
		aGraphics.drawImage(this.offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	protected final void keyPressed(int keyCode) {

		// Game actions are checked first; only keys with no matching action reach the keypad
		// digits below.
		int gameCode = getGameAction(keyCode);
	    // Set on every press, whatever key it is.
	    GameCanvas2.setAnyKey(true);
		
		switch (gameCode) {

			case RIGHT:
				GameCanvas2.setRightKey(true);
				return;

			case UP:
				GameCanvas2.setUpKey(true);
				return;

			case LEFT:
				GameCanvas2.setLeftKey(true);
				return;

			case DOWN:
				GameCanvas2.setDownKey(true);
				return;

			case FIRE:
				GameCanvas2.setFireKey(true);
				return;
				
		}
		
		switch (keyCode) {

			case KEY_NUM6:
				GameCanvas2.setRightKey(true);
				return;

			case KEY_NUM2:
				GameCanvas2.setUpKey(true);
				return;

			case KEY_NUM4:
				GameCanvas2.setLeftKey(true);
				return;

			case KEY_NUM8:
				GameCanvas2.setDownKey(true);
				return;

			// Corner digits set two directions at once for diagonal movement.
			case KEY_NUM1:
				GameCanvas2.setUpKey(true);
				GameCanvas2.setLeftKey(true);
				break;

			case KEY_NUM7:
				GameCanvas2.setDownKey(true);
				GameCanvas2.setLeftKey(true);
				break;

			case KEY_NUM9:
				GameCanvas2.setDownKey(true);
				GameCanvas2.setRightKey(true);
				break;

			case KEY_NUM3:
				GameCanvas2.setUpKey(true);
				GameCanvas2.setRightKey(true);
				break;

			case KEY_NUM5:
				GameCanvas2.setFireKey(true);
				return;

		}

	}

	protected final void keyReleased(int keyCode) {

		int gameCode = getGameAction(keyCode);
	    // Cleared on any release, even while other keys are still held.
	    GameCanvas2.setAnyKey(false);
		
		// Mirrors keyPressed, so each key clears the flags its press set.
		switch (gameCode) {
		case RIGHT:
			GameCanvas2.setRightKey(false);
			return;
		case UP:
			GameCanvas2.setUpKey(false);
			return;
		case LEFT:
			GameCanvas2.setLeftKey(false);
			return;
		case DOWN:
			GameCanvas2.setDownKey(false);
			return;
		case FIRE:
			GameCanvas2.setFireKey(false);
			return;
		}
		
		switch (keyCode) {
		case KEY_NUM6:
			GameCanvas2.setRightKey(false);
			return;
		case KEY_NUM2:
			GameCanvas2.setUpKey(false);
			return;
		case KEY_NUM4:
			GameCanvas2.setLeftKey(false);
			return;
		case KEY_NUM8:
			GameCanvas2.setDownKey(false);
			return;

		case KEY_NUM1:
			GameCanvas2.setUpKey(false);
			GameCanvas2.setLeftKey(false);
			break;
		case KEY_NUM7:
			GameCanvas2.setDownKey(false);
			GameCanvas2.setLeftKey(false);
			break;
		case KEY_NUM9:
			GameCanvas2.setDownKey(false);
			GameCanvas2.setRightKey(false);
			break;
		case KEY_NUM3:
			GameCanvas2.setUpKey(false);
			GameCanvas2.setRightKey(false);
			break;

		case KEY_NUM5:
			GameCanvas2.setFireKey(false);
			return;
		}

	}
	
	// GameCanvas
	
	public final int getScreenWidth() {
		return this.getWidth();
	}
	
	public final int getGameHeight() {
		return this.getHeight();
	}
	
	public final void addMenuCommand(Command command) {
		this.addCommand(command);
	}
	
	public final void commandAction(Command c, Displayable d) {
		GameCanvas2.handleCommand(c);
	}
	
	public final void setDrawFont(Font font) {
		this.backBuffer.setFont(font);
	}
	
	public final GameCanvas2 getEngine() {
		return this.engine;
	}

	public final void openUrl(String url) throws Exception {
		// This variant makes no platform browser call, so every call fails.
		throw new Exception("midp1 does not support browsing");
	}

	/**
	 * Identifies this canvas to the engine as platform 1; MidletCanvas returns 2.
	 */
	public final int getPlatform() {
		return 1;
	}
	
}
