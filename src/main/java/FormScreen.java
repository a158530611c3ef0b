import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class FormScreen extends BaseScreen
{
	protected SectionData form;
	protected int selectedIndex = 0;
	private UiItem[] items;
	private boolean pageScroll = true;
	private boolean animateScroll = true;
	private boolean showPageCount = true;
	private int pageRows;
	private int pageHeight;
	private int pageCount;
	private int historyIndex = -1;
	private int historyScroll = -1;
	private InputField activeField = null;
	private ActionCommand placeholderCommand = null; 
	private int pressedIndex = -1;

	
	public FormScreen(SectionData form, ContentLoader styles, Timer timer)
	{
		super(form, styles, timer);
		
		this.form = form;
		setTicker(form.title);
	}
	
	public synchronized final void applyStyles()
	{
		super.applyStyles();
		if(form == null)
			return;
		
		// Usable width leaves a unitSize margin on each side, and items are narrower still by the
		// scroll bar width.
		int dim = getScreenWidth() - BaseScreen.unitSize - BaseScreen.unitSize;
		int w = dim - scrollBarWidth;
		
		pageScroll = getStyles().getBoolProp("page-scroll-flag", getStyleName(), 
				true);
		showPageCount = getStyles().getBoolProp("show-pagecount-flag", getStyleName(), 
				false);
		
		// Old items are kept so each new item can take over state from the item at the same index.
		UiItem[] oldItems = items;
		UiItem[] newItems;
		// Only type 9 builds one item per form element; any other type shows a single item built
		// from a TextEntry that carries the form name.
		if(form.getType() == 9) {
			newItems = new UiItem[form.items.length];
			
			UiItem prevItem = null;
			int inputCount = 0;
			InputField lastInput = null;
			for(int j=0; j<newItems.length; j++) {
				// Create the UI item for this element
				newItems[j] = UiItem.create(this, form.items[j]);
				newItems[j].setWidth(w);
				if(oldItems != null && j < oldItems.length) {
					newItems[j].onFocusChanged(oldItems[j]);
				}
			
				// Check for split left/right styling
				if(isGroupedWith(prevItem, newItems[j])) {
					if(prevItem instanceof IconItem) {
						prevItem.onKeyReleased(w - ((IconItem) prevItem).getIconWidth());
						prevItem.onTraverse(prevItem.getHeight() - prevItem.padding - newItems[j].padding);
						// The previous item is restyled here because its size was changed after
						// its own applyStyle call.
						prevItem.applyStyle();
						newItems[j].onKeyPressed(((IconItem) prevItem).getIconWidth());
						newItems[j].onKeyRepeated(prevItem.getHeight() - prevItem.padding - newItems[j].padding);
					} else {
						newItems[j].onKeyPressed(prevItem.getLeftIndent());
						newItems[j].onKeyRepeated(prevItem.getRightIndent() - prevItem.padding - newItems[j].padding);
					}
				}
				
				newItems[j].applyStyle();
				prevItem = newItems[j];
						
				// Count the InputFields on the screen
				if(newItems[j] instanceof InputField) {
					++inputCount;
					lastInput = (InputField) newItems[j];
				}
			}
			
			// Inline editing is enabled only when the screen holds exactly one InputField; with
			// none or several, activeField stays null.
			if(inputCount == 1) {
				activeField = lastInput;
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
			newItems[0].setWidth(w);
			newItems[0].applyStyle();
		}
		
		items = newItems;
		if(pageScroll && items.length > 0) {
			int h = getStyles().getFontProp("txt-font", items[0].getDisplayName()).getHeight();
			// Guards the divisions below against a zero font height.
			if(h == 0) ++h;
			// One row is held back from each page. Example: content height 320 and font height 20
			// give 15 rows and a pageHeight of 300.
			pageRows = (getContentHeight() - h) / h;
			pageHeight = pageRows * h;
			if(pageHeight <= 0)
				pageHeight = getContentHeight();
			
			int barY = getMplayerBarY();
			// Ceiling division. Example: barY 250 and pageHeight 100 give 3 pages.
			pageCount = (barY / pageHeight);
			if((pageCount * pageHeight) != barY) ++pageCount;
			showPageIndicator(0);
		}
		
		hideTargetAction();
		setSelectedIndex(selectedIndex);
		setContentSize(getScreenWidth(), getMplayerBarY());
	}
	
	private boolean hasActiveEditor() {
		if(activeField != null && activeField.isInlineEditable()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when there is no active editor, so callers treat that case as having text.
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
	private void hideTargetAction() {
		if(hasActiveEditor()) {
			ActionCommand editCmd = findCommandByPrefix("__edit", true);
			if(editCmd != null) {
				boolean hide = hasActiveText();
				super.setCommandVisible(editCmd, hide);
				
				// Also, toggle placeholder command
				if(hide) {
					placeholderCommand = null;
				} else {
					placeholderCommand = new ActionCommand(" ", editCmd.getCommandType(), editCmd.getPriority(), 
							editCmd.getId(), "__null");
				}
			}
		}
	}
	
	/**
	 * Decides whether item is drawn on the same row as prevItem. Bit 0x200 on prevItem stops
	 * grouping after it and bit 0x100 on item stops grouping before it. A label on either item
	 * also prevents it, as does size 2 on either ScoreboardItem or a clear bit 1 on an IconItem.
	 */
	private static boolean isGroupedWith(UiItem prevItem, UiItem item) {
		if(prevItem == null || item == null)
			return false;
		
		if((prevItem.descriptor.index & 0x200) != 0)
			return false;
		if((item.descriptor.index & 0x100) != 0)
			return false;
		if(prevItem.label != null || item.label != null)
			return false;
		
		if(!(prevItem instanceof ScoreboardItem) && !(prevItem instanceof IconItem))
			return false;
		if(!(item instanceof ScoreboardItem))
			return false;
		
		if(prevItem instanceof ScoreboardItem) {
			if(((ScoreboardItem) prevItem).descriptor.size == 2)
				return false;
		} else if(prevItem instanceof IconItem) {
			if((prevItem.descriptor.index & 1) == 0)
				return false;
		}
		
		if(((ScoreboardItem) item).descriptor.size == 2)
			return false;
		
		// Both items can be split
		return true;
	}
	
	public final void paintContent(Graphics g0)
	{
		int width = getScreenWidth() - BaseScreen.unitSize - BaseScreen.unitSize - BaseScreen.scrollBarWidth;
		int height = getContentHeight();
		
		g0.translate(BaseScreen.unitSize, 0);
		int translateX = g0.getTranslateX();
		int translateY = g0.getTranslateY();

		UiItem[] myItems = items;
		if(myItems == null)
			return;
		
		int currentVisY = 0;
		int scrollOffset = (scrollerY == null ? 0 : scrollerY.scrollState.getValue());
		UiItem prevItem = null;
		for(int iter0 = 0; iter0 < myItems.length; iter0++) {
			int itemHeight = myItems[iter0].getHeight();
			int yOfs = 0;

			// A grouped item overlaps the previous one
			boolean middle = isGroupedWith(prevItem, myItems[iter0]);
			if(middle) {
				yOfs = prevItem.getRightIndent() + prevItem.padding + myItems[iter0].padding;
				itemHeight = itemHeight - prevItem.getRightIndent();
				itemHeight = itemHeight - prevItem.padding - myItems[iter0].padding;
			}
			prevItem = myItems[iter0];
			
			// Clipping
			if((currentVisY + itemHeight) < scrollOffset) {
				// above view
				currentVisY += itemHeight;
			} else if(currentVisY > (scrollOffset + getContentHeight() + yOfs)) {
				// below view
				currentVisY += itemHeight;
			} else {
				// still on-screen
				
				// Translate & clip around the item
				g0.translate(0, currentVisY - yOfs);
				g0.setClip(0, (scrollOffset + yOfs) - currentVisY, width, height);

				// Draw background
				if(myItems[iter0].backgroundColor >= 0) {
					int marginTop = myItems[iter0].margin;
					int marginBottom = myItems[iter0].margin;
					BaseScreen.paintRoundRect(g0, myItems[iter0].backgroundColor, 
							0, 0 + marginTop, width, itemHeight - marginTop - marginBottom, 
							myItems[iter0].backgroundRound, myItems[iter0].backgroundRound);
				}
				if(myItems[iter0].borderColor >= 0) {
					g0.setColor(myItems[iter0].borderColor);
					g0.drawLine(0, 0, width, 0);
				}
				if(myItems[iter0].innerBorderColor >= 0) {
					g0.setColor(myItems[iter0].innerBorderColor);
					g0.drawLine(0, itemHeight - 1, width, itemHeight - 1);
				}
				
				// The full selected look is used only when the item has commands, the screen has
				// __select, or the item holds a SettingsRecord; otherwise only the label is drawn.
				if((!uiDisabled && iter0 == selectedIndex && (myItems[iter0].elements.length > 0
						|| findCommand("__select") != null || myItems[iter0].data instanceof SettingsRecord))) {
					// Paint the selected item, joined with grouped neighbours
					boolean middle2 = false; 
					if(iter0+1 < myItems.length) {
						middle2 = isGroupedWith(myItems[iter0], myItems[iter0+1]);
					}

					// A selected item that is grouped with either neighbour is painted joined with
					// it.
					myItems[iter0].paint(g0, middle || middle2);
				} else {
					myItems[iter0].paintLabel(g0);
				}
				
				// Reset and advance
				g0.translate(translateX - g0.getTranslateX(), translateY - g0.getTranslateY());
				g0.setClip(0, 0, width, height);
				currentVisY += itemHeight;
			}
		}
	}

	private int getItemOffset(UiItem findMe) {
		UiItem[] myItems = items;
		int foundIndex = -1;
		for(int i=0; i<myItems.length; i++) {
			if(myItems[i] == findMe) {
				foundIndex = i;
				break;
			}
		}
		
		return invokeCommand(foundIndex);
	}
	
	private int getSelectedOffset() {
		return invokeCommand(selectedIndex);
	}
	
	/**
	 * Returns the top y of item index in content coordinates, taking grouped overlap into account.
	 * Example: heights 40 and 30, with no grouping, give offsets 0, 40 and 70. An index outside
	 * the range gives the total height less the last overlap.
	 */
	private int invokeCommand(int index) {
		UiItem[] myItems = items;
		if(myItems == null) return 0;
		
		int offset = 0;
		int offsetAdj = 0;
		UiItem prevItem = null;
		for(int iter0 = 0; iter0 < myItems.length; iter0++) {
			int itemHeight = myItems[iter0].getHeight();

			// A grouped item overlaps the previous one
			offsetAdj = 0;
			if(isGroupedWith(prevItem, myItems[iter0])) {
				offsetAdj = prevItem.getRightIndent() + prevItem.padding + myItems[iter0].padding;
				itemHeight = itemHeight - prevItem.getRightIndent();
				itemHeight = itemHeight - prevItem.padding - myItems[iter0].padding;
			}
			
			if(iter0 == index) {
				break;
			}
			prevItem = myItems[iter0];

			offset += itemHeight;
		}

		return offset - offsetAdj;
	}
	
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
	 * Forwards x as the key and y as the action, with the scroll flag set.
	 */
	public final void onKeyPress(int x, int y)
	{
		handleKeyAction(x, y, true);
	}
	
	public final void onKeyRelease(int x, int y) {
		super.onKeyRelease(x, y);
		UiItem selItem = getSelectedItem();
		if(selItem != null && selItem.selected) {
			// A selected item that has captured input also receives the new y position.
			selItem.onScroll(y);
		}
	}
	
	public void handleKeyAction(int key, int action, boolean flag)
	{
		if(isUiDisabled())
			return;
		
		// First check for UI capturing actions (such as dropping down a menu)
		// If no capturing occurs, then process element traversals and commands
		UiItem selItem = getSelectedItem();
		// A captured item takes every direction key; actions 2 and 5 release it and then go on to
		// normal traversal.
		if(selItem != null && selItem.selected) {
			if(action == 2 || action == 5) {
				selItem.selected = false;
			} else {
				selItem.onDirectionKey(action);
				return;
			}
		}
		
		// Forward key to inline editable
		if(activeField != null && activeField.isInlineEditable()) {
			if(activeField.handleKeyInput(key, action)) {
				hideTargetAction();
				updatePlayerState();
				return;
			}
		}
		
		// Action 8 runs the item's bound action and ends here even when none is bound.
		if(action == 8) {
			String backAction = updateAudioState();
			if(backAction != null) {
				runActions(backAction);
				return;
			}
			if(activeField != null) {
				activeField.isInlineEditable();
			}
			return;
		} else if(activeField == null && key >= '0' && key <= '9' && 
				    !(getSelectedItem().data instanceof ChoiceElement)) {
			runAction("__edit");
			return;
		}
		
		int offset = getSelectedOffset();
		int itemHeight_ = getSelectedHeight();
		
		int scrollOffset = scrollerY == null ? 0 : scrollerY.scrollState.getValue();
		int visHeight = getContentHeight();
		UiItem[] myItems = items;
		
		// Actions 1 and 2 move back, 5 and 6 move forward
		boolean prevSelectable = action == 1 || action == 2;
		boolean nextSelectable = action == 6 || action == 5;
		
		// Page mode first moves the selection over items still in view, stopping at the first one
		// that has commands; the page scrolls only if no such item is found.
		if(pageScroll) {
			boolean pagePerform = true;
			if(myItems != null) {
				if(prevSelectable) {
					for(int i=selectedIndex-1; i>=0; --i) {
						if((invokeCommand(i) + myItems[i].getHeight()) >= scrollOffset) {
							if(myItems[i].elements.length > 0) {
								pagePerform = false;
								break;
							}
							
							setSelectedIndex(i);
						} else {
							break;
						}
					}
				}
				
				if(nextSelectable) {
					for(int i=selectedIndex+1; i<myItems.length; ++i) {
						if(invokeCommand(i) <= (scrollOffset+visHeight)) {
							if(myItems[i].elements.length > 0) {
								pagePerform = false;
								break;
							}
							
							setSelectedIndex(i);
						} else {
							break;
						}
					}
				}
			}
			
			if(pagePerform && scrollerY != null) {
				if(prevSelectable) {
					if(animateScroll) {
						// Animation target is clamped to 0 here and to the scroll limit for the
						// next page; the page indicator shows the target offset, not the current
						// one.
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
				
				if(nextSelectable) {
					if(animateScroll) {
						int topOfs = scrollerY.scrollState.getValue() + pageHeight;
						if(topOfs > scrollerY.getScrollLimit()) {
							topOfs = scrollerY.getScrollLimit();
						}
						scrollerY.scrollState.setRange(0, 400, scrollerY.scrollState.getValue(), topOfs);
						showPageIndicator(topOfs);
						// The animated next page returns at once, while every other path reaches
						// the return below.
						return;
					} else {
						scrollerY.scrollBy(pageHeight);
						showPageIndicator(scrollerY.scrollState.getValue());
						refreshScreen();
					}
				}
				
				return;
			}
		}
		
		if(myItems != null) {
			// Step mode skips items that have no commands and hold no SettingsRecord, but only
			// while the new selection stays inside the visible window.
			if(!nextSelectable || selectedIndex >= myItems.length - 1) {
				if(prevSelectable && selectedIndex > 0 && offset > scrollOffset) {
					setSelectedIndex(selectedIndex - 1);
					
					offset = getSelectedOffset();
					UiItem myItem = getSelectedItem();
					while(myItem.data instanceof SettingsRecord == false &&
										myItem.elements.length == 0 && 
										offset > scrollOffset && 
										selectedIndex > 0) {
						setSelectedIndex(selectedIndex-1);
						offset = getSelectedOffset();
						myItem = getSelectedItem();
					}

					refreshScreen();
					if(offset > scrollOffset && myItem.elements.length != 0) {
						// The drag direction is recorded so that tick can continue the selection
						// once the scroll animation ends.
						if(flag && scrollerY != null) {
							scrollerY.setDragDirection(-1);
						}
						return;
					}
				}
			} else if(offset + itemHeight_ < scrollOffset + visHeight) {
				setSelectedIndex(selectedIndex + 1);
				
				offset = getSelectedOffset();
				itemHeight_ = getSelectedHeight();
				UiItem myItem = getSelectedItem();
				while(myItem.data instanceof SettingsRecord == false &&
									myItem.elements.length == 0 &&
									offset + itemHeight_ < scrollOffset + visHeight && 
									selectedIndex < myItems.length - 1) {
					setSelectedIndex(selectedIndex + 1);
					offset = getSelectedOffset();
					itemHeight_ = getSelectedHeight();
					myItem = getSelectedItem();
				}

				refreshScreen();
				if(offset + itemHeight_ < scrollOffset + visHeight && myItem.elements.length != 0) {
					if(flag && scrollerY != null) {
						scrollerY.setDragDirection(1);
					}
					return;
				}
			}
		}
		
		// If we have only dragged the view without switching elements,
		// then check for a scroll action
		if(flag && scrollerY != null) {
			if(scrollerY.handleKeyPressed(action)) {
				refreshScreen();
			}
		}
	}

	/**
	 * Page number is the offset divided by pageHeight, plus one. Example: offset 250 and
	 * pageHeight 100 show "3/3". A single page clears the title.
	 */
	private void showPageIndicator(int p_) {
		if(!showPageCount) return;
		
		if(pageCount == 1) {
			setTitleText((String)null);
		} else {
			setTitleText(new StringBuffer().append((p_ / pageHeight)+1).append("/").append(pageCount).toString());
		}
	}
	
	// Returns the action bound to the selected item, or null
	private String updateAudioState() {
		String toRun = null;
		UiItem myItem = items[selectedIndex];
		TextEntry myData = myItem.descriptor;
		
		// Look up the form's own key
		if(form.tagName.length() > 0) {

			for(int itr = 0; itr < form.attributeNames.length; itr++)
			{
				if (form.attributeNames[itr].equals(form.tagName))
				{
					toRun = form.attributeValues[itr];
					break;
				}
			}
			
			for(int i=0; i<myData.options.length; i++) {
				if(myData.options[i].equals(form.tagName)) {
					toRun = myData.labels[i];
					break;
				}
			}
		}
		
		// The item's hint key overrides it
		if(myData.hint.length() > 0) {
			for(int itr = 0; itr < form.attributeNames.length; itr++) {
				if (form.attributeNames[itr].equals(myData.hint)) {
					toRun = form.attributeValues[itr];
					break;
				}
			}

			for(int i=0; i<myData.options.length; i++) {
				if(myData.options[i].equals(myData.hint)) {
					toRun = myData.labels[i];
					break;
				}
			}
		}
		
		// Inactive inline fields can't return edit actions
		if(toRun != null && toRun.startsWith("__edit")) {
			if(!hasActiveText())
				return null;
		}

		return toRun;
	}

	/**
	 * The old item is restored and deselected before the index changes. An out-of-range index is
	 * still stored, but the commands are then left as they were.
	 */
	private synchronized void setSelectedIndex(int newIndex) {
		// Unlight the selected item
		UiItem selItem = getSelectedItem();
		if(selItem != null) {
			selItem.onShow();
			selItem.selected = false;
		}
		
		selectedIndex = newIndex;

		if(selectedIndex < 0 || selectedIndex >= items.length)
			return;

		updatePlayerState();
	}

	/**
	 * Commands go in this order: screen commands, then the selected item's commands, then the
	 * placeholder last.
	 */
	private void updatePlayerState() {
		// Screen commands followed by the selected item's commands
		UiItem selItem = items[selectedIndex];
		ActionCommand[] screenCommands = getScreenCommands();
		ActionCommand[] allItems = new ActionCommand[screenCommands.length + selItem.elements.length];
		System.arraycopy(screenCommands, 0, allItems, 0, screenCommands.length);
		System.arraycopy(selItem.elements, 0, allItems, screenCommands.length, selItem.elements.length);
		if(placeholderCommand != null) {
			ActionCommand[] padItems = new ActionCommand[allItems.length + 1];
			System.arraycopy(allItems, 0, padItems, 0, allItems.length);
			padItems[allItems.length] = placeholderCommand;
			allItems = padItems;
		}
		
		super.setCommands(allItems);
	}
	
	public final void tick() {
		// Do animations
		boolean sState = scrollerY == null ? true : scrollerY.scrollState.isFinished();
		boolean redraw = super.updateAnimations();
		if(scrollerY != null && !sState && scrollerY.scrollState.isFinished()) {
			// Scroll animation finished: move the selection in the drag direction
			if(scrollerY.getDragDirection() < 0) {
				handleKeyAction(0, 1, false);
			} else if(scrollerY.getDragDirection() > 0) {
				handleKeyAction(0, 6, false);
			}
		}
		
		UiItem[] myItems = items;
		if(myItems != null) {
			int itemHeight_ = 0;
			int currentVisY = scrollerY == null ? 0 : scrollerY.scrollState.getValue();
			currentVisY = -currentVisY;
			
			UiItem prevItem = null;
			for(int iter2 = 0; iter2 < myItems.length; iter2++) {
				itemHeight_ = myItems[iter2].getHeight();
				int yOfs = 0;
				
				// A grouped item overlaps the previous one
				boolean middle = isGroupedWith(prevItem, myItems[iter2]);
				if(middle) {
					yOfs = prevItem.getRightIndent() + prevItem.padding + myItems[iter2].padding;
					itemHeight_ = itemHeight_ - prevItem.getRightIndent();
					itemHeight_ = itemHeight_ - prevItem.padding - myItems[iter2].padding;
				}
				prevItem = myItems[iter2];
				
				
				// A redraw is requested only when an item that reports itself highlighted is at
				// least partly on screen.
				if (myItems[iter2].isIndexHighlighted(frameDelta, iter2 == selectedIndex))
				{
					if(currentVisY + itemHeight_ >= 0 && currentVisY < getContentHeight() + yOfs)
						redraw = true;
				}
				
				currentVisY += itemHeight_;
			}
		}

		// Repaint after animations
		if(redraw) {
			refreshScreen();
		}
	}

	/**
	 * Total content height, less grouped overlaps; this sets the content size and the page count.
	 */
	private int getMplayerBarY() {
		int offset = 0;
		UiItem prevItem = null;
		for(int iter0 = 0; iter0 < items.length; iter0++) {
			offset += items[iter0].getHeight();
			
			// A grouped item overlaps the previous one
			if(isGroupedWith(prevItem, items[iter0])) {
				int itemHeight_ = offset - prevItem.getRightIndent();
				itemHeight_ = itemHeight_ - prevItem.padding - items[iter0].padding;
				offset = itemHeight_;
			}
			prevItem = items[iter0];
		}
		
		return offset;
	}

	/**
	 * Collects the non-null values of the InputFields in item order and wraps them with the
	 * session id and the form name.
	 */
	public final TypedDataPacket getOverlay0() {
		Vector valuesCopy = new Vector();
		
		for(int i=0; i<items.length; i++) {
			if(!(items[i] instanceof InputField))
				continue;
			
			TypedDataPacket value = ((InputField) items[i]).getSelectedValue();
			if(value != null) {
				valuesCopy.addElement(value);
			}
		}
		
		Packet[] valuesArray = new Packet[valuesCopy.size()];
		for(int i=0; i<valuesArray.length; i++) {
			valuesArray[i] = (Packet) valuesCopy.elementAt(i);
		}
		
		return new TypedDataPacket(getStyles().getId(), form.name, valuesArray);
	}

	public final void runAction(String action) {
		if(action.startsWith("__save")) {
			TypedDataPacket overlay = getOverlay0();
			getStyles().sendPacket(overlay);
		} else if(action.startsWith("__encryptsave")) {
			Log.print("ENCRYPTION NOT ENABLED - NOT SAVING FORM");
		} else if(action.startsWith("__edit")) {
			if(hasActiveEditor()) {
				// Run the field's default command once its input is valid
				StyledElement activeStruct = (StyledElement) activeField.data;
				styles.suppressBack = true;
				String defCommand = activeStruct.getAttribute(activeStruct.tagName);
				boolean invoke = true;
				
				if(defCommand != null) {
					String charCount = activeField.textBuffer.text;
					int minLen;
					// min_len is enforced only when it is present and greater than zero.
					if(activeField.data.getProperty("min_len") != null
							&& (minLen = Integer.parseInt(activeField.data.getProperty("min_len"))) > 0
							&& charCount.length() < minLen) {
						// Check for enough text in input before submitting
						invoke = false;
						String infoMsg = SessionController.replaceAll(
								activeField.owner.getStyles().getStringProp("textinput-writemore-txt", activeField.getDisplayName(), "You need to enter more text"),
								"$min_len", Integer.toString(minLen));
						Alert infoAlert = new Alert(null, infoMsg, null, AlertType.INFO);
						Display display = activeField.owner.getStyles().getDisplay();
						if(display != null) {
							display.setCurrent(infoAlert, display.getCurrent());
						}
					} else if(activeField.data.getType() == 7) {
						// Check to see if number is in proper range
						int minInt = ((FieldElement) activeField.data).minValue;
						int maxInt = ((FieldElement) activeField.data).maxValue;
						int valInt = Integer.parseInt(charCount);
						
						if(valInt > maxInt || valInt < minInt) {
							invoke = false;
							String valMsg = SessionController.replaceAll(
									activeField.owner.getStyles().getStringProp("numinput-invalidnum-txt", activeField.getDisplayName(), "You need to enter another value"),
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
						// The default command may hold several actions separated by spaces; they
						// run in order on the editor screen.
						Screen2 screen = activeField.createEditor();
						
						// Run default command on editor screen
						String[] runCommands = SessionController.splitString(defCommand, " ");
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
			UiItem editUi = null;
			// With an argument, the named item is edited; a name that is not found edits nothing.
			String subAction = ContentLoader.firstArg(action);
			if(subAction != null) {
				int targetIndex = indexOfName(subAction);
				if(targetIndex != -1)
					editUi = items[targetIndex];
			} else {
				editUi = getSelectedItem();
			}
			
			if(editUi != null) {
				if(editUi.selected) {
					editUi.selected = false;
				}
				
				editUi.onPointerPressed(0, 0, 0);
			}
		} else if(action.startsWith("__anchor")) {
			String anchor = ContentLoader.firstArg(action);
			
			if(anchor != null) {
				int index = -1;
				try {
					// The argument is read first as a list index and, if it is not a number, as an
					// item name.
					index = Integer.parseInt(anchor);
				} catch(Exception noInt) {
					// not formatted as list index
					index = indexOfName(anchor);
				}
				
				if(index >= 0) {
					// The position is saved so that a later __backhistory can return to it.
					historyIndex = selectedIndex;
					historyScroll = scrollerY == null ? 0 : scrollerY.scrollState.getValue();
					scrollToItem(index, invokeCommand(index));
					return;
				}
			}
		} else if(action.startsWith("__backhistory")) {
			// Scroll to last position if set, else invoke super
			if(historyIndex >= 0 && historyScroll >= 0) {
				scrollToItem(historyIndex, historyScroll);
				historyIndex = -1;
				historyScroll = -1;
				return;
			}

			super.runAction("__back");
		} else if(action.startsWith("__itemtarget")) {
			// Forward action to the named or the selected item
			String text = ContentLoader.firstArg(action);
			String targetName = ContentLoader.secondArg(action);
			UiItem targetItem = null;
			
			// With two arguments the first names the item and the second is passed to it; with
			// one, the selected item receives that argument.
			if(targetName != null) {
				targetItem = getItemByName(text);
			} else {
				targetItem = getSelectedItem();
				targetName = text;
			}
			if(targetItem != null) {
				targetItem.matchesName(targetName);
			}
			
			return;
		} else if(action.startsWith("__setinitial")) {
			// Set any values within this form as the initial values
			
			for(int i=0; i<items.length; i++) {
				if(!(items[i] instanceof InputField))
					continue;
				
				PropertyObject target = ((InputField) items[i]).data;
				if(target instanceof FieldElement) {
					((FieldElement) target).value = ((InputField) items[i]).textBuffer.text;
				}
			}
			
			return;
		} else {
			// Relay to current target
			if(action.equals("__select")) {
				// The selected item gets __select first; it is relayed only if the item does not
				// handle it.
				UiItem selItem = getSelectedItem();
				if(selItem != null && selItem.matchesName(action)) {
					return;
				}
			}
			
			super.runAction(action);
		}
	}

	private void scrollToItem(int index, int prospectStart) {
		if(scrollerY != null) {
			// An index out of range is treated as a tall item, so the scroll goes to its top.
			int itemHeight_ = 1000;
			if(index >= 0 && index < items.length) {
				itemHeight_ = items[index].getHeight();
			}
			
			// Scroll to element if it is not fully visible
			int prospectStart2 = prospectStart;
			int prospectEnd = prospectStart+itemHeight_;
			int prospectStart3 = prospectEnd - scrollerY.getViewHeight(); 
			
			int currentScroll = scrollerY.scrollState.getValue();
			if(prospectStart2 < currentScroll || prospectEnd > currentScroll + scrollerY.getViewHeight()) {
				// An item that fits and lies below the view is aligned to the bottom edge;
				// otherwise its top edge is aligned. Example: view 300, scroll 0, item at 400 with
				// height 50 gives a target of 150.
				int scrollTarget = itemHeight_ < scrollerY.getViewHeight() 
						&& currentScroll < prospectStart2 ? prospectStart3 : prospectStart2;
				if(scrollTarget < 0) 
					scrollTarget = 0;
				if(scrollTarget > scrollerY.getScrollLimit())
					scrollTarget = scrollerY.getScrollLimit();
				
				scrollerY.scrollTo(scrollTarget);
			}
		}
		
		setSelectedIndex(index);
		refreshScreen();
	}

	public final void handlePointer(int eventType, int x, int y)
	{
		if(eventType == 1) {
			// Check to see if item has been pressed
			// if the item has already been pressed
			// then dispatch a fire event
			int xOfs = x;
			// The y coordinate is converted from screen space to content space: the title is
			// removed and the scroll offset is added.
			int yOfs = y - getTitleBottom();
			
			// Adjust to scroll position
			if(scrollerY != null) {
				yOfs += scrollerY.scrollState.getValue();
			}
			
			int selectIndex = -1;
			UiItem[] myItems = items;
			if(myItems != null) {
				for(int i=0; i<myItems.length; i++) {
					// Only items that have commands can be hit.
					if(myItems[i].elements.length == 0) 
						continue;
					int itemOfs = invokeCommand(i);
					if(myItems[i].containsPoint(xOfs - unitSize, yOfs - itemOfs)) {
						selectIndex = i;
						break;
					}
				}
			}
			
			pressedIndex = selectIndex;
			
			// Update selected index
			if(pressedIndex != -1) {
				setSelectedIndex(pressedIndex);
				refreshScreen();
			}
		}
		
		if(eventType == 4) {
			// Now provide access to editing inline field text
			if(activeField != null && activeField.isInlineEditable()) {
				int xOfs = x;
				int yOfs = y;
				
				// Adjust to scroll position
				if(scrollerY != null) {
					yOfs += scrollerY.scrollState.getValue();
				}
				
				int fieldOfs = getItemOffset(activeField);
				if(activeField.containsPoint(xOfs - unitSize, yOfs - fieldOfs - getTitleBottom())) {
					activeField.onPointerPressed(eventType, 
							xOfs - unitSize, yOfs - fieldOfs - getTitleBottom());
					return;
				}
			}

			// Execute button events if button 
			// is already selected
			if(selectedIndex == pressedIndex && pressedIndex != -1) {
				if(isUiDisabled())
					return;
				
				String toRunAny = updateAudioState(); 
				if(toRunAny != null) {
					runActions(toRunAny);
				}
				
				refreshScreen();
			}
		}
		
		if(eventType == 3) {
			// First, check to see if input field has captured event
			if(activeField != null && activeField.isInlineEditable()) {
				// The pressed flag is set before the hit test, so it is set even when the drag
				// misses the field.
				pressed = true;
				int xOfs = x;
				int yOfs = y;
				
				// Adjust to scroll position
				if(scrollerY != null) {
					yOfs += scrollerY.scrollState.getValue();
				}
				
				int fieldOfs = getItemOffset(activeField);
				if(activeField.containsPoint(xOfs - unitSize, yOfs - fieldOfs - getTitleBottom())) {
					activeField.onPointerPressed(eventType, 
							xOfs - unitSize, yOfs - fieldOfs - getTitleBottom());
					return;
				}				
			}
		}
	}

	public final boolean hasGroupNeighbor(UiItem myItem) {
		boolean hasLeft = false;
		boolean hasRight = false;
		
		if(myItem.data != null) {
			int itemIndex = indexOfName(myItem.data.name);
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
	 * Returns the validate_failed message of the first field that fails its rule, or null. The
	 * email rule only checks that the text contains "." and "@".
	 */
	public final String isFullscreen() {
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

	public final void applyPickedValue(TypedDataPacket el, PropertyObject data_) {
		if(el == null) {
			return;
		}
		
		if(data_ instanceof SectionData) {
			if(activeField != null) {
				// Type 5 fields take the picked string; numeric fields take the picked int, and
				// the caret moves to the end of the text.
				if(activeField.data.getType() == 5) {
					activeField.textBuffer.setText(el.stringValue);
				} else if(InputField.isNumericField((FieldElement) activeField.data)) {
					activeField.textBuffer.setText(Integer.toString(el.intValue));
					if(activeField.isInlineEditable()) {
						activeField.moveCaret(Integer.toString(el.intValue).length());
					}
				}
				
				hideTargetAction();
				updatePlayerState();
			}
		}
	}
}
