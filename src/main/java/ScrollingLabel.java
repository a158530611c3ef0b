import javax.microedition.lcdui.Graphics;

    /**
     * Single-line label. With the truncate flag set, the text is never moved and overlong text is
     * cut with "...". Otherwise tick slides overlong text left and jumps back.
     */
    public final class ScrollingLabel {

    public TextLayout font;
    public String text;
    public String alignment = "";
    private int textWidth;
    public int padding;
    public int color;
    public int x;
    public int y;
    public int width;
    public int scrollOffset;
    private int scrollTimer = 0;
    private int scrollState = 0;
    public boolean masked = false;
    private boolean truncate = false;
    public int caretColor = 0;

    public ScrollingLabel(String text, boolean truncate) {
        this(text);
        this.truncate = truncate;
    }

    public ScrollingLabel(String text) {
        this.font = TextLayout.getDefault();
        this.setText(text);
        this.x = 0;
        this.y = 0;
        this.width = 100;
        this.padding = 2;
        this.color = 0xffffff;
        this.resetScroll();
    }

    /**
     * This method is called periodically and does all the scrolling
     *
     * @param time time elapsed since last call
     */
    public final boolean tick(int time) {

        if (this.truncate) {
            this.scrollOffset = 0;
            return false;
        }

        if (this.getScrollLimit() <= 0) {
            this.scrollOffset = 0;
            return false;
        }
        // Timing: wait 500 before the first step, step 5 pixels every 100, hold 300 at the end,
        // then reset. E.g. with a 32 px overflow, offsets run -5 to -30, then -35 is clamped to
        // -32 and held.
        scrollTimer -= time;
        if (scrollTimer >= 0) {
            return false;
        }
        scrollTimer = 100;
        if (scrollState == 0) {
            this.scrollOffset -= 5;
            if (-this.scrollOffset > this.getScrollLimit()) {
                this.scrollOffset = -this.getScrollLimit();
                this.scrollTimer *= 3;
                scrollState = 1;
            }
        } else if (scrollState == 1) {
            this.resetScroll();
        }
        // Returns true whenever the offset or state changed, so the caller can repaint.
        return true;
    }

    public final void resetScroll() {
        this.scrollTimer = 500;
        this.scrollOffset = this.scrollState = 0;
    }

    public final void setText(String text) {
        this.text = text;
        this.textWidth = this.font.measure(text);
    }

    public final void setFont(TextLayout font) {
        this.font = font;
        this.textWidth = this.font.measure(this.text);
    }

    public final int getHeight() {
        return this.font.getHeight() + padding + padding;
    }

    private int getScrollLimit() {
        // e.g. width 100, padding 2 and text 130 wide give a limit of 34.
        int maxWidth = width - padding - padding;
        if (maxWidth > this.textWidth) {
            return 0;
        } else {
            return this.textWidth - maxWidth;
        }
    }

    public final void paint(Graphics g) {
        g.clipRect(this.x + this.padding, this.y, this.width - this.padding - this.padding, this.getHeight());

        g.setColor(this.color);
        String shown = this.text;
        if (masked && shown.length() != 0) {
            shown = "*****";
        }

        // Truncate with an ellipsis if the text is too long and this label does not scroll
        if (this.truncate && this.textWidth + this.padding + this.padding > this.width) {

            // Characters are dropped until text, padding and ellipsis fit. Trim keeps a space from
            // ending up before "...".
            for (; ((this.font.measure(shown)) + (this.padding << 1) +
                    this.font.measure("...") > this.width);) {
                shown = shown.substring(0, shown.length() - 1); // remove character
            }

            shown = shown.trim() + "...";
        }

        // Centre and right alignment apply only when the text is narrower than the label.
        // Otherwise it is drawn left-aligned with the scroll offset.
        if (this.textWidth < width && this.alignment.equals("CENTER")) {
            this.font.draw(g, shown, this.x + this.width / 2, this.y + this.padding, Graphics.HCENTER | Graphics.TOP);
        } else if (this.textWidth < width && this.alignment.equals("RIGHT")) {
            this.font.draw(g, shown, this.x + this.width - this.padding, this.y + this.padding, Graphics.TOP | Graphics.RIGHT);
        } else {
            font.draw(g, shown, this.x + this.padding + this.scrollOffset, this.y + this.padding, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final int getWidth() {
        return this.textWidth + padding + padding;
    }
}
