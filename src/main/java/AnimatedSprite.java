/*
 * Holds a sprite's frame table and named animation sequences, both parsed from packed byte arrays,
 * and draws single frames clipped out of up to three source images. loadFrames fills the parallel
 * per-frame arrays and then re-bases every offset on one pivot frame. loadAnimData fills
 * sequences, speeds and links, indexed by the id that resolveId returns. Two animation states
 * coexist: animFrame with posX serves the plain draw path, while currentAnim, animStep, curFrame
 * and animPosX describe a moving animation that advanceFrame and updateMotion drive until it
 * leaves the screen. On success, each draw call restores the full-screen clip.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite {

    /**
     * Source images picked per frame through imageIndex: 0 and 1 map to image0 and image1, and any
     * other value maps to image2.
     */
    public Image image0 = null, image1 = null, image2 = null;
    public Sprite spare0 = null, spare1 = null, spare2 = null;
    short[][] sequenceTable = null;
    public int posX = 0, posY = 0;
    
    byte flag = 0;
    /**
     * Set from the first int of the frame data; it sizes every per-frame array.
     */
    int frameCount = 0;
    /**
     * 0 adds frame offsets to the position; any other value subtracts them, and only 1 also draws
     * the image mirrored.
     */
    protected byte facing = 0;
    public String name = null;
    short frame = 0;
    int animFrame = 0;
    /**
     * Parallel per-frame arrays, each frameCount long after loadFrames; frameX and frameY hold
     * offsets from the pivot once applyPivot has run.
     */
    public short[] frameX = null;
    public short[] frameY = null;
    public short[] frameW = null;
    public short[] frameH = null;
    public short[] imageIndex = null;
    public short[] srcX = null;
    public short[] frameAnchorY = null;
    boolean cpuControlled = false;
    int reach = 0;
    /**
     * Frame numbers for each animation id; loadAnimData allocates 10 slots more than the count in
     * its data.
     */
    byte[][] animSequences = null;
    /**
     * For each animation, a target animation id per step index, or 0 where no link was read.
     */
    byte[][] animLinks = null;
    String[] names = null;
    byte[][] hitBoxes = null;
    byte[][] collisionBoxes = null;
    byte[] anchorDx = null;
    byte[] anchorDy = null;

    byte[] frameOffset = null;
    byte[] frameWidths = null;
    /**
     * Raw offset of the first or last frame, chosen by loadFrames and subtracted from every frame
     * offset.
     */
    int pivotX = 0;
    int pivotY = 0;
    /**
     * Pixels added to or subtracted from animPosX on each updateMotion call, per animation.
     */
    byte[] speeds = null;
    /**
     * -1 means no moving animation is running, and getHitX then works from posX.
     */
    int currentAnim = -1;
    int curFrame = 0;
    int animStep = 0;
    int animPosX = 0;
    int fighterIndex = -1;    

    protected AnimatedSprite(final String name) {
        this.name = name;
    }
   Sprite mirrorSprite;
    public static int drawOffset;
    
     /**
      * Indexes outside 0 to 2 are ignored.
      */
     public final void setImage( final Image image, final int index ) {
        switch (index) {
            case 0:
                image0 = image;
                return;
            case 1:
                image1 = image;
                return;
            case 2:
                image2 = image;
                
                return;
        }
    }

    /**
     * Frames of widths 10 and 14 on image 0 give 24; no matching frame gives 0.
     */
    public final int sumFrameWidth(final int imageID) {
        int sum = 0;

        for (int i = 0; i < imageIndex.length; i++) {
            if (imageIndex[i] == imageID) {
                sum += frameW[i];
            }
        }
        return sum;
    }

    /**
     * Returns 0 when no frame uses the image.
     */
    public final int maxFrameHeight(int imageID) {
        short max = 0;

        for (int i = 0; i < imageIndex.length; i++) {
            if (imageIndex[i] == imageID) {
                if (frameH[i] > max) {
                    max = frameH[i];
                }
            }
        }
        return max;
    }

    /**
     * Reads an int count, then seven ints per frame in the order x, y, width, height, image index,
     * source x and anchor y, each narrowed to short. A read failure is swallowed, leaving the
     * arrays partly filled and the pivot unapplied.
     */
    public final void loadFrames(final byte [] data, final boolean atEndPivot) {
        

        try {

            final ByteArrayInputStream bais = new ByteArrayInputStream( data );
            final DataInputStream datais = new DataInputStream( bais );
        frameCount = datais.readInt();
        
        frameX = new short[frameCount];
        frameY = new short[frameCount];
        frameW = new short[frameCount];
        frameH = new short[frameCount];
        imageIndex = new short[frameCount];
        srcX = new short[frameCount];
        frameAnchorY = new short[frameCount];

        for (int i = 0; i < frameCount; i++) {
            frameX[i] = (short)datais.readInt();
            frameY[i] = (short)datais.readInt();
            frameW[i] = (short)datais.readInt();
            frameH[i] = (short)datais.readInt();
            imageIndex[i] = (short)datais.readInt();
            srcX[i] = (short)datais.readInt();
            frameAnchorY[i] = (short)datais.readInt();
        }

        // With the last frame at (40, 30) as pivot, a frame at (45, 10) becomes (5, -20).
        if (atEndPivot) {
            pivotX = frameX[frameX.length - 1];
            pivotY = frameY[frameY.length - 1];
        } else {
            pivotX = frameX[0];
            pivotY = frameY[0];
        }
        bais.close();

        applyPivot();
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Each call subtracts the pivot again, so it has to run only once per load.
     */
    public final void applyPivot() {
        for (int i = 0; i < frameX.length; i ++ ) {
            frameX[i] =  (short) (frameX[i] - pivotX );
            frameY[i] = (short) (frameY[i] - pivotY );

        }
    }
    
    /**
     * Starts the moving animation from the sprite's current x; animStep and curFrame keep their
     * old values.
     */
    public final void setAnim(final int anim ) {
        currentAnim = anim;
        animPosX = posX;
    }

    /**
     * Needs currentAnim to name a loaded sequence; the step wraps to 0 at the end, so step 0 is
     * shown only after a wrap.
     */
    public final void advanceFrame() {
        animStep ++;
        if( animStep >= animSequences[currentAnim].length ) {
            animStep = 0;
        }
        curFrame = animSequences[currentAnim][animStep];
    }

    /**
     * Once animPosX passes the screen width or drops below 0, currentAnim becomes -1, which ends
     * the animation and returns hit queries to posX.
     */
    public final void updateMotion() {
        if( facing == 0 ) {
            animPosX += ( speeds[currentAnim] );
        } else
            animPosX -= ( speeds[currentAnim] );
        if( animPosX > GameCanvas.screenWidth || animPosX < 0 ) {
            currentAnim = -1;
        }
    }

    /**
     * Returning -1 makes loadAnimData's array stores throw, and that exception is caught there;
     * EffectSprite overrides this to return the loop index.
     */
    protected int resolveId( String animName, int animIndex ) {
        return -1;
    }

    /**
     * Format: a count byte, then per animation a UTF name, a speed byte, a step-count byte with
     * that many frame bytes, and a link-count byte followed by pairs of a step byte and a UTF
     * target name.
     */
    public final void loadAnimData( byte [] data ) {

        try {

            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream datais = new DataInputStream(bais);
            animSequences = new byte[datais.readByte() + 10][];
            animLinks = new byte[animSequences.length][];
            names = new String[animSequences.length];
            speeds = new byte[animSequences.length];
            int animID = -1;


            String animName = "";

            // Runs only for the count read from the data, so the 10 extra slots stay empty.
            for (int i = 0, k = 0; i < animSequences.length - 10 ; i++) {
                animName = datais.readUTF();
                animID = resolveId( animName,i );
                names[animID] = animName;
                speeds[animID] = datais.readByte();
                k = datais.readByte();

                animSequences[animID] = new byte[k];
                animLinks[animID] = new byte[k];
                
                for (int j = 0, frame = -1; j < k; j++) {
                    frame = datais.readByte();
                    animSequences[animID][j] = (byte)frame;
                }

                k = datais.readByte();
                for (int j = 0, frame = -1, anim = -1; j < k; j++) {
                    frame = datais.readByte();
                    animName = datais.readUTF();
                    // Link targets are resolved with the same loop index i as the animation that
                    // owns them.
                    anim = resolveId( animName,i );
                    animLinks[animID][frame] = (byte)anim;
                }
            }
            bais.close();
        } catch (Throwable e) {
            return;
        }
    }

    public final void setFrame(final int frame) {
       this.animFrame = frame;
    }
    
    /**
     * With x = 100, frameX = 5 and width 20, facing 0 gives 105 and facing 1 gives 75, flipping
     * the frame box around x.
     */
    public final int frameLeft( final int x, final int f ) {
        if (facing == 0) {
            return x + frameX[f];
        } else {
            return x - frameX[f] - frameW[f];
        }
    }
     
    /**
     * Indexed by animFrame; anchorDx and frameWidths have to be assigned before this runs.
     */
    final int getAnchorX() {
        if (facing == 0) {
            return posX + anchorDx[animFrame];
        } else {
            return posX - anchorDx[animFrame] - getFrameWidth();
        }
    }

    final int getFrameWidth() {
        return frameWidths[animFrame];
    }

    /**
     * Uses the first hit-box byte as an offset, flipped by facing; while a moving animation runs,
     * its x is returned instead.
     */
    public final int getHitX() {
            int val = 0;
            if (hitBoxes[animFrame].length > 0) {
                val = hitBoxes[animFrame][0];
            }
            if( currentAnim != -1 )
                return animPosX;
            if (facing == 0) {
                return posX + val;
            } else {
                return posX - val;
            }
        }

    /**
     * Uses the second hit-box byte, or 0 when the box is shorter.
     */
    public final int getHitY() {
             int val = 0;
            if (hitBoxes[animFrame].length > 1) {
                val = hitBoxes[animFrame][1];
            }
            if( currentAnim != -1 )
                return animPosX;
            if (facing == 0) {
                return posX + val;
            } else {
                return posX - val;
            }
        }

    /**
     * Also sets the static drawOffset from Fighter for the chosen image, which the mirrored branch
     * of drawFrame reads.
     */
    private final Image imageFor(final int f) {
        switch ( imageIndex[f] ) {
            case 0: drawOffset = Fighter.hitWindowA; return image0;
            case 1: drawOffset = Fighter.hitWindowB; return image1;
            default: drawOffset = Fighter.hitWindowC; return image2;
        }
    }
    
    public void draw(Graphics g) {
        drawFrame( g, animFrame, posX, posY );
    }

    public final void drawCurrent(final Graphics g) {
            drawFrame( g, curFrame, animPosX, posY );
     }
    
    
    /**
     * Clips to the frame's box on screen, then draws the whole source image shifted so that the
     * frame's source rectangle lands inside the clip.
     */
    public final void drawFrame( final Graphics g, final int f, final int x, final int y ) {

            try {
             g.setClip( frameLeft(x, f), y + frameY[f], frameW[f], frameH[f]);
            int adjX = srcX[f];
            // When mirrored, source x is measured from the image's right edge: an image 200 wide
            // with srcX 30 and width 20 gives 150.
            if (facing == 1) {
                adjX = imageFor(f).getWidth() - srcX[f] - frameW[f];
            }
            if (facing == 1) {
               // Builds a new Sprite on every mirrored draw; drawOffset used below was set by the
               // imageFor calls just above.
               mirrorSprite = new Sprite( imageFor(f) );
               mirrorSprite.setTransform( Sprite.TRANS_MIRROR );
               mirrorSprite.setRefPixelPosition(frameLeft(x, f) - adjX + ( drawOffset ) -1,
                        y + frameY[f] - frameAnchorY[f] );
               mirrorSprite.paint(g);
            } else  {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage( imageFor(f),
                    frameLeft(x, f) - adjX,
                    y + frameY[f] - frameAnchorY[f], 20);
            }

            // Skipped if drawing throws, because the exception is swallowed.
            g.setClip(0, 0,
                              GameCanvas.screenWidth, GameCanvas.screenHeight );

        } catch (Throwable e) {
        }
    }

    /**
     * Always draws mirrored and uses a fixed 100-pixel shift where drawFrame uses drawOffset,
     * while the clip box from frameLeft still follows facing.
     */
    public final void drawMirrored( final Graphics g, final int f, final int x, final int y, final boolean mirror ) {
        
        try {
        
            g.setClip( frameLeft(x, f), y + frameY[f], frameW[f], frameH[f]);

            int adjX = srcX[f];
            adjX = imageFor(f).getWidth() - srcX[f] - frameW[f];

            mirrorSprite = new Sprite( imageFor(f) );
            mirrorSprite.setTransform( Sprite.TRANS_MIRROR );
            mirrorSprite.setRefPixelPosition(frameLeft(x, f) - adjX + (100),
                    y + frameY[f] - frameAnchorY[f] );
            mirrorSprite.paint( g );

            g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
                    
        } catch (Throwable e) {
        }
    }
}
