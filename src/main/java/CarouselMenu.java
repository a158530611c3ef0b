import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a carousel-style menu.
 */
public final class CarouselMenu
{
    // Main canvas components...
    private ContentLoader resources;
    /**
     * Assigned by applyStyle; every other method reads its itemKeys or itemTargets, so applyStyle
     * must run first.
     */
    SelectListQuestion menuModel = null;
    private Timer timer;
    private BaseScreen host;
    
    /** Menu style flags. */
    private boolean
        centerSelected = true, // keeps the selection indicator in the center of the menu bar
        centerItems = false, // centers menu items if they don't fill the screen
        showLabels = true, // shows all menu item labels on the menu bar
        showSelLabel = true, // shows the label of the selected menu item
        wrapItems = true, // make menu items continous
        smoothAnim = true; // smooth animation for menu buttons
    
    /** Animation-related variables. */
    private int
        selectedIndex = 0, // selected menu item index
        scrollPos = 0, // current scroll position in pixels
        animStart = 0, animTarget = 0, // start and end scroll positions in pixels
        dragAnchor; // scrolling by dragging the menu items.
    /**
     * Guarded by this object's monitor in scrollBy, so a new animation always cancels the previous
     * one before replacing it.
     */
    private AnimationTask animTask;
    /**
     * True only once a type 3 pointer event has moved the bar; a type 2 event snaps to an item
     * only in that case.
     */
    private boolean dragging;
    
    int viewWidth = 0, barHeight = 0; // view width and menu bar height
    /**
     * The 32 is only the starting value for the size check in the first applyStyle call;
     * applyStyle then recomputes itemWidth from the icons and labels.
     */
    private int itemWidth = 32, selWidth;
    int pixelOffset = 0; // menu bar insets and offsets
    int barTop = 0;
    private int centerInset = 0;
    /**
     * Only the Graphics.TOP bit is tested, by isDocked; the default Graphics.BOTTOM docks the bar
     * above the command bar.
     */
    private int anchorFlags = 0;
    
    private TextLayout font = null;
    private int
        itemMargin,
        itemVMargin,
        bkgColor, // menu background color
        selColor, // selected menu item color
        selTextColor, // selected item text color
        textColor; // text color

    private SpriteWidget // background, selection and item icons
        bkgImage = null;
    private SpriteWidget selImage;
    private SpriteWidget[] itemIcons;
    
    /** Constructs a menu. */
    public CarouselMenu(ContentLoader resources, Timer timer)
    {
        this.resources = resources;
        this.timer = timer;
    }
    
