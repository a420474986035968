/*
 * Counts stress-loop iterations and reports, through ended(), when a time budget in milliseconds
 * has run out. The clock is read only at checkpoint counts: first after min calls, then at a count
 * extrapolated from the rate seen so far.
 */
package galtavo.test;

//------------------------------------------------------------------------------

public class StressCountdown {
	
	public static final int DEFAULT_MIN = 100;
	public static final int DEFAULT_MILLIS = 100;
	
	/**
	 * Stored as a double so that duration / elapsed divides without truncation.
	 */
	protected final double duration;
	protected final long t0;
	protected long n;
	protected long checkpoint;
	
	public StressCountdown(int min, long duration) {
		this.duration = duration;
		this.t0 = System.currentTimeMillis();
		this.n = 0;
		this.checkpoint = min;
	}
	
	public static StressCountdown defaulting() {
		return defaulting(DEFAULT_MILLIS);
	}
	public static StressCountdown defaulting(long defaultMillis) {
		return defaulting(DEFAULT_MIN, defaultMillis);
	}
	public static StressCountdown defaulting(int min, long defaultMillis) {
		return new StressCountdown(min, TestTrait.stressMillis(defaultMillis));
	}
	
	public boolean ended() {
		++ this.n;
		if (this.n < this.checkpoint) return false;
		long elapsed = System.currentTimeMillis() - t0;
		if (this.duration <= elapsed) return true;
		// Example: duration 100 with n = 100 after 20 ms gives ceil(100 / 20 * 100) + 1 = 501. A
		// zero elapsed time gives no rate, so the checkpoint doubles.
		this.checkpoint = (elapsed == 0) ? (2 * this.checkpoint) : (long)Math.ceil(this.duration / elapsed * this.n) + 1;
		return false;
	}
	
	public long times() {
		return this.n;
	}
	
	@Override
	public String toString() {
		return "StressCountdown[duration: " + this.duration + ", loops: " + this.n + " to " + this.checkpoint +
		       ", started: " + this.t0 + " (" + (System.currentTimeMillis() - t0) + ")]";
	}
	
}

//------------------------------------------------------------------------------
