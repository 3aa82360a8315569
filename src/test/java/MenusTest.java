import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {

   @Test
   public void setupCyclesSeatsEditsANameAndHelpScrolls () throws Exception {
      Phone.toMainMenu();
      // Help is the second item of the main menu: a text page that scrolls to its end.
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 17, 5000);
      assertFalse(CommandMenu.isAtEnd());
      for(int i = 0; i < 30 && CommandMenu.isAtEnd() == false; i++) {
         Phone.press(Phone.DOWN);
      }
      assertTrue(CommandMenu.isAtEnd());
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitFor(() -> Phone.screen() == 5, 5000);

      // Play, New game; the first new game asks about the tutorial: no.
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
      Phone.waitFor(() -> Phone.screen() == 9, 5000);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals(CommandMenu.VALUE | 10, CommandMenu.getSelected());
      Phone.press(Phone.RIGHT);
      assertEquals(3, IngeniousCanvas.playerTypes[1]);
      Phone.press(Phone.RIGHT, Phone.RIGHT);
      assertEquals(0, IngeniousCanvas.playerTypes[1]);
      Phone.press(Phone.LEFT);
      assertEquals(4, IngeniousCanvas.playerTypes[1]);
      assertEquals("2. Computer (hard)", ((String[])Phone.get(CommandMenu.class, "texts"))[10]);
      // The first seat cannot be changed.
      Phone.press(Phone.UP, Phone.LEFT);
      assertEquals(1, IngeniousCanvas.playerTypes[0]);

      // Edit the first seat's name: delete two letters, type "Bo" by repeated presses.
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor(() -> Phone.screen() == 10, 5000);
      Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, '0', '2', '2', '6', '6', '6');
      assertEquals("Player B", KeyInput.getText());
      assertEquals("o", KeyInput.getPendingText());
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 9, 5000);
      assertEquals("Player Bo", ((String[])Phone.get("playerNames"))[0]);
      assertEquals("1. Player Bo", ((String[])Phone.get(CommandMenu.class, "texts"))[9]);
      // Start game: the names and seat types go into the game.
      Phone.press(Phone.UP, Phone.UP);
      assertEquals(13, CommandMenu.getSelected());
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 13, 5000);
      assertEquals("Player Bo", ((String[])Phone.get("displayNames"))[0]);
      assertEquals(2, IngeniousCanvas.playerCount);
   }
}
