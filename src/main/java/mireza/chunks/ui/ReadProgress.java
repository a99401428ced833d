/*
 * Holds the latest progress as an immutable State swapped through a volatile field, so a reader on
 * another thread sees one whole update at a time. snapshot derives elapsed time and a
 * remaining-time estimate from the injected nanosecond clock.
 */
package mireza.chunks.ui;

import java.util.function.LongSupplier;

/** Thread-safe progress state with elapsed time and a remaining-time estimate. */
public final class ReadProgress {
    public record Snapshot(double fraction, String stage, String detail, int chunks,
                           long elapsedMillis, long remainingMillis) {}
    private record State(double fraction, String stage, String detail, int chunks) {}

    private final LongSupplier clock;
    private final long started;
    private volatile State state = new State(0, "准备读取", "正在列出区域文件", 0);

    public ReadProgress() { this(System::nanoTime); }
    /**
     * The clock is read once here to mark the start time; snapshot divides its readings by
     * 1,000,000 to get milliseconds.
     */
    public ReadProgress(LongSupplier clock) { this.clock = clock; started = clock.getAsLong(); }

    public void update(double fraction, String stage, String detail, int chunks) {
        State before = state;
        // The fraction is clamped to [0, 1] and never moves backwards.
        state = new State(Math.max(before.fraction, Math.min(1, Math.max(0, fraction))),
                stage, detail, chunks);
    }

    public Snapshot snapshot() {
        var s = state; long elapsed = Math.max(0, (clock.getAsLong() - started) / 1_000_000L);
        // The estimate is 0 when the fraction is 1. It is -1 before 600 ms or below 3%, and
        // otherwise elapsed × (1 − f) / f: 10 s at 25% gives 30,000 ms.
        long eta = s.fraction >= 1 ? 0 : elapsed < 600 || s.fraction < .03
                ? -1 : (long) Math.ceil(elapsed * (1 - s.fraction) / s.fraction);
        return new Snapshot(s.fraction, s.stage, s.detail, s.chunks, elapsed, eta);
    }

    /** Formats a duration in seconds, minutes or hours; negative values mean still estimating. */
    public static String duration(long millis) {
        if (millis < 0) return "估算中";
        // Rounds up to whole seconds, so 1 ms shows as 1 second and 61,000 ms as 1 minute 1
        // second.
        long seconds = (millis + 999) / 1000;
        if (seconds < 60) return seconds + "秒";
        if (seconds < 3600) return (seconds / 60) + "分" + (seconds % 60) + "秒";
        return (seconds / 3600) + "小时" + (seconds % 3600) / 60 + "分";
    }
}
