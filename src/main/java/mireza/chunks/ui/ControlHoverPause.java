/*
 * Reports a pause once the same control has been hovered for at least 100 ms of the caller's
 * nanosecond clock. The pause then latches until the pointer is over the map with no control
 * hovered, or until reset is called.
 */
package mireza.chunks.ui;

public final class ControlHoverPause {
	private static final long THRESHOLD_NS = 100_000_000L;
	private Object control;
	private long enteredAt;
	private boolean latched;

	public void clearHover() {
		control = null;
		enteredAt = 0L;
	}

	public void reset() {
		clearHover();
		latched = false;
	}

	public boolean paused(Object hovered, long now) {
		return paused(hovered, false, now);
	}

	public boolean paused(Object hovered, boolean insideMap, long now) {
		if (hovered == null && insideMap) {
			reset();
			return false;
		}
		if (latched) {
			return true;
		}
		if (hovered == null) {
			clearHover();
			return false;
		}
		// A new control restarts the timer and never pauses on its first frame.
		if (hovered != control) {
			control = hovered;
			enteredAt = now;
			return false;
		}
		if (now - enteredAt >= THRESHOLD_NS) {
			latched = true;
		}
		return latched;
	}
}
