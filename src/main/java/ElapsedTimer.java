/**
 * Measures wall-clock intervals: hasElapsed reports whether millis have passed since the last mark
 * and, if so, restarts the mark; passing 0 restarts it.
 */
public final class ElapsedTimer {

    private long startTime;

    public ElapsedTimer() {
        startTime = currentTime();
    }

    public final long currentTime() {
        return System.currentTimeMillis();
    }

    public final boolean hasElapsed(int millis) {
	    if (millis == 0) startTime = currentTime();
        if (currentTime() - startTime >= millis) {
            startTime = currentTime();
            return true;
        }
        return false;
    }
}
