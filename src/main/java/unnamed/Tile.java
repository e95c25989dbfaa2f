/*
 * Models a street, building or wall on a grid, identified by a numeric type code and the cell its
 * footprint starts from. loadImages must run once beforehand, because it fills the static image
 * sets, origin pairs, footprint shapes and eight animation slots that each constructor call
 * indexes into. The constructor maps the type code to an image set, origin, footprint, size and
 * optional animation slot, then derives the pixel position. canPlace tests a candidate position
 * against the board margin, the Viewport rectangle and neighbouring cells. occupy stamps the tile
 * into a grid indexed [column][row], moveTo repositions it, and draw picks either image 0 or the
 * slot's current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.pyton.MainMidlet;

public class Tile {
    /**
     * Fixed at construction; selects the images, footprint, size, flags and animation slot.
     */
    public final int type;
    /**
     * Size in cells of the bounding rectangle that canPlace checks. It is 1x1 unless the
     * constructor's case sets w or h.
     */
    private int width;
    private int height;
    public int col;
    public int row;
    /**
     * Cached pixel position, kept in step with col and row only through moveTo and the
     * constructor, so assigning the public col or row directly leaves it stale.
     */
    private int pixelX;
    private int pixelY;
    /**
     * When set, draw shows image 0 even for animated tiles.
     */
    public boolean damaged;
    public boolean isWall;
    public boolean isBuilding;
    public boolean isStreet;
    /**
     * Pair (columns, rows) by which the image is shifted up and left of col,row. The array is
     * shared with every other tile using the same image set.
     */
    private int[] origin;
    /**
     * Images of this tile's set, shared from imageSets; index 0 is what draw shows when no
     * animation slot applies.
     */
    private Image[] images;
    /**
     * Indexed by image set rather than by type code: 0..0x13 streets, 0x14..0x1f buildings,
     * 0x20..0x2a walls.
     */
    static Image[][] imageSets;
    /**
     * One origin pair per image set, in the same order as imageSets.
     */
    static int[][] origins;
    static boolean initialized;
    /**
     * Animation slot 0..7 used to index frameTable, or Integer.MIN_VALUE for tiles that never
     * animate.
     */
    private int variant;
    /**
     * Current image index for each of the eight slots; draw reads it for every tile whose variant
     * matches.
     */
    public static int[] frameTable;
    public static int[] frameCount;
    /**
     * One duration per image in each slot, so every array's length equals frameCount of the same
     * slot.
     */
    public static int[][] frameDurations;
    public static int[] frameClock;
    /**
     * Cell offsets (dx, dy) from col,row that this tile covers.
     */
    private int[][] offsets;
    /**
     * Eight shared footprint shapes, each a list of (dx, dy) offsets.
     */
    static int[][][] footprints;

    /**
     * Every branch reads imageSets, origins or footprints, so loadImages must have run before any
     * tile is constructed.
     */
    public Tile(int type, int col, int row) {
        this.type = type;
        this.col = col;
        this.row = row;
        // Sentinel for "not animated". Only eight types replace it, each with a slot whose frame
        // count is taken from that type's own image set.
        int v = Integer.MIN_VALUE;
        int w = 1;
        int h = 1;

        // The image set follows from the type code. Streets 0x30..0x43 use set type-0x30,
        // buildings 0x50..0x5b use set type-0x3c, walls 0x11..0x1a use set type+0xf, and wall 0x10
        // uses set 0x2a. Example: 0x53 gives set 0x17 and animation slot 3.
        switch (type) {
            case 0x10:
                this.images = imageSets[0x2a];
                this.origin = origins[0x2a];
                this.isWall = true;
                break;
            case 0x11:
                this.images = imageSets[0x20];
                this.origin = origins[0x20];
                // The footprint and w,h are chosen together. footprints[7] is the full 5x5 block,
                // which matches w = h = 5, so canPlace's rectangle covers exactly the occupied
                // cells.
                this.offsets = footprints[7];
                w = 5;
                h = 5;
                this.isWall = true;
                break;
            case 0x12:
                this.images = imageSets[0x21];
                this.origin = origins[0x21];
                this.offsets = footprints[5];
                w = 3;
                h = 3;
                this.isWall = true;
                break;
            case 0x13:
                this.images = imageSets[0x22];
                this.origin = origins[0x22];
                this.isWall = true;
                break;
            case 0x14:
                this.images = imageSets[0x23];
                this.origin = origins[0x23];
                this.offsets = footprints[6];
                w = 4;
                h = 4;
                this.isWall = true;
                break;
            case 0x15:
                this.images = imageSets[0x24];
                this.origin = origins[0x24];
                this.offsets = footprints[3];
                w = 2;
                h = 2;
                this.isWall = true;
                break;
            case 0x16:
                this.images = imageSets[0x25];
                this.origin = origins[0x25];
                this.offsets = footprints[1];
                h = 2;
                this.isWall = true;
                break;
            case 0x17:
                this.images = imageSets[0x26];
                this.origin = origins[0x26];
                this.offsets = footprints[4];
                w = 2;
                h = 7;
                this.isWall = true;
                break;
            case 0x18:
                this.images = imageSets[0x27];
                this.origin = origins[0x27];
                this.offsets = footprints[2];
                h = 3;
                this.isWall = true;
                break;
            case 0x19:
                this.images = imageSets[0x28];
                this.origin = origins[0x28];
                this.offsets = footprints[7];
                w = 5;
                h = 5;
                this.isWall = true;
                // Slot 7 is sized from set 0x28, the same set this type draws, so any index below
                // frameCount[7] is valid for this tile's images.
                v = 7;
                break;
            case 0x1a:
                this.images = imageSets[0x29];
                this.origin = origins[0x29];
                this.offsets = footprints[5];
                w = 3;
                h = 3;
                this.isWall = true;
                // Slot 6 is sized from set 0x29, the set chosen on the line above.
                v = 6;
                break;
            case 0x30:
                this.images = imageSets[0];
                this.origin = origins[0];
                this.isStreet = true;
                break;
            case 0x31:
                this.images = imageSets[1];
                this.origin = origins[1];
                this.isStreet = true;
                break;
            case 0x32:
                this.images = imageSets[2];
                this.origin = origins[2];
                this.isStreet = true;
                break;
            case 0x33:
                this.images = imageSets[3];
                this.origin = origins[3];
                this.isStreet = true;
                break;
            case 0x34:
                this.images = imageSets[4];
                this.origin = origins[4];
                this.isStreet = true;
                break;
            case 0x35:
                this.images = imageSets[5];
                this.origin = origins[5];
                this.isStreet = true;
                break;
            case 0x36:
                this.images = imageSets[6];
                this.origin = origins[6];
                this.isStreet = true;
                break;
            case 0x37:
                this.images = imageSets[7];
                this.origin = origins[7];
                this.isStreet = true;
                break;
            case 0x38:
                this.images = imageSets[8];
                this.origin = origins[8];
                this.isStreet = true;
                break;
            case 0x39:
                this.images = imageSets[9];
                this.origin = origins[9];
                this.isStreet = true;
                break;
            case 0x3a:
                this.images = imageSets[0xa];
                this.origin = origins[0xa];
                this.isStreet = true;
                break;
            case 0x3b:
                this.images = imageSets[0xb];
                this.origin = origins[0xb];
                this.isStreet = true;
                break;
            case 0x3c:
                this.images = imageSets[0xc];
                this.origin = origins[0xc];
                this.isStreet = true;
                break;
            case 0x3d:
                this.images = imageSets[0xd];
                this.origin = origins[0xd];
                this.isStreet = true;
                break;
            case 0x3e:
                this.images = imageSets[0xe];
                this.origin = origins[0xe];
                this.isStreet = true;
                break;
            case 0x3f:
                this.images = imageSets[0xf];
                this.origin = origins[0xf];
                this.isStreet = true;
                break;
            case 0x40:
                this.images = imageSets[0x10];
                this.origin = origins[0x10];
                this.isStreet = true;
                break;
            case 0x41:
                this.images = imageSets[0x11];
                this.origin = origins[0x11];
                this.isStreet = true;
                break;
            case 0x42:
                this.images = imageSets[0x12];
                this.origin = origins[0x12];
                this.isStreet = true;
                break;
            case 0x43:
                this.images = imageSets[0x13];
                this.origin = origins[0x13];
                this.isStreet = true;
                break;
            case 0x50:
                this.images = imageSets[0x14];
                this.origin = origins[0x14];
                this.isBuilding = true;
                // Slot 0 is sized from set 0x14, the images picked here.
                v = 0;
                break;
            case 0x51:
                this.images = imageSets[0x15];
                this.origin = origins[0x15];
                this.isBuilding = true;
                break;
            case 0x52:
                this.images = imageSets[0x16];
                this.origin = origins[0x16];
                this.isBuilding = true;
                break;
            case 0x53:
                this.images = imageSets[0x17];
                this.origin = origins[0x17];
                this.isBuilding = true;
                v = 3;
                break;
            case 0x54:
                this.images = imageSets[0x18];
                this.origin = origins[0x18];
                this.isBuilding = true;
                break;
            case 0x55:
                this.images = imageSets[0x19];
                this.origin = origins[0x19];
                this.isBuilding = true;
                break;
            case 0x56:
                this.images = imageSets[0x1a];
                this.origin = origins[0x1a];
                this.isBuilding = true;
                break;
            case 0x57:
                this.images = imageSets[0x1b];
                this.origin = origins[0x1b];
                this.isBuilding = true;
                v = 4;
                break;
            case 0x58:
                this.images = imageSets[0x1c];
                this.origin = origins[0x1c];
                this.isBuilding = true;
                v = 5;
                break;
            case 0x59:
                this.images = imageSets[0x1d];
                this.origin = origins[0x1d];
                this.isBuilding = true;
                v = 2;
                break;
            case 0x5a:
                this.images = imageSets[0x1e];
                this.origin = origins[0x1e];
                this.isBuilding = true;
                v = 1;
                break;
            case 0x5b:
                this.images = imageSets[0x1f];
                this.origin = origins[0x1f];
                this.isBuilding = true;
                break;
        }

        // Types that set no footprint cover only their own cell; this includes every street and
        // building, plus walls 0x10 and 0x13.
        if (this.offsets == null) {
            this.offsets = footprints[0];
        }

        this.width = w;
        this.height = h;
        this.variant = v;
        // Runs last because it needs the final col, row and origin.
        this.updatePixels();
    }

    /**
     * Builds all shared tables. The flag is set before any loading starts, so every later call
     * returns at once and the tables are built only once.
     */
    public static void loadImages() {
        if (initialized) {
            return;
        }
        initialized = true;

        // street tiles
        imageSets = new Image[0x2b][];
        // Twenty single-image street sets at indices 0..0x13, one for each street type 0x30..0x43.
        imageSets[0] = new Image[]{MainMidlet.loadPngImage("sne")};
        imageSets[1] = new Image[]{MainMidlet.loadPngImage("sns")};
        imageSets[2] = new Image[]{MainMidlet.loadPngImage("snw")};
        imageSets[3] = new Image[]{MainMidlet.loadPngImage("ses")};
        imageSets[4] = new Image[]{MainMidlet.loadPngImage("sew")};
        imageSets[5] = new Image[]{MainMidlet.loadPngImage("sen")};
        imageSets[6] = new Image[]{MainMidlet.loadPngImage("ssw")};
        imageSets[7] = new Image[]{MainMidlet.loadPngImage("ssn")};
        imageSets[8] = new Image[]{MainMidlet.loadPngImage("sse")};
        imageSets[9] = new Image[]{MainMidlet.loadPngImage("swn")};
        imageSets[0xa] = new Image[]{MainMidlet.loadPngImage("swe")};
        imageSets[0xb] = new Image[]{MainMidlet.loadPngImage("sws")};
        imageSets[0xc] = new Image[]{MainMidlet.loadPngImage("shs")};
        imageSets[0xd] = new Image[]{MainMidlet.loadPngImage("shn")};
        imageSets[0xe] = new Image[]{MainMidlet.loadPngImage("shw")};
        imageSets[0xf] = new Image[]{MainMidlet.loadPngImage("she")};
        imageSets[0x10] = new Image[]{MainMidlet.loadPngImage("sts")};
        imageSets[0x11] = new Image[]{MainMidlet.loadPngImage("stn")};
        imageSets[0x12] = new Image[]{MainMidlet.loadPngImage("stw")};
        imageSets[0x13] = new Image[]{MainMidlet.loadPngImage("ste")};

        // buildings
        imageSets[0x14] = new Image[]{
            MainMidlet.loadPngImage("fn"),
            MainMidlet.loadPngImage("fn0"),
            MainMidlet.loadPngImage("fn1"),
            MainMidlet.loadPngImage("fn2"),
            MainMidlet.loadPngImage("fn3"),
            MainMidlet.loadPngImage("fn4"),
            MainMidlet.loadPngImage("fn5"),
            MainMidlet.loadPngImage("fn6"),
            MainMidlet.loadPngImage("fn7")
        };
        imageSets[0x15] = new Image[]{MainMidlet.loadPngImage("fsg")};
        imageSets[0x16] = new Image[]{MainMidlet.loadPngImage("fss")};
        // In the multi-image sets the first image is the one draw uses when the tile is unanimated
        // or damaged; the following images are the frames an animation slot can point to.
        imageSets[0x17] = new Image[]{
            MainMidlet.loadPngImage("fpp"),
            MainMidlet.loadPngImage("fpp0"),
            MainMidlet.loadPngImage("fpp1"),
            MainMidlet.loadPngImage("fpp2"),
            MainMidlet.loadPngImage("fpp3"),
            MainMidlet.loadPngImage("fpp4"),
            MainMidlet.loadPngImage("fpp5"),
            MainMidlet.loadPngImage("fpp6"),
            MainMidlet.loadPngImage("fpp7")
        };
        imageSets[0x18] = new Image[]{MainMidlet.loadPngImage("fmp")};
        imageSets[0x19] = new Image[]{MainMidlet.loadPngImage("fng")};
        imageSets[0x1a] = new Image[]{MainMidlet.loadPngImage("fsu")};
        imageSets[0x1b] = new Image[]{
            MainMidlet.loadPngImage("fpm"),
            MainMidlet.loadPngImage("fpm0"),
            MainMidlet.loadPngImage("fpm1"),
            MainMidlet.loadPngImage("fpm2"),
            MainMidlet.loadPngImage("fpm3"),
            MainMidlet.loadPngImage("fpm4"),
            MainMidlet.loadPngImage("fpm5")
        };
        imageSets[0x1c] = new Image[]{
            MainMidlet.loadPngImage("fmm"),
            MainMidlet.loadPngImage("fmm0"),
            MainMidlet.loadPngImage("fmm1"),
            MainMidlet.loadPngImage("fmm2"),
            MainMidlet.loadPngImage("fmm3")
        };
        imageSets[0x1d] = new Image[]{
            MainMidlet.loadPngImage("fat"),
            MainMidlet.loadPngImage("fat0"),
            MainMidlet.loadPngImage("fat1"),
            MainMidlet.loadPngImage("fat2"),
            MainMidlet.loadPngImage("fat3")
        };
        imageSets[0x1e] = new Image[]{
            MainMidlet.loadPngImage("fal"),
            MainMidlet.loadPngImage("fal0"),
            MainMidlet.loadPngImage("fal1"),
            MainMidlet.loadPngImage("fal2"),
            MainMidlet.loadPngImage("fal3")
        };
        imageSets[0x1f] = new Image[]{MainMidlet.loadPngImage("fid")};

        // walls / obstacles
        imageSets[0x20] = new Image[]{MainMidlet.loadPngImage("wtb")};
        imageSets[0x21] = new Image[]{MainMidlet.loadPngImage("wtm")};
        imageSets[0x22] = new Image[]{MainMidlet.loadPngImage("wts")};
        imageSets[0x23] = new Image[]{MainMidlet.loadPngImage("wr4")};
        imageSets[0x24] = new Image[]{MainMidlet.loadPngImage("wrm")};
        imageSets[0x25] = new Image[]{MainMidlet.loadPngImage("wr2")};
        imageSets[0x26] = new Image[]{MainMidlet.loadPngImage("wsb")};
        imageSets[0x27] = new Image[]{MainMidlet.loadPngImage("wss")};
        // Both animated wall sets hold ten images, which matches the ten durations in slots 7 and
        // 6.
        imageSets[0x28] = new Image[]{
            MainMidlet.loadPngImage("wwb"),
            MainMidlet.loadPngImage("wwb0"),
            MainMidlet.loadPngImage("wwb1"),
            MainMidlet.loadPngImage("wwb2"),
            MainMidlet.loadPngImage("wwb3"),
            MainMidlet.loadPngImage("wwb4"),
            MainMidlet.loadPngImage("wwb5"),
            MainMidlet.loadPngImage("wwb6"),
            MainMidlet.loadPngImage("wwb7"),
            MainMidlet.loadPngImage("wwb8")
        };
        imageSets[0x29] = new Image[]{
            MainMidlet.loadPngImage("wws"),
            MainMidlet.loadPngImage("wws0"),
            MainMidlet.loadPngImage("wws1"),
            MainMidlet.loadPngImage("wws2"),
            MainMidlet.loadPngImage("wws3"),
            MainMidlet.loadPngImage("wws4"),
            MainMidlet.loadPngImage("wws5"),
            MainMidlet.loadPngImage("wws6"),
            MainMidlet.loadPngImage("wws7"),
            MainMidlet.loadPngImage("wws8")
        };
        imageSets[0x2a] = new Image[]{MainMidlet.loadPngImage("wsw")};

        // Eight animation slots, indexed by the variant values 0..7 set in the constructor.
        // frameTable and frameClock start at zero, so each animated tile first draws image 0.
        frameCount = new int[8];
        frameTable = new int[8];
        frameDurations = new int[8][];
        frameClock = new int[8];

        // This slot-to-set mapping must agree with the variant each type sets in the constructor.
        // For example, type 0x5a draws set 0x1e and uses slot 1, which is counted here.
        frameCount[0] = imageSets[0x14].length; // fn
        frameCount[1] = imageSets[0x1e].length; // fal
        frameCount[2] = imageSets[0x1d].length; // fat
        frameCount[3] = imageSets[0x17].length; // fpp
        frameCount[4] = imageSets[0x1b].length; // fpm
        frameCount[5] = imageSets[0x1c].length; // fmm
        frameCount[6] = imageSets[0x29].length; // wws
        frameCount[7] = imageSets[0x28].length; // wwb

        // Each array has one entry per image of its slot's set: 5 entries for sets 0x1d and 0x1c,
        // and 7 for set 0x1b.
        frameDurations[2] = new int[]{60, 60, 60, 60, 60};
        frameDurations[4] = new int[]{30, 30, 30, 30, 30, 30, 30};
        frameDurations[5] = new int[]{60, 60, 60, 60, 60};

        // Slots 0, 1, 3, 6 and 7 begin with a longer first entry. Slots 0 and 3 list zero for
        // every later image.
        frameDurations[0] = new int[]{1500, 0, 0, 0, 0, 0, 0, 0, 0};
        frameDurations[1] = new int[]{450, 60, 60, 60, 60};
        frameDurations[3] = new int[]{900, 0, 0, 0, 0, 0, 0, 0, 0};
        frameDurations[6] = new int[]{3900, 90, 90, 90, 90, 90, 90, 90, 90, 90};
        frameDurations[7] = new int[]{4500, 90, 90, 90, 90, 90, 90, 90, 90, 90};

        // image origin offsets in tiles (column, row)
        int[] originNone = new int[]{0, 0};
        int[] originRow = new int[]{0, 1};
        int[] originCol = new int[]{1, 0};
        int[] originBoth = new int[]{1, 1};

        // 43 entries, one per image set in imageSets order. Example: set 0x14 (type 0x50) gets {1,
        // 1}, so its image is drawn starting one cell left of and one cell above col,row.
        origins = new int[][]{
            originNone, originNone, originNone, originNone, originNone, originNone, originNone, originNone,
            originNone, originNone, originNone, originNone, originRow, originNone, originNone, originCol,
            originNone, originNone, originNone, originNone, originBoth, originNone, originNone, originBoth,
            originBoth, originNone, originNone, originBoth, originBoth, originNone, originCol, originBoth,
            originBoth, originCol, originBoth, originNone, originNone, originCol, originNone, originNone,
            originBoth, originBoth, originNone
        };

        // Offsets are listed row by row. Shape 0 is a single cell, 1 is a 1x2 column, 2 a 1x3
        // column, 3 is 2x2, 4 is 2 wide by 7 tall, 5 is 3x3, 6 is 4x4 and 7 is 5x5.
        footprints = new int[8][][];
        footprints[0] = new int[][]{{0, 0}};
        footprints[1] = new int[][]{{0, 0}, {0, 1}};
        footprints[2] = new int[][]{{0, 0}, {0, 1}, {0, 2}};
        footprints[3] = new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}};
        footprints[4] = new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 2}, {1, 2}, {0, 3}, {1, 3}, {0, 4}, {1, 4}, {0, 5}, {1, 5}, {0, 6}, {1, 6}};
        footprints[5] = new int[][]{{0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2}};
        footprints[6] = new int[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {3, 2}, {0, 3}, {1, 3}, {2, 3}, {3, 3}};
        footprints[7] = new int[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {0, 2}, {1, 2}, {2, 2}, {3, 2}, {4, 2}, {0, 3}, {1, 3}, {2, 3}, {3, 3}, {4, 3}, {0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 4}};
    }

    /**
     * Writes this tile into each grid cell its footprint covers, so all cells of a multi-cell tile
     * hold the same object.
     */
    public final void occupy(Tile[][] grid) {
        for (int i = 0; i < this.offsets.length; i++) {
            int tx = this.col + this.offsets[i][0];
            int ty = this.row + this.offsets[i][1];
            // Cells outside the 24 columns or SnakeGame.boardRows rows are skipped silently. A
            // cell already holding another tile is overwritten without any check; emptiness is
            // tested only in canPlace.
            if (tx >= 0 && ty >= 0 && tx < 24 && ty < SnakeGame.boardRows) {
                grid[tx][ty] = this;
            }
        }
    }

    /**
     * Tests the bounding rectangle given by col, row, width and height, not the footprint list. It
     * writes nothing to the grid and returns false at the first failed rule.
     */
    public final boolean canPlace(Tile[][] grid) {
        // Keeps a one-cell margin on every side: col and row must be at least 1, col+width at most
        // 23 and row+height at most boardRows-1. This keeps the neighbour scan below inside the
        // array. Example: col 21 with width 3 gives 24 and is rejected.
        if (this.col <= 0 || this.row <= 0 || this.col + this.width >= 24 || this.row + this.height >= SnakeGame.boardRows) {
            return false;
        }
        // Inclusive last column and row of the rectangle, used by the Viewport overlap test.
        int selRight = this.col + this.width - 1;
        int selBottom = this.row + this.height - 1;
        // Inclusive interval intersection on both axes, so a placement that overlaps the Viewport
        // rectangle by even one cell is refused.
        if (Viewport.left <= selRight && Viewport.right >= this.col && Viewport.top <= selBottom && Viewport.bottom >= this.row) {
            return false;
        }
        // Widening by one makes the loops cover the rectangle plus a one-cell ring, so a new tile
        // may not touch an occupied cell, even diagonally. With col 2, row 3 and a 2x2 size, the
        // loops scan x 1..4 and y 2..5.
        selRight++;
        selBottom++;
        for (int x = this.col - 1; x <= selRight; x++) {
            for (int y = this.row - 1; y <= selBottom; y++) {
                if (grid[x][y] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    private void updatePixels() {
        // Nine pixels per cell, shifted back by the origin. Example: col 5 and row 3 with origin
        // {1, 1} give pixel position (36, 18).
        this.pixelX = (this.col - this.origin[0]) * 9;
        this.pixelY = (this.row - this.origin[1]) * 9;
    }

    /**
     * Updates the cell and pixel position together. With a null grid only the position changes;
     * otherwise the footprint cells at the new position are stamped with this tile.
     */
    public final void moveTo(int newX, int newY, Tile[][] grid) {
        this.col = newX;
        this.row = newY;
        this.updatePixels();
        if (grid != null) {
            this.occupy(grid);
        }
    }

    public final void draw(Graphics g) {
        int idx = 0;
        // Image 0 is used for unanimated tiles (negative variant) and damaged ones. Otherwise the
        // slot's current index in frameTable selects the image, so all tiles sharing a slot
        // animate in step.
        if (this.variant >= 0 && !this.damaged) {
            idx = frameTable[this.variant];
        }
        g.drawImage(this.images[idx], this.pixelX, this.pixelY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears this tile's references to the shared arrays while leaving the static tables loaded.
     * Afterwards draw, occupy and moveTo would dereference null, so the tile must not be used
     * again.
     */
    public final void unload() {
        this.offsets = null;
        this.origin = null;
        this.images = null;
    }
}
