/*
 * Drives a versus match through each mini-game that a cheat key opens, reading the match's live
 * fields by reflection and pressing keys in reply, then checks the flag each outcome leaves on the
 * player. versus starts a match on a chosen portrait, open waits for an idle fight and launches a
 * game, and played waits for the fight to resume and reports the player's flag. The shared static
 * match is replaced on each versus call, so every test calls versus before any open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each mini-game played to a win and to a loss, and the result it applies to the fight. */
public class MiniGamesTest extends MidletDriver {

    /**
     * Match object from the latest versus call; ints and the play loops read their fields from it.
     */
    static Object match;

    /**
     * tap goes through press with fixed extra arguments, while hold sends only keyPressed to the
     * canvas, so the key stays down until a keyReleased call is made.
     */
    static void tap(int code) throws Exception {
        press(code, 100, 100);
    }

    static void hold(int code) throws Exception {
        call(get("GameCanvas", "instance"), "keyPressed", code);
    }

    /** A versus match with the player on the given portrait. */
    static void versus(int portrait) throws Exception {
        startAtMainMenu();
        keys(-2, -5);
        // Each extra key moves the selection one portrait on, so portrait 2 sends it twice.
        for (int i = 0; i < portrait; i++) {
            keys(-4);
        }
        keys(-5);
        match = fight();
    }

    /** Opens a mini-game by its cheat key once both fighters stand idle in a running fight. */
    static void open(int command, int screen) throws Exception {
        // Neither racer's flag may be 13 or above, the range that holds the hit, special and
        // knockout results checked below. The refills after it give every run the same decayPoints
        // and energies.
        waitFor(() -> matchState() == 0 && integer(racer(0), "flag") < 13 && integer(racer(1), "flag") < 13, 20000);
        set(match, "decayPoints", 99L);
        set(racer(0), "energy", 100);
        set(racer(1), "energy", 100);
        cheat(command);
        // Waits for both the expected screen state and a screenType of 1 before the caller starts
        // pressing.
        waitFor(() -> matchState() == screen && ((Byte) get("GameCanvas2", "screenType")) == 1, 5000);
    }

    static int played() throws Exception {
        // Waits up to 15 s for state 0, then reads the result from the player's flag: 15 after a
        // won mash, 13 after a fall, 16 or 17 after a won game, 0 after a loss.
        waitFor(() -> matchState() == 0, 15000);
        return integer(racer(0), "flag");
    }

    interface Play {
        void run() throws Exception;
    }

    /** Plays a game to a win, up to three times, since a press may land late under load. */
    static int win(int command, int screen, int wanted, Play play) throws Exception {
        int result = 0;
        // Stops early once the wanted flag appears; otherwise returns the last try's result, so
        // the caller's assertEquals shows what the final try produced.
        for (int tries = 0; tries < 3 && result != wanted; tries++) {
            open(command, screen);
            play.run();
            result = played();
        }
        return result;
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(match, name);
    }

    @Test
    public void mashMeterBalancePlankAndTimingSquare() throws Exception {
        versus(0);
        open(49, 11);
        assertTrue(played() != 15); // lost
        assertEquals(0, integer(racer(0), "comboStage"));
        open(49, 11);
        // Taps as fast as polling allows until the game leaves state 11.
        while (matchState() == 11) {
            tap(54);
        }
        waitFor(() -> integer(racer(0), "flag") == 15, 3000); // won: the special fires

        boolean survived = false;
        for (int tries = 0; tries < 3 && !survived; tries++) { // a press may land late under load
            open(42, 12);
            long start = System.currentTimeMillis();
            int held = 0;
            while (matchState() == 12) { // keeps the plank level
                int angle = integer(match, "swayAngle");
                // Picks 52 when the angle plus a look-ahead on velocity and drag is positive, else
                // 53; for example angle -20, velocity 1, drag 0 gives -20 + 30 = 10, so 52.
                int key = angle + 30 * integer(match, "swayVelocity") + 800 * integer(match, "dragOffset") > 0 ? 52 : 53;
                // Only a change of key sends keyPressed, so the held key is not pressed again
                // every 10 ms.
                if (key != held) {
                    hold(held = key);
                }
                Thread.sleep(10);
            }
            // Releases the last held key so it does not carry into the next game.
            call(get("GameCanvas", "instance"), "keyReleased", held);
            survived = System.currentTimeMillis() - start > 4500; // to the end of the count
        }
        assertTrue(survived);
        open(42, 12);
        // Holding one side with no correction tips the plank over.
        hold(53);
        assertEquals(13, played()); // fell: the hit lands
        call(get("GameCanvas", "instance"), "keyReleased", 53);

        assertEquals(16, win(51, 14, 16, () -> {
            while (matchState() == 14 && !(Boolean) get(match, "transitioning")) {
                int x = integer(match, "targetX"), y = integer(match, "targetY");
                int x2 = x + integer(match, "targetVelocityX"), y2 = y + integer(match, "targetVelocityY");
                // Taps only when both offsets lie within 38 to 62 now and after one more step of
                // velocity, so a press that lands a tick late still counts.
                if (inSquare(x) && inSquare(y) && inSquare(x2) && inSquare(y2)) { // now and a tick on
                    tap(54);
                }
                Thread.sleep(5);
            }
        }));
        open(51, 14);
        // Waits until the target is far left of the square, then taps, a sure miss.
        waitFor(() -> integer(match, "targetX") < 30, 5000);
        tap(54);
        assertEquals(0, played());
    }

