package ar.com.gardevia.oldmoviecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * View we use for the filtered preview. Frames are drawn on a
 * render thread, scaled to fill the surface.
 */
class FilteredView extends SurfaceView implements SurfaceHolder.Callback {

	private RenderThread renderer;
	
	public FilteredView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final SurfaceHolder holder = getHolder();
		try {
			// If the surface rejects this format, the error is only logged and the default format
			// stays.
			holder.setFormat(PixelFormat.RGBA_8888); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		//We receive callbacks
		holder.addCallback(this);
		// The thread is created here but started only in surfaceCreated, since a Thread can be
		// started only once.
		renderer = new RenderThread(holder);
	}

	/**
	 * Set the next bitmap to blit over the background
	 */
	public void setFilteredImage(final Bitmap clip){
		// Only the latest bitmap is kept. If several arrive between draws, the earlier ones are
		// never drawn.
		renderer.setBitmap(clip);
	}
	
	/**
	 * Surface changed, we need to clear out our previous frame info
	 * so the render thread knows to re-calc things
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The next frame drawn rebuilds destRect from the new canvas size.
		renderer.clearRect();
	}

	/**
	 * Surface created, (re)create our thread
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		//Recreate our thread if we're dead
		if(renderer.getState() == Thread.State.TERMINATED ){
			// A terminated Thread cannot be started again, so a new one is built on the same
			// holder.
			renderer = new RenderThread(holder);
			renderer.setRunning(true);
			renderer.start();
		}else{
			renderer.setRunning(true);
			renderer.start();
		}
		
	}

	/**
	 * Stops our thread from running, blocks until it has
	 * completed or died
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//Ask our thread to stop
		renderer.setRunning(false);
		 
        // Retries after an interrupt, so this returns only after run() has left its loop and no
        // longer touches the surface.
        boolean retry = true;
        while(retry) {
            try {
                renderer.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
	}

	/**
	 * Thread that draws the filtered frames scaled to the surface
	 */
	class RenderThread extends Thread {

		private SurfaceHolder holder;
        private volatile boolean running = false;
        
        //The image to draw
        private Bitmap bitmap = null;
        
        //Our frame rectangle
        private RectF destRect = null;
        private boolean frameReady = false;
        /**
         * Guards bitmap and frameReady against the preview thread. clearRect also takes it to
         * reset destRect.
         */
        private Object lock = new Object();
        
        //Timing
        private long startTime = 0;
        private long lastFrameTime = 0;
		private Paint paint = null;
        
        public RenderThread(SurfaceHolder holder){
        	this.holder = holder;
        	paint = new Paint();
        	
        	//Configure the paint to not do anything
        	paint.setColor(Color.WHITE);
        	paint.setTextSize(30);
        	paint.setDither(false);
        	paint.setAntiAlias(false);
        	// With filtering off, scaling to the surface is nearest-neighbour.
        	paint.setFilterBitmap(false);
        	paint.setAlpha(255);
        }
        
        /**
         * Clears our image width and height, frame is not ready
         * and needs to be recalculated
         */
        public void clearRect(){
        	synchronized (lock) {
        		destRect = null;	
			}
        }
        
        /**
         * Set the bitmap to blit
         */
        public void setBitmap(final Bitmap bitmap){
        	synchronized (lock) {
        		this.bitmap = bitmap;
        		frameReady = true;	
			}
        }
        
        /**
         * Enable/disable running, set to false to kill the thread
         */
        public void setRunning(boolean run) {
            running = run;
        }
		
		/**
		 * Thread running, wait for a frame and blit it when we get
		 * one...
		 **/
		public void run(){
			// Each pass waits 10 ms, so the surface is polled about 100 times a second at most.
			while(running){
				//Canvas to use
				Canvas c = null;
				try{
					//Sleep briefly between frame checks
					Thread.sleep(10);
					//Check if we have a frame ready
					if(frameReady && bitmap != null){
						//Lock and draw a frame
						c = holder.lockCanvas(null);
						synchronized(holder){
							//If the frame is not set yet, set it now
							if(destRect == null){
								// Built only while null, and clearRect resets it when the surface
								// size changes. If lockCanvas returns null, the exception thrown
								// here is caught and the frame is skipped.
								destRect = new RectF(0,0,c.getClipBounds().width(),c.getClipBounds().height());
							}
							
							//Guard the bitmap against concurrent updates
							synchronized (lock) {
								//Draw the bitmap scaled to the surface
								c.drawBitmap(bitmap, null, destRect, paint);
								
								//Mark the frame done
								frameReady = false;
							}
						}
					}
				}catch(Exception e){
					//Skip this frame and try again
				}finally {
	                //Unlock our canvas
					if(c != null) {
						// Runs even when drawing threw, so a locked canvas is always posted.
						holder.unlockCanvasAndPost(c);
					}
	            } 
			}
		}
		
	}
	
}
