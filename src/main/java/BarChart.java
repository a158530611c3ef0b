/*
 * Draws an OptionListItem's values as a bar chart: either vertical columns with a boxed legend, or
 * horizontal bars that each sit under their own label. applyStyles reads colours, the chart mode
 * and the inline-title flag, then derives bar sizes, legend geometry and the content size.
 * paintContent lays everything out from those fields and needs the font that applyStyles sets, so
 * styling must come before painting. tick counts animTicks down from 20, and while it is above
 * zero every bar is capped at a growing share of its full length. copyFrom carries that counter
 * over from another BarChart.
 */
import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class BarChart extends BaseScreen 
{
    private OptionListItem data;
    private ScrollingLabel subtitleLabel;
    /**
     * One scrolling label per value; they are the legend entries in vertical mode and the row
     * captions in horizontal mode.
     */
    private ScrollingLabel legendLabels[];
    private int barColors[];
    private int borderColor = 0;
    private int backColor = 0x808080;

    /**
     * Frames of grow-in animation left; bars are drawn at full length once this reaches zero. The
     * 20 matches the divisor used for growLimit in paintContent.
     */
    private int animTicks = 20;

    private TextLayout font;
    private int textColor;

    private int legendX;
    private int legendY;
    private int legendWidth;
    private int legendHeight;
    /**
     * Number of legend columns, each holding up to three labels.
     */
    private int legendGroups;

    private boolean horizontal;
    private boolean inlineTitle;
    private int barThickness;
    /**
     * Distance between bars: a label row plus a bar plus a 5 px gap when horizontal, a bar plus a
     * 5 px gap when vertical.
     */
    private int barStep;
	
    /**
     * Stays an empty TextBlock unless applyStyles builds an inline title for a horizontal chart;
     * paintContent checks its text length to decide whether to reserve space for it.
     */
    private TextBlock title;

    public BarChart( OptionListItem item, ContentLoader loader, Timer timer )
    {
        super( item, loader, timer );
        horizontal = false;
        data = item;
        subtitleLabel = new ScrollingLabel( data.subtitle );
        title = new TextBlock("");
        // Each value takes the label at the same index, so item.labels needs at least one entry
        // per value.
        legendLabels = new ScrollingLabel[data.values.length];
        for( int i = 0; i < data.values.length; i++ )
        {
            legendLabels[i] = new ScrollingLabel( item.labels[i] );
        }
        // Filled per index by applyStyles.
        barColors = new int[data.values.length];

        {
            // Horizontal charts with an inline title paint it inside the content, so the ticker is
            // cleared to avoid showing it twice. applyStyles repeats this choice.
            String mode = super.getStyles().getProp( "bar-chart-mode", super.getStyleName() );
            if( mode != null && mode.toLowerCase().startsWith( "h" ) )
            {
                if (super.getStyles().getBoolProp("inline-title-flag", super.getStyleName(), false)) {
                    super.setTicker("");
                } else {
                    super.setTicker( data.title );
                }
            } else {
                super.setTicker( data.title );
            }
        }
    }
     
    public final void tick()
    {
        super.tick();
		
        boolean updated = false;

        // Every step of the countdown forces a repaint so the bars visibly grow.
        if( animTicks > 0 )
        {
            animTicks--;
            updated = true;
        }

        // Labels scroll by frameDelta and report whether they moved, so the screen is only
        // refreshed when something changed.
        if( subtitleLabel.tick( frameDelta ))
        {
            updated = true;
        }
        for( int i = 0; i < legendLabels.length; i++ )
        {
            if( legendLabels[i].tick( frameDelta ))
            {
                updated = true;
            }
        }

        if( updated )
        {
            refreshScreen();
        }
    }

    public final void applyStyles()
    {
        super.applyStyles();
        // data is assigned only after super(...) returns, so a call made while the superclass
        // constructor runs sees null and skips styling.
        if( data == null )
        {
            return;
        }

        font = super.getTextFont();
		
        textColor = super.getTextColor();
        // Legend text falls back to the general text colour when no legend colour is styled.
        int legendTextColor = super.getStyles().getColorProp("legend-txt-clr", 
                                                       super.getStyleName(), 
                                                       textColor );
        subtitleLabel.color = textColor;
        subtitleLabel.setFont( font );
        for( int i = 0; i < legendLabels.length; i++ )
        {
            legendLabels[i].color = legendTextColor;
            legendLabels[i].setFont( font );
        }
        for( int i = 0; i < barColors.length; i++ )
        {
            // One colour key per bar index, such as bar0-clr and bar1-clr; unstyled bars get
            // 0xF34949.
            barColors[i] = super.getStyles().getColorProp("bar" + i + "-clr", 
                                                    super.getStyleName(), 
                                                    0xF34949 );
        }
        borderColor = super.getStyles().getColorProp("legend-out-clr", 
                                               super.getStyleName(), 
                                               0 );
        backColor = super.getStyles().getColorProp("legend-bkg-clr", 
                                             super.getStyleName(), 
                                             0x808080 );

        
        {
            String mode = super.getStyles().getProp( "bar-chart-mode", super.getStyleName() );
            // Any mode beginning with h or H selects horizontal; a missing property means
            // vertical.
            horizontal = ( mode != null && mode.toLowerCase().startsWith( "h" ));
        }

        inlineTitle = super.getStyles().getBoolProp("inline-title-flag", super.getStyleName(), false);

        if( horizontal )
        {
            // With a 12 px font a bar is 17 px thick and each row takes 12 + 17 + 5 = 34 px.
            barThickness = font.getHeight() + 5;
            barStep = font.getHeight() + barThickness + 5;
            // Horizontal charts have no legend box; the labels sit above their bars instead.
            legendHeight = 0;
            legendWidth = 0;
            if (inlineTitle) {
                super.setTicker("");
                this.title = new TextBlock(this.data.title);
                this.title.color = super.getTitleTextColor();
                this.title.font = super.styles.getFontProp("title-font", super.getStyleName() );
                this.title.width = super.getScreenWidth() - scrollBarWidth; 
                this.title.layout();
            } else {
                super.setTicker( data.title );
            }
        }
        else
        {	
            // Vertical bars are exactly as wide as the string 100% in the chart font.
            barThickness = font.measure( "100%" );
            barStep = barThickness + 5;

            legendX = getScreenWidth() / 2;
            legendY = unitSize;

            // Ceiling of labels / 3: seven labels give three groups of 3, 3 and 1.
            legendGroups = ( legendLabels.length / 3 );
            if( legendLabels.length % 3 != 0 )
            {
                legendGroups++;
            }
            // 8 px of padding plus the width of every group.
            legendWidth = 8;
            for( int i = 0; i < legendGroups; i++ )
            {
                legendWidth += legendGroupWidth( i );
            }
            int rows = legendLabels.length;
            if( rows > 3 )
            {
                rows = 3;
            }
            // Once any label exists, the box is sized for three rows even if there are fewer
            // labels; with none it has zero height.
            if( rows == 0 )
            {
                legendHeight = 0;
            }
            else
            {
                legendHeight = legendLabels[0].getHeight() * 3 + 8;
            }
        }
		
        // Both dimensions depend on the fields set above, so the content size is recomputed on
        // every restyle.
        setContentSize( computeContentWidth(), computeContentHeight() );
    }

    /**
     * Width of one legend column: the widest label plus its height, leaving a square for the
     * colour swatch, plus 2 px, capped at half the screen without the 2 px. Widths 40, 55 and 30
     * at height 12 give 67, returned as 69; on a 128 px screen a 70 px label would give 64.
     */
    private int legendGroupWidth( int group ) 
    {
        int width = 0;
        int current = group * 3;
        for( int i = 0; i < 3; i++ )
        {
            if( current >= legendLabels.length )
            {
                break;
            }
            int labelWidth = 
                legendLabels[current].getWidth() + 
                legendLabels[current].getHeight();
            if( labelWidth > width ) 
            {
                width = labelWidth; 
            }
            current++;
        }
        if( width > getScreenWidth() / 2 )
        {
            return getScreenWidth() / 2;
        }
        return( width + 2 );
    }
	
    private int computeContentWidth() 
    {
        int width;
        if( horizontal )
        {
            width = getScreenWidth();
        }
        else
        {
            // Vertical width is the bar run or the legend's right edge, whichever is larger: 5
            // bars at step 30 give 150, but a legend at x 64 and 100 px wide pushes it to 164.
            width = barStep * legendLabels.length;
            if( legendX + legendWidth > width ) 
            {
                width = legendX + legendWidth;
            }
            // Adds one unit of margin on each side.
            width += unitSize << 1; 
        }
		
        return width;
    }
	
    private int computeContentHeight() 
    {
        int height;
        if( horizontal )
        {
            // Rows plus a unit of margin top and bottom, plus the inline title and subtitle when
            // they have text.
            height = barStep * legendLabels.length + ( unitSize << 1 );
            if (this.title.text.length() > 0 && this.inlineTitle) {
                height += this.title.getHeight();
            }
            if( subtitleLabel.text.length() > 0 ) 
            {
                height += subtitleLabel.getHeight();
            }
        }
        else
        {
            // Vertical charts use the base screen's content height, but never less than 140 px.
            height = getContentHeight();
            if( height < 140) 
            {
                height = 140;
            }
        }
        return height;
    }

    public final void paintContent(Graphics gr)
    {
        if( horizontal ) {
            if (this.inlineTitle) {
                title.x = unitSize;
                title.y = unitSize;
                title.paint(gr);
                // Painting a text element can change the clip, so the content clip is restored
                // after each one.
                super.applyContentClip( gr );
            }
        }

        subtitleLabel.x = unitSize;
        if (title.text.length() > 0) {
            // The subtitle goes below the title when the title has text.
            subtitleLabel.y = title.getHeight() + unitSize;
        } else {
            subtitleLabel.y = unitSize;
        }
        // The subtitle scrolls within the left half of the screen, beside the legend in vertical
        // mode.
        subtitleLabel.width = getScreenWidth() / 2 - unitSize;
        subtitleLabel.paint( gr );
        super.applyContentClip( gr );

        int textY = unitSize;
        int textHeight = unitSize;
        if( horizontal )
        {
            if (this.title.text.length() > 0) {
                textY += this.title.getHeight();
            }
            if( subtitleLabel.text.length() > 0 )
            {
                textY += subtitleLabel.getHeight();
            }
            int x = unitSize;
            int width = computeContentWidth() - unitSize - unitSize;
            int height = computeContentHeight() - textY - textHeight;
			
            int percentWidth = font.measure( "100%" );
            // Leaves room to the right of the longest bar for its hint: the width of 100% plus a 5
            // px gap.
            int barArea = width - percentWidth - 5;
            // During animation no bar may pass this length: with barArea 100 and animTicks 15 it
            // is 100 * 5 / 20 = 25.
            int growLimit = barArea * ( 20 - animTicks ) / 20; 
    			
            for( int i = 0; i < legendLabels.length; i++ )
            {
                int barWidth = 0;
                legendLabels[i].width = width;
                legendLabels[i].x = x;
                legendLabels[i].y = textY;
                // Horizontal rows use the general text colour, not the legend colour set by
                // applyStyles.
                legendLabels[i].color = textColor;
                legendLabels[i].paint( gr );
                super.applyContentClip( gr );
							
                // data.mode is the value that maps to a full-length bar: value 30 with mode 60 and
                // barArea 100 gives 50. A mode of 0 gives empty bars instead of dividing by zero.
                barWidth = 
                    data.mode == 0 ? 
                    0 : 
                    data.values[i] * barArea / data.mode;
                if (animTicks > 0 && barWidth > growLimit) {
                    barWidth = growLimit;
                }
                int barY = textY + font.getHeight();
                gr.setColor(barColors[i]);
                gr.fillRect(x, barY, barWidth, barThickness);
                gr.setColor(textColor);
                // The hint is drawn 5 px past the end of the bar, anchored at its bottom 4 px
                // above the bar's lower edge.
                font.draw(gr, data.hints[i], 
                          x + barWidth + 5, 
                          barY + barThickness - 4, 
                          Graphics.BOTTOM | Graphics.LEFT);
                // The next row starts after the bar and a 5 px gap, which matches barStep.
                textY = barY + ( barThickness + 5 );
            }
        }
        else
        {
            // Vertical bars begin 2 px below the legend box.
            textY += legendHeight + 2;
            int x = unitSize;
            int width = computeContentWidth() - unitSize - unitSize;
            int height = computeContentHeight() - textY - textHeight;

            int lineHeight = font.getHeight();
            int indent = 5;
            // Keeps one text line plus 2 px free above the tallest bar for its hint.
            int barHeight = height - lineHeight - 2;
            int growLimit = barHeight * (20 - animTicks) / 20;
            // With a mode of zero or less, neither bars nor hints are drawn, only the legend.
            if (data.mode > 0) { 
                // Paint the bars.
                int barX = x + indent;
                for (int i = 0; i < data.values.length; i++ ) {
                    // A bar that would pass the content's right edge is dropped, along with every
                    // bar after it.
                    if (barX + barThickness > x + width) {
                        break;
                    }
                    // Value 40 with mode 80 and barHeight 100 gives 50; the bar is bottom-aligned
                    // at textY + height and grows upward.
                    int barH = data.values[i] * barHeight / data.mode;
                    if (animTicks > 0 && barH > growLimit) {
                        barH = growLimit;
                    }
                    gr.setColor(barColors[i]);
                    gr.fillRect(barX, textY + height - barH, barThickness, barH);
                    barX += barThickness;
                    barX += indent;
                }

                // Paint the labels.
                int minY = textY + lineHeight;
                // These sentinels make the first hint never count as overlapping.
                int prevHintY = Integer.MAX_VALUE;
                int prevHintRight = Integer.MIN_VALUE;
                int hintBarX = x + indent;
                gr.setColor(textColor);
                for (int i = 0; i < data.values.length; i++ ) {
                    // The same stopping rule as the bar loop keeps each hint over its own bar.
                    if (hintBarX + barThickness > x + width) {
                        break;
                    }
                    int barH = data.values[i] * barHeight / data.mode;
                    // A hint appears only once growLimit no longer holds its bar back, so hints
                    // pop in as the bars finish growing.
                    if (animTicks <= 0 || barH <= growLimit) {
                        int hintWidth = font.measure(data.hints[i]);
                        int hintY = textY + height - barH - 2;
                        int hintX = hintBarX + (barThickness / 2) - (hintWidth / 2);
                        // If this hint is within a line of the previous one vertically and starts
                        // before that one ends, it is lifted one line above it.
                        if (hintY < prevHintY + lineHeight && 
                            hintY > prevHintY - lineHeight &&
                            hintX < prevHintRight) {
                            hintY = prevHintY - lineHeight;
                        }
                        // Hints are never drawn above minY; prevHintY keeps the unclamped value
                        // for the next comparison.
                        font.draw(gr, data.hints[i], hintX, hintY < minY ? minY : hintY, Graphics.BOTTOM | Graphics.LEFT);
                        prevHintY = hintY;
                        prevHintRight = hintX + font.measure(data.hints[i]);
                    }
                    hintBarX += barThickness;
                    hintBarX += indent;
                }
            }

            // The legend box is filled first and then outlined, so its labels and swatches paint
            // on top.
            gr.setColor( backColor );
            gr.fillRect( legendX, legendY, legendWidth, legendHeight );
            gr.setColor( borderColor );
            gr.drawRect( legendX, legendY, legendWidth, legendHeight );
			
            int current = 0;
            int groupX = legendX + 4;
            // Each group is one column of up to three labels, placed left to right.
            for( int group = 0; group < legendGroups; group++ )
            {
                int groupWidth = legendGroupWidth( group );
                int y = legendY + 4;
                for( int i = 0; i < 3; i++ )
                {
                    if( current >= legendLabels.length )
                    {
                        break;
                    }
                    int labelHeight = legendLabels[current].getHeight();
							
                    // The label's text starts one label-height in from the group's edge, leaving a
                    // square for its swatch.
                    legendLabels[current].width = groupWidth - labelHeight;
                    legendLabels[current].x = groupX + labelHeight;
                    legendLabels[current].y = y;
                    legendLabels[current].paint( gr );
                    super.applyContentClip( gr );

                    gr.setColor( barColors[current] );
                    // The swatch is inset 2 px inside that square: with a 12 px label it is 8 by
                    // 8.
                    gr.fillRect( groupX + 2, y + 2, labelHeight - 4, labelHeight - 4 );
							
                    current++;
                    y += labelHeight;
                }
                groupX += groupWidth;
            }
        }
    }
		
    public final void copyFrom( ContentScreen src )
    {
        if( src instanceof BarChart )
        {
            // Replacing one bar chart with another keeps the animation where it was, instead of
            // restarting the growth.
            this.animTicks = ( (BarChart) src ).animTicks;
        }
    }
}
