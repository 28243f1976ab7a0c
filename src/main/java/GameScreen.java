import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Implemented by the screens Startup picks by reflection. Startup casts them to Displayable, so
 * each must also be one.
 */
public interface GameScreen {
	
	public int getWidth();
	
	public int getHeight();

	public int getX();
	
	public void repaint();
	
	public void setVisible(boolean b);
	
	public long getStartTime();

	public long getEndTime();
	
	public void refresh();
	
	public void addCommand(Command c);
	
	public void removeCommand(Command c);
	
	public void setFont(Font f);
	
	public GameCanvas2 getAdManager();
	
	public void attach(Startup m);	
	
	public void setInterval(long interval, long timerIndex);
	
	public void setTitle(String title);
}
