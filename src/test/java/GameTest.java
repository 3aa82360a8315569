import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

   private static final int GAME_OVER = -2147483636;

   private static int touchedStartSpaces (Board board) {
      int count = 0;
      for(int i = 0; i < board.cellCount; i++) {
         if(board.cells[i] >= Board.START) {
            for(int d = 0; d < 6; d++) {
               final int next = board.neighbor(i, d);
               if(next != -1 && board.cells[next] >= 0 && board.cells[next] < Board.START) {
                  count++;
                  break;
               }
            }
         }
      }
      return count;
   }

   @Test
   public void computersPlayToTheEndAndAHumanEntersTheHighscores () throws Exception {
      Phone.toMainMenu();
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
      Phone.waitFor(() -> Phone.screen() == 9, 5000);
      // The first seat is handed to a computer so that the game plays itself.
      IngeniousCanvas.playerTypes[0] = 4;
      IngeniousCanvas.playerTypes[1] = 3;
      IngeniousCanvas.playerTypes[2] = 0;
      IngeniousCanvas.playerTypes[3] = 0;
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 13, 5000);
      boolean firstRoundSeen = false;
      final long end = System.currentTimeMillis() + 300000;
      while(Phone.state() != GAME_OVER && System.currentTimeMillis() < end) {
         if(Phone.state() == 1) {
            if(IngeniousCanvas.roundNumber == 2 && firstRoundSeen == false) {
               // Each computer's first piece took a start space that no piece touched before.
               assertTrue(touchedStartSpaces((Board)Phone.get("board")) >= 2);
               firstRoundSeen = true;
            }
            Phone.press(Phone.FIRE);
         }
         Thread.sleep(50);
      }
      assertEquals(GAME_OVER, Phone.state());
      assertTrue(firstRoundSeen);
      // As a scrolled ranking of an earlier game leaves it.
      Phone.set("listOffset", 1);
      final Board board = (Board)Phone.get("board");
      boolean capped = false;
      for(int seat = 0; seat < 2; seat++) {
         int top = 0;
         for(int color = 0; color < 6; color++) {
            assertTrue(IngeniousCanvas.scores[seat][color] <= 18);
            top += IngeniousCanvas.scores[seat][color] == 18 ? 1 : 0;
         }
         capped |= top == 6;
      }
      assertTrue(board.isFull() || capped);

      // The first seat goes back to a human, whose scores beat every entry of a cleared page.
      IngeniousCanvas.playerTypes[0] = 1;
      for(int i = 0; i < Highscores.count; i++) {
         Highscores.scores[1][i] = new byte[6];
      }
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 20, 5000);
      Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      Phone.press('2', '2', '6', '6', '6', Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 14 || Phone.screen() == 15, 5000);
      assertEquals("Bo", Highscores.names[1][0]);
      final int[] order = IngeniousCanvas.order;
      assertTrue(IngeniousCanvas.compareScores(IngeniousCanvas.scores[order[0]], IngeniousCanvas.scores[order[1]]) >= 0);
      if(Phone.screen() == 14) {
         Phone.press(Phone.FIRE);
      }
      Phone.waitFor(() -> Phone.screen() == 15, 5000);
      // The ranking opens on its first row.
      assertEquals(0, Phone.get("listOffset"));
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 5, 5000);
      // The highscores open on the two-player page with the new entry selected.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 12, 5000);
      assertEquals(1, Phone.get("scorePage"));
      assertEquals(0, CommandMenu.index);
      Phone.press(Phone.RIGHT);
      assertEquals(2, Phone.get("scorePage"));
      // The table is kept across starts.
      Highscores.reset(4, 5);
      Highscores.load();
      assertEquals("Bo", Highscores.names[1][0]);
   }
}
