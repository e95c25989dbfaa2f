/*
 * Adds placement data for building type codes to a map tile. The Tile constructor runs first and
 * picks the images, origin and footprint. isBad is then derived from the type, and a cost and
 * range are chosen for each type.
 */
package unnamed;

public final class Building extends Tile {
    public final int cost;
    public final boolean isBad;
    public int range;

    public Building(int type, int col, int row) {
        super(type, col, row);
        this.isBad = isBadType(type);

        // Types that share a case get identical values. 0x55 and any other unlisted code fall to
        // the default: cost 0 and unlimited range. 0x54 is the only type with a negative cost.
        switch (type) {
            case 0x50:
                this.cost = 10;
                this.range = Integer.MAX_VALUE;
                break;
            case 0x51:
                this.cost = 30;
                this.range = 200;
                break;
            case 0x52:
            case 0x57:
            case 0x59:
            case 0x5a:
                this.cost = 5;
                this.range = 70;
                break;
            case 0x53:
                this.cost = 15;
                this.range = 70;
                break;
            case 0x54:
                this.cost = -15;
                this.range = 200;
                break;
            case 0x56:
            case 0x58:
                this.cost = 0;
                this.range = 200;
                break;
            case 0x5b:
                this.cost = 0;
                this.range = 200;
                break;
            default:
                this.cost = 0;
                this.range = Integer.MAX_VALUE;
                break;
        }
    }

    /**
     * Returns true for exactly four codes: 0x54, 0x56, 0x58 and 0x5b.
     */
    public static boolean isBadType(int type) {
        switch (type) {
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5b:
                return true;
            default:
                return false;
        }
    }
}
