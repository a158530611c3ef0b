import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.CommandUI;

/**
 * End-to-end harness: runs the real MIDlet in MicroEmulator's headless mode in this JVM (system class
 * loader, RMS in memory, default 176x220 device: status bar y 0-21, Canvas/Form area y 22-197, soft-key
 * labels below; full-screen Canvas 176x220) and drives it like a user. All methods are for the test thread.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static long timeoutMs = 10000;
    /** Uncaught exceptions of any thread and microemu error messages since start(). */
    public static final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
    private static String midletClass;
    private static volatile boolean eventThreadDied, listening;
    /** Starts midletClass (e.g. "ReactorMidlet") with the properties of a JAD file (may be null); startApp() has run and its setCurrent() shown. */
    public static MIDlet start(String midletClass, String jadPath) {
        System.setProperty("java.awt.headless", "true");
        // The system class loader reads Java system properties; MicroEmulator's own loader also answers this one.
        if (System.getProperty("microedition.locale") == null) System.setProperty("microedition.locale", Locale.getDefault().getLanguage());
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            errors.add(e);
            if (t.getName().equals("event-thread")) eventThreadDied = true; // it does not survive exceptions
            e.printStackTrace();
        });
        if (!listening) Message.addListener((level, title, text, t) -> {
            if (level == Message.ERROR) errors.add(t != null ? t : new IllegalStateException(title + ": " + text));
        });
        listening = true;
        errors.clear();
        eventThreadDied = false;
        List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
        if (jadPath != null) {
            if (!new File(jadPath).isFile()) throw new IllegalArgumentException("no JAD file " + jadPath);
            args.addAll(Arrays.asList("--propertiesjad", jadPath));
        }
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        return checkStarted(midletClass);
    }
    /** Starts midletClass with these JAD properties (written to a temporary .jad file). */
    public static MIDlet start(String midletClass, Map<String, String> jad) {
        try {
            File f = File.createTempFile("emulator", ".jad");
            f.deleteOnExit();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
                for (Map.Entry<String, String> e : jad.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
            return start(midletClass, f.getPath());
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    /** stop(), then a new instance of the same MIDlet class with the same JAD; RMS and static fields survive. */
    public static MIDlet restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return checkStarted(midletClass);
    }
    /** destroyApp(true) unless the app already called notifyDestroyed(); stops its event thread. App threads/timers go on. */
    public static void stop() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma == null || ma.midlet instanceof Launcher) return;
        try { ma.destroyApp(true); } catch (Exception e) { errors.add(e); }
    }
    private static MIDlet checkStarted(String cls) {
        MIDlet m = midlet();
        if (m == null || !m.getClass().getName().equals(cls))
            throw new AssertionError("MIDlet " + cls + " did not start", errors.isEmpty() ? null : errors.get(errors.size() - 1));
        midletClass = cls;
        if (da() != null) sync();
        return m;
    }
    /** The running MIDlet (microemu's Launcher once the app called notifyDestroyed()). */
    public static MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }
    public static boolean exited() { return midlet() == null || midlet() instanceof Launcher; }
    private static DisplayAccess da() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }
    public static Displayable current() { return da() == null ? null : da().getCurrent(); }
    public static String title() { return current() == null ? null : current().getTitle(); }
    /** Commands of the current Displayable, in order of addition. */
    public static List<Command> commands() {
        List<Command> list = new ArrayList<Command>();
        DisplayAccess da = da();
        if (da != null && da.getCurrentUI() != null)
            for (Object ui : da.getCurrentUI().getCommandsUI()) list.add(((CommandUI) ui).getCommand());
        return list;
    }
    public static List<String> labels() {
        List<String> l = new ArrayList<String>(); for (Command c : commands()) l.add(c.getLabel()); return l;
    }
    /** Waits for a command with this label on the current Displayable, then queues its commandAction on the event thread. */
    public static void command(String label) {
        waitFor("command '" + label + "'", () -> labels().contains(label));
        Displayable d = current();
        for (Command c : commands())
            if (c.getLabel().equals(label)) { display().callSerially(() -> da().commandAction(c, d)); return; }
    }
    /** Presses and releases a keypad key as a user would: '0'-'9', '*', '#', UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT/RIGHT. */
    public static void key(int keyCode) {
        settle();
        J2SEButton b = button(keyCode);
        if (b == null) { da().keyPressed(keyCode); da().keyReleased(keyCode); return; } // not on the keypad, e.g. -8
        im().buttonPressed(b, '\0');
        im().buttonReleased(b, '\0');
        awaitRelease();
    }
    /** key(keyCode) that many times. */
    public static void keys(int keyCode, int times) { for (int i = 0; i < times; i++) key(keyCode); }
    /** A soft key fires the command shown on it; on a full-screen Canvas the Canvas gets raw key -6/-7. */
    public static void softKey(boolean left) { key(left ? SOFT_LEFT : SOFT_RIGHT); }
    /** Label on a soft key ("Menu" when there are more commands than soft keys), or null. */
    public static String softLabel(boolean left) {
        for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
            SoftButton s = (SoftButton) o;
            if (((J2SEButton) s).getKeyCode() == (left ? SOFT_LEFT : SOFT_RIGHT)) return s.getCommand() == null ? null : s.getCommand().getLabel();
        }
        return null;
    }
    /** Types as on a PC keyboard: appends to the focused TextField/TextBox, or keyPressed(char) on a Canvas. */
    public static void type(String text) {
        settle();
        for (char ch : text.toCharArray()) { im().buttonPressed(button('1'), ch); im().buttonReleased(button('1'), ch); awaitRelease(); }
    }
    /**
     * A new Displayable is current before the old one's hideNotify has run; until then the old TextBox's
     * input method still takes the keys (a soft key would be lost). A user is never that fast: let it run.
     */
    private static void settle() { if (da() != null && !eventThreadDied) sync(); }
    /** The device has repeat events, so keyReleased is queued 50 ms after release, on the input method's timer: wait for it. */
    private static void awaitRelease() {
        if (!DeviceFactory.getDevice().hasRepeatEvents()) return;
        CountDownLatch released = new CountDownLatch(1);
        try {
            Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
            f.setAccessible(true);
            ((java.util.Timer) f.get(im())).schedule(new TimerTask() { public void run() { released.countDown(); } }, 51);
            released.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ReflectiveOperationException | InterruptedException e) { throw new IllegalStateException(e); }
    }
    private static J2SEInputMethod im() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }
    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) o).getKeyCode() == keyCode) return (J2SEButton) o;
        return null;
    }
    private static Display display() {
        if (da() == null) throw new AssertionError("MIDlet has no Display");
        return da().getDisplay();
    }
    /** Runs r on the MIDlet's event thread after all events queued before it, and waits for it. */
    public static void onUi(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        display().callSerially(() -> {
            try { r.run(); } catch (Throwable t) { thrown[0] = t; } finally { done.countDown(); }
        });
        waitFor("event thread", () -> done.getCount() == 0);
        if (thrown[0] != null) throw new AssertionError("on event thread", thrown[0]);
    }
    /** Waits until the events queued so far (keys, commands, setCurrent, repaints) were handled. */
    public static void sync() { onUi(() -> { }); }
    /** Polls cond every 20 ms; fails after timeoutMs, or at once if the event thread died. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (eventThreadDied) throw new AssertionError("event thread died waiting for " + what, errors.get(errors.size() - 1));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; showing " + describe() + "; errors " + errors);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }
    public static void waitForTitle(String title) { waitFor("title '" + title + "'", () -> title.equals(title())); }
    public static <T extends Displayable> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }
    public static String describe() {
        Displayable d = current();
        return d == null ? (exited() ? "nothing (MIDlet exited)" : "nothing") : d.getClass().getName() + " '" + d.getTitle() + "' " + labels();
    }
    /** Repaints the whole device screen (status bar, Displayable, soft-key labels) on the event thread; returns a copy. */
    public static BufferedImage screen() {
        BufferedImage[] out = new BufferedImage[1];
        onUi(() -> {
            org.microemu.device.DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
            dd.repaint(0, 0, dd.getFullWidth(), dd.getFullHeight());
            java.awt.Image src = ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
            out[0] = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
            out[0].getGraphics().drawImage(src, 0, 0, null);
        });
        return out[0];
    }
    /** The value of a field that c declares, whatever its access (o null for a static field). */
    public static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
    /** Colour 0xRRGGBB of a screen pixel (device coordinates, see class comment). */
    public static int pixel(int x, int y) { return screen().getRGB(x, y) & 0xFFFFFF; }
}