    /** Initializes this menu from the style settings of the given screen and model. */
    public final void applyStyle(String name, boolean firstTime, BaseScreen host, SelectListQuestion model)
    {
        this.host = host;
        menuModel = model;
        // Setup the menu docking position and dimensions...
        String style = host.getStyleName();
        font = resources.getFontProp(name + "-font", style);
        bkgColor = resources.getColorProp(name + "-bkg-clr", style, 0x40);
        textColor = resources.getColorProp(name + "-txt-clr", style, 0x9999DD);
        selColor = resources.getColorProp(name + "-sel-clr", style, 0xFFFF80);
        selTextColor = resources.getColorProp(name + "-sel-txt-clr", style, 0xD0D0FF);
        bkgImage = resources.getSpriteProp(name + "-bkg-img", style);
        centerSelected = resources.getBoolProp(name + "-sel-center-flag", style, true);
        showLabels = resources.getBoolProp(name + "-labels-flag", style, true);
        showSelLabel = resources.getBoolProp(name + "-sel-label-flag", style, true);
        wrapItems = resources.getBoolProp(name + "-wrap-flag", style, true);
        smoothAnim = resources.getBoolProp(name + "-smooth-ani-flag", style, true);
        centerItems = resources.getBoolProp(name + "-center-flag", style, false);
        selImage = resources.getSpriteProp(name + "-sel-img", style);
        anchorFlags = resources.getIntProp(name + "-menu-anchor", style, Graphics.BOTTOM);
        itemMargin = resources.getIntProp(name + "-item-margin", style, 4);
        itemVMargin = resources.getIntProp(name + "-item-vmargin", style, itemMargin);
        // Old sizes are kept so a first-time style pass can tell whether the item geometry
        // changed.
        int oldItemWidth = itemWidth;
        int oldBarHeight = barHeight;
        // Both sizes restart at zero because the loop below only ever grows them to the largest
        // item.
        itemWidth = barHeight = 0;
        // A label row of 20 pixels is assumed when no font is set.
        int labelHeight = 20;
        if(font != null)
            labelHeight = font.getHeight();
        // With no labels shown at all, no label row is reserved.
        if(!showLabels && !showSelLabel)
            labelHeight = 0;
        final int count = menuModel.itemKeys.length;
        itemIcons = new SpriteWidget[count];
        for(int i = 0; i < count; i++)
        {
            // Check whether this is the selected menu item...
            if(!firstTime)
            {
                // On a restyle, the item whose label matches the host's selected property becomes
                // the selection; with duplicate labels the last match wins.
                String label = menuModel.itemTargets[i];
                PropertyObject obj = host.getContent();
                if(label.equals(obj.name))
                    selectedIndex = i;
            }
            // The vertical margin is applied above and below the item.
            int height = labelHeight + (itemVMargin << 1);
            // Get item contents and text...
            PropertyObject object = resources.getObject(menuModel.itemKeys[i]);
            if(object instanceof MenuEntry)
            {
                MenuEntry item = (MenuEntry)object;
                // Load the item icon...
                itemIcons[i] = resources.getImageSprite(item.iconPath);
                
                // Check various image sizes to adjust width and/or height...
                if(itemIcons[i] != null)
                {
                    // Width is the widest icon plus a horizontal margin on each side, e.g. a
                    // 24-pixel icon with margin 4 gives 32.
                    int widthForIcon = itemIcons[i].width + (itemMargin << 1);
                    if(widthForIcon > itemWidth)
                        itemWidth = widthForIcon;
                    // This part goes into the menu bar height that is shared between all children...
                    height += itemIcons[i].height;
                }
                // Titles widen the item only when a label row is reserved.
                if(labelHeight > 0)
                {
                    // Widen the item to fit its label...
                    if(font != null && item.title != null)
                    {
                        int widthForTitle = font.measure(item.title) + (itemMargin << 1);
                        if(widthForTitle > itemWidth)
                            itemWidth = widthForTitle;
                    }
                }
            }
            // The bar takes the height of the tallest item, so all items share one height.
            if(height > barHeight)
                barHeight = height;
        }
        // Pad small dimensions...
        if(barHeight < 50)
            barHeight += BaseScreen.pointerPadding << 1;
        // Item widths under 50 pixels get pointer padding on both sides, like bar heights under
        // 50, to enlarge the touch target.
        if(itemWidth < 50)
            itemWidth += BaseScreen.pointerPadding << 1;
        // Setup the maximum bounding box for the menu...
        int vHalf = UiCanvas.getInstance().getHeight() / 2;
        // The bar is capped at half the screen height and items at half the screen width.
        if(barHeight > vHalf)
            barHeight = vHalf;
        int hHalf = UiCanvas.getInstance().getWidth() / 2;
        if(itemWidth > hHalf)
            itemWidth = hHalf;
        viewWidth = UiCanvas.getInstance().getWidth();
        // The scroll target is recomputed for the new item width.
        if(firstTime && (oldItemWidth != itemWidth || oldBarHeight != barHeight))
            scrollBy(0);
        pixelOffset = 0;
        // Check if the menu items need to be centered...
        centerInset = 0;
        // Example: viewWidth 240 and four 40-pixel items fill 160 pixels, so the inset is (240 -
        // 160) / 2 = 40.
        final int menuCount =  menuModel.itemKeys.length;
        if(centerItems && (itemWidth * menuCount) < viewWidth)
            centerInset = (viewWidth - itemWidth * menuCount) / 2;

        // Position the menu bar properly...
        if(isDocked())
            barTop = host.titleHeight;
        else
        {
            // An undocked bar sits directly above the command bar and banner, and moves up again
            // when the progress bar is flagged to show below the dock.
            barTop = UiCanvas.getInstance().getHeight() - host.cmdBarHeight - barHeight - host.bannerHeight;
            if(host.progressShown && host.getBoolStyle("progress-below-dock-flag", false))
                barTop -= host.progressBarHeight;
        }
        // Setup the selector...
        selWidth = resources.getIntProp(name + "-sel-width", style, -1);
        // A selector width of -1 means the selector is as wide as one item.
        if(selWidth == -1)
            selWidth = itemWidth;
        
        // Position the selected menu item properly...
        if(!firstTime && centerSelected)
            animTarget = animStart = scrollPos = selectedIndex * itemWidth - (viewWidth / 2 - itemWidth / 2);

        // Request a repaint...
        UiCanvas.getInstance().repaint();
    }

