/*
 * Static helpers that load packed resource bundles and music, build the title-menu images and logo
 * sprites, switch the language and play MIDI tracks. readResourceBundle parses a bundle into byte
 * arrays. loadMenuAssets turns those arrays into images and four AnimatedSprites, places the
 * sprites relative to the first one's pivot and hands everything to a MenuScreen. The constructor
 * reads every track into musicData, playTrack lazily creates one Player per track from those
 * bytes, and close releases only the player for track 0. Most failures are caught and ignored,
 * which leaves fields partly set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AssetLoader {

    /** ISO 2-letter language codes */
    static String [] languages = {"EN", "IT", "FR", "ES", "DE"};
    /** Array di Player per la musica - interfaccia MMAPI Player */
    static Player [] players = null;
    /** Dati delle tracce musicali */
    static byte[][] musicData = null;
    int pendingIndex = -1;    
    /**
     * Time in milliseconds of the last accepted playTrack call, or -1 before any call.
     */
    static long lastPlayTime = -1;

    /**
     * Set when a track starts and set to -100 by close.
     */
    static int currentTrack = -1;
    public static String currentLang = "";

    public static final String getLang() {    
        return currentLang;
    }

    public static final void setCoinImage( byte[][] data ) {
        // Bundle entry 4 becomes the coin image, so data must hold at least five entries.
        GameCanvas.coinImage = Image.createImage( data[4], 0, data[4].length);
    }
    
    /**
     * Track paths indexed by track number; trackSizes gives the read-buffer size for each track in
     * the same order.
     */
    protected static final String[] trackNames = {
        "/KOF2_Theme.mid",
        "/Hit_PlayerOnCpu.mid",
        "/WinnerJingle.mid",
    };
    protected final static int[] trackSizes = {
        8499,
        107,
        212,      
    };

    /**
     * Reads every track into musicData as soon as an instance is made.
     */
    AssetLoader() {
        loadMusic();
    }

    /**
     * Needs bundle "/m" to hold at least 17 entries: entries 9, 11, 13 and 15 are frame tables,
     * and entries 10, 12 and 14 are the images for the last three sprites. Every sprite pivots on
     * its last frame and shows that frame. Any failure abandons the rest and leaves lf unchanged.
     */
    public static final void loadMenuAssets(MenuScreen lf) {

        try {
            Image[] images = new Image[9];
            byte[][] data = readResourceBundle("/m");

            images[0] = Image.createImage(data[0], 0, data[0].length);
            images[1] = Image.createImage(data[1], 0, data[1].length);
            // Slot 2 stays empty. Bundle entry 2 fills slot 3, entry 3 goes to
            // GameCanvas.coinImage, and entry 8 is not used here.
            images[2] = null;
            images[3] = Image.createImage(data[2], 0, data[2].length);
            GameCanvas.coinImage = Image.createImage(data[3], 0, data[3].length);
            images[4] = Image.createImage(data[4], 0, data[4].length);
            images[5] = Image.createImage(data[5], 0, data[5].length);
            images[6] = Image.createImage(data[6], 0, data[6].length);
            images[7] = Image.createImage(data[7], 0, data[7].length);

            AnimatedSprite backF = new AnimatedSprite( "backF");
            backF.setImage( Image.createImage( "/logo_anim_f0.png" ), 0);
            backF.loadFrames( data[9], true );
            // After pivoting on the last frame, that frame's offset is (0, 0).
            backF.setFrame( backF.frameH.length - 1);
            int pivotY1 = backF.pivotY;

            AnimatedSprite fighters = new AnimatedSprite( "FightersText");
            fighters.setImage( Image.createImage( data[10], 0, data[10].length ), 0);
            fighters.loadFrames( data[11], true );
            fighters.setFrame( fighters.frameH.length - 1);
            // Taken from backF like pivotY1, so the other sprites shift by their pivot difference
            // from backF and share its origin.
            int pivotX1 = backF.pivotX;
            
            AnimatedSprite m2 = new AnimatedSprite( "M2");
            m2.setImage( Image.createImage( data[12], 0, data[12].length ), 0);
            m2.loadFrames( data[13], true );
            m2.setFrame( m2.frameH.length - 1);
           
            AnimatedSprite kingOf = new AnimatedSprite( "TheKingOf");
            kingOf.setImage( Image.createImage( data[14], 0, data[14].length ), 0);
            kingOf.loadFrames( data[15], true );
            kingOf.setFrame( kingOf.frameH.length - 1);
            images[8] = Image.createImage( data[16], 0, data[16].length);
            
            // The last frame's x is 0 after pivoting, so a width of 120 gives menuX = -((0 - 120)
            // / 2) = 60.
            final int menuX = -( ( fighters.frameX[fighters.frameX.length - 1] - fighters.frameW[fighters.frameX.length - 1] ) / 2);
            backF.posX = menuX - ( backF.frameX[backF.frameX.length - 1] ) - 20;
            backF.posY = ( - backF.frameY[backF.frameY.length - 1] ) +5;
            
            // With menuX 60, a backF pivot x of 50 and a fighters pivot x of 30, this gives 60 - 0
            // - 20 - 20 = 20.
            fighters.posX = menuX - ( fighters.frameX[fighters.frameX.length - 1] ) - ( pivotX1 - fighters.pivotX ) - 20;
            fighters.posY = ( - fighters.frameY[fighters.frameY.length - 1] ) - ( pivotY1 - fighters.pivotY ) +5;
            
            m2.posX = menuX - ( m2.frameX[m2.frameX.length - 1] ) - ( pivotX1 - m2.pivotX ) - 20;
            m2.posY = ( - m2.frameY[m2.frameY.length - 1] ) - ( pivotY1 - m2.pivotY ) +5;
            
            kingOf.posX = menuX - ( kingOf.frameX[kingOf.frameX.length - 1] ) - ( pivotX1 - kingOf.pivotX ) - 20;
            kingOf.posY = ( - kingOf.frameY[kingOf.frameY.length - 1] ) - ( pivotY1 - kingOf.pivotY ) +5;

            lf.setImages(images);
            lf.setSprites( new AnimatedSprite [] { backF, fighters, m2, kingOf } );
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * The strings have to load before initLabels rebuilds the labels from them, and the new
     * language is then saved.
     */
    public static final void setLang(String newLang) {

        currentLang = newLang;
        GameCanvas.strings = GameCanvas.loadStrings(currentLang);
        GameCanvas.initLabels();
		
        GameCanvas.saveRecord();
    }

    /**
     * Replaces the menu's items with string-table entries 132 to 136 on every call, then draws
     * them.
     */
    public static final void drawLanguageMenu( Graphics g, MenuScreen l) {

        l.setItems(new String[]{
            GameCanvas.strings[132],
            GameCanvas.strings[133],
            GameCanvas.strings[134],
            GameCanvas.strings[135],
            GameCanvas.strings[136]
        }, false);
        l.drawItems(g, l.rowHeight);
         
    }

    /**
     * Draws GameCanvas2.instance.decayPoints as text.
     */
    public static final void drawClock( Graphics g, boolean state ) {
          GameCanvas.drawText(g, Long.toString(GameCanvas2.instance.decayPoints), 0 );
    }

    public static final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    /**
     * Format: a short count, then each entry as an int length followed by that many bytes. Returns
     * null if reading fails before allocation, or an array with null entries after the point of
     * failure.
     */
    public static final byte[][] readResourceBundle(String path) {

        byte[][] data = null;

        try {

            InputStream is = new Object().getClass().getResourceAsStream(path);
            final DataInputStream dis = new DataInputStream(is);
            final short length = dis.readShort();
            data = new byte[length][];

            for (int i = 0; i < length; i++) {
                data[i] = new byte[dis.readInt()];
                dis.readFully(data[i]);
            }

            is.close();
            is = null;
        } catch (Throwable e) {
        }

        return data;
    }    

    /**
     * players has a fixed three slots, one per track; a failed read stops the remaining tracks
     * from loading.
     */
    public final void loadMusic() {
        try {
            musicData = new byte[trackNames.length][];
            players = new Player[3];
            for (int i = 0; i < musicData.length; i++) {
                if (musicData[i] == null) {
                    musicData[i] = readResource(trackNames[i], trackSizes[i]);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tracks 3 and above are ignored, and any call within 800 ms of the last accepted one is
     * dropped, even for a different track. Each Player is created once and reused on later calls.
     */
    public static final void playTrack(int track) {
        if (track >= 3) {
            return;
        }

        if (GameCanvas.soundOn) {
            try {
                if (System.currentTimeMillis() - lastPlayTime < 800) {
                    return;
                }
                lastPlayTime = System.currentTimeMillis();

                //imposto il file specifico
                if (players[track] == null && musicData[track] != null) {

                    if ( track ==1 ) {
                        players[track] = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), "audio/midi" );
                     } else {
                        players[track] = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), "audio/midi" );

                    }

                }
                if (players[track] == null) {
                    return;
                }

                players[track].start();
                currentTrack = track;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reads up to size bytes and stops at end of stream; a shorter resource leaves trailing zeros,
     * and a longer one is cut off.
     */
    public final byte[] readResource(String resource, int size) throws IOException {
        byte[] buffer = new byte[size];
        InputStream is = getClass().getResourceAsStream(resource);

        try {
            for (int n = 0, r; n < size && (r = is.read(buffer, n, size - n)) > 0; n += r) {
            }
        } finally {
            is.close();
        }

        return buffer;
    }

    /**
     * Only player 0 is stopped and freed; the players for other tracks stay as they are.
     */
    public static final void close() {
        if (players != null && players[0] != null) {
            try {
                (players[0]).stop();
                (players[0]).deallocate();
                (players[0]).close();
                players[0] = null;
                currentTrack = -100;
            } catch (Throwable e) {
            }
        }
    }
    
    public static final void stopMusic() {
                close();

    }

}
