import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the built MIDlet suite in MicroEmulator's headless emulator, as its host does, and plays the host's part. */
public class Emu {
    // key codes as the emulator's default device sends them
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -1, SOFT_RIGHT = -4;
    static final List<String> requests = new ArrayList<String>();
    static ClassLoader loader;
    static String rms = "memory";

    /** The host, one for every start in a test JVM: the emulator's device keeps the first one. */
    static final EmulatorContext context = new EmulatorContext() {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) {
            // Resources come from the running MIDlet's jar, through its class.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) {
            synchronized (requests) { requests.add(url); }
            // URLs are only recorded; returning false tells the MIDlet that nothing was opened.
            return false;
        }
    };
    static final DisplayComponent screen = context.getDisplayComponent();

    /** Starts the MIDlet from target/cod3le.jar; props are extra JAD lines ("Name: value"). */
    static void boot(String... props) throws Exception {
        String app = "target/cod3le.jar";
        // A JAD is written only for extra properties; otherwise the jar is started as it is.
        if (props.length > 0) {
            File jad = File.createTempFile("cod3le", ".jad", new File("target"));
            FileWriter w = new FileWriter(jad);
            // The jar URL is absolute because the JAD sits in target, not where the tests run.
            w.write("MIDlet-1: cod3le, , cod3le\nMIDlet-Name: cod3le\nMIDlet-Vendor: cod3le developers\n"
                    + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: " + new File(app).toURI() + "\n");
            for (String p : props) w.write(p + "\n");
            w.close();
            app = jad.getPath();
        }
        Common common = new Common(context);
        // "--rms memory" keeps the record stores in memory for this run.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", rms, app)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        // Game classes come from the emulator's loader, not the test classpath, so every lookup
        // below goes through it.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // gameState 1 marks the MIDlet as up.
        waitFor("GameScreen", "gameState", 1, 5000);
    }

    static Class<?> cls(String name) throws Exception {
        return loader.loadClass(name);
    }

    static Object get(String cls, String field) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        // null: only static fields are read.
        return f.get(null);
    }

    static int num(String cls, String field) throws Exception {
        Object v = get(cls, field);
        // Booleans read as 1 and 0.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static int at(String cls, String field, int i) throws Exception {
        return ((Number) Array.get(get(cls, field), i)).intValue();
    }

    /** Counts the pixels of colour rgb in a rectangle of what the phone shows. */
    static int count(int x, int y, int w, int h, int rgb) throws Exception {
        // Waits up to two seconds for the first frame.
        for (int i = 0; i < 100 && screen.getDisplayImage() == null; i++) Thread.sleep(20);
        int[] px = new int[w * h];
        ((org.microemu.device.j2se.J2SEMutableImage) screen.getDisplayImage()).getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        // Alpha is dropped before comparing.
        for (int p : px) if ((p & 0xffffff) == rgb) n++;
        return n;
    }

    /** The first record of a record store of the MIDlet. */
    static byte[] record(String name) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Whether the MIDlet has ended (the emulator has gone back to its launcher). */
    static boolean ended() {
        // A new MIDlet, the launcher, brings a new class loader.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != loader;
    }

    static void press(int code) throws Exception {
        hold(code, 160);
    }

    /** Holds a key for ms and at least two frames of the game. */
    static void hold(int code, long ms) throws Exception {
        int frame = num("GameScreen", "frameCounter");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        // Waits up to five seconds for two frames, so that a game reading keys once a frame sees
        // even a short press.
        for (int i = 0; i < 200 && num("GameScreen", "frameCounter") - frame < 2; i++) Thread.sleep(25);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frame = num("GameScreen", "frameCounter");
        // One more frame after the release, so that a following press of the same key is seen as
        // new.
        for (int i = 0; i < 200 && num("GameScreen", "frameCounter") - frame < 1; i++) Thread.sleep(25);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) press(c);
    }

    /** Waits until cls.field equals value; fails after ms. */
    static void waitFor(String cls, String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Until the class and field exist the lookup throws; that counts as not yet.
            try {
                if (num(cls, field) == value) return;
            } catch (Exception e) {
                // the MIDlet is not there yet
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError(cls + "." + field + " never became " + value);
            Thread.sleep(30);
        }
    }

    /** Boots and waits through the three logos to the language screen. */
    static void bootToLanguages(String... props) throws Exception {
        boot(props);
        waitFor("GameMenu", "screen", 23, 15000);
    }

    /** Boots, picks English and waits for the main menu. */
    static void bootToMenu(String... props) throws Exception {
        bootToLanguages(props);
        // FIRE takes the first language, which gives English.
        press(FIRE);
        waitFor("GameMenu", "screen", 1, 3000);
    }
}
