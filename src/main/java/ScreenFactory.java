import java.util.Timer;

/**
 * Creates the screen for each content element type. Subclasses add element types of their own and
 * pass the rest here.
 */
public class ScreenFactory extends AbstractUiFactory {

	/** Timer the screens and transitions schedule on. */
	protected Timer timer = new Timer();

	/**
	 * Dispatches on the element class, not getType, because type numbers are shared. Elements that
	 * have no screen give null.
	 */
	public ContentScreen createItemUi(StyledElement se, ContentLoader cl) {
		ContentScreen ui;
		if (se instanceof SelectListQuestion) {
			return new ItemListMenu((SelectListQuestion)se, cl, timer);
		}
		if (se instanceof SectionData) {
			return new FormScreen((SectionData)se, cl, timer);
		}
		if (se instanceof FieldElement) {
			return new InputScreen((FieldElement)se, cl);
		}
		if (se instanceof ChoiceElement) {
			return new ChoiceEditor((ChoiceElement)se, cl, timer);
		}
		if (se instanceof DatePattern) {
			return new DateQuestionForm((DatePattern)se, cl);
		}
		if (se instanceof TextElement) {
			return new AlertScreen((TextElement)se, cl);
		}
		if (se instanceof FormInfo) {
			return new MultiChoiceList((FormInfo)se, cl, timer);
		}
		if (se instanceof OptionListItem) {
			return new BarChart((OptionListItem)se, cl, timer);
		}
		if (se instanceof GridItem) {
			return new TableBox((GridItem)se, cl, timer);
		}
		// The media screens are built empty and then loaded from the element.
		if (se instanceof RecordWithOptions) {
			ui = new CameraItem();
		} else if (se instanceof ChoiceInfo) {
			ui = new VideoRecorderCanvas();
		} else if (se instanceof MediaItem) {
			ui = new VideoScreen();
		} else if (se instanceof SelectionItem) {
			ui = new AudioRecordScreen();
		} else {
			return null;
		}
		ui.load(se, cl, timer);
		return ui;
	}

	public ContentScreen createScreenUi(Log log, SessionController s) {
		return new DebugConsole(s);
	}

	/**
	 * The "slide" style gives a sliding transition. Any other name keeps the given transitioner,
	 * which shows the new screen directly.
	 */
	public Transitioner resolveTransition(Transitioner current, String name) {
		if ("slide".equals(name)) {
			return new SlideTransition(timer);
		}
		return current;
	}
}
