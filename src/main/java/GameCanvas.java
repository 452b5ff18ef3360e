/*
 * Runs the game as a single canvas: run is called once a frame and hands it to the current
 * Updatable screen, and paint and the key handlers forward to that same screen after mapping key
 * codes to small screen codes. A menu sets matchRequested. The next run then disposes the menu,
 * copies the mode flags into the match settings and asks GameCanvas2 for one loading step per
 * frame, and paint shows a progress bar until a step reports done. When a match ends, showResults
 * updates the scores, writes the record store and switches back to a MenuScreen state. Static
 * fields hold the settings, the string table and the pausable clock that the menus and the match
 * share. init must run before any label array or string is read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas singleton: it owns the current screen (the menus or a match), routes keys to it,
 * holds the shared settings, text helpers and the saved record.
 */
public class GameCanvas extends Canvas {

    /**
     * Created on first use by getInstance; the constructor is private.
     */
    static GameCanvas instance = null;
    /**
     * Receives update, render and keys. It is null while a match loads, which makes paint draw the
     * loading bar, makes run advance a loading step and drops keys.
     */
    static Updatable current = null;
    static Image coinImage = null;
    static int screenWidth = 0, screenHeight = 0;
    /**
     * Indexed by line number in the language file. initLabels copies fixed ranges out of it, up to
     * index 118, so it must hold at least 119 lines.
     */
    static String[] strings = null;
    /**
     * values supplies the two names handed to a new match, picked by selectedStage and nextStage.
     */
    static String[] values, finalLines, winLines, loseLines, playerNames, introLines, linkedIntroLines, modeTitles;
    static String version = "1.0";
    /**
     * Every plain, centred and shadowed text helper draws in this bold font, while wrapping and
     * line spacing are measured with bodyFont.
     */
    static Font fontSize = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font hintFont = bodyFont;
    static String[] wrappedLines = null;
    static Random random = new Random();

    // The clock is System.currentTimeMillis() and stands still at lastTickTime while paused.
    static boolean paused = false;
    /**
     * The last clock reading; elapsedTime refreshes it only while not paused, so it stays frozen
     * during a pause.
     */
    static long lastTickTime = 0;

    // Menu and match settings.
    static boolean matchRequested = false, dirty = false, lastDirty = false;
    /**
     * When a match starts, challenge, autoAdvance and playing are copied into soloMode, linkedMode
     * and lockedMode. showResults checks challenge first, then playing, and otherwise treats the
     * match as the story.
     */
    static boolean playing = false, challenge = false, autoAdvance = false, showIntro = false;
    static boolean continueMode = false, pendingRestart = false, showExtra = false;
    static boolean soundOn = true, showRecords = true, fullGame = true, unlocked = false, mirrorLayout = false;
    static boolean soloMode = false, linkedMode = false, lockedMode = false;
    static boolean unlockAll = false, roundWon = false, cheatUnlocked = false, debugMode = false;
    static boolean matchOver = false, showResult = false, smallCar = false, noKeys = false, noTouch = false, autoPlay = false;
    /**
     * selectedStage and nextStage index the four-entry arrays (values, scores, flags). showResults
     * keeps nextStage in 0..3 by stepping it modulo 4.
     */
    static int selectedStage = 0, nextStage = 1, selectedSlot = 0, loadingProgress = 0, loadingStage = 0;
    static int score = 0, roundScore = 0, totalScore = 0, levelCount = 0, attempts = 0, lives = 0;
    /**
     * timeRemaining is in milliseconds. A finished challenge subtracts the time since
     * lastStateTime from it and floors the result at 0.
     */
    static int idleTime = 0, timeLimit = 100, timeRemaining = 150000;
    static long lastStateTime = 0;
    /**
     * scores and flags are written to the record as four int and boolean pairs, in index order.
     */
    static int[] scores = new int[4];
    static boolean[] flags = new boolean[4];
    /**
     * showResults and resetProgress set both savedScores back to 100. bonusBase carries energy0
     * from one challenge match to the next and returns to 100 when the challenge ends.
     */
    static int savedScore0 = 100, savedScore1 = 100, bonusBase = 100;
    static int difficulty = 0, bonus = 0, centerGap = 10, holdTime = 800;
    static int hitStep = 10, speed1 = 10, speed2 = 12, speed3 = 15;
    static int highlightColor = 0x3366cc;
    static int[] topColors = { 0x6699cc, 0x996633, 0x333366 };
    static int[] bottomColors = { 0x336633, 0x663300, 0x444444 };
    static int[] shadowColors = { 0x224422, 0x442200, 0x222222 };

