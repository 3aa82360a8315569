import java.util.Random;

/**
 * A computer seat. Every level tries each piece of its rack on each cell in each direction that
 * the round's rule allows. Level 0 takes the most points; level 1 counts only the points that a
 * colour can still take below the cap and favours its lowest colours; level 2 favours them more.
 */
public final class ComputerPlayer {

   private static final Random random = new Random();
   private final int seat;
   private final int level;

   public ComputerPlayer (int seat, int level) {
      this.seat = seat;
      this.level = level;
   }

   public Move chooseMove (Board board) {
      final Piece[] rack = IngeniousCanvas.slots[seat];
      final byte[] lowest = IngeniousCanvas.lowestScoreIndices(seat);
      Move best = null;
      int bestValue = -1;
      int ties = 0;
      for(int slot = 0; slot < rack.length; slot++) {
         if(rack[slot] == null) {
            continue;
         }
         for(int cell = 0; cell < board.cellCount; cell++) {
            for(int d = 0; d < 6; d++) {
               if(IngeniousCanvas.roundNumber == 1 ? board.fitsFirstRound(cell, d) == false : board.fits(cell, d) == false) {
                  continue;
               }
               final int value =
                  value(rack[slot].colorA, board.addScore(cell, rack[slot].colorA, d, -1), lowest)
                  + value(rack[slot].colorB, board.addScore(board.neighbor(cell, d), rack[slot].colorB, (d + 3) % 6, -1), lowest);
               // Equal moves are chosen among at random.
               if(value > bestValue) {
                  bestValue = value;
                  ties = 1;
                  best = new Move(slot, cell, d);
               }
               else if(value == bestValue && random.nextInt(++ties) == 0) {
                  best = new Move(slot, cell, d);
               }
            }
         }
      }
      return best;
   }

   private int value (int color, int points, byte[] lowest) {
      if(level == 0) {
         return points;
      }
      int value = Math.min(points, IngeniousCanvas.maxValue - IngeniousCanvas.scores[seat][color]);
      for(int i = 0; i < 6 && lowest[i] != -4; i++) {
         if(lowest[i] == color) {
            value *= 1 + level;
         }
      }
      return value;
   }
}
