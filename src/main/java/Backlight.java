import com.nokia.mid.ui.DeviceControl;

public class Backlight
	implements BacklightControl {
	private boolean lightsOn;
	private long offTime;
	private int brightness;
	private static Class deviceClass;

	/**
	 * Loading the Nokia DeviceControl class here makes a missing API fail at construction with
	 * NoClassDefFoundError. The class is cached in a static field.
	 */
	public Backlight() {
		Class cls;
		if (deviceClass == null)
			deviceClass = cls = loadClass("com.nokia.mid.ui.DeviceControl");
		else
			cls = deviceClass;
		cls.toString();
	}

	public final void setBacklight(boolean enable, int timeout, int brightnessLevel) {
		lightsOn = enable;
		if (timeout <= 0)
			timeout = 20000;
		// The off time is 10 s before the timeout, so the default 20000 keeps the lights on for 10
		// s.
		offTime = System.currentTimeMillis() + timeout - 10000L;
		if (brightnessLevel < 0)
			brightnessLevel = 80;
		brightness = brightnessLevel;
		if (enable)
			resetBacklight();
		else
			DeviceControl.setLights(0, 0);
	}

	/**
	 * Once offTime passes, lightsOn stays false until setBacklight, and later calls stop
	 * refreshing the lights.
	 */
	public final void resetBacklight() {
		if (offTime > 0L
					&& System.currentTimeMillis() >= offTime)
			lightsOn = false;
		if (lightsOn)
			DeviceControl.setLights(0, brightness);
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception
										   .getMessage());
		}
	}
}