    /**
     * The size is read after the full-screen call, so layout uses the canvas size at that point.
     */
    private GameCanvas() {
        AssetLoader.setFullScreen(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public static final GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * Reads the saved record and the language's strings, then opens the menu with its intro.
     */
    public final void init() {
        // The record is read first so the saved language is known before its strings load; an
        // empty language falls back to the first entry of the language list.
        loadRecord();
        strings = loadStrings(AssetLoader.getLang().equals("") ? AssetLoader.languages[0] : AssetLoader.getLang());
        // Must follow loadStrings, because the label arrays are copied out of strings.
        initLabels();
        current = MenuScreen.getInstance((byte) 0);
        AssetLoader.playTrack(0);
    }

    /**
     * One frame: a resume, a requested match and its loading steps, then the current screen.
     */
    public final void run() {
        // On resume, only a menu restarts the clock and its music; a match screen is left as it
        // was.
        if (KOF2Dbi.resumeRequested) {
            KOF2Dbi.resumeRequested = false;
            if (current instanceof MenuScreen) {
                setTimer(false);
                AssetLoader.playTrack(0);
            }
        }
        if (matchRequested) {
            matchRequested = false;
            // current is cleared before the menu is disposed, so paint and keys in the meantime
            // see the loading state rather than the old menu.
            Updatable menu = current;
            current = null;
            menu.dispose();
            soloMode = challenge;
            linkedMode = autoAdvance;
            lockedMode = playing;
            // Locked and challenge matches use 1; the story uses the stage from nextStateCode, for
            // example levelCount 2 gives 2 and levelCount 5 gives 3.
            difficulty = playing || challenge ? 1 : nextStateCode();
            // Passes the two names and their indexes, a random byte from 0 to 2, and a flag that
            // is true when both indexes are equal.
            GameCanvas2.create(new String[] { values[selectedStage], values[nextStage] },
                    new int[] { selectedStage, nextStage }, (byte) randomRange(0, 2),
                    new boolean[] { false, selectedStage == nextStage });
            // Loading restarts at step 0 for each new match.
            loadingStage = 0;
        }
        if (current == null) {
            // Each frame runs the next loading step. current stays null until a step returns true,
            // and only then does the match take over.
            if (GameCanvas2.runStage(loadingStage++)) {
                current = GameCanvas2.instance;
            }
        } else {
            current.update();
        }
        repaint();
        // Menus, loading and a paused match sleep 50 ms a frame; a running match gets no sleep
        // here.
        if (!(current instanceof GameCanvas2) || paused) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        if (current != null) {
            current.render(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(highlightColor);
        // The bar width is (screenWidth - 20) * loadingProgress / 100. For example, a 176-pixel
        // screen at 50 percent gives 78 pixels.
        g.fillRect(10, screenHeight / 2, (screenWidth - 20) * loadingProgress / 100, 6);
    }

    protected final void keyPressed(int keyCode) {
        if (current != null) {
            current.keyPressed(mapKey(keyCode));
        }
    }

    protected final void keyReleased(int keyCode) {
        if (current != null) {
            current.keyReleased(mapKey(keyCode));
        }
    }

    /**
     * Device codes to the screens' codes: 1-4 arrows, 6 fire or left soft key, 7 right soft key;
     * digits, '*' and '#' keep their character codes.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
        case -1: return 1;
        case -2: return 2;
        case -3: return 3;
        case -4: return 4;
        case -5:
        case -6: return 6;
        case -7: return 7;
        // Other keys pass through unchanged, so '#' arrives as 35 and '0' as 48.
        default: return keyCode;
        }
    }

    /** Ends the match and shows the menu in the given state. */
    public final void enterState(int menuState, boolean unused) {
        Updatable match = current;
        // current points at the new menu before the old screen is disposed.
        current = MenuScreen.getInstance((byte) menuState);
        match.dispose();
        AssetLoader.playTrack(0);
    }

    /**
     * Records a finished match and opens the result screen of the mode: the story goes on through
     * 38 or back through 47, the challenge through 39 to 42, the versus series through 40 or 47.
     */
    public final void showResults(boolean unused, boolean won, byte fighter, boolean unused2, int points, int energy0, int energy1) {
        selectedSlot = fighter;
        roundScore = points;
        score += points;
        savedScore0 = 100;
        savedScore1 = 100;
        // 47 remains the result for any lost match: story, versus or challenge.
        int next = 47;
        if (challenge) {
            bonusBase = energy0;
            // Because of the && short cut, attempts grows only on a win. The first and second wins
            // (attempts 1 and 2) lead to 39; the third makes it 3 and leads to 42.
            if (won && ++attempts < 3) {
                nextStage = (nextStage + 1) % 4;
                // The next opponent skips the player's own index. For example, selectedStage 1
                // with nextStage 0 steps to 1 and then to 2.
                if (nextStage == selectedStage) {
                    nextStage = (nextStage + 1) % 4;
                }
                next = 39;
            } else {
                if (won) {
                    // The time spent since lastStateTime is taken off the remaining time, and the
                    // result never goes below 0.
                    timeRemaining = Math.max(0, timeRemaining - (int) (System.currentTimeMillis() - lastStateTime));
                    next = 42;
                }
                bonusBase = 100;
            }
        } else if (playing) {
            if (won) {
                next = 40;
            }
        } else if (won) {
            totalScore += points;
            // Only the first story win at a stage sets its flag and the unlock markers; later wins
            // there change neither.
            if (!flags[nextStage]) {
                flags[nextStage] = true;
                unlockAll = true;
                showExtra = true;
            }
            next = 38;
            nextStage = (nextStage + 1) % 4;
            // The fourth story win (levelCount going from 3 to 4) sets roundWon and sends the
            // player to 40 instead of 38.
            if (++levelCount >= 4) {
                roundWon = true;
                next = 40;
            }
        }
        // The record is written before the menu opens, so the result is kept even if the game
        // stops on the result screen.
        saveRecord();
        enterState(next, false);
    }

    public static final void setState(int stage) {
        selectedStage = stage;
    }

    /** The next story stage, 0 to 3. */
    public static final int nextStateCode() {
        // Clamps the count into 0..3: levelCount 4 or more gives 3.
        return levelCount < 4 ? levelCount : 3;
    }

    public static final void resetProgress() {
        levelCount = 0;
        pendingRestart = false;
        savedScore0 = 100;
        savedScore1 = 100;
    }

    public static final long elapsedTime() {
        if (!paused) {
            lastTickTime = System.currentTimeMillis();
        }
        return lastTickTime;
    }

    /** true pauses the clock and the music, false resumes the clock. */
    public static final void setTimer(boolean pause) {
        // The clock is read while paused still has its old value. Pausing therefore freezes it at
        // this moment, and resuming lets the next elapsedTime call move it on. Resuming does not
        // restart music; callers do that.
        elapsedTime();
        paused = pause;
        if (pause) {
            AssetLoader.stopMusic();
        }
    }

    /** Reads the language's strings file: one string a line, the line number is its index. */
    public static final String[] loadStrings(String lang) {
        try {
            InputStream is = new Object().getClass().getResourceAsStream("/" + lang + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the resource in 1 KB chunks until read returns 0 or -1.
            for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            // A string counts only when a '\n' ends it, so the file must end with a newline for
            // its last string to load.
            for (int start = 0, end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
                lines.addElement(text.substring(start, end));
            }
            String[] loaded = new String[lines.size()];
            lines.copyInto(loaded);
            return loaded;
        } catch (Throwable e) {
            return strings;
        }
    }

    /** The label arrays, four per fighter and three stage titles, stand in unused string indexes. */
    public static final void initLabels() {
        // The ranges are 29-32, 33-35, 65-68, 69-72, 102-105, 107-110, 111-114 and 115-118 of
        // strings.
        playerNames = labels(29, 4);
        modeTitles = labels(33, 3);
        winLines = labels(65, 4);
        loseLines = labels(69, 4);
        values = labels(102, 4);
        introLines = labels(107, 4);
        linkedIntroLines = labels(111, 4);
        finalLines = labels(115, 4);
    }

    private static String[] labels(int first, int count) {
        String[] copy = new String[count];
        // Throws if strings is null or shorter than first + count.
        System.arraycopy(strings, first, copy, 0, count);
        return copy;
    }

    public static final void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order written here must match loadRecord exactly: language, sound, the
            // four pairs, totalScore, levelCount, three booleans, then the two saved scores.
            out.writeUTF(AssetLoader.getLang());
            out.writeBoolean(soundOn);
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
                out.writeBoolean(flags[i]);
            }
            out.writeInt(totalScore);
            out.writeInt(levelCount);
            out.writeBoolean(continueMode);
            out.writeBoolean(pendingRestart);
            out.writeBoolean(showExtra);
            out.writeInt(savedScore0);
            out.writeInt(savedScore1);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("KOF2Dbi", true);
            // The first save adds the store's first record, which MIDP numbers 1; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Throwable e) {
        }
    }

    private static void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("KOF2Dbi", true);
            // On the first run the store is empty and every field keeps its default.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The saved language goes straight into AssetLoader, before init loads that
                // language's strings.
                AssetLoader.currentLang = in.readUTF();
                soundOn = in.readBoolean();
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = in.readInt();
                    flags[i] = in.readBoolean();
                }
                totalScore = in.readInt();
                levelCount = in.readInt();
                continueMode = in.readBoolean();
                pendingRestart = in.readBoolean();
                showExtra = in.readBoolean();
                savedScore0 = in.readInt();
                savedScore1 = in.readInt();
            }
            store.closeRecordStore();
        } catch (Throwable e) {
        }
    }

    /** Inclusive at both ends. */
    public static final int randomRange(int lo, int hi) {
        // For example, randomRange(0, 2) calls nextInt(3) and returns 0, 1 or 2.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static final int randomPercent() {
        return random.nextInt(100);
    }

    /** Degrees to 8.8 fixed point. */
    public static final int sinOf(int degrees) {
        // Scales by 256 and truncates, so sinOf(90) is 256 and sinOf(270) is -256.
        return (int) (Math.sin(Math.toRadians(degrees)) * 256);
    }

    public static final int cosOf(int degrees) {
        // cosOf(0) is 256 and cosOf(180) is -256.
        return (int) (Math.cos(Math.toRadians(degrees)) * 256);
    }

    /** A fighter state to its column of the damage table: punch, kick, jump kicks, the specials. */
    public static final int damageColumn(int state) {
        // Each state listed maps to a column; for example, state 10 maps to 2, and any state not
        // listed falls into column 0.
        switch (state) {
        case 4: return 1;
        case 9:
        case 10:
        case 11: return 2;
        case 15: return 3;
        case 16: return 4;
        case 17: return 5;
        default: return 0;
        }
    }

    public static final int measureText(Font font) {
        return font.getHeight();
    }

    public static final int measureText(String s, Font font) {
        return font.stringWidth(s);
    }

    public static final void drawText(Graphics g, String s, int x, int y) {
        g.setFont(fontSize);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Centred on the screen, half a line below y. */
    public static final void drawText(Graphics g, String s, int y) {
        // Moves y down by half a body line plus one pixel; the four-argument drawCenteredText then
        // shifts x left by half the text width.
        drawCenteredText(g, s, screenWidth / 2, y + measureText(bodyFont) / 2 + 1);
    }

    public static final void drawText(Graphics g, String s, int x, int y, int right) {
        drawText(g, s, x, y, 0, 0, right);
    }

    /** Wrapped between x and right, from line first on, lineGap extra pixels between lines. */
    public static final void drawText(Graphics g, String s, int x, int y, int first, int lineGap, int right) {
        String[] lines = wrapText(s, x, right, bodyFont);
        // Lines before first are skipped without moving y. Each drawn line advances by the body
        // font height plus 2 plus lineGap.
        for (int i = first; i < lines.length; i++, y += measureText(bodyFont) + 2 + lineGap) {
            drawText(g, lines[i], x, y);
        }
    }

    public static final void drawTextRight(Graphics g, String s, int x, int y) {
        drawText(g, s, x, y);
    }

    /** Centred on the screen, in the text line below y. */
    public static final void drawCenteredText(Graphics g, String s, int y) {
        // Moves down a full bold line below y before centring.
        drawCenteredText(g, s, screenWidth / 2, y + measureText(fontSize));
    }

    public static final void drawCenteredText(Graphics g, String s, int x, int y) {
        // Starts the text half its bold width left of x, so x is its middle.
        drawText(g, s, x - measureText(s, fontSize) / 2, y);
    }

    public static final void drawShadowText(Graphics g, String s, int x, int y) {
        g.setFont(fontSize);
        g.setColor(0);
        // A black copy one pixel down and right sits under the white text.
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        drawText(g, s, x, y);
    }

    public static final void drawHint(Graphics g, String s, int x, int y) {
        g.setFont(hintFont);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawTitle(Graphics g, String s, int y) {
        drawShadowText(g, s, (screenWidth - measureText(s, fontSize)) / 2, y);
    }

    /** Wrapped text inside the screen less x on both sides, framed when asked. */
    public static final void drawHeader(Graphics g, int x, int y, String s, int padX, int padY, boolean framed) {
        if (framed) {
            // The box is screenWidth - 2x - 1 wide and lines * (body height + 2) + 2 * padY high.
            // For example, 3 lines of a 12-pixel font with padY 4 give 50 pixels.
            int lines = wrapText(s, x + padX, screenWidth - x - padX, bodyFont).length;
            g.setColor(0x3fbbef);
            g.drawRoundRect(x, y, screenWidth - x - x - 1, lines * (measureText(bodyFont) + 2) + padY + padY, 10, 10);
        }
        drawText(g, s, x + padX, y + padY, screenWidth - x - padX);
    }

    /**
     * Draws the lines from first on that fit above bottom and returns the line count. The wrapped
     * lines are kept until reset asks for them again.
     */
    public static final int drawWrappedText(Graphics g, String s, int first, int x, int y, int width, int bottom, boolean reset) {
        // The wrapped lines are shared by every caller. A different string drawn without reset
        // reuses the old lines.
        if (reset || wrappedLines == null) {
            wrappedLines = wrapText(s, x, x + width, bodyFont);
        }
        // Stops at the first line whose bottom would pass bottom. The full count is returned, so a
        // caller can tell how far the text can scroll.
        for (int i = first; i < wrappedLines.length && y + measureText(bodyFont) <= bottom; i++, y += measureText(bodyFont) + 2) {
            drawText(g, wrappedLines[i], x, y);
        }
        return wrappedLines.length;
    }

    /** Splits at '<' and between words so that every line fits between left and right. */
    public static final String[] wrapText(String s, int left, int right, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // '<' forces a break and is left out of the output.
            if (c == '<') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            // A break is made only at a space after start, so a single word wider than the span
            // stays whole on its own line. The width is measured from start through the current
            // character.
            if (space > start && font.substringWidth(s, start, i + 1 - start) > right - left) {
                lines.addElement(s.substring(start, space));
                start = space + 1;
                space = -1;
            }
        }
        // The rest is always added, so an empty string gives one empty line and a trailing '<'
        // gives an empty last line.
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
