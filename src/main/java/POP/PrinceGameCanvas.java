/*
 * Runs the whole game on one canvas. A thread started by the constructor plays the intro, loads
 * the shared assets and then loops on renderFrame, whose repaint and serviceRepaints run paint on
 * the spot; paint turns key state into per-frame edges and dispatches on gameState to one routine
 * per screen. Nearly all state is static and shared by these routines: menus return through a
 * small state stack, messages pass through timed or key-wait states, and level maps are turned
 * into cached tile images that scroll through a wrapping back buffer. Actors sit in per-layer
 * arrays that are updated and drawn each gameplay frame, cutscenes run from a byte script, and
 * settings and progress live in one record-store record.
 */
package POP;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: main loop, menus, level loading and rendering.
 */
class PrinceGameCanvas extends GameCanvas implements Runnable {

    /**
     * Set by the constructor so static code can reach the one canvas.
     */
    static PrinceGameCanvas instance;
    /**
     * Shared by the intro stripes, rain, sparks and fountain, so their sequences interleave.
     */
    static Random random = new Random();
    static String appVersion = "x.x.x";

    private static String versionKey = "MIDlet-Version";

    private static String recordStoreName = "POPWW"; // name of record store to save app settings

    private static String[] splashTexts = {
            "\u00a9 2004 Acme Games.\nAll Rights Reserved.\nAcme Games\nand the Acme Games logo\nare trademarks of Acme Games\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Globex Entertainment\nin the US\nand/or other countries.",
            "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.",
            "www.product.example"
    };

    /**
     * Alpha levels reported by the display, read once in initAssets.
     */
    static int alphaLevels;

    /**
     * Screen selector for paint: 1 intro logo, 2 splash, 4 loading bar, 5 press-a-key, 6 menu, 7
     * stats, 8 cutscene viewer, 9 help, 10 credits, 11 chapter list, 12 level list, 14 time attack
     * loading, 15 level start, 16 gameplay, 17 pause, 18 ending, 19 results, 20 timed message, 21
     * key-wait message, 22 final unlock step. Setting it to 0 ends the run loop.
     */
    static int gameState;
    static int messageReturnState; // state the message was shown from
    static int messageNextState; // state to switch to after the message

    static int stateFrames = 0; // frames painted in the current state
    static boolean keysLocked = false;
    static volatile boolean paused = false; // set by the host's hide and show notices, read by the game loop
    /**
     * Reentrancy guard for paint; it is cleared on every exit path, including exceptions.
     */
    static boolean drawing = false;

    static SpriteSheet introLogo; // intro logo
    static SpriteSheet splashLogo; // splash logo
    static SpriteSheet fnt; // font
    static SpriteSheet[] uiSprites; // misc sprites (title, hud, skins)
    static SpriteSheet[] skinGfx; // tile sheets of the current level
    /**
     * Eighteen sheets loaded from /s2; sheet 0 carries nine palettes, sheet 9 holds HUD icons and
     * page arrows, and sheet 15 holds the animated slot item.
     */
    static SpriteSheet[] objectSprites;

    static Actor cam; // camera
    /**
     * The single player actor, built in loadLevelData and also stored in Actor.prince; levels
     * reuse it and place it again instead of creating a new one.
     */
    static Actor prince;

    // key sequence that toggles the hard mode in the main and options menus
    private static int[] comboKeys = {262144, 524288, 2, 8};
    /**
     * How many keys of comboKeys have been matched in a row; a wrong key or a gap over 2 s sets it
     * back to 0.
     */
    private static int comboIndex = 0;
    private static long comboStartTime = 0L;
    /**
     * Hard mode: unlocks all content, and during gameplay '*' refills health and sand while '7'
     * ends the level or stage.
     */
    private static boolean hard = false;

    static int levelEndState = 0; // 0 - playing, 1 - level done, 2 - time is over
    /**
     * Frames the top 29 px strip has been blacked in the current story level. Level start resets
     * it; skipping a cutscene sets it to 500, which is above every limit in headerLimits.
     */
    private static int headerFrames = 0;
    /**
     * Per-level frame limits for the top strip, indexed by currentLevel 0..8. A -1 entry never
     * passes headerFrames < -1, so that level never gets the strip.
     */
    private static int[] headerLimits = {260, -1, 140, -1, -1, -1, 100, -1, 80, -1};
    private static boolean comboOn = false;
    /**
     * Frame-length multiplier: run waits delay*1000/13 ms per frame, which is 76 ms at 1 (integer
     * division), about 13 frames a second.
     */
    static int delay = 1;

    /**
     * When set, the camera follows this actor instead of the player and uses the centered offset.
     */
    static Actor focusActor = null;
    static boolean hintsOn = true;

    /**
     * -1 sets every bit to force a full redraw. Each screen uses its own low bits and clears them
     * once drawn.
     */
    static int redrawFlags = -1; // redraw flags

    // menus: [0] title, [1 .. length-3] items, [length-2] left soft key, [length-1] right soft key
    // 0x10000 marks a disabled item, 0x20000 a hidden one
    static int[][] menus = {{44, 1, 2, 3, 4, 5, 6, 7, 44, 32}, {1, 9, 8, 31, 32}, {2, 11, 10, 31, 32},
            {3, 12, 14, 16, 31, 32}, {5, 18, 19, 20, 31, 32}, {44, 22, 3, 20, 23, 24, 7, 31, 32}, {25, 26, 27, 31, 32},
            {28, 29, 30, 44, 32}, {38, 39, 40, 31, 32}, {41, 42, 43, 31, 32}};

    static String resourcePath; // path to the BIN file
    static int count; // number of elements in the BIN
    /**
     * Offsets count from the end of the header (2 + 4*count bytes); entry i runs to offs[i+1], so
     * only count-1 entries can be read.
     */
    static int[] offs; // offsets of elements in the BIN file
    static byte[][] data; // BIN if preloaded

    static boolean soundOn = false;
    static boolean vibrationOn = true;
    /**
     * Twenty-two sound streams from entries 6..27 of /d2; a slot stays null if its entry was
     * missing.
     */
    static ByteArrayInputStream[] sounds;
    /**
     * At most one player exists at a time; playSound and stopSound close it before anything new
     * starts.
     */
    static Player player;
    /**
     * Time of the last vibration; playSound(-1) does nothing until 500 ms have passed since it.
     */
    static long lastBuzz = 0L;
    /**
     * playSound always passes mimes[2] to Manager.createPlayer.
     */
    static String[] mimes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

    /**
     * Gameplay tick, advanced by updateActors unless time is stopped; saved and restored with the
     * checkpoint cache and used for the animated HUD slot.
     */
    static int ticks;
    /**
     * Start time of the current frame, or of a load, used by waitUntil.
     */
    static long frameStart;
    static boolean pendingReplay;

    /**
     * Graphics of the paint call in progress, null between paints; every draw routine that writes
     * to the screen uses it.
     */
    static Graphics currentGraphics;

