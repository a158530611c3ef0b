import javax.microedition.lcdui.Graphics;

/**
 * 
 * Displays an icon and/or a label
 * 
 *
 */
public final class IconItem extends UiItem {

	private SpriteWidget badge = null;
	private int alignment = Graphics.HCENTER;
	private int indentWidth = 0;
	private int indentThreshold = 0;
	private int leftIndent = 0;
	private int rightIndent = 0;
	
	public IconItem(FormScreen formScreen, TextEntry element, PropertyObject model) {
		super(formScreen, element, model);
		
	}

	public final void applyStyle() 
	{
		super.applyStyle();
		
		ContentLoader styles = owner.getStyles();
		
		// Look up the element named by the entry
		Object property = styles.getObject(descriptor.name);
		
		if(property instanceof ServerMessage) {
			ServerMessage mediaSrc = (ServerMessage) property;
			badge = styles.toDrawable(mediaSrc);
		} else if(property instanceof NamedValueElement) {
			NamedValueElement namedValue = (NamedValueElement)property;
			badge = styles.getImageSprite(namedValue.key);
		} else
			badge = null;

		// The low two bits pick the alignment: 3 is centre, 1 is left, 2 is right. With 0 the
		// previous alignment stays. For example, flags 5 (binary 101) gives LEFT.
		if((descriptor.flags & 0x3) == 3)
			alignment = Graphics.HCENTER;
		else if((descriptor.flags & 0x1) == 1)
			alignment = Graphics.LEFT;
		else if((descriptor.flags & 0x2) == 2)
			alignment = Graphics.RIGHT;
		
	}
	
	public final int getHeight() {
		int height = super.getHeight();
		
		if(badge != null) {
			// The badge is drawn below the label, so its height adds to the item's height.
			height += badge.height;
		}
		
		return height;
	}

	public final int getIconWidth() {
		int iconWidth = 0;
		
		if(badge != null) {
			iconWidth = badge.width;
		}
		
		return iconWidth;
	}
	
	public final void setWidth(int w) {
		super.setWidth(w);
	}
	
	public final void setLeftIndent(int indent) {
		// setLeftIndent sets the left indent and setRightIndent the right one.
		leftIndent = indent;
	}
	
	public final void setRightIndent(int indent) {
		rightIndent = indent;
	}
	
	public final int getLeftIndent() {
		return leftIndent;
	}
	
	public final int getRightIndent() {
		return rightIndent;
	}
	

	public final void setIndentWidth(int indent) {
		indentWidth = indent;
	}
	
	public final void setIndentThreshold(int threshold) {
		indentThreshold = threshold;
	}
	
	public final int getIndentWidth() {
		return indentWidth;
	}
	
	public final void paintContent(Graphics g) {		
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Paint label first
		super.paintContent(g);
		
		if(badge != null) {
			// Restores the clip saved before the label was painted, since super.paintContent may
			// change it.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			
			int xpos = this.padding;
						
			if(alignment == Graphics.HCENTER)
				xpos = (this.width - badge.width) / 2;
			
			if(alignment == Graphics.RIGHT)
				xpos = this.width - this.padding - badge.width;
			
			// Placed at the label's bottom edge less padding.
			badge.setPosition(xpos,super.getHeight() - this.padding);
			badge.paint(g);
		}
				
	}

	public final boolean tick(int elapsed, boolean highlight) {

		highlight = super.tick(elapsed, highlight);
		
		// Adjust sprite
		if(badge != null) 
			if(badge.advance(elapsed) == true)
				highlight = true;
				
		return highlight;
	}

}
