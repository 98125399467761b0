/*
 * Loads a level's tile grid and header from packed resource archives, draws the visible part with
 * a scrolling image cache and answers tile queries for movement and targets. The constructor reads
 * a '^'-terminated text header from /TXT.dat, then the tile strip image from /Game.dat and the map
 * bytes from /TXT.dat, all in the same length-prefixed entry format. draw keeps two view-sized
 * images between frames and paints only tiles newly scrolled into view. clearCache or release
 * drops them, so the next draw rebuilds the whole view. chooseDirection classifies the tiles
 * around a point, and checkTarget steps through the header's two target points in order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
   /**
    * Per tile set, selected by tileSetIndex, inclusive ranges of tile values: walls from
    * wallTileMin to wallTileMax, then light and heavy drag ranges. For set 0, walls are 0..30,
    * light drag 31..44 and heavy drag 45..61. The checks use "> min - 1" and "< max + 1", which
    * include both ends.
    */
   public final byte[] wallTileMin = new byte[3], wallTileMax = {
         30,
         37,
         33
   }, lightDragTileMin = {
         31,
         38,
         34
   }, lightDragTileMax = {
         44,
         42,
         42
   }, heavyDragTileMin = {
         45,
         43,
         43
   }, heavyDragTileMax = {
         61,
         59,
         59
   };
   public int        tileColumns;
   public int        tileRows;
   public int        pixelWidth;
   public int        pixelHeight;
   public int        viewColumns;
   public int        viewRows;
   private Image     tileImage;
   /**
    * Row-major, indexed col + row * tileColumns. Each value picks a 16-pixel band of the vertical
    * tile strip in tileImage.
    */
   public int[]      tiles;
   /**
    * Tile range drawn this frame, with end row and end column exclusive. One extra row or column
    * is included when the view is not aligned to the 16-pixel grid.
    */
   private int       startRow;
   private int       endRow;
   private int       startCol;
   private int       endCol;
   /**
    * Pixel shift of the first visible tile, from 0 down to -15.
    */
   private int       offsetX;
   private int       offsetY;
   /**
    * Scroll position at which viewCache was last drawn, used to shift the old image by the scroll
    * difference.
    */
   private int       lastX;
   private int       lastY;
   /**
    * Tiles fully present in viewCache after the last draw. The value -1 makes every tile count as
    * missing, forcing a full redraw.
    */
   private int       cachedStartRow;
   private int       cachedStartCol;
   private int       cachedEndRow;
   private int       cachedEndCol;
   private int       viewWidth;
   private int       viewHeight;
   private Image     viewCache;
   private Image     scratchCache;
   /**
    * Start and finish boxes in pixels, converted from the header's tile units.
    */
   public int        startLeft;
   public int        startTop;
   public int        startRight;
   public int        startBottom;
   public int        finishLeft;
   public int        finishTop;
   public int        finishRight;
   public int        finishBottom;
   private int       tileSetIndex;
   public int        particleEffect;
   /**
    * Target points in pixels. Only indexes 0 and 1 are filled and checked.
    */
   public int[]      targetX;
   public int[]      targetY;
   public int        targetIndex;
   /**
    * Temporary read buffer, set to null again once the header and the map are copied out.
    */
   public byte[]     rawData;
   public int[]      neighborIndex;

   /**
    * The level is raised by one and then offset by 5, so level 0 reads header entry 6 of /TXT.dat.
    * Only the first 97 bytes are read, so the header must end with '^' within them.
    */
   public TileMap(int width, int height, int level)
   {
      this.particleEffect = 0;
      this.neighborIndex = null;
      String header = "";
      ++level;
      try {
         this.rawData = new byte[97];
         readArchiveEntry("/TXT.dat", this.rawData, level + 5);
         // the level header ends at the first '^'
         for (int i = 0; i < this.rawData.length && this.rawData[i] != 94; i++) {
            header += (char)this.rawData[i];
         }
         this.rawData = null;
      } catch (Exception e) {}
      this.targetIndex = 0;
      this.targetX = new int[3];
      this.targetY = new int[3];
      RacingCanvas.readPos = 0;
      // Header lines in order: map name, tile image name, columns, rows, the start and finish
      // boxes (left, top, right, bottom), tile set index, particle effect, then two target points.
      String mapName = RacingCanvas.readLine(header);
      String tileImageName = RacingCanvas.readLine(header);
      String columnsText = RacingCanvas.readLine(header);
      String rowsText = RacingCanvas.readLine(header);
      // Box edges are given in tiles and stored in pixels, so 5 becomes 80.
      this.startLeft = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.startTop = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.startRight = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.startBottom = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.finishLeft = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.finishTop = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.finishRight = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.finishBottom = 16 * Integer.parseInt(RacingCanvas.readLine(header));
      this.tileSetIndex = Integer.parseInt(RacingCanvas.readLine(header));
      this.particleEffect = Integer.parseInt(RacingCanvas.readLine(header));
      int point = 0;
      do {
         // Shifting left by 4 multiplies by 16, so tile 7 becomes pixel 112.
         this.targetX[point] = Integer.parseInt(RacingCanvas.readLine(header)) << 4;
         this.targetY[point] = Integer.parseInt(RacingCanvas.readLine(header)) << 4;
         point++;
      } while (point < 2);
      // The image name picks entry 3, 5 or 7 of /Game.dat. Any other name leaves tileImage null.
      if (tileImageName.equals("mud_tiles.png")) {
         this.tileImage = loadImageFromArchive("/Game.dat", this.tileImage, 3);
      }
      if (tileImageName.equals("snow_tiles.png")) {
         this.tileImage = loadImageFromArchive("/Game.dat", this.tileImage, 5);
      }
      if (tileImageName.equals("tarmac_tiles.png")) {
         this.tileImage = loadImageFromArchive("/Game.dat", this.tileImage, 7);
      }
      this.viewWidth = width;
      this.viewHeight = height;
      // Integer division drops partial tiles. A 176x208 view gives 11 columns and 13 rows, and
      // draw adds the partly shown ones.
      this.tileColumns = Integer.parseInt(columnsText);
      this.tileRows = Integer.parseInt(rowsText);
      this.pixelWidth = this.tileColumns * 16;
      this.pixelHeight = this.tileRows * 16;
      this.viewColumns = this.viewWidth / 16;
      this.viewRows = this.viewHeight / 16;
      this.tiles = new int[this.tileColumns * this.tileRows];
      try {
         this.rawData = new byte[this.tileColumns * this.tileRows];
         // Map names 1 to 5 pick entries 11 to 15. Any other name leaves the buffer zeroed, so
         // every tile is 0.
         if (mapName.equals("map1.dat")) {
            readArchiveEntry("/TXT.dat", this.rawData, 11);
         }
         if (mapName.equals("map2.dat")) {
            readArchiveEntry("/TXT.dat", this.rawData, 12);
         }
         if (mapName.equals("map3.dat")) {
            readArchiveEntry("/TXT.dat", this.rawData, 13);
         }
         if (mapName.equals("map4.dat")) {
            readArchiveEntry("/TXT.dat", this.rawData, 14);
         }
         if (mapName.equals("map5.dat")) {
            readArchiveEntry("/TXT.dat", this.rawData, 15);
         }
         // Bytes are signed in Java, so a stored value above 127 becomes negative here.
         for (int i = 0; i < this.tileColumns * this.tileRows; i++) {
            this.tiles[i] = this.rawData[i];
         }
         this.rawData = null;
      } catch (Exception e1) {}
   }

   /**
    * scrollX and scrollY are the map pixel at the view's top-left corner.
    */
   public final void draw(Graphics graphics, int scrollX, int scrollY)
   {
      int tile, row, col;
      // For scrollX 37: startCol 2 and offsetX -5, and with 11 view columns endCol is 2 + 11 + 1 =
      // 14.
      this.startRow = scrollY >> 4;
      this.startCol = scrollX >> 4;
      this.offsetX = -(scrollX & 15);
      this.offsetY = -(scrollY & 15);
      this.endRow = this.startRow + this.viewRows + (this.offsetY == 0 ? 0 : 1);
      this.endCol = this.startCol + this.viewColumns + (this.offsetX == 0 ? 0 : 1);
      // On the first call, or after clearCache, both images are created and the cached range is
      // set to -1 so every visible tile gets drawn.
      if (this.viewCache == null) {
         this.viewCache = Image.createImage(this.viewWidth, this.viewHeight);
         this.scratchCache = Image.createImage(this.viewWidth, this.viewHeight);
         this.viewCache.getGraphics().setClip(0, 0, this.viewWidth, this.viewHeight);
         this.cachedEndCol = -1;
         this.cachedStartCol = -1;
         this.cachedEndRow = -1;
         this.cachedStartRow = -1;
         this.lastX = scrollX;
         this.lastY = scrollY;
      }
      Graphics viewGraphics = this.viewCache.getGraphics();
      Graphics scratchGraphics = this.scratchCache.getGraphics();
      scratchGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
      // shift the previous frame, then draw only the tiles that were not visible before
      scratchGraphics.drawImage(this.viewCache, this.lastX - scrollX, this.lastY - scrollY, 20);
      int y = this.offsetY;
      row = this.startRow;
      while (row < this.endRow) {
         int x = this.offsetX;
         for (col = this.startCol; col < this.endCol; col++) {
            // Only tiles outside the range fully drawn last frame are painted; the shifted image
            // already holds the rest.
            if ((row < this.cachedStartRow) || (row >= this.cachedEndRow) || (col < this.cachedStartCol) || (col >= this.cachedEndCol)) {
               tile = this.tiles[col + row * this.tileColumns];
               scratchGraphics.setClip(x, y, 16, 16);
               // Tile t lies 16·t pixels down the strip. Drawing the strip that far up, under a
               // 16x16 clip, shows just that tile at (x, y).
               scratchGraphics.drawImage(this.tileImage, x, y - (tile << 4), 20);
            }
            x += 16;
         }
         row++;
         y += 16;
      }
      // The composed frame is copied back into viewCache so the next call can shift it, then
      // shown.
      viewGraphics.drawImage(this.scratchCache, 0, 0, 20);
      graphics.drawImage(this.viewCache, 0, 0, 20);
      this.cachedStartRow = this.startRow;
      this.cachedStartCol = this.startCol;
      this.cachedEndRow = this.endRow;
      this.cachedEndCol = this.endCol;
      // Edge rows and columns cut by the view border are left out of the cached range so they are
      // drawn again once fully visible. In the scrollX 37 example, the cached columns become 3 to
      // 12.
      if (this.offsetY != 0) {
         this.cachedStartRow = this.cachedStartRow + 1;
         this.cachedEndRow = this.cachedEndRow - 1;
      }
      if (this.offsetX != 0) {
         this.cachedStartCol = this.cachedStartCol + 1;
         this.cachedEndCol = this.cachedEndCol - 1;
      }
      this.lastX = scrollX;
      this.lastY = scrollY;
   }

   /**
    * Examines the 3x3 tiles around (x, y), numbered row by row with 4 at the centre. Returns 4, 8,
    * 6 or 10 when the tile ahead (up, down, right, left) lies in wallTileMin..wallTileMax and is
    * within reach. Otherwise it returns 1 or 2 from the centre tile's range, else 0. The vertical
    * check wins over the horizontal one.
    */
   public final int chooseDirection(int x, int y, int dx, int dy)
   {
      if (this.neighborIndex == null) {
         this.neighborIndex = new int[9];
      }
      // When moving down, the point is taken 8 pixels higher before its tile and the neighbours
      // are found.
      if (dy > 0) {
         y -= 8;
      }
      // Neighbours are numbered row by row: 0 1 2 above, 3 4 5 in the point's row, 6 7 8 below.
      this.neighborIndex[4] = (x >> 4) + (y >> 4) * this.tileColumns;
      this.neighborIndex[3] = this.neighborIndex[4] - 1;
      this.neighborIndex[2] = this.neighborIndex[4] - this.tileColumns + 1;
      this.neighborIndex[1] = this.neighborIndex[4] - this.tileColumns;
      this.neighborIndex[0] = this.neighborIndex[4] - this.tileColumns - 1;
      this.neighborIndex[5] = this.neighborIndex[4] + 1;
      this.neighborIndex[6] = this.neighborIndex[4] + this.tileColumns - 1;
      this.neighborIndex[7] = this.neighborIndex[4] + this.tileColumns;
      this.neighborIndex[8] = this.neighborIndex[4] + this.tileColumns + 1;
      // For example, moving up with a wall tile directly above whose corner is within reach gives
      // 4 without looking at dx.
      if (dy < 0) {
         if ((this.tiles[this.neighborIndex[1]] > this.wallTileMin[this.tileSetIndex] - 1) && (this.tiles[this.neighborIndex[1]] < this.wallTileMax[this.tileSetIndex] + 1) && (this.isWithinReach(this.neighborIndex[1], x, y))) {
            return 4;
         }
      }
      else
         if (dy > 0) {
            if ((this.tiles[this.neighborIndex[7]] > this.wallTileMin[this.tileSetIndex] - 1) && (this.tiles[this.neighborIndex[7]] < this.wallTileMax[this.tileSetIndex] + 1) && (this.isWithinReach(this.neighborIndex[7], x, y))) {
               return 8;
            }
         }
      // The horizontal wall test runs only when the vertical one did not return, and only for a
      // non-zero dx.
      if (dx > 0) {
         if ((this.tiles[this.neighborIndex[5]] > this.wallTileMin[this.tileSetIndex] - 1) && (this.tiles[this.neighborIndex[5]] < this.wallTileMax[this.tileSetIndex] + 1) && (this.isWithinReach(this.neighborIndex[5], x, y))) {
            return 6;
         }
      }
      else
         if ((dx < 0) && (this.tiles[this.neighborIndex[3]] > this.wallTileMin[this.tileSetIndex] - 1) && (this.tiles[this.neighborIndex[3]] < this.wallTileMax[this.tileSetIndex] + 1) && (this.isWithinReach(this.neighborIndex[3], x, y))) {
            return 10;
         }
      // Heavy drag is tested before light drag. The two ranges do not overlap in any tile set, so
      // at most one of them can match.
      if ((this.tiles[this.neighborIndex[4]] > this.heavyDragTileMin[this.tileSetIndex] - 1) && (this.tiles[this.neighborIndex[4]] < this.heavyDragTileMax[this.tileSetIndex] + 1)) {
         return 1;
      }
      if ((this.tiles[this.neighborIndex[4]] > this.lightDragTileMin[this.tileSetIndex] - 1) && (this.tiles[this.neighborIndex[4]] < this.lightDragTileMax[this.tileSetIndex] + 1)) {
         return 2;
      }
      return 0;
   }

   // true when the point lies within 19 pixels of the tile's corner on both axes
   private boolean isWithinReach(int index, int x, int y)
   {
      // With 10 columns, index 25 is column 5, row 2, whose corner is at (80, 32). The point (90,
      // 40) is 10 and 8 pixels away, so it is within reach.
      int tileX = index % this.tileColumns << 4;
      int tileY = index / this.tileColumns << 4;
      int distanceX = Math.abs(x - tileX);
      int distanceY = Math.abs(y - tileY);
      return distanceX < 19 && distanceY < 19;
   }

   /**
    * Drops the tiles, image and caches. A later draw or chooseDirection would then find tiles
    * null.
    */
   public final void release()
   {
      this.tiles = null;
      this.tileImage = null;
      this.viewCache = null;
      this.scratchCache = null;
   }

   /**
    * Targets are taken in order. A point within a squared distance of 2000, about 44.7 pixels,
    * reaches the current one and advances targetIndex. Once both are reached, every call returns
    * false. For target (112, 80), point (140, 100) gives 784 + 400 = 1184, so it counts.
    */
   public final boolean checkTarget(int x, int y)
   {
      if (this.targetIndex > 1) {
         return false;
      }
      if ((this.targetX[this.targetIndex] - x) * (this.targetX[this.targetIndex] - x) + (this.targetY[this.targetIndex] - y) * (this.targetY[this.targetIndex] - y) < 2000) {
         ++this.targetIndex;
         return true;
      }
      return false;
   }

   /**
    * The next draw rebuilds both images and repaints every visible tile, for example after the
    * view was covered by another screen.
    */
   public final void clearCache()
   {
      this.viewCache = null;
      this.scratchCache = null;
   }

   // archive entries are stored as a 5-digit length followed by the entry data
   private Image loadImageFromArchive(String path, Image image, int entry)
   {
      byte[] sizeField = new byte[5];
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
         int j = 0;
         while (j < entry) {
            input.readFully(sizeField);
            input.skip(Integer.parseInt(new String(sizeField)));
            j++;
         }
         input.readFully(sizeField);
         int length = Integer.parseInt(new String(sizeField));
         byte[] data = new byte[length];
         input.readFully(data);
         image = Image.createImage(data, 0, length);
         input.close();
      } catch (Exception e) {}
      return image;
   }

   /**
    * Reads exactly target.length bytes from the entry start, ignoring the stored length, so the
    * caller's buffer size decides how much is taken. Failures leave target as it was, or filled as
    * far as the file went.
    */
   private void readArchiveEntry(String path, byte[] target, int entry)
   {
      // The stored length is parsed only to step over the field; the caller's buffer size decides
      // how much is read.
      byte[] sizeField = new byte[5];
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
         int j = 0;
         while (j < entry) {
            input.readFully(sizeField);
            input.skip(Integer.parseInt(new String(sizeField)));
            j++;
         }
         input.readFully(sizeField);
         Integer.parseInt(new String(sizeField));
         input.readFully(target, 0, target.length);
         input.close();
      } catch (Exception e) {}
   }
}
