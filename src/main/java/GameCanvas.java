import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Implemented by the screens Startup picks, by reflection except the MainCanvas fallback. Startup
 * casts them to Displayable, so each must also be one.
 */
public interface GameCanvas {
	
	public int getScreenWidth();
	
	public int getGameHeight();

	public int getPlatform();
	
	public void resetTiming();
	
	public void setFixedRate(boolean fixedRate);
	
	public long getRate();

	public long getFps();
	
	public void shutdown();
	
	public void addMenuCommand(Command c);
	
	public void removeCommand(Command c);
	
	public void setDrawFont(Font f);
	
	public GameCanvas2 getEngine();
	
	/**
	 * Startup passes itself here. Screens are built without arguments through reflection, so a
	 * screen gets Startup only at this call.
	 */
	public void start(Startup m);	
	
	public void setTiming(long targetPeriod, long targetRate);
	
	/**
	 * Failures reach the caller as exceptions; nothing here promises a fallback.
	 */
	public void openUrl(String url) throws Exception;
}
