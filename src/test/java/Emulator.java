import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator 2.0.4 inside the test JVM, headless: the same Common that org.microemu.app.Main and
 * org.microemu.app.Headless drive, with Headless's display-less context, a 240 x 320 resizable device,
 * in-memory RecordStores and the MIDlet loaded by the system class loader (classes and resources from
 * the test classpath, so "/x.png" is src/main/resources/x.png).
 */
public final class Emulator {
    private static Common common;

    /**
     * Boots the emulator once per JVM, then starts the MIDlet as the host does (constructor, then
     * startApp on this thread) with the JAD's properties (jad may be null), and waits until its events
     * (e.g. setCurrent) have run. A running MIDlet of that class is returned as it is: game state is
     * static, so one start per JVM.
     */
    public static synchronized MIDlet start(Class midletClass, String jad) {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current != null && current.getClass() == midletClass) {
            return current;
        }
        List params = new ArrayList();
        boot();
        if (jad != null) {
            if (!new File(jad).isFile()) {
                throw new IllegalArgumentException("no JAD at " + new File(jad).getAbsolutePath());
            }
            params.addAll(Arrays.asList(new String[] {"--propertiesjad", jad}));
        }
        params.addAll(Arrays.asList(new String[] {"--appclassloader", "system", midletClass.getName()}));
        common.initParams(params, null, J2SEDevice.class);
        common.initMIDlet(true);
        current = MIDletBridge.getCurrentMIDlet();
        if (current == null || current.getClass() != midletClass) {
            throw new IllegalStateException(midletClass.getName() + " did not start (see the log above)");
        }
        flush();
        return current;
    }

    /** Boots the emulator once per JVM without a MIDlet, e.g. to leave a record that a MIDlet started later reads. */
    public static synchronized void boot() {
        if (common != null) {
            return;
        }
        try {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common c = (Common) f.get(new Headless());
            DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            c.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"})),
                    device, J2SEDevice.class);
            common = c;
        } catch (Exception e) {
            throw new IllegalStateException("cannot boot MicroEmulator: " + e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The current Displayable of the running MIDlet, e.g. its Canvas. */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** Key press as the device sends it (keyCode as Canvas sees it: -1..-7 arrows/fire/soft keys, '0'..'9', '*', '#'). */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        flush();
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
        flush();
    }

    /** Waits until the display's event queue (keys, setCurrent, repaints, callSerially) has run up to now. */
    public static void flush() {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event queue did not drain in 5 s");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("interrupted");
        }
    }

    /** Paints the current Canvas into a new offscreen Image of the Canvas's size; paint's exceptions propagate. */
    public static Image paint() {
        Canvas canvas = (Canvas) current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        try {
            Method paint = Canvas.class.getDeclaredMethod("paint", new Class[] {Graphics.class});
            paint.setAccessible(true);
            paint.invoke(canvas, new Object[] {image.getGraphics()});
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException("paint failed: " + e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("cannot call paint: " + e);
        }
        return image;
    }
}
