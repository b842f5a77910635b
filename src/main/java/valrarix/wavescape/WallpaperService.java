/*
 * Supplies a live wallpaper whose engine turns touch input into calls on an IsolatedRenderer that
 * the base service creates through createRenderer. A press becomes a touch position, and it is
 * also checked against the previous press to detect a double tap. Drags update the position, and
 * lifting a finger stops touch tracking.
 */
package valrarix.wavescape;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

import valrarix._engine20.BaseWallpaperService;

public final class WallpaperService extends BaseWallpaperService<IsolatedRenderer> {
	@Override
	protected IsolatedRenderer createRenderer() {
		return new IsolatedRenderer(this);
	}
	
    @Override
    public Engine onCreateEngine() {
    	return new WallpaperEngine();
    }
    
    private final class WallpaperEngine extends BaseWallpaperEngine {
    	/**
    	 * Two presses whose down times differ by less than this many milliseconds count as a
    	 * double tap.
    	 */
    	private static final long tapTimeThreshold = 300;
    	
    	/**
    	 * Starts at 0, so a first press normally cannot be a double tap, because its down time is
    	 * the device uptime.
    	 */
    	private long tapTimePrev;
    	
    	@Override
    	public void onCreate(SurfaceHolder surfaceHolder){
    		super.onCreate(surfaceHolder);
    		// Without this call the engine is not sent touch events, so onTouchEvent would never
    		// run.
    		setTouchEventsEnabled(true);
    	}
    	
    	@Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            if(event == null) return;
            switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
            	long tapTime = event.getDownTime();
            	// Presses at 1000 and 1250 ms give 250 < 300, so this is a double tap; the later
            	// press becomes the new reference, so another press at 1500 ms triggers again.
            	if((tapTime - tapTimePrev) < tapTimeThreshold) {
            		renderer.onDoubleTap();
            	}
            	tapTimePrev = tapTime;
            	// fall through: a press is also reported as a touch position
            case MotionEvent.ACTION_MOVE:
	            	renderer.onTouch(event.getX(), event.getY());                	
	                break;
            case MotionEvent.ACTION_UP:
            	// Any other action, such as a cancel, is ignored.
            	renderer.onTouchStop();
            }
        }
    }
}
