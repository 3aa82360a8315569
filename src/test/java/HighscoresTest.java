import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighscoresTest {

   @Test
   public void entriesRankByTheLowestColourThenTheNext () {
      Highscores.reset(4, 5);
      Highscores.load();
      // A tie with the last entry does not place; one more in the second lowest colour does,
      // in any order.
      assertEquals(-1, Highscores.rank(1, Highscores.scores[1][4].clone()));
      assertEquals(4, Highscores.rank(1, new byte[] { 7, 2, 4, 5, 6, 4 }));
      final String second = Highscores.names[1][1];
      assertEquals(1, Highscores.insert(1, "Zed", new byte[] { 9, 9, 9, 9, 9, 9 }));
      assertEquals("Zed", Highscores.names[1][1]);
      assertEquals(second, Highscores.names[1][2]);
      assertEquals(9, Highscores.scores[1][1][0]);
      assertEquals(-1, Highscores.insert(1, "Low", new byte[6]));
   }
}
