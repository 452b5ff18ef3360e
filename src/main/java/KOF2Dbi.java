import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet runs its own thread, which drives GameCanvas.instance.run and its repaints while
 * loopActive is set.
 */
public class KOF2Dbi extends  MIDlet implements Runnable {
 public static   KOF2Dbi instance = null;

    static Display display = null;
    static boolean started = false;
    static GameCanvas game = null;
    static boolean resumeRequested = false;
    static boolean restartRequested = false;
    
    private Thread thread = null;
    private volatile boolean running = true;

    public KOF2Dbi() {
        instance = this;
    }

    /**
     * The first call builds the canvas and starts the loop thread. Later calls only raise the
     * resume flags, and activateLoop lets the loop run again.
     */
    protected final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }

        if (!started) {
            game = GameCanvas.getInstance();
            game.init();
            display.setCurrent( game );
            
            thread = new Thread( this);
             
            thread.start();            
        
            started = true;
        } else {
            resumeRequested = true;
            restartRequested = true;
        }
        activateLoop();
    }

    /**
     * Stops the timer, then suspendGame clears loopActive, so the loop stops calling the game
     * until startApp runs again.
     */
    protected final void pauseApp() {
        if( !GameCanvas.paused)
        GameCanvas.lastTickTime = 0;
        //pausa timer
        
        if( GameCanvas.instance != null) {
           GameCanvas.setTimer(true);
        } else {
            GameCanvas.paused = true;
            GameCanvas.lastTickTime = 0;

        }
        suspendGame();
    }

    public static final void suspendGame() {
            loopActive = false;
         
            if( !GameCanvas.paused ) {
               GameCanvas.setTimer(true);
                AssetLoader.stopMusic();
            }
    }
    
    protected static volatile boolean loopActive = true;
    
    public static final void activateLoop() {
        loopActive = true;
    }

    protected final void destroyApp( boolean unconditional) {
                this.running = false;
                loopActive = false;

                notifyDestroyed();
	}

    /**
     * Exits only after destroyApp clears running.
     */
    public final void run() {
         
        while( running) {
           if( loopActive ) {
                GameCanvas.instance.run();
                // Repaints are serviced only while the canvas is shown.
                if( GameCanvas.instance.isShown()){
                        Thread.yield();
                        GameCanvas.instance.serviceRepaints();
                    }
            }
        }
    }

    
}
