/*
 * Builds, scrolls and paints a vertical list of menu entries and turns key presses into
 * selections. Entries come in through addItem, addEntry and addEntryWithHelp; text blocks are
 * wrapped by wrapText into rows of type 1. reset() lays the list out and picks the first
 * selectable row. handleKey moves the selection through moveSelection, cycles option values, or
 * passes the chosen entry to the listener. paint draws the title, soft-key labels, scroll arrows,
 * cursor and the rows from firstVisible onward. While animated is set, a static thread repaints
 * the canvas every 100 ms; visibleCount stays -1 until layoutItems first runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Menu item list with navigation
public final class ItemMenu implements Runnable {
    public int anchor;
    public static Actor cursor;
    private int visibleCount;
    public int selectedIndex;
    public int titleImage;
    public int titleText;
    public int leftOffset;
    public int topOffset;
    public boolean animated;
    private int firstVisible;
    public boolean disabled;
    public MenuItem nextItem;
    public MenuItem fallbackItem;
    public int width;
    public int height;
    private String leftLabel;
    private String rightLabel;
    public Vector items;
    public MenuItem selectedItem;
    public GameCanvas listener;
    public static volatile Thread thread;
    public int contentHeight;
    public boolean leftArrow;
    public boolean rightArrow;
    public static GameCanvas canvas;
    public int flags;

    /**
     * The height passed in is reduced by the title image height, the font-1 line height and a
     * 4-pixel gap, so the stored height is the area below the title; paint translates by the same
     * amounts. leftOffset ends up as width - 15, overriding the -20 set first.
     */
    public ItemMenu(int width, int height, int titleImage, int titleText) {
        this.anchor = 24;
        this.leftOffset = -20;
        this.visibleCount = -1;
        this.selectedIndex = -1;
        this.titleImage = -1;
        this.titleText = -1;
        this.topOffset = 25;
        this.contentHeight = -1;
        this.items = new Vector();
        this.width = width;
        this.height = height;
        if (titleImage >= 0) {
            this.titleImage = titleImage;
            this.height -= GMIDlet.imageHeight(titleImage);
        }
        if (titleText >= 0) {
            this.titleText = titleText;
            this.height -= GMIDlet.fontHeight(1);
        }
        if (titleText >= 0 || titleImage >= 0) {
            this.height -= 4;
        }
        this.leftOffset = width - 15;
    }

    /**
     * Unlike the wrapped text rows made by addEntry, an item added here gets this menu as its
     * owner.
     */
    public final void addItem(MenuItem item) {
        this.items.addElement(item);
        item.owner = this;
    }

    /**
     * Type 2 with non-null data becomes text rows and returns null. A String is cut at each
     * newline and each piece is wrapped to width - 10 pixels in font 2. A String[] is handled by
     * recursing on each element. Any other type, and type 2 with null data, adds one owned entry
     * and returns it.
     */
    public final MenuItem addEntry(int type, Object data) {
        if (type == 2 && data != null) {
            if (data instanceof String) {
                String str = (String) data;
                int start = 0;
                int end;
                if ((end = str.indexOf("\n")) < 0) {
                    end = str.length();
                }
                while (start < str.length()) {
                    String[] lines = wrapText(str.substring(start, end), this.width - 10, 2);
                    for (int i = 0; i < lines.length; i++) {
                        this.items.addElement(new MenuItem(1, null, lines[i]));
                    }
                    // Skipping past the newline means a trailing newline adds no row: for "ab\n",
                    // start becomes 3, which equals the length, so the loop ends.
                    start = end + 1;
                    if ((end = str.indexOf("\n", start)) < 0) {
                        end = str.length();
                    }
                }
            } else {
                // Any data that is neither a String nor a String[] fails this cast.
                int count = ((String[]) data).length;
                for (int i = 0; i < count; i++) {
                    this.addEntry(2, ((String[]) data)[i]);
                }
            }
            return null;
        } else {
            MenuItem item = new MenuItem(type, null, data);
            this.items.addElement(item);
            item.owner = this;
            return item;
        }
    }

    /**
     * Works like addEntry, but wraps to the full width. For type 2 it also appends the wrapped
     * text GameCanvas.texts[helpTextIndex] after the data rows. For other types, the help index
     * goes to the MenuItem constructor unless it is -1.
     */
    public final MenuItem addEntryWithHelp(int type, int helpTextIndex, Object data) {
        if (type == 2) {
            if (data != null) {
                if (data instanceof String) {
                    String str = (String) data;
                    int start = 0;
                    int end;
                    if ((end = str.indexOf("\n")) < 0) {
                        end = str.length();
                    }
                    while (start < str.length()) {
                        String[] lines = wrapText(str.substring(start, end), this.width, 2);
                        for (int i = 0; i < lines.length; i++) {
                            this.items.addElement(new MenuItem(1, null, lines[i]));
                        }
                        start = end + 1;
                        if ((end = str.indexOf("\n", start)) < 0) {
                            end = str.length();
                        }
                    }
                } else {
                    int count = ((String[]) data).length;
                    for (int i = 0; i < count; i++) {
                        // Passing -1 here makes sure the help text is appended once, after all
                        // array elements, rather than once per element.
                        this.addEntryWithHelp(2, -1, ((String[]) data)[i]);
                    }
                }
            }
            if (helpTextIndex >= 0) {
                String helpText = GameCanvas.texts[helpTextIndex];
                int start = 0;
                int end;
                if ((end = helpText.indexOf("\n")) < 0) {
                    end = helpText.length();
                }
                while (start < helpText.length()) {
                    String[] lines = wrapText(helpText.substring(start, end), this.width, 2);
                    for (int i = 0; i < lines.length; i++) {
                        this.items.addElement(new MenuItem(1, null, lines[i]));
                    }
                    start = end + 1;
                    if ((end = helpText.indexOf("\n", start)) < 0) {
                        end = helpText.length();
                    }
                }
            } else if (data == null) {
                // With neither data nor help text, a single "Error!" row is added so the menu is
                // not empty.
                this.addEntryWithHelp(2, -1, "Error!");
            }
            return null;
        } else {
            MenuItem item;
            if (helpTextIndex != -1) {
                item = new MenuItem(type, helpTextIndex, data);
            } else {
                item = new MenuItem(type, null, data);
            }
            this.items.addElement(item);
            item.owner = this;
            return item;
        }
    }

    /**
     * Scrolls to the top and then searches the visible rows for the first selectable one. If none
     * is found, the last visible row is selected. With an empty list, max is 0 and selectedIndex
     * goes from -1 to 0 and back to -1, so selectedItem keeps whatever value it had before.
     */
    public final void reset() {
        this.firstVisible = 0;
        this.selectedIndex = -1;
        this.layoutItems();
        int max = Math.min(this.visibleCount, this.items.size());
        while (++this.selectedIndex < max && !((MenuItem) this.items.elementAt(this.selectedIndex)).isSelectable()) {
            // Find first selectable item
        }
        if (this.selectedIndex == max) {
            this.selectedIndex = max - 1;
        }
        if (this.selectedIndex >= 0) {
            this.selectedItem = (MenuItem) this.items.elementAt(this.selectedIndex);
        }
        this.updateLabels();
    }

    /**
     * Sets visibleCount to the number of rows from firstVisible whose combined height and spacing
     * fits in the available height minus a font-2 line, which is kept clear for the soft-key
     * labels. For example, with 100 pixels available, a margin of 11 and rows 20 high, the running
     * totals are 20, 40, 60, 80, 100; 100 exceeds 89, so visibleCount is 4.
     */
    private void layoutItems() {
        int y = 0;
        int count = this.items.size();
        int availHeight = this.height - this.topOffset;
        // A positive contentHeight replaces height - topOffset as the space given to the rows.
        if (this.contentHeight > 0) {
            availHeight = this.contentHeight;
        }
        int bottomMargin = GMIDlet.fontHeight(2) - 1;
        int i;
        // Count the items that fit into the available height
        for (i = this.firstVisible; i < count; i++) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if ((y += item.getHeight() + item.spacing) > availHeight - bottomMargin) {
                break;
            }
        }
        this.visibleCount = i - this.firstVisible;
    }

    /**
     * Moves the selection one selectable row up or down, scrolling the window so it stays visible.
     * At the boundary row, the selection wraps to the other end of the list unless bit 256 of
     * flags is set. A key sound plays only when the selection goes from one selectable entry to a
     * different selectable one.
     */
    private void moveSelection(boolean moveUp) {
        MenuItem prev = this.selectedItem;
        if (moveUp) {
            // The bound is one row above the window, so a single up step can scroll the window by
            // a row.
            int topBound = Math.max(0, this.firstVisible - 1);
            // With bit 256 set, selectedIndex already equals topBound, so the loop below does
            // nothing and the selection stays where it is.
            if ((this.selectedIndex == topBound) && ((this.flags & 256) == 0)) {
                this.selectedIndex = this.items.size() - 1;
                this.selectedItem = (MenuItem) this.items.elementAt(this.selectedIndex);
                // This uses the visibleCount from before relayout, so the last rows of the list
                // fill the window.
                this.firstVisible = this.items.size() - this.visibleCount;
                this.layoutItems();
                this.updateLabels();
                return;
            }
            // The walk stops at topBound even when that row is not selectable, so a non-selectable
            // row can end up selected.
            while (this.selectedIndex > topBound) {
                if (((MenuItem) this.items.elementAt(--this.selectedIndex)).isSelectable()) {
                    break;
                }
            }
            // Each step back relayouts because visibleCount depends on the heights of the rows
            // starting at firstVisible.
            while (this.selectedIndex < this.firstVisible) {
                this.firstVisible--;
                this.layoutItems();
            }
        } else {
            // The bound is the row just past the window, capped at the last index, so moving down
            // can scroll by a row.
            int bottomBound = Math.min(this.items.size() - 1, this.firstVisible + this.visibleCount);
            if ((this.selectedIndex == bottomBound) && ((this.flags & 256) == 0)) {
                this.selectedIndex = 0;
                this.selectedItem = (MenuItem) this.items.elementAt(this.selectedIndex);
                this.firstVisible = 0;
                this.layoutItems();
                this.updateLabels();
                return;
            }
            while (this.selectedIndex < bottomBound) {
                if (((MenuItem) this.items.elementAt(++this.selectedIndex)).isSelectable()) {
                    break;
                }
            }
            // Scrolls forward one row at a time, relayouting each time, until the selection is
            // inside the window.
            while (this.selectedIndex >= (this.firstVisible + this.visibleCount)) {
                this.firstVisible++;
                this.layoutItems();
            }
        }
        this.selectedItem = (MenuItem) this.items.elementAt(this.selectedIndex);
        this.updateLabels();
        if ((prev != null) && prev.isSelectable() && 
            this.selectedItem != prev && this.selectedItem.isSelectable()) {
            GMIDlet.playSound(4);
        }
    }

    /**
     * Recomputes the soft-key texts. For a type 0 entry, the left label is text 16 when its data
     * is neither a String nor a MenuItem and it has no text indexes, or when titleId is set;
     * otherwise it is text 15. Because && binds tighter than ||, a set titleId alone is enough.
     * Type 8 always gets text 15. Otherwise the left label comes from nextItem. The right label
     * comes from fallbackItem and is hidden while the selected entry is disabled.
     */
    public final void updateLabels() {
        this.leftLabel = null;
        this.rightLabel = null;
        if (this.selectedItem != null) {
            if (this.selectedItem.type == 0) {
                if (!(this.selectedItem.data instanceof String) && 
                    !(this.selectedItem.data instanceof MenuItem) && 
                    this.selectedItem.textIndexes == null || this.selectedItem.titleId != -1) {
                    this.leftLabel = GameCanvas.texts[16];
                } else {
                    this.leftLabel = GameCanvas.texts[15];
                }
            } else if (this.selectedItem.type == 8) {
                this.leftLabel = GameCanvas.texts[15];
            }
        }
        if (this.leftLabel == null) {
            this.leftLabel = labelFor(this.nextItem);
        }
        if (this.rightLabel == null && (this.selectedItem == null || !this.selectedItem.disabled)) {
            this.rightLabel = labelFor(this.fallbackItem);
        }
    }

    /**
     * Type 0 uses String data directly or else its first text index; type 3 uses its first text
     * index; a null item and any other type give no label.
     */
    private static String labelFor(MenuItem item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.data instanceof String) {
                    return (String) item.data;
                }
                return GameCanvas.texts[item.textIndexes[0]];
            }
            if (item.type == 3) {
                return GameCanvas.texts[item.textIndexes[0]];
            }
        }
        return null;
    }

    /**
     * Up and down keys move the selection unless the menu is disabled. Confirm and side keys act
     * on a selected type 0 or type 8 entry. The resulting entry then goes to the listener: type 3
     * entries also switch the canvas to the ItemMenu held in their data, and other entries play
     * sound 5.
     */
    public final void handleKey(int key) {
        MenuItem dest = null;
        // By De Morgan this reads: the key is key code 8 or KEY_NUM8, and the menu is not
        // disabled.
        if (!((key != GMIDlet.keyCodes[8] && key != Canvas.KEY_NUM8) || this.disabled)) {
            this.moveSelection(false);
            canvas.repaint();
        } else if ((key == GMIDlet.keyCodes[7] || key == Canvas.KEY_NUM2) && !this.disabled) {
            this.moveSelection(true);
            canvas.repaint();
        } else if (this.selectedItem != null && (this.selectedItem.type == 0 || this.selectedItem.type == 8)) {
            if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[4] || key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == Canvas.KEY_NUM5) {
                dest = this.selectedItem;
                // Option entries cycle with wrap-around: key code 9 steps back and the other keys
                // step forward. With 3 options at index 0, key code 9 gives -1, which wraps to 2.
                // dest stays set, so the listener is told of the change.
                if (this.selectedItem.data instanceof Object[] && this.selectedItem.type == 0) {
                    if (key == GMIDlet.keyCodes[9]) {
                        if (--this.selectedItem.optionIndex < 0) {
                            this.selectedItem.optionIndex = ((Object[]) this.selectedItem.data).length - 1;
                        }
                    } else if (++this.selectedItem.optionIndex == ((Object[]) this.selectedItem.data).length) {
                        this.selectedItem.optionIndex = 0;
                    }
                } else if (this.selectedItem.textIndexes != null && this.selectedItem.textIndexes.length > 1 && this.selectedItem.type == 0) {
                    if (key == GMIDlet.keyCodes[9]) {
                        if (--this.selectedItem.optionIndex < 0) {
                            this.selectedItem.optionIndex = this.selectedItem.textIndexes.length - 1;
                        }
                    } else if (++this.selectedItem.optionIndex >= this.selectedItem.textIndexes.length) {
                        this.selectedItem.optionIndex = 0;
                    }
                } else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10]) {
                    dest = null;
                }
            }
            canvas.repaint();
        }

        // Key codes 11, 3 and 4 reach nextItem even when the menu is disabled; KEY_NUM5 does so
        // only when it is enabled.
        if (dest == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || (!this.disabled && key == Canvas.KEY_NUM5)) && (this.nextItem != null)) {
            dest = this.nextItem;
        }
        // Key code 12 goes to fallbackItem only when neither the menu nor the selected entry is
        // disabled.
        if (dest == null && key == GMIDlet.keyCodes[12] && (this.fallbackItem != null) && !this.disabled && (this.selectedItem == null || !this.selectedItem.disabled)) {
            dest = this.fallbackItem;
        }

        if ((dest != null) && (dest.type == 3)) {
            if (this.listener != null) {
                this.listener.itemSelected(dest, this);
            }
            // A type 3 entry carries its target menu as data; dest is cleared so that no sound
            // plays and the listener is not called a second time.
            canvas.setScreen((ItemMenu) dest.data);
            dest = null;
        }
        if (dest != null) {
            if (this.listener != null) {
                this.listener.itemSelected(dest, this);
            }
            GMIDlet.playSound(5);
        }
    }

    /**
     * The draw order matters: each title part translates the graphics down, so the labels, arrows
     * and rows that follow are placed relative to the area below the title, and the rows are then
     * offset again by leftOffset and topOffset.
     */
    public final void paint(Graphics g) {
        if (this.animated) {
            // The first animated paint starts the shared thread; a non-animated paint clears it,
            // which ends run().
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        } else {
            thread = null;
        }
        if (cursor != null) {
            cursor.update();
        }
        if (this.titleImage >= 0) {
            // Anchor 17 is TOP|HCENTER in the MIDP Graphics constants; 36 below is BOTTOM|LEFT and
            // 40 is BOTTOM|RIGHT.
            GMIDlet.drawSprite(this.titleImage, this.width >> 1, 4, 17);
            g.translate(0, GMIDlet.imageHeight(this.titleImage));
        }
        if (this.titleText >= 0) {
            g.setColor(16734464);
            GMIDlet.drawText(1, GameCanvas.texts[this.titleText], this.width >> 1, 4, 17);
            g.translate(0, GMIDlet.fontHeight(1));
        }
        if ((this.titleImage >= 0) || (this.titleText >= 0)) {
            g.translate(0, 4);
        }
        if ((this.leftLabel != null) || (this.rightLabel != null)) {
            // Subtracting the current x translation puts the left label one pixel from the left
            // screen edge.
            int leftX = -g.getTranslateX() + 1;
            int leftAnchor = 36;
            int rightX = g.getTranslateX() + this.width - 1;
            int rightAnchor = 40;
            // When key code 11 equals key code 1, the two labels trade sides and anchors.
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                int swap = leftX;
                leftX = rightX;
                rightX = swap;
                leftAnchor = 40;
                rightAnchor = 36;
            }
            if (this.leftLabel != null) {
                GMIDlet.drawText(2, this.leftLabel, leftX, this.height - 1, leftAnchor);
            }
            if (this.rightLabel != null) {
                GMIDlet.drawText(2, this.rightLabel, rightX, this.height - 1, rightAnchor);
            }
        }
        int menuCenterX = this.width >> 1;
        boolean hasMoreBelow = this.hasMoreBelow();
        boolean hasMoreAbove = this.hasMoreAbove();
        // The down and up arrows sit side by side around the centre when both are shown; a single
        // one is centred alone. With an arrow width of 10, both shown puts down at centre - 10 and
        // up at centre, and down alone at centre - 5. The left and right arrows are drawn half an
        // arrow width higher.
        if (hasMoreBelow || hasMoreAbove || this.leftArrow || this.rightArrow) {
            int arrowWidth = GMIDlet.imageWidth(3);
            int arrowY = this.height - (GMIDlet.imageHeight(3) >> 1) - 2;
            if (hasMoreBelow) {
                GMIDlet.drawArrow(3, menuCenterX + (hasMoreAbove ? -arrowWidth : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 1);
            }
            if (hasMoreAbove) {
                GMIDlet.drawArrow(3, menuCenterX + (hasMoreBelow ? 0 : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 0);
            }
            arrowY -= arrowWidth >> 1;
            if (this.leftArrow) {
                GMIDlet.drawArrow(3, menuCenterX - (arrowWidth << 1), arrowY, 2, 1, 0, 0);
            }
            if (this.rightArrow) {
                GMIDlet.drawArrow(3, menuCenterX + arrowWidth + (arrowWidth >> 1), arrowY, 2, 1, 1, 0);
            }
        }

        g.translate(this.leftOffset, this.topOffset);
        // Counts down the rows still to draw in the window.
        int count = this.visibleCount;
        for (int i = this.firstVisible; i < this.items.size(); i++) {
            boolean drawCursor = ((selectedItem != null) && 
                    (selectedItem == items.elementAt(i)) && 
                    ((selectedItem.type == 0) || (selectedItem.type == 8)));

            // The cursor is drawn in absolute coordinates. The translation is changed to
            // (barSlide, 0), the cursor is placed at the row's absolute top oldTY plus an offset,
            // and the old translation is then restored.
            if ((cursor != null) && drawCursor) {
                int oldTX = g.getTranslateX();
                int oldTY = g.getTranslateY();
                g.translate(GameCanvas.barSlide - oldTX, -oldTY);

                // The offset is the row spacing plus a quarter of the row height, plus half a
                // font-2 line when the entry has a title.
                int vertOffset = (selectedItem.spacing + (selectedItem.getHeight() >> 2));
                if (selectedItem.titleId != -1) {
                    vertOffset += (GMIDlet.fontHeight(2) - 1) >> 1;
                }

                cursor.draw(
                        (this.width - 15) + cursor.getWidth() - selectedItem.getWidth() + 4,
                        oldTY + vertOffset + 2);

                g.translate(oldTX - g.getTranslateX(), oldTY - g.getTranslateY());
            }
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if ((item.type == 0) || (item.type == 8)) {
                // Only selectable types get a focus flag, which is set for the row at
                // selectedIndex and cleared for the others.
                if (i == this.selectedIndex) {
                    item.focused = 1;
                } else {
                    item.focused = 0;
                }
            }

            // The selected row is indented 4 pixels while it is painted, and the indent is removed
            // afterwards.
            if (drawCursor) {
                g.translate(4, 0);
            }
            // The clip is reset to the whole canvas in absolute terms, because the translation
            // moves with every row.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
            item.paint(g, this.anchor);
            g.translate(0, item.spacing + item.getHeight());
            if (drawCursor) {
                g.translate(-4, 0);
            }
            count--;
            // Painting stops after visibleCount rows. If visibleCount is 0 or -1, count goes
            // negative and never reaches 0, so every remaining row is painted.
            if (count != 0) continue;
            return;
        }
    }

    /**
     * Returns the text as a single line if it fits. Otherwise it breaks greedily at spaces:
     * searchStart jumps from space to space while minLen keeps the previous break point. For
     * example, with maxWidth 10, one unit per character and "aaaa bbbb cccc", the check at the end
     * (14) is too wide. It breaks at the space at 9, giving "aaaa bbbb", and the rest is added as
     * "cccc".
     */
    public static final String[] wrapText(String text, int maxWidth, int fontId) {
        if (GMIDlet.textWidth(fontId, text) > maxWidth) {
            Vector lines = new Vector();
            int wrapPos = 0;
            int searchStart = 1;

            int minLen = 1;
            while (wrapPos < searchStart) {
                if (GMIDlet.textWidth(fontId, text.substring(wrapPos, searchStart)) >= maxWidth) {
                    // When even the previous break point is too wide, it backs off one character
                    // at a time until the piece fits.
                    while (GMIDlet.textWidth(fontId, text.substring(wrapPos, minLen)) >= maxWidth) {
                        minLen--;
                    }
                    // A break that lands on a space drops that space; otherwise the character at
                    // minLen stays on this line.
                    if (text.charAt(minLen) == ' ') {
                        lines.addElement(text.substring(wrapPos, minLen));
                    } else {
                        lines.addElement(text.substring(wrapPos, minLen + 1));
                    }
                    wrapPos = minLen + 1;
                } else if (searchStart == text.length()) {
                    lines.addElement(text.substring(wrapPos, searchStart));
                    break;
                }
                minLen = searchStart;
                if ((searchStart = text.indexOf(' ', searchStart + 1)) == -1) {
                    searchStart = text.length();
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } else {
            return new String[]{text};
        }
    }

    public final boolean hasMoreAbove() {
        if (this.firstVisible > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasMoreBelow() {
        // Before the first layout, visibleCount is -1, so this compares against firstVisible - 1.
        if (this.firstVisible + this.visibleCount < this.items.size()) {
            return true;
        }
        return false;
    }

    /**
     * One repaint loop serves all menus because thread is static. It checks the field again after
     * the 100 ms sleep, so no repaint runs once paint has cleared it.
     */
    public final void run() {
        while (thread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            if (thread == null) {
                return;
            }
            canvas.repaint();
        }
    }
}