    /** Returns true if this menu is docked to the top of the screen. */
    public final boolean isDocked()
    {
        // Docked means the TOP anchor bit is set; any other anchor puts the bar at the bottom.
        if((anchorFlags & Graphics.TOP) != 0)
            return true;
        return false;
    }

    /** Moves the selection by the given number of items. */
    public final void scrollBy(int direction)
    {
        // A running animation is first jumped to its target, so the new one starts from a settled
        // position.
        scrollPos = animTarget;
        selectedIndex += direction;
        final int fullCount = menuModel.itemTargets.length;
        // Without wrapping, the index is clamped to the ends and direction is zeroed, so the
        // non-centered branch below does not shift the view.
        if(!wrapItems && (selectedIndex < 0 || selectedIndex >= fullCount))
        {
            direction = 0;
            if(selectedIndex < 0)
                selectedIndex = 0;
            if(selectedIndex >= fullCount)
                selectedIndex = fullCount - 1;
        }
        else
        {
            // With wrapping, any index below zero becomes the last item and any index past the end
            // becomes the first.
            if(selectedIndex < 0)
                selectedIndex = fullCount - 1;
            if(selectedIndex >= fullCount)
                selectedIndex = 0;
        }
        final int width = itemWidth;

        // Load the newly selected element...
        PropertyObject object = resources.getObject(menuModel.itemTargets[selectedIndex]);
        // Only a StyledElement is loaded; the object comes from the item's target, not its key.
        if(object instanceof StyledElement)
            resources.showScreen((StyledElement)object, false);

        // Setup animation to the newly selected item...
        final int menuCount = menuModel.itemKeys.length;
        // fullWidth is the length of one full pass over all items, used to wrap scroll positions.
        final int fullWidth = menuCount * width;
        final int itemOffset = width / 2;
        int finalPos = scrollPos;
        if(centerSelected)
        {
            final int selOffset = (viewWidth / 2 - width / 2);
            // Scroll so the selected item is centered, e.g. index 2, width 40, viewWidth 240 gives
            // 80 - (120 - 20) = -20.
            finalPos = selectedIndex * width - selOffset;
        }
        else
        {
            // Scroll the screen (in pixels) so that the selected item is fully visible...
            int thisPos = centerInset + selectedIndex * width - finalPos;
            final int nextPos = thisPos + width;
            // thisPos and nextPos are the item's left and right screen edges; moving left, the
            // view shifts so the left edge lands on 0.
            if(direction < 0 && (thisPos < 0 || nextPos > viewWidth))
                finalPos += thisPos;
            // Moving right, the view shifts so the right edge lands on viewWidth, e.g. item 6 of
            // width 40 at scroll 0 in a 240-pixel view has edges 240 and 280, so the target
            // becomes 40.
            if(direction > 0 && (thisPos < 0 || nextPos > viewWidth))
                finalPos += nextPos - viewWidth;

            // Wrap the scroll position into the range of the menu width...
            while(finalPos < 0)
                finalPos += fullWidth;
            // Keeps the target in the range [0, fullWidth).
            while(finalPos >= fullWidth)
                finalPos -= fullWidth;
        }
        // Skip when there is no actual movement required...
        if(finalPos != scrollPos)
        {
            // Start from the wrapped position when scrolling across the menu ends...
            if(direction < 0 && finalPos > scrollPos + itemOffset)
                scrollPos += fullWidth;
            // Example: fullWidth 200, scrollPos 160, stepping right onto item 0 gives target 0 <
            // 140, so the animation runs from -40 to 0 instead of sweeping back left.
            if(direction > 0 && finalPos < scrollPos - itemOffset)
                scrollPos -= fullWidth;
            animStart = scrollPos;
            animTarget = finalPos;
            // Cancel any scheduled animation task and start a new one...
            synchronized(this)
            {
                // Only one animation task runs at a time.
                if(animTask != null)
                    animTask.cancel();
                animTask = new AnimationTask(this, 250);
                // The timer runs the animator first after 10 ms, then every 40 ms.
                timer.schedule(animTask, 10, 40);
            }
        }
    }
    
