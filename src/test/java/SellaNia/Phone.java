package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Starts the MIDlet in MicroEmulator in this JVM, as a phone would, and presses its keys. Its
 * classes live in MicroEmulator's class loader, so their fields are read by reflection.
 */
class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /** What MicroEmulator logged: the addresses handed to the phone, "notifyDestroyed". */
  static final List<String> log = new Vector<String>();

  static Object midlet;
  static Object canvas;

  static void start() throws Exception {
    Logger.addAppender(event -> log.add(event.getMessage()));
    Headless.main(new String[] { "--appclasspath", "target/classes", "--propertiesjad", "src/main/MANIFEST.MF", "SellaNia.GloftGLMH" });
    midlet = MIDletBridge.getMIDletAccess().midlet;
    canvas = get(midlet, "canvas");
  }

  /** From the start to the main menu, sound on or off. */
  static void toMainMenu(boolean sound) throws Exception {
    start();
    waitState(0, 30000);
    press(sound ? LEFT_SOFT : RIGHT_SOFT);
    waitState(2, 5000);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** A press and its release, then time for the canvas to take it: about four frames. */
  static void press(int... codes) throws InterruptedException {
    for (int code : codes) {
      display().keyPressed(code);
      display().keyReleased(code);
      Thread.sleep(270);
    }
  }

  static int state() throws Exception {
    return (Integer) get(canvas, "state");
  }

  static void waitState(int state, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while ((state() != state) && (System.currentTimeMillis() < end)) {
      Thread.sleep(20);
    }
    assertEquals(state, state());
  }

  static boolean logged(String message) {
    synchronized (log) {
      for (String line : log) {
        if (line.endsWith(message)) {
          return true;
        }
      }
    }
    return false;
  }

  static void waitLog(String message, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!logged(message) && (System.currentTimeMillis() < end)) {
      Thread.sleep(50);
    }
    assertTrue(log.toString(), logged(message));
  }

  /** The handing on of an address ends the program. */
  static void assertHandsOn(String url) throws InterruptedException {
    waitLog("MIDlet requests that the device handle the following URL: " + url, 5000);
    waitLog("notifyDestroyed", 1000);
  }

  static Object get(Object object, String name) throws Exception {
    return field(object.getClass(), name).get(object);
  }

  static void set(Object object, String name, Object value) throws Exception {
    field(object.getClass(), name).set(object, value);
  }

  /** A static field of a class of the program: cls is "GloftGLMH", "Sprite" and the like. */
  static Object getStatic(String cls, String name) throws Exception {
    return field(canvas.getClass().getClassLoader().loadClass("SellaNia." + cls), name).get(null);
  }

  private static Field field(Class<?> cls, String name) throws Exception {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** A method of the canvas by its name; all of them take ints, Strings or byte arrays. */
  static Object call(String name, Object... args) throws Exception {
    for (Method method : canvas.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && (method.getParameterCount() == args.length)) {
        method.setAccessible(true);
        return method.invoke(canvas, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** How many pixels of the drawn screen in the rectangle have the colour rgb. */
  static int count(int rgb, int x, int y, int w, int h) throws Exception {
    int[] pixels = new int[w * h];
    ((Image) get(midlet, "splash")).getRGB(pixels, 0, w, x, y, w, h);
    int n = 0;
    for (int pixel : pixels) {
      if ((pixel & 0xFFFFFF) == rgb) {
        n++;
      }
    }
    return n;
  }
}
