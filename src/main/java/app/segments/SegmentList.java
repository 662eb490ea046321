package app.segments;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.List;

/**
 * Holds one fixed segment list; the time-based lookups ignore their arguments and return
 * constants.
 */
final class SegmentList implements Subtitle {

    private final List<Cue> segments;

    public SegmentList(List<Cue> segments) {
        // The list is stored as given, not copied, so later changes by the caller show through getCues.
        this.segments = segments;
    }

    @Override
    public int getNextEventTimeIndex(long timeInMs) {
        return -1;
    }

    @Override
    public long getEventTime(int segment) {
        return 0;
    }

    @Override
    public List<Cue> getCues(long timeInMs) {
        // Returns the same list for every time.
        return segments;
    }

    @Override
    public int getEventTimeCount() {
        return 1;
    }

}
