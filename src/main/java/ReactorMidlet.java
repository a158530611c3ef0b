/*
 * Runs the MIDlet lifecycle. On the first startApp it loads bundled properties from
 * /app.properties and compares the JAD version, and on emulator platforms the MIDlet name, with
 * values stored in RMS; on a mismatch it deletes every record store. It then either starts the
 * controller at once or first shows a startup form. The controller is created by name through
 * reflection and gets pause, resume and destroy calls from the lifecycle methods. Static helpers
 * read and write single-record stores and resolve properties from system, JAD and bundled sources,
 * relying on the static instance set by the constructor.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ReactorMidlet extends MIDlet implements CommandListener {

	/**
	 * Set by the constructor; lookupProperty and startController use it, so both need a
	 * constructed MIDlet.
	 */
	public static ReactorMidlet instance;
	/**
	 * Static so it persists across startApp calls; destroyApp resets it so the next startApp runs
	 * the full setup again.
	 */
	private static boolean started = false;
	private AppController controller;


	public ReactorMidlet() {
		instance = this;
	}

	/**
	 * Any Throwable from the controller's destroy is swallowed so shutdown continues; exit calls
	 * this before notifyDestroyed.
	 */
	protected void destroyApp(boolean unconditional) {
		started = false;

		try {
    		if (controller != null) {
                controller.destroy();
    		}
			
		} catch (Throwable ex) {

		}
	}

	protected void pauseApp() {
		if(controller != null) {
			controller.pause();
		}
	}

	protected void startApp() {
		
		if(started) {
			// This method may be called multiple times on receiving incoming call, messages, etc
			// but we don't want to setup everything again just because of that one...
			if(controller != null) {
				controller.resume();
			}

			return;
		}
		started = true;

		// Properties must be loaded first, since getProp is used below for start_msg and by the
		// entry_section lookup.
		readAppProperties();

		byte[] buf;

		int len;

        // Read version info from RMS and compare it
		buf = new byte[ 64 ];

		// readRecord returns 0 when the store is missing or the read fails, for example when the
		// stored version exceeds 64 bytes, so a first run gives an empty rmsVer.
		len = readRecord("AppVersion",buf); 

		if(len < 0) len = 0;

		String rmsVer = new String(buf,0,len);

		String ver = getAppProperty("MIDlet-Version");

		if(ver == null)
			ver = "";

        boolean clear = false;

		Log.print("App version = "+ver);

		// On a first install rmsVer is empty, so any non-empty JAD version triggers the clear; if
		// both are empty no clear happens.
		if((rmsVer.equals(ver) == false)) {
			Log.print("JAD version("+ver+") does not match RMS version("+rmsVer+"), clearing RMS");
			clear = true;
		}

		
		// On emulator platforms, also compare the midlet name stored in RMS
		String midletName = null;

		String platform = System.getProperty("microedition.platform");
		if (platform == null)
			platform = "";


		// The platform string matches if it contains sunmicrosys in any case or equals
		// MicroEmulator. On other platforms midletName stays null, which later skips writing
		// AppId.
		if (platform.toLowerCase().indexOf("sunmicrosys") != -1 || platform.equals("MicroEmulator")) {

			midletName = getAppProperty("MIDlet-Name");
			if (midletName == null)
				midletName = "";

			len = readRecord("AppId", buf);
			// A missing AppId store reads as length 0 and forces a clear.
			if(len != 0) {
				String oldMidletName = new String(buf, 0, len);
				Log.print("Midlet name - JAD:"+midletName+" RMS:"+oldMidletName);            

				if(midletName.equals(oldMidletName) == false)
					clear = true;

			} else {
				clear = true;
			}
		}

		// clearRecords also deletes the HasBeenStarted store, so after a clear the startup form
		// shows again when start_msg exists. The version and name are written back so the next
		// start matches.
		if(clear == true) {
			clearRecords();
			writeRecord("AppVersion",ver.getBytes());
			if(midletName != null)
				writeRecord("AppId", midletName.getBytes());
		}


        // Check if the app is using a entry section
        if (ReactorMidlet.hasEntrySection()) {
			// With an entry section the HasBeenStarted check and the startup form are skipped.
			startController();
            return;
        }



		// Show a startup information form until the app has been started once
		boolean showForm = false;
		
		buf = new byte[1];
		
		len = readRecord("HasBeenStarted", buf);
		
		// The flag counts as set only when the store holds exactly one byte equal to 1, as
		// markStarted writes; a missing store reads as 0 and shows the form.
		if(len != 1 || buf[0] != 1)
			showForm = true;
		
		if(showForm == true) {
			// If properties does not have "start_msg", skip showing the form.
			String startMsg = getProp("start_msg", null);
			
			if(startMsg == null) {
				startController();
			} else {
				// OK leads to commandAction, which starts the controller. HasBeenStarted is
				// written only through markStarted, so the form keeps appearing until that is
				// called.
				showForm(getProp("start_title", "Startup info"), startMsg, true, true);				
			}
			
		} else {
			startController();
		}
	}

	// Look in the system properties, then the JAD attributes, then the bundled properties.
	public static String lookupProperty(String key) {
		String prop = System.getProperty(key);
		if (prop != null) return prop;
		// Goes through getAppPropertyTrimmed, so a blank JAD value falls through to the bundled
		// properties.
		prop = instance.getAppPropertyTrimmed(key, null);
		if (prop != null) return prop;
		prop = ReactorMidlet.getProp(key, null);
		if (prop != null) return prop;
		return null;
	}

	public static String getPropertyOrDefault(String key, String deflt) {
		String prop = lookupProperty(key);
		if (prop == null) return deflt;
		return prop;
	}
	
    // Check if there is an entry section to use. If unset, or begins with $, or is
    // empty then no entry section should be loaded, otherwise there is one.
    // Returns entry section name
    public static String getEntrySection() {
        String prop = lookupProperty("entry_section");
		if (prop == null) return null;
        if (prop.startsWith("$")) return null;
        if (prop.length() <= 0) return null;
        return prop;
    }

    // True if there is an entry section to load.
    public static boolean hasEntrySection() {
        return getEntrySection() != null;
    }




	/**
	 * A null title or text falls back to the bundled exit_title or exit_msg, and an empty or
	 * missing exit_msg gets the fixed MIDP 2.0 message. The form offers only Exit.
	 */
	public final void showError(String title, String text) {
		if (title == null)
			title = getProp("exit_title", "Reactor exiting");
		
		if (text == null) {
			text = getProp("exit_msg", null);

			if (text == null || text.length() == 0)
				text = "Library loading failed\nCheck that your device supports MIDP 2.0";
		}

		showForm(title, text, false, true);
	}

	private void showForm(String title, String text, boolean allowContinue, boolean allowExit)
	{
		Form form = new Form(title);
		
		form.append(text);

		// OK continues to the controller
		if (allowContinue) 
			form.addCommand(new Command("OK", Command.OK, 1));

		form.addCommand(new Command("Exit", Command.EXIT, 1));

		// The MIDlet itself handles both commands in commandAction.
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);        
	}
	
	public void commandAction(Command c, Displayable s)
	{
		if (c.getCommandType() == Command.EXIT)
			exit();
		
		if (c.getCommandType() == Command.OK)
			startController();
	}
	
	/**
	 * destroyApp runs first so the controller is destroyed and started reset; then notifyDestroyed
	 * tells the platform the MIDlet has ended.
	 */
	public final void exit()
	{
		try { destroyApp(false); } catch (Throwable t) {} ;
		notifyDestroyed();
	}

	/**
	 * SplashCanvas needs a public no-argument constructor and must implement AppController. Any
	 * Throwable from loading, the cast or show replaces the screen with the default error form.
	 */
	private void startController() {
		try {
			controller = (AppController) Class.forName("SplashCanvas").newInstance();
			controller.show(Display.getDisplay(instance));
		} catch (Throwable ex) {
			instance.showError(null, null);
		}
	}

	/**
	 * Each name is its own record store holding one record with id 1: the first write adds it and
	 * later writes overwrite it. All exceptions are ignored, so a failed write is silent.
	 */
	private static void writeRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);

			if(rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
			else 
				rs.setRecord(1, data, 0, data.length);

			rs.closeRecordStore();
			
		} catch(Exception ex) {
		}	    
	}

	/**
	 * Returns the byte length of record 1 copied into buf, or 0 when the store is missing or the
	 * read fails, so callers cannot tell an empty record from a missing one.
	 */
	private static int readRecord(String name, byte[] buf)
	{
		RecordStore rs;

		try { rs = RecordStore.openRecordStore(name, false);
		} catch (Exception ex) { return(0); }

		try {
		    int len = rs.getRecord(1, buf, 0);
		    rs.closeRecordStore();

		    return len;		
		} catch(Exception ex) {

		}

		return 0;
	}

	/**
	 * Writes the single byte 1 that startApp checks to decide whether to show the startup form.
	 */
	public static void markStarted() {
		byte[] buf = new byte[1];
		buf[0] = 1;
		writeRecord("HasBeenStarted", buf);
	}

	/**
	 * Deletes every record store of the suite; a store that cannot be deleted, for example one
	 * still open, is skipped.
	 */
	public static void clearRecords()
	{
		Log.print("Clearing RMS");

		String[] records = RecordStore.listRecordStores();

		if(records == null)
			return;

		for(int i = 0; i < records.length; i++)
			try {
				RecordStore.deleteRecordStore(records[i]);
			} catch (Exception ex) { }
	}

	/**
	 * Text up to the first '=' is the name and the rest of the line the value. A pair is kept only
	 * when its line ends with a newline, so a final line without one is dropped, and lines without
	 * '=' are discarded. Any exception, including a missing resource, stops parsing and keeps the
	 * pairs already read.
	 */
	private void readAppProperties() {
		try {
			StringBuffer prop = new StringBuffer();
	    	InputStreamReader fr = new InputStreamReader(getClass().getResourceAsStream("/app.properties"), "UTF-8");
	    	int c;
	    	String name = null;

	    	while ((c = fr.read()) != -1) {
				// Only the first '=' splits, so a=b=c gives name a and value b=c.
				if (c == '=' && name == null) {
					name = prop.toString();
					prop.setLength(0);
					continue;
				}

				if (c == '\n') {
					if (name != null) {
						properties.addElement(new NameValueAttribute(name, prop.toString()));
						Log.print("PROPERTY ADDED - "+name+" = "+prop.toString());
						name = null;
					}
					prop.setLength(0);
					continue;
				}

				// Carriage returns are dropped, so CRLF lines parse like LF lines.
				if (c == '\r')
					continue;

				// Escapes: line continuation, \n and \\uXXXX
				if (c == '\\') {
					c = fr.read();
					if (c == -1)
						break;

					// A backslash directly before a line-break character drops that character,
					// joining the lines.
					if (c == '\r' || c == '\n') {
						continue;
					}

					if (c == 'n')
						c = '\n';

					if(c == 'u') {
						StringBuffer hex = new StringBuffer(4);
						hex.append((char)fr.read());
						hex.append((char)fr.read());
						hex.append((char)fr.read());
						hex.append((char)fr.read());
						c = (char)Integer.parseInt(hex.toString(), 16);
					}
				}

				// Other escaped characters, such as \= or \\, are appended as themselves.
				prop.append((char)c);
	    	}

			fr.close();
		} catch (Exception ex) { }
		
	}

	/**
	 * Linear search in file order; with duplicate names the first pair read wins.
	 */
	public static String getProp(String name, String defaultValue) {
		for (int i = 0; i < properties.size(); i++) {
			NameValueAttribute nva = (NameValueAttribute) properties.elementAt(i);
			if (nva.name.equals(name))
                return nva.value;
		}
		return defaultValue;
	}
	
	public static int getIntProperty(String name, int defaultVal) {
		String prop = getProp(name, null);
		if (prop == null) return defaultVal;
		try {
			// Values are parsed as hexadecimal, so 10 in the file yields 16; a missing or
			// unparsable value returns defaultVal.
			return Integer.parseInt(prop, 16);
		} catch (Exception ex) {
            return defaultVal;
		}
	}
	


	/**
	 * Returns the JAD or manifest attribute with surrounding whitespace and trailing CR or LF
	 * removed, or defaultValue when it is absent or ends up empty.
	 */
	public final String getAppPropertyTrimmed(String name, String defaultValue) {
        String val = getAppProperty(name);
		if (val == null)
			return defaultValue;

		val = val.trim();
		if (val == null)
			return defaultValue;
		
		// Strip trailing line breaks
		while (val.endsWith("\r") || val.endsWith("\n")) {
			val = val.substring(0, val.length()-1);
		}
		
		val = val.trim();

		if (val.length() == 0)
			return defaultValue;
		
		return val;
	}

	public static long getBuildTime() {
		try {
			// Expects buildtime as a decimal long; if it is missing or not a number, an error is
			// logged and -1 is returned.
			return Long.parseLong(ReactorMidlet.getProp("buildtime", ""));
		} catch (Exception ex) {
			Log.printError("Could not get JAR timestamp", ex);
		}
		
		return -1;
	}


	/**
	 * Filled by readAppProperties on the first startApp and read by every static property lookup;
	 * before that, getProp returns its defaults.
	 */
	private static Vector properties = new Vector();
	
	
}
