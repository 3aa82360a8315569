import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The hexagonal board, kept row by row on a square grid of width columns; odd rows sit half a
 * cell to the right. Directions: 0 upper left, 1 upper right, 2 right, 3 lower right, 4 lower
 * left, 5 left; d and (d + 3) % 6 are opposite.
 */
public final class Board {

   // Cell states. 0-5 is a piece's half of that colour, START + c the start space of colour c.
   static final byte OFF = -3;
   static final byte UNUSED = -2;
   static final byte FREE = -1;
   static final byte START = 6;

   private static final int[] stepY = { -1, -1, 0, 1, 1, 0 };
   private static final int[] stepXEven = { -1, 0, 1, 0, -1, -1 };
   private static final int[] stepXOdd = { 0, 1, 1, 1, 0, -1 };

   public final int width;
   public final int cellCount;
   final byte[] cells;
   /**
    * What addScore recorded for each half of the last move: [0] its cell, [d + 1] the length of
    * the line of its colour toward direction d.
    */
   public final int[][] sections = new int[2][7];

   /**
    * A board whose hexagon reaches radius cells from the centre. size -1, -2 and -3 (one or two,
    * three, and four players) let the game use the inner hexagon of radius - 2, radius - 1 and
    * radius cells. Each colour's start space is a corner of the ring two cells inside its edge.
    */
   public Board (int radius, byte size) {
      width = 2 * radius + 1;
      cellCount = width * width;
      cells = new byte[cellCount];
      final int area = radius - 3 - size;
      final int center = cellCount / 2;
      for(int i = 0; i < cellCount; i++) {
         final int distance = distance(i, center);
         cells[i] = distance > radius ? OFF : distance > area ? UNUSED : FREE;
      }
      for(int color = 0; color < 6; color++) {
         int cell = center;
         for(int i = 0; i < area - 2; i++) {
            cell = neighbor(cell, color);
         }
         cells[cell] = (byte)(START + color);
      }
   }

   public Board (DataInputStream in) throws IOException {
      width = in.readShort();
      cellCount = width * width;
      cells = new byte[cellCount];
      in.readFully(cells);
   }

   public void write (DataOutputStream out) throws IOException {
      out.writeShort(width);
      out.write(cells);
   }

   private int distance (int a, int b) {
      // Axial coordinates: q runs along the rows, r down them.
      final int ra = a / width;
      final int rb = b / width;
      final int dr = rb - ra;
      final int dq = (b % width - (rb - (rb & 1)) / 2) - (a % width - (ra - (ra & 1)) / 2);
      return (Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr)) / 2;
   }

   public int cellIndex (int x, int y) {
      return y * width + x;
   }

   /**
    * The next cell from index toward direction d, or -1 off the grid.
    */
   public int neighbor (int index, int d) {
      final int y = index / width;
      final int x = index % width + ((y & 1) == 0 ? stepXEven[d] : stepXOdd[d]);
      if(x < 0 || x >= width || y + stepY[d] < 0 || y + stepY[d] >= width) {
         return -1;
      }
      return cellIndex(x, y + stepY[d]);
   }

   private boolean inArea (int index) {
      return index != -1 && cells[index] >= FREE;
   }

   private boolean isFree (int index) {
      return index != -1 && cells[index] == FREE;
   }

   private int colorAt (int index) {
      return cells[index] >= START ? cells[index] - START : cells[index];
   }

   public boolean canMoveTo (int x, int y) {
      return x >= 0 && x < width && y >= 0 && y < width && inArea(cellIndex(x, y));
   }

   /**
    * Both cells of a piece laid from (x, y) toward d lie in the game's area, taken or not.
    */
   public boolean canPlace (int x, int y, int d) {
      return canMoveTo(x, y) && inArea(neighbor(cellIndex(x, y), d));
   }

   public boolean fits (int index, int d) {
      return isFree(index) && isFree(neighbor(index, d));
   }

   /**
    * The first round's rule: the piece fits, and one of its cells touches a start space that no
    * piece touches yet.
    */
   public boolean fitsFirstRound (int index, int d) {
      return fits(index, d) && (touchesFreshStart(index) || touchesFreshStart(neighbor(index, d)));
   }

   private boolean touchesFreshStart (int index) {
      for(int d = 0; d < 6; d++) {
         final int start = neighbor(index, d);
         if(start != -1 && cells[start] >= START) {
            boolean fresh = true;
            for(int e = 0; e < 6; e++) {
               final int next = neighbor(start, e);
               if(next != -1 && cells[next] >= 0 && cells[next] < START) {
                  fresh = false;
               }
            }
            if(fresh) {
               return true;
            }
         }
      }
      return false;
   }

   public void place (int index, int colorA, int colorB, int d) {
      cells[index] = (byte)colorA;
      cells[neighbor(index, d)] = (byte)colorB;
   }

   /**
    * The points of a half of colour color at index whose other half lies toward d: in each other
    * direction, the cells of that colour in an unbroken line from the next cell on. Mode 0 or 1
    * records the lines in sections[mode]; mode -1 records nothing.
    */
   public int addScore (int index, int color, int d, int mode) {
      int sum = 0;
      if(mode != -1) {
         sections[mode][0] = index;
      }
      for(int e = 0; e < 6; e++) {
         int count = 0;
         if(e != d) {
            int next = neighbor(index, e);
            while(next != -1 && cells[next] >= 0 && colorAt(next) == color) {
               count++;
               next = neighbor(next, e);
            }
         }
         if(mode != -1) {
            sections[mode][e + 1] = count;
         }
         sum += count;
      }
      return sum;
   }

   /**
    * No piece can be laid anywhere any more.
    */
   public boolean isFull () {
      for(int i = 0; i < cellCount; i++) {
         for(int d = 0; d < 6; d++) {
            if(fits(i, d)) {
               return false;
            }
         }
      }
      return true;
   }
}
