/**
 * A computer's move: the piece in rack slot slot, its first half at cell, its second toward
 * orientation.
 */
public final class Move {

   public final int slot;
   public final int cell;
   public final int orientation;

   public Move (int slot, int cell, int orientation) {
      this.slot = slot;
      this.cell = cell;
      this.orientation = orientation;
   }
}
