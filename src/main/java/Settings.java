import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Controller of the special stage: level 11 (the last story level) and challenge mode (level
 * file 12). Sprites.initSpecialStage() creates it once the level has loaded, then fills bombs
 * with the bombs (type 100). Sprites ticks it once a frame after every unit has stepped, draws the
 * entity at its depth, the cursor on the ground and, outside challenge mode, the HUD.
 *
 * The stage's entity is a machine that walks along one row of the map, the row of the first
 * cannon (type 26), and drops bombs onto the player's tile, where the cursor shows. Its modes:
 * 0 walk to a random column of the row, then 8; 8 attack, dropping three bombs, then 0;
 * 9 hit, set by a charged cannon firing along the row (Sprite.render case 26), then 11;
 * 11 down, where a tool used from the tile to its left sets 13 and takes energyCost from
 * energy (Sprite.updateAI), then 14; 13 hurt, then 15 once energy is used up on the story
 * level, otherwise 14; 14 rise, also the opening mode, then 0; 15 beaten, drawn above
 * everything, after which the level is complete.
 */
public final class Settings {

	/** The bombs, type-100 units that this class places, shows and hides. */
	public static Sprite[] bombs = new Sprite[4];
	/** Score of the stage, shown at the top right in challenge mode. */
	public static int score = 0;
	/**
	 * True while the score counts. Sprites clears it when the player fails, which stops the count.
	 */
	public static boolean scoreCounting = false;
	/** The entity's energy; the player's counter mirrors it. 0 beats it on the story level. */
	public static int energy = 0;
	/** Energy taken by one tool hit on the entity in mode 11. */
	public static int energyCost = 0;
	/** Cannon charge in ticks: cannons fire only when cannonCharge / chargeStep is 6. */
	public static int cannonCharge = 0;
	/** Ticks per charge segment. */
	public static int chargeStep = 1;
	/** The stage runs while set. Script opcode 27 toggles it; the constructor sets it. */
	public static boolean enabled = false;

	/** Entity mode; see the class comment. */
	public int mode = 0;
	/**
	 * The tile the entity counts as standing on; a hit in mode 9 snaps posX onto it.
	 */
	public int tileX = 0;
	public int tileY = 0;
	/** Screen y of the entity's base line, for depth ordering in Sprites.drawEntities. */
	public int baseScreenY = 0;
	/**
	 * Screen position of the cursor; Sprites draws it at cursorX + cursorOffX,
	 * cursorY + 4 + cursorOffY.
	 */
	public int cursorX = 0;
	public int cursorY = 0;
	public int cursorOffX = 0;
	public int cursorOffY = 0;
	/** Ground marker under the entity's aim. */
	public SpriteAnimation cursor = null;

	static final int MODE_WALK = 0;
	static final int MODE_ATTACK = 8;
	static final int MODE_HIT = 9;
	static final int MODE_DOWN = 11;
	static final int MODE_HURT = 13;
	static final int MODE_RISE = 14;
	static final int MODE_GONE = 15;

	/** Ticks per quarter-tile step of the entity: 8 ticks a tile (the player needs 4). */
	private static final int STEP_TICKS = 2;
	/**
	 * Six ticks after the third drop; the third bomb is still falling when the walk starts.
	 */
	private static final int ATTACK_TICKS = 44;
	/** Bombs drop at these attack ticks: 10, 24 and 38. */
	private static final int FIRST_DROP = 10;
	private static final int DROP_GAP = 14;
	private static final int HIT_TICKS = 16;
	private static final int DOWN_TICKS = 80;
	private static final int HURT_TICKS = 16;
	private static final int RISE_TICKS = 24;
	private static final int GONE_TICKS = 40;

