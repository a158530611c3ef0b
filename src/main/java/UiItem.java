/*
 * Base list item for a FormScreen. It holds the entry, its resolved commands, an optional
 * scrolling label and colours taken from styles, and it paints a selector background with the
 * label on top. create picks a subclass from the kind of PropertyObject the screen's styles hold
 * under the entry's name. It falls back to a plain item when nothing matches or the chosen
 * constructor throws. The constructor sets defaults and builds the label and commands. applyStyle
 * then reads the style properties and lays the label out inside the padding, and setWidth,
 * getHeight, tick and paint use the resulting fields.
 */
import javax.microedition.lcdui.Graphics;

public class UiItem
{
	public FormScreen owner;
    public TextEntry descriptor;
    public ActionCommand[] commands;
    public ScrollingLabel label;
    public PropertyObject data;
    public int selectorColor;
    private int selectorRound;
    public int padding;
    public int margin;
    public int width;
    /**
     * A value of -1 means no background; applyStyle sets it only from a non-empty item-bkg-clr.
     */
    public int backgroundColor;
    public int backgroundRound;
    /**
     * A value of -1 means no border colour. This field and innerBorderColor are filled from
     * item-brdr-clr and item-brdr2-clr.
     */
    public int borderColor;
    public int innerBorderColor;
    public boolean selected;
    /**
     * When this is set, paint draws the sprite in place of the rounded selector and skips the
     * arrows.
     */
    private SpriteWidget selectorImage;
    
    public static UiItem create(FormScreen screen, TextEntry entry)
    {
        // The object stored under the entry's name decides the subclass; a null or unmatched
        // object gives a plain item.
        PropertyObject property = screen.getStyles().getObject(entry.name);

        try
        {
            // The checks run in order, so an object matching several groups gets the first
            // matching subclass.
            if(property instanceof SectionData || property instanceof LabelItem)
				return new ScoreboardItem(screen, entry, property);
			else if(property instanceof ServerMessage || property instanceof NamedValueElement)
				return new IconItem(screen, entry, property);
			else if(property instanceof FieldElement || property instanceof ChoiceElement ||
						property instanceof DatePattern ||
						property instanceof FormInfo ||
						property instanceof SettingsRecord)
                return new InputField(screen, entry, property);
		}
		catch(Exception e)
		{
			// A subclass constructor that throws is logged, and the plain item below is returned
			// instead.
			Log.printError("Could not create item", e);
		}
				
		return new UiItem(screen, entry);
    }
    
    /**
     * Used by create to build a plain item with no data object.
     */
    private UiItem(FormScreen screen, TextEntry entry)
    {
        this(screen, entry, null);
    }
    
    public UiItem(FormScreen screen, TextEntry entry, PropertyObject object)
    {
        data = null;
        selectorColor = 14540253;
        selectorRound = 4;
        padding = 2;
        width = 100;
        backgroundColor = -1;
        backgroundRound = 0;
        borderColor = -1;
        innerBorderColor = -1;
        margin = 0;
        selected = false;
        selectorImage = null;
        owner = screen;
        descriptor = entry;
        data = object;
        
        String text;
        // descriptor.text must be non-null, because its length is read. An empty text leaves the
        // item without a label.
        if((text = descriptor.text).length() > 0)
        {
			label = new ScrollingLabel(text);
            // The label starts at the origin here; applyStyle later moves it inside the padding.
            label.x = 0;
            label.y = 0;
			// The colour cascades: txt-clr, which defaults to 16777215, becomes the default for
			// lab-clr, so lab-clr wins whenever it is set.
			label.color = owner.getStyles().getColorProp("txt-clr", getStyleName(),
                        16777215);
            label.color = owner.getStyles().getColorProp("lab-clr", getStyleName(),
						label.color);
			// The font follows the same cascade: the txt-font result is the fallback for lab-font.
			TextLayout font = owner.getStyles().getFontProp("txt-font",
					getStyleName());
			font = owner.getStyles().getFontPropWith("lab-font",
					getStyleName(), font);
            label.setFont(font);
        }
        else
            label = null;

        // getCommand may return null; non-null commands are packed at the front and then trimmed
        // to found. commandTargets must be at least as long as commandNames.
        ActionCommand[] resolved = new ActionCommand[entry.commandNames.length];
        int found = 0;

        for(int index = 0; index < descriptor.commandNames.length; index++)
        {
            // A null result is overwritten by the next lookup because found does not advance, so
            // no gaps remain.
            if((resolved[found] = screen.getStyles().createCommand(
						descriptor.commandNames[index], descriptor.commandTargets[index])) != null)
				++found;
		}

		commands = new ActionCommand[found];
        System.arraycopy(resolved, 0, commands, 0, found);
    }
    
