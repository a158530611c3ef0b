/*
 * Lays out and drives a scrollable form screen built from a SectionData. applyStyles turns each
 * form element into a UiItem, or builds a single item when the section is not type 9, and places
 * suitable neighbours on a shared row via isGroupedWith. It then computes the page size and total
 * height. paintContent, tick, getItemOffset and getTotalHeight repeat the same overlap arithmetic,
 * so item positions agree everywhere. Key presses, pointer events and named actions move
 * selectedIndex through setSelectedIndex, which rebuilds the command list from screen commands,
 * the selected item's commands and an optional blank command. A single inline-editable InputField
 * becomes activeField and captures keys and edit actions, and buildAnswer collects every
 * InputField value into one packet.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * getTotalHeight, updateCommands, getSelectedAction and buildAnswer index items without a null
 * check, so they depend on applyStyles having built the array first.
 */
public class FormScreen extends BaseScreen
{
	/**
	 * Section being shown; its type decides between one item per element (type 9) and a single
	 * item built from its name.
	 */
	protected SectionData form;
	/**
	 * Index into items of the highlighted item; it may fall outside the array, in which case
	 * getSelectedItem returns null and commands are not rebuilt.
	 */
	protected int selectedIndex = 0;
	/**
	 * Rebuilt by every applyStyles; methods copy the reference into a local before looping, so
	 * each loop walks one array even if it is replaced meanwhile.
	 */
	private UiItem[] items;
	/**
	 * When true, up and down first walk the selection within the visible page and then scroll by
	 * pageHeight instead of stepping item by item.
	 */
	private boolean pageScroll = true;
	/**
	 * Chooses between an animated scroll-state range and an immediate scrollBy when paging.
	 */
	private boolean animateScroll = true;
	/**
	 * Read from show-pagecount-flag, default false; when true the title shows the current page and
	 * the page count.
	 */
	private boolean showPageCount = true;
	/**
	 * Whole text rows that fit in the content height after one row is reserved.
	 */
	private int pageRows;
	/**
	 * Paging step in pixels: pageRows times the font height, or the full content height when that
	 * product is not positive.
	 */
	private int pageHeight;
	/**
	 * Number of pages for the total content height, rounded up.
	 */
	private int pageCount;
	/**
	 * Selection and scroll saved by an __anchor jump and restored once by __backhistory; -1 means
	 * nothing is saved.
	 */
	private int historyIndex = -1;
	private int historyScroll = -1;
	/**
	 * Set only when the form has exactly one InputField; that field then receives key input,
	 * pointer presses and __edit handling.
	 */
	private InputField activeField = null;
	/**
	 * Blank command appended after the real commands while the inline field is empty, so the edit
	 * command's slot stays occupied.
	 */
	private ActionCommand placeholderCommand = null; 
	/**
	 * Item hit by the last type 1 pointer event, or -1; a type 4 event runs the action only while
	 * this still equals selectedIndex.
	 */
	private int pressedIndex = -1;

	
	/**
	 * form is assigned after super(...), so applyStyles returns early if it runs before this
	 * assignment; items stay null until applyStyles completes.
	 */
	public FormScreen(SectionData form, ContentLoader styles, Timer timer)
	{
		super(form, styles, timer);
		
		this.form = form;
		setTicker(form.title);
	}
	
