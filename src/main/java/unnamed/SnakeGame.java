/*
 * Runs one snake game session on a 24-column grid. It loads the artwork, builds the board, moves
 * the snake and food on a timer, handles keys and touch, draws the screen, and saves or restores
 * the session. layout() is called every frame and works as a state machine keyed by gameState: the
 * default branch runs the play step, and the other codes run the countdown, arrow tutorial, pause
 * menu, level banner and shrink animation. The board array mirrors the snake, obstacles and
 * pickups, so a collision check is one cell lookup, and refreshBoard() rebuilds it after bulk
 * changes. Dialog outcomes are routed through MainMidlet.dialogState codes set here before a
 * dialog opens. prepareDialog() must come first so that layout() stops advancing while the dialog
 * is up.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.pyton.MainMidlet;

public final class SnakeGame extends Component {

	/**
	 * Holds the snake: head, tail and segment tiles, the direction fields, and the growth and
	 * pauseTicks counters that the play step reads and updates.
	 */
	public Viewport viewport;

	/**
	 * Food items currently on the board. Each play step lowers every item's range and drops those
	 * that reach zero, and save() writes them with their remaining range.
	 */
	private Vector pickups;

	/**
	 * Scratch list that collects surviving pickups during a step or filter. It then swaps places
	 * with pickups and is emptied, so nothing is removed from a Vector while it is being iterated.
	 */
	private Vector spare;

	/**
	 * Ids of food types seen for the first time. layout() shows them as one list at the start of
	 * the next frame and then empties it.
	 */
	private Vector pendingMessages;

	/**
	 * Floating texts and flashes being animated. They advance every 30 ms in the play step and are
	 * drawn after the board in paint().
	 */
	private Vector effects;

	/**
	 * Swap buffer for effects, used the same way as spare is for pickups.
	 */
	private Vector spareEffects;

	private Vector obstacles;

	/**
	 * Food the head entered in the current step. It is set while the target cell is classified and
	 * cleared when the food case consumes it.
	 */
	private Building collision;

	/** Wynik ruchu: 0 wolne pole, 1 przeszkoda, 2 ugryzienie, 3 pokarm, 4 poza planszą. */
	private int moveResult;

	/**
	 * Screen state read by layout(), paint(), keyPressed() and pointerAction(). Code 2, like any
	 * code without its own case in layout(), runs the play step.
	 */
	public int gameState;

	/**
	 * Game variant, 1 or 2. The constructor throws for any other value, and load() refuses a
	 * record saved under a different mode.
	 */
	public final int mode;

	/**
	 * True from startCountdown() until endGame() or reset(). While it is false, layout() and
	 * paint() return at once.
	 */
	public boolean running;

	/**
	 * Cleared by prepareDialog() to freeze layout() while a dialog is shown, and set again by
	 * resume() or startGame().
	 */
	public boolean active;

	private long score;

	/**
	 * Points multiplier, kept in 1..20 by the food handlers. save() writes it as a single byte,
	 * which that range fits.
	 */
	private byte scoreMultiplier;

	private long elapsedTime;

	/**
	 * Progress of the last frame in 1/256 units of stepDelay, computed as (frameDelta << 8) /
	 * stepDelay. For example, a 50 ms frame at stepDelay 138 gives 92.
	 */
	private int tickDelta;

	/**
	 * Milliseconds per 256 tick units. A move needs 768 units, so one cell takes about three
	 * stepDelay periods: roughly 414 ms at 138, and 30 ms at the floor of 10. Lower values are
	 * faster.
	 */
	public int stepDelay;

	/**
	 * Tick units gathered toward the next move. It resets to 0 on each move, so any excess over
	 * 768 is lost.
	 */
	private int stepAccumulator;

	/**
	 * Remaining time, in the same units as tickDelta. The time bar shows timeLeft * 238 /
	 * timeLimit pixels.
	 */
	private int timeLeft;

	/**
	 * Value of a full time bar. startLevel() sets it to 256 * 800 = 204800 units, about 267 moves'
	 * worth.
	 */
	private int timeLimit;

	public int lives;

	public int extraLives;

	/**
	 * True only in mode 2. It enables the countdown of timeLeft and the time bar.
	 */
	private final boolean timed;

	/**
	 * True only in mode 2. It enables the bonusCount quota, the level-up food and the HUD row
	 * showing bonusCount and bonusLevel.
	 */
	private final boolean tiltEnabled;

	/**
	 * Board rows: 26 in mode 1, 25 in mode 2. The field is static and set by the constructor, so
	 * the most recently built game decides it.
	 */
	public static int boardRows;

	/**
	 * Indexed [column][row], 24 columns by boardRows. A null cell is empty; any other entry is the
	 * tile occupying that cell.
	 */
	public Tile[][] board;

	/**
	 * When true, a head leaving one edge reappears at the opposite edge. Otherwise leaving the
	 * board gives moveResult 4.
	 */
	boolean wrapAround;

	/**
	 * Set once the obstacles were removed. newBoard() then places none, and save() keeps the flag.
	 */
	private boolean cleared;

	/**
	 * Set once bad food types were purged. From then on addItemCategory() skips bad types.
	 */
	private boolean badFoodRemoved;

	/**
	 * Once set, resetTimer() does nothing and the play step stops counting timeLeft down.
	 */
	private boolean timerStopped;

	/**
	 * Pixel height of the board: 9 pixels per row plus 1, e.g. 235 for 26 rows.
	 */
	private static int boardHeight;

	/**
	 * Screen x of the board's left edge, centring its 217-pixel width (24 cells of 9 plus 1).
	 */
	public final int boardX;

	/**
	 * Screen y of the board top, below the banner, the score bar and the top border.
	 */
	public final int boardY;

	/**
	 * Regular foods still to eat before the level-up food appears in mode 2.
	 */
	private int bonusCount;

	/**
	 * Starting value of bonusCount for the current level: 15, then 2 fewer per level down to a
	 * floor of 5.
	 */
	private int bonusLimit;

	/**
	 * Current level in mode 2, starting at 1. It also selects which category addItemCategory()
	 * adds.
	 */
	private int bonusLevel;

	/**
	 * In mode 1 it counts regular food eaten and spawns a random item every third one. In mode 2
	 * it counts moves and spawns one every 40th.
	 */
	private int foodCounter;

	private Image backgroundImage;

	private Image scoreLabel;

	private Image timeBarImage;

	private Image timeBarFrame;

	private Image bottomBar;

	private Image digitImage;

	private Image borderTop;

	private Image borderRight;

	private Image borderBottom;

	private Image borderLeft;

	private Image bonusIcon;

	private Image heartLabel;

	private Image heartIcon;

	private Image pointsLabel;

	private Image timeBarCaption;

	/**
	 * Screen y of the mode-2 HUD row, directly below the board's bottom border.
	 */
	private int timeBarY;

	private Image bottomLabel;

	/**
	 * Screen y where the bottom label starts, directly above the bottom bar.
	 */
	private final int bottomY;

	private Image bannerTop;

	private final int bannerHeight;

	/**
	 * Screen y of the time bar itself, below its caption image.
	 */
	private int timeBarRowY;

	private final int borderLeftWidth;

	private final int borderTopHeight;

	/**
	 * Vertical clip band covering the top border, the board and the bottom border, used when
	 * paint() draws the frame.
	 */
	private final int clipY;

	private final int clipHeight;

	/**
	 * Start x of each digit inside the digit strip, built as running sums of digitWidths: 0, 8,
	 * 15, 24, 33 and so on.
	 */
	private int[] digitOffsets;

	private int[] digitWidths;

	/**
	 * Scratch buffer for drawNumber(), holding digits least significant first. Its 20 entries fit
	 * any long.
	 */
	private byte[] digits;

	private final int digitHeight;

	/**
	 * Redraw flags that paint() consumes and clears. fullRedraw additionally repaints the frame
	 * and every area, and is cleared at the end of each paint().
	 */
	private boolean hudDirty;

	private boolean timeBarDirty;

	private boolean fullRedraw;

	private boolean boardDirty;

	public boolean scoreDirty;

	/**
	 * Set by spawnItem() when no free cell exists for a regular or level-up food. The play step
	 * then shortens the snake.
	 */
	private boolean boardFull;

	/**
	 * Set by load(). When the countdown ends, the saved pendingEvent is spawned instead of a fresh
	 * food.
	 */
	private boolean restored;

	/**
	 * Food type to spawn once the current dialog or countdown finishes. 0xFF means none.
	 */
	private int pendingEvent;

	/**
	 * Rows of {food type, base draw weight}. The weights are multiples of 1024 and sum to 94208.
	 */
	private int[][] itemTable;

	/**
	 * Sum of all itemTable weights. spawnRandomItem() draws within this range however few items
	 * are active.
	 */
	private int totalWeight;

	/**
	 * Foods eligible for random spawning, each as {type, scaled weight, base weight}.
	 * normalizeWeights() rewrites the scaled weight from the base.
	 */
	private Vector activeItems;

	/**
	 * Milliseconds the level banner (state 3) has been on screen. It is reset at each level-up.
	 */
	private int bonusTimer;

	/**
	 * Shared millisecond accumulator for whichever timed state is active. Each state resets it to
	 * 0 when it fires.
	 */
	private long stateTimer;

	private int countdownIndex;

	/**
	 * Labels shown by the countdown. They are freed when the slide-out in state 9 ends.
	 */
	private String[] countdownLabels;

	/**
	 * Screen y of the countdown panel for each frame of the slide-out, filled by startCountdown().
	 */
	private int[] countdownOffsets;

	private int countdownStep;

	private int countdownY;

	/**
	 * Counts games started since launch. offerBonus(0) offers nothing before the second game.
	 */
	private static int gamesPlayed;

	/**
	 * Lives lost since the last offer made after a loss. It starts at 1, so the first loss already
	 * reaches the threshold of 2.
	 */
	private int turnsSinceHint = 1;

	/**
	 * Index into colors for the prompt bar in state 7. colorStep bounces it between the two ends
	 * of the palette.
	 */
	private int colorIndex;

	private int colorStep;

	private int[] colors;

	/**
	 * Pause menu rectangle {x, y, width, height}, animated between 40×30 and its full size. It is
	 * null while the menu is closed.
	 */
	private int[] menuRect;

	private int menuWidthStep;

	private int menuHeightStep;

	private int menuMaxWidth;

	private int menuMaxHeight;

	private int menuTop;

	private String[] menuItems;

	private BitmapFont menuFont;

	private int menuSelection;

	private int menuScroll;

	private int menuVisibleCount;

	/**
	 * Milliseconds between segment removals in state 8, set by beginRound().
	 */
	private int bonusDelay;

	public int arrowOffsetX;

	public int arrowOffsetY;

	private int backButtonX;

	private int backButtonY;

	public int menuBarWidth;

	private Image backButton;

	private Image pressedButton;

	public Image cursor;

	private int cursorX;

	private int cursorY;

	private boolean animationPending;

	private static boolean introDone;

	/**
	 * Per-arrow millisecond countdowns: index 0 up, 1 down, 2 left, 3 right. While a value is
	 * positive, paint() draws that arrow a second time.
	 */
	public int[] blockTimers;

	private Image tileSpriteA;

	private Image tileSpriteB;

	private final int tileWidth;

	private final int tileHeight;

	private final int leftArrowX;

	private final int leftArrowY;

	private final int rightArrowX;

	private final int rightArrowY;

	private final int upArrowX;

	private final int upArrowY;

	private final int downArrowX;

	private final int downArrowY;

	private final int upZoneLeft;

	private final int upZoneRight;

	private final int upZoneTop;

	private final int upZoneBottom;

	private final int leftZoneLeft;

	private final int leftZoneRight;

	private final int leftZoneTop;

	private final int leftZoneBottom;

	private final int rightZoneLeft;

	private final int rightZoneRight;

	private final int rightZoneTop;

	private final int rightZoneBottom;

	private final int downZoneLeft;

	private final int downZoneRight;

	private final int downZoneTop;

	private final int downZoneBottom;

	/**
	 * Przygotowuje nową grę w bieżącym trybie dla wybranego poziomu trudności.
	 */
	public final void startLevel(int difficulty) {
		// Score, extra lives and food counter restart here; lives is then set per mode. Mode 1
		// makes eight of the ten foods eligible at once, leaving out only rows 0 and 8, and
		// normalises their weights.
		this.score = 0;
		this.extraLives = 0;
		this.foodCounter = 0;
		switch (this.mode) {
		case 1: {
			this.lives = 1;
			this.activeItems.addElement(new int[] {
					this.itemTable[9][0],
					this.itemTable[9][1],
					this.itemTable[9][1]
			});
			this.activeItems.addElement(new int[] {
					this.itemTable[2][0],
					this.itemTable[2][1],
					this.itemTable[2][1]
			});
			this.activeItems.addElement(new int[] {
					this.itemTable[4][0],
					this.itemTable[4][1],
					this.itemTable[4][1]
			});
			this.activeItems.addElement(new int[] {
					this.itemTable[7][0],
					this.itemTable[7][1],
					this.itemTable[7][1]
			});
			this.activeItems.addElement(new int[] {
					this.itemTable[3][0],
					this.itemTable[3][1],
					this.itemTable[3][1]
			});
			this.activeItems.addElement(new int[] {
					this.itemTable[1][0],
					this.itemTable[1][1],
					this.itemTable[1][1]
			});
			this.activeItems.addElement(new int[] {
					this.itemTable[6][0],
					this.itemTable[6][1],
					this.itemTable[6][1]
			});
			this.activeItems.addElement(new int[] {
					this.itemTable[5][0],
					this.itemTable[5][1],
					this.itemTable[5][1]
			});
			normalizeWeights();
		}
		break;
		case 2: { // tryb z limitem czasu i kolejnymi poziomami
			// Mode 2 starts at level 1 with a quota of 15 regular foods before the level-up food,
			// and only the first item category is eligible.
			this.lives = 1;
			this.bonusLevel = 1;
			this.bonusLimit = 15;
			this.bonusCount = 15;
			addItemCategory(1);
		}
		break;
		}
		// A full bar is 204800 units. resetTimer() then starts it two-thirds full, unless the
		// timer was stopped.
		this.timeLimit = 256 * 800;
		resetTimer();
		newBoard();
		// Difficulty picks the speed and multiplier. Levels 0–2 keep the multiplier at 1, level 3
		// sets it to 3 and level 4 to 5. Any other value leaves both unchanged.
		switch (difficulty) {
		case 0:
			this.stepDelay = 138;
			this.scoreMultiplier = 1;
			break;
		case 1:
			this.stepDelay = 114;
			this.scoreMultiplier = 1;
			break;
		case 2:
			this.stepDelay = 70;
			this.scoreMultiplier = 1;
			break;
		case 3:
			this.stepDelay = 54;
			this.scoreMultiplier = 3;
			break;
		case 4:
			this.stepDelay = 23;
			this.scoreMultiplier = 5;
			break;
		}
	}

	/**
	 * Loads every image and sound the session needs, then derives all layout coordinates from
	 * image sizes. The mode chooses the rules and the board rows; any other mode throws.
	 */
	public SnakeGame(int mode) {
		this.width = GameView.screenWidth;
		this.height = GameView.screenHeight;
		Tile.loadImages();
		// FloatingText draws from these static frame sets, and reset() nulls them again.
		FloatingText.textImages = new Image[2][];
		FloatingText.textImages[0] = new Image[] {
				MainMidlet.loadPngImage("efa0"), MainMidlet.loadPngImage("efa1"),
				MainMidlet.loadPngImage("efa2"), MainMidlet.loadPngImage("efa3"),
				MainMidlet.loadPngImage("efa4"), MainMidlet.loadPngImage("efa5")
		};
		FloatingText.textImages[1] = new Image[] {
				MainMidlet.loadPngImage("etf0"), MainMidlet.loadPngImage("etf1"),
				MainMidlet.loadPngImage("etf2"), MainMidlet.loadPngImage("etf3"),
				MainMidlet.loadPngImage("etf4"), MainMidlet.loadPngImage("etf5")
		};
		this.viewport = new Viewport(this);
		this.pickups = new Vector(10);
		this.spare = new Vector(10);
		this.obstacles = new Vector();
		this.pendingMessages = new Vector();
		this.effects = new Vector(8);
		this.spareEffects = new Vector(8);
		// 0xFF marks that no food is waiting to be spawned.
		this.pendingEvent = 0xFF;
		this.activeItems = new Vector();
		// typ pokarmu i jego waga przy losowaniu
		this.itemTable = new int[10][];
		this.itemTable[0] = new int[] {0x59, 5 * 1024};
		this.itemTable[1] = new int[] {0x54, 15 * 1024};
		this.itemTable[2] = new int[] {0x57, 2 * 1024};
		this.itemTable[3] = new int[] {0x53, 10 * 1024};
		this.itemTable[4] = new int[] {0x58, 10 * 1024};
		this.itemTable[5] = new int[] {0x52, 5 * 1024};
		this.itemTable[6] = new int[] {0x51, 10 * 1024};
		this.itemTable[7] = new int[] {0x5a, 10 * 1024};
		this.itemTable[8] = new int[] {0x56, 10 * 1024};
		this.itemTable[9] = new int[] {0x5b, 15 * 1024};
		// totalWeight sums all ten rows: 92 × 1024 = 94208.
		int i = 0;
		for (; i < this.itemTable.length; i++)
			this.totalWeight += this.itemTable[i][1];
		MainMidlet.soundManager.load(
				new String[] {
						"s1", "s2", "s3", "s4", "s5", "s6", "s7"
				},
				new byte[] {
						0, 4, 1, 2, 6, 3, 5
				});
		// i becomes the suffix of the border image names: 0 in mode 1, 1 in mode 2.
		i = 0;
		this.mode = mode;
		switch (mode) {
		case 1:
			this.timed = false;
			this.tiltEnabled = false;
			this.wrapAround = false;
			boardRows = 26;
			this.hudDirty = false;
			this.timeBarDirty = false;
			break;
		case 2:
			this.timed = true;
			this.tiltEnabled = true;
			this.wrapAround = true;
			boardRows = 25;
			i = 1;
			this.timeBarFrame = MainMidlet.loadPngImage("ltb");
			this.timeBarImage = MainMidlet.loadPngImage("lti");
			this.timeBarCaption = MainMidlet.loadPngImage("ltc");
			this.hudDirty = true;
			this.timeBarDirty = true;
			break;
		default:
			throw new RuntimeException();
		}
		this.bannerTop = MainMidlet.loadPngImage("lbt");
		this.borderTop = MainMidlet.loadPngImage(new StringBuffer("bt").append(i).toString());
		this.borderRight = MainMidlet.loadPngImage(new StringBuffer("br").append(i).toString());
		this.borderBottom = MainMidlet.loadPngImage(new StringBuffer("bb").append(i).toString());
		this.borderLeft = MainMidlet.loadPngImage(new StringBuffer("bl").append(i).toString());
		this.backgroundImage = MainMidlet.loadPngImage("bc");
		this.scoreLabel = MainMidlet.loadPngImage("ls");
		this.bottomLabel = MainMidlet.loadPngImage("lb");
		this.bottomBar = MainMidlet.loadPngImage("lsb");
		this.digitImage = MainMidlet.loadPngImage("nf");
		this.bonusIcon = MainMidlet.loadPngImage("ll");
		this.heartLabel = MainMidlet.loadPngImage("lh");
		this.pointsLabel = MainMidlet.loadPngImage("lpt");
		this.heartIcon = MainMidlet.loadPngImage("lhe");
		this.tileSpriteA = MainMidlet.loadPngImage("tsa");
		this.tileSpriteB = MainMidlet.loadPngImage("tsb");
		this.digitHeight = this.digitImage.getHeight();
		this.digits = new byte[20];
		this.digitWidths = new int[] {
				8, 7, 9, 9, 9, 8, 9, 9, 9, 8
		};
		this.digitOffsets = new int[this.digitWidths.length];
		int j = 0;
		// Offsets are running sums of widths, so digit d starts at digitOffsets[d] in the strip.
		// For digit 3 that is 8 + 7 + 9 = 24.
		for (i = 0; i < this.digitOffsets.length; i++) {
			this.digitOffsets[i] = j;
			j += this.digitWidths[i];
		}
		// pole planszy ma 9 pikseli
		boardHeight = 9 * boardRows + 1;
		// The board is 24 columns wide in both modes. With boardHeight = 9 × rows + 1, mode 1
		// gives 235 pixels and mode 2 gives 226.
		this.board = new Tile[24][boardRows];
		// The board is 217 = 24 × 9 + 1 pixels wide; the shift halves the spare width to centre
		// it.
		this.boardX = (this.width - 217) >> 1;
		// The assignment inside also records bannerHeight, which paint() uses to shift the score
		// bar below the banner.
		this.boardY = this.scoreLabel.getHeight() + this.borderTop.getHeight() + (this.bannerHeight = this.bannerTop.getHeight());
		this.borderLeftWidth = this.borderLeft.getWidth();
		this.borderTopHeight = this.borderTop.getHeight();
		this.bottomY = this.height - this.bottomBar.getHeight() - this.bottomLabel.getHeight();
		if (this.mode == 2) {
			// Only mode 2 has a HUD row and a time bar, stacked below the bottom border. In mode 1
			// both positions stay 0 and are never drawn.
			this.timeBarY = this.boardY + boardHeight + this.borderBottom.getHeight();
			this.timeBarRowY = this.timeBarY + this.timeBarCaption.getHeight();
		}
		this.clipY = this.boardY - this.borderTop.getHeight();
		this.clipHeight = boardHeight + this.borderTop.getHeight() + this.borderBottom.getHeight();
		this.colors = new int[] {
				1780496, 1846288, 2110227, 2835481, 3494943, 4088357, 4747819,
				5406768, 5736755
		};
		this.blockTimers = new int[4];
		this.tileWidth = this.tileSpriteA.getWidth();
		this.tileHeight = this.tileSpriteA.getHeight();
		// The four arrow sprites form a cross at the bottom of the board, in board coordinates.
		// The left arrow comes first, the up and down arrows share the next column, and the right
		// arrow follows. The up arrow sits one tile above the row the other three share.
		this.leftArrowX = ((217 - this.tileHeight) >> 1) - this.tileWidth;
		this.leftArrowY = boardHeight - this.tileHeight;
		this.upArrowX = this.leftArrowX + this.tileWidth;
		this.upArrowY = this.leftArrowY - this.tileWidth;
		this.downArrowX = this.upArrowX;
		this.downArrowY = this.leftArrowY;
		this.rightArrowX = this.downArrowX + this.tileHeight;
		this.rightArrowY = this.leftArrowY;
		// Touch zones repeat the arrow layout in screen coordinates with inclusive bounds. The
		// left zone starts at the board's left edge and the right zone ends at its right edge;
		// both run from the arrow row to the board bottom. Up and down share the middle columns,
		// with up spanning one tile above the arrow row.
		this.leftZoneLeft = this.boardX;
		this.leftZoneRight = this.boardX + this.upArrowX - 1;
		this.leftZoneTop = this.boardY + this.leftArrowY;
		this.leftZoneBottom = this.boardY + boardHeight - 1;
		this.rightZoneLeft = this.boardX + this.rightArrowX;
		this.rightZoneRight = this.boardX + 217 - 1;
		this.rightZoneTop = this.leftZoneTop;
		this.rightZoneBottom = this.leftZoneBottom;
		this.upZoneLeft = this.leftZoneRight + 1;
		this.upZoneRight = this.rightZoneLeft - 1;
		this.upZoneTop = this.leftZoneTop - this.tileWidth;
		this.upZoneBottom = this.leftZoneTop - 1;
		this.downZoneLeft = this.upZoneLeft;
		this.downZoneRight = this.upZoneRight;
		this.downZoneTop = this.leftZoneTop;
		this.downZoneBottom = this.leftZoneBottom;
		this.pressedButton = MainMidlet.loadPngImage("ap");
		this.backButton = MainMidlet.loadPngImage("ab");
		this.cursor = MainMidlet.loadPngImage("ac");
		// The cursor is centred on the bottom edge of the screen. pointerAction() treats a
		// 10-pixel margin around it as part of the tap area.
		this.cursorX = this.width - this.cursor.getWidth() >> 1;
		this.cursorY = this.height - this.cursor.getHeight();
		// updateLayout() reads backButton and the zone bounds set above, so it has to run after
		// them.
		updateLayout();
		// Every flag is set so the first paint() draws every area.
		this.scoreDirty = true;
		this.fullRedraw = true;
		this.boardDirty = true;
	}

	/**
	 * Clears pending growth and pauseTicks, so later steps neither lengthen the snake nor spend
	 * steps with the head standing still.
	 */
	public final synchronized void shortenSnake() {
		this.viewport.pauseTicks = 0;
		this.viewport.growthLeft = 0;
	}

	/**
	 * Cuts the snake down to five cells at its tail end: the tail, the three segments nearest it,
	 * and one more segment turned into the head. The old length becomes growthLeft, so the snake
	 * grows back move by move. Called when a life is lost and when the board has no room left.
	 */
	private final void moveSnake() {
		// Recording the full length here is what makes the shortened snake regrow to it.
		this.viewport.growthLeft = this.viewport.length();
		this.viewport.pauseTicks = 0;
		Viewport snake = this.viewport;
		// Each curr[k] holds {type, col, row}. Index 4 is the tail, 3..1 are the three segments
		// closest to it, and 0 becomes the new head.
		int[][] curr = new int[5][3];
		curr[4][0] = snake.tail.type;
		curr[4][1] = snake.tail.col;
		curr[4][2] = snake.tail.row;
		// Three elements are read without a bound check, so segments must hold at least three
		// tiles here.
		int i = snake.segments.size() - 1;
		int j;
		for (j = 3; j > 0; j--) {
			Tile temp = (Tile) snake.segments.elementAt(i--);
			curr[j][0] = temp.type;
			curr[j][1] = temp.col;
			curr[j][2] = temp.row;
		}
		// When a fourth segment exists, its cell becomes the head, and its type maps to a head
		// type in groups of three: 48–50 → 61, 51–53 → 63, 54–56 → 60, 57–59 → 62. With fewer
		// segments the existing head is kept.
		if (i >= 0) {
			Tile temp = (Tile) snake.segments.elementAt(i);
			curr[0][1] = temp.col;
			curr[0][2] = temp.row;
			switch (temp.type) {
			case 48:
			case 49:
			case 50:
				curr[0][0] = 61;
				break;
			case 51:
			case 52:
			case 53:
				curr[0][0] = 63;
				break;
			case 54:
			case 55:
			case 56:
				curr[0][0] = 60;
				break;
			case 57:
			case 58:
			case 59:
				curr[0][0] = 62;
				break;
			}
		}
		else {
			curr[0][0] = snake.head.type;
			curr[0][1] = snake.head.col;
			curr[0][2] = snake.head.row;
		}
		int headX = curr[0][1];
		int headY = curr[0][2];
		// czy głowa po skróceniu ma wokół siebie wolne pola
		boolean isHeadPossible = true;
		// isHeadPossible stays true only if every in-bounds horizontal and vertical neighbour of
		// the new head is occupied. None of them may be a building, and any isStreet tile among
		// them must be one of the five kept cells. Without wrapAround, neighbours off the board
		// are skipped.
		int dx = -1;
		// The loop checks dx = -1, then dx = +1. Every path adds 2, so it ends after the
		// right-hand side.
		do {
			if (dx > 1)
				break;
			int cX;
			if ((cX = headX + dx) < 0) {
				if (!this.wrapAround) {
					dx += 2;
					continue;
				}
				cX = 23;
			}
			else if (cX >= 24) {
				if (!this.wrapAround) {
					dx += 2;
					continue;
				}
				cX = 0;
			}
			if (this.board[cX][headY] == null || this.board[cX][headY].isBuilding) {
				isHeadPossible = false;
				break;
			}
			if (this.board[cX][headY].isStreet) {
				boolean isCross = false;
				for (int k = 0; k < curr.length; k++) {
					if (curr[k][1] != cX || curr[k][2] != headY)
						continue;
					isCross = true;
					break;
				}
				if (!isCross) {
					isHeadPossible = false;
					break;
				}
			}
			dx += 2;
		} while (true);
		// The vertical pass runs only if both horizontal neighbours passed.
		if (isHeadPossible)
			for (int dy = -1; dy <= 1; dy += 2) {
				int cY;
				if ((cY = headY + dy) < 0) {
					if (!this.wrapAround)
						continue;
					cY = boardRows - 1;
				}
				else if (cY >= boardRows) {
					if (!this.wrapAround)
						continue;
					cY = 0;
				}
				if (this.board[headX][cY] == null || this.board[headX][cY].isBuilding) {
					isHeadPossible = false;
					break;
				}
				if (this.board[headX][cY].isStreet) {
					boolean isCross = false;
					for (int k = 0; k < curr.length; k++) {
						if (curr[k][1] != headX || curr[k][2] != cY)
							continue;
						isCross = true;
						break;
					}
					if (!isCross) {
						isHeadPossible = false;
						break;
					}
				}
			}
		// When the new head would be enclosed, the snake is rebuilt from scratch instead. Food
		// under the viewport's cells is dropped first; a regular or level-up food lost this way is
		// spawned again once the board is rebuilt. The local copy carries growthLeft across
		// reset().
		if (isHeadPossible) {
			int foodType = 0xFF;
			for (int i1 = 0; i1 < this.viewport.cells.size(); i1++) {
				int snakeCell[] = (int[]) this.viewport.cells.elementAt(i1);
				Tile tile;
				if (this.board[snakeCell[0]][snakeCell[1]] != null && (tile = this.board[snakeCell[0]][snakeCell[1]]).isBuilding) {
					if (tile.type == 0x50
							|| tile.type == 0x55)
						foodType = tile.type;
					this.pickups.removeElement(tile);
				}
			}
			int growthLeft = this.viewport.growthLeft;
			this.viewport.reset();
			this.viewport.growthLeft = growthLeft;
			refreshBoard();
			if (foodType != 0xFF)
				spawnItem(foodType);
			for (int j1 = 0; j1 < curr.length; j1++)
				curr[j1] = null;
			return;
		}
		// Otherwise the five cells become the new snake. If no regular or level-up food remains,
		// pendingEvent records which one to spawn later: the level-up food when the mode-2 quota
		// is exhausted, otherwise a regular one.
		this.viewport.setCells(curr);
		boolean found = false;
		for (int i1 = 0; i1 < this.pickups.size(); i1++) {
			Building bld;
			if ((bld = (Building) this.pickups.elementAt(i1)).type == 0x50
					|| bld.type == 0x55) {
				found = true;
				break;
			}
		}
		if (!found)
			this.pendingEvent = this.tiltEnabled && this.bonusCount == 0 ? 0x55
																		: 0x50;
	}

	/**
	 * Resets the pressed-button offset and places the back button in board coordinates, as paint()
	 * draws it after translating. The button is centred across the 217-pixel board and vertically
	 * centred on the top of the down-arrow zone. menuBarWidth is the down zone's height minus one.
	 */
	public final void updateLayout() {
		this.arrowOffsetX = 0;
		this.arrowOffsetY = 0;
		this.menuBarWidth = this.downZoneBottom - this.downZoneTop;
		this.backButtonX = 217 - this.backButton.getWidth() >> 1;
		this.backButtonY = this.downZoneTop - this.boardY - (this.backButton
				.getHeight() >> 1);
	}

	/**
	 * Pokazuje pytanie o sterowanie czujnikiem ruchu albo prośbę o kalibrację, jeśli są potrzebne.
	 */
	private boolean showMotionPrompt() {
		// The tilt hint is shown only once, guarded by tiltHintShown. Code 400 goes both into
		// dialogState and into the Dialog, and state 32 keeps layout() idle meanwhile.
		if (MainMidlet.instance.tiltSupported) {
			if (!MainMidlet.instance.tiltHintShown) {
				MainMidlet.instance.tiltHintShown = true;
				MainMidlet.dialogState = 400;
				MainMidlet.navigator.enqueue(new Dialog(
						"Możesz kierować wężem przy pomocy wbudowanego czujnika ruchu. Wystarczy przechylać telefon a wąż będzie posłusznie pełzł tam gdzie chcesz. Błękitne kółko oznacza aktualne wychylenie. Jeżeli kółko jest nad czarną kropką, to telefon jest w pozycji neutralnej, czyli nie wskazuje żadnego kierunku. Czy chcesz włączyć sterowanie czujnikiem ruchu?",
						new String[] {"Tak", "Nie"}, 400));
				prepareDialog();
				this.gameState = 32;
				return true;
			}
			if (MainMidlet.instance.tiltCalibrated) {
				MainMidlet.dialogState = 401;
				MainMidlet.navigator.enqueue(new Dialog(
						"Czujnik ruchu nie jest skalibrowany. Ustaw telefon w pozycji, w której będzie toczyć się gra i naciśnij 'OK'.",
						GameView.okLabels, 401,
						this.cursor));
				prepareDialog();
				this.gameState = 32;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns to play through the arrow-flash sequence from state 16, so the arrows flash and the
	 * countdown runs before the snake moves again.
	 */
	public final void resumeGame() {
		resume();
		this.boardDirty = true;
		this.animationPending = true;
		this.gameState = 16;
	}

	/**
	 * Advances the session by one frame of GameView.frameDelta milliseconds. Nothing happens while
	 * the session is not running or is frozen by a dialog. Queued first-seen food hints take
	 * priority over everything else in that frame.
	 */
	public final synchronized void layout() {
		if (!this.running || !this.active)
			return;
		// The hint list opens a dialog, so the game is frozen first. Code 260 identifies that
		// list.
		if (!this.pendingMessages.isEmpty()) {
			prepareDialog();
			MainMidlet.showList(this.pendingMessages, 260);
			this.pendingMessages.removeAllElements();
			return;
		}
		switch (this.gameState) {
		case 1: // odliczanie "3 2 1 START"
			// One label per second: "3", "2", "1", then "START", which stays up while state 9
			// slides it away.
			if ((this.stateTimer += GameView.frameDelta) >= 1000) {
				this.boardDirty = true;
				this.stateTimer = 0;
				if (++this.countdownIndex >= this.countdownLabels.length - 1) {
					this.countdownIndex = this.countdownLabels.length - 1;
					this.gameState = 9;
				}
			}
			return;
		case 3: // plansza z numerem nowego poziomu
			// The banner stays for 2 s. Then the level's first regular food is placed and, if no
			// offer is made, play waits for a direction in state 7.
			if ((this.bonusTimer = (int) (this.bonusTimer + GameView.frameDelta)) >= 2000) {
				spawnItem(0x50);
				prepareDialog();
				if (!offerBonus(3))
					startGame();
			}
			return;
		case 4: // rozwijanie menu pauzy
			if (this.menuWidthStep != 0) {
				// The menu grows by a fixed step each frame, clamped to its target size and kept
				// centred. With steps of (max - start) / 6 + 1 it opens in at most six frames.
				this.menuRect[2] += this.menuWidthStep;
				if (this.menuRect[2] >= this.menuMaxWidth) {
					this.menuRect[2] = this.menuMaxWidth;
					this.menuWidthStep = 0;
				}
				this.menuRect[0] = this.width - this.menuRect[2] >> 1;
			}
			if (this.menuHeightStep != 0) {
				this.menuRect[3] += this.menuHeightStep;
				if (this.menuRect[3] >= this.menuMaxHeight) {
					this.menuRect[3] = this.menuMaxHeight;
					this.menuHeightStep = 0;
				}
				this.menuRect[1] = this.height - this.menuRect[3] >> 1;
			}
			if (this.menuWidthStep == 0 && this.menuHeightStep == 0)
				this.gameState = 5;
			this.fullRedraw = true;
			return;
		case 5: // menu pauzy, animacja strzałek przewijania
			// Bounces arrowIndex between 0 and the last offset to animate the scroll arrows.
			if ((MainMidlet.arrowIndex += MainMidlet.arrowStep) <= 0 || MainMidlet.arrowIndex >= MainMidlet.arrowOffsets.length - 1)
				MainMidlet.arrowStep = -MainMidlet.arrowStep;
			this.fullRedraw = true;
			return;
		case 6: // zwijanie menu pauzy
			if (this.menuWidthStep != 0) {
				// Closing mirrors opening, down to the 40×30 starting size. The menu objects are
				// then released and play resumes in state 2.
				this.menuRect[2] -= this.menuWidthStep;
				if (this.menuRect[2] <= 40) {
					this.menuRect[2] = 40;
					this.menuWidthStep = 0;
				}
				this.menuRect[0] = this.width - this.menuRect[2] >> 1;
			}
			if (this.menuHeightStep != 0) {
				this.menuRect[3] -= this.menuHeightStep;
				if (this.menuRect[3] <= 30) {
					this.menuRect[3] = 30;
					this.menuHeightStep = 0;
				}
				this.menuRect[1] = this.height - this.menuRect[3] >> 1;
			}
			if (this.menuWidthStep == 0 && this.menuHeightStep == 0) {
				this.menuRect = null;
				for (int i = 0; i < this.menuItems.length; i++)
					this.menuItems[i] = null;

				this.menuItems = null;
				this.menuFont = null;
				this.gameState = 2;
				GameView.limitFrameRate = false;
				GameView.steeringEnabled = true;
			}
			this.fullRedraw = true;
			return;
		case 7: // oczekiwanie na wybór kierunku, pulsujący pasek
			this.fullRedraw = true;
			// Every 70 ms the prompt colour moves one palette step and reverses at either end, so
			// a sweep across the nine colours takes eight steps.
			if ((this.stateTimer += GameView.frameDelta) >= 70) {
				this.stateTimer = 0;
				this.colorIndex += this.colorStep;
				if (this.colorIndex <= 0 || this.colorIndex >= this.colors.length - 1)
					this.colorStep = -this.colorStep;
			}
			return;
		case 8: // skracanie węża segment po segmencie
			// Each bonusDelay ms the front segment is removed. Its cell becomes the head's cell,
			// and the head tile is chosen from the removed segment's type group. Shrinking stops
			// once segments + 2 <= 5, that is, when three segments remain.
			if ((this.stateTimer += GameView.frameDelta) > this.bonusDelay) {
				this.stateTimer = 0;
				this.boardDirty = true;
				Viewport snake = this.viewport;
				boolean shrunk;
				if (snake.segments.size() + 2 <= 5)
					shrunk = false;
				else {
					Tile first = (Tile) snake.segments.firstElement();
					snake.segments.removeElementAt(0);
					snake.game.board[snake.head.col][snake.head.row] = null;
					switch (first.type) {
					case 48:
					case 49:
					case 50:
						snake.head = snake.northTile;
						break;
					case 51:
					case 52:
					case 53:
						snake.head = snake.eastTile;
						break;
					case 54:
					case 55:
					case 56:
						snake.head = snake.southTile;
						break;
					case 57:
					case 58:
					case 59:
						snake.head = snake.westTile;
						break;
					}
					snake.head.moveTo(first.col, first.row, snake.game.board);
					first.unload();
					snake.headCol = snake.head.col;
					snake.headRow = snake.head.row;
					shrunk = true;
				}
				// Once shrinking is done, the stored dialog code decides what follows. 203
				// restarts play. 207 may first offer a bonus, which is shortening when the snake
				// is 150 or longer. 271 spawns the deferred food. prepareMove() and finishMove()
				// bracket the dispatch, and pendingEvent is cleared afterwards in every case.
				if (!shrunk) {
					this.viewport.prepareMove();
					prepareDialog();
					switch (MainMidlet.dialogState) {
					case 203:
						MainMidlet.dialogState = 0;
						startGame();
						break;
					case 207:
						if (!offerBonus(this.viewport.length() >= 150 ? 2 : 1)) {
							MainMidlet.dialogState = 0;
							startGame();
						}
						break;
					case 271:
						MainMidlet.dialogState = 0;
						if (this.pendingEvent != 0xFF)
							this.spawnItem(this.pendingEvent);
						startGame();
						break;
					}
					this.viewport.finishMove();
					this.pendingEvent = 0xFF;
				}
			}
			return;
		case 9: // wjazd napisu odliczania
			this.fullRedraw = true;
			// Each frame moves the panel to the next precomputed y. After the last one the labels
			// are freed and play starts. A restored game spawns its saved pending food and a new
			// game a regular food, after which a random bonus offer may follow.
			this.countdownY = this.countdownOffsets[this.countdownStep];
			if (++this.countdownStep >= this.countdownOffsets.length) {
				for (int i = 0; i < this.countdownLabels.length; i++)
					this.countdownLabels[i] = null;

				this.countdownLabels = null;
				this.countdownOffsets = null;
				this.gameState = 2;
				GameView.steeringEnabled = true;
				GameView.limitFrameRate = false;
				if (this.restored) {
					if (this.pendingEvent != 0xFF)
						spawnItem(this.pendingEvent);
					this.pendingEvent = 0xFF;
				}
				else
					spawnItem(0x50);
				offerBonus(0);
			}
			return;
		case 10: // pomoc przed pierwszą grą
			// Shows help 263 in mode 2 and 261 in mode 1. State 11 then waits for that dialog to
			// close.
			this.gameState = 11;
			MainMidlet.showHelp(this.mode == 2 ? 263 : 261);
			return;
		case 11:
			// Waits until no dialog is open (dialogState 0), then shows the tilt prompts, or
			// starts the arrow flash if no prompt is needed.
			if (MainMidlet.dialogState == 0 && !showMotionPrompt()) {
				this.boardDirty = true;
				this.animationPending = true;
				this.gameState = 16;
			}
			return;
		// States 16 to 20 each last 200 ms and mark the board dirty, so paint() alternates plain
		// and highlighted arrows. After state 20, the tutorial in 21–24 runs only while the static
		// introDone is unset; otherwise the countdown starts.
		case 16: // miganie strzałek sterujących
			if ((this.stateTimer += GameView.frameDelta) >= 200) {
				this.boardDirty = this.animationPending = true;
				this.gameState = 17;
				this.stateTimer = 0;
			}
			return;
		case 17:
			if ((this.stateTimer += GameView.frameDelta) >= 200) {
				this.boardDirty = this.animationPending = true;
				this.gameState = 18;
				this.stateTimer = 0;
			}
			return;
		case 18:
			if ((this.stateTimer += GameView.frameDelta) >= 200) {
				this.boardDirty = this.animationPending = true;
				this.gameState = 19;
				this.stateTimer = 0;
			}
			return;
		case 19:
			if ((this.stateTimer += GameView.frameDelta) >= 200) {
				this.boardDirty = this.animationPending = true;
				this.gameState = 20;
				this.stateTimer = 0;
			}
			return;
		case 20:
			if ((this.stateTimer += GameView.frameDelta) >= 200) {
				this.boardDirty = this.animationPending = true;
				this.stateTimer = 0;
				if (introDone) {
					this.gameState = 1;
					return;
				}
				introDone = true;
				this.gameState = 21;
			}
			return;
		case 21:
			// States 21–24 each highlight one arrow for one second, in the order up, left, down,
			// right. State 24 then hands over to the countdown.
			if ((this.stateTimer += GameView.frameDelta) >= 1000) {
				this.boardDirty = this.animationPending = true;
				this.stateTimer = 0;
				this.gameState = 22;
			}
			return;
		case 22:
			if ((this.stateTimer += GameView.frameDelta) >= 1000) {
				this.boardDirty = this.animationPending = true;
				this.stateTimer = 0;
				this.gameState = 23;
			}
			return;
		case 23:
			if ((this.stateTimer += GameView.frameDelta) >= 1000) {
				this.boardDirty = this.animationPending = true;
				this.stateTimer = 0;
				this.gameState = 24;
			}
			return;
		case 24:
			if ((this.stateTimer += GameView.frameDelta) >= 1000) {
				this.boardDirty = true;
				this.stateTimer = 0;
				this.gameState = 1;
			}
			return;
		// No timer advances in state 32. It changes only when gameState is set from outside
		// layout(), for example by resumeGame(), startGame() or beginRound().
		case 32:
			return;
		case 33:
			// State 33 skips help and goes straight to the tilt prompts, or to the arrow flash
			// when neither prompt is needed.
			if (!showMotionPrompt()) {
				this.boardDirty = true;
				this.animationPending = true;
				this.gameState = 16;
			}
			return;
		default:
			// animacja kafelków
			int i = 0;
			// Eight tile-animation channels each advance one frame when their clock passes 30 ms
			// plus the current frame's duration, wrapping at their frame count. i records that
			// something changed, so the board is repainted.
			for (int j = 0; j < 8; j++) {
				if ((Tile.frameClock[j] = (int) (Tile.frameClock[j] + GameView.frameDelta)) >= 30 + Tile.frameDurations[j][Tile.frameTable[j]]) {
					Tile.frameClock[j] = 0;
					i = 1;
					if (++Tile.frameTable[j] >= Tile.frameCount[j])
						Tile.frameTable[j] = 0;
				}
			}
			// Positive arrow timers count down by the frame time, and the board keeps redrawing
			// while any of them is running.
			for (int k = 0; k < this.blockTimers.length; k++)
				if (this.blockTimers[k] > 0) {
					i = 1;
					this.blockTimers[k] = (int) (this.blockTimers[k] - GameView.frameDelta);
				}
			if (i != 0) {
				this.boardDirty = true;
			}
			// efekty unoszących się napisów
			if ((this.stateTimer += GameView.frameDelta) >= 30) {
				// Effects advance every 30 ms. Finished ones are recycled and dropped; the rest
				// are stepped and copied into spareEffects, which then becomes the live list.
				this.stateTimer = 0;
				int length;
				if ((length = this.effects.size()) > 0) {
					this.fullRedraw = true;
					for (int k = 0; k < length; k++) {
						FloatingText fontje;
						if ((fontje = (FloatingText) this.effects.elementAt(k)).done) {
							fontje.recycle();
							continue;
						}
						FloatingText ft = fontje;
						switch (ft.kind) {
						case 0:
						case 3:
							if (++ft.frame >= ft.offsets.length) {
								ft.frame = ft.offsets.length - 1;
								ft.done = true;
							}
							break;
						case 1:
							if (++ft.frame >= ft.images.length) {
								ft.frame = ft.images.length - 1;
								ft.done = true;
							}
							break;
						case 2:
							// A kind-2 effect follows the current end of the time bar and cycles
							// its images, while frame2 walks through the offsets once.
							ft.x = 1 + MainMidlet.gameState.getTimePercent();
							if (++ft.frame >= ft.images.length)
								ft.frame = 0;
							if (++ft.frame2 >= ft.offsets.length) {
								ft.frame2 = ft.offsets.length - 1;
								ft.done = true;
							}
							break;
						}
						this.spareEffects.addElement(fontje);
					}
					Vector swap = this.effects;
					this.effects = this.spareEffects;
					this.spareEffects = swap;
					this.spareEffects.removeAllElements();
				}
			}
			// Worked example: 50 ms frames at stepDelay 138 give 12800 / 138 = 92 units. The
			// 768-unit threshold is passed on the ninth frame, about 450 ms.
			this.elapsedTime += this.tickDelta = ((int) GameView.frameDelta << 8)
					/ this.stepDelay;
			// upływ czasu
			if (this.timed && !this.timerStopped) {
				// Timed mode drains the clock by the same units. When it runs out, the game
				// freezes, a sound plays and dialog 220 opens, and this frame's move is skipped.
				this.timeLeft -= this.tickDelta;
				this.timeBarDirty = true;
				if (this.timeLeft <= 0) {
					MainMidlet.soundManager.enqueuePlay(6);
					this.timeLeft = 0;
					prepareDialog();
					MainMidlet.dialogState = 220;
					MainMidlet.gameCanvas.showMenuDelayed("Koniec czasu. Czy chcesz się uratować?",
							new String[] {
									"Tak", "Anuluj"
							});
					return;
				}
			}
			// ruch węża
			if ((this.stepAccumulator += this.tickDelta) >= 768) {
				// The current direction is read under the snake's lock and the key queue under its
				// own lock, with a yield in between.
				this.boardDirty = true;
				this.stepAccumulator = 0;
				Viewport snake = this.viewport;
				int move = Integer.MIN_VALUE;
				int snakeMove;
				synchronized (snake) {
					snakeMove = snake.direction;
				}
				Thread.yield();
				synchronized (GameView.pendingKeys) {
					Vector keys;
					if ((keys = GameView.pendingKeys).size() > 0) {
						// Only the oldest queued key is used per move. If it is at least seven
						// step periods old ((age << 8) / stepDelay >= 1792, e.g. 378 ms at
						// stepDelay 54), the whole queue is dropped; otherwise only that key is
						// taken.
						KeyEvent activeKey = (KeyEvent) keys.firstElement();
						// zbyt stare naciśnięcia są odrzucane
						if ((System.currentTimeMillis() - activeKey.time << 8)
								/ snake.game.stepDelay >= 1792)
							keys.removeAllElements();
						else
							keys.removeElementAt(0);
						// Keys -1..-4 map to directions 0 up, 1 down, 2 left, 3 right. A key
						// asking for the exact reverse of the current direction is ignored.
						switch (activeKey.keyCode) {
						case -4:
							if (snakeMove != 2)
								move = 3;
							break;
						case -3:
							if (snakeMove != 3)
								move = 2;
							break;
						case -2:
							if (snakeMove != 0)
								move = 1;
							break;
						case -1:
							if (snakeMove != 1)
								move = 0;
							break;
						}
					}
				}
				synchronized (snake) {
					if (move != Integer.MIN_VALUE)
						snake.nextDirection = move;
				}
				boolean blocked = false;
				// While pauseTicks is positive and more than three segments remain, the head stays
				// put but the tail code below still runs. Each such step therefore uses up a
				// growth step or drops the tail segment.
				if (snake.pauseTicks > 0 && snake.segments.size() > 3) {
					snake.pauseTicks--;
					snake.game.moveResult = 0;
				}
				else {
					snake.pauseTicks = 0;
					int headX = snake.headCol;
					int headY = snake.headRow;
					int segmentType = 0xFF;
					int oldX = snake.head.col;
					int oldY = snake.head.row;
					int directionCode;
					synchronized (snake) {
						directionCode = snake.nextDirection;
						snake.direction = directionCode;
						// Direction 0 decreases the row, 1 increases it, 2 decreases the column
						// and 3 increases it.
						switch (directionCode) {
						case 0:
							headY--;
							break;
						case 1:
							headY++;
							break;
						case 2:
							headX--;
							break;
						case 3:
							headX++;
							break;
						}
					}
					// A move changes only one coordinate, so a single wrap check in the else-if
					// chain is enough.
					if (snake.game.wrapAround) {
						if (headX < 0)
							headX = 23;
						else if (headX >= 24)
							headX = 0;
						else if (headY < 0)
							headY = boardRows - 1;
						else if (headY >= boardRows)
							headY = 0;
					}
					SnakeGame game = snake.game;
					game.collision = null;
					// Classifies the target cell. Food gives 3, a wall 1 and outside the board 4.
					// An isStreet tile gives 2, except types 64–67 when growthLeft is 0, which
					// count as free.
					if (headX >= 0 && headY >= 0 && headX < 24 && headY < boardRows) {
						if (game.board[headX][headY] != null) {
							Tile tile;
							if ((tile = game.board[headX][headY]).isBuilding) {
								game.collision = (Building) tile;
								game.moveResult = 3;
							}
							else if (tile.isStreet) {
								if (game.viewport.growthLeft > 0)
									game.moveResult = 2;
								else
									switch (tile.type) {
									case 64:
									case 65:
									case 66:
									case 67:
										game.moveResult = 0;
										break;
									default:
										game.moveResult = 2;
										break;
									}
							}
							else if (tile.isWall)
								game.moveResult = 1;
							else
								game.moveResult = 0;
						}
						else
							game.moveResult = 0;
					}
					else
						game.moveResult = 4;
					// Only a free cell or food lets the head advance. Any other result leaves the
					// snake where it is, skips the tail update, and is handled as a lost life
					// below.
					blocked = game.moveResult != 0 && game.moveResult != 3;
					if (!blocked) {
						// The old head cell becomes a body segment whose type follows from the old
						// head type and the new direction. The head is then swapped to one of the
						// viewport's four head tiles, chosen by direction, and moved. The new
						// segment goes in at index 0, so segments run from head to tail.
						switch (directionCode) {
						case 0:
							switch (snake.head.type) {
							case 60:
								segmentType = 55;
								break;
							case 62:
								segmentType = 57;
								break;
							case 63:
								segmentType = 53;
								break;
							}
							snake.head = snake.southTile;
							break;
						case 1:
							switch (snake.head.type) {
							case 61:
								segmentType = 49;
								break;
							case 62:
								segmentType = 59;
								break;
							case 63:
								segmentType = 51;
								break;
							}
							snake.head = snake.northTile;
							break;
						case 2:
							switch (snake.head.type) {
							case 60:
								segmentType = 54;
								break;
							case 61:
								segmentType = 50;
								break;
							case 63:
								segmentType = 52;
								break;
							}
							snake.head = snake.eastTile;
							break;
						case 3:
							switch (snake.head.type) {
							case 60:
								segmentType = 56;
								break;
							case 61:
								segmentType = 48;
								break;
							case 62:
								segmentType = 58;
								break;
							}
							snake.head = snake.westTile;
							break;
						}
						Tile sectionTile = new Tile(segmentType, oldX, oldY);
						sectionTile.occupy(snake.game.board);
						Tile newTile = snake.head;
						snake.headCol = headX;
						snake.headRow = headY;
						newTile.moveTo(headX, headY, snake.game.board);
						snake.segments.insertElementAt(sectionTile, 0);
					}
				}
				// Growth is paid out one step per move by leaving the tail in place. Otherwise the
				// last segment is removed, and the tail tile, picked by that segment's type, moves
				// into its cell.
				if (!blocked) {
					if (snake.growthLeft > 0)
						snake.growthLeft--;
					else {
						int last = snake.segments.size() - 1;
						Tile tile = (Tile) snake.segments.elementAt(last);
						snake.segments.removeElementAt(last);
						snake.game.board[snake.tail.col][snake.tail.row] = null;
						switch (tile.type) {
						case 48:
						case 56:
						case 58:
							snake.tail = snake.tailWest;
							break;
						case 49:
						case 51:
						case 59:
							snake.tail = snake.tailEast;
							break;
						case 50:
						case 52:
						case 54:
							snake.tail = snake.tailSouth;
							break;
						case 53:
						case 55:
						case 57:
							snake.tail = snake.tailNorth;
							break;
						}
						snake.tail.moveTo(tile.col, tile.row, snake.game.board);
						tile.unload();
						snake.growthLeft = 0;
					}
				}
				switch (this.moveResult) {
				case 1:
				case 4:
					loseLife("Wąż uderzył w przeszkodę!");
					break;

				case 2:
					loseLife("Wąż się ugryzł!");
					break;

				case 3: {
					Building bld = this.collision;
					this.collision = null;
					this.pickups.removeElement(bld);
					int points;
					// Points are the food's cost times the multiplier, and a total below zero is
					// clamped to 0. Unless the points are 0, a floating label appears at the cell
					// centre (col × 9 + 4).
					if ((this.score += points = bld.cost * this.scoreMultiplier) < 0L)
						this.score = 0L;
					if (points != 0)
						this.effects.addElement(new FloatingText(
								0,
								this.boardX + bld.col * 9 + 4,
								this.boardY + bld.row * 9, Integer
										.toString(points)));
					this.scoreDirty = true;
					switch (bld.type) {
					// Type 80 (0x50) adds one growth step. In timed mode it also adds 25600 units
					// (100 × 256) to the clock. Reaching a full bar restarts the clock at
					// two-thirds and awards 100 × multiplier extra points, e.g. 300 at multiplier
					// 3.
					case 80:
						this.viewport.growthLeft++;
						if (this.timed) {
							this.timeBarDirty = true;
							if (!this.timerStopped && (this.timeLeft += 25600) >= this.timeLimit) {
								resetTimer();
								this.score += 100 * this.scoreMultiplier;
								MainMidlet.soundManager.enqueuePlay(5);
								this.effects.addElement(new FloatingText(
										3,
										this.width - 10,
										this.timeBarRowY, new Long(100 * this.scoreMultiplier)));
								this.effects.addElement(new FloatingText(
										2,
										(this.timeLimit - this.timeLeft) * 238 / this.timeLimit,
										this.timeBarRowY + 1, this.timeBarImage));
							}
						}
						// In mode 2 each regular food lowers bonusCount. At zero, the level-up
						// food replaces the next regular one.
						if (this.tiltEnabled) {
							this.hudDirty = true;
							if (--this.bonusCount <= 0)
								spawnItem(0x55);
							else
								spawnItem(0x50);
						}
						else
							spawnItem(0x50);
						// Mode 1 adds a random special food after every third regular food.
						if (this.mode == 1 && ++this.foodCounter >= 3) {
							this.foodCounter = 0;
							spawnRandomItem();
						}
						break;

					case 81:
						// Type 81 adds twelve growth steps, 82 adds four pauseTicks steps, and 86
						// lowers stepDelay by 4 ms down to a floor of 10.
						this.viewport.growthLeft += 12;
						break;

					case 82:
						this.viewport.pauseTicks += 4;
						break;

					case 85: // przejście na kolejny poziom
						// Level-up adds the next item category and shortens the food quota by 2
						// (15, 13, 11, 9, 7, then 5 from then on). It raises the multiplier up to
						// 20, lowers stepDelay by 7 ms down to 10, adds clock time and shows the
						// level banner in state 3.
						addItemCategory(++this.bonusLevel);
						this.bonusLimit -= 2;
						if (this.bonusLimit < 5)
							this.bonusLimit = 5;
						this.bonusCount = this.bonusLimit;
						this.scoreMultiplier++;
						if (this.scoreMultiplier > 20)
							this.scoreMultiplier = 20;
						this.scoreDirty = true;
						this.hudDirty = true;
						this.timeBarDirty = true;
						this.bonusTimer = 0;
						if ((this.stepDelay -= 7) < 10)
							this.stepDelay = 10;
						// The added 25600 units can overshoot the limit. drainTimer() then sets
						// the clock to timeLimit - 1.
						if (!this.timerStopped && (this.timeLeft += 25600) > this.timeLimit)
							drainTimer();
						this.gameState = 3;
						GameView.limitFrameRate = true;
						break;

					case 86:
						if ((this.stepDelay -= 4) < 10)
							this.stepDelay = 10;
						break;

					case 87:
						// Type 87 raises the multiplier up to 20, 88 lowers it but never below 1,
						// and 89 fills the clock to timeLimit - 1.
						this.scoreMultiplier++;
						if (this.scoreMultiplier > 20)
							this.scoreMultiplier = 20;
						this.scoreDirty = true;
						MainMidlet.soundManager.enqueuePlay(2);
						break;

					case 88:
						if (--this.scoreMultiplier <= 0)
							this.scoreMultiplier = 1;
						else
							this.scoreDirty = true;
						MainMidlet.soundManager.enqueuePlay(5);
						break;

					case 89:
						drainTimer();
						this.timeBarDirty = true;
						break;

					case 90:
						// Type 90 freezes the game and asks through dialog 235 whether to take an
						// extra life.
						prepareDialog();
						MainMidlet.dialogState = 235;
						MainMidlet.gameCanvas.showMenuDelayed(
								"Uwaga w specjalnej promocji możesz teraz zyskać dodatkowe życie! Pamiętaj, że to oferta promocyjna, niedostępna normalnie! Decydujesz się?",
								new String[] {
										"Tak", "Nie"
								});
						break;

					case 91:
						// Type 91 costs a life, handled the same way as a collision.
						loseLife("O nie! CZACHA!");
						break;

					}
					bld.unload();
					break;
				}
				}
				// pokarm znika po określonej liczbie ruchów
				for (int j1 = 0; j1 < this.pickups.size(); j1++) {
					// Each step ages every pickup by one. Those that reach zero leave the board;
					// survivors go to spare, which then becomes the live list.
					Building block = (Building) this.pickups.elementAt(j1);
					Building building = block;
					if (--block.range <= 0) {
						this.board[building.col][building.row] = null;
						building.unload();
					}
					else
						this.spare.addElement(building);
				}

				Vector swap = this.pickups;
				this.pickups = this.spare;
				this.spare = swap;
				this.spare.removeAllElements();
				// Mode 2 spawns a random special food every 40 moves.
				if (this.mode == 2 && ++this.foodCounter >= 40) {
					this.foodCounter = 0;
					spawnRandomItem();
				}
			}
			// spawnItem() found no cell for a regular or level-up food. The snake is shortened,
			// keeping its length as growth, and dialog 270 tells the player.
			if (this.boardFull) {
				moveSnake();
				prepareDialog();
				MainMidlet.dialogState = 270;
				MainMidlet.gameCanvas
						.showMenuTitle("Na planszy zabrakło miejsca! Wąż zostaje skrócony, ale cały czas będzie rósł.");
				this.boardFull = false;
			}
			return;
		}
	}

	/**
	 * Shortens the snake first so the board is playable again, then freezes the game and shows a
	 * message. Losing the last life keeps lives at 0 and offers new lives through dialog 200;
	 * otherwise dialog 206 is used. Each call also raises turnsSinceHint, which offerBonus(1)
	 * checks.
	 */
	private void loseLife(String reason) {
		MainMidlet.soundManager.enqueuePlay(1);
		moveSnake();
		prepareDialog();
		StringBuffer msg = new StringBuffer(400);
		msg.append(reason);
		this.turnsSinceHint++;
		if (--this.lives <= 0) {
			this.lives = 0;
			msg.append(" Nie masz już żyć :( Ale nie wszystko stracone! Wybierz 'Nowe życia' aby grać dalej. ");
			if (this.extraLives == 0)
				msg.append("Dostaniesz aż 2 dodatkowe życia!");
			else
				msg.append("Dostaniesz aż CZTERY dodatkowe życia!");
			MainMidlet.dialogState = 200;
			MainMidlet.gameCanvas.showMenuDelayed(
					msg.toString(), new String[] {
							"Nowe życia", "Koniec gry"
					});
		}
		else {
			msg.append(" Tracisz jedno życie!");
			MainMidlet.dialogState = 206;
			MainMidlet.gameCanvas.showMenuTitle(msg.toString());
		}
		this.scoreDirty = true;
	}

	/**
	 * Rebuilds the board from the entity lists. It clears every cell, then places pickups,
	 * obstacles, segments, head and tail in that order, so a later entity overwrites an earlier
	 * one in the same cell. Needed after bulk changes, since single moves update cells one by one.
	 */
	private void refreshBoard() {
		for (int i = 0; i < this.board.length; i++) {
			for (int j = 0; j < this.board[i].length; j++)
				this.board[i][j] = null;

		}
		for (int i = 0; i < this.pickups.size(); i++) {
			Building block = (Building) this.pickups.elementAt(i);
			block.occupy(this.board);
		}
		for (int i = 0; i < this.obstacles.size(); i++) {
			Tile obstacle = (Tile) this.obstacles.elementAt(i);
			obstacle.occupy(this.board);
		}
		for (int i = 0; i < this.viewport.segments.size(); i++) {
			Tile segment = (Tile) this.viewport.segments.elementAt(i);
			segment.occupy(this.board);
		}
		this.viewport.head.occupy(this.board);
		this.viewport.tail.occupy(this.board);

	}

	/**
	 * Sets the clock to two-thirds of the limit: (204800 << 1) / 3 = 136533, shown as 158 of 238
	 * bar pixels. Once the timer was stopped it does nothing, so the bar stays where stopTimer()
	 * left it.
	 */
	public final synchronized void resetTimer() {
		if (this.timerStopped)
			return;
		this.timeLeft = (this.timeLimit << 1) / 3;
		this.timeBarDirty = true;
	}

	/**
	 * Sets the clock one unit below the limit, shown as (204799 × 238) / 204800 = 237 of 238 bar
	 * pixels.
	 */
	public final synchronized void drainTimer() {
		this.timeLeft = this.timeLimit - 1;
		this.timeBarDirty = true;
	}

	/**
	 * Recycles every effect and unloads every pickup, in both lists, and every obstacle, leaving
	 * all lists empty. The board array is left as it is, so callers rebuild it with refreshBoard()
	 * or discard it.
	 */
	private void clearEntities() {
		for (int i = 0; i < this.spareEffects.size(); i++) {
			FloatingText message = (FloatingText) this.spareEffects.elementAt(i);
			message.recycle();
		}

		this.spareEffects.removeAllElements();
		for (int i = 0; i < this.effects.size(); i++) {
			FloatingText message = (FloatingText) this.effects.elementAt(i);
			message.recycle();
		}

		this.effects.removeAllElements();
		for (int i = 0; i < this.spare.size(); i++) {
			Building food = (Building) this.spare.elementAt(i);
			food.unload();
		}

		this.spare.removeAllElements();
		for (int i = 0; i < this.pickups.size(); i++) {
			Building food = (Building) this.pickups.elementAt(i);
			food.unload();
		}

		this.pickups.removeAllElements();
		int i = 0;
		for (; i < this.obstacles.size(); i++) {
			Tile obstacle = (Tile) this.obstacles.elementAt(i);
			obstacle.unload();
		}

		this.obstacles.removeAllElements();
	}

	/**
	 * Starts a fresh board: it empties the entity lists, resets the snake, places obstacles unless
	 * the board was cleared, and rebuilds the board array.
	 */
	private synchronized void newBoard() {
		this.boardFull = false;
		clearEntities();
		this.viewport.reset();
		System.gc();
		if (!this.cleared) {
			int created = 0;
			int attempts = 0;
			Vector selector = new Vector(10);
			// rozmieszczenie do 8 różnych przeszkód
			while (created < 8 && attempts < 100) {
				// The ten obstacle types are loaded into selector on the first pass, and a type is
				// removed once placed. At most eight are placed, so the refill never runs a second
				// time and each type appears at most once.
				if (selector.size() == 0) {
					selector.addElement(new Integer(22));
					selector.addElement(new Integer(20));
					selector.addElement(new Integer(21));
					selector.addElement(new Integer(23));
					selector.addElement(new Integer(24));
					selector.addElement(new Integer(18));
					selector.addElement(new Integer(17));
					selector.addElement(new Integer(19));
					selector.addElement(new Integer(25));
					selector.addElement(new Integer(26));
				}
				int spawn = MainMidlet.randomInt(selector.size());
				// canPlace() decides whether the obstacle fits at the random anchor. After 100
				// failed tries the search ends, leaving fewer than eight obstacles.
				int col = MainMidlet.randomInt(22) + 1;
				int row = MainMidlet.randomInt(boardRows - 2) + 1;
				Tile obstacle;
				if ((obstacle = new Tile(((Integer) selector.elementAt(spawn))
						.intValue(), col, row)).canPlace(this.board)) {
					this.obstacles.addElement(obstacle);
					obstacle.occupy(this.board);
					created++;
					selector.removeElementAt(spawn);
					continue;
				}
				attempts++;
			}
			selector.removeAllElements();
		}
		refreshBoard();
	}

	/**
	 * Unloads and forgets every obstacle, rebuilds the board and sets cleared. newBoard() and
	 * later offers then skip obstacles for the rest of the game.
	 */
	public final synchronized void removeObstacles() {
		for (int i = 0; i < this.obstacles.size(); i++) {
			Tile obstacle = (Tile) this.obstacles.elementAt(i);
			obstacle.unload();
		}

		this.obstacles.removeAllElements();
		refreshBoard();
		this.cleared = true;
		this.boardDirty = true;
	}

	/**
	 * Fills the clock and freezes it. timerStopped blocks both the countdown in the play step and
	 * resetTimer().
	 */
	public final synchronized void stopTimer() {
		drainTimer();
		this.timerStopped = true;
	}

	/**
	 * Drops bad types from the random pool and re-spreads the weights, then removes bad pickups.
	 * Good pickups are collected into spare, the two lists swap, and refreshBoard() clears the
	 * rest from the grid. badFoodRemoved keeps later categories free of bad types.
	 */
	public final synchronized void removeBadFood() {
		Vector cache = new Vector();
		for (int i = 0; i < this.activeItems.size(); i++) {
			int slot[] = (int[]) this.activeItems.elementAt(i);
			if (Building.isBadType(slot[0]))
				continue;
			cache.addElement(slot);
		}

		this.activeItems.removeAllElements();
		this.activeItems = null;
		this.activeItems = cache;
		normalizeWeights();
		for (int i = 0; i < this.pickups.size(); i++) {
			Building food = (Building) this.pickups.elementAt(i);
			if (food.isBad)
				continue;
			this.spare.addElement(food);
		}

		Vector swap = this.pickups;
		this.pickups = this.spare;
		swap.removeAllElements();
		this.spare = swap;
		refreshBoard();
		this.badFoodRemoved = true;
		this.boardDirty = true;
	}

	/**
	 * Umieszcza pokarm danego typu na losowym wolnym polu planszy.
	 */
	private void spawnItem(int id) {
		// Tries up to 200 random cells that are empty on the board and free for the viewport. If
		// all fail, the first empty cell in column order is used, without the viewport check and
		// without the sound.
		int attempts = 0;
		boolean created = false;
		while (attempts < 200) {
			int col = MainMidlet.randomInt(24);
			int row = MainMidlet.randomInt(boardRows);
			if (this.board[col][row] != null
					|| !this.viewport.isFreeCell(col, row)) {
				attempts++;
				continue;
			}
			Building item;
			(item = new Building(id, col, row)).occupy(this.board);
			this.pickups.addElement(item);
			this.effects.addElement(new FloatingText(1, col, row, null));
			MainMidlet.soundManager.enqueuePlay(0);
			created = true;
			break;
		}
		if (!created) {
			for (int i = 0; i < this.board.length; i++) {
				int j = 0;
				while (j < this.board[i].length) {
					if (this.board[i][j] != null) {
						j++;
						continue;
					}
					Building item;
					(item = new Building(id, i, j)).occupy(this.board);
					this.pickups.addElement(item);
					this.effects.addElement(new FloatingText(1, i, j, null));
					created = true;
					break;
				}
				if (created)
					break;
			}
		}
		// When a placed type is shown for the first time, it is marked in the saved hint flags and
		// queued in pendingMessages, which layout() turns into a hint dialog on the next frame. If
		// no cell was found at all, only regular and level-up foods set boardFull.
		if (created) {
			int hint = hintIndex(id);
			if (!MainMidlet.instance.promptShown[hint]) {
				MainMidlet.instance.promptShown[hint] = true;
				MainMidlet.instance.saveRecordStore();
				this.pendingMessages.addElement(new Integer(id));
				return;
			}
		}
		else if (id == 0x50 || id == 0x55)
			this.boardFull = true;
	}

	/**
	 * Stops input and the session and resets the tilt sensor. With gameOver the score is
	 * submitted. If submitScore() returns true only a sound plays; otherwise the result goes to
	 * MenuScreen and requestRemote(2) is called.
	 */
	public final synchronized void endGame(boolean gameOver) {
		GameView.steeringEnabled = false;
		GameView.limitFrameRate = true;
		this.running = false;
		this.active = false;
		if (MainMidlet.instance.tiltSupported)
			MainMidlet.tiltSensor.reset();
		if (gameOver) {
			if (MainMidlet.instance.submitScore(this.mode, this.score)) {
				MainMidlet.soundManager.enqueuePlay(4);
				return;
			}
			MenuScreen.setResult(this.mode, this.score);
			MainMidlet.instance.requestRemote(2);
		}
	}

	/**
	 * Freezes play for a dialog: it disables steering, caps the frame rate and clears active so
	 * layout() stops.
	 */
	private synchronized void prepareDialog() {
		GameView.steeringEnabled = false;
		GameView.limitFrameRate = true;
		this.active = false;
	}

	/**
	 * Unfreezes play and marks every visible area dirty, so everything under the dialog is
	 * repainted. The time bar and HUD flags are set only in the modes that draw them.
	 */
	public final synchronized void resume() {
		GameView.steeringEnabled = true;
		GameView.limitFrameRate = false;
		this.active = true;
		this.fullRedraw = true;
		this.boardDirty = true;
		this.scoreDirty = true;
		if (this.timed)
			this.timeBarDirty = true;
		if (this.tiltEnabled)
			this.hudDirty = true;
	}

	/**
	 * Puts the game into state 7, where the prompt bar pulses until keyPressed() or
	 * pointerAction() picks a direction. Queued keys are discarded so presses made during a dialog
	 * do not steer the snake.
	 */
	public final synchronized void startGame() {
		this.colorIndex = 0;
		this.colorStep = 1;
		this.gameState = 7;
		GameView.limitFrameRate = false;
		this.active = true;
		this.fullRedraw = true;
		this.boardDirty = true;
		this.scoreDirty = true;
		if (this.timed)
			this.timeBarDirty = true;
		if (this.tiltEnabled)
			this.hudDirty = true;
		synchronized (GameView.pendingKeys) {
			GameView.pendingKeys.removeAllElements();
		}
	}

	/**
	 * Prepares the countdown only when no session is running. The 0..255 table becomes screen y as
	 * countdownY + raw × h / 255. At height 320, countdownY is 140 and h is 180, so 108 maps to
	 * 216 and 255 to 320, the bottom edge. While introShown is unset, help runs first (state 10)
	 * and the flag is saved; otherwise state 33 follows.
	 */
	public final synchronized void startCountdown() {
		if (!this.running) {
			this.elapsedTime = 0;
			this.tickDelta = 0;
			this.stepAccumulator = 0;
			this.stateTimer = 0;
			this.countdownIndex = 0;
			this.countdownLabels = (new String[] {
					"3", "2", "1", "START"
			});
			this.countdownY = this.height - 40 >> 1;
			this.countdownStep = 0;
			int h = this.height - this.countdownY;
			this.countdownOffsets = new int[] { 0, 0, 1, 2, 4, 7, 11, 16, 23,
					32, 42, 55, 70, 87, 108, 131, 157, 186, 219, 255 };
			for (int i = 0; i < this.countdownOffsets.length; i++)
				this.countdownOffsets[i] = this.countdownY + this.countdownOffsets[i]
						* h / 255;

			this.running = true;
			this.active = true;
			gamesPlayed++;
			if (MainMidlet.instance.introShown) {
				this.gameState = 33;
				return;
			}
			this.gameState = 10;
			MainMidlet.instance.introShown = true;
			MainMidlet.instance.saveRecordStore();

		}
	}

	/**
	 * Starts the shrink animation of state 8, storing the dialog code that layout() dispatches on
	 * when shrinking ends. The delay spreads the removals over about 2 s, capped at 150 ms each:
	 * 23 segments mean 20 removals of 100 ms, and 8 segments mean 5 removals capped at 150 ms.
	 * Effects are dropped so none linger during the animation.
	 */
	public final synchronized void beginRound(int confirm) {
		MainMidlet.dialogState = confirm;
		this.gameState = 8;
		this.stateTimer = 0;
		int segments;
		if ((segments = this.viewport.segments.size() - 5 + 2) > 0) {
			this.bonusDelay = 2000 / segments;
			if (this.bonusDelay > 150)
				this.bonusDelay = 150;
		}
		else
			this.bonusDelay = 0;
		for (int i = 0; i < this.effects.size(); i++) {
			FloatingText message = (FloatingText) this.effects.elementAt(i);
			message.recycle();
		}

		this.effects.removeAllElements();
		resume();
	}

	/**
	 * Picks one random helpful offer for the trigger and asks the player, storing the offer code
	 * as dialogState. Trigger 0 needs a second game since launch and a roll of 60 or less. Trigger
	 * 1 needs two lost lives since the last such offer, trigger 2 offers shortening, and trigger 3
	 * needs level 3 and a roll of 60 or less. Returns false when nothing was asked, so the caller
	 * continues play.
	 */
	private synchronized boolean offerBonus(int trigger) {
		int confirm = 0;
		Vector possible = new Vector();
		switch (trigger) {
		case 0:
			if (gamesPlayed < 2 || MainMidlet.randomInt(100) > 60)
				return false;
			possible.addElement(new Integer(306));
			if (!this.cleared)
				possible.addElement(new Integer(300));
			break;

		case 1:
			if (this.turnsSinceHint < 2)
				return false;
			this.turnsSinceHint = 0;
			if (!this.cleared)
				possible.addElement(new Integer(300));
			if (this.stepDelay <= 54)
				possible.addElement(new Integer(303));
			if (!this.badFoodRemoved)
				possible.addElement(new Integer(309));
			break;

		case 2:
			possible.addElement(new Integer(312));
			break;

		case 3:
			if (this.bonusLevel >= 3 && MainMidlet.randomInt(100) <= 60) {
				possible.addElement(new Integer(306));
				if (this.stepDelay <= 54)
					possible.addElement(new Integer(303));
				if (!this.badFoodRemoved)
					possible.addElement(new Integer(309));
			}
			else
				return false;
			break;
		}
		// An offer is listed only when it can still do something, so the list can end up empty.
		// For example, trigger 1 with obstacles cleared, speed above 54 ms per step and bad food
		// already removed asks nothing.
		if (possible.isEmpty())
			return false;
		confirm = ((Integer) possible.elementAt(MainMidlet.randomInt(possible
				.size()))).intValue();
		possible.removeAllElements();
		String question;
		switch (confirm) {
		case 300:
			question = "Czy chcesz ułatwić sobie grę i usunąć wszystkie przeszkody z planszy?";
			break;

		case 303:
			question = "Wąż za szybko śmiga? Może chcesz go spowolnić?";
			break;

		case 306:
			question = "Może warto dodać jedno życie? Na pewno się przyda!";
			break;

		case 309:
			question = "Czy chcesz usunąć przeszkadzajki, czyli pokarm, który przeszkadza w grze? Już do końca gry nie pojawi się ani jeden zły pokarm! Koniec z CZACHAMI i zgniłymi jabłkami!";
			break;

		case 312:
			question = "Czy chcesz skrócić węża do długości początkowej?";
			break;

		default:
			return false;
		}
		prepareDialog();
		MainMidlet.dialogState = confirm;
		MainMidlet.gameCanvas
				.showMenuDelayed(question, new String[] {
						"Tak", "Nie"
				});
		return true;
	}

	/**
	 * Writes the session in a fixed order that load() must read back identically. The order is:
	 * settings and counters, a flags byte (1 cleared, 2 bad food removed, 4 timer stopped), the
	 * mode-2 level counters, the random pool, pickups with their remaining range, obstacles, and
	 * finally the snake.
	 */
	public final void save(ByteArrayOutputStream rec) {
		MainMidlet.writeInt(rec, this.mode);
		MainMidlet.writeInt(rec, this.stepDelay);
		MainMidlet.writeLong(rec, this.score);
		// Only the low byte is written, which is enough because the multiplier stays within 1..20.
		rec.write(this.scoreMultiplier);
		MainMidlet.writeInt(rec, this.lives);
		MainMidlet.writeInt(rec, this.extraLives);
		MainMidlet.writeInt(rec, this.timeLeft);
		MainMidlet.writeInt(rec, this.timeLimit);
		MainMidlet.writeInt(rec, this.foodCounter);
		MainMidlet.writeInt(rec, this.pendingEvent);
		int flags = (this.cleared ? 1 : 0) | (this.badFoodRemoved ? 2 : 0) | (this.timerStopped ? 4 : 0);
		rec.write(flags);
		switch (this.mode) {
		case 2:
			MainMidlet.writeInt(rec, this.bonusLevel);
			MainMidlet.writeInt(rec, this.bonusCount);
			MainMidlet.writeInt(rec, this.bonusLimit);
			break;
		default:
			break;
		}
		int len = this.activeItems.size();
		MainMidlet.writeInt(rec, len);
		for (int i = 0; i < len; i++) {
			int activeItem[] = (int[]) this.activeItems.elementAt(i);
			MainMidlet.writeInt(rec, activeItem[0]);
			MainMidlet.writeInt(rec, activeItem[1]);
			MainMidlet.writeInt(rec, activeItem[2]);
		}
		len = this.pickups.size();
		MainMidlet.writeInt(rec, len);
		for (int i = 0; i < len; i++) {
			Building food = (Building) this.pickups.elementAt(i);
			MainMidlet.writeInt(rec, food.type);
			MainMidlet.writeInt(rec, food.col);
			MainMidlet.writeInt(rec, food.row);
			MainMidlet.writeInt(rec, food.range);
		}
		len = this.obstacles.size();
		MainMidlet.writeInt(rec, len);
		for (int i = 0; i < len; i++) {
			Tile obst = (Tile) this.obstacles.elementAt(i);
			MainMidlet.writeInt(rec, obst.type);
			MainMidlet.writeInt(rec, obst.col);
			MainMidlet.writeInt(rec, obst.row);
		}
		this.viewport.save(rec);
	}

	/**
	 * Restores a record written by save() for the same mode. A mode mismatch or any read failure
	 * is rethrown unchanged through sneakyThrow(). Pickups and obstacles are created without being
	 * placed, so refreshBoard() puts everything on the grid at the end, and restored makes the
	 * countdown spawn the saved pendingEvent.
	 */
	public final void load(ByteArrayInputStream rec) {
		try {
			if (this.mode != MainMidlet.readInt(rec))
				throw new Exception();
			this.stepDelay = MainMidlet.readInt(rec);
			this.score = MainMidlet.readLong(rec);
			this.scoreMultiplier = (byte) rec.read();
			this.lives = MainMidlet.readInt(rec);
			this.extraLives = MainMidlet.readInt(rec);
			this.timeLeft = MainMidlet.readInt(rec);
			this.timeLimit = MainMidlet.readInt(rec);
			this.foodCounter = MainMidlet.readInt(rec);
			this.pendingEvent = MainMidlet.readInt(rec);
			int flags = rec.read();
			this.cleared = (flags & 1) != 0;
			this.badFoodRemoved = (flags & 2) != 0;
			this.timerStopped = (flags & 4) != 0;
			switch (this.mode) {
			case 2:
				this.bonusLevel = MainMidlet.readInt(rec);
				this.bonusCount = MainMidlet.readInt(rec);
				this.bonusLimit = MainMidlet.readInt(rec);
				break;
			default:
				break;
			}
			this.activeItems.removeAllElements();
			int len = MainMidlet.readInt(rec);
			for (int i = 0; i < len; i++)
				this.activeItems.addElement(new int[] {
						MainMidlet.readInt(rec), MainMidlet.readInt(rec),
						MainMidlet.readInt(rec)
				});
			this.pickups.removeAllElements();
			len = MainMidlet.readInt(rec);
			for (int i = 0; i < len; i++) {
				Building food;
				(food = new Building(MainMidlet.readInt(rec), MainMidlet
						.readInt(rec), MainMidlet.readInt(rec))).range = MainMidlet
						.readInt(rec);
				this.pickups.addElement(food);
			}
			this.obstacles.removeAllElements();
			len = MainMidlet.readInt(rec);
			for (int i = 0; i < len; i++)
				this.obstacles.addElement(new Tile(MainMidlet.readInt(rec),
						MainMidlet.readInt(rec), MainMidlet.readInt(rec)));
			this.viewport.load(rec);
			refreshBoard();
			this.restored = true;
		}
		catch (Throwable errorlog) {
			throw sneakyThrow(errorlog);
		}
	}

	/**
	 * Dodaje do losowania kolejną grupę pokarmów dla danego poziomu.
	 */
	private void addItemCategory(int slot) {
		// Levels 1 to 5 each add two itemTable rows: 3 and 1, then 8 and 6, 7 and 9, 0 and 4, and
		// 5 and 2. Higher levels add nothing but still re-spread the weights. Rows of a bad type
		// are skipped once bad food was removed.
		switch (slot) {
		case 1:
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[3][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[3][0], this.itemTable[3][1],
						this.itemTable[3][1]
				});
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[1][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[1][0], this.itemTable[1][1],
						this.itemTable[1][1]
				});
			break;

		case 2:
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[8][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[8][0], this.itemTable[8][1],
						this.itemTable[8][1]
				});
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[6][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[6][0], this.itemTable[6][1],
						this.itemTable[6][1]
				});
			break;

		case 3:
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[7][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[7][0], this.itemTable[7][1],
						this.itemTable[7][1]
				});
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[9][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[9][0], this.itemTable[9][1],
						this.itemTable[9][1]
				});
			break;

		case 4:
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[0][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[0][0], this.itemTable[0][1],
						this.itemTable[0][1]
				});
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[4][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[4][0], this.itemTable[4][1],
						this.itemTable[4][1]
				});
			break;

		case 5:
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[5][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[5][0], this.itemTable[5][1],
						this.itemTable[5][1]
				});
			if (!this.badFoodRemoved || !Building.isBadType(this.itemTable[2][0]))
				this.activeItems.addElement(new int[] {
						this.itemTable[2][0], this.itemTable[2][1],
						this.itemTable[2][1]
				});
			break;
		}
		normalizeWeights();
	}

	/**
	 * Rysuje liczbę cyframi z obrazka, wyrównaną do lewej (0) lub prawej (1) krawędzi.
	 */
	private void drawNumber(Graphics g, int x, int y, long num, int alignment) {
		// Negative values draw nothing. Digits are extracted least significant first. Each is
		// drawn by clipping to its width and shifting the strip left by its offset, so digit 3
		// shows strip pixels 24 to 32. y is the bottom edge of the digits, and the caller's clip
		// is restored at the end.
		if (num < 0)
			return;
		int count = 0;
		if (num == 0) {
			count = 1;
			this.digits[0] = 0;
		}
		else
			for (; num > 0; num /= 10) {
				long n = num / 10;
				this.digits[count++] = (byte) (num - n * 10);
			}

		int cl[] = {
				g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight()
		};
		int cy = y - this.digitHeight;
		int cx;
		switch (alignment) {
		case 0:
			cx = x;
			// Left alignment walks rightwards from the most significant digit. Right alignment
			// starts at x with the least significant digit and moves left.
			for (int i = count - 1; i >= 0; i--) {
				byte digit;
				g.setClip(cx, cy, this.digitWidths[digit = this.digits[i]],
						this.digitHeight);
				g.drawImage(this.digitImage, cx - this.digitOffsets[digit], cy, Graphics.TOP | Graphics.LEFT);
				cx += this.digitWidths[digit];
			}

			break;
		case 1:
			cx = x;
			for (int i = 0; i < count; i++) {
				byte digit;
				cx -= this.digitWidths[digit = this.digits[i]];
				g.setClip(cx, cy, this.digitWidths[digit], this.digitHeight);
				g.drawImage(this.digitImage, cx - this.digitOffsets[digit], cy, Graphics.TOP | Graphics.LEFT);
			}

			break;
		}
		g.setClip(cl[0], cl[1], cl[2], cl[3]);
	}

	/**
	 * Obsługa klawiszy: -7 prawy klawisz funkcyjny, -6 menu pauzy, -5 wybór, -4..-1 kierunki.
	 */
	public final synchronized void keyPressed(int key) {
		// Every key is ignored while a dialog is open.
		if (MainMidlet.dialogState != 0)
			return;
		switch (MainMidlet.mapKey(key)) {
		case -7:
			// In play, the right soft key opens help 265.
			if (this.gameState == 2) {
				prepareDialog();
				MainMidlet.showHelp(265);
			}
			break;

		case -6:
			if (this.gameState == 2) {
				// The timed variant has an extra "remove time limit" entry, which shifts the
				// indices of the last two entries handled under -5.
				String labels[] = this.timed ? (new String[] {
						"Powrót do gry", "Oczyść planszę",
						"Zmniejsz prędkość węża", "Dodatkowe życie",
						"Usuń limit czasu", "Czujnik ruchu", "Wyjdź"
				})
						: (new String[] {
								"Powrót do gry", "Oczyść planszę",
								"Zmniejsz prędkość węża", "Dodatkowe życie",
								"Czujnik ruchu", "Wyjdź"
						});
				this.menuRect = new int[] {
						this.width - 40 >> 1, this.height - 30 >> 1, 40, 30
				};
				this.menuFont = BitmapFont.defaultFont;
				this.menuItems = labels;
				this.menuSelection = 0;
				this.menuScroll = 0;
				this.menuMaxWidth = this.width - 20;
				this.menuMaxHeight = this.height - 40;
				this.menuTop = 10;
				int totalHeight;
				// Each row takes glyphHeight + 10 pixels, minus the final gap. If the rows fit
				// with a 10-pixel margin on each side, the menu shrinks to fit: 7 rows of a
				// 12-pixel font need 144 pixels, giving a 164-pixel menu.
				if ((totalHeight = labels.length
						* (this.menuFont.glyphHeight + 10) - 10) <= this.menuMaxHeight - 20) {
					this.menuMaxHeight = totalHeight + 20;
					this.menuVisibleCount = labels.length;
				}
				else {
					// menu się nie mieści, zostaje miejsce na strzałki przewijania
					this.menuTop += 15;
					// Otherwise 15 more pixels at top and bottom are kept for the scroll arrows.
					// As many rows as fit below maxY become visible, and menuTop centres that
					// block.
					int maxY = this.menuMaxHeight - (this.menuTop << 1);
					this.menuVisibleCount = 1;
					int h = this.menuFont.glyphHeight;
					for (int i = 1; i < labels.length
							&& (h += this.menuFont.glyphHeight + 10) < maxY; i++) {
						this.menuVisibleCount++;
					}

					this.menuTop = (this.menuMaxHeight - this.menuVisibleCount
							* (this.menuFont.glyphHeight + 10)) + 10 >> 1;
				}
				// These step sizes make the opening animation in state 4 take at most six frames.
				this.menuWidthStep = (this.menuMaxWidth - 40) / 6 + 1;
				this.menuHeightStep = (this.menuMaxHeight - 30) / 6 + 1;
				this.gameState = 4;
				GameView.limitFrameRate = true;
				GameView.steeringEnabled = false;
				return;
			}
			break;

		case -5:
			if (this.gameState == 5) {
				// i counts through the fixed entries. After the four common ones it is 4, or 5
				// when timed, so the tilt entry and the exit entry fall on i and i + 1 in either
				// variant.
				int i = 0;
				i++;
				if (0 == this.menuSelection) {
					// "Back to game" starts the closing animation of state 6 from the menu's
					// current size.
					this.menuWidthStep = (this.menuRect[2] - 40) / 6 + 1;
					this.menuHeightStep = (this.menuRect[3] - 30) / 6 + 1;
					this.gameState = 6;
					return;
				}
				i++;
				if (1 == this.menuSelection) {
					if (this.cleared) {
						MainMidlet.dialogState = 500;
						MainMidlet.gameCanvas
								.showMenuTitle("Na planszy nie ma żadnych przeszkód. Plansza została wyczyszczona wcześniej.");
						return;
					}
					MainMidlet.offerClearBoard(280);
					return;
				}
				i++;
				if (2 == this.menuSelection) {
					// 138, the delay of difficulty 0, is the slowest speed the slow-down offer
					// allows.
					if (this.stepDelay >= 138) {
						this.stepDelay = 138;
						MainMidlet.dialogState = 500;
						MainMidlet.gameCanvas
								.showMenuTitle("Nie można zmniejszyć prędkości węża. Wąż porusza się najwolniej jak może.");
						return;
					}
					MainMidlet.offerSlowDown(283);
					return;
				}
				i++;
				if (3 == this.menuSelection) {
					MainMidlet.offerExtraLife(286);
					return;
				}
				if (this.timed) {
					i++;
					if (4 == this.menuSelection) {
						if (this.timerStopped) {
							MainMidlet.dialogState = 500;
							MainMidlet.gameCanvas
									.showMenuTitle("Czas został już zatrzymany wcześniej.");
							return;
						}
						MainMidlet.offerStopTimer();
						return;
					}
				}
				if (i++ == this.menuSelection) {
					if (!MainMidlet.instance.tiltSupported) {
						MainMidlet.dialogState = 500;
						MainMidlet.gameCanvas
								.showMenuTitle("Brak czujnika w tym urządzeniu lub nie jest obsługiwany.");
						return;
					}
					if (MainMidlet.instance.tiltCalibrated) {
						MainMidlet.showCalibrateHint(true);
						return;
					}
					MainMidlet.showCalibrateHint(false);
					return;
				}
				if (i == this.menuSelection) {
					// Exit asks through dialog 290, with "Nie" listed as the first choice.
					MainMidlet.dialogState = 290;
					MainMidlet.gameCanvas
							.showMenuPlain(
									"Czy na pewno chcesz wyjść? Twoja gra zostanie zapisana i będzie można w nią grać później.",
									new String[] {
											"Nie", "Tak"
									});
				}
				return;
			}
			break;

		case -4:
			// In state 7, a direction key resumes play only if viewport.turn() accepts the
			// direction.
			if (this.gameState == 7 && this.viewport.turn(3)) {
				this.gameState = 2;
				resume();
				return;
			}
			break;

		case -3:
			if (this.gameState == 7 && this.viewport.turn(2)) {
				this.gameState = 2;
				resume();
				return;
			}
			break;

		case -2:
			switch (this.gameState) {
			case 5:
				// Down wraps from the last entry to the first and resets scrolling. Otherwise the
				// window scrolls so the selection stays in the last visible row.
				if (++this.menuSelection >= this.menuItems.length) {
					this.menuSelection = 0;
					this.menuScroll = 0;
					return;
				}
				if (this.menuSelection >= this.menuScroll
						+ this.menuVisibleCount)
					this.menuScroll = this.menuSelection
							- this.menuVisibleCount + 1;
				break;

			case 7:
				if (this.viewport.turn(1)) {
					this.gameState = 2;
					resume();
					return;
				}
				break;
			}
			return;

		case -1:
			switch (this.gameState) {
			case 5:
				// Up wraps to the last entry and scrolls so it sits at the bottom of the window.
				// Otherwise the window follows the selection at its top.
				if (--this.menuSelection < 0) {
					this.menuSelection = this.menuItems.length - 1;
					this.menuScroll = this.menuSelection
							- this.menuVisibleCount + 1;
					return;
				}
				if (this.menuSelection < this.menuScroll)
					this.menuScroll = this.menuSelection;
				break;

			case 7:
				if (this.viewport.turn(0)) {
					this.gameState = 2;
					resume();
					return;

				}
				break;
			}
			return;
		}
	}

	/**
	 * Returns the filled time-bar width in pixels, from 0 to 238, e.g. 158 right after
	 * resetTimer().
	 */
	public final int getTimePercent() {
		return this.timeLeft * 238 / this.timeLimit;
	}

	/** Rozkłada wagę pokarmów spoza losowania proporcjonalnie na aktywne pokarmy. */
	private void normalizeWeights() {
		// Spreads the weight of inactive foods over the active ones in proportion to their base
		// weights, so the scaled weights add up to about totalWeight. With only rows 3 and 1
		// active (bases 10240 and 15360, sum 25600), the extra is 68608, and the scaled weights
		// become 37683 and 56524, summing to 94207. Recomputing from the base column makes
		// repeated calls give the same result, and with no active items the division is never
		// reached.
		int total = 0;
		for (int i = 0; i < this.activeItems.size(); i++) {
			int currentItem[] = (int[]) this.activeItems.elementAt(i);
			total += currentItem[2];
		}

		int extraWeight;
		if ((extraWeight = this.totalWeight - total) > 0) {
			for (int j = 0; j < this.activeItems.size(); j++) {
				int currentItem[] = (int[]) this.activeItems.elementAt(j);
				currentItem[1] = currentItem[2] + (currentItem[2] * extraWeight) / total;
			}

		}
	}

	/** Losuje pokarm specjalny zgodnie z wagami aktywnych pokarmów. */
	private void spawnRandomItem() {
		// Draws a number below totalWeight and walks the cumulative scaled weights. If rounding
		// leaves the sum short of the draw, as with 94207 above, the loop ends on the last entry,
		// which is then spawned. An empty pool spawns nothing.
		int sum = 0;
		int pick = MainMidlet.randomInt(this.totalWeight);
		int activeItem[] = null;
		for (int i = 0; i < this.activeItems.size(); i++) {
			activeItem = (int[]) this.activeItems.elementAt(i);
			if ((sum += activeItem[1]) > pick)
				break;
		}

		if (activeItem != null)
			spawnItem(activeItem[0]);
	}

	/**
	 * Draws only what changed. The frame and borders are drawn on fullRedraw, the score bar, HUD
	 * row and time bar on their own flags, and the board when dirty or on every frame while
	 * tiltCalibrated. Effects and the current state's overlay come last, and fullRedraw is cleared
	 * at the end so each full repaint happens once.
	 */
	public final synchronized void paint(Graphics g) {
		if (!this.running)
			return;
		if (this.fullRedraw) {
			g.drawImage(this.bannerTop, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.bottomLabel, 0, this.bottomY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.bottomBar, 0, this.height - this.bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (MainMidlet.instance.tiltCalibrated)
				g.drawImage(this.cursor, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
			// The border images lie outside the board area, so they are drawn in board coordinates
			// under a clip covering borders and board. The translation and clip are then restored.
			g.setClip(0, this.clipY, this.width, this.clipHeight);
			g.translate(this.boardX, this.boardY);
			g.drawImage(this.borderLeft, -this.borderLeftWidth, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.borderRight, 217, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.borderTop, -this.borderLeftWidth, -this.borderTopHeight, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.borderBottom, -this.borderLeftWidth, boardHeight, Graphics.TOP | Graphics.LEFT);
			g.translate(-this.boardX, -this.boardY);
			g.setClip(0, 0, this.width, this.height);
		}
		if (this.scoreDirty || this.fullRedraw) {
			this.scoreDirty = false;
			g.translate(0, this.bannerHeight);
			g.drawImage(this.scoreLabel, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.pointsLabel, 96, 16 - this.pointsLabel.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.heartIcon, 3, 19 - this.heartIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			// The score is right-aligned at x 233, and the multiplier and lives follow their
			// labels. In the score bar, y 16 is the bottom edge of the digits.
			this.drawNumber(g, 233, 16, this.score, 1);
			this.drawNumber(g, 96 + this.pointsLabel.getWidth(), 16, this.scoreMultiplier, 0);
			this.drawNumber(g, 3 + this.heartIcon.getWidth(), 16, this.lives, 0);
			g.translate(0, -this.bannerHeight);
		}
		if (this.tiltEnabled && (this.hudDirty || this.fullRedraw)) {
			this.hudDirty = false;
			g.drawImage(this.timeBarCaption, 0, this.timeBarY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.heartLabel, 49, this.timeBarY + 18 - this.heartLabel.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.bonusIcon, 164, this.timeBarY + 18 - this.bonusIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			this.drawNumber(g, 49 + this.heartLabel.getWidth(), this.timeBarY + 18, this.bonusCount, 0);
			this.drawNumber(g, 164 + this.bonusIcon.getWidth(), this.timeBarY + 18, this.bonusLevel, 0);
		}
		if (this.timed && (this.timeBarDirty || this.fullRedraw)) {
			this.timeBarDirty = false;
			g.drawImage(this.timeBarFrame, 0, this.timeBarRowY, Graphics.TOP | Graphics.LEFT);
			// Draws the bar image at each x from 1 up to the filled width, e.g. 158 positions at
			// two-thirds time.
			for (int x = 1 + this.timeLeft * 238 / this.timeLimit, i = 1; i < x; i++)
				g.drawImage(this.timeBarImage, i, this.timeBarRowY + 1, Graphics.TOP | Graphics.LEFT);

		}
		if (this.boardDirty || this.fullRedraw || MainMidlet.instance.tiltCalibrated) {
			this.boardDirty = false;
			g.translate(this.boardX, this.boardY);
			g.setClip(0, 0, 217, boardHeight);
			// The draw order decides what ends up on top. It is background, the four arrows,
			// arrows with running timers drawn again, obstacles, pickups, the back button, then
			// the snake from tail to head, so the head is drawn last.
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.tileSpriteA, this.leftArrowX, this.leftArrowY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(this.tileSpriteA, 0, 0, this.tileWidth,
					this.tileHeight, Sprite.TRANS_MIRROR,
					this.rightArrowX, this.rightArrowY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(this.tileSpriteA, 0, 0, this.tileWidth,
					this.tileHeight, Sprite.TRANS_ROT90, this.upArrowX,
					this.upArrowY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(this.tileSpriteA, 0, 0, this.tileWidth,
					this.tileHeight, Sprite.TRANS_MIRROR_ROT90, this.downArrowX,
					this.downArrowY, Graphics.TOP | Graphics.LEFT);
			if (this.blockTimers[0] > 0)
				g.drawRegion(this.tileSpriteA, 0, 0, this.tileWidth,
						this.tileHeight, Sprite.TRANS_ROT90, this.upArrowX,
						this.upArrowY, Graphics.TOP | Graphics.LEFT);
			if (this.blockTimers[1] > 0)
				g.drawRegion(this.tileSpriteA, 0, 0, this.tileWidth,
						this.tileHeight, Sprite.TRANS_MIRROR_ROT90,
						this.downArrowX, this.downArrowY, Graphics.TOP | Graphics.LEFT);
			if (this.blockTimers[2] > 0)
				g.drawImage(this.tileSpriteA, this.leftArrowX, this.leftArrowY, Graphics.TOP | Graphics.LEFT);
			if (this.blockTimers[3] > 0)
				g.drawRegion(this.tileSpriteA, 0, 0, this.tileWidth,
						this.tileHeight,
						Sprite.TRANS_MIRROR,
						this.rightArrowX, this.rightArrowY, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < this.obstacles.size(); i++) {
				Tile obstacle = (Tile) this.obstacles.elementAt(i);
				obstacle.draw(g);
			}

			for (int i = 0; i < this.pickups.size(); i++) {
				Building food = (Building) this.pickups.elementAt(i);
				food.draw(g);
			}

			if (MainMidlet.instance.tiltCalibrated) {
				g.drawImage(this.backButton, this.backButtonX, this.backButtonY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.pressedButton, this.backButtonX + this.arrowOffsetX, this.backButtonY + this.arrowOffsetY, Graphics.TOP | Graphics.LEFT);
			}
			this.viewport.tail.draw(g);
			for (int i = this.viewport.segments.size() - 1; i >= 0; i--) {
				Tile segment = (Tile) this.viewport.segments.elementAt(i);
				segment.draw(g);
			}

			this.viewport.head.draw(g);
			g.translate(-this.boardX, -this.boardY);
			g.setClip(0, 0, this.width, this.height);
		}
		for (int i = 0; i < this.effects.size(); i++) {
			FloatingText ft = (FloatingText) this.effects.elementAt(i);
			switch (ft.kind) {
			case 0:
				// Kind 0 text rises offsets[frame] pixels above its start, and kind 1 flips
				// through its images. Kind 2 repeats its image offsets[frame2] times from x as a
				// growing bar with an animated cap at the end. Kind 3 is a rising number drawn
				// through drawNumber().
				ft.font.drawAligned(g, (String) ft.value, ft.x, ft.y - ft.offsets[ft.frame], 2);
				break;
			case 1:
				g.drawImage(ft.images[ft.frame], ft.x, ft.y, Graphics.TOP | Graphics.LEFT);
				break;
			case 2: {
				Image image = (Image) ft.value;
				for (int j = 0; j < ft.offsets[ft.frame2]; j++)
					g.drawImage(image, ft.x + j, ft.y, Graphics.TOP | Graphics.LEFT);

				g.drawImage(ft.images[ft.frame], ft.x
						+ ft.offsets[ft.frame2] - 7, ft.y
						+ (image.getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
				break;
			}
			case 3:
				MainMidlet.gameState.drawNumber(
						g,
						ft.x,
						ft.y - ft.offsets[ft.frame],
						((Long) ft.value)
								.longValue(),
						1);
				break;

			}
		}

		BitmapFont font = BitmapFont.defaultFont;
		switch (this.gameState) {
		case 1:
		case 9: {
			int centerX;
			// The countdown label sits in a 100×40 panel centred horizontally at countdownY, which
			// state 9 moves down the screen.
			g.translate(centerX = this.width >> 1, this.countdownY);
			MainMidlet.drawPanel(g, -50, 0, 100, 40);
			font.drawAligned(g, this.countdownLabels[this.countdownIndex], 0, 40 - font.glyphHeight >> 1, 2);
			g.translate(-centerX, -this.countdownY);
			break;
		}

		case 3: {
			MainMidlet.drawPanel(g, this.width - 100 >> 1, this.height - 50 >> 1, 100, 50);
			// Level banner: the bonus icon and the level number are centred together in a 100×50
			// panel.
			int x = (this.width + this.bonusIcon.getWidth() >> 1) - 9;
			int y = this.height + this.bonusIcon.getHeight() >> 1;
			g.drawImage(this.bonusIcon, x - this.bonusIcon.getWidth(), y - this.bonusIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			this.drawNumber(g, x, y, this.bonusLevel, 0);
			break;
		}

		default:
			break;

		case 4:
		case 5:
		case 6:
			// The pause menu is drawn over the canvas background. Rows appear only in state 5,
			// with the selected row on a black rounded bar. Scroll arrows appear only when more
			// rows exist above or below.
			MainMidlet.gameCanvas.drawBackground(g);
			MainMidlet.drawPanel(g, this.menuRect[0], this.menuRect[1], this.menuRect[2], this.menuRect[3]);
			if (this.gameState == 5) {
				int y = this.menuRect[1] + this.menuTop;
				for (int i = 0; i < this.menuVisibleCount; i++) {
					if (i + this.menuScroll == this.menuSelection) {
						g.setColor(0);
						g.fillRoundRect(this.menuRect[0] + 8, y, this.menuRect[2] - 16, this.menuFont.glyphHeight, 10, 10);
					}
					this.menuFont.drawAligned(g, this.menuItems[i + this.menuScroll], this.width >> 1, y, 2);
					y += this.menuFont.glyphHeight + 10;
				}

				if (this.menuScroll > 0)
					g.drawRegion(MainMidlet.arrowImage, 0, 0, MainMidlet.arrowImage.getWidth(),
							MainMidlet.arrowImage.getHeight(), Sprite.TRANS_ROT90, this.width >> 1,
							this.menuRect[1] + 5 + 15 - MainMidlet.arrowOffsets[MainMidlet.arrowIndex], Graphics.TOP | Graphics.HCENTER);
				if (this.menuScroll < this.menuItems.length - this.menuVisibleCount)
					g.drawRegion(MainMidlet.arrowImage, 0, 0, MainMidlet.arrowImage.getWidth(),
							MainMidlet.arrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT90, this.width >> 1,
							((this.menuRect[1] + this.menuRect[3]) - MainMidlet.arrowImage.getWidth()) - 5 - 15 + MainMidlet.arrowOffsets[MainMidlet.arrowIndex], Graphics.TOP | Graphics.HCENTER);
			}
			break;

		case 7: {
			int h = font.glyphHeight + 10;
			g.setColor(this.colors[this.colorIndex]);
			g.fillRect(0, this.height - h, this.width, h);
			font.drawAligned(g, "Pacnij w strzałkę aby kontynuować", this.width >> 1, this.height - h + 5, 2);
			break;
		}

		// Tutorial highlights are drawn over the arrows from the board pass. animationPending
		// normally lets a highlight draw once per state change. While tiltCalibrated, the board is
		// repainted every frame, so the flag stays set and the highlight is redrawn every frame as
		// well.
		case 17:
		case 19:
			if (this.animationPending) {
				if (!MainMidlet.instance.tiltCalibrated)
					this.animationPending = false;
				g.translate(this.boardX, this.boardY);
				g.setClip(0, 0, 217, boardHeight);
				g.drawImage(this.tileSpriteB, this.leftArrowX, this.leftArrowY, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(this.tileSpriteB, 0, 0, this.tileWidth, this.tileHeight, Sprite.TRANS_MIRROR, this.rightArrowX, this.rightArrowY, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(this.tileSpriteB, 0, 0, this.tileWidth, this.tileHeight, Sprite.TRANS_ROT90, this.upArrowX, this.upArrowY, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(this.tileSpriteB, 0, 0, this.tileWidth, this.tileHeight, Sprite.TRANS_MIRROR_ROT90, this.downArrowX, this.downArrowY, Graphics.TOP | Graphics.LEFT);
				g.translate(-this.boardX, -this.boardY);
				g.setClip(0, 0, this.width, this.height);
			}
			break;

		case 21:
			if (this.animationPending) {
				if (!MainMidlet.instance.tiltCalibrated)
					this.animationPending = false;
				g.translate(this.boardX, this.boardY);
				g.setClip(0, 0, 217, boardHeight);
				g.drawRegion(this.tileSpriteB, 0, 0, this.tileWidth, this.tileHeight, Sprite.TRANS_ROT90, this.upArrowX, this.upArrowY, Graphics.TOP | Graphics.LEFT);
				g.translate(-this.boardX, -this.boardY);
				g.setClip(0, 0, this.width, this.height);
			}
			break;

		case 22:
			if (this.animationPending) {
				if (!MainMidlet.instance.tiltCalibrated)
					this.animationPending = false;
				g.translate(this.boardX, this.boardY);
				g.setClip(0, 0, 217, boardHeight);
				g.drawImage(this.tileSpriteB, this.leftArrowX, this.leftArrowY, Graphics.TOP | Graphics.LEFT);
				g.translate(-this.boardX, -this.boardY);
				g.setClip(0, 0, this.width, this.height);
			}
			break;

		case 23:
			if (this.animationPending) {
				if (!MainMidlet.instance.tiltCalibrated)
					this.animationPending = false;
				g.translate(this.boardX, this.boardY);
				g.setClip(0, 0, 217, boardHeight);
				g.drawRegion(this.tileSpriteB, 0, 0, this.tileWidth, this.tileHeight, Sprite.TRANS_MIRROR_ROT90, this.downArrowX, this.downArrowY, Graphics.TOP | Graphics.LEFT);
				g.translate(-this.boardX, -this.boardY);
				g.setClip(0, 0, this.width, this.height);
			}
			break;

		case 24:
			if (this.animationPending) {
				if (!MainMidlet.instance.tiltCalibrated)
					this.animationPending = false;
				g.translate(this.boardX, this.boardY);
				g.setClip(0, 0, 217, boardHeight);
				g.drawRegion(this.tileSpriteB, 0, 0, this.tileWidth, this.tileHeight, Sprite.TRANS_MIRROR, this.rightArrowX, this.rightArrowY, Graphics.TOP | Graphics.LEFT);
				g.translate(-this.boardX, -this.boardY);
				g.setClip(0, 0, this.width, this.height);
			}
			break;
		}
		this.fullRedraw = false;
	}

	/** Zwalnia obrazy i wszystkie zasoby gry. */
	public final synchronized void reset() {
		// Ends the session and releases everything, then stops all sounds. That covers images,
		// entity lists, the snake, menu data, the board, and the static image and animation tables
		// in FloatingText and Tile. The object cannot be used again afterwards, because the
		// viewport and the lists are null.
		GameView.limitFrameRate = true;
		GameView.steeringEnabled = false;
		this.running = false;
		this.active = false;
		this.backgroundImage = null;
		this.borderTop = null;
		this.borderRight = null;
		this.borderBottom = null;
		this.borderLeft = null;
		this.bottomLabel = null;
		this.scoreLabel = null;
		this.timeBarCaption = null;
		this.bannerTop = null;
		this.timeBarFrame = null;
		this.timeBarImage = null;
		this.bottomBar = null;
		this.digitImage = null;
		this.digitOffsets = null;
		this.digitWidths = null;
		this.digits = null;
		this.bonusIcon = null;
		this.heartLabel = null;
		this.pointsLabel = null;
		this.heartIcon = null;
		this.tileSpriteA = null;
		this.tileSpriteB = null;
		this.blockTimers = null;
		this.pressedButton = null;
		this.backButton = null;
		this.cursor = null;
		clearEntities();
		this.spareEffects = null;
		this.effects = null;
		this.pickups = null;
		this.spare = null;
		this.obstacles = null;
		this.viewport.release();
		this.viewport = null;
		this.menuRect = null;
		this.menuFont = null;
		if (this.menuItems != null) {
			for (int i = 0; i < this.menuItems.length; i++)
				this.menuItems[i] = null;
			this.menuItems = null;
		}
		this.activeItems.removeAllElements();
		this.activeItems = null;
		for (int i = 0; i < this.itemTable.length; i++)
			this.itemTable[i] = null;
		this.itemTable = null;
		for (int i = 0; i < this.board.length; i++) {
			for (int j = 0; j < this.board[i].length; j++)
				this.board[i][j] = null;
			this.board[i] = null;
		}
		this.board = null;
		this.collision = null;
		if (this.countdownLabels != null) {
			for (int i = 0; i < this.countdownLabels.length; i++)
				this.countdownLabels[i] = null;
			this.countdownLabels = null;
		}
		this.colors = null;
		for (int i = 0; i < FloatingText.textImages.length; i++) {
			for (int j = 0; j < FloatingText.textImages[i].length; j++)
				FloatingText.textImages[i][j] = null;
			FloatingText.textImages[i] = null;
		}
		FloatingText.textImages = null;
		if (Tile.initialized) {
			Tile.initialized = false;
			for (int i = 0; i < Tile.frameDurations.length; i++)
				Tile.frameDurations[i] = null;
			Tile.frameDurations = null;
			Tile.frameTable = null;
			Tile.frameCount = null;
			Tile.frameClock = null;
			for (int i = 0; i < Tile.imageSets.length; i++) {
				for (int j = 0; j < Tile.imageSets[i].length; j++)
					Tile.imageSets[i][j] = null;
				Tile.imageSets[i] = null;
				Tile.origins[i] = null;
			}
			Tile.imageSets = null;
			Tile.origins = null;
			for (int i = 0; i < Tile.footprints.length; i++) {
				for (int j = 0; j < Tile.footprints[i].length; j++)
					Tile.footprints[i][j] = null;
				Tile.footprints[i] = null;
			}
			Tile.footprints = null;
		}
		MainMidlet.soundManager.stopAll();
		System.gc();
	}

	/**
	 * Zwraca kierunek (-1..-4) dla punktu w strefie strzałek planszy albo Integer.MIN_VALUE.
	 */
	public final int hitTest(int x, int y) {
		// Zones are tested in the order left, up, right, down, with inclusive bounds. The returned
		// codes are the key codes keyPressed() uses for those directions.
		if (x >= this.leftZoneLeft && x <= this.leftZoneRight && y >= this.leftZoneTop && y <= this.leftZoneBottom)
			return -3;
		if (x >= this.upZoneLeft && x <= this.upZoneRight && y >= this.upZoneTop && y <= this.upZoneBottom)
			return -1;
		if (x >= this.rightZoneLeft && x <= this.rightZoneRight && y >= this.rightZoneTop && y <= this.rightZoneBottom)
			return -4;
		if (x >= this.downZoneLeft && x <= this.downZoneRight && y >= this.downZoneTop && y <= this.downZoneBottom)
			return -2;
		return Integer.MIN_VALUE;
	}

	/**
	 * Obsługa dotyku ekranu.
	 */
	public final void pointerAction(int action, int x, int y) {
		// Every touch is ignored while a dialog is open.
		if (MainMidlet.dialogState != 0)
			return;
		switch (this.gameState) {
		case 2:
			// In play, the 59-pixel ends of the bottom bar act as the pause-menu and help soft
			// keys. While tiltCalibrated, a tap near the cursor sets tiltSensor.tapped instead.
			if (y >= this.height - this.bottomBar.getHeight()) {
				if (x <= 59)
					this.keyPressed(-6);
				else if (x >= this.width - 59)
					this.keyPressed(-7);
			}
			if (MainMidlet.instance.tiltCalibrated && y >= this.cursorY - 10 && x >= this.cursorX - 10 && x <= this.cursorX + this.cursor.getWidth() + 10) {
				MainMidlet.tiltSensor.tapped = true;
				return;
			}
			break;

		case 5:
			switch (action) {
			case 0:
				// Action 0 inside the menu works by tap position. The top arrow area breaks out to
				// scroll up and the bottom arrow area scrolls down. The selected row is activated,
				// and any other row becomes selected. Actions 2 and 3 move the selection up and
				// down.
				if (x >= this.menuRect[0] && x <= this.menuRect[0] + this.menuRect[2] && y >= this.menuRect[1] && y <= this.menuRect[1] + this.menuRect[3]) {
					if (this.menuScroll > 0
							&& y <= this.menuRect[1] + 5 + 15 + MainMidlet.arrowImage.getWidth())
						break;
					if (this.menuScroll < this.menuItems.length - this.menuVisibleCount && y >= this.menuRect[1] + this.menuRect[3] - 5 - 15) {
						this.keyPressed(-2);
						return;
					}
					int titleY = this.menuRect[1] + this.menuTop;
					for (int i = 0; i < this.menuVisibleCount; i++) {
						if (titleY <= y && y <= titleY + this.menuFont.glyphHeight) {
							if (i + this.menuScroll == this.menuSelection) {
								this.keyPressed(-5);
								return;
							}
							this.menuSelection = i + this.menuScroll;
							return;
						}
						titleY += this.menuFont.glyphHeight + 10;
					}
					return;
				}
				return;
			case 2:
				break;
			case 3:
				this.keyPressed(-2);
				return;
			default:
				return;
			}
			this.keyPressed(-1);
			return;

		case 7:
			if (action == 0) {
				int direction;
				// hitTest's key codes are turned back into directions 0–3, the same mapping the
				// play step uses. A miss leaves Integer.MIN_VALUE and nothing happens.
				switch (direction = hitTest(x, y)) {
				case -4:
					direction = 3;
					break;
				case -3:
					direction = 2;
					break;
				case -2:
					direction = 1;
					break;
				case -1:
					direction = 0;
					break;
				}
				if (direction != Integer.MIN_VALUE && this.viewport.turn(direction)) {
					this.gameState = 2;
					resume();
				}
			}
			break;
		}
	}

	/** Indeks podpowiedzi pokazywanej przy pierwszym pojawieniu się danego pokarmu. */
	private static int hintIndex(int id)
	{
		// Each of the twelve food ids 0x50–0x5b has its own slot in promptShown, and any other id
		// gives -1.
		switch (id) {
		case 0x50:
			return 0;
		case 0x51:
			return 11;
		case 0x52:
			return 8;
		case 0x53:
			return 7;
		case 0x54:
			return 3;
		case 0x55:
			return 6;
		case 0x56:
			return 9;
		case 0x57:
			return 5;
		case 0x58:
			return 4;
		case 0x59:
			return 1;
		case 0x5a:
			return 10;
		case 0x5b:
			return 2;
		default:
			return -1;
		}
	}

	/**
	 * Rethrows any Throwable, checked ones included, without declaring it. T is inferred as
	 * RuntimeException at the call site, and the unchecked cast is not checked at run time. The
	 * method never returns; its RuntimeException return type only lets callers write throw
	 * sneakyThrow(e).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
