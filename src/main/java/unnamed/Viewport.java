package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import pl.calmetix.pyton.MainMidlet;

/**
 * Wąż: głowa, segmenty ciała i ogon na planszy gry. Głowy i ogony są nazwane
 * od strony, po której przylega do nich ciało.
 */
public final class Viewport {
	/** Obszar startowy węża (kolumny i wiersze), wolny od przeszkód. */
	public static int left, right, top, bottom;

	public final SnakeGame game;
	public final Tile northTile, eastTile, southTile, westTile;
	public final Tile tailNorth, tailEast, tailSouth, tailWest;
	public Tile head, tail;
	/** Segmenty ciała od głowy do ogona. */
	public final Vector segments = new Vector();
	/** Pola startowe węża: int[]{kolumna, wiersz}. */
	public final Vector cells = new Vector();
	/** Kierunek: 0 w górę, 1 w dół, 2 w lewo, 3 w prawo. */
	public int direction, nextDirection;
	public int headCol, headRow;
	public int growthLeft, pauseTicks;
	/** Pięć pól (typ, kolumna, wiersz), które wąż zachowuje po utracie życia. */
	private int[][] kept;

	public Viewport(SnakeGame game) {
		this.game = game;
		northTile = new Tile(61, 0, 0);
		eastTile = new Tile(63, 0, 0);
		southTile = new Tile(60, 0, 0);
		westTile = new Tile(62, 0, 0);
		tailNorth = new Tile(65, 0, 0);
		tailEast = new Tile(67, 0, 0);
		tailSouth = new Tile(64, 0, 0);
		tailWest = new Tile(66, 0, 0);
	}

	/** Długość węża ponad pięć pól startowych, z przyrostem, który jeszcze nastąpi. */
	public final int length() {
		// reset() starts with three segments, so a fresh snake has length 0.
		return segments.size() - 3 + growthLeft;
	}

	/** Ustawia węża na pozycji startowej: pionowo na środku planszy, głową w górę. */
	public final synchronized void reset() {
		clearSegments();
		int col = 11;
		// The tail goes four rows below the head, at boardRows / 2 + 2.
		int row = SnakeGame.boardRows / 2 - 2;
		head = southTile;
		head.moveTo(col, row, game.board);
		cells.removeAllElements();
		cells.addElement(new int[] {col, row});
		for (int i = 1; i <= 3; i++) {
			Tile segment = new Tile(55, col, row + i);
			segment.occupy(game.board);
			segments.addElement(segment);
			cells.addElement(new int[] {col, row + i});
		}
		tail = tailNorth;
		tail.moveTo(col, row + 4, game.board);
		cells.addElement(new int[] {col, row + 4});
		headCol = col;
		headRow = row;
		direction = nextDirection = 0;
		growthLeft = pauseTicks = 0;
		kept = null;
		// pas przed głową zostaje wolny, by wąż nie uderzył w przeszkodę zaraz po starcie
		left = col - 1;
		right = col + 1;
		top = row - 4;
		bottom = row + 4;
	}

	public final void setCells(int[][] p) {
		kept = p;
	}

	/** Po skróceniu wąż patrzy tam, gdzie wskazuje zachowana głowa. */
	public final synchronized void prepareMove() {
		if (kept == null)
			return;
		// The head is named by the side the body joins, so a head joined from the south (60) moves
		// up. An unknown type leaves direction as it is, but the position is still taken from
		// kept.
		switch (kept[0][0]) {
		case 60:
			direction = 0;
			break;
		case 61:
			direction = 1;
			break;
		case 63:
			direction = 2;
			break;
		case 62:
			direction = 3;
			break;
		}
		nextDirection = direction;
		headCol = kept[0][1];
		headRow = kept[0][2];
	}

	public final void finishMove() {
		kept = null;
	}

