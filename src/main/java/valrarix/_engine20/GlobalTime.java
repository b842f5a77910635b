package valrarix._engine20;

/**
 * Frame timer: each updateTime() sets sTimeDelta to the seconds since the previous call (0 on the
 * first).
 */
public class GlobalTime {
	
	public float sTimeDelta;
	
	private long lastNS;
	
	public void updateTime() {
		long now = System.nanoTime();
		sTimeDelta = lastNS == 0 ? 0 : (now - lastNS) * 1e-9f;
		lastNS = now;
	}
}
