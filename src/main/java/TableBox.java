import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that draws a GridItem as a table of text cells.
 */
public final class TableBox
	extends BaseScreen {
	/**
	 * rowHeights holds horizontal sizes summed into tableWidth, and colWidths holds vertical sizes
	 * summed into tableHeight. cells is indexed [k][i], with k below cells.length.
	 */
	private GridItem model3;
	private int[] rowHeights;
	private int[] colWidths;
	private int rowCount;
	private int colCount;
	private int tableWidth;
	private int tableHeight;
	private TextLayout altFont;
	private TextLayout primaryFont;

	public TableBox(GridItem item, ContentLoader loader, Timer timer) {
		super(item, loader, timer);
		model3 = item;
		super.setTicker(item.caption);
	}

	private TextLayout loadFont(String s) {
		return ((BaseScreen) this).getStyles().getFontProp("txt-font", s);
	}

	/**
	 * The headerStyle is used for the first band when headerRow, and for the first column when
	 * headerColumn. altRowStyle is used on odd bands; otherwise the screen style applies.
	 */
	private String pickText(int i, int j) {
		if (model3.headerStyle.length() > 0) {
			if (i == 0 && model3.headerRow)
				return model3.headerStyle;
			if (j == 0 && model3.headerColumn)
				return model3.headerStyle;
		}
		if (model3.altRowStyle.length() > 0
					&& (i & 1) == 1)
			return model3.altRowStyle;
		return ((BaseScreen) this).getStyleName();
	}

	private TextLayout fontFor(String s) {
		// Compared by reference, so a font is matched only when pickText returned that exact
		// string.
		if (s == model3.headerStyle)
			return primaryFont;
		if (s == model3.altRowStyle)
			return altFont;
		return ((BaseScreen) this).getTextFont();
	}

	private int getCellColor(String s) {
		return ((BaseScreen) this).getStyles().getColorProp("tbl-cell-clr", s,
												 0x303060);
	}

	private int getPadding(String s) {
		return ((BaseScreen) this).getStyles().getIntProp("tbl-padding", s, 2);
	}

	public final void applyStyles() {
		super.applyStyles();
		altFont = loadFont(model3.altRowStyle);
		primaryFont = loadFont(model3.headerStyle);
		rowCount = model3.minWidths.length;
		colCount = model3.cells.length;
		if (rowHeights == null || rowHeights.length != rowCount)
			rowHeights = new int[rowCount];
		if (colWidths == null
					|| colWidths.length != colCount) {
			colWidths = new int[colCount];
			// New bands start at 8 px. Arrays are kept while their length is unchanged, so heights
			// only grow across layouts.
			for (int i = 0; i < colCount; i++)
				colWidths[i] = 8;

		}
		tableWidth = 0;
		tableHeight = 0;
		// Each column starts at minWidths[i], grows to the widest text plus padding, and is capped at
		// maxWidths[i]. Example: 30, text 50 plus 4 padding gives 54, capped at 40. Once capped, the
		// remaining cells are not measured.
		for (int i = 0; i < rowCount; i++) {
			int cellSize = model3.minWidths[i];
			for (int k = 0; k < colCount; k++) {
				String styleName = pickText(k, i);
				// Padding applies on both sides, so the default 2 becomes 4.
				int padding = getPadding(styleName) << 1;
				TextLayout font;
				if ((font = fontFor(styleName)).getHeight() + padding
							> colWidths[k])
					colWidths[k] = font.getHeight() + padding;
				int textWidth;
				if ((textWidth = font.measure(model3.cells[k][i])
							+ padding) > cellSize)
					cellSize = textWidth;
				if (cellSize <= model3.maxWidths[i])
					continue;
				cellSize = model3.maxWidths[i];
				break;
			}

			rowHeights[i] = cellSize;
			tableWidth += cellSize;
		}

		// Content size adds a unitSize margin on each side.
		for (int i = 0; i < colCount; i++)
			tableHeight += colWidths[i];

		((BaseScreen) this).setContentSize(tableWidth + (BaseScreen.unitSize << 1),
											 tableHeight + (BaseScreen.unitSize << 1));
	}

	/**
	 * Bands above scrollY and cells left of scrollX are skipped, and drawing stops once past the
	 * visible right or bottom edge.
	 */
	public final void paintContent(Graphics g) {
		ScrollController scroller;
		int scrollX = super.scrollerX == null ? 0 : (scroller = super.scrollerX).scrollState.getValue();
		ScrollController scrollerV;
		int scrollY = super.scrollerY == null ? 0 : (scrollerV = super.scrollerY).scrollState.getValue();
		int visibleRight = scrollX + BaseScreen.getScreenWidth();
		int visibleBottom = scrollY + ((BaseScreen) this).getContentHeight();
		int top = BaseScreen.unitSize;
		int left = BaseScreen.unitSize;
		String headerStyle = null;
		String altStyle = null;
		if (model3.headerStyle.length() > 0)
			headerStyle = model3.headerStyle;
		if (model3.altRowStyle.length() > 0)
			altStyle = model3.altRowStyle;
		String styleName = ((BaseScreen) this).getStyleName();
		int borderColor = ((BaseScreen) this).getStyles().getColorProp("tbl-border-clr", styleName,
													0xffffff);
		g.setColor(getCellColor(((BaseScreen) this).getStyleName()));
		g.fillRect(left, top, tableWidth, tableHeight);
		if (headerStyle != null) {
			g.setColor(getCellColor(headerStyle));
			if (model3.headerRow && colCount > 0)
				g.fillRect(left, top, tableWidth, colWidths[0]);
			if (model3.headerColumn && rowCount > 0)
				g.fillRect(left, top, rowHeights[0], tableHeight);
		}
		int rowY = top;
		for (int row = 0; row < colCount; row++) {
			int cellX = left;
			int rowHeight = colWidths[row];
			if (rowY + rowHeight < scrollY) {
				rowY += rowHeight;
				continue;
			}
			if (altStyle != null
						&& (row & 1) == 1) {
				g.setColor(getCellColor(altStyle));
				if (model3.headerColumn)
					g.fillRect(cellX + rowHeights[0], rowY + 1, tableWidth - rowHeights[0], rowHeight - 1);
				else
					g.fillRect(cellX, rowY + 1, tableWidth, rowHeight - 1);
			}
			int padding = 0;
			TextLayout font = null;
			for (int col = 0; col < rowCount; col++) {
				// Style, padding, font and colour vary only for column 0, so columns from 2 on
				// reuse column 1's values.
				if (col < 2) {
					String cellStyle = pickText(row, col);
					padding = getPadding(cellStyle);
					font = fontFor(cellStyle);
					String colorStyle = cellStyle;
					g.setColor(((BaseScreen) this).getStyles().getColorProp("txt-clr", colorStyle, 16777215));
				}
				int cellWidth = rowHeights[col];
				if (cellX + cellWidth < scrollX) {
					cellX += cellWidth;
				} else {
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					font.draw(g, model3.cells[row][col], cellX + padding, rowY + padding, 20);
					cellX += cellWidth;
					if (cellX >= visibleRight)
						break;
				}
			}

			// A border line goes under each band, except the one that passes the visible bottom.
			if ((rowY += rowHeight) >= visibleBottom)
				break;
			g.setColor(borderColor);
			g.drawLine(left, rowY, left + tableWidth, rowY);
		}

		g.setColor(borderColor);
		g.drawLine(left, top, left + tableWidth, top);
		g.drawLine(left, top, left, top + tableHeight);
		// A vertical border is drawn after each column.
		for (int col = 0; col < rowCount; col++) {
			left += rowHeights[col];
			g.drawLine(left, top, left, top + tableHeight);
		}

	}
}
