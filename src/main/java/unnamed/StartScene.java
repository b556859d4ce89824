/*
 * Builds the start list by reading /items.txt as UTF-8 one character at a time. Each newline-ended
 * line becomes a ListItem, and carriage returns are dropped.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Graphics;

/**
 * The list the program starts with: one item a line of the resource
 * <code>/items.txt</code>.
 */
public class StartScene extends ScrollableItemList {

    public StartScene() {
        super("StartScene", null);
        try {
            Reader in = new InputStreamReader(getClass().getResourceAsStream("/items.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // Text after the last newline never becomes an item, and a read error keeps the items
            // read so far.
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    addItem(new ListItem(line.toString()));
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    public void paint(Graphics g, int w, int h) {
        paintItems(g, w, h);
    }
}
