import javax.microedition.lcdui.Graphics;

/**
 * The ScoreboardItem displays an item for scoreboards in proportional text
 * representation for the ContentLoader.
 * 
 */
public final class ScoreboardItem extends UiItem {
	private TextBlock titleText = new TextBlock("");
	/**
	 * Three columns in order: rank, name, score.
	 */
	private TextBlock[] columnTexts;
	private int buttonColor;
	private int buttonColorAlt;
	private int buttonBorderColor;
	private int selectedTextColor;

	/**
	 * Construct a new ScoreboardItem object
	 * 
	 * @param owner
	 *                The form screen that owns this item
	 * @param descriptor
	 *                The descriptor for the property of this item
	 * @param property
	 *                the property of this item
	 */
	public ScoreboardItem(FormScreen owner, TextEntry descriptor,
			PropertyObject property) {
		super(owner, descriptor, property);

		// Setup title text block
		titleText.padding = 2;

		// Setup text blocks
		columnTexts = new TextBlock[3];
		for (int i = 0; i < 3; i++) {
			columnTexts[i] = new TextBlock("");
			columnTexts[i].padding = 2;
		}
	}

	/**
	 * Translate text expressed in internal language
	 * 
	 * @param text
	 *                A string containing text expressed in internal language
	 *                that should be translated to target language
	 * @return A string containing the text translated to the target language
	 */
	private String translateText(String text) {
		return owner.resolveStyle(text, getStyleName());
	}

	/**
	 * Split a set of space separated rows into a three-column table
	 * 
	 * @param list
	 *                A list of string values to enumerate
	 * @return A two-dimensional table of elemens
	 */
	private static String[][] splitScoreRows(String[] list) {
		int len = list.length;
		// Indexed as cols[column][row]. Null or empty rows keep null in all three columns, which
		// callers use to skip them.
		String[][] cols = new String[3][len];

		// Split each row into its columns
		for (int i = 0; i < len; i++) {
			try {
				String row = list[i];
				Log.print(row);
				if (row == null || row.equals(""))
					continue;
				// Rank is the text before the first space, score the text after the last space,
				// and name everything between. "1. Ann Lee 420p" gives "1.", "Ann Lee" and "420p".
				// A row with fewer than two spaces throws, which leaves that row null.
				cols[0][i] = row.substring(0, row.indexOf(' '));
				cols[1][i] = row
						.substring(row.indexOf(' ') + 1, row.lastIndexOf(' '));
				cols[2][i] = row.substring(row.lastIndexOf(' ') + 1);
			} catch (Exception e) {			
				e.printStackTrace();			
				cols[0][i] = null;
			}
		}
		return cols;
	}

