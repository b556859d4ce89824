/*
 * Starts the program headless in MicroEmulator, waits up to 10 s for the GameView to become
 * current, then drives it with the same pointer and key calls the device makes. Each test puts a
 * fresh StartScene in place and waits for the paint thread to settle. The tests then check scroll
 * positions, selection, marks and pixel colours read from the canvas's offscreen buffer. All tests
 * share one running program, so those that change settings, size or listeners restore them in
 * finally blocks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the program in MicroEmulator's default 176x220 touch device and uses
 * it through GameView, as the device does.
 */
public class GameViewTest {

    /**
     * Negative codes the canvas reads as up, down and fire.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5;

    static AppController app;
    static GameView view;
    static Field buffer;
    StartScene list;

    @BeforeClass
    public static void startProgram() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.AppController"});
        // Up to 200 polls of 50 ms, 10 s in all, for the MIDlet to start and show its canvas.
        for (int i = 0; i < 200 && view == null; i++) {
            Thread.sleep(50);
            app = (AppController) MIDletBridge.getCurrentMIDlet();
            if (app != null && Display.getDisplay(app).getCurrent() instanceof GameView)
                view = (GameView) Display.getDisplay(app).getCurrent();
        }
    }

    /** Each test starts on a fresh start list at the top, in touch mode. */
    @Before
    public void freshList() throws Exception {
        // onTouch comes first, since an earlier test may have left the controller in direct mode.
        app.onTouch();
        list = new StartScene();
        app.scene = list;
        settle();
    }

    /** Waits until the paint thread has drawn and nothing moves, 10 s at most. */
    void settle() throws InterruptedException {
        app.refresh();
        // Always sleeps once so the requested frame is painted, then goes on sleeping while a
        // fling or smooth scroll runs, up to 100 × 100 ms.
        for (int i = 0; i < 100 && (i == 0 || app.flingActive || app.isScrolling); i++)
            Thread.sleep(100);
    }

    ListItem item(int index) {
        return (ListItem) list.items.elementAt(index);
    }

    void key(int code) {
        view.keyPressed(code);
        view.keyReleased(code);
    }

    void tap(int x, int y) {
        view.pointerPressed(x, y);
        view.pointerReleased(x, y);
    }

    /** Presses at fromY and drags in 10 px steps to toY, as fast as a finger. */
    void drag(int fromY, int toY) throws InterruptedException {
        view.pointerPressed(88, fromY);
        int step = toY < fromY ? -10 : 10;
        // The bound toY + step makes toY itself the last drag point. Example: 150 to 100 drags
        // through 140, 130 and so on down to 100.
        for (int y = fromY + step; y != toY + step; y += step) {
            // 5 ms between steps makes the drag fast enough to fling on release.
            Thread.sleep(5);
            view.pointerDragged(88, y);
        }
    }

    /** An item that keeps the item-local y of the last tap or release on it. */
    static class Probe extends ListItem {
        int y = -1;
        Probe() { super("Probe"); }
        public void handlePointerPressed(int x, int y) { this.y = y; }
        public void handlePointerEvent(int x, int y, int type) { this.y = y; }
    }

    /** Adds a probe at the end of the list, lets it be laid out and scrolls down to it. */
    Probe probeAtTheBottom() throws InterruptedException {
        Probe probe = new Probe();
        list.addItem(probe);
        settle();
        // -1000 is past the list's end, so the scroll clamps to the bottom.
        list.scroll(-1000);
        return probe;
    }

