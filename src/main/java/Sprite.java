/*
 * A map sprite anchored at its bottom centre (centerX, centerY) in fixed-point world units, where
 * a shift by 12 gives the tile index, so one tile spans 4096 units. Its size and collision box
 * come from cell-set and animation data read through WorldMap, keyed by setIndex, animIndex,
 * sequence, currentFrame and transform. Changing the set, animation, sequence or frame recomputes
 * these sizes. paint draws the current frame at the screen position. moveX and moveY probe the map
 * tiles beside the collision box and return their flag bits, writing a position correction into
 * the static adjustX or adjustY that the caller must read before the next call.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    public static int adjustX;
    public static int adjustY;
    public int flags;
    public int priority;
    public int centerX;
    public int centerY;
    public int width;
    public int height;
    public int boxWidth;
    public int boxHeight;
    public int offsetX;
    public int offsetY;
    public int setIndex;
    public int animIndex;
    public int sequence;
    public int currentFrame;
    public int rotation;
    public int transform;
    public int flipX;
    public int flipY;
    public int[] cellIds;
    public int state;
    public boolean mirrored;

    public final void setSetIndex(int setIndex) {
        this.setIndex = setIndex;
        this.transform = 0;
        this.updateFrameCells();
    }

    public final void setAnimation(int animIndex) {
        this.animIndex = animIndex;
        this.currentFrame = 0;
        this.sequence = 0;
        this.updateBoxes();
    }

    public final void setSequence(int sequence) {
        if (this.sequence != sequence) {
            this.sequence = sequence;
            this.currentFrame = 0;
            this.updateBoxes();
        }
    }

    // Sizes are stored as fixed-point values with 12 fractional bits.
    public final void updateFrameCells() {
        int setData = WorldMap.getCellSet(this.setIndex);
        // A cell size of 24 becomes 24 * 4096 / 12 = 8192, i.e. two tiles wide.
        this.width = (WorldMap.getCellWidth(setData, this.transform) << 12) / 12;
        this.height = (WorldMap.getCellHeight(setData, this.transform) << 12) / 12;
    }

    private void updateBoxes() {
        int setData = WorldMap.getCellSet(this.setIndex);
        // The collision box depends on the exact frame, so this is recomputed whenever the
        // animation, sequence or frame changes.
        int frameCell = WorldMap.getFrameCell(WorldMap.getAnimation(this.animIndex), this.sequence, this.currentFrame);
        this.boxWidth = (WorldMap.getBoxWidth(setData, frameCell, this.transform) << 12) / 12;
        this.boxHeight = (WorldMap.getBoxHeight(setData, frameCell, this.transform) << 12) / 12;
        // Offsets are negated, so they are added to the sprite's left and top edges to reach the
        // box's corner.
        this.offsetX = (-WorldMap.getBoxOffsetX(setData, frameCell, this.transform) << 12) / 12;
        this.offsetY = (-WorldMap.getBoxOffsetY(setData, frameCell, this.transform) << 12) / 12;
    }

    public void paint(Graphics g) {
        int frameCell = WorldMap.getFrameCell(WorldMap.getAnimation(this.animIndex), this.sequence, this.currentFrame);
        WorldMap.drawFrame(WorldMap.getCellSet(this.setIndex), g, frameCell, this.getScreenX(), this.getScreenY(), this.transform);
    }

    public void update() {
    }

    public final void nextFrame() {
        // Wraps to frame 0 after the last frame; a frame count of zero would throw
        // ArithmeticException.
        this.currentFrame = (this.currentFrame + 1) % WorldMap.getFrameCount(WorldMap.getAnimation(this.animIndex), this.sequence);
        this.updateBoxes();
    }

    /**
     * Only transform changes here; width, height and the box keep their values until
     * updateFrameCells or a frame change recomputes them.
     */
    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        this.updateFlip();
    }

    private void updateFlip() {
        this.transform = this.mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
    }

    /**
     * Negates flipX and flipY only; the drawing transform is untouched.
     */
    public final void mirror() {
        this.flipX = -this.flipX;
        this.flipY = -this.flipY;
    }

    public final void setPosition(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public final void translate(int distX, int distY) {
        this.centerX += distX;
        this.centerY += distY;
    }

    public int getScreenX() {
        // Drawing starts from the left edge and top, since the anchor is the bottom centre.
        return WorldMap.screenX(this.centerX - this.width / 2);
    }

    public int getScreenY() {
        return WorldMap.screenY(this.centerY - this.height);
    }

    public final int getLeft() {
        return this.centerX - this.width / 2;
    }

    public final int getRight() {
        return this.centerX + this.width / 2;
    }

    public final int getTop() {
        return this.centerY - this.height;
    }

    public final int getBottom() {
        return this.centerY;
    }

    public final void setState(int state) {
        this.state = state;
        // Because setSequence returns early when the value is unchanged, re-setting the same state
        // keeps the current frame.
        this.setSequence(state);
    }

    public boolean collidesWith(Sprite sprite2) {
        // Box corners are the sprite's left and top edges shifted by each sprite's own offsets.
        int x1 = this.centerX - this.width / 2 + this.offsetX;
        int y1 = this.centerY - this.height + this.offsetY;
        int x2 = sprite2.centerX - sprite2.width / 2 + sprite2.offsetX;
        int y2 = sprite2.centerY - sprite2.height + sprite2.offsetY;
        return WorldMap.boxesOverlap(x1, y1, this.boxWidth, this.boxHeight, x2, y2, sprite2.boxWidth, sprite2.boxHeight);
    }

    // Checks the tiles beside the box in the direction of distX; returns the tile flags hit
    // and leaves the position correction in adjustX.
    public final int moveX(int distX) {
        int res = 0;
        int leftTileX;
        int rightTileX;
        int tileY;
        int middleTileY;
        int topTileY;
        int mapLeft;
        int mapRight;
        int mapTop;
        int mapMiddle;
        int mapY;

        mapLeft = this.centerX - this.width / 2 + this.offsetX;
        mapRight = mapLeft + this.boxWidth;
        mapTop = this.centerY - this.height + this.offsetY;
        mapMiddle = mapTop + this.boxHeight / 2;
        // A probe point 341 units above the feet, used as the lowest row checked.
        mapY = this.centerY - 341;
        Sprite.adjustX = 0;
        // Clamped to row 0 when the box pokes above the map.
        topTileY = mapTop < 0 ? 0 : mapTop >> 12;
        middleTileY = mapMiddle >> 12;
        // At or below the map bottom the last row is used instead.
        tileY = mapY >= WorldMap.mapHeight ? WorldMap.mapRows - 1 : mapY >> 12;

        // If the middle or top row falls past the last row, all three probes use the foot row; a
        // negative middle or foot row resets both to row 0.
        if (middleTileY >= 0 && tileY >= 0) {
            if (middleTileY >= WorldMap.mapRows || topTileY >= WorldMap.mapRows) {
                middleTileY = tileY;
                topTileY = tileY;
            }
        } else {
            middleTileY = tileY = 0;
        }

        // With no movement, the side probed follows the facing: left when mirrored, right
        // otherwise.
        if (distX == 0)
            distX = this.mirrored ? -1 : 1;

        if (distX < 0) {
            // Left of the map: the correction moves centerX back to 0 and flag 1 is reported.
            if (this.centerX < 0) {
                Sprite.adjustX = -this.centerX;
                res = 1;
            } else if (mapLeft >= 0) {
                leftTileX = mapLeft >> 12;
                // The three rows probed are foot, middle and top of the box; their flags are
                // OR-ed.
                res = WorldMap.getTileFlags(leftTileX, tileY) | WorldMap.getTileFlags(leftTileX, middleTileY) | WorldMap.getTileFlags(leftTileX, topTileY);
                if ((res & 1) != 0)
                    Sprite.adjustX = WorldMap.tileEdge(mapLeft + 4096) - mapLeft;
            }
        } else if (distX > 0) {
            if (this.centerX >= WorldMap.mapWidth) {
                // Past the right border, e.g. mapWidth 40960 and centerX 41000 give adjustX = -40
                // - 341 = -381.
                Sprite.adjustX = WorldMap.mapWidth - this.centerX - 341;
                res = 1;
            } else if (mapRight < WorldMap.mapWidth) {
                rightTileX = mapRight >> 12;
                res = WorldMap.getTileFlags(rightTileX, tileY) | WorldMap.getTileFlags(rightTileX, middleTileY) | WorldMap.getTileFlags(rightTileX, topTileY);
                if ((res & 1) != 0)
                    Sprite.adjustX = WorldMap.tileEdge(mapRight) - mapRight - 341;
            }
        }
        return res;
    }

    // Checks the tiles above or below the box in the direction of distY; returns the tile flags hit
    // and leaves the position correction in adjustY.
    public final int moveY(int distY) {
        int res = 0;
        int tileY;
        int tileX;
        int rightTileX;
        int leftTileX;
        int mapLeft;
        int mapRight;
        int mapTop;
        int mapBottom;

        mapLeft = this.centerX - this.width / 2 + this.offsetX;
        mapRight = mapLeft + this.boxWidth;
        mapTop = this.centerY - this.height + this.offsetY;
        mapBottom = this.centerY;
        Sprite.adjustY = 0;
        leftTileX = mapLeft < 0 ? 0 : mapLeft >> 12;
        // Columns are clamped into the map so the probes stay in range.
        rightTileX = mapRight >= WorldMap.mapWidth ? WorldMap.mapCols - 1 : mapRight >> 12;
        tileX = this.centerX >> 12;

        if (distY < 0) {
            // Above the map: the correction pushes the top back to 0.
            if (mapTop < 0) {
                Sprite.adjustY = -mapTop;
                res = 1;
            } else {
                tileY = mapTop >> 12;
                res = WorldMap.getTileFlags(leftTileX, tileY) | WorldMap.getTileFlags(tileX, tileY) | WorldMap.getTileFlags(rightTileX, tileY);
                // Moving up, bits 1 and 4 both block, and the result is collapsed to 1.
                if ((res & 1) != 0 || (res & 4) != 0) {
                    res = 1;
                    Sprite.adjustY = WorldMap.tileEdge(mapTop + 4096) - mapTop;
                }
            }
        } else if (distY > 0) {
            if (mapBottom >= WorldMap.mapHeight) {
                Sprite.adjustY = WorldMap.mapHeight - mapBottom;
                // Below the map: reports bits 1 and 4 together (5) and lifts the bottom to
                // mapHeight.
                res = 5;
            } else if (mapBottom - distY <= WorldMap.tileEdge(mapBottom)) {
                tileY = mapBottom >> 12;
                res = WorldMap.getTileFlags(leftTileX, tileY) | WorldMap.getTileFlags(tileX, tileY) | WorldMap.getTileFlags(rightTileX, tileY);
                // Moving down, bit 2 also stops the sprite; the other flags found are kept and bit
                // 1 is added.
                if ((res & 1) != 0 || (res & 2) != 0) {
                    res |= 1;
                    Sprite.adjustY = WorldMap.tileEdge(mapBottom) - mapBottom;
                }
            }
        }
        return res;
    }

    public final boolean isOnScreen() {
        // The sprite counts as on screen within 32768 units (8 tiles) horizontally and 20480 (5
        // tiles) vertically of the camera.
        return Math.abs(WorldMap.cameraX - this.centerX) <= 32768 && Math.abs(WorldMap.cameraY - this.centerY) <= 20480;
    }

    public final void drawCell(int index) {
        // Entries equal to 65535 are skipped; an index outside cellIds throws.
        if (this.cellIds[index] != 65535)
            WorldMap.playEffect(WorldMap.getEffectId(this.cellIds[index]));
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final void addFlag(int flag) {
        this.flags |= flag;
    }

    /**
     * Sets or clears every bit of flag depending on set.
     */
    public final void setFlag(int flag, boolean set) {
        if (set) {
            this.flags |= flag;
        } else {
            this.flags &= (~flag);
        }
    }

    public final void removeFlag(int flag) {
        this.flags &= (~flag);
    }

    public final void toggleFlag(int flag) {
        // If any bit of flag is set, all of its bits are cleared; otherwise all are set.
        if ((this.flags & flag) != 0) {
            this.flags &= (~flag);
        } else {
            this.flags |= flag;
        }
    }

    public void handleEvent(int command, int arg) {
        // Only command 0 has an effect here; it hands this sprite to WorldMap.activate, and other
        // commands are ignored unless a subclass overrides this.
        if (command == 0)
            WorldMap.activate(this);
    }
}
