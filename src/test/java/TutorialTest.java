/*
 * Drives the tutorial by key presses, polling every 50 ms and choosing the key from the current
 * state, until solo mode ends or four minutes pass, and records each page phase that is shown.
 * layPiece tries every cell and direction for the highest score and steers the cursor there. The
 * test then starts a single-player game through the menus and checks the rack and the refill after
 * one move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

   private static final int CHOOSE = -2147483646;
   private static final int PLACE = -2147483645;
   private static final int ARROWS = -2147483638;

   /**
    * Unboxes the field, so a null or non-Integer value throws instead of returning.
    */
   private static int get (String name) throws Exception {
      return (Integer)Phone.get(name);
   }

   /**
    * Lays the chosen piece where it scores most under the round's rule.
    */
   private static void layPiece () throws Exception {
      final Board board = (Board)Phone.get("board");
      final Piece piece = (Piece)Phone.get("selectedPiece");
      int best = -1;
      int bestD = 0;
      int bestPoints = -1;
      for(int cell = 0; cell < board.cellCount; cell++) {
         for(int d = 0; d < 6; d++) {
            // Round 1 uses its own fit rule, and later rounds use the normal one.
            if(IngeniousCanvas.roundNumber == 1 ? board.fitsFirstRound(cell, d) : board.fits(cell, d)) {
               // Half A scores at the cell facing d, and half B at the neighbour facing back, (d +
               // 3) % 6; for example, d = 1 gives 4.
               final int points = board.addScore(cell, piece.colorA, d, -1) + board.addScore(board.neighbor(cell, d), piece.colorB, (d + 3) % 6, -1);
               // A strict comparison keeps the first spot found among ties, that is the lowest
               // cell, then the lowest direction.
               if(points > bestPoints) {
                  best = cell;
                  bestD = d;
                  bestPoints = points;
               }
            }
         }
      }
      // The cell index splits into row best / width and column best % width; with width 10, cell
      // 37 is row 3, column 7.
      while(get("cursorY") != best / board.width) {
         Phone.press(get("cursorY") > best / board.width ? Phone.UP : Phone.DOWN);
      }
      while(get("cursorX") != best % board.width) {
         Phone.press(get("cursorX") > best % board.width ? Phone.LEFT : Phone.RIGHT);
      }
      // Relies on key '3' stepping through the six orientations until bestD comes round.
      while(get("orientation") != bestD) {
         Phone.press('3');
      }
      Phone.press(Phone.FIRE);
   }

   @Test
   public void theTutorialRunsThroughAllItsPagesIntoAGame () throws Exception {
      Phone.toMainMenu();
      // Play, Tutorial.
      Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 13, 5000);
      // Indexed by phase, and every one of the 20 pages must be seen.
      boolean[] pages = new boolean[20];
      final long end = System.currentTimeMillis() + 240000;
      while((Boolean)Phone.get("soloMode") && System.currentTimeMillis() < end) {
         switch(Phone.state()) {
            case 0:
               // Acts only once slideOffset is 0, and scrolls the menu to its end before
               // confirming.
               if(get("slideOffset") == 0) {
                  pages[get("phase")] = true;
                  while(CommandMenu.isAtEnd() == false) {
                     Phone.press(Phone.DOWN);
                  }
                  Phone.press(Phone.FIRE);
               }
               break;
            case 1:
            case ARROWS:
               Phone.press(Phone.FIRE);
               break;
            case 4:
               Phone.press(Phone.SOFT_LEFT);
               break;
            case CHOOSE:
               // The first choice must be the piece with two green halves.
               while(get("phase") == 2 && (IngeniousCanvas.slots[0][get("cursorSlot")].colorA != 1 || IngeniousCanvas.slots[0][get("cursorSlot")].colorB != 1)) {
                  // In other phases, the piece under the cursor is taken as it is.
                  Phone.press(Phone.RIGHT);
               }
               Phone.press(Phone.FIRE);
               break;
            case PLACE:
               layPiece();
               break;
         }
         Thread.sleep(50);
      }
      for(int i = 0; i < 20; i++) {
         assertTrue("page " + i, pages[i]);
      }
      // The game goes on with the human to move.
      Phone.waitFor(() -> Phone.state() == CHOOSE, 5000);
      // The tutorial's game continues with two players.
      assertEquals(2, IngeniousCanvas.playerCount);

      // A single-player game: one piece in the rack, 36 per colour, the piece chosen at once.
      Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 5, 5000);
      Phone.press(Phone.FIRE, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 9, 5000);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == CHOOSE, 5000);
      assertEquals(1, IngeniousCanvas.playerCount);
      assertEquals(1, IngeniousCanvas.slots[0].length);
      assertEquals(36, get("maxValue"));
      Phone.press(Phone.FIRE);
      layPiece();
      // After the move the round counter reaches 2, and the single rack slot must hold a new
      // piece.
      Phone.waitFor(() -> Phone.state() == CHOOSE && IngeniousCanvas.roundNumber == 2, 10000);
      assertTrue(IngeniousCanvas.slots[0][0] != null);
   }
}
