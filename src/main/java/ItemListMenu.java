/*
 * Shows a scrollable list of selectable rows on a BaseScreen and turns key presses, pointer events
 * and typed text into row selection and actions. loadItems builds a MenuItem for each style object
 * that is a MenuEntry and sums the row heights into itemsHeight, which is then passed as content
 * size with a unitSize margin above and below. Selection changes go through selectItem, which sets
 * selectedIndex, recomputes selectedTarget and sets the dock commands, and scrollToItem or
 * ensureVisible then moves the scroller. paintContent draws only the rows inside the viewport and
 * highlights the selected one. Rows filtered out by the search text are kept in hiddenItems, and
 * painting, offsets, hit testing and Up/Down moves all skip them.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ItemListMenu extends BaseScreen
{
    /**
     * Set only by the StyledElement constructor when its "search-bar" attribute is non-empty. When
     * true, onKeyPress edits searchText and filters the rows.
     */
    private boolean searchEnabled = false;
	/**
	 * An empty value means no search bar is painted and getContentHeight keeps its full height.
	 */
	private String searchText = "";
	/**
	 * Rows hidden by applySearchFilter. Each one has enabled set to false and its earlier value
	 * saved in enabledBeforeFilter. Painting, itemOffset, nextSelectable and prevSelectable skip
	 * them.
	 */
	private Vector hiddenItems = new Vector();

	/**
	 * Sum of rowHeight over the laid-out rows, counting only visible rows after filtering. The
	 * content size is this plus 2 * unitSize.
	 */
	public int itemsHeight = 0;
	/**
	 * Index into items. It may point outside the list, in which case currentItem returns null.
	 */
	public int selectedIndex;
	/**
	 * Action list run on FIRE. The constructors start it as the name of the matching main command,
	 * and selectItem replaces it for each selected row.
	 */
	protected String selectedTarget = null;
    /**
     * Replaced as a whole by loadItems. The no-argument constructor leaves it null, which itemAt,
     * findItem and pickItemAt check for.
     */
    public MenuItem items[];
    /**
     * Supplies row keys, targets and select attributes. initFromDescriptor sets it to null, and
     * with null loadItems produces an empty list.
     */
    private SelectListQuestion menuData;
    /**
     * Id of the select command. setDisabled removes the first main command with this id, and
     * commandAction blocks it while the current row is disabled.
     */
    private String commandName;
    /**
     * When set, drawn beside the selected row, and its width widens the left margin of every row.
     */
    private SpriteWidget selectorImage = null;
    private SpriteWidget selectorTextureImage = null; // For paint pattern
    /**
     * Extra space around the textured selector banner, in pixels; the style default is 5.
     */
    private int selectorTexturePadding = 0;
    /**
     * A value of -1 means no outline. Otherwise a 6 px bar is drawn left of the selected row. The
     * default 0xFFFFFFFF is -1 as a Java int, so a missing style turns the bar off.
     */
    private int selectorOutlineColor = 0;

    /**
     * A value of -1 disables the feature. The style defaults of 0xFFFFFFFF equal -1, so alternate
     * row shading and separators are off unless styled.
     */
    private int altRowColor = -1;
    private int separatorColor = -1;

    private boolean wrapEnabled = true; // When true, list is continuous top-to-bottom. When false, there are top/bottom boundaries 
    /**
     * When true, paintContent sets the inherited unitSize to 0, which also changes every later
     * offset and size computed from it.
     */
    private boolean skipMargin = false;

    /**
     * Painted only while scrolling. Whenever it is non-null, the up and bottom indicators are not
     * drawn.
     */
    private SpriteWidget scrollDownImage;
    SpriteWidget scrollUpImage;
    SpriteWidget scrollBottomImage;
    /**
     * While true, keys and pointer events only drive scrolling until the scroller reaches its
     * limit, and no row is drawn highlighted.
     */
    boolean scrolling = false;
    /**
     * Either Canvas.UP or Canvas.DOWN to repeat, or 0 for no repeat. keyRepeatTimer holds the
     * milliseconds left before the next repeat and is counted down by frameDelta in tick.
     */
    private int pendingKeyAction = 0;
    private int keyRepeatTimer = 0;

    /**
     * Animation time in ms passed to every setScrollRegion call. scrollStep is the margin kept
     * around a selected row and the unit that ensureVisible moves in, times seven.
     */
    private int scrollDuration;
    private int scrollStep;
    /**
     * Set to 1 when the style asks for the SINGLE_IMAGE layout. In that layout the rows have no
     * left icons, and the selected row's icon is drawn in a left column of selectorWidth pixels.
     */
    private int singleImageLayout = 0;
    
	private int selectorWidth;
	
	/**
	 * Holds the last characters typed, at most 10 and upper-cased. They are matched against row
	 * shortcuts.
	 */
	private String typedPrefix;
	
    /**
     * Key of the row to select the next time loadItems runs. copyFrom sets it, and loadItems
     * clears it whether or not a row matched.
     */
    private String pendingSelectName = null;
	/**
	 * Row under the pointer at the last type 1 event, or -1. A type 4 event on the same row fires
	 * it.
	 */
	private int pointerSelectedIndex = -1;

    /**
     * Builds a list from a SelectListQuestion. The rows themselves are built later by
     * rebuildItems, for example from applyStyles.
     */
    public ItemListMenu(SelectListQuestion element, ContentLoader loader, Timer timer) {
        super(element, loader, timer);
        itemsHeight = 0;
        menuData = element;
        commandName = menuData.selectCommand;

        // selectedTarget becomes the name of the main command labelled with selectCommand; if
        // several match, the last one wins.
        ActionCommand commands[] = super.getMainCommands();
        for (int n = 0 ; n < commands.length ; n++) {
            if (commands[n].getId().equals(menuData.selectCommand))
                selectedTarget = commands[n].getName();
        }
        // The ticker shows the question's empty text. onShown sets it again each time the screen
        // appears.
        super.setTicker(element.emptyText);
        // An empty array, so currentItem returns null until rows are loaded.
        items = new MenuItem [0];
        selectedIndex = 0;
    }

    /**
     * menuData ends up null through initFromDescriptor, so this list has no rows.
     */
    public ItemListMenu(StyledElement element, ContentLoader loader, Timer timer, String selectCommand)
    {
    	initFromDescriptor(element, loader, timer, selectCommand);
    	String tmp = element.getAttribute("search-bar");
    	if (tmp != null && tmp.length() > 0)  {
    		searchEnabled = true;
    	}
    }

    /**
     * Leaves every field at its default, including items as null.
     */
    public ItemListMenu()
    {
    }

    /**
     * Sets the ticker again after the base class has handled showing. A list without menuData
     * keeps whatever ticker the base set.
     */
    public final void onShown()
    {
        super.onShown();
        if (menuData == null) return;
        super.setTicker(menuData.emptyText);
    }

    public final void initFromDescriptor(StyledElement element,
                                            ContentLoader loader, Timer timer,
                                            String selectCommand)
    {
        super.load(element, loader, timer);
        commandName = selectCommand;
        // With menuData null, the rebuildItems call below leaves items as an empty array.
        menuData = null;
        ActionCommand commands[] = super.getMainCommands();
        for (int n = 0 ; n < commands.length ; n++) {
            if (commands[n].getId().equals(selectCommand))
                selectedTarget = commands[n].getName();
        }
        selectedIndex = 0;
        rebuildItems();
    }

    /**
     * With keepOthers false, every row but idx is cleared; with true, other rows are left as
     * they are. idx -1 with false clears all rows, as onHide and setLevel(1) do.
     */
    public final void setItemSelected(int idx, boolean set, boolean keepOthers)
    {
        MenuItem list[] = items;
        int i;
        for (i = 0 ; i < list.length ; i++) {
            if (i == idx)
                list[i].highlighted = set;
            else if (keepOthers == false) {
                list[i].highlighted = false;
            }
        }
    }

    public final void tick()
    {
        super.tick();
        boolean redraw = false;

        MenuItem item = currentItem();
        // With no current row, from an empty list or an out-of-range index, nothing below runs.
        // That includes key repeat.
        if (item == null) return;

        // Only the selected row's title is advanced, so only that title animates, such as
        // scrolling long text.
        if (item.title.tick(frameDelta))
            redraw = true;

        MenuItem list[] = items;
        for (int i = 0 ; i < list.length ; i++) {
            if (list[i].advanceIcons(frameDelta))
                redraw = true;
        }

        if (selectorImage != null && selectorImage.advance(frameDelta))
            redraw = true;

        if (scrollDownImage != null && scrollDownImage.advance(frameDelta))
            redraw = true;
        if (scrollUpImage != null && scrollUpImage.advance(frameDelta))
            redraw = true;
        if (scrollBottomImage != null && scrollBottomImage.advance(frameDelta))
            redraw = true;

        // Key repeat works like this. An Up or Down press arms a 600 ms first delay, and each
        // repeat then re-arms 110 ms. onKeyPress clears pendingKeyAction first and sets it again
        // only for Up and Down, so any other key or a pointer drag stops the repeat.
        if (pendingKeyAction != 0) {
            keyRepeatTimer -= frameDelta;
            if (keyRepeatTimer <= 0) {
                // onKeyPress re-arms pendingKeyAction and sets keyRepeatTimer to 600. The next
                // line replaces that with 110, so repeats land at about 600, 710, 820 ms and so on
                // after the press.
                onKeyPress(0, pendingKeyAction);
                keyRepeatTimer = 110; // 110 additional ms for subsequent repeats.
            }
        }

        // Repaints only if some animation actually changed a frame.
        if (redraw) UiCanvas.getInstance().repaintIfCurrent(this);
    }

    public synchronized void applyStyles()
    {
        super.applyStyles();

        selectorImage = getImageStyle("sel-img", true);
        selectorTextureImage = getImageStyle("sel-txtr-img", true);
        selectorTexturePadding = getIntStyleDefault("sel-txtr-padding", 5);
        
        // Only sets the flag to 1. A later style without SINGLE_IMAGE does not set it back to 0.
        String menuLayout = super.styles.getProp("menu-layout", getStyleName());
        if (menuLayout != null && menuLayout.equalsIgnoreCase("SINGLE_IMAGE"))
        	singleImageLayout = 1;

        // Must come before setContentSize, which reads itemsHeight. The content size adds a
        // unitSize margin above and below the rows.
        rebuildItems();
        // A default of 0xFFFFFFFF is -1, which means no outline bar.
        selectorOutlineColor = getColorStyle("sel-out-clr", 0xFFFFFFFF);
        // Passes the current value as the default, so the style only overrides it when present.
        wrapEnabled = getBoolStyle("menu-wrap-flag", wrapEnabled);
        skipMargin = getBoolStyle("menu-skip-margin", false);
        scrollDownImage = getImageStyle("scroll-down-img", false);

        altRowColor = getColorStyle("list-alt-clr", 0xFFFFFFFF);
        separatorColor =  getColorStyle("list-sep-clr", 0xFFFFFFFF);

        scrollDuration = getIntStyleDefault("scroll-time", 200);
        // scrollStep is unitSize, plus one text line when the viewport is taller than 150 px. For
        // example, a unitSize of 4, a 16 px font and a 200 px viewport give 20.
        scrollStep = unitSize;

        if (getContentHeight() > 150) {
            TextLayout font = getTextFont();
            scrollStep += font.getHeight();
        }
        setContentSize(getScreenWidth(),
				   itemsHeight + (unitSize << 1));
        // When row 0 is disabled and selected, the selection moves to the next selectable row, but
        // only if that row's bottom lies inside the viewport, and no scroll is started. Otherwise
        // it stays on 0. If nextSelectable returns -1, itemAt gives null and the index is kept.
        if (selectedIndex == 0 && items.length > 0 && items[0].enabled == false) {
            int nidx = nextSelectable(0);
            MenuItem citem = itemAt(nidx);
            if (citem != null) {
                int itop = itemOffset(nidx);
                if (itop + citem.rowHeight < getContentHeight()) {
                    selectedIndex = nidx;
                }
            }
            selectItem(selectedIndex);
        }
        else {
            // Any other case selects the current index again and scrolls it into view.
            selectItem(selectedIndex);
            scrollToItem(selectedIndex, true);
        }
    }

    /**
     * Looks up a colour using the row's own style key, so selector colours can differ from row to
     * row.
     */
    private int selectorColor(String name, MenuItem item, int defaultColor)
    {
        return super.styles.getColorProp(name, item.styleKey, defaultColor);
    }

    /**
     * Width left for row text. It is the screen minus a unitSize margin on each side, the selector
     * image width or a 6 px bar, the scroll bar and, in single-image layout, the selector column.
     * For example, 240 px with unitSize 4, no image and a 4 px scroll bar gives 240 - 8 - 6 - 4 =
     * 222.
     */
    public final int getRowTextWidth()
    {
        int swidth = getScreenWidth();
        int wid = swidth - unitSize - unitSize;

        if (selectorImage != null)
            wid -= selectorImage.width;
        else
            wid -= 6;

        wid -= scrollBarWidth;
        
        if (singleImageLayout == 1)
        	wid -= selectorWidth;
        
        return wid;
    }
    
    public void rebuildItems()
    {
    	loadItems(true);
    }

    /**
     * Builds one row for each entry of menuData.itemKeys whose style object is a MenuEntry and
     * skips the others. Because of the skipping, a row index need not match its index in
     * itemTargets.
     */
    private synchronized void loadItems(boolean setTarget)
    {
        int ypos = 0;
        if (menuData == null) {
            items = new MenuItem[0];
            return;
        }

        PropertyObject prop;
        // Sized for the full key list and trimmed below if some keys were skipped.
        MenuItem alist[] = new MenuItem[menuData.itemTargets.length];

        int rowWidth = getRowTextWidth();

        int acount = 0;
        for (int n = 0 ; n < menuData.itemTargets.length ; n++) {
            prop = getStyles().getObject(menuData.itemKeys[n]);
            if (prop instanceof MenuEntry) {
                MenuEntry entry = (MenuEntry) prop;
                alist[acount] = new MenuItem(entry, menuData.itemTargets[n], super.styles,
                        super.shortcutsEnabled ? entry.shortcutKeys : null, getStyleName());
                alist[acount].applyStyleWithState(getStyles(), entry,
                        getStyleName(), super.uiDisabled);

                // If we're using the 'single image' layout, don't set the left-icon.
                // This is because the selector image will be used instead.
                alist[acount].setIcon(getStyles().getImageSprite(entry.iconPath), singleImageLayout != 1);
 
                alist[acount].layout(rowWidth);

                // A target of "__null" makes a row that is shown but can never be selected or
                // fired.
                if (menuData.itemTargets[n].equals("__null")) {
                    alist[acount].enabled = false;
                }

                // items still holds the previous array at this point, so a row with the same name
                // keeps its highlighted flag across a rebuild.
                MenuItem old = findItem(entry.name);
                if (old != null)
                    alist[acount].highlighted = old.highlighted;
                ypos += alist[acount].rowHeight;
                ++acount;
            }
        }
        // The array is used as is when no key was skipped. Otherwise the first acount rows are
        // copied into a new array of the exact size.
        if (acount == alist.length)
            items = alist;
        else {
            items = new MenuItem[acount];
            System.arraycopy(alist, 0, items, 0, acount);
        }
        
        // Needs the final icon widths, so it runs after every row has its icon.
        if (singleImageLayout == 1)
        	alignSelectorWidth();
        
        itemsHeight = ypos;
        
        // Selects the first row whose key matches, using selectItem.
        if (pendingSelectName != null) {
            for (int i = 0 ; i < acount ; i++) {
                if (alist[i].key.equals(pendingSelectName)) {
                    selectItem(i);
                    break;
                }
            }
            pendingSelectName = null;
        }
    }
    
    /**
     * Needs to be done after layout. Scan each item, and find the largest width icon.
     */
    private void alignSelectorWidth()
    {
    	// Starts at a quarter of the screen width, so the column is never narrower than that
    	// before margins, whatever the icons are.
    	int w = (getScreenWidth() >> 2);
    	
    	MenuItem[] menuitems = this.items;
    	
    	for(int i = 0; i < menuitems.length; ++i)
    	{
    		SpriteWidget icon = menuitems[i].getLeftIcon();
    		if (icon == null) continue;
    		if (icon.width > w)
    			w = icon.width;
    	}
    	
    	// Add a margin on each side of the width
    	w += unitSize << 1;
    	// Example: a 240 px screen, 48 px icons and unitSize 4 give max(60, 48) + 8 = 68, which is
    	// under the cap of 140.
    	if (w > getScreenWidth() - 100) w = getScreenWidth() - 100;
    	
    	
    	// The width from getRowTextWidth subtracts selectorWidth, so a change needs every row laid
    	// out again and the content size reset.
    	if (selectorWidth != w)
    	{
    		selectorWidth = w;
        
    		// Something has changed. Regenerate the item layout.
    		int ypos = 0;
    		
    		for(int i = 0; i < menuitems.length; ++i) {
    			menuitems[i].layout(getRowTextWidth());
    			ypos += menuitems[i].rowHeight;
    		}

    		itemsHeight = ypos;
    		setContentSize(getScreenWidth(),
    				   itemsHeight + (unitSize << 1));
    		return;
    	}
    	selectorWidth = w;
    }

    /**
     * Called when a resource arrives. If any row's style property is no longer a MenuEntry, the
     * whole layout reloads. A row that uses the resource as its icon gets the new image and is
     * laid out again, and itemsHeight shifts by the change in that row's height. If no row used
     * the resource, the whole layout reloads.
     */
    public final synchronized void onResourceDone(CachedResource resource)
    {
        PropertyObject prop;
        MenuItem list[] = items;
        boolean redraw = false;
        for (int index = 0 ; index < list.length ; index++) {
            prop = super.styles.getObject(list[index].key);
            if (prop instanceof MenuEntry == false) {
                applyStyles();
                return;
            }
            MenuEntry item = (MenuEntry) prop;
            if (item != null && item.iconPath != null && resource.getName().equals(item.iconPath)) {
                redraw = true;
            } else continue;

            SpriteWidget widget = getStyles().getImageSprite(resource.getName());
            // A guard on the index before items is used directly.
            if (index < 0 || index >= items.length) continue;
            int originalHeight = items[index].rowHeight;
            items[index].setIcon(widget, singleImageLayout != 1);
            items[index].layout(getRowTextWidth());

            if (items[index].rowHeight != originalHeight) {
                // Only the height change is applied. For example, a row growing from 40 to 56 px
                // adds 16 to itemsHeight.
                itemsHeight += items[index].rowHeight - originalHeight;
                setContentSize(getScreenWidth(),
    					   itemsHeight + (unitSize << 1));
            }

            if (singleImageLayout == 1)
				alignSelectorWidth();
        }
        if (redraw) {
            refreshScreen();
        }
        else {
            applyStyles();
        }
    }
    
    /**
     * Viewport height as seen by this list. While the search bar shows text, one title-font line
     * is taken off. Code that needs the full area calls super.getContentHeight directly.
     */
    public final int getContentHeight()
    {
    	int h = super.getContentHeight();
    	
    	//leave room for the search bar
    	if(searchEnabled == true && !(searchText.equals("")))
    	{
    		TextLayout titleFont = super.styles.getFontProp("title-font", getStyleName());
    		h -= titleFont.getHeight();
    	}
    	    	
    	return h;
    }

    public final void paintContent(Graphics g)
    {
    	if(skipMargin)
    		unitSize = 0;
    	
    	// The left edge and width of rows start from the margins and are pushed right by the
    	// selector image or by a 6 px outline bar.
    	SpriteWidget overrideIcon = selectorImage;
        MenuItem clist[] = items;

        int swidth = getScreenWidth();
        int wid = swidth - unitSize - unitSize;
        int left = unitSize;

        if (overrideIcon != null) {
            left += overrideIcon.width;
            wid -= overrideIcon.width;
        }
        else if (selectorOutlineColor != -1) {
            left += 6;
            wid -= 6;
        }
        wid -= scrollBarWidth;

        int top = 0;
        if (super.scrollerY != null) {
            top = super.scrollerY.scrollState.getValue();
            if (top == super.scrollerY.scrollState.end)
                super.scrollerY.scrollTo(top);
        }
        // Bottom of the viewport in content coordinates. Rows starting at or below it are not
        // drawn.
        int bot = top + getContentHeight();
        // Starts one unitSize down, the same offset itemOffset uses.
        int y = unitSize;

        // In single-image layout, the selected row's left icon is centred in the selector column
        // and vertically in the viewport. A list shorter than the viewport is centred too: with a
        // 300 px viewport and 200 px of rows, y becomes unitSize + 50 - unitSize = 50.
        // handlePointer subtracts the same offset.
        if (singleImageLayout == 1) {
	        if (selectedIndex >= 0 && selectedIndex < items.length && items[selectedIndex] != null) {
	        	SpriteWidget si = items[selectedIndex].getLeftIcon();
	        	if (si != null) {
	        		si.setPosition(left - unitSize + (selectorWidth - si.width) / 2, y + (getContentHeight() - si.height) / 2 + top - (unitSize << 1));
	        		si.paint(g);
	        	}
	        }
        	
	        // Increment by the selector width
        	left += selectorWidth;
        	wid -= selectorWidth;
        	if (itemsHeight < getContentHeight())
        		y += ((getContentHeight() - itemsHeight) >> 1) - unitSize;
        }
        
        // An empty list with empty text gets a temporary row holding that text as a hint. It is
        // laid out at the current width and painted, but never stored in items.
        if (clist.length == 0 && menuData != null &&
            menuData.getEmptyText().length() > 0)
        {
            clist = new MenuItem [1];
            clist[0] = new MenuItem("", "");
            clist[0].setHint(resolveStyle(menuData.getEmptyText(), getStyleName()));
            clist[0].applyStyle(getStyles(), getStyleName());
            clist[0].layout(wid);
        }

        for (int n = 0 ; n < clist.length && y < bot ; n++) {
        	
        	applyContentClip(g); // Clip the region
            // Hidden and non-focusable rows take no vertical space, matching itemOffset.
            if (hiddenItems.contains(clist[n]) || !clist[n].focusable) {
                continue;
            }

            int h = clist[n].rowHeight;
            // Rows entirely above the viewport only advance y.
            if (y + h < top) {
                y += h;
                continue;
            }

            // Shading goes by array index, so hidden rows still count toward the odd/even
            // alternation.
            if (altRowColor != -1 && (n & 1) == 1) {
                g.setColor(altRowColor);
                g.fillRect(0, y, swidth, h);
            }
            if (separatorColor != -1 && n != 0) {
                g.setColor(separatorColor);
                g.drawLine(0, y, swidth, y);
            }
            // Negative values, including -1, mean the row has no background.
            if (clist[n].bkgColor >= 0) {
                int margin = clist[n].margin;
                paintRoundRect(g, clist[n].bkgColor, left, y + margin, wid, h - margin - margin,
                               clist[n].bkgRoundness, clist[n].bkgRoundness);
            }

            // With the UI enabled, the highlighted row is selectedIndex. With it disabled, every
            // row flagged highlighted is drawn that way. Disabled rows and any row while scrolling
            // get no highlight.
            if (((n == selectedIndex && super.uiDisabled == false) || (clist[n].highlighted && super.uiDisabled == true))
                && clist[n].enabled && scrolling == false) {

                int selLeft = left;
                int selWidth = wid;
                if (getBoolStyle("sel-full-width-flag", false)) {
                    selLeft = 0;
                    selWidth = swidth;
                }

                // A sel-height of -1 uses the row height. Otherwise the selector is centred on the
                // row using (h - selHeight) / 2.
                int selHeight = getIntStyleDefault("sel-height", -1);
                if (selHeight == -1) selHeight = h;
                // The banner extends padding + 3 px past the selector on each side and padding px
                // above and below, less the row margins. With padding 5 and a 200 px selector, it
                // starts 8 px further left and is 216 px wide.
                if (selectorTextureImage != null) {
                	int margin = clist[n].margin;
                	paintBannerArea(g,
							   selLeft - (selectorTexturePadding + 3),
							   (y - selectorTexturePadding) + ((h - selHeight) / 2) + margin,
							   selWidth + ((selectorTexturePadding + 3) << 1),
							   selHeight + (selectorTexturePadding << 1) - margin - margin,
							   selectorTextureImage);
                }
                else {
                    // The gradient corners sel2 to sel4 default to sel-clr. A sel-clr of -1 skips
                    // the fill.
                    int bkclr = selectorColor("sel-clr", clist[n], 0x8888FF);
                    int clr1 = selectorColor("sel2-clr", clist[n], bkclr);
                    int clr2 = selectorColor("sel3-clr", clist[n], bkclr);
                    int clr3 = selectorColor("sel4-clr", clist[n], bkclr);
                    if (bkclr != -1) {
                        g.setColor(bkclr);
                        fillGradient(g, selLeft,
							y + ((h - selHeight) / 2),
							selWidth, selHeight, bkclr, clr1, clr2, clr3, 4, 4);
                    }
                    // The selector image sits at the left margin, centred vertically on the row.
                    if (overrideIcon != null) {
                     	overrideIcon.setPosition(unitSize, y + ((h - overrideIcon.height) >> 1));
                    	overrideIcon.paint(g);
                    }
                    else {
                        // Read again from each selected row's style, so the shared field ends up
                        // holding the last row's value.
                        selectorOutlineColor = selectorColor("sel-out-clr", clist[n], 0xFFFFFFFF);
                        if (selectorOutlineColor != -1) {
                            g.setColor(selectorOutlineColor);
                            g.fillRect(left - 6, y, 6, h);
                        }
                    }
                }

                // The selected colours are swapped into the title and hint only while painting,
                // then restored, so the row keeps its own colours.
                int oldColor = clist[n].title.color;
                int hintColor = 0;
                if (clist[n].hintBlock != null)
                    hintColor = clist[n].hintBlock.color;

                clist[n].title.color = selectorColor("sel-txt-clr", clist[n], getTextColor());
                clist[n].setHintTextColor(getColorStyle("sel-txt2-clr", hintColor));

                clist[n].paint(left, y, g);

                clist[n].title.color = oldColor;
                clist[n].setHintTextColor(hintColor);
            }
            else {
                clist[n].paint(left, y, g);
            }
            // Borders use the same horizontal span as the selector, either within the margins or
            // across the full width.
            int lx = unitSize;
            int rx = swidth - unitSize - unitSize;
            if (getBoolStyle("sel-full-width-flag", false)) {
                lx = 0;
                rx = swidth;
            }
            if (clist[n].borderColor >= 0) {
                g.setColor(clist[n].borderColor);
                g.drawLine(lx, y, rx, y);
            }
            if (clist[n].bottomBorderColor >= 0) {
                g.setColor(clist[n].bottomBorderColor);
                g.drawLine(lx, (y + h) - 1, rx, (y + h) - 1);
            }
            y += h;
        }
        // The down indicator shows only while scrolling. Without one, the up indicator shows when
        // scrolled off the top and the bottom indicator when not at the scroll limit.
        if (scrolling && scrollDownImage != null) {
        	applyContentClip(g);
            scrollDownImage.setPosition(wid - scrollDownImage.width, bot - unitSize - scrollDownImage.height);
            scrollDownImage.paint(g);
        }
        else if (scrollDownImage == null && scrollUpImage != null && super.scrollerY != null &&
                 super.scrollerY.scrollState.getValue() != 0) {
            applyContentClip(g);
            scrollUpImage.setPosition(wid - scrollUpImage.width, top + unitSize);
            scrollUpImage.paint(g);
        }
        if (scrollDownImage == null && scrollBottomImage != null &&
                 super.scrollerY != null &&
                 super.scrollerY.getScrollLimit() != super.scrollerY.scrollState.getValue()) {
        	applyContentClip(g);
            scrollBottomImage.setPosition(wid - scrollBottomImage.width, bot - unitSize - scrollBottomImage.height);
            scrollBottomImage.paint(g);
        }
        
        //paint searchbar over the bottom of the title bar if we are doing search and there is search text
    	if(searchEnabled == true && !(searchText.equals("")))
    	{
			//reset the clip so we can paint over the title bar
			g.setClip(0, 0, getScreenWidth(), super.getContentHeight());

			//font of the search bar
			TextLayout searchFont = super.styles.getFontProp("title-font",getStyleName());
			
			//white search bar
			int barColor = getColorStyle("search-bar-clr", 0xFFFFFF);
			g.setColor(barColor);
			// Drawn at the bottom of the full content area in content coordinates, so it stays at
			// the bottom of the screen at any scroll offset. It is font height + 4 px tall and
			// starts 2 px above the text line.
			g.fillRect(0, top + super.getContentHeight() - searchFont.getHeight() - 2,
					getScreenWidth(), searchFont.getHeight() + 4);
	
			//use black color for the search-bar font
			barColor = getColorStyle("search-bar-txt-clr", 0x000000);
			g.setColor(barColor);
	
			searchFont.draw(g, searchText,(getScreenWidth() / 2),top + super.getContentHeight() - searchFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
    	}
    }

    /**
     * Returns null for any index outside the list. items must not be null here.
     */
    public final MenuItem currentItem()
    {
        if (selectedIndex < 0) return null;
        if (selectedIndex >= items.length) return null;
        return items[selectedIndex];
    }

    private MenuItem itemAt(int idx)
    {
        if (items == null) return null;

        if (idx < 0 || idx >= items.length) return null;
        return items[idx];
    }

    /**
     * Returns the first row with an equal key, or null.
     */
    public final MenuItem findItem(String key)
    {
        if (items == null) return null;
        for (int n = 0 ; n < items.length ; n++) {
            if (items[n].key.equals(key))
                return items[n];
        }
        return null;
    }

    /**
     * "__select" marks the current row highlighted and runs its target actions, unless
     * target is null or "__select". It does nothing while the UI is disabled. A "setselected"
     * marked value selects the row whose key equals its first argument. Other values go to the
     * base class.
     */
    public void runAction(String value)
    {
        if (value == null) return;

        if (value.equals("__select")) {
            MenuItem item = currentItem();
            // A disabled UI is treated like having no selection, so nothing runs and a message is
            // logged.
            if (super.uiDisabled) item = null;
			if (item != null) {
                item.highlighted = true;
                if (item.target == null || item.target.equals("__select"))
                    return;
				runActions(item.target);
			}
			else {
			    Log.print("No target selected");
			}
			return;
		}

        // The argument is the row key to select. Only the first matching row is used.
        if (ResourceCache.isMarkedMethod(value, "setselected")) {
            value = ResourceCache.getArgument(value, 0);
            for (int n = 0 ; n < items.length ; n++) {
                if (items[n].key.equals(value)) {
                    selectItem(n);
                    return;
                }
            }
            Log.print("SvengMenuItem not found for " + value);
            return;
        }
        super.runAction(value);
    }

    /**
     * Acts only when the disabled state changes. Disabling removes the select command, rebuilds
     * the rows so they pick up the disabled state, and repaints. Enabling restores super.commands.
     */
    public final void setDisabled(boolean disable)
    {
        boolean oldState = super.uiDisabled;
        super.setDisabled(disable);
        if (oldState == disable) return;

        if (disable == true) {
            ActionCommand commands[] = this.getMainCommands();
            if (commands.length > 0) {
                // One slot shorter, because exactly one command is to be removed. For example, [A,
                // Sel, B] becomes [A, B]. The count bound stops a list with no match from
                // overflowing, and that list is then discarded because removed stays false.
                ActionCommand remaining[] = new ActionCommand [commands.length - 1];
                int count = 0;
                boolean removed = false;
                for (int n = 0 ; n < commands.length ; n++) {
                    if (commands[n].getId().equals(commandName) &&
                        removed == false)
                            removed = true;
                    else if (count < remaining.length) {
                            remaining[count++] = commands[n];
                    }
                }
                if (removed == true) {
                    setCommands(remaining);
                }
            }
            // applyStyles rebuilds the rows, and loadItems passes super.uiDisabled into each row's
            // style state.
            applyStyles();
            UiCanvas.getInstance().repaintIfCurrent(this);
        }
        else {
            super.setCommands(super.commands);
        }
    }
    
    /**
     * Filters rows by the search text. First every hidden row gets its enabled flag back from
     * enabledBeforeFilter. Then each enabled row whose title lacks the text, ignoring case, is
     * hidden, with its enabled flag saved into enabledBeforeFilter. An empty search text matches
     * every title, so nothing stays hidden.
     */
    private void applySearchFilter() {
        //show items which are currently hidden and set their enabled property to what it was before 
        MenuItem item;
        for (int i = hiddenItems.size() - 1 ; i >= 0 ; i--) {
			item = (MenuItem) hiddenItems.elementAt(i);
			hiddenItems.removeElement(item);
			item.enabled = item.enabledBeforeFilter;
        }
        
        //hide the enabled items whose text does not contain the search string
        for (int i = 0; i < items.length; i++) {
        	item = items[i];
        	if(item.enabled == true && 
        			item.title.text.toLowerCase().indexOf(searchText.toLowerCase()) == -1 &&
        			!hiddenItems.contains(item))
        	{
        		hiddenItems.addElement(item);
        		item.enabledBeforeFilter = item.enabled;
        		item.enabled = false;
        	}
        }
        
        
        // ** recalculate layout of menu - begin **
        MenuItem[] menuitems = items;
		int ypos = 0;
		
		for(int i = 0; i < menuitems.length; ++i)
		{
			// Every row is laid out again, but only rows that are not hidden add to the height.
			menuitems[i].layout(getRowTextWidth());
			if (!( hiddenItems.contains( menuitems[i] ) ))
				ypos += menuitems[i].rowHeight;
		}
		itemsHeight = ypos;
		setContentSize(getScreenWidth(), ypos + (unitSize  << 1));
        //** recalculate layout of menu - end **
        
        //set selectedIndex to the first visible menu option
		if (hiddenItems.size() > 0) {
			for(int i = 0; i < items.length; ++i) {
				boolean isHidden = false;
				if(!(i == 0 && isTitleHidden()))
				{
					for(int j = 0; j < hiddenItems.size(); ++j)
					{
						item = (MenuItem) hiddenItems.elementAt(j);
						if(items[i].key.equals(item.key)) 
						{
							isHidden = true;
							break;
						}
					}
					if(!isHidden)
					{
						selectedIndex = i;
						break;
					}
				}
			}
		}
		else {
			// With nothing filtered, selection goes to the first row, or to row 1 when the title
			// is hidden.
			if(isTitleHidden()) 
				selectedIndex = 1;
			else
				selectedIndex = 0;
		}
		
		//scroll the selected item into view
		scrollToItem(selectedIndex, true);
		
		//goto to the top of menu list
		if (super.scrollerY != null)
			super.scrollerY.setScrollRegion(0, scrollDuration);
		refreshScreen();
    }

    /**
     * Handles a key in this order: scroll mode, search text, shortcut prefix, then Up, Down or
     * FIRE by type. Each call first cancels key repeat, and only Up and Down arm it again.
     */
    public void onKeyPress(int key, int type)
    {
        pendingKeyAction = 0;
        if (super.uiDisabled || super.exiting) return;

        getContentHeight();

        // While scrolling, keys go to scrollByKey until the scroller reaches its limit. At
        // the limit, scrolling ends and the list returns to the top. If the current row is enabled
        // or absent, the key is used up there.
        if (scrolling) {
            if (super.scrollerY == null || super.scrollerY.scrollState.getValue() >= super.scrollerY.getScrollLimit()) {
                scrolling = false;
                if (super.scrollerY != null)
                    super.scrollerY.setScrollRegion(0, scrollDuration);
                MenuItem citem = currentItem();
                // When the current row is disabled, the key is not used up here and goes on to
                // normal handling below.
                if (citem == null || citem.enabled) {
                    scrollToItem(selectedIndex, true);
                    refreshScreen();
                    return;
                }
            }
            else {
                scrollByKey(key, type);
                return;
            }
        }

        //filter items based off what was typed it. e.g. 121 only shows items which have 121 in its string
        //Note if the key is not a character number but an action like right-arrow, enter it wont ammend
        //the searchstring.
        if(searchEnabled == true)
        {
	        // clearKey and backspaceKey remove the last search character and are ignored when the
	        // text is empty. Each change filters the rows again.
	        char keychar = (char) key;
			
			if(key == UiCanvas.clearKey || key == UiCanvas.backspaceKey)
			{
				if(searchText.length() > 0)
				{
					Log.print("Removing last character: " + searchText.substring(
							   searchText.length() - 1, searchText.length() ));
					searchText = searchText.substring(0, searchText.length() - 1);
					applySearchFilter();
				}
			}
			else if (key >= 32) //32/0x20 is the space character; lower codes are not added
			{
				searchText += keychar;
				Log.print("includeSearchBar: " + key + ", after searchString: " + searchText);
				applySearchFilter();
			}
        }

        // Every key is added, search characters included. After 10 characters the oldest is
        // dropped, so "ABCDEFGHIJ" followed by K becomes "BCDEFGHIJK". Each matching row is
        // selected in turn, so the last match wins, and any match turns the key into FIRE.
        if (super.shortcutsEnabled == true) {
            if (typedPrefix == null) typedPrefix = "";
            if (typedPrefix.length() >= 10)
                 typedPrefix = typedPrefix.substring(1);
            typedPrefix += Character.toUpperCase((char) key);

            int ci = 0;
            MenuItem c[] = items;
            for (ci = 0 ; ci < c.length ; ci++) {
                if (c[ci].matchesShortcut(typedPrefix)) {
                    selectItem(ci);
                    scrollToItem(ci, false);
                    refreshScreen();
                    type = Canvas.FIRE;
                }
            }
        }

        MenuItem newItem, citem;
        boolean wrapped;
        if (type == Canvas.UP) { // Up
            // Repeat is armed before any early return. Holding the key therefore keeps scrolling
            // through ensureVisible in seven-step chunks until the selection can move.
            pendingKeyAction = Canvas.UP;
            keyRepeatTimer = 600;
            int newIndex = prevSelectable(selectedIndex);
            if (newIndex == -1) return;

            int nextIndex = -1;
            // A new index above the old one means the move wrapped past the top. Otherwise
            // nextIndex is the row just below the new one, wrapping to 0.
            if (!(wrapped = (newIndex > selectedIndex))) {
                if ((nextIndex = newIndex + 1) >= items.length)
                    nextIndex = 0;
            }

            if (wrapped) {
                // Before wrapping to the last row, offset 0 must already be in view. If it is not,
                // the view scrolls and the key is used up.
                if (!ensureVisible(0)) return;
            }
            if (super.scrollerY != null && nextIndex != -1) {
                // The selection moves only once the top of the row below the target is in view.
                // Until then, each press scrolls instead.
                if (!ensureVisible(itemOffset(nextIndex))) return;
            }

            citem = currentItem();
            if (citem != null) {
                // Resets the title scroll on the row being left.
                citem.title.resetScroll();
            }
            selectItem(newIndex);
            if (wrapped) {
                scrollToItem(items.length - 1, wrapped);
            }
            else {
                scrollToItem(selectedIndex, wrapped);
            }
            refreshScreen();
        }
        else if (type == Canvas.DOWN) { // Down
            pendingKeyAction = Canvas.DOWN;
            keyRepeatTimer = 600;
            int cidx = selectedIndex;
            int nextSelect = nextSelectable(cidx);
            if (nextSelect == -1) return;
            int nextIndex = -1;
            // A new index below the old one means the move wrapped past the bottom. Otherwise
            // nextIndex is the row just above the target, wrapping to the last index.
            if (!(wrapped = (nextSelect < cidx))) {
                if ((nextIndex = nextSelect - 1) < 0)
                    nextIndex = items.length - 1;
            }
            if (wrapped) {
                // A wrap to the top needs the content bottom in view first.
                if (!ensureVisible(super.contentHeight))
                    return;
            }

            newItem = itemAt(nextIndex);
            if (super.scrollerY != null && nextIndex != -1) {
                // The selection moves only once the bottom of the row above the target is visible.
                // The one exception is when the current selection is already the last index.
                if (!ensureVisible(itemOffset(nextIndex) + newItem.rowHeight)) {
                    if (selectedIndex != items.length - 1)
                        return;
                }
            }
            citem = currentItem();
            if (citem != null) {
                citem.title.resetScroll();
            }
            selectItem(nextSelect);
            if (wrapped)
                scrollToItem(0, wrapped);
            else
                scrollToItem(selectedIndex, wrapped);
            refreshScreen();
        }
        else if (type == Canvas.FIRE) { // Enter
            // Runs the select action for the current row, or with no row at all, but never for a
            // disabled row.
            if (selectedTarget != null) {
                citem = currentItem();
                if (citem == null || citem.enabled) {
                    runActions(selectedTarget);
                }
            }
        }
    }

    public void onKeyRelease(int x, int y)
    {
        // Cancels key repeat and passes the release on to stopKeyScroll.
        pendingKeyAction = 0;
        stopKeyScroll(x, y);
    }

    public void commandAction(Command command, Displayable dable)
    {
        // Only the select command is blocked while the current row is disabled. Every other
        // command goes to the base class.
        if (command instanceof ActionCommand == false) return;
        ActionCommand action = (ActionCommand) command;
        if (action.getId() != null && commandName != null) {
            if (action.getId().equals(commandName)) {
                MenuItem item = currentItem();
                if (item != null && item.enabled == false)
                    return;
            }
        }
        super.commandAction(command, dable);
    }

    /**
     * Does nothing while isClosed() is true. An index outside the list still becomes selectedIndex
     * but clears the dock commands.
     */
    public final void selectItem(int idx)
    {
        if (isClosed()) return;

        selectedIndex = idx;
        if (selectedIndex < 0 || selectedIndex >= items.length) {
            setDockCommands((ActionCommand []) null);
            return;
        }
        MenuItem item = items[selectedIndex];
        PropertyObject prop = getStyles().getObject(item.key);
        if (prop instanceof MenuEntry) {
            MenuEntry menuEntry = (MenuEntry)prop;
            // selectedTarget starts empty and then takes the value for menuData.selectCommand,
            // where a match in the entry's extra keys overrides the menu attributes. A non-empty
            // category then overrides both in the same way.
            selectedTarget = "";
            // Example: with selectCommand "open", an attribute open=x and an entry extra key
            // open=y, the result is y. A category "c" with attribute c=z would then make it z.
            if (menuData.selectCommand.length() > 0) {
                int n;
                for (n = 0 ; n < menuData.attributeNames.length ; n++) {
                    if (menuData.attributeNames [n].equals(menuData.selectCommand)) {
                        selectedTarget = menuData.attributeValues[n];
                        break;
                    }
                }
                for (n = 0 ; n < menuEntry.extraKeys.length ; n++ ) {
                    if (menuEntry.extraKeys [n].equals(menuData.selectCommand)) {
                        selectedTarget = menuEntry.extraValues[n];
                        break;
                    }
                }
            }

            if (menuEntry.category.length() > 0) {
                int n;
                for (n = 0 ; n < menuData.attributeNames.length ; n++) {
                    if (menuData.attributeNames [n].equals(menuEntry.category)) {
                        selectedTarget = menuData.attributeValues[n];
                        break;
                    }
                }
                for (n = 0 ; n < menuEntry.extraKeys.length ; n++ ) {
                    if (menuEntry.extraKeys [n].equals(menuEntry.category)) {
                        selectedTarget = menuEntry.extraValues[n];
                        break;
                    }
                }
            }
        }
        // The dock shows the selected row's own option commands.
        setDockCommands(item.options);
    }

    /**
     * Walks forward from idx and returns the first row that exists, is enabled and is not hidden.
     * It checks at most items.length + 1 positions, so idx itself can be returned. With 4 rows,
     * idx 1 and every other row disabled, it checks 2, 3, 0, 1 and returns 1. Without wrap it
     * returns -1 at the end, and an empty list also gives -1.
     */
    private int nextSelectable(int idx)
    {
        int t = -1;
        for (int n = 0 ; n <= items.length ; n++) {
            ++idx;
            if (idx >= items.length) {
                if (wrapEnabled == false) return -1;
                idx = 0;
            }
            MenuItem item = itemAt(idx);
            if (item == null) continue;
            if (!item.enabled)
                continue;
            if(hiddenItems.contains(item)) {
            	continue;
            }
            t = idx;
            return idx;
        }
        return t;
    }

    /**
     * Same as nextSelectable but walking backward. With wrap it continues from the last index, and
     * without wrap it returns -1 below index 0.
     */
    private int prevSelectable(int idx)
    {
        int t = -1;
        for (int n = 0 ; n <= items.length ; n++) {
            --idx;
            if (idx < 0) {
                if (wrapEnabled == false) return -1;
                idx = items.length - 1;
            }
            MenuItem item = itemAt(idx);
            if (item == null) continue;
            if (!item.enabled || hiddenItems.contains(item))
                continue;
            t = idx;
            return idx;
        }
        return t;
    }

	/**
	 * Tests the offset against the scroller's target (scrollState.end), not its current value, so
	 * repeated presses add up. If the offset is outside the target view, the target moves seven
	 * scrollSteps toward it and false is returned. Example: end 100, view 200, step 20 and offset
	 * 350 move the end to 240.
	 */
	private boolean ensureVisible(int top)
    {
        if (super.scrollerY == null) return true;
        int sv = super.scrollerY.scrollState.end;
        if (top >= sv && 
            top <= sv + super.scrollerY.getViewHeight())
            return true;

        if (top < sv)
            sv -= scrollStep * 7;
        else
            sv += scrollStep * 7;
        super.scrollerY.setScrollRegion(sv, scrollDuration);
        return false;
    }

    /**
     * Keeps the row at least scrollStep away from the view edges, measured from the scroll target.
     * A row inside that band causes no move. The down flag matters only for rows at least as tall
     * as the view: with down false, the row's far edge is aligned to the view. Example: top 0,
     * view 300, step 20 and a 40 px row at 290 give 50.
     */
    public final void scrollToItem(int idx, boolean down)
    {
        int viewHeight = getContentHeight();
        
        MenuItem citems[] = items;
        if (idx < 0 || idx >= citems.length) return;
        if (super.scrollerY == null) return;

        int top = super.scrollerY.scrollState.end;
        int itemTop = itemOffset(idx);
        int h = citems[idx].rowHeight;
        int dest = top;
        int topLimit = top + scrollStep;
        int bottomLimit = (top + viewHeight) - scrollStep;
        if (itemTop < topLimit)
            dest = (!down && h >= viewHeight) ? (itemTop + h) - viewHeight : itemTop - scrollStep;
        else if (itemTop + h > bottomLimit)
            dest = (!down && h >= viewHeight) ? itemTop : (itemTop + h) - viewHeight + scrollStep;

        // Row 1 scrolls to the very top when the title is hidden.
        if (isTitleHidden() && idx == 1) {
            dest = 0;
        }
        super.scrollerY.setScrollRegion(dest, scrollDuration);
    }

    /**
     * Vertical offset of a row in content coordinates. It is unitSize plus the heights of the
     * focusable, visible rows before it, and 0 for an out-of-range index. Rows of 30, 40 (hidden)
     * and 50 px with unitSize 4 put row 2 at 34.
     */
    private int itemOffset(int idx)
    {
        int t = 0;
        MenuItem c[] = items;
        if (idx < 0 || idx >= c.length) return t;
        t += unitSize;
        for (int n = 0 ; n < idx ; n++) {
        	if(c[n].focusable && !(hiddenItems.contains(c[n]))) {
        		t += c[n].rowHeight;
        	}
        }
        return t;
    }

    /**
     * Copies only the source's selected key. It is applied the next time loadItems runs.
     */
    public final void copyFrom(ContentScreen source)
    {
        if (source instanceof ItemListMenu == false) return;
        ItemListMenu src = (ItemListMenu) source;
        MenuItem mi;
        if ((mi = src.currentItem()) != null)
            pendingSelectName = mi.key;
    }

    public void setLevel(int level)
    {
        super.setLevel(level);
        // At level 1, all highlighted flags are cleared.
        if (level == 1)
            setItemSelected(-1, false, false);
    }

    public final void onHide() 
    {
        super.onHide();
        setItemSelected(-1, false, false);
    }
    
    /**
     * Returns the index of the enabled row containing content y, or -1. Filtered rows are
     * disabled, so they are skipped too. Since offsets only grow, a y above a row's top ends the
     * search. In single-image layout, x inside the selector column never picks a row.
     */
    private int pickItemAt(int screenX, int screenY)
    {
        Log.print("pickItemAtScreenPos(" + screenX + "," + screenY + ")");
        if (items == null) return -1;

        if (singleImageLayout == 1) {
        	if (screenX < selectorWidth) return -1;
        }

        for (int n = 0 ; n < items.length ; n++) {
            if (items[n].enabled == false) continue;
            int top = itemOffset(n);
            int bot = top + items[n].rowHeight;
            if (screenY < top) return -1;
            if (screenY >= top && screenY < bot) {
                return n;
            }
        }
        return -1;
    }

    public final void handlePointer(int type, int x, int y)
    {
        Log.print("uiPointerEvent, x: " + x + ", y: " + y);
        // Converts y to content coordinates: title removed, scroll offset added, and the centring
        // shift from paintContent taken off. x is left as given.
        y -= getTitleBottom();
        // offset with current scroll position
        y += super.scrollerY != null ? super.scrollerY.scrollState.getValue() : 0;

        if (singleImageLayout == 1 && itemsHeight < getContentHeight()) {
            y -= ((getContentHeight() - itemsHeight) >> 1) - unitSize;
        }

        // While scrolling, a pointer event only ends scrolling once the scroller has reached its
        // limit.
        if (scrolling) {
            if (super.scrollerY != null) {
                if (super.scrollerY.scrollState.getValue() >= super.scrollerY.getScrollLimit()) {
                    scrolling = false;
                    refreshScreen();
                }
            }
            return;
        }
        else if (type == 1) {
            pointerSelectedIndex = pickItemAt(x, y);
            if (pointerSelectedIndex != -1) {
                // With the two-tap flag, moving to a different row sets the canvas pointerX to -1.
                // The tap then only selects, and a second tap on the same row fires it.
                if (selectedIndex != pointerSelectedIndex && getBoolStyle("menu-twotap-select-flag", false) == true) {
                    UiCanvas.getInstance().pointerX = -1;
                }
                selectItem(pointerSelectedIndex);
                refreshScreen();
            }
        }
        else if (type == 4) {
            // Fires when the type 4 event lands on the row chosen at type 1 and that row is still
            // selected.
            if (selectedIndex == pointerSelectedIndex && pointerSelectedIndex != -1) {
                onKeyPress(-1, Canvas.FIRE); // emulate Enter
            }
            else {
            	SpriteWidget icon;
            	
               	// Check whether the selected item's icon was tapped.
               	if (singleImageLayout == 1 &&
               			selectedIndex >= 0 && selectedIndex < items.length &&
               			items[selectedIndex] != null) {
               		// The icon position was set in paintContent in content coordinates, the same
               		// space y uses here.
               		icon = items[selectedIndex].getLeftIcon();
               		if (icon != null) {
                   		// Check if we are in the icon's rectangle
               			if (x > icon.x && x < icon.x + icon.width &&
               					y > icon.y && y < icon.y + icon.height) {
                           	onKeyPress(-1, Canvas.FIRE); // emulate Enter
               			}
               		}
               	}
            }
        }
    }

}
