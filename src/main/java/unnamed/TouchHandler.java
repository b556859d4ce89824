package unnamed;

/**
 * Takes pointer events before the canvas does; see
 * {@link GameView#setPointerListener(TouchHandler)}.
 */
public interface TouchHandler {

    /** @return true to consume the press */
    boolean onPress(int x, int y);

    /** @return true to consume the release */
    boolean onRelease(int x, int y);

    /** @return true to consume the drag */
    boolean onDrag(int x, int y);
}
