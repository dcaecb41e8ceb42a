/*
 * Keeps a vertical list of MenuItem rows and lays them out, paints them, and turns key and touch
 * input into menu actions sent to LumaCanvas.handleMenuAction. Each row's flags carry bit 1 (the
 * row is laid out and painted), bit 2 (it can take the selection in setActive), bit 4 (a default
 * row), bit 8 (a back row) and 0x10 (it blinks). Every call that changes a row runs layout, which
 * sets the pixel bounds of the list, the prevIndex/nextIndex links between shown rows, and the
 * window topIndex..bottomIndex. paint draws that window and records each row's drawX/drawY, which
 * itemAt and clampScroll later read, so pointer hit-tests only work after a paint. Pointer
 * handlers either change the selection directly or queue a key in pendingKey/pendingAction with
 * the static inputPending flag, and handleCommand consumes that queued input.
 */
package luma;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu
{

    /**
     * firstVisibleIndex and lastVisibleIndex are copies of topIndex and bottomIndex taken at the
     * start of each paint. addItem sets lastVisibleIndex to firstVisibleIndex plus visibleCount.
     */
    private int lastVisibleIndex;
    private int firstVisibleIndex = 0;
    private LumaCanvas canvas;
    /**
     * Rows in insertion order. A row's position here is the value used by selectedIndex, topIndex,
     * bottomIndex and the prevIndex/nextIndex links.
     */
    Vector items;
    private int initialCapacity = 10;
    /**
     * -1 means no row is selected. Up, down and pointer input change it. paint compares it against
     * each painted index to draw the selection rules.
     */
    int selectedIndex = -1;
    /**
     * Pixel position of the selected row as last painted, including the scroll offset. Only
     * updated while no drag is in progress.
     */
    int selectedX = 0;
    int selectedY = 0;
    boolean centerBox;
    boolean centered;
    private boolean active;
    /**
     * Box width set by layout: the widest text plus 52 px with the default iconSpace of 18, capped
     * at the screen width.
     */
    int width;
    private int height;
    private int itemCount;
    private int maxItemWidth;
    private String title = null;
    private int layoutMode = 0;
    private boolean compact = true;
    /**
     * Inset of the framed box, one tenth of the screen width. marginY starts at one fifth of the
     * height, and every framed layout recomputes it from the shown row count.
     */
    private int marginX;
    int marginY;
    /**
     * Pixel top and bottom of the row area. layout snaps listBottom so the area holds a whole
     * number of 26 px rows.
     */
    private int listTop = 0;
    private int listBottom = 0;
    /**
     * Lines just outside the row area, 7 px above and 8 px below. Top-level paint draws striped
     * bands from these lines outward to cover rows scrolled past the area.
     */
    private int topEdge = 0;
    private int bottomEdge = 0;
    private int viewHeight = 0;
    /**
     * Rows that fit in the row area, capped at the item count. shownCount is the number of rows
     * with bit 1. The scroll bar and fast scrolling are used only when these differ.
     */
    private int visibleRows = 0;
    private int shownCount = 0;
    /**
     * Item indexes of the first and last rows of the current window, both inclusive.
     */
    private int topIndex = 0;
    private int bottomIndex = 0;
    /**
     * Number of shown rows whose running height stayed below screenHeight - 25 in the last layout.
     */
    private int visibleCount = 0;
    private int firstShown = 0;
    /**
     * Number of rows without bit 1 that lie between the first shown row and topIndex.
     */
    private int hiddenAbove = 0;
    private int minItemWidth = -1;
    /**
     * Id of the last shown row with bit 4 and without bit 8, or -1. The left key falls back to it.
     */
    private byte defaultCommand = -1;
    private int centerOffset = 0;
    /**
     * A queued key code and game action. handleCommand reads them.
     */
    private int pendingKey;
    private int pendingAction;
    /**
     * Static, so one flag is shared by every Menu. Any constructor, setActive, pointer release or
     * handleCommand can clear it.
     */
    public static boolean inputPending = false;
    private int scrollBarX;
    private int scrollUpY;
    private int scrollDownY;
    /**
     * Pixel shift added to every painted row's y. Positive moves rows down. A fast-scroll drag
     * turns each whole row's worth of it into a one-row window shift.
     */
    private int scrollOffset = 0;
    private boolean dragging = false;
    /**
     * Pointer position of the previous event, so each drag event reads its delta since the last
     * event, not since the press.
     */
    private int lastDragY = -1;
    private int lastDragX = -1;
    private int previousSelectedIndex;
    private int iconSpace = 18;
    /**
     * Fixed row pitch in pixels. Layout, hit-testing, scrolling and the scroll bar all assume it.
     */
    private int rowHeight = 26;
    private int scrollTrackTop = 0;
    private int scrollRange = 0;
    private int scrollContentHeight = 0;
    private int scrollThumbHeight = 0;
    /**
     * Set by the up key. The next layout then puts the selected row at the top of the window.
     */
    private boolean resetToSelected = false;
    /**
     * Painted in place of an out-of-range index or a hidden first row, so the row slot still takes
     * up space.
     */
    private MenuItem emptyItem;
    public boolean noWrap;
    /**
     * Set on press when the touch lands in the scroll strip at the right edge. Only then does a
     * vertical drag change scrollOffset.
     */
    private boolean fastScroll = false;
    /**
     * Once a drag has been taken as vertical, every later event is also handled as vertical until
     * the pointer is released.
     */
    private boolean wasDragged = false;

    /**
     * Starts with no rows and no selection. The window indexes stay -1 until the first layout, and
     * the row area spans the whole screen height until then.
     */
    public Menu(LumaCanvas canvas, int initialCapacity, String title,  boolean compact, boolean isCentered)
    {
        this.canvas = canvas;
        marginX = this.canvas.screenWidth / 10;
        marginY = this.canvas.screenHeight / 5;
        this.items = new Vector(initialCapacity);
        this.initialCapacity = initialCapacity;
        if(this.canvas != null)
        {
            this.width = this.canvas.screenWidth;
            this.height = this.canvas.screenHeight;
        }
        // With no title, layout sizes the box from the rows and minItemWidth alone.
        if(title != null && title != "")
            this.title = title;
        topIndex = -1;
        bottomIndex = -1;
        itemCount = -1;
        centerBox = true;
        visibleCount = -1;
        firstShown = -1;
        hiddenAbove = -1;
        defaultCommand = -1;
        centerOffset = 0;
        centered = isCentered;
        this.compact = compact;
        this.active = false;
        this.layoutMode = 1;
        this.maxItemWidth = 0;
        inputPending = false;
        scrollOffset = 0;
        dragging = false;
        lastDragY = -1;
        lastDragX = -1;
        emptyItem = new MenuItem(this);
        emptyItem.flags = 0;
        emptyItem.flags |= 1;
        // The placeholder keeps bit 1, so paint gives it a row of height. Bit 2 stays clear.
        emptyItem.flags |= 0xfffffffd;
        emptyItem.label = " ";
        emptyItem.iconId = -1;
        listTop = 0;
        listBottom = this.canvas.screenHeight;
        noWrap = false;

    }

    /**
     * Eases an overscrolled list back into place, one call at a time. Row positions come from the
     * drawY values paint last wrote for topIndex and bottomIndex. Nothing happens while a drag is
     * in progress.
     */
    final void clampScroll()
    {
        int topRowY = ((MenuItem)items.elementAt(topIndex)).drawY + scrollOffset;
        int bottomRowY = ((MenuItem)items.elementAt(bottomIndex)).drawY + scrollOffset;
        // At the top with a positive offset, the offset drops by 20 per call. For example, 50 goes
        // to 30, then 10, then 0. It snaps straight to 0 once the top row is painted at or above
        // listTop.
        if(topIndex == 0 && scrollOffset > 0 && !dragging)
        {
            if(topRowY <= listTop)
            {
                scrollOffset = 0;
                return;
            }
            scrollOffset -= 20;
            if(scrollOffset < 0)
                scrollOffset = 0;
            return;
        }
        // At the bottom with a negative offset, the same easing runs upward. It snaps to 0 once
        // the last row sits within one row height of listBottom.
        if(bottomIndex == items.size() - 1&& scrollOffset < 0 && !dragging)
        {
            if(bottomRowY >= (listBottom - rowHeight))
            {
                scrollOffset = 0;
                return;
            }
            scrollOffset += 20;
            if(scrollOffset > 0)
                scrollOffset = 0;
            return;
        }
    }

    /**
     * After this, items is null until addItem recreates it. With canvas null, paint returns and
     * handleCommand returns false.
     */
    final void dispose()
    {
        if(items != null)
        {
            items.removeAllElements();
            items = null;
        }
        canvas  = null;
    }

    /**
     * Appends a shown row and relays out from scratch. The three booleans set flag bits 2, 4 and
     * 8. iconId is narrowed to a byte.
     */
    final boolean addItem(byte id,  String label, boolean icon, boolean enabled, boolean isDef, boolean back, int iconId)
    {
        if(items == null)
        {
            items = new Vector(initialCapacity);
            if(items == null)
                return false;
        }
        MenuItem item;
        (item = new MenuItem(this)).flags = 0;
        item.flags = (byte)(item.flags | 1);
        if(enabled)
            item.flags = (byte)(item.flags | 2);
        if(isDef)
            item.flags = (byte)(item.flags | 4);
        if(back)
            item.flags = (byte)(item.flags | 8);
        item.label = label;
        item.id = id;
        item.iconId = (byte)iconId;
        items.addElement(item);
        // The label width is cached for paint, which uses it to place the icon just right of the
        // centred label.
        item.labelWidth = this.canvas.textRenderer.measure(label, 0);
        item.prevIndex = -1;
        item.nextIndex = -1;
        // With -1, layout starts the window at the first shown row and may move it forward to
        // reach the selection.
        layout(-1);
        lastVisibleIndex = firstVisibleIndex + visibleCount;
        return true;
    }

    /**
     * A null value keeps the old label but still measures it again and runs layout.
     */
    final boolean setItemLabel(int index, String value)
    {
        if(items == null || index < 0 || index >= items.size())
        {
            return false;
        } else
        {
            MenuItem item;
            if((item = (MenuItem)items.elementAt(index)) == null)
                return false;
            if(value != null)
                item.label = value;
             item.labelWidth = this.canvas.textRenderer.measure(item.label, 0);
            // Passing topIndex keeps the window start, as long as that row is still shown.
            layout(topIndex);
            return true;
        }
    }

    /**
     * Despite the parameter name, this sets or clears bit 1, which decides whether layout and
     * paint include the row.
     */
    final boolean setItemVisible(int index, boolean enabled)
    {
        if(items == null || index < 0 || index >= items.size())
        {
            return false;
        } else
        {
            MenuItem item;
            if((item = (MenuItem)items.elementAt(index)) == null)
                return false;
            if(enabled)
                item.flags = (byte)(item.flags | 1);
            else
                item.flags = (byte)(item.flags & -2);
            layout(-1);
            return true;
        }
    }

    /**
     * Only bit 2 changes. layout does not read bit 2, so no relayout is needed.
     */
    final boolean setSelectable(int index, boolean selectable)
    {
        if(items == null || index < 0 || index >= items.size())
        {
            return false;
        } else
        {
            MenuItem item;
            if((item = (MenuItem)items.elementAt(index)) == null)
                return false;
            if(selectable)
                item.flags = (byte)(item.flags | 2);
            else
                item.flags = (byte)(item.flags & -3);
            return true;
        }
    }

    final boolean setItemIcon(int index, int iconId)
    {
        if(items == null || index < 0 || index >= items.size())
        {
            return false;
        } else
        {
            MenuItem item;
            if((item = (MenuItem)items.elementAt(index)) == null)
                return false;
            // The id is narrowed to a byte, and -1 turns the icon off in paint.
            item.iconId = (byte)iconId;
            layout(topIndex);
            return true;
        }
    }

    /**
     * Does nothing unless activate is true. A requested or current selection is kept only if it
     * has bits 1 and 2. Otherwise the first such row is taken, and with none the selection stays
     * -1.
     */
    final void setActive(boolean activate, int focus)
    {
        if(!activate)
            return;
        resetToSelected = false;
        if(focus != -1)
            selectedIndex = focus;
        if(selectedIndex != -1)
        {
            MenuItem item = null;
            if(selectedIndex >= 0 && selectedIndex < items.size())
                item = (MenuItem)items.elementAt(selectedIndex);
            if(item == null || (item.flags & 1) == 0 || (item.flags & 2) == 0)
                selectedIndex = -1;
        }
        if(selectedIndex == -1)
        {
            MenuItem item;
            for(int idx = 0; idx < items.size(); idx++)
                if(((item = (MenuItem)items.elementAt(idx)).flags & 1) != 0 && (item.flags & 2) != 0)
                {
                    selectedIndex = idx;
                    break;
                }

        }
        // After the selection is fixed, the window is rebuilt, queued input is dropped and the
        // scroll offset is cleared.
        layout(-1);
        inputPending = false;
        scrollOffset = 0;
    }

    /**
     * Recomputes all geometry from the current rows. With startIndex -1 the window starts at the
     * first shown row. Otherwise it starts at startIndex if that row exists and is shown. Box
     * width, window indexes and defaultCommand all come from here, so every row change must call
     * it before the next paint.
     */
    final void layout(int startIndex)
    {

        defaultCommand = -1;
        topIndex = startIndex;
        firstShown = -1;
        hiddenAbove = 0;
        bottomIndex = -1;
        itemCount = 0;
        visibleCount = 0;
        centerOffset = 0;
        maxItemWidth = 0;
        int boxTextWidth = 0;
        // The box text width starts at minItemWidth when set, then grows to fit the title and
        // every measured label.
        if(minItemWidth != -1)
            boxTextWidth = minItemWidth;
        if(title != null && title != "")
        {
            int textWidth = this.canvas.textRenderer.measure(title, 0);
            if(boxTextWidth < textWidth)
                boxTextWidth = textWidth;

        }

        // centerOffset is 25 for the full-screen mode and 0 otherwise.
        if(centered)
            centerOffset = 25;
        int height = 0;
        Menu self = this;
        int shownRows = 0;
        int prevShown = -1;
        int nextShown = -1;
        // Forward pass. Each row gets the index of the nearest earlier shown row (-1 if none), and
        // shown rows are counted. Hidden rows get links too, so paint can step across them.
        for(int i = 0; i < self.items.size(); i++)
        {
            MenuItem item;
            int flags = (item = (MenuItem)self.items.elementAt(i)).flags;
            item.prevIndex = prevShown;
            if((flags & 1) != 0)
            {
                prevShown = i;
                shownRows++;
            }
        }

        // Backward pass that sets each row's nextIndex to the nearest later shown row, or -1.
        for(int i = self.items.size() - 1; i >= 0; i--)
        {
            MenuItem item;
            int flags = (item = (MenuItem)self.items.elementAt(i)).flags;
            item.nextIndex = nextShown;
            if((flags & 1) != 0)
                nextShown = i;
        }

        int contentHeight;
        int startY;

        // Full-screen mode. Rows are centred vertically, pushed below the logo, then moved 14 px
        // down. The bottom stays one row plus 14 px above the screen edge, and no lower than half
        // the foreground layer's height.
        if(self.centered)
        {
            //fullscreen menu
            self.listBottom = self.canvas.screenHeight - self.rowHeight - 14;
            startY = contentHeight = (self.canvas.screenHeight >> 1) - (shownRows * self.rowHeight >> 1);
            if(self.canvas.logoImage != null)
            {
                // The logo is drawn at y = 10, so rows must start at least 5 px below its bottom.
                int logoBottomY = 10 + self.canvas.logoImage.height() + 5;
                if(startY < logoBottomY)
                    startY = logoBottomY;
            }
            if(startY < 0)
                startY = 0;
            startY += 14;
            if(self.canvas.foregroundImage != null && self.listBottom > self.canvas.screenHeight - (self.canvas.foregroundImage.height() >> 1))
                self.listBottom = self.canvas.screenHeight - (self.canvas.foregroundImage.height() >> 1);
        } else
        {
            // framed menu
            self.marginY = (self.canvas.screenHeight >> 1) - (shownRows * self.rowHeight >> 1) - 14;
            if(self.marginY < 0)
                self.marginY = 0;
            startY = (self.canvas.screenHeight >> 1) - (shownRows * self.rowHeight >> 1);
            if(startY < self.marginY + 14)
                startY = self.marginY + 14;
            self.listBottom = self.canvas.screenHeight - startY;
        }
        self.listTop = startY;
        // The height is inclusive of both ends. If it is not a whole number of rows, listBottom is
        // pulled up. For example, a 120 px area holds 4 rows, so listBottom becomes listTop + 104.
        self.viewHeight = self.listBottom - self.listTop + 1;
        self.visibleRows = self.viewHeight / self.rowHeight;

        if(self.viewHeight % self.rowHeight != 0)
        {
            self.listBottom = self.listTop + self.visibleRows * self.rowHeight;
            self.viewHeight = self.listBottom - self.listTop + 1;
        }
        // The cap uses all items, not just shown ones.
        if(self.visibleRows > self.items.size())
            self.visibleRows = self.items.size();
        self.shownCount = shownRows;
        self.topEdge = self.listTop - 7;
        self.bottomEdge = self.listBottom + 8;
        // The scroll track starts at listTop. Its length is the row-area height, and the thumb is
        // range squared over total content height. For example, range 104 and 10 items (260 px)
        // give a 41 px thumb.
        self.scrollTrackTop = self.listTop - 14 + 14;
        self.scrollRange = self.scrollTrackTop - self.listBottom;
        if(self.scrollRange < 0)
            self.scrollRange = -self.scrollRange;
        self.scrollContentHeight = self.items.size() * self.rowHeight;
        self.scrollThumbHeight = (int)((float)self.scrollRange * self.scrollRange / self.scrollContentHeight);

        int k = 0;
        MenuItem item;
        // A requested start row that is out of range or hidden is dropped, and the loop below then
        // picks the first shown row.
        if(topIndex != -1)
        {
            if(topIndex >= items.size())
                topIndex = -1;
            else if((((MenuItem)items.elementAt(topIndex)).flags & 1) == 0)
                topIndex = -1;
        }
        // Measures labels and counts heights for shown rows only, stopping once the accumulated
        // height reaches viewHeight. So widths come only from the rows reached before that point.
        for(int index = 0; index < items.size(); index++)
        {
            if(((item = (MenuItem)items.elementAt(index)).flags & 1) != 0)
            {
                // A later default row overrides an earlier one.
                if((item.flags & 4) != 0 && (item.flags & 8) == 0)
                    defaultCommand = item.id;
                if(firstShown == -1)
                    firstShown = index;
                if(topIndex == -1)
                {
                    topIndex = index;
                }
                int textWidth = self.canvas.textRenderer.measure(item.label, 0);
                if(boxTextWidth < textWidth)
                    boxTextWidth = textWidth;
                if(maxItemWidth < textWidth)
                    maxItemWidth = textWidth;
                height += rowHeight;
                k += rowHeight;
                itemCount++;
                // height and k grow in step. Rows below screenHeight - 25 count as visible. Past
                // that, a selection further down pushes the window start forward.
                if(height < self.canvas.screenHeight - 25)
                    visibleCount++;
                else
                if(selectedIndex != -1 && selectedIndex >= index && selectedIndex != topIndex && startIndex == -1)
                {
                    // Only for a fresh layout whose selection is at or beyond this row. topIndex
                    // moves to the next shown row, or jumps to the selection when no later shown
                    // row exists.
                    topIndex++;
                    MenuItem item2;
                    if(((item2 = (MenuItem)items.elementAt(topIndex)).flags & 1) == 0)
                    {
                        int oldTop = topIndex;
                        for(int nextIdx = topIndex + 1; nextIdx < items.size(); nextIdx++)
                        {
                            if((((MenuItem)items.elementAt(nextIdx)).flags & 1) != 0)
                            {
                                topIndex = nextIdx;
                                break;
                            }
                        }
                        if(oldTop == topIndex)
                            topIndex = selectedIndex;
                    }
                }
            } else
            if(firstShown != -1 && index < topIndex)
                hiddenAbove++;
            // Stops once a full view of shown rows has been processed. Rows after that are neither
            // measured nor counted.
            if(k >= viewHeight)
                break;
        }

        if(topIndex == -1)
            topIndex = 0;
        // The up key asked for the selected row at the top, and this overrides everything chosen
        // above.
        if(resetToSelected)
        {
            topIndex = selectedIndex;
            resetToSelected = false;
        }
        final Menu self2 = this;
        self2.bottomIndex = -1;
        int numOfVisibleRows = 0;
        int lastShown = -1;
        // bottomIndex is the visibleRows-th shown row from topIndex. If there are fewer shown
        // rows, it is the last shown row, or topIndex when none are shown.
        for(int index = self2.topIndex; index < self2.items.size(); index++)
        {
            if((((MenuItem)self2.items.elementAt(index)).flags & 1) != 0)
            {
                lastShown = index;
                numOfVisibleRows++;
                if(numOfVisibleRows >= self2.visibleRows)
                {
                    self2.bottomIndex = index;
                    break;
                }
            }
        }
        if(self2.bottomIndex == -1)
            if(lastShown != -1)
                self2.bottomIndex = lastShown;
            else
                self2.bottomIndex = self2.topIndex;
        // A selection below the window moves both ends down by the index gap. For example, window
        // 0..3 with selection 5 becomes 2..5. A selection past the end is pulled back to
        // bottomIndex instead.
        if(self.selectedIndex != -1 && self.selectedIndex > self.bottomIndex)
        {
            if(self.selectedIndex >= self.items.size())
            {
                self.selectedIndex = self.bottomIndex;
            } else
            {
                int shift = self.selectedIndex - self.bottomIndex;
                self.topIndex += shift;
                self.bottomIndex += shift;
            }
        }
        // Counts hidden rows between the first shown row and the final topIndex.
        for(int index = 0; index < items.size(); index++)
            if(((item = (MenuItem)items.elementAt(index)).flags & 1) == 0 && firstShown != -1 && index >= firstShown && index < topIndex)
                hiddenAbove++;

        // Adds 8 px padding on each side, the icon space and 18 px for the trailing icon. For
        // example, 100 px of text gives 152.
        width = boxTextWidth + 8 + iconSpace + 18 + 8;
        this.height = height;
        if(width > this.canvas.screenWidth)
            width = this.canvas.screenWidth;
        if(this.height > this.canvas.screenHeight)
            this.height = this.canvas.screenHeight;
    }

    /**
     * Hit-tests against the coordinates recorded by the last paint. Only shown rows from topIndex
     * on are tested, and the first match wins. The hit box is width - 10 wide and one row tall.
     */
    private MenuItem itemAt(int x, int y)
    {
        for(int idx = topIndex; idx < items.size(); idx++)
        {
            MenuItem item;
            if((((MenuItem)items.elementAt(idx)).flags & 1) != 0 && GameScene.inRect(x, y, (item = (MenuItem)items.elementAt(idx)).drawX, item.drawX + width - 10, item.drawY, item.drawY + rowHeight))
                return (MenuItem)items.elementAt(idx);
        }
        return null;
    }

    /**
     * Ignored while a dialog is open. Remembers the press point for drags, selects any row under
     * it, and decides whether a later drag is a fast scroll.
     */
    final void onPointerPressed(int x, int y)
    {
        if(canvas.dialogOpen)
            return;
        previousSelectedIndex = selectedIndex;
        // The previous selection is saved with a floor of 1.
        if(previousSelectedIndex <= 1)
            previousSelectedIndex = 1;
        lastDragY = y;
        lastDragX = x;
        MenuItem item;
        if((item = itemAt(x, y)) != null)
            selectedIndex = items.indexOf(item);
        // Fast scrolling is possible only when not all shown rows fit and more than one row fits.
        // The strip is the last 60 px before the right margin in framed mode. For example, a 240
        // px screen with marginX 24 gives x > 132.
        if(shownCount != visibleRows && visibleRows > 1)
        {
            if(centerBox && !centered)
            {
                if(x > canvas.screenWidth - (marginX << 1) - 60)
                 fastScroll = true;
                 else
                 fastScroll = false;
            } else
            if(x > canvas.screenWidth - 60)
             fastScroll = true;
             else
             fastScroll = false;
        }else  fastScroll = false;

    }

    final void onPointerReleased(int x, int y)
    {
        if(canvas.dialogOpen)
            return;
        // Release always clears queued input and the sticky vertical-drag state.
        inputPending = false;
        wasDragged = false;
        MenuItem item;
        // After a drag, the row under the middle of the row area becomes the selection, and no
        // action fires.
        if(dragging)
        {
            dragging = false;
            lastDragY = -1;
            lastDragX = -1;
                // The probe point is the box centre x and the midpoint of listTop and listBottom.
                if(items.size() > 0 && (item = itemAt(((MenuItem)items.elementAt(0)).drawX + width / 2 - 5, (listTop + listBottom) / 2)) != null)
                selectedIndex = items.indexOf(item);
            return;
        }
        if((item = itemAt(x, y)) != null)
        {
            // Tapping the already selected row also queues a fire key for handleCommand. A tap on
            // another row just moves the selection there.
            if(selectedIndex == items.indexOf(item))
            {
                pendingKey = -5;
                pendingAction = LumaCanvas.KY_FIRE;
                inputPending = true;
            } else
            {
                selectedIndex = items.indexOf(item);
            }
                        MenuItem item2;
            // Both branches leave selectedIndex on the tapped row, so any tap that hits a row
            // reaches handleMenuAction.
            if((item2 = itemAt(x, y)) != null && selectedIndex == items.indexOf(item2))
                canvas.handleMenuAction(item2.id);
        }
    }

    /**
     * Classifies each move by its delta from the previous event: vertical moves may scroll the
     * list, and horizontal moves queue left or right keys.
     */
    final void onPointerDragged(int x, int y)
    {
        if(canvas.dialogOpen)
            return;
        int vertical = 0;
        dragging = false;
        int dy;
        int dx;
        // dragging reflects only this event: it is true when the vertical step is at least 15 px,
        // and it is cleared otherwise.
        if((dy = y - lastDragY) >= 15 || dy <= -15)
            dragging = true;
        // A move counts as vertical when |dy| is at least |dx|. After one vertical move, later
        // moves stay vertical.
        if((vertical = Math.abs(dy) < Math.abs(dx = x - lastDragX) ? 0 : 1) != 0 || wasDragged)
        {
            if(fastScroll)
            {
                int diff = 0;
                // Finger movement on the scroll strip is scaled from track pixels to content
                // pixels. For example, range 104 and content 260 turn dy = 10 into a 25 px shift.
                // A step that would leave the offset beyond ±80 is skipped.
                if((diff = (scrollOffset - (dy * scrollContentHeight / scrollRange) )) > 80 || diff < -80)
                {
                    System.out.println("here in safescroll return" + scrollOffset);
                } else
                {
                    scrollOffset -= dy * scrollContentHeight / scrollRange;
                }
            }
            wasDragged = true;
            // Once the offset reaches a whole 26 px row, the window shifts by one row and the
            // offset starts again from zero. It shifts only when there are more shown rows
            // than fit.
            int rowShift = scrollOffset / rowHeight;
            if(shownCount > visibleRows)
                if(rowShift > 0 && topIndex > 0)
                {
                    topIndex--;
                    bottomIndex--;
                    scrollOffset = 0;
                } else
                if(rowShift < 0 && bottomIndex < items.size() - 1)
                {
                    topIndex++;
                    bottomIndex++;
                    scrollOffset = 0;
                }
        }
        else
        if(dx > 1)
            queueKey(-1, LumaCanvas.KY_RIGHT);
        else
        if(dx < -1)
            queueKey(-1, LumaCanvas.KY_LEFT);
        // Stored after handling, so the next event measures from here.
        lastDragY = y;
        lastDragX = x;
    }

    /**
     * Queued input is consumed by handleCommand. A new call overwrites any earlier queued key.
     */
    final void queueKey(int key, int action)
    {
        pendingKey = key;
        pendingAction = action;
        inputPending = true;
    }

    /**
     * Acts on the queued key or action and returns true if it handled it. Up and down move the
     * selection, and fire, right and left may call handleMenuAction.
     */
    final boolean handleCommand()
    {
        // inputPending stays set for KEY_NUM4, KEY_NUM6, KY_LEFT and KY_RIGHT, so that input stays
        // pending. Every other input is consumed here.
        if(pendingKey != Canvas.KEY_NUM4 && pendingKey != Canvas.KEY_NUM6 && pendingAction != LumaCanvas.KY_LEFT && pendingAction != LumaCanvas.KY_RIGHT)
            inputPending = false;
        if(canvas == null)
            return false;
        MenuItem item;
        // Any handled input cancels a partial scroll.
        scrollOffset = 0;
        int key = pendingKey;
        int action = pendingAction;
        resetToSelected = false;
        if(key == Canvas.KEY_NUM2 || action == LumaCanvas.KY_UP)
        {
            // Without noWrap the selection steps to the previous row with bit 1 and wraps
            // from the first row to the last. The loop is bounded by the item count, so a list
            // with no such row does not spin. Wrapping clears resetToSelected so layout does not
            // pin the wrapped row to the top.
            if(!noWrap)
            {
                resetToSelected = true;
                for(int step = 0; step < items.size(); step++)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                    {
                        selectedIndex = items.size() - 1;
                        resetToSelected = false;
                    }
                    if(((item = (MenuItem)items.elementAt(selectedIndex)).flags & 1) != 0)
                        break;
                }

                if(selectedIndex >= topIndex && selectedIndex <= bottomIndex)               
                    return true;
                layout(-1);
                return true;
            }
            // With noWrap the window shifts one row and the selection is pinned to its top
            // edge.
            if(topIndex > 0)
            {
                topIndex--;
                bottomIndex--;
            }
            selectedIndex = topIndex;
            return true;
        }
        // Without noWrap the selection steps to the next row with bit 1, wrapping from the last
        // row to the first, bounded by the item count. resetToSelected stays false, so layout
        // keeps the window start unless the selection lies below it.
        if(key == Canvas.KEY_NUM8 || action == LumaCanvas.KY_DOWN)
        {
            if(!noWrap)
            {
                for(int l = 0; l < items.size(); l++)
                {
                    selectedIndex++;
                    if(selectedIndex >= items.size())
                        selectedIndex = 0;
                    if(((item = (MenuItem)items.elementAt(selectedIndex)).flags & 1) != 0){
                        break;
                    }
                    
                }

                // Layout is skipped while the new selection is still inside the window.
                if(selectedIndex >= topIndex && selectedIndex <= bottomIndex)
                    return true;
                layout(-1);
                return true;
            }
            // With noWrap the window shifts one row and the selection is pinned to its
            // bottom edge.
            if(bottomIndex < items.size() - 1)
            {
                topIndex++;
                bottomIndex++;
            }
            selectedIndex = bottomIndex;
            return true;
        }
        // Fires the selected row's id. This needs a valid selectedIndex.
        if(key == Canvas.KEY_NUM5 || action == LumaCanvas.KY_FIRE || action == 6)
        {
            MenuItem item2;
            item = item2 = (MenuItem)items.elementAt(selectedIndex);
            canvas.handleMenuAction(item2.id);
            return true;
        }
        // The right key acts only on back rows (bit 8).
        if(key == Canvas.KEY_NUM6 || action == LumaCanvas.KY_RIGHT)
        {
            MenuItem item3;
            item = item3 = (MenuItem)items.elementAt(selectedIndex);
            if((item3.flags & 8) != 0)
                canvas.handleMenuAction(item3.id);
            return true;
        }
        // Default rows (bit 4) fire their own id. Other rows without bit 8 fire defaultCommand if
        // there is one. A back row without bit 4 does nothing.
        if(key == Canvas.KEY_NUM4 || action == LumaCanvas.KY_LEFT)
        {
            MenuItem item4;
            item = item4 = (MenuItem)items.elementAt(selectedIndex);
            if((item4.flags & 4) != 0)
                canvas.handleMenuAction(item4.id);
            else
            if((item4.flags & 8) == 0)
            if(defaultCommand != -1)
                canvas.handleMenuAction(defaultCommand);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Tiles the layer across the screen with its vertical middle on the bottom edge. It starts one
     * tile left of zero and ends past the right edge. For example, a 240 px screen and a 64 px
     * layer give columns -1 to 4.
     */
    private void drawBackground(Graphics graphics, ImageLayer layer)
    {
        if(layer == null)
            return;

        int columns = canvas.getWidth() / layer.width() + 2;

        for(int col = -1; col < columns; col++)
        {
            layer.draw(graphics, col * layer.width(), canvas.getHeight() - layer.height() / 2);
        }

    }

    /**
     * Draws the background, the window of rows with the selection rules, any icons, the edge
     * decorations and the scroll bar. It records drawX/drawY on each drawn row, which itemAt and
     * clampScroll depend on.
     */
    final void paint(Graphics graphics, int x, int y, boolean topLevel, boolean centerX, boolean plain)
    {
        MenuItem item;

        if(canvas == null || canvas.stopped)
            return;
        drawBackground(graphics, canvas.foregroundImage);
        int left = x;
        int style = 0;
        if(centerX)
        {
            x = (canvas.screenWidth >> 1) - (width >> 1);
            left = x;
        }

        // x is clamped into the screen after centring: first so the box's right edge fits, then so
        // it does not start left of zero.
        if(x + width > canvas.screenWidth)
        {
            x = canvas.screenWidth - width;
            left = x;
        }

        if(x < 0)
        {
            x = 0;
            left = x;
        }
        // Top-level, non-centred or full-screen menus fill the whole screen and use text style 1.
        // Others fill only the box inside the margins.
        if(topLevel && (!centerX || centered))
        {
            // full-screen background
            style = 1;
            canvas.textRenderer.setStyle(1);
            graphics.setColor(-6905099);
            fillBar(graphics, 0, 0, canvas.screenWidth, canvas.screenHeight);
        } else
        {
            // box inside the margins
            style = 0;
            canvas.textRenderer.setStyle(0);
            if(plain || centerX)
            {
                graphics.setColor(-16231028);
            } else
            {
                graphics.setColor(-13732174);
            }
            fillBar(graphics, marginX, marginY, canvas.screenWidth - (marginX << 1), canvas.screenHeight - (marginY << 1));
        }
        // The window is copied here, so addItem's lastVisibleIndex update only holds until the
        // next paint.
        this.firstVisibleIndex = topIndex;
        lastVisibleIndex = bottomIndex;
        int deltaY = scrollOffset;
        int lastIndex = lastVisibleIndex;
        int firstIndex = this.firstVisibleIndex;
        int ly = this.listTop;
        // One extra shown row is painted above the window, one pitch above listTop, so a row
        // scrolling in from the top is visible. The decorative bands then cover most of it.
        if(firstIndex > 0 && firstIndex < this.items.size() && (item = (MenuItem)this.items.elementAt(firstIndex)).prevIndex >= 0)
        {
            firstIndex = item.prevIndex;
            ly -= rowHeight;
        }

        // Likewise one extra shown row below the window is included.
        if(lastIndex > 0 && lastIndex < this.items.size() && (item = (MenuItem)this.items.elementAt(lastIndex)).nextIndex >= 0)
        {
            lastIndex = item.nextIndex;
        }
        // Hidden rows are skipped without moving ly. Only a hidden first row is replaced by the
        // placeholder, which still takes a slot.
        for(int index = firstIndex; index <= lastIndex; index++)
        {

            if(index < 0 || index >= this.items.size())
            {
                item = emptyItem;
            } else
            {
                item = (MenuItem)this.items.elementAt(index);
                canvas.textRenderer.setStyle(0);
                if((item.flags & 1) == 0)
                {
                    if(index == firstIndex)
                        item = emptyItem;
                }
            }

            if((item.flags & 1) != 0)
            {
                // The rules above and below the selected row are drawn only when noWrap is off,
                // and not during a drag.
                if(selectedIndex == index && !dragging)
                {
                    selectedX = left;
                    selectedY = ly + deltaY;
                    int ruleWidth;
                    // The selection rule is as wide as the logo, but no wider than the box minus
                    // 30 px, which is also its width without a logo. For example, a 192 px box with a
                    // 180 px logo gives 162, centred at x = 39 on a 240 px screen.
                    if(canvas.logoImage == null || (ruleWidth = canvas.logoImage.width()) + 10 + 10 > (canvas.screenWidth - (marginX << 1)))
                    {
                        ruleWidth = ((canvas.screenWidth - (marginX << 1)) - 10 - 10) - 10;
                    }
                    int ruleX = canvas.screenWidth / 2 - ruleWidth / 2;
                    if(!noWrap)
                    {
                        drawTiledLine(graphics, ruleX, selectedY + 2, ruleWidth, selectedY);
                        drawTiledLine(graphics, ruleX, selectedY + (rowHeight >> 1) + 8 + TextRenderer.lineHeight + 2, ruleWidth, (selectedY + rowHeight) - 3);
                        if(canvas.imageCache[48] != null)
                        {
                            canvas.imageCache[48].draw(graphics, ruleX - 10, (selectedY + 2 ) - 6, 99, 7, 10, 17, false, false);
                            canvas.imageCache[48].draw(graphics, canvas.screenWidth - ruleX, (selectedY + 2) - 6, 99, 7, 10, 17, true, false);
                            canvas.imageCache[48].draw(graphics, ruleX - 10, (selectedY + (rowHeight >> 1) + 8 + TextRenderer.lineHeight + 2 ) - 6, 99, 7, 10, 17, false, true);
                            canvas.imageCache[48].draw(graphics, canvas.screenWidth - ruleX, (selectedY + (rowHeight >> 1) + 8 + TextRenderer.lineHeight + 2) - 6, 99, 7, 10, 17, true, true);
                        }
                    }
                }
                // items flagged 0x10 blink with the frame counter
                if((item.flags & 0x10) == 0 || (canvas.frameCounter & 15) > 4)
                {
                    // The blink shows the row while frameCounter & 15 is 5 to 15, which is 11 of
                    // every 16 frames. drawX/drawY are updated only while the row is drawn, so
                    // during the off frames hit-tests use the last positions.
                    item.drawX = left;
                    item.drawY = ly + deltaY;
                    // Compact menus draw the label once, centred in the box. Otherwise it is drawn
                    // at the left after the icon space, and centred 9 px higher.
                    if(layoutMode > 1 || compact)
                    {
                        canvas.textRenderer.drawText(graphics, item.label, left + (width >> 1), (ly + (rowHeight >> 1)) - 8 + deltaY, true);
                    } else
                    {
                        canvas.textRenderer.drawText(graphics, item.label, ((left + 4) + iconSpace) + 9, (ly + (rowHeight >> 1)) - 8 + deltaY, false);
                        canvas.textRenderer.drawText(graphics, item.label, left + (width >> 1), (ly + (rowHeight >> 1)) - 8 + (deltaY - 9), true);
                    }
                    if(selectedIndex == index && style == 0 && !compact)
                        canvas.textRenderer.setStyle(style);
                }
                // The icon sits 8 px right of the centred label's end, using the cached
                // labelWidth.
                if(item.iconId != -1 && canvas.imageCache != null && canvas.imageCache[0] != null && item.label != "" && item.label != null)
                    canvas.imageCache[0].draw(graphics, (left + (width >> 1)) + (item.labelWidth >> 1) + 8, ((ly + (rowHeight >> 1)) + 4) - 6 + deltaY, item.iconId, false, false);
                ly += rowHeight;
            }
            // Stops once the next row would start at or below listBottom after scrolling.
            if(ly + deltaY >= listBottom)
                break;
        }
        canvas.textRenderer.setStyle(0);
        if(topLevel && (!centerX || centered))
        {


            if(canvas.logoImage != null && canvas.cloudsImage != null)
            {
                graphics.setColor(-6905099);
                graphics.drawLine(0, topEdge, canvas.screenWidth, topEdge);
                graphics.drawLine(0, topEdge - 2, canvas.screenWidth, topEdge - 2);
                graphics.drawLine(0, topEdge - 4, canvas.screenWidth, topEdge - 4);
                graphics.drawLine(0, topEdge - 6, canvas.screenWidth, topEdge - 6);
                fillBar(graphics, 0, 0, canvas.screenWidth, topEdge - 7);
                graphics.drawLine(0, bottomEdge, canvas.screenWidth, bottomEdge);
                graphics.drawLine(0, bottomEdge + 2, canvas.screenWidth, bottomEdge + 2);
                graphics.drawLine(0, bottomEdge + 4, canvas.screenWidth, bottomEdge + 4);
                graphics.drawLine(0, bottomEdge + 6, canvas.screenWidth, bottomEdge + 6);
                fillBar(graphics, 0, bottomEdge + 7, canvas.screenWidth, ( canvas.screenHeight - bottomEdge) - 7);
                canvas.cloudsImage.draw(graphics, 0, 10, 0, 0, 158, canvas.cloudsImage.height());
                canvas.cloudsImage.draw(graphics, canvas.screenWidth - (canvas.cloudsImage.width() / 2), 10, 1, false, false);
                canvas.logoImage.draw(graphics, canvas.screenWidth / 2 - canvas.logoImage.width() / 2, 10);
            }
        } else
        {
            // frame around the box inside the margins
            graphics.setColor(0);
            // Two black outlines: one on the box edge and one 1 px outside it.
            graphics.drawRect(marginX - 1, marginY - 1, (canvas.screenWidth - (marginX << 1)) + 2, (canvas.screenHeight - (marginY << 1)) + 2);
            graphics.drawRect(marginX, marginY, canvas.screenWidth - (marginX << 1), canvas.screenHeight - (marginY << 1));
        }
        if(topLevel && (!centerX || centered))
            drawBackground(graphics, canvas.foregroundImage);
        // The scroll bar is drawn only when some shown rows do not fit and there are at least two.
        if(visibleRows != shownCount && shownCount > 1)
            if(topLevel && (!centerX || centered))
                drawScrollBar(graphics, canvas.screenWidth - 15, this.listTop - 14, listBottom);
            else
                drawScrollBar(graphics, canvas.screenWidth - (marginX << 1), this.listTop - 14, listBottom);
    }

    /**
     * Draws arrow images at both ends of the track and a thumb placed from topIndex and
     * scrollOffset. It stores the positions in scrollBarX, scrollUpY and scrollDownY.
     */
    private void drawScrollBar(Graphics graphics, int x, int startY, int endY)
    {
        scrollBarX = x - 7;
        scrollUpY = startY;
        if(canvas.imageCache[48] != null)
        {
            canvas.imageCache[48].draw(graphics, scrollBarX, scrollUpY, 52, 9, 15, 14);
        }
        scrollDownY = endY;
        if(canvas.imageCache[48] != null)
        {
            canvas.imageCache[48].draw(graphics, scrollBarX, scrollDownY, 52, 9, 15, 14, false, true);
        }
        int thumbY;
        // The thumb is placed by mapping the window's content offset onto the track. For example,
        // topIndex 3, no offset, range 104 and content 260 give 78 * 104 / 260 = 31, so 31 px
        // below the track top. It is clamped so it stays between the track top and endY.
        if((thumbY = scrollTrackTop + ((topIndex * rowHeight - scrollOffset) * scrollRange) / scrollContentHeight) < scrollTrackTop)
            thumbY = scrollTrackTop;
        else if(thumbY > endY - scrollThumbHeight)
            thumbY = endY - scrollThumbHeight;
        if(scrollThumbHeight < 0)
            scrollThumbHeight = -scrollThumbHeight;
        // Three nested fills, each inset 1 to 3 px, give the thumb a border.
        graphics.setColor(0xff000000);
        graphics.fillRect(scrollBarX, thumbY, 15, scrollThumbHeight);
        graphics.setColor(-6321664);
        graphics.fillRect(scrollBarX + 2, thumbY + 2, 11, scrollThumbHeight - 4);
        graphics.setColor(-8704);
        graphics.fillRect(scrollBarX + 3, thumbY + 3, 9, scrollThumbHeight - 6);
    }

    private static void fillBar(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Without the image it draws one plain line from (x, startY) to (x + length, endY). With the
     * image it draws a 5 px tall strip in 38 px tiles at startY, and endY is not used.
     */
    private void drawTiledLine(Graphics graphics, int x, int startY, int length, int endY)
    {
        if(canvas.imageCache[48] == null)
        {
            graphics.setColor(0xff000000);
            graphics.drawLine(x, startY, x + length, endY);
            return;
        }
        if(length > 0)
        {
            // The last tile takes the remainder. For example, length 100 gives tiles of 38, 38 and
            // 24 px at x, x + 38 and x + 76. An exact multiple of 38 uses only full tiles.
            int tileWidth = 38;
            int tiles = length / tileWidth;
            if(length % tileWidth != 0)
            {
                tiles++;
                tileWidth = length % tileWidth;
            }
            for(int idx = 0; idx < tiles; idx++)
            {
                if(idx == tiles - 1 && tileWidth != 38)
                    canvas.imageCache[48].draw(graphics, x + idx * 38, startY, 71, 24, tileWidth, 5);
                else
                    canvas.imageCache[48].draw(graphics, x + idx * 38, startY, 71, 24, 38, 5);
            }

        }
    }
}
