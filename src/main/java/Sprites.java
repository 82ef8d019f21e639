/*
 * Holds one loaded level and the overlay drawn around it: the role table from /res/role.bin, the
 * map grids, scene tiles and scenery pieces, the static sprite array, camera state, menu and score
 * state, an A* route search and the isometric renderer. Loading has an order: the constructor
 * reads the role table, loadScene fills the tile and piece tables that loadMapGrid reads while
 * marking blocked cells, and loadMap builds sprites from the role table. initSpecialStage then
 * appends bombs, which needs sprites and spriteGrid to exist. rebuildDrawList must run before each
 * draw, because drawEntities empties drawList as it paints. handleKeys and drawState move the
 * overlay through the static state number, with setState doing each state's setup, and reset or
 * resetAll clears the level between runs.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprites {
    /**
     * Role table filled by the constructor, one entry per role index; loadSpriteList builds each
     * sprite's image and animation paths from these names by the role index stored in the map
     * file.
     */
    public static String[] pngNames;
    public static String[] datNames;
    /**
     * Per-role flags indexed like pngNames; each is true when its byte in role.bin is zero, and
     * applyFlags copies four of them onto every sprite loaded from a map.
     */
    public static boolean[] roleChainsTrigger;
    public static boolean[] flagB;
    public static boolean[] roleSolid;
    public static boolean[] flagD;
    public static boolean[] roleIced;
    public static boolean[] flagF;
    public static boolean[] roleActive;
    public static boolean[] roleAwake;
    public static boolean[] flagI;
    /**
     * Read as an unsigned byte, so values run from 0 to 255.
     */
    public static short[] typeIds;
    /**
     * Sized to the role count; reset unloads entries 0, 22 and 27 through the image cache and then
     * drops the array.
     */
    public Image[] images;
    public GameCanvas canvas = null;
    /**
     * Height of the black bars that draw paints at top and bottom; zero draws none.
     */
    public int barHeight = 0;
    public int mapWidth = 0;
    public int mapHeight = 0;
    /**
     * Route-search scratch indexed [x][y], unlike the [row][col] grids below; it holds each cell's
     * f cost, the value pickBest compares.
     */
    public int[][] pathCost = null;
    /**
     * Per cell: parent x, parent y, g cost, heuristic and step cost. The values are bytes, so
     * costs above 127 wrap negative.
     */
    public byte[][][] pathInfo = null;
    /**
     * Slot index of the sprite standing on each cell, -128 when none; getSprite turns -128 into
     * null because it is out of range.
     */
    public byte[][] spriteGrid = null;
    /**
     * Scene tile id per cell, -1 for no tile; ids index tileSolid and sceneMap.
     */
    public byte[][] tileGrid = null;
    /**
     * Scenery piece anchored at each cell, -128 when none.
     */
    public byte[][] pieceGrid = null;
    /**
     * True where a cell cannot be entered; isBlocked and blocksSight test it before looking at
     * sprites.
     */
    public boolean[][] blocked = null;
    /**
     * Indexed by slotIndex and grown one slot at a time by addSprite.
     */
    public static Sprite[] sprites = null;
    /** 视角中心的地图格子坐标 */
    public static int focusX;
    public static int focusY;
    public static boolean moveAllowed = false;
    public static int zoom = 3;
    public static int bgWidth = 80;
    public static int bgHeight = 80;
    public int tileW = 0;
    public int tileH = 0;
    public int sceneCols = 0;
    public int sceneRows = 0;
    /**
     * Scene tile images, indexed by the values in sceneMap.
     */
    private Image[] sceneTiles = null;
    /**
     * When false, loadScene loads no tile images and drawScenePiece paints nothing.
     */
    public boolean useTiles = true;
    /**
     * Maps a tile id to an index into sceneTiles.
     */
    public byte[] sceneMap = null;
    /**
     * Per-tile attributes that loadScene unpacks from one packed byte per tile id.
     */
    public boolean[] tileSolid = null;
    public byte[] tileKind = null;
    public byte[] tileStopsBlocks = null;
    public byte[] tileDoor = null;
    /**
     * Per-piece footprint and drawing data, indexed by piece id and filled by loadPiece in file
     * order.
     */
    public byte[] pieceDx = null;
    public byte[] pieceDy = null;
    public byte[] pieceOriginX = null;
    /**
     * Read as an unsigned byte, so image origins up to 255 pixels above the anchor fit.
     */
    public int[] pieceOriginY = null;
    public byte[][] pieceData = null;
    public byte[] pieceW = null;
    public byte[] pieceH = null;
    /**
     * Pixels added to the y of a type 0 sprite standing on a cell that holds this piece.
     */
    public byte[] pieceLift = null;
    public byte[] pieceKind = null;
    public Image[] pieceImages = null;
    /** 图片资源缓存 */
    public static Image[] imageCache = new Image[150];
    /**
     * Cache key for the image in the same slot; null marks a free slot.
     */
    public static String[] imageCacheKeys = new String[150];
    /**
     * Created by initSpecialStage; it is ticked and drawn only while specialStageActive is set.
     */
    public static Settings specialStage = null;
    public static int cooldownTime = 120;
    /**
     * In challenge mode the HUD shows the score instead of the tool icons and bars, and state 7
     * needs two confirms.
     */
    public static boolean challengeMode = false;
    public static boolean specialStageActive = false;
    /** 本帧已画过设置层则不重复绘制 */
    public static boolean specialStageDrawn = false;
    /**
     * Bit 1 marks blocked sub-cells (markBlocked, setTile) and bit 4 marks cells whose tile has
     * tileStopsBlocks set.
     */
    public byte[][] passFlags;
    /**
     * Opened by loadMap on the map's .s file and closed once the sprite list has been read.
     */
    public static DataInputStream scriptStream;
    public static DataInputStream mainStream;
    /**
     * Replaced with a new store object on every saveStore call.
     */
    public static RecordStoreCache recordStore = null;
    /**
     * Camera offset added to every world drawing position; centerOn recomputes it from the focus
     * cell.
     */
    public static int camX = 0;
    public static int camY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int bgStepX = 0;
    public static int bgStepY = 0;
    public static Graphics gfx = null;
    public static int bgTileX = 0;
    public static int bgTileY = 0;
    public static boolean floorDrawn = false;
    public static boolean debugMode = false;
    public static int skipCounter = 0;
    public static int textOffset = 0;
    public static Image iconImage = null;