	/**
	 * Rebuilds every item from the section, carries per-item state over from the old array by
	 * position, then recomputes paging, commands, selection and the content size. It is
	 * synchronized like setSelectedIndex, so a rebuild and a selection change do not interleave.
	 */
	public synchronized final void applyStyles()
	{
		super.applyStyles();
		if(form == null)
			return;
		
		// One unit of margin is taken from each side; items also lose the scroll bar width.
		int usableWidth = getScreenWidth() - BaseScreen.unitSize - BaseScreen.unitSize;
		int itemWidth = usableWidth - scrollBarWidth;
		
		pageScroll = getStyles().getBoolProp("page-scroll-flag", getStyleName(), 
				true);
		showPageCount = getStyles().getBoolProp("show-pagecount-flag", getStyleName(), 
				false);
		
		// The old items are kept so their state can be copied into the new ones at the same index;
		// any extra old items are dropped.
		UiItem[] oldItems = items;
		UiItem[] newItems;
		// Any section other than type 9 is shown as one item created from a new TextEntry that
		// carries only the section name.
		if(form.getType() == 9) {
			newItems = new UiItem[form.items.length];
			
			UiItem prevItem = null;
			int inputCount = 0;
			InputField lastInput = null;
			for(int j=0; j<newItems.length; j++) {
				// Create the UI item for this element
				newItems[j] = UiItem.create(this, form.items[j]);
				newItems[j].setWidth(itemWidth);
				// State moves by index, so reordered elements would pick up another item's state.
				if(oldItems != null && j < oldItems.length) {
					newItems[j].takeStateFrom(oldItems[j]);
				}
			
				// Check for split left/right styling
				if(isGroupedWith(prevItem, newItems[j])) {
					// With an icon on the left, its left indent is itemWidth minus the icon width
					// and the next item is indented by the icon width. For example, itemWidth 200
					// and icon 40 give 160 and 40. The right indent is the icon height minus both
					// paddings; the overlap later adds the paddings back, so height 50 with
					// paddings 4 and 3 gives 43 and an overlap of 50.
					if(prevItem instanceof IconItem) {
						prevItem.setLeftIndent(itemWidth - ((IconItem) prevItem).getIconWidth());
						prevItem.setRightIndent(prevItem.getHeight() - prevItem.padding - newItems[j].padding);
						// Restyled because its indents changed after it was first styled in the
						// previous iteration.
						prevItem.applyStyle();
						newItems[j].setIndentWidth(((IconItem) prevItem).getIconWidth());
						newItems[j].setIndentThreshold(prevItem.getHeight() - prevItem.padding - newItems[j].padding);
					} else {
						// A leading ScoreboardItem passes its own indents on, with the threshold
						// reduced by both paddings.
						newItems[j].setIndentWidth(prevItem.getLeftIndent());
						newItems[j].setIndentThreshold(prevItem.getRightIndent() - prevItem.padding - newItems[j].padding);
					}
				}
				
				// Styled after any indent values are set, so the indents take effect.
				newItems[j].applyStyle();
				prevItem = newItems[j];
						
				// Count the InputFields on the screen
				if(newItems[j] instanceof InputField) {
					++inputCount;
					lastInput = (InputField) newItems[j];
				}
			}
			
			// Only a lone input field becomes active; with none or several, activeField is cleared
			// and keys go to no field.
			if(inputCount == 1) {
				activeField = lastInput;
				// The caret flags are turned on only for inline editing.
				if(activeField.isInlineEditable()) {
					activeField.caretBlinking = true;
					activeField.caretVisible = true;
				}
			} else {
				activeField = null;
			}
		} else {
			TextEntry entry = new TextEntry();
			entry.name = form.name;

			newItems = new UiItem[1];
			newItems[0] = UiItem.create(this, entry);
			newItems[0].setWidth(itemWidth);
			newItems[0].applyStyle();
		}
		
		items = newItems;
		// Paging needs at least one item, because the font is taken from the first item's style.
		if(pageScroll && items.length > 0) {
			int fontHeight = getStyles().getFontProp("txt-font", items[0].getStyleName()).getHeight();
			// Keeps the divisions below from dividing by zero.
			if(fontHeight == 0) ++fontHeight;
			// One row is reserved: content height 300 with font height 20 gives (300-20)/20 = 14
			// rows and pageHeight 280.
			pageRows = (getContentHeight() - fontHeight) / fontHeight;
			pageHeight = pageRows * fontHeight;
			// Very short content can give zero rows; the full content height then keeps paging
			// moving and avoids dividing by zero.
			if(pageHeight <= 0)
				pageHeight = getContentHeight();
			
			int totalHeight = getTotalHeight();
			// Ceiling division. Example: totalHeight 250 and pageHeight 100 give 3 pages.
			pageCount = (totalHeight / pageHeight);
			if((pageCount * pageHeight) != totalHeight) ++pageCount;
			// A rebuild always shows the first page.
			showPageIndicator(0);
		}
		
		// The edit command is decided after activeField is set; re-applying selectedIndex to the
		// new items then resends the command list when the index is in range.
		updateEditCommand();
		setSelectedIndex(selectedIndex);
		setContentSize(getScreenWidth(), getTotalHeight());
	}
	
