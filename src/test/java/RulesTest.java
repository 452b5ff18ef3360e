/*
 * Checks single rules of the fight code by setting fields on a live paused match, calling one
 * method by reflection and reading fields back. One match, player and CPU fighter, built once in
 * pausedMatch, are shared by every test. A test that sets a fighter's flag puts it back to 0 at
 * its end. flagAfter and next wrap the two state machines under test: a fighter's setState and the
 * match's tickState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on a live match held in its pause menu. */
public class RulesTest extends MidletDriver {

    static Object match, player, cpu;

    @BeforeClass
    public static void pausedMatch() throws Exception {
        startAtMainMenu();
        keys(-2, -5, -5);
        match = fight();
        keys(-6);
        player = racer(0);
        cpu = racer(1);
    }

    /**
     * Returns the flag after setState; a refused change leaves it equal to from.
     */
    static int flagAfter(Object fighter, int from, int to) throws Exception {
        set(fighter, "flag", (byte) from);
        call(fighter, "setState", (byte) to);
        return integer(fighter, "flag");
    }

    @Test
    public void setStateRefusesWhatTheStateForbids() throws Exception {
        set(player, "guardPoints", (byte) 3);
        assertEquals(12, flagAfter(player, 12, 3)); // a guard only returns to idle
        assertEquals(0, flagAfter(player, 12, 0));
        assertEquals(3, flagAfter(player, 3, 4)); // punch and kick do not cancel
        assertEquals(15, flagAfter(player, 15, 3)); // nor does a special
        assertEquals(18, flagAfter(player, 18, 4)); // nor a knockout
        assertEquals(7, flagAfter(player, 7, 3)); // a forward jump only turns into its kick
        assertEquals(10, flagAfter(player, 7, 10));
        assertEquals(9, flagAfter(player, 9, 5)); // a taunt only from idle or walking
        set(player, "flag", (byte) 0);
    }

    @Test
    public void calcDamageReadsTheTableAndScalesUnenragedSpecials() throws Exception {
        byte[][][][] table = (byte[][][][]) get(match, "damageTable");
        // The table is read as [0][fighterIndex][difficulty][column]; flag 4 uses column 1 and
        // flag 15 column 3.
        int fighter = integer(player, "fighterIndex"), difficulty = (Integer) get("GameCanvas", "difficulty");
        set(player, "flag", (byte) 4);
        assertEquals(table[0][fighter][difficulty][1], call(player, "calcDamage"));
        byte special = table[0][fighter][difficulty][3];
        set(player, "flag", (byte) 15);
        set(player, "enraged", false);
        set(player, "damageScale", (byte) 1);
        // Unenraged with damageScale 1, a special deals a third, truncated: 30 gives 10, and 31
        // also gives 10.
        assertEquals((byte) (special / 3), call(player, "calcDamage"));
        assertEquals(special, call(player, "calcDamage")); // the scale is used up
        set(player, "damageScale", (byte) 2);
        set(player, "enraged", true);
        // Enraged, damageScale 2 still yields the full special.
        assertEquals(special, call(player, "calcDamage"));
        set(player, "flag", (byte) 0);
    }

    @Test
    public void comboMeterStagesAndBankedDamage() throws Exception {
        set(player, "comboTimer", (byte) 100);
        set(player, "comboStage", (byte) 0);
        // At stage 0 with timer 100, adding 20 moves to stage 1 and zeroes the timer; from stage 2
        // the same add reaches 3 and sets enraged.
        call(player, "addComboDamage", 20);
        assertEquals(1, integer(player, "comboStage"));
        assertEquals(0, integer(player, "comboTimer"));
        set(player, "comboStage", (byte) 2);
        set(player, "comboTimer", (byte) 100);
        call(player, "addComboDamage", 20);
        assertEquals(3, integer(player, "comboStage"));
        assertTrue((Boolean) get(player, "enraged"));
        // At stage 3 a further add leaves the timer at 100.
        call(player, "addComboDamage", 20);
        assertEquals(100, integer(player, "comboTimer"));

        set(cpu, "flag", (byte) 0);
        set(cpu, "comboCount", 18);
        // From 18 one add gives 23 and a second gives 5, not 28: the count restarts at the added
        // amount once it would pass some bound between 23 and 28.
        call(cpu, "addCombo", 5);
        assertEquals(23, integer(cpu, "comboCount"));
        call(cpu, "addCombo", 5);
        assertEquals(5, integer(cpu, "comboCount"));
        set(cpu, "guardPoints", (byte) 2);
        set(cpu, "flag", (byte) 2);
        call(cpu, "addCombo", 5); // walking back guards
        assertEquals(12, integer(cpu, "flag"));
        set(cpu, "flag", (byte) 0);
    }

