/*
 * Plays one effect animation whose frames, sequences and offsets come from bundle "/s" and whose
 * image is effectPal.png. start sets the animation and position, nextFrame steps through the
 * sequence until it ends, and draw does nothing while no animation is set. Animation ids are the
 * loop indices that resolveId returns.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EffectSprite extends AnimatedSprite {

    public int animId = -1;
    public boolean mirrored = false;
    public byte[] offsetX, offsetY;
    

    /**
     * Replaced by copies of bundle entries 1 and 2 when loadData succeeds.
     */
    protected static byte [] dataA = new byte[1611];
    protected static byte [] dataB = new byte[140];

    /**
     * The flag sets mirrored, which makes draw use drawMirrored.
     */
    public EffectSprite( final boolean createAnimData) {
        super( "effect");
        loadData();
        mirrored = createAnimData;
    }

    public final void loadData() {

        try {

            final byte [][] data = AssetLoader.readResourceBundle( "/s" );

            //load frame data
            loadFrames( data[0], false );

            // The results are discarded.
            sumFrameWidth( 0 );
            maxFrameHeight( 0 );

            try {
                dataA = new byte[data[1].length];
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data[1]));
                dis.readFully(dataA);
                dis.close();
                dis = null;

                dataB = new byte[data[2].length];
                dis = new DataInputStream(new ByteArrayInputStream(data[2]));
                dis.readFully(dataB);
                dis.close();
                dis = null;
                
            } catch( Throwable e ) {}

            
            //load anim data
            loadAnimData( data[3] );

            //load offset data
            loadOffsets( data[4] );

            this.image0 = Image.createImage( "/effectPal.png" );
        } catch (Throwable e) {
        }
    }

    /**
     * Format: an animation count byte, then per animation a frame-count byte and x, y byte pairs
     * with the pivot subtracted; only the last pair of each animation is kept.
     */
    public final void loadOffsets( byte [] data ) {

        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream datais = new DataInputStream(bais);
            final byte numAnim = datais.readByte();
            offsetX = new byte[numAnim];
            offsetY = new byte[numAnim];

            for (int j = 0, numFrames = 0; j < numAnim; j++) {
                numFrames = datais.readByte();
                for (int i = 0; i < numFrames; i++) {
                    offsetX[j] = (byte) ((datais.readByte() - pivotX));
                    offsetY[j] = (byte) ((datais.readByte() - pivotY));
                }
            }
            bais.close();

        } catch (Throwable e) {
            return;
        }
    }

    protected final int resolveId(String name, int i) {
        return i;
    }

    /**
     * True both right after start and after the sequence has ended.
     */
    public final boolean isDone() {
        if (frame == 0) {
            return true;
        }
        return false;
    }

    /**
     * With a 4-step sequence, three calls show steps 0, 1 and 2, and the fourth clears animId.
     */
    public final void nextFrame() {

        if (animId == -1) {
            return;
        }

        if (frame < (animSequences[animId]).length - 1) {
            animFrame = animSequences[animId][frame];
            frame++;
        } else {
            frame = 0;
            animId = -1;
        }
    }

    public final void start(final byte id, final Fighter f, final int x, final int y) {
        animId = id;
        owner = f;
        frame = 0;
        posX = x;
        posY = y;

    }


    public Fighter owner = null;

    /**
     * Animation 1 is drawn without the 10-pixel shift; other animations shift right when mirrored
     * and left otherwise.
     */
    public final void draw(Graphics g) {

        if( animId == -1 || animFrame == -1) return;
        int finalX = 10;

        if( animId == 1 ) {
            finalX = 0;
        }

               
        if (mirrored) {
            drawMirrored(g, animFrame, posX + finalX, posY, mirrored);
        } else {
            drawFrame(g, animFrame, posX - finalX, posY);
        }
    }

}
