/*
 * Builds one Seat per label, then setPosition measures the columns and places the bounds, and
 * activate registers the menu with its scene and picks a valid selected row. Each frame the scene
 * calls poll, which reads and clears the Controls flags, and draw, which repaints the background
 * and the rows that fit. selectedIndex and scroll are kept together by showSelection so that the
 * cursor row always lies inside the scroll window. Cursor moves and value changes call the scene's
 * handleEvent with 0 and 1. release undoes activate, and activate may be called again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and list widget: rows of plain items or spinners (a label with values stepped by
 * left/right), a cursor moved by up/down, scrolling when the rows do not fit.
 */
public final class Stadium extends PointerEvent {
    /**
     * The same panel colours as PauseMenu; LIGHT also colours the arrows of spinner rows that are
     * not selected.
     */
    private static final int DARK = 0x4b5562;
    private static final int LIGHT = 0x92a0ac;

    Seat[] seats;
    int selectedIndex;
    /** 0 = small font, cursor behind the selected row; 1 = medium font, each row framed. */
    int style;
    /** -1 until activate() and after release(), 0 while active. */
    int phase = -1;
    int width, height;

    private Image cursor;
    private int rowHeight, visibleRows, scroll;
    /** Column widths: -1 absent, 0 measured, > 0 fixed; then the measured widths. */
    private int labelColumn, valueColumn, labelWidth, valueWidth;

    /**
     * A plain list with no spinners; a positive maxHeight caps how many rows show at once.
     */
    public Stadium(GameScreen s, byte[][] items, Image cursor, int maxHeight) {
        this(s, 0, 0, items, null, cursor, maxHeight);
    }

    public Stadium(GameScreen s, byte[][] labels, byte[][][] values, Image cursor, int maxHeight) {
        this(s, 0, 0, labels, values, cursor, maxHeight);
    }

    /**
     * A column width above 0 is fixed, 0 is measured from the text and -1 drops the column;
     * maxHeight 0 shows every row.
     */
    public Stadium(GameScreen s, int labelWidth, int valueWidth, byte[][] labels, byte[][][] values,
            Image cursor) {
        this(s, labelWidth, valueWidth, labels, values, cursor, 0);
    }

    public Stadium(GameScreen s, int maxHeight, byte[][] items, Image cursor) {
        this(s, 0, 0, items, null, cursor, maxHeight);
    }

    private Stadium(GameScreen s, int labelWidth, int valueWidth, byte[][] labels,
            byte[][][] values, Image cursor, int maxHeight) {
        super(s, 0);
        this.labelColumn = labelWidth;
        this.valueColumn = valueWidth;
        this.cursor = cursor;
        int n = labels.length;
        seats = new Seat[n];
        for (int i = 0; i < n; i++) {
            Seat seat = new Seat();
            seat.label = labels[i];
            // Extra value entries (more than rows) are ignored.
            if (values != null && i < values.length && values[i] != null) {
                seat.values = values[i];
                seat.enabled = new boolean[values[i].length];
                for (int v = 0; v < seat.enabled.length; v++) {
                    seat.enabled[v] = true;
                }
            }
            seats[i] = seat;
        }
        // Every row is as tall as the cursor image: a 12-pixel cursor with maxHeight 50 and 6 rows
        // gives visibleRows = min(6, 4) = 4 and height 48.
        rowHeight = cursor.getHeight();
        visibleRows = n;
        if (maxHeight > 0) {
            visibleRows = Math.max(1, Math.min(n, maxHeight / rowHeight));
        }
        height = visibleRows * rowHeight;
    }

    private BitmapFont font() {
        return style == 1 && mediumFont != null ? mediumFont : smallFont;
    }

    private boolean hasValues() {
        for (int i = 0; i < seats.length; i++) {
            if (seats[i].values != null) {
                return true;
            }
        }
        return false;
    }