	/**
	 * With HIT_COST 10, the third tool hit empties the energy: 30, 20, 10, 0.
	 */
	private static final int ENERGY_MAX = 30;
	private static final int HIT_COST = 10;
	/**
	 * Full charge is 6 * 8 = 48 ticks.
	 */
	private static final int CHARGE_STEP = 8;
	/**
	 * One point every 5 running ticks, so 200 points take 1000 ticks without bonuses.
	 */
	private static final int SCORE_TICKS = 5;
	private static final int CANNON_BONUS = 50;
	private static final int TOOL_BONUS = 100;
	/** A challenge run that reaches this score completes the challenge mode (achievement 14). */
	private static final int CHALLENGE_GOAL = 200;

	/** Bomb phases: idle (hidden), falling (drawn here), landed (the unit plays bom.dat). */
	private static final int BOMB_IDLE = 0;
	private static final int BOMB_FALLING = 1;
	private static final int BOMB_LANDED = 2;
	/**
	 * The falling square starts 10 * 8 = 80 px above the tile and drops 8 px a tick.
	 */
	private static final int FALL_TICKS = 10;

	private static final Random random = new Random();

	private final Sprites level;
	/** The row the entity walks, and its first and last column. */
	private int row;
	private int minCol;
	private int maxCol;
	/** Entity column in quarter tiles, like Sprite.pixelX. */
	private int posX;
	private int targetCol;
	/** Ticks spent in the current mode. */
	private int timer;
	private int scoreTicks;
	private boolean started;
	/** Cell (0,0) of spriteGrid before createBomb wrote the bombs there. */
	private final byte corner;
	private final int[] bombPhase;
	private final int[] bombTimer;
	private final int[] bombX;
	private final int[] bombY;

	/**
	 * Keeps the level, finds the entity's row and sets the stage's counters. Runs after the map
	 * and units are loaded and before the bombs are created.
	 */
	public Settings(Sprites level) {
		this.level = level;
		int count = bombs.length;
		bombPhase = new int[count];
		bombTimer = new int[count];
		bombX = new int[count];
		bombY = new int[count];
		// Read here, before initSpecialStage writes the bombs into this cell; start() puts it
		// back.
		corner = level.spriteGrid[0][0];

		score = 0;
		scoreCounting = true;
		// These statics stay set after this object is gone, until reset() clears them.
		enabled = true;
		energy = ENERGY_MAX;
		energyCost = HIT_COST;
		chargeStep = CHARGE_STEP;
		cannonCharge = 0;

		cursor = new SpriteAnimation("/res/tip.dat", Sprites.loadImage("/res/tip.png"),
			"/res/tip.png");
		findArena();
		// The entity starts on the rightmost open column, on a whole tile.
		posX = maxCol << 2;
		tileX = maxCol;
		tileY = row;
		targetCol = maxCol;
		// Mode 14 earns no score, so the opening setMode leaves score at 0.
		setMode(MODE_RISE);
	}

	/**
	 * Sets the entity's mode and restarts its timer. Sprite calls it with 9 (cannon hit) and 13
	 * (tool hit), which also earn score.
	 */
	public final void setMode(int newMode) {
		if (newMode == MODE_HIT) {
			addScore(CANNON_BONUS);
			// A hit while walking settles the entity onto the tile it counts as standing on.
			posX = tileX << 2;
		}
		if (newMode == MODE_HURT) {
			addScore(TOOL_BONUS);
		}
		mode = newMode;
		timer = 0;
	}

