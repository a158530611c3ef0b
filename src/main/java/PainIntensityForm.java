public final class PainIntensityForm extends StyledElement {

    public String tickerText;
    public String hint;

    /**
     * Built from a tag name rather than a stream, with the title2 attribute preset.
     */
    public PainIntensityForm(String tagName) {
        super(tagName);
        setAttribute("title2", "pain intensity");
    }

    public final int getType() {
        return 65281;
    }
}
