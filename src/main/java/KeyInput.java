import javax.microedition.lcdui.Canvas;

/**
 * The keys as the game numbers them: 0 left, 1 right, 2 up, 3 down, 4 fire, 5-8 game actions A-D,
 * 9 left soft key, 10 right soft key, 11 clear, 12-21 the number keys 0-9, 22 star, 23 pound.
 * Also the name entry, with letters by repeated presses of the number keys.
 */
public final class KeyInput {

   private static Canvas canvas = null;
   private static int pressed = 0;
   private static int held = 0;
   private static long heldSince = 0L;

   private static final String[] letters = {
      " 0", ".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
   };
   // A second press of the same number key within this time chooses the next letter.
   private static final long tapMillis = 1000L;
   private static boolean inputActive = false;
   private static StringBuffer text = new StringBuffer();
   private static int maxLength = 0;
   private static int pendingKey = -1;
   private static int pendingIndex = 0;
   private static long pendingTime = 0L;

   public static void bind (Canvas canvas) {
      KeyInput.canvas = canvas;
   }

   private static int keyNumber (int keyCode) {
      switch(keyCode) {
         case -6: return 9;
         case -7: return 10;
         case -8: return 11;
         case Canvas.KEY_STAR: return 22;
         case Canvas.KEY_POUND: return 23;
      }
      if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         return 12 + keyCode - Canvas.KEY_NUM0;
      }
      try {
         switch(canvas.getGameAction(keyCode)) {
            case Canvas.LEFT: return 0;
            case Canvas.RIGHT: return 1;
            case Canvas.UP: return 2;
            case Canvas.DOWN: return 3;
            case Canvas.FIRE: return 4;
            case Canvas.GAME_A: return 5;
            case Canvas.GAME_B: return 6;
            case Canvas.GAME_C: return 7;
            case Canvas.GAME_D: return 8;
         }
      } catch(IllegalArgumentException exception) {}
      return -1;
   }

   public static synchronized void press (int keyCode) {
      final int key = keyNumber(keyCode);
      // A repeat of a key still held down changes nothing.
      if(key == -1 || (held & (1 << key)) != 0) {
         return;
      }
      if(held == 0) {
         heldSince = System.currentTimeMillis();
      }
      pressed |= 1 << key;
      held |= 1 << key;
      if(inputActive) {
         if(key >= 12 && key <= 21) {
            tap(key - 12);
         }
         else if(key == 10 || key == 11) {
            delete();
         }
      }
   }

   /**
    * A phone reports one key at a time, so any release lets go of every key: the window releases
    * the shifted keys * and # under the codes of 8 and 3.
    */
   public static synchronized void release (int keyCode) {
      held = 0;
   }

   /**
    * Key n was pressed since the last clearEvents.
    */
   public static synchronized boolean isPressed (int n) {
      return (pressed & (1 << n)) != 0;
   }

   public static synchronized boolean anyKeyPressed () {
      return pressed != 0;
   }

   public static synchronized void clearEvents () {
      pressed = 0;
   }

   /**
    * A key has been held down for at least ms milliseconds.
    */
   public static synchronized boolean heldFor (long ms) {
      return held != 0 && System.currentTimeMillis() - heldSince >= ms;
   }

   //#--------
   //# Name entry
   //#--------

   /**
    * Starts editing text of at most maxLength characters. Mode 0, the only one, is for names: a
    * word's first letter is a capital.
    */
   public static synchronized void startInput (String text, int maxLength, int mode) {
      KeyInput.text.setLength(0);
      KeyInput.text.append(text);
      KeyInput.maxLength = maxLength;
      pendingKey = -1;
      inputActive = true;
   }

   private static void tap (int digit) {
      final long now = System.currentTimeMillis();
      if(pendingKey == digit && now - pendingTime < tapMillis) {
         pendingIndex = (pendingIndex + 1) % letters[digit].length();
      }
      else {
         acceptPending();
         if(text.length() >= maxLength) {
            return;
         }
         pendingKey = digit;
         pendingIndex = 0;
      }
      pendingTime = now;
   }

   private static void delete () {
      if(pendingKey != -1) {
         pendingKey = -1;
      }
      else if(text.length() > 0) {
         text.setLength(text.length() - 1);
      }
   }

   private static char pendingChar () {
      final char c = letters[pendingKey].charAt(pendingIndex);
      return text.length() == 0 || text.charAt(text.length() - 1) == ' ' ? Character.toUpperCase(c) : c;
   }

   private static void acceptPending () {
      if(pendingKey != -1) {
         text.append(pendingChar());
         pendingKey = -1;
      }
   }

   public static synchronized String getText () {
      if(pendingKey != -1 && System.currentTimeMillis() - pendingTime >= tapMillis) {
         acceptPending();
      }
      return text.toString();
   }

   /**
    * The letter still being chosen, or null.
    */
   public static synchronized String getPendingText () {
      return pendingKey == -1 ? null : String.valueOf(pendingChar());
   }

   public static synchronized String commitText () {
      acceptPending();
      inputActive = false;
      return text.toString();
   }
}