    /** Draws the menu. */
    public final void paint(Graphics g)
    {
        // All drawing is clipped to the bar, so wrapped or partly visible items cannot spill
        // outside it.
        g.setClip(0, barTop, viewWidth, barHeight);
        // Fill the background pattern...
        g.setColor(bkgColor);
        if(bkgImage != null)
        {
            // The background image covers only its own height at the top; the rest of the bar is
            // filled with the background color.
            int imageHeight = bkgImage.height;
            BaseScreen.paintBannerArea(g, 0, barTop, viewWidth, imageHeight, bkgImage);
            g.fillRect(0, barTop + imageHeight, viewWidth, barHeight - imageHeight);
        }
        else
            g.fillRect(0, barTop, viewWidth, barHeight);
        // Draw the selection indicator rectangle...
        final int selOffset = (itemWidth - selWidth) / 2;
        // selOffset centers a selector narrower than the item, e.g. item 40 and selector 30 give
        // 5.
        if(centerSelected)
        {
            int selX = centerInset + ((viewWidth - itemWidth) >> 1);
            if(selImage != null)
            {
                int imageHeight = selImage.height;
                BaseScreen.paintBannerArea(g, selOffset + selX, barTop, selWidth, imageHeight, selImage);
                g.setColor(selColor);
                g.fillRect(selOffset + selX, barTop + imageHeight, selWidth, barHeight - imageHeight);
            }
            else
            {
                g.setColor(selColor);
                g.fillRect(selOffset + selX, barTop, selWidth, barHeight);
            }
        }
        // Compute total layout width of all menu items...
        int menuCount = menuModel.itemKeys.length;
        int fullWidth = menuCount * itemWidth;
        // selTargetX is the selected item's screen x at the end of the animation; it drives the
        // per-item frames.
        int selTargetX = centerInset + itemWidth * selectedIndex - animTarget;
        for(int i = 0; i < menuCount; i++)
        {
            // cursor is the item's left screen edge at the current scroll position.
            int cursor = centerInset + itemWidth * i - scrollPos;
            MenuEntry item = null;
            SpriteWidget sprite = null;
            PropertyObject object = resources.getObject(menuModel.itemKeys[i]);
            if(object instanceof MenuEntry)
                item = (MenuEntry)object;
            sprite = itemIcons[i];
            // Each item is drawn up to three times: in place, shifted right by one full pass, and
            // shifted left by one full pass, so wrapped items appear on both ends.
            for(int copy = 0; copy < 3; copy++)
            {
                // Without wrapping, only the in-place copy is drawn.
                if(!wrapItems && copy > 0)
                    break;
                // Wrap the first item to the right...
                if(copy == 1)
                    cursor += fullWidth;
                // Wrap the last item to left...
                if(copy == 2)
                    cursor -= fullWidth << 1;
                // Draw only the items within the visible area...
                if(cursor <= viewWidth && cursor + itemWidth >= 0)
                {
                    // Setup the selection highlight as required...
                    if(!centerSelected && i == selectedIndex)
                    {
                        // With a non-centered selection, the highlight moves with the selected
                        // item instead of staying in the middle.
                        if(selImage != null)
                            BaseScreen.paintBannerArea(g, selOffset + cursor, barTop, selWidth, barHeight, selImage);
                        else
                        {
                            g.setColor(selColor);
                            g.fillRect(selOffset + cursor, barTop + 2, selWidth, barHeight - 2);
                        }
                        g.setColor(selTextColor);
                    }
                    else
                        g.setColor(textColor);
                    // Draw the menu item...
                    if(item != null)
                    {
                        // Labels sit on a baseline one vertical margin above the bar bottom; with
                        // a centered selection, the selected label is drawn at the view center.
                        if(showLabels || (showSelLabel && i == selectedIndex && !centerSelected))
                            font.draw(g, item.title, cursor + itemWidth / 2, barTop + barHeight - itemVMargin, Graphics.BASELINE | Graphics.HCENTER);
                        else if(centerSelected && showSelLabel && i == selectedIndex)
                            font.draw(g, item.title, centerInset + viewWidth / 2, barTop + barHeight - itemVMargin, Graphics.BASELINE | Graphics.HCENTER);
                    }
                    // Draw the menu item icon...
                    if(sprite != null)
                    {
                        // Compute the y-position of the sprite...
                        int iconY = barTop;
                        // If the labels are hidden, center the icon at the menu center...
                        if(!showLabels && !showSelLabel)
                            iconY += barHeight >> 1;
                        else
                        {
                            // Text is always drawn at the bottom, subtract the text height from the menu height to get the remaining space that needs to be distributed on both sides...
                            int spareHeight = barHeight - g.getFont().getHeight() - (itemVMargin << 1);
                            // Take half the available space and add it to iconY to center the sprite vertically...
                            iconY += itemVMargin + (spareHeight >> 1);
                        }
                        // Setup the sprite frame...
                        int frameCount = sprite.sprite == null ? 1 : sprite.sprite.getRawFrameCount();
                        if(frameCount > 1)
                        {
                            // Smooth mode picks a frame by pixel distance from the selection, so
                            // frames change during scrolling.
                            if(smoothAnim && frameCount > 2)
                            {
                                int dist = Math.abs(cursor - selTargetX);
                                // Example: viewWidth 240, four frames, 60 pixels away gives 60 * 4
                                // / 120 = frame 2; half a view or more uses the last frame.
                                int frame = dist * frameCount / (viewWidth >> 1);
                                if(frame >= frameCount)
                                    frame = frameCount - 1;
                                sprite.setFrame(frame);
                            }
                            else
                            {
                                // Otherwise the frame is the distance in items, capped at the last
                                // frame.
                                int dist = Math.abs(i - selectedIndex);
                                if(dist >= frameCount)
                                    dist = frameCount - 1;
                                sprite.setFrame(dist);
                            }
                        }
                        // Paint the menu item in the x-center of the space allocated for it...
                        sprite.setPosition(cursor + (itemWidth - sprite.width) / 2, iconY - sprite.height / 2);
                        sprite.paint(g);
                    }
                }
            }
        }
    }
    
