/*
 * Measures and draws text either with a device font or with a sprite strip in which each frame is
 * one character from chars. The glyph path is used only when the sprite has at least one frame per
 * character; otherwise every method uses the font. Padding strings are percentages resolved
 * against the line height. bold returns a copy with a restyled font and leaves the original
 * unchanged.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout
{
    /**
     * One shared layout built from the default font and returned by getDefault.
     */
    private static TextLayout DEFAULT = new TextLayout(Font.getDefaultFont());
    private Font font;
    private SpriteWidget glyphs;
    private String chars;
    private boolean caseSensitive;
    private int topPadding = 2;
    private int bottomPadding = 1;

    public static TextLayout getDefault()
    {
        return DEFAULT;
    }

    public static TextLayout forSize(int fontSize)
    {
        return new TextLayout(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize));
    }

    public static TextLayout forStyle(int face, int style, int size)
    {
        return new TextLayout(Font.getFont(face, style, size));
    }

    private TextLayout(Font font)
    {
        this.font = font;
        // Font layouts get 10% padding above and below the text.
        this.setTopPadding("10%");
        this.setBottomPadding("10%");
    }

    private TextLayout(TextLayout layout)
    {
        this.font = layout.font;
        this.glyphs = layout.glyphs;
        this.chars = layout.chars;
        this.caseSensitive = layout.caseSensitive;
        this.topPadding = layout.topPadding;
        this.bottomPadding = layout.bottomPadding;
    }

    public TextLayout(SpriteWidget widget, String text, boolean sensitive)
    {
        // The glyph constructor sets no padding, so topPadding and bottomPadding keep their
        // defaults of 2 and 1. Case-insensitive sets are stored in lower case to match the lookup
        // in draw.
        this.glyphs = widget;
        this.caseSensitive = sensitive;

        if (sensitive)
        {
            this.chars = text;
        }
        else
        {
            this.chars = text.toLowerCase();
        }

        this.font = Font.getDefaultFont();
    }

    public final void setPadding(String top, String bottom)
    {
        this.setTopPadding(top);
        this.setBottomPadding(bottom);
    }

    private void setTopPadding(String value)
    {
        try
        {
            this.topPadding = this.computeSpacing(value);

            if (this.font != null)
            {
                // The shift binds after the subtraction, so half the space below the baseline is
                // added: for example, height 16 and baseline 13 add (16 - 13) >> 1 = 1.
                this.topPadding += this.font.getHeight() - this.font.getBaselinePosition() >> 1;
            }
        }
        catch (Exception ex)
        {
            // A malformed value is logged and the previous padding is kept.
            Log.printError("Malformed font padding", ex);
        }
    }

    private void setBottomPadding(String value)
    {
        try
        {
            this.bottomPadding = this.computeSpacing(value);
        }
        catch (Exception ex)
        {
            Log.printError("Malformed font padding", ex);
        }
    }

    private int computeSpacing(String padding)
    {
        // Percentages are taken of the glyph cell height in glyph mode and of the font height
        // otherwise.
        return StyledValue.parsePercent(padding, this.usesGlyphs() ? this.glyphs.height : this.font.getHeight());
    }

    private boolean usesGlyphs()
    {
        // Font-only layouts have glyphs null, so chars is only read when a sprite is present.
        return this.glyphs != null && this.glyphs.getFrameCount() >= this.chars.length();
    }

    public final int getHeight()
    {
        // Glyph height is the bare cell height; font height adds both paddings.
        return this.usesGlyphs() ? this.glyphs.height : this.font.getHeight() + this.topPadding + this.bottomPadding;
    }

    public final int measure(String text)
    {
        // Glyph cells are fixed width, so width is the cell width times the character count.
        return this.usesGlyphs() ? this.glyphs.width * text.length() : this.font.stringWidth(text);
    }

    public final void draw(Graphics graphics, String text, int x, int y, int anchor)
    {
        if (this.usesGlyphs())
        {
            int count = text.length();
            int cellWidth = this.glyphs.width;
            int cellHeight = this.glyphs.height;

            // BASELINE is treated like BOTTOM. For 3 characters in 8-pixel cells, RIGHT moves x
            // left by 24 and HCENTER by 24 >> 1 = 12.
            if ((anchor & Graphics.BASELINE) != 0 || (anchor & Graphics.BOTTOM) != 0)
            {
                y -= cellHeight;
            }

            if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= cellHeight >> 1;
            }

            if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= cellWidth * count;
            }

            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= cellWidth * count >> 1;
            }

            for (int i = 0; i < count; i++)
            {
                int index;

                if (this.caseSensitive)
                {
                    index = this.chars.indexOf(text.charAt(i));
                }
                else
                {
                    index = this.chars.indexOf(Character.toLowerCase(text.charAt(i)));
                }

                // Characters missing from the set draw nothing but still advance one cell.
                if (index >= 0 && index < this.glyphs.getFrameCount())
                {
                    this.glyphs.setFrame(index);
                    this.glyphs.setPosition(x, y);
                    this.glyphs.paint(graphics);
                }

                x += cellWidth;
            }
        }
        else
        {
            graphics.setFont(this.font);
            // The font path moves y down by topPadding, so the padding sits above the drawn text.
            graphics.drawString(text, x, y + this.topPadding, anchor);
        }
    }

    public final TextLayout bold(boolean bold)
    {
        TextLayout layout = new TextLayout(this);
        // Only the bold bit of the style is set or cleared; face and size are kept from the
        // current font.
        layout.font = Font.getFont(this.font.getFace(),
            bold ? this.font.getStyle() | Font.STYLE_BOLD : this.font.getStyle() & ~Font.STYLE_BOLD, this.font.getSize());
        return layout;
    }
}
