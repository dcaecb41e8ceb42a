/*
 * Runs the game as a full-screen MIDP canvas whose own thread drives a fixed-rate loop: each frame
 * reads input, advances whatever the integer gameState selects, then repaints. The states cover
 * the splash screens, the menus, level loading, play in a GameScene, the level intro and a paged
 * promotion screen. setState is the single transition point: it frees images tied to the state
 * being left, loads those for the state being entered, and shows the matching Menu. Key and
 * pointer callbacks record input into a small per-key table that the loop reads through
 * consumeKey. A modal dialog with up to three buttons can overlay any state and reports the choice
 * to a DialogListener. Progress, language and scores persist in several RMS record stores.
 */
package luma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that showNotify can start this same object as the body of the game-loop
 * thread.
 */
public final class LumaCanvas extends Canvas implements Runnable {
    /**
     * Jagged table filled in the constructor: six rows of up to three frame-index arrays. Row 5
     * slot 1 is allocated with three entries but only the first two are assigned, so its third
     * stays 0.
     */
    static final int[][][] spriteFrames = new int[6][3][];
    /**
     * Six imageCache slot numbers set in the constructor. They match the slots startLevel loads
     * with the cow, goose, duck, pig, chicken and swallow strips.
     */
    static final int[] unitImageSlots = new int[6];
    private static int[] flipOrder = new int[2];

    /**
     * Ten x,y offset pairs, the same count as the slots in the sprites array.
     */
    static final int[][] spriteOffsets = {{0, 0}, {0, 0}, {-12, -24}, {-14, -26}, {-16, -28}, {-15, -22}, {-12, -28},
            {-30, -43}, {-27, -36}, {-19, -24}};
    /**
     * Ten horizontal offsets, one per entry of spriteOffsets above.
     */
    static final int[] starOffsetX = {0, 0, -4, 0, -1, -2, -3, 0, 0, 0};
    static final int[][] bloodOffsets = {{32, 15}, {0, 17}, {12, 38}, {57, 83}};
    static final int[][] hornOffsets = {{9, 6}, {12, 10}, {25, 12}, {9, 3}, {10, 1}, {7, -1}, {7, -2}};
    static final int[] guard1RageFrames = {3, 4, 5, 4};
    /**
     * Frame sequence that startLevel gives to sprites[0]: three rounds of frames 0-2-1 followed by
     * one round of frames 3-4-5-4, sixteen steps in all.
     */
    static final int[] walkCycle = {0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 3, 4, 5, 4};
    static final int[] guard2RageFrames = {3, 4, 5, 4};
    /**
     * Sixty-step frame sequence that startLevel gives to sprites[1], using frames 0 to 8.
     */
    static final int[] animSequence = {
            0, 1, 1, 2, 2, 1, 1, 0,
            0, 1, 1, 2, 2, 1, 1, 0,
            0, 1, 1, 2, 2, 1, 1, 0,
            3, 4, 5, 4, 3, 4, 5, 4,
            3, 4, 5, 4,
            6, 6, 7, 8, 7, 8, 6, 6,
            6, 6, 7, 8, 7, 8, 6, 6,
            6, 6, 7, 8, 7, 8, 6, 6};
    /**
     * Only group 0 is used in this class, as the sequence for sprites[8], which is loaded on level
     * index 29.
     */
    static final int[][] animGroupsA = {{0, 1, 1}, {0, 2, 2, 3, 3, 4, 4, 3, 3}, {0, 4, 0, 5}};
    /**
     * Only group 0 is used in this class, as the sequence for sprites[7], which is loaded on level
     * index 14.
     */
    static final int[][] animGroupsB = {{0, 1, 0, 1}, {0, 2, 3, 0, 4, 5}, {0, 6, 7, 6}};
    /**
     * Group 0 becomes the sequence for sprites[9], which is loaded on level index 44.
     */
    private static int[][] animGroupsC = {{0, 1, 0, 2}};
    /**
     * The language id is the index into this array, into languageMenuKeys and into the MID_OP_*
     * ids. The three must stay in the same order.
     */
    private static String[] languageCodes = {"en_EN", "fr_FR", "es_ES", "it_IT", "de_DE"};
    /**
     * Localisation keys for the five entries of the language menu. The position in this array
     * becomes the item id, so it must line up with languageCodes.
     */
    private static String[] languageMenuKeys = {"LUMA_MENU_ENGLISH", "LUMA_MENU_FRENCH", "LUMA_MENU_SPANISH",
            "LUMA_MENU_ITALIAN", "LUMA_MENU_GERMAN"};

    private Display display;
    /**
     * The loop in run exits as soon as the running thread is no longer this field. hideNotify
     * clears it and showNotify replaces it, so a stale loop stops by itself.
     */
    private Thread gameThread;
    /**
     * Set only by destroy. It ends the loop and makes paint draw nothing.
     */
    boolean stopped;
    /**
     * True while paint runs. destroy polls it before freeing images, so that drawing does not use
     * a released image.
     */
    private boolean painting;
    /**
     * Reset to 0 at the start of each paint and raised once in the menu branch, so the menu block
     * is drawn at most once per paint call.
     */
    private int drawDepth = 0;
    private int languageIndex = 0;

    /**
     * Created in the constructor, seeded from the clock. randomRange needs it, so no particle may
     * be respawned before a LumaCanvas exists.
     */
    private static Random random;

    int screenWidth, screenHeight;

    /**
     * The current screen. 1 is boot loading and 2 to 5 are the timed splash screens. 10 to 28 are
     * menu screens, with 11 the pause menu. 30 is level loading, 31 is play and 36 is the level
     * intro. 39 is the promotion pages and 40 a black screen with the fire effect.
     */
    int gameState;
    /**
     * Updated only when setState is given a different state, so calling setState again with the
     * current state keeps the older value.
     */
    private int previousState;

    private boolean inputLocked = false;
    /**
     * While true, run skips the whole frame update, and the next keyPressed or pointerPressed is
     * discarded and clears it. pauseGame sets it; show clears it.
     */
    private boolean skipNextInput;

    /**
     * Raised once per loop iteration, skipped frames included. paintSplash uses it for blinking.
     */
    int frameCounter;

    /**
     * One entry per logical key index (see the constants further down). keyPressed, keyReleased
     * and resetKeys write it; consumeKey reads it.
     */
    private byte[] keyStates = new byte[keyCount];
    /**
     * Counts how many times consumeKey has reported the key since its last press. A non-repeating
     * key is reported again only after pressKey sets this back to 0.
     */
    private byte[] keyTimers = new byte[keyCount];
    /**
     * When true, consumeKey reports the key on every call while it is held, not just once.
     * resetKeys enables this for the four directions and the two scroll keys.
     */
    private boolean[] keyRepeat = new boolean[keyCount];

    int rageCount = 0, transformCount = 0;
    int splitCount = 0, powerUpCount = 0;

    /**
     * Fixed slot per asset, for example 48 for the panel skin, 50 for the logo and 71 for the fire
     * strip. loadImage fills slots, releaseImage clears them, and destroy nulls the whole array.
     */
    GameImage[] imageCache = new GameImage[73];
    /**
     * Slots are filled only by buildMenus. Slots it leaves empty stay null, and showMenu returns
     * false for them.
     */
    private Menu[] menus = new Menu[18];
    /**
     * The menu that receives input and painting in the menu states. It is null when no menu is
     * shown, and every input path checks for that.
     */
    private Menu currentMenu = null;
    private Menu previousMenu = null;
    /**
     * Raised by every successful showMenu. setState compares it before and after its switch to
     * learn whether the new state showed a menu, and hides all menus if it did not.
     */
    private byte transitionCount = 0;

    /**
     * Ten sprite slots: 0 to 6 are loaded by every level, and 7, 8 and 9 only on specific level
     * indexes.
     */
    Sprite[] sprites = new Sprite[10];

    BaseApp app;

    BitmapFont textRenderer = null;

    /**
     * Cleared when a touch in scene phase 3 successfully uses an ability. While it is false, drags
     * are ignored, and the next pointer release sets it back to true.
     */
    private static boolean pointerEnabled = true;

    /**
     * Zero-based index into levels. advanceLevel and campaign start move it one step at a time.
     */
    public int levelIndex = 0;
    /**
     * Kept as the sum of per-level best scores: saveBestScore adds only the gain of each improved
     * record.
     */
    private int highScore;
    /**
     * True when play was reached through the campaign. It hides the level-select entry of the
     * pause menu and is cleared again by the quick-play level list.
     */
    boolean inCampaign = false;

    /**
     * Null outside a level. unloadLevel drops it, and startLevel builds a new one after all images
     * are loaded.
     */
    GameScene playField;
    GameImage foregroundImage;
    GameImage cloudsImage;
    GameImage logoImage;

    /**
     * Start time of the current splash screen. run measures the 1500 ms input block and the 3000
     * ms auto-advance from it.
     */
    private long stateStartTime = System.currentTimeMillis();
    /**
     * True for the first 1500 ms of each splash screen. During that time taps are not recorded and
     * the screen cannot be skipped.
     */
    private boolean splashInputBlocked = false;
    /**
     * Set by a pointer release on an unblocked splash screen. Only state 5 reads it, as a request
     * to leave.
     */
    private boolean tapped = false;

    private String powerupMode = "Random";

    /**
     * Single shared handle behind openStore, closeStore, addRecord and readRecords. Each use must
     * be bracketed by openStore and closeStore, and only one store is held at a time.
     */
    private RecordStore recordStore = null;

    /**
     * Width of the soft-button hit areas in the bottom corners. updateLayout recomputes it, and
     * both touch handling and the painted labels use it.
     */
    static int buttonWidth = 0;
    private static int buttonTop = 0;
    static int buttonHeight = 0;

    /**
     * Either 1 or -1. It decides which way the keypad-0 push moves the view in play (see run).
     */
    private int swingDirection;
    /**
     * -1, 0 or 1. A nonzero value blocks the automatic flip of swingDirection until it is cleared
     * by a scroll nudge or by the view reaching a scroll limit.
     */
    private int swingTurn;

    private static boolean levelLockDefault = true;

    /**
     * Forty-five levels, where the array index is the level index. Only the first starts unlocked.
     * State 1 replaces the lock flags from the stored manifest, and releaseLevelLock writes them
     * back.
     */
    static final LevelInfo[] levels = {new LevelInfo("01.dat", false), new LevelInfo("02.dat", levelLockDefault),
            new LevelInfo("03.dat", levelLockDefault), new LevelInfo("04.dat", levelLockDefault),
            new LevelInfo("05.dat", levelLockDefault), new LevelInfo("06.dat", levelLockDefault),
            new LevelInfo("07.dat", levelLockDefault), new LevelInfo("08.dat", levelLockDefault),
            new LevelInfo("09.dat", levelLockDefault), new LevelInfo("10.dat", levelLockDefault),
            new LevelInfo("11.dat", levelLockDefault), new LevelInfo("12.dat", levelLockDefault),
            new LevelInfo("13.dat", levelLockDefault), new LevelInfo("14.dat", levelLockDefault),
            new LevelInfo("15Tim.dat", levelLockDefault), new LevelInfo("16.dat", levelLockDefault),
            new LevelInfo("17.dat", levelLockDefault), new LevelInfo("18.dat", levelLockDefault),
            new LevelInfo("19.dat", levelLockDefault), new LevelInfo("20.dat", levelLockDefault),
            new LevelInfo("21.dat", levelLockDefault), new LevelInfo("22.dat", levelLockDefault),
            new LevelInfo("23.dat", levelLockDefault), new LevelInfo("24.dat", levelLockDefault),
            new LevelInfo("25.dat", levelLockDefault), new LevelInfo("26.dat", levelLockDefault),
            new LevelInfo("27.dat", levelLockDefault), new LevelInfo("28.dat", levelLockDefault),
            new LevelInfo("29.dat", levelLockDefault), new LevelInfo("30ThreeHeaded.dat", levelLockDefault),
            new LevelInfo("31.dat", levelLockDefault), new LevelInfo("32.dat", levelLockDefault),
            new LevelInfo("33.dat", levelLockDefault), new LevelInfo("34.dat", levelLockDefault),
            new LevelInfo("35.dat", levelLockDefault), new LevelInfo("36.dat", levelLockDefault),
            new LevelInfo("37.dat", levelLockDefault), new LevelInfo("38.dat", levelLockDefault),
            new LevelInfo("39.dat", levelLockDefault), new LevelInfo("40.dat", levelLockDefault),
            new LevelInfo("41.dat", levelLockDefault), new LevelInfo("42.dat", levelLockDefault),
            new LevelInfo("43.dat", levelLockDefault), new LevelInfo("44.dat", levelLockDefault),
            new LevelInfo("45BlackKnight.dat", levelLockDefault)};
    /**
     * 45. It sizes the best-score vector and the level menu, and sets the campaign end.
     */
    static final int levelCount = levels.length;

    /**
     * One decimal string per level, where element i mirrors record id i+1 of the best-score store.
     */
    Vector bestScores;
    /**
     * While true, paint draws only the loading box with loadingProgress instead of the current
     * state.
     */
    private boolean loading;
    private int loadingProgress;

    AchievementTracker achievements;
    /**
     * Frames left on the level intro. Set to 75 on entering state 36, which at the 40 ms frame
     * pace is about three seconds.
     */
    private static int splashTimer = 0;

    public boolean dialogOpen;
    /**
     * While above zero, the dialog buttons are not painted and the callback is not invoked; run
     * lowers it by one each frame.
     */
    private int dialogTimer;
    private String dialogText;
    private String dialogTitle;
    private int dialogX;
    private int dialogY;
    private int dialogLeft, dialogTop;
    private int dialogWidth, dialogHeight;
    private int dialogTitleHeight;
    private boolean dialogTitleCentred;
    private int dialogIconOffset;
    private int dialogTextY;
    private GameImage dialogImage;
    private int dialogImageId;
    private int dialogImageFrame;
    public boolean dialogBusy;
    private int dialogIconWidth;
    private int dialogIconHeight;
    private DialogListener dialogCallback;
    /**
     * 0 while unanswered, 1 for yes, 2 for no and 3 for the third button. Set by keys in run or by
     * taps in pointerReleased.
     */
    int dialogResult;

    String dialogYesLabel;
    String dialogNoLabel;
    String dialogThirdLabel;

    /**
     * Button columns and row computed by layoutDialog. pointerReleased tests both the press point
     * and the release point against them.
     */
    private int yesButtonLeft;
    private int extraButtonLeft;
    private int noButtonLeft;
    private int noButtonRight;
    private int dialogButtonTop;
    private int dialogButtonBottom;
    /**
     * Each of these arrays is an x,y pair that locates one tile of the panel skin in image slot
     * 48. The dialog* arrays skin the dialog box, and the panel* arrays skin button labels.
     */
    private static int[] dialogFrames = new int[] {
        0, 0};
    private static int[] dialogEdgeFrames = new int[] {
        6, 0};
    private static int[] dialogSideFrames = new int[] {
        110, 0};
    private static int[] panelFrames = new int[] {
        0, 56};
    private static int[] panelEdgeFrames = new int[] {
        6, 56};
    private static int[] panelSideFrames = new int[] {
        0, 6};

    /**
     * Switches the five-particle fire effect on. The arrays below hold per-particle state, indexed
     * 0 to 4.
     */
    boolean fireActive;
    /**
     * Eight random jitters per particle, from -5 to 5 px, one for each of the eight pieces
     * paintFire draws around the particle.
     */
    private int[][] fireOffsets;
    private int[] fireFrameCounts;
    private float[] fireBaseX;
    private float[] fireBaseY;
    private float[] fireHeight;
    private float[] fireDrop;
    /**
     * Set when the constructor finds a stored language. It decides whether the last splash screen
     * goes to the language menu or straight to the main menu.
     */
    private static boolean hasSavedLanguage = false;

    static boolean touchSeen = false;

    private static boolean dpadHelpEnabled = true;
    /**
     * 0 when the MoreGames application property is absent or "off", 1 for "static", 2 for "wap".
     * Only mode 2 lets fire on the last page open the website dialog.
     */
    private static int moreGamesMode = 0;
    /**
     * Page index 0 to 3 on the promotion screen. Pages 0 to 2 draw image slots 60 to 62, and page
     * 3 draws slot 62 again.
     */
    private static int moreGamesIndex = 0;
    /**
     * Time of the latest loop iteration. A gap of more than three seconds makes run restart itself
     * through hideNotify and showNotify.
     */
    private long lastFrameTime;
    int pointerX;
    private int pointerY;
    /**
     * Where the current touch began. Buttons react only when both the press point and the release
     * point fall inside them.
     */
    private int pressX;
    private int pressY;