	/** Skręca w danym kierunku, jeśli pole obok głowy jest wolne albo leży na nim pokarm. */
	public final synchronized boolean turn(int dir) {
		int col = headCol;
		int row = headRow;
		switch (dir) {
		case 0:
			row--;
			break;
		case 1:
			row++;
			break;
		case 2:
			col--;
			break;
		case 3:
			col++;
			break;
		}
		if (game.wrapAround) {
			// Adding the size before % turns -1 into the last column or row, since Java's % keeps
			// the sign of the dividend.
			col = (col + 24) % 24;
			row = (row + SnakeGame.boardRows) % SnakeGame.boardRows;
		} else if (col < 0 || row < 0 || col >= 24 || row >= SnakeGame.boardRows)
			return false;
		Tile tile = game.board[col][row];
		// Only buildings (food) may stand in the way; any other tile, including a body segment,
		// blocks the turn.
		if (tile != null && !tile.isBuilding)
			return false;
		direction = nextDirection = dir;
		return true;
	}

	/** Pokarm nie pojawia się na głowie węża ani tuż przy niej. */
	public final boolean isFreeCell(int col, int row) {
		// Manhattan distance above 1 excludes the head cell and its four neighbours.
		return Math.abs(col - headCol) + Math.abs(row - headRow) > 1;
	}

	/**
	 * The write order must match load(): four ints, head, tail, segment count, then each segment
	 * as type, column, row.
	 */
	public final synchronized void save(ByteArrayOutputStream out) {
		MainMidlet.writeInt(out, direction);
		MainMidlet.writeInt(out, nextDirection);
		MainMidlet.writeInt(out, growthLeft);
		MainMidlet.writeInt(out, pauseTicks);
		writeTile(out, head);
		writeTile(out, tail);
		MainMidlet.writeInt(out, segments.size());
		for (int i = 0; i < segments.size(); i++)
			writeTile(out, (Tile) segments.elementAt(i));
	}

	public final synchronized void load(ByteArrayInputStream in) {
		clearSegments();
		direction = MainMidlet.readInt(in);
		nextDirection = MainMidlet.readInt(in);
		growthLeft = MainMidlet.readInt(in);
		pauseTicks = MainMidlet.readInt(in);
		head = readTile(in);
		tail = readTile(in);
		for (int i = MainMidlet.readInt(in); i > 0; i--)
			segments.addElement(readTile(in));
		// The head position is taken from the loaded head tile rather than stored separately.
		headCol = head.col;
		headRow = head.row;
	}

	private static void writeTile(ByteArrayOutputStream out, Tile tile) {
		MainMidlet.writeInt(out, tile.type);
		MainMidlet.writeInt(out, tile.col);
		MainMidlet.writeInt(out, tile.row);
	}

	/** Czyta pole węża; głowa i ogon to stałe kafelki węża przesunięte na swoje miejsce. */
	private Tile readTile(ByteArrayInputStream in) {
		int type = MainMidlet.readInt(in);
		int col = MainMidlet.readInt(in);
		int row = MainMidlet.readInt(in);
		// A saved end tile is restored as the shared instance of its type, the same object reset()
		// and release() use; any other type becomes a new segment Tile.
		Tile[] ends = {northTile, eastTile, southTile, westTile, tailNorth, tailEast, tailSouth, tailWest};
		for (int i = 0; i < ends.length; i++)
			if (ends[i].type == type) {
				ends[i].moveTo(col, row, null);
				return ends[i];
			}
		return new Tile(type, col, row);
	}

	private void clearSegments() {
		for (int i = 0; i < segments.size(); i++)
			((Tile) segments.elementAt(i)).unload();
		segments.removeAllElements();
	}

	public final synchronized void release() {
		clearSegments();
		cells.removeAllElements();
		northTile.unload();
		eastTile.unload();
		southTile.unload();
		westTile.unload();
		tailNorth.unload();
		tailEast.unload();
		tailSouth.unload();
		tailWest.unload();
		head = tail = null;
		kept = null;
	}
}
