import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitButtonEndsTheMidlet() throws Exception {
        PuzzleGameTest.start();
        GameFlow.state = 6;
        PuzzleGameTest.tap(PuzzleGameTest.SMALL_X, PuzzleGameTest.BOTTOM_Y);
        assertEquals(0, GameFlow.state);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof PuzzleMIDlet);
    }
}
