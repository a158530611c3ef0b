/**
 * Static entry points that forward UI creation and transition resolution to one shared factory
 * held in instance, which must be assigned before any call; createUi turns any failure into a log
 * line and a null result.
 */
public abstract class AbstractUiFactory {

	public static AbstractUiFactory instance = null;


	public static ContentScreen createUi(StyledElement element, ContentLoader loader) {
		try {
			return instance.createItemUi(element, loader);
		} catch (Throwable ex) {
			Log.print("Could not create UI for object " + element.name);
			return null;
		}
	}


	public static Transitioner resolve(Transitioner current, String transitionName) {
		return instance.resolveTransition(current, transitionName);
	}


	public abstract ContentScreen createItemUi(StyledElement element, ContentLoader loader);

	public abstract ContentScreen createScreenUi(Log log, SessionController session);

	public abstract Transitioner resolveTransition(Transitioner current, String transitionName);

}
