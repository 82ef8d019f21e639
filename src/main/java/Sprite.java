/*
 * Models one unit on a tile map, with the behaviour of each kind chosen by unitType; type 0 is the
 * player, which readState stores in GameCanvas.player. A unit is built by the constructor, filled
 * by readState and readCommandTables, and placed by placeOn; after that updateAI is its per-tick
 * step and render its per-frame step. Actions go through a command stack: queueCommand pushes and
 * executeQueuedCommand runs the top entry. Movement is one pixel at a time: moveInDirection asks
 * tryStep, checkCell and checkPathCell about level.passFlags and then updates occupancy through
 * markPath. Other units are found through level.spriteGrid, which holds slotIndex values; the
 * player is never written there and is matched by its tile. Many timed modes end only in render
 * when an animation finishes, and state is shared through the statics cellSize and
 * cannonShotPending and through Sprites, GameCanvas and Settings.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A unit's position is kept in three forms. pixelX and pixelY are on a grid of four pixels per
 * tile. tileX and tileY are derived from those pixels by updateAI or set directly by moveToTile.
 * offsetX and offsetY are screen offsets that follow the level's isometric mapping. Occupancy
 * lives in level.passFlags as bit values per pixel: 1 is a wall, 2 is a unit, 4 stops blocks,
 * cannons and frozen units, and 8 hides a unit from sight.
 */
public final class Sprite {

    /* Common state */
    public int              width;
    public int              height;
    /**
     * Its meaning depends on unitType. For a type 6 plate it counts presses. For a type 8 trap it
     * counts loops or frames. For a cannon (type 26) it counts frames after aiming. Types 17, 18,
     * 22, 33 and 34 draw it as a sequence index. In mode 5 it counts the loops left. During a
     * special stage the player's counter is Settings.energy.
     */
    public int              counter;
    /**
     * Period of types 8 and 27. A type 8 trap counts frames down to -amount and restarts at amount
     * / 10. A type 27 unit runs counter from amount * 3 down to -amount.
     */
    public int              amount;
    /**
     * The number of ticks a type 8 trap stays open in challenge mode. applyBonus sets it from
     * Sprites.cooldownTime, and updateAI lowers it by one per tick.
     */
    public int              cooldown;
    public boolean          opened;              /* whether open/active/triggered */
    /**
     * Has two uses. A type 8 trap sets it while a frozen unit stands on its tile, which stops its
     * counting in render. A type 2 unit gets it when tryMoveTo finds no route, after which its
     * watch cycle idles instead of walking home.
     */
    public boolean          attacked;
    public int              unitType;               /* unit type */
    /**
     * The unit's own animation. selectSequence chooses what draw shows, and most sequence numbers
     * in render are computed from mode and facingDir.
     */
    public SpriteAnimation  mainAnim;
    /**
     * The overlay drawn on engaged units. It is also the shot or explosion that blocks, cannons
     * and types 24 and 29 play before they die.
     */
    public SpriteAnimation  fireAnim;
    /**
     * Freeze, frozen, break and thaw sequences for types 2 and 3. A block draws them 1 pixel right
     * and 4 down; a type 2 unit draws them 2 right and 4 down.
     */
    public SpriteAnimation  iceAnim;
    /**
     * The marker drawn over the player in modes 0 and 1, and over a type 23 unit, while highlight
     * is positive.
     */
    public SpriteAnimation  tipAnim;
    /**
     * The map this unit lives on. Its grids are indexed [row][column]: tileGrid and spriteGrid by
     * tile, and passFlags by pixel, four pixels per tile.
     */
    public Sprites          level;
    /**
     * This unit's entry in Sprites.sprites, which die clears. It is also the value written into
     * spriteGrid to mark the unit's tile; -128 there means an empty cell.
     */
    public int              slotIndex;
    /**
     * Chooses the Sprites.roleChainsTrigger entry that is checked when a block's command 9 ends.
     * It also gives type 34 its counter.
     */
    public int              roleIndex;
    public int              mode;                /* behaviour state */
    /**
     * Step of the type 2 watch cycle run by updateHiding: 28, 6, 7 or 1. updateAI also reads 28 to
     * decide whether to skip the secondary action.
     */
    public int              subState;
    /**
     * Used by updateHiding in two ways. Below 0 it times how long the target stays in sight.
     * Counting down from 6 it drives the look-around.
     */
    public int              countdown;
    /**
     * tryStep sets it to true for type 14 units and riders. executeQueuedCommand copies it into
     * Sprites.moveAllowed when it pops a facing command.
     */
    public boolean          stepAllowed;
    public int              pixelX;              /* pixel position */
    public int              pixelY;
    /**
     * A hidden unit is not drawn and skips its per-type behaviour in updateAI. moveToTile clears
     * it again.
     */
    public boolean          hidden;
    public int              targetX = -1;        /* target tile x */
    public int              targetY = -1;        /* target tile y */
    /**
     * Bound to this unit by the constructor. It runs skill scripts, checks their conditions, and
     * finishes them with runToEnd before most deaths.
     */
    public ScriptRunner     script;
    public boolean          done;                /* a skill has run */
    /**
     * Frames a type 2 unit has spent in mode 21. It is reset to 0 after more than 4 frames, when
     * the scene change fires.
     */
    public int              animFrame;
    /**
     * Shared by every unit. It is set when the player fires a type 26 cannon and cleared by that
     * cannon's render once its counter passes 5. While it is set, updateAI ignores movement input.
     */
    public static boolean   cannonShotPending;
    /**
     * The tile under the unit. updateAI recomputes it from the pixels, and moveToTile sets it
     * directly; other units and the player are matched against it.
     */
    public int              tileX;
    public int              tileY;
    /**
     * Screen offset from the level's isometric mapping. placeOn sets it, and each pixel step moves
     * it by GameCanvas.mapStepX and mapStepY.
     */
    public int              offsetX;
    public int              offsetY;
    /**
     * Bias in the pixel-to-tile formula of updateAI. It is 3 during sideways moves of blocks,
     * cannons and frozen units, and 0 otherwise.
     */
    public int              offset;
    /**
     * A carrying unit never marks occupancy in setPassability. checkPathCell checks its steps
     * under its own rule, and chooseSlideDir never slides it.
     */
    public boolean          carrying;
    /**
     * Set together with carrying while the player rides a type 14 unit. While it is set, tryStep
     * skips every check.
     */
    public boolean          riding;
    /**
     * The focus follows this unit. Its tile becomes Sprites.focusX and focusY, and its allowed
     * queued steps scroll the map.
     */
    public boolean          onScreen;
    /**
     * A waiting unit reads no input. Mode 5 clears this flag when its counter runs out in render.
     */
    public boolean          waiting;
    /**
     * checkCell sets this false for a block that enters a door tile. Dead units are dropped from
     * target lookups, leave passFlags alone in markPath, and call releaseTile on each tile change.
     */
    public boolean          alive;
    /**
     * Selected tool slot, 0 to 2; also picks the use animation in startToolAnimation.
     */
    public int              toolSlot;
    /**
     * Ticks of pushing needed before a block moves. updateAI counts it down from 3 and resets it
     * to 3 on any tick with no direction held.
     */
    public int              pushPressesLeft;
    /**
     * Set when the flame tool catches a unit or a trap holds it. useActionOn skips engaged units
     * except type 3, the player reads no movement input while engaged, and types 0 and 2 draw
     * fireAnim over themselves in some modes.
     */
    public boolean          engaged;
    /**
     * Set by the freeze tool in slot 2. useActionOn ignores frozen units, and a frozen type 2 unit
     * stops its watch cycle.
     */
    public boolean          frozen;
    /**
     * 1 when checkNeighbors finds a clickable unit in the 3x3 around this one, -1 otherwise. A
     * primary use clears it.
     */
    public int              highlight = -1;
    /**
     * Primary skills still available. The count comes from the primary group's slot count and is
     * lowered by performSkill; a unit at 0 or below is no longer clickable for checkNeighbors.
     */
    public int              primaryUsesLeft;
    /**
     * Copied from a type 5 unit's counter when the player mounts it.
     */
    public int              delay;
    /**
     * Tool slots the player cannot select. The tool-switch key steps past a locked slot and sets
     * Sprites.blinkTicks to 6.
     */
    public boolean          lockedAt1;
    public boolean          lockedAt2;
    public boolean          lockedAt0;
    /**
     * Linked tile of a type 9 gate. It is read from the gate's record, and readState and
     * toggleOpen wall or clear it together with the gate's own tile.
     */
    public int              targetTileX;
    public int              targetTileY;
    public boolean          solid;
    /**
     * An iced block draws every sequence from iceAnim, and readState starts an iced block in mode
     * 11. render sets this flag when the freeze plays.
     */
    public boolean          iced;
    /**
     * An awake unit hit by the flame tool gets command 9 instead of catching fire. It also counts
     * as triggerable in triggerUnit. The player starts awake.
     */
    public boolean          awake;
    /**
     * triggerUnit reaches only units that are active or awake.
     */
    public boolean          active;
    /**
     * die sets this when the unit stays in Sprites.sprites. useActionOn then ignores the unit.
     */
    public boolean          destroyed;
    public String           name;
    public int              facingDir;           /* 0=up, 1=down, 2=left, 3=right */
    /**
     * The sideways slide chosen by chooseSlideDir after a blocked step. -1 means no slide.
     */
    public int              slideDir;
    /**
     * The facing a type 2 unit had when it saw its target. It is restored before the unit enters
     * mode 21.
     */
    public int              savedFacing;
    /**
     * When false, a blocked step never slides sideways.
     */
    public boolean          canRetreat = true;
    /* Linked units. */
    public Sprite           target = null;
    /**
     * A unit's partner is moved along with each of its queued steps. The player steers its partner
     * with input and acts through it. A type 14 unit's partner is its rider.
     */
    public Sprite           partner  = null;
    /**
     * The type 14 unit the player rides. Dropping clears that unit's partner link.
     */
    public Sprite           leader = null;
    /**
     * Only spawned units read input, and only units that are not spawned run the per-type
     * behaviour in updateAI.
     */
    public boolean          spawned;
    /**
     * Shared by all sprites and 0 until placeOn sets 2; at 0, the edge loops in tryStep, markPath
     * and moveToTile do nothing.
     */
    public static int       cellSize = 0;
    /**
     * See tryStep. It counts occupied edge pixels that are credited to the unit in
     * lastBlockerSlot.
     */
    public int              sameBlockerCount;
    public int              lastBlockerSlot;
    /**
     * Result of getUnitAhead's flag test on its probe pixel. The player may drop what it carries
     * only while this is true.
     */
    public boolean          aheadClear;
    /**
     * When set, render swaps up with down and left with right before it picks the player's
     * sequence.
     */
    public boolean          mirrored;
    /**
     * Indices of the three skill groups. Primary runs on clicks, tile entry and plates. Secondary
     * runs every tick until a skill has run, and also after a failed route. Tertiary is run by
     * die.
     */
    public static byte      actionPrimary = 0;
    public static byte      actionSecondary = 1;
    public static byte      actionTertiary = 2;
    /**
     * Only its length is read, which fixes readCommandTables at three groups.
     */
    private static byte[] actionCodes = new byte[]{ actionPrimary, actionSecondary, actionTertiary };
    /**
     * Group and slot of the skill last run by performSkill, or -1 when none. clearSkill deletes
     * that entry.
     */
    public int              activeGroup;
    public int              activeIndex;
    public Object[][][]     skillTable;          /* per action group skill records */
    /**
     * Condition tables that match skillTable slot for slot. findSkillSlot picks the first slot
     * whose conditions hold.
     */
    public Object[][][]     skillRecords;
    /**
     * Rows of {type, count}, 50 in all; queueTop is the top index, -1 when empty.
     */
    public byte[][]         commandQueue;
    /**
     * The queue is a stack. queueCommand pushes at queueTop + 1 and executeQueuedCommand always
     * runs the top entry, so the command pushed last runs first.
     */
    public byte             queueTop;
    /**
     * Sight rays as indices into scanCells, each ordered from near to far. Indices 0 to 2 are the
     * nearest row, 3 to 7 the middle row and 8 to 12 the far row, each in scan order. So {1, 5,
     * 10} runs straight ahead, and {0, 3, 4, 8} bends out to the side scanned first.
     */
    public static final byte[][] SIGHT_RAYS = new byte[][] {
        { 0, 3, 4, 8 },
        { 0, 4, 9 },
        { 1, 5, 10 },
        { 2, 6, 11 },
        { 2, 6, 7, 12 }
    };
    
    public byte[][]         scanCells;           /* vision scan cells */

    /**
     * Reads one key/value table into a flat array, with each key at an even index and its value
     * right after it. A count byte comes first. Each entry then has a key byte and a value type
     * byte. Type 4 has no body and leaves the value null. Any other type reads a rows byte and a
     * columns byte, then its cells: 0 byte rows, 1 strings, 2 ints, 3 shorts. An unknown type
     * reads only the two dimension bytes and leaves null. A count of 2 gives an array of 4.
     */
    private static Object[] readCommandTable( DataInputStream in )
            throws Exception {
        byte entryCount;
        // A negative count makes a negative array size, which throws NegativeArraySizeException
        // out of this method.
        Object[] table = new Object[ ( entryCount = in.readByte() ) << 1 ];
        for ( int i = 0; i < entryCount; ++i ) {
            final byte key = in.readByte();
            // A key byte of -5 is stored as the string "-5".
            table[ i << 1 ] = "" + key;
            byte valueType;
            if ( ( valueType = in.readByte() ) != 4 ) {
                final byte rows = in.readByte();
                final byte columns = in.readByte();
                switch ( valueType ) {
                    case 0: {
                        final byte[][] byteCells = new byte[ rows ][];
                        for ( int j = 0; j < rows; ++j ) {
                            byteCells[ j ] = Sprites.readBytes(in, columns);
                        }
                        table[ ( i << 1 ) + 1 ] = byteCells;
                        break;
                    }
                    case 1: {
                        final String[][] stringCells = new String[ rows ][];
                        for ( int j = 0; j < rows; ++j ) {
                            final String[] stringRow = new String[ columns ];
                            for ( int k = 0; k < columns; ++k ) {
                                String text;
                                // String cells are read from Sprites.scriptStream rather than from the
                                // parameter; each is trimmed and loses one trailing '='.
                                if ( ( text = Sprites.scriptStream.readUTF().trim() ).endsWith( "=" ) ) {
                                    text = text.substring( 0, text.length() - 1 );
                                }
                                stringRow[ k ] = text;
                            }
                            stringCells[ j ] = stringRow;
                        }
                        table[ ( i << 1 ) + 1 ] = stringCells;
                        break;
                    }
                    case 2: {
                        final int[][] intCells = new int[ rows ][];
                        for ( int j = 0; j < rows; ++j ) {
                            final int[] intRow = new int[ columns ];
                            for ( int k = 0; k < columns; ++k ) {
                                intRow[ k ] = in.readInt();
                            }
                            intCells[ j ] = intRow;
                        }
                        table[ ( i << 1 ) + 1 ] = intCells;
                        break;
                    }
                    case 3: {
                        final short[][] shortCells = new short[ rows ][];
                        for ( int j = 0; j < rows; ++j ) {
                            final short[] shortRow = new short[ columns ];
                            for ( int k = 0; k < columns; ++k ) {
                                shortRow[ k ] = in.readShort();
                            }
                            shortCells[ j ] = shortRow;
                        }
                        table[ ( i << 1 ) + 1 ] = shortCells;
                        break;
                    }
                }
            }
        }
        return table;
    }
    
    /**
     * Hides the unit and clears its tile state. If the tile beneath is solid per tileStopsBlocks, with
     * its index in range, flag 4 is set there again; setMask takes the row first.
     */
    public final void hide() {
    	hidden = true;
        setTileState(-1);
        if (level.tileGrid[this.tileY][this.tileX] > -1 && level.tileGrid[this.tileY][this.tileX] < level.tileStopsBlocks.length && level.tileStopsBlocks[level.tileGrid[this.tileY][this.tileX]] == 1) {
            level.setMask(this.tileY * 4, this.tileX * 4, 4);
        }
    }

