/*
 * Base of the program's screens. The public input calls (tap, pointerUp, the key calls and scroll)
 * forward to abstract hooks. hide and show set the controller's paused flag, and show also asks
 * for a frame. The constructor takes the controller from AppController.instance, so a scene can
 * only be built after the MIDlet has started. Scroll position, content height and view width are
 * the state that subclasses lay out and paint with.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the program that {@link GameView} paints and hands the user's
 * input to. The public input calls hand on to the protected hooks that the
 * concrete scenes override.
 */
public abstract class Scene {

    /** Event type handed to {@link #handlePointerEvent} when the pointer is lifted. */
    public static final int POINTER_RELEASED = 1;

    /** The running controller. */
    protected AppController controller;
    /** Scroll position in pixels; zero or negative. */
    protected float scroll;
    /** Height of all content in pixels. */
    protected int contentHeight;
    /** Width the scene was last painted at. */
    protected int viewWidth;
    /** true - the scene takes no user input. */
    protected boolean inputLocked;

    protected String classname;
    protected Scene parent;
    /** Items added to the scene with {@link #addChild(ListItem)}. */
    protected Vector children = new Vector();

    /**
     * @param classname name of the scene
     * @param parent scene this one was opened from, or null
     */
    public Scene(String classname, Scene parent) {
        this.classname = classname;
        this.parent = parent;
        controller = AppController.instance;
    }

    /**
     * Draws the scene.
     *
     * @param g graphics of the canvas
     * @param w width in pixels
     * @param h height in pixels
     */
    public abstract void paint(Graphics g, int w, int h);

    /**
     * A tap: the pointer was pressed and released in place.
     *
     * @param duration milliseconds the pointer was down
     */
    public void tap(int x, int y, int duration) {
        // The duration is not used here; a tap reaches only the pressed hook.
        handlePointerPressed(x, y);
    }

    /** The pointer was lifted. */
    public void pointerUp(int x, int y) {
        handlePointerEvent(x, y, POINTER_RELEASED);
    }

    /**
     * Scrolls the scene at once.
     *
     * @return true if the scene moved by the whole delta
     */
    public boolean scroll(int dy) {
        return scrollBy(dy);
    }

    public boolean isLocked() {
        return inputLocked;
    }

    public void keyPressed(int key) {
        handleKeyPressed(key);
    }

    public void keyReleased(int key) {
        handleKeyReleased(key);
    }

    public void keyRepeated(int key) {
        handleKeyRepeat(key);
    }

    /** The canvas was hidden: motion stops. */
    public void hide() {
        controller.paused = true;
    }

    /** The canvas is shown again: motion resumes. */
    public void show() {
        controller.paused = false;
        // Asks for a frame so the shown canvas is drawn again at once.
        controller.refresh();
    }

    public void addChild(ListItem child) {
        // Appends as is; a Vector keeps duplicates.
        children.addElement(child);
    }

    /** Asks for a frame, so a change of the scroll position is painted. */
    protected void notifyScrollChanged() {
        controller.refresh();
    }

    protected abstract void handlePointerPressed(int x, int y);

    protected abstract void handlePointerEvent(int x, int y, int type);

    protected abstract void handleKeyPressed(int key);

    protected abstract void handleKeyReleased(int key);

    protected abstract void handleKeyRepeat(int key);

    /**
     * Returns true only if the whole dy was applied, which is what scroll() reports.
     */
    protected abstract boolean scrollBy(int dy);
}
