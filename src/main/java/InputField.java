import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputField extends UiItem {
	public ScrollingLabel textBuffer;

	/**
	 * -1 means no choice. For choices it holds the item id, while slider, rating and button modes
	 * treat it as a position.
	 */
	private int selectedIndex = -1;
	/** Current slider value */
	private int sliderValue = -1;
	private Date selectedDate;
	private boolean[] checkedStates;

	/**
	 * Editor screen for an open text or choice element.
	 */
	private ContentScreen activeEditor;
	/**
	 * Border color for inputs.
	 */
	private int inputBorderColor;
	/**
	 * Background fill color for input.
	 */
	private int fillColor;
	/**
	 * Size of arc around edges of input box, in pixels.
	 */
	private int borderRound = 8;
	/**
	 * Thickness of stroke around input box, in pixels.
	 */
	private int borderSize = 2;
	/**
	 * Style for form fields
	 */
	private String formInputStyle;
	private String choiceType;
	private String inputType;
	/**
	 * These hold the item ids for the checked and unchecked states of the two-choice checkbox
	 * style.
	 */
	private int checkedId = -1;
	private int uncheckedId = -1;
	private SpriteWidget checkedImage;
	private SpriteWidget uncheckedImage;
	/**
	 * Flag to use with styles to control whether labels should be drawn inline of edit fields.
	 */
	private boolean labelInline = false;
	private boolean spinningDown = false;
	private boolean spinningUp = false;
	/** Time in milliseconds until next keypress refresh cycle when spinning. */
	private int spinDelay = -1;
	public boolean caretVisible = false;
	public boolean caretBlinking = false;
	private int blinkPeriod = 750;
	private int blinkElapsed = 0;
	private int caretPos = 0;
	
	private int minValue;
	private int maxValue;
	private Image barFill = null;
	private Image barFillAlt = null;
	private Image barLeft = null;
	private Image barRight = null;
	private Image sliderLeft = null;
	private Image sliderMid = null;
	private Image sliderRight = null;
	private Image ratingFull = null;
	private Image ratingEmpty = null;
	private int choiceCount = -1;
	/**
	 * Set while painting and read by pointer handling, so hit tests use the last painted track.
	 */
	private int sliderStartX = 0;
	private int sliderTrackWidth = 0;
	private int sliderHeight = 0;
	private int fontHeight = 0;
	
	private int btnColor;
	private int btnTopLeftColor;
	private int btnBottomRightColor;
	private int btnSelColor;
	
	private int buttonRows;
	private int buttonRowHeight;
	private int buttonHeight;
	private int longestLabelWidth;
	private int buttonsPerRow;

	/**
	 * Falls back to the hint when the title is empty; the title must not be null.
	 */
	private static String choiceText(MenuEntry item) {
		String title = item.title;
		return title.length() == 0 ? item.hint : title;
	}
	
	/**
	 * Copies the value of a finished editor into this field. Choice and date results return early
	 * when applied; all other paths end with the caret after the last character.
	 */
	private void applyResult(ContentScreen editor) {
		if (editor == null) {
			return;
		}
		if (editor instanceof InputScreen) {
			TextBox textBox = (InputScreen)editor;
			textBuffer.setText(textBox.getString());
		} else if (editor instanceof ChoiceEditor && data instanceof ChoiceElement) {
			ChoiceEditor choice = (ChoiceEditor)editor;
			ChoiceElement element = (ChoiceElement)data;
			// Find the selected item and copy its title to the input text box.
			for (int i = 0; i < element.items.length; i++) {
				// Items are matched by id, and selectedIndex keeps that id rather than the array
				// position. If no id matches, the text stays as it was.
				if (element.items[i].getId() == choice.getSelectedValue()) {
					selectedIndex = choice.getSelectedValue();
					textBuffer.setText(choiceText(element.items[i]));
					caretPos = textBuffer.text.length();
					return;
				}
			}
		} else if (editor instanceof DateQuestionForm && data instanceof DatePattern) {
			// Update date value and format to match data type.
			selectedDate = ((DateQuestionForm)editor).getDate();
			DatePattern d = ((DatePattern)data);
			int formatType = d.getFormatType();
			Date chosen = selectedDate;
			
			Calendar cal = Calendar.getInstance();
			// Without a chosen date, the current time is used and stored as the selection.
			if (chosen != null) {
				cal.setTime(chosen);
			}
			selectedDate = cal.getTime();
			
			// Calendar months start at 0, hence the + 1. Day and month are not zero padded, while
			// hours and minutes below are, giving for example 07:05.
			String dateString = cal.get(Calendar.DAY_OF_MONTH) + "."
					+ (cal.get(Calendar.MONTH) + 1) + "."
					+ cal.get(Calendar.YEAR);
			String timeString;
			{
				int hours = cal.get(Calendar.HOUR_OF_DAY);
				String hoursStr = String.valueOf(hours);
				if (hoursStr.length() == 1) {
					hoursStr = '0' + hoursStr;
				}
				String hoursAndMinutes;
				int minutes = cal.get(Calendar.MINUTE);
				if (minutes < 10) {
					hoursAndMinutes = hoursStr + ':' + '0' + minutes;
				} else {
					hoursAndMinutes = hoursStr + ':' + minutes;
				}
				timeString = hoursAndMinutes;
			}
			String resultStr = timeString;
			// Format type 1 shows the date only and 3 shows date and time; any other value shows
			// the time only.
			switch (formatType) {
			// Date only
			case 1:
				resultStr = dateString;
				break;
			// Date and time
			case 3:
				resultStr = dateString + ' ' + timeString;
				break;
			// Time only
			default:
				resultStr = timeString;
				break;
			}
			textBuffer.setText(resultStr);
			caretPos = 0;
			return;
		} else if (editor instanceof MultiChoiceList && data instanceof FormInfo) {
			FormInfo info = (FormInfo)data;
			String labelStr = "";
			checkedStates = ((MultiChoiceList)editor).getSelectedFlags();
			// Flags beyond the item list are ignored, and titles are joined with commas and no
			// spaces.
			for (int i = 0; i < checkedStates.length; i++) {
				if (checkedStates[i] && i < info.items.length) {
					if (labelStr.length() != 0) {
						labelStr += ',';
					}
					labelStr += info.items[i].title;
				}
			}
			textBuffer.setText(labelStr);
		}
		caretPos = textBuffer.text.length();
	}
	
	public final void applyStyle() {
		ContentLoader styles = owner.getStyles();
		String name = getStyleName();
		// Read base element properties.
		super.applyStyle();
		if (data instanceof DatePattern) {
			DatePattern d = (DatePattern)data;
			d.setPattern(styles.getStringProp("date-format", name, d.pattern));
		}
		// Apply the result of an open editor.
		applyResult(activeEditor);
		// An editor that is still active is dropped here, after its result has been copied.
		if (activeEditor != null && activeEditor.isClosed()) {
			activeEditor = null;
		}
		
		textBuffer.color = styles.getColorProp("txt-clr", name, 0);
		textBuffer.setFont(styles.getFontProp("txt-font", name));
		// Caret color, defaulting to the text color.
		textBuffer.caretColor = styles.getColorProp("input-indicator-clr", getStyleName(), textBuffer.color);
		
		inputBorderColor = styles.getColorProp("border-clr", name, inputBorderColor);
		fillColor = styles.getColorProp("fill-clr", name, fillColor);
		// Roundness and border size fall back to the fixed defaults 8 and 2, unlike the colors
		// above, which keep their previous values.
		borderRound = styles.getIntProp("border-round", name, 8);
		borderSize = styles.getIntProp("border-size", name, 2);
		
		if (data instanceof FieldElement && inputType != null && inputType.equals("slider")) {
			barFill = styles.getImageProp("num-bar-elem-1", name);
			barFillAlt = styles.getImageProp("num-bar-elem-2", name);
			barLeft = styles.getImageProp("num-bar-left", name);
			barRight = styles.getImageProp("num-bar-right", name);
			sliderLeft = styles.getImageProp("num-slider-left", name);
			sliderMid = styles.getImageProp("num-slider-mid", name);
			sliderRight = styles.getImageProp("num-slider-right", name);
		}
		
		if (data instanceof ChoiceElement) {
			ChoiceElement element = ((ChoiceElement)data);
			if (choiceType != null) {
				if (choiceType.equals("slider")) {
					barFill = styles.getImageProp("bar-elem-1", name);
					barFillAlt = styles.getImageProp("bar-elem-2", name);
					barLeft = styles.getImageProp("bar-left", name);
					barRight = styles.getImageProp("bar-right", name);
					sliderLeft = styles.getImageProp("slider-left", name);
					sliderMid = styles.getImageProp("slider-mid", name);
					sliderRight = styles.getImageProp("slider-right", name);
					// Uses the text width from the previous layout, because textBuffer.width is
					// recalculated only near the end of this method.
					int inputWidth = textBuffer.width + borderSize + borderSize;
					int midWidth = sliderMid.getWidth();
					// Scale images to fit form width
					if (midWidth * choiceCount > inputWidth) {
						int barWidth = inputWidth / choiceCount;
						barFill = scaleImage(barFill, -1, barWidth);
						barFillAlt = scaleImage(barFillAlt, -1, barWidth);
						barLeft = scaleImage(barLeft, -1, barWidth);
						barRight = scaleImage(barRight, -1, barWidth);
						sliderLeft = scaleImage(sliderLeft, -1, barWidth);
						sliderMid = scaleImage(sliderMid, -1, barWidth);
						sliderRight = scaleImage(sliderRight, -1, barWidth);
					}
				} else if (choiceType.equals("rating")) {
					ratingFull = styles.getImageProp("rating_star_full", name);
					ratingEmpty = styles.getImageProp("rating_star_empty", name);
					int inputWidth = textBuffer.width + borderSize + borderSize;
					int starWidth = ratingFull.getWidth();
					// Scale images to fit form width
					if (starWidth * (choiceCount - 1) > inputWidth && choiceCount > 1) {
						int imgWidth = inputWidth / (choiceCount - 1);
						ratingFull = scaleImage(ratingFull, -1, imgWidth);
						ratingEmpty = scaleImage(ratingEmpty, -1, imgWidth);
					}
				} else if (choiceType.equals("buttons")) {
					btnColor = styles.getColorProp("btn-clr", name, 0xCCCCCC);
					btnTopLeftColor = styles.getColorProp("btn-clr2", name, 0xeeeeee);
					btnBottomRightColor = styles.getColorProp("btn-clr3", name, 0x555555);
					btnSelColor = styles.getColorProp("btn-sel-clr", name, 0x777777);
					
					int inputHeight = textBuffer.getHeight() + borderSize + borderSize;
					int inputWidth = textBuffer.width + borderSize + borderSize;
					
					// Find the longest label
					int longestLabelIndex = 0;
					int longestLabelLength = 0;
					for (int i = 0; i < choiceCount; i++) {
						if (element.items[i].title.length() > longestLabelLength) {
							longestLabelLength = element.items[i].title.length();
							longestLabelIndex = i;
						}
					}
					String longestLabel = element.items[longestLabelIndex].title;
					longestLabelWidth = textBuffer.font.measure(longestLabel);
					// Calculate number of buttons per row
					buttonsPerRow = inputWidth / longestLabelWidth;
					// Use single buton per row if longest label won't fit
					if (longestLabelWidth > inputWidth) {
						buttonsPerRow = 1;
					}
					// Calculate number of button rows
					buttonRows = choiceCount / buttonsPerRow;
					if (buttonRows * buttonsPerRow < choiceCount) {
						buttonRows++;
					}
					
					// The row height holds the row pitch and equals the input height. getHeight
					// and the pointer hit test read it that way.
					buttonRowHeight = inputHeight;
					buttonHeight = inputHeight;
					// Taller rows leave a gap of one ninth, so a 27 px input gives 24 px buttons.
					if (inputHeight > 20) {
						buttonHeight = inputHeight - inputHeight / 9;
					}
				}
			}
			
			// Check whether this form item should be rendered like radio buttons or checkbox.
			// Choice is checkbox if it has two values only.
			formInputStyle = styles.getStringProp("form-input-style", name, null);
			if (formInputStyle != null) {
				checkedImage = styles.getSpriteProp("checked-img", name);
				uncheckedImage = styles.getSpriteProp("unchecked-img", name);
				if (formInputStyle.equals("check")) {
					// The first item's id counts as checked and the second as unchecked.
					// invokeTarget toggles selectedIndex between these two ids.
					if (((ChoiceElement)data).items.length == 2) {
						checkedId = ((ChoiceElement)data).items[0].getId();
						uncheckedId = ((ChoiceElement)data).items[1].getId();
					} else {
						Log.print("WARNING! Not exactly two choices in checkbox form input: "
								+ descriptor.name);
					}
				} else if (formInputStyle.equals("radio")) {
					// The radio editor is kept for in-place painting. Its choice is cleared so
					// that paint picks a default on the first draw.
					activeEditor = createEditor();
					if (activeEditor instanceof ChoiceEditor) {
						((ChoiceEditor)activeEditor).selectedIndex = -1;
						((ChoiceEditor)activeEditor).selectItem(((ChoiceEditor)activeEditor).selectedIndex);
					}
				} else {
					checkedImage = null;
				}
				
				// Shifts the label right by the width of the check image so both fit on one line.
				if (checkedImage != null) {
					label.x += checkedImage.width;
					label.width -= checkedImage.width;
				}
			}
		}
		
		textBuffer.width = width - borderSize - borderSize - padding - padding;
		textBuffer.x = 0;
		labelInline = styles.getBoolProp("lab-inline-flag", name, false);
		if (labelInline && label != null) {
			// Use label inline only if the label is short enough (relative to input width)
			if (label.getWidth() < width * 3 / 4) {
				label.width = label.getWidth();
				String LAB_MIN_WIDTH_KEY = "lab-min-width";
				String minLabelWidth = styles.getProp(LAB_MIN_WIDTH_KEY, name);
				if (minLabelWidth != null) {
					int minWidth = StyledValue.parsePercent(minLabelWidth, width);
					if (label.width < minWidth) {
						label.width = minWidth;
					}
				}
				
				textBuffer.width = width - borderSize - borderSize - padding - padding - label.width;
				textBuffer.x = label.width;
				
				// Vertical centering for label on inline fields.
				int inputHeight = textBuffer.getHeight() + borderSize + borderSize;
				int labelHeight = label.getHeight();
				if (inputHeight > labelHeight) {
					// A 30 px input and a 20 px label move the label down 5 px beyond the padding.
					int newOffset = (inputHeight - labelHeight) / 2;
					label.y = padding + newOffset;
				}
			} else {
				labelInline = false;
			}
		}
	}
	
	public final void setWidth(int value) {
		super.setWidth(value);
		textBuffer.width = value - borderSize - borderSize - padding - padding;
	}

	public final int getHeight() {
		// Buttons use their own row layout
		if (data instanceof ChoiceElement && choiceType != null && choiceType.equals("buttons")) {
			// In button mode the height is the row count times the row pitch.
			return buttonRows * buttonRowHeight;
		}
		if (labelInline && label != null) {
			int desiredHeight = label.getHeight();
			if (desiredHeight < textBuffer.getHeight()) {
				desiredHeight = textBuffer.getHeight();
			}
			// In the inline layout the height is the taller of label and text, plus padding and
			// border on both sides.
			return desiredHeight + padding + padding + borderSize + borderSize;
		} else {
			int baseHeight = super.getHeight();
			// Sliders and ratings use the image height plus the text height
			if (data instanceof ChoiceElement && choiceType != null) {
				if (choiceType.equals("slider")) {
					// Slider and rating heights are the image row plus one line for the value text
					// drawn under it.
					return sliderHeight + fontHeight;
				} else if (choiceType.equals("rating")) {
					return sliderHeight + fontHeight;
				} else if (choiceType.equals("buttons")) {
					int buttonRows = choiceCount / buttonsPerRow;
					if (choiceCount % buttonsPerRow != 0) {
						buttonRows++;
					}
					return buttonRows * buttonHeight;
				}
			}
			if (data instanceof FieldElement && inputType != null) {
				if (inputType.equals("slider")) {
					return sliderHeight + fontHeight;
				}
			}
			if (data instanceof ChoiceElement && formInputStyle != null ) {
				if (checkedImage != null && checkedImage.height > baseHeight) {
					baseHeight = checkedImage.height;
				}
				if (formInputStyle.equals("check")) {
					return baseHeight;
				} else if (formInputStyle.equals("radio") && activeEditor instanceof ChoiceEditor) {
					// Calculate the label and item list height combined.
					return ((ChoiceEditor)activeEditor).itemsHeight
							+ borderSize + borderSize
							+ label.getHeight();
				}
			}
			// Base height plus the input box.
			return baseHeight + (textBuffer.getHeight() + borderSize + borderSize);
		}
	}

	public final void paint(Graphics g, boolean skipSelector) {
		// Paint the editor for radiobuttons only, while preserving overall formatting.
		if (formInputStyle != null && formInputStyle.equals("radio") && activeEditor instanceof ChoiceEditor) {
			// onDeselect and applyStyle reset the radio choice to -1, so the first paint after either
			// of them selects a default.
			if (((ChoiceEditor)activeEditor).selectedIndex == -1) {
				// Select first item in radio button list.
				((ChoiceEditor)activeEditor).selectItem(1);
			}
			paintContent(g);
		} else {
			super.paint(g, skipSelector);
		}
	}

	/**
	 * Clears the selection of the radio button editor.
	 */
	public final void onDeselect() {
		if (activeEditor instanceof ChoiceEditor) {
			((ChoiceEditor)activeEditor).selectedIndex = -1;
		}
	}

	public final void paintContent(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		int inputHeight = textBuffer.getHeight() + borderSize + borderSize;
		int inputWidth = textBuffer.width + borderSize + borderSize;
		// Inputs are drawn below the label area, without its bottom padding.
		int y = super.getHeight() - padding;
		int x = padding;
		// Use custom graphic for choices with sliders
		if (data instanceof ChoiceElement && choiceType != null) {
			ChoiceElement element = ((ChoiceElement)data);
			if (choiceType.equals("slider")) {
				// Here selectedIndex is used as a position in items and must lie between 0 and
				// choiceCount - 1.
				String caption = element.items[selectedIndex].title;
				if (caption == null) {
					caption = "";
				}
				// The track is centered: 5 choices of 30 px in a 200 px input start at 25.
				int innerX = (inputWidth - choiceCount * sliderMid.getWidth()) / 2;
				sliderStartX = innerX;
				sliderTrackWidth = choiceCount * sliderMid.getWidth();
				sliderHeight = barLeft.getHeight();
				for (int i = 0; i < choiceCount; i++) {
					// Positions before the selection draw the filled bar, with barLeft at the
					// first one. The selection draws a knob for first, last or middle. Later
					// positions draw the alternate bar, with barRight at the end.
					if (selectedIndex > i) {
						if (i == 0) {
							if (barLeft != null) {
								g.drawImage(barLeft, innerX, y, Graphics.TOP | Graphics.LEFT);
							}
						} else if (barFill != null) {
							g.drawImage(barFill, innerX, y, Graphics.TOP | Graphics.LEFT);
						}
					} else if (selectedIndex == i) {
						if (i == 0) {
							if (sliderLeft != null) {
								g.drawImage(sliderLeft, innerX, y, Graphics.TOP | Graphics.LEFT);
							}
						} else if (i == choiceCount - 1) {
							if (sliderRight != null) {
								g.drawImage(sliderRight, innerX, y, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							if (sliderMid != null) {
								g.drawImage(sliderMid, innerX, y, Graphics.TOP | Graphics.LEFT);
							}
						}
					} else {
						if (i == choiceCount - 1) {
							if (barRight != null) {
								g.drawImage(barRight, innerX, y, Graphics.TOP | Graphics.LEFT);
							}
						} else if (barFillAlt != null) {
							g.drawImage(barFillAlt, innerX, y, Graphics.TOP | Graphics.LEFT);
						}
					}
					innerX += sliderMid.getWidth();
					g.drawString(caption, sliderStartX + sliderTrackWidth / 2, y + sliderHeight, Graphics.TOP | Graphics.HCENTER);
				}
				return;
			} else if (choiceType.equals("rating")) {
				String caption = element.items[selectedIndex].title;
				if (caption == null) {
					caption = "";
				}
				float starFraction;
				try {
					// The property is scaled by 5 and only the fraction is kept: "0.74" gives 3.7
					// and then 0.7, which later clips a full star to 70% of its width. A missing
					// or unparsable value gives -1, which skips both the partial star and the
					// decimal suffix.
					starFraction = Float.parseFloat(data.getProperty("rating-value"));
					// Scale float value to rating image count (0 to 5)
					starFraction *= 5.0f;
					starFraction -= (int)starFraction;
				} catch (Exception ex) {
					starFraction = -1;
				}
				// Stars are drawn for indices 1 to choiceCount - 1 only, so the track holds
				// choiceCount - 1 stars. setChoiceIndex keeps rating selections in that range.
				sliderTrackWidth = (choiceCount - 1) * ratingFull.getWidth();
				int innerX = (inputWidth - sliderTrackWidth) / 2;
				sliderStartX = innerX;
				sliderHeight = ratingFull.getHeight();
				// Draws selectedIndex full stars first, then one empty star with the partial fill
				// on top, then empty stars.
				int fullStarsLeft = selectedIndex;
				boolean partialIsDrawn = false;
				for (int i = 1; i < choiceCount; i++) {
					if (fullStarsLeft > 0) {
						if (ratingFull != null) {
							g.drawImage(ratingFull, innerX, y, Graphics.TOP | Graphics.LEFT);
						}
						innerX += ratingFull.getWidth();
						fullStarsLeft--;
					} else if (fullStarsLeft == 0 && !partialIsDrawn) {
						if (ratingEmpty != null) {
							g.drawImage(ratingEmpty, innerX, y, Graphics.TOP | Graphics.LEFT);
						}
						if (starFraction > -1) {
							if (ratingFull != null) {
								// Partially draw full rating image
								g.clipRect(innerX, y, (int)(ratingFull.getWidth() * starFraction), ratingFull.getHeight());
								g.drawImage(ratingFull, innerX, y, Graphics.TOP | Graphics.LEFT);
								// Restore original clip rect
								g.setClip(0, 0, textBuffer.width + borderSize + borderSize, getHeight());
							}
						}
						innerX += ratingFull.getWidth();
						partialIsDrawn = true;
					} else {
						if (ratingEmpty != null) {
							g.drawImage(ratingEmpty, innerX, y, Graphics.TOP | Graphics.LEFT);
						}
						innerX += ratingFull.getWidth();
						partialIsDrawn = true;
					}
				}
				if (starFraction > -1) {
					// Draw single decimal place
					float tenths = starFraction * 10;
					int tenthsDigit = (int)tenths;
					if (tenths - tenthsDigit > 0.5) {
						// Round up to nearest integer
						tenthsDigit++;
					}
					caption += "."+tenthsDigit;
				}
				g.drawString(caption, sliderStartX + sliderTrackWidth / 2, y + sliderHeight, Graphics.TOP | Graphics.HCENTER);
				return;
			} else if (choiceType.equals("buttons")) {
				// This is the column pitch of the button grid. With a 200 px input and 3 buttons
				// per row the pitch is 66, so the second button is centered at 99 and, with 60 px
				// labels, starts at 69.
				int columnWidth = (inputWidth) / buttonsPerRow;
				// buttonRowHeight is the row pitch and buttonHeight the drawn button height.
				// Half of the difference pads each button from the top of its row.
				int buttonTopPadding = buttonRowHeight - buttonHeight;
				int choiceIndex = 0;
				// Row count
				for (int i = 1; i <= buttonRows; i++) {
					int top = y + (i - 1) * buttonRowHeight + buttonTopPadding / 2;
					// Column count
					for (int j = 1; j <= buttonsPerRow; j++) {
						// Every button is as wide as the longest label and is centered within its
						// column.
						int left = j * columnWidth - columnWidth / 2 - longestLabelWidth / 2;
						if (choiceIndex >= choiceCount) {
							break;
						}
						g.setColor(btnColor);
						if (choiceIndex == selectedIndex) {
							g.setColor(btnSelColor);
						}
						g.fillRect(left, top, longestLabelWidth, buttonHeight);
						
						// Top left border
						g.setColor(btnTopLeftColor);
						g.drawLine(left, top, left + longestLabelWidth, top);
						g.drawLine(left, top, left, top + buttonHeight);
						
						// Bottom right border
						g.setColor(btnBottomRightColor);
						g.drawLine(left + longestLabelWidth, top, left + longestLabelWidth, top + buttonHeight);
						g.drawLine(left, top + buttonHeight, left + longestLabelWidth, top + buttonHeight);
						
						g.setColor(textBuffer.color);
						textBuffer.font.draw(g, element.items[choiceIndex].title, j * columnWidth - columnWidth / 2, top + buttonTopPadding / 2, Graphics.TOP | Graphics.HCENTER);
						choiceIndex++;
					}
				}
			}
			return;
		}
		if (data instanceof ChoiceElement && formInputStyle != null ) {
			if (formInputStyle.equals("check")) {
				boolean isChecked = selectedIndex == checkedId;
				SpriteWidget sprite = isChecked ? checkedImage : uncheckedImage;
				if (sprite != null) {
					int top = padding;
					// Centers the sprite vertically within the item.
					if (sprite.height < getHeight()) {
						top += (getHeight() - sprite.height) >> 1;
					}
					sprite.setPosition(padding, top);
					sprite.paint(g);
				}
				// Draw label only
				super.paintContent(g);
				return;
			} else if (formInputStyle.equals("radio") && activeEditor instanceof ChoiceEditor) {
				// Draw label only, then paint radio button grid below with adjusted height
				super.paintContent(g);
				// This translation is not undone here.
				g.translate(0, label.getHeight());
				((ChoiceEditor)activeEditor).paintContent(g);
				return;
			}
		}
		// For slider-based inputs
		if (data instanceof FieldElement && inputType != null) {
			if (inputType.equals("slider")) {
				paintSlider(g, y, inputWidth);
				return;
			}
		}
		
		super.paintContent(g);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		if (labelInline && label != null) {
			x += label.width;
			y = padding;// Move to top
		}
		
		BaseScreen.paintRoundRect(g, inputBorderColor, x, y, inputWidth, inputHeight, borderRound, borderRound);
		BaseScreen.paintRoundRect(g, fillColor, x + borderSize, y + borderSize,
				inputWidth - borderSize - borderSize, inputHeight - borderSize - borderSize,
				borderRound, borderRound);
		// Set text position
		textBuffer.x = x + borderSize;
		textBuffer.y = y + borderSize;
		// In spin mode, isInToken fills DatePattern.tokenSpan with the start and length of the
		// token under the caret, which the next lines read.
		if (isSpinMode() && DatePattern.isInToken(((DatePattern)data).pattern, caretPos))
		{
			int tokenStart = DatePattern.tokenSpan[0];
			Log.print(tokenStart+".");
			String tokenText = textBuffer.text.substring(tokenStart, tokenStart + DatePattern.tokenSpan[1]);
			int tokenX = textBuffer.x + textBuffer.padding + textBuffer.font.measure(textBuffer.text.substring(0, tokenStart));
			int tokenY = textBuffer.y + textBuffer.padding;
			int tokenWidth = textBuffer.font.measure(tokenText);
				
			g.setColor(textBuffer.color);
			// draw spin arrows
			BaseScreen.paintArrow(g, tokenX + tokenWidth/2, y - 7, Canvas.UP, 6);
			BaseScreen.paintArrow(g, tokenX + tokenWidth/2, y + inputHeight + 7, Canvas.DOWN, 6);
				
			textBuffer.paint(g);
			// Draws the token inverted: a text-colored box first, then the token in the background
			// color.
			g.fillRect(tokenX - 1, tokenY,
					tokenWidth + 2, textBuffer.font.getHeight());

			g.setColor(backgroundColor);
			textBuffer.font.draw(g, tokenText, tokenX, tokenY, Graphics.TOP | Graphics.LEFT);
		}
		else {
		textBuffer.paint(g);
		// Paint caret
		if (caretVisible) {
			// caretPos must not exceed the text length; moveCaret keeps it between 0 and the
			// length.
			int caretOffset = textBuffer.font.measure(textBuffer.text.substring(0, caretPos)); 

			g.setColor(textBuffer.caretColor);
			// The caret is 2 px wide, follows the horizontal scroll, and uses the color stored in
			// caretColor.
			g.fillRect(textBuffer.x + textBuffer.padding + textBuffer.scrollOffset + caretOffset,
					textBuffer.y + textBuffer.padding, 2, textBuffer.font.getHeight());
			}
		}
	}
	
	private static Image scaleImage(Image source, int newHeight, int newWidth) {
		int imgWidth = source.getWidth();
		int imgHeight = source.getHeight();
		
		// Keep original source aspect ratio
		newHeight = newWidth * imgHeight / imgWidth;
		// Scale the source image
		int[] newRGB = new int[newWidth * newHeight];
		
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		int[] srcPixels = new int[srcWidth * srcHeight];
		source.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		// Step sizes are fixed point with 13 fraction bits. Scaling a 40 px wide source to 20 px
		// gives (40 << 13) / 20 = 16384, which is 2.0, so output column 3 starts at source column
		// 6.
		int xStep = (srcWidth << 13)/newWidth;
		int yStep = (srcHeight << 13)/newHeight;
		int x = 0, y  = 0;
		// This buffer holds the horizontal pass at the new width and the original height. The
		// vertical pass reads it with newWidth as the row stride.
		int[] scaledRows = new int[newWidth * srcHeight];
		int srcX, srcY;
		for (y = 0; y < srcHeight; y++) {
			for (x = 0; x < newWidth; x++) {
				int count = 0;
				int alpha = 0;
				int red = 0;
				int green = 0;
				int blue = 0;
				int rgb = 0;
				srcX = x * xStep >> 13;
				// Averages the source columns from x * step up to and including (x + 1) * step,
				// stopping at the end of the pixel array. With a step of 2.0, output column 3
				// averages columns 6, 7 and 8.
				do {
					count++;
					rgb = srcPixels[srcX + y * srcWidth];
					alpha = alpha + (rgb >> 24);
					red = red + (rgb >> 16 & 255);
					green = green + (rgb >> 8 & 255);
					blue = blue + (rgb & 255);
				} while (++srcX <= ((x + 1) * xStep >> 13) && srcX + y * srcWidth < srcPixels.length);
				alpha = alpha / count;
				red = red / count;
				green = green / count;
				blue = blue / count;
				int argb = (alpha << 24) | (red << 16) | (green << 8) | blue;
				scaledRows[x + y * newWidth] = argb;
			}
		}
		// The second pass scales vertically with the same averaging, reading rows of the
		// intermediate buffer.
		for (x = 0; x < newWidth; x++) {
			for (y = 0; y < newHeight; y++) {
				int count = 0;
				int alpha = 0;
				int red = 0;
				int green = 0;
				int blue = 0;
				int rgb = 0;
				srcY = y * yStep >> 13;
				do {
					count++;
					rgb = scaledRows[x + srcY * newWidth];
					alpha = alpha + (rgb >> 24);
					red = red + (rgb >> 16 & 255);
					green = green + (rgb >> 8 & 255);
					blue = blue + (rgb & 255);
				} while (++srcY <= ((y + 1) * yStep >> 13) && x + srcY * newWidth < scaledRows.length);
				alpha = alpha / count;
				if (alpha > 255){
					alpha = 255;
				}
				red = red / count;
				if (red > 255){
					red = 255;
				}
				green = green / count;
				if (green > 255){
					green = 255;
				}
				blue = blue / count;
				if (blue > 255){
					blue = 255;
				}
				int argb = (alpha << 24) | (red << 16) | (green << 8) | blue;
				newRGB[x + y * newWidth] = argb;
			}
		}
		return Image.createRGBImage(newRGB, newWidth, newHeight, true);
	}
	
	/**
	 * Special routine for drawing numeric input sliders.
	 */
	private void paintSlider(Graphics g, int y, int inputWidth) {
		int valueCount = maxValue - minValue + 1;
		boolean done = false;
		int tilesPerValue = 1;
		sliderTrackWidth = valueCount * barFill.getWidth() + sliderMid.getWidth();
		// Finds the largest number of bar tiles per value for which the track plus one knob still
		// fits. Take values 0 to 9, a 4 px tile, a 10 px knob and 200 px of width: a tilesPerValue of
		// 5 needs 210 px, so the loop settles on 4 and a 170 px track.
		while (!done) {
			// Find how many bar elements per value fit in the input width
			sliderTrackWidth = valueCount * barFill.getWidth() * tilesPerValue + sliderMid.getWidth();
			if (sliderTrackWidth > inputWidth) {
				done = true;
				tilesPerValue--;
				sliderTrackWidth = valueCount * barFill.getWidth() * tilesPerValue + sliderMid.getWidth();
			} else {
				tilesPerValue++;
			}
		}
		// Centers the track; in the example above it starts at (200 - 170) / 2 = 15. sliderStartX
		// and sliderTrackWidth are kept for pointer hit tests.
		int innerX = (inputWidth - sliderTrackWidth) / 2;
		sliderStartX = innerX;
		sliderHeight = barLeft.getHeight();
		if (barLeft != null) {
			// Anchored at its right edge, so the left cap sits just before the start of the track.
			g.drawImage(barLeft, innerX, y, Graphics.TOP | Graphics.RIGHT);
		}
		// Values below the current one draw filled tiles and values above it draw alternate tiles,
		// tilesPerValue tiles each. The current value draws a single knob image.
		for (int i = minValue; i <= maxValue; i++) {
			if (sliderValue > i) {
				for (int j = 1; j <= tilesPerValue; j++) {
					if (barFill != null) {
						g.drawImage(barFill, innerX, y, Graphics.TOP | Graphics.LEFT);
						innerX += barFill.getWidth();
					}
				}
			} else if (sliderValue == i) {
				if (i == minValue) {
					if (sliderLeft != null) {
						g.drawImage(sliderLeft, innerX, y, Graphics.TOP | Graphics.LEFT);
						innerX += sliderLeft.getWidth();
					}
				} else if (i == maxValue) {
					if (sliderRight != null) {
						g.drawImage(sliderRight, innerX, y, Graphics.TOP | Graphics.LEFT);
						innerX += sliderRight.getWidth();
					}
				} else {
					if (sliderMid != null) {
						g.drawImage(sliderMid, innerX, y, Graphics.TOP | Graphics.LEFT);
						innerX += sliderMid.getWidth();
					}
				}
				
			} else {
				for (int j = 1; j <= tilesPerValue; j++) {
					if (barFillAlt != null) {
						g.drawImage(barFillAlt, innerX, y, Graphics.TOP | Graphics.LEFT);
						innerX += barFillAlt.getWidth();
					}
				}
			}
		}
		String labelStr = ""+sliderValue;
		g.drawString(labelStr, sliderStartX + sliderTrackWidth / 2, y + sliderHeight, Graphics.TOP | Graphics.HCENTER);
		if (barRight != null) {
			g.drawImage(barRight, innerX, y, Graphics.TOP | Graphics.LEFT);
			innerX += barRight.getWidth();
		}
	}
	
	public final TypedDataPacket getSelectedValue() {
		if (data == null) {
			return null;
		} else {
			String ownerId = owner.getStyles().getId();
			PropertyObject described = this.data;
			// Try to find a properly typed property with the same name
			if (this.data instanceof SettingsRecord) {
				SettingsRecord record = ((SettingsRecord)this.data);
				// Settings records are resolved through their value to the described property,
				// which decides how the text is converted.
				PropertyObject property = owner.getStyles().getObject(record.propertyName);
				if (property instanceof FieldElement) {
					described = property;
				} else if (property instanceof ChoiceElement) {
					// Lookup the selected item.
					MenuEntry[] items = ((ChoiceElement)property).items;
					String text = this.textBuffer.text;
					for (int i = 0; i < items.length; i++) {
						// A choice is found by exact title match; text that matches no title
						// yields null.
						if (text.equals(items[i].title)) {
							return ((ChoiceElement)property).createAnswer(ownerId, ((ChoiceElement)property).items[i].getId());
						}
					}
				}
			}
			if (described instanceof FieldElement) {
				FieldElement field = (FieldElement)described;
				if (field.getType() == 5) {
					return field.createTextAnswer(ownerId, this.textBuffer.text);
				}
				// Add different information for numeric input fields.
				if (field.getType() == 7) {
					try {
						// Text that does not parse as an integer yields null.
						int num = Integer.parseInt(this.textBuffer.text);
						return field.createIndexAnswer(ownerId, num);
					} catch (Exception ex) {
						return null;
					}
				}
			} else if (described instanceof ChoiceElement) {
				// A value of -1 means nothing is selected and gives null.
				if (selectedIndex >= 0) {
					return ((ChoiceElement)described).createAnswer(ownerId, selectedIndex);
				}
			} else if (described instanceof DatePattern) {
				if (selectedDate != null) {
					return ((DatePattern)described).createEntry(ownerId, selectedDate);
				}
			} else if (described instanceof FormInfo) {
				if (checkedStates != null) {
					return ((FormInfo)described).createAnswer(ownerId, checkedStates);
				}
			}
			return null;
		}
	}

	public final void takeStateFrom(UiItem previous) {
		if (previous instanceof InputField) {
			// Transfer text value
			InputField field = (InputField)previous;
			// Copies state from the field this one replaces into this one. The editor and the
			// checkedStates array are shared by reference, so later changes to that array show in
			// both fields.
			this.activeEditor = field.activeEditor;
			this.caretPos = field.caretPos;
			this.textBuffer.setText(field.textBuffer.text);
			this.textBuffer.masked = field.textBuffer.masked;
			this.selectedIndex = field.selectedIndex;
			this.selectedDate = field.selectedDate;
			this.checkedStates = field.checkedStates;
		}
	}

	public final ContentScreen createEditor() {
		if (data != null) {
			// Create and configure input screen.
			ContentScreen editor = AbstractUiFactory.createUi((StyledElement)data, owner.getStyles());
			if (editor instanceof InputScreen) {
				((InputScreen)editor).setString(textBuffer.text);
				((InputScreen)editor).setOriginalText(textBuffer.text);
			}
			if (editor instanceof ChoiceEditor) {
				((ChoiceEditor)editor).selectValue(selectedIndex);
				((ChoiceEditor)editor).setInitialValue(selectedIndex);
			}
			if (editor instanceof DateQuestionForm) {
				((DateQuestionForm)editor).setDate(selectedDate);
				((DateQuestionForm)editor).setDefaultDate(selectedDate);
			}
			if (editor instanceof MultiChoiceList) {
				((MultiChoiceList)editor).setSelectedFlags(checkedStates);
				((MultiChoiceList)editor).initialFlags = checkedStates;
			}
			return editor;
		}
		return null;
	}

	public final void onPointerPressed(int eventType, int x, int y) {
		if (data == null) {
			return;
		}
		if (data instanceof SettingsRecord) {
			// Touching a settings record selects it and stops any key-driven spinning.
			selected = true;
			spinningDown = false;
			spinningUp = false;
			return;
		}
		// Perform selections
		if (data instanceof FieldElement && inputType != null) {
			if (inputType.equals("slider")) {
				if (eventType == 1 || eventType == 4) {
					// Update the slider position in the press event
					if (x > sliderStartX && x < sliderStartX + sliderTrackWidth) {
						if (maxValue > minValue) {
							int widthStep = sliderTrackWidth / (maxValue - minValue + 1);
							setSliderValue(minValue + (x - sliderStartX) / widthStep);
						}
					}
					UiCanvas.getInstance().repaint();
				} else if(eventType == 3) {
					// Update the slider position in the drag event
					if (x > sliderStartX && x < sliderStartX + sliderTrackWidth) {
						if (maxValue > minValue) {
							int widthStep = sliderTrackWidth / (maxValue - minValue + 1);
							int i = minValue + (x - sliderStartX) / widthStep;
							if (selectedIndex != i) {
								setSliderValue(i);
							}
						}
					}
					// Drag events repaint throttled, while presses repaint at once.
					UiCanvas.getInstance().throttledRepaint();
				}
			}
			// Refresh everything
			owner.refreshScreen();
			return;
		}
		// Perform range selection for sliders
		if (data instanceof ChoiceElement && choiceType != null) {
			if (choiceType.equals("slider")) {
				if (eventType == 1 || eventType == 4) {
					// Update the slider position in the press event
					if (x > sliderStartX && x < sliderStartX + sliderTrackWidth) {
						if (choiceCount > 0) {
							int widthStep = sliderTrackWidth / choiceCount;
							setChoiceIndex((x - sliderStartX) / widthStep);
						}
					}
					UiCanvas.getInstance().repaint();
				} else if(eventType == 3) {
					// Update the slider position in the drag event
					if (x > sliderStartX && x < sliderStartX + sliderTrackWidth) {
						if (choiceCount > 0) {
							int widthStep = sliderTrackWidth / choiceCount;
							int i = (x - sliderStartX) / widthStep;
							if (selectedIndex != i) {
								setChoiceIndex(i);
							}
						}
					}
					UiCanvas.getInstance().throttledRepaint();
				}
			} else if (choiceType.equals("rating")) {
				if (eventType == 1 || eventType == 4) {
					// Update the rating position in the press event
					if (x > sliderStartX && x < sliderStartX + sliderTrackWidth) {
						if (choiceCount > 0) {
							int widthStep = sliderTrackWidth / (choiceCount - 1);
							// Each star covers one step and index 0 has no star, hence the + 1.
							// Four stars over 120 px are 30 px each, so x 65 px past the start
							// selects 3.
							int i = (x - sliderStartX) / widthStep + 1;
							setChoiceIndex(i);
						}
					}
					UiCanvas.getInstance().repaint();
				} else if(eventType == 3) {
					// Update the slider position in the drag event
					if (x > sliderStartX && x < sliderStartX + sliderTrackWidth) {
						if (choiceCount > 0) {
							int widthStep = sliderTrackWidth / (choiceCount - 1);
							int i = (x - sliderStartX) / widthStep + 1;
							if (selectedIndex != i) {
								setChoiceIndex(i);
							}
						}
					}
					UiCanvas.getInstance().throttledRepaint();
				}
			}
			if (choiceType.equals("buttons")) {
				int columnWidth = (textBuffer.width + borderSize + borderSize);
				columnWidth = (columnWidth) / buttonsPerRow;
				int choiceIndex = 0;
				boolean exit = false;
				// Row count
				for (int i = 1; i <= buttonRows; i++) {
					// Column count
					for (int j = 1; j <= buttonsPerRow; j++) {
						int left = j * columnWidth - columnWidth / 2 - longestLabelWidth / 2;
						// y is taken relative to the item top, with rows buttonRowHeight apart,
						// matching the layout in paintContent.
						if (y > (i - 1) * buttonRowHeight && y < i * buttonRowHeight
								&& x > left && x < left + longestLabelWidth) {
							setChoiceIndex(choiceIndex);
							exit = true;
						}
						// Stops after the last choice, so the empty cells at the end of the last
						// row are never tested.
						if (choiceIndex >= choiceCount - 1) {
							exit = true;
						}
						if (exit) {
							break;
						}
						choiceIndex++;
					}
					if (exit) {
						break;
					}
				}
			}
			owner.refreshScreen();
			return;
		}
		// Other inputs open a full editor. It is kept in activeEditor so that applyStyle can copy
		// its result back.
		ContentScreen editor = createEditor();
		if (editor != null) {
			activeEditor = editor;
			owner.getStyles().showScreenWith((StyledElement)data, editor, true);
		}
	}
	
	public static boolean isNumericField(FieldElement f) {
		// Either condition makes the field digit-only in handleKeyInput and allows inline editing.
		if (f.getType() == 7 || (f.constraints & TextField.NUMERIC) != 0) {
			return true;
		}
		return false;
	}

	public final boolean invokeTarget(String target) {
		// Handle checkbox style input fields.
		if (data instanceof ChoiceElement && target.equals("__select")) {
			if (formInputStyle != null && formInputStyle.equals("check")) {
				// Any state other than the checked id, including -1, becomes checked. "__select"
				// on any choice is reported as handled, even without the check style.
				if (selectedIndex == checkedId) {
					selectedIndex = uncheckedId;
				} else {
					selectedIndex = checkedId;
				}
				owner.refreshScreen();
			}
			return true;
		}
		ContentScreen editor = activeEditor;
		if (editor == null && data instanceof StyledElement) {
			editor = createEditor();
			editor.runAction(target);
			// Pushes the new editor's initial value back into this field at once.
			applyResult(editor);
			editor.setLevel(2);
			return true;
		}
		if (editor != null) {
			editor.runAction(target);
			return true;
		}
		Log.print("Could not invoke target " + target + " for item " + descriptor.name);
		return false;
	}

	private void setSliderValue(int index) {
		// Clamps to the range minValue to maxValue and mirrors the value into the text.
		if (index <= minValue) {
			sliderValue = minValue;
		} else if (index >= maxValue) {
			sliderValue = maxValue;
		} else {
			sliderValue = index;
		}
		textBuffer.setText(String.valueOf(sliderValue));
	}

	private void setChoiceIndex(int index) {
		if (data instanceof ChoiceElement && choiceType != null && choiceType.equals("rating")) {
			// Rating positions run from 1 to choiceCount - 1 because index 0 has no star, so 6
			// choices allow 1 to 5. Other types clamp to 0 to choiceCount - 1.
			if (index <= 1) {
				selectedIndex = 1;
			} else if (index >= choiceCount - 1) {
				selectedIndex = choiceCount - 1;
			} else {
				selectedIndex = index;
			}
			return;
		}
		if (index <= 0) {
			selectedIndex = 0;
		} else if (index >= choiceCount - 1) {
			selectedIndex = choiceCount - 1;
		} else {
			selectedIndex = index;
		}
	}

	public final void onDirectionKey(int action) {
		if (data instanceof SettingsRecord) {
			if (action == Canvas.UP) {
				spinningUp = true;
			}
			if (action == Canvas.DOWN) {
				spinningDown = true;
			}
			// Step once now, then repeat after an initial delay.
			if ((spinningUp || spinningDown)) {
				stepValue(spinningUp);
			}
			// The first repeat waits 400 ms. tick counts this down and then repeats
			// every 50 ms until onDirectionKeyReleased clears the flags.
			spinDelay = 400;
		}
		if (action == Canvas.FIRE) {
			selected = false;
		}
	}

	public final void onDirectionKeyReleased(int action) {
		if (action == Canvas.UP) {
			spinningUp = false;
		}
		if (action == Canvas.DOWN) {
			spinningDown = false;
		}
	}

	private void stepValue(boolean up) {
		SettingsRecord record = (SettingsRecord)data;
		if (record == null) {
			return;
		}
		String text = textBuffer.text;
		// Increase or decrease current value (or choice) by one step (or choice)
		PropertyObject property = owner.getStyles().getObject(record.propertyName);
		if (property instanceof ChoiceElement) {
			MenuEntry[] items = ((ChoiceElement)property).items;
			if (items.length > 0) {
				int index = 0;
				for (int i = 0; i < items.length; i++) {
					if (text.equals(items[i].title)) {
						index = i;
						break;
					}
				}
				// Up moves to the previous item and down to the next, both wrapping. Text that
				// matches no title starts from the first item, so up goes to the last one.
				index = index + (up ? -1 : 1);
				if (index < 0) {
					index = items.length - 1;
				}
				if (index >= items.length) {
					index = 0;
				}
				text = items[index].title;
			}
		} else {
			int newValue = 0;
			try {
				// Unparsable text counts as 0.
				newValue = Integer.parseInt(text);
			} catch (Exception ex) {}
			newValue = newValue + (up ? record.step : -record.step);
			// Values wrap across minValue to maxValue in steps of step. With 0, 10 and 5,
			// stepping up from 10 gives 15, which wraps to 0.
			if (newValue < record.minValue) {
				newValue = record.maxValue;
			}
			if (newValue > record.maxValue) {
				newValue = record.minValue;
			}
			text = Integer.toString(newValue);
		}
		// Refreshes only when the text actually changed.
		if (!textBuffer.text.equals(text)) {
			textBuffer.setText(text);
			// Refresh everything
			owner.refreshScreen();
		}
	}

	public final boolean tick(int elapsed, boolean isSelected) {
		boolean changed = super.tick(elapsed, isSelected);
		// elapsed is treated as the milliseconds since the previous call.
		if (spinDelay >= 0) {
			spinDelay -= elapsed;
			if (spinDelay <= 0) {
				if (spinningUp || spinningDown) {
					stepValue(spinningUp);
				}
				// Continue spinning at the sustained speed.
				spinDelay = 50;
			}
		}
		// Blinking is suspended in date spin mode.
		if (caretBlinking && !isSpinMode()) {
			blinkElapsed += elapsed;
			if (blinkElapsed > blinkPeriod) {
				// The remainder carries over: with a period of 750 and 800 elapsed, 50 is kept and
				// the caret toggles.
				blinkElapsed = blinkElapsed % blinkPeriod;
				caretVisible = !caretVisible;
				changed = true;
			}
		}
		return changed;
	}

	public final boolean handleKeyInput(int keyCode, int action) {
		if (data instanceof ChoiceElement && choiceType != null) {
			if (choiceType.equals("slider") || choiceType.equals("rating")) {
				if (action == Canvas.RIGHT) {
					setChoiceIndex(++selectedIndex);
				}
				if (action == Canvas.LEFT) {
					setChoiceIndex(--selectedIndex);
				}
				owner.refreshScreen();
			} else if (choiceType.equals("buttons")) {
				if (action == Canvas.RIGHT) {
					setChoiceIndex(++selectedIndex);
				}
				if (action == Canvas.LEFT) {
					setChoiceIndex(--selectedIndex);
				}
				owner.refreshScreen();
			}
		} else
		if (data instanceof FieldElement) {
			// After the slider step, key handling continues with the text editing below.
			if (inputType != null && inputType.equals("slider")) {
				if (action == Canvas.RIGHT) {
					setSliderValue(++sliderValue);
				}
				if (action == Canvas.LEFT) {
					setSliderValue(--sliderValue);
				}
				owner.refreshScreen();
			}
			// Check whether input should be restricted partially and handle backspace input.
			FieldElement f = (FieldElement)data;
			boolean digitsOnly = isNumericField(f);
			char recognizedInput = (char)keyCode;
			if (digitsOnly && !Character.isDigit(recognizedInput)) {
				// On digit-only fields, non-digit codes go through SessionController.passThrough,
				// and the result must still be a digit to be inserted.
				recognizedInput = (char)SessionController.passThrough(keyCode);
			}
			// Handle deletion by backspace or delete keys.
			if (keyCode == UiCanvas.clearKey || keyCode == UiCanvas.backspaceKey) {
				String text = textBuffer.text;
				if (text.length() > 0) {
					// At caret 0 the first character is removed, at the end the last one,
					// otherwise the one before the caret. "abcd" with the caret at 2 becomes
					// "acd".
					if (caretPos == 0) {
						text = text.substring(1);
					} else if (caretPos >= textBuffer.text.length()) {
						text = text.substring(0, text.length() - 1);
					} else {
						text = text.substring(0, caretPos -1) + text.substring(caretPos, text.length());
					}
					textBuffer.setText(text);
					moveCaret(-1);
					// Refresh everything
					owner.refreshScreen();
				}
				return true;
			} else
			// Insert a printable character at the caret.
			if (recognizedInput >= ' ' && (!digitsOnly || Character.isDigit(recognizedInput))) {
				// Respect maximum number of characters allowed in text field
				// (numeric fields are limited to the digits of the maximum value).
				if (data.getType() == 7) {
					// Type 7 fields are limited to the digit count of maxValue, so 250 allows 3
					// characters. Other fields use maxValue as the character limit.
					if (textBuffer.text.length() >= Integer.toString(f.maxValue).length()) {
						return true;
					}
				} else {
					if (textBuffer.text.length() >= f.maxValue) {
						return true;
					}
				}
				// Append recognized input character to field value.
				String text;
				if (caretPos >= this.textBuffer.text.length()) {
					text = this.textBuffer.text + recognizedInput;
				} else {
					text = this.textBuffer.text.substring(0, caretPos) + recognizedInput
							+ this.textBuffer.text.substring(caretPos);
				}
				try {
					// Numeric fields accept only values that parse as integers.
					if (data.getType() == 7) {
						// When parsing fails, text and caret stay unchanged, but the screen still
						// refreshes.
						Integer.parseInt(text);
					}
					this.textBuffer.setText(text);
					moveCaret(1);
				} catch (Exception ex) {}
				// Refresh everything
				owner.refreshScreen();
				return true;
			}
		}
		if (data instanceof DatePattern) {
			DatePattern d = (DatePattern)data;
			if (isSpinMode()) {
				int change = 0;
				// Increasing or decreasing currently selected field's value.
				if (action == Canvas.UP) {
					change = 1;
				}
				if (action == Canvas.DOWN) {
					change = -1;
				}
				if (change != 0) {
					String newValue = d.incrementField(this.textBuffer.text, d.pattern, caretPos, change);
					this.textBuffer.setText(newValue);
					// If the new text cannot be parsed, selectedDate falls back to the pattern's
					// own date.
					Date date = DatePattern.parseWithPattern(newValue, d.pattern, this.selectedDate);
					if (date == null) {
						this.selectedDate = d.getDate();
					} else {
						this.selectedDate = date;
					}
					owner.refreshScreen();
					return true;
				}
				if ((action == Canvas.LEFT || action == Canvas.RIGHT)) {
					int offset = action == Canvas.LEFT ? -1 : 1;
					// For typed date patterns, navigate with left/right to skip field values.
					int oldPos = this.caretPos;
					// Jumps to the edge of the current token before stepping, and goes back to the
					// old position unless the caret lands inside a token. This keeps the spin-mode
					// caret on a field.
					if (DatePattern.isInToken(d.pattern, this.caretPos)) {
						if (offset > 0) {
							this.caretPos = DatePattern.tokenSpan[0] + DatePattern.tokenSpan[1];
						} else {
							this.caretPos = DatePattern.tokenSpan[0];
						}
					}
					moveCaret(offset);
					if (!DatePattern.isInToken(d.pattern, this.caretPos)) {
						this.caretPos = oldPos;
					}
					// Refresh everything
					owner.refreshScreen();
					return true;
				}
			} else if (Character.isDigit((char)keyCode)) {
				// Handle direct numeric input, using a custom editing approach that keeps date calendar valid.
				char c = (char)keyCode;
				int offset = caretPos;
				String oldText = this.textBuffer.text;
				// Overwrites one character in place, and only before patternEnd. The caret
				// advances even when nothing was replaced.
				if (offset >= 0 && offset < oldText.length() && offset < d.patternEnd) {
					// Replace character at indicated position with input character.
					String newText = oldText.substring(0, offset) + c + oldText.substring(offset + 1);
					// Normalize new date pattern.
					newText = d.normalizeFields(newText, d.pattern);
					this.textBuffer.setText(newText);
					// Parse new selected date.
					Calendar cal = Calendar.getInstance();
					Date parsedDate = DatePattern.parseWithPattern(newText, d.pattern, this.selectedDate);
					if (parsedDate == null) {
						this.selectedDate = d.getDate();
					} else {
						cal.setTime(parsedDate);
						this.selectedDate = cal.getTime();
					}
				}
				// Advance caret to next position.
				moveCaret(1);
				// Refresh everything
				owner.refreshScreen();
				return true;
			}
			// Deletion moves the caret back.
			if (keyCode == UiCanvas.clearKey || keyCode == UiCanvas.backspaceKey) {
				moveCaret(-1);
				owner.refreshScreen();
				return true;
			}
		}
		// Any remaining left or right actions only move the caret.
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			moveCaret(action == Canvas.LEFT ? -1 : 1);
			// Refresh everything
			owner.refreshScreen();
			return true;
		}
		return false;
	}

	public final boolean isInlineEditable() {
		// The style property needs to be active
		boolean styleActive = getStyleFlag("inline-edit-flag", false);
		if (!styleActive) {
			return false;
		}
		// Only certain types of input data allow inline editing.
		if (data instanceof FieldElement) {
			// Always allow in-line editing for alphanumeric fields.
			if (getStyleFlag("inline-edit-alphanumeric-flag", false)) {
				return true;
			}
			// Allow inline editing for fixed numeric input only.
			FieldElement f = (FieldElement)data;
			if (isNumericField(f)) {
				return true;
			}
		}
		if (data instanceof DatePattern) {
			return true;
		}
		if (data instanceof ChoiceElement && choiceType != null) {
			if (choiceType.equals("slider") 
					|| choiceType.equals("buttons")
					|| choiceType.equals("rating")) {
				return true;
			}
		}
		// For slider-based inputs
		if (data instanceof FieldElement && inputType != null) {
			if (inputType.equals("slider")) {
				return true;
			}
		}
		return false;
	}

	private boolean getStyleFlag(String key, boolean defaultValue) {
		return owner.getStyles().getBoolProp(key, getStyleName(), false);
	}

	public final void moveCaret(int offset) {
		if (data instanceof DatePattern) {
			DatePattern d = (DatePattern)data;
			// For dates only the sign of offset matters, and adjustPosition picks the next
			// position. The result is clamped to the text, and the blink restarts so the caret
			// shows at once.
			caretPos = d.adjustPosition(caretPos, offset >= 0 ? 1 : -1);
		} else {
			caretPos += offset;
		}
		if (caretPos < 0) {
			caretPos = 0;
		}
		if (caretPos > textBuffer.text.length()) {
			caretPos = textBuffer.text.length();
		}
		// Restart caret blink
		blinkElapsed = 0;
		caretVisible = true;
	}

	private boolean isSpinMode() {
		if (data instanceof DatePattern) {
			return getStyleFlag("dateinput-spin-mode-flag", false);
		}
		return false;
	}

	public InputField(FormScreen form, TextEntry descriptor, PropertyObject property) {
		super(form, descriptor, property);
		ContentLoader styles = owner.getStyles();
		String styleName = getStyleName();
		final String SLIDER_IMAGE = "slider-mid";
		try {
			sliderMid = styles.getImageProp(SLIDER_IMAGE, styleName);
			ratingFull = styles.getImageProp("rating_star_full", styleName);
		} catch (Exception ex) {
			// Images are optional
		}
		String text = "";
		inputBorderColor = 0x000000;
		fillColor = 0xffffff;
		boolean masked = false;
		
		if (property instanceof FieldElement) {
			FieldElement f = (FieldElement)property;
			text = f.value;
			if (property.getType() == 7) {
				minValue = f.minValue;
				maxValue = f.maxValue;
				
				inputType = f.getProperty("input-type");
				if (inputType != null) {
					if (inputType.equals("slider")) {
						// As setSliderValue(minValue), which cannot run before textBuffer exists below.
						sliderValue = minValue;
						text = String.valueOf(sliderValue);
						// sliderHeight and fontHeight are set here so that getHeight has values
						// before the first paint.
						sliderHeight = sliderMid.getHeight();
						fontHeight = styles.getFontProp("txt-font", styleName).getHeight();
					}
				}
			}
			// Adjust whether field needs a masked label.
			masked = (f.constraints & TextField.PASSWORD) != 0;
		} else
		if (property instanceof ChoiceElement) {
			ChoiceElement choices = (ChoiceElement)property;
			choiceCount = choices.items.length;
			for (int i = 0; i < choiceCount; i++) {
				// selectedIndex takes the id of the initial item, matching how applyResult stores
				// choices.
				if (choices.items[i].getId() == choices.initialValue) {
					selectedIndex = choices.initialValue;
					text = choiceText(choices.items[i]);
					break;
				}
			}
			// Load graphics.
			choiceType = choices.getProperty("choice-type");
			if (choiceType != null) {
				if (choiceType.equals("slider")) {
					// Make sure the default selected index is in the middle
					if (selectedIndex <= 0 || selectedIndex >= choiceCount) {
						selectedIndex = choiceCount / 2;
					}
					sliderHeight = sliderMid.getHeight();
					fontHeight = styles.getFontProp("txt-font", styleName).getHeight();
				} else if (choiceType.equals("buttons")) {
					selectedIndex = 0;
				} else if (choiceType.equals("rating")) {
					// Make sure the default selected index is in the middle
					if (selectedIndex < 0 || selectedIndex >= choiceCount) {
						selectedIndex = choiceCount / 2;
					}
					sliderHeight = ratingFull.getHeight();
					fontHeight = styles.getFontProp("txt-font", styleName).getHeight();
				}
			}
		} else
		if (property instanceof DatePattern) {
			DatePattern datePattern = (DatePattern)property;
			String formatStr;
			final String DATE_MM_INCREMENT_PROP = "dateinput-mm-inc";
			datePattern.minuteStep = owner.styles.getIntProp(DATE_MM_INCREMENT_PROP, getStyleName(), 1);
			// Apply the styled date pattern.
			formatStr = owner.styles.getStringProp("date-format", getStyleName(), datePattern.pattern);
			datePattern.setPattern(formatStr);

			// Initialize the date and its text.
			this.selectedDate = datePattern.getDate();
			text = datePattern.formatDate(this.selectedDate);
		} else
		if (property instanceof FormInfo) {
			FormInfo info = (FormInfo)property;
			// Show a list of all checked values separated by commas.
			text = "";
			checkedStates = info.getItemStates();
			for (int i = 0; i < info.items.length; i++) {
				// The titles of items whose selected flag is set form the initial text, separated by
				// commas.
				if (info.items[i].selected) {
					if (text.length() != 0) {
						text += ',';
					}
					text += info.items[i].title;
				}
			}
		} else
		if (data instanceof SettingsRecord) {
			text = ((SettingsRecord)property).initialText;
		}
		this.textBuffer = new ScrollingLabel(text);
		this.textBuffer.masked = masked;
		// Set caret to correct initial position at end of text (or beginning if date)
		if (property instanceof DatePattern) {
			caretPos = 0;
		} else {
			caretPos = text.length();
		}
	}
}