    /**
     * The order of the steps matters. The font is loaded before setScreenSize because the dialog
     * and button layout measure text. The achievement tracker exists before setLanguage, because
     * setLanguage builds menus that read achievement values. State 1 then loads the stored
     * progress.
     */
    public LumaCanvas(BaseApp app, Display display) {
        new Command("DONE", Command.OK, 1);
        new Command("CANCEL", Command.CANCEL, 1);
        this.swingDirection = 1;
        this.swingTurn = 0;
        this.bestScores = new Vector(levelCount);
        this.loading = false;
        this.loadingProgress = 0;
        this.dialogOpen = false;
        this.dialogTimer = 0;
        this.dialogText = "";
        this.dialogTitle = "";
        this.dialogX = 0;
        this.dialogY = 0;
        this.dialogBusy = false;
        this.dialogResult = 0;
        this.dialogYesLabel = "";
        this.dialogNoLabel = "";
        this.dialogThirdLabel = "";
        this.fireActive = false;
        this.fireOffsets = new int[5][8];
        this.fireFrameCounts = new int[5];
        this.fireBaseX = new float[5];
        this.fireBaseY = new float[5];
        this.fireHeight = new float[5];
        this.fireDrop = new float[5];

        // A value that is none of the three recognised words leaves moreGamesMode unchanged.
        String moreGames = app.getAppProperty("MoreGames");
        if ((moreGames == null) || moreGames.equals("off")) {
            LumaCanvas.moreGamesMode = 0;
        } else if (moreGames.equals("static")) {
            LumaCanvas.moreGamesMode = 1;
        } else if (moreGames.equals("wap")) {
            LumaCanvas.moreGamesMode = 2;
        }
        // Created before any buildMenus call, because the achievements menu reads
        // achievements.values.
        this.achievements = new AchievementTracker(this, 10);

        Runtime.getRuntime();
        this.app = app;
        this.display = display;
        this.stopped = false;
        this.painting = false;
        this.skipNextInput = false;
        this.frameCounter = 0;
        random = new Random(System.currentTimeMillis());

        this.textRenderer = new BitmapFont();
        this.textRenderer.load("/f.png", "/f2.png");

        // Slot 48 is the panel skin. If it fails to load, drawPanel falls back to plain
        // rectangles.
        this.loadImage(48, "g.png", -1, -1, -1, false);

        this.foregroundImage = new GameImage("fg.png", -1, -1, -1);
        this.cloudsImage = new GameImage("clouds.png", 82, 73, 2);

        // Slot 50 is normally still empty here. setLanguage loads the logo for the chosen language
        // into it and assigns logoImage again.
        this.logoImage = this.imageCache[50];
        this.resetKeys();

        // No menus exist yet, so this only lays out the dialog and the corner buttons.
        this.setScreenSize(this.getWidth(), this.getHeight());
        loadLevelVariables();
        openStore("LanguageSetting");
        // Record 1 of the language store holds one byte, the language index. Any exception, such
        // as a missing store, leaves the canvas without a saved language.
        try {
            if (this.recordStore.getNumRecords() > 0) {
                // The byte is used unchecked as an index into languageCodes.
                this.languageIndex = this.recordStore.getRecord(1)[0];
                LumaCanvas.hasSavedLanguage = true;
                setLanguage(this.languageIndex);
                // A second record, if present, is read and its contents are discarded.
                if (this.recordStore.getNumRecords() > 1) {
                    this.recordStore.getRecord(2);
                }
            }
        } catch (Exception ex) {
        }
        closeStore();
        // With no stored choice, English (index 0) is applied. This also writes record 1 and
        // builds the menus.
        if (!LumaCanvas.hasSavedLanguage) {
            setLanguage(0);
        }

        // State 1 loads the high score and the level locks, then moves straight on to the first
        // splash screen.
        this.setState(1);
        this.playField = null;

        // Makes sure the best-score store has one record per level and copies it into bestScores.
        this.initBestScores();

        // Same slot numbers that startLevel loads: 18 cow, 11 goose, 6 duck, 9 pig, 12 chicken, 14
        // swallow.
        unitImageSlots[0] = 18;
        unitImageSlots[1] = 11;
        unitImageSlots[2] = 6;
        unitImageSlots[3] = 9;
        unitImageSlots[4] = 12;
        unitImageSlots[5] = 14;

        // Row k, slot 0 holds one frame, and slots 1 and 2 hold short frame lists. Rows 0, 1 and 5
        // leave slot 2 unset.
        LumaCanvas.spriteFrames[0][0] = new int[1];
        LumaCanvas.spriteFrames[0][0][0] = 2;
        LumaCanvas.spriteFrames[0][1] = new int[2];
        LumaCanvas.spriteFrames[0][1][0] = 0;
        LumaCanvas.spriteFrames[0][1][1] = 1;
        LumaCanvas.spriteFrames[1][0] = new int[1];
        LumaCanvas.spriteFrames[1][0][0] = 2;
        LumaCanvas.spriteFrames[1][1] = new int[2];
        LumaCanvas.spriteFrames[1][1][0] = 0;
        LumaCanvas.spriteFrames[1][1][1] = 1;
        LumaCanvas.spriteFrames[2][0] = new int[1];
        LumaCanvas.spriteFrames[2][0][0] = 2;
        LumaCanvas.spriteFrames[2][1] = new int[2];
        LumaCanvas.spriteFrames[2][1][0] = 0;
        LumaCanvas.spriteFrames[2][1][1] = 1;
        LumaCanvas.spriteFrames[2][2] = new int[2];
        LumaCanvas.spriteFrames[2][2][0] = 3;
        LumaCanvas.spriteFrames[2][2][1] = 4;
        LumaCanvas.spriteFrames[3][0] = new int[1];
        LumaCanvas.spriteFrames[3][0][0] = 3;
        LumaCanvas.spriteFrames[3][1] = new int[1];
        LumaCanvas.spriteFrames[3][1][0] = 0;
        LumaCanvas.spriteFrames[3][2] = new int[2];
        LumaCanvas.spriteFrames[3][2][0] = 1;
        LumaCanvas.spriteFrames[3][2][1] = 2;
        LumaCanvas.spriteFrames[4][0] = new int[1];
        LumaCanvas.spriteFrames[4][0][0] = 4;
        LumaCanvas.spriteFrames[4][1] = new int[2];
        LumaCanvas.spriteFrames[4][1][0] = 0;
        LumaCanvas.spriteFrames[4][1][1] = 2;
        LumaCanvas.spriteFrames[4][2] = new int[2];
        LumaCanvas.spriteFrames[4][2][0] = 1;
        LumaCanvas.spriteFrames[4][2][1] = 3;
        LumaCanvas.spriteFrames[5][0] = new int[1];
        LumaCanvas.spriteFrames[5][0][0] = 2;
        LumaCanvas.spriteFrames[5][1] = new int[3];
        LumaCanvas.spriteFrames[5][1][0] = 0;
        LumaCanvas.spriteFrames[5][1][1] = 1;

        LumaCanvas.flipOrder[0] = 0;
        LumaCanvas.flipOrder[1] = 1;
    }

    /**
     * Returns the next byte, 0 to 255, or -1 at end of stream. An IOException gives 0.
     */
    private static short readUnsignedByte(InputStream in) {
        try {
            // The read value is kept as a short so that the callers can shift it into an int.
            return (short) in.read();
        } catch (IOException e) {
        }
        return 0;
    }

    // little-endian 32-bit value
    public static int readInt(InputStream is) {
        // The first byte read is the least significant. For example, bytes 01 02 03 04 yield
        // 0x04030201.
        short a = readUnsignedByte(is);
        short b = readUnsignedByte(is);
        short c = readUnsignedByte(is);
        short d = readUnsignedByte(is);
        // Each byte is shifted to its place and OR-ed together. A -1 byte from end of stream would
        // sign-extend and set every higher bit.
        return (d << 24) | (c << 16) | (b << 8) | a;
    }

    // little-endian 32-bit float
    public static float readFloat(InputStream is) {
        // Same byte order as readInt, then reinterpreted as IEEE bits. For example, bytes 00 00 80
        // 3F give bits 0x3F800000, which is 1.0f.
        short a = readUnsignedByte(is);
        short b = readUnsignedByte(is);
        short c = readUnsignedByte(is);
        short d = readUnsignedByte(is);
        return Float.intBitsToFloat((d << 24) | (c << 16) | (b << 8) | a);
    }