	/**
	 * One frame of the stage, run after the units. Nothing moves while the stage is disabled, a
	 * message is shown or a skippable script runs; landed bombs still finish.
	 */
	public final void tick() {
		// Deferred to the first tick: bombs is filled only after the constructor returns, so
		// park() has no units before then.
		if (!started) {
			start();
		}
		Sprite player = GameCanvas.player;
		boolean running = enabled && GameCanvas.toastText == null && !GameCanvas.skipAvailable;
		if (running) {
			timer++;
			runMode(player);
			// Stops at full, where the charge bar shows all 64 px.
			if (cannonCharge < 6 * chargeStep) {
				cannonCharge++;
			}
			// scoreTicks only advances while the score counts and the entity is not beaten.
			if (scoreCounting && mode != MODE_GONE && ++scoreTicks >= SCORE_TICKS) {
				scoreTicks = 0;
				score++;
			}
			// Checked on every running tick; this class never clears the flag.
			if (Sprites.challengeMode && score >= CHALLENGE_GOAL) {
				GameCanvas.challengeCompleted = 1;
			}
		}
		// Bombs are updated even while paused: falling ones freeze, while landed ones that hid
		// themselves are still freed.
		updateBombs(running);
		updateScreen(player);
	}

	/**
	 * Hides the bombs that initSpecialStage left visible at cell (0,0) and gives that cell back its
	 * unit.
	 */
	private void start() {
		started = true;
		level.spriteGrid[0][0] = corner;
		for (int i = 0; i < bombs.length; i++) {
			park(i);
		}
	}

	private void runMode(Sprite player) {
		switch (mode) {
		case MODE_WALK:
			if (walk()) {
				setMode(MODE_ATTACK);
			}
			break;
		case MODE_ATTACK:
			// timer is already 1 on the first attack tick, so drops fall at 10, 24 and 38; the
			// next one, 52, is past ATTACK_TICKS.
			if (timer >= FIRST_DROP && (timer - FIRST_DROP) % DROP_GAP == 0) {
				launch(player.tileX, player.tileY);
			}
			if (timer >= ATTACK_TICKS) {
				// nextInt gets maxCol - minCol + 1, at least 1. The column may be the current one;
				// then walk() arrives at once and the next tick attacks again.
				targetCol = minCol + random.nextInt(maxCol - minCol + 1);
				setMode(MODE_WALK);
			}
			break;
		case MODE_HIT:
			if (timer >= HIT_TICKS) {
				setMode(MODE_DOWN);
			}
			break;
		case MODE_DOWN:
			if (timer >= DOWN_TICKS) {
				setMode(MODE_RISE);
			}
			break;
		case MODE_HURT:
			if (timer >= HURT_TICKS) {
				// In challenge mode energy never ends the fight; the entity always rises again.
				setMode(!Sprites.challengeMode && energy <= 0 ? MODE_GONE : MODE_RISE);
			}
			break;
		case MODE_RISE:
			if (timer >= RISE_TICKS) {
				setMode(MODE_WALK);
			}
			break;
		case MODE_GONE:
			// Same as script opcode 23: the level is complete, and after level 11 the credits
			// follow.
			if (timer == GONE_TICKS && Sprites.state == 0) {
				GameCanvas.skipAvailable = false;
				level.setState(8);
			}
			break;
		}
	}

	/**
	 * Moves one quarter tile toward the target column every STEP_TICKS ticks. The tile switches
	 * half way. Returns true on arrival.
	 */
	private boolean walk() {
		int goal = targetCol << 2;
		if (timer % STEP_TICKS == 0) {
			posX += posX < goal ? 1 : (posX > goal ? -1 : 0);
			// Rounds to the nearest tile. From column 5 (posX 20) going right, posX 21 is still
			// tile 5 and 22 is tile 6.
			tileX = (posX + 2) >> 2;
		}
		return posX == goal;
	}

	/** Starts the first idle bomb falling onto the tile. */
	private void launch(int x, int y) {
		// With all four bombs busy, the drop is skipped.
		for (int i = 0; i < bombs.length; i++) {
			if (bombPhase[i] == BOMB_IDLE) {
				bombPhase[i] = BOMB_FALLING;
				bombTimer[i] = 0;
				bombX[i] = x;
				bombY[i] = y;
				return;
			}
		}
	}

