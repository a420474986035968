/*
 * isVolatile and isConsolided call each other, and so do consolide and consolided, so a subclass
 * must override at least one method of each pair. The inherited consolide throws
 * IllegalStateException when consolided returns a different instance.
 */
package galtavo.lang;

/** Mutable state that can be consolided. */
public abstract class Volatile {
	
	public boolean isVolatile() { return !isConsolided(); }
	public boolean isConsolided() { return !isVolatile(); }
	public void consolide() { checkMe(consolided()); }
	public Volatile consolided() { consolide(); return this; }

	protected void checkMe(Volatile other) {
		if (other != this) { raiseNotMe(other); }
	}
	protected void raiseNotMe(Volatile other) {
		throw new IllegalStateException("Consolided to other instance (original: "
				+ this + ", consolided: " + other + ")");
	}
}