    /**
     * Joins the element's own style with the screen's style name. For example, "big" and "dark"
     * give "big dark"; either one alone is returned unchanged, and two empty names give "".
     */
    public final String getStyleName()
    {
        String value = "";
        ContentLoader styles;
        PropertyObject property;
        if((property = (styles = owner.getStyles()).getObject(descriptor.name)) instanceof
                LabelItem)
            value = ((LabelItem)property).style;
        else if(property instanceof NamedValueElement)
            value = ((NamedValueElement)property).value;
        else if(property instanceof StyledElement)
            value = ((StyledElement)property).style;

        // The element's style field may be null, and it is treated as empty.
        if(value == null)
            value = "";
        String styleName = owner.getStyleName();
        if(value.length() > 0 && styleName.length() > 0)
            return value + " " + styleName;
        if(value.length() > 0)
            return value;
        return styleName;
    }
    
    /**
     * With a label, the height is the label height plus padding on both sides, with no margin.
     * Without a label, it is padding and margin on both sides, which is 2 + 2 + 0 + 0 = 4 with the
     * defaults.
     */
    public int getHeight()
    {
        if(label != null)
            return padding + label.getHeight() + padding;

        return padding + padding + margin + margin;
    }
    
    public void setWidth(int newWidth)
    {
        width = newWidth;
        if(label != null)
            label.width = newWidth - padding - padding;
    }
    
    public void applyStyle()
    {
        String styleName = getStyleName();
        String text;
        // Reuses the existing label when there is one, so its object and any scroll state survive
        // restyling.
        if((text = descriptor.text).length() > 0)
        {
            if(label == null)
            {
                label = new ScrollingLabel(text);
            } else
            {
                label.setText(text);
            }

        }
        if(label != null)
        {
            label.x = padding;
            label.y = padding;

            label.color = owner.getStyles().getColorProp("txt-clr", getStyleName(),
                    16777215);
            label.color = owner.getStyles().getColorProp("lab-clr", getStyleName(),
					label.color);
			TextLayout font = owner.getStyles().getFontProp("txt-font",
					getStyleName());
			font = owner.getStyles().getFontPropWith("lab-font",
					getStyleName(), font);
            label.setFont(font);
        }
        selectorImage = owner.getStyles().getSpriteProp(
                "sel-txtr-img", styleName);
        owner.getStyles().getIntProp("sel-txtr-padding",
                styleName, 5);
		selectorColor = owner.getStyles().getColorProp("sel-clr", styleName,
				14540253);
        // padding is refreshed from item-pad before the label width is recomputed below.
        padding = owner.getStyles().getIntProp("item-pad", styleName, 2);
		selectorRound = owner.getStyles().getIntProp(
				"selector-round", styleName, 4);
		// The label width is recomputed from the current width and the new padding.
		if(label != null)
			label.width = width - padding - padding;
		String bkgColor;
		if((bkgColor = owner.getStyles().getProp("item-bkg-clr", styleName)) != null
				&& bkgColor.length() > 0)
		{
			// A colour that does not parse falls back to -1, the same as having no background.
			backgroundColor = StyledValue.parseHex(bkgColor, -1);
            backgroundRound = owner.getStyles().getIntProp("item-bkg-round",
                    styleName, 0);
        } else
        {
            backgroundColor = -1;
        }
        int itemMargin;
        // A missing, zero or negative item-margin gives a margin of 0.
        if((itemMargin = owner.getStyles().getIntProp("item-margin", styleName, 0)) > 0)
            margin = itemMargin;
        else
            margin = 0;
        String borderValue;
        if((borderValue = owner.getStyles().getProp("item-brdr-clr", styleName)) != null &&
                borderValue.length() > 0)
            borderColor = StyledValue.parseHex(borderValue, -1);
        else
            borderColor = -1;
        String innerBorderValue;
        if((innerBorderValue = owner.getStyles().getProp("item-brdr2-clr", styleName)) != null &&
                innerBorderValue.length() > 0)
            innerBorderColor = StyledValue.parseHex(innerBorderValue, -1);
		else
			innerBorderColor = -1;
	}
    
