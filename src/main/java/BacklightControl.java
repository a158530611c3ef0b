/**
 * Both methods return nothing, so callers get no report of failure.
 */
public interface BacklightControl {
	void setBacklight(boolean b, int t, int minutes);
	void resetBacklight();
}
