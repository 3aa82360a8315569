import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The highscore table: a page per player count, best entry first, ordered by
 * IngeniousCanvas.compareScores. Each entry keeps its six colour scores sorted lowest first. The
 * table is kept in Storage; the first start fills it with made-up entries.
 */
public final class Highscores {

   private static final String record = "IngeniousHighscores";
   private static final String[] madeUpNames = { "Ada", "Bruno", "Clara", "Dario", "Elena" };

   public static int count = 0;
   public static String[][] names = null;
   public static byte[][][] scores = null;

   public static void reset (int pages, int count) {
      Highscores.count = count;
      names = new String[pages][count];
      scores = new byte[pages][count][6];
   }

   /**
    * Fills the table with the stored entries, or with made-up ones when none are stored.
    */
   public static void load () {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.read(record)));
         for(int page = 0; page < names.length; page++) {
            for(int i = 0; i < count; i++) {
               names[page][i] = in.readUTF();
               in.readFully(scores[page][i]);
            }
         }
         in.close();
      } catch(Exception exception) {
         for(int page = 0; page < names.length; page++) {
            // Single-player games go to 36 per colour, the others to 18.
            final int top = page == 0 ? 20 : 10;
            for(int i = 0; i < count; i++) {
               names[page][i] = madeUpNames[i % madeUpNames.length];
               for(int j = 0; j < 6; j++) {
                  scores[page][i][j] = (byte)(top - 2 * i + j);
               }
            }
         }
      }
   }

   /**
    * The position that these scores, in any order, would take on the page, or -1.
    */
   public static int rank (int page, byte[] entry) {
      for(int i = 0; i < count; i++) {
         if(IngeniousCanvas.compareScores(entry, scores[page][i]) > 0) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Puts the entry in its place and stores the table. Returns its position, or -1.
    */
   public static int insert (int page, String name, byte[] sortedScores) {
      final int place = rank(page, sortedScores);
      if(place != -1) {
         for(int i = count - 1; i > place; i--) {
            names[page][i] = names[page][i - 1];
            scores[page][i] = scores[page][i - 1];
         }
         names[page][place] = name;
         scores[page][place] = sortedScores;
         save();
      }
      return place;
   }

   private static void save () {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(out);
         for(int page = 0; page < names.length; page++) {
            for(int i = 0; i < count; i++) {
               dout.writeUTF(names[page][i]);
               dout.write(scores[page][i]);
            }
         }
         dout.close();
         Storage.write(record, out.toByteArray());
      } catch(Exception exception) {
      }
   }
}
