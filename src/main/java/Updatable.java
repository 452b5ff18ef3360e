import javax.microedition.lcdui.Graphics;

/**
 * Per-frame object: update advances its state, render draws it to the given Graphics.
 */
public interface Updatable {

    public void update();
    public void render(Graphics g);
    public void init();
    public void setPhase( int p );
    public void setLevel( int l );

}
