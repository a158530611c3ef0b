// Stand-in for the Nokia UI API's DeviceControl (a device, not served by any registry): there are no lights to
// drive, so it only remembers the level asked for.
package com.nokia.mid.ui;

public class DeviceControl {
    private static int level;

    public static void setLights(int num, int level) {
        DeviceControl.level = level;
    }
}
