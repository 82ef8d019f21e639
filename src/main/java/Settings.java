import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Controller of the special stage: level 11 (the last story level) and challenge mode (level
 * file 12). Sprites.initSettings() creates it once the level has loaded, then fills extraSprites
 * with the bombs (type 100). Sprites ticks it once a frame after every unit has stepped, draws the
 * entity at its depth, the cursor on the ground and, outside challenge mode, the HUD.
 * <p>
 * The stage's entity is a machine that walks along one row of the map (the row of the first
 * cannon, type 26) and drops bombs around the player. Its modes, kept in {@link #mode}:
 * <ul>
 * <li>0 walk: steps along its row to a random column, then 8.</li>
 * <li>8 attack: stands still and drops bombs; after {@link #ATTACK_TICKS} ticks, 0 again.</li>
 * <li>9 hit: set by a charged cannon firing along the row in mode 0, 8 or 14 (Sprite.render case
 * 26); after {@link #HIT_TICKS} ticks, 11.</li>
 * <li>11 down: lies on its tile. A tool used into empty space from the tile to its left sets 13
 * and takes energyCost from energy (Sprite.updateAI). After the down time, 14.</li>
 * <li>13 hurt: after {@link #HURT_TICKS} ticks, 15 when energy is used up (story level only),
 * otherwise 14.</li>
 * <li>14 rise: stands up again (also the opening mode); after {@link #RISE_TICKS} ticks, 0.</li>
 * <li>15 beaten: rises and bursts, drawn above everything; after {@link #GONE_TICKS} ticks the
 * level is complete.</li>
 * </ul>
 * In modes 0, 8 and 14 the entity catches the player on its tile, and the cursor (its aim) chases
 * the player; bombs aimed by it fall where the cursor is.
 */
public final class Settings {

	/** The bombs, type-100 units that this class places, shows and hides. */
	public static Sprite[] extraSprites = new Sprite[4];
	/** Score of the stage, shown at the top right in challenge mode. */
	public static int score = 0;
	/**
	 * True while the score counts. Sprites clears it when the player fails, which stops the count.
	 */
	public static boolean scoreLocked = false;
	/** The entity's energy; the player's counter mirrors it. 0 beats it on the story level. */
	public static int energy = 0;
	/** Energy taken by one tool hit on the entity in mode 11; 0 in challenge mode. */
	public static int energyCost = 0;
	/** Cannon charge in ticks: cannons fire only when cursorIndex / cursorStep is 6. */
	public static int cursorIndex = 0;
	/** Ticks per charge segment, never 0. */
	public static int cursorStep = 1;
	/** The stage runs while set. Script opcode 27 toggles it; the constructor sets it. */
	public static boolean enabled = false;

	/** Entity mode; see the class comment. */
	public int mode = 0;
	public int tileX = 0;
	public int tileY = 0;
	/** Screen y of the entity's base line, for depth ordering in Sprites.drawEntities. */
	public int limitY = 0;
	/** Screen position of the cursor; Sprites draws it at cursorX + cursorOffX, cursorY + 4 + cursorOffY. */
	public int cursorX = 0;
	public int cursorY = 0;
	public int cursorOffX = 0;
	public int cursorOffY = 0;
	/** Ground marker under the entity's aim. */
	public SpriteAnimation cursor = null;

	private static final int MODE_WALK = 0;
	private static final int MODE_ATTACK = 8;
	private static final int MODE_HIT = 9;
	private static final int MODE_DOWN = 11;
	private static final int MODE_HURT = 13;
	private static final int MODE_RISE = 14;
	private static final int MODE_GONE = 15;

	/** Ticks per quarter-tile step of the entity: 8 ticks a tile (the player needs 4). */
	private static final int STEP_TICKS = 2;
	private static final int ATTACK_TICKS = 44;
	/** Bombs drop at these attack ticks: 10, 24 and 38. */
	private static final int FIRST_DROP = 10;
	private static final int DROP_GAP = 14;
	private static final int HIT_TICKS = 16;
	private static final int DOWN_TICKS = 80;
	private static final int DOWN_TICKS_CHALLENGE = 60;
	private static final int HURT_TICKS = 16;
	private static final int RISE_TICKS = 24;
	private static final int GONE_TICKS = 40;

	private static final int ENERGY_MAX = 30;
	private static final int HIT_COST = 10;
	private static final int CHARGE_STEP = 8;
	private static final int CHARGE_STEP_CHALLENGE = 10;
	private static final int SCORE_TICKS = 5;
	private static final int CANNON_BONUS = 50;
	private static final int TOOL_BONUS = 100;
	/** A challenge run that reaches this score completes the challenge mode (achievement 14). */
	private static final int CHALLENGE_GOAL = 200;

	/** Bomb phases: idle (hidden), falling (drawn here), landed (the unit plays bom.dat). */
	private static final int BOMB_IDLE = 0;
	private static final int BOMB_FALLING = 1;
	private static final int BOMB_LANDED = 2;
	private static final int FALL_TICKS = 10;
	/** A landed bomb still shown after this many ticks is hidden anyway. */
	private static final int BOMB_TIMEOUT = 100;
	/** Random bombs land at most this many tiles from the player, per axis. */
	private static final int BOMB_SPREAD = 3;

	private static final Random random = new Random();
	/** Frame counter for blinking, shared with the static HUD methods. */
	private static int blink = 0;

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
	private int stepTimer;
	private int scoreTicks;
	/** Cursor position in quarter tiles. */
	private int aimX;
	private int aimY;
	private boolean aimShown;
	private boolean started;
	private boolean caught;
	/** Cell (0,0) of spriteGrid before createBomb wrote the bombs there. */
	private final byte corner;
	private final int[] bombPhase;
	private final int[] bombTimer;
	private final int[] bombX;
	private final int[] bombY;
	/** The 16 pass flags under each landed bomb, which finishMove clears when it blows up. */
	private final byte[][] bombFlags;

	/**
	 * Keeps the level, finds the entity's row and sets the stage's counters. Runs after the map
	 * and units are loaded and before the bombs are created.
	 */
	public Settings(Sprites level) {
		this.level = level;
		int count = extraSprites.length;
		for (int i = 0; i < count; i++) {
			extraSprites[i] = null;
		}
		bombPhase = new int[count];
		bombTimer = new int[count];
		bombX = new int[count];
		bombY = new int[count];
		bombFlags = new byte[count][16];
		corner = level.spriteGrid[0][0];

		score = 0;
		scoreLocked = true;
		enabled = true;
		energy = ENERGY_MAX;
		energyCost = Sprites.retryMode ? 0 : HIT_COST;
		cursorStep = Sprites.retryMode ? CHARGE_STEP_CHALLENGE : CHARGE_STEP;
		cursorIndex = 0;

		cursor = new SpriteAnimation("/res/tip.dat", Sprites.loadImage("/res/tip.png"), "/res/tip.png");
		findArena();
		posX = maxCol << 2;
		tileX = maxCol;
		tileY = row;
		targetCol = maxCol;
		Sprite player = GameCanvas.currentGame;
		if (player != null) {
			aimX = player.tileX << 2;
			aimY = player.tileY << 2;
		}
		setState(MODE_RISE);
		updateScreen();
	}

	/**
	 * Sets the entity's mode and restarts its timer. Sprite calls it with 9 (cannon hit) and 13
	 * (tool hit), which also earn score.
	 */
	public final void setState(int newMode) {
		if (newMode == MODE_HIT && mode != MODE_HIT) {
			addScore(CANNON_BONUS);
		}
		if (newMode == MODE_HURT && mode != MODE_HURT) {
			addScore(TOOL_BONUS);
		}
		mode = newMode;
		timer = 0;
		stepTimer = 0;
		if (newMode == MODE_GONE) {
			// Bombs still in the air are dropped; landed ones finish on their own.
			for (int i = 0; i < bombPhase.length; i++) {
				if (bombPhase[i] == BOMB_FALLING) {
					bombPhase[i] = BOMB_IDLE;
				}
			}
		}
	}

	/**
	 * One frame of the stage, run after the units. Nothing moves while the stage is disabled, a
	 * message is shown or a skippable script runs; landed bombs still finish.
	 */
	public final void tick() {
		if (!started) {
			start();
		}
		blink++;
		Sprite player = GameCanvas.currentGame;
		boolean running = enabled && player != null && GameCanvas.toastText == null && !GameCanvas.skipAvailable;
		if (running) {
			timer++;
			runMode(player);
			aimAt(player);
			if (mode != MODE_GONE && cursorIndex < 6 * cursorStep) {
				cursorIndex++;
			}
			if (scoreLocked && mode != MODE_GONE && isAlive(player) && ++scoreTicks >= SCORE_TICKS) {
				scoreTicks = 0;
				score++;
			}
			if (Sprites.retryMode && score >= CHALLENGE_GOAL) {
				GameCanvas.completeMode = 1;
			}
		}
		updateBombs(running);
		updateScreen();
	}

	/**
	 * Hides the bombs that initSettings left visible at cell (0,0) and gives that cell back its
	 * unit.
	 */
	private void start() {
		started = true;
		for (int i = 0; i < extraSprites.length; i++) {
			Sprite bomb = extraSprites[i];
			if (bomb != null) {
				if (level.spriteGrid[0][0] == (byte) bomb.kind) {
					level.spriteGrid[0][0] = corner;
				}
				park(i);
			}
			bombPhase[i] = BOMB_IDLE;
		}
	}

	private void runMode(Sprite player) {
		switch (mode) {
		case MODE_WALK:
			if (walk()) {
				setState(MODE_ATTACK);
			}
			catchPlayer(player);
			break;
		case MODE_ATTACK:
			if (timer >= FIRST_DROP && (timer - FIRST_DROP) % DROP_GAP == 0) {
				dropBombs(player);
			}
			catchPlayer(player);
			if (timer >= ATTACK_TICKS) {
				pickTarget();
				setState(MODE_WALK);
			}
			break;
		case MODE_HIT:
			// A hit while walking settles the entity onto the tile it counts as standing on.
			if (posX != tileX << 2) {
				posX += posX < tileX << 2 ? 1 : -1;
			}
			if (timer >= HIT_TICKS) {
				setState(MODE_DOWN);
			}
			break;
		case MODE_DOWN:
			if (timer >= (Sprites.retryMode ? DOWN_TICKS_CHALLENGE : DOWN_TICKS)) {
				setState(MODE_RISE);
			}
			break;
		case MODE_HURT:
			if (timer >= HURT_TICKS) {
				setState(!Sprites.retryMode && energy <= 0 ? MODE_GONE : MODE_RISE);
			}
			break;
		case MODE_RISE:
			catchPlayer(player);
			if (timer >= RISE_TICKS) {
				pickTarget();
				setState(MODE_WALK);
			}
			break;
		case MODE_GONE:
			// Same as script opcode 23: the level is complete, and after level 11 the credits follow.
			if (timer == GONE_TICKS && Sprites.state == 0) {
				GameCanvas.skipAvailable = false;
				level.setState(8);
			}
			break;
		default:
			setState(MODE_RISE);
			break;
		}
	}

	/**
	 * Moves one quarter tile toward the target column every STEP_TICKS ticks. The tile switches
	 * half way. Returns true on arrival.
	 */
	private boolean walk() {
		int goal = targetCol << 2;
		if (++stepTimer >= STEP_TICKS) {
			stepTimer = 0;
			if (posX < goal) {
				posX++;
			} else if (posX > goal) {
				posX--;
			}
			tileX = (posX + 2) >> 2;
		}
		return posX == goal;
	}

	/** Picks a column of the row other than the current one, when there is one. */
	private void pickTarget() {
		int span = maxCol - minCol + 1;
		targetCol = minCol + random.nextInt(span);
		if (span > 1 && targetCol == tileX) {
			targetCol = targetCol == maxCol ? minCol : targetCol + 1;
		}
	}

	/** A player standing on the entity's tile is caught (command 12: mode 32, then 56, then failure). */
	private void catchPlayer(Sprite player) {
		if (!caught && isAlive(player) && player.tileX == tileX && player.tileY == tileY) {
			caught = true;
			player.queueCommand(12, 1);
		}
	}

	private static boolean isAlive(Sprite player) {
		return player != null && !player.hidden && player.mode != 6 && player.mode != 32 && player.mode != 56;
	}

	/**
	 * In modes 0, 8 and 14 the cursor chases the player's tile at half the player's speed; in the
	 * other modes it is hidden.
	 */
	private void aimAt(Sprite player) {
		aimShown = mode == MODE_WALK || mode == MODE_ATTACK || mode == MODE_RISE;
		if (!aimShown || (blink & 1) != 0) {
			return;
		}
		int gx = player.tileX << 2;
		int gy = player.tileY << 2;
		aimX += gx > aimX ? 1 : (gx < aimX ? -1 : 0);
		aimY += gy > aimY ? 1 : (gy < aimY ? -1 : 0);
	}

	/**
	 * One bomb on the cursor's tile, and random ones near the player: 1 on the story level, 1 to 3
	 * in challenge mode as the score rises.
	 */
	private void dropBombs(Sprite player) {
		launch((aimX + 2) >> 2, (aimY + 2) >> 2);
		int extra = 1;
		if (Sprites.retryMode) {
			extra = 1 + score / 400;
			if (extra > 3) {
				extra = 3;
			}
		}
		for (int n = 0; n < extra; n++) {
			for (int tries = 0; tries < 8; tries++) {
				int x = player.tileX + random.nextInt(2 * BOMB_SPREAD + 1) - BOMB_SPREAD;
				int y = player.tileY + random.nextInt(2 * BOMB_SPREAD + 1) - BOMB_SPREAD;
				if (launch(x, y)) {
					break;
				}
			}
		}
	}

	/** Starts a bomb falling on a free floor tile. Returns false if the tile or no bomb is free. */
	private boolean launch(int x, int y) {
		if (!canBomb(x, y)) {
			return false;
		}
		for (int i = 0; i < extraSprites.length; i++) {
			if (extraSprites[i] != null && bombPhase[i] == BOMB_IDLE) {
				bombPhase[i] = BOMB_FALLING;
				bombTimer[i] = 0;
				bombX[i] = x;
				bombY[i] = y;
				return true;
			}
		}
		return false;
	}

	/**
	 * A bomb may land on an open tile (walkable is true for blocked cells) with no unit, not under
	 * the entity and not already targeted. The player's tile is allowed.
	 */
	private boolean canBomb(int x, int y) {
		if (x < 0 || y < 0 || x >= level.mapWidth || y >= level.mapHeight) {
			return false;
		}
		Sprite player = GameCanvas.currentGame;
		boolean onPlayer = player != null && x == player.tileX && y == player.tileY;
		if (level.walkable[y][x] || (level.spriteAt(x, y) != null && !onPlayer) || (x == tileX && y == tileY)) {
			return false;
		}
		for (int i = 0; i < extraSprites.length; i++) {
			if (bombPhase[i] != BOMB_IDLE && bombX[i] == x && bombY[i] == y) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Falling bombs land after FALL_TICKS. A landed bomb is a visible unit: Sprite.render plays
	 * bom.dat sequence 0, blows up the tile on frame 1 and hides itself (finishMove) at the end.
	 * Once hidden, the tile's fixed pass flags are put back and the bomb is free again.
	 */
	private void updateBombs(boolean running) {
		for (int i = 0; i < extraSprites.length; i++) {
			Sprite bomb = extraSprites[i];
			if (bomb == null) {
				continue;
			}
			if (bombPhase[i] == BOMB_FALLING) {
				if (running && ++bombTimer[i] >= FALL_TICKS) {
					land(i);
				}
			} else if (bombPhase[i] == BOMB_LANDED) {
				if (bomb.hidden || ++bombTimer[i] > BOMB_TIMEOUT) {
					restoreFlags(i);
					park(i);
					bombPhase[i] = BOMB_IDLE;
				}
			}
		}
	}

	/**
	 * Shows bomb i on its tile. It is not written into spriteGrid, and sits one pixel in front so
	 * that it never ties with a unit on the same tile in Sprites.sortByDepth.
	 */
	private void land(int i) {
		Sprite bomb = extraSprites[i];
		int x = bombX[i];
		int y = bombY[i];
		bomb.tileX = x;
		bomb.tileY = y;
		// finishMove clears the pass flags at pixelX, pixelY, so they must be this tile's.
		bomb.pixelX = x << 2;
		bomb.pixelY = y << 2;
		bomb.offsetX = level.isoX(x, y);
		bomb.offsetY = level.isoY(x, y) + 1;
		for (int k = 0; k < 16; k++) {
			bombFlags[i][k] = level.passFlags[(y << 2) + (k & 3)][(x << 2) + (k >> 2)];
		}
		if (bomb.mainAnim != null) {
			// render selects sequence 0 again, which restarts it from frame 0.
			bomb.mainAnim.sequence = -1;
		}
		bomb.hidden = false;
		bombPhase[i] = BOMB_LANDED;
		bombTimer[i] = 0;
	}

	/** Puts back the wall, stopper and hiding bits; the occupancy bit (2) is left as it is now. */
	private void restoreFlags(int i) {
		int x = bombX[i] << 2;
		int y = bombY[i] << 2;
		for (int k = 0; k < 16; k++) {
			level.passFlags[y + (k & 3)][x + (k >> 2)] |= (byte) (bombFlags[i][k] & ~2);
		}
	}

	/** Hides bomb i far off screen; each bomb gets its own spot so none tie in the depth sort. */
	private void park(int i) {
		Sprite bomb = extraSprites[i];
		bomb.hidden = true;
		bomb.tileX = 0;
		bomb.tileY = 0;
		bomb.pixelX = 0;
		bomb.pixelY = 0;
		bomb.offsetX = -1000 - 40 * i;
		bomb.offsetY = -1000 - i;
	}

	/** World x of the entity (Sprite.offsetX scale), between tiles while it walks. */
	private int worldX() {
		return level.isoX(posX >> 2, row) + (posX & 3) * level.tileW / 8;
	}

	private int worldY() {
		return level.isoY(posX >> 2, row) - (posX & 3) * level.tileH / 8;
	}

	/**
	 * Screen positions follow the camera as drawSprite does: a unit's feet are at offsetX + camX
	 * + level.offsetX, offsetY + camY - level.offsetY + 2.
	 */
	private void updateScreen() {
		limitY = worldY() + Sprites.camY - level.offsetY + 2;
		if (aimShown && cursor != null) {
			int ax = aimX >> 2;
			int ay = aimY >> 2;
			cursorX = level.isoX(ax, ay) + ((aimX & 3) + (aimY & 3)) * level.tileW / 8 + Sprites.camX;
			cursorY = level.isoY(ax, ay) + ((aimY & 3) - (aimX & 3)) * level.tileH / 8 + Sprites.camY;
			cursorOffX = level.offsetX;
			cursorOffY = 2 - level.offsetY - 4;
		} else {
			cursorX = -1000;
			cursorY = -1000;
			cursorOffX = 0;
			cursorOffY = 0;
		}
	}

	private static void addScore(int points) {
		if (scoreLocked) {
			score += points;
		}
	}

	/**
	 * Finds the entity's row: the row of the first cannon, from two tiles right of it along the
	 * open tiles. Without a cannon, the player's row from three tiles right of the player.
	 */
	private void findArena() {
		Sprite player = GameCanvas.currentGame;
		Sprite cannon = null;
		if (Sprites.sprites != null) {
			for (int i = 0; i < Sprites.sprites.length && cannon == null; i++) {
				if (Sprites.sprites[i] != null && Sprites.sprites[i].stage == 26) {
					cannon = Sprites.sprites[i];
				}
			}
		}
		int from;
		if (cannon != null) {
			row = cannon.tileY;
			from = cannon.tileX + 2;
		} else if (player != null) {
			row = player.tileY;
			from = player.tileX + 3;
		} else {
			row = 0;
			from = 0;
		}
		minCol = -1;
		for (int x = from; x < level.mapWidth && minCol < 0; x++) {
			if (isOpen(x, row)) {
				minCol = x;
			}
		}
		if (minCol < 0) {
			minCol = from < level.mapWidth ? from : level.mapWidth - 1;
		}
		maxCol = minCol;
		while (maxCol + 1 < level.mapWidth && isOpen(maxCol + 1, row)) {
			maxCol++;
		}
	}

	private boolean isOpen(int x, int y) {
		return x >= 0 && y >= 0 && x < level.mapWidth && y < level.mapHeight && !level.walkable[y][x] && level.spriteAt(x, y) == null;
	}

	/**
	 * Draws the entity, and the bombs still falling, as plain shapes. Called once a frame, at the
	 * entity's depth, or last in mode 15.
	 */
	public final void draw(Graphics g) {
		Sprites.setClipArea(g);
		drawFallingBombs(g);
		if (mode == MODE_GONE && timer >= GONE_TICKS) {
			return;
		}
		int sx = worldX() + Sprites.camX + level.offsetX;
		int sy = worldY() + Sprites.camY - level.offsetY + 2 + Sprites.shakeOffset;
		boolean flash = (blink & 2) != 0;

		if (mode != MODE_GONE) {
			g.setColor(0x101010);
			g.fillArc(sx - 14, sy - 4, 28, 8, 0, 360);
		}
		switch (mode) {
		case MODE_DOWN:
		case MODE_HURT:
			// Lying flat; stars turn above it while it is down.
			g.setColor(mode == MODE_HURT ? (flash ? 0xFFFFFF : 0xFF3030) : 0x504070);
			g.fillRect(sx - 15, sy - 12, 30, 12);
			g.setColor(0x000000);
			g.drawRect(sx - 15, sy - 12, 29, 11);
			g.setColor(0xFFFFFF);
			g.fillRect(sx - 9, sy - 9, 4, 3);
			g.fillRect(sx + 5, sy - 9, 4, 3);
			if (mode == MODE_DOWN) {
				g.setColor(0xFFE000);
				for (int k = 0; k < 3; k++) {
					int step = (timer / 2 + k * 6) % 18;
					g.fillRect(sx - 9 + step, sy - 18 - (step & 2), 3, 3);
				}
			}
			break;
		case MODE_GONE:
			// Rises and bursts: a growing ring around a flashing body.
			int rise = timer * 3;
			g.setColor(flash ? 0xFFFFFF : 0x8040A0);
			g.fillRect(sx - 12, sy - 30 - rise, 24, 30);
			g.setColor(0xFFA000);
			g.drawArc(sx - timer, sy - 15 - rise - timer, timer * 2, timer * 2, 0, 360);
			break;
		default:
			int body;
			if (mode == MODE_HIT) {
				body = flash ? 0xFFFFFF : 0xFF3030;
			} else if (mode == MODE_RISE) {
				body = flash ? 0xA080D0 : 0x6040A0;
			} else if (mode == MODE_ATTACK) {
				body = 0x8040A0;
			} else {
				body = 0x6040A0;
			}
			int top = sy - 30 - (mode == MODE_WALK ? (posX & 1) : 0);
			g.setColor(body);
			g.fillRect(sx - 12, top, 24, 30);
			g.setColor(0x000000);
			g.drawRect(sx - 12, top, 23, 29);
			g.setColor(mode == MODE_ATTACK ? 0xFF2020 : 0xFFFFFF);
			g.fillRect(sx - 7, top + 6, 4, 4);
			g.fillRect(sx + 3, top + 6, 4, 4);
			if (mode == MODE_ATTACK) {
				// The open hatch the bombs come from.
				g.setColor(0xFF8000);
				g.fillRect(sx - 6, top - 3, 12, 3);
			}
			break;
		}
	}

	/** A falling bomb is a dark ball coming down onto a growing shadow on its tile. */
	private void drawFallingBombs(Graphics g) {
		for (int i = 0; i < bombPhase.length; i++) {
			if (bombPhase[i] != BOMB_FALLING) {
				continue;
			}
			int x = level.isoX(bombX[i], bombY[i]) + Sprites.camX + level.offsetX;
			int y = level.isoY(bombX[i], bombY[i]) + Sprites.camY - level.offsetY + 2;
			int t = bombTimer[i];
			int w = 4 + t;
			g.setColor(0x101010);
			g.fillArc(x - w / 2, y - 2, w, 4, 0, 360);
			int h = (FALL_TICKS - t) * 8;
			g.setColor(0x202020);
			g.fillArc(x - 4, y - 8 - h, 8, 8, 0, 360);
			g.setColor(0xFFA000);
			g.fillRect(x, y - 10 - h, 2, 2);
		}
	}

	/**
	 * HUD, top centre: the entity's energy bar, with a notch for every tool hit it can take.
	 */
	public static void drawOverlay(Graphics g) {
		Sprites.setClipArea(g);
		int w = 64;
		int h = 6;
		int x = (GameCanvas.screenWidth - w) >> 1;
		int y = 6;
		int fill = energy * w / ENERGY_MAX;
		if (fill > w) {
			fill = w;
		}
		g.setColor(0x000000);
		g.fillRect(x - 1, y - 1, w + 2, h + 2);
		g.setColor(0x602020);
		g.fillRect(x, y, w, h);
		g.setColor(0xE03030);
		g.fillRect(x, y, fill, h);
		if (energyCost > 0) {
			g.setColor(0x000000);
			for (int e = energyCost; e < ENERGY_MAX; e += energyCost) {
				int nx = x + e * w / ENERGY_MAX;
				g.drawLine(nx, y, nx, y + h - 1);
			}
		}
		g.setColor(0xFFFFFF);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
	}

	/**
	 * HUD, bottom right: the cannon charge, 6 segments of cursorStep ticks. A full gauge blinks.
	 */
	public static void drawCounter(Graphics g) {
		Sprites.setClipArea(g);
		int segments = cursorStep > 0 ? cursorIndex / cursorStep : 0;
		if (segments > 6) {
			segments = 6;
		}
		boolean full = segments == 6;
		int sw = 7;
		int gap = 2;
		int x = GameCanvas.screenWidth - (6 * sw + 5 * gap) - 4;
		int y = GameCanvas.screenHeight - 12;
		for (int k = 0; k < 6; k++) {
			int sx = x + k * (sw + gap);
			if (k < segments) {
				g.setColor(full && (blink & 2) != 0 ? 0xFFFFFF : 0xFFC000);
			} else {
				g.setColor(0x303030);
			}
			g.fillRect(sx, y, sw, 8);
			g.setColor(0x808080);
			g.drawRect(sx, y, sw - 1, 7);
		}
	}

	/**
	 * Lets go of the bombs (their animations belong to Sprites.sprites and are released with
	 * them), releases the cursor animation and clears the counters. Sprites drops this object
	 * right after.
	 */
	public final void reset() {
		for (int i = 0; i < extraSprites.length; i++) {
			if (extraSprites[i] != null) {
				extraSprites[i].hidden = true;
			}
			extraSprites[i] = null;
		}
		if (cursor != null) {
			if (cursor.data != null) {
				cursor.releaseImage();
			}
			Sprites.unloadImage(cursor.label);
			cursor = null;
		}
		enabled = false;
		scoreLocked = false;
		energy = 0;
		energyCost = 0;
		cursorIndex = 0;
		cursorStep = 1;
	}
}
