import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one IngeniousCanvas and runs the frame loop that repaints it. The canvas
 * does its work, loading included, one step per paint.
 */
public final class Ingenious extends MIDlet implements Runnable {

   public static Ingenious instance = null;
   public static boolean exitRequested = false;
   // About 16 frames a second; the canvas's animations count paints.
   private static final long frameMillis = 60L;
   private IngeniousCanvas canvas = null;

   public Ingenious () {
      instance = this;
   }

   protected void startApp () {
      // A resume after pauseApp finds the canvas and its loop still there.
      if(canvas == null) {
         canvas = new IngeniousCanvas(this);
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(this).start();
      }
   }

   public void run () {
      while(exitRequested == false) {
         final long then = System.currentTimeMillis();
         canvas.repaint();
         canvas.serviceRepaints();
         final long left = frameMillis - (System.currentTimeMillis() - then);
         if(left > 0) {
            try {
               Thread.sleep(left);
            } catch(InterruptedException exception) {}
         }
      }
      IngeniousCanvas.saveSettings();
      notifyDestroyed();
   }

   protected void pauseApp () {
   }

   protected void destroyApp (boolean unconditional) {
      // The phone may end the MIDlet without the game's own exit: the settings are kept here too.
      IngeniousCanvas.saveSettings();
   }
}
