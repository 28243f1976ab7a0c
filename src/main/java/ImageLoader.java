/*
 * Downloads one image over HTTP on its own thread and hands it to an Ad, branching on the response
 * content-type. JPEG goes through JpegDecoder, which fills this object's public pixels, width and
 * height. PNG is buffered whole and decoded by the platform. GIF is fully decoded by GifDecoder
 * and, when it has several frames, animated in this thread by swapping the Ad's image and
 * repainting the canvas. The Ad's loading flag is set at the start, and loaded is set only after
 * an image is in place. Any exception ends run quietly, and the finally block closes whatever is
 * still open.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ImageLoader extends Thread {
    
    private Ad target;
    private Canvas canvas;
    private String url;
    private String userAgent;
    /**
     * volatile because stopLoading runs on another thread while run reads this flag in the
     * animation loop.
     */
    private volatile boolean running = true;
    
    /**
     * Filled by JpegDecoder.decode, which is given this loader, and read right after to build the
     * RGB image.
     */
    public int[] pixels;
    public int width;
    public int height;
    
    public ImageLoader(Ad anAd, Canvas aCanvas, String aUrl, String aUserAgent) {
        target = anAd;
        canvas = aCanvas;
        url = aUrl;
        userAgent = aUserAgent;
    }
    
    public final void run() {
        
        target.loading = true;
        
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            
            connection = (HttpConnection) Connector.open(url);
            
            connection.setRequestProperty("User-Agent", userAgent);
            
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                
                inputStream = connection.openInputStream();
                
                // The header is compared exactly, so a value with parameters or any other type
                // matches no branch, and the Ad then never becomes loaded.
                if (connection.getHeaderField("content-type").equals("image/jpeg")) {
                    
                    JpegDecoder decoder = new JpegDecoder();
                    decoder.decode(inputStream, this);
                    // Passing processAlpha as true keeps the alpha byte of each decoded pixel.
                    target.setImage(Image.createRGBImage(this.pixels, this.width, this.height, true));
                    target.loaded = true;
                    
                    canvas.repaint();
                    
                } else if (connection.getHeaderField("content-type").equals("image/png")) {
                    
                    // a single read may return only part of the body, so read until the
                    // declared length (or the end of the stream, if none is given)
                    long contentLength = connection.getLength();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    long remaining = contentLength;
                    // Example: with a length of 2500 the reads ask for 1024, 1024, then 452 bytes.
                    // With no length (-1) the loop runs until read returns -1.
                    while (contentLength < 0 || remaining > 0) {
                        int want = buffer.length;
                        if (contentLength >= 0 && remaining < want) {
                            want = (int) remaining;
                        }
                        int count = inputStream.read(buffer, 0, want);
                        // If the stream ends early, the shorter body is still passed to
                        // createImage.
                        if (count < 0) break;
                        body.write(buffer, 0, count);
                        remaining -= count;
                    }
                    byte[] data = body.toByteArray();
                    target.setImage(Image.createImage(data, 0, data.length));
                    target.loaded = true;
                    
                    canvas.repaint();
                    
                } else if (connection.getHeaderField("content-type").equals("image/gif")) {
                    
                    GifDecoder gifDecoder = new GifDecoder();
                    gifDecoder.read(inputStream);
                    // every frame is read: the connection is not held through the animation
                    inputStream.close();
                    inputStream = null;
                    connection.close();
                    connection = null;
                    
                    // the first frame is set before loaded, so a paint never finds loaded without an image
                    target.setImage(gifDecoder.getFrame(0));
                    target.loaded = true;
                    int nFrames = gifDecoder.frameCount;
                    
                    if (nFrames == 1) {
                        
                        // Not an animated GIF
                        target.setImage(gifDecoder.getFrame(0));
                        canvas.repaint();
                        
                    } else {
                        
                        // Run animation
                        while (running) {
                            // running is checked only between full passes, so after stopLoading
                            // the current pass through every frame still completes.
                            for (int i=0; i < nFrames; i++) {
                                target.setImage(gifDecoder.getFrame(i));
                                canvas.repaint();
                                // serviceRepaints waits for the paint, so each frame is on screen
                                // before its delay starts.
                                canvas.serviceRepaints();
                                try {
                                    
                                    // The frame's delayMs becomes the sleep time, and the guard
                                    // keeps i inside the decoded frame list.
                                    gifDecoder.currentDelay = -1;
                                    if ((i >= 0) && (i < gifDecoder.frameCount)) {
                                        GifFrame frame = (GifFrame) gifDecoder.frames.elementAt(i);
                                        gifDecoder.currentDelay = frame.delayMs;
                                    }
                                    
                                    Thread.sleep(gifDecoder.currentDelay);
                                    
                                } catch (InterruptedException ie) { }
                            }
                        }
                        
                    }
                    
                } 
                
            }
            
        } catch (Exception ex) {
            
        } finally {
            
            // These are null when the GIF branch has already closed them, so they are not closed
            // twice.
            if (connection != null) {
                try { connection.close(); } catch (Exception ex) {}
            }
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception ex) {}
            }
            
        }
        
    }
    
    /**
     * Only the GIF animation loop checks this flag, so downloads and decodes run to completion.
     */
    public final void stopLoading() {
        running = false;
    }
    
}
