/*
 * Word-wraps a string into lines for a given width and paints them with a font. layout must run
 * after text, width, padding, font or indent fields change, because paint and paintBackground only
 * read the lines, line count and height it stores. Lines whose top lies above indentThreshold are
 * narrowed and shifted by indentWidth, and layout also records a caret position after the last
 * word.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Multi-line text block with content autosizing and word wrapping.
public final class TextBlock {
    public int x = 0;
    public int y = 0;
    public int color = 16777215;
    private Image image;
    private int alignment = 1;
    public String text;
    public TextLayout font = TextLayout.getDefault();
    public int width = 128;
    /**
     * Inner margin on every side; text width and clip are the block width minus twice this.
     */
    public int padding = 4;
    /**
     * -1 means no line limit; otherwise layout stops at this many lines and drops the rest of the
     * text.
     */
    private int maxLines = -1;
    private int height = 128;
    public String[] lines = null;
    private int lineCount = 0;
    /**
     * Lines starting less than indentThreshold pixels from the top are indented by indentWidth and
     * wrap that much sooner.
     */
    public int indentWidth = 0;
    public int indentThreshold = 0;
    public int caretX = 0;
    public int caretY = 0;
    /**
     * When false, lines end only at newline characters.
     */
    public boolean wrap = true;

    public TextBlock(String text, int maxLines) {
        this(text, null, 1);
        this.maxLines = maxLines;
    }

    public TextBlock(String text) {
        this(text, null, 1);
    }

    private TextBlock(String text, Image image, int alignment) {
        this.text = text;
        this.image = null;
    }

    public final void layout() {
        // Null text keeps no lines and only updates the height from the image, if there is one.
        if (this.text == null) {
            this.lines = null;
            if (this.image != null) {
                this.height = this.image.getHeight() + this.padding + this.padding;
            }
            return;
        }
        String content = this.text;
        int lineWidth = this.width - this.padding - this.padding;
        int lineTop = 0;
        String[] lineBuf = new String[8];
        int lineNum = 0;
        lineBuf[0] = new String();
        int wordStart = 0;
        int i = 0;
        // The loop runs one step past the end and treats that step as a space, so the last word is
        // flushed like any other.
        while (i <= content.length()) {
            char c = ' ';
            if (i < content.length()) {
                c = content.charAt(i);
            }
            if (c == ' ' || c == '\n') {
                // wordStart holds the start index of the word.
                String currentWord = content.substring(wordStart, i);
                wordStart = i + 1;
                // The first word on an unindented line is placed even when wider than the line, so
                // one long word never leaves an empty line behind.
                if (lineBuf[lineNum].length() <= 0 && lineTop >= this.indentThreshold) {
                    lineBuf[lineNum] = currentWord;
                } else {
                    String candidate = lineBuf[lineNum].length() == 0 ? currentWord : lineBuf[lineNum] + " " + currentWord;
                    int wrapWidth = lineWidth;
                    if (lineTop < this.indentThreshold) {
                        wrapWidth = lineWidth - this.indentWidth;
                    }
                    // With width 128 and padding 4 the line width is 120; if appending the word
                    // measures 130, the word starts a new line instead.
                    if (this.font.measure(candidate) > wrapWidth && this.wrap) {
                        ++lineNum;
                        if (this.maxLines != -1 && lineNum >= this.maxLines) {
                            --lineNum;
                            break;
                        }
                        lineTop += this.font.getHeight();
                        // The buffer grows eight entries at a time.
                        if (lineNum >= lineBuf.length) {
                            String[] temp = new String[lineBuf.length + 8];
                            System.arraycopy(lineBuf, 0, temp, 0, lineBuf.length);
                            lineBuf = temp;
                        }
                        lineBuf[lineNum] = currentWord;
                    } else {
                        lineBuf[lineNum] = candidate;
                    }
                }
                // A newline starts a new line, even right after a wrap; at the line limit the
                // text after it is dropped.
                if (c == '\n') {
                    ++lineNum;
                    if (this.maxLines != -1 && lineNum >= this.maxLines) {
                        --lineNum;
                        break;
                    }
                    lineTop += this.font.getHeight();
                    if (lineNum >= lineBuf.length) {
                        String[] temp = new String[lineBuf.length + 8];
                        System.arraycopy(lineBuf, 0, temp, 0, lineBuf.length);
                        lineBuf = temp;
                    }
                    lineBuf[lineNum] = new String();
                }
            }
            ++i;
        }
        if ((this.lineCount = 1 + lineNum) > 0) {
            int caretOffset = 0;
            // The caret sits after the last line's text, plus the indent when that line is still
            // within the indented band.
            if (lineTop < this.indentThreshold) {
                caretOffset = 0 + this.indentWidth;
            }
            caretOffset += this.font.measure(lineBuf[this.lineCount - 1]);
            this.caretX = this.padding + caretOffset;
            this.caretY = this.font.getHeight() + this.padding;
        }
        // Height counts every line plus both paddings: three lines of a 12 pixel font with padding
        // 4 give 24 plus 12 plus 8, which is 44.
        lineTop += this.font.getHeight();
        this.lines = lineBuf;
        this.height = lineTop + this.padding + this.padding;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void paint(Graphics g) {
        int left = this.padding + this.x;
        int lineY = this.padding + this.y;
        int lineHeight = this.font.getHeight();
        // clipRect narrows the caller's clip to the inner box and leaves it narrowed after return,
        // so text past the stored height is not drawn.
        g.clipRect(left, lineY, this.width - this.padding - this.padding, this.height - this.padding - this.padding);
        if (this.image != null) {
            g.drawImage(this.image, left + (this.width - this.padding - this.padding >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(this.color);
        int lineTop = 0;
        int i = 0;
        while (i < this.lineCount) {
            int indent = 0;
            if (lineTop < this.indentThreshold) {
                indent = this.indentWidth;
            }
            if (this.alignment == 2) {
                this.font.draw(g, this.lines[i], left + (this.width - this.padding - this.padding - indent) / 2 - this.font.measure(this.lines[i]) / 2, lineY, Graphics.TOP | Graphics.LEFT);
            } else {
                this.font.draw(g, this.lines[i], left + indent, lineY, Graphics.TOP | Graphics.LEFT);
            }
            lineY += lineHeight;
            lineTop += lineHeight;
            ++i;
        }
    }

    /**
     * Fills a rectangle behind each line's text in the caller's current colour, using the same
     * indent rule as paint, so both line up when drawn at the same position.
     */
    public final void paintBackground(Graphics g) {
        int left = this.padding + this.x;
        int lineY = this.padding + this.y;
        int lineHeight = this.font.getHeight();
        g.clipRect(left, lineY, this.width - this.padding - this.padding, this.height - this.padding - this.padding);
        int lineTop = 0;
        int i = 0;
        while (i < this.lineCount) {
            int indent = 0;
            if (lineTop < this.indentThreshold) {
                indent = this.indentWidth;
            }
            g.fillRect(left + indent, lineY, this.font.measure(this.lines[i]), this.font.getHeight());
            lineY += lineHeight;
            lineTop += lineHeight;
            ++i;
        }
    }
}
