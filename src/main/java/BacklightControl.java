/**
 * Turns the backlight on or off with a timeout and brightness, or resets it.
 */
public interface BacklightControl {
	void setBacklight(boolean enable, int timeout, int brightnessLevel);
	void resetBacklight();
}
