package valrarix._engine20;

/**
 * Plays the frames start..end (both included) at framesPerSecond. Between two frames the current
 * frame blends toward the next by the fraction of the frame that has passed; a looping player
 * blends from end back to start.
 */
public class AnimPlayer {
	
	private final int start;
	private final int frameCount;
	private final float framesPerSecond;
	private final boolean loop;
	
	/** Frames played since start, fraction included. */
	private float position;
	
	public AnimPlayer( int start, int end, float framesPerSecond, boolean loop ) {
		this.start = start;
		this.frameCount = end - start + 1;
		this.framesPerSecond = framesPerSecond;
		this.loop = loop;
	}
	
	public void update( float timeDelta ) {
		position += timeDelta * framesPerSecond;
		if ( loop ) {
			position %= frameCount;
		} else if ( position > frameCount - 1 ) {
			position = frameCount - 1;
		}
	}
	
	public int getCurrentFrame() {
		return start + (int) position;
	}
	
	public int getBlendFrame() {
		int next = (int) position + 1;
		if ( next >= frameCount ) {
			next = loop ? 0 : frameCount - 1;
		}
		return start + next;
	}
	
	public float getBlendFrameAmount() {
		return position - (int) position;
	}
}
