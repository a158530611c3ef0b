    /**
     * Default handler that handles nothing. Subclasses override it to claim titles, create
     * settings or resolve ids.
     */
    public class ActionHandler {

    public boolean handle(ContentLoader controller, Screen2 screen, String title) {
        return false;
    }

    public PropertyObject createSetting(String title) {
        return null;
    }

    public String resolve(String id, ContentLoader controller) {
        return null;
    }
}
