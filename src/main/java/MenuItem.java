/*
 * Holds one menu row: a scrolling title, an optional wrapped hint, up to two icons and per-row
 * theme styling, and turns them into a height and a painting. Callers style the row with
 * applyStyle or applyStyleWithState, size it with layout, then paint it at a position; rowHeight
 * is only meaningful after layout. Setting icons after the first layout re-runs layout with the
 * last width, and layout switches to a compact, stacked arrangement when the icons take more than
 * half the width.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
	
	public String styleKey;
	public String key;
	
	
	private boolean hasIcon;
	public ScrollingLabel title;
	public TextBlock hintBlock;
	public String target;
	public boolean enabledBeforeFilter;
	public boolean highlighted;
	public boolean enabled;
	public boolean focusable;
	public int bkgColor;
	public int bkgRoundness;
	public int margin;
	public int borderColor;
	public int bottomBorderColor;
	
	/**
	 * Last width given to layout; -1 means layout has not run, so the icon setters skip the
	 * relayout.
	 */
	private int availWidth;
	/**
	 * Row height in pixels computed by layout, including padding and twice the margin; 20 until
	 * then.
	 */
	int rowHeight;
	private boolean skipMargin;
	/**
	 * Set by layout when the icons are wider than half the row, switching to the stacked
	 * arrangement.
	 */
	private boolean compact;
	private boolean inlineTitle;
	private boolean showShortcutLabel;
	/**
	 * Extra commands built by applyStyle from the matching theme entry; an empty array until then,
	 * never null.
	 */
	public ActionCommand[] options;
	private SpriteWidget iconLeft, iconRight;
	private String[] shortcutKeys;

	
	public MenuItem(int id, String title) {
		this(String.valueOf(id), title);
	}

	
	public MenuItem(String id, String title) {
		enabledBeforeFilter = false;
		rowHeight = 20;
		inlineTitle = false;
		compact = false;
		skipMargin = false;
		availWidth = -1;
		bkgColor = -1;
		bkgRoundness = 0;
		margin = 0;
		borderColor = -1;
		bottomBorderColor = -1;
		highlighted = false;
		enabled = true;
		focusable = true;
		showShortcutLabel = false;
		this.key = id;
		this.title = new ScrollingLabel(title);
		this.target = null;
		this.hintBlock = null;
		this.options = new ActionCommand[0];
	}


	/**
	 * styleKey prefixes the context with the entry's style, so theme text lookups can be
	 * entry-specific. The hint block exists only for a non-empty hint.
	 */
	public MenuItem(MenuEntry entry, String target, ContentLoader theme, String[] shortcutKeys, String context) {
		enabledBeforeFilter = false;
		rowHeight = 20;
		inlineTitle = false;
		compact = false;
		skipMargin = false;
		availWidth = -1;
		bkgColor = -1;
		bkgRoundness = 0;
		margin = 0;
		borderColor = -1;
		bottomBorderColor = -1;
		highlighted = false;
		enabled = true;
		focusable = true;
		showShortcutLabel = false;
		this.styleKey = entry.style + " " + context;
		this.key = entry.name;
		this.title = new ScrollingLabel(theme.expandMacros(entry.title, styleKey), theme.getBoolProp("title-no-scroll", context, false));
		this.target = target;
		this.shortcutKeys = shortcutKeys;
		if (entry.hint.length() > 0) {
			// A line count of -1 is the fallback when the theme sets no menu-alt-num-lines.
			this.hintBlock = new TextBlock(theme.expandMacros(entry.hint, styleKey), theme.getIntProp("menu-alt-num-lines", context, -1));
			hintBlock.padding = 2;
		} else {
			this.hintBlock = null;
		}
		this.options = new ActionCommand[0];
	}


	public final void setTitle(String title) {
		this.title.setText(title);
	}


	public final void setHint(String text) {
		if (text.length() > 0) {
			// Unlike the theme constructor, the hint here is built with the one-argument TextBlock
			// constructor and without macro expansion; an empty text removes the hint.
			this.hintBlock = new TextBlock(text);
			hintBlock.padding = 2;
		} else {
			this.hintBlock = null;
		}
	}


	public final SpriteWidget getLeftIcon() {
		return this.iconLeft;
	}


	public final void setLeftIcon(SpriteWidget sprite) {
		setIcon(sprite, true);
	}


	public final void setRightIcon(SpriteWidget sprite) {
		// A right icon takes effect only while a left icon is shown, since every branch that lays
		// out or paints icons checks hasIcon, which only setIcon sets.
		this.iconRight = sprite;
		if (availWidth != -1) {
			layout(availWidth);
		}
	}


	public final void setIcon(SpriteWidget sprite, boolean showIcon) {
		// hasIcon becomes true only for a non-null sprite with showIcon; a hidden icon is still
		// stored and returned by getLeftIcon.
		this.hasIcon = false;
		this.iconLeft = sprite;
		if (sprite != null && showIcon) {
			this.hasIcon = showIcon;
		}
		if (availWidth != -1) {
			layout(availWidth);
		}
	}


	public final void layout(int maxWidth) {
		this.availWidth = maxWidth;
		this.compact = false;

		if (this.hasIcon) {
			// Example: icons 60 px wide in a 100 px row exceed 50, so the row goes compact.
			if (getIconWidth() > (maxWidth >> 1)) {
				this.compact = true;
			}

			// Beside the icons the title gets the remaining width; in compact mode without an
			// inline title it sits above them at full width.
			if (inlineTitle || !compact) {
				this.title.width = maxWidth - getIconWidth();
			} else {
				this.title.width = maxWidth;
			}
			if (hintBlock != null) {
				if (this.compact) {
					this.hintBlock.indentWidth = 0;
				} else {
					// The hint receives the icon width as its indent and the icon height as its
					// threshold, reduced by the title height when a non-empty title sits beside
					// the icons and so uses part of that height.
					this.hintBlock.indentWidth = getIconWidth();
					int indentOffset = getIconHeight();
					if (title.text.length() > 0 && this.inlineTitle) {
						indentOffset -= title.getHeight();
					}
					hintBlock.indentThreshold = indentOffset;
				}
			}
		} else {
			this.title.width = maxWidth;
			if (hintBlock != null) {
				hintBlock.indentWidth = 0;
			}
		}
		if (hintBlock != null) {
			this.hintBlock.width = maxWidth;
			hintBlock.layout();
		}
		// Compact rows stack title, icons and hint, so their heights add up.
		int totalHeight = 0;
		if (this.compact) {
			if (title.text.length() > 0) {
				totalHeight += this.title.getHeight();
			}
			if (this.hasIcon) {
				totalHeight += getIconHeight();
			}
			if (this.hintBlock != null) {
				totalHeight += hintBlock.getHeight();
			}
		} else {
			// Title on its own line above, then icons and hint side by side, so that part is as
			// tall as the taller of the two.
			if (!this.inlineTitle && this.hintBlock != null) {
				if (this.title.text.length() > 0) {
					totalHeight += this.title.getHeight();
				}
				if (this.hasIcon) {
					int contentHeight = getIconHeight();
					if (this.hintBlock != null && this.hintBlock.getHeight() > contentHeight) {
						contentHeight = hintBlock.getHeight();
					}
					totalHeight += contentHeight;
				} else if (this.hintBlock != null) {
					totalHeight += hintBlock.getHeight();
				}
			} else {
				// Title and hint stack next to the icons, and the row is at least as tall as the
				// icons.
				if (this.title.text.length() > 0) {
					totalHeight += this.title.getHeight();
				}
				if (this.hintBlock != null) {
					totalHeight += hintBlock.getHeight();
				}
				if (this.hasIcon) {
					totalHeight = getIconHeight() > totalHeight ? getIconHeight() : totalHeight;
				}
			}
		}
		// Adds 4 px of room when the icons alone set the height, unless the theme asks to skip
		// margins.
		if (this.hasIcon && getIconHeight() == totalHeight && !skipMargin) {
			totalHeight += 4;
		}
		rowHeight = totalHeight;
		// Example: pointerPadding 5 gives a 20 px minimum; a 16 px row grows by 10 to 26, then a
		// margin of 3 adds 6 for 32.
		if (rowHeight < (BaseScreen.pointerPadding << 2) && !skipMargin) {
			rowHeight += BaseScreen.pointerPadding << 1;
		}
		this.rowHeight += this.margin << 1;
	}


	private int getIconHeight() {
		// Tallest of the two icons, 0 when neither is set.
		int maxHeight = 0;
		if (this.iconLeft != null) {
			maxHeight = this.iconLeft.height;
		}
		if (this.iconRight != null && this.iconRight.height > maxHeight) {
			maxHeight = this.iconRight.height;
		}
		return maxHeight;
	}


	private int getIconWidth() {
		// Icons sit side by side, so their widths add.
		int contentWidth = 0;
		if (this.iconLeft != null) {
			contentWidth = this.iconLeft.width;
		}
		if (this.iconRight != null) {
			contentWidth += this.iconRight.width;
		}
		return contentWidth;
	}


	public final void paint(int drawX, int drawY, Graphics gfx) {
		// Title and hint painting can change the clip, so the original clip is saved here and
		// restored after each of them.
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipW = gfx.getClipWidth();
		int clipH = gfx.getClipHeight();
		if (this.compact) {
			int yOffset = 0;
			// With neither title nor hint, icons are centred vertically; (rowHeight - height) >> 1
			// halves the free space, since subtraction binds tighter than the shift.
			if (title.text.length() == 0 && hintBlock == null) {
				if (this.hasIcon) {
					iconLeft.setPosition(drawX, drawY + (rowHeight - iconLeft.height >> 1));
					iconLeft.paint(gfx);
					if (iconRight != null) {
						iconRight.setPosition(drawX + iconLeft.width, drawY + (rowHeight - iconRight.height >> 1));
						iconRight.paint(gfx);
					}
				}
				return;
			}
			// Compact and inline: icons first, then title, then hint, each below the last.
			if (this.inlineTitle) {
				if (this.hasIcon) {
					iconLeft.setPosition(drawX, drawY);
					iconLeft.paint(gfx);
					if (iconRight != null) {
						iconRight.setPosition(drawX + iconLeft.width, drawY);
						iconRight.paint(gfx);
					}
					yOffset += getIconHeight();
				}
				if (title.text.length() > 0) {
					title.x = drawX;
					title.y = drawY + yOffset;
					title.paint(gfx);
					gfx.setClip(clipX, clipY, clipW, clipH);
					yOffset += title.getHeight();
				}
			} else {
				// Compact, not inline: title first, then icons below it, then the hint.
				if (title.text.length() > 0) {
					title.x = drawX;
					title.y = drawY;
					title.paint(gfx);
					yOffset += title.getHeight();
				}
				gfx.setClip(clipX, clipY, clipW, clipH);
				if (this.hasIcon) {
					iconLeft.setPosition(drawX, drawY + yOffset);
					iconLeft.paint(gfx);
					if (iconRight != null) {
						iconRight.setPosition(drawX + iconLeft.width, drawY + yOffset);
						iconRight.paint(gfx);
					}
					yOffset += getIconHeight();
				}
			}
			if (hintBlock != null) {
				hintBlock.x = drawX;
				hintBlock.y = drawY + yOffset;
				hintBlock.paint(gfx);
				gfx.setClip(clipX, clipY, clipW, clipH);
			}
		} else if (hintBlock == null) {
			int leftOffset = 0;
			if (this.hasIcon) {
				iconLeft.setPosition(drawX, drawY + (rowHeight - iconLeft.height >> 1));
				iconLeft.paint(gfx);
				if (iconRight != null) {
					iconRight.setPosition(drawX + iconLeft.width, drawY + (rowHeight - iconRight.height >> 1));
					iconRight.paint(gfx);
				}
				leftOffset += getIconWidth();
			}
			if (title.text.length() > 0) {
				title.x = drawX + leftOffset;
				title.y = drawY + (rowHeight - title.getHeight() >> 1);
				// Draws the first shortcut at the row's left edge and shifts the title right by
				// the shortcut's estimated width in whole unitSize steps plus two more; example:
				// measure("A") 6, a one-character key and unitSize 4 give (6 * 1 / 4 + 2) * 4 = 12
				// px.
				if (getShortcut(0) != null && showShortcutLabel) {
					gfx.setColor(title.color);
					title.font.draw(gfx, getShortcut(0), drawX + 2, title.y + title.padding, Graphics.LEFT | Graphics.TOP);
					title.x += shortcutKeys == null || shortcutKeys.length == 0 ? 0 : ((title.font.measure("A") * shortcutKeys[0].length() / BaseScreen.unitSize) + 2) * BaseScreen.unitSize;
				}
				title.paint(gfx);
				gfx.setClip(clipX, clipY, clipW, clipH);
			}
		} else if (this.inlineTitle) {
			int leftOffset = 0;
			if (this.hasIcon) {
				iconLeft.setPosition(drawX, drawY);
				iconLeft.paint(gfx);
				if (iconRight != null) {
					iconRight.setPosition(drawX + iconLeft.width, drawY);
					iconRight.paint(gfx);
				}
				leftOffset += getIconWidth();
			}
			if (title.text.length() > 0) {
				title.x = drawX + leftOffset;
				title.y = drawY;
				title.paint(gfx);
				drawY += title.getHeight();
			}
			gfx.setClip(clipX, clipY, clipW, clipH);
			if (hintBlock != null) {
				hintBlock.x = drawX;
				hintBlock.y = drawY;
				hintBlock.paint(gfx);
			}
		} else {
			if (title.text.length() > 0) {
				title.x = drawX;
				title.y = drawY;
				title.paint(gfx);
				gfx.setClip(clipX, clipY, clipW, clipH);
				drawY += title.getHeight();
			}
			if (this.hasIcon) {
				iconLeft.setPosition(drawX, drawY);
				iconLeft.paint(gfx);
				if (iconRight != null) {
					iconRight.setPosition(drawX + iconLeft.width, drawY);
					iconRight.paint(gfx);
				}
			}
			if (hintBlock != null) {
				hintBlock.x = drawX;
				hintBlock.y = drawY;
				hintBlock.paint(gfx);
			}
		}
	}


	/**
	 * A disabled entry prefixes the context with its theme disabled-style, falling back to the
	 * entry's style. An empty style keeps baseContext.
	 */
	public final void applyStyleWithState(ContentLoader theme, MenuEntry entry, String baseContext, boolean isDisabled) {
		String context = baseContext;
		if (entry.style.length() > 0) {
			if (isDisabled) {
				String disabledStyle = theme.getProp("disabled-style", entry.style);
				if (disabledStyle == null) {
					context = entry.style + " " + baseContext;
				} else {
					context = disabledStyle + " " + baseContext;
				}
			} else {
				context = entry.style + " " + baseContext;
			}
		}
		applyStyle(theme, context);
	}


	public final void setHintTextColor(int color) {
		if (this.hintBlock != null) {
			hintBlock.color = color;
		}
	}


	public final void applyStyle(ContentLoader theme, String context) {
		// Text defaults to white; the secondary colour and font fall back to the primary ones.
		int primaryTextColor = theme.getColorProp("txt-clr", context, 0xffffff);
		int secondaryTextColor = theme.getColorProp("txt2-clr", context, primaryTextColor);
		TextLayout primaryFont = theme.getFontProp("txt-font", context);
		TextLayout secondaryFont = theme.getFontPropWith("txt2-font", context, primaryFont);
		this.showShortcutLabel = theme.getBoolProp("shortcuts-addlabel-flag", context, false);
		this.inlineTitle = theme.getBoolProp("inline-title-flag", context, false);
		this.skipMargin = theme.getBoolProp("menu-skip-margin", context, false);
		title.setFont(primaryFont);
		title.color = primaryTextColor;
		if (hintBlock != null) {
			hintBlock.font = secondaryFont;
			hintBlock.color = secondaryTextColor;
		}
		// Background, border and bottom border colours stay -1 when their property is absent or
		// empty, and -1 is also the fallback passed to parseHex.
		String bgColorHex = theme.getProp("item-bkg-clr", context);
		if (bgColorHex != null && bgColorHex.length() > 0) {
			bkgColor = StyledValue.parseHex(bgColorHex, -1);
			bkgRoundness = theme.getIntProp("item-bkg-round", context, 0);
		} else {
			bkgColor = -1;
		}
		int marginSize = theme.getIntProp("item-margin", context, 0);
		// Zero or negative margins are treated as none.
		if (marginSize > 0) {
			margin = marginSize;
		} else {
			margin = 0;
		}
		String borderColorHex = theme.getProp("item-brdr-clr", context);
		if (borderColorHex != null && borderColorHex.length() > 0) {
			borderColor = StyledValue.parseHex(borderColorHex, -1);
		} else {
			borderColor = -1;
		}
		String bottomBorderColorHex = theme.getProp("item-brdr2-clr", context);
		if (bottomBorderColorHex != null && bottomBorderColorHex.length() > 0) {
			bottomBorderColor = StyledValue.parseHex(bottomBorderColorHex, -1);
		} else {
			bottomBorderColor = -1;
		}
		// Commands come from the theme object named by this row's key, not from styleKey; a key
		// that names no MenuEntry leaves the current options unchanged.
		PropertyObject targetData = theme.getObject(this.key);
		if (targetData instanceof MenuEntry) {
			MenuEntry menuEntry = (MenuEntry) targetData;
			ActionCommand[] commandArray = new ActionCommand[menuEntry.extraKeys.length];
			int commandIndex = 0;
			for (int i = 0; i < menuEntry.extraKeys.length; i++) {
				// Keys that yield no command are skipped by not advancing commandIndex, so the
				// next one overwrites the slot; example: three keys with the second unknown give
				// two options.
				commandArray[commandIndex] = theme.createCommand(menuEntry.extraKeys[i], menuEntry.extraValues[i]);
				if (commandArray[commandIndex] != null) {
					commandIndex++;
				}
			}
			options = new ActionCommand[commandIndex];
			System.arraycopy(commandArray, 0, options, 0, commandIndex);
		}
	}


	public final boolean advanceIcons(int deltaMs) {
		boolean spriteAdvanced = false;
		// Both icons are advanced on every call, even after the first reports a change.
		if (iconLeft != null && iconLeft.advance(deltaMs)) {
			spriteAdvanced = true;
		}
		if (iconRight != null && iconRight.advance(deltaMs)) {
			spriteAdvanced = true;
		}
		return spriteAdvanced;
	}


	private String getShortcut(int index) {
		// Returns null for a missing list or an index past its end.
		return this.shortcutKeys != null && index < this.shortcutKeys.length ? this.shortcutKeys[index] : null;
	}


	// True if the input ends with one of the shortcut key sequences
	public final boolean matchesShortcut(String input) {
		if (shortcutKeys == null) {
			return false;
		}
		for (int i = 0; i < this.shortcutKeys.length; i++) {
			// Compares the shortcut against the tail of the input; example: input "123" and
			// shortcut "23" start at index 1 and match on the last character. An empty shortcut
			// never matches because the loop body never runs.
			int startIndex = input.length() - shortcutKeys[i].length();
			if (startIndex >= 0) {
				int compareIndex = 0;
				while (compareIndex < shortcutKeys[i].length() && startIndex < input.length()) {
					if (input.charAt(startIndex) != this.shortcutKeys[i].charAt(compareIndex)) {
						break;
					}
					if (compareIndex == shortcutKeys[i].length() - 1) {
						return true;
					}
					startIndex++;
					compareIndex++;
				}
			}
		}
		return false;
	}
}
