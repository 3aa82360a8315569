import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the board in its view. Tiles: 0 a cell outside the game's area, 1 a free cell, 2 a start
 * space, 3-8 the six colours, 9-11 the markers. Neighbouring tiles overlap by overlapX pixels
 * within a row and overlapY pixels between rows; scrollX and scrollY move the board in the view.
 */
public final class BoardView {

   private final Board board;
   private Image[] tiles = null;
   public int viewX = 0;
   public int viewY = 0;
   public int viewWidth = 0;
   public int viewHeight = 0;
   public int scrollX = 0;
   public int scrollY = 0;
   public int cellWidth = 0;
   public int cellHeight = 0;
   public int overlapX = 0;
   public int overlapY = 0;
   public int columns = 0;

   public BoardView (Board board) {
      this.board = board;
      columns = board.width;
   }

   public void setTiles (Image[] tiles, int overlapX, int overlapY) {
      this.tiles = tiles;
      cellWidth = tiles[0].getWidth();
      cellHeight = tiles[0].getHeight();
      this.overlapX = overlapX;
      this.overlapY = overlapY;
   }

   /**
    * The left edge of a cell on screen; odd rows sit half a step to the right.
    */
   public int cellX (int col, int row) {
      final int step = cellWidth - overlapX;
      return viewX + scrollX + col * step + ((row & 1) != 0 ? step / 2 : 0);
   }

   /**
    * The top edge of a row on screen.
    */
   public int cellY (int row) {
      return viewY + scrollY + row * (cellHeight - overlapY);
   }

   public int totalHeight () {
      return (board.cellCount / board.width - 1) * (cellHeight - overlapY) + cellHeight;
   }

   public void draw (Graphics g) {
      for(int i = 0; i < board.cellCount; i++) {
         final int state = board.cells[i];
         if(state == Board.OFF) {
            continue;
         }
         final int col = i % board.width;
         final int row = i / board.width;
         if(state < 0) {
            drawCell(g, state == Board.UNUSED ? 0 : 1, col, row);
         }
         else if(state >= Board.START) {
            drawCell(g, 2, col, row);
            drawCell(g, state - Board.START + 3, col, row);
         }
         else {
            drawCell(g, 1, col, row);
            drawCell(g, state + 3, col, row);
         }
      }
   }

   /**
    * Draws tile at the cell, within the view.
    */
   public void drawCell (Graphics g, int tile, int col, int row) {
      final int x = cellX(col, row);
      final int y = cellY(row);
      if(x + cellWidth <= viewX || x >= viewX + viewWidth || y + cellHeight <= viewY || y >= viewY + viewHeight) {
         return;
      }
      final int clipX = g.getClipX();
      final int clipY = g.getClipY();
      final int clipWidth = g.getClipWidth();
      final int clipHeight = g.getClipHeight();
      g.clipRect(viewX, viewY, viewWidth, viewHeight);
      g.drawImage(tiles[tile], x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
