/*
 * Reads and writes fields and calls methods by name through reflection, forcing access to private
 * members. Static members use a null target, while GameCanvas instance fields and instance methods
 * use MIDletBase.canvas, so these need the MIDlet started first. The overloads taking only a name
 * default to GameCanvas, and waitFor polls a condition every 20 ms up to a deadline.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection access to the game's private static members (GameCanvas, MenuManager), so tests can
 * read the state the program keeps and call its own methods.
 */
public final class Game {
    public static Object get(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Only GameCanvas instance fields get an object to read from; for any other class the
            // target is null, so only its static fields can be read.
            return f.get(c == GameCanvas.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? MIDletBase.canvas : null);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e);
        }
    }

    public static void set(Class c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(c == GameCanvas.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? MIDletBase.canvas : null, value);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e);
        }
    }

    public static Object get(String name) {
        return get(GameCanvas.class, name);
    }

    public static int getInt(String name) {
        // The field must hold an Integer, or the cast throws ClassCastException.
        return ((Integer) get(name)).intValue();
    }

    public static void set(String name, Object value) {
        set(GameCanvas.class, name, value);
    }

    /** Calls the named method (the one with that many parameters) with the given arguments. */
    public static Object call(Class c, String name, Object... args) {
        for (Method m : c.getDeclaredMethods()) {
            // The match is by name and argument count only, among declared methods, so inherited
            // methods are not found. Boxed arguments such as an Integer are unwrapped for int
            // parameters by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : MIDletBase.canvas, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    // The game's own runtime exception reaches the test unwrapped; checked
                    // exceptions and Errors are wrapped in IllegalStateException.
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length);
    }

    public static Object call(String name, Object... args) {
        return call(GameCanvas.class, name, args);
    }

    /** Waits up to ms milliseconds for cond to hold; false if it never did. */
    public static boolean waitFor(long ms, java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline lets a condition that turned true during the final
        // sleep still count; 2000 ms allows about 100 polls.
        return cond.getAsBoolean();
    }
}
