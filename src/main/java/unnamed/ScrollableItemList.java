package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Single-column scrollable container for {@link ListItem}s.
 *
 * <p>It owns the item collection, keeps the selected item visible, handles list
 * keyboard navigation, applies smooth scrolling, and draws the slim scrollbar
 * indicator on the right edge.</p>
 *
 * <p><b>Scroll/content height:</b> {@link #contentHeight} is the sum of every
 * item height and is maintained by layout.</p>
 */
public abstract class ScrollableItemList
    extends Scene
    implements CanvasConstants {

    /** The items this window renders */
    protected Vector items;

    /**
     * Null until something is selected; ensureSelection fills it in lazily.
     */
    private ListItem selectedItem;
    /** The most recent viewport height supplied by paint calls. */
    private int viewHeight;

    /**
     * The scroll value an item must move to. This value is used to animate the
     * menu movement smoothly to be rendered
     */
    private int targetScroll = 0;
    /**
     * Layout is marked dirty whenever item content changes so the next paint
     * can rebuild item positions before rendering.
     */
    private boolean layoutDirty;
    private long lastActionTime;
    /**
     * The number of frames the scrollbar has been drawn since the last scroll movement.
     */
    private int scrollBarFrames;

    /**
     * Creates a scrollable list scene.
     *
     * @param classname name passed to {@link Scene}
     * @param parent parent scene
     * @param items vector of {@link ListItem}s
     */
    protected ScrollableItemList(String classname, Scene parent, Vector items) {
        super(classname, parent);
        this.items = items;
    }

    /**
     * Creates a scrollable list scene with an empty item vector.
     *
     * @param classname name passed to {@link Scene}.
     * @param parent parent scene
     */
    protected ScrollableItemList(String classname, Scene parent) {
        this(
            classname,
            parent,
            new Vector()
            );
    }

    /**
     * Lays out the items when needed, paints the visible ones and the
     * scrollbar, and advances the smooth scrolling.
     *
     * @param g graphics context for the current item viewport
     * @param w viewport width in pixels
     * @param h viewport height in pixels
     */
    protected void paintItems(Graphics g, int w, int h) {

        //A width change requires a new layout.
        boolean resized = viewWidth != w;

        //Remember dimensions for interaction hit testing.
        viewWidth = w;
        viewHeight = h;

        //Rebuild item geometry only when the logical content changed. Empty
        //lists keep a zero content height, hence the additional check.
        if (contentHeight == 0 || layoutDirty || resized) {
            //Clear the dirty state before positioning items.
            layoutDirty = false;
            int y = 0;
            for (int i = 0; i < items.size(); i++) {
                ListItem item = (ListItem) items.elementAt(i);
                if (item != null) {
                    item.setWidth(w);
                    item.setY(y);
                    // Each item's index is its vector position. Null entries are skipped but keep
                    // their slot, so indexes can have gaps in height order.
                    item.setIndex(i);
                    y += item.getHeight();
                }
            }
            //Cache total scrollable length for the current layout.
            contentHeight = y;
        }
        //Keep the selection visible after a resize.
        if (resized) realignSelection();
        // Stops painting entirely once scroll has grown beyond ±65535.
        if (Math.abs(scroll) > 65535.0F) return;

        //DRAG OVERSHOOT
        if (scroll < -contentHeight + viewHeight 
            && scroll != 0
            && !controller.isScrolling) {
            scroll = -contentHeight + viewHeight;
        }
        if (scroll > 0) {
            scroll = 0;
        }

        int y = 0;
        // Items are positioned with the scroll truncated to whole pixels.
        int scrollOffset = (int) this.scroll;

        //Renders all visible items
        try {
            for (int i = 0; i < items.size(); i++) {
                ListItem item = (ListItem) items.elementAt(i);
                if (item != null) {
                    int itemHeight = item.getHeight();
                    int itemY = scrollOffset + y;
                    if (itemY + itemHeight > 0 && itemY < h) {
                        if (!item.loaded) item.load();
                        item.paint(g, w, 0, itemY, scrollOffset);
                    } else {
                        if (item.loaded) item.unload();
                    }
                    y += itemHeight;
                }
            }
            //Keep content height in sync with the rendered loop.
            contentHeight = y;
        } catch (Exception e) {

        }

        // The scrollbar is drawn only for the first two frames after scrollBy or an animation step
        // resets scrollBarFrames. For example, with viewHeight 200, h 200 and contentHeight 800,
        // the bar is 50 px tall, and at scroll -400 its top is at y = 100.
        if (scrollBarFrames < 2 && contentHeight > 0 && contentHeight > viewHeight) {
            scrollBarFrames++;
            //Scrollbar
            g.setColor(AppController.getColor(8));
            int scrollBarWidth = 4;
            int scrollBarHeight = (int) ((viewHeight / (float) (contentHeight <= 0 ? 1
                : contentHeight)) * h);
            g.fillRect(w - scrollBarWidth, (int) (-scroll / (float) (
                contentHeight <= 0 ? 1 : contentHeight) * h), scrollBarWidth - 2, scrollBarHeight);
        }
        // A targetScroll above zero means no animation is pending, because every real scroll value
        // is zero or negative. Setting it back to 1 below ends the animation, and setScroll only
        // ever stores values that are zero or less, so any call to it starts one.
        if (targetScroll <= 0) {
            scrollBarFrames = 0;
            //Smooth scrolling
            controller.isScrolling = true;
            if (Math.abs(scroll - targetScroll) < 1) {
                scroll = targetScroll;
                targetScroll = 1;
                controller.isScrolling = false;
            } else {
                scroll = Interpolator.interpolate(scroll, targetScroll, 1f 
                    / 0.25f, 20);
            }

            if (scroll > 0) {
                scroll = 0;
                targetScroll = 1;
                controller.isScrolling = false;
            }
            if (scroll < -contentHeight + viewHeight) {
                scroll = -contentHeight + viewHeight;
                targetScroll = 1;
                controller.isScrolling = false;
            }
        }
    }

    /**
     * Applies an immediate scroll delta, clamped to the valid content range.
     *
     * @param dy number of pixels to move; positive values move content toward
     * the top of the screen
     */
    protected boolean scrollBy(int dy) {
        if (inputLocked) return false;
        // The valid range for scroll is from -(contentHeight - viewHeight) up to 0. When the
        // content fits in the view, the range is only 0.
        if (contentHeight != 0 && contentHeight > viewHeight) {
            if (scroll + dy < (-contentHeight + viewHeight)) {
                scroll = -contentHeight + viewHeight;
                return false;
            }

            if (dy == 0) return false;
            scroll += dy;
            if (scroll > 0) {
                scroll = 0;
                return false;
            }
            scrollBarFrames = 0;
            // Cancels any pending animation so that it does not override the direct movement.
            targetScroll = 1;
            // Returns true only when scroll actually moved without being clamped.
            return true;
        } else {
            scroll = 0;
            return false;
        }
    }

    /**
     * Adds the child to the scene only while it is visible in the list.
     *
     * @param child item to add.
     */
    public void addChild(ListItem child) {
        // The child joins the scene only while it intersects the viewport at the time of this
        // call.
        if (isItemVisible(child)) super.addChild(child);
    }

    /**
     * Forwards press events to the item containing the tap point.
     *
     * @param x screen-space x coordinate of the press
     * @param y screen-space y coordinate of the press
     */
    protected void handlePointerPressed(int x, int y) {
        if (inputLocked) return;
        int itemTop = 0;
        int scroll = (int) this.scroll;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item != null) {
                int itemHeight = item.getHeight();
                // The bounds are strict, so a press exactly on the boundary between two items
                // reaches neither.
                if (y > scroll + itemTop && y < scroll + itemTop + itemHeight) {
                    selectItem(item);
                    item.handlePointerPressed(x, y - scroll - itemTop);
                }
                itemTop += itemHeight;
            }
        }
    }

    /**
     * Forwards generic pointer events to the item containing a drag point.
     *
     * @param x screen-space x coordinate of the event
     * @param y screen-space y coordinate of the event
     * @param type implementation-specific pointer event type
     */
    protected void handlePointerEvent(int x, int y, int type) {
        int itemTop = 0;
        int scroll = (int) this.scroll;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item != null) {
                int itemHeight = item.getHeight();
                if (y > scroll + itemTop && y < scroll + itemTop + itemHeight) {
                    selectItem(item);
                    item.handlePointerEvent(x, y - scroll - itemTop, type);
                }
                itemTop += itemHeight;
            }
        }
    }

    /**
     * Handles list navigation keys and forwards remaining input to the item.
     *
     * <p>Arrow keys move selection and keep it visible. Other gameplay buttons
     * are forwarded to the selected item for item-level activation.</p>
     *
     * @param key key code or translated game action
     */
    protected void handleKeyPressed(int key) {
        if (inputLocked) return;
        // While a drag is in progress and an item is already selected, navigation keys do not
        // reset the selection.
        if (!(controller.isDragging() && selectedItem != null)) {
            if ((key >= -7 && key <= -1) || (key >= 1 
                && key <= Canvas.KEY_NUM9)) {
                controller.refresh();
                if (!ensureSelection()) return;
            }
        }
        if (key == -1) {
            // When the top of the selected item is above the view, this scrolls up by a third of
            // the view instead of changing the selection, so tall items can be read through. With
            // viewHeight 300, scroll moves by 100.
            if (selectedItem.getY() < -scroll) {
                setScroll((int) scroll + viewHeight / 3);
            } else {
                if (selectedItem.getIndex() == 0) {
                    if (-scroll < viewHeight / 4) {
                        setScroll(0);
                    }
                    return;
                } else {
                    selectItem((ListItem) items.elementAt(selectedItem
                        .getIndex() - 1));
                    // Items marked wrapping are stepped over, unless stepping would go past the
                    // first item.
                    if (selectedItem.wrapping 
                        && selectedItem.getIndex() != 0) {
                        selectItem((ListItem) items.elementAt(selectedItem
                            .getIndex() - 1));
                    }
                }
                // A 24 px margin makes an item that only peeks in at an edge count as hidden,
                // which brings it fully to the top.
                if (!isItemVisible(selectedItem, 24)) {
                    setScroll(-selectedItem.getY());
                }
            }
        } else if (key == -2) {
            // -(scroll - viewHeight) is the content-space y of the view's bottom edge. When the
            // selected item reaches past it, this scrolls down by a third of the view first.
            if (selectedItem.getY() + selectedItem.getHeight() > -(scroll
                - viewHeight)) {
                setScroll((int) scroll - viewHeight / 3);
            } else {
                if (selectedItem.getIndex() == items.size() - 1) {
                    return;
                } else {
                    selectItem((ListItem) items.elementAt(selectedItem
                        .getIndex() + 1));
                    // Items marked wrapping are stepped over, unless stepping would go past the
                    // last item.
                    if (selectedItem.wrapping 
                        && selectedItem.getIndex() 
                        != items.size() - 1) {
                        selectItem((ListItem) items.elementAt(selectedItem
                            .getIndex() + 1));
                    }
                }
                if (!isItemVisible(selectedItem, 24)) {
                    setScroll(-selectedItem.getY());
                }
            }
            if (scroll < -contentHeight + viewHeight) {
                scroll = -contentHeight + viewHeight;
            }
        }
        //Only action keys are passed on to the selected item
        if (!((key <= -3 && key >= -7) || key == 8 
            || key == Canvas.KEY_NUM5)) {
            return;
        }
        if (ensureSelection()) {
            selectedItem.handleKeyPressed(key);
        }
    }

    /**
     * Forwards release events to the selected item for non-navigation keys.
     *
     * @param key key code or translated game action
     */
    protected void handleKeyReleased(int key) {
        if (inputLocked) return;
        //Only action keys are passed on to the selected item
        if (!((key <= -3 && key >= -7) || key == 8 
            || key == Canvas.KEY_NUM5)) {
            return;
        }
        if (ensureSelection()) {
            selectedItem.handleKeyReleased(key);
        }
    }

    /**
     * Processes fast directional key repeats.
     *
     * @param key held key code or translated game action.
     */
    protected void handleKeyRepeat(int key) {
        if (inputLocked) return;
        // Repeats are limited to one step every 200 ms. The timestamp below is updated for any key
        // that gets through, not just for the arrows.
        if (System.currentTimeMillis() - lastActionTime < 200) {
            return;
        }
        if ((key == -1 || key == -2) && selectedItem != null) {
            if (key == -1) {
                if (selectedItem.getIndex() == 0) {
                    if (-scroll < viewHeight / 4) {
                        setScroll(0);
                    }
                    return;
                } else {
                    selectItem((ListItem) items.elementAt(selectedItem
                        .getIndex() - 1));
                }
            } else if (key == -2) {
                if (selectedItem.getIndex() == items.size() - 1) {
                    if (selectedItem.getY() + selectedItem.getHeight() 
                        > -(scroll - viewHeight)) {
                        setScroll((int) scroll - viewHeight / 3);
                    }
                    return;
                } else {
                    selectItem((ListItem) items.elementAt(selectedItem
                        .getIndex() + 1));
                }
            }
            // Repeats always align the new item to the top of the view, without the third-of-view
            // stepping.
            setScroll(-selectedItem.getY());
            if (scroll < -contentHeight + viewHeight) {
                scroll = -contentHeight + viewHeight;
            }
        }
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * Returns false only for an empty list. Otherwise it prefers the first visible item, and if
     * none is visible it falls back to the first item and jumps to the top.
     */
    private boolean ensureSelection() {
        if (items.size() == 0) {
            selectedItem = null;
            return false;
        }
        if (selectedItem == null) {
            //Try to select one of the visible items instead
            for (int i = 0; i < items.size(); i++) {
                ListItem item = (ListItem) items.elementAt(i);
                if (item != null && isItemVisible(item)) {
                    selectedItem = item;
                    selectedItem.select();
                    return true;
                }
            }

            if (selectedItem == null) {
                selectedItem = (ListItem) items.elementAt(0);
                scroll = 0;
                selectedItem.select();
                return true;
            }
        }
        if (!isItemVisible(selectedItem)) {
            setScroll(-selectedItem.getY());
        }
        selectedItem.select();
        return true;
    }

    private void realignSelection() {
        if (selectedItem == null || items.size() == 0) return;
        if (!isItemVisible(selectedItem)) setScroll(-selectedItem.getY());
    }

    /**
     * In direct mode this jumps at once; otherwise it sets the goal for the smooth scrolling in
     * paintItems.
     */
    private void setScroll(int scroll) {
        if (scroll > 0) {
            scroll = 0;
        }
        if (controller.isDirect()) {
            this.scroll = scroll;
        } else {
            targetScroll = scroll;
        }
        notifyScrollChanged();
    }

    /**
     * Tests whether a list item intersects the currently visible viewport.
     *
     * @param item candidate list item owned by this list
     */
    protected boolean isItemVisible(ListItem item) {
        return isItemVisible(item, 0);
    }

    /**
     * Tests whether a list item intersects the currently visible viewport.
     *
     * @param item candidate list item owned by this list.
     * @param padding extra pixels required inside each viewport edge.
     */
    protected boolean isItemVisible(ListItem item, int padding) {
        // Items that are not in this list are never reported as visible.
        if (!items.contains(item)) {
            return false;
        }
        int itemY = (int) scroll + item.getY();
        int itemBottom = itemY + item.getHeight();
        // With padding 24 and viewHeight 300, an item whose top is at 290 fails because 290 is not
        // less than 276.
        if (itemBottom - padding > 0 && itemY < viewHeight - padding) {
            return true;
        }
        return false;
    }

    /**
     * Adds an item to the backing vector.
     *
     * @param item Item that should be added to the window, and be displayed
     */
    public void addItem(ListItem item) {
        if (item == null) throw new NullPointerException("item");
        items.addElement(item);
        // The list becomes the owner of the item. removeAllItems clears ownership again.
        item.setOwner(this);
        invalidateLayout();
    }

    /**
     * Removes all elements and resets scroll position
     */
    protected void removeAllItems() {
        for (int i = 0; i < items.size(); i++) {
            ((ListItem) items.elementAt(i)).setOwner(null);
        }
        items.removeAllElements();
        selectedItem = null;
        contentHeight = 0;
        scroll = 0;
    }

    protected void invalidateLayout() {
        layoutDirty = true;
        // Layout listeners are notified only after the first paint has set viewWidth.
        if (viewWidth != 0) notifyScrollChanged();
    }

    private void selectItem(ListItem item) {
        // Does nothing when the item is already selected, so select() is not called twice. The
        // previous item is deselected before the new one is selected.
        if (selectedItem == item) return;
        if (selectedItem != null) selectedItem.deselect();
        selectedItem = item;
        item.select();
    }

    /**
     * Gets the item used currently
     * @return ListItem selected in the menu, or null if nothing is selected
     */
    public ListItem getSelectedItem() {
        return selectedItem;
    }
}