	/**
	 * Apply defined visual style properties
	 */
	public final void applyStyle() {
		super.applyStyle();

		// Get style hints
		String style = getStyleName();
		// Leaves padding on both sides; setWidth recomputes the title width the same way.
		titleText.width = width - padding - padding;
		ContentLoader styles = owner.getStyles();
		PropertyObject property = styles.getObject(descriptor.name);

		// Load font and color scheme
		titleText.color = styles.getColorProp("txt-clr", style,
				16777215);
		selectedTextColor = styles.getColorProp("sel-txt-clr",
				style, 16777215);
		titleText.font = styles.getFontProp("txt-font", style);
		// Size 1 makes the title bold; size 2 later draws a button behind it.
		if (descriptor.appearance == 1)
			titleText.font = titleText.font.bold(true);

		// Use subtitle as content
		if (property instanceof SectionData) {
			SectionData section = (SectionData) property;
			titleText.text = translateText(section.subtitle);
		} else if (property instanceof LabelItem) {
			LabelItem labelItem = (LabelItem) property;
			// Scoreboard layout applies only to labels with an empty style on a screen whose
			// text-layout is scoreboard. paintContent tests the same condition.
			if (labelItem.style.equals("")
					&& owner.getStringStyle("text-layout", "")
							.equals("scoreboard")) {
				// Get content for text
				titleText.text = translateText(((LabelItem) property).text);
				// Wrapping is off so that each laid-out line is one score row for splitScoreRows.
				titleText.wrap = false;
				titleText.layout();
				String[][] cols = splitScoreRows(titleText.lines);

				// Split text into three columns
				String rank = "";
				String name = "";
				String score = "";
				// Rows with a null rank are skipped, so empty lines add no blank entries.
				for (int i = 0; i < cols[0].length; i++) {
					if (cols[0][i] != null) {
						rank += cols[0][i] + "\n";
						name += cols[1][i] + "\n";
						score += cols[2][i] + "\n";
					}
				}

				// Configure text blocks for scores
				for (int i = 0; i < columnTexts.length; i++) {
					columnTexts[i].color = styles.getColorProp(
							"txt-clr", style,
							16777215);
					columnTexts[i].font = styles.getFontProp(
							"txt-font", style);
					columnTexts[i].wrap = false;
				}
				columnTexts[0].text = translateText(rank);
				// The rank column is as wide as the line count plus ". " in the rank font; twelve
				// lines size it for "12. ".
				columnTexts[0].width = columnTexts[0].font.measure(""
						+ cols[0].length + ". ");
				columnTexts[0].layout();
				columnTexts[2].text = translateText(score);
				// The score column is sized from a fixed sample in the rank font. The name column
				// then takes the remaining width.
				columnTexts[2].width = columnTexts[0].font.measure("9999p ");
				columnTexts[2].layout();
				columnTexts[1].text = translateText(name);
				columnTexts[1].width = width - padding - padding
						- columnTexts[2].width - columnTexts[0].width;
				columnTexts[1].layout();
			} else {
				titleText.text = translateText(((LabelItem) property).text);
			}
		}
		titleText.layout();

		// Load button color scheme
		buttonColor = styles.getColorProp("btn-clr", style,
				13421772);
		buttonColorAlt = styles.getColorProp("btn-clr2",
				style, 15658734);
		buttonBorderColor = styles.getColorProp("btn-clr3",
				style, 5592405);
	}

	/**
	 * Set new width of item
	 * 
	 * @param width
	 *                New item width
	 */
	public final void setWidth(int width) {
		super.setWidth(width);
		titleText.width = this.width - padding - padding;
	}

	/**
	 * Get the height of the item
	 * 
	 * @return The height of the item
	 */
	public final int getHeight() {
		int height = super.getHeight();
		return height + titleText.getHeight();
	}

	/**
	 * Paint the label of the item
	 * 
	 * @param g
	 *                The graphics context to render to
	 */
	public final void paintContent(Graphics g) {
		// Store clip
		int clipX = g.getClipX();
		// The clip is saved because painting a column can change it. It is restored after each
		// column so the next one is not cut off.
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Prepare graphics
		super.paintContent(g);

		// Get section property
		ContentLoader styles = owner.getStyles();
		PropertyObject property = styles.getObject(descriptor.name);
		if (property instanceof LabelItem
				&& ((LabelItem) property).style.equals("")
				&& owner.getStringStyle("text-layout", "").equals(
						"scoreboard")) {
			// Position component
			columnTexts[0].x = padding;
			// All three columns share one y just below the base label, and x advances by each
			// column's width.
			columnTexts[0].y = super.getHeight() - padding - margin;
			columnTexts[1].x = columnTexts[0].x + columnTexts[0].width;
			columnTexts[1].y = super.getHeight() - padding - margin;
			columnTexts[2].x = columnTexts[1].x + columnTexts[1].width;
			columnTexts[2].y = super.getHeight() - padding - margin;

			// Draw the text columns
			columnTexts[0].paint(g);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			columnTexts[1].paint(g);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			columnTexts[2].paint(g);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// Scoreboard mode returns here and draws neither the title nor a button.
			return;
		}

		// Reset clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		// Position component
		titleText.x = padding;
		titleText.y = super.getHeight() - padding - margin;

		// Draw button if text item
		if (descriptor.appearance == 2) {
			// Compute item coordinates instead of transformed
			int x1 = titleText.x;
			int y1 = titleText.y;
			int x2 = x1 + titleText.width;
			int y2 = y1 + titleText.getHeight();

			// Draw color scheme
			g.setColor(buttonColor);
			// The button body is filled, then drawn with the second color on the top and left
			// edges and the border color on the right and bottom.
			g.fillRect(x1, y1, x2 - x1, y2 - y1);
			g.setColor(buttonColorAlt);
			g.drawLine(x1, y1, x2, y1);
			g.drawLine(x1, y1, x1, y2);
			g.setColor(buttonBorderColor);
			g.drawLine(x2, y1, x2, y2);
			g.drawLine(x1, y2, x2, y2);
		}
		titleText.paint(g);
	}

