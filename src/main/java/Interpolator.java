/**
 * Eases an int from start to end on a timeline where startTime and duration are both points and
 * elapsed is the current position, so the span is duration minus startTime. setRange or setValue
 * sets it up, advance moves elapsed toward duration, and getValue reads the eased value.
 */
public final class Interpolator {
    private int start;
    int end;
    private int startTime;
    private int duration;
    private int elapsed;

    public final void setRange(final int delay, final int duration, final int start, final int end) {
        this.start = start;
        this.end = end;
        this.startTime = delay;
        this.duration = duration;
        this.elapsed = delay;
    }

    public final void setValue(final int value) {
        this.duration = (this.elapsed = 0);
        this.end = (this.start = value);
        this.startTime = 0;
    }

    public final int getValue() {
        final int span = this.duration - this.startTime;
        if (span == 0) {
            return this.end;
        }
        final int progress = this.elapsed - this.startTime;
        final int delta = this.end - this.start;
        final int scaled = delta * progress / span;
        final int half = span >> 1;
        // Ease in during the first half of the span
        if (progress < half) {
            // Quadratic ease: with start 0, end 100, span 100 and progress 25, scaled is 25 and
            // the result is 25*25/50, giving 12; at progress 50 both branches give 50.
            return this.start + (half == 0 ? 0 : (scaled * progress / half));
        }
        return this.start + scaled;
    }

    /**
     * Returns false without moving once elapsed has reached duration; otherwise it adds step and
     * clamps at duration, so 90 plus 20 with duration 100 gives 100.
     */
    public final boolean advance(final int step) {
        final boolean reversed = this.startTime > this.duration;
        if (reversed) {
            if (this.elapsed <= this.duration) {
                return false;
            }
        }
        else if (this.elapsed >= this.duration) {
            return false;
        }
        this.elapsed += step;
        if (reversed) {
            if (this.elapsed < this.duration) {
                this.elapsed = this.duration;
            }
        }
        else if (this.elapsed > this.duration) {
            this.elapsed = this.duration;
        }
        return true;
    }

    public final boolean isFinished() {
        return this.elapsed == this.duration;
    }
}
