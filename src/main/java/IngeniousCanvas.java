/*
 * Runs the whole game on one full-screen 240 by 320 canvas. Every paint pass draws the active
 * screen, reads the keys KeyInput has collected and moves the game on a step. setScreen switches
 * between top-level screens, running a leave hook for the old one and an enter hook for the new
 * one. On the game screen (13), runGameState drives a second state machine that enterState sets
 * up, passing turns between up to four seats through nextTurn, applyMove and the scoring
 * animation. All state is static and shared: the piece pool, racks, scores, board and view are
 * built when the game screen is entered and dropped when it is left. A save writes pool, racks,
 * players and board in a fixed order that loadGame reads back; settings go to a separate record
 * that is read while loading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IngeniousCanvas extends Canvas {

   /**
    * Used only to build the fallback moreUrl, by appending "&m=1", when XozMoreEnable is set but
    * XozMoreURL is missing.
    */
   private static String baseUrl = "http://r.example/i/?p=ingenious&l=en&v=1.0.3&c=demo&g=N6270&j=1";
   /**
    * Stays null unless the XozMoreEnable property exists. When it is non-null, the main menu gets
    * item 28 and label slot 28 carries this text.
    */
   private static String moreLabel;
   private static String moreUrl;
   private static Ingenious midlet = null;
   
   /**
    * All three fonts are created at load step 0, so the splash text checks largeFont for null
    * until that step has run.
    */
   private static Font largeFont = null;
   private static Font smallFont = null;
   private static Font titleFont = null;
   /**
    * Kept in the range 0..1 by cycleOption. It is stored in the settings record and shown through
    * Strings.getList(2)[option].
    */
   private static int option = 0;
   
   /**
    * Pool of pieces not yet drawn. Pieces leave it through takePiece and come back only through
    * recycleSlots.
    */
   private static Vector pieces = new Vector(120);
   private static Random random = new Random();
   
   /**
    * Racks indexed [seat][slot], where null is an empty slot. Rows of seats whose type is 0 stay
    * all null, but they are still saved and loaded.
    */
   public static Piece[][] slots = null;
   public static int slotCount = 0;
   /**
    * Bit i set means slot i of the rack is drawn shifted down by slideOffset, which is how new or
    * chosen pieces slide in.
    */
   private static int selectedMask = 0;
   /**
    * Cap on each color score: 18 with several players and 36 in single-player, set by
    * setupPlayers. drawPlayerRow sizes its score columns from it.
    */
   public static int maxValue = 18;
   public static int playerCount = 0;
   /**
    * Seat types, going by setupPlayers and screen 9: 0 empty, 1 human, 2 to 4 computer at
    * ComputerPlayer levels 0 to 2. Seat 0 cannot be cycled in the setup menu.
    */
   public static int[] playerTypes = { //default player types
      1,
      2,
      0,
      0,
   };
   private static String[] playerNames;
   private static String[] displayNames = new String[4];
   /**
    * Per-seat color scores, [seat][color 0..5], each clamped to 0..maxValue by applyMove.
    */
   public static byte[][] scores = null;
   private static ComputerPlayer[] bots = new ComputerPlayer[4];
   public static int[] order = new int[4]; // player indices ordered by rank
   /**
    * Starts at 4 before the first turn, so nextTurn's first increment wraps to seat 0, raises
    * roundNumber to 1 and counts as a new round.
    */
   private static int currentPlayer = 4;
   private static int cursorSlot = 0;
   private static Piece selectedPiece = null;
   private static int cursorX = 0;
   private static int cursorY = 0;
   /**
    * Direction 0..5 from the first cell of a piece to its second. The opposite direction is
    * (orientation + 3) % 6.
    */
   private static int orientation = 3;
   public static int roundNumber = 0;
   /**
    * Set by applyMove when a color reaches maxValue. The next nextTurn then keeps the same seat,
    * and the round number stays unchanged.
    */
   private static boolean bonusPending = false;
   /**
    * Position of the newest highscore entry, used to preselect that row on screen 12.
    */
   private static int highscoreIndex = 0;
   private static String[] summaries = new String[4];
   private static boolean loadFailed = false;
   private static int savedVolume = 0;
   /**
    * The current top-level screen. setScreen assigns it only after the enter hook has run, so the
    * hook can still read the previous screen.
    */
   private static int screen = 0;
   
   private static Image[] guiImages = null;
   private static Image logoImage = null;
   private static Image logoGlowImage = null;
   private static Image titleImage = null;
   private static Image backgroundImage = null;
   private static Image scoreboardImage = null;
   private static Image soloScoreboardImage = null;
   private static Image borderTopImage = null;
   private static Image borderBottomImage = null;
   private static Image alertBoxImage = null;
   private static Image rackImage = null;
   private static Image rackSoloImage = null;
   private static Image rackSelectionImage = null;
   private static Image arrowLeftImage = null;
   private static Image arrowRightImage = null;
   private static Image[] tileImages = null;
   private static Image[] zoomTileImages = null;
   private static Image[] colorImages = null;
   
   private static BoardView boardView = null;
   private static Board board = null;
   
   private static int menuIndex = -1;
   private static int loadSlot = -1;
   
   private static int topBarHeight = 0;
   private static int bottomBarHeight = 0;
   private static int margin = 2;
   
   /**
    * Tile indices drawn as cell markers. animFrame walks indices 0..4 of this array, and index 2
    * doubles as the strong highlight for the first cell.
    */
   private static final int[] markerTiles = { 9, 10, 11, 10, 9 };
   private static int animFrame = 0;
   
   private static int scorePage = 0;
   
   private static boolean fromLoad = false;
   private static boolean soloMode = false;
   /**
    * Tutorial page index into Strings.getList(3). It starts at -1 because enterState(0) increments
    * it before showing a page.
    */
   private static int phase = -1;
   
   private static String message;
   private static int headlineX = 0;
   private static int messageX = 0;
   private static boolean hideMobi = false;
   /**
    * Holds the Graphics only while paint runs, so the draw helpers can use it. A non-null value
    * also makes a nested paint call return at once.
    */
   private static Graphics g = null;
   
   private static int loadStep = 0;
   /**
    * Steps 0 to 21 load fonts, images, settings and menus, steps 22 to 31 load sounds, and step 32
    * leaves the loading screen.
    */
   private static int loadTotal = 32;
   /**
    * Cycles 0..7, once per paint. Blinking items test blinkTick < 4 or >= 4, so each is shown for
    * four paints and hidden for four.
    */
   private static int blinkTick = 0;
   
   /**
    * In-game state. The large negative values such as -2147483646 have the high bit set, and
    * runGameState draws the board for them. It is -1 after the game screen has been left.
    */
   private static int gameState = 1;
   /**
    * State the in-game menu (13) returns to on back. Each caller sets it just before
    * enterState(13).
    */
   private static int returnState = -1;
   private static int overviewReturnState = -1;
   
   private static boolean rackShown = true;
   private static boolean zoomed = false;
   
   private static int sectionIndex = 0;
   private static int sectionDirection = -1;
   /**
    * Shared by two animations: the scoring animation advances every second paint, and the rack
    * slide waits 10 paints after it settles.
    */
   private static int frameCounter = 0;
   
   private static boolean pageRead = false;
   private static Vector messageLines = null;
   private static int glowX = 0;
   private static int slideOffset = 0;
   /**
    * RGB fill colors for the six score bars, indexed by color 0..5.
    */
   private static final int[] pieceColors = {
      0xEE0000,
      0x00DD00,
      0x0077FF,
      0xFF8800,
      0xFFFF00,
      0xAA00BB,
   };
   /**
    * Drive a decelerating slide: initScroll picks the step count, and each draw subtracts
    * scrollStep and decrements it until both reach 0.
    */
   private static int scrollTotal = 0;
   private static int scrollStep = 0;
   /**
    * First ranking row shown on screen 15. It is moved by up/down keys within the range
    * drawRankingList allows.
    */
   private static int listOffset = 0;
   private static boolean listHasMore = false;
   /**
    * Horizontal shift of the tiled background. drawBackground keeps it in -width..0 so the tiling
    * always covers the screen.
    */
   private static int backgroundOffset = 0;
   
   /**
    * Wraps in both directions, so 1 + 1 gives 0 and 0 - 1 gives 1. The option takes effect at once
    * only on the game screen. Elsewhere it is just stored and applied when the game screen is
    * entered.
    */
   private static void cycleOption (int direction) {
      option += direction;
      if(option > 1) {                 
         option = 0;
      }
      if(option < 0) {
        option = 1;
      }
      if (screen == 13) {
        applyOptions();
      }
   }
   /**
    * The track is stopped before playTrack, so the new option is heard from a restart rather than
    * mid-track.
    */
   private static void applyOptions () {
      MusicPlayer.setOption(option);
      MusicPlayer.stop();
      MusicPlayer.playTrack(1,3);
   }
   /**
    * Texts are loaded first because the moreLabel fallback needs Strings.get(63). KeyInput and
    * MusicPlayer are set up last, after the properties are read.
    */
   public IngeniousCanvas (Ingenious midlet) {
      super();

      IngeniousCanvas.midlet = midlet;

      setFullScreenMode(true);
      
      try {
         Strings.load(Strings.textFile);
      } catch(IOException exception) {
         // A load failure is only printed. Later Strings lookups run regardless, and the splash
         // screen guards against a null string.
         System.out.println("loading texts failed");
      }
      if(midlet.getAppProperty("XozMoreEnable") != null)
      { 
         if(midlet.getAppProperty("XozMoreLabel") != null)
         {
            moreLabel = midlet.getAppProperty("XozMoreLabel");
         }
         else
         {
            moreLabel = Strings.get(63);
         }

         if(midlet.getAppProperty("XozMoreURL") != null )
         {
            moreUrl = midlet.getAppProperty("XozMoreURL");
         }
         else
         {
            moreUrl = baseUrl + "&m=1";                         
         }

      }
      if (null != midlet.getAppProperty("XozNoMobi")) {
         hideMobi = true;
         }
      
      KeyInput.bind(this);
      MusicPlayer.init(midlet, 4, 6);
   }

  
   /**
    * Any failure, including a missing resource, returns null instead of throwing, so callers
    * receive a null image.
    */
   private static Image loadImage (String name) {
      try {
         return Image.createImage(name);
      } catch(Exception exception) {
         return null;
      }
   }
   /**
    * Reads a bundle of images: a short count, then one short byte length per image, then the
    * encoded images back to back. One buffer the size of the largest entry is reused, and each
    * image is created from it before the next entry overwrites it. For lengths {300, 1200, 800}
    * the buffer is 1200 bytes.
    */
   private static Image[] loadImageArray (String name) {
      Image[] array = null;
      try {
         DataInputStream in = new DataInputStream(Ingenious.instance.getClass().getResourceAsStream(name));
         int[] lengths = new int[in.readShort()];
         array = new Image[lengths.length];
         int dataSize = 0;
         for(int i = 0; i < lengths.length; i++) {
            lengths[i] = in.readShort();
            if(lengths[i] > dataSize) {
               dataSize = lengths[i];
            }
         }
         byte[] data = new byte[dataSize];
         for(int i = 0; i < lengths.length; i++) {
            int offset = 0;
            int read;
            // read may return fewer bytes than requested, so the loop continues until the entry is
            // complete or the stream ends.
            do {
               read = in.read(data, offset, lengths[i] - offset);
               offset += read;
            } while(read != -1 && offset < lengths[i]);
            array[i] = Image.createImage(data, 0, lengths[i]);
         }
         in.close();
         System.gc();
      } catch(Exception exception) {
      }
      return array;
   }

   public final void keyPressed (int keyCode) {
      KeyInput.press(keyCode);
   }
   public final void keyReleased (int keyCode) {
      KeyInput.release(keyCode);
   }
   public final void keyRepeated (int keyCode) {
      // A repeat is handled as a fresh press, so holding a key keeps moving cursors and
      // selections.
      KeyInput.press(keyCode);
   }
   //#--------
   //# Piece data
   //#--------
   
   private static void writePieces (DataOutputStream out) throws IOException {
      out.writeShort(pieces.size());
      for(int i = 0; i < pieces.size(); i++) {
         Piece piece = (Piece)pieces.elementAt(i);
         out.writeByte(piece.colorA);
         out.writeByte(piece.colorB);
      }
   }
   private static void readPieces (DataInputStream in) throws IOException {
      // The pool is cleared first, so a load replaces the pool rather than adding to it.
      pieces.removeAllElements();
      int count = in.readShort();
      for(int i = 0; i < count; i++) {
         pieces.addElement(new Piece(in.readByte(), in.readByte()));
      }
   }
   /**
    * Because k starts at j + 1, each of the 15 unordered color pairs appears once per pass, giving
    * 6 × 15 = 90 mixed pieces. Together with 5 × 6 = 30 doubles, the pool holds 120. Pieces are
    * appended to whatever is already there, and the game screen's leave hook empties the pool.
    */
   private static void createPieces () {
      // Five pieces of each double color
      for(int i = 0; i < 5; i++) {
         for(int j = 0; j <= 5; j++) {
            pieces.addElement( new Piece(j, j) );
         }
      }
      // Six pieces of each two-color combination
      for(int i = 0; i < 6; i++) {
         for(int j = 0; j <= 5; j++) {
            for(int k = j + 1; k <= 5; k++) {
               pieces.addElement( new Piece(j, k) );
            }
         }
      }
   }
   /**
    * Draws uniformly at random and removes the piece. Returns null once the pool is empty, which
    * leaves the rack slot empty.
    */
   private static Piece takePiece () {
      if(pieces.size() > 0) {
         int index = random.nextInt(pieces.size());
         Piece piece = (Piece)pieces.elementAt(index);
         pieces.removeElementAt(index);
         return piece;
      }
      return null;
   }
   
   //#--------
   //# Slot data
   //#--------
   
   private static void writeSlots (DataOutputStream out) throws IOException {
      out.writeShort(slotCount);
      for(int i = 0; i < 4; i++) {
         for(int j = 0; j < slotCount; j++) {
            Piece piece = slots[i][j];
            if(piece != null) {
               out.writeByte(piece.colorA);
               out.writeByte(piece.colorB);
            }
            else {
               out.writeByte(-1);
            }
         }
      }
   }
   private static void readSlots (DataInputStream in) throws IOException {
      slotCount = in.readShort();
      slots = new Piece[4][slotCount];
      for(int i = 0; i < 4; i++) {
         for(int j = 0; j < slotCount; j++) {
            byte colorA = in.readByte();
            // The second color byte is read only when the first is not -1, mirroring writeSlots.
            if(colorA != -1) {
               slots[i][j] = new Piece(colorA, in.readByte());
            }
            else {
               slots[i][j] = null;
            }
         }
      }
   }
   /**
    * Deals count pieces to each occupied seat. Seats of type 0 keep all-null rows.
    */
   private static void dealSlots (int count) {
      slotCount = count;
      slots = new Piece[4][slotCount];
      for(int i = 0; i < 4; i++) {
         if(playerTypes[i] != 0) {
            for(int j = 0; j < slotCount; j++) {
               slots[i][j] = takePiece();
            }
         }
      }
      // In solo mode the first player always holds a double 1 piece
      if(soloMode == true) {
         boolean found = false;
         for(int j = 0; j < slotCount; j++) {
            if(slots[0][j].colorA == 1 && slots[0][j].colorB == 1) {
               found = true;
               break;
            }
         }
         if(found == false) {
            // The piece drawn for slot 2 is overwritten and does not return to the pool.
            slots[0][2] = new Piece(1, 1);
         }
      }
   }
   /**
    * Tops up only the current seat's rack. Slots stay null once the pool runs dry.
    */
   private static void fillEmptySlots () {
      for(int i = 0; i < slotCount; i++) {
         if(slots[currentPlayer][i] == null) {
            slots[currentPlayer][i] = takePiece();
         }
      }
   }
   /**
    * New pieces are drawn before the old ones return to the pool, so the exchange cannot hand back
    * the same pieces. Old nulls are not returned.
    */
   private static void recycleSlots () {
      Piece[] tmp = new Piece[slotCount];
      for(int i = 0; i < slotCount; i++) {
         tmp[i] = slots[currentPlayer][i];
         slots[currentPlayer][i] = takePiece();
      }
      for(int i = 0; i < slotCount; i++) {
         if(tmp[i] != null) {
            pieces.addElement(tmp[i]);
         }
      }
   }
   /**
    * Returns the first non-null slot of the current seat, or -1 when the rack is empty.
    */
   private static int findFilledSlot () {
      for(int i = 0; i < slotCount; i++) {
         if(slots[currentPlayer][i] != null) {
            return i;
         }
      }
      return -1;
   }
   
   /**
    * The start value 37 is above any reachable score (at most 36), so the first color always
    * replaces it. For example, scores {3,1,4,1,5,9} give lowest 1 and the result
    * {1,3,-4,-4,-4,-4}.
    */
   public static byte[] lowestScoreIndices (int player) {
      // Find lowest value
      byte lowest = 37;
      for(int i = 0; i < 6; i++) {
         if(scores[player][i] < lowest) {
            lowest = scores[player][i];
         }
      }
      // Write list of all indices of said value, -4 marks unused entries
      byte[] idx = new byte[6];
      for(int i = 0; i < 6; i++) {
         idx[i] = -4;
      }
      int count = 0;
      for(int i = 0; i < 6; i++) {
         if(scores[player][i] == lowest) {
            idx[count++] = (byte)i;
         }
      }
      return idx;
   }
   
   //#--------
   //# Player data
   //#--------
   
   private static void writePlayers (DataOutputStream out) throws IOException {
      for(int i = 0; i < 4; i++) {
         out.writeByte(playerTypes[i]);
         out.writeUTF(playerNames[i]);
         for(int j = 0; j < 6; j++) {
            out.writeByte(scores[i][j]);
         }
      }
      out.writeByte(currentPlayer);
      out.writeShort(roundNumber);
   }
   /**
    * Writes into the existing playerNames array, which load step 19 creates.
    */
   private static void readPlayers (DataInputStream in) throws IOException {
      scores = new byte[4][6];
      for(int i = 0; i < 4; i++) {
         playerTypes[i] = in.readByte();
         playerNames[i] = in.readUTF();
         for(int j = 0; j < 6; j++) {
            scores[i][j] = in.readByte();
         }
      }
      currentPlayer = in.readByte();
      roundNumber = in.readShort();
   }
   
   //#--------
   //# Game 
   //#--------
   
   private static void nextTurn () {
      boolean nextRound = false;
      
      // Get next player
      if(playerCount == 1) {
         currentPlayer = 0;
         if(bonusPending == false) {
            roundNumber++;
         }
      }
      else {
         if(bonusPending == false) {
            // Skips seats of type 0. At least one seat must be occupied, or this loop never ends.
            do {
               currentPlayer++;
               if(currentPlayer >= 4) {
                  nextRound = true;
                  currentPlayer = 0;
                  roundNumber++;
               }
            } while(playerTypes[currentPlayer] == 0);
         }
         else {
            // A loaded game enters with bonusPending set so the saved seat keeps its turn.
            // fromLoad suppresses the bonus message in that case.
            if(fromLoad == false) {
               MusicPlayer.playEffect(8);
               showMessage(Strings.get(52));
            }
         }
      }
      bonusPending = false;
      rackShown = true;
            
      // The new seat starts with its first filled slot selected, the cursor on the board center
      // and zoom off.
      cursorSlot = findFilledSlot();
      selectedPiece = slots[currentPlayer][cursorSlot];
      cursorX = board.width / 2;
      cursorY = board.width / 2;
      setZoom(false);
      
      // Single-player always returns to piece choice. A new round shows the score overview (1), or
      // tutorial text at phases -1 and 8. Otherwise a human seat chooses a piece and a computer
      // seat is announced, except at tutorial phases 6, 13 and 14, which show text first.
      enterState(
         (playerCount == 1) ? (-2147483646) 
            : (nextRound == true) ? (
               soloMode == true && (phase == -1 || phase == 8) ? (0) : (1))
            : (  
               soloMode == true && (phase == 6 || phase == 13 || phase == 14) ? (0)
               : (playerTypes[currentPlayer] == 1) ? (-2147483646) : (-2147483642)));
   }
   /**
    * Scores both halves of the piece just placed. The second cell is the neighbor in the piece's
    * orientation and is scored facing back, (orientation + 3) % 6. Each score is clamped to
    * maxValue. For example, 16 + 5 with a cap of 18 stores 18 and sets bonusPending, provided the
    * rack still holds a piece.
    */
   private static void applyMove () {
      // Add score to first tile
      int index = board.cellIndex(cursorX, cursorY);
      int score = board.addScore(index, selectedPiece.colorA, orientation, 0);
      byte before = scores[currentPlayer][selectedPiece.colorA];
      scores[currentPlayer][selectedPiece.colorA] = (byte)Math.min(maxValue, before + score);
      if(before < maxValue && before + score >= maxValue) {
         // Reaching the maximum grants a bonus turn while pieces are left
         if(findFilledSlot() != -1) {
            bonusPending = true;
         }
      }
      
      // Add score to second tile
      index = board.neighbor(index, orientation);
      score = board.addScore(index, selectedPiece.colorB, (orientation + 3) % 6, 1);
      before = scores[currentPlayer][selectedPiece.colorB];
      scores[currentPlayer][selectedPiece.colorB] = (byte)Math.min(maxValue, before + score);
      if(before < maxValue && before + score >= maxValue) {
         // Reaching the maximum grants a bonus turn while pieces are left
         if(findFilledSlot() != -1) {
            bonusPending = true;
         }
      }
   }
   /**
    * Three bubble passes over four entries fully sort them. A swap happens when the left entry
    * compares lower, so the best seat ends up at order[0].
    */
   public static void rankPlayers() {
      for(int i = 0; i < 4; i++) { //make a list of players to sort. 
         order[i]=i;
      }

      for(int i=0; i < 3; i++)//bubblesort the array so the best player comes first
      {
        for(int j=0; j < 3 ;j++) {
          if(compareScores(scores[order[j]],scores[order[j+1]]) == -1) {
            int temp=order[j];
            order[j]=order[j+1];
            order[j+1]=temp;
          }
        }
      }
   }
   
         /**
          * Returns 1 if s1 is better, -1 if worse and 0 if equal. Each score list is sorted lowest
          * first into index arrays, then the two are compared value by value. For example, sorted
          * {2,4,...} against {2,3,...} ties on the lowest value, then 4 > 3 returns 1.
          */
         public static int compareScores(byte[] s1, byte[] s2)
         {
            int[] s1p = new int[6];
            int[] s2p = new int[6];

            //Make a sorted scoreboard list for s1, lowest first
            for(int i = 1; i < 6; i++)
            {
               int pos1 = 0;
               // Finds the first position holding a larger value. Because the test is >=, equal
               // scores keep index order.
               while(pos1 < i && s1[i] >= s1[s1p[pos1]]) {pos1++;}
               for(int j=i;j>pos1;j--)
               {
                  s1p[j]=s1p[j-1];
               }
               s1p[pos1]=i;
            }


            //Make a sorted scoreboard list for s2, lowest first
            for(int i = 1; i < 6; i++)
            {
               int pos2 = 0;
               while(pos2 < i && s2[i] >= s2[s2p[pos2]]) {pos2++;}
               for(int j=i;j>pos2;j--)
               {
                  s2p[j]=s2p[j-1];
               }
               s2p[pos2]=i;
            }

            
            for(int i=0; i<6 ;i++)
            {
               if(s1[s1p[i]] > s2[s2p[i]]) {return 1;}
               if(s1[s1p[i]] < s2[s2p[i]]) {return -1;}
            }
            
            return 0;
         }
   /**
    * Builds display names, counts occupied seats and creates a ComputerPlayer for each computer
    * seat. Computers are numbered in seat order, so computers in seats 1 and 3 get numbers 1 and
    * 2. This also fixes maxValue for the game.
    */
   private static void setupPlayers () {
      int compCount = 1;
      playerCount = 0;
      for(int i = 0; i < 4; i++) {
         if(playerTypes[i] != 0) {
            displayNames[i] = playerTypes[i] == 1 ? playerNames[i] : Strings.format(1, Integer.toString(compCount++));
            playerCount++;
         }
         if(playerTypes[i] == 2) {
            bots[i] = new ComputerPlayer(i, 0);
         }
         else if(playerTypes[i] == 3) {
            bots[i] = new ComputerPlayer(i, 1);
         }
         else if(playerTypes[i] == 4) {
            bots[i] = new ComputerPlayer(i, 2);
         }
      }
      maxValue = playerCount == 1 ? 36 : 18;
   }
   /**
    * Sorting lowest first matches how highscores are read elsewhere: screen 12 shows
    * scores[...][0] as each entry's headline value.
    */
   private static void enterHighscore (int player) {
      // Only human seats enter the highscore table, with their six scores sorted lowest first.
      // highscoreIndex keeps the entry's position for screen 12's selection, or 0 when the scores
      // did not place.
      if(playerTypes[player] == 1) {
         byte[] tmp = new byte[6];
         System.arraycopy(scores[player], 0, tmp, 0, 6);
         // Bubblesort the scores, lowest first
         for(int i = 0; i < 5; i++) {
            for(int j = 0; j < 5; j++) {
               if(tmp[j] > tmp[j + 1]) {
                  byte temp = tmp[j];
                  tmp[j] = tmp[j + 1];
                  tmp[j + 1] = temp;
               }
            }
         }
         highscoreIndex = Highscores.insert(playerCount - 1, playerNames[player], tmp);
         if(highscoreIndex == -1) {
            highscoreIndex = 0;
         }
      }
   }
   
   //#--------
   //# Persistence
   //#--------
   
   private static boolean saveGame (int index) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(out);
         writePieces(dout);
         writeSlots(dout);
         writePlayers(dout);
         board.write(dout);
         byte[] data = out.toByteArray();
         dout.close();
         // Write to storage
         if(Storage.write("IngeniousGS" + index, data) == false) {
            return false;
         }
         buildSummary(index);
      }
      catch(Exception exception) {
         return false;
      }
      return true;
   }
   /**
    * Builds a slot label of names plus the round text, narrowing it to fit. The first pass uses
    * the longest name length, so nothing is cut. Each further pass cuts names longer than maxLen -
    * 1 and adds a '.'. It stops once the text is narrow enough or after a pass at length 1.
    */
   private static void buildSummary (int index) {
      int maxLen = 0;
      // Compute name length threshold
      for(int i = 0; i < 4; i++) {
         if(playerTypes[i] != 0) {
            if(displayNames[i].length() > maxLen) {
               maxLen = displayNames[i].length();
            }
         }
      }
      // Build summary, shortening names until it fits
	  StringBuffer buf = new StringBuffer();
      do {
         buf.setLength(0);
         for(int i = 0; i < 4; i++) {
            if(playerTypes[i] != 0) {
               if(buf.length() > 0) {
                  buf.append(", ");
               }
               if(displayNames[i].length() > maxLen) {
                  buf.append( displayNames[i].substring(0, maxLen) ).append('.');
               }
               else {
                  buf.append( displayNames[i] );
               }
            }
         }
         buf.append( Strings.format(2, Integer.toString(roundNumber)) );
      } while(--maxLen > 0 && largeFont.stringWidth(buf.toString()) > 240 - 3 * guiImages[4].getWidth());
      summaries[index] = buf.toString();
      setSummaryItems();
   }
   /**
    * Reads in the order saveGame writes. A failure part-way still returns false after the earlier
    * sections have replaced the pool, racks or players.
    */
   private static boolean loadGame (int index) {
      try {
         byte[] data = Storage.read("IngeniousGS" + index);
         if(data == null) {
            return false;
         }
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         readPieces(in);
         readSlots(in);
         readPlayers(in);
         board = new Board(in);
         in.close();
      }
      catch(Exception exception) {
         return false;
      }
      return true;
   }
   /**
    * The layout must match load step 19: four summaries, then name and type for each seat, then
    * volume and option. Failures are ignored.
    */
   public static void saveSettings () {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(out);
         for(int i = 0; i < 4; i++) {
            dout.writeUTF(summaries[i]);
         }
         for(int i = 0; i < 4; i++) {
            dout.writeUTF(playerNames[i]);
            dout.writeByte(playerTypes[i]);
         }
         dout.writeByte(MusicPlayer.getVolume());
         dout.writeByte(option);
         byte[] data = out.toByteArray();
         dout.close();
         Storage.write("IngeniousSettings", data);
      }
      catch(Exception exception) {
      }
   }
   
   //#--------
   //# UI and graphics
   //#--------
   
   private static void setScreen (int screen) {
      // Before leaving
      switch(IngeniousCanvas.screen) {                  
         case 4:
            titleImage = null;
            // Refreshes the labels of the two value items, since the volume and option may have
            // changed since the labels were set.
            CommandMenu.setItemText(134217732, Strings.format(3, Strings.getList(1)[MusicPlayer.getVolume()]));
            CommandMenu.setItemText(134217733, Strings.format(4, Strings.getList(2)[option]));
            break;                                                    
         case 13: 
            // Drops all in-game objects, but scores, seat types and display names stay, because
            // the result and name-entry screens still read them.
            pieces.removeAllElements();
            slots = null;
            board = null;
            boardView = null;
            for(int i = 0; i < 4; i++) {
               bots[i] = null;
            }
            MusicPlayer.setOption(2);
            gameState = -1;
            break;
         case 14:
            titleImage = null;
            break;
      }
      
      // Upon entering
      switch(screen) {                                                        
         case 4:
            titleImage = loadImage("/title.jpg");
            MusicPlayer.play(0, true);
            break;
         case 5:
            CommandMenu.setBounds(logoImage.getHeight() + 2 * margin, 320 - bottomBarHeight - margin);
            if(moreLabel != null) {
               // Item 28 appears only when moreLabel was set from the application properties.
               CommandMenu.setItems(new int[] { 29, 8, 3, 7, 28, 27 });
            }
            else {
               CommandMenu.setItems(new int[] { 29, 8, 3, 7, 27 });
            }
            MusicPlayer.play(0, true);
            break;
         case 6:
            CommandMenu.setItems(new int[] { 134217732, 134217733 });
            break;
         case 7:
            CommandMenu.showText(Strings.get(42));
            break;
         case 8:
            CommandMenu.showText(Strings.get(43));
            break;
         case 9:
            CommandMenu.setBounds(logoImage.getHeight() + 2 * margin, 320 - bottomBarHeight - margin);        
            CommandMenu.setItems(new int[] {
               13,
               14,
               134217737,
               134217738,
               134217739,
               134217740
            });
            // Items 134217737 to 134217740 stand for seats 0 to 3. The seat selection is restored
            // after returning from name entry.
            for(int i = 0; i < 4; i++) {
               setPlayerItemText(i);
            }
            if(menuIndex != -1) {
               CommandMenu.setSelection(134217737 + menuIndex);
            }
            break;
         case 10:
            KeyInput.startInput(playerNames[menuIndex], 10, 0);
            break;
         case 11:
            CommandMenu.setItems(new int[] { 18, 19, 20, 21 });
            // Items 18 to 21 are the four save slots. The last used slot is preselected.
            if(loadSlot != -1) {
               CommandMenu.setSelection(18 + loadSlot);
            }
            break;
         case 12:
            {
               // A first entry shows the table for the current player count. A re-entry from page
               // switching keeps scorePage and drops the highlight.
               if(IngeniousCanvas.screen != 12) {
                  scorePage = Math.max(0, playerCount - 1);
               }
               else {
                  highscoreIndex = 0;
               }
               CommandMenu.setBounds(topBarHeight + margin, 320 - bottomBarHeight - margin - largeFont.lineHeight);        
               StringBuffer buf = new StringBuffer(30);
               // Items 22 and up show rank, name and the entry's lowest score. Scores are stored
               // sorted, so index 0 is the lowest.
               for(int i = 0; i < Highscores.count; i++) {
                  buf.setLength(0);
                  buf.append(i + 1).append(". ").append(Highscores.names[scorePage][i]).append(" ... ");
                  buf.append(Highscores.scores[scorePage][i][0]);
                  CommandMenu.setItemText(i + 22, buf.toString());
               }
               CommandMenu.setItems(new int[] { 22, 23, 24, 25, 26 });
               CommandMenu.setSelection(22 + highscoreIndex);
               break;
            }
         case 13:
            {
               // A new game resets scores, pool, racks and board, and single-player racks hold one
               // piece. A loaded game keeps what loadGame read and only rebuilds players and bots.
               if(fromLoad == false) {
                  scores = new byte[4][6];
                  setupPlayers();
                  createPieces();
                  dealSlots(playerCount > 1 ? 6 : 1);
                  
                  int size;
                  // The board size code passed to Board grows with the player count: 3 players
                  // give -2, 4 give -3, and all others give -1.
                  switch(playerCount) {
                     case 3: size = -2;   break;
                     case 4: size = -3;   break;
                     default:
                        size = -1;
                        break;
                  }
                  board = new Board(7, (byte)size);
                  currentPlayer = 4;
                  roundNumber = 0;
                  bonusPending = false;
               }
               else {
                  setupPlayers();
                  bonusPending = true;
               }
               // The view spans the full width between the top and bottom bars. nextTurn then
               // starts the first turn, which needs the view.
               boardView = new BoardView(board);
               boardView.viewX = 0;
               boardView.viewY = topBarHeight;
               boardView.viewWidth = 240;
               boardView.viewHeight = 320 - topBarHeight - bottomBarHeight;
               nextTurn();
               applyOptions();
               
               fromLoad = false;
               break;
            }
         // Every human seat's scores are offered to the highscore table before ranking. Only a
         // human winner gets the scrolling message.
         case 14:
            titleImage = loadImage("/title.jpg");
            // Update and sort the scores
            for(int i = 0; i < 4; i++) {
               enterHighscore(i);
            }
            rankPlayers();
            // Setup winner message
            if(playerTypes[order[0]] == 1) {
               MusicPlayer.playEffect(8);
               message = Strings.format(7, displayNames[order[0]]);
               headlineX = 240;
               messageX = 360;
               glowX = 0;
               break;
            }
            MusicPlayer.playEffect(9);
            setScreen(15);
            // setScreen(15) has already set screen, so returning here keeps the final assignment
            // from overwriting it with 14.
            return;
         case 15:
            // Prefixes ranks in ranking order, stopping at the first empty seat.
            for(int i = 0; i < 4 && playerTypes[order[i]] != 0; i++) {
               displayNames[order[i]] = new StringBuffer().append(i + 1).append(". ").append(displayNames[order[i]]).toString();
            }
            initScroll(320 - topBarHeight - bottomBarHeight);
            listOffset = 0;
            break;
         case 16:
            // Single-player offers only seat 0's scores to the highscore table.
            enterHighscore(0);
            MusicPlayer.playEffect(8);
            break;
         case 17:
            CommandMenu.setBounds(0, 320 - bottomBarHeight - margin);        
            CommandMenu.showText(Strings.get(55));
            break;
         case 18:
            CommandMenu.setBounds(0, 320 - bottomBarHeight - margin);        
            CommandMenu.showText(Strings.get(56));
            break;
         case 19:
            CommandMenu.setBounds(0, 320 - bottomBarHeight - margin);        
            CommandMenu.showText(Strings.get(57));
            break;
         case 20: 
            KeyInput.startInput(playerNames[currentPlayer], 10, 0);
            break;
         case 21:
            CommandMenu.setBounds(0, 320 - bottomBarHeight - margin);        
            // XozNoMobi selects text 9 instead of 8. Both are formatted with the MIDlet-Version
            // property.
            if(hideMobi)
            { 
               CommandMenu.showText(Strings.format(9, midlet.getAppProperty("MIDlet-Version") ));
            } else
            {
               CommandMenu.showText(Strings.format(8, midlet.getAppProperty("MIDlet-Version") ));
            } 
            break;
         case 22:
            CommandMenu.setBounds(logoImage.getHeight() + 2 * margin, 320 - bottomBarHeight - margin);
            CommandMenu.setItems(new int[] { 0, 1, 2 });
            MusicPlayer.play(0, true);
            break;
      }
      // Assigned last so that enter hooks, such as screen 12's, can still compare against the
      // screen being left.
      IngeniousCanvas.screen = screen;
   }
   /**
    * Humans show their name. Other types show their label from Strings.getList(0), indexed by
    * type.
    */
   private static final void setPlayerItemText (int index) {
      int type = playerTypes[index];
      CommandMenu.setItemText(index + 134217737, new StringBuffer().append(index + 1).append(". ").append(type == 1 ? playerNames[index] : Strings.getList(0)[type]).toString());
   }
   /**
    * Keeps items 18 to 21 in step with summaries. Called at load and after each save.
    */
   private static final void setSummaryItems () {
      for(int i = 0; i < 4; i++) {
         CommandMenu.setItemText(i + 18, new StringBuffer().append(i + 1).append(". ").append(summaries[i]).toString());
      }
   }
   /**
    * Shared by the options screen (6) and the in-game options (state 14). Value items change on
    * left or right and refresh their label. Any other command falls through, and callers handle
    * back (-2) themselves.
    */
   private static void handleMenuCommand (int command) {
      switch (command) {
      case 6:
            MusicPlayer.toggle();
            break;
      case 134217732:
         if (CommandMenu.eventType == Canvas.LEFT) {
            MusicPlayer.volumeDown();
         } else if (CommandMenu.eventType == Canvas.RIGHT) {
            MusicPlayer.volumeUp();
         }
         CommandMenu.setItemText(134217732, Strings.format(3, Strings.getList(1)[MusicPlayer.getVolume()]));
         return;
      case 134217733:
         if (CommandMenu.eventType == Canvas.LEFT) {
           cycleOption(-1);
         } else if (CommandMenu.eventType == Canvas.RIGHT) {
           cycleOption(1);
         }
         CommandMenu.setItemText(134217733, Strings.format(4, Strings.getList(2)[option]));
         return;
      }
   }
   /**
    * Seat 0 keeps its type. Seat 1 becomes a computer at level 0 and seats 2 and 3 are emptied.
    * Phase -1 makes the first tutorial page index 0.
    */
   private static void setSoloMode() {
      soloMode = true;
      phase = -1;
      playerTypes[1] = 2;
      playerTypes[2] = 0;
      playerTypes[3] = 0;
   }
   
   public final void paint (Graphics g) {
      // Skips a paint that starts while another is still drawing.
      if(IngeniousCanvas.g != null) {
         return;
      }
      IngeniousCanvas.g = g;
      
      if(++blinkTick >= 8) {
         blinkTick = 0;
      }
      
      // Keep the message box of the previous frame visible for a while
      if(messageLines != null) {
         // A message box from the previous paint stays on screen during this sleep: one second
         // plus half a second per extra line, so three lines hold 2000 ms. It is then cleared.
         try {
            Thread.sleep(1000 + (messageLines.size() - 1) * 500);
         } catch(Exception exception) {}
         messageLines = null;
      }
      
      switch(screen) {                                                      
         case 0:
            {
               // Loading
               final String splash = Strings.get(40);
               g.setColor(0x000000);
               g.fillRect(0, 0, 240, 320);
               if(largeFont != null && splash != null) {
                  largeFont.draw(g, splash, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
               }
               g.setColor(0xFF0000);
               // Progress grows by 240 / 32 pixels per step along the bottom two rows.
               g.fillRect(0, 318, loadStep * 240 / loadTotal, 2);
               switch(loadStep) {
                  case 0:
                     smallFont = new Font(64, 0, 0, 0xFFFFFF, 2, 0);
                     largeFont = new Font(64, 1, 0, 0xFFFFFF, 2, 0);
                     titleFont = new Font(64, 1, 16, 0xFFFFFF, 2, 0);
                     break;
                  case 1:
                     break;
                  case 2:
                     guiImages = loadImageArray("/guigfx.dat");
                     break;
                  case 3:
                     tileImages = loadImageArray("/tiles.dat");
                     break;
                  case 4:
                     zoomTileImages = loadImageArray("/tileszoom.dat");
                     break;
                  case 5:
                     scoreboardImage = loadImage("/scoreboard.png");
                     break;
                  case 6:
                     soloScoreboardImage = loadImage("/scoreboard_36.png");
                     break;
                  case 7:
                     borderTopImage = loadImage("/border_top.png");
                     break;
                  case 8:
                     borderBottomImage = loadImage("/border_bottom.png");
                     break;
                  case 9:
                     backgroundImage = loadImage("/bg.png");
                     break;
                  case 10:
                     logoImage = loadImage("/logo.png");
                     break;
                  case 11:
                     logoGlowImage = loadImage("/logo_glow.png");
                     break;
                  case 12:
                     colorImages = loadImageArray("/colors.dat");
                     break;
                  case 13:
                     rackImage = loadImage("/rack.png");
                     break;
                  case 14:
                     rackSoloImage = loadImage("/rack_solo.png");
                     break;
                  case 15:
                     rackSelectionImage = loadImage("/rack_selection.png");
                     break;
                  case 16:
                     alertBoxImage = loadImage("/alert_box.png");
                     break;
                  case 17:
                     arrowLeftImage = loadImage("/tutorial_arrows1.png");
                     break;
                  case 18:
                     arrowRightImage = loadImage("/tutorial_arrows2.png");
                     break;
                  // Default names are set before reading, so they remain if the settings record is
                  // missing or unreadable.
                  case 19:
                     // Load configuration 
                     playerNames = new String[] {
                        Strings.format(0, "1"),
                        Strings.format(0, "2"),
                        Strings.format(0, "3"),
                        Strings.format(0, "4")
                     };
                     try {
                        byte[] data = Storage.read("IngeniousSettings");
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                        for(int i = 0; i < 4; i++) {
                           summaries[i] = in.readUTF();
                        }
                        for(int i = 0; i < 4; i++) {
                           playerNames[i] = in.readUTF();
                           playerTypes[i] = in.readByte();
                        }
                        savedVolume = in.readByte();
                        option = in.readByte();
                        in.close();
                     }
                     catch(Exception exception) {
                        for(int i = 0; i < 4; i++) {
                           summaries[i] = Strings.get(0);
                        }
                        loadFailed = true;
                     }
                     break;
                  case 20:
                     // Highscores
                     Highscores.reset(4, 5);
                     Highscores.load();
                     break;
                  // The label array index is the command id: 0 to 3, 6 to 8, 13 to 17 and 27 to 29
                  // carry text. Slots 18 to 26 are filled later with save summaries and
                  // highscores.
                  case 21:
                     {
                        // Command menu
                        String[] labels = new String[] {
                           Strings.get(2),
                           Strings.get(3),
                           Strings.get(4),
                           Strings.get(6),
                           "", "",
                           Strings.get(9),
                           Strings.get(8),
                           Strings.get(5),
                           "", "", "", "", 
                           Strings.get(10),
                           Strings.get(11),
                           Strings.get(12),
                           Strings.get(13),
                           Strings.get(14),
                           "", "", "", "", "", "", "", "", "",
                           Strings.get(7),
                           (moreLabel != null) ? (moreLabel) : (""),
                           Strings.get(1),
                        };
                        CommandMenu.init(largeFont, null, 240, guiImages, labels);
                        
                        // Summaries
                        setSummaryItems();
                        
                        // Bars
                        topBarHeight = largeFont.lineHeight + largeFont.lineHeight / 5;
                        bottomBarHeight = largeFont.lineHeight + largeFont.lineHeight / 5 + 1;
                        break;
                     }
                  default:
                     // Steps 22 to 31 load sounds 0 to 9, and step 32 leaves the loading
                     // screen.
                     if(loadStep == loadTotal) {
                        setScreen(1);
                     }
                     else {
                        // loadTotal - 4 - 6 is 22, so step 22 loads sound 0.
                        MusicPlayer.load(loadStep - (loadTotal - 4 - 6));
                     }
                     break;
               }
               loadStep++;
               break;
            }
         case 1:
            // Sound prompt
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            drawSoftKeys(Strings.get(17), null, Strings.get(18));
            largeFont.draw(g, Strings.get(39), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            // Key 9 is the left soft key, whose label drawSoftKeys nudges. It enables sound at the
            // saved volume, or at half the maximum when none was saved. Key 10 mutes.
            if(KeyInput.isPressed(9)) {
               if(savedVolume == 0) {
                  savedVolume = MusicPlayer.getMaxVolume() / 2;
               }
               MusicPlayer.setVolume(savedVolume);
               setScreen(4);
               break;
            }
            if(KeyInput.isPressed(10)) {
               MusicPlayer.setVolume(0);
               setScreen(4);
            }
            break;
            //#--------
            //# Menu
            //#--------
         case 4:
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawLogoAnimation();
            // The prompt blinks: shown while blinkTick is 4 to 7.
            if(blinkTick >= 4) {
               largeFont.draw(g, Strings.get(41), 120, 256, Graphics.VCENTER | Graphics.HCENTER);
            }
            if(KeyInput.anyKeyPressed()) {
               setScreen(5);
            }
            break;
         case 5:
            drawBackground();
            drawLogoAnimation();
            drawSoftKeys(Strings.get(15), null, Strings.get(16));
            CommandMenu.paint(g);
            // Back (-2) asks for exit confirmation. Other results open options (3), highscores
            // (7), help (8), about (27), the new game menu (29) or the external link (28).
            switch(CommandMenu.poll()) {
            case -2:
               setScreen(7);
               break;
            case 3:
              setScreen(6);
              break;
            case 7:
               setScreen(12);
               break;
            case 8:
               setScreen(17);
               break;
            case 27:            
               setScreen(21);
               break;
            case 28:
               {
                  String url = moreUrl;
                  try
                  {
                     // Per MIDP, platformRequest returns true when the MIDlet must exit before the
                     // request can be served, so music stops and exit is flagged.
                     if(midlet.platformRequest(url))
                     {                             
                        MusicPlayer.stop();
                        Ingenious.exitRequested = true;                                           
                     }                      
                  } catch(Exception e)
                  {
                     showMessage(Strings.get(58));
                  }
                  break;
               }
            case 29:
               setScreen(22);
               break;
            }
            break;
         case 6:
            {
               drawBackground();
               drawLogoAnimation();
               drawSoftKeys(
                  null,
                  null,
                  Strings.get(21));
               CommandMenu.paint(g);
               int result = CommandMenu.poll();
               if (result != -1) {
                  handleMenuCommand(result);
                  // Back leaves the options screen after handleMenuCommand has ignored it.
                  if (result == -2) {
                     setScreen(5);
                  }
               }
               break;
            }
         case 7:
            drawBackground();
            drawLogoAnimation();
            CommandMenu.paint(g);
            drawSoftKeys(
               Strings.get(17),
               null,
               Strings.get(18));
            if(KeyInput.isPressed(9)) {
               MusicPlayer.stop();
               Ingenious.exitRequested = true;
            }
            else if(KeyInput.isPressed(10)) {
               setScreen(5);
            }
            break;
         case 8:
            drawBackground();
            drawLogoAnimation();
            drawSoftKeys(Strings.get(17), null, Strings.get(18));
            CommandMenu.paint(g);
            // Accepting the prompt starts the tutorial game. Declining opens player setup with no
            // seat preselected.
            if(KeyInput.isPressed(9)) {
               setSoloMode();
               setScreen(13);
               break;
            }
            if(KeyInput.isPressed(10)) {
               menuIndex = -1;
               soloMode = false;
               setScreen(9);
            }
            break;
         case 9:
            {
               drawBackground();
               drawLogoAnimation();
               int command = CommandMenu.getSelected();
               String left = null;
               // The left label appears only for commands that act: start game (13), help (14) and
               // human seats, which can be renamed.
               if(command == 13 || command == 14) {
                  left = Strings.get(15);
               }
               if(command >= 134217737 && command <= 134217740 && playerTypes[command - 134217737] == 1) {
                  left = Strings.get(19);
               }
               drawSoftKeys(
                  left,
                  null,
                  Strings.get(21));
               CommandMenu.paint(g);
               if((command = CommandMenu.poll()) == -2) {
                  setScreen(5);
                  break;
               }
               if(command == 13) {
                  setScreen(13);
                  break;
               }
               if(command == 14) {
                  setScreen(18);
                  break;
               }
               if(command >= 134217737 && command <= 134217740) {
                  final int index = command - 134217737;
                  if(CommandMenu.eventType == Canvas.LEFT) {
                     // Cycle backward
                     if(index != 0 && --playerTypes[index] < 0) {
                        playerTypes[index] = 4;
                     }
                  }
                  else if(CommandMenu.eventType == Canvas.RIGHT) {
                     // Cycle forward
                     if(index != 0 && ++playerTypes[index] > 4) {
                        playerTypes[index] = 0;
                     }
                  }
                  else if(playerTypes[index] == 1) {
                     // Alter name
                     menuIndex = index;
                     setScreen(10);
                  }
                  setPlayerItemText(index);
               }
               break;
            }
         case 10:
            drawBackground();    
            drawLogoAnimation();     
            largeFont.draw(g, Strings.get(47), 120, 160 - largeFont.lineHeight, Graphics.TOP | Graphics.HCENTER);
            drawNameInput();
            drawSoftKeys (Strings.get(15), null, Strings.get(22));
            // Confirmation is accepted only when heldFor(100L) reports false.
            if(KeyInput.heldFor(100L) == false) {
               if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                  playerNames[CommandMenu.getSelected() - 134217737] = KeyInput.commitText();
                  setScreen(9);
               }
            }
            break;
         case 11:
            {
               drawBackground();
               drawLogoAnimation();
               drawSoftKeys (Strings.get(15), null, Strings.get(21));
               CommandMenu.paint(g);
               
               int command = CommandMenu.poll();
               if(command >= 18 && command <= 21)
               {
                  // The slot is remembered and the game screen is entered only after a successful
                  // load. Otherwise a message is shown and the screen stays.
                  if(loadGame(command - 18))
                  {
                     loadSlot = command - 18;
                     fromLoad = true;
                     setScreen(13);
                  }
                  else
                  {
                     showMessage(Strings.get(50));
                  }
               }
               else if (command == -2)
               {
                  setScreen(22);
               }
               break;
            }
         case 12:
            {
               drawBackground();
               if(scorePage == 0) {
                  drawTitleBar(Strings.get(36));
               }
               else {
                  drawTitleBar(Strings.format(6, Integer.toString(scorePage + 1)));
               }
               if(blinkTick < 4) {
                  g.drawImage(guiImages[2], margin, margin, Graphics.LEFT | Graphics.TOP);
                  g.drawImage(guiImages[3], 240 - margin, margin, Graphics.RIGHT | Graphics.TOP);
               }
               drawSoftKeys(Strings.get(20), null, Strings.get(21));
               CommandMenu.paint(g);
               final byte[] values = Highscores.scores[scorePage][CommandMenu.index];
               for(int i = 0; i < 6; i++) {
                  // The six scores of the selected entry sit at 240 × (i + 1) / 7: x = 34, 68,
                  // 102, 137, 171, 205.
                  largeFont.draw(g, String.valueOf(values[i]), 240 * (i + 1) / 7, 320 - bottomBarHeight, Graphics.BOTTOM | Graphics.HCENTER);
               }
               // Keys 0 and 1 switch pages with wraparound. Calling setScreen(12) again rebuilds
               // the item texts for the new page.
               if(KeyInput.isPressed(0)) {
                  if(--scorePage < 0) {
                     scorePage = 3;
                  }
                  setScreen(12);
                  break;
               }
               if(KeyInput.isPressed(1)) {
                  if(++scorePage >= 4) {
                     scorePage = 0;
                  }
                  setScreen(12);
                  break;
               }
               if(KeyInput.isPressed(9)) {
                  setScreen(19);
                  break;
               }
               if(CommandMenu.poll() == -2) {
                  setScreen(5);
               }
               break;
            }
         case 13:
            runGameState();
            break;
         case 14:
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawLogoAnimation();
            g.setColor(0x000000);
            g.fillRect(0, 320 - bottomBarHeight, 240, bottomBarHeight);
            drawSoftKeys(Strings.get(23), null, null);
            titleFont.draw(g, Strings.get(38), headlineX, 160, Graphics.LEFT | Graphics.BOTTOM);
            titleFont.draw(g, message, messageX, 160, Graphics.LEFT | Graphics.TOP);
            // Both lines scroll left, 4 and 7 pixels per paint, wrapping from -240 back to 240.
            headlineX -= 4;
            if(headlineX < -240) {
               headlineX = 240;
            }
            messageX -= 7;
            if(messageX < -240) {
               messageX = 240;
            }
            if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
               setScreen(15);
            }
            break;
         case 15:
            drawBackground();
            drawTitleBar(Strings.get(30));
            drawRankingList();
            drawSoftKeys(Strings.get(23), null, null);
            if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
               setScreen(5);
            }
            else if(KeyInput.isPressed(2)) {
               if(listOffset > 0) {
                  listOffset--;
               }
            }
            else if(KeyInput.isPressed(3)) {
               if(listHasMore == true) {
                  listOffset++;
               }
            }
            break;
         case 16:
            drawBackground();
            drawTitleBar(Strings.get(31));
            // The board is centered, shifted down by one line height to leave room for the name
            // drawn above it.
            drawPlayerRow(
               (240 - soloScoreboardImage.getWidth()) >> 1,
               (320 - soloScoreboardImage.getHeight() + largeFont.lineHeight) >> 1,
               0, true);
            drawSoftKeys(Strings.get(23), null, null);
            if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
               setScreen(12);
            }
            break;
         // Text screens that share drawing and differ only in where back leads.
         case 17:
         case 18:
         case 19:
         case 21:
            drawBackground();
            drawSoftKeys(null, null, Strings.get(21));
            CommandMenu.paint(g);
            CommandMenu.scrollText();
            if(KeyInput.isPressed(10)) {
               switch(screen) {
                  case 17:
                  case 21:
                     setScreen(5);
                     break;
                  case 18:
                     setScreen(9);
                     break;
                  case 19:
                     setScreen(12);
                     break;
               }
            }
            break;
         case 20: 
            drawBackground();                   
            drawLogoAnimation();        
            largeFont.draw(g, Strings.get(48), 120, 160 - largeFont.lineHeight, Graphics.TOP | Graphics.HCENTER);
            drawNameInput();
            drawSoftKeys (Strings.get(15), null, Strings.get(22));                                                        
            if(KeyInput.heldFor(100L) == false) 
            {
               if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) 
               {
                  playerNames[currentPlayer] = KeyInput.commitText();
                  displayNames[currentPlayer] = playerNames[currentPlayer];
   
                  //Skip to next human player with a highscore
                  do {currentPlayer++;} 
                  while(currentPlayer < 4 && (playerTypes[currentPlayer] != 1 || Highscores.rank(playerCount - 1, scores[currentPlayer]) == -1));
                  // Names are committed here, before screens 14 and 16 run enterHighscore, so the
                  // highscores store the entered names. Screen 16 follows in single-player, 14
                  // otherwise.
                  setScreen(currentPlayer < 4 ? 20 : ((playerCount == 1) ? 16 : 14));
               }                  
            }                   
            break;
         case 22:
            drawBackground();
            drawLogoAnimation();
            drawSoftKeys(Strings.get(15), null, Strings.get(21));
            CommandMenu.paint(g);
            switch(CommandMenu.poll()) {
               case -2:
                  setScreen(5);
                  break;
               case 0:
                  if(loadFailed) {
                     loadFailed = false;
                     setScreen(8);
                     break;
                  }
                  menuIndex = -1;
                  soloMode = false;
                  setScreen(9);
                  break;
               case 1:
                  soloMode = false;
                  setScreen(11);
                  break;
               case 2:
                  loadFailed = false;
                  setSoloMode();
                  setScreen(13);
                  break;
            }
            break;
      }
      
      // Drawn after the screen content so the box sits on top. The next paint holds it briefly,
      // then clears it.
      if(messageLines != null) {
         drawMessageBox();
      }
      
      // Clearing the events each paint means a press acts in only one frame.
      KeyInput.clearEvents();
      IngeniousCanvas.g = null;
   }
   
   //#--------
   //# Game state machine
   //#--------
   
   private static final void enterState (int state) {
      switch(state) {
         case -2147483645:
            // Placement starts on the middle row and keeps the column chosen in the rack state.
            cursorY = board.width / 2;
            break;
         case -2147483638:
            setZoom(true);
            break;
         // Starts the scoring animation at the first non-empty direction. The sound reflects the
         // total scored over both cells' six directions: 0 gives effect 9, 1 to 3 effect 6, 4 to 6
         // effect 7 and more effect 8.
         case -2147483637:
            {
               sectionIndex = 0;
               sectionDirection = -1;
               frameCounter = 0;
               advanceSection();
               int total = 0;
               for(int i = 0; i < 2; i++) {
                  for(int j = 0; j < 6; j++) {
                     total += board.sections[i][j + 1];
                  }
               }
               if(total == 0) {
                  MusicPlayer.playEffect(9);
               }
               else if(total <= 3) {
                  MusicPlayer.playEffect(6);
               }
               else if(total <= 6) {
                  MusicPlayer.playEffect(7);
               }
               else {
                  MusicPlayer.playEffect(8);
               }
               break;
            }
         case 0:
            {
               // Tutorial text
               if(gameState != 13) {
                  pageRead = false;
                  phase++;
               }
               if(phase == 7) {
                  slideOffset = rackImage.getHeight() << 1;
               }
               int bottom = 320 - bottomBarHeight - margin;
               // These pages also show the rack or the score row at the bottom, so the text area
               // shrinks by the rack height.
               if(phase == 1 || phase == 2 || phase == 6 || phase == 7) {
                  bottom -= rackImage.getHeight();
               }
               CommandMenu.setBounds(topBarHeight + margin, bottom);
               CommandMenu.showText(Strings.getList(3)[phase]);
               break;
            }
         case 1:
            // initScroll(120) gives 15 frames, since 1 + 2 + … + 15 = 120.
            initScroll(120);
            break;
         case 4:
            CommandMenu.setBounds(topBarHeight + margin, 320 - bottomBarHeight - margin);
            CommandMenu.showText(Strings.get(44));
            break;
         case 5:
            slideOffset = rackImage.getHeight() << 1;
            frameCounter = 0;
            break;
         case 9:
            initScroll(120);
            // Stores the state being left, so any key in the overview can return to it.
            overviewReturnState = gameState;
            break;
         case 13:
            CommandMenu.setBounds(topBarHeight + margin, 320 - bottomBarHeight - margin);
            // Solo mode leaves out item 15, the save slots.
            if (soloMode) {
               CommandMenu.setItems(new int[] { 16, 8, 3, 17 });
               break;
            }
            CommandMenu.setItems(new int[] { 16, 15, 8, 3, 17 });
            break;
         case 14:
            CommandMenu.setItems(new int[] { 134217732, 134217733, 6 });
            break;
         case 15:
            CommandMenu.setItems(new int[] { 18, 19, 20, 21 });
            if(loadSlot != -1) {
               CommandMenu.setSelection(18 + loadSlot);
            }
            break;
         case 16:
            CommandMenu.setBounds(0, 320 - bottomBarHeight - margin);
            CommandMenu.showText(Strings.get(55));
            break;
      }
      gameState = state;
   }
   
   private static void runGameState() {
      if(gameState != 7) {
         drawBackground();
         // States with the high bit set show the board
         if((gameState & 0x80000000) != 0) {
            boardView.draw(g);
         }
      }
      
      switch(gameState) {
         // Mode where the current human seat picks a rack slot.
         case -2147483646:
            // Choose a piece from the rack
            drawTitleBar(displayNames[currentPlayer]);
            if(rackShown == true) {
               drawSoftKeys(Strings.get(25), Strings.get(15), Strings.get(24));
               drawActivePlayerRow();
               drawRack(currentPlayer, true);
               // Centers the board in the area left above the rack, or in the whole view when the
               // rack is hidden.
               centerViewOn(boardView.viewY, boardView.viewHeight - rackImage.getHeight());
            }
            else {
               drawSoftKeys(Strings.get(26), null, Strings.get(24));
               centerViewOn(boardView.viewY, boardView.viewHeight);
            }
            if(KeyInput.isPressed(22)) {
               // The overview is offered only with several players.
               if(playerCount > 1) {
                  enterState(9);
                  return;
               }
               break;
            }
            if(KeyInput.isPressed(0)) {
               // Skips empty slots in both directions, which needs at least one filled slot.
               do {
                  if(--cursorSlot < 0) {
                     cursorSlot = slotCount - 1;
                  }
               } while(slots[currentPlayer][cursorSlot] == null);
               blinkTick = 0;
               return;
            }
            if(KeyInput.isPressed(1)) {
               do {
                  if(++cursorSlot >= slotCount) {
                     cursorSlot = 0;
                  }
               } while(slots[currentPlayer][cursorSlot] == null);
               blinkTick = 0;
               return;
            }
            if(KeyInput.isPressed(2)) {
               if(board.canMoveTo(cursorX, cursorY - 1) == true) {
                  cursorY--;
               }
               else {
                  break;
               }
               return;
            }
            if(KeyInput.isPressed(3)) {
               if(board.canMoveTo(cursorX, cursorY + 1) == true) {
                  cursorY++;
               }
               else {
                  break;
               }
               return;
            }
            if(KeyInput.isPressed(9)) {
               rackShown = !rackShown;
               return;
            }
            if(KeyInput.isPressed(10)) {
               returnState = -2147483646;
               enterState(13);
               return;
            }
            if(KeyInput.isPressed(4)) {
               if(rackShown == true) {
                  selectedMask = 1 << cursorSlot;
                  selectedPiece = slots[currentPlayer][cursorSlot];
                  // Tutorial phases take over here. Phase 2 insists on the double-1 piece; with
                  // any other piece the decrement makes enterState(0) repeat that page.
                  if (soloMode && (phase == 2 || phase == 15 || phase == 16 || phase == 17)) {
                     if (phase == 2 && (selectedPiece.colorA != 1 || selectedPiece.colorB != 1)) {
                        phase--;
                     }
                     enterState(0);
                     return;
                  }
                  
                  MusicPlayer.playEffect(4);
                  enterState(-2147483645);
                  return;
               }
               // The middle key on a hidden rack only brings the rack back.
               rackShown = true;
               return;
            }
            break;

         case -2147483645:
            {
               // Place the piece on the board
               drawTitleBar(displayNames[currentPlayer]);
               drawSoftKeys(Strings.get(27), Strings.get(15), Strings.get(24));
               if(blinkTick < 4) {
                  // The preview blinks: first cell with the strong marker, second cell with the
                  // weaker one. The second cell is drawn only when it lies on the board.
                  boardView.drawCell(g, selectedPiece.colorA + 3, cursorX, cursorY);
                  boardView.drawCell(g, markerTiles[2], cursorX, cursorY);
                  
                  int index = board.cellIndex(cursorX, cursorY);
                  index = board.neighbor(index, orientation);
                  if(index != -1) {
                     final int secondX = index % board.width;
                     final int secondY = index / board.width;
                     boardView.drawCell(g, selectedPiece.colorB + 3, secondX, secondY);
                     boardView.drawCell(g, markerTiles[1], secondX, secondY);
                  }
               }
               // The label lets the tutorial branch leave the key handling early and still reach
               // the scrolling code below.
               INPUT: {
                  if(KeyInput.isPressed(23)) {
                     setZoom( !zoomed );
                  }
                  else if(KeyInput.isPressed(22)) {
                     enterState(9);
                  }
                  else if(KeyInput.isPressed(12)) {
                     enterState(-2147483646);
                  }
                  else if(KeyInput.isPressed(9) || KeyInput.isPressed(15)) {
                     // Turns to the next orientation that canPlace accepts, which needs at least
                     // one valid orientation at the cursor.
                     do {
                        if(++orientation >= 6) {
                           orientation = 0;
                        }
                     } while(board.canPlace(cursorX, cursorY, orientation) == false);
                     blinkTick = 0;
                  }
                  else if(KeyInput.isPressed(13)) {
                     do {
                        if(--orientation < 0) {
                           orientation = 5;
                        }
                     } while(board.canPlace(cursorX, cursorY, orientation) == false);
                     blinkTick = 0;
                  }
                  else if(KeyInput.isPressed(2)) {
                     // Tries straight up, then up-right, then up-left, and re-snaps the
                     // orientation to one that fits.
                     if(board.canMoveTo(cursorX, cursorY - 1) == true) {
                        cursorY--;
                     }
                     else if(board.canMoveTo(cursorX + 1, cursorY - 1) == true) {
                        cursorY--;
                        cursorX++;
                     }
                     else if(board.canMoveTo(cursorX - 1, cursorY - 1) == true) {
                        cursorY--;
                        cursorX--;
                     }
                     snapOrientation();
                     blinkTick = 0;
                  }
                  else if(KeyInput.isPressed(3)) {
                     if(board.canMoveTo(cursorX, cursorY + 1) == true) {
                        cursorY++;
                     }
                     else if(board.canMoveTo(cursorX + 1, cursorY + 1) == true) {
                        cursorY++;
                        cursorX++;
                     }
                     else if(board.canMoveTo(cursorX - 1, cursorY + 1) == true) {
                        cursorY++;
                        cursorX--;
                     }
                     snapOrientation();
                     blinkTick = 0;
                  }
                  else if(KeyInput.isPressed(0)) {
                     // Rows are offset. On even rows the lower-left and upper-left neighbors are
                     // at x - 1, and on odd rows at x. The right-hand moves mirror this.
                     final boolean up = ((cursorY % 2) == 0);
                     if(board.canMoveTo(cursorX - 1, cursorY) == true) {
                        cursorX--;
                     }
                     else if(board.canMoveTo(cursorX - (up ? 1 : 0), cursorY + 1) == true) {
                        if(up == true) {
                           cursorX--;
                        }
                        cursorY++;
                     }
                     else if(board.canMoveTo(cursorX - (up ? 1 : 0), cursorY - 1) == true) {
                        if(up == true) {
                           cursorX--;
                        }
                        cursorY--;
                     }
                     snapOrientation();
                     blinkTick = 0;
                  }
                  else if(KeyInput.isPressed(1)) {
                     final boolean up = ((cursorY % 2) == 0);
                     if(board.canMoveTo(cursorX + 1, cursorY) == true) {
                        cursorX++;
                     }
                     else if(board.canMoveTo(cursorX + (up ? 0 : 1), cursorY + 1) == true) {
                        if(up == false) {
                           cursorX++;
                        }
                        cursorY++;
                     }
                     else if(board.canMoveTo(cursorX + (up ? 0 : 1), cursorY - 1) == true) {
                        if(up == false) {
                           cursorX++;
                        }
                        cursorY--;
                     }
                     snapOrientation();
                     blinkTick = 0;
                  }
                  else if(KeyInput.isPressed(10)) {
                     returnState = -2147483645;
                     enterState(13);
                  }
                  else if(KeyInput.isPressed(4)) {
                     int index = board.cellIndex(cursorX, cursorY);
                     // The first round uses its own placement rule
                     if(roundNumber == 1 ? board.fitsFirstRound(index, orientation) : board.fits(index, orientation)) {
                        // Tutorial phase 4 previews the points with a last addScore argument of
                        // -1. A move worth under 2 points repeats the page instead of being
                        // placed.
                        if (soloMode && phase == 4) {
                           int cell =  board.cellIndex(cursorX, cursorY);  
                           int points = board.addScore(cell, selectedPiece.colorA, orientation, -1); 
                           cell = board.neighbor(cell, orientation);
                           points += board.addScore(cell, selectedPiece.colorB, (orientation + 3) % 6, -1); 
                           if (points < 2) {
                              phase--;
                              enterState(0);
                              break INPUT;
                           }
                        }
                        // The slot is emptied before applyMove, so its bonus check sees only the
                        // remaining pieces.
                        slots[currentPlayer][cursorSlot] = null;
                        board.place(index, selectedPiece.colorA, selectedPiece.colorB, orientation);
                        applyMove();
                        
                        if (soloMode && phase == 4) {
                           enterState(0);
                        }else {
                           enterState(-2147483637);
                        }
                     }
                     else if (soloMode && phase == 4) {
                        phase--;
                        enterState(0);
                     }
                     else {
                        MusicPlayer.playEffect(5);
                        showMessage(Strings.get(51));
                     }
                  }
               }
               
               // With zoom on, the view moves only when the cursor leaves a band of ±cellWidth/3
               // around the center. It then catches up a quarter of the overshoot per paint: 40
               // pixels outside moves the view 10.
               if(zoomed) {
                  // Keep the cursor inside the middle part of the view
                  final int cx = cursorPixelX();
                  final int cy = cursorPixelY();
                  int delta = cx - (boardView.viewX + boardView.viewWidth / 2 - boardView.cellWidth / 3);
                  if(delta < 0) {
                     boardView.scrollX -= delta / 4;
                  }
                  delta = cx - (boardView.viewX + boardView.viewWidth / 2 + boardView.cellWidth / 3);
                  if(delta > 0) {
                     boardView.scrollX -= delta / 4;
                  }
                  delta = cy - (boardView.viewY + boardView.viewHeight / 2 - boardView.cellHeight / 3);
                  if(delta < 0) {
                     boardView.scrollY -= delta / 4;
                  }
                  delta = cy - (boardView.viewY + boardView.viewHeight / 2 + boardView.cellHeight / 3);
                  if(delta > 0) {
                     boardView.scrollY -= delta / 4;
                  }
                  return;
               }
               centerViewOn(boardView.viewY, boardView.viewHeight);
               return;
            }

         // Draws the announcement once, then switches to state 7. State 7 skips the background, so
         // this text stays visible while the computer thinks.
         case -2147483642:
            // Announce the computer move
            drawTitleBar(displayNames[currentPlayer]);
            drawSoftKeys(null, null, null);
            drawActivePlayerRow();
            titleFont.draw(g, Strings.get(45), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            enterState(7);
            return;

         case -2147483638:
            // Tutorial arrows around the cursor
            drawTitleBar(displayNames[currentPlayer]);
            drawSoftKeys(Strings.get(23), null, Strings.get(24));
            if(blinkTick < 4) {
               int arrowX = cursorX;
               int arrowY = cursorY;
               // The arrow is anchored one cell up for orientation 0 and one cell left for
               // orientation 5. Orientations 0 and 3 use the left arrow image.
               if(orientation == 0) {
                  arrowY--;
               }
               else if(orientation == 5) {
                  arrowX--;
               }
               int px = boardView.cellX(arrowX, arrowY) - (boardView.cellWidth >> 1) + boardView.overlapX;
               int py = boardView.cellY(arrowY) - (boardView.cellHeight >> 1) + boardView.overlapY;
               g.drawImage(orientation != 0 && orientation != 3 ? arrowRightImage : arrowLeftImage, px, py, Graphics.TOP | Graphics.LEFT);
            }
            if(KeyInput.isPressed(10)) {
               returnState = -2147483638;
               enterState(13);
               return;
            }
            if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
               enterState(0);
               return;
            }
            break;

         // Highlights the two placed cells, then, for each scoring direction, the cells counted in
         // it.
         case -2147483637:
            // Scoring animation
            drawTitleBar(displayNames[currentPlayer]);
            drawSoftKeys(null, null, null);
            drawMarker(board.sections[0][0], (sectionIndex == 0) ? (2) : (1));
            drawMarker(board.sections[1][0], (sectionIndex == 1) ? (2) : (1));
            if(sectionIndex < 2) {
               int cell = board.sections[sectionIndex][0];
               // Column 0 of a section row is the start cell, and column d + 1 is the count for
               // direction d.
               int count = board.sections[sectionIndex][sectionDirection + 1];
               
               for(int i = 0; i < count; i++) {
                  cell = board.neighbor(cell, sectionDirection);
                  drawMarker(cell, animFrame);
               }
               if (soloMode && phase == 6) {
                  titleFont.draw(g, Strings.get(49), 120,
                     160 + boardView.cellHeight, Graphics.TOP | Graphics.HCENTER);
               }
            }
            // Frames advance every second paint. After all five marker frames the next direction
            // starts, so each direction lasts 10 paints.
            if(++frameCounter >= 2) {
               frameCounter = 0;
               if(++animFrame >= markerTiles.length) {
                  advanceSection();
                  if(sectionIndex == 2) {
                     // The game ends when a player maxed all colors or the board is full
                     boolean roundOver = false;
                     for(int i = 0; i < 4; i++) {
                        boolean full = true;
                        for(int j = 0; j < 6; j++) {
                           if(scores[i][j] < maxValue) {
                              full = false;
                              break;
                           }
                        }
                        if(full == true) {
                           roundOver = true;
                           break;
                        }
                     }
                     if(roundOver == false) {
                        roundOver = board.isFull();
                     }
                     if(roundOver == true) {
                        enterState(-2147483636);
                     }
                     // Give a bonus to the current player?
                     else if(bonusPending == true) {
                        nextTurn();
                     }
                     // Pass on the turn
                     else {
                        // Before passing on, the rack may be exchanged when none of its pieces
                        // carry one of the seat's lowest colors.
                        byte[] ids = lowestScoreIndices(currentPlayer);
                        
                        // The rack may be exchanged if no piece holds one of the lowest colors
                        boolean recycle = true;
                        MASK_LOOP:
                           for(int i = 0; i < 6; i++) {
                              if(ids[i] == -4) {
                                 break;
                              }
                              for(int j = 0; j < slotCount; j++) {
                                 final Piece piece = slots[currentPlayer][j];
                                 if(piece != null) {
                                    if(piece.colorA == ids[i] || piece.colorB == ids[i]) {
                                       recycle = false;
                                       break MASK_LOOP;
                                    }
                                 }
                              }
                           }
                        // Single-player never exchanges. A human is offered the exchange, and a
                        // computer always exchanges.
                        if(recycle == false || playerCount == 1) {
                           fillEmptySlots();
                           nextTurn();
                        }
                        else if(playerTypes[currentPlayer] == 1) {
                           enterState(4);
                        }
                        else {
                           recycleSlots();
                           nextTurn();
                        }
                     }
                  }
               }
            }
            if(zoomed == false) {
               centerViewOn(boardView.viewY, boardView.viewHeight);
               return;
            }
            break;

         case -2147483636:
            {
               // Game over
               drawTitleBar(Strings.format(5, Integer.toString(roundNumber)));
               drawSoftKeys(Strings.get(23), null, null);
               titleFont.draw(g, Strings.get(46), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
               if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                  // The first human seat whose scores would place in the highscores enters a name
                  // first. Otherwise results show directly: screen 16 for single-player, 14 for
                  // others.
                  int next = playerCount == 1 ? 16 : 14;
                  for(int i = 0; i < 4; i++) {
                     if(playerTypes[i] == 1 && Highscores.rank(playerCount - 1, scores[i]) != -1) {
                        currentPlayer = i;
                        next = 20;
                        break;
                     }
                  }
                  setScreen(next);
                  return;
               }
               break;
            }

         case 0:
            // Tutorial text
            drawTitleBar(Strings.get(37));
            if(phase == 2 || phase == 7) {
               // Eases the rack in: each paint keeps three quarters of the offset, and integer
               // division brings it to exactly 0.
               slideOffset = slideOffset * 3 / 4;
               drawRack(0, false);
            }
            if(phase == 1 || phase == 6) {
               drawActivePlayerRow();
            }
            // Once the text has been scrolled to the end, the left label appears and confirming is
            // allowed.
            if(CommandMenu.isAtEnd()) {
               pageRead = true;
            }
            drawSoftKeys(pageRead ? Strings.get(23) : null, null, Strings.get(24));
            if(slideOffset == 0) {
               CommandMenu.paint(g);
               CommandMenu.scrollText();
               if(KeyInput.isPressed(10)) {
                  returnState = 0;
                  enterState(13);
                  return;
               }
               if(pageRead && (KeyInput.isPressed(9) || KeyInput.isPressed(4))) {
                  // Maps each tutorial page to the game state it demonstrates. Pages not listed
                  // simply move on to the next page.
                  switch (phase) {
                  case 0:
                     enterState(1);
                     return;
                  case 2:
                     enterState(-2147483646);
                     return;
                  case 4:
                     enterState(-2147483645);
                     return;
                  case 5:
                     enterState(-2147483638);
                     return;
                  case 6:
                     enterState(-2147483637);
                     return;
                  case 8:
                     enterState(-2147483642);
                     return;
                  case 9:
                     enterState(1);
                     return;
                  case 13:
                     enterState(-2147483646);
                     return;
                  case 14:
                     enterState(-2147483642);
                     return;
                  case 15:
                     enterState(-2147483642);
                     return;
                  case 16:
                     enterState(-2147483645);
                     return;
                  case 17:
                     enterState(-2147483645);
                     return;
                  case 19:
                     // The last page ends tutorial mode, and play continues as a normal game.
                     soloMode = false;
                     enterState(-2147483646);
                     return;
                  default:
                     enterState(0);
                     return;
                  }
               }
            }
            break;

         case 1:
            // Scores of all players
            drawPlayerList();
            drawTitleBar(Strings.format(5, Integer.toString(roundNumber)));
            drawSoftKeys(Strings.get(23), null, Strings.get(24));
            if(KeyInput.isPressed(10)) {
               returnState = 1;
               enterState(13);
               return;
            }
            if(KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
               // In tutorial mode, pages 0, 9 and 17 follow the score overview.
               if (soloMode && (phase == 0 || phase == 9 || phase == 17)) {
                  enterState(0);
                  return;
               }
               enterState(playerTypes[currentPlayer] == 1 ? -2147483646 : -2147483642);
               return;
            }
            break;

         case 4:
            // Offer to exchange the rack
            drawTitleBar(displayNames[currentPlayer]);
            drawActivePlayerRow();
            drawRack(currentPlayer, false);
            drawSoftKeys(Strings.get(28), null, Strings.get(29));
            CommandMenu.paint(g);
            if(KeyInput.isPressed(9)) {
               // Collects the empty slots, which are the ones fillEmptySlots refills, so only
               // those pieces slide in.
               int mask = 0;
               for(int i = 0; i < slotCount; i++) {
                  if(slots[currentPlayer][i] == null) {
                     mask |= (1 << i);
                  }
               }
               selectedMask = mask;
               
               fillEmptySlots();
               enterState(5);
               return;
            }
            if(KeyInput.isPressed(10)) {
               // Sets bits 0 to 23, covering every slot index, so the whole new rack slides in.
               selectedMask = (1 << 24) - 1;
               recycleSlots();
               enterState(5);
               return;
            }
            break;

         case 5:
            // Slide in new pieces
            drawTitleBar(displayNames[currentPlayer]);
            drawActivePlayerRow();
            drawRack(currentPlayer, false);
            drawSoftKeys(null, null, null);
            CommandMenu.paint(g);
            // After the slide reaches 0, the rack stays still for 10 more paints before the turn
            // passes. From 40 pixels the offsets run 30, 22, 16, 12, 9, 6, 4, 3, 2, 1, 0.
            if(slideOffset == 0 && ++frameCounter >= 10) {
               nextTurn();
            }
            // Update slide position
            slideOffset = slideOffset * 3 / 4;
            return;

         case 7:
            {
               // Computer move, taking at least one second
               final long then = System.currentTimeMillis();
               // Needs bots[currentPlayer], which setupPlayers creates for types 2 to 4. The move
               // is applied exactly like a human one.
               final Move move = bots[currentPlayer].chooseMove(board);
               cursorSlot = move.slot;
               cursorX = move.cell % board.width;
               cursorY = move.cell / board.width;
               orientation = move.orientation;
               selectedPiece = slots[currentPlayer][cursorSlot];
               
               int index = board.cellIndex(cursorX, cursorY);
               slots[currentPlayer][cursorSlot] = null;
               board.place(index, selectedPiece.colorA, selectedPiece.colorB, orientation);
               applyMove();
               
               final long elapsed = System.currentTimeMillis() - then;
               // Pads the turn to at least one second, so the announcement can be read even when
               // the move is found quickly.
               if(elapsed < 1000L) {
                  try {
                     Thread.sleep(1000L - elapsed);
                  } catch(Exception exception) {}
               }
               enterState(-2147483637);
               return;
            }

         case 9:
            // Player overview
            drawTitleBar(Strings.get(32));
            drawPlayerList();
            drawSoftKeys(null, null, Strings.get(21));
            if(KeyInput.anyKeyPressed()) {
               // overviewReturnState is set on entering state 9, so any key goes back to the state
               // that opened the overview.
               enterState(overviewReturnState);
               return;
            }
            break;

         case 13:
            // Game menu
            drawTitleBar(Strings.get(33));
            drawSoftKeys(
               CommandMenu.getSelected() != 134217732 ? (Strings.get(15)) : (null),
               null,
               Strings.get(21));
            CommandMenu.paint(g);
            
            // Back returns to returnState. Other commands open options, help, save or the
            // overview. Item 17 leaves for the main menu, whose leave hook drops the game.
            switch(CommandMenu.poll()) {
               case -2:
                  enterState(returnState);
                  break;
               case 3:
                  enterState(14);
                  break;
               case 8:
                  enterState(16);
                  break;
               case 15:
                  enterState(15);
                  break;
               case 16:
                  enterState(9);
                  break;
               case 17:
                  setScreen(5);
                  break;
            }
            return;

         case 14:
            {
               // Options
               drawTitleBar(Strings.get(34));
               // Value items, here volume and option, get no left label.
               drawSoftKeys(CommandMenu.getSelected() < CommandMenu.VALUE ? Strings.get(15) : null, null, Strings.get(21));
               CommandMenu.paint(g);
               int command = CommandMenu.poll();
               if(command != -1) {
                  handleMenuCommand(command);
                  if(command == -2) {
                     enterState(13);
                  }
               }
               return;
            }

         case 15:
            {
               // Save game
               drawTitleBar(Strings.get(35));
               drawSoftKeys(Strings.get(15), null, Strings.get(21));
               CommandMenu.paint(g);
               int command = CommandMenu.poll();
               if(command >= 18 && command <= 21) {
                  // On success the slot is remembered so later save and load menus preselect it.
                  if(saveGame(command - 18)) {
                     showMessage(Strings.get(53));
                     loadSlot = command - 18;
                  }
                  else {
                     showMessage(Strings.get(54));
                  }
                  break;
               }
               if(command == -2) {
                  enterState(13);
               }
               return;
            }

         case 16:
            // Help
            drawSoftKeys(null, null, Strings.get(21));
            CommandMenu.paint(g);
            CommandMenu.scrollText();
            if(KeyInput.isPressed(10)) {
               enterState(13);
            }
            break;
      }
   }
   
   //# Apply cursor orientation if required
   private static void snapOrientation () {
      if(board.canPlace(cursorX, cursorY, orientation) == false) {
         int cwd = orientation;
         int ccw = orientation;
         for(int i = 0; i < 4; i++) {
            if(++cwd >= 6) {
               cwd = 0;
            }
            if(board.canPlace(cursorX, cursorY, cwd) == true) {
               orientation = cwd;
               return;
            }
            if(--ccw < 0) {
               ccw = 5;
            }
            if(board.canPlace(cursorX, cursorY, ccw) == true) {
               orientation = ccw;
               return;
            }
         }
      }
   }
   private static void advanceSection () {
      // sectionDirection starts at -1, so the first call tests direction 0. Directions with a zero
      // count are skipped, and sectionIndex 2 means both sections are done.
      do {
         sectionDirection++;
         if(sectionDirection == 6) {
            sectionDirection = 0;
            sectionIndex++;
         }
      } while(sectionIndex < 2 && board.sections[sectionIndex][sectionDirection + 1] == 0);
      // Restarting the frame lets each direction's markers play from their first tile.
      animFrame = 0;
   }
   /**
    * Averages the left edges of the piece's two cells, then adds half a cell width, giving the
    * horizontal center of the whole piece. cursorPixelY does the same vertically.
    */
   private static int cursorPixelX () {
      int midX = boardView.cellX(cursorX, cursorY);
      int index = board.cellIndex(cursorX, cursorY);
      index = board.neighbor(index, orientation);
      midX += boardView.cellX(index % board.width, index / board.width);
      return (midX >> 1) + (boardView.cellWidth >> 1);
   }
   private static int cursorPixelY () {
      int midY = boardView.cellY(cursorY);
      int index = board.cellIndex(cursorX, cursorY);
      index = board.neighbor(index, orientation);
      midY += boardView.cellY(index / board.width);
      return (midY >> 1) + (boardView.cellHeight >> 1);
   }
   /**
    * Zoom on swaps in the large tiles and shifts the view so the piece center lands in the middle.
    * Zoom off restores the small tiles and centers the whole board. The horizontal term is the
    * width of the columns, with their overlap, plus a half-step for the offset rows.
    */
   private static void setZoom (boolean mode) {
      zoomed = mode;
      if(mode == true) {
         boardView.setTiles(zoomTileImages, 1, zoomTileImages[0].getHeight() * 11 / 48 + 1);
         // Center scrolling on the cursor
         final int cx = cursorPixelX();
         final int cy = cursorPixelY();
         boardView.scrollX -= cx - (boardView.viewX + boardView.viewWidth / 2);
         boardView.scrollY -= cy - (boardView.viewY + boardView.viewHeight / 2);
      }
      else {
         boardView.setTiles(tileImages, 1, tileImages[0].getHeight() * 11 / 48 + 1);
         boardView.scrollX = (boardView.viewWidth - ((boardView.columns - 1) * (boardView.cellWidth - boardView.overlapX) + boardView.cellWidth) - (boardView.cellWidth - boardView.overlapX) / 2 - boardView.cellWidth / 2) / 2;
         boardView.scrollY = (boardView.viewHeight - boardView.totalHeight()) / 2;
      }
   }
   /**
    * Eases the view toward the board's middle row. On a board taller than the area, the target
    * shifts toward the cursor row in proportion to the overflow. The view moves a quarter of the
    * gap per paint, with at least 1 pixel once the gap is under 4: a gap of 20 moves 5 pixels, a
    * gap of 3 moves 1.
    */
   private static void centerViewOn (int y, int height) {
      // Target vertical centering
      int scrollY = boardView.cellY(board.cellCount / 2 / board.width) + (boardView.cellHeight >> 1);
      int delta = boardView.totalHeight() - height;
      if(delta > 0) {
         // Top and bottom edges: align with cursor
         scrollY -= (scrollY - (boardView.cellY(cursorY) + (boardView.cellHeight >> 1))) * delta / (boardView.totalHeight() >> 1);
      }
      delta = scrollY - (y + (height >> 1));
      if(delta == 0) {
         return;
      }
      // Catch-up scrolling
      if(delta < 4 && delta > -4) {
         boardView.scrollY -= (delta > 0) ? (1) : (-1);
      }
      else {
         boardView.scrollY -= delta / 4;
      }
   }
   private static void drawMarker (int cell, int frame) {
      final int col = cell % board.width;
      final int row = cell / board.width;
      boardView.drawCell(g, markerTiles[frame], col, row);
   }
   /**
    * Only wraps the text. The box is drawn at the end of this paint and held during the next one.
    */
   private static void showMessage (String text) {
      messageLines = largeFont.wrap(text, 240);
   }
   /**
    * Stretches one alert image to any height. The top half is clipped from the image's top edge
    * and the bottom half from its bottom edge. With two lines of 15 pixels: y = 145, top = 140,
    * height = 40, split at row 160.
    */
   private static void drawMessageBox () {
      final int linesTotal = messageLines.size();
      int y = (320 - linesTotal * largeFont.lineHeight) >> 1;
      final int top = y - 5;
      final int height = (linesTotal * largeFont.lineHeight) + 10;
      g.setClip(0, top, 240, height / 2 + 1);
      g.drawImage(alertBoxImage, 0, top, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, top + height / 2, 240, height / 2 + 2);
      g.drawImage(alertBoxImage, 0, top + height, Graphics.LEFT | Graphics.BOTTOM);
      g.setClip(0, 0, 240, 320);
      for(int i = 0; i < linesTotal; i++) {
         largeFont.draw(g, (String)messageLines.elementAt(i), 120, y, Graphics.TOP | Graphics.HCENTER);
         y += largeFont.lineHeight;
      }
      // Redraws an empty bottom bar, hiding the soft-key labels while the message is shown.
      drawSoftKeys(null, null, null);
   }
   /**
    * Each label moves down 1 pixel while its key (9 left, 4 middle, 10 right) is pressed.
    */
   private static final void drawSoftKeys (String left, String middle, String right) {
      g.drawImage(borderBottomImage, 0, 320 - bottomBarHeight, Graphics.LEFT | Graphics.TOP);
      if(left != null) {
         largeFont.draw(g, left, 2, 320 + (KeyInput.isPressed(9) ? 1 : 0), Graphics.LEFT | Graphics.BOTTOM);
      }
      if(middle != null) {
         largeFont.draw(g, middle, 120, 320 + (KeyInput.isPressed(4) ? 1 : 0), Graphics.HCENTER | Graphics.BOTTOM);
      }
      if(right != null) {
         largeFont.draw(g, right, 238, 320 + (KeyInput.isPressed(10) ? 1 : 0), Graphics.RIGHT | Graphics.BOTTOM);
      }
   }
   private static final void drawTitleBar (String title) {
      // The border image is bottom-aligned to topBarHeight, and the title text starts at y = 1.
      g.drawImage(borderTopImage, 0, topBarHeight - borderTopImage.getHeight(), Graphics.LEFT | Graphics.TOP);
      largeFont.draw(g, title, 120, 1, Graphics.HCENTER | Graphics.TOP);
   }
   private static final void drawLogoAnimation () {
      g.drawImage(logoImage, 120, 6, Graphics.HCENTER | Graphics.TOP);
      // A narrow glow stripe sweeps across the logo
      if(glowX > -8) {
         g.setClip(glowX, 6, 8, logoGlowImage.getHeight());
         g.drawImage(logoGlowImage, 120, 6, Graphics.HCENTER | Graphics.TOP);
         g.setClip(0, 0, 240, 320);
      }
      glowX += 8;
      if(glowX > 240)
      {
         glowX = -480;
      }
   }
   /**
    * Slots are centered on the rack, stepX apart. With six slots and stepX 30, the first slot sits
    * 75 pixels left of center. Each piece is drawn as two color gems, one above and one below the
    * slot center.
    */
   private static final void drawRack (int player, boolean cursor) {
      // Persistent layout values
      Image img = (playerCount == 1) ? rackSoloImage : rackImage;
      int width = img.getWidth();
      int height = img.getHeight();
      int startX = 240 - width - margin;
      int startY = 320 - bottomBarHeight - height - margin;
      int stepX = rackSelectionImage.getWidth();
      int halfStepY = rackSelectionImage.getHeight() / 4;
      // Rack
      g.drawImage(img, startX, startY, Graphics.LEFT | Graphics.TOP);
      int gemX = startX + width / 2 - (slotCount - 1) * stepX / 2;
      int gemY = startY + height / 2;
      for(int i = 0; i < slotCount; i++) {
         // Selection field
         Piece piece = slots[player][i];
         if(cursor == true && cursorSlot == i && blinkTick < 4) {
            g.setColor(0xff0000);
            g.drawImage(rackSelectionImage, gemX, gemY, Graphics.HCENTER | Graphics.VCENTER);
         }
         // Piece
         if(piece != null) {
            int y = (selectedMask & (1 << i)) != 0 ? gemY + slideOffset : gemY;
            g.drawImage(colorImages[piece.colorA], gemX, y - halfStepY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(colorImages[piece.colorB], gemX, y + halfStepY + 1, Graphics.HCENTER | Graphics.VCENTER);
         }
         gemX += stepX;
      }
   }
   /**
    * Draws one score board: a bar cell per color at x + score × stepX, plus a dotted line at the
    * lowest score. stepX gives each value from 0 to maxValue a column: with width 191 and a cap of
    * 18 it is 10 pixels. The initial lowest of 36 is no smaller than any score.
    */
   private static final void drawPlayerRow (int x, int y, int player, boolean name) {
      if(playerTypes[player] != 0) {
         Image img = (playerCount == 1) ? soloScoreboardImage : scoreboardImage;
         if(name == true) {
            smallFont.draw(g, displayNames[player], x + (img.getWidth() >> 1), y, Graphics.BOTTOM | Graphics.HCENTER);
         }
         g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
         final int stepX = (img.getWidth() - 1) / (maxValue + 1);
         final int stepY = (img.getHeight() - 1) / 6;
         byte lowest = 36;
         for(int j = 0; j < 6; j++) {
            if(scores[player][j] < lowest) {
               lowest = scores[player][j];
            }
            int vx = x + scores[player][j] * stepX;
            int vy = y + j * stepY;
            g.setColor(0x000000);
            g.drawRect(vx, vy, stepX, stepY);
            g.setColor(pieceColors[j]);
            g.fillRect(vx + 1, vy + 1, stepX - 1, stepY - 1);
         }
         // Mark the lowest score
         int vx = x + lowest * stepX;
         g.setColor(0x000000);
         g.setStrokeStyle(Graphics.DOTTED);
         g.drawLine(vx, y, vx, y + img.getHeight() - 1);
         g.setStrokeStyle(Graphics.SOLID);
      }
   }
   /**
    * Finds the smallest n with 1 + … + n ≥ start. scrollTotal is n(n+1)/2, and subtracting n, n-1,
    * … 1 brings it to exactly 0.
    */
   private static void initScroll (int start) {
      scrollStep = 0;
      scrollTotal = 0;
      do {
         scrollStep++;
         scrollTotal += scrollStep;
      } while(scrollTotal < start);
   }
   /**
    * Places the four seat boards in a fixed 2×2 grid that slides in from the sides and the middle.
    * drawPlayerRow skips empty seats.
    */
   private static final void drawPlayerList () {
      final int startX1 = (240 - 2 * scoreboardImage.getWidth()) / 3;
      final int startX2 = 240 - scoreboardImage.getWidth() - startX1;
      final int startY1 = 160 - margin - scoreboardImage.getHeight() - (scrollTotal >> 1);
      final int startY2 = 160 + margin + largeFont.lineHeight + (scrollTotal >> 1);
      final int x1 = startX1 - scrollTotal;
      final int x2 = startX2 + scrollTotal;
      drawPlayerRow(x1, startY1, 0, true);
      drawPlayerRow(x2, startY1, 1, true);
      drawPlayerRow(x1, startY2, 2, true);
      drawPlayerRow(x2, startY2, 3, true);
      if(scrollStep > 0) {
         scrollTotal -= scrollStep;
         scrollStep--;
      }
   }
   private static final void drawActivePlayerRow () {
      drawPlayerRow(margin, 320 - bottomBarHeight - scoreboardImage.getHeight() - margin, currentPlayer, false);
   }
   /**
    * Shows as many ranked boards as fit between the bars, starting at listOffset, and stops at an
    * empty seat. listHasMore enables the down arrow and the down key.
    */
   private static final void drawRankingList () {
      final int rowHeight = (margin << 1) + smallFont.lineHeight + scoreboardImage.getHeight();
      final int rowCount = Math.min(playerCount, (320 - topBarHeight - bottomBarHeight) / rowHeight);
      final int x = (240 - scoreboardImage.getWidth()) >> 1;
      int y = (320 - rowCount * rowHeight >> 1) + smallFont.lineHeight + scrollTotal;
      for(int i = 0; i < rowCount && playerTypes[order[i + listOffset]] != 0; i++) {
         drawPlayerRow(x, y, order[i + listOffset], true);
         y += rowHeight;
      }
      listHasMore = listOffset + rowCount < playerCount;
      CommandMenu.drawArrows(g, listOffset > 0, listHasMore);
      if(scrollStep > 0) {
         scrollTotal -= scrollStep;
         scrollStep--;
      }
   }
   /**
    * Centers the committed text. Pending text and the blinking underscore follow its end, 2 pixels
    * in.
    */
   private static final void drawNameInput () {
      final String text = KeyInput.getText();
      final int width = titleFont.stringWidth(text);
      final int x = (240 - width) >> 1;
      titleFont.draw(g, text, x, 160, Graphics.TOP | Graphics.LEFT);
      if(KeyInput.getPendingText() != null) {
         titleFont.draw(g, KeyInput.getPendingText(), x + width - 2, 160, Graphics.TOP | Graphics.LEFT);
      }
      if(blinkTick < 4) {
         titleFont.draw(g, "_", x + width - 2, 163, Graphics.TOP | Graphics.LEFT);
      }
   }
   /**
    * Tiles the image across the width, then shifts it left by 1/30 of its width (at least 1 pixel)
    * per paint. It wraps once a full tile has passed.
    */
   private static final void drawBackground () {
      final int step = backgroundImage.getWidth();
      int x = backgroundOffset;
      do {
         g.drawImage(backgroundImage, x, 0, Graphics.LEFT | Graphics.TOP);
         x += step;
      } while(x < 240);
      backgroundOffset -= Math.max(1, step / 30);
      if(backgroundOffset < -step) {
         backgroundOffset += step;
      }
   }
}