    // Pointer event processing...

    /** Handles pointer events. */
    public final void onPointer(int type, int x)
    {
        // Intercept the pointer press event...
        if(type == 1)
        {
            // The scroll position at press time is the anchor that later drag events move from.
            dragAnchor = scrollPos;
            dragging = false;
        }
        // Handle dragging...
        if(type == 3 && itemWidth * itemIcons.length > viewWidth)
        {
            // Dragging only applies when the items are wider than the view; the scroll position is
            // the anchor plus the difference between getPointerX() and x.
            int pos = dragAnchor + UiCanvas.getInstance().getPointerX() - x;
            // Start, target and position are set together so no animation fights the drag.
            animTarget = animStart = scrollPos = pos;
            dragging = true;
            // Repaint the dragged menu...
            UiCanvas.getInstance().throttledRepaint();
        }
        // A drag that actually moved snaps to the nearest item position through scrollBy.
        if(type == 2 && dragging)
        {
            // Calculate the number of menu items to drag...
            int pos = dragAnchor + UiCanvas.getInstance().getPointerX() - x;
            // In centered mode, the offset of the selector center is added so pos measures the
            // item under the selector.
            if(centerSelected)
                pos += centerInset + ((viewWidth - itemWidth) >> 1) + (itemWidth >> 1);
            // Integer division truncates toward zero, so negative positions take one off, e.g. -10
            // / 40 gives 0, corrected to -1.
            int item = pos / itemWidth;
            if(pos < 0)
                item--;
            // Scroll the menu by the right amount...
            scrollBy(item - selectedIndex);
        }
        // Select or activate the item under the pointer...
        if(type == 4 || type == 5)
        {
            // Converts the screen x to a position along the item strip.
            int pos = x - centerInset + scrollPos;
            // Find the item at the x-coordinate...
            int item = pos / itemWidth;
            if(pos < 0)
                item--;
            // Type 4 moves the selection to the touched item; type 5 activates only when the
            // touched item is already selected.
            if(type == 4)
            {
                if(item != selectedIndex)
                    scrollBy(item - selectedIndex);
            }
            else
                if(item >= 0 && item == selectedIndex && host != null)
                    // Model an "enter" key press event...
                    host.onKeyPress(-1, Canvas.FIRE);
        }
    }

    // Accessors for the scroll animation task...

    static int setScrollPos(CarouselMenu menu, int pos)
    {
        // Called by the animation task on each tick; the value is returned for chaining.
        menu.scrollPos = pos;
        return pos;
    }

    static int getAnimTarget(CarouselMenu menu)
    {
        return menu.animTarget;
    }

    static AnimationTask clearAnimTask(CarouselMenu menu, AnimationTask task)
    {
        // The task argument is not compared; the stored task is always cleared and null returned.
        menu.animTask = null;
        return null;
    }

    static int getAnimStart(CarouselMenu menu)
    {
        return menu.animStart;
    }
}