    /**
     * Opens the named store, creating it if missing. On failure, recordStore keeps its previous
     * value, and the next calls swallow their own exceptions.
     */
    public final void openStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }
    }

    /**
     * Closes the handle opened by the last openStore. Any failure, including a null handle, is
     * ignored.
     */
    public final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the store only when the suite has at least one store. Deleting a store that does not
     * exist throws, and the exception is swallowed.
     */
    public static void deleteStore(String storeName) {
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends the string, in the platform default encoding, as a new record at the next record id.
     */
    public final void addRecord(String s) {

        byte[] b = s.getBytes(); // convert String to byte array

        try {
            recordStore.addRecord(b, 0, b.length);
        } catch (Exception e) {
        }
    }

    /**
     * Returns every record of the open store as a string, in record-id order. An empty store gives
     * an empty vector.
     */
    public final Vector readRecords() {
        Vector v = new Vector();

        try {
            byte[] b = new byte[100]; // byte array to hold the record data

            // Assumes record ids run 1..n without gaps. A missing id throws, which ends the loop
            // and returns the records read so far.
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                // The buffer starts at 100 bytes and grows only when a record is larger, so it is
                // reused across records.
                if (recordStore.getRecordSize(i) > b.length) {
                    b = new byte[recordStore.getRecordSize(i)]; // resize byte array
                }
                // len is the record's true size, so bytes left over in the buffer from an earlier,
                // longer record are not copied.
                int len = recordStore.getRecord(i, b, 0); // read record into buffer
                v.addElement(new String(b, 0, len)); // add String representation to vector
            }
        } catch (Exception e) {
        }

        return v;
    }

    /**
     * Reads one big-endian float per GameScene.params slot, in order. If the resource is missing,
     * the built-in values are kept.
     */
    private void loadLevelVariables() {
        try {
            InputStream is;

            // Unlike readFloat above, DataInputStream reads big-endian. A short file stops at the
            // first EOFException, keeping the floats already read and the defaults for the rest.
            if ((is = getClass().getResourceAsStream("/" + "levelVariableStore.dat")) != null) {
                DataInputStream in = new DataInputStream(is);

                // Reads exactly params.length floats. Extra data in the file is ignored.
                for (int i = 0; i < GameScene.params.length; i++) {
                    GameScene.params[i] = in.readFloat();
                }

                is.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Rebuilt on each language change. Every call replaces the Menu objects in the slots below
     * with new ones carrying freshly localised labels.
     */
    private void buildMenus() {
        menus[1] = new Menu(this, 13, "Main Menu", true, true);
        menus[2] = new Menu(this, 6, "Pause", true, false);

        menus[5] = new Menu(this, 5, "Language", true, true);

        menus[4] = new Menu(this, 10, "Select Level", true, true);
        menus[6] = new Menu(this, 10, "Online", true, true);
        menus[7] = new Menu(this, 10, "Online Settings", true, true);
        menus[8] = new Menu(this, 10, "Achievements", true, true);
        menus[11] = new Menu(this, 10, "Options", true, true);
        menus[13] = new Menu(this, 20, "About", true, true);
        menus[14] = new Menu(this, 50, "Help", true, true);
        menus[15] = new Menu(this, 50, "Help", true, true);
        menus[16] = new Menu(this, 50, "Help", true, true);
        menus[17] = new Menu(this, 50, "Help", true, true);
        // Main menu order: campaign, quick play, achievements, options, help, the optional website
        // entry, about and exit. The ids route through handleMenuAction.
        menus[1].addItem((byte) MID_MM_CAMPAIGN, Localizer.get("LUMA_MENU_CAMPAIGN"), true, true, false, false, -1);
        menus[1].addItem((byte) MID_MM_QUICK_PLAY, Localizer.get("LUMA_MENU_QUICK_PLAY"), true, true, false, false, -1);
        menus[1].addItem((byte) MID_MM_ACHIEVEMENTS, Localizer.get("MID_OM_ACHIEVEMENTS"), true, true, false, false, -1);
        menus[1].addItem((byte) MID_MM_OPTIONS, Localizer.get("LUMA_MENU_OPTIONS"), true, true, false, false, -1);
        menus[1].addItem((byte) MID_MM_HELP, Localizer.get("LUMA_MENU_HELP"), true, true, false, false, -1);
        // Present only when the MoreGames property enables it. When present, it shifts the
        // positions of the two entries after it by one.
        if (moreGamesMode != 0) {
            menus[1].addItem((byte) MID_MM_WEBSITE, Localizer.get("LUMA_MENU_WEBSITE"), true, true, false, false, -1);
        }
        menus[1].addItem((byte) MID_MM_ABOUT, Localizer.get("LUMA_MENU_ABOUT"), true, true, false, false, -1);
        menus[1].addItem((byte) MID_MM_QUIT, Localizer.get("LUMA_MENU_EXIT"), true, true, false, false, -1);

        // Pause menu. Id 45 resumes play, and item index 2 is the level-select entry that setState
        // shows or hides in state 11.
        menus[2].addItem((byte) 45, Localizer.get("LUMA_MENU_CONTINUE"), true, true, false, false, -1);
        menus[2].addItem((byte) MID_MM_LEVEL_RESTART, Localizer.get("LUMA_MENU_REPLAY_LEVEL"), true, true, false, false, -1);
        menus[2].addItem((byte) MID_MM_LEVEL_CHANGE_LEVEL, Localizer.get("LUMA_MENU_SELECT_LEVEL"), true, true, true, true, -1);
        menus[2].addItem((byte) MID_MM_QUIT_TO_MAIN_MENU, Localizer.get("LUMA_MENU_MAIN_MENU"), true, true, false, false, -1);

        // Options menu. handleMenuAction later updates the icon of item 1, the language entry, to
        // the chosen language id.
        menus[11].addItem((byte) MID_MM_CAMPAIGN_RESET, Localizer.get("LUMA_MENU_RESET"), true, true, false, false, -1);
        menus[11].addItem((byte) MID_MM_LANGUAGE, Localizer.get("LUMA_MENU_LANGUAGE"), true, true, false, false, 0);

        menus[8].centered = true;
        // Ten achievement rows with id -1, labelled with a localised yes or no. State 14 relabels
        // them from the current values.
        for (int i = 0; i < 10; i++) {
            menus[8].addItem((byte) -1, AchievementTracker.label(i) + ": " + yesNoLabel(this.achievements.values[i]), true, true, false, false, -1);
        }

        // Language
        for (int i = 0; i < languageMenuKeys.length; i++) {
            menus[5].addItem((byte) i, Localizer.get(languageMenuKeys[i]), true, true, false, false, i);
        }

        // Help index. Its three ids lead to states 25, 26 and 27, which show menus 15, 16 and 17.
        menus[14].addItem((byte) MID_MM_HCC, Localizer.get("LUMA_MENU_HC_CONTROLS"), true, true, false, false, -1);
        menus[14].addItem((byte) MID_MM_HCG, Localizer.get("LUMA_MENU_HC_GAMEPLAY"), true, true, false, false, -1);
        menus[14].addItem((byte) MID_MM_HCA, Localizer.get("LUMA_MENU_HC_ACHIEVEMENTS"), true, true, false, false, -1);

        // One entry per level, where the id and the position both equal the level index. Entries
        // start selectable only when unlocked, and state 20 refreshes both the flag and the label.
        for (int i = 0; i < levelCount; i++) {
            menus[4].addItem((byte) i, Localizer.get("LUMA_MENU_LEVEL") + " " + (i + 1), true, !levels[i].locked, false, false, -1);
        }

        // Centred list of rows with id -1. Empty strings act as blank spacer rows between blocks.
        menus[13].centered = true;
        menus[13].addItem((byte) -1, "v" + app.getAppProperty("MIDlet-Version"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "(c)2010", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Example Media Group", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE01"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE02"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE03"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Example Media", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE04"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "STUDIO EXAMPLE", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "(c)2010", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Python (Monty)", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Pictures Limited.", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE05"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Space Enterprises", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Limited", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "EXAMPLE MEDIA", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE06"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Tom Fielding", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Mara Quill", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Rui Palmeira", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE07"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Eric Stone", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Pablo Ruiz", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE08"), true, true, false, false, -1);
        // This optional line is added only when the lookup is not "???" and is non-empty.
        String credits = Localizer.get("ABT_LINE08pt5");
        if (!credits.equalsIgnoreCase("???") && (credits.length() > 0)) {
            menus[13].addItem((byte) -1, credits, true, true, false, false, -1);
        }
        menus[13].addItem((byte) -1, "Ravi Menon", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Anil Joshi", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Sunil Rao", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Kiran Pillai", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Owen Brightly", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE09"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Rohan Kulkarni ", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Sameer Patil", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Nitin Gokhale", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Meera Sathe", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Farah Qureshi", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Vikas Mohite", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Sneha Jadhav", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Asha Bhosale", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Rahul Pawar", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE10"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Ganesh Shinde", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Tushar Kale", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Arjun Sen", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Prakash Gore", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Dev Malhotra", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Lakshmi Iyer", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Karthik RS", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Vinod Nair", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, "STUDIO EXAMPLE", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE06"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Clara Wendt", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);

        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE11"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Noah Fairbank", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE12"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Leo Marsh", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Thabo Mokoena", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Sipho Dlamini", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Pieter Visser", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Mark Halden", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Lisa Brandt", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE13"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Grant Hollis", true, true, false, false, -1);

        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE14"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Jan Botha", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Willem Pretorius", true, true, false, false, -1);

        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE15"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Ryan Coetzee", true, true, false, false, -1);
        menus[13].addItem((byte) -1, "Sara Lombardi", true, true, false, false, -1);

        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE16"), true, true, false, false, -1);
        credits = Localizer.get("ABT_LINE16pt5");
        if (!credits.equalsIgnoreCase("???") && (credits.length() > 0)) {
            menus[13].addItem((byte) -1, credits, true, true, false, false, -1);
        }
        menus[13].addItem((byte) -1, "Hendrik Venter", true, true, false, false, -1);

        menus[13].addItem((byte) -1, "", true, true, false, false, -1);
        menus[13].addItem((byte) -1, Localizer.get("ABT_LINE17"), true, true, false, false, -1);
        menus[13].addItem((byte) -1, "support@publisher.example", true, true, false, false, -1);

        menus[15].centered = true;
        menus[16].centered = true;
        menus[17].centered = true;
        {
            String fullline;
            String line = "HLP_LINE";
            String suffix = "";
            // No upper bound: the loop ends only at the "???" lookup, so every prefix needs a key
            // that looks up as "???" after its last line.
            for (int i = 1; ; i++) {
                if (i < 10) {
                    suffix = "0";
                } else {
                    suffix = "";
                }
                // For i=9 this builds "HLP_LINE09", and for i=10 it builds "HLP_LINE10".
                fullline = Localizer.get(line + suffix + String.valueOf(i));
                if (fullline.equalsIgnoreCase("???")) {
                    break;
                }
                if (fullline.length() > 0) {
                    menus[15].addItem((byte) -1, fullline, true, true, false, false, -1);
                }
            }
            // space
            menus[15].addItem((byte) -1, "", true, true, false, false, -1);
        }

        {
            String fullline;
            String line = "HLP_TOUCH";
            String suffix = "";
            for (int i = 1; ; i++) {
                if (i < 10) {
                    suffix = "0";
                } else {
                    suffix = "";
                }
                fullline = Localizer.get(line + suffix + String.valueOf(i));
                if (fullline.equalsIgnoreCase("???")) {
                    break;
                }
                if (fullline.length() > 0) {
                    menus[15].addItem((byte) -1, fullline, true, true, false, false, -1);
                }
            }
            // space
            menus[15].addItem((byte) -1, "", true, true, false, false, -1);
        }

        // The d-pad help lines join page 15 only while dpadHelpEnabled is true.
        if (dpadHelpEnabled) {
            {
                String fullline;
                String line = "HLP_DPAD";
                String suffix = "";
                for (int i = 1; ; i++) {
                    if (i < 10) {
                        suffix = "0";
                    } else {
                        suffix = "";
                    }
                    fullline = Localizer.get(line + suffix + String.valueOf(i));
                    if (fullline.equalsIgnoreCase("???")) {
                        break;
                    }
                    if (fullline.length() > 0) {
                        menus[15].addItem((byte) -1, fullline, true, true, false, false, -1);
                    }
                }
                // space
                menus[15].addItem((byte) -1, "", true, true, false, false, -1);
            }
        }

        {
            // Lines with this prefix go to help page 16.
            String fullline;
            String line = "HLP_OVER";
            String suffix = "";
            for (int i = 1; ; i++) {
                if (i < 10) {
                    suffix = "0";
                } else {
                    suffix = "";
                }
                fullline = Localizer.get(line + suffix + String.valueOf(i));
                if (fullline.equalsIgnoreCase("???")) {
                    break;
                }
                if (fullline.length() > 0) {
                    menus[16].addItem((byte) -1, fullline, true, true, false, false, -1);
                }
            }
            // space
            menus[16].addItem((byte) -1, "", true, true, false, false, -1);
        }

        {
            // Also on page 16, after the previous block, with no trailing spacer.
            String fullline;
            String line = "HLP_PROJ";
            String suffix = "";
            for (int i = 1; ; i++) {
                if (i < 10) {
                    suffix = "0";
                } else {
                    suffix = "";
                }
                fullline = Localizer.get(line + suffix + String.valueOf(i));
                if (fullline.equalsIgnoreCase("???")) {
                    break;
                }
                if (fullline.length() > 0) {
                    menus[16].addItem((byte) -1, fullline, true, true, false, false, -1);
                }
            }
        }
        {
            // Lines with this prefix fill help page 17.
            String fullline;
            String line = "HLP_ACHI";
            String suffix = "";
            for (int i = 1; ; i++) {
                if (i < 10) {
                    suffix = "0";
                } else {
                    suffix = "";
                }
                fullline = Localizer.get(line + suffix + String.valueOf(i));
                if (fullline.equalsIgnoreCase("???")) {
                    break;
                }
                if (fullline.length() > 0) {
                    menus[17].addItem((byte) -1, fullline, true, true, false, false, -1);
                }
            }
        }
    }

    /**
     * Called from the constructor, show and sizeChanged. Every built menu is laid out again, then
     * the dialog box and the corner buttons, so all three follow the new size.
     */
    private void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;

        // The menu array is null after destroy, and its slots are null before the first
        // buildMenus.
        if (menus != null) {
            for (int i = 0; i < menus.length; i++) {
                if (menus[i] != null) {
                    menus[i].layout(-1);
                }
            }
        }
        // Lays out the current dialogText again. That text was already wrapped by the last layout,
        // so its inserted newlines count as line breaks this time.
        layoutDialog();
        updateLayout();
    }

    /**
     * Waits up to about one second (100 polls of 10 ms) for a paint in progress, then releases
     * every cached image and menu. After this, imageCache and menus are null, and the helpers that
     * read them check for that.
     */
    public final void destroy() {
        this.stopped = true;

        // wait for rendering to be finished first!
        int count = 0;

        // stopped is already set, so a new paint draws nothing, and only a paint already running
        // is waited for.
        while (this.painting) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }

            if (++count > 100) {
                break;
            }
        }

        // Matches the 73 slots of imageCache.
        for (int i = 0; i < 73; i++) {
            if (imageCache[i] != null) {
                imageCache[i].destroy();
                imageCache[i] = null;
            }
        }
        imageCache = null;
        currentMenu = null;
        previousMenu = null;

        for (int i = 0; i < 18; i++) {
            if (menus[i] != null) {
                menus[i].dispose();
                menus[i] = null;
            }
        }
        menus = null;

        System.gc();

    }

    /**
     * Each show starts a fresh loop thread. The previous loop sees gameThread change and exits at
     * its next check.
     */
    protected final void showNotify() {
        this.setFullScreenMode(true);

        // Assigned before start, so the new thread passes the identity check in run.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Clearing gameThread ends the running loop. During play without a dialog, the game drops to
     * the pause menu so it is paused when shown again.
     */
    protected final void hideNotify() {
        this.gameThread = null;

        // Only state 31 moves to 11. Menus, splash screens and dialogs keep their state.
        if ((this.gameState == 31) && !this.dialogOpen) {
            this.setState(11);
        }

        // The short sleep gives the loop thread time to notice the cleared field before a
        // showNotify follows.
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
    }

    /**
     * Makes this canvas current, re-reads the screen size, and paints one frame at once instead of
     * waiting for the loop.
     */
    final void show() {
        this.setFullScreenMode(true);

        this.setScreenSize(this.getWidth(), this.getHeight());

        this.display.setCurrent(this);
        // Discards any pending pause guard, so the first input after showing is handled.
        this.skipNextInput = false;

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Central state transition. It first frees resources tied to the state being left, then runs
     * the entry actions of the new state, and finally hides all menus unless the new state showed
     * one. Key states are always cleared at the end.
     */
    final void setState(int newState) {
        // Saved so the end of the method can tell whether an entry action called showMenu.
        byte transitions = this.transitionCount;
        if (this.gameState != newState) {
            this.previousState = this.gameState;
            this.gameState = newState;
        }
        // Leaving play or the pause menu for any other state unloads the level. For example, 11 to
        // 10 unloads it and frees the fire image. 31 to 11 keeps the level, so it can be drawn
        // behind the pause menu.
        if (((previousState == 31) || (previousState == 11)) && (gameState != 31) && (playField != null) && (gameState != 11)) {
            unloadLevel();

            if (gameState != 40) {
                releaseImage(71);
                fireActive = false;
            }
        } else if (previousState == 40 && gameState != 40) {
            releaseImage(71);
            fireActive = false;
        }
        // States 21 and 17 share the icon strip in slot 0, so it is kept while moving between them
        // and freed only when leaving both.
        if (previousState == 21 || previousState == 17) {
            if (gameState != 21 && gameState != 17) {
                this.releaseImage(0);
            }
        }

        // Runs whenever the previous state is 21. previousState changes only on a real transition,
        // so re-entering a state can run it again.
        if (previousState == 21) {
            this.achievements.reset();
        }

        // Frees the three promotion pages once that screen is left.
        if (this.previousState == 39 && this.gameState != 39) {
            this.releaseImage(60);
            this.releaseImage(61);
            this.releaseImage(62);
        }
        switch (gameState) {
            // Boot step: loads the high score, then reads the level manifest, where record id i+1
            // holds "true" or "false" for level i. Text other than "true", in any case, unlocks
            // that level. It then chains straight to the first splash screen.
            case 1:
                loadHighScore();
                // Reads the manifest that releaseLevelLock writes.
                openStore("FechLaLevelManifest");
                Vector records = this.readRecords();
                closeStore();
                // Stops at whichever runs out first, the records or the levels. Levels without a
                // record keep their built-in flag.
                for (int level = 0; level < records.size() && level < levels.length; level++) {
                    levels[level].locked = (records.elementAt(level).toString().trim().equalsIgnoreCase("true"));
                }
                // Nested transition. When it returns, this call finishes with gameState already
                // set to 2.
                setState(2);
                break;
            // Splash chain 2 to 5: each step frees the previous splash image, loads its own,
            // restarts the timer and blocks input. run advances the chain.
            case 2:
                this.loadImage(54, "zed_logo.png", -1, -1, -1, false);
                this.stateStartTime = System.currentTimeMillis();
                this.tapped = false;
                this.splashInputBlocked = true;
                break;
            // Second splash: frees the first logo and shows slot 72.
            case 3:
                this.releaseImage(54);
                this.loadImage(72, "space.png", -1, -1, -1, false);
                this.stateStartTime = System.currentTimeMillis();
                this.tapped = false;
                this.splashInputBlocked = true;
                break;
            case 4:
                this.releaseImage(72);
                this.loadImage(52, "02_Splash_luma.png", -1, -1, -1, false);
                this.stateStartTime = System.currentTimeMillis();
                this.tapped = false;
                this.splashInputBlocked = true;
                break;
            case 5:
                this.releaseImage(52);
                this.loadImage(53, "splash_back.png", -1, -1, -1, false);
                this.stateStartTime = System.currentTimeMillis();
                this.tapped = false;
                this.splashInputBlocked = true;
                break;
            // menus
            case 10:

                // Main menu with no preselected item (index -1).
                showMenu(true, 1, -1, true);
                break;
            case 11:
                // In the campaign, "select level" in the pause menu is made unselectable and
                // hidden. Otherwise it is selectable and shown. Index 2 is the third item added to
                // menus[2].
                if (this.inCampaign) {
                    menus[2].setSelectable(2, false);
                    menus[2].setItemVisible(2, false);
                } else {
                    menus[2].setSelectable(2, true);
                    menus[2].setItemVisible(2, true);
                }
                showMenu(true, 2, 0, true);
                break;
            // Refreshes the yes/no text of all ten rows before showing the achievements list.
            case 14:
                for (int i = 0; i < 10; i++) {
                    menus[8].setItemLabel(i, AchievementTracker.label(i) + ": " + yesNoLabel(this.achievements.values[i]));
                }

                showMenu(true, 8, 0, true);
                break;
            case 17:
                this.loadImage(0, "micons.png", 18, 12, 5, false);

                showMenu(true, 5, -1, true);
                break;
            // Quick-play level list. Scores are reloaded, every entry is relabelled and its
            // selectable flag set from the lock flags, and campaign mode ends.
            case 20:
                loadHighScore();
                loadBestScores();

                showMenu(true, 4, -1, true);

                // Runs after showMenu, so the list is already active when the labels change.
                for (int i = 0; i < levels.length; i++) {
                    // setSelectable receives the inverse of LevelInfo.locked. The two are opposite
                    // senses of the same flag.
                    menus[4].setSelectable(i, !levels[i].locked);
                    if (levels[i].locked) {
                        menus[4].setItemLabel(i, Localizer.get("LUMA_MENU_LEVEL") + " " + (i + 1) + " " + Localizer.get("LUMA_MENU_LEVEL_LOCKED"));
                    } else {
                        menus[4].setItemLabel(i, Localizer.get("LUMA_MENU_LEVEL") + " " + (i + 1));
                    }
                }
                // Cleared here so that the pause menu shows its level-select entry during quick
                // play.
                this.inCampaign = false;
                break;
            case 21:
                this.loadImage(0, "micons.png", 18, 12, 5, false);

                showMenu(true, 11, -1, true);
                break;
            // buildMenus never fills menus[12], so showMenu returns false, currentMenu stays null
            // and the menus are hidden.
            case 22:

                // With no menu shown, transitionCount is unchanged and the end of setState hides
                // all menus.
                showMenu(true, 12, -1, true);
                break;

            case 23:

                showMenu(true, 13, 0, true);
                break;

            case 24:

                showMenu(true, 14, -1, true);
                break;

            case 25:

                showMenu(true, 15, 0, true);
                break;
            case 26:

                showMenu(true, 16, 0, true);
                break;
            case 27:

                showMenu(true, 17, 0, true);
                break;

            // Campaign start: the career store holds one decimal record, the next level to play,
            // and a missing store means 0. An index past the end opens the completion dialog.
            // Otherwise the index is stepped back by one so that advanceLevel can step it forward
            // into the intro.
            case 35:
                loadBestScores();

                int level = 0;
                // saveCareer writes this store.
                openStore("FechLaCareer");

                Vector v = readRecords();
                closeStore();
                // The record text is trimmed before parsing. Text that is not a number throws from
                // here.
                if (v.size() > 0) {
                    level = Integer.parseInt(v.elementAt(0).toString().trim());
                }
                this.levelIndex = level;
                this.inCampaign = true;
                // Reached once saveCareer has stored an index of levelCount or more, that is,
                // after the last level.
                if (level >= levels.length) {

                    this.showDialog(Localizer.get("LUMA_MENU_CAMPAIGN_COMPLETE_HEADER"), Localizer.get("LUMA_MENU_CAMPAIGN_COMPLETE_TEXT"), this.screenWidth >> 1, this.screenHeight >> 2, 0, Localizer.get("LUMA_MENU_YES"), Localizer.get("LUMA_MENU_NO"), "", -1, -1, new CampaignCompleteListener(this));

                    // The completion dialog and achievement 8 come together.
                    this.achievements.unlock(8);
                } else {
                    // For example, a stored 5 becomes 4 here. advanceLevel makes it 5 again,
                    // grants the index-5 achievement and enters state 36.
                    this.levelIndex--;
                    advanceLevel();
                }
                break;
            case 36:
                // 75 frames of intro at about 40 ms each.
                splashTimer = 75;
                break;
            case 37:
                // Writes the current level and score, then returns to the main menu.
                saveSavedCareer();
                setState(10);
                break;
            case 38:
                // Reads the level and the score into playField, which therefore must exist.
                loadSavedCareer();
                break;
            case 39:
                // Starts the promotion pages on page 0 and loads all three page images at once.
                moreGamesIndex = 0;
                this.loadImage(60, "getMoreGames1.png", -1, -1, -1, false);
                this.loadImage(61, "getMoreGames2.png", -1, -1, -1, false);
                this.loadImage(62, "getMoreGames3.png", -1, -1, -1, false);
                break;
            default:
                break;
        }
        // No entry action called showMenu, so no menu stays active into this state.
        if (transitions == this.transitionCount) {
            hideMenus();
        }
        // Clears every key, so a press made on the previous screen cannot act on this one.
        resetKeys();
    }

    /**
     * Activates one menu and makes it current. An out-of-range or empty slot clears currentMenu
     * and returns false, so callers can leave the screen without a menu.
     */
    private boolean showMenu(boolean pushHistory, int menuId, int selectedIndex, boolean absolute) {
        // Also covers the null menu array after destroy.
        if ((menus == null) || (menuId < 0) || (menuId >= 18) || (menus[menuId] == null)) {
            currentMenu = null;
            return false;
        }
        // Deactivates every menu first, so only one is active.
        this.hideMenus();
        if (menuId != 0) {
            // hideMenus has just cleared currentMenu, so previousMenu becomes null here.
            previousMenu = currentMenu;
            currentMenu = menus[menuId];
        }
        // selectedIndex is -1 or 0 at the calls in this file.
        menus[menuId].setActive(true, selectedIndex);
        // A byte counter. Only equality within one setState call matters, so wrap-around is
        // harmless.
        transitionCount++;
        return true;
    }

    /**
     * Deactivates every built menu and clears both menu references. It returns at once after
     * destroy.
     */
    private void hideMenus() {
        if (menus == null) {
            return;
        }
        for (int i = 0; i < 18; i++) {
            if (menus[i] != null) {
                menus[i].setActive(false, -1);
            }
        }
        previousMenu = null;
        currentMenu = null;
    }

    /**
     * Returns a value from low to high inclusive and accepts the bounds in either order. For
     * example, (-5, 5) calls nextInt(11) and adds -5, giving -5 to 5.
     */
    public static int randomRange(int low, int high) {
        if (low > high) {
            int tmp = low;
            low = high;
            high = tmp;
        }
        // high + 1 - low is the count of values in the range.
        return random.nextInt(high + 1 - low) + low;
    }

    /**
     * Frame loop. Each pass updates the current state, repaints synchronously, then sleeps so a
     * frame takes about 40 ms. It ends when stopped is set or when another thread replaces this
     * one as gameThread.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        this.lastFrameTime = System.currentTimeMillis();
        // The identity check lets showNotify replace the loop: the old thread ends on its next
        // pass.
        while (!this.stopped && (currentThread == this.gameThread)) {
            long frameStart = System.currentTimeMillis();
            // A gap of more than three seconds, such as a suspend, is handled like hide and show.
            // That pauses play and starts a new thread, so this loop exits at the while check.
            if (System.currentTimeMillis() - this.lastFrameTime > 3000) {
                this.hideNotify();
                this.showNotify();
            }
            this.lastFrameTime = System.currentTimeMillis();
            // While the guard is set, the whole update and repaint are skipped. Only the sleep and
            // the frame counter run.
            if (!this.skipNextInput) {
                try {
                    // Achievements update every frame, even while a dialog is open.
                    this.achievements.update();

                    // While a dialog is open, game and menu logic are frozen. Only the fire
                    // particles animate and the dialog keys are read.
                    if (this.dialogOpen) {
                        if (this.fireActive) {
                            int i;
                            for (i = 0; i < 5; i++) {
                                // The particle rises 2 px per frame until age 24 and 1 px after,
                                // with its drop growing 10% per frame. At age 30 it respawns.
                                fireFrameCounts[i]++;
                                if (fireFrameCounts[i] < 24) {
                                    fireHeight[i] += 2;
                                } else {
                                    fireHeight[i] += 1;
                                }
                                fireDrop[i] *= 1.1F;
                                if (fireFrameCounts[i] >= 30) {
                                    this.respawnFireParticle(i);
                                }
                            }
                        }
                        // Yes is accepted only if it has a label: soft-left (index 6) or index 11.
                        if (this.dialogYesLabel.length() > 0 && (this.consumeKey(11) || this.consumeKey(6))) {
                            this.dialogResult = 1;
                        }
                        // No is accepted only if it has a label: soft-right (index 7) or index 12.
                        if (this.dialogNoLabel.length() > 0 && (this.consumeKey(12) || this.consumeKey(7))) {
                            this.dialogResult = 2;
                        }
                        // Fire picks the third button, but only when it has a label.
                        if (this.dialogThirdLabel.length() > 0 && this.consumeKey(KY_FIRE)) {
                            this.dialogResult = 3;
                        }
                        // The callback is called on each later frame while dialogResult stays
                        // nonzero, until something such as resetDialog sets it back to 0 and
                        // clears the callback.
                        if (this.dialogTimer > 0) {
                            this.dialogTimer--;
                        } else if (this.dialogResult != 0 && this.dialogCallback != null) {
                            dialogCallback.onResult(this.dialogResult);
                        }
                    } else if ((this.gameState != 4) && (this.gameState != 5) && (this.gameState != 2) && (this.gameState != 3)) {
                        // Menu states: pending menu input is processed, or else the scroll
                        // position is clamped. Then the back keys are read.
                        if ((this.gameState >= 10) && (this.gameState <= 28)) {
                            if ((this.gameState >= 10) && (this.gameState <= 28) && (this.currentMenu != null) && Menu.inputPending) {
                                this.currentMenu.handleCommand();
                            } else if ((this.gameState >= 10) && (this.gameState <= 28) && (this.currentMenu != null)) {
                                this.currentMenu.clampScroll();
                            }
                            // Back (index 11 or soft-right) goes up one level. Lists and option
                            // screens go to the main menu, help pages go to the help index, and
                            // the pause menu resumes play.
                            if (this.consumeKey(11) || this.consumeKey(7)) {
                                // Language (17) counts as a child of the main menu only when it
                                // was entered from 10, not from the splash chain.
                                if ((this.gameState == 20) || (this.gameState == 21) || (this.gameState == 22) || (this.gameState == 23) || (this.gameState == 24)) {
                                    setState(10);
                                } else if ((this.gameState == 25) || (this.gameState == 26) || (this.gameState == 27)) {
                                    setState(24);
                                } else if ((this.gameState == 14) || ((this.gameState == 17) && (this.previousState == 10))) {
                                    setState(10);
                                } else if (this.gameState == 11) {
                                    setState(31);
                                }
                            }
                        } else if (this.gameState == 31) {
                            // The scene advances before this frame's keys are applied.
                            if (this.playField != null) {
                                this.playField.update();
                                // While the touch is held, the remembered pointer position is
                                // re-sent once on the last tick of touchTimer in the selection phase.
                                if (GameScene.touchHeld && this.playField.phase == 0 && this.playField.touchTimer == 1) {
                                    this.playField.onPointerPressed(this.pointerX, this.pointerY);
                                }
                                // Fire uses the ability once. The key is then forced to released,
                                // so a held fire key does not trigger it again until pressed anew.
                                if (this.consumeKey(KY_FIRE)) {
                                    this.playField.useAbility();
                                    // Without the PRESS bit, consumeKey reports false until the
                                    // next pressKey.
                                    this.keyStates[KY_FIRE] = STATE_RELEASE;
                                    this.keyTimers[KY_FIRE] = 0;
                                }

                                if (this.playField != null) {
                                    // Keypad 9 and 7 (indexes 14 and 13) repeat while held and
                                    // move the view 20 px per frame. They also clear swingTurn, so
                                    // the automatic swing flip works again.
                                    if (this.consumeKey(KY_P1_RIGHT)) {
                                        this.playField.nudgeScroll(20);
                                        this.swingTurn = 0;
                                    }

                                    if (this.consumeKey(KY_P1_LEFT)) {
                                        this.playField.nudgeScroll(-20);
                                        this.swingTurn = 0;
                                    }
                                    // Midpoint of the scroll range. For example, min 0 and max 400
                                    // give 200.
                                    int mid = this.playField.minScrollX + (this.playField.maxScrollX - this.playField.minScrollX) / 2;

                                    if (this.consumeKey(8)) {
                                        // Key 0 pushes the view opposite to the current swing
                                        // direction. The amount is params[11] doubled, then
                                        // tripled: for params[11]=4, the change is 24. The
                                        // direction then flips, and swingTurn remembers which way
                                        // it turned.
                                        int swingBoost = ((int) GameScene.params[11]) << 1;
                                        this.playField.addSwing(-(this.swingDirection * swingBoost * 3));
                                        if (this.swingDirection > 0) {
                                            this.swingDirection = -1;
                                            this.swingTurn = -1;
                                        } else if (this.swingDirection < 0) {
                                            this.swingDirection = 1;
                                            this.swingTurn = 1;
                                        }
                                    } else if ((this.swingDirection > 0) && (this.swingTurn <= 0) && (this.playField.scrollX < mid - 10)) {
                                        this.swingDirection = -1;
                                        this.swingTurn = 0;
                                    } else if ((this.swingDirection < 0) && (this.swingTurn >= 0) && (this.playField.scrollX > mid + 10)) {
                                        this.swingDirection = 1;
                                        this.swingTurn = 0;
                                    } else if ((this.playField.scrollX <= this.playField.minScrollX) || (this.playField.scrollX >= this.playField.maxScrollX)) {
                                        this.swingTurn = 0;
                                    }

                                }

                                // Left and right pull the aim only in phase 1, by ±200. Other
                                // phases ignore them.
                                if (this.consumeKey(KY_RIGHT)) {
                                    switch (this.playField.phase) {
                                        case 1:
                                            this.playField.pullAim(-200.0F);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if (this.consumeKey(KY_LEFT)) {
                                    switch (this.playField.phase) {
                                        case 1:
                                            this.playField.pullAim(200.0F);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Up and down pick the next or previous slot in phase 0, and turn
                                // the aim by 5 degrees in phases 1 and 2.
                                if (this.consumeKey(KY_UP)) {
                                    switch (this.playField.phase) {
                                        case 0:
                                            this.playField.selectNextSlot();
                                            break;
                                        case 1:
                                            this.playField.rotateAim(-5.0F);
                                            break;
                                        case 2:
                                            this.playField.rotateAim(-5.0F);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if (this.consumeKey(KY_DOWN)) {
                                    switch (this.playField.phase) {
                                        case 0:
                                            this.playField.selectPreviousSlot();
                                            break;
                                        case 1:
                                            this.playField.rotateAim(5.0F);
                                            break;
                                        case 2:
                                            this.playField.rotateAim(5.0F);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Back pauses only while the scene's own gameState is 0.
                                if ((this.playField.gameState == 0) && (this.consumeKey(11) || this.consumeKey(7))) {
                                    this.setState(11);
                                }
                            }
                        } else if (this.gameState == 36) {
                            // The intro ends when its 75-frame countdown expires or on fire. A
                            // still-locked level is unlocked and saved first, then loaded.
                            if ((--splashTimer <= 0) || this.consumeKey(KY_FIRE)) {
                                LevelInfo levelInfo;
                                // Unlocking writes the whole manifest and saves achievements.
                                if ((levelInfo = levels[this.levelIndex]).locked) {
                                    this.releaseLevelLock(this.levelIndex);
                                }

                                this.startLevel(levelInfo.fileName);
                            }
                        } else if (this.gameState == 40) {
                            // State 40 lasts only while a dialog is open. Once it closes, the game
                            // returns to the main menu.
                            if (!this.dialogOpen) {
                                this.setState(10);
                            }
                        } else if (this.gameState == 39) {
                            // Right or left moves one page within 0 to 3. Both direction keys are
                            // then cleared, so one frame cannot move the page twice.
                            if ((moreGamesIndex < 3) && this.consumeKey(KY_RIGHT)) {
                                moreGamesIndex++;
                                // Direction keys repeat while held, so without this reset a held
                                // key would flip pages every frame.
                                this.keyStates[KY_RIGHT] = STATE_RELEASE;
                                this.keyTimers[KY_RIGHT] = 0;
                                this.keyStates[KY_LEFT] = STATE_RELEASE;
                                this.keyTimers[KY_LEFT] = 0;
                            } else if ((moreGamesIndex > 0) && this.consumeKey(KY_LEFT)) {
                                moreGamesIndex--;
                                this.keyStates[KY_LEFT] = STATE_RELEASE;
                                this.keyTimers[KY_LEFT] = 0;
                                this.keyStates[KY_RIGHT] = STATE_RELEASE;
                                this.keyTimers[KY_RIGHT] = 0;
                            } else if (this.consumeKey(11) || this.consumeKey(7)) {
                                this.setState(10);
                            } else if (moreGamesIndex == 3) {
                                if ((moreGamesMode == 2) && this.consumeKey(KY_FIRE)) {

                                    this.showDialog(Localizer.get("LUMA_DIALOGUE_QUIT"), "", this.screenWidth >> 1, this.screenHeight >> 1, 0, Localizer.get("LUMA_MENU_YES"), Localizer.get("LUMA_MENU_NO"), "", -1, -1, new MenuActionListener(this, this, MID_MM_WEBSITE));
                                }

                            }
                        }
                    } else {
                        // Splash timing: input is blocked for 1500 ms. States 2, 3 and 4 advance
                        // only after 3000 ms. State 5 advances on a tap or any key once unblocked,
                        // or by itself after 3000 ms.
                        long elapsed;
                        if ((elapsed = System.currentTimeMillis() - this.stateStartTime) < 1500) {
                            this.splashInputBlocked = true;
                        } else {
                            this.splashInputBlocked = false;
                        }

                        elapsed = System.currentTimeMillis() - this.stateStartTime;

                        // Read as: unblocked AND ((state 5 AND (tapped OR any key)) OR more than
                        // 3000 ms). Key index 0 is set by every keyPressed. It is consumed only
                        // when tapped is false.
                        if ((!this.splashInputBlocked && ((this.gameState == 5) && (this.tapped || this.consumeKey(0)) || (elapsed > 3000)))) {
                            switch (this.gameState) {
                                case 2:
                                    this.setState(3);
                                    break;
                                case 3:
                                    this.setState(4);
                                    break;
                                case 4:
                                    this.setState(5);
                                    break;
                                // The last splash leads to the language menu on first run.
                                // Otherwise the stored language is applied again through
                                // handleMenuAction. previousState is forced to 5 so that the
                                // language case continues to the main menu.
                                case 5:
                                    releaseImage(53);
                                    // Same flag the constructor sets when it finds a stored
                                    // language.
                                    if (!hasSavedLanguage) {
                                        this.setState(17);
                                    } else {
                                        // Set directly because handleMenuAction tests
                                        // previousState == 5 to choose the main menu.
                                        previousState = 5;
                                        this.handleMenuAction((byte) this.languageIndex);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A thread that has been replaced does not request a repaint.
                    if (!this.stopped && (Thread.currentThread() == this.gameThread)) {
                        this.repaint();
                    }
                    // Forces the pending paint to finish before the frame is timed.
                    this.serviceRepaints();
                } catch (Exception e) {
                }
            }

            int renderTime;
            // Frames under 37 ms are padded to 40 ms. For example, 15 ms of work sleeps 25 ms.
            // Slower frames yield only 3 ms.
            if ((renderTime = (int) ((System.currentTimeMillis()) - frameStart)) < 37) {
                try {

                    // 40 minus the work time, so the frame lasts about 40 ms.
                    Thread.sleep(40 - renderTime);
                } catch (Exception e) {
                }
            } else {
                try {
                    // A frame that already used 37 ms or more still pauses briefly so other
                    // threads can run.
                    Thread.sleep(3); // Give up a little bit of time

                } catch (Exception e) {
                }
            }
            // Counted for skipped frames too, so the splash blink keeps its pace.
            this.frameCounter++;
        }
    }

    /**
     * Closes the dialog and clears its text, labels, result and callback. This also stops run from
     * calling the callback again. The image id and frame are left as they are.
     */
    final void resetDialog() {
        this.dialogOpen = false;
        this.dialogTimer = 0;
        this.dialogText = "";
        this.dialogTitle = "";
        this.dialogX = 0;
        this.dialogY = 0;
        this.dialogCallback = null;
        this.dialogResult = 0;
        this.dialogYesLabel = "";
        this.dialogNoLabel = "";
        this.dialogThirdLabel = "";
    }

    /**
     * Drops the next input event and suspends loop updates until the next key, touch or show.
     * During play it also moves to the pause menu.
     */
    final void pauseGame() {
        // Set before setState, so the pause happens with updates already suspended.
        this.skipNextInput = true;

        if (this.gameState == 31) {
            this.setState(11);
        }
    }

    /**
     * Updates the screen layout and, during a level, the scene's viewport.
     */
    protected final void sizeChanged(int w, int h) {
        this.setScreenSize(w, h);

        if (this.playField != null) {
            this.playField.setViewport(w, h);
        }
    }

    /**
     * keyStates holds bit flags: STATE_PRESS=1, STATE_RELEASE=2, FLAG_COMPLETE=4. For example,
     * 1|4=5 means held and already reported, and 1|2=3 means pressed and released before it was
     * reported.
     */
    private static final int keyCount = 15;
    private static final int STATE_NONE = 0;
    private static final int STATE_PRESS = 1;
    private static final int STATE_RELEASE = 2;
    private static final int FLAG_COMPLETE = 4;

    /**
     * Logical key indexes. 0 is set by any key press. 1 to 5 are up, down, left, right and fire. 6
     * and 7 are the soft keys. 8, 9 and 10 are keypad 0, 1 and 3, and 13 and 14 are keypad 7 and
     * 9.
     */
    static final int KY_P1_LEFT = 13;
    static final int KY_P1_RIGHT = 14;

    /**
     * Keypad 2, 4, 6, 8 and 5 map to the same indexes as the d-pad directions and fire.
     */
    static final int KY_LEFT = 3;
    static final int KY_RIGHT = 4;
    static final int KY_UP = 1;
    static final int KY_DOWN = 2;
    static final int KY_FIRE = 5;

    /**
     * Clears state, timer and repeat flag for every index, then enables repeat for the four
     * directions and the two scroll keys.
     */
    private void resetKeys() {
        InputHelper.attach(this);
        for (int i = 0; i < keyCount; i++) {
            this.keyStates[i] = STATE_NONE;
            this.keyTimers[i] = 0;
            this.keyRepeat[i] = false;
        }
        // These keys report on every frame while held. The rest report once per press.
        this.keyRepeat[KY_LEFT] = true;
        this.keyRepeat[KY_RIGHT] = true;
        this.keyRepeat[KY_UP] = true;
        this.keyRepeat[KY_DOWN] = true;
        this.keyRepeat[KY_P1_LEFT] = true;
        this.keyRepeat[KY_P1_RIGHT] = true;
    }

    /**
     * True when InputHelper maps the key code to -201. The soft keys are identified through that
     * mapping, not through game actions.
     */
    private static boolean isSoftLeftKey(int keyCode) {

        if (InputHelper.mapKey(keyCode) == -201) {
            return true;
        }
        return false;
    }

    private static boolean isSoftRightKey(int keyCode) {

        if (InputHelper.mapKey(keyCode) == -202) {
            return true;
        }
        return false;
    }

    /**
     * Maps a key press to one or more logical indexes: first through the game action, with the
     * soft keys overriding, then through the keypad digit. In menu states the raw code and the
     * mapped index are also queued on the menu, and handling stops there.
     */
    public final void keyPressed(int iKeyCode) {
        int gameAction = 0;
        // The first key after pauseGame is swallowed, and it clears the guard.
        if (this.skipNextInput) {
            this.skipNextInput = false;
            return;
        }
        int k = -1;
        try {
            // getGameAction throws for codes that are not valid keys. gameAction then stays 0, so
            // no direction is mapped.
            gameAction = this.getGameAction(iKeyCode);
        } catch (IllegalArgumentException e) {
        }
        // Index 0 means "some key": it is set directly on every press. The splash screen uses it
        // to skip.
        this.keyStates[0] = STATE_PRESS;

        switch (gameAction) {
            case Canvas.UP:
                k = KY_UP;
                break;
            case Canvas.LEFT:
                k = KY_LEFT;
                break;
            case Canvas.RIGHT:
                k = KY_RIGHT;
                break;
            case Canvas.DOWN:
                k = KY_DOWN;
                break;
            case Canvas.FIRE:
                k = KY_FIRE;
                break;
            default:
                break;
        }
        // Soft keys override any direction mapping that the device reports for the same code.
        if (isSoftLeftKey(iKeyCode)) {
            k = 6;
        }
        if (isSoftRightKey(iKeyCode)) {
            k = 7;
        }

        // pressKey ignores -1, so a key with no game action and no soft-key mapping sets nothing
        // here.
        pressKey(k);
        System.out.println("iKeyCode" + iKeyCode);
        // Digit keys add their own index as well. For example, keypad 2 also presses up even when
        // the device reports no game action for it.
        switch (iKeyCode) {
            case Canvas.KEY_NUM0:
                pressKey(8);
                break;
            case Canvas.KEY_NUM1:
                pressKey(9);
                break;
            case Canvas.KEY_NUM2:
                pressKey(KY_UP);
                break;
            case Canvas.KEY_NUM3:
                pressKey(10);
                break;
            case Canvas.KEY_NUM4:
                pressKey(KY_LEFT);
                break;
            case Canvas.KEY_NUM5:
                pressKey(KY_FIRE);
                break;
            case Canvas.KEY_NUM6:
                pressKey(KY_RIGHT);
                break;
            case Canvas.KEY_NUM7:
                pressKey(KY_P1_LEFT);
                break;
            case Canvas.KEY_NUM8:
                pressKey(KY_DOWN);
                break;
            case Canvas.KEY_NUM9:
                pressKey(KY_P1_RIGHT);
                break;
            default:
                break;
        }
        // Menus consume key input themselves, from their queue.
        if ((this.gameState >= 10) && (this.gameState <= 28) && (this.currentMenu != null)) {
            this.currentMenu.queueKey(iKeyCode, k);
            return;
        }
        // State 32 returns to the main menu on fire.
        if (this.gameState == 32 && this.consumeKey(KY_FIRE)) {
            this.setState(10);
            return;
        }
    }

    /**
     * Stores the touch position as both the current point and the press origin, then routes the
     * press. A dialog waits for the release. A menu gets it directly. In play, the scene tries the
     * touched item first, then the aim zone, then the power zone.
     */
    public final void pointerPressed(int pX, int pY) {
        touchSeen = true;
        if (this.skipNextInput) {
            this.skipNextInput = false;
            return;
        }

        // The press origin stays fixed for the whole touch, so buttons can require press and
        // release inside the same area.
        pointerX = pX;
        pointerY = pY;
        pressX = pX;
        pressY = pY;

        // Dialog buttons react only on release.
        if (this.dialogOpen) {
            return;
        }
        if ((this.gameState >= 10) && (this.gameState <= 28) && (this.currentMenu != null)) {
            this.currentMenu.onPointerPressed(pointerX, pointerY);
            return;
        }
        // Assumes playField exists whenever the state is 31.
        if (this.gameState == 31) {
            this.playField.startTouch();
            switch (this.playField.phase) {
                case 0:
                case 1:
                case 2:
                    // Each handler is tried only when the one before it returns false.
                    if (!this.playField.onPointerPressed(pointerX, pointerY) && !this.playField.pressAimZone(pointerX, pointerY)) {
                        this.playField.pressPowerZone(pointerX, pointerY);
                        return;
                    }
                    break;
                case 3:
                    // A successful ability use turns off drag handling until the finger lifts.
                    if (this.playField.useAbility()) {
                        pointerEnabled = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears all key states, routes the release, and re-enables drag handling. Buttons need both
     * the press point and the release point inside them, so sliding off a button cancels it.
     */
    public final void pointerReleased(int rX, int rY) {
        touchSeen = true;
        // Every release clears all keys, including any hardware key held during the touch.
        this.resetKeys();

        this.pointerX = rX;
        this.pointerY = rY;

        // While a dialog is open, a release can only answer it. Other handling is skipped.
        if (dialogOpen) {
            // Both points must lie in the button row between dialogButtonTop and
            // dialogButtonBottom.
            if ((pointerY >= dialogButtonTop) && (pointerY <= dialogButtonBottom) && (pressY >= dialogButtonTop) && (pressY <= dialogButtonBottom)) {
                // Columns from layoutDialog: yes spans from yesButtonLeft to extraButtonLeft, the
                // third button from there to noButtonLeft, and no from there to noButtonRight. A
                // button without a label does not respond.
                if ((dialogYesLabel.length() > 0) && (pointerX >= yesButtonLeft) && (pointerX < extraButtonLeft) && (pressX >= yesButtonLeft) && (pressX < extraButtonLeft)) {
                    dialogResult = 1;
                    return;
                }
                if ((dialogThirdLabel.length() > 0) && (pointerX >= extraButtonLeft) && (pointerX < noButtonLeft) && (pressX >= extraButtonLeft) && (pressX < noButtonLeft)) {
                    dialogResult = 3;
                    return;
                }
                if ((dialogNoLabel.length() > 0) && (pointerX >= noButtonLeft) && (pointerX < noButtonRight) && (pressX >= noButtonLeft) && (pressX < noButtonRight)) {
                    dialogResult = 2;
                }
            }
            return;
        }

        // In splash states 2, 4 and 5, once input is unblocked, a release only sets tapped below.
        // All other states, and blocked splash screens, take this branch.
        if ((this.gameState != 4 && this.gameState != 5 && this.gameState != 2) || this.splashInputBlocked) {
            pointerEnabled = true;
            if ((this.gameState >= 10) && (this.gameState <= 28) && (this.currentMenu != null)) {
                if ((this.gameState == 20) || (this.gameState == 21) || (this.gameState == 22) || (this.gameState == 23) || (this.gameState == 24)) {
                    // Bottom-right back area: x at least screenWidth minus buttonWidth and y at
                    // least buttonTop, for both the press and the release.
                    if ((rX >= this.screenWidth - buttonWidth) && (rY >= buttonTop) && (this.pressX >= this.screenWidth - buttonWidth) && (this.pressY >= buttonTop)) {
                        this.setState(10);
                        return;
                    }
                } else if ((this.gameState == 25) || (this.gameState == 26) || (this.gameState == 27)) {
                    if ((rX >= this.screenWidth - buttonWidth) && (rY >= buttonTop) && (this.pressX >= this.screenWidth - buttonWidth) && (this.pressY >= buttonTop)) {
                        this.setState(24);
                        return;
                    }
                } else if (this.gameState == 11) {
                    if ((rX >= this.screenWidth - buttonWidth) && (rY >= buttonTop) && (this.pressX >= this.screenWidth - buttonWidth) && (this.pressY >= buttonTop)) {
                        this.setState(31);
                        return;
                    }
                } else if ((this.gameState == 17) && (this.previousState == 10)) {
                    if ((rX >= this.screenWidth - buttonWidth) && (rY >= buttonTop) && (this.pressX >= this.screenWidth - buttonWidth) && (this.pressY >= buttonTop)) {
                        this.setState(10);
                        return;
                    }
                } else if (this.gameState == 14) {
                    if ((rX >= this.screenWidth - buttonWidth) && (rY >= buttonTop) && (this.pressX >= this.screenWidth - buttonWidth) && (this.pressY >= buttonTop)) {
                        this.setState(10);
                        return;
                    }
                }

                // The menu handles the release first. A tap on the bottom-left select area is then
                // queued as fire.
                this.currentMenu.onPointerReleased(this.pointerX, pointerY);

                // Bottom-left select area, checked the same way as the back area but mirrored.
                if ((rX <= buttonWidth) && (rY >= buttonTop) && (this.pressX <= buttonWidth) && (this.pressY >= buttonTop)) {
                    this.currentMenu.queueKey(-1, KY_FIRE);
                    return;
                }
            } else if (this.gameState == 39) {
                if ((rX >= this.screenWidth - buttonWidth) && (rY >= buttonTop) && (this.pressX >= this.screenWidth - buttonWidth) && (this.pressY >= buttonTop)) {
                    this.setState(10);
                    return;
                }

            } else if (this.gameState == 31) {
                // Ends the held touch, so run stops sending the press again.
                GameScene.releaseTouch();

                switch (this.playField.phase) {
                    // A release in phase 0 selects the slot under the finger, in phases 1 and 2 it
                    // launches, and in phase 6 it uses the ability. If none of these returns, the
                    // pause area is checked.
                    case 0:
                        if (this.playField.selectSlotAt(this.pointerX, pointerY)) {
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                        if (this.playField.launchUnit()) {
                            return;
                        }
                        break;
                    case 6:
                        this.playField.useAbility();
                        break;
                    default:
                        break;
                }

                // The pause area works only while the scene's gameState is 0, matching the back
                // key.
                if ((this.playField.gameState == 0) && (rX >= this.screenWidth - buttonWidth) && (rY >= buttonTop) && (this.pressX >= this.screenWidth - buttonWidth) && (this.pressY >= buttonTop)) {
                    this.setState(11);
                    return;
                }

            } else {
                // State 32 returns to whatever state preceded it.
                if (this.gameState == 32) {
                    this.setState(this.previousState);
                    return;
                }
                // A tap skips the level intro, with the same unlock and load steps as its
                // countdown.
                if (this.gameState == 36) {
                    LevelInfo levelInfo;

                    if ((levelInfo = levels[this.levelIndex]).locked) {
                        this.releaseLevelLock(this.levelIndex);
                    }

                    this.startLevel(levelInfo.fileName);
                    return;
                }
            }
            return;
        }
        // Reached only on splash states 2, 4 and 5 after the input block. run reads the flag only
        // in state 5.
        this.tapped = true;
    }

    /**
     * Drags are ignored under a dialog and after an ability press. In play, phases 0 to 2 try to
     * drag the aim first, and otherwise the camera follows the finger's x position.
     */
    public final void pointerDragged(int toX, int toY) {
        touchSeen = true;
        if (this.dialogOpen) {
            return;
        } else if (!pointerEnabled) {
            return;
        }
        // Menus scroll with the drag.
        if ((this.gameState >= 10) && (this.gameState <= 28) && (this.currentMenu != null)) {
            this.currentMenu.onPointerDragged(toX, toY);
            return;
        } else if (this.gameState == 31) {
            // A drag that the aim handler accepts does not move the camera.
            switch (this.playField.phase) {
                case 0:
                case 1:
                case 2:
                    if (this.playField.dragAim(toX, toY)) {
                        return;
                    }
                    break;
                default:
                    break;
            }

            // The camera is reset before it is dragged.
            this.playField.resetCamera();
            this.playField.dragCamera(toX);

            // The stored point moves only with a camera drag. This is the point that run sends
            // again while the touch is held.
            this.pointerX = toX;
            this.pointerY = toY;
        }
    }

    /**
     * Marks the key as newly pressed and resets its report count. A held non-repeating key keeps
     * its state, but with the timer at 0 the next consumeKey reports it once more.
     */
    private void pressKey(int keyIdx) {
        if (keyIdx == -1 || keyIdx < 0 || keyIdx >= keyCount) {
            return;
        }
        // Repeating keys always restart at PRESS. Others restart only from idle or after a
        // release. A key that was pressed and released before being reported keeps its pending
        // press.
        if (keyRepeat[keyIdx] || keyStates[keyIdx] == STATE_NONE || (keyStates[keyIdx] & STATE_RELEASE) == STATE_RELEASE) {

            this.keyStates[keyIdx] = STATE_PRESS;
        }
        // The next consumeKey can report the key again.
        keyTimers[keyIdx] = 0;
    }

    /**
     * Mirrors keyPressed for releases. Keypad diagonals release more than one index: 1 releases up
     * and left, 3 up and right, 7 down, left and index 13, and 9 down, right and index 14.
     */
    protected final void keyReleased(int iKeyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(iKeyCode);
        } catch (IllegalArgumentException e) {
        }
        int k = -1;
        switch (gameAction) {
            case Canvas.UP:
                k = KY_UP;
                break;
            case Canvas.LEFT:
                k = KY_LEFT;
                break;
            case Canvas.RIGHT:
                k = KY_RIGHT;
                break;
            case Canvas.DOWN:
                k = KY_DOWN;
                break;
            case Canvas.FIRE:
                k = KY_FIRE;
                break;
            default:
                break;
        }
        // releaseKey ignores -1 when the key had no game action.
        releaseKey(k);
        // Keypad digits release their direction indexes regardless of the game action reported.
        switch (iKeyCode) {
            case Canvas.KEY_NUM1:
                releaseKey(KY_UP);
                releaseKey(KY_LEFT);
                break;
            case Canvas.KEY_NUM2:
                releaseKey(KY_UP);
                break;
            case Canvas.KEY_NUM3:
                releaseKey(KY_UP);
                releaseKey(KY_RIGHT);
                break;
            case Canvas.KEY_NUM4:
                releaseKey(KY_LEFT);
                break;
            case Canvas.KEY_NUM5:
                releaseKey(KY_FIRE);
                break;
            case Canvas.KEY_NUM6:
                releaseKey(KY_RIGHT);
                break;
            case Canvas.KEY_NUM7:
                releaseKey(KY_DOWN);
                releaseKey(KY_LEFT);
                releaseKey(KY_P1_LEFT);
                break;
            case Canvas.KEY_NUM8:
                releaseKey(KY_DOWN);
                break;
            case Canvas.KEY_NUM9:
                releaseKey(KY_DOWN);
                releaseKey(KY_RIGHT);
                releaseKey(KY_P1_RIGHT);
                break;
            default:
                break;
        }
        // Keypad 0 releases index 8, which drives the swing push in play.
        if (iKeyCode == Canvas.KEY_NUM0) {
            releaseKey(8);
        }
        // Soft-left releases only index 6 and returns.
        if (isSoftLeftKey(iKeyCode)) {
            releaseKey(6);
            return;
        }
        // Both soft-right and the pound key release index 7. Any other key stops here.
        if (!isSoftRightKey(iKeyCode) && iKeyCode != Canvas.KEY_POUND) {
            return;
        }
        releaseKey(7);
    }

    /**
     * A key that has already been reported becomes fully released. A key not yet reported keeps
     * its PRESS bit alongside RELEASE, so a quick tap is still seen once.
     */
    private void releaseKey(int keyIdx) {
        if (keyIdx == -1 || keyIdx < 0 || keyIdx >= keyCount) {
            return;
        }
        // FLAG_COMPLETE means consumeKey has already reported this press.
        if ((this.keyStates[keyIdx] & FLAG_COMPLETE) == FLAG_COMPLETE) {

            this.keyStates[keyIdx] = STATE_RELEASE;
        } else {
            // For example, state 1 becomes 3. The next consumeKey reports it and resets the key to
            // 0.
            this.keyStates[keyIdx] |= STATE_RELEASE;
        }
    }

    /**
     * Reports a pending press and updates the state. A key pressed and then released goes back to
     * idle, while a held key is marked as reported. For fire: press gives 1, the first call
     * returns true and sets 5, and the second call returns false.
     */
    private boolean consumeKey(int keyIdx) {
        if ((this.keyStates[keyIdx] & STATE_PRESS) == STATE_PRESS) {
            // A non-repeating key is reported once per press. A repeating key is reported on every
            // call while held.
            if (this.keyTimers[keyIdx] > 0 && !this.keyRepeat[keyIdx]) {
                return false;
            }
            this.keyTimers[keyIdx]++;
            // The key was let go before this report, so the press is cleared completely.
            if ((this.keyStates[keyIdx] & STATE_RELEASE) == STATE_RELEASE) {
                this.keyStates[keyIdx] = STATE_NONE;
            } else {
                this.keyStates[keyIdx] |= FLAG_COMPLETE;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a modal dialog centred at the given point. The labels decide which buttons exist: an
     * empty label means that button is neither drawn nor accepted. The layout is computed at once.
     */
    final void showDialog(String title, String message, int centerX, int centerY, int type, String yesLabel, String noLabel, String thirdLabel, int imageId, int imageFrame, DialogListener callback) {
        // Clears keys, so the key that opened the dialog cannot answer it.
        this.resetKeys();
        this.dialogOpen = true;
        this.dialogText = message;
        dialogTitle = title;
        dialogX = centerX;
        dialogY = centerY;
        this.dialogTimer = 0;
        dialogYesLabel = yesLabel;
        dialogNoLabel = noLabel;
        dialogThirdLabel = thirdLabel;
        dialogCallback = callback;
        dialogImageId = imageId;
        dialogImageFrame = imageFrame;

        // Wraps the message and computes the box and button geometry for the new text.
        this.layoutDialog();
    }

    /**
     * Wraps dialogText to fit the screen and sizes the box from the widest of the text lines, the
     * label rows and the title (plus its icon). It then places the box and the button hit areas
     * around dialogX and dialogY.
     */
    private void layoutDialog() {
        String description = this.dialogText;

        this.dialogImage = null;
        // The icon is used only when the cache slot is filled and the frame lies within that
        // image's frame count.
        if ((this.dialogImageId >= 0) && (null != this.imageCache[this.dialogImageId]) && (this.dialogImageId < this.imageCache.length) && (this.dialogImageFrame >= 0) && (this.dialogImageFrame < this.imageCache[this.dialogImageId].getFrameCount())) {
            this.dialogImage = this.imageCache[this.dialogImageId];
        }
        if (dialogImage != null) {
            // The icon size is read from the image's offsets.
            this.dialogIconWidth = this.dialogImage.getOffsetX();
            this.dialogIconHeight = this.dialogImage.getOffsetY();
        } else {
            this.dialogIconWidth = 0;
            this.dialogIconHeight = 0;
        }
        // counts line breaks (newlines and wraps)
        int lineBreaks = 0;
        Vector wrappedChars = new Vector();
        int textWidth = 0;
        // maximum dialog box width
        int maxWidth = this.screenWidth - 6 - 6 - 4 - 10 - 10;
        int maxTextWidth = 0;
        int breakIndex = 0;

        // Builds a copy of the text one character at a time and inserts line breaks. On overflow
        // it walks back to the nearest space that still fits and turns it into a newline. If there
        // is none, it breaks hard after the current character. lineBreaks counts the breaks.
        for (int i = 0; i < description.length(); i++) {
            textWidth += textRenderer.measure(description.substring(i, i + 1), 0);
            wrappedChars.addElement(new Character((description.charAt(i))));

            if (description.charAt(i) == '\n') {
                if (textWidth > maxTextWidth) {
                    maxTextWidth = textWidth;
                }
                textWidth = 0;
            } else {
                if (textWidth <= maxWidth) {
                    continue;
                }
                // j scans back through the source text, and k mirrors it in the copy being built.
                int j = i;
                int k = wrappedChars.size() - 1;
                boolean split = false;

                // Walks back only while the text from j to the current character still fits, so
                // the space it finds leaves a line that fits.
                while (!split && j > 0 && (textRenderer.measure(description.substring(j, i), 0) < maxWidth)) {
                    if (description.charAt(j) == ' ') {
                        split = true;
                    } else {
                        j--;
                        k--;
                    }
                }
                // The chosen space becomes a newline in the copy. The width carried into the new
                // line is that of the characters after the break.
                if (split) {
                    wrappedChars.removeElementAt(k);
                    wrappedChars.insertElementAt(new Character('\n'), k);
                    textWidth = textRenderer.measure(description.substring(breakIndex, j + 1), 0);
                    if (textWidth > maxTextWidth) {
                        maxTextWidth = textWidth;
                    }
                    textWidth = textRenderer.measure(description.substring(j, i), 0);
                    breakIndex = j + 1;
                } else {
                    // With no usable space, the newline goes after the current character, and the
                    // next line starts from zero width.
                    wrappedChars.addElement(new Character('\n'));
                    textWidth = textRenderer.measure(description.substring(breakIndex, i + 1), 0);
                    if (textWidth > maxTextWidth) {
                        maxTextWidth = textWidth;
                    }
                    textWidth = 0;
                    breakIndex = i;
                }
            }
            lineBreaks++;
        }

        // Text with no breaks is measured whole to get its width.
        if (lineBreaks == 0) {
            maxTextWidth = textRenderer.measure(this.dialogText, 0);
        }
        // Rebuilds the wrapped text from the character list. It replaces dialogText at the end.
        String s = "";

        for (int i = 0; i < wrappedChars.size(); i++) {
            s += ((Character) wrappedChars.elementAt(i)).charValue();
        }

        // Height allows 19 px per line break; the first line fits in the fixed part below.
        int totalHeight = lineBreaks * 19;

        // Each button that has a label adds 14 px of padding to the width needed for the labels.
        int labelPadding = 0;

        if (dialogYesLabel.length() > 0) {
            labelPadding += 14;
        }
        if (dialogThirdLabel.length() > 0) {
            labelPadding += 14;
        }
        if (dialogNoLabel.length() > 0) {
            labelPadding += 14;
        }

        // Three candidate widths for the labels: all three in one row, and twice the width of no
        // plus third or of no plus yes. For example, if "No  Yes" measures 50 with two labels,
        // that is 2*50+28=128.
        int labelsWidth = textRenderer.measure(this.dialogYesLabel + "  " + this.dialogThirdLabel + "  " + this.dialogNoLabel, 0) + labelPadding;
        if (labelsWidth > maxTextWidth) {
            maxTextWidth = labelsWidth;
        }

        labelsWidth = (textRenderer.measure(this.dialogNoLabel + "  " + this.dialogThirdLabel, 0) << 1) + labelPadding;
        if (labelsWidth > maxTextWidth) {
            maxTextWidth = labelsWidth;
        }

        labelsWidth = (textRenderer.measure(this.dialogNoLabel + "  " + this.dialogYesLabel, 0) << 1) + labelPadding;
        if (labelsWidth > maxTextWidth) {
            maxTextWidth = labelsWidth;
        }

        // An icon shares the title row, adding its width plus 10 px.
        int titleWidth = textRenderer.measure(this.dialogTitle, 0);
        if (this.dialogIconWidth > 0) {
            titleWidth += this.dialogIconWidth + 10;
        }
        if (titleWidth > maxTextWidth) {
            maxTextWidth = titleWidth;
        }

        // The text area never exceeds maxWidth, even for long titles or labels.
        if (maxTextWidth > maxWidth) {
            maxTextWidth = maxWidth;
        }
        // The title row is at least 17 px tall, or the icon height if that is greater.
        this.dialogTitleHeight = this.dialogIconHeight;
        if (17 > this.dialogIconHeight) {
            this.dialogTitleHeight = 17;
        }
        // For example, one line break and a 17 px title give a box height of 19+17+10+52=98, and a
        // full height of 135.
        int boxWidth = maxTextWidth;
        int boxHeight = totalHeight + this.dialogTitleHeight + 10;
        boxHeight += 52;
        boxWidth += 32;
        // Adds 37 px for the button row and margins below the box.
        int fullHeight = boxHeight + 17 + 10 + 10;
        // The box is centred on dialogX and dialogY.
        this.dialogLeft = this.dialogX - boxWidth / 2;
        this.dialogTop = this.dialogY - fullHeight / 2;
        this.dialogIconOffset = 0;

        // The title baseline sits 28 px below the top of the box.
        this.dialogTextY = this.dialogTop + 10 + 10 + 8;
        this.dialogTitleCentred = true;
        // With an icon, the title is drawn left-aligned after the icon instead of centred.
        if (this.dialogIconWidth > 0) {
            this.dialogIconOffset = 10 + dialogIconWidth + 10;
            this.dialogTitleCentred = false;
        }
        this.dialogWidth = boxWidth;
        this.dialogHeight = fullHeight;

        // Button columns extend 12 px beyond each side of the box and split at thirds. For
        // example, left 20 and width 150 give yes 8-70, third 70-120 and no 120-182.
        this.yesButtonLeft = this.dialogLeft - 6 - 6;
        this.noButtonRight = this.dialogLeft + this.dialogWidth + 6 + 6;
        // The first column is a third of the box width plus 12 px wider than the others.
        this.extraButtonLeft = this.yesButtonLeft + (this.dialogWidth / 3) + 6 + 6;
        this.noButtonLeft = this.extraButtonLeft + (this.dialogWidth / 3);
        // For example, top 50 and height 135 give a button row from 157 down to 214.
        this.dialogButtonBottom = this.dialogTop + this.dialogHeight + 6 + 6 + 17;
        this.dialogButtonTop = this.dialogButtonBottom - 51 - 6;
        // Later paints, and later layouts, use the wrapped copy.
        this.dialogText = s;
    }

    /**
     * Draws the box, the title, the wrapped text and the optional icon, then the three buttons.
     * Buttons appear only once dialogTimer has run out.
     */
    private void paintDialog(Graphics g, boolean running) {
        // The panel is drawn 20 px taller than dialogHeight.
        int height = this.dialogHeight + 10 + 10;

        this.drawPanel(g, this.dialogLeft, this.dialogTop, this.dialogWidth, height, -8832359, false, dialogFrames, dialogEdgeFrames, dialogSideFrames);

        textRenderer.setStyle(0);
        if (this.dialogTitleCentred) {
            if (getWidth() <= 240) {
                if (dialogTitle.equals("Quitter le niveau en cours ?")) {
                    textRenderer.drawText(g, "Quitter le niveau en", this.dialogX, this.dialogTextY, true);
                    textRenderer.drawText(g, " cours ?", this.dialogX, this.dialogTextY + 16, true);
                } else if (dialogTitle.equals("Abbandonare il livello in corso?")) {
                    textRenderer.drawText(g, "Abbandonare il livello in", this.dialogX, this.dialogTextY, true);
                    textRenderer.drawText(g, " corso?", this.dialogX, this.dialogTextY + 16, true);
                } else if (dialogTitle.equals("Aktuelles Level abbrechen?")) {
                    textRenderer.drawText(g, "Aktuelles Level", this.dialogX, this.dialogTextY, true);
                    textRenderer.drawText(g, " abbrechen?", this.dialogX, this.dialogTextY + 16, true);
                } else {
                    textRenderer.drawText(g, dialogTitle, this.dialogX, this.dialogTextY, true);
                }

            } else {
                textRenderer.drawText(g, dialogTitle, this.dialogX, this.dialogTextY, true);
            }
        } else {

            // Left-aligned after the icon column when an icon is present.
            textRenderer.drawText(g, dialogTitle, this.dialogLeft + this.dialogIconOffset, this.dialogTextY, false);
        }
        // The body text starts below the title row.
        textRenderer.drawText(g, this.dialogText, this.dialogLeft + 10, this.dialogTextY + 10 + 10 + dialogTitleHeight, false);
        if (this.dialogImage != null) {
            this.dialogImage.drawFrame(g, this.dialogLeft + 10, this.dialogTop + 10 + 10, this.dialogImageFrame, false, false);
        }

        // No is anchored to the right edge, yes to the left and the third button to the centre.
        // Their centres sit a sixth of the button span in from each side.
        int buttonSpan = this.dialogWidth + 6 + 6 + 6 + 6;
        int buttonRow = this.dialogTop + height - 8 - 6 - 6;

        // Buttons and their hit areas appear together: none are drawn while dialogTimer is above
        // zero.
        if (this.dialogTimer <= 0) {
            this.paintLabel(g, this.dialogLeft + this.dialogWidth - buttonSpan / 6, buttonRow - 4, this.dialogWidth / 3 - 4, 3, this.dialogNoLabel, 2);
            this.paintLabel(g, this.dialogLeft + buttonSpan / 6, buttonRow - 4, this.dialogWidth / 3 - 4, 3, this.dialogYesLabel, 1);
            this.paintLabel(g, this.dialogX, buttonRow - 4, this.dialogWidth / 3 - 4, 3, this.dialogThirdLabel, 3);
        }
    }

    /**
     * Draws a skinned button label centred at x and centerY, widening it to fit the text. Anchor 1
     * keeps the left edge fixed while widening and anchor 2 keeps the right edge fixed. An empty
     * label draws nothing.
     */
    final void paintLabel(Graphics g, int x, int centerY, int width, int extent, String text, int anchor) {
        // The label is drawn 4 px lower than requested and 4 px shorter, before the minimum height
        // is applied.
        centerY += 4;
        extent -= 4;
        if (text.length() > 0) {
            // The label needs the text width plus 16 px. For example, width 60 with text measuring
            // 70 grows to 86.
            if (width <= textRenderer.measure(text, 0) + 12 + 4) {
                int requestedWidth = width;
                width = textRenderer.measure(text, 0) + 12 + 4;
                if (anchor == 1) {
                    // Shifting the centre by half the growth keeps the anchored edge in place. In
                    // the example it moves 13 px.
                    x += (width - requestedWidth) / 2;
                } else if (anchor == 2) {
                    x -= (width - requestedWidth) / 2;
                }
            }

            // Labels are at least 29 px tall.
            if (extent <= 29) {
                extent = 29;
            }

            // Filled style, using the panel* tiles.
            this.drawPanel(g, x - width / 2, centerY - extent / 2, width, extent, -7118336, true, panelFrames, panelEdgeFrames, panelSideFrames);
            // The text sits 8 px above the label centre.
            textRenderer.drawText(g, text, x, centerY - 8, true);
        }
    }

    /**
     * Draws a 9-slice panel from tiles in image slot 48. The corners are 6x6 tiles flipped into
     * place, and the edges are tiled strips. Without the skin it draws a plain filled rectangle.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height, int colour, boolean fill, int[] cornerCoordinates, int[] edgeCoordinates, int[] sideCoordinates) {
        g.setColor(colour);

        // Without the skin image, the panel is a solid rectangle in the given colour.
        if (this.imageCache[48] == null) {
            g.fillRect(x, y, width, height);
            return;
        }
        // Each coordinate array must hold an x,y pair.
        if ((cornerCoordinates.length < 2) || (edgeCoordinates.length < 2) || (sideCoordinates.length < 2)) {
            return;
        }
        // The unfilled style paints the interior before the border. The filled style paints over
        // the inner half of the border afterwards.
        if (!fill) {
            g.fillRect(x + 6, y + 6, width - 6 - 6, height - 6 - 6);
        }

        // top left
        drawHorizontalEdge(g, this.imageCache[48].image, x, y, cornerCoordinates[0], cornerCoordinates[1], 6, 6, false, false, false);
        // top right
        drawHorizontalEdge(g, this.imageCache[48].image, x + width - 6, y, cornerCoordinates[0], cornerCoordinates[1], 6, 6, true, false, false);
        // bottom left
        drawHorizontalEdge(g, this.imageCache[48].image, x, y + height - 6, cornerCoordinates[0], cornerCoordinates[1], 6, 6, false, true, false);
        // bottom right
        drawHorizontalEdge(g, this.imageCache[48].image, x + width - 6, y + height - 6, cornerCoordinates[0], cornerCoordinates[1], 6, 6, true, true, false);

        // top and bottom bars
        if (width > 0) {
            // Top and bottom edges are tiled in segments of up to 104 px. For example, width 232
            // leaves 220 px, drawn as 104, 104 and 12.
            int edgeWidth = 104;

            // Full segments across the inner width, 12 px less than the total for the two corners.
            int count = (width - 12) / edgeWidth;
            int remainder = edgeWidth;

            // draw end segment
            if ((width - 12) % edgeWidth != 0) {
                count++;
                remainder = (width - 12) % edgeWidth;
            }
            for (int i = 0; i < count; i++) {
                if ((i == count - 1) && (remainder != edgeWidth)) {
                    drawHorizontalEdge(g, this.imageCache[48].image, x + 6 + i * edgeWidth, y, edgeCoordinates[0], edgeCoordinates[1], remainder, 6, false, false, false);
                    drawHorizontalEdge(g, this.imageCache[48].image, x + 6 + i * edgeWidth, y + height - 6, edgeCoordinates[0], edgeCoordinates[1], remainder, 6, false, true, false);
                } else {
                    drawHorizontalEdge(g, this.imageCache[48].image, x + 6 + i * edgeWidth, y, edgeCoordinates[0], edgeCoordinates[1], edgeWidth, 6, false, false, false);
                    drawHorizontalEdge(g, this.imageCache[48].image, x + 6 + i * edgeWidth, y + height - 6, edgeCoordinates[0], edgeCoordinates[1], edgeWidth, 6, false, true, false);
                }
            }
        }

        // Side tiles are 62 px tall, or 50 px in the filled style. For example, height 135 in the
        // unfilled style leaves 123 px, drawn as 62 and 61.
        int edgeHeight = 62;
        if (fill) {
            edgeHeight = 50;
        }
        // left and right bars
        if (height > 0) {
            // Same rule as the horizontal tiling: full tiles, then one shorter tile for the rest.
            int count = (height - 12) / edgeHeight;
            int remainder = edgeHeight;

            // draw end segment
            if ((height - 12) % edgeHeight != 0) {
                count++;
                remainder = (height - 12) % edgeHeight;
            }
            for (int i = 0; i < count; i++) {
                if ((i == count - 1) && (remainder != edgeHeight)) {
                    drawVerticalEdge(g, this.imageCache[48].image, x, y + 6 + i * edgeHeight, sideCoordinates[0], sideCoordinates[1], 6, remainder, true, false, false);
                    drawVerticalEdge(g, this.imageCache[48].image, x + width - 6, y + 6 + i * edgeHeight, sideCoordinates[0], sideCoordinates[1], 6, remainder, false, false, false);
                } else {
                    drawVerticalEdge(g, this.imageCache[48].image, x, y + 6 + i * edgeHeight, sideCoordinates[0], sideCoordinates[1], 6, edgeHeight, true, false, false);
                    drawVerticalEdge(g, this.imageCache[48].image, x + width - 6, y + 6 + i * edgeHeight, sideCoordinates[0], sideCoordinates[1], 6, edgeHeight, false, false, false);
                }
            }
        }

        // fill
        if (fill) {
            // The filled style covers the inner half of the 6 px border with the colour.
            g.fillRect(x + 3, y + 3, width - 6, height - 6);
        }
    }

    /**
     * Fills the screen with a background colour chosen by state and centres the cached image. On
     * state 5 it also blinks the tap prompt once input is unblocked.
     */
    private void paintSplash(Graphics g, int imageId) {
        if (this.gameState == 5) {
            g.setColor(-7578452);
        } else if (this.gameState != 2 && this.gameState != 3) {
            g.setColor(-16777216);
        } else {
            g.setColor(-1);
        }
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.imageCache[imageId] != null) {
            int imageWidth = this.imageCache[imageId].getWidth();
            int imageHeight = this.imageCache[imageId].getHeight();
            // Centred by halving both the screen and the image sizes.
            this.imageCache[imageId].draw(g, (this.screenWidth >> 1) - (imageWidth >> 1), (this.screenHeight >> 1) - (imageHeight >> 1));
        }
        // the tap prompt blinks: visible 15 of every 20 frames
        if (!this.splashInputBlocked && this.gameState == 5 && this.frameCounter % 20 < 15) {
            int textX = this.screenWidth >> 1;
            String prompt = Localizer.get("LUMA_MENU_TAP_SCREEN");
            // Prompt baseline 19 px above the bottom edge.
            int textY = this.screenHeight - 17 - 2;
            this.textRenderer.drawText(g, prompt, textX, textY, true);
        }
    }

    /**
     * Paints the loading screen at once, from the caller's thread, because startLevel loads
     * without returning to the loop.
     */
    private void setProgress(int progress) {
        this.loadingProgress = progress;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws the frame for the current state, with the dialog last so it covers everything. It sets
     * painting for destroy and draws nothing once stopped.
     */
    protected final void paint(Graphics g) {
        // destroy polls this flag before freeing images.
        this.painting = true;
        if (!this.stopped) {
            // While loading, only the progress box is drawn.
            if (this.loading) {
                g.setColor(-16777216);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(this.screenWidth / 2 - this.screenWidth / 4, this.screenHeight / 2 - this.screenHeight / 12, this.screenWidth / 2, this.screenHeight / 6);
                g.setColor(16777215);
                this.textRenderer.drawText(g, Localizer.get("LUMA_MENU_LOADING") + " " + this.loadingProgress, this.screenWidth / 2, this.screenHeight / 2, true);
            } else {
                // Reset each paint, so the menu block below runs once.
                this.drawDepth = 0;
                if (this.gameState >= 10 && this.gameState <= 28) {
                    // The pause menu first draws the paused scene across the whole screen, behind
                    // the menu.
                    if (this.gameState == 11) {
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        this.playField.paint(g);
                    }
                    // The previous menu is drawn first and the current one to its right.
                    if (this.menus != null && this.drawDepth <= 0) {
                        this.drawDepth++;
                        if (this.previousMenu != null) {
                            this.previousMenu.paint(g, 6, 12, true, this.previousMenu.centerBox, this.previousMenu.noWrap);
                        }
                        if (this.currentMenu != null) {
                            if (this.previousMenu == null) {
                                this.currentMenu.paint(g, 6, 12, true, this.currentMenu.centerBox, false);
                            } else {
                                this.currentMenu.paint(g, this.previousMenu.selectedX + this.previousMenu.width, this.previousMenu.selectedY - 8, false, this.currentMenu.centerBox, this.previousMenu.noWrap);
                            }
                        } else if (this.gameState == 21) {
                            g.setColor(-16777216);
                            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            this.textRenderer.drawText(g, Localizer.get("LUMA_MENU_RESETTING"), this.screenWidth / 2, this.screenHeight / 2, true);
                        }
                    }
                    // The scene is drawn again into the top and bottom margins of the pause menu.
                    // This leaves the menu visible only in the middle band.
                    if (this.gameState == 11 && !this.dialogOpen) {
                        g.setClip(0, 0, this.screenWidth, this.menus[2].marginY);
                        this.playField.paint(g);
                        g.setClip(0, this.screenHeight - this.menus[2].marginY + 1, this.screenWidth, this.menus[2].marginY - 1);
                        this.playField.paint(g);
                    }
                    // The bottom-left select label appears when the selected item has flag bit 2.
                    // Text-only screens such as about, help pages and achievements do not show it.
                    if (!this.dialogOpen && this.gameState != 23 && this.gameState != 25 && this.gameState != 26 && this.gameState != 27 && this.gameState != 14
                            && this.currentMenu != null && this.currentMenu.items != null && this.currentMenu.items.elementAt(this.currentMenu.selectedIndex) != null
                            && (((MenuItem) this.currentMenu.items.elementAt(this.currentMenu.selectedIndex)).flags & 2) != 0) {
                        this.paintLabel(g, buttonWidth / 2, this.screenHeight - buttonHeight / 2, buttonWidth, buttonHeight, Localizer.get("LUMA_MENU_SELECT"), 1);
                    }
                    // The back label appears on the same states whose bottom-right tap goes back
                    // in pointerReleased.
                    if ((this.gameState == 20 || this.gameState == 21 || this.gameState == 22 || this.gameState == 23 || this.gameState == 24 || this.gameState == 25
                            || this.gameState == 26 || this.gameState == 27 || this.gameState == 14 || this.gameState == 11
                            || this.gameState == 17 && this.previousState == 10) && this.currentMenu != null && !this.dialogOpen) {
                        this.paintLabel(g, this.screenWidth - buttonWidth / 2, this.screenHeight - buttonHeight / 2, buttonWidth, buttonHeight, Localizer.get("LUMA_MENU_BACK"), 2);
                    }
                } else if (this.gameState == 4) {
                    this.paintSplash(g, 52);
                } else if (this.gameState == 5) {
                    this.paintSplash(g, 53);
                    // The logo is drawn over the last splash, centred, with its top at 16% of the
                    // screen height.
                    this.logoImage.draw(g, this.screenWidth / 2 - this.logoImage.getHalfWidth(), (int) (this.screenHeight * 0.16F));
                } else if (this.gameState == 2) {
                    this.paintSplash(g, 54);
                } else if (this.gameState == 3) {
                    this.paintSplash(g, 72);
                } else if (this.gameState == 31) {
                    if (this.playField != null) {
                        this.playField.paint(g);
                        this.paintFire(g);
                    }
                } else if (this.gameState == 40) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.paintFire(g);
                } else if (this.gameState == 36) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.textRenderer.drawText(g, Localizer.get("LUMA_MENU_LEVEL") + " " + (this.levelIndex + 1), this.screenWidth >> 1, this.screenHeight >> 1, true);
                } else if (this.gameState == 39 && !this.dialogOpen) {
                    // Page 3 draws the same image as page 2.
                    this.paintSplash(g, 60 + Math.min(moreGamesIndex, 2));
                    this.paintLabel(g, this.screenWidth - buttonWidth / 2, this.screenHeight - buttonHeight / 2, buttonWidth, buttonHeight, Localizer.get("LUMA_MENU_BACK"), 2);
                }
                // Drawn last so it covers any state.
                if (this.dialogOpen) {
                    this.paintDialog(g, true);
                }
            }
        }
        this.painting = false;
    }

    /**
     * Draws each fire particle as up to nine 20x20 pieces. Three spread upward, two sideways and
     * three downward from the base point, at a distance of height plus a jitter that never goes
     * below 0. A centre piece shows while the particle is young. All pieces sink by fireDrop.
     */
    private void paintFire(Graphics g) {
        if (this.fireActive && this.imageCache[71] != null) {
            for (int i = 0; i < 5; i++) {
                int outerFrame;
                int innerFrame;
                // Before age 24 the particle uses frames 0 and 1. After that, every piece uses
                // frame 3.
                if (this.fireFrameCounts[i] < 24) {
                    outerFrame = 0;
                    innerFrame = 1;
                } else {
                    outerFrame = 3;
                    innerFrame = 3;
                }
                // The spreading pieces appear once height reaches 5, which takes three frames at 2
                // px per frame.
                if (this.fireHeight[i] >= 5) {
                    float delta = this.fireHeight[i] + this.fireOffsets[i][0];
                    if (delta < 0) {
                        delta = 0;
                    }
                    // The -10 centres a 20 px frame on its point. fireDrop grows 10% per frame
                    // from 1, so from age 10 it reaches about 6 px before respawn.
                    int yPos = (int) (this.fireBaseY[i] - delta + this.fireDrop[i]) - 10;
                    int xPos = (int) (this.fireBaseX[i] - delta) - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, yPos, outerFrame, false, false, false);

                    delta = this.fireHeight[i] + this.fireOffsets[i][1];
                    if (delta < 0) {
                        delta = 0;
                    }
                    yPos = (int) (this.fireBaseY[i] - delta + this.fireDrop[i]) - 10;
                    xPos = (int) this.fireBaseX[i] - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, yPos, innerFrame, false, false, false);

                    delta = this.fireHeight[i] + this.fireOffsets[i][2];
                    if (delta < 0) {
                        delta = 0;
                    }
                    yPos = (int) (this.fireBaseY[i] - delta + this.fireDrop[i]) - 10;
                    xPos = (int) (this.fireBaseX[i] + delta) - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, yPos, outerFrame, true, false, false);
                }
                // The shared row for the centre piece and the two sideways pieces.
                int yPos = (int) (this.fireBaseY[i] + this.fireDrop[i]) - 10;
                // The centre piece shows only while height is below 10.
                if (this.fireHeight[i] < 10) {
                    int xPos = (int) this.fireBaseX[i] - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, yPos, 2, false, false, false);
                }
                // The sideways pieces spread left and right from the base along the row.
                if (this.fireHeight[i] >= 5) {
                    float delta = this.fireHeight[i] + this.fireOffsets[i][3];
                    if (delta < 0) {
                        delta = 0;
                    }
                    int xPos = (int) (this.fireBaseX[i] - delta) - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, yPos, innerFrame, true, false, true);
                    delta = this.fireHeight[i] + this.fireOffsets[i][4];
                    if (delta < 0) {
                        delta = 0;
                    }
                    xPos = (int) (this.fireBaseX[i] + delta) - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, yPos, innerFrame, false, false, true);
                }
                // The lower three pieces spread down-left, down and down-right.
                if (this.fireHeight[i] >= 5) {
                    float delta = this.fireHeight[i] + this.fireOffsets[i][5];
                    if (delta < 0) {
                        delta = 0;
                    }
                    int lowerY = (int) (this.fireBaseY[i] + delta + this.fireDrop[i]) - 10;
                    int xPos = (int) (this.fireBaseX[i] - delta) - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, lowerY, outerFrame, false, true, false);

                    delta = this.fireHeight[i] + this.fireOffsets[i][6];
                    if (delta < 0) {
                        delta = 0;
                    }
                    lowerY = (int) (this.fireBaseY[i] + delta + this.fireDrop[i]) - 10;
                    xPos = (int) this.fireBaseX[i] - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, lowerY, innerFrame, false, true, false);

                    delta = this.fireHeight[i] + this.fireOffsets[i][7];
                    if (delta < 0) {
                        delta = 0;
                    }
                    lowerY = (int) (this.fireBaseY[i] + delta + this.fireDrop[i]) - 10;
                    xPos = (int) (this.fireBaseX[i] + delta) - 10;
                    this.imageCache[71].drawFrameRotated(g, xPos, lowerY, outerFrame, true, true, false);
                }
            }
        }
    }

    /**
     * Draws a 6-pixel-wide vertical edge strip at x,y. Mirrored strips use drawRegion. Unmirrored
     * strips draw the whole skin image offset so that fx,fy lands at x,y, with the clip cutting
     * out the strip. The caller's clip is restored afterwards.
     */
    private static void drawVerticalEdge(Graphics g, Image img, int x, int y, int fx, int fy, int w, int h, boolean horizontalFlip, boolean verticalFlip, boolean clamp) {
        if ((g == null) || (img == null)) {
            return;
        }
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();

        // Both branches limit drawing to the 6xh strip through the clip.
        if (horizontalFlip) {
            g.setClip(x, y, 6, h);
            g.drawRegion(img, fx, fy, 6, h, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setClip(x, y, 6, h);
            // Offsetting by fx,fy lines up the wanted tile with the clipped area.
            g.drawImage(img, x - fx, y - fy, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the clip of the caller, so later drawing is not cut.
        g.setClip(clipx, clipy, clipw, cliph);
    }

    /**
     * Draws a 6-pixel-tall strip of width w from fx,fy and maps the flip flags onto MIDP sprite
     * transforms.
     */
    private static void drawHorizontalEdge(Graphics g, Image img, int x, int y, int fx, int fy, int w, int h, boolean horizontalFlip, boolean verticalFlip, boolean clamp) {
        if ((g == null) || (img == null)) {
            return;
        }
        // Flipping both ways equals a 180-degree rotation.
        if (verticalFlip && horizontalFlip) {
            g.drawRegion(img, fx, fy, w, 6, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (verticalFlip) {
            // Mirror combined with a 180-degree rotation gives a vertical flip alone.
            g.drawRegion(img, fx, fy, w, 6, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (horizontalFlip) {
            g.drawRegion(img, fx, fy, w, 6, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawRegion(img, fx, fy, w, 6, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Carries out a selected menu item. In the level list, the selected position is the level to
     * start. Elsewhere the item id picks the action, which is a state change or a confirmation
     * dialog handled by MenuActionListener.
     */
    final void handleMenuAction(byte id) {
        // Clears the flag so the menu stops handling the pending input.
        Menu.inputPending = false;

        // In the level list, any item id starts the level at the selected position if it is
        // unlocked. Locked levels do nothing.
        if (this.gameState == 20) {
            LevelInfo levelInfo;

            // The selected position doubles as the level index, because menus[4] has one item per
            // level, in order.
            if (!(levelInfo = levels[this.currentMenu.selectedIndex]).locked) {
                this.levelIndex = this.currentMenu.selectedIndex;
                this.startLevel(levelInfo.fileName);
            }
            return;
        }
        switch (id) {
            // Language ids 0 to 4 apply that language, update the icon of the options entry, and
            // return to the previous state. Coming from the splash chain, they go to the main menu
            // instead.
            case MID_OP_ENGLISH:
            case MID_OP_FRENCH:
            case MID_OP_SPANISH:
            case MID_OP_ITALIAN:
            case MID_OP_GERMAN:
                this.setLanguage(id);
                menus[11].setItemIcon(1, id);
                // The splash path fakes previousState as 5 so that a first language choice lands
                // on the main menu.
                if (this.previousState == 5) {
                    this.setState(10);
                    return;
                }
                this.setState(this.previousState);
                return;

            case MID_OP_EXIT_LANGUAGE:
                this.setState(this.previousState);
                return;

            case MID_MM_OPTIONS:
                this.setState(21);
                return;

            case MID_MM_QUIT:
                this.showDialog(Localizer.get("LUMA_DIALOGUE_QUIT"), "", this.screenWidth >> 1, this.screenHeight >> 1, 0, Localizer.get("LUMA_MENU_YES"), Localizer.get("LUMA_MENU_NO"), "", -1, -1, new MenuActionListener(this, this, MID_MM_QUIT));
                return;

            case MID_MM_HELP:
                this.setState(24);
                return;

            case MID_MM_ABOUT:
                this.setState(23);
                return;

            // Item id 30 leads to state 32. A release there returns to the previous state, and
            // fire goes to the main menu.
            case 30:
                this.setState(32);
                return;

            case MID_MM_WEBSITE:
                this.showDialog(Localizer.get("LUMA_DIALOGUE_QUIT"), Localizer.get("LUMA_DIALOGUE_WEBISTE_QUIT"), this.screenWidth >> 1, this.screenHeight >> 1, 0, yesNoLabel(true), yesNoLabel(false), "", -1, -1, new MenuActionListener(this, this, MID_MM_WEBSITE));
                return;

            case MID_MM_POWERUP_MODE:
                // Toggles between "Stack" and "Random" and sets GameScene.stackPowerups to match.
                // The label is rewritten at index 6 of the main menu.
                if (this.powerupMode.equalsIgnoreCase("Stack")) {
                    this.powerupMode = "Random";
                    GameScene.stackPowerups = false;
                } else {
                    this.powerupMode = "Stack";
                    GameScene.stackPowerups = true;
                }
                ((MenuItem) menus[1].items.elementAt(6)).label = "Powerups Generation : " + this.powerupMode;
                return;

            case MID_MM_LANGUAGE:
                this.setState(17);
                return;

            case MID_MM_CAMPAIGN_RESET:
                this.showDialog(Localizer.get("LUMA_DIALOGUE_RESET"), Localizer.get("LUMA_DIALOGUE_RESET_DESCRIPTION"), this.screenWidth >> 1, this.screenHeight >> 1, 0, yesNoLabel(true), yesNoLabel(false), "", -1, -1, new MenuActionListener(this, this, MID_MM_CAMPAIGN_RESET));
                break;

            case MID_MM_CAMPAIGN:
                this.setState(35);
                return;

            case MID_MM_QUICK_PLAY:
                this.setState(20);
                return;

            // Id 45 is the pause menu's continue entry: it resumes play.
            case 45:
                this.setState(31);
                return;

            case MID_MM_LEVEL_RESTART:
                this.showDialog(Localizer.get("LUMA_DIALOGUE_RESET_LEVEL"), "", this.screenWidth >> 1, this.screenHeight >> 1, 0, yesNoLabel(true), yesNoLabel(false), "", -1, -1, new MenuActionListener(this, this, MID_MM_LEVEL_RESTART));
                return;

            case MID_MM_LEVEL_CHANGE_LEVEL:
                this.showDialog(Localizer.get("LUMA_DIALOGUE_CHANGE_LEVEL"), "", this.screenWidth >> 1, this.screenHeight >> 1, 0, yesNoLabel(true), yesNoLabel(false), "", -1, -1, new MenuActionListener(this, this, MID_MM_LEVEL_CHANGE_LEVEL));
                return;

            case MID_MM_QUIT_TO_MAIN_MENU:
                this.showDialog(Localizer.get("LUMA_DIALOGUE_QUIT_TO_MAIN"), "", this.screenWidth >> 1, this.screenHeight >> 1, 0, yesNoLabel(true), yesNoLabel(false), "", -1, -1, new MenuActionListener(this, this, MID_MM_QUIT_TO_MAIN_MENU));
                return;

            case MID_MM_ACHIEVEMENTS:
                this.setState(14);
                return;

            // Id 57 returns to the main menu.
            case 57:
                this.setState(10);
                return;

            // Id 70 leads to state 22.
            case 70:
                this.setState(22);
                return;

            case MID_MM_HCC:
                this.setState(25);
                return;

            case MID_MM_HCG:
                this.setState(26);
                return;

            case MID_MM_HCA:
                this.setState(27);
                return;

            default:
                break;
        }
    }

    /**
     * Lets the image release itself, then empties the slot. It does nothing for an empty slot or
     * after destroy.
     */
    private void releaseImage(int cid) {
        if ((this.imageCache == null) || (this.imageCache[cid] == null)) {
            return;
        }
        this.imageCache[cid].release();
        this.imageCache[cid] = null;
    }

    /**
     * Only drops the reference: sprites have no release step.
     */
    private void releaseSprite(int sid) {
        if ((this.sprites == null) || (this.sprites[sid] == null)) {
            return;
        }
        this.sprites[sid] = null;
    }

    /**
     * Loads a file into a cache slot, replacing any image already there. The animated flag picks
     * AnimatedImage. A failed load leaves the slot empty and returns false.
     */
    private boolean loadImage(int cid, String filename, int frameWidth, int frameHeight, int alphaThreshold, boolean animated) {
        if (this.imageCache == null) {
            return false;
        }
        // The old image is released before the new one is made, so the two never share the slot.
        if (this.imageCache[cid] != null) {
            this.imageCache[cid].release();
            this.imageCache[cid] = null;
        }
        // Animated strips (bricks, planks, wheel and similar) get the AnimatedImage subclass.
        if (animated) {
            this.imageCache[cid] = new AnimatedImage();
        } else {
            this.imageCache[cid] = new GameImage();
        }
        if (this.imageCache[cid] == null) {
            return false;
        }
        // Frame size -1 is passed for single images. A failure clears the image and the slot.
        if (!this.imageCache[cid].load(filename, frameWidth, frameHeight, alphaThreshold)) {
            this.imageCache[cid].image = null;
            this.imageCache[cid] = null;
            return false;
        }
        return true;
    }

    /**
     * Builds a Sprite from a resource. Any Throwable, such as a missing file or a frame size that
     * does not divide the image, leaves the slot null and returns false.
     */
    private boolean loadSprite(int sid, String filename, int frameWidth, int frameHeight) {
        if (this.sprites == null) {
            return false;
        }
        if (this.sprites[sid] != null) {
            this.sprites[sid] = null;
        }
        try {
            // Resources are read from the root of the JAR, hence the leading "/".
            this.sprites[sid] = new Sprite(Image.createImage("/" + filename), frameWidth, frameHeight);
        } catch (Throwable t) {
            this.sprites[sid] = null;
            return false;
        }
        return true;
    }

    /**
     * Tints an image toward a colour scaled by each pixel's brightness, blended by strength from 0
     * to 1. Alpha is kept, and the result replaces img.image as a new image with alpha.
     */
    private static void tintImage(GameImage img, int red, int green, int blue, float strength) {
        if (strength < 0) {
            strength = 0;
        } else if (strength > 1) {
            strength = 1;
        }
        // For white, brightness is (255+127+63)/445, exactly 1, so s stays between 0 and 1.
        int scale = 445;
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixels = new int[width * height];
        img.image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Unsigned shift, so the alpha byte stays 0 to 255.
            int a = pixels[i] >>> 24;
            int r = (pixels[i] >> 16) & 0xFF;
            int g = (pixels[i] >> 8) & 0xFF;
            int b = pixels[i] & 0xFF;
            int primary;
            int secondary;
            int tertiary;
            // Orders the three channels into largest, middle and smallest. When channels tie, the
            // last branch takes blue as the largest.
            if ((r > g) && (r > b)) {
                primary = r;
                if (g > b) {
                    secondary = g;
                    tertiary = b;
                } else {
                    secondary = b;
                    tertiary = g;
                }
            } else if ((g > r) && (g > b)) {
                primary = g;
                if (r > b) {
                    secondary = r;
                    tertiary = b;
                } else {
                    secondary = b;
                    tertiary = r;
                }
            } else { // b dominant colour

                primary = b;
                if (r > g) {
                    secondary = r;
                    tertiary = g;
                } else {
                    secondary = g;
                    tertiary = r;
                }
            }
            // Weighted brightness. For example, pixel (100,50,0) gives (100+25+0)/445 = 0.281.
            float s = (float) (primary + (secondary / 2) + (tertiary / 4)) / scale;
            // Each channel moves from its value toward target times s. With red target 70 and
            // strength 1, red 100 becomes 100 + (int)(19.66-100) = 20. Because s ≤ 1 and strength
            // ≤ 1, results stay within 0 to 255.
            pixels[i] = a << 24 | (int) (r + (int) (red * s - r) * strength) << 16
                    | (int) (g + (int) (green * s - g) * strength) << 8 | (int) (b + (int) (blue * s - b) * strength);
        }
        // A new image with alpha processing on, so transparent pixels stay transparent.
        img.image = Image.createRGBImage(pixels, width, height, true);
    }

    // recolours in tiles of at most 100x100 with a fixed night tint; the colour arguments are not used
    private static void recolorImage(GameImage img, int red, int green, int blue, float strength, int bg) {
        // Same brightness rule as tintImage, but it works in tiles of at most 100x100, so the
        // pixel buffer stays at 10,000 ints whatever the image size.
        int scale = 445;
        int width = img.getWidth();
        int height = img.getHeight();
        int maxSize = 100;
        int tileWidth = width;
        int tileHeight = height;
        // Images larger than 100 px in a direction are cut into 100 px tiles in that direction.
        if (width > maxSize) {
            tileWidth = maxSize;
        }
        if (height > maxSize) {
            tileHeight = maxSize;
        }
        // For example, width 250 gives two full columns plus one of 50, so wCount becomes 3.
        int wCount = width / tileWidth;
        int hCount = height / tileHeight;
        int wRem = width % tileWidth;
        int hRem = height % tileHeight;
        // An exact fit makes the last tile full-size, without an extra column.
        if (wRem == 0) {
            wRem = tileWidth;
        } else {
            wCount++;
        }
        if (hRem == 0) {
            hRem = tileHeight;
        } else {
            hCount++;
        }
        int tilePixels = tileWidth * tileHeight;
        // A mutable MIDP image is opaque, so it is first filled with the night background colour,
        // which then shows through transparent source pixels.
        Image recolored = Image.createImage(width, height);
        int[] pixels = new int[maxSize * maxSize];
        Graphics gfx = recolored.getGraphics();
        // Same value as the night background colour set in startLevel.
        gfx.setColor(-13618595);
        gfx.fillRect(0, 0, width, height);
        int ix = 0;
        int iy = 0;
        // Walks column by column. iy restarts at 0 for each column.
        for (int i = 0; i < wCount; i++) {
            int iw;
            if (i == wCount - 1) {
                iw = wRem;
            } else {
                iw = tileWidth;
            }
            for (int j = 0; j < hCount; j++) {
                int ih;
                if (j == hCount - 1) {
                    ih = hRem;
                } else {
                    ih = tileHeight;
                }
                // Scan length iw packs each tile's rows tightly into the buffer, so drawRGB reads
                // them back with the same stride.
                img.image.getRGB(pixels, 0, iw, ix, iy, iw, ih);
                for (int p = 0; p < tilePixels; p++) {
                    int a = pixels[p] >>> 24;
                    int r = (pixels[p] >> 16) & 0xFF;
                    int g = (pixels[p] >> 8) & 0xFF;
                    int b = pixels[p] & 0xFF;
                    int primary;
                    int secondary;
                    int tertiary;
                    if ((r > g) && (r > b)) {
                        primary = r;
                        if (g > b) {
                            secondary = g;
                            tertiary = b;
                        } else {
                            secondary = b;
                            tertiary = g;
                        }
                    } else if ((g > r) && (g > b)) {
                        primary = g;
                        if (r > b) {
                            secondary = r;
                            tertiary = b;
                        } else {
                            secondary = b;
                            tertiary = r;
                        }
                    } else { // b dominant colour

                        primary = b;
                        if (r > g) {
                            secondary = r;
                            tertiary = g;
                        } else {
                            secondary = g;
                            tertiary = r;
                        }
                    }
                    float s = (float) (primary + (secondary / 2) + (tertiary / 4)) / scale;
                    pixels[p] = a << 24 | (int) (r + (int) (80.0F * s - r) * 0.7F) << 16
                            | (int) (g + (int) (150.0F * s - g) * 0.7F) << 8
                            | (int) (b + (int) (220.0F * s - b) * 0.7F);
                }
                // Draws the tile with its alpha over the prefilled background.
                gfx.drawRGB(pixels, 0, iw, ix, iy, iw, ih, true);
                // Each step moves down by a full tile height. Only the last tile in a column is
                // shorter.
                iy += tileHeight;
            }
            // Moves to the next column.
            iy = 0;
            ix += tileWidth;
        }
        img.image = recolored;
    }

    /**
     * Drops the current level: the scene's contact listener is detached, the scene reference is
     * cleared, and the per-level images and sprites are released.
     */
    private void unloadLevel() {
        if (this.playField == null) {
            return;
        }
        // The listener is detached before the scene is dropped, so the physics world holds no
        // callback into it.
        this.playField.world.setContactListener(null);
        this.playField = null;
        // These slots are the ones startLevel loads for a level.
        this.releaseImage(1);
        this.releaseImage(2);
        this.releaseImage(3);
        this.releaseImage(51);
        this.releaseImage(35);
        this.releaseImage(36);
        this.releaseImage(37);
        this.releaseImage(40);
        this.releaseImage(41);
        this.releaseImage(42);
        this.releaseImage(43);
        this.releaseImage(44);
        this.releaseImage(49);
        this.releaseImage(11);
        this.releaseImage(6);
        this.releaseImage(9);
        this.releaseImage(12);
        this.releaseImage(13);
        this.releaseImage(45);
        this.releaseImage(14);
        this.releaseImage(15);
        this.releaseImage(4);
        this.releaseImage(23);
        this.releaseImage(47);
        this.releaseImage(67);
        this.releaseImage(64);
        this.releaseImage(24);
        this.releaseImage(46);
        this.releaseImage(68);
        this.releaseImage(69);
        this.releaseImage(65);
        this.releaseImage(66);
        this.releaseImage(55);
        this.releaseImage(56);
        this.releaseImage(57);
        this.releaseImage(58);
        this.releaseImage(16);
        this.releaseImage(32);
        this.releaseImage(33);
        this.releaseImage(10);
        this.releaseImage(8);
        this.releaseImage(17);
        this.releaseImage(18);
        this.releaseImage(31);
        this.releaseImage(30);
        this.releaseImage(20);
        this.releaseImage(25);
        this.releaseImage(21);
        this.releaseImage(26);
        this.releaseImage(27);
        this.releaseImage(28);
        this.releaseImage(29);
        this.releaseImage(22);
        this.releaseImage(34);
        this.releaseImage(38);
        this.releaseImage(7);
        // Sprites 0 to 9 cover the seven that every level uses and the three special ones.
        this.releaseSprite(0);
        this.releaseSprite(1);
        this.releaseSprite(7);
        this.releaseSprite(8);
        this.releaseSprite(9);
        this.releaseSprite(2);
        this.releaseSprite(3);
        this.releaseSprite(4);
        this.releaseSprite(5);
        this.releaseSprite(6);
    }

    /**
     * Loads everything a level needs on the calling thread. It shows progress as it goes, builds
     * the GameScene, and then enters play. The loop waits on this call, so paints happen only
     * through setProgress.
     */
    private boolean startLevel(String filename) {
        // Levels 0 to 14 use character 0, levels 15 to 29 character 1, and levels from 30 on
        // character 2.
        if (levelIndex < 15) {
            GameScene.characterId = 0;
        } else if (levelIndex < 30) {
            GameScene.characterId = 1;
        } else {
            GameScene.characterId = 2;
        }

        // State 30 has no branch in run, so any other frame logic idles during loading.
        this.setState(30);

        // Switches paint to the progress box.
        this.loading = true;
        this.setProgress(0);

        // Frees the menu icon strip, which play does not use.
        this.releaseImage(0);
        this.loadImage(59, "helpObjects.png", -1, -1, -1, false);
        this.loadImage(1, "bg.png", -1, -1, -1, false);
        this.loadImage(3, "fg.png", -1, -1, -1, false);
        this.loadImage(2, "clouds.png", 82, 73, 2, false);

        this.loadImage(51, "French_castle.png", -1, -1, -1, false);
        this.loadImage(35, "Stack.png", -1, -1, -1, false);
        this.loadImage(36, "Stack_over.png", -1, -1, -1, false);
        this.loadImage(37, "Meter_base.png", -1, -1, -1, false);

        this.setProgress(9);

        // The character's image, for example cat2.png for character 1.
        String catSprite = "cat" + (GameScene.characterId + 1) + ".png";
        this.loadImage(40, "Cat_base.png", -1, -1, -1, false);
        this.loadImage(41, catSprite, -1, -1, -1, false);
        this.loadImage(42, "Cat_wheel.png", -1, -1, -1, false);
        this.loadImage(43, "Rock_base.png", -1, -1, -1, false);
        this.loadImage(44, "Rock_base_end.png", -1, -1, -1, false);
        this.loadImage(49, "tower.png", -1, -1, -1, false);

        this.setProgress(18);

        this.loadImage(11, "goose.png", 28, 19, 3, false);
        this.loadImage(6, "duck.png", 23, 19, 5, false);
        this.loadImage(9, "pig.png", 23, 24, 4, false);
        this.loadImage(12, "chicken.png", 18, 24, 5, false);
        this.loadImage(45, "chicken_head.png", -1, -1, -1, false);
        this.loadImage(14, "swallow.png", 14, 20, 3, false);
        this.loadImage(15, "coconut.png", -1, -1, -1, false);
        this.loadImage(18, "cow.png", 24, 18, 3, false);
        this.setProgress(27);

        this.loadImage(4, "wheel_rotate.png", 19, 19, 4, true);
        this.loadImage(67, "brick_strip_00.png", 30, 30, 5, true);
        this.loadImage(68, "brick_strip_01.png", 30, 30, 5, true);
        this.loadImage(69, "brick_strip_02.png", 30, 30, 5, true);
        this.loadImage(64, "brick_strip_2_0.png", 38, 38, 5, true);
        this.loadImage(65, "brick_strip_2_1.png", 38, 38, 5, true);
        this.loadImage(66, "brick_strip_2_2.png", 38, 38, 5, true);
        this.loadImage(24, "plank_strip_00.png", 60, 60, 5, true);
        this.loadImage(55, "plank_strip_01.png", 60, 60, 5, true);
        this.loadImage(56, "plank_strip_02.png", 60, 60, 5, true);
        this.loadImage(46, "plank2_strip_00.png", 34, 34, 5, true);
        this.loadImage(57, "plank2_strip_01.png", 34, 34, 5, true);
        this.loadImage(58, "plank2_strip_02.png", 34, 34, 5, true);
        this.loadImage(16, "flag1.png", 120, 120, 5, true);
        this.loadImage(32, "dwarf.png", 20, 24, 5, true);
        this.loadImage(33, "olives.png", 12, 12, 5, true);
        this.loadImage(10, "bomb.png", 19, 19, 5, true);
        this.loadImage(8, "star.png", -1, -1, -1, false);
        this.loadImage(17, "sink.png", -1, -1, -1, false);
        this.loadImage(31, "parasite.png", -1, -1, -1, false);
        this.loadImage(30, "plate.png", -1, -1, -1, false);
        this.loadImage(20, "grail.png", -1, -1, -1, false);
        this.setProgress(36);

        this.loadImage(25, "powerup_axe.png", -1, -1, -1, false);
        this.loadImage(21, "insult.png", -1, -1, -1, false);
        this.loadImage(26, "fart_01.png", -1, -1, -1, false);
        this.loadImage(27, "fart_02.png", -1, -1, -1, false);
        this.loadImage(28, "fart_03.png", -1, -1, -1, false);
        this.loadImage(29, "oldLady.png", -1, -1, -1, false);
        this.setProgress(45);

        this.loadImage(22, "trail_active.png", -1, -1, -1, false);
        this.loadImage(34, "trail.png", -1, -1, -1, false);
        this.loadImage(38, "explosion_256.png", 38, 38, 2, false);
        this.loadImage(7, "hit.png", 38, 38, 3, false);
        this.setProgress(54);

        this.loadSprite(0, "Guard1.png", 34, 35);
        this.loadSprite(1, "guard2.png", 34, 35);
        this.loadSprite(2, "arthur.png", 22, 28);
        this.loadSprite(3, "Galahad.png", 28, 31);
        this.loadSprite(4, "Lancelot.png", 32, 36);
        this.loadSprite(5, "Robin.png", 30, 26);
        this.loadSprite(6, "bedemir.png", 21, 36);

        // Three level indexes load an extra sprite. Index 14 and index 44 also load an extra image
        // each.
        if (this.levelIndex == 29) {
            this.loadSprite(8, "3headed_Knight.png", 56, 48);
        } else if (this.levelIndex == 14) {
            this.loadSprite(7, "Tim_E.png", 60, 65);
            this.loadImage(63, "Tim_horns.png", 14, 20, 3, false);
        } else if (this.levelIndex == 44) {
            this.loadSprite(9, "BlackKnight.png", 43, 42);
            this.loadImage(70, "blood.PNG", 12, 12, 2, false);
        }
        this.setProgress(63);

        // Sprites 0 to 6 are used without null checks, so all seven loads above are needed.
        sprites[0].setFrameSequence(walkCycle);
        this.setProgress(72);

        sprites[1].setFrameSequence(animSequence);
        this.setProgress(81);

        int[] arthurFrames = {0, 0, 1, 1, 0, 0, 2, 2};

        int[] bedemirFrames = {0, 1, 0, 1, 0, 2, 0, 2, 0};
        int[] galahadFrames = {0, 0, 1, 1};
        int[] robinFrames = {0, 1, 0, 1};
        int[] lancelotFrames = {0, 1, 0, 1};
        // Fixed frame sequences, one for each of the five sprite sheets 2 to 6.
        sprites[2].setFrameSequence(arthurFrames);
        sprites[3].setFrameSequence(galahadFrames);
        sprites[5].setFrameSequence(robinFrames);
        sprites[4].setFrameSequence(lancelotFrames);
        sprites[6].setFrameSequence(bedemirFrames);
        if (sprites[8] != null) {
            sprites[8].setFrameSequence(animGroupsA[0]);
        }
        if (sprites[7] != null) {
            sprites[7].setFrameSequence(animGroupsB[0]);
        }
        if (sprites[9] != null) {
            sprites[9].setFrameSequence(animGroupsC[0]);
        }
        this.fireActive = false;
        // Only the last level loads the fire strip and seeds the five particles. fireActive stays
        // false here.
        if (this.levelIndex >= levelCount - 1) {
            this.loadImage(71, "fire.PNG", 20, 20, 4, false);
            for (int i = 0; i < 5; i++) {
                this.respawnFireParticle(i);
            }
        }
        this.setProgress(90);

        int groundColour = 0, bgcolour = 0;
        boolean night;

        // Day colours, replaced below on night levels.
        bgcolour = -9496081;
        groundColour = -12375552;
        // Night is decided by blocks of params[65] levels: blocks with an odd index are night. For
        // example, with params[65]=5, levels 5–9 are night. The background, clouds and castle are
        // tinted before the scene is built.
        if (night = (this.levelIndex / (int) GameScene.params[65] % 2 == 1)) {
            bgcolour = -13618595;
            groundColour = -8952832;
            tintImage(this.imageCache[2], 70, 110, 180, 1.0f);
            tintImage(this.imageCache[1], 70, 120, 230, 0.9f);
            tintImage(this.imageCache[3], 80, 150, 220, 0.7f);
            recolorImage(this.imageCache[51], 80, 150, 220, 0.7f, -13618595);
            tintImage(this.imageCache[43], 80, 150, 220, 0.6f);
            tintImage(this.imageCache[44], 80, 150, 220, 0.6f);
            tintImage(this.imageCache[49], 80, 150, 220, 0.5f);
        }

        // The scene is built after every image it may use is in the cache.
        this.playField = new GameScene(this, filename, 1700, 5, bgcolour, groundColour, -5596843);
        this.playField.setViewport(this.getWidth(), this.getHeight());

        // Loading is done. The 1000 ms pause below keeps the full progress bar on screen.
        this.setProgress(100);
        this.lastFrameTime = System.currentTimeMillis();
        // Blocks the caller, which is normally the loop thread.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        // Takes the screen back if something else became current during loading.
        if (this.display.getCurrent() != this) {
            this.display.setCurrent(this);
        }
        this.loading = false;
        // Reset after the sleep, so the three-second gap check in run does not treat loading as a
        // suspension.
        this.lastFrameTime = System.currentTimeMillis();

        // Each level starts with the swing pointing in the positive direction and no turn
        // recorded.
        this.swingDirection = 1;
        this.swingTurn = 0;
        this.setState(31);
        return true;
    }

    /**
     * Each particle restarts at a random point in the top three quarters of the screen, with
     * height 0, drop 1, an age of 0..15 frames, and eight jitters of ±5 px.
     */
    private void respawnFireParticle(int index) {
        // Indexes outside 0 to 4 are ignored.
        if ((index < 0) || (index >= 5)) {
            return;
        }
        // A random starting age spreads the particles' cycles apart, so they do not all respawn on
        // the same frame.
        this.fireFrameCounts[index] = randomRange(0, 15);
        this.fireBaseX[index] = randomRange(0, this.screenWidth);
        // For example, a 320 px tall screen gives y from 0 to 240.
        this.fireBaseY[index] = randomRange(0, (this.screenHeight >> 2) * 3);
        this.fireHeight[index] = 0;
        this.fireDrop[index] = 1;
        for (int i = 0; i < 8; i++) {
            this.fireOffsets[index][i] = randomRange(-5, 5);
        }
    }

    /**
     * Copies the stored best scores into bestScores, where record id i goes to element i-1. If the
     * store is missing, it is not created and the current values stay.
     */
    private void loadBestScores() {
        RecordStore rs;

        try {
            // The false flag means an absent store throws, and the exception is swallowed.
            rs = RecordStore.openRecordStore("FechLaBestScores", false);

            for (int i = 1; i <= rs.getNumRecords(); i++) {
                // Assumes ids 1..n with n no larger than the vector's size.
                this.bestScores.setElementAt(new String(rs.getRecord(i)), i - 1);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Fills every level with "0" and tops the store up to one record per level. It then loads the
     * stored records, record id i+1 into level i, overwriting the defaults.
     */
    private void initBestScores() {
        RecordStore rs;

        // The vector gets exactly one entry per level before any element is set.
        this.bestScores.setSize(levelCount);
        for (int i = 0; i < levelCount; i++) {
            this.bestScores.setElementAt(String.valueOf(0), i);
        }

        try {
            rs = RecordStore.openRecordStore("FechLaBestScores", true);
            // Only missing records are added, so existing scores are kept.
            if (rs.getNumRecords() < levelCount) {
                byte[] zeroRecord = String.valueOf(0).getBytes();
                for (int i = rs.getNumRecords() + 1; i <= levelCount; i++) {
                    rs.addRecord(zeroRecord, 0, zeroRecord.length);
                }

            }

            // Each record is placed by its own id, so the enumeration order does not matter.
            for (RecordEnumeration records = rs.enumerateRecords(null, null, true); records.hasNextElement(); ) {
                int id = records.nextRecordId();
                this.bestScores.setElementAt(new String(rs.getRecord(id)), id - 1);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Stores the scene's score for the current level if it beats the stored record. The running
     * highScore grows by the improvement.
     */
    public final void saveBestScore() {
        // Runs only when the scene reports gameState 1.
        if (this.playField.gameState != 1) {
            return;
        }

        RecordStore rs;

        try {
            rs = RecordStore.openRecordStore("FechLaBestScores", true);
            // Record id levelIndex+1 holds this level's best score as decimal text.
            int lastScore = Integer.parseInt(new String(rs.getRecord(this.levelIndex + 1)));
            // A tie or a lower score leaves everything unchanged.
            if (this.playField.score > lastScore) {
                // For example, last 300, new 500 and highScore 1200 give 1400.
                this.highScore = this.highScore - lastScore + this.playField.score;
                rs.setRecord(this.levelIndex + 1, String.valueOf(this.playField.score).getBytes(), 0, String.valueOf(this.playField.score).getBytes().length);
                this.bestScores.setElementAt(String.valueOf(this.playField.score), this.levelIndex);
            }

            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Unlocks one level and rewrites the whole manifest. The store is deleted and recreated, with
     * one "true" or "false" record per level in order, so record id i+1 matches level i as state 1
     * reads it. Achievements are then saved.
     */
    private void releaseLevelLock(int levelIndex) {
        if ((levelIndex < 0) || (levelIndex >= levels.length)) {
            return;
        }
        // The in-memory flag changes first, so the rewrite includes it.
        levels[levelIndex].locked = false;

        // Deleting first keeps the record ids starting at 1 and without gaps.
        deleteStore("FechLaLevelManifest");
        openStore("FechLaLevelManifest");
        for (int i = 0; i < levels.length; i++) {
            this.addRecord(String.valueOf(levels[i].locked));
        }
        closeStore();

        // Reached only for a valid index. Out-of-range calls return before saving.
        achievements.save();
    }

    /**
     * Moves to the next level and shows its intro, granting achievements on reaching some indexes.
     * It acts only during play or campaign start. Stepping past the last level keeps the index at
     * the last level and leaves the state unchanged.
     */
    public final void advanceLevel() {
        if ((this.gameState != 31) && (this.gameState != 35)) {
            return;
        }
        // The new index, zero-based.
        int level = ++this.levelIndex;
        // achievements
        switch (level) {
            default:
                break;

            // Reaching level index 5 grants achievement 4.
            case 5:
                this.achievements.unlock(4);
                break;

            case 30:
                this.achievements.unlock(2);
                break;
            // Index 45 equals levelCount, so it is reached only by stepping past the last level.
            // It grants achievement 5 before the index is stepped back.
            case 45:
                this.achievements.unlock(5);
        }
        // A valid next level goes to its intro.
        if (this.levelIndex < levels.length) {
            this.setState(36);
            return;
        }
        // Example: finishing index 44 gives 45, which grants achievement 5, and the index returns
        // to 44.
        this.levelIndex--;
    }

    /**
     * Records campaign progress: the next level is unlocked, and its index becomes the only record
     * in the career store, where state 35 resumes from.
     */
    public final void saveCareer() {
        // After the last level this index is out of range, so releaseLevelLock does nothing.
        this.releaseLevelLock(this.levelIndex + 1);

        deleteStore("FechLaCareer");
        openStore("FechLaCareer");
        // For example, finishing index 6 stores "7".
        this.addRecord(String.valueOf(this.levelIndex + 1));
        closeStore();
    }

    /**
     * Reads the single high-score record as decimal text, or 0 when the store is empty.
     */
    private void loadHighScore() {
        this.highScore = 0;
        openStore("FechLaHighScore");
        Vector v = this.readRecords();
        closeStore();
        // An empty store keeps highScore at 0.
        if (v.size() > 0) {
            this.highScore = Integer.parseInt(v.elementAt(0).toString().trim());
        }
    }

    /**
     * Deleting and recreating keeps exactly one record, id 1, which loadHighScore reads.
     */
    public final void saveHighScore() {
        // The old store is removed first, so the new value is the only record.
        deleteStore("FechLaHighScore");
        openStore("FechLaHighScore");
        this.addRecord(String.valueOf(this.highScore));
        closeStore();
    }

    /**
     * Language item ids. They equal the language indexes and must stay 0 to 4 to match the
     * language menu.
     */
    private static final int MID_OP_ENGLISH = 0;
    private static final int MID_OP_FRENCH = 1;
    private static final int MID_OP_SPANISH = 2;
    private static final int MID_OP_ITALIAN = 3;
    private static final int MID_OP_GERMAN = 4;
    private static final int MID_OP_EXIT_LANGUAGE = 5;

    /**
     * Menu item ids for handleMenuAction. They must differ from each other and from the literal
     * ids 30, 45, 57 and 70 handled there.
     */
    private static final int MID_MM_CAMPAIGN = 40;
    private static final int MID_MM_QUICK_PLAY = 41;
    private static final int MID_MM_OPTIONS = 21;
    private static final int MID_MM_ABOUT = 25;
    private static final int MID_MM_HELP = 24;
    private static final int MID_MM_WEBSITE = 31;
    private static final int MID_MM_QUIT = 23;
    private static final int MID_MM_CAMPAIGN_RESET = 35;
    private static final int MID_MM_LEVEL_CHANGE_LEVEL = 47;
    private static final int MID_MM_LANGUAGE = 34;
    private static final int MID_MM_POWERUP_MODE = 33;
    private static final int MID_MM_ACHIEVEMENTS = 54;
    private static final int MID_MM_HCC = 100;
    private static final int MID_MM_HCG = 101;
    private static final int MID_MM_HCA = 102;
    private static final int MID_MM_QUIT_TO_MAIN_MENU = 51;
    private static final int MID_MM_LEVEL_RESTART = 46;

    /**
     * Localised "yes" or "no" for a boolean.
     */
    private static String yesNoLabel(boolean value) {
        return Localizer.get(value ? "LUMA_MENU_YES" : "LUMA_MENU_NO");
    }

    /**
     * Switches the strings to the given language and stores the choice as a one-byte record 1. It
     * loads that language's logo into slot 50, then rebuilds all menus and the button sizes, which
     * depend on the new text.
     */
    private void setLanguage(int id) {
        this.languageIndex = id;
        // The id must be 0 to 4. Any other index throws here, before anything is saved.
        Localizer.load(languageCodes[id]);
        openStore("LanguageSetting");

        try {
            byte[] data = new byte[1];
            data[0] = (byte) languageIndex;

            // Add new record, or replace record if it already exists.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, 1);
            } else {
                recordStore.addRecord(data, 0, 1);
            }
        } catch (Exception ex) {
        }
        closeStore();

        // Index 0, or any unlisted index, uses the default logo.
        switch (languageIndex) {
            case 1:
                this.loadImage(50, "logo_FRA.png", -1, -1, -1, false);
                break;
            case 2:
                this.loadImage(50, "logo_SPAN.png", -1, -1, -1, false);
                break;
            case 3:
                this.loadImage(50, "logo_ITAL.png", -1, -1, -1, false);
                break;
            case 4:
                this.loadImage(50, "logo_GER.png", -1, -1, -1, false);
                break;
            default:
                this.loadImage(50, "logo.png", -1, -1, -1, false);
                break;
        }
        // paint draws logoImage, so it must follow the reload.
        this.logoImage = this.imageCache[50];
        // Rebuilding replaces the menu objects, so labels in the new language take effect at once.
        this.buildMenus();
        this.updateLayout();
    }

    /**
     * Sizes the two corner buttons. The width depends on the font and on the screen width. The
     * height is fixed at 34 px from the bottom edge.
     */
    private void updateLayout() {
        // For example, a text width of 50 on a 240 px screen gives 50+24-10 = 64.
        buttonWidth = this.textRenderer.measure("# Pause", 0) + 10 * this.getWidth() / 100 - 10;
        // Anything 34 px or less from the bottom counts as the button row.
        buttonTop = this.screenHeight - 34;
        LumaCanvas.buttonHeight = this.screenHeight - buttonTop;
    }

    /**
     * Writes the same encoded level and score into records 1 to 4, overwriting existing ones and
     * adding missing ones. playField must exist to supply the score.
     */
    private void saveSavedCareer() {
        try {

            RecordStore rs = RecordStore.openRecordStore("SavedCareer", true);
            // Each pass encodes the same two values again, so all four records end up identical.
            for (int i = 0; i < 4; i++) {
                byte[] data = encodeCareer(this.levelIndex, this.playField.score); // level and score

                // Ids 1..4 are overwritten when present and appended when missing.
                if (rs.getNumRecords() > i) {
                    rs.setRecord(i + 1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Encodes two big-endian ints, 8 bytes in all. For example, level 3 and score 250 give 00 00
     * 00 03 00 00 00 FA.
     */
    private static byte[] encodeCareer(int levelIndex, int score) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Written in the order level then score, which loadSavedCareer reads back in the same
            // order.
            dos.writeInt(levelIndex);
            dos.writeInt(score);
        } catch (IOException ex) {
        }

        return baos.toByteArray();
    }

    /**
     * Reads up to four records. Each overwrites levelIndex and the scene's score, so the last
     * record read wins. A record shorter than 8 bytes ends the loop through the caught
     * IOException.
     */
    private void loadSavedCareer() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SavedCareer", true);

            // Stops at four records or at the store's size, whichever is smaller.
            for (int i = 0; (i < 4) && (i < rs.getNumRecords()); i++) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(i + 1));
                DataInputStream dis = new DataInputStream(bais);

                // The same order encodeCareer wrote.
                this.levelIndex = dis.readInt();
                this.playField.score = dis.readInt();

                dis.close();
                bais.close();
            }

            rs.closeRecordStore();

        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * These static helpers call private members for code outside this class, such as dialog
     * listeners.
     */
    static void resetLevel(LumaCanvas canvas) {
        canvas.unloadLevel();
    }

    /**
     * Runs the full level load on the caller's thread.
     */
    static boolean startLevelNamed(LumaCanvas canvas, String filename) {
        return canvas.startLevel(filename);
    }

    /**
     * Makes the next campaign start at level index 0: with the store gone, state 35 reads 0.
     */
    static void clearCareer(LumaCanvas canvas) {
        canvas.levelIndex = 0;
        deleteStore("FechLaCareer");
    }

    /**
     * Wipes all progress. Levels relock, language reverts to English, and every store is deleted,
     * then the best-score store is recreated with zeros. The options menu is shown again.
     */
    static void resetCareer(LumaCanvas canvas) {
        int i;

        // With no current menu, paint in state 21 shows the resetting message while the work below
        // runs.
        canvas.currentMenu = null;
        canvas.repaint();
        canvas.serviceRepaints();

        // Level 0 stays unlocked. Every other level is relocked.
        for (i = 1; i < levels.length; i++) {
            levels[i].locked = true;
        }
        canvas.levelIndex = 0;
        // This writes the language store, which is then deleted below, so the next launch finds no
        // stored language.
        canvas.setLanguage(0);
        // A store that is already absent is skipped silently by deleteStore.
        deleteStore("FechLaCareer");
        deleteStore("FechLaLevelManifest");
        deleteStore("FechLaCareer");
        deleteStore("FechLaBestScores");
        deleteStore("FechLaHighScore");
        deleteStore("LanguageSetting");
        deleteStore("SavedCareer");
        deleteStore("SCLNTWRKNG");
        deleteStore("ACHIEVENTS");
        // Achievements are cleared in memory after their store is deleted.
        canvas.achievements.clear();
        // Recreates the best-score store with a "0" for every level.
        canvas.initBestScores();
        canvas.buildMenus();
        // The options menu returns with freshly built labels and no preselected item.
        canvas.showMenu(true, 11, -1, true);
    }
}
