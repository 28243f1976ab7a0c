/*
 * Runs the game loop on its own thread as a full-screen canvas. Each frame it asks the engine to
 * update and paint into an off-screen image, draws a strip of soft-key labels below the game area,
 * then repaints and blocks until paint() has copied the image. Pacing sleeps for a target period
 * minus the frame's work time and a learned average oversleep. A 60-slot ring of frame start times
 * gives the measured rate, which slowly nudges that average. Key events become the engine's static
 * direction and fire flags, and start() must run first because it creates the buffers and the
 * engine.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas3 extends FullCanvas implements GameCanvas, Runnable, CommandListener {
   private long startTime;
   private long frameCount;
   /**
    * Screen-sized off-screen image that the engine draws each frame; paint() only copies it.
    */
   private Graphics bufferGraphics;
   private Image buffer;
   /**
    * Strip holding the left and back command labels; it is rebuilt only when menuDrawn is false.
    */
   private Graphics menuGraphics;
   private Image menuBuffer;
   private int menuWidth = 0;
   /**
    * Replaced in start() by the small font height plus 2; getGameHeight subtracts it.
    */
   private int menuHeight = 32;
   private int tick = 0;
   private GameCanvas2 engine;
   private Startup startup;
   private String url = null;
   private boolean hidden = false;
   /**
    * Oversleep model: the last capped sample, the running sum, the mean subtracted from each
    * sleep, and the number of samples.
    */
   private long sleepCorrection = 0L;
   private long totalDelay = 0L;
   private long avgDelay = 0L;
   private long sampleCount = 0L;
   private boolean throttle = true;
   /**
    * Milliseconds per frame, and a rate on the same scale as getFps (frames per second times
    * 1000).
    */
   private long targetPeriod = 0L;
   private long targetRate = 0L;
   /**
    * Frames left in a run above or below the target rate before avgDelay changes by one.
    */
   private int upCounter = 60;
   private int downCounter = 60;
   private int maxDelay = 10;
   private boolean warmedUp = false;
   private int frameIndex = 0;
   /**
    * Frame start times indexed by frameIndex; the slot after the current one holds the oldest
    * time.
    */
   private long[] frameTimes = new long[60];
   private boolean ringFull = false;
   /**
    * painting is true while the engine draws, and painted is true once paint() has copied the
    * finished frame, so the image is copied at most once per frame.
    */
   private boolean painting;
   private boolean painted = false;
   private boolean menuDrawn = false;

   protected void hideNotify() {
      // hidden makes this pause only once per hide; the loop clears it after the next drawn frame.
      if(this.engine != null && this.engine.running && !this.hidden) {
         this.hidden = true;
         this.engine.enterPauseScreen(false);
      }

   }

   protected void showNotify() {
      if(this.engine != null && this.engine.running) {
         // Lets the loop update and draw again.
         GameCanvas2.suspended = false;
      }

   }

   public final void start(Startup startup) {
      this.startup = startup;

      try {
         try {
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
            this.bufferGraphics = this.buffer.getGraphics();
            Font font = Font.getDefaultFont();

            // Falls back to the default font if the small system font is not available.
            try {
               font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            } catch (Exception e) {
               font = Font.getDefaultFont();
            }

            this.menuWidth = this.getWidth();
            this.menuHeight = font.getHeight() + 2;
            this.menuBuffer = Image.createImage(this.menuWidth, this.menuHeight);
            this.menuGraphics = this.menuBuffer.getGraphics();
            this.menuGraphics.setFont(font);
         } catch (Exception e) {
            // Errors are printed and start goes on, so the engine is created even if the buffers
            // are not.
            e.printStackTrace();
         }

         this.startTime = 0L;
         this.frameCount = 0L;
         this.engine = new GameCanvas2(this);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.sleepCorrection = 0L;
      this.totalDelay = 0L;
      this.avgDelay = 0L;
      this.sampleCount = 0L;
      this.startTime = System.currentTimeMillis();
      this.frameCount = 0L;
      // run() resets again when the thread begins.
      this.resetTiming();
      (new Thread(this)).start();
   }

   public final void shutdown() {
      this.startup.exit();
   }

   public final void resetTiming() {
      this.startTime = System.currentTimeMillis();
      this.frameCount = 0L;
      this.sleepCorrection = 0L;
      this.totalDelay = 0L;
      this.avgDelay = 0L;
      this.sampleCount = 0L;

      // Filling every slot with the start time means unwritten slots read as the start, so before
      // the ring wraps the oldest time is the start.
      for(int i = 0; i < this.frameTimes.length; ++i) {
         this.frameTimes[i] = this.startTime;
      }

      this.frameIndex = 0;
      this.ringFull = false;
      this.warmedUp = false;
   }

   public final void setFixedRate(boolean throttle) {
      this.throttle = throttle;
   }

   public final void setTiming(long targetPeriod, long targetRate) {
      this.targetPeriod = targetPeriod;
      this.targetRate = targetRate;
   }

   public void run() {
      // Clears any time that passed between start() and the thread actually running.
      this.resetTiming();

      while(true) {
         long frameStart = System.currentTimeMillis();
         // The index advances before writing, so the first frame goes into slot 1 and ringFull is
         // set when slot 59 is written.
         ++this.frameIndex;
         this.frameIndex %= 60;
         this.frameTimes[this.frameIndex] = frameStart;
         if(this.frameIndex == 59) {
            this.ringFull = true;
         }

         try {
            // Frames are only drawn when the game is not suspended, or when the player paused it,
            // so the pause screen still draws.
            if(!GameCanvas2.suspended || this.engine.pausedByPlayer) {
               ++this.tick;
               this.painting = true;
               this.painted = false;
               this.engine.update(this.tick);
               // The label strip is drawn once and then reused until addMenuCommand clears
               // menuDrawn.
               if(!this.menuDrawn) {
                  this.menuGraphics.setColor(0xffffff);
                  this.menuGraphics.fillRect(0, 0, this.menuWidth, this.menuHeight);
                  this.menuGraphics.setColor(0);
                  if(this.engine.leftCommand != null) {
                     this.menuGraphics.drawString(this.engine.leftCommand.getLabel(), 0, 1, Graphics.TOP | Graphics.LEFT);
                  }

                  if(this.engine.backCommand != null) {
                     this.menuGraphics.drawString(this.engine.backCommand.getLabel(), this.getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
                  }

                  this.menuDrawn = true;
               }

               this.engine.paint(this.bufferGraphics);
               // Undoes any translation and clip the engine left, so the strip lands at absolute y
               // = getGameHeight().
               int translateX = this.bufferGraphics.getTranslateX();
               int translateY = this.bufferGraphics.getTranslateY();
               this.bufferGraphics.translate(translateX * -1, translateY * -1);
               this.bufferGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
               this.bufferGraphics.drawImage(this.menuBuffer, 0, this.getGameHeight(), Graphics.TOP | Graphics.LEFT);
               this.painting = false;
               // serviceRepaints blocks until paint() has run, so the next frame does not
               // overwrite the buffer while it is being shown.
               this.repaint();
               this.serviceRepaints();
               this.hidden = false;
            }
         } catch (Exception e) {
         }

         long now = System.currentTimeMillis();
         long workTime = now - frameStart;
         ++this.frameCount;
         long sleepTime;
         if(this.throttle) {
            // Example: a period of 50, 30 ms of work and avgDelay 3 give a sleep of 17; a zero or
            // negative result becomes 1 so the thread still yields.
            sleepTime = this.targetPeriod - workTime - this.avgDelay;
            if(sleepTime <= 0L) {
               sleepTime = 1L;
            }
         } else {
            sleepTime = 1L;
         }

         try {
            Thread.sleep(sleepTime);
         } catch (Exception e) {
            System.out.println("exception sleeping:" + e);
         }

         long afterSleep = System.currentTimeMillis();
         long sleptTime = afterSleep - now;
         if(sleepTime > 0L) {
            // Over the first 61 sleeps, avgDelay becomes the mean oversleep with each sample
            // capped at maxDelay (10). Example: asking for 17 and sleeping 20 adds 3.
            if(!this.warmedUp) {
               // average the oversleep over the first frames
               if(this.sampleCount > 60L) {
                  this.warmedUp = true;
               } else {
                  ++this.sampleCount;
                  this.sleepCorrection = sleptTime - sleepTime;
                  this.sleepCorrection = Math.min(this.sleepCorrection, this.maxDelay);
                  this.totalDelay += this.sleepCorrection;
                  this.avgDelay = this.totalDelay / this.sampleCount;
               }
            } else {
               // After warm-up, 60 frames in a row more than 1 fps below target raise avgDelay by
               // 1, which shortens sleeps. 60 frames more than 1 fps above target lower it, with a
               // floor of 1.
               long fps = this.getFps();
               if(this.throttle && this.avgDelay > 1L) {
                  if(this.targetRate - fps > 1000L) {
                     --this.upCounter;
                     if(this.upCounter <= 0) {
                        this.upCounter = 60;
                        ++this.avgDelay;
                     }

                     this.downCounter = 60;
                     // Skips the above-target check for this frame.
                     continue;
                  }
               }

               if(this.throttle && fps - this.targetRate > 1000L) {
                  --this.downCounter;
                  if(this.downCounter <= 0) {
                     this.downCounter = 60;
                     --this.avgDelay;
                  }

                  this.upCounter = 60;
                  this.avgDelay = Math.max(1L, this.avgDelay);
               }
            }
         }
      }
   }

   private long currentFrameTime() {
      return this.frameTimes[this.frameIndex];
   }

   private long oldestFrameTime() {
      // Once the ring has wrapped, this is the time from 59 frames ago; before that it is the
      // start time.
      return this.frameTimes[(this.frameIndex + 1) % 60];
   }

   private int ringSpan() {
      // The number of frames between the oldest and current times.
      return this.ringFull?59:this.frameIndex;
   }

   public final long getRate() {
      // The same frames-over-time ratio as getFps, built through GameCanvas2's fixed-point
      // conversions.
      long elapsed = this.currentFrameTime() - this.oldestFrameTime();
      long span = this.ringSpan();
      return GameCanvas2.toFixedWide(span) / (GameCanvas2.toFixedLong(elapsed + 1L) / 1000L);
   }

   public final long getFps() {
      long elapsed = this.currentFrameTime() - this.oldestFrameTime();
      // Frames per second times 1000. Example: 59 frames in 1966 ms gives 59000000 / 1966 = 30010,
      // about 30.01 fps.
      return 1000000L * this.ringSpan() / elapsed;
   }

   protected void paint(Graphics graphics) {
      // Skipped while the engine is drawing, and after the first copy of a frame.
      if(!this.painting && !this.painted) {
         this.painted = true;
         graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   protected void keyPressed(int keyCode) {
      // Game actions are handled first; other keys fall through to the raw key code, where numbers
      // 1, 3, 7 and 9 set two directions for diagonals.
      int action = this.getGameAction(keyCode);
      GameCanvas2.setAnyKey(true);
      switch(action) {
      case UP:
         GameCanvas2.setUpKey(true);
         return;
      case LEFT:
         GameCanvas2.setLeftKey(true);
         return;
      default:
         switch(keyCode) {
         case -7:
         case KEY_POUND:
            // Codes -7 and -6 act like pound and star, passing the engine's back or left command
            // straight to commandAction.
            this.commandAction(this.engine.backCommand, null);
            break;
         case -6:
         case KEY_STAR:
            this.commandAction(this.engine.leftCommand, null);
            return;
         case KEY_NUM1:
            GameCanvas2.setUpKey(true);
            GameCanvas2.setLeftKey(true);
            return;
         case KEY_NUM2:
            GameCanvas2.setUpKey(true);
            return;
         case KEY_NUM3:
            GameCanvas2.setUpKey(true);
            GameCanvas2.setRightKey(true);
            return;
         case KEY_NUM4:
            GameCanvas2.setLeftKey(true);
            return;
         case KEY_NUM5:
            GameCanvas2.setFireKey(true);
            return;
         case KEY_NUM6:
            GameCanvas2.setRightKey(true);
            return;
         case KEY_NUM7:
            GameCanvas2.setDownKey(true);
            GameCanvas2.setLeftKey(true);
            return;
         case KEY_NUM8:
            GameCanvas2.setDownKey(true);
            return;
         case KEY_NUM9:
            GameCanvas2.setDownKey(true);
            GameCanvas2.setRightKey(true);
         default:
            return;
         }
         return;
      case RIGHT:
         GameCanvas2.setRightKey(true);
         return;
      case DOWN:
         GameCanvas2.setDownKey(true);
         return;
      case FIRE:
         GameCanvas2.setFireKey(true);
      }

   }

   protected void keyReleased(int keyCode) {
      int action = this.getGameAction(keyCode);
      // Any release clears the any-key flag, even if another key is still held; soft keys have no
      // release handling.
      GameCanvas2.setAnyKey(false);
      switch(action) {
      case UP:
         GameCanvas2.setUpKey(false);
         return;
      case LEFT:
         GameCanvas2.setLeftKey(false);
         return;
      default:
         switch(keyCode) {
         case KEY_NUM1:
            GameCanvas2.setUpKey(false);
            GameCanvas2.setLeftKey(false);
            return;
         case KEY_NUM2:
            GameCanvas2.setUpKey(false);
            return;
         case KEY_NUM3:
            GameCanvas2.setUpKey(false);
            GameCanvas2.setRightKey(false);
            return;
         case KEY_NUM4:
            GameCanvas2.setLeftKey(false);
            return;
         case KEY_NUM5:
            GameCanvas2.setFireKey(false);
            return;
         case KEY_NUM6:
            GameCanvas2.setRightKey(false);
            return;
         case KEY_NUM7:
            GameCanvas2.setDownKey(false);
            GameCanvas2.setLeftKey(false);
            return;
         case KEY_NUM8:
            GameCanvas2.setDownKey(false);
            return;
         case KEY_NUM9:
            GameCanvas2.setDownKey(false);
            GameCanvas2.setRightKey(false);
         default:
         }
         return;
      case RIGHT:
         GameCanvas2.setRightKey(false);
         return;
      case DOWN:
         GameCanvas2.setDownKey(false);
         return;
      case FIRE:
         GameCanvas2.setFireKey(false);
      }

   }

   public final int getScreenWidth() {
      return this.getWidth();
   }

   public final int getGameHeight() {
      // The label strip takes the space below this height.
      return this.getHeight() - this.menuHeight;
   }

   public final void addMenuCommand(Command command) {
      // The command itself is ignored; labels are always rebuilt from the engine's left and back
      // commands on the next frame.
      this.menuDrawn = false;
   }

   public void commandAction(Command command, Displayable displayable) {
      // Also called directly from keyPressed, with a null displayable.
      GameCanvas2.handleCommand(command);
   }

   public final void setDrawFont(Font font) {
      // Needs the buffer created in start().
      this.bufferGraphics.setFont(font);
   }

   public final GameCanvas2 getEngine() {
      return this.engine;
   }

   public final void openUrl(String address) {
      try {
         // Always throws; rethrow passes the checked exception on without declaring it.
         throw new Exception("midp1 does not support browsing");
      } catch (Throwable e) {
         throw GameCanvas3.<RuntimeException>rethrow(e);
      }
   }

   public final int getPlatform() {
      return 1;
   }

   // throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