    @Test
    public void onHitRecoveryAppliesTheBankOrKnocksOut() throws Exception {
        set(cpu, "flag", (byte) 0);
        set(cpu, "energy", 50);
        set(cpu, "comboCount", 15);
        // 15 banked points come off 50 energy, leaving 35, and flag 13 marks the hit.
        call(cpu, "onHitRecovery");
        assertEquals(35, integer(cpu, "energy"));
        assertEquals(13, integer(cpu, "flag"));
        set(cpu, "flag", (byte) 12);
        set(cpu, "comboCount", 15);
        call(cpu, "onHitRecovery"); // a guard takes nothing
        assertEquals(35, integer(cpu, "energy"));
        set(cpu, "flag", (byte) 0);
        set(cpu, "energy", 10);
        // Energy 10 ends at 0, not below, with flag 18.
        call(cpu, "onHitRecovery");
        assertEquals(0, integer(cpu, "energy"));
        assertEquals(18, integer(cpu, "flag"));
        set(cpu, "flag", (byte) 0);
        set(cpu, "energy", 100);
    }

    @Test
    public void rangeIndexBandsFollowTheLoadedThresholds() throws Exception {
        // The CPU's row 1 of thresholds must rise strictly for the bands below to exist.
        short[] t = ((short[][]) get(cpu, "thresholds"))[1];
        assertTrue(t[0] < t[1] && t[1] < t[2]);
        // Up to t[0] gives -1, above it up to t[1] gives 0, above t[1] up to t[2] gives 1, and
        // above t[2] gives 2; each upper edge is inclusive.
        assertEquals(-1, call(cpu, "rangeIndex", (long) t[0], (byte) 1));
        assertEquals(0, call(cpu, "rangeIndex", (long) t[0] + 1, (byte) 1));
        assertEquals(0, call(cpu, "rangeIndex", (long) t[1], (byte) 1));
        assertEquals(1, call(cpu, "rangeIndex", (long) t[2], (byte) 1));
        assertEquals(2, call(cpu, "rangeIndex", (long) t[2] + 1, (byte) 1));
    }

    /**
     * Sets both stepCount values, which count rounds won, puts the match in the given state with
     * stateEnteredAt 0, runs one tickState and returns the new state.
     */
    static int next(int state, int steps0, int steps1) throws Exception {
        set(player, "stepCount", steps0);
        set(cpu, "stepCount", steps1);
        set("GameCanvas2", "currentState", (byte) state);
        set("GameCanvas2", "stateEnteredAt", 0L);
        call(match, "tickState");
        return matchState();
    }

    @Test
    public void roundsGoToTheHigherEnergyAndMatchesToTwoRounds() throws Exception {
        set(player, "energy", 60);
        set(cpu, "energy", 40);
        // From state 5 the higher energy, 60 against 40, leads to 16 and adds one to the player's
        // stepCount.
        assertEquals(16, next(5, 0, 0));
        assertEquals(1, integer(player, "stepCount"));
        set(cpu, "energy", 60); // a tie goes to the CPU
        next(5, 0, 0);
        assertEquals(1, integer(cpu, "stepCount"));
        // From 16: one round each goes to 2 for another round; two player rounds end at 7, two CPU
        // rounds at 9.
        assertEquals(2, next(16, 1, 1));
        assertEquals(7, next(16, 2, 1));
        assertEquals(9, next(16, 0, 2));
        set("GameCanvas", "soloMode", true); // one round decides a challenge match
        // In solo mode one round to nil already ends at 7.
        assertEquals(7, next(16, 1, 0));
        set("GameCanvas", "soloMode", false);
    }

    @Test
    public void resourcesHoldWhatTheReadersExpect() throws Exception {
        Class<?> assets = type("AssetLoader");
        // Bundle "/m" must hold exactly 17 entries and "/b" at least 5.
        assertEquals(17, ((byte[][]) call(assets, "readResourceBundle", "/m")).length);
        assertTrue(((byte[][]) call(assets, "readResourceBundle", "/b")).length >= 5);
        // the mirrored sheets are placed by their widths
        assertEquals(get("Fighter", "hitWindowA"), ((javax.microedition.lcdui.Image) get(cpu, "image0")).getWidth());
        assertEquals(get("Fighter", "hitWindowB"), ((javax.microedition.lcdui.Image) get(cpu, "image1")).getWidth());
        assertEquals(get("Fighter", "hitWindowC"), ((javax.microedition.lcdui.Image) get(cpu, "image2")).getWidth());
        short[] x = (short[]) get(cpu, "frameX");
        assertEquals(0, x[0]); // frames are relative to the pivot frame
        assertEquals(100, ((javax.microedition.lcdui.Image) get(get("GameCanvas2", "leftIndicator"), "image0")).getWidth());
        // loadStrings for "IT" must return 137 strings.
        assertEquals(137, ((String[]) call(type("GameCanvas"), "loadStrings", "IT")).length);
    }
}