	/**
	 * Falling bombs land after FALL_TICKS. A landed bomb is a visible unit: Sprite.render plays
	 * bom.dat sequence 0, blows up the tile on frame 1 and hides itself (hide) at the end.
	 * Once hidden, the bomb is free again.
	 */
	private void updateBombs(boolean running) {
		for (int i = 0; i < bombs.length; i++) {
			Sprite bomb = bombs[i];
			// bombTimer only advances while the stage runs, so a falling bomb hangs in the air
			// during a message.
			if (bombPhase[i] == BOMB_FALLING && running && ++bombTimer[i] >= FALL_TICKS) {
				// hide clears the pass flags at pixelX, pixelY, so they must be this tile's.
				bomb.tileX = bombX[i];
				bomb.tileY = bombY[i];
				// pixelX and pixelY are in quarter tiles, four to a tile.
				bomb.pixelX = bombX[i] << 2;
				bomb.pixelY = bombY[i] << 2;
				// One pixel in front, so that it never ties with the unit on its tile in the
				// depth sort.
				bomb.offsetX = level.isoX(bombX[i], bombY[i]);
				bomb.offsetY = level.isoY(bombX[i], bombY[i]) + 1;
				// render selects sequence 0 again, which restarts it from frame 0.
				bomb.mainAnim.sequence = -1;
				bomb.hidden = false;
				bombPhase[i] = BOMB_LANDED;
			} else if (bombPhase[i] == BOMB_LANDED && bomb.hidden) {
				park(i);
			}
		}
	}

	/** Hides bomb i far off screen; each bomb gets its own spot so none tie in the depth sort. */
	private void park(int i) {
		Sprite bomb = bombs[i];
		bomb.hidden = true;
		bomb.tileX = 0;
		bomb.tileY = 0;
		// Distinct x and y per index, so no two parked bombs share a depth.
		bomb.offsetX = -1000 - 40 * i;
		bomb.offsetY = -1000 - i;
		bombPhase[i] = BOMB_IDLE;
	}

	/** World x of the entity (Sprite.offsetX scale), between tiles while it walks. */
	private int worldX() {
		// Multiplied before dividing, so small tiles still move; at posX & 3 == 2 this adds tileW
		// / 4.
		return level.isoX(posX >> 2, row) + (posX & 3) * level.tileW / 8;
	}

	private int worldY() {
		return level.isoY(posX >> 2, row) - (posX & 3) * level.tileH / 8;
	}

	/**
	 * Screen positions follow the camera as drawSprite does: a unit's feet are at offsetX + camX
	 * + level.offsetX, offsetY + camY - level.offsetY + 2. The cursor marks the player's tile in
	 * modes 0, 8 and 14, and is off screen in the others.
	 */
	private void updateScreen(Sprite player) {
		// Without shakeOffset, unlike draw(), so the depth order does not jitter during a shake.
		baseScreenY = worldY() + Sprites.camY - level.offsetY + 2;
		cursorX = -1000;
		cursorY = -1000;
		if (mode == MODE_WALK || mode == MODE_ATTACK || mode == MODE_RISE) {
			cursorX = level.isoX(player.tileX, player.tileY) + Sprites.camX + level.offsetX;
			// The -2 here plus the 4 Sprites adds lands the cursor at the same +2 as a unit's
			// feet.
			cursorY = level.isoY(player.tileX, player.tileY) + Sprites.camY - level.offsetY - 2;
		}
	}

	private static void addScore(int points) {
		if (scoreCounting) {
			score += points;
		}
	}

	/**
	 * Finds the entity's row: the row of the first cannon, from two tiles right of it along the
	 * open tiles.
	 */
	private void findArena() {
		Sprite cannon = null;
		// The level must hold a type-26 unit; without one the index runs off Sprites.sprites and
		// throws.
		for (int i = 0; cannon == null; i++) {
			if (Sprites.sprites[i] != null && Sprites.sprites[i].unitType == 26) {
				cannon = Sprites.sprites[i];
			}
		}
		row = cannon.tileY;
		minCol = cannon.tileX + 2;
		// Needs an open tile to the right of the cannon on its row; isOpen is false from mapWidth
		// on, so without one this never ends.
		while (!isOpen(minCol, row)) {
			minCol++;
		}
		maxCol = minCol;
		while (isOpen(maxCol + 1, row)) {
			maxCol++;
		}
	}

