/*
 * Runs the game as a MIDlet. On first start it loads the world from the bundled resource and
 * builds a canvas. Each start then launches a thread that calls tick and requests a repaint about
 * every 150 ms, until pause or destroy clears the running flag. The tick updates and then advances
 * the frame of every active sprite. The paint fills the view white and draws only the sprites that
 * report being on screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The game's MIDlet: loads the shipped world and, every tick, updates, animates and draws its
// active sprites.
public class Game extends MIDlet implements Runnable {
    private Canvas canvas;
    /**
     * The lifecycle callbacks write this flag and the loop thread reads it, so volatile makes the
     * change visible to the loop.
     */
    private volatile boolean running;

    protected void startApp() throws MIDletStateChangeException {
        // Only the first start loads the world and builds the canvas; a resume after pauseApp
        // reuses both.
        if (this.canvas == null) {
            try {
                WorldMap.load(this.getClass().getResourceAsStream("/world.txt"));
            } catch (Exception e) {
                // A missing or malformed world file makes the start fail instead of running with
                // no map.
                throw new MIDletStateChangeException(e.toString());
            }
            this.canvas = new Canvas() {
                protected void paint(Graphics g) {
                    // The view size is refreshed before drawing because screenX and screenY centre
                    // on half of it.
                    WorldMap.viewWidth = this.getWidth();
                    WorldMap.viewHeight = this.getHeight();
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, WorldMap.viewWidth, WorldMap.viewHeight);
                    for (int i = 0; i < WorldMap.sprites.size(); i++) {
                        Sprite sprite = (Sprite) WorldMap.sprites.elementAt(i);
                        if (sprite.isOnScreen())
                            sprite.paint(g);
                    }
                }
            };
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        this.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            Game.tick();
            this.canvas.repaint();
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Every active sprite is updated before it advances its frame, in list order.
     */
    static void tick() {
        for (int i = 0; i < WorldMap.sprites.size(); i++) {
            Sprite sprite = (Sprite) WorldMap.sprites.elementAt(i);
            sprite.update();
            sprite.nextFrame();
        }
    }
}
