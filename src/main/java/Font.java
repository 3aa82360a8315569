import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text style of the game: one of the phone's fonts in a colour, drawn with an outline so that it
 * stands out on any art.
 */
public final class Font {

   private final javax.microedition.lcdui.Font font;
   private final int color;
   private final int outline;
   private final int outlineColor;
   public final int lineHeight;

   /**
    * face, style and size are MIDP's font numbers. outline is the width of the outline in pixels
    * (0 for none) and outlineColor its colour.
    */
   public Font (int face, int style, int size, int color, int outline, int outlineColor) {
      font = javax.microedition.lcdui.Font.getFont(face, style, size);
      this.color = color;
      this.outline = outline;
      this.outlineColor = outlineColor;
      lineHeight = font.getHeight() + outline;
   }

   public int stringWidth (String text) {
      return font.stringWidth(text);
   }

   /**
    * anchor combines LEFT, HCENTER or RIGHT with TOP, VCENTER or BOTTOM.
    */
   public void draw (Graphics g, String text, int x, int y, int anchor) {
      if((anchor & Graphics.HCENTER) != 0) {
         x -= font.stringWidth(text) / 2;
      }
      else if((anchor & Graphics.RIGHT) != 0) {
         x -= font.stringWidth(text);
      }
      if((anchor & Graphics.VCENTER) != 0) {
         y -= font.getHeight() / 2;
      }
      else if((anchor & Graphics.BOTTOM) != 0) {
         y -= font.getHeight();
      }
      g.setFont(font);
      g.setColor(outlineColor);
      for(int dx = -outline; dx <= outline; dx++) {
         for(int dy = -outline; dy <= outline; dy++) {
            if(dx != 0 || dy != 0) {
               g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      g.setColor(color);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Breaks the text into lines of at most width pixels: at '\n', else at the last space that
    * fits, else inside a word that is wider than the line.
    */
   public Vector wrap (String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      while(start <= text.length()) {
         int newline = text.indexOf('\n', start);
         int end = newline == -1 ? text.length() : newline;
         while(font.substringWidth(text, start, end - start) > width) {
            int cut = text.lastIndexOf(' ', end - 1);
            if(cut > start && font.substringWidth(text, start, cut - start) <= width) {
               end = cut;
            }
            else {
               // No space fits: cut the word one character at a time.
               end--;
               if(end == start + 1) {
                  break;
               }
            }
         }
         lines.addElement(text.substring(start, end));
         start = end + 1;
         if(end == text.length()) {
            break;
         }
         // A line broken at a space or newline drops that character; a cut word does not.
         if(end != newline && text.charAt(end) != ' ') {
            start = end;
         }
      }
      return lines;
   }
}
