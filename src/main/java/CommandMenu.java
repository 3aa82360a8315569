import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one menu or text page on screen, laid out in a band between two heights. A command's id
 * indexes the labels given to init; ids with the VALUE bit set are value items, whose text comes
 * from setItemText and which left and right change. The images are: 0 and 1 the marks that more
 * lies above or below, 2 and 3 the left and right marks of a selected value item, 4 the mark of
 * any other selected item.
 */
public final class CommandMenu {

   static final int VALUE = 0x08000000;
   private static final int spacing = 4;

   private static Font font = null;
   private static Font selectedFont = null;
   private static int width = 0;
   private static Image[] gfx = null;
   private static String[] texts = null;
   private static int top = 0;
   private static int bottom = 0;

   private static int[] items = null;
   public static int index = 0;
   // The key that chose the last item: Canvas.FIRE, LEFT or RIGHT, or 0 for the left soft key.
   public static int eventType = 0;

   private static Vector lines = null;
   private static int firstLine = 0;

   /**
    * selectedFont draws the selected item; null draws it in font too.
    */
   public static void init (Font font, Font selectedFont, int width, Image[] gfx, String[] labels) {
      CommandMenu.font = font;
      CommandMenu.selectedFont = selectedFont != null ? selectedFont : font;
      CommandMenu.width = width;
      CommandMenu.gfx = gfx;
      texts = labels;
   }

   public static void setBounds (int top, int bottom) {
      CommandMenu.top = top;
      CommandMenu.bottom = bottom;
   }

   public static void setItems (int[] ids) {
      items = ids;
      index = 0;
      lines = null;
   }

   public static void setItemText (int id, String text) {
      texts[id & ~VALUE] = text;
   }

   public static void setSelection (int id) {
      for(int i = 0; i < items.length; i++) {
         if(items[i] == id) {
            index = i;
         }
      }
   }

   public static int getSelected () {
      return items[index];
   }

   /**
    * Shows a text page instead of items, from its first line.
    */
   public static void showText (String text) {
      lines = font.wrap(text, width - 2 * gfx[4].getWidth());
      firstLine = 0;
   }

   private static int visibleLines () {
      return Math.max(1, (bottom - top) / font.lineHeight);
   }

   public static boolean isAtEnd () {
      return lines == null || firstLine + visibleLines() >= lines.size();
   }

   public static void paint (Graphics g) {
      if(lines != null) {
         final int count = Math.min(visibleLines(), lines.size() - firstLine);
         // A page that fits stands in the middle of the band.
         int y = top + (bottom - top - count * font.lineHeight) / 2;
         for(int i = 0; i < count; i++) {
            font.draw(g, (String)lines.elementAt(firstLine + i), width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.lineHeight;
         }
         drawArrows(g, firstLine > 0, isAtEnd() == false);
         return;
      }
      final int rowHeight = font.lineHeight + spacing;
      final int rows = Math.max(1, Math.min(items.length, (bottom - top) / rowHeight));
      // The rows shown keep the selected one in view.
      final int first = Math.max(0, Math.min(index - rows / 2, items.length - rows));
      int y = top + (bottom - top - rows * rowHeight) / 2 + spacing / 2;
      for(int i = first; i < first + rows && i < items.length; i++) {
         final String text = texts[items[i] & ~VALUE];
         if(i == index) {
            final int half = selectedFont.stringWidth(text) / 2 + 2;
            final boolean value = (items[i] & VALUE) != 0;
            final int middle = y + font.lineHeight / 2;
            g.drawImage(gfx[value ? 2 : 4], width / 2 - half, middle, Graphics.RIGHT | Graphics.VCENTER);
            g.drawImage(gfx[value ? 3 : 4], width / 2 + half, middle, Graphics.LEFT | Graphics.VCENTER);
            selectedFont.draw(g, text, width / 2, y, Graphics.TOP | Graphics.HCENTER);
         }
         else {
            font.draw(g, text, width / 2, y, Graphics.TOP | Graphics.HCENTER);
         }
         y += rowHeight;
      }
      drawArrows(g, first > 0, first + rows < items.length);
   }

   /**
    * The marks that more lies above or below the band.
    */
   public static void drawArrows (Graphics g, boolean up, boolean down) {
      if(up) {
         g.drawImage(gfx[0], width / 2, top, Graphics.HCENTER | Graphics.BOTTOM);
      }
      if(down) {
         g.drawImage(gfx[1], width / 2, bottom, Graphics.HCENTER | Graphics.TOP);
      }
   }

   /**
    * Up and down move the selection; fire or the left soft key choose the selected item, and left
    * and right choose a value item. Returns the chosen id, -2 for the right soft key, else -1.
    */
   public static int poll () {
      if(KeyInput.isPressed(2)) {
         index = (index + items.length - 1) % items.length;
      }
      else if(KeyInput.isPressed(3)) {
         index = (index + 1) % items.length;
      }
      else if(KeyInput.isPressed(4) || KeyInput.isPressed(9)) {
         eventType = KeyInput.isPressed(4) ? Canvas.FIRE : 0;
         return items[index];
      }
      else if((items[index] & VALUE) != 0 && (KeyInput.isPressed(0) || KeyInput.isPressed(1))) {
         eventType = KeyInput.isPressed(0) ? Canvas.LEFT : Canvas.RIGHT;
         return items[index];
      }
      else if(KeyInput.isPressed(10)) {
         return -2;
      }
      return -1;
   }

   /**
    * Takes the keys of a text page, which polls nothing: up and down scroll it by a line.
    */
   public static void scrollText () {
      if(KeyInput.isPressed(2) && firstLine > 0) {
         firstLine--;
      }
      else if(KeyInput.isPressed(3) && isAtEnd() == false) {
         firstLine++;
      }
   }
}