	private boolean isOpen(int x, int y) {
		// The width test comes first so blocked is never indexed past the row; x is never negative
		// here.
		return x < level.mapWidth && !level.blocked[y][x] && level.spriteAt(x, y) == null;
	}

	/**
	 * Draws the entity, a block of one colour for each mode, and the bombs still falling. Called
	 * once a frame, at the entity's depth, or last in mode 15.
	 */
	public final void draw(Graphics g) {
		Sprites.setClipArea(g);
		g.setColor(0x202020);
		for (int i = 0; i < bombPhase.length; i++) {
			if (bombPhase[i] == BOMB_FALLING) {
				int x = level.isoX(bombX[i], bombY[i]) + Sprites.camX + level.offsetX;
				int y = level.isoY(bombX[i], bombY[i]) + Sprites.camY - level.offsetY + 2;
				g.fillRect(x - 4, y - 8 - (FALL_TICKS - bombTimer[i]) * 8, 8, 8);
			}
		}
		// After tick 40 of mode 15 only falling bombs are drawn.
		if (mode == MODE_GONE && timer >= GONE_TICKS) {
			return;
		}
		int sx = worldX() + Sprites.camX + level.offsetX;
		int sy = worldY() + Sprites.camY - level.offsetY + 2 + Sprites.shakeOffset;
		// No channel carries: at mode 15 the colour is 0xF4B6B4.
		g.setColor(0x402000 + mode * 0x0C0A0C);
		if (mode == MODE_DOWN || mode == MODE_HURT) {
			g.fillRect(sx - 15, sy - 12, 30, 12);
		} else {
			// In mode 15 the block rises 3 px a tick, 120 px by tick 40.
			g.fillRect(sx - 12, sy - 30 - (mode == MODE_GONE ? timer * 3 : 0), 24, 30);
		}
	}

	/** HUD, top centre: the entity's energy. */
	public static void drawEnergyBar(Graphics g) {
		// Full energy 30 gives 64 px; 10 gives 640 / 30 = 21 px.
		drawBar(g, (GameCanvas.screenWidth - 64) >> 1, 6, energy * 64 / ENERGY_MAX, 0xE03030);
	}

	/** HUD, bottom right: the cannon charge, full at 6 * chargeStep. */
	public static void drawChargeBar(Graphics g) {
		// chargeStep is at least 1 (reset sets 1), so the divisor is never 0.
		drawBar(g, GameCanvas.screenWidth - 68, GameCanvas.screenHeight - 12,
			cannonCharge * 64 / (6 * chargeStep), 0xFFC000);
	}

	/** A 64 x 6 bar, filled from the left. */
	private static void drawBar(Graphics g, int x, int y, int fill, int colour) {
		Sprites.setClipArea(g);
		g.setColor(0x303030);
		g.fillRect(x, y, 64, 6);
		g.setColor(colour);
		g.fillRect(x, y, fill, 6);
	}

	/**
	 * Lets go of the bombs (their animations belong to Sprites.sprites and are released with
	 * them), releases the cursor animation and clears the counters. Sprites drops this object
	 * right after.
	 */
	public final void reset() {
		for (int i = 0; i < bombs.length; i++) {
			// The static array outlives this object; clearing it lets the units go with
			// Sprites.sprites.
			bombs[i] = null;
		}
		cursor.releaseImage();
		Sprites.unloadImage(cursor.label);
		cursor = null;
		enabled = false;
		scoreCounting = false;
		energy = 0;
		energyCost = 0;
		cannonCharge = 0;
		chargeStep = 1;
	}
}
