/*
 * Holds one block of map tiles at a fixed-point position and draws it into the play view. draw
 * converts the position to pixels, lays the tiles out row by row with columns tiles per row, and
 * skips tiles outside the view rectangle taken from GameData. Each visible tile comes either from
 * the obstacle sheet through a clip chosen by its clip code or, while animState is positive, from
 * the image at GameData.boomTileSlot.
 */
import javax.microedition.lcdui.Graphics;

public final class MapBlock {
  public int cellX;
  public int cellY;
  public boolean visible;
  public boolean onPath = false;
  public int pathFrame = 0;
  public int minPathX;
  public int maxPathX;
  public int minPathY;
  public int maxPathY;
  public int pathLength;
  public int[] segmentEnds;
  public byte animState = -1;
  public int originX;
  public int originY;
  public int columns;
  public int rows;
  public byte[] tileIds;
  public byte[] clipCodes;
  public byte[] path;

  public MapBlock(int cellX, int cellY, int columns, int rows, byte[] tileIds, byte[] clipCodes) {
    this.cellX = cellX;
    this.cellY = cellY;
    this.originX = cellX;
    this.originY = cellY;
    this.columns = columns;
    this.rows = rows;
    this.tileIds = tileIds;
    this.clipCodes = clipCodes;
    this.animState = -1;
    this.visible = false;
  }

  public final void draw(Graphics g, int dx, int dy) {
    // cellX and cellY are in 1/256 of a 24-pixel tile: cellX 512 gives 512*24 >> 8 = 48 pixels.
    int x = dx + (this.cellX * 24 >> 8);
    int y = dy + (this.cellY * 24 >> 8);
    int sourceX = 0;
    int sourceY = 0;
    int tileRow = 0;
    int drawX = 0;
    int drawY = 0;
    // Reset here so that visible ends true only when at least one tile overlapped the view during
    // this call.
    this.visible = false;

    for (int i = 0; i < this.tileIds.length; i++) {
      byte tileId = this.tileIds[i];
      // Tile i sits at column i % columns and row i / columns, and the columns factor on the next
      // line cancels out. With columns 3, tile 4 lands 24 pixels right and 24 down.
      drawX = x + i % this.columns * 24;
      drawY = y + this.columns * (i / this.columns) * 24 / this.columns;
      tileRow = tileId >> GameCanvas.tileShift;
      sourceX = (tileId & GameCanvas.tileMask) * 24;
      sourceY = tileRow * 24;
      // The whole sheet is drawn shifted so that the chosen tile's 24x24 cell lands on drawX,
      // drawY, and the clip hides the rest.
      sourceX = drawX - sourceX;
      sourceY = drawY - sourceY;
      if (drawX < GameData.offsetX + GameData.viewWidth
          && drawX + 24 >= GameData.offsetX
          && drawY < GameData.hudHeight + GameData.viewHeight
          && drawY + 24 >= GameData.hudHeight) {
        this.visible = true;
        // animState 1, 2 or 3 shows the 24-pixel column at 0, 24 or 48 of that image, and values
        // above 3 draw nothing. -1 and 0 use the sheet tile. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        if (this.animState > 0) {

          if (this.animState == 1) {
            g.setClip(drawX, drawY, 24, 24);
            g.drawImage(GameCanvas.sceneImages[GameData.boomTileSlot], drawX, drawY, 20);
          } else if (this.animState == 2) {
            g.setClip(drawX, drawY, 24, 24);
            g.drawImage(GameCanvas.sceneImages[GameData.boomTileSlot], drawX - 24, drawY, 20);
          } else if (this.animState == 3) {
            g.setClip(drawX, drawY, 24, 24);
            g.drawImage(GameCanvas.sceneImages[GameData.boomTileSlot], drawX - 48, drawY, 20);
          }
        } else {
          // Clip codes: -1 is the whole tile, 12 the top half, 3 the bottom half, 10 the left half
          // and 5 the right half.
          if (this.clipCodes[i] == -1) {
            g.setClip(drawX, drawY, 24, 24);
          } else if (this.clipCodes[i] == 12) {
            g.setClip(drawX, drawY, 24, 12);
          } else if (this.clipCodes[i] == 3) {
            g.setClip(drawX, drawY + 12, 24, 12);
          } else if (this.clipCodes[i] == 10) {
            g.setClip(drawX, drawY, 12, 24);
          } else if (this.clipCodes[i] == 5) {
            g.setClip(drawX + 12, drawY, 12, 24);
          }

          g.drawImage(GameCanvas.sceneImages[GameData.obstacleSheetSlot], sourceX, sourceY, 20);
        }
      }
    }
  }
}
