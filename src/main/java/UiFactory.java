/**
 * Creates screens for additional element types.
 */
public final class UiFactory extends ScreenFactory
{
    /** Creates a screen for the given data object. */
    public final ContentScreen createItemUi(StyledElement se, ContentLoader loader)
    {
        // Failures here, including a cast failure on a mismatched element, are logged and fall
        // back to the base factory.
        try
        {
            switch(se.getType())
            {
                case 9:
                    return new TreatmentKeyHandler((SectionData)se, loader, timer);
                case 0xFF01:
                    return new PainScaleScreen((PainIntensityForm)se, loader, timer);
            }
        }
        catch(Throwable t)
        {
            Log.printError("Could not create UI for object " + se, t);
        }
        // Any type not handled above also goes to the base factory.
        return super.createItemUi(se, loader);
    }
}
