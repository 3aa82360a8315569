import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicPlayerTest {

   private static int music () throws Exception {
      return (Integer)Phone.get(MusicPlayer.class, "music");
   }

   @Test
   public void volumeAndOptionChangeAndReachThePlayers () throws Exception {
      Phone.toMainMenu();
      // Yes to sound with nothing saved: half the maximum, and the menu music.
      assertEquals(MusicPlayer.getMaxVolume() / 2, MusicPlayer.getVolume());
      assertEquals(0, music());
      // Options: the volume up, the option over to effects only.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 6, 5000);
      Phone.press(Phone.RIGHT);
      assertEquals(MusicPlayer.getMaxVolume() / 2 + 1, MusicPlayer.getVolume());
      assertEquals("Volume: High", ((String[])Phone.get(CommandMenu.class, "texts"))[4]);
      Phone.press(Phone.DOWN, Phone.RIGHT);
      assertEquals(1, Phone.get("option"));
      assertEquals("Game music: Off", ((String[])Phone.get(CommandMenu.class, "texts"))[5]);
      Phone.press(Phone.SOFT_RIGHT);

      // A game keeps to effects only; the in-game options bring its music back.
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 13, 5000);
      assertEquals(-1, music());
      Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      Phone.waitFor(() -> Phone.state() == 14, 5000);
      Phone.press(Phone.DOWN, Phone.LEFT);
      assertEquals(0, Phone.get("option"));
      assertTrue(music() >= 1 && music() <= 3);
      // Sound off and on again.
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(true, Phone.get(MusicPlayer.class, "muted"));
      Phone.press(Phone.FIRE);
      assertEquals(false, Phone.get(MusicPlayer.class, "muted"));
      // Quitting the game brings back the menu music.
      Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 5, 5000);
      assertEquals(0, music());
   }
}
