/*
 * Tests ScatterGatherBuffers, which copies between a slice of a ByteBuffer array and one single
 * buffer. gather fills the single buffer from the slice, and scatter spreads one buffer over the
 * slice. The counters and reset methods track that movement and undo it.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ScatterGatherBuffersTest {

    @Test
    void gatherCopiesFromTheGivenBuffersAndResets() {
        ByteBuffer[] buffers = {ByteBuffer.wrap(new byte[] {9}), ByteBuffer.wrap(new byte[] {1, 2}),
            ByteBuffer.wrap(new byte[] {3, 4, 5})};
        ByteBuffer single = ByteBuffer.allocate(8);
        // Offset 1 and length 2 take only the second and third buffers, so the 9 is left out and 2
        // + 3 = 5 bytes remain.
        ScatterGatherBuffers sg = new ScatterGatherBuffers(buffers, 1, 2, single);
        assertEquals(5, sg.getTotalRemaining());
        sg.gather(4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(single.array(), 4));
        assertEquals(4, sg.getBytesGathered());
        assertEquals(4, sg.getBytesConsumed());
        // The resets restore positions and limits, so buffers[2], which gave up 3 and 4, has 3
        // remaining again and the consumed count returns to 0.
        sg.resetPositions();
        sg.resetLimits();
        assertEquals(0, sg.getBytesConsumed());
        assertEquals(3, buffers[2].remaining());
    }

    @Test
    void scatterCopiesOneBufferAcrossSeveral() {
        ByteBuffer[] buffers = {ByteBuffer.allocate(2), ByteBuffer.allocate(3)};
        ByteBuffer single = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
        ScatterGatherBuffers sg = new ScatterGatherBuffers(single, buffers, 0, 2);
        sg.scatter(single);
        // Scatter fills the targets in order: the first two bytes fill the first buffer, and the
        // last two go into the second, whose third byte stays 0.
        assertArrayEquals(new byte[] {1, 2}, buffers[0].array());
        assertArrayEquals(new byte[] {3, 4, 0}, buffers[1].array());
        assertEquals(4, sg.getBytesConsumed());
    }

    @Test
    void badArgumentsAreRefused() {
        ByteBuffer single = ByteBuffer.allocate(4);
        ByteBuffer[] buffers = {ByteBuffer.allocate(1), null};
        assertThrows(IllegalArgumentException.class, () -> new ScatterGatherBuffers(null, 0, 0, single));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new ScatterGatherBuffers(buffers, 0, 2, single));
        assertEquals("Buffer [1] is null", e.getMessage());
        // 1 + 2 runs past the two-element array, so this fails on the index and not on the null
        // check.
        assertThrows(IndexOutOfBoundsException.class, () -> new ScatterGatherBuffers(buffers, 1, 2, single));
        // A read-only single buffer is refused as a gather target, and a read-only array buffer as
        // a scatter target.
        assertThrows(ReadOnlyBufferException.class,
                () -> new ScatterGatherBuffers(buffers, 0, 1, single.asReadOnlyBuffer()));
        assertThrows(ReadOnlyBufferException.class,
                () -> new ScatterGatherBuffers(single, new ByteBuffer[] {single.asReadOnlyBuffer()}, 0, 1));
    }
}
