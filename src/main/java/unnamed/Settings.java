package unnamed;

/**
 * Program settings.
 */
public class Settings {

    /** The canvas asks for full-screen mode. */
    public static boolean FULL_SCREEN = true;

    /**
     * Draws the debug line; set at start from the MIDlet attribute
     * <code>Debug</code>.
     */
    public static boolean DEBUG = false;
}