    static boolean inSquare(int offset) {
        return offset > 37 && offset < 63;
    }

    @Test
    public void coinLane() throws Exception {
        versus(0);
        assertEquals(17, win(52, 15, 17, () -> {
            while (matchState() == 15 && !(Boolean) get(match, "transitioning")) {
                int[] x = ints("laneX");
                boolean[] caught = (boolean[]) get(match, "laneActive");
                for (int i = 0; i < x.length; i++) {
                    // Lanes at 23 to 30 that are not yet caught; the break spends one tap per
                    // poll.
                    if (!caught[i] && x[i] > 22 && x[i] < 31) { // in the car now and a tick on
                        tap(54);
                        break;
                    }
                }
                Thread.sleep(5);
            }
        }));
        open(52, 15);
        // Without presses the coins pass, a loss.
        assertEquals(0, played());
    }

    @Test
    public void powerBars() throws Exception {
        versus(1);
        assertEquals(17, win(52, 15, 17, () -> {
            assertEquals(3, ((Byte) get(match, "currentSubtype")).intValue());
            stopBars(true);
        }));
        open(52, 15);
        stopBars(false);
        assertEquals(0, played());
    }

    /** Presses fire when all three bars will, or will not, stand above 60 one and two ticks on. */
    static void stopBars(boolean high) throws Exception {
        // Simulates two ticks on copies of the arrays: a bar at 100 reverses its speed, then moves
        // and is capped at 100. With height 95 and speed 10, the first tick gives 100 and the
        // second, at speed -10, gives 90; both exceed 62. A zero height or zero speed makes above
        // false.
        while (matchState() == 15 && !(Boolean) get(match, "transitioning")) {
            int[] h = ints("hitCounts").clone(), s = ints("hitSpeeds").clone();
            boolean above = true;
            for (int i = 0; i < 3; i++) {
                for (int tick = 0; tick < 2; tick++) {
                    above &= h[i] > 0 && s[i] != 0;
                    s[i] = h[i] >= 100 ? -s[i] : s[i];
                    h[i] = Math.min(100, h[i] + s[i]);
                    above &= h[i] > 62;
                }
            }
            if (above == high) {
                tap(54);
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void codeEntry() throws Exception {
        versus(2);
        open(52, 15);
        // Portrait 2 lands on subtype 1, where each character of codeText is tapped as its own key
        // code.
        assertEquals(1, ((Byte) get(match, "currentSubtype")).intValue());
        waitFor(() -> get(match, "codeText") != null, 2000);
        for (char digit : ((String) get(match, "codeText")).toCharArray()) {
            tap(digit);
        }
        assertEquals(17, played());
        open(52, 15);
        waitFor(() -> get(match, "codeText") != null, 2000);
        char first = ((String) get(match, "codeText")).charAt(0);
        tap(first);
        // Sends a wrong second digit: '1' after '9', otherwise the next digit, or the one after
        // that if the next would match the code's second character, so a code starting "34" gets
        // '5'.
        tap(first == '9' ? '1' : first + 1 == ((String) get(match, "codeText")).charAt(1) ? first + 2 : first + 1);
        assertEquals(0, played());
    }

    @Test
    public void digitPad() throws Exception {
        versus(3);
        open(52, 15);
        assertEquals(2, ((Byte) get(match, "currentSubtype")).intValue());
        while (matchState() == 15 && !(Boolean) get(match, "transitioning")) {
            int digit = ((Byte) get(match, "selectedDigit")).intValue();
            if (digit > 0) {
                // 48 plus the shown digit is that digit's character code; zero means nothing to
                // press yet.
                tap(48 + digit);
            }
            Thread.sleep(5);
        }
        assertEquals(17, played());
        open(52, 15);
        assertEquals(0, played());
        // Opening without presses is a loss, and the player still has energy after it.
        assertTrue(integer(racer(0), "energy") > 0);
    }
}
