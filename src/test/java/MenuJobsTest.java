import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuJobsTest extends MidletDriver {

    @BeforeClass
    public static void start() throws Exception {
        startAtMainMenu();
    }

    @Test
    public void startsThroughTheIntroAndLanguageToTheMainMenu() throws Exception {
        assertEquals("EN", get("AssetLoader", "currentLang"));
        assertEquals(0, state());
    }
}
