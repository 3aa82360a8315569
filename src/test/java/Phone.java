import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator with no window and an in-memory record store, and presses its
 * keys through the emulator's display as the host does. One game per JVM.
 */
final class Phone {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   interface Condition {
      boolean holds () throws Exception;
   }

   /**
    * Starts the MIDlet and waits for the sound question.
    */
   static void start () throws Exception {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/ingenious.jad", "Ingenious" });
      waitFor(() -> screen() == 1, 20000);
   }

   /**
    * Starts the MIDlet and goes through the sound question and the title to the main menu.
    */
   static void toMainMenu () throws Exception {
      start();
      press(SOFT_LEFT);
      waitFor(() -> screen() == 4, 5000);
      press(FIRE);
      waitFor(() -> screen() == 5, 5000);
   }

   static void press (int... keyCodes) throws Exception {
      DisplayAccess display = MIDletBridge.getMIDletAccess(Ingenious.instance).getDisplayAccess();
      for(int keyCode : keyCodes) {
         display.keyPressed(keyCode);
         display.keyReleased(keyCode);
         Thread.sleep(250);
      }
   }

   static void waitFor (Condition condition, long millis) throws Exception {
      final long end = System.currentTimeMillis() + millis;
      while(condition.holds() == false) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out on screen " + screen() + ", state " + get("gameState"));
         }
         Thread.sleep(20);
      }
   }

   static int screen () throws Exception {
      return (Integer)get("screen");
   }

   static int state () throws Exception {
      return (Integer)get("gameState");
   }

   static Object get (String name) throws Exception {
      return get(IngeniousCanvas.class, name);
   }

   static Object get (Class owner, String name) throws Exception {
      return field(owner, name).get(null);
   }

   static void set (String name, Object value) throws Exception {
      field(IngeniousCanvas.class, name).set(null, value);
   }

   private static Field field (Class owner, String name) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
