import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that draws a GridItem as a table of text cells.
 */
public final class TableBox
	extends BaseScreen {
	/**
	 * colWidths holds horizontal sizes summed into tableWidth, and rowHeights holds vertical sizes
	 * summed into tableHeight. cells is indexed [row][col], with row below cells.length.
	 */
	private GridItem grid;
	private int[] colWidths;
	private int[] rowHeights;
	private int colCount;
	private int rowCount;
	private int tableWidth;
	private int tableHeight;
	private TextLayout altFont;
	private TextLayout primaryFont;

	public TableBox(GridItem item, ContentLoader loader, Timer timer) {
		super(item, loader, timer);
		grid = item;
		super.setTicker(item.caption);
	}

	private TextLayout loadFont(String style) {
		return getStyles().getFontProp("txt-font", style);
	}

	/**
	 * The headerStyle is used for the first band when headerRow, and for the first column when
	 * headerColumn. altRowStyle is used on odd bands; otherwise the screen style applies.
	 */
	private String pickStyle(int row, int col) {
		if (grid.headerStyle.length() > 0) {
			if (row == 0 && grid.headerRow)
				return grid.headerStyle;
			if (col == 0 && grid.headerColumn)
				return grid.headerStyle;
		}
		if (grid.altRowStyle.length() > 0
					&& (row & 1) == 1)
			return grid.altRowStyle;
		return getStyleName();
	}

	private TextLayout fontFor(String s) {
		// Compared by reference, so a font is matched only when pickStyle returned that exact
		// string.
		if (s == grid.headerStyle)
			return primaryFont;
		if (s == grid.altRowStyle)
			return altFont;
		return getTextFont();
	}

	private int getCellColor(String s) {
		return getStyles().getColorProp("tbl-cell-clr", s,
												 0x303060);
	}

	private int getPadding(String s) {
		return getStyles().getIntProp("tbl-padding", s, 2);
	}

	public final void applyStyles() {
		super.applyStyles();
		altFont = loadFont(grid.altRowStyle);
		primaryFont = loadFont(grid.headerStyle);
		colCount = grid.minWidths.length;
		rowCount = grid.cells.length;
		if (colWidths == null || colWidths.length != colCount)
			colWidths = new int[colCount];
		if (rowHeights == null
					|| rowHeights.length != rowCount) {
			rowHeights = new int[rowCount];
			// New bands start at 8 px. Arrays are kept while their length is unchanged, so heights
			// only grow across layouts.
			for (int i = 0; i < rowCount; i++)
				rowHeights[i] = 8;

		}
		tableWidth = 0;
		tableHeight = 0;
		// Each column starts at minWidths[col], grows to the widest text plus padding, and is capped at
		// maxWidths[col]. Example: 30, text 50 plus 4 padding gives 54, capped at 40. Once capped, the
		// remaining cells are not measured.
		for (int col = 0; col < colCount; col++) {
			int cellSize = grid.minWidths[col];
			for (int row = 0; row < rowCount; row++) {
				String styleName = pickStyle(row, col);
				// Padding applies on both sides, so the default 2 becomes 4.
				int padding = getPadding(styleName) << 1;
				TextLayout font;
				if ((font = fontFor(styleName)).getHeight() + padding
							> rowHeights[row])
					rowHeights[row] = font.getHeight() + padding;
				int textWidth;
				if ((textWidth = font.measure(grid.cells[row][col])
							+ padding) > cellSize)
					cellSize = textWidth;
				if (cellSize <= grid.maxWidths[col])
					continue;
				cellSize = grid.maxWidths[col];
				break;
			}

			colWidths[col] = cellSize;
			tableWidth += cellSize;
		}

		// Content size adds a unitSize margin on each side.
		for (int i = 0; i < rowCount; i++)
			tableHeight += rowHeights[i];

		setContentSize(tableWidth + (BaseScreen.unitSize << 1),
											 tableHeight + (BaseScreen.unitSize << 1));
	}

	/**
	 * Bands above scrollY and cells left of scrollX are skipped, and drawing stops once past the
	 * visible right or bottom edge.
	 */
	public final void paintContent(Graphics g) {
		int scrollX = super.scrollerX == null ? 0 : super.scrollerX.scrollState.getValue();
		int scrollY = super.scrollerY == null ? 0 : super.scrollerY.scrollState.getValue();
		int visibleRight = scrollX + BaseScreen.getScreenWidth();
		int visibleBottom = scrollY + getContentHeight();
		int top = BaseScreen.unitSize;
		int left = BaseScreen.unitSize;
		String headerStyle = null;
		String altStyle = null;
		if (grid.headerStyle.length() > 0)
			headerStyle = grid.headerStyle;
		if (grid.altRowStyle.length() > 0)
			altStyle = grid.altRowStyle;
		String styleName = getStyleName();
		int borderColor = getStyles().getColorProp("tbl-border-clr", styleName,
													0xffffff);
		g.setColor(getCellColor(getStyleName()));
		g.fillRect(left, top, tableWidth, tableHeight);
		if (headerStyle != null) {
			g.setColor(getCellColor(headerStyle));
			if (grid.headerRow && rowCount > 0)
				g.fillRect(left, top, tableWidth, rowHeights[0]);
			if (grid.headerColumn && colCount > 0)
				g.fillRect(left, top, colWidths[0], tableHeight);
		}
		int rowY = top;
		for (int row = 0; row < rowCount; row++) {
			int cellX = left;
			int rowHeight = rowHeights[row];
			if (rowY + rowHeight < scrollY) {
				rowY += rowHeight;
				continue;
			}
			if (altStyle != null
						&& (row & 1) == 1) {
				g.setColor(getCellColor(altStyle));
				if (grid.headerColumn)
					g.fillRect(cellX + colWidths[0], rowY + 1, tableWidth - colWidths[0], rowHeight - 1);
				else
					g.fillRect(cellX, rowY + 1, tableWidth, rowHeight - 1);
			}
			int padding = 0;
			TextLayout font = null;
			for (int col = 0; col < colCount; col++) {
				// Style, padding, font and colour vary only for column 0, so columns from 2 on
				// reuse column 1's values.
				if (col < 2) {
					String cellStyle = pickStyle(row, col);
					padding = getPadding(cellStyle);
					font = fontFor(cellStyle);
					g.setColor(getStyles().getColorProp("txt-clr", cellStyle, 16777215));
				}
				int cellWidth = colWidths[col];
				if (cellX + cellWidth < scrollX) {
					cellX += cellWidth;
				} else {
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					font.draw(g, grid.cells[row][col], cellX + padding, rowY + padding, Graphics.TOP | Graphics.LEFT);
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
		for (int col = 0; col < colCount; col++) {
			left += colWidths[col];
			g.drawLine(left, top, left, top + tableHeight);
		}

	}
}
