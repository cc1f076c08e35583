/*
 * Checks sprite behaviour against a tiny inline world and, once, against the shipped world. A
 * headless emulator is started once so MIDP images and tones work. Before each test the world is
 * reloaded, which resets the static camera and empties the active sprite list, and the test's
 * sprite takes cell set 0 and animation 0. Map positions convert to pixels at 4096 units per
 * 12-pixel tile, so a 12-pixel cell is 4096 units wide.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    // 6 x 5 tiles: walls at the sides, a ceiling of flag 4, a platform (flag 2) on row 3, a floor.
    // Cell 0's box is the whole 12 x 24 cell, cell 1's is 8 x 20 at (2, 4).
    static final String WORLD = "6 5 1 4 4 4 4 1 1 0 0 0 0 1 1 0 0 0 0 1 1 0 2 2 0 1 1 1 1 1 1 1 "
            + "12288 8192 1 2 12 24 0 0 12 24 2 4 8 20 1 2 2 0 1 3 1 0 1 2 60 64 0";

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a fresh
     * sprite.
     */
    Sprite sprite = new Sprite();

    @BeforeClass
    public static void startDevice() {
        org.microemu.app.Headless.main(new String[0]);
    }

    @Before
    public void loadWorld() throws Exception {
        WorldMap.load(new ByteArrayInputStream(WORLD.getBytes()));
        this.sprite.setSetIndex(0);
        this.sprite.setAnimation(0);
    }

    static class RecordingGraphics extends Graphics {
        /**
         * Holds the arguments of the latest drawRegion call: source x, y, width, height,
         * transform, then target x and y.
         */
        int[] region;

        public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
            this.region = new int[] {xSrc, ySrc, w, h, transform, x, y};
        }
    }

    @Test
    public void startLoadsShippedWorldAndTickAdvancesFrames() throws Exception {
        // The shipped world replaces the inline one; its camera must frame every placed sprite,
        // since each one is expected on screen.
        WorldMap.load(Game.class.getResourceAsStream("/world.txt"));
        assertTrue(WorldMap.sprites.size() >= 2);
        Image screen = Image.createImage(176, 176);
        for (int i = 0; i < WorldMap.sprites.size(); i++) {
            Sprite placed = (Sprite) WorldMap.sprites.elementAt(i);
            assertTrue(placed.isOnScreen());
            placed.paint(screen.getGraphics());
            // Loading leaves each placed sprite on its first frame; one tick moves every sprite to
            // frame 1.
            assertEquals(0, placed.currentFrame);
        }
        Game.tick();
        for (int i = 0; i < WorldMap.sprites.size(); i++)
            assertEquals(1, ((Sprite) WorldMap.sprites.elementAt(i)).currentFrame);
    }

    @Test
    public void animates() {
        // Cell 0 is 12 x 24 pixels, so 4096 x 8192 units, and its box fills the cell.
        assertEquals(4096, this.sprite.width);
        assertEquals(8192, this.sprite.height);
        assertEquals(4096, this.sprite.boxWidth);
        this.sprite.nextFrame();
        // Cell 1's box follows the frame.
        assertEquals((8 << 12) / 12, this.sprite.boxWidth);
        // The 2-pixel box inset becomes (2 << 12) / 12 = 682 units, and the 8-pixel box width
        // becomes 2730.
        assertEquals((2 << 12) / 12, this.sprite.offsetX);
        this.sprite.nextFrame();
        // Sequence 0 has two frames, so the second nextFrame wraps back to frame 0.
        assertEquals(0, this.sprite.currentFrame);
        this.sprite.setState(1);
        this.sprite.nextFrame();
        this.sprite.setState(1);
        // Setting the state the sprite already has is expected to keep frame 1 rather than
        // restart, while setSequence(0) does restart at frame 0.
        assertEquals(1, this.sprite.currentFrame);
        this.sprite.setSequence(0);
        assertEquals(0, this.sprite.currentFrame);
    }

    @Test
    public void paintsFrameCellAtScreenPosition() {
        WorldMap.viewWidth = 176;
        WorldMap.viewHeight = 176;
        this.sprite.setPosition(16384, 8192);
        RecordingGraphics g = new RecordingGraphics();
        this.sprite.paint(g);
        // Position (16384, 8192) is one tile right of the camera and level with it. screenX gives
        // 88 + 12 = 100 and screenY gives 88, and the cell is drawn at (94, 64), so the position
        // is the cell's bottom centre.
        assertArrayEquals(new int[] {0, 0, 12, 24, 0, 94, 64}, g.region);
        this.sprite.nextFrame();
        this.sprite.setMirrored(true);
        this.sprite.paint(g);
        // Frame 1 takes cell 1, the second 12-pixel slot of the image, and mirroring passes
        // transform 2, TRANS_MIRROR.
        assertArrayEquals(new int[] {12, 0, 12, 24, 2, 94, 64}, g.region);
    }

    @Test
    public void placesAndMeasures() {
        this.sprite.setPosition(10000, 20000);
        this.sprite.translate(96, -4000);
        // translate moves the position to (10096, 16000). Left and right lie half a cell width
        // (2048) to either side, top lies a cell height above, and bottom lies on the position.
        assertEquals(10096 - 2048, this.sprite.getLeft());
        assertEquals(10096 + 2048, this.sprite.getRight());
        assertEquals(16000 - 8192, this.sprite.getTop());
        assertEquals(16000, this.sprite.getBottom());
        this.sprite.flipX = 1;
        this.sprite.flipY = -1;
        // mirror is expected to negate both flipX and flipY.
        this.sprite.mirror();
        assertEquals(-1, this.sprite.flipX);
        assertEquals(1, this.sprite.flipY);
    }

    @Test
    public void moveXStopsAtWalls() {
        // The box's left edge 100 units inside the left wall column.
        this.sprite.setPosition(6044, 12288);
        // The left edge is 6044 - 2048 = 3996, so adjustX is the 100 units back out to 4096.
        assertEquals(1, this.sprite.moveX(-1));
        assertEquals(100, Sprite.adjustX);
        this.sprite.setPosition(18532, 12288);
        assertEquals(1, this.sprite.moveX(1));
        assertEquals(-441, Sprite.adjustX);
    }

    @Test
    public void moveXWithoutDistanceProbesFacingSide() {
        this.sprite.setPosition(6044, 12288);
        // With no distance the sprite probes the side it faces: facing right, the open tiles
        // report 0; mirrored, it faces the wall.
        assertEquals(0, this.sprite.moveX(0));
        this.sprite.setMirrored(true);
        assertEquals(1, this.sprite.moveX(0));
    }

    @Test
    public void moveXStopsAtMapEdges() {
        this.sprite.setPosition(-100, 12288);
        // Outside the map getTileFlags reports nothing, yet moveX still stops at the map edges,
        // with the same adjustments as at the walls.
        assertEquals(1, this.sprite.moveX(-1));
        assertEquals(100, Sprite.adjustX);
        this.sprite.setPosition(WorldMap.mapWidth + 100, 12288);
        assertEquals(1, this.sprite.moveX(1));
        assertEquals(-441, Sprite.adjustX);
    }

    @Test
    public void moveYHitsCeiling() {
        this.sprite.setPosition(10240, 8192 + 1000);
        // The top is 9192 - 8192 = 1000, inside ceiling row 0 at column 10240 >> 12 = 2; adjustY
        // 3096 brings it down to 4096.
        assertEquals(1, this.sprite.moveY(-1));
        assertEquals(3096, Sprite.adjustY);
    }

    @Test
    public void moveYLandsOnPlatformOnlyFromAbove() {
        this.sprite.setPosition(10240, 12288 + 100);
        // A bottom 100 units into platform row 3, which starts at 12288, lands: adjustY -100 lifts
        // it back onto the top edge.
        assertEquals(3, this.sprite.moveY(200));
        assertEquals(-100, Sprite.adjustY);
        this.sprite.setPosition(10240, 12288 + 1000);
        // A bottom 1000 units into the platform is expected to pass through, with no adjustment.
        assertEquals(0, this.sprite.moveY(200));
        assertEquals(0, Sprite.adjustY);
    }

    @Test
    public void moveYStopsAtMapBottom() {
        this.sprite.setPosition(10240, WorldMap.mapHeight + 50);
        // A bottom 50 units below mapHeight 20480 is lifted back by 50.
        assertEquals(5, this.sprite.moveY(10));
        assertEquals(-50, Sprite.adjustY);
    }

    @Test
    public void collidesByBoxes() {
        Sprite other = new Sprite();
        other.setSetIndex(0);
        other.setAnimation(0);
        this.sprite.setPosition(10000, 10000);
        other.setPosition(10000 + 4096 - 100, 10000);
        // Full-cell boxes 4096 wide with centres 3996 apart overlap by 100 units.
        assertTrue(this.sprite.collidesWith(other));
        // Cell 1's boxes stand 2 pixels inside the cells: touching cells do not collide.
        this.sprite.nextFrame();
        other.nextFrame();
        assertFalse(this.sprite.collidesWith(other));
    }

    @Test
    public void isOnScreenWithinEightTilesAcrossAndFiveUpOrDown() {
        // 32768 units is eight tiles and 20480 is five; the bounds are expected to be inclusive,
        // so one unit further is off screen.
        this.sprite.setPosition(WorldMap.cameraX + 32768, WorldMap.cameraY - 20480);
        assertTrue(this.sprite.isOnScreen());
        this.sprite.setPosition(WorldMap.cameraX - 32769, WorldMap.cameraY);
        assertFalse(this.sprite.isOnScreen());
        this.sprite.setPosition(WorldMap.cameraX, WorldMap.cameraY + 20481);
        assertFalse(this.sprite.isOnScreen());
    }

    @Test
    public void drawCellPlaysEffectUnless65535() {
        // There is no effect for cell id 65535: looking one up would throw.
        this.sprite.cellIds = new int[] {65535, 1};
        this.sprite.drawCell(0);
        // drawCell(1) is expected to play effect 64, which is effects[1]; the test passes when
        // neither call throws.
        this.sprite.drawCell(1);
    }

    @Test
    public void flags() {
        // Flags act as bits: 1, then 1 | 4 = 5, clearing 1 leaves 4, and toggling 2 and then 4
        // leaves 2.
        this.sprite.addFlag(1);
        this.sprite.setFlag(4, true);
        assertTrue(this.sprite.hasFlag(4));
        this.sprite.setFlag(1, false);
        assertFalse(this.sprite.hasFlag(1));
        this.sprite.toggleFlag(2);
        this.sprite.toggleFlag(4);
        assertEquals(2, this.sprite.flags);
        this.sprite.removeFlag(2);
        assertEquals(0, this.sprite.flags);
    }

    @Test
    public void handleEventZeroActivates() {
        this.sprite.handleEvent(1, 0);
        assertFalse(WorldMap.sprites.contains(this.sprite));
        this.sprite.handleEvent(0, 0);
        this.sprite.handleEvent(0, 0);
        // The second activation adds nothing, since activate skips sprites already in the list;
        // the list starts empty because the test world places no sprites.
        assertEquals(1, WorldMap.sprites.size());
        assertTrue(WorldMap.sprites.contains(this.sprite));
    }
}