    /** Measures the width with the style's font and places the bounds by a Graphics anchor. */
    public void setPosition(int x, int y, int anchor) {
        BitmapFont f = font();
        // The value column is -1 when no row has values, which leaves out the arrow room below; a
        // label column of -1 adds nothing, because the width uses max(labelWidth, 0).
        labelWidth = labelColumn;
        valueWidth = hasValues() ? valueColumn : -1;
        if (labelWidth == 0 || valueWidth == 0) {
            for (int i = 0; i < seats.length; i++) {
                Seat seat = seats[i];
                if (labelColumn == 0 && seat.label != null) {
                    labelWidth = Math.max(labelWidth, f.stringWidth(seat.label));
                }
                if (valueColumn == 0 && seat.values != null) {
                    for (int v = 0; v < seat.values.length; v++) {
                        valueWidth = Math.max(valueWidth, f.stringWidth(seat.values[v]));
                    }
                }
            }
        }
        // For example, a 40-pixel label and a 30-pixel value give 8 + 40 + 30 + 12 + 6 = 96; the
        // result is then raised to the cursor width and capped at the screen width.
        width = 8 + Math.max(labelWidth, 0);
        if (valueWidth >= 0) {
            // Room for the two arrows, and a gap after the label.
            width += valueWidth + 12 + (labelWidth > 0 ? 6 : 0);
        }
        width = Math.min(Math.max(width, cursor.getWidth()), screenWidth);

        // Without HCENTER or RIGHT, x is the left edge, and without VCENTER or BOTTOM, y is the
        // top.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        bounds.set(x, y, x + width, y + height);
        // Dropping the saved background makes the next drawBehind copy the buffer at the new
        // place.
        behind = null;
        dirty = true;
    }

