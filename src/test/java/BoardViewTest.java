/*
 * Runs the real game through Phone and checks what it draws. It checks that every image field of
 * IngeniousCanvas is loaded, that the board is centred in the view above the rack, and that each
 * start space is painted in its colour. It also checks that '#' zooms in and out and that the
 * zoomed view keeps the cursor near its centre. The key presses must first reach gameState 1
 * before board and boardView are read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BoardViewTest {

   private static int cursorPixelX () throws Exception {
      Method method = IngeniousCanvas.class.getDeclaredMethod("cursorPixelX");
      method.setAccessible(true);
      // The private static method is called by reflection, and its int comes back boxed as an
      // Integer.
      return (Integer)method.invoke(null);
   }

   @Test
   public void everyImageLoadsAndTheBoardStandsCentredAndZoomFollowsTheCursor () throws Exception {
      Phone.toMainMenu();
      // Every declared field is scanned, so an image field added later is checked without changing
      // the test.
      for(Field field : IngeniousCanvas.class.getDeclaredFields()) {
         // The title picture is loaded only for the screens that show it.
         if(field.getName().equals("titleImage")) {
            continue;
         }
         if(field.getType() == Image.class) {
            assertNotNull(field.getName(), Phone.get(field.getName()));
         }
         if(field.getType() == Image[].class) {
            for(Image image : (Image[])Phone.get(field.getName())) {
               assertNotNull(field.getName(), image);
            }
         }
      }
      assertEquals(12, ((Image[])Phone.get("tileImages")).length);
      assertEquals(6, ((Image[])Phone.get("colorImages")).length);

      Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == 1, 5000);
      Phone.press(Phone.FIRE);
      Thread.sleep(1500);
      final Board board = (Board)Phone.get("board");
      final BoardView view = (BoardView)Phone.get("boardView");
      // left starts at the 240-pixel width of the drawing image and right at 0, so the first cell
      // drawn replaces both.
      int left = 240;
      int right = 0;
      for(int i = 0; i < board.cellCount; i++) {
         if(board.cells[i] != Board.OFF) {
            left = Math.min(left, view.cellX(i % board.width, i / board.width));
            right = Math.max(right, view.cellX(i % board.width, i / board.width) + view.cellWidth);
         }
      }
      // The midpoint of the outermost cells must lie within one pixel of the view's horizontal
      // centre, which allows for integer division.
      assertTrue(Math.abs((left + right) / 2 - (view.viewX + view.viewWidth / 2)) <= 1);
      // Above the rack, the board's middle row stands in the middle of the free height.
      final int rack = ((Image)Phone.get("rackImage")).getHeight();
      final int middle = view.cellY(board.width / 2) + view.cellHeight / 2;
      // Row width / 2 is the middle row; its centre is compared with the middle of the view height
      // left after subtracting the rack image height.
      assertTrue(Math.abs(middle - (view.viewY + (view.viewHeight - rack) / 2)) <= 1);

      // Each start space shows its colour.
      Image image = Image.createImage(240, 320);
      view.draw(image.getGraphics());
      final int[] colors = (int[])Phone.get("pieceColors");
      for(int i = 0; i < board.cellCount; i++) {
         if(board.cells[i] >= Board.START) {
            int[] pixel = new int[1];
            // The centre pixel of each start cell is read; the mask in the next line drops the
            // alpha byte before comparing with pieceColors.
            image.getRGB(pixel, 0, 1, view.cellX(i % board.width, i / board.width) + view.cellWidth / 2, view.cellY(i / board.width) + view.cellHeight / 2, 1, 1);
            assertEquals(colors[board.cells[i] - Board.START], pixel[0] & 0xFFFFFF);
         }
      }

      // Choose a piece, zoom in: the larger tiles, the piece in the middle; the view follows it.
      Phone.press(Phone.FIRE, '#');
      assertEquals(48, view.cellHeight);
      // Zoomed in, the cursor's x stays within half a cell of the view centre.
      assertTrue(Math.abs(cursorPixelX() - (view.viewX + view.viewWidth / 2)) <= view.cellWidth / 2);
      Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
      // The pause gives the view time to scroll after three steps right before the cursor is
      // checked again.
      Thread.sleep(1500);
      assertTrue(Math.abs(cursorPixelX() - (view.viewX + view.viewWidth / 2)) <= view.cellWidth / 2);
      Phone.press('#');
      assertEquals(((Image[])Phone.get("tileImages"))[0].getHeight(), view.cellHeight);
   }
}
