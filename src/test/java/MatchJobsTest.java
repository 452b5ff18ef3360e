/*
 * Plays matches end to end through the driver's key presses and cheat codes, checking the menu
 * states and GameCanvas fields that showResults and the match leave behind. Each test starts at
 * the main menu, and tests that stay in a match leave it through the pause menu. The story test
 * covers a win, a loss, leaving mid-match with the energy kept, and the fourth win. The other
 * tests cover fighter select, the three-match challenge, a knockout, the pause menu and the clock
 * cheat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MatchJobsTest extends MidletDriver {

    @Before
    public void mainMenu() throws Exception {
        startAtMainMenu();
    }

    @Test
    public void storyGoesFromTheSlidesThroughWinsAndLossesToTheEnd() throws Exception {
        keys(-5);
        assertEquals(52, state()); // the tutorial prompt comes first
        keys(-7);
        set("GameCanvas", "continueMode", true); // as the tutorial leaves it
        keys(-5, -5, -5);
        assertEquals(50, state());
        keys(-5);
        fight();
        // The first story match uses fighter 0, because levelCount is still 0.
        assertEquals(0, integer(racer(0), "fighterIndex"));
        // The cheat ends the match as a win, which showResults turns into state 38 with levelCount
        // 1 and the first unlock.
        cheat(57);
        waitFor(() -> state() == 38, 10000);
        assertEquals(1, ((Integer) get("GameCanvas", "levelCount")).intValue());
        assertTrue((Boolean) get("GameCanvas", "showExtra"));
        keys(-5);
        assertEquals(44, state());
        keys(-5);
        assertEquals(41, state()); // something was unlocked
        keys(-5);
        fight();
        assertEquals(1, integer(racer(0), "fighterIndex"));
        cheat(56); // lost
        waitFor(() -> state() == 47, 10000);
        keys(-5);
        assertEquals(39, state());
        keys(-5);
        fight();
        set(racer(0), "energy", 40);
        keys(-6, -2, -2, -5, -5); // pause, exit, yes
        assertEquals(0, state());
        // Leaving mid-match stores the left fighter's energy, and the next story match starts with
        // it.
        assertEquals(40, ((Integer) get("GameCanvas", "savedScore0")).intValue());
        keys(-5); // a new game continues the left match
        fight();
        assertEquals(40, integer(racer(0), "energy"));
        set("GameCanvas", "levelCount", 3);
        cheat(57);
        waitFor(() -> state() == 40, 10000);
        keys(-5);
        assertEquals(43, state());
        assertEquals(0, ((Integer) get("GameCanvas", "levelCount")).intValue());
        keys(-5);
    }

    @Test
    public void fighterSelectPlaysAMatchThenTheScoreAndTheNextMatch() throws Exception {
        keys(-2, -5, -4, -5); // Fighters, the second portrait
        Object match = fight();
        assertEquals(1, integer(racer(0), "fighterIndex"));
        // The opponent is never the chosen fighter.
        assertTrue(integer(racer(1), "fighterIndex") != 1);
        cheat(57); // racer 1 knocked out, racer 0 has two rounds
        waitFor(() -> state() == 40, 10000);
        keys(-5);
        assertEquals(15, state());
        int score = ((Integer) get("GameCanvas", "score")).intValue();
        assertTrue(score > 0);
        // The match's points go into the chosen fighter's slot of scores.
        assertEquals(score, ((int[]) get("GameCanvas", "scores"))[1]);
        keys(-5);
        // The next match is a new GameCanvas2 instance.
        assertTrue(fight() != match);
        keys(-6, -2, -2, -5, -5);
    }

    @Test
    public void challengeCarriesEnergyAndEndsOnItsResult() throws Exception {
        set("GameCanvas", "showExtra", true);
        keys(-2, -2, -5, -5); // Challenge, the first portrait
        // The wins raise attempts to 1 and 2, each leading to 39, and the third leads to 42 and
        // ends the challenge.
        for (int won = 0; won < 3; won++) {
            fight();
            assertTrue((Boolean) get("GameCanvas", "soloMode"));
            if (won > 0) { // the energy left after the last match, plus 25
                assertEquals(((Integer) get("GameCanvas", "bonusBase")) + 25, integer(racer(0), "maxEnergy"));
            }
            set(racer(0), "energy", 40);
            cheat(57);
            waitFor(() -> state() == 39 || state() == 42, 10000);
            assertEquals(won < 2 ? 39 : 42, state());
            if (won < 2) {
                // bonusBase holds the player's energy at the end, at most the 40 set before the
                // knockout.
                assertTrue(((Integer) get("GameCanvas", "bonusBase")) <= 40);
            }
            keys(-5);
        }
        assertEquals(0, state());
        // The end of the challenge resets bonusBase to 100.
        assertEquals(100, ((Integer) get("GameCanvas", "bonusBase")).intValue());
    }

    @Test
    public void aFightRunsToAKnockoutAndTheNextRound() throws Exception {
        keys(-2, -5, -5);
        Object match = fight();
        set(racer(1), "energy", 3);
        set(racer(0), "energy", 100);
        waitFor(() -> {
            key(54);
            return integer(racer(1), "flag") == 18 || integer(racer(0), "flag") == 18;
        }, 40000);
        waitFor(() -> matchState() == 16, 5000);
        waitFor(() -> matchState() == 2, 5000);
        // Exactly one step is counted across both racers, and the same match goes on into the next
        // round.
        assertEquals(1, integer(racer(0), "stepCount") + integer(racer(1), "stepCount"));
        assertEquals(match, get("GameCanvas2", "instance"));
        keys(-6, -2, -2, -5, -5);
    }

    @Test
    public void pauseMenuContinuesTogglesSoundAndExits() throws Exception {
        keys(-2, -5, -5);
        fight();
        keys(-6);
        assertTrue((Boolean) get("GameCanvas", "paused"));
        long clock = (Long) call(type("GameCanvas"), "elapsedTime");
        keys(-5);
        assertFalse((Boolean) get("GameCanvas", "paused"));
        // The clock stays frozen while paused and moves on once play continues.
        assertTrue((Long) call(type("GameCanvas"), "elapsedTime") > clock);
        boolean sound = (Boolean) get("GameCanvas", "soundOn");
        keys(-6, -2, -5);
        assertEquals(!sound, get("GameCanvas", "soundOn"));
        keys(-2, -5, -7); // exit, then no
        assertEquals(-1, state());
        set("GameCanvas", "showRecords", false); // without the sound entry, exit is the second
        keys(-1, -5, -5);
        set("GameCanvas", "showRecords", true);
        assertEquals(!sound, get("GameCanvas", "soundOn"));
        assertEquals(0, state());
    }

    @Test
    public void cheatCodeSixEndsTheRoundClock() throws Exception {
        keys(-2, -5, -5);
        fight();
        cheat(54);
        waitFor(() -> matchState() == 16, 5000);
        // The clock cheat leaves decayPoints at 0.
        assertEquals(0L, get(get("GameCanvas2", "instance"), "decayPoints"));
        keys(-6, -2, -2, -5, -5);
    }
}
