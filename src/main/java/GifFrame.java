import javax.microedition.lcdui.Image;

/**
 * Holds frame data for GIF animation
 */
public final class GifFrame {
    
    // Image of frame
    public Image image;
    
    // Delay, in milliseconds
    public int delayMs;
    
    /**
     * Creates GIF frame instance
     */
    public GifFrame(Image anImage, int aDelay) {
        image = anImage;
        // Used as the Thread.sleep length after ImageLoader shows this frame.
        delayMs = aDelay;
    }
    
}