	/**
	 * Paint this item
	 * 
	 * @param g
	 *                The graphics context to paint to
	 * @param skipSelector
	 *                True when the item is painted joined with a grouped neighbour
	 */
	public final void paint(Graphics g, boolean skipSelector) {
		// Draw highlight
		if (skipSelector) {
			g.setColor(selectorColor);
			titleText.paintBackground(g);
		}

		// Setup drawing appearance
		int color = titleText.color;
		// The selected text color is swapped in for super.paint and restored afterward, whether or
		// not the selector is skipped.
		titleText.color = selectedTextColor;

		// Draw item
		super.paint(g, skipSelector);

		// Restore color
		titleText.color = color;
	}

	// Text display shared API

	/**
	 * Get the left position of the item label
	 * 
	 * @return A integer containing the left position of the label
	 */
	public final int getLeftIndent() {
		return titleText.caretX;
	}

	/**
	 * Get the right position of the item label
	 * 
	 * @return A integer containing the right position of the label
	 */
	public final int getRightIndent() {
		return titleText.caretY + titleText.padding;
	}

	/**
	 * Set the indent width of the label
	 * 
	 * @param indent
	 *                A integer containing the new indent width
	 */
	public final void setIndentWidth(int indent) {
		// Only stores the value as the title's indent width.
		titleText.indentWidth = indent;
	}

	/**
	 * Set the indent threshold of the label
	 * 
	 * @param threshold
	 *                A integer containing the new indent threshold
	 */
	public final void setIndentThreshold(int threshold) {
		titleText.indentThreshold = threshold;
	}

	/**
	 * Get the indent width of the label
	 * 
	 * @return The indent width of the label
	 */
	public final int getIndentWidth() {
		return titleText.indentWidth;
	}

	/**
	 * Check if the item currently contains a certain point
	 * 
	 * @param x
	 *                A integer containing the x coordinate
	 * @param y
	 *                A integer containing the y coordinate
	 * @return True if the coordinates is within the bounds
	 */
	public final boolean containsPoint(int x, int y) {
		// Check bounds
		if (!super.containsPoint(x, y))
			return false;

		// Check if items belongs to grouped list
		if (owner.hasGroupNeighbor(this)) {
			// Only allow clicking in right part
			if (y <= titleText.indentThreshold + titleText.padding
					+ titleText.padding + (padding << 1)) {
				// In a grouped list, the top band is clickable only right of the indent and only
				// when the first line has text. The bottom band right of the caret is excluded.
				if (x < titleText.indentWidth + padding)
					return false;
				if (titleText.lines.length == 0 || titleText.lines[0] == null
						|| titleText.lines[0].length() == 0)
					return false;
			}
			if (y >= getHeight() - getRightIndent() - (padding << 1)
					&& x > titleText.caretX + padding)
				return false;
		}
		return true;
	}
}
