package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Drawing constants shared by the canvas and the scenes.
 */
public interface CanvasConstants {

    /** The program's small font. */
    Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Height of {@link #FONT} in pixels. */
    int FONT_HEIGHT = FONT.getHeight();
}
