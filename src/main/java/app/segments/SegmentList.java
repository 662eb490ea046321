package app.segments;

import h4.b_2;
import h4.h_2;

import java.util.List;

/**
 * Holds one fixed segment list; the time-based lookups ignore their arguments and return
 * constants.
 */
final class SegmentList implements h_2 {

    private final List<b_2> segments;

    public SegmentList(List<b_2> segments) {
        // The list is stored as given, not copied, so later changes by the caller show through c.
        this.segments = segments;
    }

    @Override
    public int a(long timeInMs) {
        return -1;
    }

    @Override
    public long b(int segment) {
        return 0;
    }

    @Override
    public List<b_2> c(long timeInMs) {
        // Returns the same list for every time.
        return segments;
    }

    @Override
    public int d() {
        return 1;
    }

}
