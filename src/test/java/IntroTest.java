/*
 * Starts the MIDlet headless with an in-memory record store and waits for the title phase. It
 * checks that fire opens the first run's language list, and that choosing a language, opening the
 * exit prompt and answering yes stops the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class IntroTest extends MidletDriver {

    @Test
    public void aKeySkipsTheTitleAndExitYesClosesTheMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "KOF2Dbi" });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> get("MenuScreen", "instance") != null
                && ((Byte) get(get("MenuScreen", "instance"), "phase")) == 2, 20000);
        key(-5);
        waitFor(() -> state() == 49, 1000); // the language list on the first run
        // Fire picks the language; up then wraps to the main menu's last entry, and fire opens its
        // exit prompt (state 10).
        keys(-5, -1, -5);
        assertEquals(10, state());
        keys(-5); // yes
        assertFalse((Boolean) get(get("KOF2Dbi", "instance"), "running"));
    }
}
