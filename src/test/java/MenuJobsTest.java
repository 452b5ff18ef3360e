/*
 * Drives the menus from the main menu with key presses, reading MenuScreen's item list and state
 * stack along with GameCanvas's strings and saved fields. The tests cover the language list
 * (chosen, saved and read back), wrapping and the exit prompt, and the records and options pages.
 * They also cover the record store round trip, host pause and resume, drawing with a shortened
 * image set, and the state stack's push and back rules.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuJobsTest extends MidletDriver {

    @Before
    public void mainMenu() throws Exception {
        startAtMainMenu();
    }

    /**
     * Returns the current menu's entry labels, which the menu builds when it draws.
     */
    static String[] items() throws Exception {
        return (String[]) get(get("MenuScreen", "instance"), "items");
    }

    /**
     * Reads from the loaded table, so the result follows the chosen language.
     */
    static String text(int index) throws Exception {
        return ((String[]) get("GameCanvas", "strings"))[index];
    }

    @Test
    public void languageIsChosenFromTheOptionsAndSaved() throws Exception {
        keys(-2, -2, -2, -5, -1, -5); // options, its last entry
        assertEquals(49, state());
        keys(-2, -2, -2, -2, -5);
        assertEquals(3, state());
        // The fifth language entry loads "DE" and its strings.
        assertEquals("DE", get("AssetLoader", "currentLang"));
        assertEquals("Deutsch", text(136));
        assertFalse(text(17).equals("Options"));
        set("AssetLoader", "currentLang", "");
        // Clearing the language and reading the record back brings "DE" again, which shows the
        // choice was saved.
        call(type("GameCanvas"), "loadRecord");
        assertEquals("DE", get("AssetLoader", "currentLang"));
        // Picks the first language again so later tests see English strings.
        keys(-1, -5, -5, -7);
        assertEquals("Options", text(17));
    }

    @Test
    public void mainMenuWrapsAndExitAsksFirst() throws Exception {
        keys(-1);
        // Up from the first entry wraps to the last, whose label is string 18.
        assertEquals(text(18), items()[(Byte) get(get("MenuScreen", "instance"), "selected")]);
        keys(-2);
        assertEquals(0, ((Byte) get(get("MenuScreen", "instance"), "selected")).intValue());
        keys(-1, -5);
        assertEquals(10, state());
        keys(-2, -5); // no
        assertEquals(0, state());
    }

    @Test
    public void recordsShowTheScoresTable() throws Exception {
        keys(-2, -2, -5);
        assertEquals(2, state());
        assertEquals("Records", text(16));
        keys(-7);
        assertEquals(0, state());
    }

    @Test
    public void optionsToggleSoundResetProgressAndScrollTheTextPages() throws Exception {
        keys(-2, -2, -2, -5);
        boolean sound = (Boolean) get("GameCanvas", "soundOn");
        keys(-2, -5);
        assertEquals(!sound, get("GameCanvas", "soundOn"));
        Thread.sleep(200);
        // After 200 ms the list is rebuilt: entry 1 is string 19 followed by string 21 if sound
        // was on before the toggle, or 20 if it was off.
        assertEquals(text(19) + " " + text(sound ? 21 : 20), items()[1]);
        set("GameCanvas", "levelCount", 2);
        set("GameCanvas", "pendingRestart", true);
        keys(-2, -5);
        // Reset asks first (state 51); yes then clears levelCount and pendingRestart through
        // resetProgress.
        assertEquals(51, state());
        keys(-5); // yes
        assertEquals(3, state());
        assertEquals(0, ((Integer) get("GameCanvas", "levelCount")).intValue());
        assertFalse((Boolean) get("GameCanvas", "pendingRestart"));
        keys(-5); // about
        assertEquals(4, state());
        Thread.sleep(300);
        Object menu = get("MenuScreen", "instance");
        // The about page scrolls one line per key: two downs reach 2 and one up returns to 1.
        assertTrue(integer(menu, "scrollMax") > 0);
        keys(-2, -2);
        assertEquals(2, integer(menu, "scrollPos"));
        keys(-1);
        assertEquals(1, integer(menu, "scrollPos"));
        keys(-7, -7);
        assertEquals(0, state());
    }

    @Test
    public void theRecordIsSavedAndReadBack() throws Exception {
        set("GameCanvas", "scores", new int[] { 10, 20, 30, 40 });
        set("GameCanvas", "totalScore", 77);
        set("GameCanvas", "levelCount", 2);
        set("GameCanvas", "flags", new boolean[] { true, false, true, false });
        call(type("GameCanvas"), "saveRecord");
        set("GameCanvas", "scores", new int[4]);
        set("GameCanvas", "totalScore", 0);
        set("GameCanvas", "levelCount", 0);
        set("GameCanvas", "flags", new boolean[4]);
        call(type("GameCanvas"), "loadRecord");
        assertEquals(30, ((int[]) get("GameCanvas", "scores"))[2]);
        assertEquals(77, ((Integer) get("GameCanvas", "totalScore")).intValue());
        assertEquals(2, ((Integer) get("GameCanvas", "levelCount")).intValue());
        assertTrue(((boolean[]) get("GameCanvas", "flags"))[2]);
        set("GameCanvas", "levelCount", 0);
    }

    @Test
    public void hostPauseStopsTheClockAndResumeBringsTheGameBack() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue((Boolean) get("GameCanvas", "paused"));
        long clock = (Long) call(type("GameCanvas"), "elapsedTime");
        Thread.sleep(300);
        // While paused, elapsedTime returns the same value even 300 ms later.
        assertEquals(clock, call(type("GameCanvas"), "elapsedTime"));
        host.startApp();
        waitFor(() -> !(Boolean) get("GameCanvas", "paused"), 3000);
        keys(-2, -5, -5); // a match: it comes back in its pause menu
        fight();
        host.pauseApp();
        host.startApp();
        Thread.sleep(300);
        // After a host pause and resume during a match, the match stays paused (state -1), because
        // run resumes only menus.
        assertTrue((Boolean) get("GameCanvas", "paused"));
        assertEquals(-1, state());
        keys(-2, -2, -5, -5);
        assertEquals(0, state());
    }

    @Test
    public void aMenuImageSetWithoutTheBackgroundTileIsDrawn() throws Exception {
        Object menu = get("MenuScreen", "instance");
        Object[] images = (Object[]) get(menu, "imageSet");
        Object g = call(call(type("javax.microedition.lcdui.Image"), "createImage", 176, 220), "getGraphics");
        set(menu, "imageSet", java.util.Arrays.copyOf(images, 8));
        try {
            call(menu, "update");
            call(menu, "render", g);
        } finally {
            set(menu, "imageSet", images);
        }
    }

    @Test
    public void stateStackPushesPopsAndIgnoresBackOnResults() throws Exception {
        Object menu = get("MenuScreen", "instance");
        call(menu, "pushState", (byte) 3);
        call(menu, "pushState", (byte) 4);
        // The newest state sits at index 0.
        assertArrayEquals(new byte[] { 4, 3, 0 }, (byte[]) get(menu, "stateStack"));
        call(menu, "goBack");
        assertArrayEquals(new byte[] { 3, 0 }, (byte[]) get(menu, "stateStack"));
        call(menu, "pushState", (byte) 15);
        call(menu, "goBack");
        // Back from the results state (15) is ignored.
        assertEquals(15, state());
        call(menu, "pushState", (byte) 3);
        call(menu, "goBack"); // the options return to a fresh main menu
        assertArrayEquals(new byte[] { 0 }, (byte[]) get(menu, "stateStack"));
    }
}
