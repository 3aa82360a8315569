/*
 * Checks '#' as a desktop window sends it: pressed as '#', released as '3', and the next one as a
 * repeat, which zooms in and then back out. It then quits to the menu and edits the first seat's
 * name in a new game's setup.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class KeysTest {

   @Test
   public void poundAsTheWindowSendsItZoomsInAndOutAndANameIsConfirmedAfter () throws Exception {
      Phone.toMainMenu();
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == 1, 5000);
      Phone.press(Phone.FIRE, Phone.FIRE);
      final BoardView view = (BoardView)Phone.get("boardView");
      // The window sends Shift+3 as # pressed and 3 released, and the next # as a repeat.
      DisplayAccess display = MIDletBridge.getMIDletAccess(Ingenious.instance).getDisplayAccess();
      display.keyPressed('#');
      // The release carries '3', not '#', so the zoom has to follow the press alone.
      display.keyReleased('3');
      Thread.sleep(250);
      assertEquals(48, view.cellHeight);
      // The repeat counts as a second '#' and zooms back out to the tile image height.
      display.keyRepeated('#');
      display.keyReleased('3');
      Thread.sleep(250);
      assertEquals(((Image[])Phone.get("tileImages"))[0].getHeight(), view.cellHeight);

      // Back to the rack, quit, and in a new game's setup edit the first seat's name.
      Phone.press('0', Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 5, 5000);
      Phone.press(Phone.FIRE, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 9, 5000);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
      Phone.waitFor(() -> Phone.screen() == 10, 5000);
      // SOFT_RIGHT deletes the trailing '1', '2' types a pending 'A', and FIRE confirms, keeping
      // the pending letter in "Player A".
      Phone.press(Phone.SOFT_RIGHT, '2', Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 9, 5000);
      assertEquals("Player A", ((String[])Phone.get("playerNames"))[0]);
   }
}