    public void paintContent(Graphics g)
    {
        if(label != null)
            label.paint(g);
    }
    
    public void paint(Graphics g, boolean skipSelector)
    {
        if(selectorImage != null)
        {
            // The sprite fills the height minus the margin at the top and bottom, and the
            // skipSelector flag has no effect on this path.
            BaseScreen.paintBannerArea(g, 0, 0 + margin, width,
                    getHeight() - margin - margin, selectorImage);
            paintContent(g);
            return;
        }
        // The rounded selector is inset by the margin at the top and bottom, and selectorRound
        // sets both corner radii.
        if(!skipSelector)
            BaseScreen.paintRoundRect(g, selectorColor,
                    0, 0 + margin, width, getHeight() -
                    margin - margin,
                    selectorRound, selectorRound);
        int arrowX;
        int arrowY;
        paintContent(g);
        // Up and down arrows for settings items.
        if(data instanceof SettingsRecord)
        {
            // Example: with width 100, indent 0 and height 20, arrowX is 46 and arrowY is 9. The
            // up arrow spans y 1 to 9, and the down arrow spans y 11 to 19.
            arrowX = getIndentWidth() + (width - 8) / 2;
            arrowY = getHeight() / 2 - 1;
            g.setColor(selectorColor);
            g.fillTriangle(arrowX, arrowY - 8, arrowX - 4, arrowY, arrowX + 4, arrowY);
            arrowY += 2;
            g.fillTriangle(arrowX, arrowY + 8, arrowX - 4, arrowY, arrowX + 4, arrowY);
        }
    }
    
    public int getLeftIndent()
    {
        return 0;
    }
    
    public int getRightIndent()
    {
        return 0;
    }
    
    public void setIndentWidth(int indent) {}
    
    public void setIndentThreshold(int threshold) {}
    
    public void setLeftIndent(int indent) {}
    
    public void setRightIndent(int indent) {}
    
    public int getIndentWidth()
    {
        return 0;
    }
    
    public boolean tick(int elapsed, boolean isSelected)
    {
        boolean changed = false;
        // The item reports a change only when its label exists and its own tick reports a change.
        if(label != null && label.tick(elapsed))
			changed = true;
		return changed;
	}
    
    /**
     * A plain item handles no targets and always answers false.
     */
    public boolean invokeTarget(String target)
    {
        return false;
    }
    
    public void onDeselect() {}
    
    public boolean containsPoint(int x, int y)
	{
		// y is inclusive on both ends, from 0 to the height, while x must lie strictly between 0
		// and width, so x = 0 never counts as a hit.
		if(y >= 0 && y <= getHeight())
			return(x > 0 && x < width);
		else
			return false;
    }
    
    public void onDirectionKey(int direction) {}
    
    public void onDirectionKeyReleased(int action) {}
    
    public void onPointerPressed(int eventType, int x, int y) {}
    
    public void takeStateFrom(UiItem previous) {}
}
