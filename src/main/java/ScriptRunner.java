/*
 * Interprets a flat script array of alternating opcode strings and argument tables, driving
 * cutscene actions on sprites, the map and the canvas. execute points the cursor at a new array
 * and runs its first command. runCommand reads one opcode and its argument, starts the action and
 * records the opcode in mode. updateAndDraw is polled every frame: it runs handleInput, then per
 * mode waits for the action to finish (walks, camera pans, waits, dialogue pages, repeated AI
 * steps) before calling runCommand again. evaluateConditions walks a separate condition array with
 * the same cursor field, runToEnd drains the remaining commands without waiting, and nextArg is
 * the single reader that clears owner.done when data runs out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One runner belongs to one owner sprite; the fields below keep the progress of the current
 * command between frames.
 */
public final class ScriptRunner {
	/**
	 * 脚本在当前数据数组中的游标位置
	 */
	public int cursor = 0;
	public GameCanvas game;
	/**
	 * 当前地图加载的Sprite信息，物品，出口，陷阱等由Sprite来表示
	 */
	public Sprites map = null;
	// 当前正在处理的脚本指令的模式
	public int mode = 0;
	// 临时 sprite对象
	public Sprite activeSprite = null;
	// 需要等待处理的 移动像素x，y； 移动方向，x，y
	private int remainX, remainY;
	/**
	 * Signed per-frame pan step: magnitude 4 on x and 2 on y, matching the mapStepX and mapStepY
	 * values set in updateAndDraw.
	 */
	private byte dirX, dirY;
	private int targetPxX, targetPxY;
	/**
	 * Tile the camera snaps to when a pan is skipped.
	 */
	private int targetTileX, targetTileY;
	// 等待的delay interval 循环次数
	public int waitTicks = 0;
	public int loopCount = 0;
	// 信息执行者对象
	public Sprite owner = null;
	// 填写脚本中移动目标的数组
	public Sprite[] movers = new Sprite[20];
	// 重复动作的 关联数组,循环次数
	public byte[][] repeatSteps = null;
	// 移动动作的 关联数组
	public byte[][] moveSteps = null;
	// 弹出的消息提示
	public static String message = null;
	// 脚本命令列表
	private Object[] commands = null;
	// 信息的行游标，行buffer，是否有处理过的信息。
	private byte lineIndex;
	/**
	 * Dialogue lines, each "id:text" until showCurrentLine strips the prefix; linesActive lets
	 * handleInput route key presses to advanceDialogue.
	 */
	private String[] lines = null;
	private boolean linesActive;
	// 脚本提示者对象的类型
	public byte speakerKind=0;
	/**
	 *
	 * @param canvas
	 *            屏幕对象
	 * @param scriptOwner
	 *            脚本执行者对象
	 */
	public ScriptRunner(GameCanvas canvas, Sprite scriptOwner) {
		game = canvas;
		// The map comes from the static gameEngine as it stands at construction time.
		map = GameCanvas.gameEngine;
		owner = scriptOwner;
	}

