import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

// The world the sprites live in: the map, the camera, the cell sets, the animations, the effects
// and the active sprites. Positions are map units, 4096 to a tile of 12 pixels.
public class WorldMap {
    public static int mapCols;
    public static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] tiles;
    // Each cell set: cell width and height, then the box x, y, width and height of each cell, in pixels.
    public static int[][] cellSets;
    public static Image[] images;
    // Each animation: its sequences, each the frame cells in order.
    public static int[][][] animations;
    // The effect of each cell id: the MIDI note of a short tone.
    public static int[] effects;
    public static Vector sprites = new Vector();
    private static InputStream in;

    // The world is whitespace-separated integers: cols rows, the tile flags row by row, cameraX
    // cameraY, then the cell sets (cell count, cell width and height, the boxes), the animations,
    // the effects and the placed sprites (set, animation, centerX, centerY), each list led by its
    // count. Set i draws from /cells<i>.png.
    public static void load(InputStream in) throws IOException {
        WorldMap.in = in;
        WorldMap.mapCols = WorldMap.readInt();
        WorldMap.mapRows = WorldMap.readInt();
        // Tile counts become map units: 6 columns give 6 << 12 = 24576.
        WorldMap.mapWidth = WorldMap.mapCols << 12;
        WorldMap.mapHeight = WorldMap.mapRows << 12;
        WorldMap.tiles = WorldMap.readInts(WorldMap.mapCols * WorldMap.mapRows);
        WorldMap.cameraX = WorldMap.readInt();
        WorldMap.cameraY = WorldMap.readInt();
        WorldMap.cellSets = new int[WorldMap.readInt()][];
        WorldMap.images = new Image[WorldMap.cellSets.length];
        for (int i = 0; i < WorldMap.cellSets.length; i++) {
            // Two size values plus four box values per cell: a set of two 12 x 24 cells reads as
            // 12 24 0 0 12 24 2 4 8 20, ten ints.
            WorldMap.cellSets[i] = WorldMap.readInts(2 + WorldMap.readInt() * 4);
            // Set i needs its image at /cells<i>.png, or createImage throws IOException and the
            // load fails.
            WorldMap.images[i] = Image.createImage("/cells" + i + ".png");
        }
        WorldMap.animations = new int[WorldMap.readInt()][][];
        for (int i = 0; i < WorldMap.animations.length; i++) {
            WorldMap.animations[i] = new int[WorldMap.readInt()][];
            for (int j = 0; j < WorldMap.animations[i].length; j++)
                WorldMap.animations[i][j] = WorldMap.readInts(WorldMap.readInt());
        }
        WorldMap.effects = WorldMap.readInts(WorldMap.readInt());
        // Replaced before the placed sprites join it, so a reload drops the sprites of any earlier
        // load.
        WorldMap.sprites = new Vector();
        for (int i = WorldMap.readInt(); i > 0; i--) {
            Sprite sprite = new Sprite();
            sprite.setSetIndex(WorldMap.readInt());
            sprite.setAnimation(WorldMap.readInt());
            sprite.setPosition(WorldMap.readInt(), WorldMap.readInt());
            // Event 0 puts the sprite into sprites.
            sprite.handleEvent(0, 0);
        }
        in.close();
    }

    private static int[] readInts(int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = WorldMap.readInt();
        return values;
    }

    /**
     * Skips spaces, tabs and line breaks, then reads an optional minus and the digits. The
     * character that ends the number is consumed. End of stream reads as -1, which is not a digit,
     * so truncated data throws IOException.
     */
    private static int readInt() throws IOException {
        int c = WorldMap.in.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n')
            c = WorldMap.in.read();
        boolean negative = c == '-';
        if (negative)
            c = WorldMap.in.read();
        if (c < '0' || c > '9')
            throw new IOException("World data: number expected");
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = WorldMap.in.read();
        }
        return negative ? -value : value;
    }

    // The handles are the indexes of the loaded tables.
    public static int getCellSet(int setIndex) {
        return setIndex;
    }

    /**
     * The cell size is the same for every transform.
     */
    public static int getCellWidth(int set, int transform) {
        return WorldMap.cellSets[set][0];
    }

    public static int getCellHeight(int set, int transform) {
        return WorldMap.cellSets[set][1];
    }

    public static int getBoxWidth(int set, int frameCell, int transform) {
        return WorldMap.cellSets[set][4 + frameCell * 4];
    }

    public static int getBoxHeight(int set, int frameCell, int transform) {
        return WorldMap.cellSets[set][5 + frameCell * 4];
    }

    // Offsets are returned negated: minus the box's distance from the cell's top-left corner.
    public static int getBoxOffsetX(int set, int frameCell, int transform) {
        int[] data = WorldMap.cellSets[set];
        int x = data[2 + frameCell * 4];
        // TRANS_MIRROR mirrors the box inside the cell.
        if (transform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
            x = data[0] - x - data[4 + frameCell * 4];
        return -x;
    }

    public static int getBoxOffsetY(int set, int frameCell, int transform) {
        return -WorldMap.cellSets[set][3 + frameCell * 4];
    }

    public static int getAnimation(int animIndex) {
        return animIndex;
    }

    public static int getFrameCount(int anim, int sequence) {
        return WorldMap.animations[anim][sequence].length;
    }

    public static int getFrameCell(int anim, int sequence, int frame) {
        return WorldMap.animations[anim][sequence][frame];
    }

    // The cells of a set stand side by side in its image.
    public static void drawFrame(int set, Graphics g, int frameCell, int x, int y, int transform) {
        int width = WorldMap.cellSets[set][0];
        int height = WorldMap.cellSets[set][1];
        // Cell n starts n cell widths from the left, so cell 1 of a 12-wide set is read from x 12.
        g.drawRegion(WorldMap.images[set], frameCell * width, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int screenX(int mapX) {
        // Units become pixels by * 12 >> 12, with the camera at the view's center: mapX 16384,
        // cameraX 12288 and a 176-wide view give (4096 * 12 >> 12) + 88 = 100.
        return ((mapX - WorldMap.cameraX) * 12 >> 12) + WorldMap.viewWidth / 2;
    }

    public static int screenY(int mapY) {
        return ((mapY - WorldMap.cameraY) * 12 >> 12) + WorldMap.viewHeight / 2;
    }

    public static boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes whose edges only touch do not overlap: x1 + w1 == x2 gives false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Outside the map there is nothing to hit.
    public static int getTileFlags(int tileX, int tileY) {
        if (tileX < 0 || tileX >= WorldMap.mapCols || tileY < 0 || tileY >= WorldMap.mapRows)
            return 0;
        // Flags are stored row by row.
        return WorldMap.tiles[tileY * WorldMap.mapCols + tileX];
    }

    public static int tileEdge(int mapPos) {
        // Rounds down to the start of the tile; the shift floors negatives too, so -100 gives
        // -4096.
        return mapPos >> 12 << 12;
    }

    public static int getEffectId(int cellId) {
        return WorldMap.effects[cellId];
    }

    public static void playEffect(int effectId) {
        try {
            // A 200 ms tone at volume 100.
            Manager.playTone(effectId, 200, 100);
        } catch (MediaException e) {
            // No sound: the game goes on without the effect.
        }
    }

    public static void activate(Sprite sprite) {
        // A sprite is added only once, however often it is activated.
        if (!WorldMap.sprites.contains(sprite))
            WorldMap.sprites.addElement(sprite);
    }
}