    /**
     * Intro frame counter: playIntro counts it from -1 up to 118, and drawLogoFrame acts only on
     * values 10..19.
     */
    static int intro = -1;
    /**
     * One color per intro stripe band; drawStripes reads pal[0..cnt-1] with cnt at most 8.
     */
    static int[] pal = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};

    // pairs of left/right x for the intro stripes, 20 pairs per color
    static int[] stripes = new int[320];

    static int load = -1; // loading progress or -1 if not loading
    /**
     * Number of loading-bar segments already lit, so each frame fills only the new ones.
     */
    static int barDrawn = 0;

    /**
     * State stack of eight levels, kept as three parallel arrays (state, menu, selection).
     */
    static int[] stackState = new int[8];
    static int[] stackMenu = new int[8];
    static int[] stackSelection = new int[8];
    /**
     * Index of the top stack entry; -1 means empty. pushState increments before writing.
     */
    static int sp = -1;

    static int menuIndex; // which menu to show
    static int selectedItem; // selected item
    static int[] currentMenu;
    static int itemCount; // visible items
    static int selectable; // enabled items
    static int fontDrawCount = 0;

    /**
     * Page range and current page, shared by the splash, help and cutscene-viewer screens; paging
     * wraps from lastPage back to firstPage.
     */
    static int firstPage = 0;
    static int lastPage = 1;
    static int page;
    /**
     * False when the current viewer page is still locked; its text and actors are then not shown.
     */
    private static boolean pageUnlocked;

    /**
     * Scroll y of each of the 81 credit lines, or -1 for spacer lines; values only grow with the
     * index.
     */
    static int[] creditLineY;
    /**
     * Total scroll length; creditsOffset wraps to 0 at this value.
     */
    static int creditsHeight;
    /**
     * Scroll position in pixels from the top of the credits.
     */
    static int creditsOffset;
    /**
     * 8-px credit row last rendered into the back buffer, -1 to force the next one.
     */
    static int creditsLastRow;
    /**
     * Slot 0..23 of the back-buffer ring that receives the next credit row.
     */
    static int creditsRow;
    /**
     * Scroll speed in 1/256 px per frame: 512 is 2 px, 2048 is 8 px.
     */
    static int creditsSpeed;

    static int unlocked = 1; // levels unlocked
    /**
     * Story level index 0..9. loadLevel also takes map 10 for time attack and map 11 for the menu
     * background.
     */
    static int currentLevel = 0;
    static int chapterMax;
    /**
     * Chapter shown in the chapter list; three levels per chapter, so level 7 is in chapter 2.
     */
    static int chapter;

    /**
     * Frames played in the level; the results screen subtracts one point per 10 frames.
     */
    static int elapsedFrames;
    static int comboHits;
    static int kills;
    static int retries;
    static int levelScore;

    /**
     * Best levelScore per story level, saved in the record store.
     */
    static int[] bestLevelScores = new int[10];
    /**
     * Rating thresholds per level: below parLow gives text 107, below parHigh 108, otherwise 109.
     */
    static short[] parLow = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    static short[] parHigh = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};

    /**
     * True while the time attack mode runs; gameplay then goes through updateTimeAttack.
     */
    static boolean timeAttack = false;
    /**
     * Highest time attack stage allowed, 1..15; finishing a lower stage returns to the menu.
     */
    static int stageLimit = 1;
    /**
     * Current time attack stage, 1..15; 0 while stage-0 (shared) script records are parsed.
     */
    static int stage = 0;
    /**
     * Time attack phase: 0 stage intro, 1 running, 2 stage results, 3 run ending.
     */
    static int taPhase = 0;
    /**
     * Frame counter for the current time attack phase; its meaning differs per phase.
     */
    static int taTimer = 0;
    /**
     * Values carried from one stage to the next and saved, so a run can be continued.
     */
    static int savedHealth = 0;
    static int savedSand = 0;
    static int savedTime = 0;
    static int savedScore = 0;
    /**
     * Time attack clock, minus one per running frame; the HUD shows timeLeft/10 as seconds, so 600
     * reads 1:00.
     */
    static int timeLeft = 0;
    /**
     * Running score of the current time attack run; bestScore keeps the highest.
     */
    static int totalScore = 0;
    static int bestScore = 0;
    static int taKills = 0;
    static int timeBonus = 0;
    static int stageScore = 0;
    /**
     * Asks the next gameplay frame to blank the screen and repaint the whole HUD.
     */
    static boolean clearScreen = false;

    /**
     * Which ending picture and text set is shown, or -1 for a level without one.
     */
    static int endingIndex = 0;
    static int endingTick = 0;
    /**
     * Ending arrays, indexed by endingIndex: first text id, number of text pages, and picture
     * frame in uiSprites[3].
     */
    static final int[] endingTexts = {22, 26, 28, 30, 32, 36, 40};
    static final int[] endingPhases = {4, 2, 2, 2, 4, 4, 3};
    static final int[] endingSprites = {0, 1, 4, 0, 2, 3, 0};

    /**
     * Set when the results screen stored a new best score for the level.
     */
    static boolean isNewBest;

    /**
     * Message shown by states 20 and 21, with its length and start time; a start of -1 means not
     * yet drawn.
     */
    private static String messageText;
    private static long messageDuration;
    private static long messageStart;

    /**
     * Bit 0 top bar, bit 1 notice text, 0x10000 bottom panel, 0x20000 health bar, 0x40000 sand
     * bar, 0x80000 power icon. drawHud clears them all after drawing.
     */
    static int paintFlags = -1; // hud dirty flags
    /**
     * Item last drawn in each of the three slots; -1 forces a redraw, and the animated item is
     * stored as -1 so it redraws every frame.
     */
    static int[] slotPrev = {0, 0, 0};
    /**
     * Cutscene pages already granted by completing levels; only the first completion of a level
     * opens its page.
     */
    static int bonusMask = 0;

    /**
     * Top-bar notice text id, the id last drawn, and the frames it has left.
     */
    static int noticeText = -1;
    static int noticeShown = -1;
    static int noticeTimer = 0;

    /**
     * Health bar length last drawn, -1 before the first draw so the first value does not blink.
     */
    static int barPrev = -1;
    /**
     * Flash countdown: odd values draw the white flash over healthFlashFrom..healthFlashTo+2.
     */
    static int healthBlink = 0;
    static int healthFlashFrom;
    static int healthFlashTo;
    /**
     * Sand bar counterparts of the health bar fields.
     */
    static int sandBarPrev = -1;
    static int sandBlink = 0;
    static int sandFlashFrom;
    static int sandFlashTo;
    /**
     * Power state last drawn, so the icon is redrawn only when Actor.powerActive changes.
     */
    static boolean powerShown = false;

    /**
     * Black curtain bands over the HUD area in 8-px steps up to 4; curtainState 0 off, 1 closing,
     * 2 held, 3 opening.
     */
    static int curtainSize = 0;
    static int curtainState = 0;
    /**
     * Level text id of the tip panel shown at the bottom, -1 for none; while shown, the view is
     * clipped above y 172.
     */
    static int tipText = -1;

    /**
     * Actor lists by layer: -1 background (48), 0 floor (48), 1 and 2 main (128), 3 foreground
     * (128). Each count is the number of used slots at the front.
     */
    static Actor[] backgroundActors;
    static int backgroundCount;
    static Actor[] floorActors;
    static int floorCount;
    static Actor[] actors;
    static int actorCount;
    static Actor[] foregroundActors;
    static int foregroundCount;
    static Actor[] enemies;
    static int enemyCount;
    /**
     * Remaining collectibles; a time attack stage ends when this and enemyCount reach 0.
     */
    static int collectibleCount;
    /**
     * Main-layer actors of type 10, also listed in actors.
     */
    static Actor[] blockers;
    static int blockerCount;

    /**
     * Attribute byte per layer-A tile id, from /d2 entry 5.
     */
    static byte[] tileAttributes = null;
    /**
     * Map size in 16-px tiles and its cell count, from the layer-A id entry.
     */
    static int mapW = 0;
    static int mapH = 0;
    static int tileCount = 0;
    /**
     * Back layer: tile id per palette slot, and per cell a slot index; the per-cell array is
     * released by resetLevel.
     */
    static short[] backTileIds = null;
    static byte[] backLayer = null;
    /**
     * Layers A and B before merging: tile ids per slot and per-cell slot indexes. buildTileImages
     * consumes them and nulls them.
     */
    static short[] layerATiles = null;
    static byte[] layerAMap = null;
    static short[] layerBTiles = null;
    static byte[] layerBMap = null;
    /**
     * Per map cell, the index of its merged tile image, or -1; attribute byte per merged image.
     */
    static short[] tileImageIndex = null;
    static byte[] tileImageAttr = null;
    /**
     * Number of merged images actually built, at most 256.
     */
    static int cachedTileCount;
    static int[] tileKeys;
    /**
     * Merged tile images and back-tile images drawn by drawTile.
     */
    static Image[] tileImages;
    static Image[] backTileImages;
    /**
     * Map index whose graphics are loaded, -1 for none; 11 is the menu background map.
     */
    static int currentLevelGfx = -1;

    static int[][] cache; // saved actor states for restarting a level
    static int cacheUsed;
    static int cachedLevel = -1;
    /**
     * Tick count at the checkpoint, put back by restoreCache.
     */
    static int cacheTicks;
    /**
     * Checkpoint respawn position in 8-bit fixed point, -1 while no checkpoint exists; the script
     * start position is used then.
     */
    static int spawnX = -1;
    static int spawnY = -1;
    static boolean spawnFacing = false;
    /**
     * Script command replayed with parameter 1 after each rebuild from the checkpoint, 0 for none.
     */
    static int spawnCommand = 0;
    /**
     * True only inside parseLevelScript, so only script-created actors get serials and can be
     * cached.
     */
    static boolean cacheEnabled;
    /**
     * Next serial handed out during parsing; parsing restarts it at 0, so a re-parse gives the
     * same serials in the same order.
     */
    static int serialCounter;
    /**
     * Serials of actors removed since the level was built; the saved copy marks those not to
     * recreate after the checkpoint.
     */
    static int removedCount;
    static int[] removedSerials = new int[128];
    static int savedRemovedCount;
    static int[] savedRemovedSerials = new int[128];
    /**
     * 1 once the script placed the player.
     */
    static int princePlaced = 0;
    static byte[] actorScript = null;
    static byte[] cutsceneData;

    static boolean cutscene = false;
    /**
     * Cutscene bar and start counter: 19 at start and lowered by 2 per frame by the overlay; at 9
     * the scene set-up runs, at 9 or more the script does not run, and 0 means fully open.
     */
    static int cutsceneFade;
    static int cutsceneIndex;
    /**
     * Script offsets within cutsceneData: start of the current block, its end, and the next
     * opcode.
     */
    static int scriptPos;
    static int scriptEnd;
    static int scriptCursor;
    /**
     * Opcodes run so far; a rewound wait opcode is not counted.
     */
    static int replayStepCount;
    /**
     * Frames to wait before reading the next opcode.
     */
    static int replayWait;
    /**
     * Cutscene camera position in the same negated fixed point as cam, its destination and steps
     * left for the move.
     */
    static int camX;
    static int camY;
    static int camDestX;
    static int camDestY;
    static int moveSteps;
    /**
     * Sixteen cutscene actor slots addressed by the script; slot 0 is the one the player takes
     * over when the scene ends.
     */
    static Actor[] cutsceneActors;
    /**
     * Thirty-two byte-valued script variables, set by opcode 46 and added to animation ids by
     * opcode 27.
     */
    static int[] cutsceneVars;
    /**
     * x of the caret drawn above the hint text, negative for none.
     */
    static int pointerX;
    /**
     * Frames until the hint text disappears, counted only while the bars are open.
     */
    static int hintTimer;
    static int hintText;
    /**
     * Camera lock set by command 254; the target then moves to -camLock in 4-px steps.
     */
    static boolean camLocked = false;
    static int camLockX;
    static int camLockY;
    /**
     * Frames each direction has been held, capped in effect at 6 by updateCameraTarget.
     */
    static int leftHeld = 0;
    static int rightHeld = 0;
    static int upHeld = 0;
    static int downHeld = 0;
    /**
     * Where the camera should be, in negated 8-bit fixed point; drawWorldView eases cam toward it.
     */
    static int cameraTargetX;
    static int cameraTargetY;

    /**
     * Scroll position in pixels that the back buffer currently shows.
     */
    static int scrollX = 0;
    static int scrollY = 0;
    /**
     * Map column and row held by the first buffer column and row.
     */
    static int camTileX = 0;
    static int camTileY = 0;
    /**
     * Ring position of that first column and row inside the 12x14-tile buffer.
     */
    static int wrapX = 0;
    static int wrapY = 0;
    /**
     * Forces scrollTo to redraw all buffer tiles; set whenever something else has drawn into the
     * buffer.
     */
    static boolean rebuildView = false;

    /**
     * 192x224 back buffer, 12x14 tiles of 16 px: the scrolling tile ring during play, and the
     * compose area for menus and info screens.
     */
    static Image buffer = Image.createImage(192, 224);
    static Graphics bufferGraphics = buffer.getGraphics();

    /**
     * Colors per light level and base color index, built once by buildPalettes.
     */
    static int[][] lightPalettes;
    /**
     * Scratch buffers for one 16x16 tile: palette indexes, then ARGB pixels.
     */
    static byte[] tilePixels = new byte[256];
    static int[] rgbBuf = new int[256];

    /**
     * Frames of camera shake left; see startShake.
     */
    static int shake = 0;
    /**
     * Camera position in whole pixels at the last frame, so static layers are repositioned only
     * when it moves.
     */
    static int lastCamX = -1;
    static int lastCamY = -1;
    static boolean camChanged = true;

    /**
     * Rain drop heads in screen pixels, set up on first use.
     */
    static int[] rainX = new int[32];
    static int[] rainY = new int[32];
    static int rainInit = 0;

    /**
     * Spark lifetimes and base offsets, set up on first use.
     */
    static int[] sparkLife = new int[40];
    static int[] sparkX = new int[40];
    static int[] sparkY = new int[40];
    static int sparksInit = 0;

    /**
     * Fountain droplet lifetimes and directions, set up on first use.
     */
    static int[] fountainLife = new int[40];
    static int[] fountainDx = new int[40];
    static int[] fountainDy = new int[40];
    static int fountainInit = 0;

    static int prev = 0; // keys held in the previous frame
    /**
     * Keys going down and up this frame, computed by paint from keys and prev.
     */
    static int newlyPressed = 0;
    static int newlyReleased = 0;
    static int keys = 0;
    /**
     * Keys released before any frame saw them down; paint clears keys after that frame.
     */
    static int releasedKeys = 0;
    /**
     * Frames left during which keyPressed and keyRepeated are ignored.
     */
    static int inputLockFrames = 0;
    /**
     * Double-tap tracker: 1 or 2 up, 3 or 4 left, 5 or 6 right; the even value means a second tap
     * came within 500 ms.
     */
    static int keyTapCount = 0;
    /**
     * Time of the first tap, 0 after a double tap is recognised.
     */
    static long keyTapTime = 0L;

    /**
     * super(false) keeps key events going to keyPressed and keyReleased. The canvas is made
     * current before the thread starts, so the first frame of run has a visible screen to paint.
     */
    PrinceGameCanvas() {
        super(false);
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Lets other classes ask for a repaint without holding the canvas type.
     */
    public void requestRepaint() {
        repaint();
    }

    /**
     * Stops sound and takes the canvas off the display.
     */
    public void shutdown() {
        stopSound();
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    protected void hideNotify() {
        System.gc();
        // While paused, run skips frames and the intro and loading loops spin until showNotify
        // clears it; clearing sound and setting both flag sets to -1 makes the return draw
        // everything again.
        paused = true;
        stopSound();
        redrawFlags = -1;
        paintFlags = -1;
        // An interruption during normal play opens the pause menu (state 17, menu 5), so play does
        // not go on unseen. In time attack this happens only while a stage is running, and never
        // after a level has ended. redrawFlags and paintFlags force a full redraw on return.
        switch (gameState) {
            case 16:
                if (levelEndState != 0 || timeAttack && taPhase != 1) {
                    break;
                }
                pushState();
                gameState = 17;
                setScreen(5, 1);
                break;
            default:
                break;
        }
    }

    protected void showNotify() {
        System.gc();
        // The redraw on return was already requested when the canvas was hidden.
        paused = false;
    }

    /**
     * Load game resources (BIN)
     *
     * @param name
     *            resources file name
     * @param dataRequired
     *            whether to load resources in data array
     * @return true on success
     */
    private static boolean loadResources(String name, boolean dataRequired) {
        // Cleared first, so after a failure count is 0 and readEntry returns null for every index.
        clearResources();
        resourcePath = name;
        try {
            System.gc();
            // The absolute resource path is looked up through the String class; a missing file
            // gives a null stream, and the first read throws into the catch below.
            DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(name));
            System.gc();
            // Header is little-endian: 2 bytes of count, then count 4-byte offsets. Bytes 03 00
            // give count 3.
            count = inputStream.read() & 0xff;
            count += (inputStream.read() & 0xff) << 8;
            offs = new int[count];
            for (int i = 0; i < count; i++) {
                offs[i] = inputStream.read() & 0xff;
                offs[i] += (inputStream.read() & 0xff) << 8;
                offs[i] += (inputStream.read() & 0xff) << 16;
                offs[i] += (inputStream.read() & 0xff) << 24;
            }
            if (dataRequired) {
                data = new byte[count][];
                // Entries are read back to back, so the first must begin right after the header;
                // the last offset only marks the end, and empty entries stay null.
                for (int i = 0; i < count - 1; i++) {
                    int size = offs[i + 1] - offs[i];
                    if (size > 0) {
                        data[i] = new byte[size];
                        inputStream.readFully(data[i]);
                    }
                }
            }
            inputStream.close();
            inputStream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearResources() {
        resourcePath = null;
        offs = null;
        data = null;
        count = 0;
        System.gc();
    }

    private static void releaseEntry(int index) {
        // Drops a preloaded entry to free memory; readEntry then returns null for it (or fails
        // when a copy is asked for), so it must not be read again while this file stays loaded.
        if (index >= 0 && index < count - 1 && data != null) {
            data[index] = null;
            return;
        }
    }

    /**
     * Gets resource entry by index
     *
     * @param index
     *            Resource index
     * @param willModify
     *            return a copy of preloaded data
     * @return Resource data
     */
    static byte[] readEntry(int index, boolean willModify) {
        // Only entries 0..count-2 exist; empty ones return null.
        if (index >= 0 && index < count - 1) {
            int size = offs[index + 1] - offs[index];
            if (size == 0) {
                return null;
            }
            if (data != null) {
                // A preloaded entry is shared; callers that will change the bytes ask for a copy.
                if (willModify) {
                    byte[] copy = new byte[size];
                    System.arraycopy(data[index], 0, copy, 0, size);
                    return copy;
                }
                return data[index];
            }
            byte[] entry = null;
            try {
                // Without preloading, each call reopens the file and skips the header plus the
                // entry offset; a failure leaves entry null.
                DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
                inputStream.skipBytes(2 + 4 * count + offs[index]);
                entry = new byte[size];
                inputStream.readFully(entry);
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {}
            System.gc();
            return entry;
        }
        return null;
    }

    static void loadSounds() {
        // Must run while /d2 is loaded, since it reads entries 6..27 of the current file. A null
        // entry makes ByteArrayInputStream throw, which leaves that slot null.
        sounds = new ByteArrayInputStream[22];
        for (int i = 0; i < 22; i++) {
            try {
                sounds[i] = new ByteArrayInputStream(readEntry(6 + i, false));
            } catch (Exception e) {}
            System.gc();
        }
    }

    static boolean isSoundPlaying() {
        if (player != null) {
            try {
                // Any state other than STARTED, or any failure, counts as silent.
                if (player.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Play sound, or vibrate for index -1
     */
    static void playSound(int index) {
        // Index -1 vibrates for 500 ms, at most once per 500 ms and only while vibration is
        // enabled.
        if (index == -1) {
            if (vibrationOn && System.currentTimeMillis() - lastBuzz > 500L) {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastBuzz = System.currentTimeMillis();
            }
            return;
        }
        if (soundOn && index >= 0) {
            // Only one sound plays: the previous player is closed, and the shared stream is reset
            // so a sound can be replayed from its start.
            stopSound();
            try {
                int type = 2; // midi
                sounds[index].reset();
                player = Manager.createPlayer(sounds[index], mimes[type]);
                player.realize();
                player.prefetch();
                player.start();
            } catch (Exception e) {}
            return;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                // close releases the player; the field is nulled so isSoundPlaying reports
                // silence.
                player.close();
                player = null;
            } catch (Exception e) {}
        }
    }

    private static void initAssets() {
        try {
            // Resets shared SpriteSheet and Actor state before anything is loaded; a second run of
            // the intro starts clean.
            SpriteSheet.scratchRect[0] = 0;
            Actor.prince = null;
            System.gc();
            alphaLevels = Display.getDisplay(cMIDlet.instance).numAlphaLevels();
            // /d1 holds the character map (0), intro logo (1), splash logo (2) and font (3), all
            // needed before anything can be drawn.
            loadResources("/d1", true);
            System.gc();
            SpriteSheet.charMap = readEntry(0, false);
            System.gc();
            introLogo = new SpriteSheet();
            introLogo.load(readEntry(1, false), 0);
            splashLogo = new SpriteSheet();
            splashLogo.load(readEntry(2, false), 0);
            System.gc();
            fnt = new SpriteSheet();
            fnt.load(readEntry(3, false), 0);
            // initFont must follow load, since it needs the font sheet's frames.
            fnt.initFont();
            System.gc();
            clearResources();
        } catch (Exception e) {}
    }

    public void playIntro() {
        setFullScreenMode(true);
        initAssets();
        long now = System.currentTimeMillis();
        gameState = 1;
        // Draws intro frames -1..117 about 20 ms apart; drawLogoFrame changes the picture only on
        // frames 10..19, so the rest hold it.
        while (intro < 118) {
            while (paused) {
                Thread.yield();
            }
            renderFrame();
            intro++;
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - now < 20L);
            now = System.currentTimeMillis();
        }
        introLogo = null;
        System.gc();
        // Splash pages 0 and 1 show for 2 s each and page 2 for 1 s; pauses extend the waits.
        gameState = 2;
        now = System.currentTimeMillis();
        page = 0;
        renderFrame();
        while (System.currentTimeMillis() - now < 2000L) {
            Thread.yield();
        }
        while (paused) {
            Thread.yield();
        }
        now = System.currentTimeMillis();
        page = 1;
        renderFrame();
        while (System.currentTimeMillis() - now < 2000L) {
            Thread.yield();
        }
        while (paused) {
            Thread.yield();
        }
        now = System.currentTimeMillis();
        page = 2;
        renderFrame();
        while (System.currentTimeMillis() - now < 1000L) {
            Thread.yield();
        }
        while (paused) {
            Thread.yield();
        }
        System.currentTimeMillis();
        // State 4 shows the loading bar while loadLevelData advances it synchronously.
        gameState = 4;
        loadLevelData();
        while (paused) {
            Thread.yield();
        }
        gameState = 6;
        // Menu 7 asks whether to play with sound; the saved setting picks item 1 or 2. soundOn is
        // cleared so nothing plays until commands 29 or 30 set it.
        int v = soundOn ? 1 : 2;
        soundOn = false;
        setScreen(7, v);
        // Ten locked frames keep a key still down from the splash from answering the question.
        setInputLock(10);
    }

    /**
     * Loads sprites, texts and sounds shared by all levels
     */
    private void loadLevelData() {
        // Settings and progress are loaded first, so soundOn and currentLevel come from the save.
        persistSave(false);
        appVersion = cMIDlet.instance.getAppProperty(versionKey);
        System.gc();
        // Load counts from 0 while assets load; each advanceLoading paints the bar. This method
        // raises it to 30 of the bar's 31 segments.
        load = 0;
        while (paused) {
            Thread.yield();
        }
        try {
            loadResources("/s0", true);
            uiSprites = new SpriteSheet[4];
            for (int i = 0; i < 4; i++) {
                // Sheet 3 holds large pictures and is loaded only for endings and the run ending.
                if (i != 3) { // the last one is loaded on demand
                    uiSprites[i] = new SpriteSheet();
                    uiSprites[i].load(readEntry(i, false), 0);
                    releaseEntry(i);
                    if (i == 0) {
                        // Palette 1 is a tinted copy of palette 0; drawLoadingBar draws the logo
                        // with it and then reveals the normal palette from the top.
                        uiSprites[0].palettes[1] = SpriteSheet.tintPalette(4, uiSprites[0].palettes[0]);
                        uiSprites[0].paletteCount = 2;
                        redrawFlags = -1;
                    }
                    if (i == 2) {
                        redrawFlags = -1;
                    }
                    advanceLoading();
                }
            }
            clearResources();
        } catch (Exception e) {}
        advanceLoading();
        System.gc();
        try {
            loadResources("/s2", true);
            objectSprites = new SpriteSheet[18];
            for (int i = 0; i < 18; i++) {
                objectSprites[i] = new SpriteSheet();
                objectSprites[i].load(readEntry(i, false), 0);
                releaseEntry(i);
                advanceLoading();
            }
            byte[][] paletteData = new byte[8][];
            for (int i = 0; i < 8; i++) {
                paletteData[i] = readEntry(18 + i, false);
            }
            clearResources();
            SpriteSheet spr = objectSprites[0];
            // Sheet 0 gets palettes 1..8 as tinted copies of palette 0, then entries 18..25 are
            // applied to palettes 0..7 in turn.
            spr.paletteCount = 9;
            for (int i = 1; i <= 8; i++) {
                spr.palettes[i] = SpriteSheet.tintPalette(4, spr.palettes[0]);
            }
            for (int i = 0; i < 8; i++) {
                spr.applyPalette(i, paletteData[i]);
            }
            paletteData = null;
            System.gc();
            advanceLoading();
        } catch (Exception e) {}
        loadResources("/d2", true);
        advanceLoading();
        // 181 little-endian 16-bit values: low byte at 2*i, high byte at 2*i+1.
        Actor.trigTable = new short[181];
        byte[] table = readEntry(0, false);
        for (int i = 0; i <= 180; i++) {
            Actor.trigTable[i] = (short) ((table[2 * i + 1] & 0xff) << 8 | table[2 * i] & 0xff);
        }
        advanceLoading();
        // Text banks 0 and 1 each come from two entries, released once loaded.
        StringTable.loadBank(0, readEntry(1, false), readEntry(2, false));
        releaseEntry(1);
        releaseEntry(2);
        advanceLoading();
        StringTable.loadBank(1, readEntry(3, false), readEntry(4, false));
        releaseEntry(3);
        releaseEntry(4);
        advanceLoading();
        tileAttributes = readEntry(5, false);
        loadSounds();
        advanceLoading();
        clearResources();
        // Fixed-size actor lists; registerActor drops actors beyond these sizes.
        backgroundActors = new Actor[48];
        floorActors = new Actor[48];
        actors = new Actor[128];
        foregroundActors = new Actor[128];
        enemies = new Actor[128];
        blockers = new Actor[128];
        cam = new Actor();
        Actor.camera = cam;
        prince = new Actor(262145, 0, 0, 0, null);
        Actor.prince = prince;
        // resetLevel needs cam and the actor lists, so it runs after they exist.
        resetLevel();
        advanceLoading();
        // Builds the menu background once into the back buffer, which loads map 11.
        drawMenuBackground(bufferGraphics);
        advanceLoading();
        load = -1;
        frameStart = System.currentTimeMillis();
        System.gc();
        // Holds the last loading frame until 400 ms after frameStart.
        waitUntil(400L);
    }

    private static void waitUntil(long until) {
        while (System.currentTimeMillis() - frameStart < until) {
            Thread.yield();
        }
    }

    /**
     * Game loop: one frame per pass until gameState becomes 0, then progress is saved and the
     * application closes.
     */
    public void run() {
        Thread.yield();
        playIntro();
        ticks = 0;
        while (gameState != 0) {
            if (paused) {
                continue;
            }
            Thread.yield();
            if (inputLockFrames > 0) {
                // The input lock counts down in frames, so it lasts the same number of frames on
                // fast and slow devices.
                inputLockFrames--;
            }
            long now = System.currentTimeMillis();
            if (pendingReplay) {
                pendingReplay = false;
            }
            frameStart = now;
            renderFrame();
            // Waits out the rest of the frame, counting the render time, since now was taken
            // before renderFrame.
            while (System.currentTimeMillis() - now < delay * 1000 / 13) {
                Thread.yield();
            }
        }
        persistSave(true);
        cMIDlet.instance.destroyApp(true);
    }

    private void renderFrame() {
        System.gc();
        // serviceRepaints blocks until paint has run, so all game logic runs inside paint, on the
        // display call, one frame at a time.
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        try {
            // Drops a paint that starts while another is still running.
            if (drawing) {
                return;
            }
            drawing = true;
            // Bit 0 asks drawHud to redraw the top bar; drawHud clears it again.
            paintFlags |= 1;
            // Edges are computed once per painted frame; a key pressed and released between paints
            // still shows as newly pressed, because keyReleased defers the clear.
            newlyPressed = ~prev & keys;
            newlyReleased = prev & ~keys;
            prev = keys;
            if (paused) {
                drawing = false;
                return;
            }
            currentGraphics = g;
            // In story levels, the top 29 px are blacked for the first headerLimits[currentLevel]
            // frames before the state draws.
            if (gameState == 16 && !timeAttack && currentLevel < 9 && headerFrames < headerLimits[currentLevel]) {
                headerFrames++;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 176, 29);
            }
            clipMain(0, 0, 176, 220);
            switch (gameState) {
                case 1:
                    drawLogoFrame();
                    break;
                case 2:
                    drawSplash();
                    break;
                case 4:
                    drawLoadingBar();
                    break;
                case 5:
                    drawPressKeyScreen();
                    break;
                case 6:
                    drawMenuScreen();
                    break;
                case 7:
                    drawStatsScreen();
                    break;
                case 8:
                    drawCutsceneViewer();
                    break;
                case 9:
                    drawHelpPages();
                    break;
                case 10:
                    drawCredits();
                    break;
                case 11:
                    drawChapterMenu();
                    break;
                case 12:
                    drawLevelMenu();
                    break;
                case 14:
                    drawLoadingScreen();
                    break;
                case 15:
                    drawLevelStart();
                    break;
                case 16:
                    updateGameplay();
                    break;
                case 17:
                    drawPauseMenu();
                    break;
                case 18:
                    drawEnding();
                    break;
                case 19:
                    drawResults();
                    break;
                case 20:
                    drawTimedMessage();
                    break;
                case 21:
                    drawMessageWait();
                    break;
                case 22:
                    // Two passes: the first raises stageLimit to 15 and shows message 70 until a
                    // key, with state 22 next; the second finds stageLimit at 15 and opens the
                    // credits over the menu.
                    if (stageLimit < 15) {
                        stateFrames = 0;
                        stageLimit = 15;
                        showMessage(getText(1, 70), -1L, 22);
                        break;
                    }
                    stateFrames = 0;
                    gameState = 6;
                    pushState();
                    buildCredits();
                    break;
                default:
                    break;
            }
            // A key released before a frame saw it down stayed in keys for this one frame; now all
            // keys are cleared.
            if (releasedKeys != 0) {
                keys = 0;
            }
            releasedKeys = 0;
            currentGraphics = null;
            drawing = false;
        } catch (Exception e) {
            drawing = false;
        }
    }

    private static void fillStripes() {
        // Two insets per row, left then right, for 8 colors by 20 rows at y 100..119.
        int ctr = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 20; y++) {
                // The inset grows with the square of the distance from row 10: row 0 gets 100
                // extra px, row 10 none, so bands are round at the ends.
                int r = y - 10;
                if (r < 0) {
                    r = -r;
                }
                int sq = r * r;
                // abs of nextInt() % 50 is 0..49; each later color is 20 px narrower. Color 0, row
                // 0: inset 100..149.
                stripes[ctr++] = Math.abs(random.nextInt() % 50) + x * 20 + sq;
                stripes[ctr++] = Math.abs(random.nextInt() % 50) + x * 20 + sq;
            }
        }
    }

    private static void drawStripes(int cnt, int spread) {
        int ctr = 0;
        for (int i = 0; i < cnt; i++) {
            currentGraphics.setColor(pal[i]);
            for (int j = 0; j < 20; j++) {
                // spread*10 moves both ends outward.
                int x1 = stripes[ctr++] - spread * 10;
                // The right end is measured from x 176; rows whose ends cross are skipped.
                int x2 = 176 - stripes[ctr++] + spread * 10;
                if (x1 < x2) {
                    currentGraphics.drawLine(x1, 100 + j, x2, 100 + j);
                }
            }
        }
    }

    private static void drawLogoFrame() {
        if (intro == 10) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 220);
        }
        if (intro == 10) {
            fillStripes();
        }
        if (intro >= 11 && intro <= 19) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 90, 176, 40);
        }
        // Intro frames 11..14 draw 2, 4, 6, 8 colors with spread 14, 10, 6, 2, so the stripes
        // close toward their final shape.
        if (intro >= 11 && intro <= 14) {
            int l = (intro - 10) * 2;
            drawStripes(l, 2 * (9 - l));
        }
        // Frames 15..18 redraw with 2, 4, 6, 8 colors and spread 2, 4, 6, 8, so the inner colors
        // open outward.
        if (intro >= 15 && intro <= 18) {
            int l = (intro - 14) * 2;
            drawStripes(l, l);
        }
        // Frame 19 puts the logo over the stripes; later frames leave the screen as it is.
        if (intro == 19) {
            introLogo.drawFrame(currentGraphics, 0, 88, 110, 0, 0, 0);
        }
    }

    private static void drawSplash() {
        currentGraphics.setColor(-16777216);
        currentGraphics.fillRect(0, 0, 176, 220);
        fnt.setPalette(3);
        // Page 2 shows the logo with its text below it; the other pages center their text on the
        // screen.
        if (page == 2) {
            splashLogo.drawFrame(currentGraphics, 0, 88, 130, 0, 0, 0);
            fnt.drawText(currentGraphics, splashTexts[page], 88, 142, 17);
        } else {
            fnt.drawText(currentGraphics, splashTexts[page], 88, 110, 3);
        }
    }

    /**
     * Advance loading bar
     */
    void advanceLoading() {
        // Does nothing outside loading; each call paints the bar at once through renderFrame, so
        // progress shows while the loading thread is busy.
        if (load >= 0) {
            load++;
            while (paused) {
                Thread.yield();
            }
            renderFrame();
        }
    }

    private static void drawLoadingBar() {
        // The target equals load clamped to 0..31.
        int target = 31 * load / 31;
        if (target < 0) {
            target = 0;
        }
        if (target > 31) {
            target = 31;
        }
        // A change sets bit 2, so only the new segments and more of the logo get drawn.
        if (barDrawn != target) {
            redrawFlags |= 2;
        }
        // redrawFlags bit 1 redraws everything. Bit 2 adds segments (4 px wide, every 5 px from x 11) and
        // reveals more of the logo, 20*load/31 px of its height.
        if ((redrawFlags & 1) != 0) {
            clipMain(0, 0, 176, 220);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 220);
            if (uiSprites != null) {
                if (uiSprites[0] != null) {
                    uiSprites[0].setPalette(1);
                    uiSprites[0].drawFrame(currentGraphics, 0, 88, 90, 0, 0, 0);
                    uiSprites[0].setPalette(0);
                }
                if (uiSprites[2] != null) {
                    uiSprites[2].drawFrame(currentGraphics, 0, 88, 0, 0, 0, 0);
                    uiSprites[2].drawFrame(currentGraphics, 1, 88, 220, 0, 0, 0);
                }
            }
            currentGraphics.setColor(7798784);
            currentGraphics.drawRect(9, 179, 157, 7);
            currentGraphics.setColor(3342336);
            for (int i = 0; i < 31; i++) {
                currentGraphics.fillRect(11 + i * 5, 181, 4, 4);
            }
            // After a full redraw all segments are dark again, so the incremental branch relights
            // them from 0 in the same call when bit 2 is also set.
            barDrawn = 0;
        }
        if ((redrawFlags & 2) != 0) {
            if (uiSprites != null && uiSprites[0] != null) {
                clipMain(0, 90, 176, 20 * load / 31);
                uiSprites[0].drawFrame(currentGraphics, 0, 88, 90, 0, 0, 0);
                clipMain(0, 0, 176, 220);
            }
            currentGraphics.setColor(13369344);
            for (int i = barDrawn; i < target; i++) {
                currentGraphics.fillRect(11 + i * 5, 181, 4, 4);
            }
            barDrawn = target;
        }
        // Nothing is drawn on the next frame unless load changes.
        redrawFlags = 0;
    }

    /**
     * Draw the "press a key" screen
     */
    private static void drawPressKeyScreen() {
        // The background is drawn only when redrawFlags is set; the prompt is redrawn every frame.
        if (redrawFlags != 0) {
            redrawFlags = 0;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 220);
            uiSprites[0].drawFrame(currentGraphics, 0, 88, 90, 0, 0, 0);
            uiSprites[2].drawFrame(currentGraphics, 0, 88, 0, 0, 0, 0);
            uiSprites[2].drawFrame(currentGraphics, 1, 88, 220, 0, 0, 0);
        }
        fnt.setPalette(0);
        fnt.drawString(currentGraphics, getText(1, 191), 88, 188, 33);
        // Any key down opens the main menu; the lock keeps the same press from also choosing an
        // item.
        if (prev != 0) {
            gameState = 6;
            setScreen(0, 1);
            stateFrames = 0;
            redrawFlags = -1;
            setInputLock(10);
        }
    }

    /**
     * Draw soft keys
     *
     * @param graphics
     *            Graphics object
     * @param leftText
     *            left key text, 44 for none
     * @param rightText
     *            right key text, 44 for none
     */
    private static void drawSoftKeys(Graphics graphics, int leftText, int rightText) {
        // 44 is the empty label, the same code menus use for no soft key.
        if (leftText != 44) {
            fnt.setPalette(0);
            fnt.drawString(graphics, getText(0, leftText), 2, 219, 36);
        }
        if (rightText != 44) {
            fnt.setPalette(0);
            fnt.drawString(graphics, getText(0, rightText), 174, 219, 40);
        }
    }

    /**
     * Push state and screen to stack
     */
    static void pushState() {
        // The new screen starts on item 1 and at frame 0, so it composes itself again.
        sp++;
        stackState[sp] = gameState;
        stackMenu[sp] = menuIndex;
        stackSelection[sp] = selectedItem;
        selectedItem = 1;
        stateFrames = 0;
    }

    /**
     * Pop state and screen from stack
     */
    static void popState() {
        // setScreen recounts items and moves the selection off any item disabled or hidden since
        // the push.
        gameState = stackState[sp];
        setScreen(stackMenu[sp], stackSelection[sp]);
        sp--;
        stateFrames = 0;
    }

    private static void pushAndGoto(int index) {
        pushState();
        setScreen(index, 1);
    }

    /**
     * Items sit between the title at [0] and the two soft keys at the end. menus[1] = {1, 9, 8,
     * 31, 32} has items 9 and 8; when updateLockFlags disables 9, selection 1 moves to item 2.
     */
    private static void setScreen(int index, int selected) {
        menuIndex = index;
        selectedItem = selected;
        currentMenu = menus[index];
        itemCount = 0;
        selectable = 0;
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                itemCount++;
                if ((currentMenu[i] & 0x10000) == 0) {
                    selectable++;
                }
            }
        }
        // With no selectable item, selectedItem is left as given; the search below would otherwise never
        // end.
        if (selectable > 0) {
            while ((currentMenu[selectedItem] & 0x30000) != 0) {
                selectedItem++;
                if (selectedItem > currentMenu.length - 3) {
                    selectedItem = 1;
                }
            }
        }
    }

    /**
     * Items 12, 14 and 16 are toggles: text i when the setting is on, i+1 when off.
     */
    static String getMenuText(int i) {
        if (i == 12) {
            return getText(0, soundOn ? i : i + 1);
        }
        if (i == 14) {
            return getText(0, vibrationOn ? i : i + 1);
        }
        if (i == 16) {
            return getText(0, hintsOn ? i : i + 1);
        }
        return getText(0, i);
    }

    private static void drawEmptyHeader(Graphics graphics, int y) {}

    private static void drawGradientBar(Graphics graphics, int y) {
        // Sixteen passes over one row, each narrower and brighter: pass 0 is gray 15 across all
        // 176 px, pass 15 is gray 255 over x 82..93, so the bar fades from the center.
        for (int j = 0; j < 16; j++) {
            int r = 15 + (j << 4);
            graphics.setColor(r, r, r);
            int half = 88 - (j * 88 >> 4);
            graphics.drawLine(88 - half, y, 88 + half - 1, y);
        }
    }

    /**
     * Draw menu list
     *
     * @param graphics
     *            Graphics object
     * @param y
     *            Position of list in y axis
     */
    private static void drawMenuList(Graphics graphics, int y) {
        clipGraphics(graphics, 0, 0, 176, 220);
        // Items are 16 px apart and centered on y; a title adds 20 px and moves the list down 10.
        // The main menu's 7 items at y 122 give top 66, minus 13 is 53, so item 1 is drawn at 69.
        int height = itemCount * 16;
        int top = y - height / 2;
        if ((currentMenu[0] & 0xffff) != 44) {
            height += 20;
            top += 10;
            fnt.setPalette(6);
            fnt.drawString(graphics, getMenuText(currentMenu[0] & 0xffff), 88, top - 20, 17);
            drawGradientBar(graphics, top - 4);
        }
        top -= 13;
        fnt.setPalette(8);
        int row = 1;
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            int item = currentMenu[i];
            if ((item & 0x20000) == 0) {
                // Disabled items use palette 7 and the next item switches back to palette 8;
                // hidden items take no row.
                if ((item & 0x10000) != 0) {
                    fnt.setPalette(7);
                }
                fnt.drawString(graphics, getMenuText(item & 0xffff), 88, top + row * 16, 17);
                if ((item & 0x10000) != 0) {
                    fnt.setPalette(8);
                }
                row++;
            }
        }
    }

    /*
     * Draw the selected menu item highlighted
     */
    private static void drawSelectionCursor(Graphics graphics, int y) {
        // Recomputes drawMenuList's layout; each hidden item before the selection removes one row.
        // Only the selected label is drawn here, in palette 9, over the copied buffer.
        if (selectable <= 0) {
            return;
        }
        int height = itemCount * 16;
        int top = y - height / 2 - 13;
        if ((currentMenu[0] & 0xffff) != 44) {
            height += 20;
            top += 10;
        }
        int row = selectedItem;
        for (int i = 1; i < selectedItem; i++) {
            if ((currentMenu[i] & 0x20000) != 0) {
                row--;
            }
        }
        drawEmptyHeader(graphics, top + row * 16);
        fnt.setPalette(9);
        fnt.drawString(graphics, getMenuText(currentMenu[selectedItem] & 0xffff), 88, top + row * 16, 17);
        fontDrawCount++;
        clipGraphics(graphics, 0, 0, 176, 220);
    }

    private static void handleInput() {
        if (selectable > 0) {
            // 0x404 is up or digit 2 (1024 | 4); 0x900 is down or digit 8. Moves skip disabled and
            // hidden items and wrap.
            if ((newlyPressed & 0x404) != 0) {
                playSound(21);
                do {
                    selectedItem--;
                    if (selectedItem <= 0) {
                        selectedItem = currentMenu.length - 3;
                    }
                } while ((currentMenu[selectedItem] & 0x30000) != 0);
                fontDrawCount = 0;
            } else if ((newlyPressed & 0x900) != 0) {
                playSound(21);
                do {
                    selectedItem++;
                    if (selectedItem > currentMenu.length - 3) {
                        selectedItem = 1;
                    }
                } while ((currentMenu[selectedItem] & 0x30000) != 0);
                fontDrawCount = 0;
            }
        }
        // At most one action per frame: left soft key, then right soft key, then fire or digit 5
        // on the selected item.
        if ((newlyPressed & 0x8000) != 0) {
            if (currentMenu[currentMenu.length - 2] != 44) {
                playSound(20);
                handleCommand(currentMenu[currentMenu.length - 2]);
            }
        } else if ((newlyPressed & 0x10000) != 0) {
            if (currentMenu[currentMenu.length - 1] != 44) {
                playSound(20);
                handleCommand(currentMenu[currentMenu.length - 1]);
            }
        } else if ((newlyPressed & 0x4020) != 0 && selectable > 0) {
            playSound(20);
            handleCommand(currentMenu[selectedItem]);
        }
        // key combo toggling the hard mode
        if (comboOn && (menuIndex == 0 || menuIndex == 5)) {
            long tm = System.currentTimeMillis();
            if (tm - comboStartTime > 2000L) {
                comboStartTime = tm;
                comboIndex = 0;
            }
            if (newlyPressed != 0) {
                // The combo is '*', '#', '1', '3' in that order.
                if ((newlyPressed & comboKeys[comboIndex]) != 0) {
                    comboStartTime = tm;
                    comboIndex++;
                    if (comboIndex == comboKeys.length) {
                        comboIndex = 0;
                        toggleHardMode();
                        if (hard) {
                            showMessage(getText(1, 73), 3000L, gameState);
                        } else {
                            showMessage(getText(1, 74), 3000L, gameState);
                        }
                        // Rebuilding the screen refreshes the list, since the toggle changed
                        // unlocked and the lock flags.
                        setScreen(menuIndex, 1);
                        stateFrames = 0;
                    }
                } else {
                    comboStartTime = tm;
                    comboIndex = 0;
                }
            }
        }
    }

    private static void handleCommand(int cmd) {
        // Soft keys and items share these codes; a disabled item keeps its flag, so it is ignored.
        if ((cmd & 0x10000) != 0) { // disabled item
            return;
        }
        switch (cmd & 0xffff) {
            case 0:
            case 36:
                pushAndGoto(0);
                break;
            case 1:
                // The lock flags are refreshed before the submenu opens, so its items reflect
                // current progress.
                updateLockFlags();
                pushAndGoto(1);
                break;
            case 2:
                updateLockFlags();
                pushAndGoto(2);
                break;
            case 3:
                pushAndGoto(3);
                break;
            case 4:
                pushState();
                gameState = 7;
                break;
            case 5:
                pushAndGoto(4);
                break;
            case 6:
                pushState();
                buildCredits();
                break;
            case 7:
                // Menu 6 asks to confirm leaving; selection 2 preselects its second item so a
                // stray press does not exit.
                pushAndGoto(6);
                selectedItem = 2;
                break;
            case 8:
                pushState();
                timeAttack = false;
                gameState = 11;
                break;
            case 9:
                pushState();
                timeAttack = false;
                gameState = 15;
                break;
            case 10:
                pushState();
                timeAttack = true;
                // Flag 1 resets the run to stage 1 with full health, sand and 600 ticks.
                setupTimeAttack(1);
                gameState = 14;
                break;
            case 11:
                pushState();
                timeAttack = true;
                gameState = 14;
                break;
            case 12:
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(20);
                } else {
                    stopSound();
                }
                // Every settings change is saved at once; stateFrames 0 makes the menu recompose
                // with the new label.
                persistSave(true);
                stateFrames = 0;
                break;
            case 14:
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    playSound(-1);
                } else {
                    stopSound();
                }
                persistSave(true);
                stateFrames = 0;
                break;
            case 16:
                hintsOn = !hintsOn;
                persistSave(true);
                stateFrames = 0;
                if (!hintsOn) {
                    clearTip();
                }
                break;
            case 18:
                pushState();
                openCutsceneViewer(0, -1);
                break;
            case 19:
                pushState();
                openCutsceneViewer(1, -1);
                break;
            case 20:
                pushState();
                gameState = 9;
                firstPage = 0;
                lastPage = 2;
                page = 0;
                break;
            case 22:
                // Resume from the pause menu: popping returns to gameplay, and the flags force the
                // view and HUD to be redrawn whole.
                setInputLock(10);
                redrawFlags = -1;
                paintFlags = -1;
                popState();
                break;
            case 23:
                pushAndGoto(8);
                break;
            case 24:
                pushAndGoto(9);
                break;
            case 26:
                // The run loop ends after this frame, saves and closes the application.
                gameState = 0;
                break;
            case 27:
            case 31:
            case 40:
            case 43:
                popState();
                break;
            // Answers to the sound question lead to the press-a-key screen.
            case 29:
                soundOn = true;
                playSound(0);
                persistSave(true);
                gameState = 5;
                redrawFlags = -1;
                setInputLock(10);
                break;
            case 30:
                soundOn = false;
                persistSave(true);
                gameState = 5;
                redrawFlags = -1;
                setInputLock(10);
                break;
            case 32:
                // The select soft key acts on the highlighted item, if there is one.
                if (selectable > 0) {
                    handleCommand(currentMenu[selectedItem]);
                }
                break;
            case 39:
                setInputLock(10);
                // Restart from the pause menu: the two pops leave the confirm menu and the pause
                // menu, back to the state under them, then 255 sets every setup bit to clear,
                // rebuild and start.
                headerFrames = 0;
                popState();
                popState();
                if (timeAttack) {
                    setupTimeAttack(255);
                    break;
                }
                setupLevel(255);
                break;
            case 42:
                // Quit to the menu: after the confirm menu is popped and the level cleared, the
                // pause, gameplay and, for level index 9, level-list entries are popped as well.
                popState();
                resetLevel();
                updateLockFlags();
                if (gameState == 17) {
                    popState();
                }
                if (gameState == 16) {
                    popState();
                }
                if (gameState == 12 && currentLevel == 9) {
                    popState();
                }
                setInputLock(10);
                // A zero duration shows the message for a single frame and then goes to the state
                // already current.
                showMessage(getText(1, 75), 0L, gameState);
                break;
            default:
                break;
        }
    }

    private static void updateLockFlags() {
        // Menu 2 item 1 (continue time attack) is disabled until a run passed stage 1; menu 1 item
        // 1 is disabled until a second level is unlocked. This changes the shared menus table.
        if (stage <= 1) {
            menus[2][1] |= 0x10000;
        } else {
            menus[2][1] &= ~0x10000;
        }
        if (unlocked <= 1) {
            menus[1][1] |= 0x10000;
        } else {
            menus[1][1] &= ~0x10000;
        }
    }

    /**
     * Draw the menu background level
     */
    private static void drawMenuBackground(Graphics dst) {
        clipGraphics(dst, 0, 0, 176, 220);
        // Map 11 is loaded only if it is not already current, which also clears the level in use.
        if (currentLevelGfx != 11) {
            resetLevel();
            loadLevel(11);
        }
        if (currentLevelGfx == 11) {
            for (int y = 0; y < mapH; y++) {
                int ptr = y * mapW;
                int yoff = y * 16;
                for (int x = 0; x < mapW; x++) {
                    // The whole map is drawn from 0,0 with no camera; the clip keeps it on the
                    // 176x220 screen.
                    drawTile(dst, ptr, x * 16, yoff);
                    ptr++;
                }
            }
        }
        dst.setColor(0);
        dst.fillRect(0, 0, 176, 48);
        dst.fillRect(0, 194, 176, 26);
        if (uiSprites != null && uiSprites[0] != null) {
            uiSprites[0].drawFrame(dst, 0, 88, 4, 0, 0, 0);
        }
    }

    /**
     * Draw the current menu over the background level
     */
    private static void drawMenuScreen() {
        stateFrames++;
        // The first frame composes background, list and soft keys into the buffer; later frames
        // copy it and redraw just the highlighted label.
        if (stateFrames == 1) {
            System.gc();
            drawMenuBackground(bufferGraphics);
            drawMenuList(bufferGraphics, 122);
            clipBack(0, 0, 176, 220);
            drawSoftKeys(bufferGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
        }
        clipMain(0, 0, 176, 220);
        currentGraphics.drawImage(buffer, 0, 0, 20);
        drawSelectionCursor(currentGraphics, 122);
        handleInput();
    }

    private static void toggleHardMode() {
        // Switching off goes back to a fresh save (one level, stage 1, run reset); switching on
        // unlocks every mask bit, all 10 levels and all 15 stages.
        if (hard) {
            hard = false;
            Actor.unlockMask = 1;
            bonusMask = 0;
            unlocked = 1;
            stageLimit = 1;
            setupTimeAttack(1);
        } else {
            hard = true;
            Actor.unlockMask = 65535;
            bonusMask = 65535;
            unlocked = 10;
            if (0 + unlocked >= 12) {
                unlocked = 11;
            }
            stageLimit = 15;
        }
        persistSave(true);
    }

    private static void drawStatsScreen() {
        stateFrames++;
        if ((newlyPressed & 0x8000) != 0) {
            playSound(20);
            popState();
            redrawFlags = -1;
            return;
        }
        if (stateFrames == 1) {
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 176, 220);
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            drawGradientBar(bufferGraphics, 48);
            fnt.setPalette(1);
            fnt.drawString(bufferGraphics, getText(0, 4), 88, 25, 17);
            fnt.setPalette(0);
            for (int i = 0; i < 10; i++) {
                // Rows are labelled chapter.level: i / 3 + 1, then i % 3 + 1, so row 4 reads 2.2
                // and row 9 reads 4.1.
                fnt.drawString(bufferGraphics, "" + (i / 3 + 1), 8, 56 + i * 13, 17);
                fnt.drawString(bufferGraphics, ".", 16, 56 + i * 13, 17);
                fnt.drawString(bufferGraphics, "" + (i % 3 + 1), 22, 56 + i * 13, 17);
                fnt.drawString(bufferGraphics, "" + bestLevelScores[i], 80, 56 + i * 13, 24);
                int ratingText;
                // bestLevelScores holds the best levelScore per level. Text 107 is for scores below
                // parLow, 108 below parHigh, 109 otherwise.
                if (bestLevelScores[i] < parLow[i]) {
                    ratingText = 107;
                } else if (bestLevelScores[i] < parHigh[i]) {
                    ratingText = 108;
                } else {
                    ratingText = 109;
                }
                fnt.drawString(bufferGraphics, getText(1, ratingText), 133, 56 + i * 13, 17);
            }
            drawGradientBar(bufferGraphics, 190);
            fnt.drawString(bufferGraphics, getText(1, 55) + bestScore, 88, 193, 17);
            drawSoftKeys(bufferGraphics, 31, 44);
        }
        currentGraphics.drawImage(buffer, 0, 0, 20);
    }

    /**
     * Open the cutscene viewer
     *
     * @param set
     *            0 - first set of pages, else the second
     * @param only
     *            single page to show, or -1
     */
    private static void openCutsceneViewer(int set, int only) {
        // Outside the menu map only the cutscene data of map 11 is loaded; entry 23 of /l0b is 12
        // + 11, the slot loadLevel uses for that map.
        if (currentLevelGfx != 11) {
            resetLevel();
            loadResources("/l0b", false);
            cutsceneData = readEntry(23, false);
            clearResources();
        }
        cameraTargetX = 0;
        // The camera is fixed 14 px (3584 / 256) down.
        cameraTargetY = -3584;
        cam.x = cameraTargetX;
        cam.y = cameraTargetY;
        if (set == 0) {
            firstPage = 0;
            lastPage = 6;
        } else {
            firstPage = 7;
            lastPage = 15;
        }
        // A single page (after a level) plays sound 5 and uses single-page mode, where the right
        // soft key continues.
        if (only != -1) {
            firstPage = only;
            lastPage = only;
            playSound(5);
        }
        page = firstPage;
        gameState = 8;
        stateFrames = 0;
        startReplay(page);
    }

    private static void drawCutsceneViewer() {
        stateFrames++;
        // A finished replay starts again, so the page loops.
        if (!cutscene) {
            startReplay(page);
        }
        if (firstPage == lastPage) {
            if ((newlyPressed & 0x10000) != 0) {
                playSound(20);
                stopReplay();
                // Page 15 returns to the main menu by popping; any other page goes on to the next
                // level's start.
                if (firstPage == 15) {
                    resetLevel();
                    while (menuIndex != 0) {
                        popState();
                    }
                } else {
                    currentLevel++;
                    gameState = 15;
                    stateFrames = 0;
                }
                return;
            }
        } else {
            if ((newlyPressed & 0x8000) != 0) {
                playSound(20);
                stopReplay();
                popState();
                return;
            }
            // Left and right keys step through the pages and wrap; the page restarts its script
            // and redraws at stateFrames 1.
            if ((newlyPressed & 0x1010) != 0) {
                playSound(21);
                stopReplay();
                page--;
                if (page < firstPage) {
                    page = lastPage;
                }
                startReplay(page);
                stateFrames = 1;
            } else if ((newlyPressed & 0x2040) != 0) {
                playSound(21);
                stopReplay();
                page++;
                if (page > lastPage) {
                    page = firstPage;
                }
                startReplay(page);
                stateFrames = 1;
            }
        }
        if (cutscene) {
            // Forces the bars open so the script runs at once; the viewer draws no overlay to
            // count them down.
            cutsceneFade = 0;
            stepReplay();
        }
        if (stateFrames == 1) {
            pageUnlocked = true;
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 176, 220);
            if (currentLevelGfx == 11) {
                // Map rows 4..mapH-2 form the backdrop behind the page text.
                for (int y = 4; y < mapH - 1; y++) {
                    int ptr = y * mapW;
                    int yoff = y * 16;
                    for (int x = 0; x < mapW; x++) {
                        drawTile(bufferGraphics, ptr, x * 16, yoff);
                        ptr++;
                    }
                }
            }
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            drawGradientBar(bufferGraphics, 64);
            drawGradientBar(bufferGraphics, 192);
            if (page >= 0 && page < 7) {
                fnt.setPalette(0);
                fnt.drawText(bufferGraphics, getText(1, 80 + page), 88, 40, 3);
            } else if (page >= 7 && page <= 15) {
                int pageBit = 0;
                // Pages 7..15 need bit page-7 of Actor.unlockMask: page 9 needs 4, page 15 needs
                // 256.
                switch (page) {
                    case 7:
                        pageBit = 1;
                        break;
                    case 8:
                        pageBit = 2;
                        break;
                    case 9:
                        pageBit = 4;
                        break;
                    case 10:
                        pageBit = 8;
                        break;
                    case 11:
                        pageBit = 16;
                        break;
                    case 12:
                        pageBit = 32;
                        break;
                    case 13:
                        pageBit = 64;
                        break;
                    case 14:
                        pageBit = 128;
                        break;
                    case 15:
                        pageBit = 256;
                        break;
                    default:
                        break;
                }
                if ((Actor.unlockMask & pageBit) == 0) {
                    pageUnlocked = false;
                } else {
                    fnt.setPalette(0);
                    fnt.setPalette(0);
                    fnt.drawText(bufferGraphics, getText(1, 96 + page - 7), 88, 40, 3);
                }
            }
            if (!pageUnlocked) {
                fnt.setPalette(2);
                fnt.drawText(bufferGraphics, getText(1, 105), 88, 40, 3);
            }
            if (firstPage == lastPage) {
                fnt.setPalette(2);
                fnt.drawString(bufferGraphics, getText(1, 106), 88, 70, 17);
                drawSoftKeys(bufferGraphics, 44, 34);
            } else {
                drawPageCounter();
            }
        }
        currentGraphics.drawImage(buffer, 0, 0, 20);
        // Actors are drawn only inside the 65..207 window and only on unlocked pages.
        if (cutscene && pageUnlocked) {
            clipMain(0, 65, 176, 143);
            drawReplayActors();
            // Page 12, after 30 script steps, draws the sparks around a fixed point, 98,163 px in
            // fixed point.
            if (page == 12 && replayStepCount > 30) {
                prince.x = 25088;
                prince.y = 41728;
                drawSparks();
            }
            clipMain(0, 0, 176, 220);
        }
    }

    private static void drawHelpPages() {
        stateFrames++;
        if ((newlyPressed & 0x8000) != 0) {
            playSound(20);
            popState();
            redrawFlags = -1;
            return;
        }
        if ((newlyPressed & 0x1010) != 0) {
            playSound(21);
            page--;
            if (page < firstPage) {
                page = lastPage;
            }
            stateFrames = 1;
        } else if ((newlyPressed & 0x2040) != 0) {
            playSound(21);
            page++;
            if (page > lastPage) {
                page = firstPage;
            }
            stateFrames = 1;
        }
        if (stateFrames == 1) {
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 176, 220);
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            // Help pages 0..2 use texts 77..79; the page counter also draws the back soft key.
            fnt.drawText(bufferGraphics, getText(1, 77 + page), 88, 30, 17);
            drawPageCounter();
        }
        currentGraphics.drawImage(buffer, 0, 0, 20);
    }

    private static void drawPageCounter() {
        // Arrow frames 4 and 0 sit either side of a black box holding "n / m": page 9 in the 7..15
        // set reads 3 / 9.
        objectSprites[9].drawFrame(bufferGraphics, 4, 68, 214, 0, 0, 0);
        objectSprites[9].drawFrame(bufferGraphics, 0, 108, 214, 0, 0, 0);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(68, 210, 41, 10);
        fnt.setPalette(0);
        fnt.drawString(bufferGraphics, "" + (page - firstPage + 1) + " / " + (lastPage - firstPage + 1), 88, 218, 33);
        drawSoftKeys(bufferGraphics, 31, 44);
    }

    /**
     * Lay out the credit lines and switch to the credits screen
     */
    static void buildCredits() {
        creditLineY = new int[81];
        int y = 0;
        for (int i = 0; i < 81; i++) {
            // Lines are texts 110..190. An empty line adds 12 px, a line starting with '*' 48 px
            // and one starting with '-' 4 px; these three are not drawn. Any other line is placed
            // and takes 12 px.
            creditLineY[i] = -1;
            String line = getText(1, 110 + i);
            if (line.length() == 0) {
                y += 12;
            } else if (line.charAt(0) == '*') {
                y += 48;
            } else if (line.charAt(0) == '-') {
                y += 4;
            } else {
                creditLineY[i] = y;
                y += 12;
            }
        }
        // + binds before &, so this is (y + 100) rounded down to a multiple of 16: y 950 gives
        // 1040.
        creditsHeight = y + 100 & ~0xf;
        creditsOffset = 0;
        creditsLastRow = -1;
        creditsRow = 0;
        creditsSpeed = 512;
        stateFrames = 0;
        redrawFlags = -1;
        gameState = 10;
        // The whole buffer is cleared, since credits use it as a ring of 24 rows of 8 px.
        clipBack(0, 0, 192, 224);
        bufferGraphics.setColor(-16777216);
        bufferGraphics.fillRect(0, 0, 192, 224);
    }

    /**
     * Draw credits screen
     */
    private static void drawCredits() {
        stateFrames++;
        if ((newlyPressed & 0x8000) != 0) {
            creditLineY = null;
            playSound(20);
            popState();
            return;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            clipMain(0, 0, 176, 220);
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 0, 176, 220);
            drawGradientBar(currentGraphics, 17);
            drawGradientBar(currentGraphics, 202);
            drawSoftKeys(currentGraphics, 31, 44);
        }
        // faster while a key is held
        int targetSpeed = prev == 0 ? 512 : 2048;
        // Speed eases a quarter of the way to its target each frame: from 512 toward 2048 the next
        // value is 896, 3 px per frame.
        creditsSpeed = (3 * creditsSpeed + targetSpeed) / 4;
        int drawn = 0;
        creditsOffset += creditsSpeed >> 8;
        if (creditsOffset >= creditsHeight) {
            creditsLastRow = -1;
            creditsOffset = 0;
        }
        int row = creditsOffset / 8;
        int sub = creditsOffset % 8;
        // Each new 8-px row of scroll renders into the ring slot just before creditsRow, after
        // clearing it.
        if (row != creditsLastRow) {
            creditsLastRow = row;
            creditsRow++;
            if (creditsRow == 24) {
                creditsRow = 0;
            }
            int bufY = (creditsRow - 1) * 8;
            if (bufY < 0) {
                bufY += 192;
            }
            clipBack(0, bufY, 176, 8);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, bufY, 176, 8);
            int top = row * 8;
            for (int i = 0; i < 81; i++) {
                int lineY = creditLineY[i];
                // A 12-px line overlaps up to three rows, so it is drawn in each, clipped to that
                // row; lines are in y order, so the scan stops at the first one below the row.
                if (lineY >= 0 && lineY + 12 >= top) {
                    if (lineY > top + 8) {
                        break;
                    }
                    String line = getText(1, 110 + i);
                    if (i == 2) {
                        line = line + appVersion;
                    }
                    fnt.setPalette(0);
                    fnt.drawString(bufferGraphics, line, 88, bufY + lineY - top, 17);
                    drawn++;
                }
            }
        }
        if (drawn == 0) {
            fnt.setPalette(0);
            fnt.drawString(currentGraphics, "Prince of Persia", 88, 110, 17);
        }
        int rowY = creditsRow * 8;
        // The ring is copied in two parts: from rowY + sub down to its end, then from its top.
        // creditsRow 20 and sub 3 give part 29, so 29 px from buffer y 163, then 155 px from y 0.
        int part = 192 - rowY - sub;
        if (part > 0) {
            if (part > 184) {
                part = 184;
            }
            clipMain(0, 18, 176, part);
            currentGraphics.drawImage(buffer, 0, 18 - sub - rowY, 20);
        }
        if (part < 184) {
            clipMain(0, 18 + part, 176, 184 - part);
            currentGraphics.drawImage(buffer, 0, 18 + part, 20);
        }
        clipMain(0, 0, 176, 220);
    }

    private static void drawChapterMenu() {
        if (stateFrames == 0) {
            // chapterMax is the last chapter with an unlocked level: unlocked 7 gives 2. On frame
            // 0 the chapter follows currentLevel.
            chapterMax = (unlocked - 1) / 3;
            chapter = currentLevel / 3;
        }
        // With one level unlocked there is nothing to choose, so the level list takes over in the
        // same frame.
        if (unlocked < 2) {
            // skips the chapter screen
            gameState = 12;
            drawLevelMenu();
            return;
        }
        // Fire, digit 5 or the right soft key push this state and open the level list.
        if ((newlyPressed & 0x14020) != 0) {
            playSound(20);
            pushState();
            gameState = 12;
            return;
        }
        if ((newlyPressed & 0x8000) != 0) {
            playSound(20);
            popState();
            return;
        }
        if ((newlyPressed & 0x404) != 0) {
            playSound(21);
            chapter--;
            if (chapter < 0) {
                chapter = chapterMax;
            }
        }
        if ((newlyPressed & 0x900) != 0) {
            playSound(21);
            chapter++;
            if (chapter > chapterMax) {
                chapter = 0;
            }
        }
        stateFrames++;
        if (stateFrames == 1) {
            drawMenuBackground(bufferGraphics);
            fnt.setPalette(6);
            fnt.drawString(bufferGraphics, getText(1, 0), 88, 51, 17);
            drawGradientBar(bufferGraphics, 68);
            for (int i = 0; i < 4; i++) {
                // Chapters beyond chapterMax are drawn dimmed and cannot be reached, since
                // selection wraps within 0..chapterMax.
                drawChapterItem(bufferGraphics, 78 + 30 * i, i, i > chapterMax ? 7 : 8);
            }
        }
        currentGraphics.drawImage(buffer, 0, 0, 20);
        drawChapterItem(currentGraphics, 78 + 30 * chapter, chapter, 9);
        fontDrawCount++;
        drawSoftKeys(currentGraphics, 31, 32);
    }

    private static void drawChapterItem(Graphics gl, int y, int chapter, int fontColor) {
        fnt.setPalette(fontColor);
        fnt.drawString(gl, getText(1, 1 + chapter), 88, y, 17);
        fnt.drawString(gl, getText(1, 5 + chapter), 88, y + 12, 17);
    }

    private static void drawLevelMenu() {
        timeAttack = false;
        int first = chapter * 3;
        // Range of the chapter's levels, cut at the last unlocked one: chapter 1 with unlocked 5
        // gives 3..4.
        int last = (chapter + 1) * 3 - 1;
        if (last > unlocked - 1) {
            last = unlocked - 1;
        }
        if (stateFrames == 0) {
            // On first entry the level is moved into the chapter's range.
            if (currentLevel < first) {
                currentLevel = first;
            }
            if (currentLevel > last) {
                currentLevel = last;
            }
        }
        // Chapter 3 holds only one level, and with one level unlocked there is no choice; both
        // start that level at once without pushing this screen.
        if (chapter != 3 && unlocked >= 2) {
            if ((newlyPressed & 0x14020) != 0) {
                playSound(20);
                pushState();
                // Clearing cachedLevel stops a checkpoint from another visit being reused.
                cachedLevel = -1;
                gameState = 15;
                return;
            }
            if ((newlyPressed & 0x8000) != 0) {
                playSound(20);
                popState();
                return;
            }
            if ((newlyPressed & 0x404) != 0) {
                playSound(21);
                currentLevel--;
                if (currentLevel < first) {
                    currentLevel = last;
                }
            }
            if ((newlyPressed & 0x900) != 0) {
                playSound(21);
                currentLevel++;
                if (currentLevel > last) {
                    currentLevel = first;
                }
            }
            stateFrames++;
            if (stateFrames == 1) {
                drawMenuBackground(bufferGraphics);
                drawChapterItem(bufferGraphics, 64, chapter, 6);
                fnt.setPalette(6);
                fnt.drawString(bufferGraphics, getText(1, 9), 88, 111, 17);
                drawGradientBar(bufferGraphics, 128);
                for (int i = 0; i < 3; i++) {
                    fnt.setPalette(i + first > last ? 7 : 8);
                    fnt.drawString(bufferGraphics, getText(1, 10 + i + first), 88, 134 + 16 * i, 17);
                }
            }
            currentGraphics.drawImage(buffer, 0, 0, 20);
            int row = currentLevel - first;
            fnt.setPalette(9);
            fnt.drawString(currentGraphics, getText(1, 10 + currentLevel), 88, 134 + 16 * row, 17);
            fontDrawCount++;
            drawSoftKeys(currentGraphics, 31, 32);
            return;
        }
        cachedLevel = -1;
        gameState = 15;
        drawLevelStart();
    }

    private static void drawLoadingScreen() {
        stateFrames++;
        // Frame 1 clears the level and draws the screen; frame 2 loads, so the screen stays up
        // during the load.
        if (stateFrames == 1) {
            resetLevel();
            System.gc();
        }
        if (stateFrames == 1 || redrawFlags != 0) {
            clipMain(0, 0, 176, 220);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 220);
            fnt.setPalette(0);
            fnt.drawString(currentGraphics, getText(1, 68), 171, 215, 40);
            fnt.setPalette(8);
            fnt.drawString(currentGraphics, getText(1, 44), 88, 110, 17);
        }
        if (stateFrames == 2) {
            frameStart = System.currentTimeMillis();
            // Map 10 is the time attack map.
            loadLevel(10);
            persistSave(true);
            setInputLock(10);
        }
        if (stateFrames > 2) {
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 203, 176, 17);
            // The prompt shows on frames where stateFrames % 8 is 5, 6 or 7.
            if (stateFrames % 8 > 4) {
                fnt.setPalette(0);
                fnt.drawString(currentGraphics, getText(1, 191), 88, 215, 33);
            }
            if (prev != 0) {
                setupTimeAttack(2);
            }
        }
    }

    /**
     * Time attack setup: 1 - reset the run, 2 - start playing
     */
    private static void setupTimeAttack(int flags) {
        // Flag 1 resets the run (stage 1, health and sand 100, 600 ticks, score 0); flag 2 enters
        // gameplay at the stage intro. 255 does both.
        if ((flags & 1) != 0) {
            stage = 1;
            savedHealth = 100;
            savedSand = 100;
            savedTime = 600;
            savedScore = 0;
        }
        if ((flags & 2) != 0) {
            setInputLock(10);
            rebuildView = true;
            clearScreen = true;
            gameState = 16;
            taPhase = 0;
            taTimer = 0;
            playSound(3);
        }
    }

    private static void drawLevelStart() {
        stateFrames++;
        headerFrames = 0;
        if (stateFrames == 1) {
            resetLevel();
            System.gc();
        }
        if (stateFrames == 1 || redrawFlags != 0) {
            clipMain(0, 0, 176, 220);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 220);
            fnt.setPalette(0);
            fnt.drawString(currentGraphics, getText(1, 68), 171, 215, 40);
            chapter = currentLevel / 3;
            drawChapterItem(currentGraphics, 56, chapter, 8);
            fnt.setPalette(8);
            fnt.drawString(currentGraphics, getText(1, 10 + currentLevel), 88, 122, 17);
        }
        // loadLevel must run first, since setupLevel(2) parses the script it loads.
        if (stateFrames == 2) {
            frameStart = System.currentTimeMillis();
            loadLevel(0 + currentLevel);
            setupLevel(2);
            persistSave(true);
            setInputLock(10);
        }
        if (stateFrames > 2) {
            currentGraphics.setColor(-16777216);
            currentGraphics.fillRect(0, 203, 176, 17);
            if (stateFrames % 8 > 4) {
                fnt.setPalette(0);
                fnt.drawString(currentGraphics, getText(1, 191), 88, 215, 33);
            }
            if (prev != 0) {
                setupLevel(4);
            }
        }
    }

    /**
     * Level setup: 1 - clear actors, 2 - create actors, 4 - start playing
     */
    private static void setupLevel(int flags) {
        // Flag 1 clears the checkpoint and actors, flag 2 builds actors and clears the level
        // stats, flag 4 enters gameplay with this level's music.
        if ((flags & 1) != 0) {
            resetCache();
            clearObjects();
        }
        if ((flags & 2) != 0) {
            parseLevelScript();
            retries = 0;
            comboHits = 0;
            kills = 0;
            elapsedFrames = 0;
        }
        if ((flags & 4) != 0) {
            setInputLock(10);
            rebuildView = true;
            clearScreen = true;
            gameState = 16;
            switch (currentLevel) {
                case 0:
                case 1:
                    playSound(1);
                    break;
                case 4:
                case 7:
                    playSound(2);
                    break;
                default:
                    playSound(3);
                    break;
            }
        }
    }

    private static void updateTimeAttack() {
        switch (taPhase) {
            case 0:
                updateStageIntro();
                break;
            case 1:
                updateRun();
                break;
            case 2:
                updateResultScreen();
                break;
            case 3:
                updateRunEnding();
                break;
            default:
                break;
        }
    }

    private static void updateStageIntro() {
        taTimer++;
        // The first frame rebuilds the stage: stage-0 records first, then the current stage's, and
        // puts back the values carried from the previous stage.
        if (taTimer == 1) {
            resetCache();
            clearObjects();
            int temp = stage;
            stage = 0;
            parseLevelScript();
            stage = temp;
            parseLevelScript();
            // Health is carried over, but at least 1, so a stage never starts dead.
            if (savedHealth <= 0) {
                savedHealth = 1;
            }
            prince.health = savedHealth;
            prince.vars[5] = savedSand;
            timeLeft = savedTime;
            totalScore = savedScore;
            persistSave(true);
        }
        updateCameraTarget();
        drawWorldView();
        drawHud();
        // Frames 1..19 show the stage and time, frames 20..29 a start text; fire or digit 5 skips
        // to the next part. 600 ticks read 1:00.
        if (taTimer < 20) {
            if ((newlyPressed & 0x4020) != 0) {
                taTimer = 20;
            }
            fnt.setPalette(0);
            fnt.drawString(currentGraphics, getText(1, 44), 88, 85, 17);
            fnt.drawString(currentGraphics, getText(1, 45) + " " + stage + "/" + 15, 88, 100, 17);
            int min = timeLeft / 10 / 60;
            int sec = timeLeft / 10 % 60;
            fnt.drawString(currentGraphics, getText(1, 60) + min + ":" + sec / 10 + sec % 10, 88, 115, 17);
        } else if (taTimer < 30) {
            if ((newlyPressed & 0x4020) != 0) {
                taTimer = 30;
            }
            fnt.setPalette(0);
            fnt.drawString(currentGraphics, getText(1, 62), 88, 100, 17);
        } else {
            taPhase = 1;
            taKills = 0;
            timeBonus = 0;
            stageScore = 0;
            levelEndState = 0;
            taTimer = 0;
        }
    }

    private static void updateRun() {
        if (!cutscene && levelEndState == 0 && (newlyPressed & 0x10000) != 0) {
            playSound(20);
            pushState();
            gameState = 17;
            setScreen(5, 1);
            redrawFlags = -1;
            return;
        }
        timeBonus++;
        // The clock stops at 0; reaching it ends the run with levelEndState 2.
        if (timeLeft > 0) {
            timeLeft--;
        }
        updateActors();
        updateCameraTarget();
        drawWorldView();
        drawHud();
        tickSprites();
        // State 9 with its animation done ends the stage with levelEndState 1.
        if (levelEndState == 0) {
            if (prince.state == 9 && prince.isAnimDone()) {
                levelEndState = 1;
                playSound(4);
            }
            if (timeLeft == 0) {
                levelEndState = 2;
                playSound(4);
            }
        }
        if (levelEndState != 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 162, 176, 58);
            currentGraphics.setColor(7829367);
            currentGraphics.drawLine(0, 161, 176, 161);
            currentGraphics.setColor(16777215);
            currentGraphics.drawLine(0, 160, 176, 160);
            fnt.setPalette(0);
            // Texts 63 and 64 match end states 1 and 2; left quits to the menu after resetting the
            // run, right restarts the run from stage 1.
            fnt.drawText(currentGraphics, getText(1, 63 + levelEndState - 1), 88, 187, 3);
            drawSoftKeys(currentGraphics, 24, 23);
            if ((newlyPressed & 0x8000) != 0) {
                setupTimeAttack(1);
                playSound(20);
                handleCommand(42);
            } else if ((newlyPressed & 0x10000) != 0) {
                setupTimeAttack(255);
            }
            return;
        }
        // A stage is clear when no enemies or collectibles remain, or in hard mode when '7' is
        // pressed; a 10-frame banner then leads to the results.
        if (taTimer == 0 && (enemyCount == 0 && collectibleCount == 0 || hard && (newlyPressed & 0x80) != 0)) {
            taTimer = 10;
        }
        if (taTimer > 0) {
            fnt.setPalette(0);
            fnt.drawString(currentGraphics, getText(1, 57) + stage + getText(1, 58), 88, 100, 17);
            taTimer--;
            if (taTimer == 0) {
                taPhase = 2;
                setInputLock(10);
            }
        }
    }

    private static void updateResultScreen() {
        if (taTimer == 0) {
            taTimer = 1;
            // Each remaining 10 ticks is one bonus unit: stage 3, 245 ticks and 4 kills give 24
            // units and 3000 + 2400 + 400 = 5800 points.
            timeBonus = timeLeft / 10;
            stageScore = 1000 * stage + 100 * timeBonus + 100 * taKills;
            // Every stage adds 400 ticks (40 shown seconds) to the clock carried into the next
            // one.
            timeLeft += 400;
            totalScore += stageScore;
            if (bestScore < totalScore) {
                bestScore = totalScore;
                persistSave(true);
            }
            // The carried values are saved by the next persistSave, so the run can be continued
            // from the menu.
            savedHealth = prince.health;
            savedSand = prince.vars[5];
            savedTime = timeLeft;
            savedScore = totalScore;
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            uiSprites[2].drawFrame(bufferGraphics, 1, 88, 220, 0, 0, 0);
            fnt.setPalette(12);
            fnt.drawString(bufferGraphics, getText(1, 57) + stage + getText(1, 58), 88, 30, 17);
            fnt.setPalette(0);
            drawStatLine(bufferGraphics, 55, getText(1, 59), 1000 * stage);
            drawStatLine(bufferGraphics, 70, getText(1, 49) + taKills, 100 * taKills);
            drawStatLine(bufferGraphics, 85, getText(1, 60) + timeBonus + getText(1, 51), 100 * timeBonus);
            drawGradientBar(bufferGraphics, 100);
            drawStatLine(bufferGraphics, 105, getText(1, 53), stageScore);
            fnt.drawString(bufferGraphics, getText(1, 61) + 40 + getText(1, 51), 88, 130, 17);
            fnt.drawString(bufferGraphics, getText(1, 56) + ": " + totalScore, 88, 155, 17);
            if (bestScore == totalScore) {
                fnt.setPalette(12);
                fnt.drawString(bufferGraphics, getText(1, 54), 88, 170, 17);
            }
            drawSoftKeys(bufferGraphics, 44, 34);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            currentGraphics.drawImage(buffer, 0, 0, 20);
        }
        if ((newlyPressed & 0x14020) != 0) {
            setInputLock(10);
            // Stage 15 leads to the run ending; a stage at or above stageLimit returns to the main
            // menu with the run reset; otherwise the next stage starts.
            if (stage == 15) {
                setupTimeAttack(1);
                taTimer = 0;
                taPhase = 3;
            } else if (stage >= stageLimit) {
                setupTimeAttack(1);
                cachedLevel = -1;
                resetLevel();
                while (menuIndex != 0) {
                    popState();
                }
                showMessage(getText(1, 69), 5000L, gameState);
            } else {
                stage++;
                taPhase = 0;
                taTimer = 0;
                paintFlags = -1;
            }
        }
    }

    private static void updateRunEnding() {
        if (taTimer == 0) {
            taTimer = 1;
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            // The picture sheet is read from /s0 entry 3 just for this drawing.
            loadResources("/s0", false);
            byte[] temp = readEntry(3, false);
            clearResources();
            // The picture sheet uiSprites[3] is loaded only for this screen and dropped after drawing.
            uiSprites[3] = new SpriteSheet();
            uiSprites[3].load(temp, 0);
            temp = null;
            uiSprites[3].drawFrame(bufferGraphics, 0, 88, 94, 0, 0, 0);
            uiSprites[3] = null;
            System.gc();
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            uiSprites[2].drawFrame(bufferGraphics, 1, 88, 220, 0, 0, 0);
            fnt.setPalette(0);
            fnt.drawText(bufferGraphics, getText(1, 72), 88, 196, 33);
            drawSoftKeys(bufferGraphics, 44, 34);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            currentGraphics.drawImage(buffer, 0, 0, 20);
        }
        if ((newlyPressed & 0x14020) != 0) {
            playSound(20);
            // Page 15 is unlocked by every run that ends; it is shown once, when bonusMask bit
            // 0x100 is first set.
            Actor.unlockMask |= 0x100;
            if ((bonusMask & 0x100) == 0) {
                bonusMask |= 0x100;
                persistSave(true);
                openCutsceneViewer(1, 15);
            } else {
                persistSave(true);
                resetLevel();
                while (menuIndex != 0) {
                    popState();
                }
                showMessage(getText(1, 75), 0L, gameState);
            }
            setInputLock(10);
            redrawFlags = -1;
        }
    }

    private static void updateGameplay() {
        // Hard mode: '*' refills health and sand and turns power on.
        if (hard && levelEndState == 0 && (newlyPressed & 0x40000) != 0) {
            prince.health = 100;
            prince.vars[5] = 100;
            Actor.powerActive = true;
        }
        if (timeAttack) {
            updateTimeAttack();
            return;
        }
        if (!cutscene && levelEndState == 0 && (newlyPressed & 0x10000) != 0) {
            playSound(20);
            pushState();
            gameState = 17;
            setScreen(5, 1);
            redrawFlags = -1;
            return;
        }
        updateActors();
        // An actor or script may have left gameplay, such as by finishing the level, so drawing
        // stops there.
        if (gameState != 16) {
            return;
        }
        updateCameraTarget();
        drawWorldView();
        if (cutscene) {
            // During a cutscene the bars replace the HUD and no frames are counted toward the
            // level time.
            drawReplayOverlay();
        } else {
            drawHud();
            if (levelEndState == 0) {
                elapsedFrames++;
            }
        }
        tickSprites();
        if (clearScreen) {
            clearScreen = false;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 220);
            paintFlags = -1;
        }
        // State 9 with its animation done shows the end panel with text 76.
        if (levelEndState == 0 && prince.state == 9 && prince.isAnimDone()) {
            levelEndState = 1;
            playSound(4);
        }
        if (levelEndState == 1) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 162, 176, 58);
            currentGraphics.setColor(7829367);
            currentGraphics.drawLine(0, 161, 176, 161);
            currentGraphics.setColor(16777215);
            currentGraphics.drawLine(0, 160, 176, 160);
            fnt.setPalette(0);
            fnt.drawText(currentGraphics, getText(1, 76), 88, 187, 3);
            drawSoftKeys(currentGraphics, 24, 37);
            if ((newlyPressed & 0x8000) != 0) {
                playSound(20);
                handleCommand(42);
            } else if ((newlyPressed & 0x10000) != 0) {
                // retry the level
                retries++;
                // Retry rebuilds actors from the script; the checkpoint cache still applies, so
                // the player restarts at the last checkpoint.
                clearObjects();
                parseLevelScript();
                setupLevel(4);
                // On level index 9 the second retry plays cutscene cue 1.
                if (currentLevel == 9 && retries == 2) {
                    startReplay(1);
                }
            }
            return;
        }
        if (hard && (newlyPressed & 0x80) != 0) {
            finishLevel(0);
            return;
        }
    }

    private static void tickSprites() {
        // While time is stopped only the player animates.
        if (Actor.timeStopped) {
            prince.updateAnim();
            return;
        }
        for (int i = 0; i < floorCount; i++) {
            if (floorActors[i].inRange(1)) {
                floorActors[i].updateAnim();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            // Bit 0x40000000 keeps an actor animating outside the update range.
            if ((actors[i].flags & 0x40000000) != 0 || actors[i].inRange(1)) {
                actors[i].updateAnim();
            }
        }
        for (int i = 0; i < foregroundCount; i++) {
            if (foregroundActors[i].inRange(1)) {
                foregroundActors[i].updateAnim();
            }
        }
    }

    /**
     * Draw the pause menu over the game view
     */
    private static void drawPauseMenu() {
        stateFrames++;
        if (stateFrames == 1 || redrawFlags != 0) {
            System.gc();
            // A full redraw shades the frozen view with black diagonals 2 px apart, then frame 3
            // of uiSprites[2] and the soft keys.
            if (redrawFlags != 0) {
                drawWorldView();
                if (cutscene) {
                    drawReplayOverlay();
                } else {
                    drawHud();
                }
                clipMain(0, 0, 176, 220);
                currentGraphics.setColor(0);
                for (int i = -220; i < 176; i += 2) {
                    currentGraphics.drawLine(i, 0, i + 220, 220);
                }
                uiSprites[2].drawFrame(currentGraphics, 3, 88, 110, 0, 0, 0);
                drawSoftKeys(currentGraphics, currentMenu[currentMenu.length - 2], currentMenu[currentMenu.length - 1]);
                redrawFlags = 0;
            }
            // The menu panel is composed in the buffer at 23,54 (130x112) and only that rectangle
            // is copied each frame.
            bufferGraphics.setColor(2826511);
            bufferGraphics.fillRect(23, 54, 130, 112);
            drawMenuList(bufferGraphics, 110);
            bufferGraphics.setColor(4207126);
            bufferGraphics.drawRect(23, 54, 129, 111);
            uiSprites[2].drawFrame(bufferGraphics, 3, 88, 110, 0, 0, 0);
            // the back buffer no longer holds the level tiles
            rebuildView = true;
            paintFlags = -1;
        }
        clipMain(23, 54, 130, 112);
        currentGraphics.drawImage(buffer, 0, 0, 20);
        drawSelectionCursor(currentGraphics, 110);
        handleInput();
    }

    private static void finishLevel(int code) {
        if (cutscene) {
            stopReplay();
        }
        int bit = 0;
        // Levels 0..6 unlock viewer page 8+level, bit 2 << level: level 3 sets 16.
        switch (currentLevel) {
            case 0:
                bit = 2;
                break;
            case 1:
                bit = 4;
                break;
            case 2:
                bit = 8;
                break;
            case 3:
                bit = 16;
                break;
            case 4:
                bit = 32;
                break;
            case 5:
                bit = 64;
                break;
            case 6:
                bit = 128;
                break;
            default:
                break;
        }
        Actor.unlockMask |= bit;
        persistSave(true);
        gameState = 18;
        // -1 makes the first drawEnding frame count to 0 and set up.
        stateFrames = -1;
    }

    private static void drawEnding() {
        stateFrames++;
        System.gc();
        if (stateFrames == 0) {
            endingIndex = -1;
            endingTick = 0;
            // Only levels 0, 1, 2, 4, 5, 8 and 9 have an ending, numbered 0..6; others go straight
            // to the results.
            if (currentLevel == 0) {
                endingIndex = 0;
            }
            if (currentLevel == 1) {
                endingIndex = 1;
            }
            if (currentLevel == 2) {
                endingIndex = 2;
            }
            if (currentLevel == 4) {
                endingIndex = 3;
            }
            if (currentLevel == 5) {
                endingIndex = 4;
            }
            if (currentLevel == 8) {
                endingIndex = 5;
            }
            if (currentLevel == 9) {
                endingIndex = 6;
            }
            // no ending picture for this level
            if (endingIndex < 0) {
                gameState = 19;
                stateFrames = -1;
                return;
            }
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 176, 220);
            resetLevel();
            try {
                loadResources("/s0", false);
                byte[] temp = readEntry(3, false);
                clearResources();
                uiSprites[3] = new SpriteSheet();
                uiSprites[3].load(temp, 0);
                temp = null;
                // The picture sheet is loaded, drawn into the buffer and dropped at once to save
                // memory.
                uiSprites[3].drawFrame(bufferGraphics, endingSprites[endingIndex], 88, 94, 0, 0, 0);
                uiSprites[3] = null;
                System.gc();
            } catch (Exception ex) {}
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            uiSprites[2].drawFrame(bufferGraphics, 1, 88, 220, 0, 0, 0);
        }
        if (stateFrames == 1) {
            playSound(0);
        }
        // Each key press shows the next text; level 4 (index 3) shows texts 30 and 31, and the
        // second press goes on to the results.
        if (newlyPressed != 0) {
            endingTick++;
            if (endingTick >= endingPhases[endingIndex]) {
                gameState = 19;
                stateFrames = -1;
                return;
            }
            stateFrames = 1;
        }
        if (stateFrames == 1 || redrawFlags != 0) {
            currentGraphics.drawImage(buffer, 0, 0, 20);
            fnt.setPalette(8);
            fnt.drawText(currentGraphics, getText(1, endingTexts[endingIndex] + endingTick), 88, 196, 33);
            drawSoftKeys(currentGraphics, 44, 34);
        }
    }

    private static void drawStatLine(Graphics dst, int y, String str, int num) {
        // Label left-aligned at x 10, value right-aligned at x 166.
        fnt.drawString(dst, str, 10, y, 20);
        fnt.drawString(dst, "" + num, 166, y, 24);
    }

    private static void drawResults() {
        stateFrames++;
        if (stateFrames == 0) {
            // Example: level index 2, 4 combo hits, 5 kills, 1800 frames, 1 retry gives 3000 + 200
            // + 500 - 180 - 500 = 3020; negative totals become 0.
            levelScore = 1000 * (1 + currentLevel) + 50 * comboHits + 100 * kills - elapsedFrames / 10 - 500 * retries;
            if (levelScore < 0) {
                levelScore = 0;
            }
            isNewBest = false;
            if (levelScore > bestLevelScores[currentLevel]) {
                bestLevelScores[currentLevel] = levelScore;
                isNewBest = true;
                persistSave(true);
            }
            // Finishing level index L unlocks up to L+2 levels, capped at 10: finishing index 4
            // gives 6.
            if (unlocked <= currentLevel + 1) {
                unlocked = currentLevel + 2;
            }
            if (unlocked > 10) {
                unlocked = 10;
            }
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            uiSprites[2].drawFrame(bufferGraphics, 1, 88, 220, 0, 0, 0);
            fnt.setPalette(12);
            fnt.drawString(bufferGraphics, getText(1, 46), 88, 25, 17);
            fnt.setPalette(0);
            drawStatLine(bufferGraphics, 50, getText(1, 47), 1000 * (1 + currentLevel));
            drawStatLine(bufferGraphics, 65, getText(1, 48) + comboHits, 50 * comboHits);
            drawStatLine(bufferGraphics, 80, getText(1, 49) + kills, 100 * kills);
            int time = elapsedFrames / 10;
            drawStatLine(bufferGraphics, 95, getText(1, 50) + time + getText(1, 51), -time);
            drawStatLine(bufferGraphics, 110, getText(1, 52) + retries, -500 * retries);
            drawGradientBar(bufferGraphics, 130);
            drawStatLine(bufferGraphics, 135, getText(1, 53), levelScore);
            fnt.setPalette(12);
            int y = 160;
            if (isNewBest) {
                fnt.drawString(bufferGraphics, getText(1, 54), 88, 150, 17);
                y = 165;
            }
            int ratingText;
            if (levelScore < parLow[currentLevel]) {
                ratingText = 107;
            } else if (levelScore < parHigh[currentLevel]) {
                ratingText = 108;
            } else {
                ratingText = 109;
            }
            fnt.drawString(bufferGraphics, getText(1, ratingText), 88, y, 17);
            drawSoftKeys(bufferGraphics, 44, 34);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            currentGraphics.drawImage(buffer, 0, 0, 20);
        }
        if ((newlyPressed & 0x14020) != 0) {
            // first completion unlocks a cutscene page
            int bit = 0;
            int bonusPage = 0;
            switch (currentLevel) {
                case 0:
                    bit = 2;
                    bonusPage = 8;
                    break;
                case 1:
                    bit = 4;
                    bonusPage = 9;
                    break;
                case 2:
                    bit = 8;
                    bonusPage = 10;
                    break;
                case 3:
                    bit = 16;
                    bonusPage = 11;
                    break;
                case 4:
                    bit = 32;
                    bonusPage = 12;
                    break;
                case 5:
                    bit = 64;
                    bonusPage = 13;
                    break;
                case 6:
                    bit = 128;
                    bonusPage = 14;
                    break;
                default:
                    break;
            }
            // Only the first completion opens the page; single-page viewer mode then leads to the
            // next level.
            if ((bonusMask & bit) != 0) {
                bit = 0;
            }
            bonusMask |= bit;
            persistSave(true);
            if (bit != 0) {
                openCutsceneViewer(1, bonusPage);
            } else if (currentLevel == 9) {
                // After the last level the menu is restored and message 71 waits for a key, then
                // state 22 unlocks all stages and runs the credits.
                while (menuIndex != 0) {
                    popState();
                }
                stateFrames = -1;
                showMessage(getText(1, 71), -1L, 22);
            } else {
                currentLevel++;
                gameState = 15;
                stateFrames = 0;
            }
        }
    }

    /**
     * Show a message
     *
     * @param text
     *            The message text
     * @param duration
     *            Message duration in milliseconds, negative to wait for a key
     * @param nextState
     *            The next state
     */
    private static void showMessage(String text, long duration, int nextState) {
        messageText = text;
        messageDuration = duration;
        messageStart = -1L;
        messageReturnState = gameState;
        messageNextState = nextState;
        // A negative duration waits for a key (state 21). Otherwise state 20, where redrawFlags bit 1 draws
        // the text once. messageReturnState only records the caller.
        if (duration < 0L) {
            gameState = 21;
            redrawFlags = -1;
        } else {
            gameState = 20;
            redrawFlags = 1;
        }
    }

    private static void drawMessageBar(int y0, int y1) {
        currentGraphics.setColor(-61167);
        currentGraphics.fillRect(0, y0, 176, y1 - y0);
        currentGraphics.setColor(-16777216);
        currentGraphics.drawLine(0, y0, 176, y0);
        currentGraphics.drawLine(0, y1, 176, y1);
    }

    private static void drawTimedMessage() {
        // Bit 2 clears the screen, bit 1 draws the text bar; each is cleared once used.
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 220);
        }
        // On the first frame the screen is hatched with diagonals 2 px apart behind the bar.
        if (messageStart < 0L) {
            currentGraphics.setColor(11154227);
            for (int i = -220; i < 176; i += 2) {
                currentGraphics.drawLine(i, 0, i + 220, 220);
            }
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            fnt.prepareText(messageText);
            // The bar spans the text height plus 20 px above and below, centered on y 110.
            drawMessageBar(110 - SpriteSheet.textHeight / 2 - 20, 110 + SpriteSheet.textHeight / 2 + 20);
            fnt.setPalette(0);
            fnt.drawText(currentGraphics, messageText, 88, 110, 3);
        }
        long tm = System.currentTimeMillis();
        if (messageStart < 0L) {
            messageStart = tm;
        }
        // A key ends the message only after it has shown for 1 s; otherwise it lasts
        // messageDuration.
        if (newlyPressed != 0 && tm - messageStart >= 1000L || tm - messageStart >= messageDuration) {
            gameState = messageNextState;
            redrawFlags = -1;
        }
    }

    private static void drawMessageWait() {
        // The screen is composed in the buffer, copied when flagged, then waits for fire, digit 5
        // or the right soft key.
        if (redrawFlags != 0) {
            clipBack(0, 0, 176, 220);
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 0, 176, 220);
            uiSprites[2].drawFrame(bufferGraphics, 0, 88, 0, 0, 0, 0);
            uiSprites[2].drawFrame(bufferGraphics, 1, 88, 220, 0, 0, 0);
            fnt.setPalette(12);
            fnt.drawText(bufferGraphics, messageText, 88, 110, 3);
            drawSoftKeys(bufferGraphics, 44, 34);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            currentGraphics.drawImage(buffer, 0, 0, 20);
        }
        if ((newlyPressed & 0x14020) != 0) {
            playSound(20);
            gameState = messageNextState;
            redrawFlags = -1;
        }
    }

    /**
     * Count a killed enemy and show its notice
     */
    static void addScore(int text) {
        // In time attack kills feed the stage score, otherwise the level score.
        if (timeAttack) {
            taKills++;
        } else {
            kills++;
        }
        playSound(8);
        showNotice(text, 30);
    }

    static void showNotice(int text, int len) {
        noticeText = text;
        noticeTimer = len;
    }

    static void setTip(int tip) {
        tipText = tip;
        // Marks all bottom-panel bits dirty, so the panel is redrawn with or without the tip.
        paintFlags |= 0xffff0000;
    }

    static void clearTip() {
        tipText = -1;
        paintFlags |= 0xffff0000;
    }

    private static void drawHud() {
        // paint sets bit 0 each frame, so the top bar is redrawn; while a notice runs, the XOR
        // clears it on alternate frames.
        if (noticeTimer > 0) {
            noticeTimer--;
            paintFlags ^= 1;
        } else {
            noticeText = -1;
            paintFlags |= 1;
        }
        if (noticeShown != noticeText) {
            paintFlags |= 3;
        }
        // Bars are 104 px for 100 points: health 50 gives 52 px.
        int healthLen = prince.health * 104 / 100;
        if (healthLen < 0) {
            healthLen = 0;
        }
        if (healthLen > 104) {
            healthLen = 104;
        }
        if (barPrev != healthLen) {
            paintFlags |= 0x20000;
            // A change after the first draw flashes white from 0 to the new length; the counter is
            // set to 5 or 6 by the parity of the current value.
            if (barPrev >= 0) {
                if ((healthBlink & 1) != 0) {
                    healthBlink = 5;
                } else {
                    healthBlink = 6;
                }
                healthFlashFrom = 0;
                healthFlashTo = healthLen;
            }
        }
        if (healthBlink > 0) {
            healthBlink--;
            paintFlags |= 0x20000;
        }
        int sandLen = prince.vars[5] * 104 / 100;
        if (sandLen < 0) {
            sandLen = 0;
        }
        if (sandLen > 104) {
            sandLen = 104;
        }
        if (sandBarPrev != sandLen) {
            paintFlags |= 0x40000;
            // Sand flashes only for changes of more than 4 px, so slow drain does not blink.
            if (sandBarPrev >= 0 && Math.abs(sandBarPrev - sandLen) > 4) {
                if ((sandBlink & 1) != 0) {
                    sandBlink = 5;
                } else {
                    sandBlink = 6;
                }
                sandFlashFrom = 0;
                sandFlashTo = sandLen;
            }
        }
        if (sandBlink > 0) {
            sandBlink--;
            paintFlags |= 0x40000;
        }
        if (powerShown != Actor.powerActive) {
            paintFlags |= 0x80000;
        }
        clipMain(0, 0, 176, 220);
        if (curtainState != 0) {
            // Closing grows the bands 8 px per frame up to 32 px; opening shrinks them and then
            // forces the bottom panel to redraw.
            if (curtainState == 1) {
                curtainSize++;
                if (curtainSize >= 4) {
                    curtainState = 2;
                }
            }
            if (curtainState == 3) {
                curtainSize--;
                if (curtainSize <= 0) {
                    curtainState = 0;
                    paintFlags |= 0xffff0000;
                }
            }
            if (curtainSize > 0) {
                int sz = curtainSize * 8;
                int yp = 206 - sz;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 14, 176, sz);
                // With a tip up, the bottom band stops at the tip panel's top edge, y 172.
                if (tipText >= 0) {
                    sz = 172 - yp;
                }
                if (sz > 0) {
                    currentGraphics.fillRect(0, yp, 176, sz);
                }
            }
        }
        SpriteSheet hud = uiSprites[1];
        if ((paintFlags & 1) != 0) {
            hud.drawFrame(currentGraphics, 1, 64, 0, 0, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            int item = 0;
            if (Actor.lastSlot >= i) {
                item = Actor.slots[i];
            }
            if ((paintFlags & 1) != 0) {
                // A redrawn top bar covers the slots, so they are all marked stale.
                slotPrev[i] = -1;
            }
            if (item != slotPrev[i]) {
                hud.drawModule(currentGraphics, 1, 4 + i * 16, 0, 0);
                SpriteSheet icons = objectSprites[9];
                switch (item) {
                    case 1: {
                        // animated, redrawn every frame
                        item = -1;
                        // Frames ping-pong 0, 1, 2, 1 with ticks.
                        int frame = ticks % 4;
                        if (frame > 2) {
                            frame = 4 - frame;
                        }
                        objectSprites[15].drawFrame(currentGraphics, frame, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    }
                    case 2:
                        icons.drawFrame(currentGraphics, 2, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    case 4:
                        icons.drawFrame(currentGraphics, 4, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    case 5:
                        icons.drawFrame(currentGraphics, 8, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    case 6:
                        icons.drawFrame(currentGraphics, 0, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    case 8:
                        icons.drawFrame(currentGraphics, 6, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    case 9:
                        icons.drawFrame(currentGraphics, 3, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    case 10:
                        icons.drawFrame(currentGraphics, 1, 14 + i * 16, 9, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                slotPrev[i] = item;
            }
        }
        if ((paintFlags & 2) != 0) {
            // Without a fresh top bar, the old notice is covered with the bar color before the new
            // text.
            if ((paintFlags & 1) == 0) {
                currentGraphics.setColor(2826511);
                currentGraphics.fillRect(66, 0, 102, 11);
            }
            if (noticeText >= 0) {
                fnt.setPalette(13);
                fnt.drawString(currentGraphics, getText(1, noticeText), 117, 1, 17);
            }
            noticeShown = noticeText;
        }
        hud.drawFrame(currentGraphics, 0, 64, 0, 0, 0, 0);
        if (timeAttack) {
            currentGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            currentGraphics.setColor(16777215);
            int min = timeLeft / 10 / 60;
            int sec = timeLeft / 10 % 60;
            currentGraphics.drawString("" + min + ":" + sec / 10 + sec % 10, 172, 20, 24);
        }
        if (tipText >= 0) {
            if ((paintFlags & 0x10000) != 0) {
                currentGraphics.setColor(2826511);
                currentGraphics.fillRect(0, 172, 176, 48);
                currentGraphics.setColor(6112796);
                currentGraphics.drawLine(0, 173, 176, 173);
                currentGraphics.setColor(0);
                currentGraphics.drawLine(0, 172, 176, 172);
                fnt.setPalette(0);
                fnt.drawText(currentGraphics, getText(3, tipText), 88, 196, 3);
                hud.drawModule(currentGraphics, 18, 170, 215, 0);
            }
        } else {
            if ((paintFlags & 0x10000) != 0) {
                hud.drawFrame(currentGraphics, 3, 64, 220, 0, 0, 0);
            }
            // health bar
            if ((paintFlags & 0x20000) != 0) {
                if (healthLen > 0) {
                    currentGraphics.setColor(12255232);
                    currentGraphics.drawLine(39, 210, 39 + healthLen, 210);
                    currentGraphics.drawLine(39, 212, 39 + healthLen, 212);
                    currentGraphics.setColor(16056320);
                    currentGraphics.drawLine(39, 211, 39 + healthLen, 211);
                }
                currentGraphics.setColor(5177344);
                currentGraphics.drawLine(39 + healthLen, 210, 145, 210);
                currentGraphics.drawLine(39 + healthLen, 212, 145, 212);
                currentGraphics.setColor(8781824);
                currentGraphics.drawLine(39 + healthLen, 211, 145, 211);
                if (healthBlink % 2 == 1) {
                    currentGraphics.setColor(13421772);
                    currentGraphics.drawLine(39 + healthFlashFrom, 210, 39 + healthFlashTo + 2, 210);
                    currentGraphics.drawLine(39 + healthFlashFrom, 212, 39 + healthFlashTo + 2, 212);
                    currentGraphics.setColor(16777215);
                    currentGraphics.drawLine(39 + healthFlashFrom, 211, 39 + healthFlashTo + 2, 211);
                }
                if (healthLen > 0) {
                    hud.drawFrame(currentGraphics, 5, 39 + healthLen, 210, 0, 0, 0);
                }
                barPrev = healthLen;
            }
            // sand bar
            if ((paintFlags & 0x40000) != 0) {
                if (sandLen > 0) {
                    currentGraphics.setColor(47093);
                    currentGraphics.drawLine(39, 213, 39 + sandLen, 213);
                    currentGraphics.drawLine(39, 215, 39 + sandLen, 215);
                    currentGraphics.setColor(36027);
                    currentGraphics.drawLine(39, 214, 39 + sandLen, 214);
                }
                currentGraphics.setColor(18822);
                currentGraphics.drawLine(39 + sandLen, 213, 145, 213);
                currentGraphics.drawLine(39 + sandLen, 215, 145, 215);
                currentGraphics.setColor(11087);
                currentGraphics.drawLine(39 + sandLen, 214, 145, 214);
                if (sandBlink % 2 == 1) {
                    currentGraphics.setColor(13421772);
                    currentGraphics.drawLine(39 + sandFlashFrom, 213, 39 + sandFlashTo + 2, 213);
                    currentGraphics.drawLine(39 + sandFlashFrom, 215, 39 + sandFlashTo + 2, 215);
                    currentGraphics.setColor(16777215);
                    currentGraphics.drawLine(39 + sandFlashFrom, 214, 39 + sandFlashTo + 2, 214);
                }
                if (sandLen > 0) {
                    hud.drawFrame(currentGraphics, 7, 39 + sandLen, 213, 0, 0, 0);
                }
                sandBarPrev = sandLen;
            }
            if ((paintFlags & 0x80000) != 0) {
                hud.drawFrame(currentGraphics, Actor.powerActive ? 8 : 9, 64, 220, 0, 0, 0);
                powerShown = Actor.powerActive;
            }
            hud.drawFrame(currentGraphics, 2, 64, 220, 0, 0, 0);
        }
        // Every dirty bit is used up; paint sets bit 0 again next frame.
        paintFlags = 0;
    }

    /**
     * Little-endian helpers; writers return the offset after the written bytes.
     */
    private static int writeShort(byte[] dst, int off, short x) {
        dst[off++] = (byte) (x & 0xff);
        dst[off++] = (byte) (x >>> 8 & 0xff);
        return off;
    }

    private static int writeInt(byte[] dst, int off, int x) {
        dst[off++] = (byte) (x & 0xff);
        dst[off++] = (byte) (x >>> 8 & 0xff);
        dst[off++] = (byte) (x >>> 16 & 0xff);
        dst[off++] = (byte) (x >>> 24 & 0xff);
        return off;
    }

    private static short readShort(byte[] bits, int ptr) {
        // The result is sign-extended, so a saved 0xFFFF reads back as -1, which still has every
        // mask bit set.
        return (short) (bits[ptr++] & 0xff | (bits[ptr++] & 0xff) << 8);
    }

    private static int readInt(byte[] bits, int ptr) {
        return bits[ptr++] & 0xff | (bits[ptr++] & 0xff) << 8 | (bits[ptr++] & 0xff) << 16 | (bits[ptr++] & 0xff) << 24;
    }

    /**
     * Save or load the settings and progress
     */
    private static void persistSave(boolean save) {
        RecordStore store = null;
        try {
            // The store is created if needed; only the first enumerated record is used, so saves
            // overwrite it and loads read it.
            store = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                // Layout, little-endian: 3 flag bytes, unlockMask and bonusMask (2 bytes each),
                // stage, stageLimit, health and sand (1 each), savedTime (2), savedScore and
                // bestScore (4 each), chapter, unlocked and currentLevel (1 each), then 10
                // four-byte bestLevelScores. That is 64 bytes written; the 65th stays 0. The load branch
                // must read in exactly this order.
                byte[] buf = new byte[65];
                int ptr = 0;
                buf[ptr++] = soundOn ? (byte) 1 : (byte) 0;
                buf[ptr++] = hintsOn ? (byte) 1 : (byte) 0;
                buf[ptr++] = vibrationOn ? (byte) 1 : (byte) 0;
                ptr = writeShort(buf, ptr, (short) Actor.unlockMask);
                ptr = writeShort(buf, ptr, (short) bonusMask);
                buf[ptr++] = (byte) stage;
                buf[ptr++] = (byte) stageLimit;
                buf[ptr++] = (byte) savedHealth;
                buf[ptr++] = (byte) savedSand;
                ptr = writeShort(buf, ptr, (short) savedTime);
                ptr = writeInt(buf, ptr, savedScore);
                ptr = writeInt(buf, ptr, bestScore);
                buf[ptr++] = (byte) chapter;
                buf[ptr++] = (byte) unlocked;
                buf[ptr++] = (byte) currentLevel;
                for (int i = 0; i < 10; i++) {
                    ptr = writeInt(buf, ptr, bestLevelScores[i]);
                }
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), buf, 0, buf.length);
                } else {
                    store.addRecord(buf, 0, buf.length);
                }
            } else if (records.hasNextElement()) {
                // A record shorter than the layout makes a read throw; the fields read before it
                // stay loaded.
                byte[] record = store.getRecord(records.nextRecordId());
                int ptr = 0;
                soundOn = record[ptr++] != 0;
                hintsOn = record[ptr++] != 0;
                vibrationOn = record[ptr++] != 0;
                Actor.unlockMask = readShort(record, ptr);
                ptr += 2;
                bonusMask = readShort(record, ptr);
                ptr += 2;
                stage = record[ptr++] & 0xff;
                stageLimit = record[ptr++] & 0xff;
                savedHealth = record[ptr++] & 0xff;
                savedSand = record[ptr++] & 0xff;
                savedTime = readShort(record, ptr);
                ptr += 2;
                savedScore = readInt(record, ptr);
                ptr += 4;
                bestScore = readInt(record, ptr);
                ptr += 4;
                chapter = record[ptr++] & 0xff;
                unlocked = record[ptr++] & 0xff;
                currentLevel = record[ptr++] & 0xff;
                for (int i = 0; i < 10; i++) {
                    bestLevelScores[i] = readInt(record, ptr);
                    ptr += 4;
                }
            }
            records.destroy();
        } catch (Exception e) {}
        // These clamps run after saving, loading or failing, keeping stageLimit in 1..15 and
        // unlocked in 1..10.
        if (stageLimit < 1) {
            stageLimit = 1;
        }
        if (stageLimit > 15) {
            stageLimit = 15;
        }
        if (unlocked < 1) {
            unlocked = 1;
        }
        if (unlocked > 10) {
            unlocked = 10;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception ex) {}
        System.gc();
    }

    static void registerActor(Actor actor) {
        // Serials follow creation order within one parse, so they match between a checkpoint and a
        // rebuild; an actor removed before the checkpoint is not listed again.
        if (cacheEnabled) {
            actor.serial = serialCounter++;
            // skip actors removed before the checkpoint
            for (int i = 0; i < savedRemovedCount; i++) {
                if (actor.serial == savedRemovedSerials[i]) {
                    return;
                }
            }
        } else {
            actor.serial = -1;
        }
        if (actor.layer == -1) {
            if (backgroundCount < 48) {
                backgroundActors[backgroundCount] = actor;
                backgroundCount++;
            }
        } else if (actor.layer == 0) {
            if (floorCount < 48) {
                floorActors[floorCount] = actor;
                floorCount++;
            }
        } else if (actor.layer == 3) {
            if (foregroundCount < 128) {
                foregroundActors[foregroundCount] = actor;
                foregroundCount++;
            }
        } else if (actorCount < 128) {
            actors[actorCount] = actor;
            actorCount++;
            if (actor.type == 458754) {
                enemies[enemyCount] = actor;
                enemyCount++;
            }
            if (actor.type == 196621) {
                collectibleCount++;
            }
            if (actor.type == 10) {
                blockers[blockerCount] = actor;
                blockerCount++;
            }
        }
    }

    static void unregisterActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // Removals are recorded so saveCache can keep them out of the next rebuild.
        if (actor.serial != -1 && removedCount < removedSerials.length) {
            removedSerials[removedCount++] = actor.serial;
        }
        if (actor.layer == -1) {
            backgroundCount = removeActor(actor, backgroundActors, backgroundCount);
        } else if (actor.layer == 0) {
            floorCount = removeActor(actor, floorActors, floorCount);
        } else if (actor.layer == 3) {
            foregroundCount = removeActor(actor, foregroundActors, foregroundCount);
        } else {
            if (actor.type == 458754) {
                // Enemies and blockers are removed by swapping in the last entry, so their order
                // changes; layer lists keep their order, which is draw order.
                for (int i = 0; i < enemyCount; i++) {
                    if (enemies[i] == actor) {
                        enemies[i] = enemies[enemyCount - 1];
                        enemies[enemyCount - 1] = null;
                        enemyCount--;
                        break;
                    }
                }
            }
            if (actor.type == 196621) {
                collectibleCount--;
            }
            if (actor.type == 10) {
                for (int i = 0; i < blockerCount; i++) {
                    if (blockers[i] == actor) {
                        blockers[i] = blockers[blockerCount - 1];
                        blockers[blockerCount - 1] = null;
                        blockerCount--;
                        break;
                    }
                }
            }
            actorCount = removeActor(actor, actors, actorCount);
        }
    }

    static int removeActor(Actor actor, Actor[] list, int size) {
        // Removes every copy by shifting the rest down; i-- rechecks the slot that just received
        // the next entry.
        for (int i = 0; i < size; i++) {
            if (list[i] == actor) {
                list[i] = null;
                for (int j = i + 1; j < size; j++) {
                    list[j - 1] = list[j];
                }
                size--;
                list[size] = null;
                i--;
            }
        }
        return size;
    }

    private static void resetLevel() {
        cam.x = 0;
        cam.y = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        backTileIds = null;
        backLayer = null;
        layerATiles = null;
        layerAMap = null;
        layerBTiles = null;
        layerBMap = null;
        tileImageIndex = null;
        tileImageAttr = null;
        tileKeys = null;
        tileImages = null;
        backTileImages = null;
        cutsceneData = null;
        actorScript = null;
        StringTable.unloadBank(3);
        currentLevelGfx = -1;
        // The checkpoint survives only for the same story level; time attack always starts clean.
        if (timeAttack || cachedLevel != currentLevel) {
            resetCache();
        }
        System.gc();
        clearObjects();
    }

    private static void clearObjects() {
        for (int i = 0; i < 48; i++) {
            backgroundActors[i] = null;
        }
        backgroundCount = 0;
        for (int i = 0; i < 48; i++) {
            floorActors[i] = null;
        }
        floorCount = 0;
        for (int i = 0; i < 128; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        for (int i = 0; i < 128; i++) {
            foregroundActors[i] = null;
        }
        foregroundCount = 0;
        for (int i = 0; i < 128; i++) {
            enemies[i] = null;
        }
        enemyCount = 0;
        collectibleCount = 0;
        for (int i = 0; i < 128; i++) {
            blockers[i] = null;
        }
        blockerCount = 0;
        resetState();
    }

    private static void resetState() {
        // Resets the per-level flags that screens rely on, including full HUD and view redraws.
        levelEndState = 0;
        delay = 1;
        focusActor = null;
        curtainSize = 0;
        curtainState = 0;
        paintFlags = -1;
        rebuildView = true;
        pendingReplay = false;
        cutscene = false;
        noticeTimer = 0;
        noticeText = -1;
        hintText = -1;
        tipText = -1;
        camLocked = false;
        System.gc();
    }

    private static void loadLevel(int index) {
        currentLevelGfx = index;
        System.gc();
        // /l0a holds six groups of 12 entries, one per map 0..11: back ids, back layer, layer-A
        // ids, layer-A map, layer-B ids, layer-B map.
        loadResources("/l0a", true);
        backLayer = readEntry(12 + index, false);
        layerAMap = readEntry(36 + index, false);
        layerBMap = readEntry(60 + index, false);
        byte[] backIds = readEntry(0 + index, false);
        byte[] layerAIds = readEntry(24 + index, false);
        byte[] layerBIds = readEntry(48 + index, false);
        clearResources();
        System.gc();
        // The id entries start with width, height and a count; the maps are RLE-packed to
        // width*height bytes.
        mapW = layerAIds[0] & 0xff;
        mapH = layerAIds[1] & 0xff;
        tileCount = mapW * mapH;
        backLayer = decodeRle(backLayer, tileCount);
        layerAMap = decodeRle(layerAMap, tileCount);
        layerBMap = decodeRle(layerBMap, tileCount);
        System.gc();
        // /l0b holds, per map, the actor script (0+i), cutscene data (12+i) and level text bank 3
        // (24+i and 36+i).
        loadResources("/l0b", true);
        cutsceneData = readEntry(12 + index, false);
        actorScript = readEntry(0 + index, false);
        StringTable.loadBank(3, readEntry(24 + index, false), readEntry(36 + index, false));
        clearResources();
        System.gc();
        try {
            mapW = layerAIds[0] & 0xff;
            mapH = layerAIds[1] & 0xff;
            tileCount = mapW * mapH;
            // Each id list is the count byte at 2, then count little-endian 16-bit tile ids from
            // byte 3.
            int n = backIds[2] & 0xff;
            backTileIds = new short[n];
            int pt = 3;
            for (int i = 0; i < n; i++) {
                backTileIds[i] = (short) ((backIds[pt++] & 0xff) + ((backIds[pt++] & 0xff) << 8));
            }
            backIds = null;
            System.gc();
            n = layerAIds[2] & 0xff;
            layerATiles = new short[n];
            pt = 3;
            for (int i = 0; i < n; i++) {
                layerATiles[i] = (short) ((layerAIds[pt++] & 0xff) + ((layerAIds[pt++] & 0xff) << 8));
            }
            layerAIds = null;
            System.gc();
            n = layerBIds[2] & 0xff;
            layerBTiles = new short[n];
            pt = 3;
            for (int i = 0; i < n; i++) {
                layerBTiles[i] = (short) ((layerBIds[pt++] & 0xff) + ((layerBIds[pt++] & 0xff) << 8));
            }
            layerBIds = null;
            System.gc();
        } catch (Exception ex) {}
        cam.x = 0;
        cam.y = 0;
        skinGfx = new SpriteSheet[3];
        System.gc();
        // Order matters. buildPalettes needs sheets 1 and 2; buildTileImages builds the tile
        // images from them and then drops them; buildBackTileImages draws the back tiles with sheet 0 and
        // then drops it.
        loadBackdropSheetB();
        loadLightSheet();
        System.gc();
        buildPalettes();
        buildTileImages();
        loadSkinSheetA();
        buildBackTileImages();
    }

    private static byte[] decodeRle(byte[] in, int size) {
        // Code bytes with the top bit set copy the next code & 0x7f bytes; others repeat the next
        // byte code times. 83 a b c 05 x gives a b c x x x x x. Input must decode to exactly fit
        // size.
        byte[] out = new byte[size];
        int len = in.length;
        int i = 0;
        int ptr = 0;
        while (i < len) {
            int code = in[i++] & 0xff;
            if ((code & 0x80) != 0) {
                // copy the following bytes
                int n = code & 0x7f;
                while (n-- > 0) {
                    out[ptr++] = in[i++];
                }
                continue;
            }
            // repeat the following byte
            int n = code & 0x7f;
            byte v = in[i++];
            while (n-- > 0) {
                out[ptr++] = v;
            }
        }
        return out;
    }

    private static void loadSkinSheetA() {
        try {
            loadResources("/s1sk", true);
            skinGfx[0] = new SpriteSheet();
            // Each sheet file holds its sheet as entry 0.
            skinGfx[0].load(readEntry(0, false), 0);
            clearResources();
        } catch (Exception ex) {}
    }

    private static void loadBackdropSheetB() {
        try {
            loadResources("/s1bk", true);
            skinGfx[1] = new SpriteSheet();
            skinGfx[1].load(readEntry(0, false), 0);
            clearResources();
        } catch (Exception ex) {}
    }

    private static void loadLightSheet() {
        try {
            loadResources("/s1lm", true);
            skinGfx[2] = new SpriteSheet();
            skinGfx[2].load(readEntry(0, false), 0);
            clearResources();
        } catch (Exception ex) {}
    }

    private static void buildBackTileImages() {
        try {
            backTileImages = new Image[backTileIds.length];
            // On the menu map the back tiles use palette 1, the average of red, green and blue
            // kept with alpha: 0x336699 gives 0x666666.
            if (currentLevelGfx == 11) {
                // the menu background is drawn in gray tones
                SpriteSheet spriteSet = skinGfx[0];
                spriteSet.paletteCount = 2;
                spriteSet.palettes[1] = new int[spriteSet.palettes[0].length];
                for (int i = 0; i < spriteSet.palettes[1].length; i++) {
                    int p = (((spriteSet.palettes[0][i] & 0xff0000) >> 16) + ((spriteSet.palettes[0][i] & 0xff00) >> 8)
                            + (spriteSet.palettes[0][i] & 0xff)) / 3;
                    spriteSet.palettes[1][i] = spriteSet.palettes[0][i] & ~0xffffff | p << 16 | p << 8 | p;
                }
                spriteSet.setPalette(1);
            }
            for (int i = 0; i < backTileIds.length; i++) {
                // Negative ids get no image; drawTile skips null images.
                if (backTileIds[i] >= 0) {
                    backTileImages[i] = Image.createImage(16, 16);
                    skinGfx[0].drawModule(backTileImages[i].getGraphics(), backTileIds[i], 0, 0, 0);
                    System.gc();
                }
            }
        } catch (Exception ex) {}
        // The sheet is no longer needed once every back tile is an image.
        skinGfx[0] = null;
        System.gc();
    }

    /**
     * Build one image per distinct pair of tile layers, most used first
     */
    private static void buildTileImages() {
        short[] idsA = new short[tileCount];
        short[] idsB = new short[tileCount];
        short[] usage = new short[tileCount];
        int codes = 0;
        // Each cell pairs a layer-A and a layer-B tile; each distinct pair becomes one image,
        // counted by use.
        for (int y = 0; y < mapH; y++) {
            for (int x = 0; x < mapW; x++) {
                int t = x + y * mapW;
                short indexA = layerATiles[layerAMap[t] & 0xff];
                short indexB = layerBTiles[layerBMap[t] & 0xff];
                int found = -1;
                for (int j = 0; j < codes; j++) {
                    if (idsA[j] == indexA && idsB[j] == indexB) {
                        found = j;
                        break;
                    }
                }
                if (found < 0) {
                    found = codes;
                    codes++;
                    idsA[found] = indexA;
                    idsB[found] = indexB;
                }
                usage[found]++;
            }
        }
        System.gc();
        // sort by usage
        for (int i = 0; i < codes; i++) {
            int max = i;
            for (int j = i; j < codes; j++) {
                if (usage[j] > usage[max]) {
                    max = j;
                }
            }
            if (max != i) {
                short temp = usage[i];
                usage[i] = usage[max];
                usage[max] = temp;
                temp = idsA[i];
                idsA[i] = idsA[max];
                idsA[max] = temp;
                temp = idsB[i];
                idsB[i] = idsB[max];
                idsB[max] = temp;
            }
        }
        System.gc();
        cachedTileCount = codes;
        for (int i = 0; i < codes; i++) {
            if (i >= 256) { // limit to 256 images
                cachedTileCount = i;
                break;
            }
        }
        try {
            usage = null;
            System.gc();
            tileKeys = new int[codes];
            for (int i = 0; i < codes; i++) {
                // A pair becomes one key; a negative A id sign-extends over B's half, and such
                // keys get no image.
                tileKeys[i] = idsA[i] | idsB[i] << 16;
            }
            idsA = null;
            idsB = null;
            System.gc();
            // The kept keys are then sorted ascending.
            for (int i = 0; i < cachedTileCount; i++) {
                int min = i;
                for (int j = i; j < cachedTileCount; j++) {
                    if (tileKeys[j] < tileKeys[min]) {
                        min = j;
                    }
                }
                if (min != i) {
                    int t = tileKeys[i];
                    tileKeys[i] = tileKeys[min];
                    tileKeys[min] = t;
                }
            }
            tileImages = new Image[codes];
        } catch (Exception ex) {}
        try {
            tileImageIndex = new short[tileCount];
            tileImageAttr = new byte[codes];
            System.gc();
            for (int i = 0; i < tileCount; i++) {
                short indexA = layerATiles[layerAMap[i] & 0xff];
                int key = indexA | layerBTiles[layerBMap[i] & 0xff] << 16;
                int found = -1;
                int j = 0;
                // Each cell finds its key by linear search; pairs beyond the cap get an index
                // whose image stays null.
                while (j < codes) {
                    if (tileKeys[j] != key) {
                        j++;
                        continue;
                    }
                    found = j;
                    if (indexA >= 0) {
                        // The merged image takes the attribute of its layer-A tile.
                        tileImageAttr[j] = tileAttributes[indexA];
                    }
                    break;
                }
                tileImageIndex[i] = (short) found;
            }
            layerAMap = null;
            layerBMap = null;
            layerATiles = null;
            layerBTiles = null;
            System.gc();
        } catch (Exception ex) {}
        try {
            for (int i = 0; i < cachedTileCount; i++) {
                short atile = (short) (tileKeys[i] & 0xffff);
                short btile = (short) (tileKeys[i] >> 16);
                if (atile < 0) {
                    tileImages[i] = null;
                } else {
                    if (btile < 0) {
                        // A negative light tile falls back to light tile 0.
                        btile = 0;
                    }
                    tileImages[i] = buildTileImage(atile, btile);
                }
                System.gc();
            }
            tileKeys = null;
        } catch (Exception ex) {}
        // Once all tiles are built, the backdrop and light sheets are released.
        skinGfx[1] = null;
        skinGfx[2] = null;
        System.gc();
    }

    /**
     * @return tile attribute at the cell, -1 outside the map
     */
    static int tileAt(int x, int y) {
        // Cells without a merged image read as attribute 0; outside the map the result is -1.
        if (x >= 0 && x < mapW && y >= 0 && y < mapH) {
            short index = tileImageIndex[x + y * mapW];
            if (index < 0) {
                return 0;
            }
            return tileImageAttr[index];
        }
        return -1;
    }

    static void resetCache() {
        spawnX = -1;
        spawnY = -1;
        spawnFacing = false;
        spawnCommand = 0;
        cache = null;
        removedCount = 0;
        cacheUsed = 0;
        savedRemovedCount = 0;
    }

    static void saveCache() {
        cachedLevel = currentLevel;
        cacheUsed = 0;
        cache = new int[128][];
        System.gc();
        for (int i = 0; i < actorCount; i++) {
            // Enemies, type 10, the player and type 196622 are not saved; the rebuild sets them up
            // from the script.
            if (actors[i].type != 458754 && actors[i].type != 10 && actors[i].type != 262145 && actors[i].type != 196622) {
                cache[cacheUsed] = actors[i].saveState();
                cacheUsed++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            savedRemovedSerials[i] = removedSerials[i];
        }
        savedRemovedCount = removedCount;
        cacheTicks = ticks;
    }

    static void restoreCache() {
        // different level - don't restore the cache
        if (cachedLevel != currentLevel) {
            return;
        }
        for (int i = 0; i < savedRemovedCount; i++) {
            removedSerials[i] = savedRemovedSerials[i];
        }
        removedCount = savedRemovedCount;
        for (int i = 0; i < actorCount; i++) {
            for (int j = 0; j < cacheUsed; j++) {
                // Element 0 of each saved state is compared with the actor's serial, so states go
                // back to the same script actor.
                if (cache[j][0] == actors[i].serial) {
                    actors[i].loadState(cache[j]);
                }
            }
        }
        ticks = cacheTicks;
    }

    /**
     * Store a checkpoint: respawn position, facing and command to run on restart
     */
    static void setCheckpoint(int x, int y, boolean facing, int command) {
        // Coordinates go to 8-bit fixed point, 120 becoming 30720; saveCache stores actor states
        // with them.
        spawnX = x << 8;
        spawnY = y << 8;
        spawnFacing = facing;
        spawnCommand = command;
        saveCache();
    }

    /**
     * Create the actors of the current level from its script
     */
    static void parseLevelScript() {
        serialCounter = 0;
        cacheEnabled = true;
        int pos = 0;
        int[] row = new int[17];
        int[] par = new int[14];
        byte[] src = actorScript;
        princePlaced = 0;
        int entryStage = 0; // time attack stage of the following entries
        while (pos < src.length) {
            for (int j = 0; j < 17; j++) {
                row[j] = 0;
            }
            // Each record is a count byte, then that many little-endian 16-bit values,
            // sign-extended: kind, x, y and up to 14 parameters, unused ones 0.
            int n = src[pos++] & 0xff;
            for (int j = 0; j < n; j++) {
                row[j] = (short) ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
            }
            int kind = row[0];
            int ctrX = row[1];
            int ctrY = row[2];
            for (int j = 0; j < 14; j++) {
                par[j] = row[j + 3];
            }
            int cType = -1;
            int sIndex = -1;
            if (timeAttack) {
                // In time attack, a kind-17 record sets the stage of the records after it. Records
                // of earlier stages are skipped, and the first record of a later stage ends
                // parsing. updateStageIntro parses twice: stage 0 for shared records, then the
                // current stage.
                if (entryStage < stage && kind != 17) {
                    continue;
                }
                if (entryStage > stage) {
                    break;
                }
            }
            switch (kind) {
                case 0:
                    princePlaced = 1;
                    // The script position applies only without a checkpoint; the camera then snaps
                    // to the player instead of easing.
                    if (spawnX == -1 && spawnY == -1) {
                        spawnX = ctrX << 8;
                        spawnY = ctrY << 8;
                        spawnFacing = par[0] != 0;
                    }
                    registerActor(prince);
                    prince.place(spawnX, spawnY, spawnFacing);
                    updateCameraTarget();
                    cam.x = cameraTargetX;
                    cam.y = cameraTargetY;
                    rebuildView = true;
                    break;
                case 1:
                    cType = 458754;
                    sIndex = 0;
                    break;
                case 4:
                    cType = 5;
                    sIndex = -1;
                    break;
                case 5:
                    cType = 131079;
                    sIndex = 3;
                    break;
                case 6:
                    cType = 6;
                    sIndex = 4;
                    break;
                case 7:
                    cType = 131080;
                    sIndex = 5;
                    break;
                case 8:
                    cType = 9;
                    sIndex = 11;
                    break;
                case 9:
                    cType = 10;
                    sIndex = 10;
                    break;
                case 10:
                    cType = 11;
                    sIndex = -1;
                    break;
                case 11:
                    cType = 524304;
                    sIndex = -1;
                    break;
                case 12:
                    cType = 524305;
                    sIndex = -1;
                    break;
                case 13:
                    cType = 524306;
                    sIndex = 9;
                    break;
                case 14:
                    cType = 19;
                    sIndex = 9;
                    break;
                case 15:
                    cType = 196621;
                    sIndex = 17;
                    break;
                case 16:
                    cType = 15;
                    sIndex = 16;
                    break;
                case 17:
                    entryStage = par[0];
                    break;
                default:
                    break;
            }
            // Kinds without an actor type, such as 0 and 17, create nothing here.
            if (cType >= 0) {
                new Actor(cType, sIndex, ctrX, ctrY, par);
            }
        }
        row = null;
        par = null;
        cacheEnabled = false;
        // With cacheEnabled off, actors created by commands are not serialised; restoring the
        // checkpoint and replaying its command finish the rebuild.
        restoreCache();
        if (spawnCommand != 0) {
            applyCommand(spawnCommand, 1);
        }
        System.gc();
    }

    static void startReplay(int cue) {
        cutscene = true;
        cutsceneFade = 19;
        cutsceneIndex = 0;
        // Byte 0 is skipped; blocks follow as a 2-byte little-endian length and a body. Cue 1
        // skips block 0's length plus 2, then starts after block 1's length field.
        scriptPos = 1;
        scriptEnd = (cutsceneData[scriptPos] & 0xff) + ((cutsceneData[scriptPos + 1] & 0xff) << 8);
        while (cutsceneIndex < cue) {
            cutsceneIndex++;
            scriptPos += 2 + scriptEnd;
            scriptEnd = (cutsceneData[scriptPos] & 0xff) + ((cutsceneData[scriptPos + 1] & 0xff) << 8);
        }
        scriptPos += 2;
        scriptEnd += scriptPos;
        scriptCursor = scriptPos;
        replayStepCount = 0;
        replayWait = 0;
        // hide the player
        prince.flags |= 0x20000000;
        // The camera starts from the current view, rounded to whole pixels.
        camX = cam.x & ~0xff;
        camY = cam.y & ~0xff;
        camDestX = 0;
        camDestY = 0;
        moveSteps = 0;
        cutsceneActors = new Actor[16];
        cutsceneVars = new int[32];
        paintFlags = -1;
        // Cue 0 on maps 0, 2 and 8 runs set-up and a first step at once, so those scenes begin
        // without the closing delay.
        if (cue == 0 && (currentLevelGfx == 0 || currentLevelGfx == 2 || currentLevelGfx == 8)) {
            cutsceneFade = 9;
            stepReplay();
            cutsceneFade = 8;
            stepReplay();
        }
    }

    static void stopReplay() {
        if (!cutscene) {
            return;
        }
        cutscene = false;
        hintText = -1;
        Actor.lastSlot = -1;
        // Bit 0x80000000 is set and bit 0x20000000 (hidden) cleared; the state and animation go
        // back to standing, in the fight stance if bit 0x40000 is set.
        prince.flags |= 0x80000000;
        prince.flags &= 0xdfffffff;
        prince.flags &= ~0x800000;
        prince.flags &= ~0x80000;
        prince.state = 1;
        if ((prince.flags & 0x40000) != 0) {
            prince.setAnim(Actor.SEQ_FIGHT);
        } else {
            prince.setAnim(Actor.SEQ_IDLE);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].flags &= ~0x800000;
        }
        // the player takes over from the cutscene actor
        if (cutsceneActors != null && cutsceneActors[0] != null) {
            if ((cutsceneActors[0].flags & 1) != 0) {
                prince.flags |= 1;
            } else {
                prince.flags &= ~1;
            }
            // The player takes slot 0's facing and position, 8 px higher; a hanging end animation
            // puts the player into hang state 27.
            prince.x = cutsceneActors[0].x;
            prince.y = cutsceneActors[0].y - 2048;
            int endAnim = cutsceneActors[0].targetAnim;
            if (endAnim == Actor.SEQ_HANG || endAnim == 107 || endAnim == Actor.SEQ_GRAB) {
                prince.flags |= 0x80000;
                prince.state = 27;
                prince.nextAnim = Actor.SEQ_HANG;
                prince.vars[7] = -1;
                prince.vars[6] = -1;
                prince.vars[11] = -1;
                prince.vars[12] = -1;
                prince.setAnim(prince.nextAnim);
            }
        }
        cutsceneActors = null;
        cutsceneVars = null;
    }

    /**
     * Run the cutscene script until it waits
     */
    static void stepReplay() {
        if (cutsceneFade == 9) {
            // Set-up at 9: the player and enemies get bit 0x800000 and the player loses bit
            // 0x80000000; type-10 actors have vars 2 and 3 cleared.
            prince.flags &= 0x7fffffff;
            prince.flags |= 0x800000;
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].flags |= 0x800000;
            }
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].type == 10) {
                    actors[i].vars[2] = 0;
                    actors[i].vars[3] = 0;
                }
            }
        }
        if (cutsceneFade >= 9) {
            return;
        }
        if (cutsceneFade == 0 && hintTimer > 0) {
            hintTimer--;
            if (hintTimer == 0) {
                hintText = -1;
                redrawFlags |= 2;
            }
        }
        // The scene ends once the script has run out and its last wait is over.
        if (scriptCursor == scriptEnd && replayWait == 0) {
            stopReplay();
            return;
        }
        // skip the cutscene in play (the scene viewers go on)
        if ((prev & 0x10020) != 0 && cutsceneActors[0] != null && gameState == 16) {
            headerFrames = 500;
            stopReplay();
            if (currentLevel == 1 && cutsceneIndex == 0 || currentLevel == 3 && cutsceneIndex == 0
                    || currentLevel == 4 && cutsceneIndex == 2 || currentLevel == 9 && cutsceneIndex == 0) {
                applyCommand(255, 0);
            }
            return;
        }
        if (moveSteps > 0) {
            // Linear camera move: from 0 toward -4096 in 4 steps gives -1024, then (2 * -1024 -
            // 4096) / 3 = -2048.
            camX = ((moveSteps - 1) * camX + camDestX) / moveSteps;
            camY = ((moveSteps - 1) * camY + camDestY) / moveSteps;
            moveSteps--;
        }
        for (int i = 0; i < 16; i++) {
            Actor n = cutsceneActors[i];
            if (n != null && (n.flags & 0x20000000) == 0) {
                // Bit 0x8000000 stops an actor once its animation ends.
                if ((n.flags & 0x8000000) != 0 && n.isAnimDone()) {
                    n.stop();
                    n.speedX = 0;
                    n.speedY = 0;
                }
                n.updateAnim();
            }
        }
        // Opcodes run until a wait or the block end, many per frame.
        while (true) {
            if (replayWait > 0) {
                replayWait--;
                return;
            }
            if (scriptCursor >= scriptEnd) {
                break;
            }
            int cmdIndex = scriptCursor;
            byte opcode = cutsceneData[scriptCursor++];
            replayStepCount++;
            switch (opcode) {
                case 11: {
                    // camera moves to a position
                    int ix = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8);
                    int iy = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8);
                    int steps = cutsceneData[scriptCursor++] & 0xff;
                    // Script positions are whole pixels, negated into the camera's fixed point; 0
                    // steps jumps at once.
                    camDestX = -(ix << 8);
                    camDestY = -(iy << 8);
                    if (steps == 0) {
                        camX = camDestX;
                        camY = camDestY;
                    }
                    moveSteps = steps;
                    break;
                }
                case 21: {
                    // create actor
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int sheet = cutsceneData[scriptCursor++] & 0xff;
                    int palette = cutsceneData[scriptCursor++] & 0xff;
                    int x = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8);
                    int y = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8);
                    int flags = cutsceneData[scriptCursor++] & 0xff;
                    cutsceneActors[slot] = new Actor(sheet, palette, x, y, flags);
                    if (palette == 0) {
                        cutsceneActors[slot].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: {
                    // remove actor
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    cutsceneActors[slot] = null;
                    break;
                }
                case 23: {
                    // set actor flags
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int mask = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8)
                            + ((cutsceneData[scriptCursor++] & 0xff) << 16) + ((cutsceneData[scriptCursor++] & 0xff) << 24);
                    cutsceneActors[slot].flags |= mask;
                    break;
                }
                case 24: {
                    // clear actor flags
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int mask = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8)
                            + ((cutsceneData[scriptCursor++] & 0xff) << 16) + ((cutsceneData[scriptCursor++] & 0xff) << 24);
                    cutsceneActors[slot].flags &= ~mask;
                    break;
                }
                case 25: {
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int anim = cutsceneData[scriptCursor++] & 0xff;
                    // 255 means none; with neither animation nor frame, the actor goes back to
                    // mode 0.
                    if (anim == 255) {
                        anim = -1;
                    }
                    int frame = cutsceneData[scriptCursor++] & 0xff;
                    if (frame == 255) {
                        frame = -1;
                    }
                    if (anim < 0 && frame < 0) {
                        cutsceneActors[slot].animMode = 0;
                        break;
                    }
                    cutsceneActors[slot].targetAnim = anim;
                    cutsceneActors[slot].targetFrame = frame;
                    cutsceneActors[slot].animMode = -1;
                    break;
                }
                case 26: {
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int anim = cutsceneData[scriptCursor++] & 0xff;
                    cutsceneActors[slot].setAnim(anim);
                    break;
                }
                case 27: {
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int base = cutsceneData[scriptCursor++] & 0xff;
                    int var = cutsceneData[scriptCursor++] & 0xff;
                    cutsceneActors[slot].setAnim(base + cutsceneVars[var]);
                    break;
                }
                case 29: {
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    cutsceneActors[slot].stop();
                    break;
                }
                case 30: {
                    // place actor
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int ix = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8);
                    int iy = (cutsceneData[scriptCursor++] & 0xff) + ((cutsceneData[scriptCursor++] & 0xff) << 8);
                    cutsceneActors[slot].x = ix << 8;
                    cutsceneActors[slot].y = iy << 8;
                    break;
                }
                case 33: {
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    int anim = cutsceneData[scriptCursor++] & 0xff;
                    cutsceneActors[slot].nextAnim = anim;
                    break;
                }
                case 41: {
                    // wait for the actor animation
                    int slot = cutsceneData[scriptCursor++] & 0xff;
                    // Not done yet: the cursor rewinds so this opcode runs again next frame.
                    if (!cutsceneActors[slot].isAnimDone()) {
                        scriptCursor = cmdIndex;
                        replayStepCount--;
                        return;
                    }
                    break;
                }
                case 42:
                    // wait for ticks
                    replayWait = cutsceneData[scriptCursor++] & 0xff;
                    break;
                case 43:
                    applyCommand(cutsceneData[scriptCursor++] & 0xff, cutsceneData[scriptCursor++] & 0xff);
                    break;
                case 46: {
                    // store variable
                    int var = cutsceneData[scriptCursor++] & 0xff;
                    int value = cutsceneData[scriptCursor++] & 0xff;
                    cutsceneVars[var] = value;
                    break;
                }
                default:
                    break;
            }
            // Reaching the end returns, so stopReplay runs at the top of the next frame after the
            // last step.
            if (scriptCursor == scriptEnd) {
                return;
            }
        }
    }

    static void drawReplayActors() {
        if (cutsceneFade >= 9) {
            return;
        }
        try {
            // Drawn in reverse, so slot 0 ends up on top.
            for (int i = 15; i >= 0; i--) {
                if (cutsceneActors[i] != null) {
                    cutsceneActors[i].draw(currentGraphics);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Draw the cutscene bars with the hint text
     */
    static void drawReplayOverlay() {
        clipMain(0, 0, 176, 220);
        int topBar = 16;
        int bottomBar = 56;
        if (cutsceneFade > 0) {
            cutsceneFade -= 2;
            if (cutsceneFade < 0) {
                cutsceneFade = 0;
            }
            // Bars close from 24 to 88 px as the counter falls from 17 to 9, then open back to 16
            // and 56 px, the lower bar keeping room for hints.
            int len = (cutsceneFade >= 9 ? 20 - cutsceneFade : cutsceneFade + 2) * 8;
            if (cutsceneFade >= 9) {
                topBar = len;
                bottomBar = len;
            } else {
                if (len > topBar) {
                    topBar = len;
                }
                if (len > bottomBar) {
                    bottomBar = len;
                }
            }
            redrawFlags |= 1;
            redrawFlags |= 2;
        }
        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 176, 14 + topBar);
            currentGraphics.setColor(-3407872);
            currentGraphics.drawLine(0, 13 + topBar, 176, 13 + topBar);
            currentGraphics.setColor(-8978432);
            currentGraphics.fillRect(0, 11 + topBar, 176, 2);
        }
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 206 - bottomBar, 176, bottomBar + 14);
            currentGraphics.setColor(-3407872);
            currentGraphics.drawLine(0, 206 - bottomBar, 176, 206 - bottomBar);
            currentGraphics.setColor(-8978432);
            currentGraphics.fillRect(0, 207 - bottomBar, 176, 2);
            if (hintText != -1) {
                fnt.setPalette(0);
                if (pointerX >= 0) {
                    fnt.drawString(currentGraphics, "^", pointerX, 153, 17);
                }
                fnt.setPalette(2);
                fnt.drawText(currentGraphics, getText(3, hintText), 88, 178, 3);
            }
        }
        // The skip label shows only when a skip would work, with slot 0 in use.
        if (cutsceneActors != null && cutsceneActors[0] != null) {
            drawSoftKeys(currentGraphics, 44, 35);
        }
    }

    /**
     * Run a script command
     */
    static void applyCommand(int cmd, int param) {
        // Commands: 1 caret x, 2 hint frames, 3 hint text, 100..199 trigger actors by id, 241..244
        // lower or raise health and sand within 0..100, 250 sound, 251 and 400..450 start a cue,
        // 254 camera lock, 255 and 500 finish the level.
        if (cmd == 1) {
            pointerX = param;
            redrawFlags |= 2;
        } else if (cmd == 2) {
            hintTimer = param;
        } else if (cmd == 3) {
            hintText = param;
            redrawFlags |= 2;
        } else if (cmd >= 100 && cmd <= 199) {
            // trigger actors with this id
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].triggerId == cmd) {
                    actors[i].trigger(param);
                }
            }
            for (int i = 0; i < foregroundCount; i++) {
                if (foregroundActors[i].triggerId == cmd) {
                    foregroundActors[i].trigger(param);
                }
            }
        } else if (cmd == 241) {
            prince.health -= param;
            if (prince.health < 0) {
                prince.health = 0;
            }
        } else if (cmd == 242) {
            prince.health += param;
            if (prince.health > 100) {
                prince.health = 100;
            }
        } else if (cmd == 243) {
            prince.vars[5] -= param;
            if (prince.vars[5] < 0) {
                prince.vars[5] = 0;
            }
        } else if (cmd == 244) {
            prince.vars[5] += param;
            if (prince.vars[5] > 100) {
                prince.vars[5] = 100;
            }
        } else if (cmd == 250) {
            playSound(param);
        } else if (cmd == 251) {
            startReplay(param);
        } else if (cmd == 255) {
            finishLevel(param);
        } else if (cmd == 254) {
            camLocked = param == 1;
        }
        if (cmd >= 400 && cmd <= 450) {
            startReplay(cmd - 400);
        }
        if (cmd == 500) {
            finishLevel(0);
        }
    }

    private static void updateActors() {
        try {
            // Stopped time freezes the tick counter too.
            if (!Actor.timeStopped) {
                ticks++;
            }
            if (cutscene) {
                stepReplay();
                return;
            }
            // Per-frame flags on the player and enemies are cleared before updates, so each update
            // starts from zero.
            prince.flags &= ~0x100000;
            prince.vars[0] = 0;
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].vars[0] = 0;
            }
            for (int i = 0; i < actorCount; i++) {
                if ((actors[i].flags & 0x40000000) != 0 || actors[i].inRange(1)) {
                    actors[i].update();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Compute the camera target from the player and the held keys
     */
    static void updateCameraTarget() {
        if (camLocked) {
            // Locked: the target moves 1024 (4 px) per frame toward -camLock and snaps when within
            // 4 px.
            if (Math.abs(cameraTargetX + camLockX) > 1024) {
                if (cameraTargetX < -camLockX) {
                    cameraTargetX += 1024;
                } else {
                    cameraTargetX -= 1024;
                }
            } else {
                cameraTargetX = -camLockX;
            }
            if (Math.abs(cameraTargetY + camLockY) > 1024) {
                if (cameraTargetY < -camLockY) {
                    cameraTargetY += 1024;
                } else {
                    cameraTargetY -= 1024;
                }
            } else {
                cameraTargetY = -camLockY;
            }
            return;
        }
        Actor target = prince;
        if (focusActor != null) {
            target = focusActor;
        }
        if (focusActor == null && ((target.flags & 0x80000) == 0 || Actor.hangTarget == null || Actor.hangLedge == null)) {
            // cam is the negated world position plus a screen offset: 58 px from the left when
            // facing bit 0 is clear, 117 px when set, and 88 px (centered) when hanging or
            // following focusActor.
            cameraTargetX = -target.x + ((target.flags & 1) == 0 ? 14848 : 29952);
        } else {
            cameraTargetX = -target.x + 22528;
        }
        // The target is 128 px below the view top; bit 0x20000 lifts it by 32 px, and with no
        // health it is centered and lifted a further 48 px.
        cameraTargetY = -target.y + 32768;
        if (focusActor == null && (target.flags & 0x20000) != 0) {
            cameraTargetY -= 8192;
        }
        if (!camLocked && prince.health <= 0) {
            cameraTargetX = -target.x + 22528;
            cameraTargetY -= 12288;
        }
        if ((prev & 0x1010) != 0) {
            leftHeld++;
        } else {
            leftHeld = 0;
        }
        if ((prev & 0x2040) != 0) {
            rightHeld++;
        } else {
            rightHeld = 0;
        }
        if ((prev & 0x404) != 0) {
            upHeld++;
        } else {
            upHeld = 0;
        }
        if ((prev & 0x900) != 0) {
            downHeld++;
        } else {
            downHeld = 0;
        }
        // Held keys look ahead over 6 frames, up to 48 px sideways, 16 px up and 48 px down: 3
        // frames of left give 24 px.
        cameraTargetX += leftHeld < 6 ? 12288 * leftHeld / 6 : 12288;
        cameraTargetX -= rightHeld < 6 ? 12288 * rightHeld / 6 : 12288;
        cameraTargetY += upHeld < 6 ? 4096 * upHeld / 6 : 4096;
        cameraTargetY -= downHeld < 6 ? 12288 * downHeld / 6 : 12288;
    }

    /**
     * Scroll the wrapping back buffer, redrawing only the uncovered tiles
     */
    static void scrollTo(int x, int y) {
        boolean rebuild = rebuildView;
        if (!rebuild) {
            // The ring shows 176 of 192 px and 192 of 224, leaving 16 px of slack across and 32
            // down before new columns or rows are needed.
            int xo = x - (camTileX << 4);
            if (xo < 0) {
                // n rounds the move up to whole tiles: 5 px left of the buffer gives 1 column; 17
                // px of excess to the right gives 1.
                int n = -xo + 15 >> 4;
                // A move of a full ring width or more redraws everything instead.
                if (n >= 12) {
                    rebuild = true;
                } else {
                    camTileX -= n;
                    wrapX -= n;
                    if (wrapX < 0) {
                        wrapX += 12;
                    }
                    drawTiles(camTileX, camTileY, n, 14);
                }
            } else if (xo > 16) {
                int n = xo - 1 >> 4;
                if (n >= 12) {
                    rebuild = true;
                } else {
                    camTileX += n;
                    wrapX += n;
                    if (wrapX >= 12) {
                        wrapX -= 12;
                    }
                    drawTiles(camTileX + 12 - n, camTileY, n, 14);
                }
            }
        }
        if (!rebuild) {
            int yo = y - (camTileY << 4);
            if (yo < 0) {
                int n = -yo + 15 >> 4;
                if (n >= 14) {
                    rebuild = true;
                } else {
                    camTileY -= n;
                    wrapY -= n;
                    if (wrapY < 0) {
                        wrapY += 14;
                    }
                    drawTiles(camTileX, camTileY, 12, n);
                }
            } else if (yo > 32) {
                int n = yo - 17 >> 4;
                if (n >= 14) {
                    rebuild = true;
                } else {
                    camTileY += n;
                    wrapY += n;
                    if (wrapY >= 14) {
                        wrapY -= 14;
                    }
                    drawTiles(camTileX, camTileY + 14 - n, 12, n);
                }
            }
        }
        if (rebuild) {
            camTileX = x >> 4;
            camTileY = y >> 4;
            wrapX = 0;
            wrapY = 0;
            // Near the right or bottom map edge the first tile is held at the last full window and
            // the excess goes into the ring offset.
            if (camTileX > mapW - 12) {
                wrapX = camTileX - (mapW - 12);
                camTileX = mapW - 12;
            }
            if (camTileY > mapH - 14) {
                wrapY = camTileY - (mapH - 14);
                camTileY = mapH - 14;
            }
            drawTiles(camTileX, camTileY, 12, 14);
        }
        rebuildView = false;
        scrollX = x;
        scrollY = y;
    }

    /**
     * Draw set of tiles to back buffer
     *
     * @param left
     *            Left column
     * @param top
     *            Top row
     * @param width
     *            Columns drawn
     * @param height
     *            Rows drawn
     */
    static void drawTiles(int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        // Only cells inside the buffer window are drawn.
        if (left < camTileX) {
            left = camTileX;
        }
        if (right > camTileX + 12) {
            right = camTileX + 12;
        }
        if (top < camTileY) {
            top = camTileY;
        }
        if (bottom > camTileY + 14) {
            bottom = camTileY + 14;
        }
        if (left < right && top < bottom) {
            clipBack(0, 0, 192, 224);
            int yptr = top * mapW;
            // Ring position: (col - camTileX + wrapX) % 12 tiles across and the same with 14 down,
            // then wrapped by 192 and 224 px in the loops.
            int x1 = (left + (wrapX - camTileX)) % 12 << 4;
            int y1 = (top + (wrapY - camTileY)) % 14 << 4;
            if (width == 1) {
                int y = y1;
                for (int row = top; row < bottom; row++) {
                    if (y >= 224) {
                        y -= 224;
                    }
                    drawTile(bufferGraphics, left + yptr, x1, y);
                    yptr += mapW;
                    y += 16;
                }
            } else if (height == 1) {
                int x = x1;
                for (int col = left; col < right; col++) {
                    if (x >= 192) {
                        x -= 192;
                    }
                    drawTile(bufferGraphics, col + yptr, x, y1);
                    x += 16;
                }
            } else {
                int x = x1;
                for (int col = left; col < right; col++) {
                    if (x >= 192) {
                        x -= 192;
                    }
                    int ptr = yptr;
                    int y = y1;
                    for (int row = top; row < bottom; row++) {
                        if (y >= 224) {
                            y -= 224;
                        }
                        drawTile(bufferGraphics, col + ptr, x, y);
                        ptr += mapW;
                        y += 16;
                    }
                    x += 16;
                }
            }
            return;
        }
    }

    /**
     * Copy the wrapping back buffer to the screen in up to four parts
     */
    static void drawWrapped() {
        int ax = wrapX << 4;
        int ay = wrapY << 4;
        // Where the view starts inside the ring; when it crosses the ring seam the copy splits
        // into two or four pieces.
        int offx = (wrapX - camTileX << 4) + scrollX;
        int offy = (wrapY - camTileY << 4) + scrollY;
        if (offx > 192) {
            offx -= 192;
        }
        if (offy > 224) {
            offy -= 224;
        }
        int wholeX = offx >= ax && offx > 16 ? 0 : 1;
        int wholeY = offy >= ay && offy > 32 ? 0 : 1;
        if (wholeX != 0) {
            if (wholeY != 0) {
                // The view area is y 14..205; each clipArea call clips one piece and places the
                // buffer so that piece lands.
                clipArea(0, 14, 176, 192, 0 - offx, 14 - offy);
            } else {
                int y1 = 224 - offy;
                clipArea(0, 14, 176, y1, 0 - offx, 14 - offy);
                clipArea(0, 14 + y1, 176, 192 - y1, 0 - offx, 14 + y1);
            }
        } else if (wholeY != 0) {
            int x1 = 192 - offx;
            clipArea(0, 14, x1, 192, 0 - offx, 14 - offy);
            clipArea(0 + x1, 14, 176 - x1, 192, 0 + x1, 14 - offy);
        } else {
            int x1 = 192 - offx;
            int y1 = 224 - offy;
            clipArea(0, 14, x1, y1, 0 - offx, 14 - offy);
            clipArea(0 + x1, 14, 176 - x1, y1, 0 + x1, 14 - offy);
            clipArea(0, 14 + y1, x1, 192 - y1, 0 - offx, 14 + y1);
            clipArea(0 + x1, 14 + y1, 176 - x1, 192 - y1, 0 + x1, 14 + y1);
        }
    }

    static void clipArea(int x, int y, int w, int h, int dstX, int dstY) {
        // With the bars open during a cutscene, nothing is drawn outside y 30..150.
        if (cutscene && cutsceneFade == 0) {
            if (y + h < 30) {
                return;
            }
            if (y < 30) {
                h -= 30 - y;
                y = 30;
            }
            if (y > 150) {
                return;
            }
            if (y + h > 150) {
                h = 150 - y;
            }
        }
        // A tip panel hides everything below y 172.
        if (tipText >= 0) {
            if (y > 172) {
                return;
            }
            if (y + h > 172) {
                h = 172 - y;
            }
        }
        clipMain(x, y, w, h);
        currentGraphics.drawImage(buffer, dstX, dstY, 0);
    }

    private static int scaleColor(int v, int m) {
        if (m == 255) {
            return 255;
        }
        // The light value brightens a channel by 256/(255 - m), capped at 255: v 100 and m 155
        // give 256, capped to 255; m 0 leaves v nearly as it was.
        int scaled = (v << 8) / (255 - m);
        return scaled > 255 ? 255 : scaled;
    }

    /**
     * Build the lookup of base colors combined with each light level
     */
    private static void buildPalettes() {
        // Built only once. Later maps reuse the table made from the first map's sheets, indexed
        // lightPalettes[light level][color index].
        if (lightPalettes != null) {
            return;
        }
        // Base colors come from the backdrop sheet, light levels from the light sheet; their
        // palette sizes give the table size.
        int[] baseColors = skinGfx[1].palettes[0];
        int[] lightColors = skinGfx[2].palettes[0];
        int colorCount = baseColors.length;
        int levelCount = lightColors.length;
        lightPalettes = new int[levelCount][];
        for (int i = 0; i < levelCount; i++) {
            lightPalettes[i] = new int[colorCount];
        }
        for (int level = 0; level < levelCount; level++) {
            for (int color = 0; color < colorCount; color++) {
                int alpha = baseColors[color] & ~0xffffff;
                int red = scaleColor((baseColors[color] & 0xff0000) >> 16, (lightColors[level] & 0xff0000) >> 16) << 16;
                int green = scaleColor((baseColors[color] & 0xff00) >> 8, (lightColors[level] & 0xff00) >> 8) << 8;
                int blue = scaleColor(baseColors[color] & 0xff, lightColors[level] & 0xff);
                lightPalettes[level][color] = alpha | red | green | blue;
            }
        }
    }

    private static Image buildTileImage(int tileA, int tileB) {
        byte[] bits = skinGfx[1].pixelData;
        int o = skinGfx[1].pixelOffsets[tileA] & 0xffff;
        int pos = 0;
        // unpack the RLE pixels
        while (pos < 256) {
            int m = bits[o++] & 0xff;
            if (m > 127) {
                byte v = bits[o++];
                m -= 128;
                while (m-- > 0) {
                    tilePixels[pos++] = v;
                }
                continue;
            }
            tilePixels[pos++] = (byte) m;
        }
        byte[] light = skinGfx[2].pixelData;
        int lo = skinGfx[2].pixelOffsets[tileB] & 0xffff;
        pos = 0;
        // two 4-bit light levels per byte
        while (pos < 256) {
            rgbBuf[pos] = lightPalettes[light[lo] >> 4 & 0xf][tilePixels[pos] & 0xff];
            pos++;
            rgbBuf[pos] = lightPalettes[light[lo] & 0xf][tilePixels[pos] & 0xff];
            pos++;
            lo++;
        }
        // The menu map is turned gray the same way as its back tiles.
        if (currentLevelGfx == 11) {
            for (int i = 0; i < 256; i++) {
                int p = (((rgbBuf[i] & 0xff0000) >> 16) + ((rgbBuf[i] & 0xff00) >> 8) + (rgbBuf[i] & 0xff)) / 3;
                rgbBuf[i] = rgbBuf[i] & ~0xffffff | p << 16 | p << 8 | p;
            }
        }
        boolean alpha = false;
        for (int i = 0; i < 256; i++) {
            // Alpha is requested only if some pixel is not fully opaque.
            if ((rgbBuf[i] & ~0xffffff) != -16777216) {
                alpha = true;
                break;
            }
        }
        return Image.createRGBImage(rgbBuf, 16, 16, alpha);
    }

    private static void drawTile(Graphics dst, int index, int x, int y) {
        if (index >= 0 && index <= tileCount) {
            // The back layer goes under the merged tile, which keeps its transparency.
            if (backLayer != null) {
                Image img = backTileImages[backLayer[index] & 0xff];
                if (img != null) {
                    dst.drawImage(img, x, y, 0);
                }
            }
            short tid = tileImageIndex[index];
            if (tid >= 0 && tileImages[tid] != null) {
                dst.drawImage(tileImages[tid], x, y, 0);
            }
            return;
        }
    }

    static void startShake(int duration) {
        // drawWorldView shifts the camera up and down by duration/2 px, shrinking each frame: 4
        // gives +2 px, then 3 gives -1.5 px.
        shake = duration;
    }

    /**
     * Move the camera and draw the level with its actors
     */
    private static void drawWorldView() {
        // Lowest camera values that keep the map on screen; shift binds after the subtraction, so
        // a 40-tile map gives -(464 << 8).
        int right = -(mapW * 16 - 176 << 8);
        int bottom = -(mapH * 16 - 192 << 8);
        if (cutscene) {
            cam.x = camX;
            cam.y = camY;
        } else {
            if (cameraTargetX > 0) {
                cameraTargetX = 0;
            }
            if (cameraTargetX < right) {
                cameraTargetX = right;
            }
            if (cameraTargetY > 0) {
                cameraTargetY = 0;
            }
            if (cameraTargetY < bottom) {
                cameraTargetY = bottom;
            }
            // The camera moves a quarter of the way to its target each frame.
            cam.x = 3 * cam.x + cameraTargetX >> 2;
            cam.y = 3 * cam.y + cameraTargetY >> 2;
            if (shake > 0) {
                cam.y += shake % 2 == 0 ? shake << 7 : -(shake << 7);
                shake--;
            }
        }
        if (cam.x > 0) {
            cam.x = 0;
        }
        if (cam.x < right) {
            cam.x = right;
        }
        if (cam.y > 0) {
            cam.y = 0;
        }
        if (cam.y < bottom) {
            cam.y = bottom;
        }
        // Compared in whole pixels; background, floor and foreground positions are refreshed only
        // when the camera moved, main actors every frame.
        camChanged = cam.x >> 8 != lastCamX || cam.y >> 8 != lastCamY;
        if (camChanged) {
            lastCamX = cam.x >> 8;
            lastCamY = cam.y >> 8;
        }
        try {
            if (camChanged) {
                for (int i = 0; i < backgroundCount; i++) {
                    backgroundActors[i].updateScreenPos();
                }
            }
            if (camChanged) {
                for (int i = 0; i < floorCount; i++) {
                    floorActors[i].updateScreenPos();
                }
            }
            for (int i = 0; i < actorCount; i++) {
                actors[i].updateScreenPos();
            }
            if (camChanged) {
                for (int i = 0; i < foregroundCount; i++) {
                    foregroundActors[i].updateScreenPos();
                }
            }
        } catch (Exception ex) {}
        try {
            // Actor positions must be current before the tiles, then the actors drawn over them.
            scrollTo(-(cam.x >> 8), -(cam.y >> 8));
            drawWrapped();
        } catch (Exception ex) {}
        try {
            int x = 0;
            int y = 14;
            int w = 176;
            int h = 192;
            // The actor clip follows clipArea: y 30..150 during an open cutscene, up to 172 under
            // a tip.
            if (cutscene && cutsceneFade == 0) {
                if (y < 30) {
                    y = 30;
                }
                if (y + h > 150) {
                    h = 150 - y;
                }
            }
            if (tipText >= 0 && y + h > 172) {
                h = 172 - y;
            }
            clipMain(x, y, w, h);
            for (int i = 0; i < backgroundCount; i++) {
                if (backgroundActors[i].inRange(4)) {
                    backgroundActors[i].draw(currentGraphics);
                }
            }
            for (int i = 0; i < floorCount; i++) {
                if ((floorActors[i].flags & 0x80000000) != 0 || floorActors[i].inRange(4)) {
                    floorActors[i].draw(currentGraphics);
                }
            }
            // Layer 1 then layer 2, so layer-2 actors draw on top; bit 0x80000000 draws even out
            // of range.
            for (int layer = 1; layer <= 2; layer++) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].layer == layer && ((actors[i].flags & 0x80000000) != 0 || actors[i].inRange(4))) {
                        actors[i].draw(currentGraphics);
                    }
                }
            }
            if (cutscene) {
                drawReplayActors();
            }
            for (int i = 0; i < foregroundCount; i++) {
                if ((foregroundActors[i].flags & 0x80000000) != 0 || foregroundActors[i].inRange(4)) {
                    foregroundActors[i].draw(currentGraphics);
                }
            }
            // Rain on level index 1, fountains on 4 and 7, sparks whenever time is stopped.
            if (!timeAttack && currentLevel == 1) {
                drawRain();
            }
            if (Actor.timeStopped) {
                drawSparks();
            }
            if (!timeAttack && (currentLevel == 4 || currentLevel == 7)) {
                drawFountain();
            }
        } catch (Exception ex) {}
    }

    /**
     * Render rain effect
     */
    private static void drawRain() {
        if (rainInit == 0) {
            rainInit = 1;
            for (int i = 0; i < 32; i++) {
                // x starts anywhere in 0..351, so drops starting off the right edge drift into
                // view moving 10 px left and 20 px down per frame.
                rainX[i] = 0 + Math.abs(random.nextInt()) % 352;
                rainY[i] = 14 + Math.abs(random.nextInt()) % 192;
            }
        }
        currentGraphics.setColor(3355511);
        // Drops 0..15 draw short two-part strokes, drops 16..31 longer three-part ones.
        for (int i = 0; i < 16; i++) {
            currentGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 2, rainY[i] + 4);
        }
        currentGraphics.setColor(5592473);
        for (int i = 0; i < 16; i++) {
            currentGraphics.drawLine(rainX[i] - 2, rainY[i] + 4, rainX[i] - 4, rainY[i] + 8);
        }
        currentGraphics.setColor(2237030);
        for (int i = 16; i < 32; i++) {
            currentGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 6, rainY[i] + 12);
        }
        currentGraphics.setColor(4473992);
        for (int i = 16; i < 32; i++) {
            currentGraphics.drawLine(rainX[i] - 6, rainY[i] + 12, rainX[i] - 8, rainY[i] + 16);
        }
        currentGraphics.setColor(6710954);
        for (int i = 16; i < 32; i++) {
            currentGraphics.drawLine(rainX[i] - 8, rainY[i] + 16, rainX[i] - 10, rainY[i] + 20);
        }
        if (!Actor.timeStopped) {
            for (int i = 0; i < 32; i++) {
                rainX[i] -= 10;
                rainY[i] += 20;
                if (rainX[i] < 0 || rainY[i] > 206) {
                    // Leaving the view puts a drop back in y -2..13 at a new x.
                    rainX[i] = 0 + Math.abs(random.nextInt()) % 352;
                    rainY[i] = 14 + Math.abs(random.nextInt()) % 16 - 16;
                }
            }
        }
    }

    /**
     * Draw the sparks around the player
     */
    private static void drawSparks() {
        int x = 0 + (cam.x + prince.x >> 8);
        // The ring is centered 16 px above the player's point.
        int y = 14 + (cam.y + prince.y >> 8) - 8 - 8;
        if (sparksInit == 0) {
            sparksInit = 1;
            for (int i = 0; i < 40; i++) {
                int angle = Math.abs(random.nextInt()) % 360;
                sparkX[i] = 10 * Actor.cos(angle);
                sparkY[i] = 10 * Actor.sin(angle);
                sparkLife[i] = Math.abs(random.nextInt()) % 200;
            }
        }
        for (int i = 0; i < 40; i++) {
            sparkLife[i]--;
            // Each spark lives 200 frames; the random initial lives spread the restarts.
            if (sparkLife[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 360;
                sparkX[i] = 10 * Actor.cos(angle);
                sparkY[i] = 10 * Actor.sin(angle);
                sparkLife[i] = 200;
            }
        }
        currentGraphics.setColor(0);
        for (int i = 0; i < 40; i++) {
            int life = sparkLife[i];
            // Offset = base plus life * cos(life * 10) scaled down by 512; each line joins this
            // frame's point to the next, so sparks draw short arcs.
            int x1 = sparkX[i] + life * Actor.cos(life * 10) >> 9;
            int y1 = sparkY[i] + life * Actor.sin(life * 10) >> 9;
            int nextLife = sparkLife[i] + 1;
            int x2 = sparkX[i] + nextLife * Actor.cos(nextLife * 10) >> 9;
            int y2 = sparkY[i] + nextLife * Actor.sin(nextLife * 10) >> 9;
            currentGraphics.drawLine(x + x1, y + y1, x + x2, y + y2);
        }
    }

    private static void drawFountain() {
        int x = 0;
        int y = 0;
        // Fixed map positions per level; nothing is drawn unless the point is within a margin
        // around the screen.
        if (currentLevel == 4) {
            x = 800;
            y = 110;
        }
        if (currentLevel == 7) {
            x = 36;
            y = 1154;
        }
        int left = x + ((cam.x >> 8) + 0);
        int top = y + ((cam.y >> 8) + 14);
        if (left >= -176 && left <= 352 && top >= -178 && top <= 398) {
            if (fountainInit == 0) {
                fountainInit = 1;
                for (int i = 0; i < 40; i++) {
                    int angle = Math.abs(random.nextInt()) % 360;
                    fountainDx[i] = 2 * Actor.cos(angle);
                    fountainDy[i] = 2 * Actor.sin(angle);
                    fountainLife[i] = Math.abs(random.nextInt()) % 20;
                }
            }
            if (!Actor.timeStopped) {
                for (int i = 0; i < 40; i++) {
                    fountainLife[i]--;
                    if (fountainLife[i] <= 0) {
                        int angle = Math.abs(random.nextInt()) % 360;
                        fountainDx[i] = 2 * Actor.cos(angle);
                        fountainDy[i] = 2 * Actor.sin(angle);
                        fountainLife[i] = 20;
                    }
                }
            }
            currentGraphics.setColor(0);
            for (int i = 0; i < 10; i++) {
                int pos = fountainLife[i];
                // Life falls each frame, so groups using life move inward and those using 20 -
                // life move outward; each line runs 1.5 times its offset.
                int xi = pos * fountainDx[i] >> 8;
                int yi = pos * fountainDy[i] >> 8;
                currentGraphics.drawLine(left + xi, top + yi, left + xi + (xi >> 1), top + yi + (yi >> 1));
            }
            currentGraphics.setColor(51);
            for (int i = 10; i < 20; i++) {
                int pos = fountainLife[i];
                int xi = pos * fountainDx[i] >> 8;
                int yi = pos * fountainDy[i] >> 8;
                currentGraphics.drawLine(left + xi, top + yi, left + xi + (xi >> 1), top + yi + (yi >> 1));
            }
            currentGraphics.setColor(13421823);
            for (int i = 20; i < 30; i++) {
                int pos = 20 - fountainLife[i];
                int xi = pos * fountainDx[i] >> 8;
                int yi = pos * fountainDy[i] >> 8;
                currentGraphics.drawLine(left + xi, top + yi, left + xi + (xi >> 1), top + yi + (yi >> 1));
            }
            currentGraphics.setColor(16777215);
            for (int i = 30; i < 40; i++) {
                int pos = 20 - fountainLife[i];
                int xi = pos * fountainDx[i] >> 8;
                int yi = pos * fountainDy[i] >> 8;
                currentGraphics.drawLine(left + xi, top + yi, left + xi + (xi >> 1), top + yi + (yi >> 1));
            }
            return;
        }
    }

    static void setInputLock(int frames) {
        // Clearing held and previous keys keeps a key still down from the last screen from
        // counting as a new press.
        inputLockFrames = frames;
        prev = 0;
        newlyPressed = 0;
        keys = 0;
    }

    protected void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        // keys is replaced, not combined, so only the latest pressed key counts as held.
        keys = mapKey(keyCode);
        // double taps are tracked per direction
        if ((keys & 0x404) != 0) {
            long tm = System.currentTimeMillis();
            // A second tap within 500 ms moves the tracker to the even value, then the time is
            // cleared so a third tap starts over.
            if (keyTapCount == 1 && tm - keyTapTime < 500L) {
                keyTapCount = 2;
                keyTapTime = 0L;
            } else {
                keyTapCount = 1;
                keyTapTime = tm;
            }
        }
        if ((keys & 0x1010) != 0) {
            long tm = System.currentTimeMillis();
            if (keyTapCount == 3 && tm - keyTapTime < 500L) {
                keyTapCount = 4;
                keyTapTime = 0L;
            } else {
                keyTapCount = 3;
                keyTapTime = tm;
            }
        }
        if ((keys & 0x2040) != 0) {
            long tm = System.currentTimeMillis();
            if (keyTapCount == 5 && tm - keyTapTime < 500L) {
                keyTapCount = 6;
                keyTapTime = 0L;
            } else {
                keyTapCount = 5;
                keyTapTime = tm;
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        keys = mapKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int m = mapKey(keyCode);
        // If a frame already saw the key down, it is cleared now; otherwise paint keeps it for one
        // frame so the press is not lost.
        if ((prev & m) != 0) {
            keys &= ~m;
        } else {
            // released before the frame saw it; clear after the next paint
            releasedKeys |= m;
        }
    }

    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7: // soft right
                return 65536;
            case -6: // soft left
                return 32768;
            case -5: // fire
                return 16384;
            case -4: // right
                return 8192;
            case -3: // left
                return 4096;
            case -2: // down
                return 2048;
            case -1: // up
                return 1024;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 23:
                return 131072;
            case 35: // #
                return 524288;
            case 42: // *
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    static String getText(int idx1, int idx2) {
        // Bank 0 holds menu labels, bank 1 general texts and bank 3 the current level's texts.
        return StringTable.getString(idx1, idx2);
    }

    private static void clipGraphics(Graphics graphics, int x, int y, int w, int h) {
        // Clips reset to the whole surface first, since clipRect only narrows the current clip;
        // the buffer is 192x224, the screen 176x220.
        if (graphics == bufferGraphics) {
            graphics.setClip(0, 0, 192, 224);
        } else {
            graphics.setClip(0, 0, 176, 220);
        }
        graphics.clipRect(x, y, w, h);
    }

    private static void clipMain(int x, int y, int w, int h) {
        currentGraphics.setClip(0, 0, 176, 220);
        currentGraphics.clipRect(x, y, w, h);
    }

    private static void clipBack(int x, int y, int w, int h) {
        bufferGraphics.setClip(0, 0, 192, 224);
        bufferGraphics.clipRect(x, y, w, h);
    }
}
