/*
 * Holds one menu entry and measures and paints it according to its type, which also fixes what
 * data must hold: a byte[] of image id and anchor for 4, a String[] for 7 and 8, an int[] of
 * length and colour for 10, and otherwise an optional String. A mismatch between type and data
 * throws ClassCastException in getWidth, getHeight or paint. Text comes from data when it is a
 * String, otherwise from GameCanvas.texts through textIndexes[optionIndex]. paint draws at x and
 * at y = spacing, in orange when focused is 1 and in black otherwise.
 */
import javax.microedition.lcdui.Graphics;

// One entry of an ItemMenu
public final class MenuItem {
    // 0 selectable (text, or options cycled left/right), 1 label, 3 link to the ItemMenu in data,
    // 4 image (byte[] of image id and anchor), 7 two columns, 8 selectable lines (String[]),
    // 10 separator (int[] of length and colour)
    public int type;
    public Object data;
    /**
     * e.g. {12, 13} with optionIndex 1 shows text 13; optionIndex must stay inside this array
     * whenever data is not a String.
     */
    public int[] textIndexes;
    // the title text of an option, -1 when none
    public int titleId = -1;
    public int optionIndex;
    public ItemMenu owner;
    public int font = 2;
    public int x;
    public int spacing;
    public int focused;
    public boolean disabled;
    // the right edge of the second column
    private int columnWidth;

    public MenuItem(int type, int textId) {
        this(type, textId, null);
    }

    public MenuItem(int type, int textId, Object data) {
        // a negative id leaves no text ids, so text() gives "" unless data is a String.
        this(type, textId < 0 ? null : new int[]{textId}, data);
    }

    public MenuItem(int type, int[] textIds, Object data) {
        this.type = type;
        this.textIndexes = textIds;
        this.data = data;
    }

    public MenuItem(int type, String left, String right, int width) {
        // the two strings become data, drawn left-aligned at x and right-aligned at x + width.
        this(type, null, new String[]{left, right});
        this.columnWidth = width;
    }

    private String text() {
        // a String in data wins over the text ids.
        if (data instanceof String) {
            return (String) data;
        }
        return textIndexes == null ? "" : GameCanvas.texts[textIndexes[optionIndex]];
    }

    public final boolean isSelectable() {
        // every other type is shown but cannot be selected.
        return type == 0 || type == 8;
    }

    public final int preferredSpacing() {
        return GMIDlet.fontHeight(font) >> 1;
    }

    public final int getHeight() {
        switch (type) {
            case 4:
                return GMIDlet.imageHeight(((byte[]) data)[0]);
            case 8:
                return ((String[]) data).length * GMIDlet.fontHeight(font);
            case 10:
                return 1;
            default:
                // an item with a title takes two text lines, e.g. a 12-pixel font gives 24.
                return (titleId != -1 ? 2 : 1) * GMIDlet.fontHeight(font);
        }
    }

    public final int getWidth() {
        switch (type) {
            case 4:
                return GMIDlet.imageWidth(((byte[]) data)[0]);
            case 7:
                return columnWidth;
            case 8:
                int width = 0;
                // the widest line sets the width of the item.
                for (int i = 0; i < ((String[]) data).length; i++) {
                    width = Math.max(width, GMIDlet.textWidth(font, ((String[]) data)[i]));
                }
                return width;
            case 10:
                return ((int[]) data)[0];
            default:
                return GMIDlet.textWidth(font, text());
        }
    }

    public final void paint(Graphics g, int anchor) {
        // the top of the item sits at spacing, and x is used as given.
        int y = spacing;
        g.setColor(focused == 1 ? 0xff5a00 : 0);
        switch (type) {
            case 4:
                GMIDlet.drawSprite(((byte[]) data)[0], x, y, ((byte[]) data)[1]);
                break;
            case 7:
                GMIDlet.drawText(font, ((String[]) data)[0], x, y, Graphics.TOP | Graphics.LEFT);
                GMIDlet.drawText(font, ((String[]) data)[1], x + columnWidth, y, Graphics.TOP | Graphics.RIGHT);
                break;
            case 8:
                for (int i = 0; i < ((String[]) data).length; i++) {
                    GMIDlet.drawText(font, ((String[]) data)[i], x, y, anchor);
                    y += GMIDlet.fontHeight(font);
                }
                break;
            case 10:
                int length = ((int[]) data)[0];
                g.setColor(((int[]) data)[1]);
                // the line is one pixel high and the anchor moves its start: with length 40 at x
                // 100, RIGHT spans 60 to 100, HCENTER 80 to 120, and any other anchor 100 to 140.
                g.fillRect((anchor & Graphics.RIGHT) != 0 ? x - length : (anchor & Graphics.HCENTER) != 0 ? x - (length >> 1) : x, y, length, 1);
                break;
            default:
                // the title takes the first line and pushes the option text down by one font
                // height.
                if (titleId != -1) {
                    GMIDlet.drawText(font, GameCanvas.texts[titleId], x, y, anchor);
                    y += GMIDlet.fontHeight(font);
                }
                GMIDlet.drawText(font, text(), x, y, anchor);
        }
    }
}
