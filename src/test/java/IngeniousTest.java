/*
 * Starts the game, checks loadStep reached 33, and walks from the title through the main menu to
 * exit. It then reads the saved settings record, skipping four UTF strings, and expects the next
 * one to be "Player 1".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class IngeniousTest {

   @Test
   public void startsLoadsAndExitsWithTheSettingsSaved () throws Exception {
      Phone.start();
      assertEquals(33, Phone.get("loadStep"));
      Phone.press(Phone.SOFT_LEFT);
      Phone.waitFor(() -> Phone.screen() == 4, 5000);
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 5, 5000);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitFor(() -> Phone.screen() == 7, 5000);
      Phone.press(Phone.SOFT_LEFT);
      // Polls Storage for up to five seconds, until the settings record exists, before parsing it.
      Phone.waitFor(() -> Storage.read("IngeniousSettings") != null, 5000);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.read("IngeniousSettings")));
      for(int i = 0; i < 4; i++) {
         in.readUTF();
      }
      assertEquals("Player 1", in.readUTF());
      assertTrue(Ingenious.exitRequested);
   }
}
