/**
 * The static helpers delegate to instance, which must be assigned first.
 */
public abstract class UiFactory2 {

	public static UiFactory2 instance = null;


	/**
	 * Any failure, including an unset instance, is logged and gives null.
	 */
	public static Screen2 createUi(StyledElement element, ContentLoader loader) {
		try {
			return instance.createItemUi(element, loader);
		} catch (Throwable ex) {
			Log.print("Could not create UI for object " + element.name);
			return null;
		}
	}


	/**
	 * An unset instance throws here, unlike createUi.
	 */
	public static Transitioner resolve(Transitioner current, String transitionName) {
		return instance.resolveTransition(current, transitionName);
	}


	public abstract Screen2 createItemUi(StyledElement element, ContentLoader loader);

	public abstract Screen2 createScreenUi(Log log, SessionController session);

	public abstract Transitioner resolveTransition(Transitioner current, String transitionName);

}
