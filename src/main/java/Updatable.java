/*
 * Contract for objects that are updated, drawn, disposed and given key events.
 */
import javax.microedition.lcdui.Graphics;

public interface Updatable {

    public void update();
    public void render(Graphics g);
    public void dispose();
    public void keyPressed( int key );
    public void keyReleased( int key );

}