    /**
     * Runs the first skill of the group whose conditions hold on the given unit, which may be this
     * one. Destroyed and frozen units are skipped, and so are engaged ones except type 3. A
     * primary use clears the click highlight on this unit and its partner. Returns false in every
     * case.
     */
    public final boolean useActionOn(final Sprite unit, final byte group) {
        // The engaged test applies to the unit acted on, so an engaged type 3 unit can still run a
        // skill.
        if (unit != null && !unit.destroyed && !unit.frozen && ! ( unit.engaged && unit.unitType != 3 ) ) {
            byte slot;
            // The slot is chosen from the unit's own records and checked by its own script, not by
            // this unit's.
            if ( ( slot = unit.findSkillSlot( group ) ) > -1 ) {
                // Only the primary group clears highlights. This unit's own highlight is cleared
                // even when it acts on another unit.
                if ( group == actionPrimary ) {
                    this.highlight = -1;
                    if ( this.partner != null ) {
                        this.partner.highlight = -1;
                    }
                }
                // performSkill's result is dropped. Whether a skill ran shows only in unit.done.
                unit.performSkill(group, slot);
            }
        }
        return false;
    }
    /**
     * Runs the script at skillTable[group][slot]. A null or empty group or entry runs nothing and
     * returns false. A primary use costs one primaryUsesLeft, and the player drops its queued
     * commands first. The unit is sent to mode 0 (subject to setState's guards) before the script
     * starts. activeGroup and activeIndex are recorded for clearSkill. done becomes true, which
     * ends the per-tick secondary runs and the primary call on tile change in updateAI.
     */
    private boolean performSkill(byte group, byte slot) {
        final Object[][] groupSkills;
        if ( ( groupSkills = this.skillTable[ group ] ) != null && groupSkills.length > 0 ) {
            final Object[] skill;
            if ( ( skill = groupSkills[ slot ] ) != null && skill.length > 0 ) {
                if (group == actionPrimary ) {
                    --this.primaryUsesLeft;
                }
                if (this.unitType == 0) {
                    this.clearQueue();
                }
                this.activeGroup = group;
                this.activeIndex = slot;
                this.setState(0);
                this.script.execute( skill );
                this.done = true;
                return true;
            }
        }
        return false;
    }
    /**
     * Deletes the skill last run by performSkill from both tables, so performSkill can no longer
     * run it, and resets activeGroup and activeIndex to -1. Slots are nulled, not removed, so the
     * indices of other slots stay valid. It does nothing when no skill is recorded.
     */
    public final void clearSkill() {
        if ( this.activeGroup != -1 && this.activeIndex != -1 ) {
            final Object[][] groupSkills;
            if ( ( groupSkills = this.skillTable[ this.activeGroup ] ) != null && groupSkills.length > 0 ) {
                groupSkills[ this.activeIndex ] = null;
                this.skillRecords[ this.activeGroup ][ this.activeIndex ] = null;
            }
            this.activeGroup = -1;
            this.activeIndex = -1;
        }
    }
    /**
     * Returns the index of the first record whose conditions this unit's script accepts. It
     * returns -1 when the group is null or empty, when there is no script, or when no record
     * passes.
     */
    private byte findSkillSlot( final int group ) {
        Object[][] records;
        if ( ( records = this.skillRecords[ group ] ) != null && records.length > 0 ) {
            Object[] record;
            for ( int length = records.length, i = 0; i < length; ++i ) {
                record = records[ i ];
                if (this.script != null && this.script.evaluateConditions(record)) {
                    return (byte) i;
                }
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * slotIndex, roleIndex and level are reset and then overwritten from the arguments. mode starts at 1.
     * skillTable and skillRecords hold three groups, null until readCommandTables fills them.
     */
    public Sprite(final Sprites level, final int slotIndex, final int roleIndex) {
        this.width = 0;
        this.height = 0;
        this.counter = 0;
        this.amount = 0;
        this.cooldown = 0;
        this.opened = false;
        this.attacked = false;
        this.unitType = 0;
        this.mainAnim = null;
        this.fireAnim = null;
        this.iceAnim = null;
        this.tipAnim = null;
        this.level = null;
        this.slotIndex = -128;
        this.roleIndex = -128;
        this.mode = 1;
        this.subState = 0;
        this.countdown = 0;
        this.stepAllowed = false;
        this.pixelX = 0;
        this.pixelY = 0;
        this.hidden = false;
        this.script = null;
        this.done = false;
        this.animFrame = 0;
        this.tileX = 0;
        this.tileY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.offset = 0;
        this.carrying = false;
        this.riding = false;
        this.onScreen = false;
        this.waiting = false;
        this.alive = true;
        this.toolSlot = 0;
        this.pushPressesLeft = 3;
        this.engaged = false;
        this.frozen = false;
        this.highlight = -1;
        this.primaryUsesLeft = 0;
        this.delay = 0;
        this.lockedAt1 = false;
        this.lockedAt2 = false;
        this.lockedAt0 = false;
        this.targetTileX = 0;
        this.targetTileY = 0;
        this.solid = false;
        this.iced = false;
        this.awake = false;
        this.active = false;
        this.destroyed = false;
        this.facingDir = 0;
        this.slideDir = 0;
        this.savedFacing = 0;
        this.canRetreat = true;
        this.target = null;
        this.partner  = null;
        this.leader = null;
        this.spawned = false;
        this.sameBlockerCount = 0;
        this.lastBlockerSlot = -1;
        this.aheadClear = false;
        this.mirrored = false;
        this.activeGroup = -1;
        this.activeIndex = -1;
        this.skillTable = new Object[ 3 ][][];
        this.skillRecords = new Object[ 3 ][][];
        // 50 command slots. queueCommand drops any push beyond that.
        this.commandQueue = new byte[ 50 ][ 2 ];
        this.queueTop = -1;
        this.scanCells = null;
        this.level = level;
        this.slotIndex = slotIndex;
        this.roleIndex = roleIndex;
        this.stepAllowed = false;
        this.script = new ScriptRunner( Main.canvas, this );
    }
    
    /**
     * Sets the static cellSize to 2 for every sprite, making edges cellSize << 1 = 4 pixels (one
     * tile) and footprints cellSize << 3 = 16 pixels. Also writes this unit's slotIndex into its cell
     * and recomputes its screen offsets; the two half-height terms on offsetY cancel. With place false
     * nothing happens.
     */
    public final void placeOn(final boolean place) {
        if (place) {
            cellSize = 2;
            this.level.spriteGrid[this.tileY][this.tileX] = (byte) this.slotIndex;
            this.offsetX = this.level.isoX(this.tileX, this.tileY);
            this.offsetY = this.level.isoY(this.tileX, this.tileY) + (this.level.tileH >> 1) - (this.level.tileH >> 1);
        }
    }
    
    /**
     * Reads the type-specific tail of this unit's record. Each case must consume exactly its
     * type's bytes, or every later read is out of step. Types 3, 7, 9, 16 and 29 use mainAnim,
     * which must be set before this runs. Any exception is printed and swallowed, leaving the unit
     * partly set up.
     */
    public final void readState(final DataInputStream in) {
        try {
            switch (this.unitType) {
            	default:
					break;
                case 0:
                {
                    // The player: it becomes GameCanvas.player and is the only unit marked
                    // spawned here, which enables input in updateAI.
                    this.name = in.readUTF();
                    System.out.println("OK " + this.name);
                    GameCanvas.player = this;
                    this.spawned = true;
                    this.awake = true;
                    this.counter = 1;
                    this.onScreen = true;
                    this.fireAnim = new SpriteAnimation("/res/fire2.dat", Sprites.loadImage("/res/sceneElements.png"), "/res/sceneElements.png");
                    this.tipAnim = new SpriteAnimation("/res/tip.dat", Sprites.loadImage("/res/tip.png"), "/res/tip.png");
                    break;
                }
                // Type 2 starts idle, marks its tile as occupied (value 2) and loads all three
                // extra animations.
                case 2: {
                    this.setState(0);
                    this.setTileState(2);
                    this.fireAnim = new SpriteAnimation("/res/fire2.dat", Sprites.loadImage("/res/sceneElements.png"), "/res/sceneElements.png");
                    this.tipAnim = new SpriteAnimation("/res/tip.dat", Sprites.loadImage("/res/tip.png"), "/res/tip.png");
                    this.iceAnim = new SpriteAnimation("/res/ice.dat", Sprites.loadImage("/res/ice.png"), "/res/ice.png");
                    break;
                }
                // Type 3 starts idle on sequence 0 with occupancy marked. A block that is already
                // iced goes straight to mode 11, the frozen resting mode, and skips the freeze
                // animation.
                case 3: {
                    this.iceAnim = new SpriteAnimation("/res/ice.dat", Sprites.loadImage("/res/ice.png"), "/res/ice.png");
                    this.setTileState(2);
                    this.mainAnim.selectSequence(0);
                    this.fireAnim = new SpriteAnimation("/res/bom.dat", Sprites.loadImage("/res/bo.png"), "/res/bo.png");
                    this.setState(0);
                    if (this.iced) {
                        this.setState(11);
                        break;
                    }
                    break;
                }
                // Type 5: its counter becomes the player's delay when the player mounts it. Tile
                // state 4 stops blocks, cannons and frozen units at its tile.
                case 5: {
                    this.counter = in.readByte();
                    this.setTileState(4);
                    break;
                }
                // Type 6 reads two more bytes and drops them. The plate clears its own spriteGrid
                // cell, because updateAI treats any value other than -128 there as something
                // pressing it.
                case 6: {
                    this.counter = in.readByte();
                    in.readByte();
                    in.readByte();
                    this.level.spriteGrid[this.tileY][this.tileX] = -128;
                    break;
                }
                case 7: {
                    // A byte of 0 means open, as in types 8 and 9.
                    this.opened = (in.readByte() == 0);
                    this.setState(15);
                    this.mainAnim.selectSequence(0);
                    if (this.opened) {
                        this.setState(14);
                        this.mainAnim.selectSequence(2);
                    }
                    this.setTileState(2);
                    break;
                }
                case 8: {
                    this.opened = (in.readByte() == 0);
                    this.amount = in.readByte();
                    // Closed traps start at counter 0. Open ones start at amount / 10 loops, e.g.
                    // amount 30 gives 3. amount 0 forces 1. In challenge mode, the trap starts
                    // closed whatever the byte said.
                    if (!this.opened) {
                        this.counter = 0;
                    }
                    else {
                        this.counter = this.amount / 10;
                    }
                    if (this.amount == 0) {
                        this.counter = 1;
                    }
                    if (Sprites.challengeMode) {
                        this.opened = false;
                        break;
                    }
                    break;
                }
                // Type 9: a closed gate walls (value 1) both its own tile and its linked tile and
                // rests in mode 15 on sequence 0. An open gate keeps mode 14 and sequence 2.
                case 9: {
                    this.opened = (in.readByte() == 0);
                    this.targetTileX = in.readByte();
                    this.targetTileY = in.readByte();
                    this.mainAnim.selectSequence(2);
                    this.setState(14);
                    if (!this.opened) {
                        this.setTileState(1);
                        this.level.setMaskAt(this.targetTileX * 4, this.targetTileY * 4, 1);
                        this.mainAnim.selectSequence(0);
                        this.setState(15);
                        break;
                    }
                    break;
                }
                // Type 14 has one record byte that is read and not kept.
                case 14: {
                    this.setTileState(2);
                    in.readByte();
                    break;
                }
                // Type 16 reads its byte the other way round from types 7, 8 and 9: a byte of 0
                // means closed.
                case 16: {
                    this.setTileState(1);
                    if (in.readByte() == 0) {
                        this.opened = false;
                        this.mainAnim.selectSequence(0);
                        break;
                    }
                    this.opened = true;
                    this.mainAnim.selectSequence(1);
                    break;
                }
                case 33:
                case 34: {
                    this.counter = in.readByte();
                    // Type 34 still consumes the byte, but takes its counter from roleIndex - 33,
                    // e.g. roleIndex 35 gives 2.
                    if (this.unitType == 34) {
                        this.counter = this.roleIndex - 33;
                        break;
                    }
                    break;
                }
                // For these types the counter is the animation sequence that render shows.
                case 17:
                case 22: {
                    this.counter = in.readByte();
                    this.setTileState(2);
                    break;
                }
                case 18: {
                    this.counter = in.readByte();
                    this.setTileState(2);
                    break;
                }
                case 20: {
                    break;
                }
                case 23: {
                    this.tipAnim = new SpriteAnimation("/res/tip.dat", Sprites.loadImage("/res/tip.png"), "/res/tip.png");
                    // No break follows, so type 23 goes on into case 28 and also reads a name and
                    // goes idle.
                    this.slideDir = -1;
                }
                case 28: {
                    name = in.readUTF();
                    System.out.println("OK " + name);
                    setState(0);
                    break;
                }
                // Type 21 walls its tile with value 1.
                case 21: {
                    this.setTileState(1);
                    break;
                }
				case 31: {
					setTileState(4);
					break;
				}
                // Type 26 reads its facing, which sets both its aim sequence and where its shot
                // lands.
                case 26: {
                    this.facingDir = in.readByte();
                    this.setState(0);
                    this.fireAnim = new SpriteAnimation("/res/bom.dat", Sprites.loadImage("/res/bo.png"), "/res/bo.png");
                    this.setTileState(2);
                    break;
                }
                // Type 24 keeps its counter byte and loads fireAnim for its explosion in mode 6.
                case 24: {
                    this.counter = in.readByte();
                    this.fireAnim = new SpriteAnimation("/res/bom.dat", Sprites.loadImage("/res/bo.png"), "/res/bo.png");
                    this.setState(0);
                    break;
                }
                // Type 25 writes value 8 at its position. scanForTarget does not see a watched
                // unit whose tile's top-left flags, shifted right by 3, equal 1.
                case 25: {
                    this.setTileState(8);
                    break;
                }
                // Type 27: the counter starts at three times amount, so an amount of 5 gives 15.
                case 27: {
                    this.amount = in.readByte();
                    this.amount = ((this.amount == -1) ? 10000 : this.amount);
                    this.counter = this.amount * 3;
                    this.setTileState(2);
                    break;
                }
                // Type 29 walls its tile and keeps fireAnim for its explosion in mode 6.
                case 29: {
                	this.setTileState(1);
                    this.fireAnim = new SpriteAnimation("/res/bom.dat", Sprites.loadImage("/res/bo.png"), "/res/bo.png");
                    this.mainAnim.selectSequence(0);
                    break;
                }
                case 32: {
                    this.setTileState(4);
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads one byte of a record and discards it.
     */
    public static void skipByte(final DataInputStream in) throws Exception {
        in.readByte();
    }
    
    /**
     * Reads the three action groups in actionCodes order. Each group starts with a short slot
     * count, then per slot a script table and its condition table. The primary group's count sets
     * primaryUsesLeft unless this unit is hidden. A negative count throws when the arrays are made. An
     * empty group stores zero-length arrays, which performSkill and findSkillSlot treat as absent.
     */
    public final void readCommandTables(final DataInputStream in) throws Exception {
        for (int i = 0; i < Sprite.actionCodes.length; ++i) {
            short slotCount;
            if ((slotCount = in.readShort()) > 0 && i == 0 && !this.hidden) {
                this.primaryUsesLeft = slotCount;
            }
            final Object[][] skills = new Object[slotCount][];
            final Object[][] records = new Object[slotCount][];
            for (int j = 0; j < slotCount; ++j) {
                // Each slot has its script table first and its condition table second.
                skills[j] = readCommandTable(in);
                records[j] = readCommandTable(in);
            }
            this.skillTable[i] = skills;
            this.skillRecords[i] = records;
        }
    }
    
    /**
     * Writes value into the level mask at this unit's pixel position through setMaskAt. Callers
     * pass -1 when the unit leaves or dies, 1 to wall, 2 for occupancy, 4 to stop blocks, cannons
     * and frozen units, and 8 for a tile that hides from sight.
     */
    public final void setTileState(final int value) {
        this.level.setMaskAt(this.pixelX, this.pixelY, value);
    }
    
    /**
     * Every mode change passes these guards; a refused change is dropped silently, so mode may
     * differ from what a caller asked for. Outside GameCanvas.cribberMode, types 0 and 23 never
     * enter modes 6, 56 or 32 through here; the last clause reduces to mode == 32.
     */
    public final void setState(final int mode) {
        if (!GameCanvas.cribberMode && (this.unitType == 0 || this.unitType == 23) && (mode == 6 || mode == 56 || (mode == 32 && mode != 56))) {
            return;
        }
        // The player stays in modes 6 and 56. Once in mode 32 it accepts only 56, and a hidden
        // player accepts no change at all.
        if (this.unitType == 0 && (this.mode == 6 || this.mode == 56 || this.hidden || (this.mode == 32 && mode != 56))) {
            return;
        }
        // Type 2 stays in mode 32 or 6 once there, so the animation that render ends with die
        // always plays out.
        if (this.unitType == 2 && (this.mode == 32 || this.mode == 6)) {
            return;
        }
        // Type 24 stays in mode 6 until render finishes its explosion and calls die.
        if (this.unitType == 24 && this.mode == 6) {
            return;
        }
        this.mode = mode;
    }
    
    /**
     * Runs once per tick. A queued command takes the tick (see executeQueuedCommand). Only a
     * spawned unit with an empty queue that is not waiting reads input, and the player is skipped
     * while GameCanvas.skipAvailable. Tile bookkeeping, type behaviour of units that are not
     * spawned, and the secondary action run every tick regardless.
     */
    public final void updateAI() {
        // executeQueuedCommand returns true whenever the queue was not empty, so a unit with
        // queued commands reads no input that tick.
        if (!this.executeQueuedCommand() && this.spawned) {
            if (this.queueTop == -1 && !this.waiting) {
                if (!GameCanvas.skipAvailable || this.unitType != 0) {
                    if (this.queueTop == -1) {
                        // While the partner is type 24, that partner scans and attacks without
                        // chasing, and the player reads no input this tick.
                        if (this.unitType == 0 && this.partner  != null && this.partner .unitType == 24) {
                            this.partner .scanAndAttack(2, true);
                            return;
                        }
                        // With no action key and no movement held, or with keys just released, the
                        // player idles. An attached partner is idled if its own queue is empty.
                        // Without a partner the player idles itself unless it is in mode 56, 32 or
                        // 6.
                        if (this.unitType == 0 && !Input.isActionHeld() && (!Input.isMoveHeld() || GameCanvas.keyUp)) {
                            if (this.partner != null) {
                                if (this.partner.queueTop == -1) {
                                    this.partner .setState(0);
                                }
                            }
                            else if (this.mode != 56 && this.mode != 32 && this.mode != 6 && (!Input.isMoveHeld() || GameCanvas.keyUp)) {
                                this.setState(0);
                            }
                        }
                        else {
                            if (this.unitType == 0 && Input.wasPressed(262144)) {
                                /* Fire key: use the selected tool on the unit ahead. */
                                if (this.partner == null) {
                                    final Sprite unitAhead;
                                    // A type 26 ahead is turned the player's way and queued to
                                    // fire (15, 6). This happens only when it is idle and, with a
                                    // special stage active, only while cannonCharge / chargeStep is 6.
                                    if ((unitAhead = this.getUnitAhead(0)) != null && unitAhead.unitType == 26) {
                                        if (unitAhead.queueTop == -1 && (!Sprites.specialStageActive || Settings.cannonCharge / Settings.chargeStep == 6)) {
                                            this.opened = false;
                                            unitAhead.facingDir = this.facingDir;
                                            unitAhead.queueCommand(15, 6);
                                            this.setState(0);
                                            GameCanvas.cannonUseCount++;
                                            // cannonShotPending blocks movement input until the cannon's
                                            // render clears it after the shot.
                                            Sprite.cannonShotPending = true;
                                            Settings.cannonCharge = 0;
                                        }
                                    }
                                    else {
                                        // toolSlot is the tool slot. Slot 0 acts on the unit
                                        // directly ahead; slots 1 and 2 probe 2 pixels further.
                                        // Each use queues the player's use animation (4, 4).
                                        switch (this.toolSlot) {
                                            case 0: {
                                                final Sprite toolTarget;
                                                if ((toolTarget = this.getUnitAhead(0)) == null) {
                                                    break;
                                                }
                                                // A type 2 not frozen (mode 11) gets its queue
                                                // cleared and runs command 12 for 11 ticks at once.
                                                if (toolTarget.unitType == 2 && toolTarget.mode != 11) {
                                                    toolTarget.clearQueue();
                                                    this.queueCommand(4, 4);
                                                    toolTarget.queueCommand(12, 11);
                                                }
                                                // A block (type 3) ahead that is idle, or frozen in
                                                // mode 11, is picked up with command 2 for 4 ticks.
                                                // That sets carrying and steps one tile forward. A
                                                // frozen block needs the player on the tile grid,
                                                // meaning pixelX and pixelY are multiples of 4.
                                                if (toolTarget.unitType == 3 && (toolTarget.mode == 0 || toolTarget.mode == 11) && !this.carrying && (toolTarget.mode != 11 || (toolTarget.mode == 11 && this.pixelX % 4 == 0 && this.pixelY % 4 == 0))) {
                                                    this.queueCommand(2, 4);
                                                }
                                                // Riding, or facing a type 7 unit, queues no extra
                                                // use animation here.
                                                if (this.riding || toolTarget.unitType == 7) {
                                                    break;
                                                }
                                                this.queueCommand(4, 4);
                                                break;
                                            }
                                            case 1: {
                                                if (!this.carrying) {
                                                    final Sprite toolTarget;
                                                    // The unit found at distance 2 is returned even when
                                                    // it is dead, so each branch below tests alive or
                                                    // mode itself where that matters.
                                                    if ((toolTarget = this.getUnitAhead(2)) == null) {
                                                        break;
                                                    }
                                                    // The first matching branch wins, so an awake unit
                                                    // is handled before the type checks below.
                                                    if (toolTarget.awake && toolTarget.unitType != 29 && !toolTarget.iced) {
                                                        this.queueCommand(4, 4);
                                                        toolTarget.queueCommand(9, 1);
                                                        break;
                                                    }
                                                    // Stack order: the engaged type 2 first walks 12
                                                    // pixels (3 tiles) the way it faces, then plays
                                                    // command 9.
                                                    if (toolTarget.unitType == 2 && toolTarget.mode != 11 && !toolTarget.engaged) {
                                                        this.queueCommand(4, 4);
                                                        toolTarget.engaged = true;
                                                        toolTarget.done = false;
                                                        toolTarget.clearQueue();
                                                        toolTarget.queueCommand(9, 1);
                                                        toolTarget.queueCommand(1, 12);
                                                        toolTarget.setState(1);
                                                        ++GameCanvas.burnCount;
                                                        break;
                                                    }
                                                    // A type 27 ahead resets counter to three times
                                                    // amount, with amount defaulting to 100 when 0:
                                                    // amount 20 gives 60.
                                                    if ((toolTarget.unitType != 3 && toolTarget.unitType != 21) || !toolTarget.alive || toolTarget.engaged || toolTarget.mode == 11) {
                                                        if (toolTarget.unitType == 27) {
                                                            this.queueCommand(4, 4);
                                                            if (toolTarget.amount == 0) {
                                                                toolTarget.amount = 100;
                                                            }
                                                            toolTarget.counter = toolTarget.amount * 3;
                                                            this.useActionOn(toolTarget, actionPrimary);
                                                        }
                                                        break;
                                                    }
                                                    // A block or type 21 unit that is alive, not
                                                    // engaged, not frozen and not awake catches fire. It
                                                    // becomes engaged and gets command 10 for one tick,
                                                    // which puts it in mode 7; render carries it from
                                                    // there to die.
                                                    if (!toolTarget.awake) {
                                                        ++Sprites.toolUses;
                                                        this.queueCommand(4, 4);
                                                        toolTarget.engaged = true;
                                                        toolTarget.queueCommand(10, 1);
                                                        break;
                                                    }
                                                    break;
                                                }
                                                break;
                                            }
                                            case 2: {
                                                final Sprite toolTarget;
                                                if ((toolTarget = this.getUnitAhead(2)) != null) {
                                                    // Slot 2 freezes a living type 2 or 3 not yet
                                                    // frozen or freezing (mode 10). moveToTile with
                                                    // its own tile snaps it onto the tile grid, and
                                                    // command 13 plays for 7 ticks.
                                                    if ((toolTarget.unitType == 2 || toolTarget.unitType == 3) && toolTarget.mode != 11 && toolTarget.alive && toolTarget.mode != 10) {
                                                        toolTarget.done = false;
                                                        toolTarget.frozen = true;
                                                        toolTarget.clearQueue();
                                                        toolTarget.moveToTile((byte)toolTarget.tileX, (byte)toolTarget.tileY);
                                                        this.queueCommand(4, 4);
                                                        toolTarget.queueCommand(13, 7);
                                                        if (toolTarget.unitType == 2) {
                                                            ++GameCanvas.freezeCount;
                                                        }
                                                    }
                                                    if (toolTarget.unitType == 27) {
                                                        // counter -amount is the value at which type 27's
                                                        // render stops counting.
                                                        toolTarget.counter = -toolTarget.amount;
                                                        this.queueCommand(4, 4);
                                                    }
                                                }
                                                // The result is unused, but the call resets target
                                                // and aheadClear for the checks below.
                                                this.getUnitAhead(0);
                                                break;
                                            }
                                        }
                                    }
                                    final Sprite probedUnit;
                                    // getUnitAhead runs again here, so target and aheadClear
                                    // describe the tile directly ahead for the type 7, ride and
                                    // drop checks that follow. A type 7 ahead puts the player in
                                    // mode 36 and runs its primary skill.
                                    if ((probedUnit = this.getUnitAhead(0)) != null && probedUnit.unitType == 7) {
                                        this.setState(36);
                                        this.useActionOn(probedUnit, actionPrimary);
                                    }
                                    // Riding starts when the probed unit is idle and target is
                                    // type 14. carrying and riding are set, and the two link
                                    // to each other through partner and leader.
                                    if (!this.carrying && this.target != null && this.target.unitType == 14 && probedUnit != null && probedUnit.queueTop == -1) {
                                        this.carrying = true;
                                        this.riding = true;
                                        this.setState(1);
                                        this.clearQueue();
                                        this.queueCommand( 1, 4 );
                                        this.target.partner  = this;
                                        this.leader = this.target;
                                    }
                                    final Sprite releaseBlocker;
                                    // Drop: when nothing alive is directly ahead, the edge pixel
                                    // is clear and something is carried, command 3 for 4 ticks
                                    // steps one tile and clears carrying. A ride also ends, and
                                    // the mount's partner link to the player is cleared.
                                    if ((releaseBlocker = this.getUnitAhead(0)) == null && this.carrying && this.aheadClear) {
                                        this.queueCommand(3, 4);
                                        if (this.riding) {
                                            this.riding = false;
                                            if (this.leader != null) {
                                                this.leader.partner  = null;
                                            }
                                        }
                                    }
                                    else if (releaseBlocker == null && !this.riding) {
                                        // With nothing ahead and not riding, the use animation
                                        // plays into empty space. With Sprites.specialStage in mode 11 one
                                        // tile to the right, that costs Settings.energyCost,
                                        // floored at 0.
                                        this.queueCommand(4, 4);
                                        if (this.unitType == 0 && Sprites.specialStageActive && Sprites.specialStage.mode == Settings.MODE_DOWN && Sprites.specialStage.tileY == this.tileY && Sprites.specialStage.tileX - this.tileX == 1) {
                                            Sprites.specialStage.setMode(Settings.MODE_HURT);
                                            Settings.energy -= Settings.energyCost;
                                            if (Settings.energy < 0) {
                                                Settings.energy = 0;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // With a partner attached, the action key acts on the unit
                                    // ahead of the partner instead. Using a type 17 unit this way
                                    // adds to GameCanvas.terminalUseCount.
                                    final Sprite unitAheadOfPartner;
                                    if ((unitAheadOfPartner = this.partner .getUnitAhead(0)) != null) {
                                        if (unitAheadOfPartner.unitType == 17) {
                                            ++GameCanvas.terminalUseCount;
                                        }
                                        this.useActionOn(unitAheadOfPartner, actionPrimary);
                                    }
                                }
                            }
                            else if (this.unitType == 0 && Input.wasPressed(16)) {
                                this.toolSlot = (this.toolSlot + 1) % 3;
                                if (this.lockedAt0 && this.toolSlot == 0) {
                                    this.toolSlot = (this.toolSlot + 1) % 3;
                                    Sprites.blinkTicks = 6;
                                }
                                if (this.lockedAt1 && this.toolSlot == 1) {
                                    this.toolSlot = (this.toolSlot + 1) % 3;
                                    Sprites.blinkTicks = 6;
                                }
                                if (this.lockedAt2 && this.toolSlot == 2) {
                                    this.toolSlot = (this.toolSlot + 1) % 3;
                                    Sprites.blinkTicks = 6;
                                }
                                if (this.lockedAt0 && this.toolSlot == 0) {
                                    this.toolSlot = (this.toolSlot + 1) % 3;
                                    Sprites.blinkTicks = 6;
                                }
                            }
                        }
                    }
                    // Movement input is ignored while riding, while a cannon shot is pending,
                    // while the partner is type 32 or 5, in mode 28 or 6, while a toast is shown,
                    // or while engaged.
                    if (!this.riding && !Sprite.cannonShotPending && (this.partner  == null || (this.partner != null && this.partner .unitType != 32 && this.partner .unitType != 5)) && this.mode != 28 && GameCanvas.toastText == null && !this.engaged && this.mode != 6) {
                        // With a partner attached, input moves the partner and not the player. The
                        // push checks need partner to be null, so only an unattached unit pushes
                        // blocks.
                        Sprite steeredUnit;
                        if (this.partner  != null) {
                            steeredUnit = this.partner ;
                        }
                        else {
                            steeredUnit = this;
                        }
                        // The four direction branches share one pattern. Each needs an idle
                        // steered unit and sets mode 1, turns it, and probes ahead. A push into a
                        // block counts a press, a one-pixel step is tried, and a completed push
                        // queues a one-tile move for both units. Type 23 is never moved by input.
                        if (Input.isHeld(1) && this.unitType != 23 && steeredUnit.queueTop == -1) {
                            steeredUnit.setState(1);
                            if (steeredUnit.queueTop == -1) {
                                steeredUnit.facingDir = 0;
                            }
                            this.target = this.getUnitAhead(0);
                            // Pushing into a block, a cannon or a frozen type 2 ahead lowers
                            // pushPressesLeft by one per press. Starting from 3, only the fourth press
                            // in a row (pushPressesLeft -1) queues a full-tile move for both this unit
                            // and the pushed one; earlier presses fall back to mode 1.
                            if ((steeredUnit.getTargetType() == 3 || (steeredUnit.getTargetType() == 2 && steeredUnit.target != null && steeredUnit.target.mode == 11) || steeredUnit.getTargetType() == 26) && this.partner  == null && this.target != null && (this.target.mode == 0 || this.target.mode == 11)) {
                            	pushPressesLeft--;
                                steeredUnit.setState(2);
                            }
                            // While carrying, a step toward anything but a block is taken only
                            // while pushPressesLeft is not negative. A carrying player never steps into
                            // a type 26 unit or a frozen type 2.
                            if ((!this.carrying || this.target == null || this.target.unitType == 3 || pushPressesLeft >= 0) && (this.target == null || !GameCanvas.player.carrying || (this.target != null && GameCanvas.player.carrying && this.target.unitType != 26 && (this.target.unitType != 2 || this.target.mode != 11)))) {
                                steeredUnit.moveInDirection(0);
                                ++Sprites.moves;
                                ++GameCanvas.stepCount;
                            }
                            // Mode 2 means a push is in progress. On completion both units get (1,
                            // 4) under (0, direction): the facing pops first, then four one-pixel
                            // steps make one tile.
                            if (steeredUnit.mode == 2) {
                                if (steeredUnit.target != null && steeredUnit.target.queueTop == -1 && !this.carrying && pushPressesLeft < 0) {
                                    steeredUnit.queueCommand( 1, 4 );
                                    steeredUnit.queueCommand(0, 0);
                                    steeredUnit.target.queueCommand( 1, 4 );
                                    steeredUnit.target.queueCommand(0, 0);
                                    steeredUnit.target = null;
                                }
                                else {
                                    steeredUnit.setState(1);
                                }
                            }
                        }
                        else if (Input.isHeld( 2 ) && this.unitType != 23 && steeredUnit.queueTop == -1) {
                            steeredUnit.setState(1);
                            if (steeredUnit.queueTop == -1) {
                                steeredUnit.facingDir = 1;
                            }
                            this.target = this.getUnitAhead(0);
                            if ((steeredUnit.getTargetType() == 3 || (steeredUnit.getTargetType() == 2 && steeredUnit.target != null && steeredUnit.target.mode == 11) || steeredUnit.getTargetType() == 26) && this.partner  == null && this.target != null && (this.target.mode == 0 || this.target.mode == 11)) {
                            	pushPressesLeft--;
                                steeredUnit.setState(2);
                            }
                            if ((!this.carrying || this.target == null || this.target.unitType == 3 || pushPressesLeft >= 0) && (this.target == null || !GameCanvas.player.carrying || (this.target != null && GameCanvas.player.carrying && this.target.unitType != 26 && (this.target.unitType != 2 || this.target.mode != 11)))) {
                                steeredUnit.moveInDirection(1);
                                ++Sprites.moves;
                                ++GameCanvas.stepCount;
                            }
                            if (steeredUnit.mode == 2) {
                                if (steeredUnit.target != null && steeredUnit.target.queueTop == -1 && !this.carrying && pushPressesLeft < 0) {
                                    steeredUnit.queueCommand( 1, 4 );
                                    steeredUnit.queueCommand( 0, 1 );
                                    steeredUnit.target.queueCommand( 1, 4 );
                                    steeredUnit.target.queueCommand( 0, 1 );
                                    steeredUnit.target = null;
                                }
                                else {
                                    steeredUnit.setState(1);
                                }
                            }
                        }
                        else if (Input.isHeld( 4 ) && this.unitType != 23 && steeredUnit.queueTop == -1) {
                            steeredUnit.setState(1);
                            if (steeredUnit.queueTop == -1) {
                                steeredUnit.facingDir = 2;
                            }
                            this.target = this.getUnitAhead(0);
                            if ((steeredUnit.getTargetType() == 3 || (steeredUnit.getTargetType() == 2 && steeredUnit.target != null && steeredUnit.target.mode == 11) || steeredUnit.getTargetType() == 26) && this.partner  == null && this.target != null && (this.target.mode == 0 || this.target.mode == 11)) {
                            	pushPressesLeft--;
                                steeredUnit.setState(2);
                            }
                            if ((!this.carrying || this.target == null || this.target.unitType == 3 || pushPressesLeft >= 0) && (this.target == null || !GameCanvas.player.carrying || (this.target != null && GameCanvas.player.carrying && this.target.unitType != 26 && (this.target.unitType != 2 || this.target.mode != 11)))) {
                                steeredUnit.moveInDirection(2);
                                ++Sprites.moves;
                                ++GameCanvas.stepCount;
                            }
                            if (this.mode == 2) {
                                if (steeredUnit.target != null && steeredUnit.target.queueTop == -1 && !this.carrying && pushPressesLeft < 0) {
                                    steeredUnit.queueCommand( 1, 4 );
                                    steeredUnit.queueCommand( 0, 2 );
                                    steeredUnit.target.queueCommand( 1, 4 );
                                    steeredUnit.target.queueCommand( 0, 2 );
                                    steeredUnit.target = null;
                                }
                                else {
                                    steeredUnit.setState(1);
                                }
                            }
                        }
                        else if (Input.isHeld( 8 ) && this.unitType != 23 && steeredUnit.queueTop == -1) {
                            steeredUnit.setState(1);
                            if (steeredUnit.queueTop == -1) {
                                steeredUnit.facingDir = 3;
                            }
                            this.target = this.getUnitAhead(0);
                            if ((steeredUnit.getTargetType() == 3 || (steeredUnit.getTargetType() == 2 && steeredUnit.target != null && steeredUnit.target.mode == 11) || steeredUnit.getTargetType() == 26) && this.partner  == null && this.target != null && (this.target.mode == 0 || this.target.mode == 11)) {
                                steeredUnit.setState(2);
                                --pushPressesLeft;
                            }
                            if ((!this.carrying || this.target == null || this.target.unitType == 3 || pushPressesLeft >= 0) && (this.target == null || !GameCanvas.player.carrying || (this.target != null && GameCanvas.player.carrying && this.target.unitType != 26 && (this.target.unitType != 2 || this.target.mode != 11)))) {
                                steeredUnit.moveInDirection(3);
                                ++Sprites.moves;
                                ++GameCanvas.stepCount;
                            }
                            if (steeredUnit.mode == 2) {
                                if (steeredUnit.target != null && steeredUnit.target.queueTop == -1 && !this.carrying && pushPressesLeft < 0) {
                                    steeredUnit.queueCommand( 1, 4 );
                                    steeredUnit.queueCommand( 0, 3 );
                                    steeredUnit.target.queueCommand( 1, 4 );
                                    steeredUnit.target.queueCommand( 0, 3 );
                                    steeredUnit.target = null;
                                }
                                else {
                                    steeredUnit.setState(1);
                                }
                            }
                        }
                        else {
                            // Any tick with no direction taken, either because none is held or
                            // because the steered unit is busy, restarts the push count at 3.
                            pushPressesLeft = 3;
                        }
                    }
                    else if (this.unitType == 0 && this.mode == 28) {
                        this.setState(0);
                    }
                }
            }
        }
        // The logical tile follows the pixels: tile = (pixelX + offset) / 4 and pixelY / 4. offset
        // is 3 while blocks, cannons and frozen units move sideways, which moves the point where
        // the tile switches. From pixelX 8 moving left, offset 0 gives tile 1 at pixelX 7, but
        // offset 3 only at pixelX 4. Moving right from 8, offset 3 gives tile 3 already at pixelX
        // 9, offset 0 only at 12. Type 100 never updates its tile here.
        if ( ( this.tileX != ( this.pixelX + this.offset ) / 4 || this.tileY != this.pixelY / 4 ) && this.unitType != 100 ) {
            // The old cell is cleared only if it still holds this unit's slotIndex, so a unit that has
            // since claimed the tile keeps it. If this unit was overlapping a target, that
            // target's slotIndex is written back.
            if (this.level.spriteGrid[this.tileY][this.tileX] == this.slotIndex) {
                if (this.target != null) {
                    this.level.spriteGrid[this.tileY][this.tileX] = (byte) this.target.slotIndex;
                }
                else {
                    this.level.spriteGrid[this.tileY][this.tileX] = -128;
                }
            }
            this.tileX = ( this.pixelX + this.offset ) / 4;
            this.tileY = this.pixelY / 4;
            // The onScreen unit's new tile becomes the focus.
            if (this.onScreen) {
                Sprites.focusX = this.tileX;
                Sprites.focusY = this.tileY;
            }
            // Entering a new tile runs the primary skill on this unit and refreshes highlight from
            // the 3x3 around the tile. Both stop once a skill has run.
            if ( !this.done ) {
                useActionOn(this, actionPrimary);
                checkNeighbors(1, this.tileX, this.tileY);
            }
            // A dead unit calls releaseTile on each tile change, which shows mainAnim sequence 1
            // and clears the mask at its pixels.
            if (!this.alive) {
                releaseTile();
            }
            // The player never writes its slotIndex into spriteGrid. Other code finds it by comparing
            // GameCanvas.player's tile instead.
            if (this.unitType != 0) {
                this.level.spriteGrid[this.tileY][this.tileX] = (byte) this.slotIndex;
            }
        }
        // A type 2 that spots its target drops its queue only when nothing is queued or just a
        // facing change is on top, so a step in progress is finished. It remembers its facing for
        // the look-around.
        if (this.unitType == 2 && !GameCanvas.skipAvailable && this.scanForTarget() && this.mode != 11 && (this.queueTop == -1 || this.commandQueue[this.queueTop][0] == 0)) {
            this.clearQueue();
            this.savedFacing = this.facingDir;
        }
        if (!this.spawned && this.unitType != 0) {
            if (!this.hidden && (!GameCanvas.skipAvailable || this.unitType != 0)) {
                switch (this.unitType) {
                    // Type 2 runs its watch cycle only with an empty queue, so a queued
                    // look-around or walk home finishes first.
                    case 2: {
                        if ( this.queueTop == -1 && !GameCanvas.skipAvailable && !this.engaged && !this.frozen ) {
                            this.updateHiding();
                        }
                        break;
                    }
                    // Type 5: the player mounts it by stepping onto it with nothing attached.
                    // Command 14 gives the player mode 48 for 7 ticks. When that animation ends,
                    // render finishes this unit's script, calls its die and detaches it.
                    case 5: {
                        if (GameCanvas.player.tileX == this.tileX && GameCanvas.player.tileY == this.tileY && GameCanvas.player.partner  == null) {
                            GameCanvas.player.queueCommand(14, 7);
                            GameCanvas.player.delay = this.counter;
                            GameCanvas.player.partner  = this;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        // Pressure plate, active only while counter is below 2. It presses when a
                        // unit's slotIndex fills the cell or the player stands on it. It releases once
                        // the cell is empty and the player has left. Each press or release fires
                        // the primary action once and moves counter up or down.
                        if (this.counter < 2) {
                            if ((!this.opened && this.level.spriteGrid[this.tileY][this.tileX] != -128) || (this.tileX == GameCanvas.player.tileX && this.tileY == GameCanvas.player.tileY)) {
                                if (!this.opened) {
                                    this.useActionOn(this, actionPrimary);
                                    ++this.counter;
                                }
                                this.opened = true;
                            }
                            if (this.opened && this.level.spriteGrid[this.tileY][this.tileX] == -128 && (this.tileX != GameCanvas.player.tileX || this.tileY != GameCanvas.player.tileY)) {
                                if ( this.opened ) {
                                    this.useActionOn( this, actionPrimary );
                                    --this.counter;
                                }
                                this.opened = false;
                            }
                        }
                        break;
                    }
                    case 8: {
                        // In challenge mode, opened follows cooldown: open while cooldown counts
                        // down from what applyBonus set, then closed.
                        if (Sprites.challengeMode) {
                            if (this.cooldown > 0) {
                                this.opened = true;
                                --this.cooldown;
                            }
                            else {
                                this.opened = false;
                            }
                        }
                        if (!this.opened) {
                            break;
                        }
                        if (this.amount == 0) {
                            this.counter = 1;
                        }
                        // A frozen unit on the tile marks the trap attacked and ends the scan. Any
                        // other unit (not type 8 or 26) clears attacked. While counter is
                        // negative, it counts down to -amount and restarts at amount / 10, e.g. 4
                        // for amount 40. Otherwise an unengaged unit that is not carrying and not
                        // in mode 4 is engaged and linked here: blocks get command 10 for one
                        // tick, others command 12 for 5.
                        for (int i = 0; i < this.level.sprites.length; ++i) {
                            if (this.level.sprites[i] != null && this.level.sprites[i].unitType != 8 && this.level.sprites[i].mode == 11 && this.level.sprites[i].tileX == this.tileX && this.level.sprites[i].tileY == this.tileY) {
                                this.attacked = true;
                                break;
                            }
                            if (this.level.sprites[i] != null && this.level.sprites[i].unitType != 8 && this.level.sprites[i].mode != 11 && this.level.sprites[i].unitType != 26 && this.level.sprites[i].tileX == this.tileX && this.level.sprites[i].tileY == this.tileY) {
                                this.attacked = false;
                                if (this.counter < 0) {
                                    --this.counter;
                                    if (this.counter == -this.amount) {
                                        this.counter = this.amount / 10;
                                    }
                                }
                                else if (!this.level.sprites[i].engaged && !this.level.sprites[i].carrying && this.level.sprites[i].mode != 4) {
                                    if (this.level.sprites[i].unitType != 3) {
                                        this.level.sprites[i].queueCommand(12, 5);
                                    }
                                    else {
                                        this.level.sprites[i].queueCommand(10, 1);
                                    }
                                    this.level.sprites[i].engaged = true;
                                    this.level.sprites[i].target = this;
                                }
                            }
                        }
                        break;
                    }
                    // Type 16, while open, pushes the player and blocks in its column 1 to 5 tiles
                    // below it one pixel further down. The counter rises once per tick for each
                    // such unit and fires when it reaches the distance. A player 3 tiles below is
                    // pushed on every third tick, and the counter is shared between all units
                    // found.
                    case 16: {
                        if ( GameCanvas.player.tileX == this.tileX && GameCanvas.player.tileY - this.tileY < 6 && GameCanvas.player.tileY - this.tileY > 0 && this.opened ) {
                            ++this.counter;
                            if (GameCanvas.player.tileY - this.tileY <= this.counter) {
                                this.counter = 0;
                                GameCanvas.player.moveInDirection(1);
                            }
                        }
                        for (int i = 0; i < Sprites.sprites.length; ++i) {
                            if (Sprites.sprites[i] != null && Sprites.sprites[i].unitType == 3 && Sprites.sprites[i].tileX == this.tileX && Sprites.sprites[i].tileY - this.tileY < 6 && Sprites.sprites[i].tileY - this.tileY > 0 && this.opened) {
                                ++this.counter;
                                if (Sprites.sprites[i].tileY - this.tileY <= this.counter && Sprites.sprites[i].partner  == null) {
                                    this.counter = 0;
                                    Sprites.sprites[i].moveInDirection(1);
                                }
                            }
                        }
                        break;
                    }
                    case 24: {
                        if (this.queueTop != -1) {
                            break;
                        }
                        if (this.queueTop != -1) {
                            break;
                        }
                        // Type 24 goes idle only when it neither chased this tick nor is
                        // exploding (mode 6).
                        if (this.scanAndAttack(2, false)) {
                            break;
                        }
                        if (this.mode == 6) {
                            break;
                        }
                        this.setState(0);
                        break;
                    }
                    // Type 26: on the tick its counter is 8 during a shot, the 3x3 area centred 4
                    // tiles ahead in its facing is triggered.
                    case 26: {
                        if (this.counter == 8) {
                            switch (this.facingDir) {
                                case 0: {
                                    this.checkNeighbors(0, this.tileX, this.tileY - 4);
                                    break;
                                }
                                case 1: {
                                    this.checkNeighbors(0, this.tileX, this.tileY + 4);
                                    break;
                                }
                                case 2: {
                                    this.checkNeighbors(0, this.tileX - 4, this.tileY);
                                    break;
                                }
                                case 3: {
                                    this.checkNeighbors(0, this.tileX + 4, this.tileY);
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 31: {
                        // One-shot: done is set once a skill runs, so the action fires once.
                        // hide hides the unit either way.
                        if ( this.tileX == GameCanvas.player.tileX && this.tileY == GameCanvas.player.tileY && !this.done ) {
                            this.useActionOn( this, actionPrimary );
                            this.hide();
                        }
                        if (GameCanvas.player.partner  != null && GameCanvas.player.partner .tileX == this.tileX && GameCanvas.player.partner .tileY == this.tileY && !this.done) {
                            this.useActionOn(this, actionPrimary);
                            this.hide();
                            break;
                        }
                        break;
                    }
                    // Type 32 is mounted like type 5 but passes no delay. die later adds it to
                    // GameCanvas.gearCount.
                    case 32: {
                        if (GameCanvas.player.tileX == this.tileX && GameCanvas.player.tileY == this.tileY && GameCanvas.player.partner  == null) {
                            GameCanvas.player.queueCommand(14, 7);
                            GameCanvas.player.partner  = this;
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        else if (this.unitType == 2) {
            // A spawned type 2 that finds another type 2 in the box ahead (2 tiles sideways, 3
            // forward when facing up or down), not in mode 32, makes it run command 12 and itself
            // command 15, 11 ticks each.
            final Sprite nearest = this.findLastUnitAhead(this, 2, 3);
            if (this.queueTop == -1 && nearest != null && nearest.unitType == 2 && nearest.mode != 32) {
                nearest.queueCommand(12, 11);
                this.queueCommand(15, 11);
            }
        }
        // With a special stage active, the player's counter mirrors Settings.energy every tick.
        if (Sprites.specialStageActive && this.unitType == 0) {
            this.counter = Settings.energy;
        }
        if ( !this.done ) {
            // The secondary action runs every tick until some skill has run. A type 2 in subState
            // 28 that still sees its target skips it.
            if (this.unitType == 2 && this.subState == 28 && this.scanForTarget()) {
                return;
            }
            this.useActionOn(this, actionSecondary);
        }
    }
    
    /**
     * Watch cycle of an unfrozen type 2 unit. subState 28: target seen. 6: look around after
     * losing it. 7: head home. 1: walking home to targetX, targetY. Sprites.sightingCounted makes the
     * first sighting count only once until sight is lost.
     */
    private void updateHiding() {
        boolean targetSeen;
        if ( this.mode != 11 ) {
            // Seeing the target at any step drops the queue and restarts the cycle at subState 28.
            if ( targetSeen = this.scanForTarget() ) {
                this.clearQueue();
                this.subState = 28;
                if ( !Sprites.sightingCounted ) {
                    Sprites.sightingCounted = true;
                    Sprites.timesSpotted++;
                    GameCanvas.detectedCount++;
                }
                this.savedFacing = this.facingDir;
            }
            // Walking home (subState 1) is checked whenever the queue empties. At home the unit
            // idles. Elsewhere it routes again, or idles if routing has already failed once
            // (attacked).
            if ( this.queueTop == -1 && this.subState == 1 ) {
                if ( this.tileX == this.targetX && this.tileY == this.targetY ) {
                    this.clearQueue();
                    this.setState(0);
                }
                else {
                    this.clearQueue();
                    if ( !this.attacked ) {
                        this.tryMoveTo(this.targetX, this.targetY);
                        this.subState = 1;
                    }
                    else {
                        this.setState(0);
                    }
                }
            }
            switch (this.subState) {
                // Once the queue is empty, the sighting's script is run to its end, the unit turns
                // back to savedFacing and enters mode 21. Losing sight switches to the look-around
                // with countdown 6, and the next sighting counts again.
                case 28: {
                    if ( this.queueTop == -1 ) {
                        this.script.runToEnd();
                        this.clearQueue();
                        this.facingDir = this.savedFacing;
                        this.setState(21);
                        if ( targetSeen ) {
                            // countdown falls by one per empty-queue tick in sight. At -8, command
                            // 12 for 11 ticks goes to the player, or to its partner unless that is
                            // type 24 or 32. From the initial 0 that takes eight ticks.
                            --this.countdown;
                            if (this.countdown == -8) {
                                if (GameCanvas.player.partner != null && GameCanvas.player.partner .unitType != 24 && GameCanvas.player.partner .unitType != 32) {
                                    GameCanvas.player.partner .queueCommand( 12, 11);
                                }
                                else {
                                    GameCanvas.player.queueCommand( 12, 11);
                                }
                            }
                        }
                        else {
                            this.subState = 6;
                            Sprites.sightingCounted = false;
                            this.clearQueue();
                            this.countdown = 6;
                        }
                        return;
                    }
                    break;
                }
                // The whole loop runs in one tick. Countdowns 6, 5 and 4 each push a turn and a
                // 20-tick wait, 3 to 1 do nothing, and 0 either gives up (the player has a
                // partner) or routes toward the player; the loop ends at -1. Facing 0, the stack
                // then waits 20 ticks, faces 0, waits, faces 1, waits and faces 2, after any route
                // queued at 0.
                case 6: {
                    while ( this.countdown >= 0 ) {
                        if (this.countdown > 3) {
                            this.setState(0);
                            this.queueCommand(0, ( this.facingDir + this.countdown ) % 4);
                            this.queueCommand(16, 20);
                        }
                        else if (this.countdown == 0) {
                            if (GameCanvas.player.partner != null) {
                                this.subState = 7;
                                this.setState(0);
                                this.clearQueue();
                            }
                            else if (this.mode != 6) {
                                this.tryMoveTo(GameCanvas.player.tileX, GameCanvas.player.tileY);
                            }
                            this.setState(1);
                        }
                        --this.countdown;
                    }
                    // Later ticks skip the loop because countdown is -1. The unit moves on to
                    // heading home once the turns and the route are done.
                    if ( this.queueTop != -1 || this.countdown >= 0 ) {
                        break;
                    }
                    this.subState = 7;
                    this.setState(0);
                    this.clearQueue();
                    break;
                }
                // Routes home to targetX, targetY unless routing has already failed, in which case
                // it idles.
                case 7: {
                    this.clearQueue();
                    if (!this.attacked) {
                        this.tryMoveTo(this.targetX, this.targetY);
                        this.subState = 1;
                        break;
                    }
                    this.setState(0);
                    break;
                }
            }
        }
    }
    
    /**
     * Returns the last matching unit in Sprites.sprites order, not the closest. maxDistanceX bounds the x distance
     * and maxDistanceY the y distance for every facing. Facing up or down they are sideways and forward
     * reach; facing left or right their roles swap. Ahead is strict on the facing axis only, so
     * the reference unit is never matched.
     */
    private Sprite findLastUnitAhead( final Sprite reference, final int maxDistanceX, final int maxDistanceY ) {
        Sprite match = null;
        for ( int j = 0; j < this.level.sprites.length; ++j ) {
            if ( this.level.sprites[ j ] != null ) {
                if ( this.facingDir == 0 ) {
                    if ( this.level.sprites[ j ].tileY < reference.tileY && Math.abs( this.level.sprites[ j ].tileY - reference.tileY ) <= maxDistanceY && Math.abs( this.level.sprites[ j ].tileX - reference.tileX ) <= maxDistanceX ) {
                        match = this.level.sprites[ j ];
                    }
                }
                else if ( this.facingDir == 1 ) {
                    if ( this.level.sprites[ j ].tileY > reference.tileY && Math.abs( this.level.sprites[ j ].tileY - reference.tileY ) <= maxDistanceY && Math.abs( this.level.sprites[ j ].tileX - reference.tileX ) <= maxDistanceX ) {
                        match = this.level.sprites[ j ];
                    }
                }
                else if ( this.facingDir == 2 ) {
                    if ( this.level.sprites[ j ].tileX < reference.tileX && Math.abs( this.level.sprites[ j ].tileY - reference.tileY ) <= maxDistanceY && Math.abs( this.level.sprites[ j ].tileX - reference.tileX ) <= maxDistanceX ) {
                        match = this.level.sprites[ j ];
                    }
                }
                else if ( this.facingDir == 3 ) {
                    if ( this.level.sprites[ j ].tileX > reference.tileX && Math.abs( this.level.sprites[ j ].tileY - reference.tileY ) <= maxDistanceY && Math.abs( this.level.sprites[ j ].tileX - reference.tileX ) <= maxDistanceX ) {
                        match = this.level.sprites[ j ];
                    }
                }
            }
        }
        return match;
    }
    
    /**
     * Asks the level for a route, queues it through followPath and returns true. Mode 1 is set
     * either way. With no route, the secondary skill runs. Because useActionOn always returns
     * false, attacked is then set, so the watch cycle stops routing and idles.
     */
    private boolean tryMoveTo(final int goalX, final int goalY) {
        final Vector path = this.level.findRoute(this.tileX, this.tileY, goalX, goalY);
        this.setState(1);
        if (path != null) {
            this.followPath(path);
            path.size();
            return true;
        }
        if (!this.attacked && !this.useActionOn(this, actionSecondary)) {
            this.attacked = true;
        }
        return false;
    }
    
    /**
     * Checks the leading edge after moveInDirection has already shifted the pixel by one. The
     * result goes to Sprites.moveAllowed, and the caller undoes the pixel on false. The edge is
     * cellSize << 1 pixels wide, 4 with cellSize 2. A type 14 unit and a rider are never checked:
     * stepAllowed is set and true is returned.
     */
    private boolean tryStep() {
        Sprites.moveAllowed = true;
        if (this.unitType != 14 && !this.riding) {
            // Each check starts with no blocker and no slide. checkPathCell, checkCell and
            // chooseSlideDir then fill in target, Sprites.moveAllowed and slideDir.
            this.target = null;
            this.sameBlockerCount = 0;
            this.slideDir = -1;
            this.target = null;
            switch (this.facingDir) {
                case 0: {
                    if (this.pixelY < 0) {
                        Sprites.moveAllowed = false;
                        return Sprites.moveAllowed;
                    }
                    // Facing up, the leading edge is the row at pixelY, which has already moved.
                    // Each of its four pixels goes through both the occupancy check and the wall
                    // check.
                    for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                        this.checkPathCell(this.pixelX + i, this.pixelY - 0);
                        this.checkCell(this.pixelX + i, this.pixelY - 0);
                    }
                    this.chooseSlideDir(this.pixelX, this.pixelY - 0, 0);
                    break;
                }
                case 1: {
                    // Facing down, the bound is tested on pixelY itself. The leading row pixelY +
                    // 3 falling below the map is caught by checkCell.
                    if (this.pixelY >= this.level.mapHeight * 4) {
                        Sprites.moveAllowed = false;
                        return Sprites.moveAllowed;
                    }
                    // Facing down, the leading edge is pixelY + 3, the bottom row after the move.
                    // With pixelY 9 that is row 12.
                    for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                        this.checkPathCell(this.pixelX + i, this.pixelY + (Sprite.cellSize << 1) - 1);
                        this.checkCell(this.pixelX + i, this.pixelY + (Sprite.cellSize << 1) - 1 + 0);
                    }
                    this.chooseSlideDir(this.pixelX, this.pixelY + (Sprite.cellSize << 1) - 1 + 0, 1);
                    break;
                }
                case 2: {
                    if (this.pixelX < 0) {
                        Sprites.moveAllowed = false;
                        return Sprites.moveAllowed;
                    }
                    for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                        this.checkPathCell(this.pixelX - 0, this.pixelY + i);
                        this.checkCell(this.pixelX - 0, this.pixelY + i);
                    }
                    this.chooseSlideDir(this.pixelX - 0, this.pixelY, 2);
                    break;
                }
                case 3: {
                    if (this.pixelX >= this.level.mapWidth * 4) {
                        Sprites.moveAllowed = false;
                        return Sprites.moveAllowed;
                    }
                    // Facing right, the leading edge is the column pixelX + 3.
                    for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                        this.checkPathCell(this.pixelX + (Sprite.cellSize << 1) - 1 + 0, this.pixelY + i);
                        this.checkCell(this.pixelX + (Sprite.cellSize << 1) - 1 + 0, this.pixelY + i);
                    }
                    this.chooseSlideDir(this.pixelX + (Sprite.cellSize << 1) - 1 + 0, this.pixelY, 3);
                    break;
                }
            }
            // sameBlockerCount counts edge pixels that hit the same unit as the hit before (see
            // checkPathCell). Below 3 the blocker is forgotten, so only a unit covering most of
            // the edge stays in target.
            if (this.sameBlockerCount < 3) {
                this.target = null;
            }
            return Sprites.moveAllowed;
        }
        // For type 14 units and riders, stepAllowed is set and returned, and Sprites.moveAllowed
        // stays true.
        return this.stepAllowed = true;
    }
    
    /**
     * Moves one pixel. Only modes 0 to 4 and 11 move; any other mode leaves the unit in place and
     * returns true. Facing changes only when nothing is queued, so a scripted walk keeps its own
     * facing. On a blocked step the pixel is undone and, with canRetreat, the unit slides one
     * pixel sideways as chosen in slideDir by chooseSlideDir, which rounds corners. offsetX
     * and offsetY move by the map step per pixel, and markPath updates occupancy. Returns whether
     * the step was allowed.
     */
    private boolean moveInDirection(final int direction) {
        boolean moveAllowed = true;
        if (this.queueTop == -1) {
            this.facingDir = direction;
        }
        switch (direction) {
            case 0: {
                // Vertical moves reset offset to 0, so the tile formula in updateAI is unbiased
                // again.
                this.offset = 0;
                switch (this.mode) {
                    default: {
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11: {
                        --this.pixelY;
                        if (!(moveAllowed = this.tryStep())) {
                            ++this.pixelY;
                            if (this.canRetreat) {
                                // The sideways pixel of a slide is not passed through tryStep.
                                // chooseSlideDir only chose it after testing the corner on that
                                // side.
                                if (this.slideDir == 0) {
                                    ++this.pixelX;
                                    this.offsetY -= GameCanvas.mapStepY;
                                    this.offsetX += GameCanvas.mapStepX;
                                    this.markPath(3);
                                }
                                if (this.slideDir == 1) {
                                    --this.pixelX;
                                    this.offsetY += GameCanvas.mapStepY;
                                    this.offsetX -= GameCanvas.mapStepX;
                                    this.markPath(2);
                                    break;
                                }
                            }
                            break;
                        }
                        // Only a unit that is both spawned and onScreen nudges the map on a
                        // successful step.
                        if (this.spawned && this.onScreen) {
                            Main.canvas.nudgeMap( Canvas.UP );
                        }
                        // Screen offsets per pixel step: up subtracts mapStepX and mapStepY, down
                        // adds both, left subtracts mapStepX and adds mapStepY, and right adds
                        // mapStepX and subtracts mapStepY. Slides use the same signs as a move in
                        // their direction.
                        this.offsetY -= GameCanvas.mapStepY;
                        this.offsetX -= GameCanvas.mapStepX;
                        this.markPath(0);
                        break;
                    }
                }
                break;
            }
            case 1: {
                this.offset = 0;
                switch (this.mode) {
                    default: {
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11: {
                        ++this.pixelY;
                        if (!(moveAllowed = this.tryStep())) {
                            --this.pixelY;
                            if (this.canRetreat) {
                                if (this.slideDir == 2) {
                                    ++this.pixelX;
                                    this.offsetY -= GameCanvas.mapStepY;
                                    this.offsetX += GameCanvas.mapStepX;
                                    this.markPath(3);
                                }
                                if (this.slideDir == 3) {
                                    --this.pixelX;
                                    this.offsetY += GameCanvas.mapStepY;
                                    this.offsetX -= GameCanvas.mapStepX;
                                    this.markPath(2);
                                    break;
                                }
                            }
                            break;
                        }
                        if (this.spawned && this.onScreen) {
                            Main.canvas.nudgeMap(Canvas.DOWN);
                        }
                        this.offsetY += GameCanvas.mapStepY;
                        this.offsetX += GameCanvas.mapStepX;
                        this.markPath(1);
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.offset = 0;
                if (this.unitType == 3 || this.unitType == 26 || this.mode == 11) {
                    this.offset = 3;
                }
                switch (this.mode) {
                    default: {
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11: {
                        --this.pixelX;
                        if (!(moveAllowed = this.tryStep())) {
                            ++this.pixelX;
                            if (this.canRetreat) {
                                if (this.slideDir == 0) {
                                    ++this.pixelY;
                                    this.offsetY += GameCanvas.mapStepY;
                                    this.offsetX += GameCanvas.mapStepX;
                                    this.markPath(1);
                                }
                                if (this.slideDir == 2) {
                                    --this.pixelY;
                                    this.offsetY -= GameCanvas.mapStepY;
                                    this.offsetX -= GameCanvas.mapStepX;
                                    this.markPath(0);
                                    break;
                                }
                            }
                            break;
                        }
                        if (this.spawned && this.onScreen) {
                            Main.canvas.nudgeMap( Canvas.LEFT );
                        }
                        this.offsetY += GameCanvas.mapStepY;
                        this.offsetX -= GameCanvas.mapStepX;
                        this.markPath(2);
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.offset = 0;
                if (this.unitType == 3 || this.unitType == 26 || this.mode == 11) {
                    this.offset = 3;
                }
                switch (this.mode) {
                    default: {
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11: {
                        ++this.pixelX;
                        if (!(moveAllowed = this.tryStep())) {
                            --this.pixelX;
                            if (this.canRetreat) {
                                if (this.slideDir == 1) {
                                    ++this.pixelY;
                                    this.offsetY += GameCanvas.mapStepY;
                                    this.offsetX += GameCanvas.mapStepX;
                                    this.markPath(1);
                                }
                                if (this.slideDir == 3) {
                                    --this.pixelY;
                                    this.offsetY -= GameCanvas.mapStepY;
                                    this.offsetX -= GameCanvas.mapStepX;
                                    this.markPath(0);
                                    break;
                                }
                            }
                            break;
                        }
                        if (this.spawned && this.onScreen) {
                            Main.canvas.nudgeMap( Canvas.RIGHT );
                        }
                        this.offsetY -= GameCanvas.mapStepY;
                        this.offsetX += GameCanvas.mapStepX;
                        this.markPath(3);
                        break;
                    }
                }
                break;
            }
        }
        return moveAllowed;
    }
    
    /**
     * Writes the unit-occupancy bit (value 2) of one pixel. Value 1 is a wall and value 4 stops
     * blocks, cannons and frozen units (see checkCell). A positive bit sets the bit, but never for
     * a carrying unit; 0 clears it, except in mode 1 carrying without riding, mode 4 not carrying,
     * and mode 2 carrying. Pixels off the map are ignored. passFlags is indexed [y][x].
     */
    private void setPassability(final int x, final int y, final int bit) {
        if (x >= 0 && x < this.level.passFlags[0].length && y >= 0 && y < this.level.passFlags.length) {
            if (bit > 0) {
                if (!this.carrying) {
                    this.level.passFlags[y][x] |= (byte) bit;
                }
            }
            else {
                if (this.mode == 1 && this.carrying && !this.riding) {
                    return;
                }
                if (this.mode == 4 && !this.carrying) {
                    return;
                }
                if (this.mode == 2 && this.carrying) {
                    return;
                }
                // 0xFFFFFFFD keeps every bit except the occupancy bit, value 2.
                this.level.passFlags[y][x] &= 0xFFFFFFFD;
            }
        }
    }
    
    /**
     * After a one-pixel move in direction moveDir, marks the new leading row or column as occupied and
     * frees the one just left behind, 4 pixels each with cellSize 2. Example, moving up to pixelY
     * 7: row 7 is marked and row 11 (7 + 4) is freed. A dead unit leaves the map untouched.
     */
    private void markPath(final int moveDir) {
        if (!this.alive) {
            return;
        }
        int edgeX = 0;
        int edgeY = 0;
        switch (moveDir) {
            case 0: {
                edgeX = this.pixelX;
                edgeY = this.pixelY;
                for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                    this.setPassability(edgeX + i, edgeY, 2);
                    this.setPassability(edgeX + i, this.pixelY + (Sprite.cellSize << 1), 0);
                }
                break;
            }
            // Moving down to pixelY 8 marks row 11 (8 + 3) and frees row 7.
            case 1: {
                edgeX = this.pixelX;
                edgeY = this.pixelY + (Sprite.cellSize << 1) - 1;
                for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                    this.setPassability(edgeX + i, edgeY, 2);
                    this.setPassability(edgeX + i, this.pixelY - 1, 0);
                }
                break;
            }
            // Moving left to pixelX 7 marks column 7 and frees column 11. Moving right to pixelX 8
            // marks column 11 and frees column 7.
            case 2: {
                edgeX = this.pixelX;
                edgeY = this.pixelY;
                for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                    this.setPassability(edgeX, edgeY + i, 2);
                    this.setPassability(this.pixelX + (Sprite.cellSize << 1), edgeY + i, 0);
                }
                break;
            }
            case 3: {
                edgeX = this.pixelX + (Sprite.cellSize << 1) - 1;
                edgeY = this.pixelY;
                for (int i = 0; i < Sprite.cellSize << 1; ++i) {
                    this.setPassability(edgeX, edgeY + i, 2);
                    this.setPassability(this.pixelX - 1, edgeY + i, 0);
                }
                break;
            }
        }
    }
    
    /**
     * -128 when there is no target, matching none of the type checks here.
     */
    private int getTargetType() {
        if (this.target != null) {
            return this.target.unitType;
        }
        return -128;
    }
    
    /**
     * The player never dies here; it only goes back to idle. Others first run their tertiary
     * skill. If any skill has run (done), the unit stays in Sprites.sprites: its cell goes back to
     * empty or to the unit it overlapped, and it is hidden and marked destroyed. Otherwise it is
     * removed from Sprites.sprites and its tile restored.
     */
    public final void die() {
        if (this.unitType == 0) {
            this.setState(0);
            return;
        }
        this.useActionOn(this, actionTertiary);
        if (this.done) {
            if (this.level.spriteGrid[this.tileY][this.tileX] == this.slotIndex) {
                this.level.spriteGrid[this.tileY][this.tileX] = -128;
            }
            if (this.target != null) {
                this.level.spriteGrid[this.tileY][this.tileX] = (byte) this.target.slotIndex;
            }
            this.hide();
            this.markDestroyed();
            return;
        }
        // Removal: the unit's entry in Sprites.sprites is emptied, so loops over that array no
        // longer see it.
        Sprites.sprites[this.slotIndex] = null;
        this.setTileState(-1);
        // setMask takes the row first: tileY * 4, then tileX * 4.
        if (this.level.tileGrid[this.tileY][this.tileX] > -1) {
            if (this.level.tileGrid[this.tileY][this.tileX] < this.level.tileStopsBlocks.length && this.level.tileStopsBlocks[this.level.tileGrid[this.tileY][this.tileX]] == 1) {
                this.level.setMask(this.tileY * 4, this.tileX * 4, 4);
            }
            // A tile marked in level.blocked is walled again with value 1.
            if (this.level.blocked[this.tileY][this.tileX]) {
                this.level.setMask(this.tileY * 4, this.tileX * 4, 1);
            }
        }
        // Death counters: type 2 adds to Sprites.bonus and GameCanvas.killedCount, and type 32
        // adds to GameCanvas.gearCount. Types 5 and 32 post a message through
        // GameCanvas.showMessage.
        if (this.unitType == 2) {
            Sprites.bonus++;
            GameCanvas.killedCount++;
        }
        if (this.unitType == 5) {
            GameCanvas.showMessage("0", true);
        }
        if (this.unitType == 32) {
            GameCanvas.gearCount++;
            GameCanvas.showMessage("3", true);
        }
        // This runs after the unit has left Sprites.sprites, so the loop does not find the dying
        // unit itself.
        this.checkUnitsOnStep();
    }
    
    /**
     * Settles units on this tile after a death. A pressed plate is released once (primary action,
     * counter down, cell emptied) and left closed. A block there is finished through its script
     * and die(), unless the dying unit is type 2, which only clears its own tile state.
     */
    private void checkUnitsOnStep() {
        for (int i = 0; i < Sprites.sprites.length; ++i) {
            if (Sprites.sprites[i] != null && Sprites.sprites[i].unitType == 6 && Sprites.sprites[i].tileX == this.tileX && Sprites.sprites[i].tileY == this.tileY) {
                if (Sprites.sprites[i].opened) {
                    Sprites.sprites[i].useActionOn(Sprites.sprites[i], actionPrimary);
                    --Sprites.sprites[i].counter;
                    this.level.spriteGrid[this.tileY][this.tileX] = -128;
                }
                Sprites.sprites[i].opened = false;
            }
            // A block on this tile dies through its own die, which can run checkUnitsOnStep again
            // for the same tile.
            if (Sprites.sprites[i] != null && Sprites.sprites[i].tileX == this.tileX && Sprites.sprites[i].tileY == this.tileY && Sprites.sprites[i].unitType == 3) {
                if (this.unitType == 2) {
                    this.setTileState(-1);
                }
                else {
                    Sprites.sprites[i].script.runToEnd();
                    Sprites.sprites[i].die();
                }
            }
        }
    }
    
    /**
     * Only sets destroyed, which makes useActionOn ignore the unit from then on.
     */
    private void markDestroyed() {
        this.destroyed = true;
    }
    
    /**
     * Turns a route into queued commands. For each pair of consecutive entries it pushes (1, 4), a
     * one-tile move, then (0, facing). The facing points from an entry back to the one before it:
     * (5,3) after (4,3) queues facing 2, left. The stack runs the pairs pushed last first, so the
     * unit walks the list from its end back to element 0. The extra pass adds the step from its
     * own tile to the last entry, and that step runs first. A null path does nothing.
     */
    public final void followPath(final Vector path) {
        if (path == null) {
            return;
        }
        byte[] entry = null;
        byte previousX = ((byte[])path.elementAt(0))[0];
        byte previousY = ((byte[])path.elementAt(0))[1];
        for (int i = 0; i < path.size() + 1; ++i) {
            if (i == path.size()) {
                // The extra last pass writes this unit's own tile into the array of the final path
                // entry, so the caller's path is changed.
                entry[0] = (byte)this.tileX;
                entry[1] = (byte)this.tileY;
            }
            else {
                entry = (byte[])path.elementAt(i);
            }
            if (entry[0] > previousX) {
                this.queueCommand( 1, 4);
                this.queueCommand(0, 2);
            }
            else if (entry[0] < previousX) {
                this.queueCommand( 1, 4);
                this.queueCommand(0, 3);
            }
            else if (entry[1] < previousY) {
                this.queueCommand( 1, 4);
                this.queueCommand(0, 1);
            }
            else if (entry[1] > previousY) {
                this.queueCommand( 1, 4);
                this.queueCommand(0, 0);
            }
            previousX = entry[0];
            previousY = entry[1];
        }
    }
    
    /**
     * Pushes a (type, count) entry on top of the command stack. Both values are stored as bytes,
     * and a push onto a full stack of 50 is dropped without notice. A use animation (type 4)
     * queued by the player with a tool in slot 1 or 2 adds to Sprites.toolUses.
     */
    public final void queueCommand(final int type, final int count) {
        if (type == 4 && this.unitType == 0 && this.toolSlot > 0) {
            ++Sprites.toolUses;
        }
        if (this.queueTop < this.commandQueue.length - 1) {
            ++this.queueTop;
            this.commandQueue[this.queueTop][0] = (byte)type;
            this.commandQueue[this.queueTop][1] = (byte)count;
        }
    }
    
    /**
     * Empties the stack by setting queueTop to -1 and replacing the array, so no old entries
     * remain.
     */
    public final void clearQueue() {
        this.queueTop = -1;
        this.commandQueue = new byte[50][2];
    }
    
    /**
     * Only type 2 units look. The watched unit is the player, or the player's partner while one
     * is attached. Three rows ahead are gathered: 3 wide in the nearest row, whose two outer
     * corners are skipped without using a slot, and 5 wide in the next two, 13 cells in all, which
     * is the size of scanCells. Example, facing up from tile (10,10): row 1 is y 9, x 9 to 11;
     * rows 2 and 3 are y 8 and 7, x 8 to 12. A blocked cell is stored as (0,0), so (0,0) doubles
     * as the blocked mark and a real tile at (0,0) reads as blocked. Coordinates are held in
     * bytes, so tiles past 127 wrap.
     */
    private boolean scanForTarget() {
        if (this.unitType != 2) {
            return false;
        }
        Sprite watchedUnit = GameCanvas.player;
        if (GameCanvas.player.partner  != null) {
            watchedUnit = GameCanvas.player.partner ;
        }
        // A fresh array is made on every call, so the cells from the last scan are not kept
        // between ticks.
        this.scanCells = new byte[13][2];
        int cellIndex = 0;
        int i = 0;
        int rayBlocked = 0;
        switch (this.facingDir) {
            case 0: {
                byte rowY = (byte)this.tileY;
                for (i = 0; i < 3; ++i) {
                    --rowY;
                    for (byte cellX = (byte)(this.tileX - 2), k = 0; k < 5; ++k) {
                        // The nearest row has three cells only. At k 0 and k 4 cellX advances
                        // without storing anything, so that row fills indices 0 to 2.
                        if (i == 0 && k == 0) {
                            ++cellX;
                        }
                        else if (i == 0 && k == 4) {
                            ++cellX;
                        }
                        else if (this.level.blocksSight(cellX, rowY, true)) {
                            this.scanCells[cellIndex][0] = 0;
                            this.scanCells[cellIndex][1] = 0;
                            ++cellIndex;
                            ++cellX;
                        }
                        else {
                            this.scanCells[cellIndex][0] = cellX;
                            this.scanCells[cellIndex][1] = rowY;
                            ++cellIndex;
                            ++cellX;
                        }
                    }
                }
                // Each ray is walked from near to far. Once a (0,0) cell is met, it and every
                // later cell of that ray are written back as (0,0). A later ray that shares a cell
                // therefore stops there too: a wall at index 3 clears 4 and 8 in ray {0, 3, 4, 8},
                // so ray {0, 4, 9} stops at 4. An open cell holding the watched unit's tile is a
                // sighting unless that tile's top-left flags, shifted right by 3, equal 1. Value 8
                // there, set by type 25, hides the unit.
                for (i = 0; i < Sprite.SIGHT_RAYS.length; ++i) {
                    rayBlocked = 0;
                    for (int k = 0; k < Sprite.SIGHT_RAYS[i].length; ++k) {
                        if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == 0 && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == 0) {
                            rayBlocked = 1;
                        }
                        if (rayBlocked != 0) {
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] = 0;
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] = 0;
                        }
                        else if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == watchedUnit.tileX && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == watchedUnit.tileY && this.level.passFlags[watchedUnit.tileY * 4][watchedUnit.tileX * 4] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
            case 1: {
                byte rowY = (byte)this.tileY;
                for (i = 0; i < 3; ++i) {
                    ++rowY;
                    for (byte cellX = (byte)(this.tileX - 2), k = 0; k < 5; ++k) {
                        if (i == 0 && k == 0) {
                            ++cellX;
                        }
                        else if (i == 0 && k == 4) {
                            ++cellX;
                        }
                        else if (this.level.blocksSight(cellX, rowY, true)) {
                            this.scanCells[cellIndex][0] = 0;
                            this.scanCells[cellIndex][1] = 0;
                            ++cellIndex;
                            ++cellX;
                        }
                        else {
                            this.scanCells[cellIndex][0] = cellX;
                            this.scanCells[cellIndex][1] = rowY;
                            ++cellIndex;
                            ++cellX;
                        }
                    }
                }
                for (i = 0; i < Sprite.SIGHT_RAYS.length; ++i) {
                    rayBlocked = 0;
                    for (int k = 0; k < Sprite.SIGHT_RAYS[i].length; ++k) {
                        if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == 0 && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == 0) {
                            rayBlocked = 1;
                        }
                        if (rayBlocked != 0) {
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] = 0;
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] = 0;
                        }
                        else if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == watchedUnit.tileX && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == watchedUnit.tileY && this.level.passFlags[watchedUnit.tileY * 4][watchedUnit.tileX * 4] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
            case 2: {
                byte columnX = (byte)this.tileX;
                for (i = 0; i < 3; ++i) {
                    --columnX;
                    // Facing left or right, the three rows become columns. columnX moves away from
                    // the unit and cellY runs from tileY + 2 down to tileY - 2.
                    for (byte cellY = (byte)(this.tileY + 2), k = 0; k < 5; ++k) {
                        if (i == 0 && k == 0) {
                            --cellY;
                        }
                        else if (i == 0 && k == 4) {
                            --cellY;
                        }
                        else if (this.level.blocksSight(columnX, cellY, true)) {
                            this.scanCells[cellIndex][0] = 0;
                            this.scanCells[cellIndex][1] = 0;
                            ++cellIndex;
                            --cellY;
                        }
                        else {
                            this.scanCells[cellIndex][0] = columnX;
                            this.scanCells[cellIndex][1] = cellY;
                            ++cellIndex;
                            --cellY;
                        }
                    }
                }
                for (i = 0; i < Sprite.SIGHT_RAYS.length; ++i) {
                    rayBlocked = 0;
                    for (int k = 0; k < Sprite.SIGHT_RAYS[i].length; ++k) {
                        if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == 0 && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == 0) {
                            rayBlocked = 1;
                        }
                        if (rayBlocked != 0) {
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] = 0;
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] = 0;
                        }
                        else if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == watchedUnit.tileX && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == watchedUnit.tileY && this.level.passFlags[watchedUnit.tileY * 4][watchedUnit.tileX * 4] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
            case 3: {
                byte columnX = (byte)this.tileX;
                for (i = 0; i < 3; ++i) {
                    ++columnX;
                    for (byte cellY = (byte)(this.tileY + 2), k = 0; k < 5; ++k) {
                        if (i == 0 && k == 0) {
                            --cellY;
                        }
                        else if (i == 0 && k == 4) {
                            --cellY;
                        }
                        else if (this.level.blocksSight(columnX, cellY, true)) {
                            this.scanCells[cellIndex][0] = 0;
                            this.scanCells[cellIndex][1] = 0;
                            ++cellIndex;
                            --cellY;
                        }
                        else {
                            this.scanCells[cellIndex][0] = columnX;
                            this.scanCells[cellIndex][1] = cellY;
                            ++cellIndex;
                            --cellY;
                        }
                    }
                }
                for (i = 0; i < Sprite.SIGHT_RAYS.length; ++i) {
                    rayBlocked = 0;
                    for (int k = 0; k < Sprite.SIGHT_RAYS[i].length; ++k) {
                        if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == 0 && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == 0) {
                            rayBlocked = 1;
                        }
                        if (rayBlocked != 0) {
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] = 0;
                            this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] = 0;
                        }
                        else if (this.scanCells[Sprite.SIGHT_RAYS[i][k]][0] == watchedUnit.tileX && this.scanCells[Sprite.SIGHT_RAYS[i][k]][1] == watchedUnit.tileY && this.level.passFlags[watchedUnit.tileY * 4][watchedUnit.tileX * 4] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Runs one tick of the top command. It returns true whenever the stack was not empty on entry,
     * even if the entry was only popped. An entry with a negative count is popped without running.
     * A facing entry (type 0, count = direction) is popped at once, and the next entry runs in the
     * same tick. Timed entries set a mode each tick and count down. Then, in the current facing,
     * type 1 steps one pixel, 2 picks up, 3 drops, 4 plays the tool animation and 5 sets mode 16.
     */
    private boolean executeQueuedCommand() {
        int handled = 0;
        if (this.queueTop >= 0) {
            if (this.commandQueue[this.queueTop][1] >= 0) {
                Sprites.moveAllowed = false;
                if (this.commandQueue[this.queueTop][0] == 0) {
                    Sprites.moveAllowed = this.stepAllowed;
                    this.facingDir = this.commandQueue[this.queueTop][1];
                    --this.queueTop;
                }
                // Timed entries map to modes as follows: 6 to 14 and 7 to 15 for one tick, then 16
                // to 0, 8 to 16, 9 to 6, 10 to 7, 13 to 10, 14 to 48, 11 to 36, 12 to 32 and 15 to
                // 21. Each change goes through setState, so a unit whose mode is locked keeps
                // counting the entry down without changing mode.
                if (this.queueTop >= 0) {
                    if (this.commandQueue[this.queueTop][0] == 6) {
                        this.setState(14);
                        --this.queueTop;
                    }
                    else if (this.commandQueue[this.queueTop][0] == 7) {
                        this.setState(15);
                        --this.queueTop;
                    }
                    else if (this.commandQueue[this.queueTop][0] == 16) {
                        this.setState(0);
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 8) {
                        this.setState(16);
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 9) {
                        this.setState(6);
                        --this.commandQueue[this.queueTop][1];
                        // When a type 9 entry runs out, the unit triggers the 3x3 tiles around it,
                        // except a block whose Sprites.roleChainsTrigger entry at its roleIndex is false.
                        // Triggers can chain this way.
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            if (this.unitType != 3 || Sprites.roleChainsTrigger[this.roleIndex]) {
                                this.checkNeighbors(0, this.tileX, this.tileY);
                            }
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 10) {
                        this.setState(7);
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 13) {
                        this.setState(10);
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 14) {
                        this.setState(48);
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 11) {
                        this.setState(36);
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 12) {
                        if (this.unitType != 0 || this.mode != 56) {
                            this.setState(32);
                        }
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    else if (this.commandQueue[this.queueTop][0] == 15) {
                        this.setState(21);
                        --this.commandQueue[this.queueTop][1];
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            --this.queueTop;
                        }
                    }
                    // If a timed entry ran out above, the entry below it may be a movement entry,
                    // and it runs in this same tick. A timed entry still counting matches no case
                    // in the switch below.
                    boolean moved = false;
                    if (this.queueTop == -1) {
                        return false;
                    }
                    switch (this.facingDir) {
                        case 0: {
                            switch (this.commandQueue[this.queueTop][0]) {
                                case 1: {
                                    moved = this.moveInDirection(0);
                                    if (this.partner  != null) {
                                        this.partner .moveInDirection(0);
                                    }
                                    if (Sprites.moveAllowed && this.onScreen) {
                                        Main.canvas.moveMap(Canvas.UP);
                                    }
                                    // The count is spent when the step succeeded, and always for
                                    // types 0, 3, 26, 2 and 24. Any other unit retries the same
                                    // step until it gets through.
                                    if (moved || this.unitType == 0 || this.unitType == 3 || this.unitType == 26 || this.unitType == 2 || this.unitType == 24) {
                                        --this.commandQueue[this.queueTop][1];
                                    }
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.setState(3);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    // Pick-up sets carrying before the step. The step then follows
                                    // checkPathCell's carrying rule, and the unit marks no
                                    // occupancy.
                                    this.carrying = true;
                                    this.moveInDirection(0);
                                    break;
                                }
                                case 3: {
                                    this.setState(4);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    // Drop clears carrying before the step, so the unit marks
                                    // occupancy again as it moves.
                                    this.carrying = false;
                                    this.moveInDirection(0);
                                    break;
                                }
                                case 4: {
                                    this.startToolAnimation();
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    break;
                                }
                                case 5: {
                                    this.setState(16);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            switch (this.commandQueue[this.queueTop][0]) {
                                case 1: {
                                    moved = this.moveInDirection(1);
                                    if (this.partner  != null) {
                                        this.partner .moveInDirection(1);
                                    }
                                    if (Sprites.moveAllowed && this.onScreen) {
                                        Main.canvas.moveMap(Canvas.DOWN);
                                    }
                                    if (moved || this.unitType == 0 || this.unitType == 3 || this.unitType == 26 || this.unitType == 2 || this.unitType == 24) {
                                        --this.commandQueue[this.queueTop][1];
                                    }
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.setState(3);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    this.carrying = true;
                                    this.moveInDirection(1);
                                    break;
                                }
                                case 3: {
                                    this.setState(4);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    this.carrying = false;
                                    this.moveInDirection(1);
                                    break;
                                }
                                case 4: {
                                    this.startToolAnimation();
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    break;
                                }
                                case 5: {
                                    this.setState(16);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (this.commandQueue[this.queueTop][0]) {
                                case 1: {
                                    moved = this.moveInDirection(2);
                                    if (this.partner  != null) {
                                        this.partner .moveInDirection(2);
                                    }
                                    if (Sprites.moveAllowed && this.onScreen) {
                                        Main.canvas.moveMap(Canvas.LEFT);
                                    }
                                    if (moved || this.unitType == 0 || this.unitType == 3 || this.unitType == 26 || this.unitType == 2 || this.unitType == 24) {
                                        --this.commandQueue[this.queueTop][1];
                                    }
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.setState(3);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    this.carrying = true;
                                    this.moveInDirection(2);
                                    break;
                                }
                                case 3: {
                                    this.setState(4);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    this.carrying = false;
                                    this.moveInDirection(2);
                                    break;
                                }
                                case 4: {
                                    this.startToolAnimation();
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    break;
                                }
                                case 5: {
                                    this.setState(16);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (this.commandQueue[this.queueTop][0]) {
                                case 1: {
                                    moved = this.moveInDirection(3);
                                    if (this.partner  != null) {
                                        this.partner .moveInDirection(3);
                                    }
                                    if (Sprites.moveAllowed && this.onScreen) {
                                        Main.canvas.moveMap(Canvas.RIGHT);
                                    }
                                    if (moved || this.unitType == 0 || this.unitType == 3 || this.unitType == 26 || this.unitType == 2 || this.unitType == 24) {
                                        --this.commandQueue[this.queueTop][1];
                                    }
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.setState(3);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    this.carrying = true;
                                    this.moveInDirection(3);
                                    break;
                                }
                                case 3: {
                                    this.setState(4);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    this.carrying = false;
                                    this.moveInDirection(3);
                                    break;
                                }
                                case 4: {
                                    this.startToolAnimation();
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                    }
                                    break;
                                }
                                case 5: {
                                    this.setState(16);
                                    --this.commandQueue[this.queueTop][1];
                                    if (this.commandQueue[this.queueTop][1] == 0) {
                                        --this.queueTop;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            else if (this.queueTop > -1) {
                --this.queueTop;
            }
            handled = 1;
        }
        return handled != 0;
    }
    
    /**
     * Maps the tool slot to a use mode: slot 0 to 28, slot 1 to 20 and slot 2 to 52. render then
     * draws sequence mode + facingDir for the player, so slot 1 facing 3 gives 23.
     */
    private void startToolAnimation() {
        if (this.toolSlot == 0) {
            this.setState(28);
        }
        else if (this.toolSlot == 1) {
            this.setState(20);
        }
        else if (this.toolSlot == 2) {
            this.setState(52);
        }
    }
    
    /**
     * Moves this unit to tile (newTileX, newTileY) and snaps its pixels to the tile grid. First the old 4×4
     * footprint's occupancy is cleared: with cellSize 2, i runs 0 to 15, x offset i / 4, y offset
     * i % 4. Only the player re-marks occupancy at the new place; other units except types 5 and
     * 31 set tile state 2 instead. The freeze in updateAI passes the unit's own tile, snapping it
     * in place.
     */
    public final void moveToTile(final byte newTileX, final byte newTileY) {
        for (int i = 0; i < Sprite.cellSize << 3; ++i) {
            this.setPassability(this.pixelX + i / (Sprite.cellSize << 1), this.pixelY + i % (Sprite.cellSize << 1), 0);
        }
        // The old spriteGrid cell is set to empty whatever it held.
        this.level.spriteGrid[this.tileY][this.tileX] = -128;
        this.hidden = false;
        this.tileX = newTileX;
        this.tileY = newTileY;
        // placeOn writes the new spriteGrid cell and the screen offsets before the pixels are
        // snapped to the tile.
        this.placeOn(true);
        this.pixelX = this.tileX * 4;
        this.pixelY = this.tileY * 4;
        if (this.unitType == 0) {
            for (int i = 0; i < Sprite.cellSize << 3; ++i) {
                this.setPassability(this.pixelX + i / (Sprite.cellSize << 1), this.pixelY + i % (Sprite.cellSize << 1), 2);
            }
        }
        else if (this.unitType != 5 && this.unitType != 31) {
            this.setTileState(2);
        }
    }
    
    /**
     * Pixel coordinates divided by 4 give the tile. A target already set is kept. Non-player units
     * fall back to the player on that tile, because the player is not in spriteGrid. A dead unit is
     * never kept as target.
     */
    private void updateTargetFromMap(final int x, final int y) {
        if (this.target == null) {
            this.target = Sprites.getSprite(this.level.spriteGrid[y / 4][x / 4]);
        }
        if (this.unitType != 0 && this.target == null && GameCanvas.player.tileX == x / 4 && GameCanvas.player.tileY == y / 4) {
            this.target = GameCanvas.player;
        }
        if (this.target != null && !this.target.alive) {
            this.target = null;
        }
    }
    
    /**
     * Probes the pixel line just past the 4-pixel leading edge, distance pixels further out. Every call
     * overwrites target and aheadClear, even when the caller ignores the result. aheadClear
     * stays true only when that pixel's flags are 0 or exactly 4; any other positive value clears
     * it.
     */
    private Sprite getUnitAhead(final int distance) {
        this.aheadClear = true;
        this.target = null;
        // These starting values are replaced for every facing from 0 to 3.
        int startX = this.pixelX / 4;
        int startY = this.pixelY / 4;
        int endX = 0;
        int endY = 0;
        switch (this.facingDir) {
            case 0: {
                // Facing up, the probe line is the pixel row just above the unit, from pixelX to
                // pixelX + 3, moved distance rows further out. A unit at pixel (8, 12) with
                // distance 2 probes row 9, columns 8 to 11.
                startX = this.pixelX;
                startY = this.pixelY - 1 - distance;
                endX = this.pixelX + 4 - 1;
                endY = startY;
                break;
            }
            case 1: {
                startX = this.pixelX;
                // Facing down, the probe row is pixelY + 4 + distance, which is row 18 for the
                // same unit.
                startY = this.pixelY + 4 + distance;
                endX = this.pixelX + 4 - 1;
                endY = startY;
                break;
            }
            case 2: {
                startX = this.pixelX - 1 - distance;
                startY = this.pixelY;
                endX = startX;
                endY = this.pixelY + 4 - 1;
                break;
            }
            case 3: {
                startX = this.pixelX + 4 + distance;
                startY = this.pixelY;
                endX = startX;
                endY = this.pixelY + 4 - 1;
                break;
            }
        }
        if (startX < 0 || startY < 0 || startY >= this.level.passFlags.length || startX >= this.level.passFlags[0].length) {
            this.aheadClear = false;
            return null;
        }
        if (this.level.passFlags[startY][startX] != 0 && ((this.level.passFlags[startY][startX] > 0 && this.level.passFlags[startY][startX] != 4) || (this.level.passFlags[startY][startX] >> 2 & 0x1) != 0x1)) {
            this.aheadClear = false;
        }
        // The unit is looked up from the spriteGrid cell of the start pixel's tile.
        this.target = Sprites.getSprite(this.level.spriteGrid[startY / 4][startX / 4]);
        // With distance > 0, the unit at the first probe pixel is returned as found, alive or not.
        if (distance > 0) {
            return this.target;
        }
        // With distance == 0, both ends of the edge must map to a unit, and the unit must be alive and
        // not type 31.
        if (this.target == null || Sprites.getSprite(this.level.spriteGrid[endY / 4][endX / 4]) == null) {
            return null;
        }
        if (this.target.alive && this.target.unitType != 31) {
            return this.target;
        }
        return null;
    }
    
    /**
     * Sets Sprites.moveAllowed false when the pixel is off the map or a wall (value 1). For
     * blocks, cannons and frozen type 2 units, value 4 also blocks. Any exception from the
     * lookups counts as blocked.
     */
    private void checkCell(final int x, final int y) {
        if (x < 0 || x >= this.level.mapWidth * 4 || y < 0 || y >= this.level.mapHeight * 4) {
            Sprites.moveAllowed = false;
            return;
        }
        try {
            if ((this.level.passFlags[y][x] & 0x1) == 0x1) {
                Sprites.moveAllowed = false;
                // A block (type 3) meeting a wall pixel whose tile type is flagged in tileDoor
                // passes through and becomes dead and idle. render then plays its last sequence
                // and moves it to mode 50.
                if (this.unitType == 3 && this.level.tileGrid[y / 4][x / 4] < this.level.tileDoor.length && this.level.tileDoor[this.level.tileGrid[y / 4][x / 4]] == 1) {
                    Sprites.moveAllowed = true;
                    this.alive = false;
                    this.setState(0);
                }
            }
            if ((this.level.passFlags[y][x] >> 2 & 0x1) == 0x1 && (this.unitType == 3 || this.unitType == 26 || (this.unitType == 2 && this.mode == 11))) {
                Sprites.moveAllowed = false;
            }
        }
        catch (Exception e) {
            Sprites.moveAllowed = false;
        }
    }
    
    /**
     * Shows mainAnim sequence 1 and clears the mask at this unit's pixel position. updateAI calls
     * it on each tile change of a dead unit.
     */
    private void releaseTile() {
        this.mainAnim.selectSequence(1);
        this.level.setMaskAt(this.pixelX, this.pixelY, -1);
    }
    
    /**
     * Off-map pixels are left to checkCell. Not carrying: an occupied pixel (value 2) blocks only
     * when a visible unit is found there, or the player's tile for other units, and that unit
     * feeds sameBlockerCount. Carrying: flags shifted right by 1 must equal 1, so only values 2 and 3
     * pass; 0 or 6 block.
     */
    private void checkPathCell(final int x, final int y) {
        if (x < 0 || y < 0 || x >= this.level.mapWidth * 4 || y >= this.level.mapHeight * 4) {
            return;
        }
        if (!this.carrying) {
            if ((this.level.passFlags[y][x] >> 1 & 0x1) == 0x1) {
                this.updateTargetFromMap(x, y);
                if (this.target != null && !this.target.hidden) {
                    // updateTargetFromMap keeps a target that is already set, so every later
                    // occupied pixel on this edge is credited to the first unit found. Four
                    // occupied edge pixels raise the count to at least 3, and tryStep keeps that
                    // target. Two occupied pixels leave the count below 3, and the target is
                    // forgotten.
                    if (this.target.slotIndex == this.lastBlockerSlot) {
                        ++this.sameBlockerCount;
                    }
                    else {
                        this.sameBlockerCount = 0;
                        this.lastBlockerSlot = this.target.slotIndex;
                    }
                    Sprites.moveAllowed = false;
                    return;
                }
            }
        }
        else if (this.level.passFlags[y][x] >> 1 != 1) {
            Sprites.moveAllowed = false;
        }
    }
    
    /**
     * Chooses the corner slide (slideDir) for the player or type 23 after a refused step;
     * carrying units never slide. It tests both ends of the leading edge, x and x + 3. When no
     * unit blocked, it tests the wall bit (value 1). When a unit blocked, it tests the occupancy
     * bit (value 2), and a non-frozen type 2 gives no slide. Codes for moveInDirection: facing
     * up, 0 slides right and 1 left; down, 2 right and 3 left; left, 0 down and 2 up; right, 1
     * down and 3 up. Example, facing up with the left corner in a wall and the right corner free:
     * 0, so the unit slides right.
     */
    private void chooseSlideDir(final int x, final int y, final int direction) {
        if (this.carrying || (this.unitType != 0 && this.unitType != 23)) {
            return;
        }
        if (x < 0 || x >= this.level.mapWidth * 4 || y < 0 || y >= this.level.mapHeight * 4) {
            return;
        }
        if (!Sprites.moveAllowed) {
            switch (direction) {
                case 0: {
                    // With no unit blocking: if the near corner x is a wall and the far corner x +
                    // 3 is not, the code is 0 (slide right). If the near corner is open, the code
                    // is 1 (slide left) whatever the far corner holds.
                    if (this.target == null) {
                        if ((this.level.passFlags[y][x] & 0x1) == 0x1) {
                            if ((this.level.passFlags[y][x + (Sprite.cellSize << 1) - 1] & 0x1) != 0x1) {
                                this.slideDir = 0;
                            }
                            break;
                        }
                        this.slideDir = 1;
                        break;
                    }
                    if (this.target.unitType == 2 && this.target.mode != 11) {
                        break;
                    }
                    // With a unit blocking, the codes are swapped relative to the wall case. Near
                    // corner occupied and far corner free gives 1; near corner free gives 0.
                    if ((this.level.passFlags[y][x] >> 1 & 0x1) == 0x1) {
                        if ((this.level.passFlags[y][x + (Sprite.cellSize << 1) - 1] >> 1 & 0x1) != 0x1) {
                            this.slideDir = 1;
                        }
                        break;
                    }
                    this.slideDir = 0;
                    break;
                }
                case 1: {
                    if (this.target == null) {
                        if ((this.level.passFlags[y][x] & 0x1) == 0x1) {
                            if ((this.level.passFlags[y][x + (Sprite.cellSize << 1) - 1] & 0x1) != 0x1) {
                                this.slideDir = 2;
                            }
                            break;
                        }
                        this.slideDir = 3;
                        break;
                    }
                    if (this.target.unitType == 2 && this.target.mode != 11) {
                        break;
                    }
                    if ((this.level.passFlags[y][x] >> 1 & 0x1) == 0x1) {
                        if ((this.level.passFlags[y][x + (Sprite.cellSize << 1) - 1] >> 1 & 0x1) != 0x1) {
                            this.slideDir = 3;
                        }
                        break;
                    }
                    this.slideDir = 2;
                    break;
                }
                case 2: {
                    if (this.target == null) {
                        if ((this.level.passFlags[y][x] & 0x1) == 0x1) {
                            if ((this.level.passFlags[y + (Sprite.cellSize << 1) - 1][x] & 0x1) != 0x1) {
                                this.slideDir = 0;
                            }
                            break;
                        }
                        this.slideDir = 2;
                        break;
                    }
                    if (this.target.unitType == 2 && this.target.mode != 11) {
                        break;
                    }
                    if ((this.level.passFlags[y][x] >> 1 & 0x1) == 0x1) {
                        if ((this.level.passFlags[y + (Sprite.cellSize << 1) - 1][x] >> 1 & 0x1) != 0x1) {
                            this.slideDir = 2;
                        }
                        break;
                    }
                    this.slideDir = 0;
                    break;
                }
                case 3: {
                    if (this.target == null) {
                        if ((this.level.passFlags[y][x] & 0x1) == 0x1) {
                            if ((this.level.passFlags[y + (Sprite.cellSize << 1) - 1][x] & 0x1) != 0x1) {
                                this.slideDir = 1;
                            }
                            break;
                        }
                        this.slideDir = 3;
                        break;
                    }
                    if (this.target.unitType == 2 && this.target.mode != 11) {
                        break;
                    }
                    if ((this.level.passFlags[y][x] >> 1 & 0x1) == 0x1) {
                        if ((this.level.passFlags[y + (Sprite.cellSize << 1) - 1][x] >> 1 & 0x1) != 0x1) {
                            this.slideDir = 3;
                        }
                        break;
                    }
                    this.slideDir = 1;
                    break;
                }
            }
        }
        // A unit with queued commands never slides. This overrides any choice made above.
        if (this.queueTop != -1) {
            this.slideDir = -1;
        }
    }
    
    /**
     * Flips opened. With immediate, the final mode (14 open, 15 closed) is set at once. Otherwise a
     * one-tick command 8 and mode 16 play the transition, and a type 9 render sets 14 or 15 when
     * it ends. A type 9 gate also clears or sets tile state on its own tile and on its linked
     * tile.
     */
    public final void toggleOpen(final boolean immediate) {
        this.opened = !this.opened;
        if (this.opened) {
            if (immediate) {
                this.setState(14);
            }
            else {
                this.queueCommand( 8, 1);
                this.setState(16);
                this.mainAnim.selectSequence(3);
            }
            // Opening a type 9 gate clears the mask on both its tiles.
            if (this.unitType == 9) {
                this.level.setMaskAt(this.targetTileX * 4, this.targetTileY * 4, -1);
                this.setTileState(-1);
            }
        }
        else {
            if (immediate) {
                this.setState(15);
            }
            else {
                this.queueCommand( 8, 1);
                this.setState(16);
                this.mainAnim.selectSequence(1);
            }
            // Closing a type 9 gate walls both of its tiles again. Units caught on either tile get
            // command 9 for one tick.
            if (this.unitType == 9) {
                this.level.setMaskAt(this.targetTileX * 4, this.targetTileY * 4, 1);
                this.notifyDoorUnits(this.targetTileX, this.targetTileY);
                this.notifyDoorUnits(this.tileX, this.tileY);
                this.setTileState(1);
            }
        }
    }
    
    /**
     * Gives command 9 for one tick to every unit standing on tile (x, y), except type 9. Each such
     * unit goes to mode 6, and when the command ends it triggers the 3x3 around it; a block does
     * so only if its role chains.
     */
    private void notifyDoorUnits(final int x, final int y) {
        for (int i = 0; i < Sprites.sprites.length; ++i) {
            if (Sprites.sprites[i] != null && Sprites.sprites[i].tileX == x && Sprites.sprites[i].tileY == y && Sprites.sprites[i].unitType != 9) {
                Sprites.sprites[i].queueCommand( 9, 1);
            }
        }
    }
    
    /* Mode 0 triggers the units around the tile, mode 1 sets the highlight if one of them can still be clicked. */
    private void checkNeighbors(final int checkMode, final int centerX, final int centerY) {
        // The offsets visit the 3x3 block row by row from the top left, and the centre tile is
        // included.
        final byte[] columnOffsets = { -1, 0, 1, -1, 0, 1, -1, 0, 1 };
        final byte[] rowOffsets = { -1, -1, -1, 0, 0, 0, 1, 1, 1 };
        for (int length = columnOffsets.length, i = 0; i < length; ++i) {
            final byte cellX = (byte)(centerX + columnOffsets[i]);
            final byte cellY = (byte)(centerY + rowOffsets[i]);
            // The player is not in spriteGrid, so its tile is checked on its own and it replaces
            // whatever unit is found there.
            Sprite unitAt = this.level.spriteAt( cellX, cellY );
            if ( GameCanvas.player.tileX == cellX && GameCanvas.player.tileY == cellY ) {
                unitAt = GameCanvas.player;
            }
            if (checkMode == 0) {
                this.triggerUnit(unitAt);
            }
            else {
                if (checkMode != 1) {
                    continue;
                }
                // highlight is reset at each cell and set to 1 at the first clickable one, which
                // ends the scan, so it stays -1 when none qualify. A cell is clickable when its
                // unit is not the player, not hidden and has primaryUsesLeft above 0.
                this.highlight = -1;
                if (unitAt == null || unitAt.unitType == 0 || unitAt.primaryUsesLeft <= 0 || unitAt.hidden) {
                    continue;
                }
                this.highlight = 1;
                return;
            }
        }
    }
    
    /**
     * Skips units that are neither active nor awake, already in mode 6, or type 16. A dead block
     * sharing the tile is triggered too. Both get command 9 for 2 ticks; when it ends they trigger
     * their own 3x3, so triggers chain.
     */
    private void triggerUnit(final Sprite unit) {
        if (unit == null || ( !unit.active && !unit.awake ) || unit.mode == 6 || unit.unitType == 16) {
            return;
        }
        Sprite unitAt;
        if ( ( unitAt = this.findDeadUnitAt( unit.tileX, unit.tileY ) ) != null && !unitAt.alive && unitAt.unitType == 3 ) {
            unitAt.queueCommand( 9, 2 );
        }
        unit.queueCommand( 9, 2 );
    }
    
    /**
     * Returns the first unit in Sprites.sprites order on tile (x, y) whose alive flag is false, or
     * null if there is none.
     */
    private Sprite findDeadUnitAt(final int x, final int y) {
        for (int i = 0; i < Sprites.sprites.length; ++i) {
            if (Sprites.sprites[i] != null && Sprites.sprites[i].tileX == x && Sprites.sprites[i].tileY == y && !Sprites.sprites[i].alive) {
                return Sprites.sprites[i];
            }
        }
        return null;
    }
    
    /**
     * Only type 8 takes the bonus: its cooldown restarts at Sprites.cooldownTime, keeping it open
     * while the timer runs.
     */
    private static boolean applyBonus(final Sprite unit) {
        if (unit != null && unit.unitType == 8) {
            unit.cooldown = Sprites.cooldownTime;
            return true;
        }
        return false;
    }
    
    /**
     * Draws one frame and also drives the ends of timed modes: deaths, state changes and counters
     * tied to an animation's end happen here. A hidden unit, or one without mainAnim, therefore
     * stops progressing through them. A true result from draw is treated as the end of the
     * sequence. x and y are first moved by -1 and +1, and elevation is taken off y for every type
     * except 7 and 18.
     */
    public final void render(final Graphics g, int elevation, int x, int y) {
        if (this.mainAnim == null) {
            return;
        }
        if (this.hidden) {
            return;
        }
        --x;
        ++y;
        if (this.unitType != 7 && this.unitType != 18) {
            y -= elevation;
        }
    stageSwitch:
        switch (this.unitType) {
            case 0: {
                // The player is drawn 4 pixels left when it carries nothing, and 16 pixels higher
                // while it carries without riding.
                if (!this.carrying) {
                    x -= 4;
                }
                else if (!this.riding) {
                    y -= 16;
                }
                switch (this.mode) {
                    case 0:
                    case 1: {
                        if (this.highlight > 0) {
                            this.tipAnim.selectSequence(0);
                            this.tipAnim.draw(g, x, y);
                        }
                        break;
                    }
                    // These modes fall through to the shared player sequence below and are drawn
                    // at the end.
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 16: {
                        break;
                    }
                    // Mode 5 counts finished loops down in counter. At 0 it ends waiting and
                    // idles.
                    case 5: {
                        if (this.mainAnim.draw(g, x, y)) {
                            --this.counter;
                            if (this.counter == 0) {
                                this.waiting = false;
                                this.setState(0);
                            }
                        }
                        return;
                    }
                    // Use modes select sequence mode + facingDir, so mode 52 facing 1 gives 53.
                    // The shared draw at the end shows them.
                    case 20:
                    case 28:
                    case 36:
                    case 52: {
                        this.mainAnim.selectSequence(this.mode + this.facingDir);
                        break stageSwitch;
                    }
                    // Mode 32 asks for mode 56 when its animation ends. That request still passes
                    // setState's guards.
                    case 32: {
                        this.mainAnim.selectSequence(this.mode + this.facingDir);
                        if (this.engaged) {
                            this.fireAnim.selectSequence(0);
                            this.fireAnim.draw(g, x, y);
                        }
                        if (this.mainAnim.draw(g, x, y)) {
                            this.setState(56);
                        }
                        return;
                    }
                    case 44: {
                        this.mainAnim.selectSequence(this.mode + this.facingDir);
                        if (this.mainAnim.draw(g, x, y)) {
                            System.out.println("SURRENDER END");
                        }
                        return;
                    }
                    case 48: {
                        this.mainAnim.selectSequence(this.mode + this.facingDir);
                        if (this.mainAnim.draw(g, x, y)) {
                            if (this.partner  != null) {
                                this.partner .script.runToEnd();
                                this.partner .die();
                                this.partner  = null;
                                this.setState(0);
                            }
                            System.out.println("SQUAT END");
                        }
                        return;
                    }
                    // Mode 56 asks the level for state 7 unless Sprites.state is already 7 or 12,
                    // or GameCanvas.mode is 3.
                    case 56: {
                        this.mainAnim.selectSequence(this.mode + this.facingDir);
                        if (Sprites.state != 7 && GameCanvas.mode != 3 && Sprites.state != 7 && Sprites.state != 12) {
                            this.level.setState(7);
                        }
                        break stageSwitch;
                    }
                    default: {
                        break stageSwitch;
                    }
                }
                // The shared player sequence is (mode << 2) + facing, with mirrored swapping up
                // with down and left with right. Mode 1 facing 2 with mirrored set gives 4 + 3 =
                // 7.
                int facingDir = this.facingDir;
                if (this.mirrored) {
                    switch (facingDir) {
                        case 0: {
                            facingDir = 1;
                            break;
                        }
                        case 1: {
                            facingDir = 0;
                            break;
                        }
                        case 2: {
                            facingDir = 3;
                            break;
                        }
                        case 3: {
                            facingDir = 2;
                            break;
                        }
                    }
                }
                this.mainAnim.selectSequence((this.mode << 2) + facingDir);
                // Mode 6 ends by hiding the player and setting level state 7 unless that state is
                // already set.
                if (this.mode == 6) {
                    if (this.mainAnim.draw(g, x, y)) {
                        this.hide();
                        if (Sprites.state != 7) {
                            this.level.setState(7);
                        }
                    }
                    return;
                }
                break;
            }
            case 2: {
                // A type 2 unit ends in mode 6, 16 or 32 with sequence 8, 8 + facing or 12 +
                // facing. In each, the script runs to its end and die follows when the animation
                // finishes.
                if (this.mode == 6) {
                    this.mainAnim.selectSequence(8);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                    return;
                }
                if (this.mode == 16) {
                    this.mainAnim.selectSequence(8 + this.facingDir);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                    return;
                }
                if (this.mode == 32) {
                    this.mainAnim.selectSequence(12 + this.facingDir);
                    if (this.engaged) {
                        this.fireAnim.selectSequence(0);
                        this.fireAnim.draw(g, x, y);
                    }
                    if (this.mainAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                    return;
                }
                // A frozen type 2 draws the ice animation at a 2, 4 offset; mode 10 becomes 11
                // when the freeze ends.
                if (this.mode == 10) {
                    this.iceAnim.selectSequence(1);
                    if (this.iceAnim.draw(g, x + 2, y + 4)) {
                        this.setState(11);
                    }
                    return;
                }
                if (this.mode == 11) {
                    this.iceAnim.selectSequence(2);
                    this.iceAnim.draw(g, x + 2, y + 4);
                    return;
                }
                if (this.mode == 17) {
                    this.mainAnim.selectSequence(16 + this.facingDir);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.setState(21);
                    }
                    return;
                }
                if (this.mode == 21) {
                    this.mainAnim.selectSequence(20 + this.facingDir);
                    // animFrame counts frames in mode 21. After more than 4, if the player's
                    // partner is type 23, scene 7 is set and the partner goes idle.
                    ++this.animFrame;
                    if (this.animFrame > 4 && GameCanvas.player != null && GameCanvas.player.partner  != null && GameCanvas.player.partner .unitType == 23 && Sprites.state != 7) {
                        this.level.setState(7);
                        if (GameCanvas.player.partner  != null) {
                            GameCanvas.player.partner .setState(0);
                        }
                        this.animFrame = 0;
                    }
                    this.mainAnim.draw(g, x, y);
                    return;
                }
                if (this.mode == 5) {
                    if (this.mainAnim.draw(g, x, y)) {
                        --this.counter;
                        if (this.counter == 0) {
                            this.waiting = false;
                            this.setState(0);
                        }
                    }
                    return;
                }
                // Other type 2 modes use (mode << 2) + facing, so mode 1 facing 3 gives 7. Fire is
                // drawn over an engaged unit.
                this.mainAnim.selectSequence((this.mode << 2) + this.facingDir);
                this.mainAnim.draw(g, x, y);
                if (this.engaged) {
                    this.fireAnim.selectSequence(0);
                    this.fireAnim.draw(g, x, y);
                }
                return;
            }
            case 3: {
                if (this.mode == 6) {
                    // A frozen (iced) block in mode 6 plays the ice break instead of fire; both
                    // end in die().
                    if (this.iced) {
                        y += 4;
                        ++x;
                        this.iceAnim.selectSequence(4);
                        if (this.iceAnim.draw(g, x, y)) {
                            this.script.runToEnd();
                            this.die();
                        }
                        break;
                    }
                    this.mainAnim.selectSequence(0);
                    this.fireAnim.selectSequence(0);
                    this.mainAnim.draw(g, x, y);
                    if (this.fireAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                    break;
                }
                // Burning block: command 10 puts it in mode 7 (sequence 3), which leads to mode 8
                // (sequence 4), and then its script runs to its end and die follows. Mode 32 joins
                // the same path at mode 8.
                if (this.mode == 7) {
                    this.mainAnim.selectSequence(3);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.setState(8);
                    }
                    return;
                }
                if (this.mode == 8) {
                    this.mainAnim.selectSequence(4);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                    return;
                }
                if (this.mode == 32) {
                    this.mainAnim.selectSequence(3);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.setState(8);
                    }
                    return;
                }
                // Freezing: mode 10 marks the block iced and plays ice sequence 0, then leaves it
                // frozen in mode 11 with ice sequence 3.
                if (this.mode == 10) {
                    y += 4;
                    ++x;
                    this.iced = true;
                    this.iceAnim.selectSequence(0);
                    if (this.iceAnim.draw(g, x, y)) {
                        this.setState(11);
                    }
                    return;
                }
                if (this.mode == 11) {
                    y += 4;
                    ++x;
                    this.iceAnim.selectSequence(3);
                    this.iceAnim.draw(g, x, y);
                    return;
                }
                // Modes 50 and 51 hold the last frame of a dead block, without and with ice.
                if (this.mode == 50) {
                    this.mainAnim.selectSequence(1);
                    this.mainAnim.draw(g, x, y);
                    return;
                }
                if (this.mode == 51) {
                    this.iceAnim.selectSequence(6);
                    this.iceAnim.draw(g, x, y);
                    return;
                }
                // A block that stops being alive plays its last sequence, then goes to mode 51 if
                // iced or 50 otherwise, clears its tile state and sets counter -1.
                if (this.iced) {
                    y += 4;
                    ++x;
                    this.iceAnim.selectSequence(5);
                    if (this.iceAnim.draw(g, x, y) && !this.alive) {
                        this.setState(51);
                        this.setTileState(-1);
                        this.counter = -1;
                    }
                    break;
                }
                if (this.alive) {
                    this.mainAnim.selectSequence(0);
                }
                else {
                    this.mainAnim.selectSequence(2);
                }
                if (this.mainAnim.draw(g, x, y) && !this.alive) {
                    this.setState(50);
                    this.setTileState(-1);
                    this.counter = -1;
                }
                return;
            }
            case 25: {
                // No break: type 25 shifts by 4, 4 and continues as types 5, 20 and 31.
                x += 4;
                y += 4;
            }
            case 5:
            case 20:
            case 31: {
                this.mainAnim.selectSequence(0);
                break;
            }
            // Type 6 is drawn 5 pixels lower. Pressed, it shows sequence 1 through the shared
            // draw; unpressed, it draws sequence 0 here.
            case 6: {
                y += 5;
                if (this.opened) {
                    this.mainAnim.selectSequence(1);
                    break;
                }
                this.mainAnim.selectSequence(0);
                this.mainAnim.draw(g, x, y);
                return;
            }
            // Type 7 shows sequence 0 in mode 14 and sequence 1 in mode 15.
            case 7: {
                if (this.mode == 14) {
                    this.mainAnim.selectSequence(0);
                    break;
                }
                if (this.mode == 15) {
                    this.mainAnim.selectSequence(1);
                }
                break;
            }
            // While open and not attacked: a positive counter counts finished loops; at 0 or below
            // it counts down each frame to -amount, then restarts at amount / 10. Example, amount
            // 30: 3 loops, 30 frames, then 3 again. amount 0 sets counter 2 before the decrement.
            // This type draws itself.
            case 8: {
                if (this.opened && !this.attacked) {
                    if (this.counter > 0) {
                        this.mainAnim.selectSequence(0);
                        if (this.mainAnim.draw(g, x, y) && this.amount != 0) {
                            --this.counter;
                            return;
                        }
                    }
                    else {
                        if (this.amount == 0) {
                            this.counter = 2;
                        }
                        --this.counter;
                        if (this.counter == -this.amount) {
                            this.counter = this.amount / 10;
                        }
                    }
                }
                return;
            }
            case 9: {
                switch (this.mode) {
                    case 14: {
                        this.mainAnim.selectSequence(2);
                        this.mainAnim.draw(g, x, y);
                        break;
                    }
                    case 15: {
                        this.mainAnim.selectSequence(0);
                        this.mainAnim.draw(g, x, y);
                        break;
                    }
                    case 16: {
                        if (this.mainAnim.draw(g, x, y)) {
                            if (!this.opened) {
                                this.setState(15);
                            }
                            else {
                                this.setState(14);
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Type 10 plays sequence 0 in mode 7 and moves on to mode 8. Mode 8 plays sequence 1,
            // then its script runs to its end and die follows. Other modes draw nothing.
            case 10: {
                if (this.mode == 7) {
                    this.mainAnim.selectSequence(0);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.setState(8);
                        return;
                    }
                }
                else if (this.mode == 8) {
                    this.mainAnim.selectSequence(1);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                }
                return;
            }
            case 14: {
                y += 6;
                break;
            }
            case 17:
            case 18:
            case 22:
            case 33:
            case 34: {
                this.mainAnim.selectSequence(this.counter);
                break;
            }
            // Type 21 burns like a block: mode 7 plays sequence 1, mode 8 plays sequence 2 and
            // then die follows. Otherwise it shows sequence 0.
            case 21: {
                if (this.mode == 7) {
                    this.mainAnim.selectSequence(1);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.setState(8);
                    }
                    return;
                }
                if (this.mode == 8) {
                    this.mainAnim.selectSequence(2);
                    if (this.mainAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                    return;
                }
                this.mainAnim.selectSequence(0);
                break;
            }
            case 23: {
                // No break: type 23 draws its tip, then continues into the type 28 sequence
                // choice.
                if (this.highlight > 0) {
                    this.tipAnim.selectSequence(0);
                    this.tipAnim.draw(g, x, y);
                }
            }
            // Types 23 and 28 map mode to a block of four sequences chosen by facing: mode 0 to 0,
            // 1 to 4, 49 to 8, 48 to 12 and 36 to 20. Other modes keep whatever sequence was
            // selected last. Type 23 is drawn 2 pixels left and returns here.
            case 28: {
                switch (this.mode) {
                    case 0: {
                        this.mainAnim.selectSequence(this.facingDir);
                        break;
                    }
                    case 1: {
                        this.mainAnim.selectSequence(4 + this.facingDir);
                        break;
                    }
                    case 36: {
                        this.mainAnim.selectSequence(20 + this.facingDir);
                        break;
                    }
                    case 48: {
                        this.mainAnim.selectSequence(12 + this.facingDir);
                        break;
                    }
                    case 49: {
                        this.mainAnim.selectSequence(8 + this.facingDir);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (this.unitType == 23) {
                    this.mainAnim.draw(g, x - 2, y);
                    return;
                }
                break;
            }
            // Type 24: in modes 0 and 1 an opened unit shows the wait frame once. Otherwise mode 1
            // uses sequence 2 facing left or right and sequence 3 facing up or down. Mode 6 plays
            // its explosion and then die follows.
            case 24: {
                if (this.mode == 0) {
                    if (this.opened) {
                        this.renderWaitFrame(g, x, y);
                        return;
                    }
                    this.mainAnim.selectSequence(0);
                    break;
                }
                if (this.mode == 6) {
                    this.fireAnim.selectSequence(0);
                    if (this.fireAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                    return;
                }
                if (this.mode == 1) {
                    if (this.opened) {
                        this.renderWaitFrame(g, x, y);
                        return;
                    }
                    if (this.facingDir != 0 && this.facingDir != 1) {
                        this.mainAnim.selectSequence(2);
                        break;
                    }
                    this.mainAnim.selectSequence(3);
                }
                break;
            }
            case 26: {
                y += 4;
                ++x;
                // In mode 21, counter rises once per frame after the aim sequence. From 6 on the
                // shot resolves and cannonShotPending is cleared; updateAI triggers the target area when it
                // reads 8. With a leader in state 0, 8 or 14 on this row at exactly 6, the leader
                // goes to 9. Any other mode resets counter to 0.
                if (this.mode == 21) {
                    // During a special stage the cannon aims with sequence 5 whatever its facing.
                    if ( Sprites.specialStageActive ) {
                        this.mainAnim.selectSequence(5);
                    }
                    else {
                        this.mainAnim.selectSequence(1 + this.facingDir);
                    }
                    if ( !this.opened && this.mainAnim.draw( g, x, y ) ) {
                        this.opened = true;
                        this.fireAnim.selectSequence(0);
                    }
                    if ( this.opened ) {
                        this.mainAnim.selectSequence(0);
                        this.mainAnim.draw( g, x, y );
                        if ( this.counter > 5 ) {
                            Sprite.cannonShotPending = false;
                            if ( Sprites.specialStageActive && Sprites.specialStage != null && ( Sprites.specialStage.mode == Settings.MODE_WALK || Sprites.specialStage.mode == Settings.MODE_ATTACK || Sprites.specialStage.mode == Settings.MODE_RISE ) && Sprites.specialStage.tileY == this.tileY && this.counter == 6 ) {
                                this.opened = false;
                                this.setState(0);
                                if ( Sprites.specialStage != null ) {
                                    Sprites.specialStage.setMode(Settings.MODE_HIT);
                                    Settings.cannonCharge = 0;
                                }
                            }
                            else if ( Sprites.specialStageActive ) {
                                this.opened = false;
                                this.setState(0);
                                Settings.cannonCharge = 0;
                            }
                            else if ( !Sprites.specialStageActive ) {
                                // Outside a special stage the shot is drawn offset by twice tileW
                                // and tileH, with signs set by facing. The cannon idles when that
                                // animation ends.
                                switch ( this.facingDir ) {
                                    case 0: {
                                        if ( this.fireAnim.draw( g, x - this.level.tileW * 2, y - this.level.tileH * 2 ) ) {
                                            this.opened = false;
                                            this.setState(0);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if ( this.fireAnim.draw( g, x + this.level.tileW * 2, y + this.level.tileH * 2 ) ) {
                                            this.opened = false;
                                            this.setState(0);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if ( this.fireAnim.draw( g, x - this.level.tileW * 2, y + this.level.tileH * 2 ) ) {
                                            this.opened = false;
                                            this.setState(0);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if ( this.fireAnim.draw( g, x + this.level.tileW * 2, y - this.level.tileH * 2 ) ) {
                                            this.opened = false;
                                            this.setState(0);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // counter rises once per frame after the aim sequence has finished.
                        ++this.counter;
                    }
                    return;
                }
                this.counter = 0;
                this.mainAnim.selectSequence(0);
                break;
            }
            // Type 27 lowers counter each frame while it is above -amount. Its sequence is 1 +
            // counter / amount, using Java's integer division. With amount 10 that gives 4 at
            // counter 30, 1 from 9 down to -9, and 0 once it reaches -10; on the next frame opened
            // turns false.
            case 27: {
                if (this.counter > -this.amount) {
                    --this.counter;
                    this.opened = true;
                }
                else {
                    this.opened = false;
                }
                if (this.amount != 0) {
                    this.mainAnim.selectSequence(1 + this.counter / this.amount);
                    break;
                }
                this.mainAnim.selectSequence(this.amount);
                break;
            }
            case 29: {
                y += 4;
                ++x;
                if (this.mode == 0) {
                    this.mainAnim.selectSequence(0);
                    break;
                }
                if (this.mode == 6) {
                    this.mainAnim.selectSequence(1);
                    if (this.fireAnim.draw(g, x, y)) {
                        this.script.runToEnd();
                        this.die();
                    }
                }
                break;
            }
            case 100: {
                // Type 100 plays one sequence and hides itself when the sequence ends.
                this.mainAnim.selectSequence(0);
                if (this.mainAnim.draw(g, x, y)) {
                    this.hide();
                }
                // Acts on frame 1 of its sequence. The player on the tile gets command 9 for one
                // tick. In challenge mode, a type 8 unit there takes the bonus instead of being
                // triggered; anything else is triggered.
                if (this.mainAnim.frameIndex == 1) {
                    if (this.tileX == GameCanvas.player.tileX && this.tileY == GameCanvas.player.tileY) {
                        GameCanvas.player.queueCommand( 9, 1);
                    }
                    if (Sprites.challengeMode && applyBonus(this.level.spriteAt(this.tileX, this.tileY))) {
                        return;
                    }
                    this.triggerUnit(this.level.spriteAt(this.tileX, this.tileY));
                }
                return;
            }
            default: {
                break;
            }
        }
        // Types 3 and 9 and mode 5 draw themselves above; every other path draws here.
        if (this.mode != 5 && this.unitType != 3 && this.unitType != 9) {
            this.mainAnim.draw(g, x, y);
            if (this.unitType == 0) {
                Sprites.setClipArea(g);
                g.setColor(16711680);
            }
        }
    }
    
    /**
     * Plays mainAnim sequence 1 and clears opened when it finishes, so a type 24 unit goes back to
     * its normal frames afterwards.
     */
    private void renderWaitFrame(final Graphics g, final int x, final int y) {
        this.mainAnim.selectSequence(1);
        if (this.mainAnim.draw(g, x, y)) {
            this.opened = false;
        }
    }
    
    /**
     * Scans rows tileY - range to tileY + range - 1 and columns tileX + range down to
     * tileX - range + 1, a 2 * range wide square offset from centre. With range 2 around (10,10)
     * that is rows 8 to 11 and columns 12 down to 9. A type 0, 2 or 3 unit on this tile or one
     * next to it (Manhattan distance under 2) sets this unit off: mode 6 and a trigger of the 3x3
     * around. If the player's type 24 partner stands on this tile, that partner is only detached
     * instead. Otherwise, unless noChase is set, one tile step toward the unit found is queued and
     * true is returned. Nothing happens in mode 6.
     */
    private boolean scanAndAttack(final int range, final boolean noChase) {
        boolean chased = false;
        if ( this.mode != 6 ) {
            final int firstRow = this.tileY - range;
            final int firstColumn = this.tileX + range;
            Sprite unit = null;
            for ( int i = firstRow; i < this.tileY + range; ++i ) {
                for ( int j = firstColumn; j > this.tileX - range; --j ) {
                    unit = this.level.spriteAt( j, i );
                    if ( j == GameCanvas.player.tileX && i == GameCanvas.player.tileY ) {
                        unit = GameCanvas.player;
                    }
                    if ( unit != null && ( unit.unitType == 2 || unit.unitType == 0 || unit.unitType == 3 ) ) {
                        // A Manhattan distance below 2 means this tile or one of the four beside
                        // it. Diagonal neighbours count as far away and are chased instead.
                        if ( Math.abs( unit.tileX - this.tileX ) + Math.abs( unit.tileY - this.tileY ) < 2 ) {
                            if ( GameCanvas.player.partner != null && GameCanvas.player.partner .unitType == 24 && GameCanvas.player.partner .tileX == this.tileX && GameCanvas.player.partner .tileY == this.tileY ) {
                                GameCanvas.player.partner .spawned = false;
                                GameCanvas.player.partner .onScreen = false;
                                GameCanvas.player.partner  = null;
                            }
                            else {
                                this.setState(6);
                                this.checkNeighbors(0, this.tileX, this.tileY);
                            }
                        }
                        else if ( !noChase ) {
                            if ( unit.tileX < this.tileX ) {
                                this.queueCommand( 1, 4 );
                                this.queueCommand( 0, 2 );
                                this.setState(1);
                                chased = true;
                                break;
                            }
                            if ( unit.tileX > this.tileX ) {
                                this.queueCommand( 1, 4 );
                                this.queueCommand( 0, 3 );
                                this.setState(1);
                                chased = true;
                                break;
                            }
                            if ( unit.tileY > this.tileY ) {
                                this.queueCommand( 1, 4 );
                                this.queueCommand( 0, 1 );
                                this.setState(1);
                                chased = true;
                                break;
                            }
                            if ( unit.tileY < this.tileY ) {
                                this.queueCommand( 1, 4 );
                                this.queueCommand( 0, 0 );
                                this.setState(1);
                                chased = true;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return chased;
    }
    
    /**
     * Releases the image of each animation that was loaded and drops that image through
     * Sprites.unloadImage, using the animation's label.
     */
    public final void releaseAnimations() {
        if (this.mainAnim != null) {
            this.mainAnim.releaseImage();
            Sprites.unloadImage(this.mainAnim.label);
        }
        if (this.fireAnim != null) {
            this.fireAnim.releaseImage();
            Sprites.unloadImage(this.fireAnim.label);
        }
        if (this.iceAnim != null) {
            this.iceAnim.releaseImage();
            Sprites.unloadImage(this.iceAnim.label);
        }
        if (this.tipAnim != null) {
            this.tipAnim.releaseImage();
            Sprites.unloadImage(this.tipAnim.label);
        }
    }
}
