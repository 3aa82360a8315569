/*
 * Unit tests of Board and ComputerPlayer with no running game: area size and start spaces,
 * neighbour steps, first-round placement, line scoring, fullness, and a save/read round trip. The
 * helpers scan board.cells in row-major order, with index i at x = i % width and y = i / width.
 * The last test fills IngeniousCanvas's static game state by hand before calling chooseMove, so it
 * depends on those fields and not on a running canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class BoardTest {

   /**
    * A colour's start space holds START plus the colour, so colour 2's start space holds START +
    * 2; the first such cell is returned, or -1 when there is none.
    */
   private static int startOf (Board board, int color) {
      for(int i = 0; i < board.cellCount; i++) {
         if(board.cells[i] == Board.START + color) {
            return i;
         }
      }
      return -1;
   }

   private static int areaSize (Board board) {
      int count = 0;
      for(int i = 0; i < board.cellCount; i++) {
         if(board.canMoveTo(i % board.width, i / board.width)) {
            count++;
         }
      }
      return count;
   }

   @Test
   public void areaGrowsWithThePlayersAndHoldsOneStartSpaceOfEachColour () {
      // The second constructor argument changes the area: -1, -2 and -3 give 91, 127 and 169 cells
      // that canMoveTo accepts.
      assertEquals(91, areaSize(new Board(7, (byte)-1)));
      assertEquals(127, areaSize(new Board(7, (byte)-2)));
      assertEquals(169, areaSize(new Board(7, (byte)-3)));
      Board board = new Board(7, (byte)-1);
      for(int color = 0; color < 6; color++) {
         assertTrue(startOf(board, color) != -1);
      }
      // Coordinates outside the grid, such as x of -1 or y of 15, are refused rather than raising
      // an error.
      assertFalse(board.canMoveTo(-1, 7));
      assertFalse(board.canMoveTo(7, 15));
   }

   @Test
   public void neighboursFollowTheRowShift () {
      Board board = new Board(7, (byte)-1);
      // Even rows: the upper and lower left cells are at x - 1; odd rows: at x.
      assertEquals(board.cellIndex(3, 3), board.neighbor(board.cellIndex(4, 4), 0));
      // Direction 3 is the opposite of direction 0: from (4, 4) it reaches (4, 5), and from the
      // odd row at (4, 5) it reaches (5, 6).
      assertEquals(board.cellIndex(4, 5), board.neighbor(board.cellIndex(4, 4), 3));
      assertEquals(board.cellIndex(4, 4), board.neighbor(board.cellIndex(4, 5), 0));
      assertEquals(board.cellIndex(5, 6), board.neighbor(board.cellIndex(4, 5), 3));
      // Each direction d and d + 3 (mod 6) are opposites, so one step out and one step back
      // returns to (7, 7) for all six.
      for(int d = 0; d < 6; d++) {
         final int next = board.neighbor(board.cellIndex(7, 7), d);
         assertEquals(board.cellIndex(7, 7), board.neighbor(next, (d + 3) % 6));
      }
      // Steps off the grid give -1: direction 5 from the corner (0, 0) and direction 3 from (14,
      // 14).
      assertEquals(-1, board.neighbor(board.cellIndex(0, 0), 5));
      assertEquals(-1, board.neighbor(board.cellIndex(14, 14), 3));
   }

   @Test
   public void firstRoundPiecesMustTouchAFreshStartSpace () {
      Board board = new Board(7, (byte)-1);
      final int green = startOf(board, 1);
      final int beside = board.neighbor(green, 4);
      // A piece in the cell beside green's start space qualifies in the first round; one at the
      // centre (7, 7) does not, though it fits in later rounds.
      assertTrue(board.fitsFirstRound(beside, 5));
      assertFalse(board.fitsFirstRound(board.cellIndex(7, 7), 2));
      assertTrue(board.fits(board.cellIndex(7, 7), 2));
      // Nothing goes on a start space.
      assertFalse(board.fits(green, 2));
      board.place(beside, 1, 1, 5);
      // Green's start space is taken now: a piece touching only it no longer fits.
      assertFalse(board.fitsFirstRound(board.neighbor(green, 1), 2));
      // The cell beside green's start space now holds a half, so nothing fits there.
      assertFalse(board.fits(beside, 2));
   }

   @Test
   public void scoresCountUnbrokenLinesOfTheColourAwayFromTheOtherHalf () {
      Board board = new Board(7, (byte)-1);
      final int red = startOf(board, 0);
      final int a = board.neighbor(red, 2);
      final int b = board.neighbor(a, 2);
      // Red goes into a and colour 3 into b, the cell in direction 2 from a, which is where the
      // later orange-half assertion finds it.
      board.place(a, 0, 3, 2);
      // Red beside the start space and a red half: two lines of one each.
      final int c = board.neighbor(red, 3);
      // With the other half in direction 3 and index 0 given, the call fills sections[0]: the cell
      // first, then the count for each direction d at d + 1. Here direction 0 reaches red's start
      // space and direction 1 reaches a's red half, giving 1 + 1 = 2.
      assertEquals(2, board.addScore(c, 0, 3, 0));
      assertEquals(c, board.sections[0][0]);
      assertEquals(1, board.sections[0][0 + 1]);
      assertEquals(1, board.sections[0][1 + 1]);
      assertEquals(0, board.sections[0][2 + 1]);
      // The direction of the other half is left out even when it holds the colour.
      assertEquals(1, board.addScore(c, 0, 0, -1));
      // The orange half breaks the line.
      assertEquals(0, board.addScore(board.neighbor(b, 2), 0, 2, -1));
      // A line of two halves and the start space counts all three.
      final int west = board.neighbor(red, 5);
      board.place(west, 0, 0, 5);
      // From a, direction 5 passes red's start space, west and the red half beyond it, giving 3;
      // direction 2, which holds b, is left out.
      assertEquals(3, board.addScore(a, 0, 2, -1));
   }

   @Test
   public void boardIsFullWhenNoTwoFreeCellsTouch () {
      Board board = new Board(7, (byte)-1);
      assertFalse(board.isFull());
      for(int i = 0; i < board.cellCount; i++) {
         if(board.cells[i] == Board.FREE) {
            // Every free cell is filled with an ordinary value so that isFull can be tested on
            // single free cells.
            board.cells[i] = 2;
         }
      }
      final int last = board.cellIndex(7, 7);
      // One free cell with no free neighbour cannot take a piece of two halves, so the board
      // counts as full.
      board.cells[last] = Board.FREE;
      assertTrue(board.isFull());
      board.cells[board.neighbor(last, 2)] = Board.FREE;
      assertFalse(board.isFull());
   }

   @Test
   public void savedBoardReadsBackTheSame () throws Exception {
      Board board = new Board(7, (byte)-3);
      board.place(board.cellIndex(7, 7), 4, 5, 2);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      board.write(new DataOutputStream(out));
      Board copy = new Board(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
      assertEquals(board.width, copy.width);
      // ISO-8859-1 maps each byte to exactly one char, so equal strings mean equal cell bytes.
      assertEquals(new String(board.cells, "ISO-8859-1"), new String(copy.cells, "ISO-8859-1"));
   }

   private static Move moveOf (int level, Board board) {
      return new ComputerPlayer(0, level).chooseMove(board);
   }

   @Test
   public void computersMoveLegallyAndTheLevelsWeighTheCapAndTheLowestColours () {
      Board board = new Board(7, (byte)-1);
      // Two players with zero scores; seat 0's rack has slot 0 empty, red-red in slot 1 and
      // green-green in slot 2; round 1 selects the first-round rule.
      IngeniousCanvas.playerCount = 2;
      IngeniousCanvas.scores = new byte[4][6];
      IngeniousCanvas.slots = new Piece[4][];
      IngeniousCanvas.slots[0] = new Piece[] { null, new Piece(0, 0), new Piece(1, 1) };
      IngeniousCanvas.roundNumber = 1;
      Move move = moveOf(0, board);
      assertTrue(board.fitsFirstRound(move.cell, move.orientation));
      // A red line where red pieces score many points, red one point below the cap, green the
      // lowest colour.
      final int red = startOf(board, 0);
      board.place(board.neighbor(red, 5), 0, 0, 5);
      board.place(board.neighbor(red, 2), 0, 0, 2);
      IngeniousCanvas.roundNumber = 2;
      // Red at 17, green at 0 and the rest at 4: level 0 takes the red double in slot 1, while
      // levels 1 and 2 take green in slot 2.
      IngeniousCanvas.scores[0] = new byte[] { 17, 0, 4, 4, 4, 4 };
      move = moveOf(0, board);
      assertTrue(board.fits(move.cell, move.orientation));
      assertEquals(1, move.slot);
      assertEquals(2, moveOf(1, board).slot);
      assertEquals(2, moveOf(2, board).slot);
   }
}
