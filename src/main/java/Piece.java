/**
 * A piece of two halves, each of a colour 0-5.
 */
public final class Piece {

   public final int colorA;
   public final int colorB;

   public Piece (int colorA, int colorB) {
      this.colorA = colorA;
      this.colorB = colorB;
   }
}
