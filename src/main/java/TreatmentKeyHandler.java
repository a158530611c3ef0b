/*
 * A form screen that turns digit keys into direct item choices on three named forms before handing
 * the key to FormScreen. A digit that names an item sets selectedIndex to that digit and becomes
 * FIRE. Other digits up to the form's limit become FIRE without changing the selection, and digits
 * beyond it become -999. Keys on other forms, and non-digit keys, pass through unchanged.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;

public final class TreatmentKeyHandler extends FormScreen
{
    /**
     * Creates a treatment key handler screen from form
     */

    public TreatmentKeyHandler(SectionData form, ContentLoader loader, Timer timer)
    {
        super(form, loader, timer);
    }

    /**
     * Maps number keys to selections on specific forms
     */

    public final void handleKeyAction(int keyCode, int buttonId, boolean e)
    {
        // On episodes_treatments, 1 to 3 pick items 1 to 3, 0 fires the current selection, and 4
        // to 9 are turned into -999.
        if (super.form.name.equals("episodes_treatments") && keyCode >= '0' && keyCode <= '9')
        {
            switch (keyCode)
            {
                case '1':
                    // The index equals the digit, so item 0 can never be chosen by a digit key.
                    super.selectedIndex = 1;
                    break;
                case '2':
                    super.selectedIndex = 2;
                    break;
                case '3':
                    super.selectedIndex = 3;
                    break;
            }

            if (keyCode >= '4' && keyCode <= '9')
            {
                buttonId = -999;
            }
            else
            {
                buttonId = Canvas.FIRE;
            }
        }

        // On triggers_enter, 1 to 6 pick items, 0 fires the current selection, and 7 to 9 become
        // -999.
        if (super.form.name.equals("triggers_enter") && keyCode >= '0' && keyCode <= '9')
        {
            switch (keyCode)
            {
                case '1':
                    super.selectedIndex = 1;
                    break;
                case '2':
                    super.selectedIndex = 2;
                    break;
                case '3':
                    super.selectedIndex = 3;
                    break;
                case '4':
                    super.selectedIndex = 4;
                    break;
                case '5':
                    super.selectedIndex = 5;
                    break;
                case '6':
                    super.selectedIndex = 6;
                    break;
            }

            if (keyCode >= '7' && keyCode <= '9')
            {
                buttonId = -999;
            }
            else
            {
                buttonId = Canvas.FIRE;
            }
        }

        // On triggers_enter_female, 1 to 7 pick items, 0 fires the current selection, and 8 and 9
        // become -999.
        if (super.form.name.equals("triggers_enter_female") && keyCode >= '0' && keyCode <= '9')
        {
            switch (keyCode)
            {
                case '1':
                    super.selectedIndex = 1;
                    break;
                case '2':
                    super.selectedIndex = 2;
                    break;
                case '3':
                    super.selectedIndex = 3;
                    break;
                case '4':
                    super.selectedIndex = 4;
                    break;
                case '5':
                    super.selectedIndex = 5;
                    break;
                case '6':
                    super.selectedIndex = 6;
                    break;
                case '7':
                    super.selectedIndex = 7;
                    break;
            }

            if (keyCode >= '8' && keyCode <= '9')
            {
                buttonId = -999;
            }
            else
            {
                buttonId = Canvas.FIRE;
            }
        }

        // Every key reaches the parent handler, with buttonId rewritten only for the digit cases
        // above.
        super.handleKeyAction(keyCode, buttonId, e);
    }
}
