import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavingTest {

   private static final int CHOOSE = -2147483646;

   private static int[] rack () {
      int[] colors = new int[12];
      for(int i = 0; i < 6; i++) {
         Piece piece = IngeniousCanvas.slots[0][i];
         colors[2 * i] = piece == null ? -1 : piece.colorA;
         colors[2 * i + 1] = piece == null ? -1 : piece.colorB;
      }
      return colors;
   }

   @Test
   public void aSavedGameLoadsBackAsItWasAndAnEmptySlotStays () throws Exception {
      Phone.toMainMenu();
      // Play, Load game, the first slot: empty, so a message and the same screen.
      Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 11, 5000);
      Phone.press(Phone.FIRE);
      assertNotNull(Phone.get("messageLines"));
      Phone.waitFor(() -> Phone.get("messageLines") == null, 5000);
      assertEquals(11, Phone.screen());

      // A new game against a computer: no tutorial, Start game.
      Phone.press(Phone.SOFT_RIGHT, Phone.FIRE, Phone.SOFT_RIGHT, Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == 1, 5000);
      Phone.press(Phone.FIRE, Phone.FIRE);
      // Lay the first piece beside the green start space, turned one step, so that both halves
      // touch it.
      Phone.press(Phone.UP, Phone.UP, Phone.RIGHT, '1', Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == 1 || Phone.state() == 4, 20000);
      if(Phone.state() == 4) {
         Phone.press(Phone.SOFT_LEFT);
      }
      Phone.waitFor(() -> Phone.state() == 1, 20000);
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == CHOOSE, 5000);
      final byte[][] scores = { IngeniousCanvas.scores[0].clone(), IngeniousCanvas.scores[1].clone() };
      final int[] rack = rack();
      final byte[] cells = ((Board)Phone.get("board")).cells.clone();

      // Game menu, Save game, the second slot.
      Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == 15, 5000);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.get("messageLines") == null, 5000);
      final String summary = ((String[])Phone.get("summaries"))[1];
      assertEquals("Player 1, Computer 1, round 2", summary);
      // Quit, and load it again.
      Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 5, 5000);
      assertEquals(null, Phone.get("board"));
      // Play, Load game: the slot last saved is selected.
      Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == CHOOSE, 5000);
      assertEquals(2, IngeniousCanvas.roundNumber);
      assertEquals(0, Phone.get("currentPlayer"));
      assertArrayEquals(scores[0], IngeniousCanvas.scores[0]);
      assertArrayEquals(scores[1], IngeniousCanvas.scores[1]);
      assertArrayEquals(rack, rack());
      assertArrayEquals(cells, ((Board)Phone.get("board")).cells);

      // The slot lines are settings: when the phone closes the game, they are kept for the next start.
      MIDletBridge.getMIDletAccess(Ingenious.instance).destroyApp(true);
      assertTrue(new String(Storage.read("IngeniousSettings"), "UTF-8").contains(summary));
   }
}