/** 画面抖动 */
	public static int shakeTicks = 0;

	/**
	 * Added to each sprite's y in drawSprite; updateShake sets it, flipping the sign from frame to
	 * frame.
	 */
	public static int shakeOffset = 0;

	/**
	 * Extra x shift, applied only to normalIcon when toolSlot is 0.
	 */
	public static int iconShift = 0;

	public static Image iceIcon = null;

	public static Image fireIcon = null;

	public static Image normalIcon = null;

	public static Image arrowIcon = null;
    /**
     * setState and drawState take the slide distances from this image's height, so it must be
     * loaded before state 0 or 1 runs.
     */
    public static Image menuButton = null;
    public static Image arrowLight = null;

    /**
     * Height of the in-game menu panel and the starting distance of its slide.
     */
    public static int menuTop = 136;

	public static int panelHeight = 52;

	public static Image tipsImage = null;

	public static Image cardImage = null;

	public static Image xImage = null;
    /**
     * Counts down once per draw while the HUD is shown; the cancel icon appears on odd counts.
     */
    public static int blinkTicks = 0;

	/**
	 * Frames since the card icon appeared; it blinks for the first ten and then stays on.
	 */
	public static int cardBlink = 0;
    /**
     * Overlay state shared by setState, handleKeys and drawState; state 10 also stops
     * updateSprites and draw.
     */
    public static int state = 0;

	/**
	 * Set in state 7 during challenge mode by the first 131072 key press; drawState then shows the
	 * score screen, and the next confirm ends the run.
	 */
	public static boolean confirmPending = false;

	/**
	 * Unlock notice shown in state 12, taken out of canvas.unlockNotices.
	 */
	public static String selectedName = null;

	/**
	 * Index of the notice being shown, or -1 when none was found; state 12 treats -1 as the signal
	 * to move on to the next level.
	 */
	public static int selectedIndex = -1;

	/**
	 * Vertical scroll of the state 10 text, lowered by one pixel each frame.
	 */
	public static int scrollY = 0;

	public static int scrollX = 0;

	public static int textX = 10;

	/**
	 * Width of the state 10 text column, recomputed on every state 10 draw.
	 */
	public static int textWidth = GameCanvas.screenWidth - 20;

	public static int textHeight = GameCanvas.screenHeight - 80;

	/**
	 * When above zero, state 10 hands over to state 11 once the full-version check passes.
	 */
	public static int pendingIntro = 0;
    /** 菜单上滑 */
    public static boolean slideActive = false;
    /**
     * Remaining slide distance of the menu button or panel, reduced on every drawState frame.
     */
    public static int slideY = 0;
    /**
     * Bar length passed to drawBottomBar while the menu panel is shown.
     */
    public static int barLen = 0;
    /** 主菜单当前项 */
    public static int menuIndex = 0;
    /**
     * Part of the menu button kept off screen; every slide calculation subtracts it from the
     * button height.
     */
    public static int slideHeight = 0;
    public static long lastTime = 0L;
    /**
     * Level statistics that setState(9) turns into points.
     */
    public static int moves = 0;
    public static int toolUses = 0;
    public static boolean sightingCounted = false;
    public static int timesSpotted = 0;
    public static int bonus = 0;
    /**
     * Sum of the level bonuses added in setState(9); resetState clears it.
     */
    public static int totalScore = 0;
	/**
	 * Pieces drawn since drawLayer last reset the count.
	 */
	public int drawnCount;
	/**
	 * Screen offsets used by centerOn, isOnScreen and drawSprite.
	 */
	public int offsetX = 16;
	public int offsetY = 16;
	public static int viewWidth = 0;
	public static int viewHeight = 0;
    /**
     * Endpoints of the current route search, stored as bytes, so coordinates above 127 wrap.
     */
    public byte startX, startY, goalX, goalY;
    /**
     * Set when the open list runs out before the goal is reached.
     */
    public boolean noPath;
    public boolean searching;
    /**
     * Element counts kept alongside openList and closedList; the scans loop to these counts rather
     * than to the Vector sizes.
     */
    public int openCount, closedCount;
    public Vector openList;
    public Vector closedList;
    public boolean goalBlocked;
	/**
	 * Sprites to draw this frame; rebuildDrawList fills it and drawEntities empties it.
	 */
	public Sprite[] drawList;

    public Sprites(GameCanvas gameCanvas) {
        drawList = new Sprite[30];
        openList = new Vector();
        closedList = new Vector();
        noPath = false;
        searching = false;
        openCount = 0;
        closedCount = 0;
        startX = startY = goalX = goalY = 0;
        goalBlocked = false;

        canvas = gameCanvas;
        try {
            // Score counters are cleared before the role table is read.
            resetStats();
            // role.bin holds a short role count followed by one record per role: an unsigned type
            // byte, the png and dat names as UTF strings, then nine flag bytes in the order read
            // below.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/role.bin"));
            short roleCount = dis.readShort();
            images = new Image[roleCount];
            pngNames = new String[roleCount];
            datNames = new String[roleCount];
            roleChainsTrigger = new boolean[roleCount];
            flagB = new boolean[roleCount];
            roleSolid = new boolean[roleCount];
            flagD = new boolean[roleCount];
            roleIced = new boolean[roleCount];
            flagF = new boolean[roleCount];
            roleActive = new boolean[roleCount];
            roleAwake = new boolean[roleCount];
            flagI = new boolean[roleCount];
            typeIds = new short[roleCount];
            for (int i = 0; i < roleCount; i++) {
                typeIds[i] = (short) dis.readUnsignedByte();
                pngNames[i] = dis.readUTF();
                datNames[i] = dis.readUTF();
                // The flag bytes are read in file order, which differs from the field declaration
                // order; a zero byte sets the flag.
                roleChainsTrigger[i] = dis.readByte() == 0;
                roleActive[i] = dis.readByte() == 0;
                flagF[i] = dis.readByte() == 0;
                roleIced[i] = dis.readByte() == 0;
                roleAwake[i] = dis.readByte() == 0;
                flagB[i] = dis.readByte() == 0;
                roleSolid[i] = dis.readByte() == 0;
                flagD[i] = dis.readByte() == 0;
                flagI[i] = dis.readByte() == 0;
            }
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void initSpecialStage() {
        // Needs sprites and spriteGrid to exist, because createBomb appends to sprites and writes
        // into spriteGrid.
        specialStageActive = true;
        specialStage = new Settings(this);

        if (specialStageActive) {
            // Each bomb starts on cell (0, 0) and takes the slot just past the current end of
            // sprites, so the array grows by one per bomb and spriteGrid[0][0] ends up holding the
            // last bomb's slot.
            for (int i = 0; i < Settings.bombs.length; i++) {
                Settings.bombs[i] = createBomb(0, 0);
            }
        }
    }

    public static Image unloadImage(String fileName) {
        // Every slot holding this name is freed, not only the first.
        for (int i = 0; i < imageCacheKeys.length; i++) {
            if(imageCacheKeys[i] != null && imageCacheKeys[i].equals(fileName)) {
                imageCache[i] = null;
                imageCacheKeys[i] = null;
            }
        }
        System.gc();
        // Returns null so a caller can clear its own field in the same statement, as reset does.
        return null;
    }

    public static Image loadImage(String fileName) {
        try {
            // Scans the slots in order: a matching name returns the cached image, and the first
            // free slot is claimed for this name. The scan stops at that free slot, so an image
            // cached after a slot freed by unloadImage is loaded again into the free slot instead
            // of being found.
            for(int i = 0; i < imageCacheKeys.length; i++) {
                if(imageCacheKeys[i] != null && imageCacheKeys[i].equals(fileName))
                    return imageCache[i];
                if(imageCacheKeys[i] == null) {
                    // The key is recorded before the load, so a failed load leaves the name mapped
                    // to a null image, and later calls return null without retrying.
                    imageCacheKeys[i] = fileName;
                    // Names ending in png go through Image.createImage; any other name goes
                    // through PngResource.loadPng.
                    if (fileName.endsWith("png")) {
                        imageCache[i] = Image.createImage(fileName);
                    } else {
                        imageCache[i] = PngResource.loadPng(fileName);
                    }
                    return imageCache[i];
                }
            }
            // Reached when all 150 slots hold other names.
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public final void loadMapGrid(String mapPath) {
        try {
            // Map file layout: one ignored byte, width and height bytes, height rows of width tile
            // ids, an int piece count, then that many piece ids, x bytes and y bytes. tileSolid,
            // tileStopsBlocks and the piece tables must already be loaded by loadScene.
            DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream(mapPath));
            mapStream.readByte();
            mapWidth = mapStream.readByte();
            mapHeight = mapStream.readByte();
            // pathCost and pathInfo are indexed [x][y]; the other grids are [row][col].
            pathCost = new int[mapWidth][mapHeight];
            pathInfo = new byte[mapWidth][mapHeight][5];
            spriteGrid = new byte[mapHeight][mapWidth];
            tileGrid = new byte[mapHeight][mapWidth];
            for (int i = 0; i < mapHeight; i++)
                tileGrid[i] = readBytes(mapStream, mapWidth);

            pieceGrid = new byte[mapHeight][mapWidth];
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    // -128 marks an empty cell in both grids.
                    pieceGrid[i][j] = -128;
                    spriteGrid[i][j] = -128;
                }
            }

            int mapElements = mapStream.readInt();
            blocked = new boolean[mapHeight][mapWidth];
            // Each map cell owns a 4x4 block of passFlags, indexed [row*4+dy][col*4+dx].
            passFlags = new byte[mapHeight * 4][mapWidth * 4];
            if (mapElements > 0) {
                byte[] values = null;
                byte[] xs = null;
                byte[] ys = null;
                values = readBytes(mapStream, mapElements);
                xs = readBytes(mapStream, mapElements);
                ys = readBytes(mapStream, mapElements);
                // Each stampPiece call also rescans the whole grid through markBlocked.
                for (int i = 0; i < mapElements; i++) {
                    pieceGrid[ys[i]][xs[i]] = values[i];
                    stampPiece(xs[i], ys[i], values[i]);
                }
            }

            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    byte tile;
                    // A cell with no tile, nothing stamped and no piece value becomes
                    // blocked.
                    if ((tile = tileGrid[i][j]) == -1
                            && !blocked[i][j]
                            && pieceGrid[i][j] == -128) {
                        blocked[i][j] = true;
                    } else if (tile >= 0 && tile < tileSolid.length && !blocked[i][j]) {
                        blocked[i][j] = tileSolid[tile];
                        if (tileStopsBlocks[tile] == 1) {
                            setMask(i * 4, j * 4, 4);
                        }
                    }
                }
            }
            // Copies every blocked cell into bit 1 of passFlags.
            markBlocked();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	private void markBlocked() {
		// Takes one pass over the grid plus 16 writes per blocked cell; k % 4 walks the sub-row
		// and k / 4 the sub-column, so all 16 entries of the cell are covered.
		int cols = blocked[0].length;
		int rows = blocked.length;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (blocked[row][col])
					for (int k = 0; k < 16; k++)
						passFlags[(row * 4) + (k % 4)][(col * 4) + (k / 4)] |= 1;

			}

		}

	}

	public final void setMask(int maskRow, int maskCol, int value) {
        // maskRow and maskCol are passFlags coordinates, four times the map row and column. A
        // negative value zeroes every bit of the 16 entries, bit 4 included; zero changes nothing;
        // any other value is ORed in.
        for (int k = 0; k < 16; k++) {
            if (value < 0) {
                passFlags[maskRow + (k % 4)][maskCol + (k / 4)] = 0;
            } else {
                passFlags[maskRow + (k % 4)][maskCol + (k / 4)] |= value;
            }
        }
    }

    private void stampPiece(int x, int y, int piece) {
        // The footprint starts pieceDx columns right of the anchor and pieceDy rows above it, then
        // runs w cells rightward and h rows upward, reading pieceData row by row. Example: dx 0,
        // dy 1, w 2, h 2 anchored at (5, 5) covers columns 5 and 6 of rows 4 and 3.
        int firstCol = x + pieceDx[piece];
        int row = y - pieceDy[piece];
        byte w = pieceW[piece];
        byte h = pieceH[piece];
        for(int r = 0; r < h; r++) {
            int col = firstCol;
            for(int c = 0; c < w; c++) {
                // Cells off the map are skipped; col advances for every cell of the row.
                if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    // This overwrites blocked, so a later piece can clear cells an earlier one
                    // set.
                    blocked[row][col] = pieceData[piece][r * w + c] == 1;
                }
                col++;
            }
            row--;
        }
        // markBlocked only ORs bits in, so mask cells set by earlier pieces are never cleared
        // here.
        markBlocked();
    }

    public final void loadScene(String scenePath) {
        try {
            // Scene file layout: tile width, tile height, tile sheet columns and rows, a tile
            // count, three arrays of that many bytes (sceneMap, one that is skipped, packed
            // attributes), a piece count, then one record per piece.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(scenePath));
            tileW = dis.readByte();
            tileH = dis.readByte();
            sceneCols = dis.readByte();
            sceneRows = dis.readByte();
            if (useTiles) {
                sceneTiles = new Image[sceneCols * sceneRows];
                // Tile images are named t0 to t(cols*rows-1) in row-major order; the nested loops
                // visit each index once.
                for (int i = 0; i < sceneCols; i++) {
                    for (int j = 0; j < sceneRows; j++) {
                        sceneTiles[j * sceneCols + i] = loadImage("/res/scene/t" + (j * sceneCols + i) + ".png");
                    }
                }
            }
            // The tile height read from the file is replaced by 16; drawing and isoY use this
            // value.
            tileH = 16;
            // Counts are signed bytes, so more than 127 tiles or pieces reads as negative and the
            // array allocation throws.
            byte totalTiles = dis.readByte();
            sceneMap = readBytes(dis, totalTiles);
            readBytes(dis, totalTiles);
            tileSolid = new boolean[totalTiles];
            tileKind = new byte[totalTiles];
            tileStopsBlocks = new byte[totalTiles];
            tileDoor = new byte[totalTiles];
            byte[] bits = readBytes(dis, totalTiles);

            // 每个瓷砖的属性按位打包
            for(int i = 0; i < totalTiles; i++) {
                // Bit 0 is the door flag, bit 1 tileStopsBlocks, bits 2 and 3 are skipped, bit 4
                // selects kind 2, bit 5 kind 1 and bit 6 solidity. Example: 0x43 gives door 1,
                // stopsBlocks 1, kind 0 and solid true; 0x10 gives kind 2 and nothing else.
                tileDoor[i] = (byte)(bits[i] & 1);
                bits[i] >>= 1;

                tileStopsBlocks[i] = (byte)(bits[i] & 1);
                bits[i] >>= 1;

                bits[i] >>= 1;
                bits[i] >>= 1;

                byte kind2Bit = (byte)(bits[i] & 1);
                bits[i] >>= 1;
                byte kind1Bit = (byte)(bits[i] & 1);
                bits[i] >>= 1;

                tileSolid[i] = (bits[i] & 1) == 1;

                // Kind 2 wins when both kind bits are set; with neither set the kind stays 0.
                if(kind2Bit == 1) {
                    tileKind[i] = 2;
                } else if(kind1Bit == 1) {
                    tileKind[i] = 1;
                }
            }

            byte pieceCount = dis.readByte();
            pieceDx = new byte[pieceCount];
            pieceDy = new byte[pieceCount];
            pieceOriginX = new byte[pieceCount];
            pieceOriginY = new int[pieceCount];
            pieceData = new byte[pieceCount][];
            pieceW = new byte[pieceCount];
            pieceH = new byte[pieceCount];
            pieceLift = new byte[pieceCount];
            pieceKind = new byte[pieceCount];
            pieceImages = new Image[pieceCount];

            for(int i = 0; i < pieceCount; i++) {
                // Each piece record starts with its kind byte, read here before loadPiece reads
                // the rest.
                pieceKind[i] = dis.readByte();
                loadPiece(dis, i);
            }
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadPiece(DataInputStream dis, int index) {
        try {
            pieceImages[index] = null;

            // Only kind 1 pieces get an image, and pieces 2, 5, 8 and 10 never do; without an
            // image drawPieceClipped paints nothing, but the footprint still blocks cells.
            if(pieceKind[index] == 1) {
                if(index != 10 && index != 2 && index != 5 && index != 8) {
                    pieceImages[index] = loadImage("/res/scene/b" + index + ".png");
                }
            }

            // Record layout after the kind byte: dx, dy, origin x, origin y (unsigned), width,
            // height, lift, then width times height footprint bytes.
            pieceDx[index] = dis.readByte();
            pieceDy[index] = dis.readByte();
            pieceOriginX[index] = dis.readByte();
            pieceOriginY[index] = dis.readUnsignedByte();
            pieceW[index] = dis.readByte();
            pieceH[index] = dis.readByte();
            pieceLift[index] = dis.readByte();

            pieceData[index] = new byte[pieceW[index] * pieceH[index]];
            pieceData[index] = readBytes(dis, pieceData[index].length);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** 读取地图精灵表及其 .s 附属文件 */
    public final void loadMap(String resPath) {
        try {
            mainStream = new DataInputStream(getClass().getResourceAsStream(resPath));
            scriptStream = new DataInputStream(getClass().getResourceAsStream(resPath + ".s"));
            // The .s file's leading short is read and dropped; scriptStream stays open while the
            // sprite list is read.
            scriptStream.readShort();
            loadSpriteList(mainStream);
            scriptStream.close();
            mainStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setDefaultSize(Sprite sprite) {
        // Sets the size drawSprite uses for each sprite's clip box; types not listed keep their
        // current width and height, and types 6, 7 and 14 get an empty size.
        switch (sprite.unitType) {
            case 0:
                sprite.width = 80;
                sprite.height = 60;
                break;
            case 2:
                sprite.width = 60;
                sprite.height = 60;
                break;
            case 3:
                sprite.width = 60;
                sprite.height = 60;
                break;
            case 5:
                sprite.width = 10;
                sprite.height = 15;
                break;
            case 6:
                sprite.width = 0;
                sprite.height = 0;
                break;
            case 7:
                sprite.width = 0;
                sprite.height = 0;
                break;
            case 8:
                sprite.width = 26;
                sprite.height = 60;
                break;
            case 9:
                sprite.width = 40;
                sprite.height = 53;
                break;
            case 10:
                sprite.width = 13;
                sprite.height = 29;
                break;
            case 14:
                sprite.width = 0;
                sprite.height = 0;
                break;
            case 16:
                sprite.width = 37;
                sprite.height = 46;
                break;
            case 17:
                sprite.width = 34;
                sprite.height = 40;
                break;
            case 18:
                sprite.width = 80;
                sprite.height = 60;
                break;
            case 20:
                sprite.width = 18;
                sprite.height = 35;
                break;
            case 21:
                sprite.width = 60;
                sprite.height = 60;
                break;
            case 23:
                sprite.width = 25;
                sprite.height = 50;
                break;
            case 24:
                sprite.width = 60;
                sprite.height = 60;
                break;
            case 25:
                sprite.width = 32;
                sprite.height = 38;
                break;
            case 26:
                sprite.width = 34;
                sprite.height = 61;
                break;
            case 27:
                sprite.width = 28;
                sprite.height = 30;
                break;
            case 28:
                sprite.width = 20;
                sprite.height = 47;
                break;
            case 31:
                sprite.width = 40;
                sprite.height = 40;
                break;
            case 29:
                sprite.width = 60;
                sprite.height = 60;
                break;
            case 32:
                sprite.width = 16;
                sprite.height = 40;
                break;
            case 33:
                sprite.width = 91;
                sprite.height = 92;
                break;
            case 100:
                sprite.width = 60;
                sprite.height = 80;
                break;
            default:
                break;
        }
    }

    private void loadSpriteList(DataInputStream dis) {
        try {
            // Layout: a count byte, then count role indices, x bytes and y bytes, then one record
            // per sprite read in the loop below.
            byte count = dis.readByte();
            // The array is only allocated when absent; an existing array is reused, and addSprite
            // grows it only when a slot equals its length.
            if (sprites == null) {
                sprites = new Sprite[count];
            }
            if (count > 0) {
                byte[] roleIndices = null;
                byte[] tileXs = null;
                byte[] tileYs = null;
                roleIndices = readBytes(dis, count);
                tileXs = readBytes(dis, count);
                tileYs = readBytes(dis, count);
                // Each sprite's slot is its position in the file.
                for (byte i = 0; i < count; ++i) {
                    byte roleIndex = roleIndices[i];
                    String datPath = "/res/" + datNames[roleIndices[i]];
                    String pngPath = "/res/" + pngNames[roleIndices[i]];
                    Sprite sprite = new Sprite(this, i, roleIndex);
                    // Roles 21 and 32 get no animation, so drawSprite never paints them.
                    if (roleIndex != 21 && roleIndex != 32) {
                        sprite.mainAnim = new SpriteAnimation((datPath + ".dat"), loadImage(pngPath + ".png"), pngPath + ".png");
                    }
                    sprite.tileX = tileXs[i];
                    sprite.tileY = tileYs[i];
                    // Four pixels per tile, the same scale as the passFlags sub-cells.
                    sprite.pixelX = sprite.tileX * 4;
                    sprite.pixelY = sprite.tileY * 4;
                    applyFlags(roleIndex, sprite);
                    sprite.placeOn(true);
                    // Per sprite the file holds the unit type, the state record, one ignored byte,
                    // then the command tables; the reads must stay in this order to keep the
                    // stream aligned.
                    sprite.unitType = dis.readByte();
                    sprite.readState(dis);
                    Sprite.skipByte(dis);
                    sprite.readCommandTables(dis);
                    addSprite(sprite);
                    // This must follow readCommandTables, because the default size is chosen from the type
                    // just read.
                    setDefaultSize(sprite);
                    GameCanvas.loadTrace += "r" + i;
                }
            }
            // The trace goes under key a in the record store named error, whether or not any
            // sprite was read.
            saveStore(GameCanvas.loadTrace);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void saveStore(String log) {
        // A new store object replaces recordStore on every call; failures are printed and ignored.
        recordStore = new RecordStoreCache();
        try {
            recordStore.openStore("error");
            recordStore.putValue("a", log);
            recordStore.closeStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private Sprite createBomb(int tileX, int tileY) {
		// Role index 100 is passed to the Sprite constructor, and no role flags are applied.
		Sprite sprite = new Sprite(this, sprites.length, 100);
		sprite.mainAnim = new SpriteAnimation("/res/bom.dat", loadImage("/res/bo.png"), "/res/bo.png");
		sprite.unitType = 100;
		sprite.tileX = tileX;
		sprite.tileY = tileY;
		sprite.placeOn(true);
		// spriteGrid holds the slot as a byte, so slots above 127 wrap. The slot equals the
		// current length, so addSprite grows the array by one.
		spriteGrid[sprite.tileY][sprite.tileX] = (byte) sprites.length;
		addSprite(sprite);
		return sprite;
	}

    private static void applyFlags(int roleIndex, Sprite target) {
        // Copies four of the nine role flags onto the sprite.
        target.solid = roleSolid[roleIndex];
        target.iced = roleIced[roleIndex];
        target.awake = roleAwake[roleIndex];
        target.active = roleActive[roleIndex];
    }

    public static void addSprite(Sprite sprite) {
        // The array grows only when the slotIndex equals the current length. Any other out-of-range
        // index throws.
        if (sprite.slotIndex == sprites.length) {
            Sprite[] grown = new Sprite[sprites.length + 1];
            System.arraycopy(sprites, 0, grown, 0, sprites.length);
            sprites = grown;
        }

        sprites[sprite.slotIndex] = sprite;
    }

    public static Sprite getSprite(int index) {
        // Out-of-range indices, including the -128 empty marker from spriteGrid, return null.
        return index >= 0 && index < sprites.length ? sprites[index] : null;
    }

    public final Sprite spriteAt(int x, int y) {
        // Off-map coordinates return null instead of throwing.
        return (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) ? null : getSprite(this.spriteGrid[y][x]);
    }

    public static void updateSprites() {
        // Sprite logic pauses while state 10 is shown.
        if (state == 10) {
            return;
        }
        if (sprites != null) {
            for (int index = 0; index < sprites.length; ++index) {
                // The player is skipped here and updated after every other sprite.
                if (sprites[index] != null && GameCanvas.player != null && sprites[index].slotIndex != GameCanvas.player.slotIndex) {
                    // Sprites flagged destroyed get die() instead of their AI step.
                    if (sprites[index].destroyed) {
                        sprites[index].die();
                    } else {
                        sprites[index].updateAI();
                    }
                }
            }
            // This assumes player is set whenever sprites exist. The null check above only
            // guards the loop.
            GameCanvas.player.updateAI();
            // The special stage ticks after all sprites have moved.
            if (specialStageActive) {
                specialStage.tick();
            }
        }
    }

    public static void drawSprites(Graphics gfx) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                // Only sprites with done set run their script's updateAndDraw.
                if (sprites[i] != null && sprites[i].done) {
                    sprites[i].script.updateAndDraw(gfx);
                }
            }
        }
    }

    public final int isoX(int x, int y) {
        // Isometric x: half a tile width per step in either map direction, each term rounded down
        // on its own. Example: tileW 32 and cell (2, 3) give 32 + 48 = 80.
        return x * (this.tileW / 2) + y * (this.tileW / 2);
    }

	public final int isoY(int x, int y) {
		// Isometric y: rows move down and columns move up by half a tile height, offset by
		// mapWidth so that column mapWidth of row 0 lands on 0. Example: tileH 16, mapWidth 10,
		// cell (2, 3) gives 80 + 24 - 16 = 88.
		return (mapWidth * (tileH / 2)) + (y * (tileH / 2)) - (x * (tileH / 2));
	}

	public final void centerOn(int x, int y, boolean updateFocus) {
        if(updateFocus) {
            focusX = x;
            focusY = y;
        }
        // The camera is rebuilt from zero on each call, so the result depends only on the focus
        // cell and the offsets.
        resetCamera();
        // camY becomes designHeight/2 + offsetY - isoY(focus) and camX becomes designWidth/2 -
        // 2*offsetX - isoX(focus). Example: isoX 80, designWidth 240 and offsetX 16 give camX 8.
        camY -= isoY(focusX, focusY) - (GameCanvas.designHeight / 2) - offsetY;
        camX -= isoX(focusX, focusY) - (GameCanvas.designWidth / 2) + offsetX * 2;
        if (gfx != null) {
            gfx.setColor(0x51518);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    private static void resetCamera() {
        camX = camY = 0;
        cameraX = cameraY = 0;
        floorDrawn = false;
        bgStepX = bgStepY = 0;
        gfx = null;
        bgTileX = bgTileY = 0;
    }

	private static void updateShake() {
		// The offset equals the remaining ticks, negated on odd counts, so the picture swings back
		// and forth and settles. Example: shakeTicks 3 gives -3, 2, -1 on three successive frames.
		if (shakeTicks > 0) {
			int shakeDir = shakeTicks;
			if (shakeTicks % 2 != 0) {
				shakeDir = -shakeDir;
			}
			shakeOffset = shakeDir;
			System.out.println("ground_ShakeIntensity = " + shakeOffset);
			shakeTicks--;
		}
	}

	private static boolean drawBars(Graphics gfx, int layoutHeight) {
        // Paints a black bar of layoutHeight at top and bottom, each with a grey edge line; zero
        // or less paints nothing. The result is always true.
        if (layoutHeight > 0) {
            int barH = layoutHeight;
            int bottomY = GameCanvas.screenHeight - barH;
            gfx.setColor(0x000000);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, barH);
            gfx.fillRect(0, bottomY, GameCanvas.screenWidth, barH);
            gfx.setColor(0x666666);
            gfx.drawLine(0, 0 + barH, GameCanvas.screenWidth, 0 + barH);
            gfx.drawLine(0, bottomY, GameCanvas.screenWidth, bottomY);
        }

        return true;
    }

	private static void drawStatusIcons(Graphics gfx) {
		// The three state icons sit on a diagonal, 8 pixels right and 6 down per step, in an order
		// set by toolSlot; any other slot draws only the arrow. The arrow is placed from iceIcon's
		// height, so iceIcon must be loaded.
		switch (GameCanvas.player.toolSlot) {
		case 0:
			gfx.drawImage(iceIcon, 5, 5, Graphics.LEFT | Graphics.TOP);
			gfx.drawImage(fireIcon, 13, 11, Graphics.LEFT | Graphics.TOP);
			gfx.drawImage(normalIcon, 21 + iconShift, 17, Graphics.LEFT | Graphics.TOP);
			break;
		case 1:
			gfx.drawImage(iceIcon, 5, 5, Graphics.LEFT | Graphics.TOP);
			gfx.drawImage(normalIcon, 13, 11, Graphics.LEFT | Graphics.TOP);
			gfx.drawImage(fireIcon, 21, 17, Graphics.LEFT | Graphics.TOP);
			break;
		case 2:
			gfx.drawImage(normalIcon, 5, 5, Graphics.LEFT | Graphics.TOP);
			gfx.drawImage(fireIcon, 13, 11, Graphics.LEFT | Graphics.TOP);
			gfx.drawImage(iceIcon, 21, 17, Graphics.LEFT | Graphics.TOP);
			break;
		default:
			break;
		}
		gfx.drawImage(arrowIcon, 5, iceIcon.getHeight() + 5, Graphics.LEFT | Graphics.TOP);
	}

	public static void loadHudImages() {
		try {
			// These images go through the shared cache, so reset must unload them by the same
			// names.
			iceIcon = loadImage("/res/ice_state.png");
			fireIcon = loadImage("/res/fire_state.png");
			normalIcon = loadImage("/res/normal.png");
			cardImage = loadImage("/res/card.png");
			xImage = loadImage("/res/x.png");
			arrowIcon = loadImage("/res/change_arrow.png");
			menuButton = loadImage("/res/menu_button.png");
			arrowLight = loadImage("/res/arrow_light.png");
			tipsImage = loadImage("/res/tips.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawCancelIcon(Graphics gfx, int x, int y) {
		// The image is drawn, then drawn again mirrored (transform 2) just to its right, forming
		// an icon twice its width.
		gfx.drawImage(xImage, x, y, Graphics.LEFT | Graphics.TOP);
		gfx.drawRegion(xImage, 0, 0, xImage.getWidth(), xImage.getHeight(), 2, x + xImage.getWidth(), y, Graphics.LEFT | Graphics.TOP);
	}

    private void drawCredits(Graphics gfx) {
        setClipArea(gfx);
        GameCanvas.drawBackground(gfx);
        // The text and the score sit 10 pixels above and below the vertical centre.
        int centerY = (GameCanvas.screenHeight - 20) >> 1;
        int centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.fontWhite.drawText(gfx, GameCanvas.texts[Tables.textIds[60]], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.fontSmall.drawText(gfx, "" + Settings.score, centerX, (GameCanvas.screenHeight + 20) >> 1, Graphics.HCENTER | Graphics.VCENTER);
        setClipArea(gfx);
        GameCanvas.drawBottomBar(gfx, 0, true, false);
    }

	public final void setState(int newState) {
		state = newState;
		// Every state change rewinds GameCanvas.textScroll.
		GameCanvas.textScroll = 0;

		switch (state) {

		case 0:
			// Closing the menu: the button starts slideY pixels below its resting place, and
			// drawState moves it up.
			slideActive = false;
			if (menuButton != null) {
				slideY = menuButton.getHeight() - slideHeight;
			} else {
				slideY = 0;
			}
			SpriteAnimation.frozen = false;

			break;
		case 1:
			slideActive = false;
			// Opening the panel: it starts menuTop pixels low and slides up; sprite animations
			// stay frozen while it is open.
			slideY = menuTop;
			barLen = GameCanvas.buttonImage.getHeight();
			SpriteAnimation.frozen = true;
			break;
		case 4:
			GameCanvas.showToast(GameCanvas.texts[9], 160, 170, GameCanvas.fontWhite, false);

			break;
		case 5:
			GameCanvas.showToast(GameCanvas.texts[10], 180, 170, GameCanvas.fontWhite, false);

			break;
		case 6:
			GameCanvas.showToast(GameCanvas.texts[11], 180, 170, GameCanvas.fontWhite, false);

			break;
		case 7:
			GameCanvas.showToast(GameCanvas.texts[35] + '\n' + GameCanvas.texts[Tables.textIds[36]], GameCanvas.screenWidth - 40, 170, GameCanvas.fontWhite, false);

			// The special stage stops counting score while state 7 is shown.
			if (specialStageActive) {
				Settings.scoreCounting = false;
			}
			confirmPending = false;
			break;
		case 8:
			GameCanvas.showToast(GameCanvas.texts[34], 180, 170, GameCanvas.fontWhite, false);

			break;
		case 9:
			// Level bonus = 1000 + max(0, 500 - moves) + max(0, 200 - 10*toolUses) + 10*bonus + max(0,
			// 300 - 10*timesSpotted). Example: moves 120, toolUses 3, bonus 4, timesSpotted 5 gives 1000 + 380 +
			// 170 + 40 + 250 = 1840. drawStats must show the same terms.
			totalScore += 1000 + (500 - moves > 0 ? 500 - moves : 0) + (200 - toolUses * 10 > 0 ? 200 - toolUses * 10 : 0) + bonus * 10 + (300 - timesSpotted * 10 > 0 ? 300 - timesSpotted * 10 : 0);
			break;
		case 10:
			// State 10 reloads saved data and starts the text a quarter of the screen down.
			canvas.loadData();
			scrollY = GameCanvas.screenHeight >> 2;

			break;
		case 11:
			break;
		case 12:
			selectedIndex = -1;
		default:
			break;
		}

	}

    /**
     * Draws a stat line: label on the left, value in the middle, points on the right.
     */
    public static void drawStatRow(Graphics g, int x, int y, int width, int height, String label, String value, String points, BitmapFont font) {
		// The label may take (width + width/4)/2 pixels; the value is right-aligned at x + width/2
		// and the points at x + 3/4 of width, each a quarter screen wide. Null parts are skipped.
		// Example: x 10 and width 200 give a 125-pixel label, the value at 110 and the points at
		// 160.
		if (label != null) {
			font.drawWrapped(g, label, x, y, width + (width >> 2) >> 1, height, Graphics.LEFT | Graphics.TOP);
		}
		if (points != null) {
			font.drawWrapped(g, points, x + width - (width >> 2), y, GameCanvas.screenWidth >> 2, height, Graphics.RIGHT | Graphics.TOP);
		}
		if (value != null) {
			font.drawWrapped(g, value, x + (width >> 1), y, GameCanvas.screenWidth >> 2, height, Graphics.RIGHT | Graphics.TOP);
		}
	}

    private static void startSlide() {
        // Starts the button's slide out of view; drawState switches to state 1 when slideY reaches
        // zero.
        slideActive = true;
        slideY = menuButton.getHeight() - slideHeight;
    }

    public final void handleKeys() {
        switch (state) {

        case 0:
            // In state 0 only the 65536 key does anything: it starts opening the menu.
            if (Input.wasPressed(65536))
                startSlide();
            break;

        case 1:
            // Keys 65536 and 262144 activate the highlighted item; otherwise 131072 closes the
            // panel, and keys 2 and 1 move the highlight within items 0 to 4.
            if (!Input.wasPressed(65536) && !Input.wasPressed(262144)) {
                if (Input.wasPressed(131072)) {
                    slideActive = true;
                    slideY = menuTop;
                    menuIndex = 0;
                }
                else if (Input.wasPressed(2)) {
                    if (menuIndex < 4)
                        menuIndex++;
                }
                else if (Input.wasPressed(1)) {
                    if (menuIndex > 0)
                        menuIndex--;
                }
            } else {
                // Item 0 closes the panel, 1 asks state 4, 2 opens the state 3 text pages, 3 asks
                // state 5 and 4 asks state 6.
                switch (menuIndex) {
                case 0:
                    slideActive = true;
                    slideY = menuTop;
                    return;
                case 1:
                    setState(4);
                    return;
                case 2:
                    setState(3);
                    GameCanvas.showToast(GameCanvas.texts[30] + "\n\n" + GameCanvas.texts[31] + "\n\n" + GameCanvas.texts[32],
                            GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 120, GameCanvas.fontSmall, false);
                    return;
                case 3:
                    setState(5);
                    GameCanvas.resetMenu(true);
                    return;
                case 4:
                    setState(6);
                    return;
                default:
                    return;
                }
            }
            break;

        case 3:
            if (Input.wasPressed(131072)) {
                // Assigning state directly skips setState, so slideY and barLen keep their values
                // when the panel comes back.
                state = 1;
            } else if (Input.wasPressed(2)) {
                GameCanvas.textPanel.advance();
            } else if (Input.wasPressed(1)) {
                GameCanvas.textPanel.retreat();
            }
            break;

        case 4:
            if (Input.wasPressed(131072)) {
                state = 1;
                return;
            }
            // Confirming state 4 reloads data, clears the level and sends GameCanvas to screen 10
            // with loading restarted at step 0.
            if (Input.wasPressed(262144) || Input.wasPressed(65536)) {
                canvas.loadData();
                resetAll();
                GameCanvas.screenState = 10;
                GameCanvas.loadingActive = true;
                GameCanvas.loadingStep = 0;
                menuIndex = 0;
                setState(0);
            }
            break;

        case 5:
            if (Input.wasPressed(131072)) {
                state = 1;
                return;
            }
            // Confirming state 5 clears the level and returns to screen 2.
            if (Input.wasPressed(262144) || Input.wasPressed(65536)) {
                canvas.loadData();
                resetAll();
                GameCanvas.screenState = 2;
                menuIndex = 0;
                setState(0);
            }
            break;

        case 6:
            if (Input.wasPressed(131072)) {
                state = 1;
                return;
            }
            // Confirming state 6 only raises GameCanvas.quit.
            if (Input.wasPressed(262144) || Input.wasPressed(65536)) {
                GameCanvas.quit = true;
            }
            break;

        case 7:
            // This is the second confirm of a challenge run: keys 65536, 262144 or 512 either show
            // a newly unlocked notice through state 12 or end at screen 2.
            if (confirmPending) {
                if (Input.wasPressed(262144) || Input.wasPressed(65536) || Input.wasPressed(512)) {
                    if (canvas.unlockAchievement(12)) {
                        // Takes the first pending notice and clears its slot; if every slot is
                        // null, selectedIndex ends at -1.
                        for (int i = 0; i < canvas.unlockNotices.length; i++) {
                            if (canvas.unlockNotices[i] != null) {
                                selectedName = canvas.unlockNotices[i];
                                canvas.unlockNotices[i] = null;
                                selectedIndex = i;
                                break;
                            }
                            selectedIndex = -1;
                        }
                        setState(12);
                        return;
                    }
                    canvas.loadData();
                    resetAll();
                    GameCanvas.screenState = 2;
                    menuIndex = 0;
                    setState(0);
                    challengeMode = false;
                    return;
                }
            }
            else if (Input.wasPressed(131072)) {
                // Outside challenge mode the 131072 key reloads into screen 3; in challenge mode
                // it only sets confirmPending, which switches drawState to the score screen.
                if (challengeMode) {
                    confirmPending = true;
                } else {
                    canvas.loadData();
                    resetAll();
                    GameCanvas.screenState = 3;
                    setState(0);
                }
            } else if (Input.wasPressed(65536) || Input.wasPressed(262144)) {
                // Both branches restart the level through screen 10 and call saveLevelInfo(false).
                if (challengeMode) {
                    resetAll();
                    GameCanvas.screenState = 10;
                    GameCanvas.loadingActive = true;
                    GameCanvas.loadingStep = 0;
                    GameCanvas.saveLevelInfo(false);
                    setState(0);
                    challengeMode = true;
                } else {
                    resetAll();
                    GameCanvas.screenState = 10;
                    GameCanvas.loadingActive = true;
                    GameCanvas.loadingStep = 0;
                    GameCanvas.saveLevelInfo(false);
                    setState(0);
                }
            }
            break;

        case 8:
            if (Input.wasPressed(262144) || Input.wasPressed(65536)) {
                // After list entries 2, 6 and 10 the stats screen is skipped, and the next entry
                // is unlocked and loaded at once; if the increment passes the end of levelsInfo,
                // nothing more happens and state 8 stays.
                if (GameCanvas.listIndex == 2 || GameCanvas.listIndex == 6 || GameCanvas.listIndex == 10) {
                    GameCanvas.listIndex++;
                    if (GameCanvas.listIndex >= GameCanvas.levelsInfo.length)
                        return;
                    GameCanvas.levelsInfo[GameCanvas.listIndex]++;
                    GameCanvas.saveLevelInfo(true);
                    resetAll();
                    GameCanvas.screenState = 10;
                    GameCanvas.loadingActive = true;
                    GameCanvas.loadingStep = 0;
                    setState(0);
                } else {
                    setState(9);
                }
            }
            break;

        case 9:
            if (Input.wasPressed(65536) || Input.wasPressed(262144)) {
                // The best score is updated before any unlock or level change, and saveData runs
                // after either outcome.
                GameCanvas.updateBestScore(totalScore);
                if (canvas.unlockAchievement(GameCanvas.listIndex)) {
                    for (int i = 0; i < canvas.unlockNotices.length; i++) {
                        if (canvas.unlockNotices[i] != null) {
                            selectedName = canvas.unlockNotices[i];
                            canvas.unlockNotices[i] = null;
                            selectedIndex = i;
                            break;
                        }
                        selectedIndex = -1;
                    }
                    setState(12);
                } else {
                    GameCanvas.listIndex++;
                    // Past the last entry the overlay moves to state 10 instead of loading a
                    // level.
                    if (GameCanvas.listIndex < GameCanvas.levelsInfo.length) {
                        GameCanvas.levelsInfo[GameCanvas.listIndex]++;
                        GameCanvas.saveLevelInfo(true);
                        resetAll();
                        GameCanvas.screenState = 10;
                        GameCanvas.loadingActive = true;
                        GameCanvas.loadingStep = 0;
                        setState(0);
                    } else {
                        setState(10);
                    }
                }
                canvas.saveData();
            }
            // The 131072 key also records the score and unlocks the next entry, but returns to the
            // main menu instead of loading it.
            if (Input.wasPressed(131072)) {
                GameCanvas.updateBestScore(totalScore);
                GameCanvas.listIndex++;
                if (GameCanvas.listIndex < GameCanvas.levelsInfo.length) {
                    GameCanvas.levelsInfo[GameCanvas.listIndex]++;
                    GameCanvas.saveLevelInfo(true);
                }
                GameCanvas.resetMenu(true);
                canvas.loadData();
                resetAll();
                GameCanvas.screenState = 2;
                menuIndex = 0;
                setState(0);
            }
            break;

        case 10:
            // Key 2 moves the text 4 more pixels per press on top of the per-frame step.
            if (Input.wasPressed(2)) {
                scrollY -= 4;
            }
            if ((Input.wasPressed(65536) || Input.wasPressed(262144)) && pendingIntro == 0) {
                resetAll();
                // The labels left the screen with the level list; they slide in again.
                GameCanvas.resetMenu(true);
                GameCanvas.screenState = 2;
                menuIndex = 0;
                GameCanvas.selectedMenuItem = 0;
                setState(0);
            }
            break;

        case 12:
            if (Input.wasPressed(65536) || Input.wasPressed(262144)) {
                // While a notice is shown, confirm moves to the next pending one; once none is
                // left, selectedIndex becomes -1 and the following confirm continues below.
                if (selectedIndex != -1) {
                    for (int i = 0; i < canvas.unlockNotices.length; i++) {
                        if (canvas.unlockNotices[i] != null) {
                            selectedName = canvas.unlockNotices[i];
                            canvas.unlockNotices[i] = null;
                            selectedIndex = i;
                            return;
                        }
                        selectedIndex = -1;
                    }
                    return;
                }
                // The run then goes on: outside challenge mode the next entry is unlocked and
                // loaded, in challenge mode data is saved and the menu returns, and past the last
                // entry state 10 follows.
                GameCanvas.listIndex++;
                if (GameCanvas.listIndex < GameCanvas.levelsInfo.length) {
                    if (!challengeMode) {
                        GameCanvas.levelsInfo[GameCanvas.listIndex]++;
                        GameCanvas.saveLevelInfo(true);
                        resetAll();
                        GameCanvas.screenState = 10;
                        GameCanvas.loadingActive = true;
                        GameCanvas.loadingStep = 0;
                        setState(0);
                    } else {
                        canvas.saveData();
                        resetAll();
                        GameCanvas.screenState = 2;
                        menuIndex = 0;
                        setState(0);
                    }
                } else {
                    setState(10);
                }
            }
            break;
        }
    }

    public final void drawState(Graphics gfx, int x, int y) {
		int span;
		switch (state) {
		case 0:

			// Nothing is drawn while GameCanvas is loading.
			if (GameCanvas.loadingActive) {
				return;
			}
			// y is raised by the visible button height, so slideY is measured from the resting
			// place.
			y -= (menuButton.getHeight() - slideHeight);
			// slideY drops by half the visible height per frame. Example: height 40 and
			// slideHeight 0: after startSlide it goes from 40 to 20 to 0 over two frames, and
			// setState(1) runs on the frame it reaches 0.
			if (slideY > 0) {
				slideY -= ((menuButton.getHeight() - slideHeight) >> 1);
			}
			if (slideActive) {

				gfx.drawImage(menuButton, x, y + (menuButton.getHeight() - slideHeight) - slideY, Graphics.LEFT | Graphics.TOP);
				gfx.drawImage(arrowLight, x + 7, y + menuButton.getHeight() - slideY + 7, Graphics.LEFT | Graphics.TOP);
				if (slideY <= 0) {
					setState(1);
				}
			} else {
				// Closed: clamp any overshoot and draw the button rising into place.
				if (slideY < 0) {
					slideY = 0;
				}
				gfx.drawImage(menuButton, x, y + slideY, Graphics.LEFT | Graphics.TOP);
				gfx.drawImage(arrowLight, x + 7, y + slideY - slideHeight / 2 + 7, Graphics.LEFT | Graphics.TOP);
			}
			// The card shows while the player's counter is positive: on even frames for the first
			// ten, then on every frame, unless skipAvailable is set.
			if (GameCanvas.player.counter > 0) {
				if ((cardBlink < 10 && cardBlink % 2 == 0) || cardBlink >= 10) {
					if (!GameCanvas.skipAvailable) {
						gfx.drawImage(cardImage, GameCanvas.screenWidth - 4, 4, Graphics.RIGHT | Graphics.TOP);
					}
				}
				cardBlink++;
			} else {
				cardBlink = 0;
			}

			return;
		case 2:

			span = menuTop;
			drawFrameBox(gfx, x, y - span, GameCanvas.screenWidth, menuTop);
			GameCanvas.fontWhite.drawText(gfx, GameCanvas.texts[7], 20, y - span + 5, Graphics.LEFT | Graphics.TOP);
			// The selected option is drawn in fontRed and 2 pixels lower.
			if (GameCanvas.soundOn) {
				GameCanvas.fontRed.drawText(gfx, GameCanvas.texts[5], GameCanvas.screenWidth - 60 >> 1, y - (span >> 1) + 2, Graphics.HCENTER | Graphics.VCENTER);
				GameCanvas.fontWhite.drawText(gfx, GameCanvas.texts[6], GameCanvas.screenWidth + 60 >> 1, y - (span >> 1), Graphics.HCENTER | Graphics.VCENTER);
			} else {
				GameCanvas.fontWhite.drawText(gfx, GameCanvas.texts[5], GameCanvas.screenWidth - 60 >> 1, y - (span >> 1), Graphics.HCENTER | Graphics.VCENTER);
				GameCanvas.fontRed.drawText(gfx, GameCanvas.texts[6], GameCanvas.screenWidth + 60 >> 1, y - (span >> 1) + 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			GameCanvas.drawBottomBar(gfx, 0, false, true);
			return;
		case 3:
			GameCanvas.drawBackground(gfx);
			GameCanvas.fontWhite.drawText(gfx, GameCanvas.texts[20], GameCanvas.screenWidth >> 1, 50, Graphics.HCENTER | Graphics.VCENTER);
			GameCanvas.drawBottomBar(gfx, 0, false, true);
			GameCanvas.drawTextPanel(gfx, 10, 80, Graphics.LEFT | Graphics.TOP);
			// An up arrow (the next-page image rotated by transform 3) appears above the text when
			// earlier pages exist, and the plain image appears below it when later ones do.
			if (GameCanvas.textPanel.pageIndex > 0) {
				gfx.drawRegion(GameCanvas.nextPageImage, 0, 0, GameCanvas.nextPageImage.getWidth(), GameCanvas.nextPageImage.getHeight(), 3, GameCanvas.screenWidth >> 1, 75, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (GameCanvas.textPanel.pageIndex < GameCanvas.textPanel.pageCount - 1) {
				gfx.drawImage(GameCanvas.nextPageImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		case 1:
			// Opening: slideY drops by menuTop/2 per frame, so with menuTop 136 the panel is drawn
			// 68 and then 0 pixels below its place. Closing draws it menuTop - slideY lower,
			// reaching 136 on the frame setState(0) is called.
			y -= menuTop;
			if (slideY > 0) {
				slideY -= (menuTop >> 1);
			}
			if (slideActive) {
				drawFrameBox(gfx, 0, y + menuTop - slideY, GameCanvas.screenWidth, menuTop);
				if (slideY <= 0) {
					setState(0);
				}
				if (barLen > GameCanvas.buttonImage.getHeight()) {
					barLen += 8;
				}
				drawOptions(gfx, y + menuTop - slideY, new String[] { GameCanvas.texts[23], GameCanvas.texts[24], GameCanvas.texts[20], GameCanvas.texts[25], GameCanvas.texts[22] });
			} else {
				// barLen starts at the button height in setState(1) and shrinks by 8 per frame
				// while the panel is open.
				if (barLen > 0) {
					barLen -= 8;
				}
				drawFrameBox(gfx, x, y + slideY, GameCanvas.screenWidth, menuTop);
				drawOptions(gfx, y + slideY, new String[] { GameCanvas.texts[23], GameCanvas.texts[24], GameCanvas.texts[20], GameCanvas.texts[25], GameCanvas.texts[22] });
			}
			GameCanvas.drawBottomBar(gfx, barLen, true, true);
			return;
		case 9:
			GameCanvas.drawBackground(gfx);
			drawStats(gfx);
			GameCanvas.drawBottomBar(gfx, 0, true, true);
			return;
		case 10:
			textWidth = GameCanvas.screenWidth - 20;
			gfx.setColor(0x000000);
			gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// The eight characters of VERSION: and the six after them are replaced by Main.about,
			// so texts[33] must contain VERSION:.
			String aboutText
			= GameCanvas.texts[33].substring(0, GameCanvas.texts[33].indexOf("VERSION:"))
			+ "VERSION: " + Main.about
			+ GameCanvas.texts[33].substring(GameCanvas.texts[33].indexOf("VERSION:") + 14, GameCanvas.texts[33].length());
			gfx.setColor(0x000000);
			gfx.fillRect(0, 34, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.fontSmall.setClipRect(textX, 54, textWidth, textHeight);
			GameCanvas.fontSmall.drawWrapped(gfx, aboutText, textX + scrollX, 54 + scrollY, textWidth, 1000, Graphics.HCENTER | Graphics.TOP);
			// The text moves up one pixel per frame and jumps back to textHeight once scrollY
			// falls below -595.
			scrollY--;
			if (scrollY < -595) {
				scrollY = textHeight;
			}
			GameCanvas.fontSmall.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			setClipArea(gfx);
			GameCanvas.drawBottomBar(gfx, 0, true, false);
			// pendingIntro hands over to the logo in state 11 once and is then cleared.
			if (pendingIntro > 0 && GameCanvas.isFullVersion()) {
				setState(11);
				pendingIntro = 0;
			}
			return;
		case 11:
			gfx.setColor(0x700A31);
			gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// The logo comes from the image cache, so loading it each frame costs only a lookup
			// after the first.
			GameCanvas.logoImage = loadImage("/res/logo.png");
			gfx.drawImage(GameCanvas.logoImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			// In the full version the logo lasts a single frame before the main menu returns.
			if (GameCanvas.isFullVersion()) {
				resetAll();
				GameCanvas.screenState = 2;
				menuIndex = 0;
				GameCanvas.selectedMenuItem = 0;
				setState(0);
			}
			return;
		case 12:
			setClipArea(gfx);
			GameCanvas.drawBackground(gfx);
			GameCanvas.fontSmall.drawText(gfx, GameCanvas.texts[Tables.textIds[89]], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
			GameCanvas.fontSmall.drawText(gfx, selectedName, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight + 40) >> 2, Graphics.HCENTER | Graphics.VCENTER);
			GameCanvas.fontSmall.drawText(gfx, GameCanvas.texts[Tables.textIds[90]], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight + 100) >> 2, Graphics.HCENTER | Graphics.VCENTER);
			GameCanvas.drawBottomBar(gfx, 0, true, false);
			return;
		case 4:
		case 5:
		case 6:
			GameCanvas.drawBackground(gfx);
			GameCanvas.textPanel.draw(gfx, GameCanvas.screenWidth - GameCanvas.textPanel.wrapWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawBottomBar(gfx, 0, true, true);
			return;
		case 7:
		case 8:
			// During a challenge run after the first confirm, both states show the score screen.
			if (challengeMode && confirmPending) {
				drawCredits(gfx);
				return;
			}
			if (state == 7) {
				GameCanvas.drawBackground(gfx);
				GameCanvas.fontWhite.drawWrapped(gfx, GameCanvas.texts[35] + '\n' + GameCanvas.texts[Tables.textIds[36]], 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (state == 8) {
				span = GameCanvas.screenWidth;
				// The portrait depends on whether the player has a partner and sits on top of a
				// box one third of the screen tall.
				if (GameCanvas.player.partner != null) {
					gfx.drawImage(loadImage("/res/22.png"), x, y - GameCanvas.screenHeight / 3, Graphics.LEFT | Graphics.BOTTOM);
				} else {
					gfx.drawImage(loadImage("/res/0.png"), x, y - GameCanvas.screenHeight / 3, Graphics.LEFT | Graphics.BOTTOM);
				}
				drawFrameBox(gfx, x, y - GameCanvas.screenHeight / 3, span, GameCanvas.screenHeight / 3);
				GameCanvas.textPanel.draw(gfx, GameCanvas.screenWidth - GameCanvas.textPanel.wrapWidth >> 1, GameCanvas.screenHeight - (GameCanvas.screenHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);
			}
			setClipArea(gfx);
			GameCanvas.drawBottomBar(gfx, 0, true, state == 7);
			return;
		}
	}
    public static void drawFrameBox(Graphics g, int x, int y, int width, int height) {
        // The box is drawn one pixel right and three pixels narrower: a dark fill and a grey inner
        // rectangle inset by one, then a light outer rectangle.
        x++;
        width -= 3;
        setClipArea(g);
        g.setColor(0x10202A);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x6F6F6F);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0xDBDBDB);
        g.drawRect(x, y, width, height);
    }

    private static void resetStats() {
        // Private and called only from the constructor; totalScore and sightingCounted are left
        // alone.
        lastTime = 0;
        toolUses = 0;
        timesSpotted = 0;
        bonus = 0;
        moves = 0;
    }

    private void drawStats(Graphics gfx) {
        GameCanvas.fontWhite.drawText(gfx, GameCanvas.texts[17], GameCanvas.screenWidth >> 1, 50, Graphics.HCENTER | Graphics.VCENTER);
        // Rows are 20 pixels apart from y 60; the last line shows totalScore after setState(9) has
        // added this level.
        drawStatRow(gfx, 10, 60, GameCanvas.screenWidth - 40, 20, GameCanvas.texts[Tables.textIds[18]], null, "1000", GameCanvas.fontSmall);
        drawStatRow(gfx, 10, 80, GameCanvas.screenWidth - 40, 20, GameCanvas.texts[Tables.textIds[19]], moves + "", (500 - moves > 0 ? 500 - moves : 0) + "", GameCanvas.fontSmall);
        drawStatRow(gfx, 10, 100, GameCanvas.screenWidth - 40, 20, GameCanvas.texts[Tables.textIds[37]], toolUses + "", (200 - toolUses * 10 > 0 ? 200 - toolUses * 10 : 0) + "", GameCanvas.fontSmall);
        drawStatRow(gfx, 10, 120, GameCanvas.screenWidth - 40, 20, GameCanvas.texts[Tables.textIds[38]], bonus + "", bonus * 10 + "", GameCanvas.fontSmall);
        drawStatRow(gfx, 10, 140, GameCanvas.screenWidth - 40, 20, GameCanvas.texts[Tables.textIds[26]], timesSpotted + "", (300 - timesSpotted * 10 > 0 ? 300 - timesSpotted * 10 : 0) + "", GameCanvas.fontSmall);
        GameCanvas.drawScrollText(gfx, GameCanvas.texts[Tables.textIds[65]] + " " + totalScore, GameCanvas.fontWhite, 10, 160, 10, 160, GameCanvas.screenWidth - 20, 20, true);
        setClipArea(gfx);
    }

    /**
     * 主菜单选项
     */
    private static void drawOptions(Graphics gfx, int topY, String[] items) {
        // Items are 18 pixels apart below a 4-pixel margin. Each gets a mirrored separator under
        // it, started 10 pixels further left per row so the lines stagger; the highlighted item is
        // red, one pixel left and two pixels lower.
        topY += 4;
		for (int i = 0; i < items.length; i++) {
			gfx.drawRegion(GameCanvas.lineImage, 0, 0, GameCanvas.lineImage.getWidth(), GameCanvas.lineImage.getHeight(), 2, -30 - i * 10, topY + (i + 1) * 18 - 6, Graphics.LEFT | Graphics.TOP);
			if (menuIndex != i) {
				GameCanvas.fontWhite.drawText(gfx, items[i], 5, topY + i * 18, Graphics.LEFT | Graphics.TOP);
			} else {
				GameCanvas.fontRed.drawText(gfx, items[i], 4, topY + i * 18 + 2, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

    private void drawPieceClipped(Graphics gfx, int x, int y, int index, int clipX, int clipY, int clipW, int clipH) {
        if (this.pieceImages[index] == null) {
            return;
        }

        int imageWidth = this.pieceImages[index].getWidth();
        int imageHeight = this.pieceImages[index].getHeight();

        // Skips the piece when its image, placed with its origin on the anchor, lies wholly
        // outside the clip box horizontally or vertically.
        if (x - pieceOriginX[index] > (clipX + clipW) || x - pieceOriginX[index] < (clipX - imageWidth)) {
            return;
        }

        if (y - pieceOriginY[index] > (clipY + clipH) || y - pieceOriginY[index] < (clipY - imageHeight)) {
            return;
        }

        gfx.setClip(clipX, clipY, clipW, clipH);

        if (index >= 0) {
            switch (this.pieceKind[index]) {
            case 1:
                gfx.drawImage(this.pieceImages[index], x - pieceOriginX[index],
                        y - pieceOriginY[index], 0);
				// Counts pieces actually drawn since drawLayer last reset the count.
				this.drawnCount++;
            }
        }
        setClipArea(gfx);
    }

    private void drawTileLayer(Graphics gfx, int clipX, int clipY, int clipW, int clipH, int dx, int dy) {
        gfx.setColor(0x51518);
        gfx.fillRect(clipX, clipY, clipW, clipH);

        // isoY(mapWidth, 0) is 0, so the walk starts at camX + mapWidth*tileW/2 + dx, camY + dy
        // for column mapWidth-1 of row 0. A row step moves half a tile right and down and a column
        // step half a tile left and down, placing cell (col, row) at isoX plus half a tile width
        // and isoY minus half a tile height. Example: tileW 32, tileH 16, mapWidth 10: cell (9, 0)
        // lands at camX + dx + 160, camY + dy.
        int baseX = camX + isoX(this.mapWidth, 0) + dx;
        int baseY = camY + isoY(this.mapWidth, 0) + dy;
        int col, row;
        int px, py;
        int stepXHalf = (this.tileW >> 1);
        int stepYHalf = (this.tileH >> 1);

        int colStartX = baseX;
        int colStartY = baseY;

        // Each cell is painted after its neighbours at col+1 and row-1, which sit higher on
        // screen, so nearer cells cover farther ones.
        for (col = mapWidth - 1; col > -1; col--) {
            px = colStartX;
            py = colStartY;

            for (row = 0; row < mapHeight; row++) {
                byte tileId = tileGrid[row][col];
                if (tileId >= 0) {
                    // Tiles wholly outside the clip box are skipped, though the position still
                    // advances.
                    if (px + tileW < clipX
                            || px > clipX + clipW
                            || py > clipY + clipH
                            || py + tileH < clipY) {
                        px += stepXHalf;
                        py += stepYHalf;
                        continue;
                    }

                    // The clip is set again before each tile because drawScenePiece can change it.
                    gfx.setClip(clipX, clipY, clipW, clipH);
                    drawScenePiece(gfx, tileId, px, py);
                }
                px += stepXHalf;
                py += stepYHalf;
            }

            colStartX -= stepXHalf;
            colStartY += stepYHalf;
        }
        setClipArea(gfx);
    }

    public final void setMaskAt(int x, int y, int value) {
        // Takes passFlags coordinates, x as column and y as row, not map cells. Example:
        // setMaskAt(8, 4, 1) marks rows 4 to 7 and columns 8 to 11, the sub-cells of map column 2,
        // row 1.
        setMask(y, x, value);
    }

    private void drawScenePiece(Graphics gfx, int tileId, int px, int py) {
        // Tile ids beyond sceneMap and image indices beyond sceneTiles paint nothing.
        if (tileId >= sceneMap.length) {
            return;
        }
        byte imageIndex = sceneMap[tileId];
        if(!useTiles) {
            gfx.setClip(px, py, tileW, tileH);
            setClipArea(gfx);
        } else if(imageIndex < sceneTiles.length) {
            gfx.drawImage(sceneTiles[imageIndex], px, py, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** 恢复设计分辨率的裁剪区 */
    public static void setClipArea(Graphics gfx) {
        // The clip covers the design area plus 32 pixels to the right and 16 below.
        gfx.setClip(0, 0, GameCanvas.designWidth + 32, GameCanvas.designHeight + 16);
    }

    /** A* 寻路：返回从终点回溯到起点的格子序列，无路可走时返回 null */
	private Vector findPath() {
        // The start gets g cost 0 and is closed at once; its four neighbours that are not blocked
        // are then opened with the start as parent, and stepping off the map counts as blocked.
        pathInfo[startX][startY][2] = 0;
        addClosed(startX, startY);

        byte[] stepX = { 1, -1, 0, 0 };
        byte[] stepY = { 0, 0, 1, -1 };
        for (int k = 0; k < 4; k++) {
            if (!isBlocked((byte)(startX + stepX[k]), (byte)(startY + stepY[k]), true)) {
                addOpen((byte)(startX + stepX[k]), (byte)(startY + stepY[k]));
                setParent((byte)(startX + stepX[k]), (byte)(startY + stepY[k]), startX, startY);
                updateCosts((byte)(startX + stepX[k]), (byte)(startY + stepY[k]));
            }
        }

        // goalBlocked is true when the goal cell itself is blocked. In that case expandFrontier
        // still lets the goal be entered as a neighbour, and the walk-back below skips the goal
        // when it shows up as a parent.
        goalBlocked = isGoalBlocked();
        searching = true;
        // Each expandFrontier call closes one cell; the loop ends when the goal is reached or the
        // open list is empty.
        while (searching) {
            expandFrontier();
        }

        byte[] point = null;
        Vector path = new Vector();
        // The route is rebuilt by following parents from the goal back to the start; the list
        // holds the goal first and never the start. Example: start (1, 1) and goal (3, 1) on open
        // ground give [(3, 1), (2, 1)].
        if (!noPath) {
            point = new byte[] { goalX, goalY };
            path.addElement(point);
            int parentX = pathInfo[goalX][goalY][0];
            int parentY = pathInfo[goalX][goalY][1];
            while (parentX != startX || parentY != startY) {
                point = new byte[] { (byte)parentX, (byte)parentY };
                if (!goalBlocked || parentX != goalX || parentY != goalY) {
                    path.addElement(point);
                }
                parentX = pathInfo[point[0]][point[1]][0];
                parentY = pathInfo[point[0]][point[1]][1];
            }
        } else {
            path = null;
        }
        return path;
    }

    private boolean isGoalBlocked() {
        return isBlocked(goalX, goalY, true);
    }

    private void expandFrontier() {
        // An empty open list ends the search with noPath set.
        if (openList.size() == 0) {
            searching = false;
            noPath = true;
            return;
        }
        byte[] current = null;
        int bestF = 0;
        int bestG = 0;
        int bestIdx = 0;

        // The open cell with the lowest f moves to the closed list.
        bestIdx = pickBest();
        current = (byte[])openList.elementAt(bestIdx);
        byte currentX = current[0];
        byte currentY = current[1];
        addClosed(currentX, currentY);
        removeOpen(currentX, currentY);

        byte[] stepX = { 1, -1, 0, 0 };
        byte[] stepY = { 0, 0, 1, -1 };
        for (int k = 0; k < 4; k++) {
            if ((!isBlocked(currentX + stepX[k], currentY + stepY[k], true)
                    || (goalBlocked && currentX + stepX[k] == goalX && currentY + stepY[k] == goalY))
                    && !isClosed((byte)(currentX + stepX[k]), (byte)(currentY + stepY[k]))) {
                if (isOpen((byte)(currentX + stepX[k]), (byte)(currentY + stepY[k]))) {
                    // An open neighbour is relinked when its stored g exceeds the current cell's
                    // g, recomputed from its parent, plus the neighbour's step cost.
                    if (pathInfo[currentX + stepX[k]][currentY + stepY[k]][2] > gCost(currentX, currentY) + pathInfo[currentX + stepX[k]][currentY + stepY[k]][4]) {
                        setParent((byte)(currentX + stepX[k]), (byte)(currentY + stepY[k]), currentX, currentY);
                        updateCosts((byte)(currentX + stepX[k]), (byte)(currentY + stepY[k]));
                    }
                } else {
                    addOpen((byte)(currentX + stepX[k]), (byte)(currentY + stepY[k]));
                    setParent((byte)(currentX + stepX[k]), (byte)(currentY + stepY[k]), currentX, currentY);
                    // The search stops as soon as the goal is first added as a neighbour, or when
                    // the goal itself is expanded and adds any new cell; the goal's parent is the
                    // cell being expanded at that moment.
                    if ((currentX + stepX[k] == goalX && currentY + stepY[k] == goalY)
                            || (currentX == goalX && currentY == goalY)) {
                        searching = false;
                        return;
                    }
                    updateCosts((byte)(currentX + stepX[k]), (byte)(currentY + stepY[k]));
                }
            }
        }
    }

    private void resetPath() {
        noPath = false;
        searching = false;
        openCount = 0;
        closedCount = 0;
        openList.removeAllElements();
        closedList.removeAllElements();
        // Clears the search data of the whole map, so each search costs at least one pass over
        // every cell.
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                pathCost[x][y] = 0;
                for (int i = 0; i < 5; i++) {
                    pathInfo[x][y][i] = 0;
                }
            }
        }

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
				// Each cell starts as its own parent, with its Manhattan distances to the start
				// and to the goal as g and h and a step cost of 1; cells the search never reaches
				// keep these values.
				pathInfo[x][y][0] = (byte)(x);
				pathInfo[x][y][1] = (byte)(y);
                pathInfo[x][y][2] = (byte)(Math.abs(y - startY) + Math.abs(x - startX));
                pathInfo[x][y][3] = (byte)(Math.abs(y - goalY) + Math.abs(x - goalX));
                pathInfo[x][y][4] = 1;
                pathCost[x][y] = (pathInfo[x][y][2] + pathInfo[x][y][3]);
            }
        }
    }

    public static Vector lineOfPath(int fromX, int fromY, int toX, int toY) {
        byte[] point = null;
        // Steps from the target toward from one cell at a time, closing the x gap before the y
        // gap, with no blocking test. Example: from (1, 1) to (3, 2) gives [(3, 2), (2, 2), (1,
        // 2), (1, 1)], both ends included.
        int currentX = toX;
        int currentY = toY;
        Vector path = new Vector();
        point = new byte[] { (byte)currentX, (byte)currentY };
        path.addElement(point);
        while (fromX != currentX || fromY != currentY) {
            if (fromX > currentX) {
                currentX++;
            } else if (fromX < currentX) {
                currentX--;
            } else if (fromY > currentY) {
                currentY++;
            } else if (fromY < currentY) {
                currentY--;
            }
            point = new byte[] { (byte)currentX, (byte)currentY };
            path.addElement(point);
        }
        return path;
    }

    public final Vector findRoute(int fromX, int fromY, int toX, int toY) {
        Vector path = null;
        // Coordinates are stored as bytes for the search.
        startX = (byte)fromX;
        startY = (byte)fromY;
        goalX = (byte)toX;
        goalY = (byte)toY;
        // A start equal to the goal returns null, the same result as no route.
        if (fromX == toX && fromY == toY) {
            path = null;
        } else {
            resetPath();
            path = findPath();
        }
        return path;
    }

    private int pickBest() {
        // Linear scan for the lowest pathCost; on ties the earliest entry wins, so insertion order
        // breaks ties. The open list must not be empty.
        byte[] info = (byte[])openList.elementAt(0);
        int bestCost = pathCost[(int)info[0]][(int)info[1]];
        int bestIdx = 0;
        for (int i = 0; i < openCount; i++) {
            info = (byte[])openList.elementAt(i);
            if (bestCost > pathCost[(int)info[0]][(int)info[1]]) {
                bestCost = pathCost[(int)info[0]][(int)info[1]];
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    private void removeOpen(byte x, byte y) {
        // Removes only the first matching entry; addOpen does not check for duplicates.
        for (int i = 0; i < openCount; i++) {
            byte[] info = (byte[])openList.elementAt(i);
            if (info[0] == x && info[1] == y) {
                openList.removeElementAt(i);
                openCount--;
                break;
            }
        }
    }

    private boolean isOpen(byte x, byte y) {
        // Linear scan by coordinates, so each test grows with the list size.
        for (int i = 0; i < openCount; i++) {
            byte[] info = (byte[])openList.elementAt(i);
            if (info[0] == x && info[1] == y) {
                return true;
            }
        }
        return false;
    }

    private boolean isClosed(byte x, byte y) {
        for (int i = 0; i < closedCount; i++) {
            byte[] info = (byte[])closedList.elementAt(i);
            if (info[0] == x && info[1] == y) {
                return true;
            }
        }
        return false;
    }

    private void addOpen(byte x, byte y) {
        byte[] info = new byte[] { x, y };
        openList.addElement(info);
        openCount++;
    }

    private void addClosed(byte x, byte y) {
        byte[] info = new byte[] { x, y };
        closedList.addElement(info);
        closedCount++;
    }

    private void setParent(byte x, byte y, byte parentX, byte parentY) {
        pathInfo[x][y][0] = parentX;
        pathInfo[x][y][1] = parentY;
    }

    private byte heuristic(byte x, byte y) {
        // Manhattan distance to the goal, cut down to a byte.
        return (byte)(Math.abs(x - goalX) + Math.abs(y - goalY));
    }

    private byte gCost(byte x, byte y) {
        // The g of the cell's parent plus the cell's own step cost, so it is only right once the
        // parent's g has been set.
        return (byte)(pathInfo[pathInfo[x][y][0]][pathInfo[x][y][1]][2] + pathInfo[x][y][4]);
    }

    private int fCost(int x, int y) {
        return pathInfo[x][y][2] + pathInfo[x][y][3];
    }

    private void updateCosts(byte x, byte y) {
        // g must be written before fCost reads it.
        pathInfo[x][y][2] = gCost(x, y);
        pathInfo[x][y][3] = heuristic(x, y);
        pathCost[x][y] = fCost(x, y);
    }

    /**
     * This is not a plain in-bounds test. Off-map cells and cells whose blocked flag is true both
     * count as blocked.
     */
    private boolean isBlocked(int x, int y, boolean checkSprites) {
        if (y < 0 || x < 0 || y >= mapHeight || x >= mapWidth) {
            return true;
        }
        if (blocked[y][x]) {
            return true;
        }
        // When checkSprites is set, a sprite on the cell blocks according to isSolid, except unit
        // type 25, which never blocks a route.
        if (checkSprites) {
            byte spriteIndex;
            if ((spriteIndex = spriteGrid[y][x]) != -128) {
                Sprite sprite = null;
                if ((sprite = getSprite(spriteIndex)) != null && sprite.unitType != 25) {
                    return isSolid(sprite);
                }
            }
        }
        return false;
    }

    public final boolean blocksSight(int x, int y, boolean checkSprites) {
        // Same as isBlocked except for sprites: unit type 3 never blocks sight, and type 25 is
        // judged by isSolid like any other.
        if (y < 0 || x < 0 || y >= mapHeight || x >= mapWidth) {
            return true;
        }
        if (blocked[y][x]) {
            return true;
        }
        byte spriteIndex;
        if (checkSprites && (spriteIndex = spriteGrid[y][x]) != -128) {
            Sprite sprite;
			if ((sprite = getSprite(spriteIndex)) != null) {
				if (sprite.unitType == 3) {
					return false;
				}
				return isSolid(sprite);
			}

        }
        return false;
    }

    private static boolean isSolid(Sprite sprite) {
        if (sprite != null) {
            // Kind 6 sprites and sprites with solid cleared are never solid.
            if (sprite.mode == 6 || !sprite.solid) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void setTile(int x, int y, byte tileId) {
        tileGrid[y][x] = tileId;
        Sprite sprite;
        // Any sprite on the cell dies when its tile changes.
        if (null != (sprite = spriteAt(x, y))) {
            sprite.die();
        }
        // A solid tile sets bit 1 in the cell's 16 mask entries; a passable one zeroes every bit
        // of them, bit 4 included.
        setBlocked(x, y, tileSolid[tileId]);
        if (tileSolid[tileId]) {
            setMask(y * 4, x * 4, 1);
        } else {
            setMask(y * 4, x * 4, -1);
        }
    }

    public final void setPiece(int x, int y, byte value) {
        pieceGrid[y][x] = value;
        // A piece is stamped over its whole footprint; removing one (-128) clears blocked only on
        // the anchor cell, not on the other cells of the footprint.
        if (value != -128) {
            stampPiece(x, y, value);
        } else {
            setBlocked(x, y, false);
            setMask(y * 4, x * 4, 1);
        }
    }

    private void setBlocked(int x, int y, boolean blocked) {
        this.blocked[y][x] = blocked;
    }

    public static final byte[] readBytes(DataInputStream dis, int size) throws Exception {
        // readFully throws EOFException when the stream ends early; a negative size throws before
        // anything is read.
        byte[] buf = new byte[size];
        dis.readFully(buf, 0, size);
        return buf;
    }

    public final void draw(Graphics gfx) {
        // State 10 draws no world.
        if (state == 10) return;

        drawnCount = 0;
        // The shake advances once per frame, before any sprite is positioned.
        updateShake();
        gfx.setColor(0x51518);
        gfx.fillRect(0, 0, GameCanvas.designWidth, GameCanvas.designWidth);
        drawFloor(gfx);
        drawEntities(gfx);
        setClipArea(gfx);

        // The HUD icons show only while the player is visible and has no partner, no skip card is
        // offered, no challenge is running and the state is not 8.
        if (!GameCanvas.player.hidden && GameCanvas.player.partner == null
         && !GameCanvas.skipAvailable && !challengeMode && state != 8) {
            drawStatusIcons(gfx);
            // blinkTicks is lowered before the test, so a count of 6 shows the cancel icon on
            // three alternate frames.
            if (blinkTicks > 0) {
                blinkTicks--;
            }
            if (blinkTicks % 2 != 0) {
                drawCancelIcon(gfx, 10, 10);
            }
        }
        if (specialStageActive) {
            // The stage layer is drawn here only when drawEntities did not slot it between sprites
            // this frame, or when its mode is MODE_GONE.
            if (specialStage.mode == Settings.MODE_GONE || !specialStageDrawn) {
                specialStage.draw(gfx);
            }
        }
        if (specialStageActive && !challengeMode) {
            Settings.drawEnergyBar(gfx);
            Settings.drawChargeBar(gfx);
        }
        if (challengeMode) {
            GameCanvas.fontRed.drawText(gfx, GameCanvas.texts[Tables.textIds[65]] + ":", GameCanvas.screenWidth - 60, 20, Graphics.RIGHT | Graphics.TOP);
            GameCanvas.fontRed.drawText(gfx, Settings.score + "", GameCanvas.screenWidth - 5, 20, Graphics.RIGHT | Graphics.TOP);
        }
        drawBars(gfx, barHeight);
        // Cleared so drawEntities can insert the stage layer again next frame.
        specialStageDrawn = false;
    }

    public final void rebuildDrawList(boolean sortEntities) {
        int count;
        // Holds up to 100 entries; more on-screen sprites plus bombs than that throw.
        drawList = new Sprite[100];
        count = 0;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i){
                // Left out are off-screen sprites, types 6 and 14, type 3 with counter -1, bombs
                // (type 100, added below from Settings.bombs) and type 9 in mode 14. drawEntities
                // paints some of these itself before the sorted list.
                if (sprites[i] != null && isOnScreen(sprites[i])
                        && sprites[i].unitType != 6 && sprites[i].unitType != 14
                        && (sprites[i].unitType != 3 || sprites[i].unitType == 3 && sprites[i].counter != -1) && sprites[i].unitType != 100
                        && (sprites[i].unitType != 9 || sprites[i].mode != 14)) {
                    drawList[count++] = sprites[i];
                }
            }

            if (specialStageActive) {
                for (int i = 0; i < Settings.bombs.length; i++) {
                    drawList[count++] = Settings.bombs[i];
                }
            }

            // Trimming removes the trailing nulls, which sortByDepth cannot compare.
            Sprite[] trimmed = new Sprite[count];
            for (int i = 0; i < trimmed.length; i++) {
                trimmed[i] = drawList[i];
            }
            drawList = trimmed;
            // Without sorting, sprites keep slot order.
            if (sortEntities) {
                drawList = sortByDepth(drawList);
            }
        }
    }

    private void drawFloor(Graphics gfx) {
        floorDrawn = true;
        // Tiles first, then every scenery piece, both shifted 16 pixels up and left.
        drawTileLayer(gfx, 0, 0, GameCanvas.designWidth, GameCanvas.designHeight, -16, -16);
        drawLayer(gfx, 0, 0, GameCanvas.designWidth, GameCanvas.designHeight, -16, -16);
    }

    private void drawEntities(Graphics gfx) {
        int i;
        // First pass, under everything else: types 6 and 14, type 9 in mode 14, and type 3 sprites
        // that are dead with counter -1. A living type 3 with counter -1 appears in neither pass.
        // Null slots fail isOnScreen and are skipped.
        for (i = 0; i < sprites.length; i++) {
            if (!isOnScreen(sprites[i])) {
                continue;
            } else {
                if (!(sprites[i].unitType == 6)
                        && !(sprites[i].unitType == 14)
                        && !(sprites[i].unitType == 9 && sprites[i].mode == 14)
                        && !(sprites[i].unitType == 3 && !sprites[i].alive && sprites[i].counter == -1)) {
                    continue;
                } else {
                    drawSprite(gfx, sprites[i], 11, 1);
                }
            }
        }

        // The special stage cursor goes above the flat sprites and below the sorted ones.
        if (specialStageActive) {
            specialStage.cursor.draw(gfx, (specialStage.cursorX + specialStage.cursorOffX), (specialStage.cursorY + 4 + specialStage.cursorOffY));
        }

        for (i = 0; i < drawList.length; i++) {
            if (drawList[i] == null || GameCanvas.player == null) {
                continue;
            } else {
                if (drawList[i] != null) {
                    // 设置层在排到其下方的精灵之前绘制
                    if (specialStageActive && drawList[i].offsetY + camY > (specialStage.baseScreenY + 20)
                            && !specialStageDrawn && specialStage.mode != Settings.MODE_GONE) {
                        specialStageDrawn = true;
                        specialStage.draw(gfx);
                    }

                    // While the player carries something or is in mode 3 and not riding, a type 0
                    // sprite on the player's cell is left out of the sorted pass, and the player
                    // is drawn after the list.
                    if (GameCanvas.player != null && (GameCanvas.player.tileX == drawList[i].tileX
                            && GameCanvas.player.tileY == drawList[i].tileY)
                            && (GameCanvas.player.carrying || GameCanvas.player.mode == 3)
                            && !GameCanvas.player.riding && drawList[i].unitType == 0) {
                        continue;
                    } else {
                        drawSprite(gfx, drawList[i], 11, 1);
                    }
                }
                // Entries are cleared as they are drawn, so rebuildDrawList must run before the
                // next frame.
                drawList[i] = null;
            }
        }

        // The player is drawn last; then sprites of types 29, 26, 2 and 16 on cells (x-1, y),
        // (x-1, y+1), (x-1, y+2) and (x, y+1) are drawn again so they cover the player.
        if (((GameCanvas.player.carrying) || (GameCanvas.player.mode == 3))
                && !GameCanvas.player.riding) {
            drawSprite(gfx, GameCanvas.player, 11, 1);
            Sprite neighbor;
            if ((neighbor = spriteAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY)) != null && (neighbor.unitType == 29 || neighbor.unitType == 26 || neighbor.unitType == 2 || neighbor.unitType == 16)) {
                drawSprite(gfx, neighbor, 11, 1);
            }

            if ((neighbor = spriteAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY + 1)) != null && (neighbor.unitType == 29 || neighbor.unitType == 26 || neighbor.unitType == 2 || neighbor.unitType == 16)) {
                drawSprite(gfx, neighbor, 11, 1);
            }

            if ((neighbor = spriteAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY + 2)) != null && (neighbor.unitType == 29 || neighbor.unitType == 26 || neighbor.unitType == 2 || neighbor.unitType == 16)) {
                drawSprite(gfx, neighbor, 11, 1);
            }

            if ((GameCanvas.player.mode == 3 || GameCanvas.player.carrying) && ((neighbor = spriteAt(GameCanvas.player.tileX, GameCanvas.player.tileY + 1)) != null && (neighbor.unitType == 29 || neighbor.unitType == 26 || neighbor.unitType == 2 || neighbor.unitType == 16))) {
                drawSprite(gfx, neighbor, 11, 1);
            }
        }

        // A fresh empty array replaces the one just drawn.
        drawList = new Sprite[100];
    }

    private void drawLayerFor(Graphics gfx, int clipX, int clipY, int clipW, int clipH, int dx, int dy, Sprite sprite) {
        setClipArea(gfx);

        int baseX = camX + isoX(this.mapWidth, 0) + dx;
        int baseY = camY + isoY(this.mapWidth, 0) + dy;
        int stepXHalf = (this.tileW / 2);
        int stepYHalf = (this.tileH / 2);

        int row, col;
        int px, py;

        int colStartX = baseX;
        int colStartY = baseY;

        for (col = mapWidth - 1; col > -1; col--) {
            px = colStartX;
            py = colStartY;

            for (row = 0; row < mapHeight; row++) {
                byte pieceId;
                // Only pieces on rows at or below the sprite's row and on columns at or left of
                // its column are redrawn, inside the sprite's clip box; in this projection those
                // cells are lower on screen, so their scenery covers the sprite.
                if ((pieceId = pieceGrid[row][col]) != -128 && row >= sprite.tileY && col <= sprite.tileX) {
                    drawPieceClipped(gfx, px, py, pieceId, clipX, clipY, clipW, clipH);
                }
                px += stepXHalf;
                py += stepYHalf;
            }

            colStartX -= stepXHalf;
            colStartY += stepYHalf;
        }
    }

    private boolean isOnScreen(Sprite sprite) {
        if (sprite != null) {
            // A sprite counts as visible when a 40 by 60 box, reaching 20 pixels left and 50 up
            // from its screen anchor, overlaps the screen. Example: anchor x -15 gives left -35,
            // and -35 + 40 = 5 is at least 0, so it is visible.
            int screenX = sprite.offsetX + camX + offsetX;
            int screenY = sprite.offsetY + camY - offsetY;
            int left = screenX - 20;
            int top = screenY - 50;
            if (left <= GameCanvas.screenWidth
                    && top <= GameCanvas.screenHeight
                    && left + 40 >= 0
                    && top + 60 >= 0) {
                return true;
            }

            return false;
        }

        return false;
    }

    private void drawSprite(Graphics gfx, Sprite sprite, int offX, int offY) {
        int screenX = sprite.offsetX + camX + offX + offsetX;
        int screenY = sprite.offsetY + camY + offY - offsetY;
        // The clip box has the sprite's default size, centred on the anchor and shifted 10 pixels
        // up and left; drawLayerFor uses it to redraw covering scenery.
        int clipX = screenX - (sprite.width / 2) - 10;
        int clipY = screenY - (sprite.height / 2) - 10;
        int clipW = sprite.width;
        int clipH = sprite.height;

        if (sprite.mainAnim != null && !sprite.hidden) {
            // Type 8 sprites are drawn only once opened.
            if (sprite.unitType != 8 || sprite.unitType == 8 && sprite.opened) {
                byte pieceId = pieceGrid[sprite.tileY][sprite.tileX];
                int lift = 0;
                // A type 0 sprite on a piece cell is shifted in y by that piece's lift, and every
                // sprite follows the shake offset.
                if (pieceId >= 0 && sprite.unitType == 0) {
                    lift = pieceLift[pieceId];
                }
                sprite.render(gfx, 0, screenX - 10, screenY + lift + shakeOffset);
                // Type 7 sprites get no covering scenery.
                if (sprite.unitType != 7) {
                    drawLayerFor(gfx, clipX, clipY, clipW, clipH, -16, -16, sprite);
                }
            }

        }
        setClipArea(gfx);
    }

    private void drawLayer(Graphics gfx, int clipX, int clipY, int clipW, int clipH, int dx, int dy) {
        // Paints every piece in the same back-to-front walk as drawTileLayer and restarts
        // drawnCount.
        drawnCount = 0;
        setClipArea(gfx);
        int baseX = camX + isoX(this.mapWidth, 0) + dx;
        int baseY = camY + isoY(this.mapWidth, 0) + dy;
        int stepXHalf = (this.tileW / 2);
        int stepYHalf = (this.tileH / 2);

        int colStartX = baseX;
        int colStartY = baseY;
        for (int x = this.mapWidth - 1; x > -1; x--) {
            int px = colStartX;
            int py = colStartY;
            for (int y = 0; y < this.mapHeight; y++) {
                byte pieceId;
                if ((pieceId = this.pieceGrid[y][x]) != -128)
					drawPieceClipped(gfx, px, py, pieceId, clipX, clipY, clipW, clipH);
                px += stepXHalf;
                py += stepYHalf;
            }

            colStartX -= stepXHalf;
            colStartY += stepYHalf;
        }
    }

    /** 按屏幕深度排列精灵：越靠上、同行越靠右的越先绘制 */
    private static Sprite[] sortByDepth(Sprite[] list) {
        // Each sprite's rank comes from comparing it with every other one, so the sort takes n
        // squared comparisons. Example: offsetY 10, 20, 20 with offsetX 0, 5, 5 give ranks 0, 1,
        // 1, and the second tied sprite moves on to slot 2.
        Sprite[] sorted = new Sprite[list.length];
        for (int i = 0; i < list.length; i++) {
            int rank = 0;
            for (int k = 0; k < list.length; k++) {
                // Rank counts the sprites that belong before this one: higher on screen, or on the
                // same line and further right. Tied sprites share a rank.
                if (i != k && (list[i].offsetY > list[k].offsetY || list[i].offsetY == list[k].offsetY
                        && list[i].offsetX < list[k].offsetX)) {
                    rank++;
                }
            }

            // n sprites tied at a rank leave the n slots from it free, so each takes the next
            // free one.
            while (sorted[rank] != null) {
                rank++;
            }
            sorted[rank] = list[i];
        }
        return sorted;
    }

    public final void reset() {
        // The role tables from the constructor are dropped too; loadSpriteList indexes datNames
        // and pngNames, so they must be read again before another map is loaded.
        pngNames = null;
        datNames = null;
        roleChainsTrigger = null;
        flagB = null;
        roleSolid = null;
        flagD = null;
        roleIced = null;
        flagF = null;
        roleActive = null;
        roleAwake = null;
        flagI = null;
        typeIds = null;
        pathCost = null;
        pathInfo = null;
        spriteGrid = null;
        tileGrid = null;
        pieceGrid = null;
        blocked = null;
        // Sprite animations are released before the array is dropped.
        releaseSprites();
        sprites = null;
        useTiles = true;
        sceneMap = null;
        tileSolid = null;
        tileKind = null;
        tileStopsBlocks = null;
        tileDoor = null;
        pieceDx = null;
        pieceDy = null;
        pieceOriginX = null;
        pieceOriginY = null;
        pieceData = null;
        pieceW = null;
        pieceH = null;
        pieceLift = null;
        pieceKind = null;
        pieceImages = null;
        specialStageActive = false;
        specialStageDrawn = false;
        // The special stage score is zeroed before the stage is reset and dropped.
        if(specialStage != null) {
            Settings.score = 0;
            specialStage.reset();
        }
        specialStage = null;
        // HUD images are freed by name from the cache; each call returns null, which clears the
        // field.
        iceIcon = unloadImage("/res/ice_state.png");
        fireIcon = unloadImage("/res/fire_state.png");
        normalIcon = unloadImage("/res/normal.png");
        arrowIcon = unloadImage("/res/change_arrow.png");
        menuButton = unloadImage("/res/menu_button.png");
        arrowLight = unloadImage("/res/arrow_light.png");
        tipsImage = unloadImage("/res/tips.png");
        cardImage = unloadImage("/res/card.png");
        xImage = unloadImage("/res/x.png");
        resetState();
        // Animation data cached by SpriteAnimation is cleared as well.
        SpriteAnimation.clearCache();
        if(images != null) {
            images[0] = unloadImage("/res/0.png");
            images[22] = unloadImage("/res/22.png");
            images[27] = unloadImage("/res/27.png");
        }
        images = null;
        openList = null;
        closedList = null;
        // The route lists and the draw list are replaced with empty ones so the route search and
        // the renderer have fresh storage for the next level.
        openList = new Vector();
        closedList = new Vector();
        drawList = null;
        drawList = new Sprite[30];
        System.gc();
    }

    private static void resetState() {
        // Returns the overlay to state 0 with the menu closed and clears the score counters; moves
        // is left as it is, and resetStats is what clears it.
        state = 0;
        slideActive = false;
        slideY = 0;
        barLen = 0;
        menuIndex = 0;
        slideHeight = 0;
        lastTime = 0L;
        toolUses = 0;
        sightingCounted = false;
        timesSpotted = 0;
        bonus = 0;
        totalScore = 0;
    }

    private static void releaseSprites() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].releaseAnimations();
                }
            }
        }
    }

    private void resetAll() {
        reset();
        // Menu paths that change screen call this first, so the level is cleared before GameCanvas
        // switches.
        GameCanvas.mode = 3;
    }
}
