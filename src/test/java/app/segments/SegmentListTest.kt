/*
 * Checks that a SegmentList built from one cue list acts as a subtitle with one event at time 0
 * and the same cues at every time.
 */
package app.segments

import com.google.android.exoplayer2.text.Cue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SegmentListTest {

    @Test
    fun answersItsFixedCueListForAnyTime() {
        val cues = listOf(Cue.Builder().setText("Halló").build())
        val segments = SegmentList(cues)
        // assertSame checks that the given list itself comes back, at 0 and at 90,000,000
        // microseconds alike.
        assertSame(cues, segments.getCues(0))
        assertSame(cues, segments.getCues(90_000_000))
        assertEquals(1, segments.eventTimeCount)
        assertEquals(0, segments.getEventTime(0))
        // -1 means there is no event after time 5, because the only one is at 0.
        assertEquals(-1, segments.getNextEventTimeIndex(5))
    }
}
