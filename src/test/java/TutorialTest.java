/*
 * Plays the tutorial from the main menu by reading, at each step, the key its sequence asks for
 * and pressing it on the canvas, until state reaches 48 or 90 seconds pass.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest extends MidletDriver {

    /**
     * Maps a sequence key code to the one sent: 7 becomes -7, 48 to 57 pass through, and any other
     * index gives 0.
     */
    static final int[] DEVICE = new int[58];
    static {
        DEVICE[7] = -7;
        for (int c = 48; c < 58; c++) {
            DEVICE[c] = c;
        }
    }

    @Test
    public void allSeventeenStepsEndOnTheClosingScreen() throws Exception {
        startAtMainMenu();
        keys(-2, -2, -2, -5, -2, -2, -2, -2, -5); // options, tutorial
        waitFor(() -> get("GameCanvas", "current") == get("GameCanvas2", "instance"), 10000);
        long end = System.currentTimeMillis() + 90000;
        while (state() != 48 && System.currentTimeMillis() < end) {
            int step = ((Byte) get("GameCanvas2", "sequenceStep")).intValue();
            int[][] sequence = (int[][]) get(get("GameCanvas2", "instance"), "sequence");
            int code = DEVICE[sequence[step][1]];
            Object canvas = get("GameCanvas", "instance");
            call(canvas, "keyPressed", code);
            // Steps 12 and 13 hold the key 1.5 s, others 0.2 s; the 600 ms wait after release
            // gives the step time to advance before sequenceStep is read again.
            Thread.sleep(step == 12 || step == 13 ? 1500 : 200);
            call(canvas, "keyReleased", code);
            Thread.sleep(600);
        }
        assertEquals(48, state());
    }
}