	/**
	 * True only when the single active field edits inline.
	 */
	private boolean hasActiveEditor() {
		if(activeField != null && activeField.isInlineEditable()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when there is no inline editor, so a form without one counts as having text; otherwise
	 * true only for a non-empty buffer.
	 */
	private boolean hasActiveText() {
		if(hasActiveEditor()) {
			return activeField.textBuffer.text.length() != 0;
		}
		
		return true;
	}
	
	/**
	 * While the inline field is empty, the __edit command is hidden and a placeholder " " command
	 * with its type and priority keeps its slot; once it has text, __edit is shown (the second
	 * argument of setCommandVisible means visible) and no placeholder is kept.
	 */
	private void updateEditCommand() {
		// Without an inline editor, or without an __edit-prefixed command, nothing changes and any
		// earlier blank command stays.
		if(hasActiveEditor()) {
			ActionCommand editCmd = findCommandByPrefix("__edit", true);
			if(editCmd != null) {
				boolean hide = hasActiveText();
				super.setCommandVisible(editCmd, hide);
				
				// Also, toggle placeholder command
				if(hide) {
					placeholderCommand = null;
				} else {
					// Takes the edit command's type, priority and id, with the target __null.
					placeholderCommand = new ActionCommand(" ", editCmd.getCommandType(), editCmd.getPriority(), 
							editCmd.getId(), "__null");
				}
			}
		}
	}
	
	/**
	 * Decides whether item is drawn on the same row as prevItem. Bit 0x200 on prevItem stops
	 * grouping after it and bit 0x100 on item stops grouping before it. A label on either item
	 * also prevents it, as does appearance 2 on either ScoreboardItem or a clear bit 1 on an IconItem.
	 */
	private static boolean isGroupedWith(UiItem prevItem, UiItem item) {
		// A null on either side, as for the first item, never groups.
		if(prevItem == null || item == null)
			return false;
		
		if((prevItem.descriptor.flags & 0x200) != 0)
			return false;
		if((item.descriptor.flags & 0x100) != 0)
			return false;
		if(prevItem.label != null || item.label != null)
			return false;
		
		// Only a ScoreboardItem or an IconItem may lead a pair, and only a ScoreboardItem may
		// follow.
		if(!(prevItem instanceof ScoreboardItem) && !(prevItem instanceof IconItem))
			return false;
		if(!(item instanceof ScoreboardItem))
			return false;
		
		if(prevItem instanceof ScoreboardItem) {
			if(prevItem.descriptor.appearance == 2)
				return false;
		} else if(prevItem instanceof IconItem) {
			if((prevItem.descriptor.flags & 1) == 0)
				return false;
		}
		
		if(item.descriptor.appearance == 2)
			return false;
		
		// Both items can be split
		return true;
	}
	
	/**
	 * Draws only items that meet the scrolled view, each in its own translated and clipped space;
	 * a grouped item is shifted up by its overlap so it shares the previous item's row.
	 */
	public final void paintContent(Graphics g)
	{
		int width = getScreenWidth() - BaseScreen.unitSize - BaseScreen.unitSize - BaseScreen.scrollBarWidth;
		int height = getContentHeight();
		
		// The translation after the left margin is saved and restored after each item.
		g.translate(BaseScreen.unitSize, 0);
		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();

		UiItem[] myItems = items;
		if(myItems == null)
			return;
		
		int currentVisY = 0;
		// Scroll position in content pixels, zero without a vertical scroller.
		int scrollOffset = (scrollerY == null ? 0 : scrollerY.scrollState.getValue());
		UiItem prevItem = null;
		for(int i = 0; i < myItems.length; i++) {
			int itemHeight = myItems[i].getHeight();
			int overlap = 0;

			// A grouped item overlaps the previous one
			boolean groupedWithPrev = isGroupedWith(prevItem, myItems[i]);
			if(groupedWithPrev) {
				// The overlap is the previous right indent plus both paddings; the item is moved
				// up by it, and its advance height shrinks by the same amount.
				overlap = prevItem.getRightIndent() + prevItem.padding + myItems[i].padding;
				itemHeight = itemHeight - prevItem.getRightIndent();
				itemHeight = itemHeight - prevItem.padding - myItems[i].padding;
			}
			prevItem = myItems[i];
			
			// Clipping
			if((currentVisY + itemHeight) < scrollOffset) {
				// above view
				currentVisY += itemHeight;
			} else if(currentVisY > (scrollOffset + getContentHeight() + overlap)) {
				// below view
				currentVisY += itemHeight;
			} else {
				// still on-screen
				
				// Translate & clip around the item
				g.translate(0, currentVisY - overlap);
				// The clip top is in item space: the view top minus where the item starts, plus
				// the overlap. With scrollOffset 100 and an item at 80 with no overlap, clipping
				// starts at y 20.
				g.setClip(0, (scrollOffset + overlap) - currentVisY, width, height);

				// Draw background
				if(myItems[i].backgroundColor >= 0) {
					// The background is inset by the margin at top and bottom; a negative colour
					// means no background.
					int marginTop = myItems[i].margin;
					int marginBottom = myItems[i].margin;
					BaseScreen.paintRoundRect(g, myItems[i].backgroundColor, 
							0, 0 + marginTop, width, itemHeight - marginTop - marginBottom, 
							myItems[i].backgroundRound, myItems[i].backgroundRound);
				}
				if(myItems[i].borderColor >= 0) {
					g.setColor(myItems[i].borderColor);
					// The border runs along the item's top edge, and the inner border along the
					// last row of its advance height.
					g.drawLine(0, 0, width, 0);
				}
				if(myItems[i].innerBorderColor >= 0) {
					g.setColor(myItems[i].innerBorderColor);
					g.drawLine(0, itemHeight - 1, width, itemHeight - 1);
				}
				
				// The highlight is drawn only while the UI is enabled and the item can act: it has
				// commands, the screen has a __select command, or it holds a SettingsRecord.
				if((!uiDisabled && i == selectedIndex && (myItems[i].commands.length > 0
						|| findCommand("__select") != null || myItems[i].data instanceof SettingsRecord))) {
					// Paint the selected item, joined with grouped neighbours
					boolean groupedWithNext = false; 
					if(i+1 < myItems.length) {
						groupedWithNext = isGroupedWith(myItems[i], myItems[i+1]);
					}

					// The flag tells the item that it has a grouped neighbour on at least one
					// side.
					myItems[i].paint(g, groupedWithPrev || groupedWithNext);
				} else {
					myItems[i].paintContent(g);
				}
				
				// Reset and advance
				g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
				g.setClip(0, 0, width, height);
				currentVisY += itemHeight;
			}
		}
	}

	/**
	 * Finds the item by identity; an item not in the list gives -1, and the offset loop then runs
	 * to the end.
	 */
	private int getItemOffset(UiItem item) {
		UiItem[] myItems = items;
		int foundIndex = -1;
		for(int i=0; i<myItems.length; i++) {
			if(myItems[i] == item) {
				foundIndex = i;
				break;
			}
		}
		
		return getItemOffset(foundIndex);
	}
	
	private int getSelectedOffset() {
		return getItemOffset(selectedIndex);
	}
	
	/**
	 * Top of the item in content pixels, computed as in paintContent: the advance heights of
	 * earlier items minus this item's overlap. Heights 50 and 60, with the second grouped at
	 * overlap 50, give the second item offset 50 - 50 = 0.
	 */
	private int getItemOffset(int index) {
		UiItem[] myItems = items;
		if(myItems == null) return 0;
		
		int offset = 0;
		int overlap = 0;
		UiItem prevItem = null;
		for(int i = 0; i < myItems.length; i++) {
			int itemHeight = myItems[i].getHeight();

			// A grouped item overlaps the previous one
			overlap = 0;
			if(isGroupedWith(prevItem, myItems[i])) {
				overlap = prevItem.getRightIndent() + prevItem.padding + myItems[i].padding;
				itemHeight = itemHeight - prevItem.getRightIndent();
				itemHeight = itemHeight - prevItem.padding - myItems[i].padding;
			}
			
			if(i == index) {
				break;
			}
			prevItem = myItems[i];

			offset += itemHeight;
		}

		// An index past the end gives the total height less the last item's overlap.
		return offset - overlap;
	}
	
	/**
	 * Full item height, not reduced for grouping.
	 */
	private int getSelectedHeight() {
		UiItem[] myItems = items;
		if(myItems == null)
			return 0;
		if(selectedIndex < 0 || selectedIndex >= myItems.length)
			return 0;
		return myItems[selectedIndex].getHeight();
	}

	private UiItem getSelectedItem() {
		UiItem[] myItems = items;
		if(myItems == null)
			return null;
		if(selectedIndex < 0 || selectedIndex >= myItems.length)
			return null;
		return myItems[selectedIndex];
	}

	/**
	 * Returns the first item whose data name matches; duplicate names resolve to the earliest, and
	 * items without data are skipped.
	 */
	private int indexOfName(String name) {
		UiItem[] myItems = items;
		if(myItems == null)
			return -1;
		
		// Search for the desired element within the list
		for(int i=0; i<myItems.length; i++) {
			if(myItems[i].data != null && myItems[i].data.name.equals(name))
				return i;
		}
		return -1;
	}
	
	private UiItem getItemByName(String name) {
		UiItem[] myItems = items;
		int index = indexOfName(name);
		if(index >= 0 && index < myItems.length)
			return myItems[index];
		
		return null;
	}
	
	/**
	 * Forwards x as the key and y as the action, with fromKeyPress set.
	 */
	public final void onKeyPress(int x, int y)
	{
		handleKeyAction(x, y, true);
	}
	
	/**
	 * A release goes to the item only while its selected flag says it holds the keys, mirroring
	 * how presses are captured.
	 */
	public final void onKeyRelease(int x, int y) {
		super.onKeyRelease(x, y);
		UiItem selItem = getSelectedItem();
		if(selItem != null && selItem.selected) {
			selItem.onDirectionKeyReleased(y);
		}
	}
	
	/**
	 * Tries the handlers in order and stops at the first that takes the key: a capturing item, the
	 * inline field, fire, a digit that starts __edit, page scrolling, step-by-step selection, then
	 * plain scrolling. fromKeyPress is false when tick replays a move; then the drag direction is
	 * not set and the scroller gets no key.
	 */
	public void handleKeyAction(int key, int action, boolean fromKeyPress)
	{
		if(isUiDisabled())
			return;
		
		// First check for UI capturing actions (such as dropping down a menu)
		// If no capturing occurs, then process element traversals and commands
		UiItem selItem = getSelectedItem();
		if(selItem != null && selItem.selected) {
			// Left or right releases the item's capture and falls through to normal traversal; any
			// other action stays with the item.
			if(action == Canvas.LEFT || action == Canvas.RIGHT) {
				selItem.selected = false;
			} else {
				selItem.onDirectionKey(action);
				return;
			}
		}
		
		// Forward key to inline editable
		if(activeField != null && activeField.isInlineEditable()) {
			// A key the field consumes may change whether it is empty, so the edit command and
			// blank command are recomputed before the command list.
			if(activeField.handleKeyInput(key, action)) {
				updateEditCommand();
				updateCommands();
				return;
			}
		}
		
		if(action == Canvas.FIRE) {
			// Fire runs the selected item's bound action; without one the key is consumed and no
			// traversal happens.
			String boundAction = getSelectedAction();
			if(boundAction != null) {
				runActions(boundAction);
				return;
			}
			if(activeField != null) {
				activeField.isInlineEditable();
			}
			return;
		} else if(activeField == null && key >= '0' && key <= '9' && 
				    !(getSelectedItem().data instanceof ChoiceElement)) {
			// With no active field, a digit on any item that is not a choice starts editing the
			// selected item.
			runAction("__edit");
			return;
		}
		
		// Taken before any selection change, so the step logic below compares against the starting
		// item.
		int offset = getSelectedOffset();
		int itemHeight = getSelectedHeight();
		
		int scrollOffset = scrollerY == null ? 0 : scrollerY.scrollState.getValue();
		int visHeight = getContentHeight();
		UiItem[] myItems = items;
		
		// Actions 1 and 2 move back, 5 and 6 move forward
		boolean movingBack = action == Canvas.UP || action == Canvas.LEFT;
		boolean movingForward = action == Canvas.DOWN || action == Canvas.RIGHT;
		
		// In page mode the selection first walks through items still in view. A visible item with
		// commands cancels the page scroll without being selected, and the step logic below then
		// moves onto it.
		if(pageScroll) {
			boolean scrollPage = true;
			if(myItems != null) {
				if(movingBack) {
					for(int i=selectedIndex-1; i>=0; --i) {
						// Item i counts as visible when its bottom is at or below the view top.
						if((getItemOffset(i) + myItems[i].getHeight()) >= scrollOffset) {
							if(myItems[i].commands.length > 0) {
								scrollPage = false;
								break;
							}
							
							setSelectedIndex(i);
						} else {
							break;
						}
					}
				}
				
				if(movingForward) {
					for(int i=selectedIndex+1; i<myItems.length; ++i) {
						// Item i counts as visible when its top is at or above the view bottom.
						if(getItemOffset(i) <= (scrollOffset+visHeight)) {
							if(myItems[i].commands.length > 0) {
								scrollPage = false;
								break;
							}
							
							setSelectedIndex(i);
						} else {
							break;
						}
					}
				}
			}
			
			// Paging happens only when no visible item with commands was met.
			if(scrollPage && scrollerY != null) {
				if(movingBack) {
					if(animateScroll) {
						// The target is one page back, clamped at 0: a value of 150 with
						// pageHeight 280 targets 0.
						int topOfs = scrollerY.scrollState.getValue() - pageHeight;
						if(topOfs < 0) topOfs = 0;
						scrollerY.scrollState.setRange(0, 400, scrollerY.scrollState.getValue(), topOfs);
						showPageIndicator(topOfs);
					} else {
						scrollerY.scrollBy(-pageHeight);
						showPageIndicator(scrollerY.scrollState.getValue());
						refreshScreen();
					}
				}
				
				if(movingForward) {
					if(animateScroll) {
						int topOfs = scrollerY.scrollState.getValue() + pageHeight;
						// The forward target is clamped to the scroller's limit.
						if(topOfs > scrollerY.getScrollLimit()) {
							topOfs = scrollerY.getScrollLimit();
						}
						scrollerY.scrollState.setRange(0, 400, scrollerY.scrollState.getValue(), topOfs);
						showPageIndicator(topOfs);
						return;
					} else {
						scrollerY.scrollBy(pageHeight);
						showPageIndicator(scrollerY.scrollState.getValue());
						refreshScreen();
					}
				}
				
				// A page scroll uses up the key.
				return;
			}
		}
		
		if(myItems != null) {
			// This branch also takes forward moves at the last item; those do nothing here and
			// fall through to plain scrolling.
			if(!movingForward || selectedIndex >= myItems.length - 1) {
				// Steps back only while the selected item's top is below the view top.
				if(movingBack && selectedIndex > 0 && offset > scrollOffset) {
					setSelectedIndex(selectedIndex - 1);
					
					offset = getSelectedOffset();
					UiItem item = getSelectedItem();
					// Skips items that cannot act (no commands and no SettingsRecord) while they
					// stay below the view top, stopping at index 0.
					while(item.data instanceof SettingsRecord == false &&
										item.commands.length == 0 && 
										offset > scrollOffset && 
										selectedIndex > 0) {
						setSelectedIndex(selectedIndex-1);
						offset = getSelectedOffset();
						item = getSelectedItem();
					}

					refreshScreen();
					// If the item reached is visible and has commands, the key is used; drag
					// direction -1 lets tick repeat an up move when a scroll animation ends.
					if(offset > scrollOffset && item.commands.length != 0) {
						if(fromKeyPress && scrollerY != null) {
							scrollerY.setDragDirection(-1);
						}
						return;
					}
				}
			} else if(offset + itemHeight < scrollOffset + visHeight) {
				// Forward stepping mirrors the back case and keeps going while the item's bottom
				// lies above the view bottom.
				setSelectedIndex(selectedIndex + 1);
				
				offset = getSelectedOffset();
				itemHeight = getSelectedHeight();
				UiItem item = getSelectedItem();
				while(item.data instanceof SettingsRecord == false &&
									item.commands.length == 0 &&
									offset + itemHeight < scrollOffset + visHeight && 
									selectedIndex < myItems.length - 1) {
					setSelectedIndex(selectedIndex + 1);
					offset = getSelectedOffset();
					itemHeight = getSelectedHeight();
					item = getSelectedItem();
				}

				refreshScreen();
				if(offset + itemHeight < scrollOffset + visHeight && item.commands.length != 0) {
					if(fromKeyPress && scrollerY != null) {
						scrollerY.setDragDirection(1);
					}
					return;
				}
			}
		}
		
		// If we have only dragged the view without switching elements,
		// then check for a scroll action
		if(fromKeyPress && scrollerY != null) {
			// When no selection change took the key, the view scrolls instead.
			if(scrollerY.handleKeyPressed(action)) {
				refreshScreen();
			}
		}
	}

	/**
	 * With one page the title text is cleared; otherwise the page is the offset divided by
	 * pageHeight plus one, so offset 560 with pageHeight 280 shows 3.
	 */
	private void showPageIndicator(int scrollOffset) {
		if(!showPageCount) return;
		
		if(pageCount == 1) {
			setTitleText((String)null);
		} else {
			setTitleText(new StringBuffer().append((scrollOffset / pageHeight)+1).append("/").append(pageCount).toString());
		}
	}
	
	// Returns the action bound to the selected item, or null
	private String getSelectedAction() {
		String action = null;
		// Expects selectedIndex inside items. Lookups run in order: form attribute then item
		// command for the form's key, then the same two for the item's key. Each later match
		// overrides, so an item command for the item's own key wins.
		UiItem item = items[selectedIndex];
		TextEntry entry = item.descriptor;
		
		// Look up the form's own key
		if(form.defaultCommandKey.length() > 0) {

			for(int itr = 0; itr < form.attributeNames.length; itr++)
			{
				if (form.attributeNames[itr].equals(form.defaultCommandKey))
				{
					action = form.attributeValues[itr];
					break;
				}
			}
			
			for(int i=0; i<entry.commandNames.length; i++) {
				if(entry.commandNames[i].equals(form.defaultCommandKey)) {
					action = entry.commandTargets[i];
					break;
				}
			}
		}
		
		// The item's default command key overrides it
		if(entry.defaultCommandKey.length() > 0) {
			for(int itr = 0; itr < form.attributeNames.length; itr++) {
				if (form.attributeNames[itr].equals(entry.defaultCommandKey)) {
					action = form.attributeValues[itr];
					break;
				}
			}

			for(int i=0; i<entry.commandNames.length; i++) {
				if(entry.commandNames[i].equals(entry.defaultCommandKey)) {
					action = entry.commandTargets[i];
					break;
				}
			}
		}
		
		// Inactive inline fields can't return edit actions
		if(action != null && action.startsWith("__edit")) {
			// An __edit action yields null while the inline field is empty, so fire does nothing
			// until text is typed.
			if(!hasActiveText())
				return null;
		}

		return action;
	}

	/**
	 * The old item always loses its highlight and capture, even when newIndex is out of range;
	 * commands are rebuilt only for a valid index.
	 */
	private synchronized void setSelectedIndex(int newIndex) {
		// Unlight the selected item
		UiItem selItem = getSelectedItem();
		if(selItem != null) {
			selItem.onDeselect();
			selItem.selected = false;
		}
		
		selectedIndex = newIndex;

		if(selectedIndex < 0 || selectedIndex >= items.length)
			return;

		updateCommands();
	}

	/**
	 * Expects a valid selectedIndex. For example, 2 screen commands and 3 item commands give 5, or
	 * 6 with the blank command last.
	 */
	private void updateCommands() {
		// Screen commands followed by the selected item's commands
		UiItem selItem = items[selectedIndex];
		ActionCommand[] screenCommands = getScreenCommands();
		ActionCommand[] commands = new ActionCommand[screenCommands.length + selItem.commands.length];
		System.arraycopy(screenCommands, 0, commands, 0, screenCommands.length);
		System.arraycopy(selItem.commands, 0, commands, screenCommands.length, selItem.commands.length);
		if(placeholderCommand != null) {
			ActionCommand[] withPlaceholder = new ActionCommand[commands.length + 1];
			System.arraycopy(commands, 0, withPlaceholder, 0, commands.length);
			withPlaceholder[commands.length] = placeholderCommand;
			commands = withPlaceholder;
		}
		
		super.setCommands(commands);
	}
	
	/**
	 * Advances animations once per frame and replays a key step when a scroll animation has just
	 * ended with a drag direction. It then ticks every item and repaints only if a changed item is
	 * in view.
	 */
	public final void tick() {
		// Do animations
		boolean scrollWasFinished = scrollerY == null ? true : scrollerY.scrollState.isFinished();
		boolean redraw = super.updateAnimations();
		if(scrollerY != null && !scrollWasFinished && scrollerY.scrollState.isFinished()) {
			// Scroll animation finished: move the selection in the drag direction
			if(scrollerY.getDragDirection() < 0) {
				handleKeyAction(0, Canvas.UP, false);
			} else if(scrollerY.getDragDirection() > 0) {
				handleKeyAction(0, Canvas.DOWN, false);
			}
		}
		
		UiItem[] myItems = items;
		if(myItems != null) {
			int itemHeight = 0;
			// Positions start at minus the scroll value, giving screen-relative tops; an item is
			// in view when its bottom is at or below 0 and its top is less than the content height
			// plus its overlap.
			int currentVisY = scrollerY == null ? 0 : scrollerY.scrollState.getValue();
			currentVisY = -currentVisY;
			
			UiItem prevItem = null;
			for(int i = 0; i < myItems.length; i++) {
				itemHeight = myItems[i].getHeight();
				int overlap = 0;
				
				// A grouped item overlaps the previous one
				boolean grouped = isGroupedWith(prevItem, myItems[i]);
				if(grouped) {
					overlap = prevItem.getRightIndent() + prevItem.padding + myItems[i].padding;
					itemHeight = itemHeight - prevItem.getRightIndent();
					itemHeight = itemHeight - prevItem.padding - myItems[i].padding;
				}
				prevItem = myItems[i];
				
				
				// Every item ticks, visible or not; the flag tells it whether it is the selected
				// one.
				if (myItems[i].tick(frameDelta, i == selectedIndex))
				{
					if(currentVisY + itemHeight >= 0 && currentVisY < getContentHeight() + overlap)
						redraw = true;
				}
				
				currentVisY += itemHeight;
			}
		}

		// Repaint after animations
		if(redraw) {
			refreshScreen();
		}
	}

	/**
	 * Sums the heights and subtracts each grouped overlap, matching the painted advance heights:
	 * heights 50 and 60, with the second grouped at right indent 43 and paddings 4 and 3, give 110
	 * - 50 = 60.
	 */
	private int getTotalHeight() {
		int offset = 0;
		UiItem prevItem = null;
		for(int i = 0; i < items.length; i++) {
			offset += items[i].getHeight();
			
			// A grouped item overlaps the previous one
			if(isGroupedWith(prevItem, items[i])) {
				int groupedOffset = offset - prevItem.getRightIndent();
				groupedOffset = groupedOffset - prevItem.padding - items[i].padding;
				offset = groupedOffset;
			}
			prevItem = items[i];
		}
		
		return offset;
	}

	/**
	 * Collects the non-null selected values of the InputFields in item order into a packet tagged
	 * with the loader id and form name; other items add nothing.
	 */
	public final TypedDataPacket buildAnswer() {
		Vector values = new Vector();
		
		for(int i=0; i<items.length; i++) {
			if(!(items[i] instanceof InputField))
				continue;
			
			TypedDataPacket value = ((InputField) items[i]).getSelectedValue();
			if(value != null) {
				values.addElement(value);
			}
		}
		
		// The Vector is copied into an array because the packet takes a Packet[].
		Packet[] valuesArray = new Packet[values.size()];
		for(int i=0; i<valuesArray.length; i++) {
			valuesArray[i] = (Packet) values.elementAt(i);
		}
		
		return new TypedDataPacket(getStyles().getId(), form.name, valuesArray);
	}

	/**
	 * Handles form-level actions by prefix; anything unmatched, and __select when the item
	 * declines it, goes to the base screen.
	 */
	public final void runAction(String action) {
		if(action.startsWith("__save")) {
			TypedDataPacket answer = buildAnswer();
			getStyles().sendPacket(answer);
		} else if(action.startsWith("__encryptsave")) {
			Log.print("ENCRYPTION NOT ENABLED - NOT SAVING FORM");
		} else if(action.startsWith("__edit")) {
			if(hasActiveEditor()) {
				// Run the field's default command once its input is valid
				StyledElement fieldElement = (StyledElement) activeField.data;
				// Back handling is suppressed while the editor screen is built and its commands
				// run, then restored before this branch returns.
				styles.suppressBack = true;
				String defaultCommand = fieldElement.getAttribute(fieldElement.defaultCommandKey);
				boolean invoke = true;
				
				if(defaultCommand != null) {
					String text = activeField.textBuffer.text;
					int minLen;
					// min_len must parse as an integer, and 0 or less disables the check; min_len
					// 4 with the text abc blocks submission and shows the message with $min_len
					// replaced by 4.
					if(activeField.data.getProperty("min_len") != null
							&& (minLen = Integer.parseInt(activeField.data.getProperty("min_len"))) > 0
							&& text.length() < minLen) {
						// Check for enough text in input before submitting
						invoke = false;
						String infoMsg = SessionController.replaceAll(
								activeField.owner.getStyles().getStringProp("textinput-writemore-txt", activeField.getStyleName(), "You need to enter more text"),
								"$min_len", Integer.toString(minLen));
						Alert infoAlert = new Alert(null, infoMsg, null, AlertType.INFO);
						Display display = activeField.owner.getStyles().getDisplay();
						if(display != null) {
							// The alert is shown over the current screen and then returns to it.
							display.setCurrent(infoAlert, display.getCurrent());
						}
					} else if(activeField.data.getType() == 7) {
						// Check to see if number is in proper range
						int minInt = ((FieldElement) activeField.data).minValue;
						int maxInt = ((FieldElement) activeField.data).maxValue;
						int valInt = Integer.parseInt(text);
						
						if(valInt > maxInt || valInt < minInt) {
							invoke = false;
							String valMsg = SessionController.replaceAll(
									activeField.owner.getStyles().getStringProp("numinput-invalidnum-txt", activeField.getStyleName(), "You need to enter another value"),
									"$min", Integer.toString(minInt));
							valMsg = SessionController.replaceAll(valMsg, "$max", Integer.toString(maxInt));
							
							// Display popup box to indicate result
							Alert infoAlert = new Alert(null, valMsg, null, AlertType.INFO);
							Display display = activeField.owner.getStyles().getDisplay();
							if(display != null) {
								display.setCurrent(infoAlert, display.getCurrent());
							}
						}
					}
					
					if(invoke) {
						// The editor is created from the field, then receives each space-separated
						// word of the default command as its own action, and finally gets level 2.
						ContentScreen screen = activeField.createEditor();
						
						// Run default command on editor screen
						String[] runCommands = SessionController.splitString(defaultCommand, " ");
						for(int i=0; i<runCommands.length; i++) {
							screen.runAction(runCommands[i]);
						}
						
						screen.setLevel(2);
					}
				} else {
					Log.print("No default command, not invoking anything on inline edit done");
				}
				
				styles.suppressBack = false;
				
				return;
			}
			
			// Edit the named item, or the selected one
			UiItem editItem = null;
			// The first argument names the item; with none the selected item is edited, and an
			// unknown name edits nothing.
			String itemName = ContentLoader.firstArg(action);
			if(itemName != null) {
				int targetIndex = indexOfName(itemName);
				if(targetIndex != -1)
					editItem = items[targetIndex];
			} else {
				editItem = getSelectedItem();
			}
			
			if(editItem != null) {
				if(editItem.selected) {
					editItem.selected = false;
				}
				
				// Editing starts through a press at the item's origin with event type 0.
				editItem.onPointerPressed(0, 0, 0);
			}
		} else if(action.startsWith("__anchor")) {
			String anchor = ContentLoader.firstArg(action);
			
			if(anchor != null) {
				int index = -1;
				try {
					// A numeric argument is an item index; anything else is looked up as an item
					// name.
					index = Integer.parseInt(anchor);
				} catch(Exception noInt) {
					// not formatted as list index
					index = indexOfName(anchor);
				}
				
				if(index >= 0) {
					// Saves the current place so one __backhistory can return to it.
					historyIndex = selectedIndex;
					historyScroll = scrollerY == null ? 0 : scrollerY.scrollState.getValue();
					scrollToItem(index, getItemOffset(index));
					return;
				}
			}
		} else if(action.startsWith("__backhistory")) {
			// Scroll to last position if set, else invoke super
			if(historyIndex >= 0 && historyScroll >= 0) {
				// Both saved values are reset afterwards, so a second __backhistory falls through
				// to __back.
				scrollToItem(historyIndex, historyScroll);
				historyIndex = -1;
				historyScroll = -1;
				return;
			}

			super.runAction("__back");
		} else if(action.startsWith("__itemtarget")) {
			// Forward action to the named or the selected item
			String firstArg = ContentLoader.firstArg(action);
			String target = ContentLoader.secondArg(action);
			UiItem targetItem = null;
			
			// With two arguments the first names the item and the second is the target; with one,
			// it is the target for the selected item.
			if(target != null) {
				targetItem = getItemByName(firstArg);
			} else {
				targetItem = getSelectedItem();
				target = firstArg;
			}
			if(targetItem != null) {
				targetItem.invokeTarget(target);
			}
			
			return;
		} else if(action.startsWith("__setinitial")) {
			// Set any values within this form as the initial values
			
			for(int i=0; i<items.length; i++) {
				if(!(items[i] instanceof InputField))
					continue;
				
				PropertyObject target = items[i].data;
				// Only FieldElement data takes the typed text; other InputField data is left
				// unchanged.
				if(target instanceof FieldElement) {
					((FieldElement) target).value = ((InputField) items[i]).textBuffer.text;
				}
			}
			
			return;
		} else {
			// Relay to current target
			if(action.equals("__select")) {
				// __select goes to the selected item first and reaches the base screen only if the
				// item does not handle it.
				UiItem selItem = getSelectedItem();
				if(selItem != null && selItem.invokeTarget(action)) {
					return;
				}
			}
			
			super.runAction(action);
		}
	}

	/**
	 * itemTop is the item offset for __anchor and the saved scroll value for __backhistory. It
	 * scrolls only when the item is not fully visible: a short item reached from above is
	 * bottom-aligned, otherwise top-aligned, clamped to 0 and the limit. A view of 300, scroll 0,
	 * top 400 and height 100 target 200.
	 */
	private void scrollToItem(int index, int itemTop) {
		if(scrollerY != null) {
			// With an out-of-range index, bottom alignment applies only when the view is taller
			// than this 1000.
			int itemHeight = 1000;
			if(index >= 0 && index < items.length) {
				itemHeight = items[index].getHeight();
			}
			
			// Scroll to element if it is not fully visible
			int itemBottom = itemTop+itemHeight;
			int bottomAlignedScroll = itemBottom - scrollerY.getViewHeight(); 
			
			int currentScroll = scrollerY.scrollState.getValue();
			if(itemTop < currentScroll || itemBottom > currentScroll + scrollerY.getViewHeight()) {
				int scrollTarget = itemHeight < scrollerY.getViewHeight() 
						&& currentScroll < itemTop ? bottomAlignedScroll : itemTop;
				if(scrollTarget < 0) 
					scrollTarget = 0;
				if(scrollTarget > scrollerY.getScrollLimit())
					scrollTarget = scrollerY.getScrollLimit();
				
				scrollerY.scrollTo(scrollTarget);
			}
		}
		
		// Selection and repaint happen even without a scroller.
		setSelectedIndex(index);
		refreshScreen();
	}

	/**
	 * Event type 1 hit-tests the items that have commands and selects the hit. Type 4 first offers
	 * the inline field the event, then runs the selected action if it is the item pressed in type
	 * 1. Type 3 is offered only to the inline field.
	 */
	public final void handlePointer(int eventType, int x, int y)
	{
		if(eventType == 1) {
			// Check to see if item has been pressed
			// if the item has already been pressed
			// then dispatch a fire event
			// The y coordinate is converted from screen space to content space: the title is
			// removed and the scroll offset is added.
			int contentY = y - getTitleBottom();
			
			// Adjust to scroll position
			if(scrollerY != null) {
				contentY += scrollerY.scrollState.getValue();
			}
			
			int hitIndex = -1;
			UiItem[] myItems = items;
			if(myItems != null) {
				for(int i=0; i<myItems.length; i++) {
					if(myItems[i].commands.length == 0) 
						continue;
					int itemTop = getItemOffset(i);
					// Only items with commands are tested; x loses the left margin and y becomes
					// relative to the item top.
					if(myItems[i].containsPoint(x - unitSize, contentY - itemTop)) {
						hitIndex = i;
						break;
					}
				}
			}
			
			// A miss stores -1, so a later type 4 event runs no action.
			pressedIndex = hitIndex;
			
			// Update selected index
			if(pressedIndex != -1) {
				setSelectedIndex(pressedIndex);
				refreshScreen();
			}
		}
		
		if(eventType == 4) {
			// Now provide access to editing inline field text
			if(activeField != null && activeField.isInlineEditable()) {
				int scrolledY = y;
				
				// Adjust to scroll position
				if(scrollerY != null) {
					scrolledY += scrollerY.scrollState.getValue();
				}
				
				int fieldTop = getItemOffset(activeField);
				// Adding the scroll value and subtracting the title and field top gives the same
				// field-relative y as the type 1 path.
				if(activeField.containsPoint(x - unitSize, scrolledY - fieldTop - getTitleBottom())) {
					activeField.onPointerPressed(eventType, 
							x - unitSize, scrolledY - fieldTop - getTitleBottom());
					return;
				}
			}

			// Execute button events if button 
			// is already selected
			if(selectedIndex == pressedIndex && pressedIndex != -1) {
				if(isUiDisabled())
					return;
				
				// Runs only when type 4 lands after a type 1 event that selected this same item.
				String action = getSelectedAction(); 
				if(action != null) {
					runActions(action);
				}
				
				refreshScreen();
			}
		}
		
		if(eventType == 3) {
			// First, check to see if input field has captured event
			if(activeField != null && activeField.isInlineEditable()) {
				// pressed is set whenever an inline field exists, before the hit test.
				pressed = true;
				int scrolledY = y;
				
				// Adjust to scroll position
				if(scrollerY != null) {
					scrolledY += scrollerY.scrollState.getValue();
				}
				
				int fieldTop = getItemOffset(activeField);
				if(activeField.containsPoint(x - unitSize, scrolledY - fieldTop - getTitleBottom())) {
					activeField.onPointerPressed(eventType, 
							x - unitSize, scrolledY - fieldTop - getTitleBottom());
					return;
				}				
			}
		}
	}

	public final boolean hasGroupNeighbor(UiItem item) {
		boolean hasLeft = false;
		boolean hasRight = false;
		
		// Items without data report no neighbours.
		if(item.data != null) {
			int itemIndex = indexOfName(item.data.name);
			// Each neighbour is checked where there is one. The lookup is by name, so the first item
			// with that name is used.
			if(itemIndex > 0) {
				hasLeft = isGroupedWith(items[itemIndex-1], items[itemIndex]);
			}
			if(itemIndex < items.length-1) {
				hasRight = isGroupedWith(items[itemIndex], items[itemIndex+1]);
			}
		}
		
		if(hasLeft || hasRight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the validate_failed message of the first InputField whose rule is email and whose
	 * text lacks a dot or an @, so name@host fails; other rule names always pass, and null means
	 * all passed.
	 */
	public final String getValidationError() {
		// Make sure that all fields are valid
		for(int i=0; i<items.length; i++) {
			String rule = items[i].data.getProperty("validate_rule");
			String badMsg = items[i].data.getProperty("validate_failed");
			String ruleValue =  items[i] instanceof InputField ? ((InputField) items[i]).textBuffer.text : null;
			if(rule != null && ruleValue != null) {
				if(rule.equals("email")) {
					if(ruleValue.indexOf(".") == -1 || ruleValue.indexOf("@") == -1) {
						return badMsg;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Applies a picked value only when the source is a SectionData and a field is active: type 5
	 * fields take the string value, numeric fields take the int value. Commands are then
	 * refreshed, since the text may no longer be empty.
	 */
	public final void applyPickedValue(TypedDataPacket value, PropertyObject property) {
		if(value == null) {
			return;
		}
		
		if(property instanceof SectionData) {
			if(activeField != null) {
				if(activeField.data.getType() == 5) {
					activeField.textBuffer.setText(value.stringValue);
				} else if(InputField.isNumericField((FieldElement) activeField.data)) {
					activeField.textBuffer.setText(Integer.toString(value.intValue));
					if(activeField.isInlineEditable()) {
						// The caret goes to the end of the new text: the value 42 moves it to
						// position 2.
						activeField.moveCaret(Integer.toString(value.intValue).length());
					}
				}
				
				updateEditCommand();
				updateCommands();
			}
		}
	}
}
