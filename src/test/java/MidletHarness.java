import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** In-process, window-less MicroEmulator running the game MIDlet (the wiring of org.microemu.app.Headless). */
public final class MidletHarness {
    /**
     * A display without a window; frames arrive only through the repaint listener.
     */
    public final NoUiDisplayComponent display = new NoUiDisplayComponent();
    public final MIDlet midlet;
    public final AtomicInteger frames = new AtomicInteger();
    private volatile BufferedImage lastFrame;

    public MidletHarness() {
        EmulatorContext ctx = new EmulatorContext() {
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources resolve through the MIDlet's class, so they come from the same class
                // loader as the game's own lookups.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // Copies the frame so screen() returns a snapshot that later drawing into image
                // cannot change.
                BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
                BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(src, 0, 0, null);
                // lastFrame is volatile because it is written on the emulator's thread and read on
                // the test thread.
                lastFrame = copy;
                frames.incrementAndGet();
            }
        });
        Common emulator = new Common(ctx);
        // "--rms memory" keeps record stores in memory, so no save carries over between harnesses.
        // The large device sets the screen the game runs on.
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                "--device", "org/microemu/device/large/device.xml", "HurrayMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Starts the MIDlet; the game thread runs from here, so fields read afterwards may already
        // be changing.
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Holds a MIDP key long enough for the game's 50 ms key polling to see it. */
    public void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // 150 ms spans several 50 ms polls. The 60 ms after release lets the game see the key up
        // before the next press.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(60);
    }

    public void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    public BufferedImage screen() {
        return lastFrame;
    }

    /** A game class as loaded by MicroEmulator's MIDletClassLoader. */
    public Class<?> type(String name) throws ClassNotFoundException {
        // Game classes exist once per harness under the MIDlet's class loader; reading them
        // through the test classpath would give different statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class. */
    public Object stat(String cls, String field) throws Exception {
        return get(type(cls), field);
    }

    public void setStat(String cls, String field, Object value) throws Exception {
        set(type(cls), field, value);
    }

    public int state() throws Exception {
        return ((Number) stat("GameCanvas", "state")).intValue();
    }

    public Object board() throws Exception {
        return stat("GameCanvas", "gameBoard");
    }

    public Object hero() throws Exception {
        return get(board(), "player");
    }

    /** Presses keyCode until the game reaches the state, or fails after ms. */
    public void pressUntil(int keyCode, int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state) {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + state() + ", wanted " + state);
            press(keyCode);
            // give the game time to get there before pressing again (a press during loading acts on the next screen)
            long settle = System.currentTimeMillis() + 1500;
            while (state() != state && System.currentTimeMillis() < settle) Thread.sleep(20);
        }
    }

    /** From a fresh start to the main menu (state 4), answering the sound prompt with F2 (music off). */
    public void toMenu() throws Exception {
        waitFor("sound prompt", 15000, () -> state() == 1);
        long end = System.currentTimeMillis() + 20000;
        while (state() != 4) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no menu: state " + state());
            int s = state();
            if (s == 1 || s == 21) press(-7); // music off, then the credits end
            else if (s == 3) press(-5);
            else Thread.sleep(20);
        }
    }

    /** From a fresh start to stage 0 in play (state 5): new game, then '#' skips the opening. */
    public void toStage() throws Exception {
        toMenu();
        // Confirm on the first menu item starts a new game (state 13); 35 is the '#' key code.
        pressUntil(-5, 13, 8000);
        pressUntil(35, 5, 10000);
    }

    /** Main menu: down to item index, confirm until the menu is left, then wait for the state. */
    public void choose(int index, int state) throws Exception {
        while ((Integer) stat("GameCanvas", "selectedIndex") != index) press(-2);
        // Confirm is repeated until the menu state is left, because a single press can be missed.
        for (long end = System.currentTimeMillis() + 5000; state() == 4; press(-5))
            if (System.currentTimeMillis() > end) throw new AssertionError("menu not left");
        waitFor("state " + state, 10000, () -> state() == state);
    }

    /** Parks the game loop in an unused state so the test thread can change the world; resume() goes back to play. */
    public void park() throws Exception {
        // The sleep gives the game loop time to finish the frame it was in before the test changes
        // anything.
        setStat("GameCanvas", "state", 99);
        Thread.sleep(150);
    }

    public void resume() throws Exception {
        setStat("GameCanvas", "state", 5);
    }

    /** Stops the game thread of this harness (each harness has its own copy of the game's statics). */
    public void stop() throws Exception {
        setStat("GameCanvas", "stopRequested", true);
    }

    /** Holds a key for ms (an arrow held walks). */
    public void hold(int keyCode, int ms) throws InterruptedException {
        keyDown(keyCode);
        Thread.sleep(ms);
        keyUp(keyCode);
        Thread.sleep(100);
    }

    private static Field field(Object target, String name) {
        // A Class target means a static field. The walk up through superclasses also finds
        // inherited fields.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Any field (private or static too; pass a Class for statics). */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        Class<?> t = f.getType();
        // Field.set only widens, so a boxed Integer is narrowed to the field's width, e.g. 99 into
        // a byte field becomes (byte) 99.
        if (value instanceof Number && t != value.getClass()) {
            Number n = (Number) value;
            value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                    : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
        }
        f.set(target instanceof Class ? null : target, value);
    }

    /** Calls a method by name (pass a Class for statics); the first one with that name and arity. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only, subclass first; overloads with the same
                // arity are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, long ms, Check cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A condition that is already true returns at once. Exceptions thrown by the check
        // propagate to the caller.
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout waiting for " + what);
            Thread.sleep(20);
        }
    }
}
