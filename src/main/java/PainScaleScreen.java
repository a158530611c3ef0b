/*
 * Shows a 0 to 10 pain level as a filled bar and lets keys, held keys and pointer taps change it.
 * The level starts from MigraineDiaryController.painIntensity and is written back through
 * setPainLevel, which clamps it. onKeyPress sets the level and arms auto-repeat, tick repeats the
 * pending button while it is held, and onKeyRelease stops the repeat.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Implements pain scale screen
 */

public final class PainScaleScreen extends BaseScreen
{
    /**
     * Source form
     */

    private PainIntensityForm source;

    /**
     * Hint text block
     */

    private TextBlock hintBlock;

    /**
     * Current value
     */

    private int level = 0;

    /**
     * Pending key code
     */

    private int pendingAction = 0;

    /**
     * Timer for pending key
     */

    private int holdTimer = 0;

    /**
     * Creates a pain scale screen from form
     */

    public PainScaleScreen(PainIntensityForm form, ContentLoader loader, Timer timer)
    {
        super(form, loader, timer);
        super.setTicker(form.tickerText);
        this.source = form;
        this.level = MigraineDiaryController.painIntensity;
    }

    /**
     * Initialize
     */

    public final void applyStyles()
    {
        super.applyStyles();
        this.hintBlock = null;

        if (this.source.hint != null && this.source.hint.length() > 0)
        {
            this.hintBlock = new TextBlock(this.source.hint);
            hintBlock.width = BaseScreen.getScreenWidth();
            hintBlock.color = super.getTextColor();
            hintBlock.layout();
        }
    }

    /**
     * Sets current level
     */

    private void setPainLevel(int value)
    {
        // Out-of-range values are clamped rather than rejected: -1 becomes 0 and 11 becomes 10.
        if (value < 0)
        {
            value = 0;
        }

        if (value > 10)
        {
            value = 10;
        }

        this.level = value;
        MigraineDiaryController.painIntensity = this.level;
    }

    /**
     * Paints screen
     */

    public final void paintContent(Graphics g)
    {
        g.setColor(0xFF8C00);

        int w = BaseScreen.getScreenWidth();
        int h = super.getContentHeight();
        // The bar is filled up from the bottom in proportion to the level; for example, h = 200
        // and level 7 give bar = 140, drawn from y = 60 down.
        int bar = h * this.level / 10;
        g.fillRect(0, h - bar, BaseScreen.getScreenWidth(), bar);
        TextLayout font = super.getTextFont();
        int x = w * 4 / 5;
        int y = h / 2 - font.getHeight() / 2;
        String levelText = Integer.toString(this.level);
        g.setColor(0);

        // Nine tick marks sit at each tenth of the height, between x = 10 and 15.
        for (int i = 1; i < 10; i++)
        {
            g.drawLine(10, h - h * i / 10, 15, h - h * i / 10);
        }

        g.drawString("10 worst pain", 10, 0, Graphics.LEFT | Graphics.TOP);
        g.drawString("0 no pain", 10, h, Graphics.LEFT | Graphics.BOTTOM);

        // Level 0 draws no number; any other level is drawn at four-fifths of the width and
        // centred vertically.
        if (this.level != 0)
        {
            font.draw(g, levelText, x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Adjusts levels by keystrokes
     */

    public final void onKeyPress(int keyCode, int buttonId)
    {
        if (uiDisabled)
        {
            return;
        }

        // Replacing buttonId for '2' and '8' keeps these digit keys out of the UP and DOWN checks
        // below, so they only set the digit level.
        if (keyCode == '2')
        {
            buttonId = -999;
        }

        if (keyCode == '8')
        {
            buttonId = -999;
        }

        // Storing the button starts auto-repeat. tick() repeats it once 150 has been counted down
        // by frameDelta, then every 100, until onKeyRelease clears it.
        this.pendingAction = buttonId;
        this.holdTimer = 150;

        if (buttonId == Canvas.UP)
        {
            this.setPainLevel(this.level + 1);
        }

        if (buttonId == Canvas.DOWN)
        {
            this.setPainLevel(this.level - 1);
        }

        if (keyCode >= '0' && keyCode <= '9')
        {
            // A '0' pressed while the level is 1 gives 10, so typing 1 then 0 reaches 10; in every
            // other case '0' sets the level to 0.
            if (keyCode == '0' && this.level == 1)
            {
                this.setPainLevel(10);
            }
            else
            {
                this.setPainLevel(keyCode - '0');
            }
        }

        super.refreshScreen();
    }

    /**
     * Clears the pending key
     */

    public final void onKeyRelease(int x, int y)
    {
        this.pendingAction = 0;
    }

    /**
     * Ticks time, repeating a held key
     */

    public final void tick()
    {
        super.tick();

        if (this.pendingAction != 0)
        {
            this.holdTimer -= BaseScreen.frameDelta;

            if (this.holdTimer < 0)
            {
                // The repeat passes keyCode 0, so only the button checks apply and the digit
                // branch is skipped.
                this.onKeyPress(0, this.pendingAction);
                this.holdTimer = 100;
            }
        }
    }

    /**
     * Handles pointer hits
     */

    public final void handlePointer(int action, int x, int y)
    {
        if (action == 1 || action == 3)
        {
            // The tap height is measured from the title bottom in steps of a tenth of the content
            // height, counting down from 10. For example, title bottom 20 and content 200 give
            // steps of 20; y = 70 gives 10 - 50 / 20 = 8.
            this.setPainLevel(10 - (y - super.getTitleBottom()) / (super.getContentHeight() / 10));
            UiCanvas.getInstance().throttledRepaint();
        }
    }
}
