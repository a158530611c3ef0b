import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * Bar chart screen. A "bar-chart-mode" starting with "h" (any case) gives horizontal bars, each
 * under its label. Any other value gives vertical bars plus a legend box of labels in groups of
 * three.
 */
public final class BarChart extends BaseScreen 
{
    private OptionListItem data;
    private ScrollingLabel titleLabel2;
    private ScrollingLabel legendLabels[];
    private int barColors[];
    private int borderColor = 0;
    private int backColor = 0x808080;

    /**
     * Counts down from 20 frames. While positive, bars are capped at (20 - animTicks)/20 of full
     * length, e.g. 25% when animTicks is 15.
     */
    private int animTicks = 20;

    private TextLayout font;
    private int textColor;

    private int chartX;
    private int chartY;
    private int chartWidth;
    private int chartHeight;
    private int rowCount;

    private boolean horizontal;
    private boolean inlineTitle;
    private int barThickness;
    private int barStep;
	
    private TextBlock title;

    public BarChart( OptionListItem l, ContentLoader cl, Timer t )
    {
        super( l, cl, t );
        horizontal = false;
        data = l;
        titleLabel2 = new ScrollingLabel( data.subtitle );
        title = new TextBlock("");
        legendLabels = new ScrollingLabel[data.values.length];
        for( int i = 0; i < data.values.length; i++ )
        {
            legendLabels[i] = new ScrollingLabel( l.labels[i] );
        }
        barColors = new int[data.values.length];

        {
            // Horizontal charts with an inline title paint it inside the content, so the ticker is
            // cleared to avoid showing it twice. applyStyles repeats this choice.
            String m = super.getStyles().getProp( "bar-chart-mode", super.getStyleName() );
            if( m != null && m.toLowerCase().startsWith( "h" ) )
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
     
    /**
     * Repaints only when the grow animation or a scrolling label actually advanced.
     */
    public final void tick()
    {
        super.tick();
		
        boolean updated = false;

        if( animTicks > 0 )
        {
            animTicks--;
            updated = true;
        }

        if( titleLabel2.tick( frameDelta ))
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
        // Returns early while data is unset, since everything below sizes itself from it.
        if( data == null )
        {
            return;
        }

        font = super.getTextFont();
		
        textColor = super.getTextColor();
        int legendTextColor = super.getStyles().getColorProp("legend-txt-clr", 
                                                       super.getStyleName(), 
                                                       textColor );
        titleLabel2.color = textColor;
        titleLabel2.setFont( font );
        for( int i = 0; i < legendLabels.length; i++ )
        {
            legendLabels[i].color = legendTextColor;
            legendLabels[i].setFont( font );
        }
        for( int i = 0; i < barColors.length; i++ )
        {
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
            String m = super.getStyles().getProp( "bar-chart-mode", super.getStyleName() );
            horizontal = ( m != null && m.toLowerCase().startsWith( "h" ));
        }

        inlineTitle = super.getStyles().getBoolProp("inline-title-flag", super.getStyleName(), false);

        if( horizontal )
        {
            // Each horizontal row is a label line plus a bar plus a 5 px gap. With font height 12,
            // the bar is 17 and the step is 34.
            barThickness = font.getHeight() + 5;
            barStep = font.getHeight() + barThickness + 5;
            chartHeight = 0;
            chartWidth = 0;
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
            // Vertical bars are as wide as the "100%" text, so a hint centred over a bar stays
            // within its width.
            barThickness = font.measure( "100%" );
            barStep = barThickness + 5;

            chartX = getScreenWidth() / 2;
            chartY = unitSize;

            // Number of legend groups of three labels, rounded up: 7 labels give 3 groups.
            rowCount = ( legendLabels.length / 3 );
            if( legendLabels.length % 3 != 0 )
            {
                rowCount++;
            }
            // Legend box width is 8 px of padding plus each group's width.
            chartWidth = 8;
            for( int i = 0; i < rowCount; i++ )
            {
                chartWidth += invokeCommand( i );
            }
            int rows = legendLabels.length;
            if( rows > 3 )
            {
                rows = 3;
            }
            if( rows == 0 )
            {
                chartHeight = 0;
            }
            else
            {
                // Always room for three labels, using the first label's height, plus 8 px padding.
                chartHeight = legendLabels[0].getHeight() * 3 + 8;
            }
        }
		
        setContentSize( getOverlay(), isFullscreen() );
    }

    /**
     * Width of one legend group: the widest label plus its height for the colour swatch. Labels 40
     * wide and 10 high give 52. The result is capped at half the screen width.
     */
    private int invokeCommand( int row ) 
    {
        int width = 0;
        int current = row * 3;
        for( int i = 0; i < 3; i++ )
        {
            if( current >= legendLabels.length )
            {
                break;
            }
            int w = 
                legendLabels[current].getWidth() + 
                legendLabels[current].getHeight();
            if( w > width ) 
            {
                width = w; 
            }
            current++;
        }
        if( width > getScreenWidth() / 2 )
        {
            return getScreenWidth() / 2;
        }
        return( width + 2 );
    }
	
    /**
     * Content width. Vertical charts take the larger of the bar run and the legend's right edge,
     * plus unitSize on each side.
     */
    private int getOverlay() 
    {
        int w;
        if( horizontal )
        {
            w = getScreenWidth();
        }
        else
        {
            w = barStep * legendLabels.length;
            if( chartX + chartWidth > w ) 
            {
                w = chartX + chartWidth;
            }
            w += unitSize << 1; 
        }
		
        return w;
    }
	
    /**
     * Content height. Horizontal charts need one barStep per label plus margins and titles.
     * Vertical charts use the content height, but never less than 140.
     */
    private int isFullscreen() 
    {
        int h;
        if( horizontal )
        {
            h = barStep * legendLabels.length + ( unitSize << 1 );
            if (this.title.text.length() > 0 && this.inlineTitle) {
                h += this.title.getHeight();
            }
            if( titleLabel2.text.length() > 0 ) 
            {
                h += titleLabel2.getHeight();
            }
        }
        else
        {
            h = getContentHeight();
            if( h < 140) 
            {
                h = 140;
            }
        }
        return h;
    }

    public final void paintContent(Graphics gr)
    {
        if( horizontal ) {
            if (this.inlineTitle) {
                title.x = unitSize;
                title.y = unitSize;
                title.paint(gr);
                super.applyContentClip( gr );
            }
        }

        titleLabel2.x = unitSize;
        if (title.text.length() > 0) {
            titleLabel2.y = title.getHeight() + unitSize;
        } else {
            titleLabel2.y = unitSize;
        }
        titleLabel2.width = getScreenWidth() / 2 - unitSize;
        titleLabel2.paint( gr );
        super.applyContentClip( gr );

        int textY = unitSize;
        int textHeight = unitSize;
        if( horizontal )
        {
            if (this.title.text.length() > 0) {
                textY += this.title.getHeight();
            }
            if( titleLabel2.text.length() > 0 )
            {
                textY += titleLabel2.getHeight();
            }
            int x = unitSize;
            int width = getOverlay() - unitSize - unitSize;
            int height = isFullscreen() - textY - textHeight;
			
            int persent = font.measure( "100%" );
            // Leaves room right of each bar for the "100%"-wide hint plus its 5 px gap.
            int chartWidth = width - persent - 5;
            int w = chartWidth * ( 20 - animTicks ) / 20; 
    			
            for( int i = 0; i < legendLabels.length; i++ )
            {
                int barWidth = 0;
                legendLabels[i].width = width;
                legendLabels[i].x = x;
                legendLabels[i].y = textY;
                legendLabels[i].color = textColor;
                legendLabels[i].paint( gr );
                super.applyContentClip( gr );
							
                // Bar length is proportional to value/mode, so values 30 with mode 60 over 100 px
                // give 50. A mode of 0 draws empty bars instead of dividing by zero.
                barWidth = 
                    data.mode == 0 ? 
                    0 : 
                    data.values[i] * chartWidth / data.mode;
                if (animTicks > 0 && barWidth > w) {
                    barWidth = w;
                }
                int barY = textY + font.getHeight();
                gr.setColor(barColors[i]);
                gr.fillRect(x, barY, barWidth, barThickness);
                gr.setColor(textColor);
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
                font.draw(gr, data.hints[i], 
                          x + barWidth + 5, 
                          barY + barThickness - 4, 
                          36);
                textY = barY + ( barThickness + 5 );
            }
        }
        else
        {
            textY += chartHeight + 2;
            int x = unitSize;
            int width = getOverlay() - unitSize - unitSize;
            int height = isFullscreen() - textY - textHeight;

            int textHeight2 = font.getHeight();
            int indent = 5;
            int barHeight = height - textHeight2 - 2;
            int w = barHeight * (20 - animTicks) / 20;
            // With mode 0, neither bars nor hints are painted.
            if (data.mode > 0) { 
                // Paint the bars.
                int bx = x + indent;
                for (int i = 0; i < data.values.length; i++ ) {
                    // Bars that would cross the content's right edge are dropped, not wrapped,
                    // along with all later ones.
                    if (bx + barThickness > x + width) {
                        break;
                    }
                    // Bars grow upward from the bottom edge at textY + height.
                    int barH = data.values[i] * barHeight / data.mode;
                    if (animTicks > 0 && barH > w) {
                        barH = w;
                    }
                    gr.setColor(barColors[i]);
                    gr.fillRect(bx, textY + height - barH, barThickness, barH);
                    bx += barThickness;
                    bx += indent;
                }

                // Paint the labels.
                int minY = textY + textHeight2;
                int itemY = Integer.MAX_VALUE;
                int hintWidth2 = Integer.MIN_VALUE;
                int bx2 = x + indent;
                gr.setColor(textColor);
                for (int i = 0; i < data.values.length; i++ ) {
                    if (bx2 + barThickness > x + width) {
                        break;
                    }
                    int barH = data.values[i] * barHeight / data.mode;
                    // Hints appear only once their bar has stopped growing.
                    if (animTicks <= 0 || barH <= w) {
                        int hintWidth = font.measure(data.hints[i]);
                        int hintY = textY + height - barH - 2;
                        int hintX = bx2 + (barThickness / 2) - (hintWidth / 2);
                        // A hint overlapping the previous one is lifted one text line above it.
                        // The initial extremes mean the first hint never moves.
                        if (hintY < itemY + textHeight2 && 
                            hintY > itemY - textHeight2 &&
                            hintX < hintWidth2) {
                            hintY = itemY - textHeight2;
                        }
                        // Clamped so no hint is drawn above the first text line.
                        font.draw(gr, data.hints[i], hintX, hintY < minY ? minY : hintY, 36);
                        itemY = hintY;
                        hintWidth2 = hintX + font.measure(data.hints[i]);
                    }
                    bx2 += barThickness;
                    bx2 += indent;
                }
            }

            // The legend box is painted after the bars, so it covers them where they meet.
            gr.setColor( backColor );
            gr.fillRect( chartX, chartY, chartWidth, chartHeight );
            gr.setColor( borderColor );
            gr.drawRect( chartX, chartY, chartWidth, chartHeight );
			
            int current = 0;
            int x2 = chartX + 4;
            for( int row = 0; row < rowCount; row++ )
            {
                int w2 = invokeCommand( row );
                int y = chartY + 4;
                for( int i = 0; i < 3; i++ )
                {
                    if( current >= legendLabels.length )
                    {
                        break;
                    }
                    int h = legendLabels[current].getHeight();
							
                    // Each label is shifted right by its height, leaving a square for the colour
                    // swatch, inset 2 px on every side.
                    legendLabels[current].width = w2 - h;
                    legendLabels[current].x = x2 + h;
                    legendLabels[current].y = y;
                    legendLabels[current].paint( gr );
                    super.applyContentClip( gr );

                    gr.setColor( barColors[current] );
                    gr.fillRect( x2 + 2, y + 2, h - 4, h - 4 );
							
                    current++;
                    y += h;
                }
                x2 += w2;
            }
        }
    }
		
    /**
     * Carries over animation progress so the bars keep their current growth instead of restarting.
     */
    public final void copyFrom( Screen2 src )
    {
        if( src instanceof BarChart )
        {
            this.animTicks = ( (BarChart) src ).animTicks;
        }
    }
}
