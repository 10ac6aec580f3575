/*
 * Countdown timer on wall-clock milliseconds that can be paused, resumed and saved. While it runs,
 * elapsed time is derived from stamp; while it is paused, elapsed time is frozen in elapsed, and
 * resume rebases stamp on it so paused time is not counted. restore leaves the watch paused, so
 * resume must follow before it runs again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Stopwatch {

    private long elapsed = 0;

    private long stamp = 0;

    private long duration = 0;

    private long deadline = 0;

    public boolean paused = true;

    public void start(long duration) {
        this.duration = duration;

        this.stamp = currentTime();
        this.deadline = this.stamp + duration;
        this.paused = false;
    }

    public void pause() {
        if (this.paused) {
            return;
        }

        this.elapsed = currentTime() - this.stamp;
        this.paused = true;
    }

    public void resume() {
        if (!this.paused) {
            return;
        }

        // For example, with duration 1000 paused at 300 ms, resuming at time T sets stamp to T
        // minus 300 and deadline to T plus 700.
        this.stamp = currentTime() - this.elapsed;
        this.deadline = this.stamp + this.duration;
        this.paused = false;
    }

    public long getElapsed() {
        return this.paused ? this.elapsed : currentTime() - this.stamp;
    }

    public boolean isExpired() {
        // When paused, the stored elapsed time is compared with duration inclusively; when
        // running, the clock must be strictly past deadline.
        if (this.paused) return this.elapsed >= this.duration;
        return currentTime() > this.deadline;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    public void save(DataOutputStream stream) throws IOException {
        stream.writeLong(this.duration);
        // Elapsed time is written instead of the stamp, so a restored watch continues from the
        // same progress.
        stream.writeLong(getElapsed());
    }

    public void restore(DataInputStream stream) throws IOException {
        this.duration = stream.readLong();
        this.elapsed = stream.readLong();

        this.paused = true;
    }

}
