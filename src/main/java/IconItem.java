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
	private int selectOffset = 0;
	private int selectOffsetY = 0;
	private int itemIndentX = 0;
	private int itemIndentY = 0;
	
	public IconItem(FormScreen formScreen, TextEntry element, PropertyObject model) {
		super(formScreen, element, model);
		
	}

	public final void applyStyle() 
	{
		super.applyStyle();
		
		ContentLoader app = ((BaseScreen)owner).getStyles();
		
		// Look up the element named by the entry
		Object o = app.getObject(descriptor.name);
		
		if(o instanceof ServerMessage) {
			ServerMessage mediaSrc = (ServerMessage) o;
			badge = app.toDrawable(mediaSrc);
		} else if(o instanceof NamedValueElement) {
			NamedValueElement nve = (NamedValueElement)o;
			badge = app.getImageSprite(nve.key);
		} else
			badge = null;

		// The low two bits pick the alignment: 3 is centre, 1 is left, 2 is right. With 0 the
		// previous alignment stays. For example, index 5 (binary 101) gives LEFT.
		if((descriptor.index & 0x3) == 3)
			alignment = Graphics.HCENTER;
		else if((descriptor.index & 0x1) == 1)
			alignment = Graphics.LEFT;
		else if((descriptor.index & 0x2) == 2)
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
	
	public final void onKeyReleased(int indent) {
		// onKeyReleased sets the left indent and onTraverse the right one.
		itemIndentX = indent;
	}
	
	public final void onTraverse(int indent) {
		itemIndentY = indent;
	}
	
	public final int getLeftIndent() {
		return itemIndentX;
	}
	
	public final int getRightIndent() {
		return itemIndentY;
	}
	

	public final void onKeyPressed(int offset) {
		selectOffset = offset;
	}
	
	public final void onKeyRepeated(int offset) {
		selectOffsetY = offset;
	}
	
	public final int getSelectionOffset() {
		return selectOffset;
	}
	
	public final void paintLabel(Graphics g) {		
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		
		// Paint label first
		super.paintLabel(g);
		
		if(badge != null) {
			// Restores the clip saved before the label was painted, since super.paintLabel may
			// change it.
			g.setClip(cx, cy, cw, ch);
			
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

	public final boolean isIndexHighlighted(int index, boolean highlight) {

		highlight = super.isIndexHighlighted(index, highlight);
		
		// Adjust sprite
		if(badge != null) 
			if(badge.advance(index) == true)
				highlight = true;
				
		return highlight;
	}

}
