/*
 * Holds one text entry of a list, wraps it at spaces to the width it is given, and takes its
 * height from the line count plus padding. Wrapped lines are kept only between load() and
 * unload(), so off-screen items can drop them while their height stays known; paint() needs a
 * loaded item. The selected, pressed and checked flags pick the fill, the mark bar and the text
 * colour, and touch or key calls flip the mark.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A line of text in a {@link ScrollableItemList}, wrapped to the list's width.
 *
 * <p>A tap marks or unmarks the item; so does an action key, on its release.
 * The item is drawn pressed while the key is down.</p>
 */
public class ListItem implements CanvasConstants {

    /** Space around the text in pixels. */
    private static final int PADDING = 3;

    /** true - the wrapped lines are held, ready to draw. */
    public boolean loaded;
    /** true - the text takes more than one line. */
    public boolean wrapping;
    /** true - the item is marked. */
    public boolean checked;
    /** true - an action key is down on the item. */
    public boolean pressed;

    private final String text;
    /** The wrapped lines while loaded, otherwise null. */
    private Vector lines;
    private boolean selected;
    private int width;
    private int height;
    private int y;
    private int index;
    private ScrollableItemList owner;

    public ListItem(String text) {
        this.text = text;
    }

    /**
     * Wraps the text to the width; the height follows from the lines.
     */
    public void setWidth(int width) {
        // Wraps even when unloaded, since layout needs the height; the lines are kept only if the
        // item is loaded.
        this.width = width;
        Vector wrapped = wrap();
        height = wrapped.size() * FONT_HEIGHT + 2 * PADDING;
        wrapping = wrapped.size() > 1;
        if (loaded) lines = wrapped;
    }

    /** Breaks the text into lines at spaces, as many words a line as fit. */
    private Vector wrap() {
        Vector result = new Vector();
        int max = width - 2 * PADDING;
        String line = null;
        int start = 0;
        // The <= bound lets the last word, the one after the last space, be taken. Example: "a b"
        // gives "a" then "b". An empty text still gives one empty line, so the item is one line
        // high.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) end = text.length();
            String word = text.substring(start, end);
            String joined = line == null ? word : line + " " + word;
            // The first word of a line is never moved, so a word wider than max stays whole on a
            // line of its own.
            if (line != null && FONT.stringWidth(joined) > max) {
                result.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        result.addElement(line);
        return result;
    }

    /** Makes the item ready to draw. */
    public void load() {
        lines = wrap();
        loaded = true;
    }

    /** Lets the wrapped lines go; the height stays. */
    public void unload() {
        lines = null;
        loaded = false;
    }

    /**
     * Draws the item.
     *
     * @param w width in pixels
     * @param x left edge on the screen
     * @param y top edge on the screen
     * @param scroll scroll position of the list
     */
    public void paint(Graphics g, int w, int x, int y, int scroll) {
        if (selected) {
            g.setColor(AppController.getColor(pressed ? 4 : 3));
            g.fillRect(x, y, w, height);
        }
        if (checked) {
            g.setColor(AppController.getColor(6));
            // The mark is a bar PADDING - 1 px wide at the left edge, inside the space the text
            // keeps clear.
            g.fillRect(x, y, PADDING - 1, height);
        }
        g.setColor(AppController.getColor(selected ? 5 : 2));
        g.setFont(FONT);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x + PADDING,
                y + PADDING + i * FONT_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
        pressed = false;
    }

    public void setOwner(ScrollableItemList owner) {
        this.owner = owner;
    }

    /** A tap on the item marks or unmarks it. */
    public void handlePointerPressed(int x, int y) {
        checked = !checked;
    }

    /** Lifting the pointer over the item lets go of a pressed key's look. */
    public void handlePointerEvent(int x, int y, int type) {
        pressed = false;
    }

    public void handleKeyPressed(int key) {
        pressed = true;
    }

    /** Releasing the action key marks or unmarks the item. */
    public void handleKeyReleased(int key) {
        // Only a press made on this item counts; deselect() clears pressed, so a release after the
        // selection moved away marks nothing.
        if (pressed) checked = !checked;
        pressed = false;
    }

    public int getHeight() {
        return height;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
