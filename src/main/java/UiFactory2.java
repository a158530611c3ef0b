/**
 * The static helpers delegate to instance, which must be assigned first.
 */
public abstract class UiFactory2 {

	public static UiFactory2 instance = null;


	/**
	 * Any failure, including an unset instance, is logged and gives null.
	 */
	public static Screen2 createUi(StyledElement element, ContentLoader theme) {
		try {
			return instance.createItemUi(element, theme);
		} catch (Throwable ex) {
			Log.print("Could not create UI for object " + element.name);
			return null;
		}
	}


	/**
	 * An unset instance throws here, unlike createUi.
	 */
	public static Transitioner resolve(Transitioner widget, String context) {
		return instance.resolveWidget(widget, context);
	}


	public abstract Screen2 createItemUi(StyledElement element, ContentLoader theme);

	public abstract Screen2 createScreenUi(Log network, SessionController content);

	public abstract Transitioner resolveWidget(Transitioner widget, String context);

}
