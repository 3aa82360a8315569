/*
 * Loads the text table and checks that every id the screens read is present, that each format
 * keeps its argument, and that the lists have their expected lengths. It then opens the About
 * screen through the main menu, checks that its lines fit 224 pixels, and tests how the large font
 * wraps and cuts a word wider than the line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StringsTest {

   @Test
   public void theTextsHoldEveryEntryThatTheScreensRead () throws Exception {
      Strings.load(Strings.textFile);
      // Ids 0 to 58 and 63 must each give a non-null text, and a failure names the id.
      for(int id = 0; id <= 58; id++) {
         assertNotNull("get " + id, Strings.get(id));
      }
      assertNotNull(Strings.get(63));
      for(int id = 0; id <= 9; id++) {
         // Passes only if each of formats 0 to 9 puts its argument into the result.
         assertTrue("format " + id, Strings.format(id, "#7#").contains("#7#"));
      }
      assertEquals(5, Strings.getList(0).length);
      // One entry for each volume step from 0 to the maximum, so the maximum plus one.
      assertEquals(MusicPlayer.getMaxVolume() + 1, Strings.getList(1).length);
      assertEquals(2, Strings.getList(2).length);
      assertEquals(20, Strings.getList(3).length);
      assertEquals("Player 3", Strings.format(0, "3"));
   }

   @Test
   public void theAboutPageShowsTheVersionWrappedToTheScreen () throws Exception {
      Phone.toMainMenu();
      // About is the last item of the main menu.
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.waitFor(() -> Phone.screen() == 21, 5000);
      Vector lines = (Vector)Phone.get(CommandMenu.class, "lines");
      assertEquals("Version 1.0.3", lines.elementAt(0));
      assertEquals("", lines.elementAt(1));
      Font font = (Font)Phone.get("largeFont");
      for(int i = 0; i < lines.size(); i++) {
         assertTrue(font.stringWidth((String)lines.elementAt(i)) <= 224);
      }
      // A word wider than the line is cut; spaces at the breaks are dropped.
      Vector cut = font.wrap("Wide wide wide\nwiiiiiiiiiiiiiiiiiiiiiide", font.stringWidth("Wide wide") + 1);
      // With a width of "Wide wide" plus one pixel, the first line takes two words, and the third
      // word stands alone because the newline follows it.
      assertEquals("Wide wide", cut.elementAt(0));
      assertEquals("wide", cut.elementAt(1));
      StringBuffer joined = new StringBuffer();
      // The long word is split over the lines from index 2 on, and joined back together it must
      // lose no letter.
      for(int i = 2; i < cut.size(); i++) {
         assertTrue(font.stringWidth((String)cut.elementAt(i)) <= font.stringWidth("Wide wide") + 1);
         joined.append(cut.elementAt(i));
      }
      assertEquals("wiiiiiiiiiiiiiiiiiiiiiide", joined.toString());
   }
}
