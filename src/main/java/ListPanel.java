/*
 * Shows the items of a SortedVector as rows of text, with an optional title box above them, a
 * highlighted selected row and a scroll bar when there are more items than rows. layoutRows
 * derives the row height from the font and trims the panel so that only whole rows fit. paint
 * draws the title box in panel coordinates and then moves into the list area for paintRows. Key
 * presses change selectedIndex and topIndex through scrollUp, scrollDown and select. Digit keys
 * run a multi-tap letter search through AppSettings.nextKeyChar and findFirst, and FIRE reports
 * the selection to the owner. Rows and search need setItems first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Scrollable list view
public final class ListPanel extends Widget implements Runnable {

    /**
     * Index of the first row shown; select and scrollDown move it so the selected row stays within
     * the visible rows.
     */
    public int topIndex = 0;
    /**
     * Row drawn highlighted; FIRE passes it to owner.closeMenu.
     */
    public int selectedIndex = 0;
    /**
     * Set together with sorter by setItems; letter search, star, 0 and FIRE do nothing unless both
     * are non-null.
     */
    private SortedVector items;
    private ItemComparator sorter;
    // item height
    public int rowHeight = 6;
    /**
     * Passed to AppSettings.drawText with every text drawn; nothing in this class writes to it.
     */
    public TextBuffer titleBuf = new TextBuffer(40);
    /* Text of the row being drawn */
    public TextBuffer detailBuf = new TextBuffer(40);
    /* Header text */
    public TextBuffer footerBuf = new TextBuffer(40);
    /**
     * Receives closeMenu on FIRE; when null, FIRE does nothing.
     */
    public BaseScreen owner;
    /**
     * Stays 0 until setBounds or setTitle runs layoutRows, so no rows are drawn before then.
     */
    private int visibleRows = 0;
    private int topMargin;

    /**
     * Height of the row area trimmed to whole rows plus 3 px; used as the scroll bar height.
     */
    private int listHeight = 0;
    /**
     * 0 when there is no title, otherwise one row plus 3 px of padding.
     */
    private int headerHeight;
    private int highlightColor;
    private int fillColor;
    /**
     * List area relative to the panel; paint translates and clips to it, and repaints after key
     * moves cover only this rectangle.
     */
    public Rect layoutInsets = new Rect();
    /**
     * Multi-tap state that AppSettings.nextKeyChar advances; every key other than 2 to 9 resets
     * it, so a run of digit presses can carry it forward.
     */
    private int[] keyState = new int[2];

    /**
     * Layout is not computed here, so the panel is empty until setBounds or setTitle is called.
     */
    public ListPanel(BaseScreen owner) {
        this.owner = owner;
        this.highlightColor = 0xFFFFFF;
        this.fillColor = 0x84;
        setBackColor(0xD6D3CE);
        AppSettings.resetState(this.keyState);
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Must follow super.setBounds, because layoutRows reads the new bounds and then shrinks
        // bounds.height itself.
        layoutRows();
    }

    /**
     * Example with a font height of 12, no title and 100x100 bounds: rowHeight 13, insets 94x94 at
     * (3,3), listHeight 93, usable 90, 6 rows, tail 12. The result is listHeight 81, bounds.height
     * 88 and insets height 82. Running it again on the trimmed bounds gives a tail of 0, so the
     * trim does not compound while the font and title stay the same.
     */
    public final void layoutRows() {
        rowHeight = (1 + this.font.getHeight());

        int inset = 3;
        // header height
        headerHeight = this.footerBuf.length > 0 ? rowHeight + 3 : 0;
        // list top margin
        topMargin = 1;

        this.layoutInsets.width = this.bounds.width - 2 * inset;
        this.layoutInsets.height = this.bounds.height - (headerHeight + 2 * inset);
        this.layoutInsets.x = inset;
        this.layoutInsets.y = headerHeight + inset;

        // Keeps the division by rowHeight below from dividing by zero.
        if (rowHeight <= 0)
            rowHeight = 6;
        
        int listHeight = this.layoutInsets.height - this.topMargin;
        // 3 px of the list height are kept free, so whole rows fill only the rest.
        int usable = listHeight - 3;
        int visibleRows = usable / this.rowHeight;
        int tailHeight = usable - visibleRows * this.rowHeight;

        this.visibleRows = visibleRows;
        this.listHeight = listHeight - tailHeight;
        // The panel and its list area shrink by the leftover pixels, so the bevel ends just below
        // the last row.
        this.bounds.height -= tailHeight;
        this.layoutInsets.height -= tailHeight;
    }

    /**
     * An empty or null title leaves footerBuf empty, and the relayout then removes the header and
     * gives its space to the rows.
     */
    public final void setTitle(String title) {
        footerBuf.setText(title);
        layoutRows();
    }

    /**
     * Fills the whole panel, then draws the title box only when headerHeight is non-zero. The
     * title text is clipped to 4 px less than the box width and starts 5 px from the left.
     */
    public final void paintHeader(Graphics g) {
        int screenWidth = this.bounds.width;
        int screenHeight = this.bounds.height;
        int inset = 3;
        
        AppSettings.drawPanel(g, 0, 0, screenWidth, screenHeight);

        if (this.headerHeight > 0) {
            int panelWidth = screenWidth - inset * 2;
            int panelHeight = this.headerHeight;
            int textY = inset + 2;
            int textInset = 5;

            g.setColor(this.fillColor);
            g.fillRect(inset, inset, panelWidth, panelHeight);
            g.setColor(this.highlightColor);
            g.drawRect(inset, inset, panelWidth - 1, panelHeight - 1);

            AppSettings.drawText(g, this.titleBuf, this.footerBuf, this.font,
                                 panelWidth - 4,
                                 textInset, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Centers the panel on the given point
     * 
     * @param x Center X coordinate
     * @param y Center Y coordinate
     */
    public final void setOrigin(int x, int y) {
        // Halves with a shift; for example, a width of 100 centred on x 120 puts the left edge at
        // 70.
        setPosition(x - (this.bounds.width >> 1), y - (this.bounds.height >> 1));
    }

    /**
     * Draws screen contents
     * 
     * @param g Graphics
     */
    public final void paint(Graphics g) {
        paintHeader(g);
        // From here on, coordinates are relative to the list area, so paintRows draws from 0,0.
        g.translate(layoutInsets.x, layoutInsets.y);
        // clip list area
        g.clipRect(0, 0, layoutInsets.width, layoutInsets.height);
        paintRows(g);
    }

    /**
     * Draws the items from topIndex up to topIndex + visibleRows, capped at the item count; for
     * example, with 10 items, 6 rows and topIndex 4, it draws items 4 to 9. The selected row gets
     * a black fill with white text.
     */
    public final void paintRows(Graphics g) {
        int first = this.topIndex;
        int visible = this.visibleRows;
        int endIdx = visible + first;
        int listWidth = this.layoutInsets.width;
        // right margin, widened when the scrollbar is shown
        int rightMargin = 2;
        int selected = this.selectedIndex;
        int itemCount = this.items == null ? 0 : this.items.size();
        // left of scrollbar
        int scrollX = listWidth - 9;
        if (visible < itemCount)
            rightMargin = 11;
        int contentWidth = listWidth - rightMargin;

        AppSettings.
                drawBevel(g, 0x848284, 0xFFFFFF, 0, 0,
                          this.layoutInsets.width - rightMargin,
                          this.layoutInsets.height);

        g.setColor(0);
        // The first row starts 1 px below the top margin, at y 2.
        int y = 1 + this.topMargin; // row top
        
        g.setFont(this.font);

        // With no items or no visible rows, only the bevel is drawn.
        if (endIdx > 0 && itemCount > 0) {
            if (endIdx > itemCount)
                endIdx = itemCount;

            int textWidth = contentWidth - 4;

            for (int i = first; i < endIdx; i++) {
                Object item = this.items.getUnchecked(i);

                // One buffer is reused for every row, so toString output longer than 40 characters
                // is cut.
                this.detailBuf.setText(item.toString());

                if (i == selected) {
                    g.setColor(0);
                    g.fillRect(1, y, textWidth + 1, this.rowHeight);
                    g.setColor(0xFFFFFF);
                }

                AppSettings.drawText(g, this.titleBuf, this.detailBuf, this.font,
                                     textWidth, 2, y + 1, Graphics.TOP | Graphics.LEFT);

                y += this.rowHeight;

                // Restores black so the following rows draw in normal colours.
                if (i == selected)
                    g.setColor(0);
            }

            if (visible < itemCount)
                drawScrollBar(g, first, visible, itemCount, scrollX,
                              this.topMargin, 9, this.listHeight);

            return;
        }
    }

    /**
     * The thumb size and position use integers scaled by 1,000,000 instead of floating point.
     * Example with height 81, page 6 and total 10: maxHeight 80 and a thumb of 48 px. first 2
     * gives thumbY 16, first 4 (the last page) gives 80-48-1 = 31, and first 0 gives 0. The thumb
     * is at least 3 px tall, and in middle positions it keeps 1 px from the top and 2 px from the
     * bottom.
     */
    public static final void drawScrollBar(Graphics g, int first, int page,
                                           int total, int x, int y, int width,
                                           int height) {
        g.setColor(0xD6D3CE);
        g.fillRect(x, y, width, height);

        AppSettings.
                drawBevel(g, 0x848284, 0xFFFFFF, x, y, width, height);

        g.setColor(0);

        if (page < total) {
            int maxHeight = height - 1;
            int k = page * 1000000 / total;

            int thumbHeight = k * maxHeight / 1000000;
            if (thumbHeight < 3)
                thumbHeight = 3;

            int thumbY;
            if (first > 0) {
                if (first < total - page) {
                    k = first * 1000000 / total;

                    thumbY = k * maxHeight / 1000000;
                    if (thumbY <= 0) {
                        thumbY = 1;
                    }
                    else if (thumbY + thumbHeight >= maxHeight - 1) {
                        thumbY = maxHeight - thumbHeight - 2;
                    }
                }
                else
                    thumbY = maxHeight - thumbHeight - 1;
            }
            else
                thumbY = 0;

            g.fillRect(1 + x, 1 + y + thumbY, width - 2, thumbHeight);
        }
        else
            g.fillRect(1 + x, 1 + y, width - 2, height - 2);
    }

    /**
     * A held key repeats the press action, so holding UP or DOWN keeps scrolling.
     */
    public final boolean onKeyRepeated(int key, int gkey) {
        return onKeyPressed(key, gkey);
    }

    /**
     * Handles a key press
     * 
     * @param key Key code
     * @param gkey Game action
     */
    public final boolean onKeyPressed(int key, int gkey) {
        if ((gkey == Canvas.UP) && (key <= 0)) {
            AppSettings.resetState(this.keyState);
            scrollUp(true);
        }
        else if ((gkey == Canvas.DOWN) && (key <= 0)) {
            AppSettings.resetState(this.keyState);
            scrollDown(true);
        }
        else if (this.items != null && this.sorter != null) {
            /* Handle alphanumeric option selection */
            if ((key >= Canvas.KEY_NUM2) && (key <= Canvas.KEY_NUM9)) {
                int match = -1;
                byte[] ch = new byte[1];
                int k = 5; /* remaining attempts */

                do {
                    ch[0] = (byte)AppSettings.nextKeyChar(key, this.keyState);
                    match = this.items.findFirst(ch, this.sorter);
                }
                while (match < 0 && k-- > 0);

                if (match >= 0) {
                    select(match);
                    repaintRegion(layoutInsets.x, layoutInsets.y, layoutInsets.width,
                                  layoutInsets.height);
                }
            }
            else {
                AppSettings.resetState(this.keyState);

                // Star and 0 jump to the first item.
                if ((key == Canvas.KEY_STAR) || (key == Canvas.KEY_NUM0)) {
                    select(0);
                    repaintRegion(layoutInsets.x, layoutInsets.y, layoutInsets.width,
                                  layoutInsets.height);
                }
                else if (gkey == Canvas.FIRE && owner != null) {
                    owner.closeMenu(this, 1, this.selectedIndex);
                }
            }
        }

        return true;
    }

    public final void run() {
    }
    
    /**
     * Moves the selection up by one and stops at 0. The view moves only when the selection goes
     * above topIndex. slide decides whether the list area is repainted.
     */
    public final void scrollUp(boolean slide) {
        int last = this.selectedIndex - 1;
        int tr = this.topIndex;

        if (this.selectedIndex > 0) {
            int prev = last;

            if (prev <= 0)
                prev = 0;

            this.selectedIndex = prev;

            if (tr > this.selectedIndex)
                this.topIndex = this.selectedIndex;

            if (slide)
                repaintRegion(layoutInsets.x, layoutInsets.y,
                              layoutInsets.width, layoutInsets.height);
        }

    }

    /**
     * With null items, last is -1 and nothing moves. Example with 6 rows, topIndex 0 and selection
     * 5: the next press selects 6 and sets topIndex to 1.
     */
    public final void scrollDown(boolean slide) {
        int last = (this.items == null ? 0 : this.items.size()) - 1;
        int next = this.selectedIndex + 1;
        int tr = this.topIndex;

        if (this.selectedIndex < last) {
            int sel = next;
            if (next >= last)
                sel = last;

            // The view scrolls so the selection sits on the last visible row.
            if (tr + (this.visibleRows - 1) < sel)
                this.topIndex = sel - (this.visibleRows - 1);

            this.selectedIndex = sel;

            if (slide)
                repaintRegion(layoutInsets.x, layoutInsets.y,
                              layoutInsets.width, layoutInsets.height);

        }
    }

    /**
     * A negative index resets both indexes to 0, and an index past the end selects the last item.
     * Example with topIndex 0, 6 rows and select(9) on 10 items: topIndex becomes 4.
     */
    public final void select(int selected) {
        if (selected < 0) {
            this.selectedIndex = this.topIndex = 0;
            return;
        }

        int tr = this.topIndex;
        int visible = this.visibleRows;
        int count = this.items == null ? 0 : this.items.size();
        int sel = selected < count ? selected : count - 1;

        if (tr > sel) {
            tr = sel;
        }
        else if (tr + (visible - 1) < sel) {
            tr = sel - (visible - 1);
        }

        this.topIndex = tr;
        this.selectedIndex = sel;
    }

    /**
     * The indexes are left unchanged and nothing is repainted, so the old selectedIndex carries
     * over to the new list.
     */
    public final void setItems(SortedVector items, ItemComparator sorter) {
        this.items = items;
        this.sorter = sorter;
    }
}