	/**
	 * Runs only the first command; the rest are started from updateAndDraw as each waiting mode
	 * completes. Exceptions are printed and swallowed, and mode keeps the opcode that failed.
	 */
	public final void execute(Object[] data) {
		try {
			setCommands(data);
			runCommand();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every path returns false. Most opcodes read exactly one argument after the opcode; opcode 23
	 * and unlisted opcodes read none.
	 */
	private boolean runCommand() throws Exception {
		// A null here means the list is exhausted, and nextArg has already cleared
		// owner.done.
		Object next = nextArg(commands);
		if (next == null) {
			return false;
		}
		// The opcode must be a numeric string, e.g. "22" gives 22; anything else throws
		// NumberFormatException, which the caller catches.
		byte opcode = Byte.parseByte((String) next);
		mode = opcode;
		// Cleared so that modes which later read activeSprite see only a sprite chosen by this
		// command.
		activeSprite = null;
		switch (opcode) {
		case 0: {
			// 消息弹出框
			String entries[][] = (String[][]) nextArg(commands);
			// translate
			String translated[] = new String[entries.length];
			for (int i = 0; i < entries.length; i++) {
				// Each entry is {speakerId, textKey}; the key goes through Tables.textIds to a
				// GameCanvas.texts index. For example {"3","12"} becomes "3:" plus
				// texts[textIds[12]], and showCurrentLine later splits it at the first colon.
				int textKey = Integer.parseInt(entries[i][1]);
				translated[i] = entries[i][0] + ":" + GameCanvas.texts[Tables.textIds[textKey]];
			}
			showLines(translated);
		}
			break;
		case 1:
		case 2: { // move 动作
			moveSteps = (byte[][]) nextArg(commands);
			// 关联数组， 1：sprite 编号｜2：x 位置｜3：y 位置
			if (owner.subState != 6) {
				// Slots line up with moveSteps rows so that the skip branch can pair movers[i]
				// with moveSteps[i]; rows that are skipped leave a null slot.
				movers = new Sprite[moveSteps.length];
				for (int r = 0; r < moveSteps.length; r++) {
					activeSprite = null;
					byte step[] = moveSteps[r];
					// Script sprite ids are 1-based, hence the -1.
					activeSprite = Sprites.getSprite(step[0] - 1);
					if (activeSprite == null) {

						continue;
					}
					if (activeSprite.unitType == 2) {
						if (activeSprite.subState == 6 || activeSprite.subState == 28)
							continue;
					}
					activeSprite.onScreen = false;
					// A fourth cell of 0 keeps the sprite visible while it walks; any other value
					// hides it.
					if (step[3] == 0) { activeSprite.onScreen = true; }
					Vector route = null;
					// Type 14 walks a straight line instead of a route from the map's path search.
					if (activeSprite.unitType != 14) {
						route = map.findRoute(activeSprite.tileX, activeSprite.tileY, step[1], step[2]);
					} else {
						route = Sprites.lineOfPath(activeSprite.tileX, activeSprite.tileY, step[1],step[2]);
					}
					// 设置移动动作
					activeSprite.setState(1);

					// Opcode 2 walks mirrored; mode 2 completion resets mirrored to false.
					activeSprite.mirrored = (opcode == 2);
					activeSprite.followPath(route);
					movers[r] = activeSprite;
				} // for
			} // if
		}
			break;
		case 3: {
			byte[][] args = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite(args[r][0] - 1);
				// Rows are {id, direction}.
				activeSprite.facingDir = args[r][1];
			}
		}
			break;
		case 5: {
			byte[][] args = (byte[][]) nextArg(commands);
			//
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite(args[r][0] - 1);
				// Rows are {id, sequence, counter}; the waiting flag set here is what mode 5
				// polls.
				activeSprite.mainAnim.selectSequence(args[r][1]);
				activeSprite.counter = args[r][2];
				activeSprite.setState(5);
				activeSprite.waiting = true;
			}
		}
			break;
		case 6: {
			byte[][] args = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				// Rows are {x, y, value}; the camera centres on each changed tile, so the last row
				// decides where it ends.
				map.setTile(args[r][0], args[r][1], args[r][2]);
				map.centerOn(args[r][0], args[r][1], false);
			}
		}
			break;
		case 7: {
			byte[][] args = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				map.setPiece(args[r][0], args[r][1], args[r][2]);
				map.centerOn(args[r][0], args[r][1], true);
			}
		}
			break;
		// 镜头移动：起点和终点均为 0,0 时使用主角位置
		case 8: {
			// Only the first row {fromX, fromY, toX, toY} is used, and a 0,0 pair is replaced by
			// the player's tile, written into the row itself.
			byte[] pos = ((byte[][]) nextArg(commands))[0];
			if (pos[0] == 0 && pos[1] == 0) {
				pos[0] = (byte) GameCanvas.player.tileX;
				pos[1] = (byte) GameCanvas.player.tileY;
			}
			map.centerOn(pos[0], pos[1], true);
			int fromX = map.isoX(pos[0], pos[1]);
			int fromY = map.isoY(pos[0], pos[1]);
			if (pos[2] == 0 && pos[3] == 0) {
				pos[2] = (byte) GameCanvas.player.tileX;
				pos[3] = (byte) GameCanvas.player.tileY;
			}
			targetTileX = pos[2];
			targetTileY = pos[3];
			targetPxX = map.isoX(pos[2], pos[3]);
			targetPxY = map.isoY(pos[2], pos[3]);
			// Example: start at pixel x 100 and target at 60 gives remainX 40 and dirX 4; a start
			// y 10 below the target gives dirY -2 and remainY 10 after abs.
			remainX = fromX - targetPxX;
			remainY = fromY - targetPxY;
			dirX = (byte) (remainX > 0 ? 4 : -4);
			dirY = (byte) (remainY > 0 ? 2 : -2);
			remainX = Math.abs(remainX);
			remainY = Math.abs(remainY);
		}
			break;
		case 9: {
			// A value of 3 lets the check fail at 3, 2 and 1 and pass at 0, so the script advances
			// on the fourth update; zero or negative values advance on the first.
			waitTicks = ((byte[][]) nextArg(commands))[0][0];
		}
			break;
		case 10: {

			byte spawns[][] = (byte[][]) nextArg(commands);

			for (int k = 0; k < spawns.length; k++) {
				// Rows are {kind, x, y}; kind indexes both name tables, and the ".dat" and ".png"
				// suffixes are added below.
				String fileDat = "/res/" + Sprites.datNames[spawns[k][0]];
				String fileImg = "/res/" + Sprites.pngNames[spawns[k][0]];

				// The new sprite's id is the current count, so spriteGrid must be written before
				// addSprite, which grows Sprites.sprites.
				Sprite newSprite = new Sprite(map, Sprites.sprites.length,
						spawns[k][0]);
				newSprite.mainAnim = new SpriteAnimation(fileDat + ".dat",
						Sprites.loadImage(fileImg + ".png"),
						fileImg + ".png");
				// Sprites spawned by this opcode are always type 5 with a counter of 0.
				newSprite.unitType = 5;
				newSprite.counter = 0;
				newSprite.moveToTile(spawns[k][1],spawns[k][2]);
				map.spriteGrid[newSprite.tileY][newSprite.tileX] = (byte) Sprites.sprites.length;
				Sprites.addSprite(newSprite);
			}

		}
			break;
		case 11: {
			byte args[][] = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite(args[r][0] - 1);
				if (activeSprite != null) {
					// The sprite's own script is drained first, so its remaining actions take
					// effect before it dies.
					activeSprite.script.runToEnd();
					activeSprite.die();
				}
			}
		}
			break;
		case 12:
		case 13: {
			byte[][] args = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite(args[r][0] - 1);
				// 12 activates the listed sprites and 13 deactivates them.
				activeSprite.active = (opcode == 12);
			}
		}
			break;
		case 14: {
			byte args[][] = (byte[][]) nextArg(commands);
			for (int i = 0; i < args.length; i++) {
				activeSprite = Sprites.getSprite(args[i][0] - 1);
				// The sprite applies its primary action to itself.
				activeSprite.useActionOn(activeSprite, Sprite.actionPrimary);
			}
		}
			break;
		case 15: {
			byte[][] args = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite(args[r][0] - 1);
				activeSprite.clearSkill();
			}
		}
			break;
		case 16: {
			byte args[][] = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite((args[r][0]) - 1);
				// An instant placement with no path, unlike opcodes 1 and 2.
				activeSprite.moveToTile(args[r][1], args[r][2]);
			}
		}
			break;
		case 18: {
			byte[][] args = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite(args[r][0] - 1);
				activeSprite.setState(args[r][1]);
			}
		}
			break;
		case 19:
		case 30: {
			if (GameCanvas.skipping) {
				// While skipping, a toggle is forced to the opcode-30 behaviour.
				opcode = 30;
			}
			byte[][] args = (byte[][]) nextArg(commands);
			for (int r = 0; r < args.length; r++) {
				activeSprite = Sprites.getSprite(args[r][0] - 1);
				// toggleOpen receives true only for opcode 30 or while skipping. Type 16 instead
				// flips opened directly and selects sequence 1 when open and 0 when closed.
				if (activeSprite.unitType != 16) {
					activeSprite.toggleOpen(opcode == 30);
				} else if (activeSprite.unitType == 8) {
					activeSprite.opened = !activeSprite.opened;
				} else {
					activeSprite.opened = !activeSprite.opened;
					if (activeSprite.opened) {
						activeSprite.mainAnim.selectSequence(1);
					} else {
						activeSprite.mainAnim.selectSequence(0);
					}
				}
			}
		}
			break;
		case 22: {
			repeatSteps = (byte[][]) nextArg(commands);
			// Each row is {id, keyIndex, ...}; the repeat count is taken from the third cell of
			// the first row only.
			loopCount = repeatSteps[0][2];
		}
			break;
		case 23: {
			// Reads no argument: skipping is turned off and the map enters state 8.
			GameCanvas.skipAvailable = false;
			map.setState(8);
			break;
		}
		case 27: {
			byte[][] args = (byte[][]) nextArg(commands);
			for (byte i = 0; i < args.length; i++) {
				activeSprite = Sprites.getSprite(args[i][0] - 1);
				activeSprite.hide();
			}
			// In a special stage this also flips Settings.enabled on every run.
			if (Sprites.specialStageActive)
				Settings.enabled=!Settings.enabled;
		}
			break;
		case 28: {
			String[][] texts = (String[][]) nextArg(commands);
			// Only the first string is shown; mode 28 then holds until the confirm key finishes
			// the text.
			message = texts[0][0];
			GameCanvas.showMessage(message, false);
		}
			break;
		case 38: {
			byte args[][] = (byte[][]) nextArg(commands);
			for (int i = 0; i < args.length; i++) {
				// The camera ends on the last row's tile.
				map.centerOn(args[i][0], args[i][1], true);
			}

			break;
		}
		case 41: {
			byte[][] pars = (byte[][]) nextArg(commands);
			// A flag of 0 makes skipping available. skipOwnerSlot is set to the owner's slotIndex because
			// updateAndDraw only honours a skip when skipOwnerSlot equals the owner's slotIndex.
			GameCanvas.skipAvailable = (pars[0][0] == 0);
			GameCanvas.skipOwnerSlot = owner.slotIndex;
		}
			break;
		case 43: {
			byte spawns[][] = (byte[][]) nextArg(commands);

			for (int k = 0; k < spawns.length; k++) {
				String fileDat = "/res/" + Sprites.datNames[spawns[k][0]];
				String fileImg = "/res/" + Sprites.pngNames[spawns[k][0]];

				// Rows are {kind, unitType}; the sprite appears on the owner's tile with counter 5
				// and tile state 4. The id and grid ordering are the same as in opcode 10.
				Sprite newSprite = new Sprite(map, Sprites.sprites.length,
						spawns[k][0]);
				newSprite.mainAnim = new SpriteAnimation(fileDat + ".dat",
						Sprites.loadImage(fileImg + ".png"),
						fileImg + ".png");
				newSprite.unitType = spawns[k][1];
				newSprite.moveToTile((byte) owner.tileX, (byte) owner.tileY);
				newSprite.counter = 5;
				map.spriteGrid[newSprite.tileY][newSprite.tileX] = (byte) Sprites.sprites.length;
				newSprite.setTileState(4);
				Sprites.addSprite(newSprite);
			}
		}
			break;
		case 44: {
			// Only the first row is used. The sprite becomes the player's follower and the
			// allyCount is incremented.
			activeSprite = Sprites.getSprite(((byte[][]) nextArg(commands))[0][0] - 1);
			activeSprite.spawned = true;
			activeSprite.onScreen = true;
			GameCanvas.player.partner = activeSprite;
			GameCanvas.allyCount++;
			break;
		}
		case 45: {
			byte[][] args = (byte[][]) nextArg(commands);
			byte[] xy = args[0];
			String fileDat = "/res/enemy.dat";
			String fileImg = "/res/enemy.png";
			// Only the first row {x, y} is used; the art is fixed, the kind is 8 and the type is
			// 2.
			Sprite newSprite = new Sprite(map,
					Sprites.sprites.length, 8);
			newSprite.mainAnim = new SpriteAnimation(fileDat,
					Sprites.loadImage(fileImg), fileImg);
			newSprite.unitType = 2;
			newSprite.moveToTile(xy[0],xy[1]);
			map.spriteGrid[newSprite.tileY][newSprite.tileX] = (byte) Sprites.sprites.length;
			Sprites.addSprite(newSprite);
		}
			break;
		case 46: {
			// The argument is read only to keep the cursor aligned with the next opcode.
			nextArg(commands);
			if (GameCanvas.player.partner != null) {
				GameCanvas.player.partner.spawned = false;
				GameCanvas.player.partner.onScreen = false;
				GameCanvas.player.partner = null;
			}
			break;
		}
		case 47: {
			byte args[][] = (byte[][]) nextArg(commands);
			for (int k = 0; k < args.length; k++) {
				// Rows are {counter, x, y}; the sprite is found by tile, not by id.
				activeSprite = map.spriteAt(args[k][1], args[k][2]);
				activeSprite.counter = args[k][0];
			}
		}
			break;
		case 48: {
			byte args[][] = (byte[][]) nextArg(commands);
			for (int i = 0; i < args.length; i++) {
				// Rows are {slot 1..3, flag}; a flag of 0 locks the slot. For example {2,0} sets
				// lockedAt1 and {2,1} clears it.
				if (args[i][0] == 1)
					GameCanvas.player.lockedAt0 = args[i][1] == 0;
				if (args[i][0] == 2)
					GameCanvas.player.lockedAt1 = args[i][1] == 0;
				if (args[i][0] == 3)
					GameCanvas.player.lockedAt2 = args[i][1] == 0;
			}
			// The later checks win, so if several skills are disabled, toolSlot ends at the
			// value set by the last disabled one.
			if (GameCanvas.player.lockedAt0)
				GameCanvas.player.toolSlot = 1;

			if (GameCanvas.player.lockedAt1)
				GameCanvas.player.toolSlot = 2;

			if (GameCanvas.player.lockedAt2)
				GameCanvas.player.toolSlot = 0;
		}
			break;
		default:
			break;
		}// switch
		return false;
	}

	private void setCommands(Object[] commands) {
		// Resetting the cursor makes the next read take index 0 of the new array.
		cursor = 0;
		this.commands = commands;
	}

	/**
	 * Returns false for null data and true for an empty array; otherwise true only when every
	 * condition passes. It resets the cursor that the command list also uses. Condition 1 has side
	 * effects: counters of rows checked before a failure are already zeroed.
	 */
	public final boolean evaluateConditions(Object[] data) {
		boolean passed = true;
		if (data != null) {
			cursor = 0;
			while (cursor < data.length) {

				byte m = Byte.parseByte((String) nextArg(data));
				byte[][] pars = null;

				Sprite sprite = null;
				switch (m) {
				case 1: {
					pars = (byte[][]) nextArg(data);
					for (int i = 0; i < pars.length; i++) {
						sprite = Sprites.getSprite(pars[i][0] - 1);
						// Each listed sprite needs a positive counter, which is then consumed by
						// setting it to 0; the first failure shows a message and stops.
						if (sprite.counter <= 0) {
							GameCanvas.showMessage("80", true);
							return false;
						}
						sprite.counter = 0;

					}
				}
					break;
				case 2: {
					pars = (byte[][]) nextArg(data);
					for (int i = 0; i < pars.length; i++) {
						sprite = Sprites.getSprite(pars[i][0] - 1);
						// Every listed sprite must be opened.
						if (!sprite.opened) {
							return false;
						}
					}
				}
					break;
				case 3: {
					pars = (byte[][]) nextArg(data);
					for (int i = 0; i < pars.length; i++) {
						sprite = Sprites.getSprite(pars[i][0] - 1);
						// Passes only when none of the listed ids resolve to a sprite.
						if (sprite != null) {
							return false;
						}
					}
				}
					break;
				case 4: {
					pars = (byte[][]) nextArg(data);
					for (int i = 0; i < pars.length; i++) {
						sprite = Sprites.getSprite(pars[i][0] - 1);
						// Rows are {id, x, y}; a match also copies the tile into targetX and
						// targetY.
						if (sprite.tileX != pars[i][1] || sprite.tileY != pars[i][2]) {

							return false;
						} else if ((sprite.tileX == pars[i][1])
								&& (sprite.tileY == pars[i][2])) {
							sprite.targetX = pars[i][1];
							sprite.targetY = pars[i][2];
						}
					}
				}
					break;
				case 5: {
					pars = (byte[][]) nextArg(data);
					for (int i = 0; i < pars.length; i++) {
						sprite = map.spriteAt(pars[i][0], pars[i][1]);
						// In a special stage, an empty tile falls back to the player sprite. The check
						// fails when the tile is empty or the sprite's state is positive.
						if (sprite == null && Sprites.specialStageActive) {
							sprite = GameCanvas.player;
						}
						if (sprite == null || sprite.counter > 0)
							return false;
					}
				}
					break;
				case 6: {
					pars = (byte[][]) nextArg(data);
					// The player must lie in the inclusive box {minX, minY, maxX, maxY}; {2,3,5,6}
					// accepts tile (5,3) and rejects (6,3).
					if ((sprite = GameCanvas.player) == null
							|| sprite.tileX < pars[0][0]
							|| sprite.tileX > pars[0][2]
							|| sprite.tileY < pars[0][1]
							|| sprite.tileY > pars[0][3]) {
						return false;
					} else {
						System.out.print("rule :"+sprite.tileX+" "+sprite.tileY);
					}
				}

					break;
				// Unknown condition opcodes read no argument.
				default:
					break;

				}// swicth

			} // while
		} else {
			return false;
		}
		return passed;
	}

	/**
	 * Returns the element at the cursor and advances. At the end, or with null data, it returns
	 * null, leaves the cursor where it is and clears owner.done.
	 */
	private Object nextArg(Object[] data) {
		Object arg = null;
		if (data != null && cursor < data.length) {
			arg = data[cursor];
			cursor++;
		} else {
			owner.done = false;
		}
		return arg;
	}

	/**
	 * 运行到脚本结束为止
	 */
	public final void runToEnd() {
		if (commands == null)
			return;
		// Each call consumes at least the opcode, so the loop ends; waiting modes are never
		// polled, so moves and waits started here are not awaited.
		while (cursor < commands.length) {
			try {
				runCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		owner.done = false;
	}

	/**
	 * 对话框框绘制处理
	 * @param g
	 */
	private void drawDialogue(Graphics g) {
		// Works out to startY = screenHeight - 20, so the face icon is drawn 20 pixels above the
		// bottom whatever the tips image height.
		int y = GameCanvas.screenHeight - Sprites.tipsImage.getHeight() + 10;
		int height = Sprites.tipsImage.getHeight() - 20;
		//
		int startY = ((y + height) - 10);
		// 绘制背景
		Sprites.drawFrameBox(g, 0, GameCanvas.screenHeight - Sprites.panelHeight, GameCanvas.screenWidth,
				Sprites.panelHeight);
		Sprites.textOffset = 10;
		//绘制 脸部
		game.drawLevelIcon(g,0,startY, speakerKind, true);

		if (GameCanvas.toastPanel != null) {
			//
			GameCanvas.toastPanel.draw(g,60,GameCanvas.screenHeight - 42, Graphics.LEFT | Graphics.TOP);
			//
			Sprites.setClipArea(g);
		}

		if (GameCanvas.toastPanel.pageCount > 1) {
			// The page marker bobs by lastTime % 3 pixels while more than one page remains.
			g.drawImage(GameCanvas.nextPageImage, GameCanvas.screenWidth >> 1,
					(GameCanvas.screenHeight - 10 + ((int) Sprites.lastTime) % 3),
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Input is handled before the mode switch, so a confirm in modes 0 or 28 can advance the
	 * script within the same frame.
	 */
	public final void updateAndDraw(Graphics g) {
		try {

		// 处理用户输入
		handleInput();

		switch (mode) {
		case 0: { // 信息
			// A skip only applies to the script whose owner's slotIndex matches skipOwnerSlot, so other
			// scripts that are running are unaffected.
			if (GameCanvas.skipping && GameCanvas.skipOwnerSlot == owner.slotIndex) {
				// A skip abandons the remaining dialogue lines and starts the next command at
				// once.
				runCommand();
				Sprites.textOffset = 0;
			} else {
				drawDialogue(g);
			}
		}
			break;
		case 1:
		case 2: {
			if (GameCanvas.skipping && GameCanvas.skipOwnerSlot == owner.slotIndex) {
				// On a skip, every mover jumps to its target tile and stops before the next
				// command runs. Entries that did not move have no mover and stay.
				for (int i = 0; i < moveSteps.length; i++) {// 遍历移动数组
					if (movers == null || movers[i] == null)
						continue;
					activeSprite = Sprites.getSprite(moveSteps[i][0] - 1);
					
					// The sprite is set straight onto its target tile instead of finishing the
					// walk.
					activeSprite.moveToTile(moveSteps[i][1],moveSteps[i][2]);
					
					movers[i].clearQueue();
					movers[i].setState(0);
					movers[i].mirrored = false;
				}
				//
				movers = null;
				runCommand();
				break;
			}
			// Stays true when movers is null or holds only null slots, so the command then
			// advances on this frame.
			boolean complete = true;
			if (movers == null) {
				//
			} else {
				for (int i = 0; i < movers.length; i++) {
					if (movers[i] == null)
						continue;

					// A queueTop above -1 means the path is still being walked, and any such
					// mover keeps the command waiting.
					if (movers[i].queueTop > -1) { // 路线计算中
						complete = false;
					} else {
						// Mode 2 clears mirrored and hides non-type-0 movers. Mode 1 hides and
						// clears non-type-0 movers, while type 0 only gets its state reset.
						if (mode == 2) {
							movers[i].clearQueue();
							movers[i].setState(0);
							movers[i].mirrored = false;
							if (movers[i].unitType != 0) {
								movers[i].onScreen = false;
							}
						} else {							
							if (movers[i].unitType != 0) {
								movers[i].clearQueue();
								movers[i].setState(0);
								movers[i].onScreen = false;
							} else if (movers[i].unitType == 0) {
								movers[i].setState(0);
								
							}
						}

					}
				}
			}
			if (complete) {
				movers = null;
				runCommand();
				break;
			}
		}
			break;
		// update sprite animation
		case 5: {
			boolean complete = false;
			int i = 0;
			// Here complete means some sprite is still waiting; the scan stops at the first one
			// found.
			for (i = 0; i < Sprites.sprites.length; i++) {
				if (Sprites.sprites[i] != null)
					complete = Sprites.sprites[i].waiting;
				if (complete)
					break;
			}

			if (!complete
					|| (GameCanvas.skipping && GameCanvas.skipOwnerSlot == owner.slotIndex)) {
				runCommand();
				// Once advanced, the player's waiting flag and state are reset as well.
				GameCanvas.player.waiting = false;
				GameCanvas.player.setState(0);
				break;
			}

		}
			break;

		case 8: {
			// Unlike other modes, the pan skip does not check skipOwnerSlot; the camera snaps to
			// the target tile.
			if (GameCanvas.skipping) {
				map.centerOn(targetTileX, targetTileY, true);
				GameCanvas.panDiagonally = true;
				runCommand();
				break;
			} else {
				GameCanvas.panDiagonally = false;
				GameCanvas.mapStepX = 4;
				GameCanvas.mapStepY = 2;
				// Each frame scrolls at most one step per axis and clamps at zero: remainX 40 and
				// remainY 10 finish x after 10 frames and y after 5.
				if (remainX != 0) {
					// A negative dirX means the target lies right of the start, so the map scrolls
					// RIGHT.
					game.moveMap((dirX < 0 ? Canvas.RIGHT : Canvas.LEFT));
					remainX -= Math.abs(dirX);
					if (remainX <= 0)
						remainX = 0;
				}
				if (remainY != 0) {
					game
							.moveMap((dirY < 0 ? Canvas.DOWN
									: Canvas.UP));
					remainY -= Math.abs(dirY);
					if (remainY <= 0)
						remainY = 0;
				}
			}//
			GameCanvas.mapStepX = 4;
			GameCanvas.mapStepY = 2;
			if (remainX == 0 && remainY == 0) {
				GameCanvas.panDiagonally = true;
				runCommand();
				break;
			}
		}
			break;
		case 9: {
			if (GameCanvas.skipping && GameCanvas.skipOwnerSlot == owner.slotIndex) {
				runCommand();
				break;
			}

			if (waitTicks-- <= 0) {
				runCommand();
				break;
			}
		}
			break;
		case 19:
		case 30: {
			if (GameCanvas.skipping && GameCanvas.skipOwnerSlot == owner.slotIndex) {
				//
				runCommand();
				break;
			}

			// Waits on the sprite from the last toggled row until its queue is empty.
			if (activeSprite.queueTop == -1) {
				runCommand();
			}

		}
			break;
		case 20:
		case 21: {
			if (GameCanvas.skipping && GameCanvas.skipOwnerSlot == owner.slotIndex) {
				runCommand();
				break;
			}
			// Opcodes 20 and 21 set their mode through the default case and advance only in the
			// full version.
			if (GameCanvas.isFullVersion()) {
				runCommand();
			}

		}
			break;
		// ======repeat ex command after condotion set===========//
		case 22: {
			// Digit key codes; each repeat row's second cell picks one, so it must be in the range
			// 0..9.
			final int[] keys = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9' };
			// Each frame injects one key press per row and runs that sprite's AI, with
			// skipAvailable held false and restored afterwards.
			if (loopCount > 0) {
				boolean keep = GameCanvas.skipAvailable;
				GameCanvas.skipAvailable = false;
				for (int command = 0; command < repeatSteps.length; command++) {
					activeSprite = Sprites
							.getSprite(repeatSteps[command][0] - 1);
					Input.press(keys[repeatSteps[command][1]]);
					Input.update();
					activeSprite.updateAI();
				}
				loopCount--;
				GameCanvas.skipAvailable = keep;
				break;
			} else {
				repeatSteps = null;
				// Clears the injected presses before the script continues.
				Input.reset();
				runCommand();
			}
		}
			break;
		case 28: {
			// hide text message
			if (GameCanvas.skipping && GameCanvas.skipOwnerSlot == owner.slotIndex) {
				message = null;
				GameCanvas.toastText = null;
				runCommand();
				break;
			}

		}
			break;

		case 41:

			if (GameCanvas.skipAvailable) {
				// Letterbox bar is a sixth of the screen while skipping is offered, e.g. 53 pixels
				// on a 320 high screen.
				map.barHeight = GameCanvas.screenHeight / 6;
			} else {
				map.barHeight = 0;
			}

			runCommand();
			break;
		default:
			// Modes with no waiting rule advance on the next frame.
			runCommand();
			break;
		}// switch
		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLines(String[] data) {
		lineIndex = 0;
		lines = data;
		linesActive = true;

		showCurrentLine();
	}

	/** 显示当前行，行格式为 "编号:文字" */
	private void showCurrentLine() {
		String line = lines[lineIndex];
		// The text before the first colon is the 1-based sprite id of the speaker; the camera
		// centres on that sprite and its unit type picks the face icon.
		byte id = Byte.parseByte(line.substring(0, line.indexOf(":")));
		Sprite speaker = Sprites.getSprite(id - 1);
		this.speakerKind = (byte)speaker.unitType;
		map.centerOn(speaker.tileX, speaker.tileY, true);

		// The prefix is stripped in place, so the array afterwards holds only the text.
		lines[lineIndex] = lines[lineIndex].substring(lines[lineIndex].indexOf(":") + 1);
		// The toast width is the screen width less 70, leaving room for the face drawn at the
		// left.
		GameCanvas.showToast(lines[lineIndex], GameCanvas.screenWidth - 70, 30, GameCanvas.fontSmall, true);
	}

	private void handleInput() throws Exception {
		switch (mode) {
		// display text
		case 0: {
			// show text message
			if (linesActive) { // 如果有对话行
				//记录行
				advanceDialogue();
			}
			break;
		}
		case 28: {

			// Either key code counts as confirm. The script continues only once advance reports
			// that the text has been fully shown.
			if (Input.wasPressed(262144) || Input.wasPressed(2)) {
				if (GameCanvas.toastPanel.advance()) {
					// hide text message
					message = null;
					GameCanvas.toastText = null;

					runCommand();
				}
			}
		}
			break;
		}
	}

	private void advanceDialogue() throws Exception {
		if (Input.wasPressed(262144) || Input.wasPressed(2)) { // fire
			// Fire on the last page shows the next line, or after the last line ends the
			// dialogue and continues the script. On earlier pages it turns the page.
			if (GameCanvas.toastPanel.pageIndex + 1 == GameCanvas.toastPanel.pageCount) {
				if (++lineIndex < lines.length) {
					showCurrentLine();
					return;
				}
				runCommand();
				return;
			} else {
				GameCanvas.toastPanel.advance();

			}
		} else if (Input.wasPressed(1)) {
			// Key code 1 turns back one page.
			GameCanvas.toastPanel.retreat();
		}
	}
}
