package mireza.chunks.ui;

/**
 * Continuous, bounded edge speed. Movement requires an actual hover history; merely leaving the
 * map is not entry and cannot translate a previously passive view.
 */
public final class MapEdgeNavigator {
	private boolean entered;

	public void reset() {
		entered = false;
	}

	public boolean entered() {
		return entered;
	}

	/** Returns zero for the ordinary middle area and up to one full vector at a map corner. */
	public double[] direction(double x, double y, int left, int top, int width, int height) {
		// The bounds are half-open: the right and bottom edges count as outside.
		boolean inside = x >= left && x < left + width && y >= top && y < top + height;
		if (inside) {
			entered = true;
		} else if (!entered) {
			return new double[] {0, 0};
		}
		double vx = speed(x - left, width);
		double vz = speed(y - top, height);
		double length = Math.hypot(vx, vz);
		// Normalising keeps corners no faster than a single edge.
		if (length > 1) {
			vx /= length;
			vz /= length;
		}
		return new double[] {vx, vz};
	}

	private static double speed(double coordinate, int size) {
		// Keep the full-speed pocket tight even in a large map.
		double band = Math.min(28, size / 4.0);
		if (band <= 0) {
			return 0;
		}
		double amount = coordinate < band ? -(band - coordinate) / band
				: coordinate > size - band ? (coordinate - (size - band)) / band : 0;
		amount = Math.max(-1, Math.min(1, amount));
		// A quadratic cursor curve makes the transition gradual without changing the cap.
		return Math.copySign(amount * amount, amount);
	}
}
