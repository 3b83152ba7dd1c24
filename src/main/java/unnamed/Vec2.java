/*
 * Mutable x, y pair with copying, a length computed by Math.hypot, and a difference that returns a
 * new vector and leaves both arguments unchanged.
 */
package unnamed;

/** A 2-D float vector, as PointerTracker keeps pointer points. */
public class Vec2 {
	public float x, y;

	public Vec2() {
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vec2(Vec2 other) {
		set(other);
	}

	public void set(Vec2 other) {
		x = other.x;
		y = other.y;
	}

	public float length() {
		return (float) Math.hypot(x, y);
	}

	/** a - b. */
	public static Vec2 difference(Vec2 a, Vec2 b) {
		return new Vec2(a.x - b.x, a.y - b.y);
	}
}