    /** Registers the menu with its scene and starts taking input. */
    public void activate() {
        if (!screen.components.contains(this)) {
            screen.components.addElement(this);
        }
        enabled = true;
        phase = 0;
        // A stale or unselectable selection moves to the first selectable row; it stays 0 when no
        // row is selectable.
        if (selectedIndex < 0 || selectedIndex >= seats.length || !seats[selectedIndex].selectable) {
            selectedIndex = 0;
            for (int i = 0; i < seats.length; i++) {
                if (seats[i].selectable) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        showSelection();
        dirty = true;
    }

    /**
     * Up/down move the cursor over the selectable rows (wrapping), left/right step a spinner over
     * its enabled values (wrapping); the scene hears of both. Returns the row confirmed by fire,
     * else -1.
     */
    public int poll() {
        // The empty check guards seats[selectedIndex] below.
        if (phase != 0 || !enabled || seats.length == 0) {
            return -1;
        }
        if (Controls.up) {
            Controls.up = false;
            move(-1);
        }
        if (Controls.down) {
            Controls.down = false;
            move(1);
        }
        // The row is read after up/down, so left/right in the same poll act on the newly selected
        // row.
        Seat seat = seats[selectedIndex];
        if (seat.values != null) {
            if (Controls.left) {
                Controls.left = false;
                step(seat, -1);
            }
            if (Controls.right) {
                Controls.right = false;
                step(seat, 1);
            }
        }
        if (Controls.fire) {
            Controls.fire = false;
            // Fire is consumed even when nothing is returned.
            if (seat.selectable) {
                return selectedIndex;
            }
        }
        return -1;
    }

    private void move(int direction) {
        int n = seats.length;
        int row = selectedIndex;
        // At most n tries, so the search wraps once: with 4 rows, moving down from row 3 tests row
        // 0 first.
        for (int i = 0; i < n; i++) {
            row = (row + direction + n) % n;
            if (seats[row].selectable) {
                break;
            }
        }
        // When no other row is selectable, the cursor stays put and the scene is not told.
        if (row != selectedIndex && seats[row].selectable) {
            selectedIndex = row;
            showSelection();
            dirty = true;
            screen.handleEvent(this, 0);
        }
    }

    private void step(Seat seat, int direction) {
        int n = seat.values.length;
        int v = seat.value;
        for (int i = 0; i < n; i++) {
            // Adding n keeps the remainder non-negative when direction is -1.
            v = (v + direction + n) % n;
            if (seat.enabled[v]) {
                break;
            }
        }
        if (v != seat.value && seat.enabled[v]) {
            seat.value = v;
            dirty = true;
            screen.handleEvent(this, 1);
        }
    }

    private void showSelection() {
        // For example, with visibleRows 4 and scroll 0, selecting row 5 sets scroll to 2, which
        // shows rows 2 to 5.
        if (selectedIndex < scroll) {
            scroll = selectedIndex;
        } else if (selectedIndex >= scroll + visibleRows) {
            scroll = selectedIndex - visibleRows + 1;
        }
    }

    public int getValue(int row) {
        return seats[row].value;
    }

    /** Sets a value without telling the scene. */
    public void setValue(int row, int value) {
        seats[row].value = value;
        dirty = true;
    }

    /** Scrolls so that the selected row is in the middle where possible. */
    public void scrollToSelection() {
        // With 10 rows, 4 visible and row 7 selected: min(7 - 2, 6) = 5, so rows 5 to 8 show; the
        // upper bound stops the window from running past the last row.
        scroll = Math.max(0, Math.min(selectedIndex - visibleRows / 2, seats.length - visibleRows));
        dirty = true;
    }

    public void draw() {
        Graphics g = bufferGraphics;
        // Restores the background and clips to the bounds before any row is drawn.
        drawBehind();
        BitmapFont f = font();
        int centre = (bounds.x + bounds.right) >> 1;
        int end = Math.min(scroll + visibleRows, seats.length);
        for (int row = scroll; row < end; row++) {
            Seat seat = seats[row];
            int top = bounds.y + (row - scroll) * rowHeight;
            // Centres the text in the row: a 12-pixel row with a 9-pixel font starts the text 2
            // pixels down.
            int textY = top + ((rowHeight - f.getHeight() + 1) >> 1);
            boolean current = row == selectedIndex;
            // Colour 1 marks the selected row's text.
            int colour = current ? 1 : 0;
            if (style == 1) {
                g.setColor(DARK);
                // The frame is one pixel shorter than the row, leaving a gap between framed rows.
                g.fillRect(bounds.x, top, width, rowHeight - 1);
                g.setColor(LIGHT);
                g.drawRect(bounds.x, top, width - 1, rowHeight - 2);
            }
            if (current) {
                g.drawImage(cursor, centre, top + (rowHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
            if (seat.values == null) {
                if (seat.label != null) {
                    f.drawText(seat.label, centre, textY, Graphics.TOP | Graphics.HCENTER, false, g, colour);
                }
                continue;
            }
            int left = bounds.x + 4;
            if (seat.label != null && labelWidth > 0) {
                f.drawText(seat.label, left, textY, Graphics.TOP | Graphics.LEFT, false, g, colour);
                // The value area starts after the label column plus the 6-pixel gap counted in
                // setPosition.
                left += labelWidth + 6;
            }
            int right = bounds.right - 4;
            // The value is centred between the two arrow positions, 4 pixels inside each edge.
            f.drawText(seat.values[seat.value], (left + right) >> 1, textY,
                    Graphics.TOP | Graphics.HCENTER, false, g, colour);
            int enabledCount = 0;
            for (int v = 0; v < seat.enabled.length; v++) {
                if (seat.enabled[v]) {
                    enabledCount++;
                }
            }
            // Arrows show only when more than one value can be chosen.
            if (enabledCount > 1) {
                int mid = top + (rowHeight >> 1);
                g.setColor(current ? 0xffffff : LIGHT);
                g.fillTriangle(left, mid, left + 4, mid - 4, left + 4, mid + 4);
                g.fillTriangle(right, mid, right - 4, mid - 4, right - 4, mid + 4);
            }
        }
        clear(g);
    }

    public void release() {
        super.release();
        // poll ignores input until activate is called again.
        phase = -1;
    }
}
