    /**
     * Default handler that handles nothing. Subclasses override it to claim targets, create
     * settings or resolve macros.
     */
    public class ActionHandler {

    public boolean handle(ContentLoader controller, ContentScreen screen, String target) {
        return false;
    }

    public PropertyObject createSetting(String id) {
        return null;
    }

    public String resolve(String macro, ContentLoader controller) {
        return null;
    }
}
