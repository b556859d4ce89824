/*
 * Starts the program once: reads the debug flag from the MIDlet attribute, makes the start list
 * the scene, shows the canvas and starts a paint thread. The thread sleeps on this object's
 * monitor until refresh() asks for a frame or a drag, fling or smooth scroll is running.
 * destroyApp stops it by clearing the thread field and waking it. The thread also counts frames
 * per whole second into fps.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the canvas and the start scene, and runs the paint
 * thread that draws a frame while one is asked for or the scene moves.
 */
public class AppController extends MIDlet implements Runnable {

    /** Least time between two frames, milliseconds. */
    private static final int FRAME_DELAY = 20;

    /** The running controller. */
    static AppController instance;

    /** The scene shown. */
    Scene scene;
    /** true - the phone paused the program or hid its canvas. */
    boolean paused;
    /** true - a touch drag or the fling after it moves the scene. */
    boolean flingActive;
    /** true - the scene scrolls smoothly toward a target. */
    boolean isScrolling;
    /** Frames painted in the last whole second. */
    int fps;

    private GameView view;
    private Thread thread;
    /** true - a frame was asked for and not painted yet. */
    private boolean frameRequested;
    /** true - the device has no pointer events: lists jump at once. */
    private boolean direct;

    /**
     * A view already made means this call is a resume, so no second canvas or paint thread is
     * created.
     */
    protected void startApp() {
        if (view != null) {
            paused = false;
            refresh();
            return;
        }
        // Set first, since the Scene constructor takes its controller from this field.
        instance = this;
        Settings.DEBUG = "true".equals(getAppProperty("Debug"));
        scene = new StartScene();
        view = new GameView(this);
        Display.getDisplay(this).setCurrent(view);
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        synchronized (this) {
            thread = null;
            notify();
        }
    }

    public void run() {
        long second = System.currentTimeMillis();
        int frames = 0;
        while (true) {
            synchronized (this) {
                // Testing and waiting while holding the lock means a refresh() cannot slip in
                // unseen between the test and wait().
                while (thread == Thread.currentThread()
                    && !frameRequested && !flingActive && !isScrolling) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (thread != Thread.currentThread()) return;
                // Cleared before painting, so a refresh() asked for during the paint gets one more
                // frame.
                frameRequested = false;
            }
            view.paint();
            frames++;
            long now = System.currentTimeMillis();
            // Example: if 48 frames were painted when a whole second has passed, fps becomes 48
            // and stays so until the next second.
            if (now - second >= 1000) {
                fps = frames;
                frames = 0;
                second = now;
            }
            try {
                // The sleep keeps a running motion to at most one frame per 20 ms, about 50 frames
                // a second.
                Thread.sleep(FRAME_DELAY);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Asks the paint thread for a frame. */
    public synchronized void refresh() {
        frameRequested = true;
        notify();
    }

    public boolean isDragging() {
        return flingActive;
    }

    public boolean isDirect() {
        return direct;
    }

    public void onNoPointerEvents() {
        direct = true;
    }

    public void onTouch() {
        direct = false;
    }

    /**
     * The program's colours.
     *
     * @param index 1 background, 2 item text, 3 selected item, 4 pressed item,
     * 5 selected item text, 6 item mark, 8 scrollbar
     */
    public static int getColor(int index) {
        switch (index) {
        case 1: return 0x20262E;
        case 2: return 0xD8DCE0;
        case 3: return 0x2E5C8A;
        case 4: return 0x1B3A5C;
        case 5: return 0xFFFFFF;
        case 6: return 0xE0A030;
        case 8: return 0x8090A0;
        // Index 7 and any other unlisted index give black.
        default: return 0x000000;
        }
    }
}