    /** The colour of a pixel of the last frame. */
    int pixel(int x, int y) throws Exception {
        if (buffer == null) {
            // The last frame is read from GameCanvas's private buffer through reflection; the
            // Field is looked up once and cached in a static.
            buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
        }
        int[] rgb = new int[1];
        ((Image) buffer.get(view)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the value compares with getColor's 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startsFullScreenOnTheList() throws Exception {
        assertSame(view, Display.getDisplay(app).getCurrent());
        assertEquals(220, view.height);
        assertTrue(list.contentHeight > view.height);
        assertEquals(AppController.getColor(1), pixel(1, 1));
        boolean text = false;
        // Row 9 lies in the first item's text, which is drawn after 3 px padding; any pixel there
        // that is not background counts as text.
        for (int x = 3; x < 60; x++)
            text |= pixel(x, 9) != AppController.getColor(1);
        assertTrue("first item's text drawn", text);
        assertTrue(item(0).loaded);
        assertFalse(item(list.items.size() - 1).loaded);
    }

    @Test
    public void dragScrollsClampedAtBothEndsAndShowsTheScrollbar() throws Exception {
        // A 50 px drag moves the list 50 px up; later drags past either end clamp to view.height -
        // contentHeight and to 0.
        drag(150, 100);
        assertEquals(-50, list.scroll, 0);
        drag(100, -400);
        assertEquals(view.height - list.contentHeight, list.scroll, 0);
        drag(-400, 400);
        view.pointerReleased(88, 400);
        assertEquals(0, list.scroll, 0);
        // After settling, a small scroll shows the scrollbar for two frames, and by the third
        // frame it has gone.
        settle();
        list.scroll(-10);
        view.paint();
        assertEquals(AppController.getColor(8), pixel(view.width - 3, 50));
        view.paint();
        assertEquals(AppController.getColor(8), pixel(view.width - 3, 50));
        view.paint();
        assertEquals(AppController.getColor(1), pixel(view.width - 3, 50));
    }

    @Test
    public void quickReleaseFlingsAndSlowReleaseStops() throws Exception {
        // 30 px in three steps of 5 ms is a fast release, so the list keeps moving after it.
        drag(150, 120);
        view.pointerReleased(88, 120);
        Thread.sleep(100);
        float moving = list.scroll;
        Thread.sleep(200);
        assertTrue(moving < -30);
        assertTrue("still moving in later frames", list.scroll < moving);
        settle();
        assertFalse("off-screen item unloaded", item(0).loaded);
        float at = list.scroll;
        // Holding still for 250 ms before releasing makes the release slow, so the list stops
        // exactly 30 px lower.
        drag(120, 150);
        Thread.sleep(250);
        view.pointerReleased(88, 150);
        settle();
        assertEquals(at + 30, list.scroll, 0);
    }

    @Test
    public void quickVerticalSwipeScrollsAtOnce() throws Exception {
        // A press and release with no drags between them still scrolls by the vertical distance.
        // With 12 px sideways or a 210 ms hold it is not a swipe, and the scroll stays.
        view.pointerPressed(88, 150);
        view.pointerReleased(88, 100);
        assertEquals(-50, list.scroll, 0);
        view.pointerPressed(88, 150);
        view.pointerReleased(100, 100); // 12 px sideways
        view.pointerPressed(88, 150);
        Thread.sleep(210);
        view.pointerReleased(88, 100);
        assertEquals(-50, list.scroll, 0);
    }

    @Test
    public void tapSelectsAndMarksTheItemUnderIt() throws Exception {
        // y 75 lands on item 3 of the start list, and the tap both selects and marks it.
        tap(88, 75);
        assertSame(item(3), list.getSelectedItem());
        assertTrue(item(3).checked);
        Probe probe = probeAtTheBottom();
        // The probe's list y plus the scroll gives its screen y; a tap 5 px into it must arrive as
        // item-local y 5.
        tap(88, probe.getY() + (int) list.scroll + 5);
        assertSame(probe, list.getSelectedItem());
        assertEquals(5, probe.y);
    }

    @Test
    public void releaseAfterDragReachesTheItemUnderIt() throws Exception {
        drag(30, 70);
        // A release after a drag selects the item under it but does not mark it.
        view.pointerReleased(88, 75);
        assertSame(item(3), list.getSelectedItem());
        assertFalse(item(3).checked);
        Probe probe = probeAtTheBottom();
        drag(110, 100);
        view.pointerReleased(88, probe.getY() + (int) list.scroll + 5);
        assertEquals(5, probe.y);
    }

    @Test
    public void keysMoveTheSelectionOverWrappingItemsAndKeepItInView() throws Exception {
        key(DOWN);
        assertSame(item(1), list.getSelectedItem());
        // The wrapping item 2 is passed over: DOWN from item 1 selects item 3, and UP from item 3
        // returns to item 1.
        key(DOWN);
        assertTrue(item(2).wrapping);
        assertSame(item(3), list.getSelectedItem());
        key(UP);
        assertSame(item(1), list.getSelectedItem());
        settle();
        assertEquals(AppController.getColor(3), pixel(170, item(1).getY() + 1));
        for (int i = 0; i < 7; i++)
            key(DOWN);
        assertSame(item(10), list.getSelectedItem());
        Thread.sleep(100);
        // Mid-scroll the position lies between the top and item 10's top; once settled, item 10 is
        // aligned to the top.
        assertTrue("scrolls smoothly", list.scroll < 0 && list.scroll > -item(10).getY());
        settle();
        assertEquals(-item(10).getY(), list.scroll, 0);
    }

    @Test
    public void withoutPointerEventsListsJumpAtOnce() {
        // In direct mode the same steps land on the target position at once, with no smooth
        // scrolling.
        app.onNoPointerEvents();
        for (int i = 0; i < 8; i++)
            key(DOWN);
        assertEquals(-item(10).getY(), list.scroll, 0);
    }

    @Test
    public void keysReadThroughItemsPastTheEdgesByThirds() {
        // An item crossing an edge is read in steps of a third of the screen height before the
        // selection moves on: 220 / 3 = 73 px.
        tap(88, 210); // item 10 reaches past the bottom edge
        app.onNoPointerEvents();
        key(DOWN);
        assertSame(item(10), list.getSelectedItem());
        assertEquals(-view.height / 3, list.scroll, 0);
        // Sets the scroll to exactly -100, whatever it was before.
        list.scroll(-100 - (int) list.scroll);
        tap(88, 5); // item 4 starts above the top edge
        app.onNoPointerEvents();
        key(UP);
        assertSame(item(4), list.getSelectedItem());
        assertEquals(-100 + view.height / 3, list.scroll, 0);
    }

    @Test
    public void heldKeyStepsOnceIn200msAlignedToTheTop() throws Exception {
        app.onNoPointerEvents();
        key(DOWN);
        // The first repeat steps at once and aligns item 2 to the top; a second repeat within 200
        // ms is ignored.
        view.keyRepeated(DOWN);
        assertSame(item(2), list.getSelectedItem());
        assertEquals(-item(2).getY(), list.scroll, 0);
        view.keyRepeated(DOWN);
        assertSame(item(2), list.getSelectedItem());
        Thread.sleep(210);
        view.keyRepeated(DOWN);
        assertSame(item(3), list.getSelectedItem());
    }

    @Test
    public void onlyActionKeysReachTheSelectedItem() {
        key(DOWN);
        view.keyPressed(FIRE);
        assertTrue(item(1).pressed);
        view.keyReleased(FIRE);
        assertTrue(item(1).checked);
        // '1' leaves the mark as it is, while '5' acts like fire and unmarks the item.
        key('1');
        assertTrue(item(1).checked);
        key('5');
        assertFalse(item(1).checked);
        // With no items, the navigation and action keys must leave nothing selected and throw
        // nothing.
        list.removeAllItems();
        assertNull(list.getSelectedItem());
        key(DOWN);
        view.keyRepeated(UP);
        key(FIRE);
        assertNull(list.getSelectedItem());
    }

    @Test
    public void resizeLaysOutAgainKeepingTheSelectionInView() throws Exception {
        list.scroll(-1000);
        tap(88, 215);
        ListItem last = item(list.items.size() - 1);
        assertSame(last, list.getSelectedItem());
        int height = list.contentHeight;
        try {
            // A narrower canvas rewraps the items, so the content grows, and the selected last
            // item ends at the new bottom edge; the finally block restores 176x220.
            view.sizeChanged(120, 200);
            settle();
            assertEquals(120, view.width);
            assertTrue(list.contentHeight > height);
            assertEquals(200, last.getY() + last.getHeight() + (int) list.scroll);
        } finally {
            view.sizeChanged(176, 220);
        }
    }

    @Test
    public void hiddenOrPausedProgramHoldsTheFlingUntilShown() throws Exception {
        MIDletAccess phone = MIDletBridge.getMIDletAccess(app);
        for (int i = 0; i < 2; i++) {
            list.scroll(1000);
            // The first pass hides the canvas and the second pauses the MIDlet through
            // MicroEmulator; either way the fling holds at -30 until the canvas is shown or the
            // MIDlet started again.
            if (i == 0) view.hideNotify(); else phone.pauseApp();
            drag(150, 120);
            view.pointerReleased(88, 120);
            Thread.sleep(200);
            assertEquals(-30, list.scroll, 0);
            if (i == 0) view.showNotify(); else phone.startApp();
            Thread.sleep(200);
            assertTrue(list.scroll < -30);
            settle();
        }
    }

    @Test
    public void debugLineShowsAtTheBottom() throws Exception {
        Settings.DEBUG = true;
        try {
            view.paint();
            // Looks for the debug green 0x00AA00 only in the bottom text line.
            assertTrue(bottomHasDebugGreen());
        } finally {
            Settings.DEBUG = false;
        }
        view.paint();
        assertFalse(bottomHasDebugGreen());
    }

    boolean bottomHasDebugGreen() throws Exception {
        for (int y = view.height - CanvasConstants.FONT_HEIGHT - 1; y < view.height; y++)
            for (int x = 0; x < view.width; x++)
                if (pixel(x, y) == 0x00AA00) return true;
        return false;
    }

    @Test
    public void pointerListenerTakesTheEventsItConsumes() {
        final StringBuffer seen = new StringBuffer();
        final boolean[] consume = {true};
        view.setPointerListener(new TouchHandler() {
            public boolean onPress(int x, int y) { seen.append('p'); return consume[0]; }
            public boolean onRelease(int x, int y) { seen.append('r'); return consume[0]; }
            public boolean onDrag(int x, int y) { seen.append('d'); return consume[0]; }
        });
        try {
            // While the listener consumes events, it sees press, drag and release, and the list
            // never moves; once it declines them, the swipe scrolls as usual.
            view.pointerPressed(88, 150);
            view.pointerDragged(88, 120);
            view.pointerReleased(88, 120);
            assertEquals("pdr", seen.toString());
            assertEquals(0, list.scroll, 0);
            consume[0] = false;
            view.pointerPressed(88, 150);
            view.pointerReleased(88, 100);
            assertEquals(-50, list.scroll, 0);
        } finally {
            view.setPointerListener(null);
        }
    }

    @Test
    public void listCallsForTheProgram() throws Exception {
        try {
            // A null item is refused with a NullPointerException.
            list.addItem(null);
            fail("null item added");
        } catch (NullPointerException e) {
        }
        int height = list.contentHeight;
        ListItem extra = new ListItem("Extra");
        list.addItem(extra);
        Thread.sleep(100); // the change asks for the frame that lays the list out
        // Extra is one line high like item 0, so the content grows by exactly that height.
        assertEquals(height + item(0).getHeight(), list.contentHeight); // one line each
        // On this list addChild takes only items on screen: item 0 joins, the extra item at the
        // bottom does not.
        list.addChild(item(0));
        list.addChild(extra);
        assertTrue(list.children.contains(item(0)));
        assertFalse("off-screen child added", list.children.contains(extra));
    }

    @Test
    public void lockedSceneTakesNoInput() throws Exception {
        // With inputLocked set, drags, taps and keys change neither the scroll, the marks nor the
        // selection.
        list.inputLocked = true;
        drag(150, 120);
        view.pointerReleased(88, 120);
        tap(88, 75);
        ListItem selected = list.getSelectedItem();
        key(DOWN);
        view.keyPressed(FIRE);
        assertEquals(0, list.scroll, 0);
        assertFalse(item(3).checked);
        assertSame(selected, list.getSelectedItem());
        assertFalse(item(3).pressed);
    }
}
