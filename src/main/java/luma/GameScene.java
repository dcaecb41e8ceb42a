/*
 * Runs one stage of a slingshot-style game on top of a fixed-point physics World. The constructor
 * builds the ground, the player body and its tether, the Launcher, the unit queue and the enemies
 * read from resources. After that, update() is called once per frame: it moves the power meter,
 * camera, pickups, flying units, blast damage and air enemies, decides win or loss, shows the end
 * dialog and finally steps the World. paint() draws the same state, and the input methods drive
 * the shot through the phase field (0 pick a unit, 1 loaded, 3 in flight, 4 after-shot wait, 5
 * camera return, 6 stage over). onContact, called back by the World, applies damage and pickup
 * effects between frames, so most fields are shared between these paths.
 */
package luma;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Body;
import unnamed.BodyConstraint;
import unnamed.Contact;
import unnamed.ContactListener;
import unnamed.FixedVector;
import unnamed.Landscape;
import unnamed.Shape;
import unnamed.Tether;
import unnamed.UserData;
import unnamed.World;

/**
 * Registered with the World as its contact listener in the constructor, so onContact runs whenever
 * the physics step reports contacts and can change enemies, units, pickups, score and power
 * between two update calls.
 */
public final class GameScene implements ContactListener {

    // 敌人图片编号 [类型][完好, 受损, 严重受损]
    private static int[][] enemyImageIds = {
        {24, 55, 56}, {46, 57, 58}, {67, 68, 69},
        {10, 10, 10}, {16, 16, 16}, {32, 32, 32},
        {33, 33, 33}, {64, 65, 66},
    };

    // 敌人生命值（按类型）
    private static int[] enemyHealth = {38, 45, 100, 5, 60, 40, 30, 90, 5, 1, 4, 2, 3, 8, 12, 16};

    // 游戏参数表
    static final float[] params = {30.0F, 150.0F, 8.0F, 100.0F, 100.0F, 37.0F, 2.0F, 0.12F, 0.5F, 12.0F, 10.0F, 35.0F,
            0.42F, 0.08F, 150.0F, 30.0F, 10.0F, 5.0F, 500.0F, 3.0F, 10000.0F, 200.0F, 50.0F, -1.0F, 30.0F, 5.0F, 180.0F,
            30.0F, 7000.0F, 5.0F, 3000.0F, 100.0F, 5.0F, 50.0F, 30.0F, 1.0F, 20.0F, 5.0F, 100.0F, 100.0F, 100.0F,
            100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F,
            100.0F, 100.0F, 500.0F, 50.0F, 100.0F, 5.0F, 60.0F, 40.0F, 30.0F, 40.0F, 80.0F, 10.0F, 25.0F, 0.0F, 1.0F,
            0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 500.0F, 25.0F, 0.01F, 0.5F, 0.1F, 0.2F};

    // 按角色的发射器参数
    private static int[][] aimAngleLimits = {
        {80, -80}, {90, 0}, {70, 10}
    };

    // 类型 14 / 15 的敌人在生命值降到阈值时切换动画
    private static int[] type14Thresholds = {(int) params[16] << 3, (int) params[16] << 2};
    /**
     * Single-frame sequences that replace a type 14 enemy's animation as its health falls past
     * each entry of type14Thresholds. With params[16] = 10 those thresholds are 80 and 40, and
     * enemy.state counts how many have been passed.
     */
    private static int[][] type14Frames = {{7}, {8}};
    private static int[] type15Thresholds = {(int) params[16] * 12, (int) params[16] << 3, (int) params[16] << 2};
    /**
     * Same scheme for type 15 with three steps. With params[16] = 10 the thresholds are 120, 80
     * and 40, and the frames shown are 3, 4 and 5.
     */
    private static int[][] type15Frames = {{3}, {4}, {5}};
    /**
     * Spawn weight for each pickup type, indexed by type minus 42. The constructor fills it from
     * params[33..37], which gives 50, 30, 1, 20 and 5 for types 42 to 46.
     */
    private static int[] pickupWeights = new int[5];
    World world;
    /**
     * Constraint holding the player body in place. It is removed from the World when the stage is
     * won or lost.
     */
    private Tether tetherJoint;
    /**
     * Collision shapes indexed by object type, filled by loadObjectTypes. Any slot that the
     * resource does not define stays null.
     */
    private Shape[] shapeTemplates;
    /**
     * Shared temporary vector reused by many methods and by onContact, so its contents never
     * survive from one call to the next.
     */
    private static FixedVector scratchVector = new FixedVector();
    /**
     * Reset to null when a shot ends. It is set when a Tower damages an enemy or hits a type 44
     * pickup, and setPhase(4) uses it to decide whether the shot costs power.
     */
    private Body lastAttacker;
    private Body playerBody;
    /**
     * Static and never reset by the constructor. It is incremented once per update and drives
     * every blink and animation cadence taken modulo 4, 5, 6, 8 or 20.
     */
    private static long frameCounter = 0L;
    /**
     * Counts update frames in the playing state. On reaching 50 it triggers one weighted pickup
     * spawn and restarts from zero.
     */
    private int spawnTimer;
    /**
     * Incremented on every successful launch. refillUnitQueue uses it to rotate which common and
     * rare types appear, and the tutorial hints stop after three shots.
     */
    private int shotCount;
    int scrollX;
    private int scrollY;
    /**
     * Screen y of the ground line, at which world y 0 is drawn.
     */
    private int groundY;
    /**
     * World x extent of the stage. It is 1700 while the Launcher is built and then grows by 140,
     * so units past it are killed and scrolling stops near it.
     */
    private int rightBound;
    /**
     * The unit the camera follows and that useAbility and pickups act on. Abilities and
     * transformations replace it with the new unit they create.
     */
    private Unit aimedUnit;
    private boolean followingShot;
    int minScrollX;
    int maxScrollX;
    private int maxScrollY;
    private int minScrollY;
    /**
     * Negative screen offset added to the farthest object x when maxScrollX is recomputed, so the
     * right scroll limit leaves that object part-way into the view.
     */
    private int originX;
    /**
     * Touch zones for aim and power dragging. They are stored in world units and converted by
     * toScreenPoint at touch time, so they follow the camera.
     */
    private int aimZoneRight;
    private int aimZoneTop;
    private int aimZoneBottom;
    private int powerZoneLeft;
    private int powerZoneRight;
    private int powerZoneTop;
    private int powerZoneBottom;
    private Launcher view;
    /**
     * Rotation in degrees for the two wheel images. It decreases by 0.4 times the player body's X
     * velocity each frame.
     */
    private float wheelAngle;
    /**
     * The power meter in units of params[1] (150 at most). powerShown moves toward powerTarget by
     * 3 per frame, but only after powerHoldTimer, set to 25 by every addPower, counts down.
     */
    private int powerTarget;
    private int powerShown;
    private int powerHoldTimer;
    /**
     * Fractions of full power, largest first. refillUnitQueue finds the first one that powerTarget
     * reaches and fills five minus its index slots with stronger units.
     */
    private static float[] powerLevels = {0.8F, 0.6F, 0.4F, 0.2F, 0.1F};
    private static int[] commonUnitTypes = {27, 25, 26, 28};
    private static int[] rareUnitTypes = {30, 29, 31};
    /**
     * Set once the one-time type 30 unit has been put in the last queue slot, so that bonus
     * happens at most once per scene.
     */
    private boolean extraUnitGiven;
    /**
     * Set the first time power hits its cap. Only that first time starts rage.
     */
    private boolean maxPowerReached;
    int score;
    /**
     * Score at the previous phase 0 entry. It becomes -1 once a gain of 4000 points between two
     * checks has started rage, which turns that bonus off for the rest of the scene.
     */
    private int lastScoreCheck;
    /**
     * Ground enemies are types 0 to 7 and fall under gravity. Air enemies are types 8 to 23 and
     * have gravity off. Only an empty air list wins the stage.
     */
    private Vector enemies;
    private Vector airEnemies;
    private Vector playerUnits;
    private Vector pickups;
    /**
     * Trails of units that were removed while others still fly. paint copies them into
     * fadingTrails once no unit is left.
     */
    private Vector deadTrails;
    private Vector fadingTrails;
    /**
     * Tethers created when units of type 32 (upper) or 39 (lower) land. kickRandomTether shakes
     * them.
     */
    private Vector upperTethers;
    private Vector lowerTethers;
    /**
     * Positions of type 3 ground enemies destroyed during the previous update. applyBlastDamage
     * hurts nearby enemies from them, so one explosion can chain into the next frame.
     */
    private Vector blastPoints;
    private Vector popups;
    /**
     * Five unit types shown in the queue panel. refillUnitQueue rewrites it each time phase 0
     * begins.
     */
    private int[] unitQueue;
    /**
     * Pickup type that upgrades each unit type, indexed by unit type minus 24. A value of -1 means
     * that unit has no matching pickup. It is static but rebuilt by every constructor.
     */
    private static int[] unitPickupTypes;
    int gameState;
    int phase;
    /**
     * Frames left in phase 4 before the camera starts returning. It is set to params[0] (30) when
     * the followed unit dies.
     */
    private int endDelay;
    /**
     * Counts pickups used while not in rage. Reaching params[19] (3) starts rage. Landings of most
     * unit types reset it.
     */
    private int comboCounter;
    /**
     * Frames of rage remaining. Contact damage is doubled while it is positive, and the guards use
     * rage animations.
     */
    private int rageTimer;
    /**
     * Frames between the end of the stage and the result dialog. The saves happen when it reaches
     * zero after a win.
     */
    private int stateDelay;
    /**
     * Set to 5 by startTouch. While the pointer stays held it counts down, and at 1 it clears a
     * slow swing.
     */
    int touchTimer;
    private int selectedSlot;
    private int slotHeight;
    private int slotGap;
    /**
     * Pixel offset of the queue slide animation. It moves toward zero by params[2] (8) per frame,
     * and slot changes and unit loading are refused until it is zero.
     */
    private int slotAnimOffset;
    private int queueBaseY;
    private float savedSwing;
    /**
     * Horizontal camera speed in screen pixels per frame, applied through scrollBy at the start of
     * every update. Touch drags build it up through addSwing.
     */
    private float swingVelocity;
    /**
     * When true, a rightward swing stops exactly at restScroll instead of passing it. A positive
     * swing from addSwing clears it.
     */
    private static boolean launchedBack = false;
    public static boolean touchHeld = false;
    /**
     * Chooses the pickup pool in update. When true, the pool is built from the units on hand. When
     * false, all five types can spawn.
     */
    public static boolean stackPowerups = false;
    private LumaCanvas game;
    /**
     * True until the end of the first update. paint shows only black, setPhase skips its side
     * effects, and the first update jumps scrollX to the right limit.
     */
    private boolean firstFrame;
    /**
     * Chooses the launcher setup, row of aimAngleLimits and ship offsets. It must be 0, 1 or 2.
     */
    public static int characterId;
    /**
     * Screen offset of the touch circle around the pulled anchor, set by updateRecoil once the
     * pull passes params[3] - 30.
     */
    private static int recoilX;
    private static int recoilY;
    /**
     * Touch mode flags. Only one of aim dragging, power dragging or a launcher tap can start per
     * touch, and releaseTouch clears all of them.
     */
    private static boolean draggingAim = false;
    private static boolean draggingPower = false;
    private static boolean tapActive = false;

    // 场景颜色
    private static int skyColor;
    private static int groundColor;
    private static int lineColor;

    /**
     * Camera x used while aiming. Swings snap to it and phase 5 scrolls back to it. setViewport
     * computes it.
     */
    private static int restScroll;

    /**
     * Ring of five score labels reused in turn by addFloatingLabel, so a sixth label overwrites
     * the oldest one.
     */
    private static FloatingLabel[] floatingLabels = new FloatingLabel[5];
    private static int labelCursor = 0;
    /**
     * Screen x of the queue panel in pre-scale units. update slides it by 6 per frame toward 24 in
     * phase 0 and toward -48 (hidden) otherwise.
     */
    private int panelSlide;

    // 单位图片偏移 {x, y, 图片编号}
    private static int[][] unitSpriteInfo = {{12, 12, 1}, {11, 12, 2}, {9, 13, 4}, {12, 13, 3}, {7, 10, 5}, {8, 10, 17},
            {11, 12, 0}, {9, 10, 21}, {9, 13, 4}, {4, 9, 45}, {11, 12, 2}, {12, 13, 3}, {9, 12, 15}, {7, 10, 5},
            {12, 15, 30}, {11, 12, 0}, {9, 10, 21}, {8, 10, 17}};

    /**
     * The order of the construction steps matters. The player body must exist before loadLevel,
     * because level x values are offsets from its position. loadObjectTypes must run before
     * loadLevel so spawnEnemy finds shapes. setPhase(4) runs while firstFrame is true, so it only
     * stores the phase and the first frames start with the after-shot wait.
     */
    public GameScene(LumaCanvas gameCanvas, String stageName,
                     int stageWidth, int lives, int bgColorHint,
                     int groundColorHint, int lineColorHint) {
        lastAttacker = null;
        shotCount = 0;
        followingShot = false;
        extraUnitGiven = false;
        maxPowerReached = false;
        lastScoreCheck = 0;
        savedSwing = 0.0F;
        swingVelocity = 0.0F;
        firstFrame = true;
        panelSlide = -48;
        this.world = new World();
        this.game = gameCanvas;

        for (int i = 0; i < 5; i++) {
            floatingLabels[i] = new FloatingLabel(this);
        }

        // The colour hints are stored in statics shared by all scenes, and the line colour is
        // fixed here.
        skyColor = bgColorHint;
        groundColor = groundColorHint;
        lineColor = 0xFFAA9955;
        // gameState is already 0 here, so this call returns without changes. setPhase(4) only
        // records the phase because firstFrame is still true.
        setGameState(0);
        setPhase(4);

        // groundY sits params[7] of the screen height above the bottom. For example, a
        // 320-pixel-high screen gives 320 - 38.4, which becomes 281.
        groundY = (int) (gameCanvas.getHeight() - gameCanvas.getHeight() * params[7]);
        rightBound = 1700;
        int launcherWidth = 0;
        int launcherHeight = 0;
        ImageLayer ship;
        // Launcher sizes come from the height of image 41. Without that image both stay 0.
        if ((ship = gameCanvas.imageCache[41]) != null) {
            launcherWidth = (int) (ship.getHeight() * 0.48F);
            launcherHeight = ship.getHeight();
        }
        int towerMaxHeight = 0;
        ImageLayer tower;
        if ((tower = gameCanvas.imageCache[43]) != null) {
            towerMaxHeight = tower.getHeight() - 2;
        }
        // Per-character launcher settings come in pairs from params[67..78], using index base + 2
        // * characterId, so characterId must be 0..2. This matches the three rows of
        // aimAngleLimits.
        view = new Launcher(characterId, params[28] + characterId * params[79], aimAngleLimits[characterId][0],
                aimAngleLimits[characterId][1], 233, 0 - (int) (towerMaxHeight / 0.6F), params[81], params[80],
                launcherWidth, params[74 + (characterId << 1)] * launcherHeight / 0.6F,
                params[73 + (characterId << 1)] * launcherHeight / 0.6F, params[67 + (characterId << 1)] * 140.0F,
                params[68 + (characterId << 1)] * 140.0F, params[28] * 0.3F, this);
        // The Launcher was built with the original 1700-unit bound. The extra 140 widens the area
        // that scrolling and units can reach.
        rightBound += 140;
        // With params[8] = 0.5 and a 240-pixel-wide screen, originX is -120.
        originX = -(int) (gameCanvas.getWidth() * params[8]);
        clampScroll();
        aimZoneRight = (int) (view.x * 0.6F);
        aimZoneTop = -20;
        aimZoneBottom = 100;
        powerZoneLeft = (int) (view.x * 0.6F);
        powerZoneRight = (int) ((view.x + 50) * 0.6F);
        powerZoneTop = (int) (view.y * 0.6F);
        powerZoneBottom = (int) (gameCanvas.getHeight() * params[7]);
        // Coordinates are in 20.12 fixed point. 6963200 is 1700 × 4096 and 4096000 is 1000 × 4096,
        // so this is a floor from x 0 to 1700 at y 0 with two walls rising 1000 units, and
        // negative y means up.
        Landscape ground = new Landscape();
        ground.addSegment(new FixedVector(0, 0), new FixedVector(6963200, 0), (short) 0);
        ground.addSegment(new FixedVector(0, 0), new FixedVector(0, -4096000), (short) 0);
        ground.addSegment(new FixedVector(6963200, 0), new FixedVector(6963200, -4096000), (short) 0);
        world.setLandscape(ground);
        // Ground friction comes from params[27] (30). Every body in this file that has a friction
        // setting uses 100.
        ground.getMaterial().setFriction((int) params[27]);
        world.setContactListener(this);
        shapeTemplates = new Shape[24];
        enemies = new Vector();
        airEnemies = new Vector();
        pickups = new Vector();
        playerUnits = new Vector();
        deadTrails = new Vector();
        fadingTrails = new Vector();
        upperTethers = new Vector();
        lowerTethers = new Vector();
        blastPoints = new Vector();
        popups = new Vector();
        slotHeight = 32;
        slotGap = 1;
        // slotGap and slotHeight set the queue layout shared by paint and selectSlotAt: each slot
        // takes slotHeight + slotGap pixels, stacked upward from queueBaseY.
        if (slotGap == 0) slotGap = 1;
        queueBaseY = groundY - 5;

        unitQueue = new int[5];
        // Only unit types 26, 29, 30 and 31 have a matching pickup (42, 45, 46 and 43). onContact
        // uses these same pairs to transform a unit that touches its pickup.
        unitPickupTypes = new int[8];
        unitPickupTypes[0] = -1;
        unitPickupTypes[1] = -1;
        unitPickupTypes[2] = 42;
        unitPickupTypes[3] = -1;
        unitPickupTypes[4] = -1;
        unitPickupTypes[5] = 45;
        unitPickupTypes[6] = 46;
        unitPickupTypes[7] = 43;
        // Index i holds the weight of pickup type 42 + i. Type 44, the harmful pickup, gets
        // params[35], which is 1.
        pickupWeights[0] = (int) params[33];
        pickupWeights[1] = (int) params[34];
        pickupWeights[2] = (int) params[35];
        pickupWeights[4] = (int) params[37];
        pickupWeights[3] = (int) params[36];
        // Power is still 0 here, so no level of powerLevels is reached and the queue starts as
        // five type 24 units.
        refillUnitQueue();
        int initX = view.x + (int) params[26];
        // The player body is a box params[14] by params[15] (150 × 30), centred half its height
        // above the ground so it rests on y 0, and params[26] + 170 units right of the launcher.
        Shape playerShape = Shape.createBox((int) params[14], (int) params[15]);
        playerShape.setMass(1000);
        playerShape.setFriction(100);
        playerShape.setElasticity(0);
        playerBody = new Body(initX + 170, 0 - (int) params[15] / 2, playerShape, true);
        world.addBody(playerBody);
        // The player body is tied in place with params[29] and params[30] shifted into fixed
        // point. This tether is the one removed when the stage ends.
        tetherJoint = new Tether(playerBody, -(int) params[29] << 12, 0, (int) params[30] << 12);
        world.addConstraint(tetherJoint);
        loadObjectTypes();
        loadLevel(stageName);
    }

    /**
     * Reads the object shapes: a count, then for each entry a type, a vertex count and that many
     * float x,y pairs, which are truncated and shifted into fixed point. Out-of-range types are
     * still read to keep the stream aligned, but they are dropped. Mass depends on type (150 for
     * 2, 80 for 4, 130 for 7, otherwise 100). A missing resource or an IOException leaves the
     * remaining templates null.
     */
    private void loadObjectTypes() {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/objectTypes.dat");
            if (stream != null) {
                DataInputStream input = new DataInputStream(stream);
                int objCount = LumaCanvas.readInt(input);
                for (int entry = 0; entry < objCount; entry++) {
                    int type = LumaCanvas.readInt(input);
                    int vertCount = LumaCanvas.readInt(input);
                    FixedVector[] vertices = new FixedVector[vertCount];
                    for (int vi = 0; vi < vertCount; vi++) {
                        int vx = (int) LumaCanvas.readFloat(input);
                        int vy = (int) LumaCanvas.readFloat(input);
                        vertices[vi] = new FixedVector(vx << 12, vy << 12);
                    }
                    if (type >= 0 && type < shapeTemplates.length) {
                        int density = 100;
                        switch (type) {
                            case 2: density = 150; break;
                            case 4: density = 80; break;
                            case 7: density = 130; break;
                            default: break;
                        }
                        Shape shape = new Shape(vertices);
                        shape.setMass(density);
                        shape.setFriction(100);
                        shape.setElasticity(0);
                        shapeTemplates[type] = shape;
                    }
                }
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads enemy records until a type of -1: an int type, then float x, y and angle. x is offset
     * by the player body's x and y is raised by params[15]. Other negative types and types of 24
     * or more are read and skipped. Types 0 to 7 become ground enemies with fixed 200/500 scores.
     * Types 8 to 23 become air enemies whose health is multiplied by params[16], and types 13 and
     * above score 800/1000.
     */
    private void loadLevel(String levelFileName) {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/" + levelFileName);
            if (stream != null) {
                DataInputStream input = new DataInputStream(stream);
                int type = LumaCanvas.readInt(input);
                while (type != -1) {
                    int x = (int) (LumaCanvas.readFloat(input) + playerBody.getPosition().getX());
                    int y = (int) (LumaCanvas.readFloat(input) - params[15]);
                    int spawnAngle = (int) LumaCanvas.readFloat(input);
                    if (type >= 0) {
                        int enemyScore = 200;
                        int bonusScore = 500;
                        if (type < 8) {
                            int health = enemyHealth[type];
                            Body enemy = spawnEnemy(x, y, spawnAngle, type, health,
                                200, 500, true);
                            enemies.addElement(enemy);
                        } else if (type < 24) {
                            // For example, type 15 gets enemyHealth[15] = 16, times params[16]
                            // (10), which is 160. That is the maxHealth used by the star and
                            // threshold examples.
                            int health = enemyHealth[type] * (int) params[16];
                            if (type >= 13) {
                                enemyScore = 800;
                                bonusScore = 1000;
                            }
                            Body enemy = spawnEnemy(x, y, spawnAngle, type, health,
                                enemyScore, bonusScore, false);
                            airEnemies.addElement(enemy);
                        }
                    }
                    type = LumaCanvas.readInt(input);
                }
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Each enemy's body uses the shape template for its type and carries an Enemy record as user
     * data. A BodyConstraint against no second body is added for it. The rotation is applied after
     * the body joins the World.
     */
    private Body spawnEnemy(int x, int y, int angle, int type,
                            int health, int enemyScore, int bonusScore, boolean hasGravity) {
        Body body = new Body(x, y, shapeTemplates[type], true);
        body.setUserData(new Enemy(health, enemyScore, bonusScore, type, 8));
        body.setGravityEnabled(hasGravity);
        world.addBody(body);
        BodyConstraint constraint = BodyConstraint.create(body, null, 4, 1, 1, 1, 1);
        world.addConstraint(constraint);
        body.setRotation(angle);
        return body;
    }

    /**
     * Converts world units to screen pixels with the same 0.6 scale and camera offset that paint
     * uses. The result is a fresh two-element array {x, y}.
     */
    private int[] toScreenPoint(int worldX, int worldY) {
        int[] point = new int[2];
        point[0] = (int) (worldX * 0.6F) - scrollX;
        point[1] = (int) (worldY * 0.6F) + groundY - scrollY;
        return point;
    }

    /**
     * Draws each trail in the list with drawTrail. The offsets already include the camera and the
     * sprite centre.
     */
    private void drawTrailSet(Graphics g, ImageLayer sprite,
                              Vector trails, int drawOffsetX, int drawOffsetY) {
        for (int i = 0; i < trails.size(); i++) {
            Vector trail = (Vector) trails.elementAt(i);
            drawTrail(g, sprite, trail, drawOffsetX, drawOffsetY);
        }
    }

    // 最后一个点不绘制
    private static void drawTrail(Graphics g, ImageLayer sprite,
                                  Vector trail, int drawOffsetX, int drawOffsetY) {
        for (int i = 0; i < trail.size() - 1; i++) {
            int[] point = (int[]) trail.elementAt(i);
            int px = (int) (point[0] * 0.6F);
            int py = (int) (point[1] * 0.6F);
            sprite.draw(g, px + drawOffsetX, py + drawOffsetY);
        }
    }

    /**
     * Draws the body's polygon closed: each vertex is joined to the next, and then the last one
     * back to the first. The body needs at least one vertex.
     */
    private static void drawBodyOutline(Graphics g, Body body,
                                        int offsetX, int offsetY) {
        FixedVector[] vertices = body.getVertices();
        for (int i = 0; i < vertices.length - 1; i++) {
            int x0 = (int) (vertices[i].getX() * 0.6F);
            int y0 = (int) (vertices[i].getY() * 0.6F);
            int x1 = (int) (vertices[i + 1].getX() * 0.6F);
            int y1 = (int) (vertices[i + 1].getY() * 0.6F);
            g.drawLine(x0 + offsetX, y0 + offsetY, x1 + offsetX, y1 + offsetY);
        }
        int last = vertices.length - 1;
        int x0 = (int) (vertices[last].getX() * 0.6F);
        int y0 = (int) (vertices[last].getY() * 0.6F);
        int x1 = (int) (vertices[0].getX() * 0.6F);
        int y1 = (int) (vertices[0].getY() * 0.6F);
        g.drawLine(x0 + offsetX, y0 + offsetY, x1 + offsetX, y1 + offsetY);
    }

    /**
     * Each pickup's icon depends on its type. Type 42 uses image 25. Type 43 uses image 26 plus
     * its variant. Types 44 to 46 use images 29 to 31. Other types are drawn as a cyan outline.
     * The icon is centred on the body, and type 46 is mirrored during 4 of every 8 frames so it
     * appears to flicker.
     */
    private void drawPickups(Graphics g, int drawOffsetX, int drawOffsetY) {
        for (int i = 0; i < pickups.size(); i++) {
            Body body = (Body) pickups.elementAt(i);
            if (body != null && body.getUserData() != null) {
                UserData ud = body.getUserData();
                if (ud instanceof Pickup) {
                    Pickup pickup = (Pickup) ud;
                    ImageLayer icon = null;
                    switch (pickup.type) {
                        case 42:
                            icon = game.imageCache[25];
                            break;
                        case 43:
                            icon = game.imageCache[26 + pickup.variant];
                            break;
                        case 44:
                        case 45:
                        case 46:
                            icon = game.imageCache[28 + pickup.type - 43];
                            break;
                        default:
                            g.setColor(0x00FFFF);
                            drawBodyOutline(g, body, drawOffsetX, drawOffsetY);
                            break;
                    }
                    int px = (int) (body.getPosition().getX() * 0.6F) + drawOffsetX;
                    int py = (int) (body.getPosition().getY() * 0.6F) + drawOffsetY;
                    if (icon != null) {
                        if (pickup.type == 46 && (frameCounter % 8L) < 4L) {
                            icon.drawFrame(g, px - icon.getFrameWidth() / 2, py - icon.getFrameHeight() / 2, 0, true, false);
                        } else {
                            icon.drawFrame(g, px - icon.getFrameWidth() / 2, py - icon.getFrameHeight() / 2, 0, false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * The drawing order sets what covers what: sky and parallax, rage flash, tower, player
     * vehicle, ground enemies, air enemies with stars, shield column, power bars, trails, guards,
     * ship and bands, units, popups, pickups, queue panel, meter, labels, HUD and tutorial hints.
     */
    final void paint(Graphics g) {
        if (firstFrame) {
            g.setColor(0x000000);
            g.fillRect(0, 0, game.getWidth(), game.getHeight());
            return;
        }
        g.setColor(skyColor);
        g.fillRect(0, 0, game.getWidth(), game.getHeight());
        // camLeft and camTop turn a scaled world position into screen space. World y 0 is drawn at
        // groundY minus scrollY.
        int camLeft = -scrollX;
        int camTop = groundY - scrollY;
        int camRight = 0 + game.getWidth();

        ImageLayer sky = game.imageCache[3];
        ImageLayer mountain = game.imageCache[1];
        ImageLayer cloud = game.imageCache[2];
        ImageLayer castle = game.imageCache[51];

        if (mountain != null && sky != null && cloud != null && castle != null) {
            // Each strip is tiled enough times to cover the width plus two spare tiles, and the
            // modulo keeps the scroll offset within one tile. Mountains move at params[12] (0.42)
            // of the camera and clouds at params[13] (0.08). For example, camLeft -130 gives a
            // mountain offset of -54.6, which becomes -54 before the modulo.
            int repeatCount = game.getWidth() / sky.getFrameWidth() + 2;
            int groundTileX = camLeft % sky.getFrameWidth();
            int mountOffsetX = (int) (camLeft * params[12]) % mountain.getFrameWidth();
            int cloudOffsetX = (int) (camLeft * params[13]) % cloud.getFrameWidth();
            int groundBottom = camTop + 0;
            int mountTop = groundBottom - mountain.getFrameHeight() + 2;
            int cloudTop = groundBottom - (cloud.getFrameHeight() << 1);

            // Clouds are placed half a frame width apart with their offset doubled, and they
            // alternate between frames 0 and 1.
            for (int i = -1; i < repeatCount; i++) {
                int frame = i % 2 == 0 ? 0 : 1;
                int cx = i * cloud.getFrameWidth() / 2 + (cloudOffsetX << 1);
                cloud.drawFrame(g, cx, cloudTop - 24, frame, false, false);
            }
            // The castle is tied to camLeft with no parallax, so it stays next to world x 0.
            castle.draw(g, camLeft - 69, groundBottom - 22 - castle.getHeight());
            for (int i = -1; i < repeatCount; i++) {
                int mx = i * mountain.getFrameWidth() + mountOffsetX;
                mountain.draw(g, mx, mountTop);
            }
            for (int i = -1; i < repeatCount; i++) {
                int gx = i * sky.getFrameWidth() + groundTileX;
                sky.draw(g, gx, groundBottom);
            }
            // Anything below the bottom of the ground tiles is filled with black.
            int fillTop = groundBottom + sky.getFrameHeight();
            if (fillTop < game.getHeight()) {
                g.setColor(0);
                g.fillRect(0, fillTop, game.getWidth(), game.getHeight() - fillTop + 1);
            }
        }
        // 狂暴状态结束前闪烁
        if (rageTimer > 0 && (rageTimer > params[18] * 0.1F || rageTimer % 5 != 0 && rageTimer % 5 != 1)) {
            ImageLayer flash = game.imageCache[20];
            if (flash != null) {
                int flashCX = game.getWidth() / 2 - flash.getCenterX();
                int flashCY = game.getHeight() / 4;
                flash.draw(g, flashCX, flashCY);
            } else {
                g.setColor(0xFF22FF55);
                g.fillArc(game.getWidth() / 4, game.getHeight() / 7, game.getWidth() / 2, game.getHeight() / 3, 0, 360);
            }
        }

        ImageLayer ship = game.imageCache[41];
        ImageLayer towerEdge = game.imageCache[43];
        ImageLayer towerSegment = game.imageCache[44];
        int towerCount = 0;

        // The tower starts at world x 0 and spans the absolute scaled launcher x. For example, 140
        // pixels with 40-pixel edge tiles gives 4 tiles, and the end segment follows them.
        if (towerEdge != null && towerSegment != null) {
            float towerRange;
            if ((towerRange = view.x * 0.6F) < 0.0F) towerRange = -towerRange;
            towerCount = (int) (towerRange / towerEdge.getWidth()) + 1;
            for (int i = 0; i < towerCount; i++) {
                int tx = i * towerEdge.getWidth() + camLeft;
                int ty = 0 - towerEdge.getHeight() + camTop;
                towerEdge.draw(g, tx, ty);
            }
            int edgeX = towerCount * towerEdge.getWidth() + camLeft;
            int edgeY = 0 - towerEdge.getHeight() + camTop;
            towerSegment.draw(g, edgeX, edgeY);
        }

        // Image 24 is cast and used without a null check.
        SimpleImageLayer joints = (SimpleImageLayer) game.imageCache[24];
        int bodyX = playerBody.getPosition().getX();
        int bodyY = playerBody.getPosition().getY();
        // heroW and heroH are half of the player box's size in world units (75 and 15 with the
        // table values).
        int heroW = (int) (params[14] / 2.0F);
        int heroH = (int) (params[15] / 2.0F);
        int jointW = joints.getWidth();
        int jointH = joints.getHeight();
        int camOffsetX = 5;
        int camOffsetY = 5;
        // The joint and wheel images are placed relative to the player body's position every frame.
        // wheelAngle gives the wheel rotation, and it builds up from the body's X velocity.
        joints.drawRotated(g, (int) (bodyX * 0.6F) - jointW - camOffsetX + camLeft, (int) ((bodyY - heroH) * 0.6F) + camTop - jointH / 2 + camOffsetY, 0);
        joints.drawRotated(g, (int) (bodyX * 0.6F) + heroW - (jointW << 1) - camOffsetX + camLeft, (int) ((bodyY - heroH) * 0.6F) + camTop - jointH / 2 + camOffsetY, 0);
        joints.drawSlice(g, (int) (bodyX * 0.6F) - jointW / 2 + camOffsetX + camLeft, (int) ((bodyY - heroH) * 0.6F) + camTop - jointH / 2 + camOffsetY, 3, 0, 39, jointH);
        SimpleImageLayer wheel = (SimpleImageLayer) game.imageCache[4];
        // The two wheels sit on the ground line at the body's left and right ends, and both turn
        // by wheelAngle.
        wheel.drawRotated(g, (int) ((bodyX - heroW) * 0.6F) + camLeft, 0 - wheel.getHeight() + 3 + camTop, (int) wheelAngle);
        wheel.drawRotated(g, (int) ((bodyX + heroW) * 0.6F) - wheel.getWidth() + camLeft, 0 - wheel.getHeight() + 3 + camTop, (int) wheelAngle);

        g.setColor(0x00FFFF);
        for (int ei = 0; ei < enemies.size(); ei++) {
            Body enemyBody = (Body) enemies.elementAt(ei);
            if (enemyBody != null && enemyBody.getUserData() != null) {
                UserData ud = enemyBody.getUserData();
                if (ud instanceof Enemy) {
                    Enemy enemy = (Enemy) ud;
                    SimpleImageLayer spriteImage = null;
                    switch (enemy.type) {
                        case 0: case 1: case 2: case 7: {
                            int frame;
                            // The image column follows the health fraction. At or above 90% column
                            // 0 is used, below 90% column 1, and below 30% column 2. For example,
                            // type 2 with 50 of 100 health uses image 68.
                            if (enemy.health < enemy.maxHealth * 0.3) {
                                frame = enemyImageIds[enemy.type][2];
                            } else if (enemy.health < enemy.maxHealth * 0.9) {
                                frame = enemyImageIds[enemy.type][1];
                            } else {
                                frame = enemyImageIds[enemy.type][0];
                            }
                            spriteImage = (SimpleImageLayer) game.imageCache[frame];
                            break;
                        }
                        // Types 3 to 6 have the same image in all three columns, so only column 0
                        // is read.
                        case 3: case 4: case 5: case 6: {
                            int frame = enemyImageIds[enemy.type][0];
                            spriteImage = (SimpleImageLayer) game.imageCache[frame];
                            break;
                        }
                        default:
                            drawBodyOutline(g, enemyBody, camLeft, camTop);
                            break;
                    }
                    if (spriteImage != null) {
                        int ex = (int) (enemyBody.getPosition().getX() * 0.6F) + camLeft - spriteImage.getCenterX();
                        int ey = (int) (enemyBody.getPosition().getY() * 0.6F) + camTop - spriteImage.getCenterY();
                        // The sprite is skipped when it lies wholly to the left or right of the
                        // screen.
                        if (ex < camRight && ex + spriteImage.getWidth() > 0) {
                            // The rotation is divided by 2^24 to get radians before
                            // Math.toDegrees. It is negated to match drawRotated's direction.
                            spriteImage.drawRotated(g, ex, ey, (int) -Math.toDegrees(enemyBody.getRotation() / 1.6777216E07F));
                        }
                    }
                }
            }
        }

        ImageLayer starImage = game.imageCache[8];
        g.setColor(0x00FF00);
        for (int ai = 0; ai < airEnemies.size(); ai++) {
            Body enemyBody = (Body) airEnemies.elementAt(ai);
            if (enemyBody != null && enemyBody.getUserData() != null) {
                UserData ud = enemyBody.getUserData();
                if (ud instanceof Enemy) {
                    Enemy enemy = (Enemy) ud;
                    int spriteIdx = 0;
                    Sprite frameSeq = null;
                    boolean boss = false;
                    switch (enemy.type) {
                        case 13: case 14: case 15:
                            boss = true;
                            // Air types 8..15 use sprites 2..9. Types 13..15 also show at most
                            // four stars.
                            spriteIdx = 2 + (enemy.type - 8);
                            frameSeq = game.sprites[spriteIdx];
                            break;
                        case 8: case 9: case 10: case 11: case 12:
                            spriteIdx = 2 + (enemy.type - 8);
                            frameSeq = game.sprites[spriteIdx];
                            break;
                        default:
                            drawBodyOutline(g, enemyBody, camLeft, camTop);
                            break;
                    }
                    if (frameSeq != null) {
                        // Normally at most params[17] (5) stars fit in a row. Bosses allow 4.
                        int maxFrame = (int) params[17];
                        if (boss) maxFrame = 4;

                        // Each sprite type has its own offset from LumaCanvas.spriteOffsets. The y
                        // value is lowered by 16 world units before scaling.
                        int px = (int) (enemyBody.getPosition().getX() * 0.6F) + LumaCanvas.spriteOffsets[spriteIdx][0] + camLeft;
                        int py = (int) ((16 + enemyBody.getPosition().getY()) * 0.6F) + LumaCanvas.spriteOffsets[spriteIdx][1] + camTop;
                        // Air enemies are culled with a fixed 100-pixel width instead of the
                        // sprite width.
                        if (px < camRight && (px + 100) > 0) {
                            frameSeq.setPosition(px, py);
                            frameSeq.paint(g);

                            if (enemy.type == 13) {
                                if (game.imageCache[63] != null) {
                                    // The type 13 overlay shows only while health is above 4 *
                                    // params[16]. Which horn offset is used depends on the
                                    // sequence frame and on the state chosen in updateEnemies.
                                    if (enemy.health > (int) params[16] << 2) {
                                        if (enemy.state == 2) {
                                            if (frameSeq.getFrame() == 0) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[0][0], py + LumaCanvas.hornOffsets[0][1], 0, false, false);
                                            } else if (frameSeq.getFrame() == 1) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[1][0], py + LumaCanvas.hornOffsets[1][1], 1, false, false);
                                            } else if (frameSeq.getFrame() == 2) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[2][0], py + LumaCanvas.hornOffsets[2][1], 2, false, false);
                                            } else if (frameSeq.getFrame() == 3) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[1][0], py + LumaCanvas.hornOffsets[1][1], 1, false, false);
                                            }
                                        } else if (enemy.state == 1) {
                                            if (frameSeq.getFrame() == 1) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[3][0], py + LumaCanvas.hornOffsets[3][1], 0, false, false);
                                            } else if (frameSeq.getFrame() == 2) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[4][0], py + LumaCanvas.hornOffsets[4][1], 0, false, false);
                                            } else if (frameSeq.getFrame() == 4) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[5][0], py + LumaCanvas.hornOffsets[5][1], 0, false, false);
                                            } else if (frameSeq.getFrame() == 5) {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[6][0], py + LumaCanvas.hornOffsets[6][1], 0, false, false);
                                            } else {
                                                game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[0][0], py + LumaCanvas.hornOffsets[0][1], 0, false, false);
                                            }
                                        } else {
                                            game.imageCache[63].drawFrame(g, px + LumaCanvas.hornOffsets[0][0], py + LumaCanvas.hornOffsets[0][1], 0, false, false);
                                        }
                                    }
                                }
                            } else if (enemy.type == 15) {
                                if (game.imageCache[70] != null) {
                                    if (frameCounter % 6L < 4L) {
                                        if (enemy.health <= (int) params[16] * 12) {
                                            int frame = (int) (frameCounter % 6L) / 2;
                                            game.imageCache[70].drawFrame(g, px + LumaCanvas.bloodOffsets[0][0], py + LumaCanvas.bloodOffsets[0][1], frame, false, false);
                                        }
                                        if (enemy.health <= (int) params[16] << 3) {
                                            int frame = (int) (frameCounter % 6L) / 2;
                                            game.imageCache[70].drawFrame(g, px + LumaCanvas.bloodOffsets[1][0], py + LumaCanvas.bloodOffsets[1][1], frame, true, false);
                                        }
                                        if (enemy.health <= (int) params[16] << 2) {
                                            int frame = (int) (frameCounter % 6L) / 2;
                                            game.imageCache[70].drawFrameRotated(g, px + LumaCanvas.bloodOffsets[2][0], py + LumaCanvas.bloodOffsets[2][1], frame, false, false, true);
                                        }
                                    }
                                }
                            }

                            // The star stack starts three fifths of the sprite height above the
                            // body position.
                            int centerY = frameSeq.getHeight() * 3 / 5;
                            if (starImage != null) {
                                // The star stack shows health in units of params[16]. cols is
                                // the full count, rows is the remaining count rounded up, and
                                // rowLimit is the largest divisor of cols that is no more than
                                // maxFrame. For example, with maxHealth 160, health 55 and
                                // maxFrame 4: cols = 16, rows = 6, rowLimit = 4, so the rows are 4
                                // + 2.
                                int cols = enemy.maxHealth / (int) params[16];
                                int rows = enemy.health / (int) params[16];
                                if (enemy.health % (int) params[16] != 0) rows++;
                                if (boss && rows > maxFrame) {
                                    // Bosses wrap their count into 1..maxFrame. For
                                    // example, 6 rows with maxFrame 4 becomes 2.
                                    rows = (rows - 1) % maxFrame + 1;
                                }
                                int rowLimit;
                                if (cols <= maxFrame) {
                                    rowLimit = cols;
                                } else {
                                    rowLimit = maxFrame;
                                    while (cols % rowLimit != 0) rowLimit--;
                                }

                                int starsX = (int) (enemyBody.getPosition().getX() * 0.6F) - rowLimit * starImage.getCenterX() + LumaCanvas.starOffsetX[spriteIdx];
                                int starsY = (int) (enemyBody.getPosition().getY() * 0.6F) - centerY - starImage.getCenterY();
                                int curX = starsX;
                                int curY = starsY;
                                int col = 0;
                                // Stars are drawn left to right. After rowLimit stars the next row
                                // starts at starsX, one star height minus 2 pixels higher, so rows
                                // overlap slightly.
                                for (int wi = 0; wi < rows; wi++) {
                                    starImage.draw(g, curX + camLeft, curY + camTop);
                                    col++;
                                    if (col >= rowLimit) {
                                        col = 0;
                                        curX = starsX;
                                        curY -= starImage.getHeight() - 2;
                                    } else {
                                        curX += starImage.getWidth();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A column of shield tiles is drawn just left of world x 0, from one tile above the ground
        // up past the screen height.
        ImageLayer shieldImage;
        if ((shieldImage = game.imageCache[49]) != null) {
            int shieldRows = game.getHeight() / shieldImage.getHeight() + 1;
            int shieldH = shieldImage.getHeight();
            for (int row = 1; row < shieldRows; row++) {
                shieldImage.draw(g, camLeft - 36, 0 - shieldH * row + camTop);
            }
        }
        // 力量条：当前力量（颜色随比例由绿变红）与上次力量
        int currentBar = (int) (view.getPower() * 0.015F);
        int storedBar = (int) (view.storedPower * 0.015F);
        int maxBar = (int) (view.maxPower * 0.015F);
        int crossBrightness = currentBar * 511 / maxBar;
        int crossRed = crossBrightness;
        if (crossBrightness > 255) crossRed = 255;
        int crossGreen;
        if ((crossGreen = 511 - crossBrightness) > 255) crossGreen = 255;
        // sightX is the right end of both bars, 70% across the tower's end segment. The bars grow
        // leftward from it.
        int sightX = 0;
        if (towerEdge != null && towerSegment != null) {
            sightX = (int) (towerCount * towerEdge.getWidth() + towerSegment.getWidth() * 0.7F);
        }
        g.setColor(0);
        // Two black strips 4 pixels wider than the maximum bar frame the current bar (upper) and
        // the stored bar (lower).
        g.fillRect(sightX - 2 - maxBar + camLeft, (int) (view.y * 0.6F) - 2 + 6 + camTop, maxBar + 4, 8);
        g.fillRect(sightX - 2 - maxBar + camLeft, (int) (view.y * 0.6F) - 2 + 10 + camTop, maxBar + 4, 8);
        g.setColor(crossRed << 16 | crossGreen << 8);
        g.fillRect(sightX - currentBar + camLeft, (int) (view.y * 0.6F) + 6 + camTop, currentBar, 4);
        g.setColor(0x7788AA);
        g.fillRect(sightX - storedBar + camLeft, (int) (view.y * 0.6F) + 10 + camTop, storedBar, 4);

        // Fading trails use image 34. Dead trails and the trails of units still flying use image
        // 22.
        ImageLayer upperImage = game.imageCache[34];
        if (upperImage != null) {
            drawTrailSet(g, upperImage, fadingTrails,
                camLeft - upperImage.getCenterX(),
                camTop - upperImage.getCenterY());
        }

        ImageLayer lowerImage = game.imageCache[22];
        if (lowerImage != null) {
            int upperOffsetX = camLeft - lowerImage.getCenterX();
            int upperOffsetY = camTop - lowerImage.getCenterY();
            drawTrailSet(g, lowerImage, deadTrails, upperOffsetX, upperOffsetY);
            for (int ui = 0; ui < playerUnits.size(); ui++) {
                Unit unit = (Unit) playerUnits.elementAt(ui);
                drawTrail(g, lowerImage, unit.trail, upperOffsetX, upperOffsetY);
            }
        }

        // The guard sprite stands at the launcher base. The second sprite's position depends on
        // characterId, and the tutorial hints read its position too.
        Sprite armorSprite;
        if ((armorSprite = game.sprites[0]) != null) {
            int armorX = (int) ((view.x + 5) * 0.6F) + camLeft;
            int armorY = 0 - armorSprite.getHeight() + camTop;
            armorSprite.setPosition(armorX, armorY);
            armorSprite.paint(g);
        }
        if (ship != null) {
            int shipOffsetX = 0;
            if (characterId == 1) shipOffsetX = 10;
            // The ship moves with the launcher pull, so it slides back as the band is drawn.
            int shipX = (int) ((view.x - view.pullX) * 0.6F) - ship.getCenterX() - 1 + shipOffsetX + camLeft;
            int shipY = (int) (view.y * 0.6F) - ship.getHeight() + camTop;
            ship.draw(g, shipX, shipY);
            Sprite sailSprite;
            if ((sailSprite = game.sprites[1]) != null) {
                if (characterId == 0) {
                    sailSprite.setPosition(
                        (int) ((view.x - view.pullX) * 0.6F) - 20 + camLeft,
                        (int) (view.y * 0.6F - ship.getHeight() * 0.8F) - sailSprite.getHeight() + camTop);
                } else if (characterId == 1) {
                    sailSprite.setPosition(
                        (int) ((view.x - view.pullX) * 0.6F) - 20 + camLeft,
                        (int) (view.y * 0.6F - ship.getHeight() * 0.82F) - sailSprite.getHeight() + camTop);
                } else if (characterId == 2) {
                    sailSprite.setPosition(
                        (int) ((view.x - view.pullX) * 0.6F) - 58 + camLeft,
                        (int) (view.y * 0.6F) - sailSprite.getHeight() + camTop);
                }
                sailSprite.paint(g);
            }
        }

        ImageLayer chainImage;
        if ((chainImage = game.imageCache[42]) != null && ship != null) {
            int chainOffsetX0 = 0;
            if (characterId == 1) chainOffsetX0 = 10;
            // The two chain images hang from the ship's left and right sides. Their horizontal
            // offsets depend on characterId.
            int chainX0 = (int) ((view.x - view.pullX) * 0.6F) - ship.getCenterX() + chainOffsetX0;
            int chainY0 = (int) (view.y * 0.6F) - chainImage.getHeight();
            chainImage.draw(g, chainX0 + camLeft, chainY0 + camTop);
            int chainOffsetX1 = -18;
            if (characterId == 1) chainOffsetX1 = -22;
            if (characterId == 2) chainOffsetX1 = -19;
            int chainX1 = (int) ((view.x - view.pullX) * 0.6F) + ship.getCenterX() - chainImage.getWidth() + chainOffsetX1;
            int chainY1 = (int) (view.y * 0.6F) - chainImage.getHeight();
            chainImage.draw(g, chainX1 + camLeft, chainY1 + camTop);
        }

        // launcherX/Y is the pulled anchor. One band line runs from the grip to a point bandLength
        // along the aim direction. The second runs from the pouch back to the anchor.
        float launcherX = view.x - view.pullX;
        float launcherY = view.y - view.pullY;
        float gripX = launcherX - view.gripX;
        float gripY = launcherY - view.gripY;
        float pouchOffsetX = view.dirX * view.bandLength;
        float pouchOffsetY = view.dirY * view.bandLength;
        g.setColor(0xAAAAAA);
        g.drawLine((int) (gripX * 0.6F + camLeft), (int) (gripY * 0.6F + camTop),
                   (int) ((launcherX - pouchOffsetX) * 0.6F + camLeft),
                   (int) ((launcherY - pouchOffsetY) * 0.6F + camTop));

        float swayX = view.swayX;
        float swayY = view.swayY;
        float tensionX = swayX * 0.0F;
        float tensionY = swayY * 0.0F;

        // The band is drawn in lineColor, and in a fixed light colour while a unit is loaded
        // (phases 1 and 2).
        if (phase != 1 && phase != 2) {
            g.setColor(groundColor);
        } else {
            g.setColor(0xFFFFF899);
        }
        if (phase != 1 && phase != 2) {
            g.setColor(lineColor);
        } else {
            g.setColor(0xFFFFF899);
        }
        g.drawLine((int) (view.pouchX * 0.6F + camLeft), (int) (view.pouchY * 0.6F + camTop),
                   (int) ((launcherX - tensionX) * 0.6F + camLeft),
                   (int) ((launcherY - tensionY) * 0.6F + camTop));
        // A loaded unit is drawn in the pouch. Otherwise, in phase 0 and only after the slot
        // animation has finished, the selected queue entry is previewed there.
        if (view.loadedType != -1) {
            int unitScreenX = (int) (view.pouchX * 0.6F) + camLeft;
            int unitScreenY = (int) (view.pouchY * 0.6F) + camTop;
            drawSpecialUnit(g, view.loadedType, unitScreenX, unitScreenY, 0, 0);
        } else if (phase == 0 && slotAnimOffset == 0) {
            int previewX = (int) (view.pouchX * 0.6F) + camLeft;
            int previewY = (int) (view.pouchY * 0.6F) + camTop;
            drawSpecialUnit(g, unitQueue[selectedSlot], previewX, previewY, 0, 0);
        }
        for (int pi = 0; pi < playerUnits.size(); pi++) {
            Unit unit = (Unit) playerUnits.elementAt(pi);
            Tower tower = (Tower) unit.getUserData();
            int unitX = (int) (unit.getPosition().getX() * 0.6F) + camLeft;
            int unitY = (int) (unit.getPosition().getY() * 0.6F) + camTop;
            // Units are drawn with the type from their Tower user data, and with their current
            // animation frame and pose.
            drawSpecialUnit(g, tower.type, unitX, unitY, unit.animFrame, unit.pose);
        }
        // 所有单位消失后，把它们的轨迹转为淡出轨迹
        if (playerUnits.isEmpty() && !deadTrails.isEmpty()) {
            fadingTrails.removeAllElements();
            for (int ti = 0; ti < deadTrails.size(); ti++) {
                Vector trail = (Vector) deadTrails.elementAt(ti);
                Vector fadingTrail = new Vector();
                // The trail lists are copied into new Vectors but their int[] points are shared.
                // The old lists are then cleared, so fadingTrails always holds only the trails of
                // the last finished shot.
                for (int pi = 0; pi < trail.size(); pi++) {
                    fadingTrail.addElement(trail.elementAt(pi));
                }
                fadingTrails.addElement(fadingTrail);
            }
            deadTrails.removeAllElements();
        }

        if (popups.size() > 0) {
            for (int pi = 0; pi < popups.size(); pi++) {
                Popup popup;
                if ((popup = (Popup) popups.elementAt(pi)).isActive()) {
                    ImageLayer popupImage = null;
                    // Popup kind 0 uses image 38 and kind 1 uses image 7. Inactive popups are
                    // skipped here and removed by update.
                    if (popup.kind == 0) {
                        popupImage = game.imageCache[38];
                    } else if (popup.kind == 1) {
                        popupImage = game.imageCache[7];
                    }
                    if (popupImage != null) {
                        int popupX = (int) (popup.x * 0.6F) - popupImage.getCenterX() + camLeft;
                        int popupY = (int) (popup.y * 0.6F) - popupImage.getCenterY() + camTop;
                        popupImage.drawFrame(g, popupX, popupY, popup.frame, false, false);
                    }
                }
            }
        }
        drawPickups(g, camLeft, camTop);
        // Slot qi sits (qi + 1) × 33 pixels above queueBaseY, plus twice the gap. For example,
        // slot 0's frame top is 31 pixels above it and slot 4's is 163. The selected slot uses the
        // highlighted frame only in phase 0.
        if (panelSlide > -48) {
            for (int qi = 0; qi < unitQueue.length; qi++) {
                ImageLayer frame;
                if (qi == selectedSlot && phase == 0) {
                    frame = game.imageCache[36];
                } else {
                    frame = game.imageCache[35];
                }
                if (frame != null) {
                    int frameX = (int) (panelSlide * 0.6F);
                    int frameY = queueBaseY - (qi + 1) * (slotGap + slotHeight) + (slotGap << 1) - scrollY;
                    frame.draw(g, frameX, frameY);
                    int iconX = (int) (panelSlide * 0.6F) + frame.getCenterX();
                    int iconY = queueBaseY - (qi + 1) * (slotGap + slotHeight) + (slotGap << 1) + frame.getCenterY() + 2 - scrollY;
                    // Row 3 tells drawSpecialUnit to draw the small panel version.
                    drawSpecialUnit(g, unitQueue[qi], iconX, iconY, 0, 3);
                }
            }
        }

        ImageLayer eventImage;
        if ((eventImage = game.imageCache[37]) != null) {
            int bubbleX = 3;
            int bubbleY = queueBaseY - eventImage.getHeight();
            int eventH = eventImage.getHeight() - 4;
            // The fill height is powerShown scaled to the bar height. For example, a 96-pixel bar
            // at 75 of 150 power gives 48 pixels. eventTarget is the gap to powerTarget: a loss is
            // shown in red inside the fill, and a gain in cyan above it.
            int eventFill = (int) ((float) powerShown * eventH / params[1]);
            int eventTarget = (int) (((float) powerTarget - powerShown) * eventH / params[1]);
            int eventRenderY = bubbleY + eventImage.getHeight() - eventFill - 2;
            eventImage.draw(g, bubbleX, bubbleY);
            g.setColor(0x0000FF);
            g.fillRect(bubbleX + 1, eventRenderY, 3, eventFill);
            g.setColor(0xFFFFFF);
            g.fillRect(bubbleX + 4, eventRenderY, 3, eventFill);
            g.setColor(0xFF0000);
            g.fillRect(bubbleX + 7, eventRenderY, 3, eventFill);
            if (eventTarget < 0) {
                g.setColor(0xFF0000);
                g.fillRect(bubbleX + 1, eventRenderY, 9, -eventTarget);
            } else if (eventTarget > 0) {
                g.setColor(0x11CFFF);
                g.fillRect(bubbleX + 1, eventRenderY - eventTarget, 9, eventTarget);
            }
        }

        // Labels are stored in world units and are converted with the same 0.6 scale and camera
        // offset.
        for (int fi = 0; fi < 5; fi++) {
            if (floatingLabels[fi].isActive()) {
                int labelX = (int) (floatingLabels[fi].x * 0.6F) + camLeft;
                int labelY = (int) (floatingLabels[fi].y * 0.6F) + camTop;
                game.textRenderer.drawText(g, floatingLabels[fi].text, labelX, labelY, true);
            }
        }

        g.setColor(0x553344);
        game.textRenderer.drawText(g, Localizer.get("LUMA_MENU_LEVEL"), 3, 3, false);
        game.textRenderer.drawText(g, String.valueOf(game.levelIndex + 1), 3, 23, false);
        int scoreWidth = game.textRenderer.textWidth(Localizer.get("LUMA_MENU_SCORE"), 0);
        int scoreNumWidth = game.textRenderer.textWidth(String.valueOf(score), 0);
        game.textRenderer.drawText(g, Localizer.get("LUMA_MENU_SCORE"), game.screenWidth - scoreWidth, 3, false);
        game.textRenderer.drawText(g, String.valueOf(score), game.screenWidth - scoreNumWidth, 23, false);
        // The pause label shows only when the canvas is in state 31 and no dialog is open.
        if (!game.dialogOpen && game.gameState == 31) {
            game.paintLabel(g,
                game.screenWidth - LumaCanvas.buttonWidth / 2,
                game.screenHeight - LumaCanvas.buttonHeight / 2,
                LumaCanvas.buttonWidth, LumaCanvas.buttonHeight,
                Localizer.get("LUMA_MENU_PAUSE"), 2);
        }

        // 第一关前几次发射时显示按键提示
        if (!LumaCanvas.touchSeen && game.levelIndex == 0 &&
            shotCount < 3 && (frameCounter % 20L) < 10L) {
            ImageLayer arrowImage = game.imageCache[59];
            if (arrowImage != null) {
                switch (phase) {
                    case 1:
                    case 2: {
                        arrowImage.drawRegion(g, (int) (view.pouchX * 0.6F) - 16 + camLeft, (int) (view.pouchY * 0.6F) - 58 + camTop, 0, 0, 33, 29, false, false);
                        game.textRenderer.drawDigit(g, 2, (int) (view.pouchX * 0.6F) + camLeft - game.textRenderer.charWidth('2') / 2,
                            (int) (view.pouchY * 0.6F) - 43 - 11 + camTop);
                        arrowImage.drawRegion(g, (int) (view.pouchX * 0.6F) - 16 + camLeft, (int) (view.pouchY * 0.6F) + 43 + camTop, 0, 0, 33, 29, false, true);
                        game.textRenderer.drawDigit(g, 8, (int) (view.pouchX * 0.6F) + camLeft - game.textRenderer.charWidth('8') / 2,
                            (int) (view.pouchY * 0.6F) + 43 + camTop + 14 - 11);
                        arrowImage.drawRegion(g, (int) (view.pouchX * 0.6F) - 87 + camLeft, (int) (view.pouchY * 0.6F) - 16 + camTop, 33, 0, 29, 32, false, false);
                        game.textRenderer.drawDigit(g, 4, (int) (view.pouchX * 0.6F) - 72 - game.textRenderer.charWidth('4') / 2 + camLeft,
                            (int) (view.pouchY * 0.6F) - 1 - 11 + camTop);
                        arrowImage.drawRegion(g, (int) (view.pouchX * 0.6F) + 58 + camLeft, (int) (view.pouchY * 0.6F) - 16 + camTop, 33, 0, 29, 32, true, false);
                        game.textRenderer.drawDigit(g, 6, (int) (view.pouchX * 0.6F) + 72 - game.textRenderer.charWidth('6') / 2 + camLeft,
                            (int) (view.pouchY * 0.6F) - 1 - 11 + camTop);
                        arrowImage.drawRegion(g,
                            game.sprites[1].getX() + 42,
                            game.sprites[1].getY() - scrollY,
                            62, 0, 58, 35, false, false);
                        game.textRenderer.drawDigit(g, 5,
                            game.sprites[1].getX() + 42 + 38 - game.textRenderer.charWidth('5') / 2 + 1,
                            game.sprites[1].getY() - scrollY + 17 - 11);
                        break;
                    }
                    case 0: {
                        ImageLayer queueFrame = game.imageCache[35];
                        if (queueFrame != null) {
                            int hintX = (int) (panelSlide * 0.6F) + queueFrame.getCenterX() - 16;
                            int hintTopY = queueBaseY - unitQueue.length * (slotGap + slotHeight) + (slotGap << 1) - 29 - scrollY;
                            arrowImage.drawRegion(g, hintX, hintTopY, 0, 0, 33, 29, false, false);
                            game.textRenderer.drawDigit(g, 2,
                                (int) (panelSlide * 0.6F) + queueFrame.getCenterX() - game.textRenderer.charWidth('2') / 2,
                                queueBaseY - unitQueue.length * (slotGap + slotHeight) + (slotGap << 1) - 14 - scrollY - 11);
                            arrowImage.drawRegion(g, hintX, queueBaseY - scrollY, 0, 0, 33, 29, false, true);
                            game.textRenderer.drawDigit(g, 8,
                                (int) (panelSlide * 0.6F) + queueFrame.getCenterX() - game.textRenderer.charWidth('8') / 2,
                                queueBaseY - scrollY + 14 - 11);
                            arrowImage.drawRegion(g,
                                game.sprites[1].getX() + 42,
                                game.sprites[1].getY() - scrollY,
                                62, 0, 58, 35, false, false);
                            game.textRenderer.drawDigit(g, 5,
                                game.sprites[1].getX() + 42 + 38 - game.textRenderer.charWidth('5') / 2 + 1,
                                game.sprites[1].getY() - scrollY + 17 - 11);
                            // The phase 0 hint returns early after drawing, which ends paint
                            // because the hints come last.
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws one frame of the image that LumaCanvas.unitImageSlots assigns to the type. Nothing is
     * drawn if that image is missing.
     */
    private void drawUnitSprite(Graphics g, int type, int x, int y, int frame) {
        if (game.imageCache[LumaCanvas.unitImageSlots[type]] != null) {
            game.imageCache[LumaCanvas.unitImageSlots[type]].drawFrame(g, x, y, frame, false, false);
        }
    }

    /**
     * unitSpriteInfo is indexed by unitType - 24, so only types 24 to 41 are valid. lineFrame 3 is
     * the panel variant: it reads frame row 0, while lf keeps the 3 so type 28 can shift its
     * offset. Types not listed are drawn as a cyan circle of radius 10.
     */
    private void drawSpecialUnit(Graphics g, int unitType, int endX, int endY,
                                 int animFrame, int lineFrame) {
        int lf = lineFrame;
        if (lineFrame == 3) lineFrame = 0;
        switch (unitType) {
            case 24: case 25: case 26: case 27:
            case 30: case 32: case 34: case 35: case 37: case 39: {
                int idx = unitType - 24;
                int imageId = unitSpriteInfo[idx][2];
                // For animated types the frame index comes from LumaCanvas.spriteFrames by image,
                // row and animation frame.
                int animVariant = LumaCanvas.spriteFrames[imageId][lineFrame][animFrame];
                drawUnitSprite(g, imageId, endX - unitSpriteInfo[idx][0], endY - unitSpriteInfo[idx][1], animVariant);
                return;
            }
            case 28: {
                int idx = unitType - 24;
                int offsetX = unitSpriteInfo[idx][0];
                int offsetY = unitSpriteInfo[idx][1];
                if (lf == 3) {
                    // In the panel the offset grows by 1.8, which truncates to 1 (for example 10
                    // becomes 11).
                    offsetY = (int) (offsetY + 1.8000001F);
                }
                if (game.imageCache[15] != null) {
                    // Type 28 has two parts: image 15 is drawn 9 pixels lower, underneath image
                    // 5's animated frame.
                    game.imageCache[15].draw(g, endX - offsetX, endY - offsetY + 9);
                }
                drawUnitSprite(g, 5, endX - offsetX, endY - offsetY, LumaCanvas.spriteFrames[5][lineFrame][animFrame]);
                return;
            }
            case 29: case 31: case 33: case 36:
            case 38: case 40: case 41: {
                int idx = unitType - 24;
                ImageLayer sprite = game.imageCache[unitSpriteInfo[idx][2]];
                int offsetX = unitSpriteInfo[idx][0];
                int offsetY = unitSpriteInfo[idx][1];
                if (sprite != null) {
                    // Static types draw one whole image. When it is missing, the switch just ends,
                    // which draws nothing.
                    sprite.draw(g, endX - offsetX, endY - offsetY);
                    return;
                }
                break;
            }
            default:
                g.setColor(0x00FFFF);
                g.drawArc(endX - 10, endY - 10, 20, 20, 0, 360);
                break;
        }
    }

    // 上一帧爆炸点附近的敌人受到范围伤害
    private void applyBlastDamage(Body body, Enemy enemy) {
        if (enemy.health > 0) {
            for (int bp = 0; bp < blastPoints.size(); bp++) {
                scratchVector.setDifference(body.getPosition(),
                    (FixedVector) blastPoints.elementAt(bp));
                float dist;
                if ((dist = scratchVector.length()) <= params[20]) {
                    // Damage falls off linearly with distance up to params[20] (10000), with
                    // params[21] (200) at the centre. For example, a distance of 2500 gives (1 -
                    // 0.25) × 200 = 150.
                    int damage = (int) ((1.0F - dist / params[20]) * params[21]);
                    enemy.health -= damage;
                    // The first kill ends the loop. It awards the normal score, not the bonus,
                    // because no Tower made this hit.
                    if (enemy.health <= 0) {
                        score += enemy.score;
                        int labelX = body.getPosition().getX();
                        int labelY = body.getPosition().getY();
                        addFloatingLabel(enemy.score, labelX, labelY);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Scans ground enemies after blast damage. Each dead one spawns a popup and is removed, and i
     * is stepped back because removal shifts the Vector. A dead type 3 adds its position to next
     * frame's blast points and 5 power.
     */
    private void collectKills(Vector newBlastPoints) {
        for (int i = 0; i < enemies.size(); i++) {
            Body body;
            if ((body = (Body) enemies.elementAt(i)) != null &&
                body.getUserData() != null &&
                body.getUserData() instanceof Enemy) {
                Enemy enemy = (Enemy) body.getUserData();
                applyBlastDamage(body, enemy);
                if (enemy.health <= 0) {
                    if (enemy.type == 3) {
                        newBlastPoints.addElement(
                            new FixedVector(
                                body.getPosition().x,
                                body.getPosition().y));
                        addPower(5);
                    }
                    int cx = body.getPosition().getX();
                    int cy = body.getPosition().getY();
                    popups.addElement(new Popup(cx, cy, 6, 0));
                    removeEnemy(body);
                    i--;
                }
            }
        }
    }

    /**
     * Animates and checks the air enemies and returns the largest X seen, starting from the value
     * passed in. Enemies left of the launcher are pushed back to pushBackX with zero velocity.
     */
    private int updateEnemies(int farthestX) {
        int pushBackX = (int) (view.x - view.pullX + 80.0F);
        for (int i = 0; i < airEnemies.size(); i++) {
            Body body;
            if ((body = (Body) airEnemies.elementAt(i)) != null &&
                body.getUserData() != null &&
                body.getUserData() instanceof Enemy) {
                Enemy enemy = (Enemy) body.getUserData();
                Sprite seq = null;
                // The animation advances only every 5th frame. At the end of a sequence, type 13
                // picks a random group and saves it in state for paint's horn overlay. Type 14
                // picks a random group while its health is above 8 × params[16].
                if (enemy.type >= 8 && enemy.type <= 24) {
                    int spriteIdx = 2 + (enemy.type - 8);
                    if ((seq = game.sprites[spriteIdx]) != null &&
                        frameCounter % 5L == 0L) {
                        if (enemy.type == 13 &&
                            seq.getFrame() == seq.getFrameSequenceLength() - 1) {
                            enemy.state = LumaCanvas.randomRange(0, LumaCanvas.animGroupsA.length - 1);
                            seq.setFrameSequence(LumaCanvas.animGroupsA[enemy.state]);
                        } else if (enemy.type == 14 &&
                            enemy.health > (int) params[16] << 3 &&
                            seq.getFrame() == seq.getFrameSequenceLength() - 1) {
                            seq.setFrameSequence(LumaCanvas.animGroupsB[
                                LumaCanvas.randomRange(0, LumaCanvas.animGroupsB.length - 1)]);
                        } else {
                            seq.nextFrame();
                        }
                    }
                }
                applyBlastDamage(body, enemy);
                if (enemy.health <= 0) {
                    int cx = body.getPosition().getX();
                    int cy = body.getPosition().getY();
                    popups.addElement(new Popup(cx, cy, 6, 0));
                    removeEnemy(body);
                    i--;
                } else {
                    if (seq != null) {
                        if (enemy.type == 14) {
                            // state counts thresholds already passed. For example, a type 15 at
                            // 115 health with state 0 is at or below 120, so it switches to frame
                            // {3} and state becomes 1.
                            if (enemy.state < type14Thresholds.length &&
                                enemy.health <= type14Thresholds[enemy.state]) {
                                seq.setFrameSequence(type14Frames[enemy.state]);
                                enemy.state++;
                                return farthestX;
                            }
                        } else if (enemy.type == 15) {
                            if (enemy.state < type15Thresholds.length &&
                                enemy.health <= type15Thresholds[enemy.state]) {
                                seq.setFrameSequence(type15Frames[enemy.state]);
                                enemy.state++;
                                return farthestX;
                            }
                        }
                    }
                    // Only living air enemies count toward the farthest x, which later sets the
                    // right scroll limit.
                    if (body.getPosition().getX() > farthestX)
                        farthestX = body.getPosition().getX();
                    // An enemy that drifts left past the launcher is placed back at pushBackX, 4
                    // units higher, with its velocity zeroed. Positions are written in fixed
                    // point.
                    if (body.getPosition().getX() < pushBackX) {
                        body.getPosition().x = pushBackX << 12;
                        body.getPosition().y =
                            (body.getPosition().getY() - 4) << 12;
                        body.getVelocity().x = 0;
                        body.getVelocity().y = 0;
                    }
                }
            }
        }
        return farthestX;
    }

    /**
     * Pickups with a positive timer count down and are removed at zero. Type 43 is pinned to its
     * anchor each frame, so it hovers. Pickups without a timer (params[23] is -1) just fall, and
     * an upward force slows them once their falling speed exceeds 30.
     */
    private void updatePickups() {
        for (int i = 0; i < pickups.size(); i++) {
            Body body;
            if ((body = (Body) pickups.elementAt(i)) != null &&
                body.getUserData() != null &&
                body.getUserData() instanceof Pickup) {
                Pickup pickup;
                if ((pickup = (Pickup) body.getUserData()).timer > 0) {
                    pickup.timer--;
                    if (pickup.timer <= 0) {
                        removePickup(body);
                        // The index steps back because removePickup shifts the Vector.
                        i--;
                    } else if (pickup.type == 43) {
                        body.getPosition().assign(pickup.anchor);
                    }
                } else if (body.getVelocity().getY() > 30) {
                    scratchVector.set(0, -20480);
                    body.applyForce(scratchVector, 4096);
                }
            }
        }
    }

    public final void update() {
        // The meter waits powerHoldTimer frames after any change. Then it moves 3 per frame and
        // snaps once it is within 3 of the target.
        if (powerHoldTimer > 0) {
            powerHoldTimer--;
        } else if (powerTarget < powerShown - 3) {
            powerShown -= 3;
        } else if (powerTarget > powerShown + 3) {
            powerShown += 3;
        } else {
            powerShown = powerTarget;
        }
        // A held touch that has barely moved for five frames clears the saved swing, which allows
        // onPointerPressed to accept a launcher tap.
        if (touchHeld && touchTimer > 0) {
            touchTimer--;
            if (touchTimer == 1 && swingVelocity > -2.0F && swingVelocity < 2.0F) {
                savedSwing = 0.0F;
                swingVelocity = 0.0F;
            }
        }
        if (phase == 0 && panelSlide < 24) {
            panelSlide += 6;
        } else if (phase != 0 && panelSlide > -48) {
            panelSlide -= 6;
        }
        // The camera swing is applied before anything else, including in the end states.
        scrollBy((int) swingVelocity, 0);
        for (int i = 0; i < 5; i++) {
            if (floatingLabels[i].isActive()) {
                FloatingLabel label = floatingLabels[i];
                label.y += label.dy;
                label.x += label.dx;
                label.ttl--;
            }
        }
        frameCounter += 1L;
        int farthestX = 0;
        if (gameState == 0) {
            if (++spawnTimer >= 50) {
                // 按权重随机生成一个道具
                spawn: {
                    if (gameState == 0) {
                        int pickupType = 0;
                        int minX = view.x + 20;
                        int maxX;
                        // When the screen is narrower than 20 pixels past minX, the range is
                        // widened to 100 units.
                        if ((maxX = game.getWidth()) - minX < 20) {
                            maxX = minX + 100;
                        }
                        int[] types;
                        int[] weights;
                        int count;
                        int totalWeight;
                        // In Stack mode, candidates are pickup type 44 plus the pickup that
                        // matches each queued or loaded unit, with no duplicates. Entries of -1 in
                        // unitPickupTypes and negative table indexes (such as an empty launcher
                        // at -1) are skipped. The loaded unit's pickup gets an extra params[25]
                        // weight.
                        if (stackPowerups) {
                            int[] candidates = new int[unitQueue.length + 1];
                            types = new int[unitQueue.length + 2];
                            weights = new int[unitQueue.length + 2];
                            System.arraycopy(unitQueue, 0, candidates, 0, unitQueue.length);
                            types[0] = 44;
                            weights[0] = pickupWeights[2];
                            // Once power passes 90% of params[1], the harmful type 44 gets extra
                            // weight: (power/150 - 0.9) × 1000. At full power that is 100 more, so
                            // the weight becomes 101.
                            if (powerTarget > params[1] * 0.9) {
                                weights[0] = (int) (weights[0] + (powerTarget / params[1] - 0.9) * 100.0 / 0.1);
                            }
                            count = 1;
                            totalWeight = weights[0];
                            candidates[unitQueue.length] = view.loadedType;
                            for (int i = 0; i < unitQueue.length + 1; i++) {
                                boolean unique = true;
                                int tableIndex;
                                // Entry values are unit types from 24 up. An empty launcher (-1)
                                // gives a negative index and is skipped. useAbility keeps
                                // loadedType at 31 or below, so indexes stay within the
                                // eight-entry table.
                                if ((tableIndex = candidates[i] - 24) >= 0) {
                                    for (int k = 0; k < count && unique; k++) {
                                        if (unitPickupTypes[tableIndex] != -1 && types[k] == unitPickupTypes[tableIndex]) {
                                            unique = false;
                                        }
                                    }
                                    if (unique && unitPickupTypes[tableIndex] != -1) {
                                        types[count] = unitPickupTypes[tableIndex];
                                        weights[count] = pickupWeights[unitPickupTypes[tableIndex] - 42];
                                        if (i == unitQueue.length) {
                                            weights[count] = (int) (weights[count] + params[25]);
                                        }
                                        totalWeight += weights[count];
                                        count++;
                                    }
                                }
                            }
                            if (count == 0) {
                                break spawn;
                            }
                        } else {
                            types = new int[5];
                            weights = new int[5];
                            totalWeight = 0;
                            count = 5;
                            for (int i = 0; i < 5; i++) {
                                types[i] = i + 42;
                                weights[i] = pickupWeights[i];
                                // In Random mode, all five types take part, and the pickup
                                // matching the loaded unit gets params[25] extra weight.
                                if (view.loadedType != -1 && i + 42 == unitPickupTypes[view.loadedType - 24]) {
                                    weights[i] = (int) (weights[i] + params[25]);
                                }
                                if (i == 2 && powerTarget > params[1] * 0.9) {
                                    weights[i] = (int) (weights[i] + (powerTarget / params[1] - 0.9) * 100.0 / 0.1);
                                }
                                totalWeight += weights[i];
                            }
                        }
                        // This is a cumulative weight pick. For example, with weights 50, 30, 1,
                        // 20 and 5, a roll of 60 passes 50, falls within 80 and chooses type 43.
                        int roll = LumaCanvas.randomRange(0, totalWeight);
                        int threshold = weights[0];
                        int index = 0;
                        boolean searching = true;
                        while (searching && index < count) {
                            if (roll <= threshold) {
                                searching = false;
                                pickupType = types[index];
                                continue;
                            }
                            if (++index < count) {
                                threshold += weights[index];
                            }
                        }
                        if (!searching) {
                            // Most pickups spawn 450 units up and fall. Type 43 spawns between 100
                            // and 250 up and lives params[24] (30) frames.
                            int spawnY = -450;
                            int lifetime = (int) params[23];
                            if (pickupType == 43) {
                                spawnY = LumaCanvas.randomRange(-100, -250);
                                lifetime = (int) params[24];
                            }
                            // Pickups are light 30-unit boxes on layer 2, fixed through their
                            // BodyConstraint.
                            Shape shape = Shape.createBox(30, 30);
                            shape.setMass(1);
                            Body body = new Body(LumaCanvas.randomRange(minX, maxX), spawnY + 0, shape, true);
                            body.setLayer(2);
                            world.addBody(body);
                            BodyConstraint constraint = BodyConstraint.create(body, null, 4, 1, 1, 1, 1);
                            constraint.setFixed(true);
                            Pickup pickup = new Pickup(pickupType, lifetime, body.getPosition());
                            if (pickupType == 43) {
                                pickup.variant = LumaCanvas.randomRange(0, 2);
                            }
                            body.setUserData(pickup);
                            world.addConstraint(constraint);
                            pickups.addElement(body);
                        }
                    }
                }
                spawnTimer = 0;
            }
            // Using params[19] (3) pickups without a landing in between starts rage.
            if (comboCounter >= params[19]) {
                startRage();
                comboCounter = 0;
            } else if (rageTimer > 0) {
                rageTimer--;
                // When rage ends, the guards go back to their normal animation sequences.
                if (rageTimer <= 0) {
                    game.sprites[0].setFrameSequence(LumaCanvas.walkCycle);
                    game.sprites[1].setFrameSequence(LumaCanvas.animSequence);
                }
            }
            wheelAngle -= 0.4F * playerBody.getVelocity().getX();
            // 镜头跟随飞行中的单位
            if (followingShot && aimedUnit != null) {
                // The camera targets the unit's scaled x minus 36 pixels and a y no lower than 0
                // (the unit's y plus 100). Each step is capped at params[22] (50). For example, dx
                // 120 and dy -50 (a distance of 130) become steps of 46 and -19.
                int targetY = Math.min(0, (int) (aimedUnit.getPosition().getY() * 0.6F) + 100);
                int targetX = (int) ((aimedUnit.getPosition().getX() - 60) * 0.6F);
                float dy = targetY - scrollY;
                float dx;
                float dist;
                if ((dist = (float) Math.sqrt((dx = targetX - scrollX) * dx + dy * dy)) > params[22]) {
                    float nx = dx / dist;
                    float ny = dy / dist;
                    dx = nx * params[22];
                    dy = ny * params[22];
                }
                scrollBy((int) dx, (int) dy);
                // Following stops when the unit passes rightBound + 50, falls below y 280, or
                // slows under 5 units per frame.
                if (aimedUnit.getPosition().getX() > rightBound + 50 || aimedUnit.getPosition().getY() > 280
                        || aimedUnit.getVelocity().lengthFixed() >> 12 < 5) {
                    resetCamera();
                }
            }
            int bottomLimit = maxScrollY + 20;
            for (int i = 0; i < playerUnits.size(); i++) {
                Unit unit = (Unit) playerUnits.elementAt(i);
                // A landed unit loses one lifetime per frame. A unit that leaves the bounds gets
                // lifetime 0 at once.
                if (unit.landed) {
                    unit.lifetime--;
                }
                // Animation frames loop, waiting animDelay updates between steps.
                if (unit.animFrames != null && unit.animTimer <= 0) {
                    if (unit.animFrame < unit.animFrames.length - 1) {
                        unit.animFrame++;
                    } else {
                        unit.animFrame = 0;
                    }
                    unit.animTimer = unit.animDelay;
                } else {
                    unit.animTimer--;
                }
                int ux = unit.getPosition().getX();
                int uy = unit.getPosition().getY();
                if (ux > rightBound || ux < minScrollX || uy > bottomLimit) {
                    unit.lifetime = 0;
                }
                Tower data = null;
                if (null != unit.getUserData() && unit.getUserData() instanceof Tower) {
                    data = (Tower) unit.getUserData();
                }
                if (unit.lifetime <= 0) {
                    // When the followed unit dies the shot ends: phase 4 starts the params[0] (30)
                    // frame wait before the camera returns.
                    if (unit == aimedUnit) {
                        resetCamera();
                        setPhase(4);
                        aimedUnit = null;
                        endDelay = (int) params[0];
                    }
                    // A dying type 32 or 39 unit takes its tether out of its list and out of the
                    // World.
                    if (data != null) {
                        Vector tethers = null;
                        if (data.type == 32) {
                            tethers = upperTethers;
                        } else if (data.type == 39) {
                            tethers = lowerTethers;
                        }
                        if (tethers != null) {
                            Tether tether = unit.tether;
                            for (int k = 0; k < tethers.size(); k++) {
                                if (tether != null) {
                                    tethers.removeElement(tether);
                                    world.removeConstraint(tether);
                                }
                                unit.tether = null;
                            }
                        }
                    }
                    removeUnit(unit);
                } else {
                    // Trail points are recorded only while the unit is still airborne.
                    if (!unit.landed) {
                        int[] point = new int[2];
                        point[0] = unit.getPosition().getX();
                        point[1] = unit.getPosition().getY();
                        unit.trail.addElement(point);
                    }
                    // A type 35 unit is pushed sideways by 5 units each frame, turned left from
                    // its velocity, while its horizontal speed is not much less than its vertical
                    // speed. This makes its path curve.
                    if (data != null && data.type == 35
                            && Math.abs(unit.getVelocity().getX()) - Math.abs(unit.getVelocity().getY()) > -5) {
                        scratchVector.assign(unit.getVelocity());
                        scratchVector.normalize();
                        scratchVector.turnLeft();
                        scratchVector.multiply(5);
                        unit.addVelocity(scratchVector);
                    }
                }
            }
            // Blast points of the previous frame are used by collectKills and updateEnemies, and
            // then replaced by the ones created this frame.
            Vector newBlastPoints = new Vector();
            collectKills(newBlastPoints);
            farthestX = updateEnemies(0);
            // The stage is won when no air enemy is left, whatever ground enemies remain.
            if (airEnemies.size() <= 0) {
                if (world.getConstraintCount() > 0) {
                    world.removeConstraint(tetherJoint);
                }
                setGameState(1);
            }
            blastPoints.removeAllElements();
            blastPoints = newBlastPoints;
            kickRandomTether(upperTethers, true);
            kickRandomTether(lowerTethers, false);
            // The slot offset moves toward zero by params[2] per frame. For example, 33 goes to
            // 25, 17, 9, 1 and then 0.
            if (slotAnimOffset < 0) {
                if (slotAnimOffset < -params[2]) {
                    slotAnimOffset = (int) (slotAnimOffset + params[2]);
                } else {
                    slotAnimOffset = 0;
                }
            }
            if (slotAnimOffset > 0) {
                if (slotAnimOffset > params[2]) {
                    slotAnimOffset = (int) (slotAnimOffset - params[2]);
                } else {
                    slotAnimOffset = 0;
                }
            }
            if (phase == 4) {
                // During the first frame endDelay is held at 25, so a new stage waits about 25
                // frames before the camera starts panning back.
                if (firstFrame) {
                    endDelay = 25;
                }
                endDelay--;
                if (endDelay <= 0) {
                    setPhase(5);
                }
            }
            // 镜头回到发射位置
            if (phase == 5) {
                int stepY = 0;
                if (scrollY > params[10]) {
                    stepY = -(int) params[10];
                } else if (scrollY > 0) {
                    stepY = -scrollY;
                }
                int stepX = 0;
                if (scrollX > restScroll + params[10]) {
                    stepX = -(int) params[10];
                } else if (scrollX > restScroll) {
                    stepX = restScroll - scrollX;
                }
                scrollBy(stepX, stepY);
                if (scrollX <= restScroll) {
                    setPhase(0);
                }
            }
            // The stage is lost when the player body comes within 180 units of the launcher x.
            if (Math.abs(playerBody.getPosition().getX() - view.x) < 180) {
                if (world.getConstraintCount() > 0) {
                    world.removeConstraint(tetherJoint);
                }
                setGameState(2);
            }
        } else {
            // After 40 frames of the ending state, a win saves the best score, the campaign
            // progress when in campaign, and the high score.
            if (stateDelay > 0) {
                stateDelay--;
                if (stateDelay == 0 && gameState == 1) {
                    game.saveBestScore();
                    if (game.inCampaign) {
                        game.saveCareer();
                    }
                    game.saveHighScore();
                }
            }
            if (!game.dialogOpen && stateDelay == 0) {
                if (gameState == 1) {
                    if (game.inCampaign) {
                        // In the campaign, any level but the last offers Next with action 101. The
                        // last level shows the campaign-end text and only a close button.
                        if (game.levelIndex + 1 < LumaCanvas.levelCount) {
                            String text = Localizer.get("LUMA_MENU_LEVEL") + "  " + (game.levelIndex + 1) + "\n"
                                    + Localizer.get("LUMA_MENU_SCORE") + "  " + String.valueOf(score) + "\n"
                                    + Localizer.get("LUMA_MENU_HIGH_SCORE") + "  "
                                    + game.bestScores.elementAt(game.levelIndex).toString();
                            game.showDialog(Localizer.get("LUMA_DIALOGUE_WIN_HEADER"), text, game.getWidth() / 2,
                                    game.getHeight() / 2, 0, Localizer.get("LUMA_DIALOGUE_NEXT"),
                                    Localizer.get("LUMA_DIALOGUE_QUIT"), "", -1, -1, new DialogAction(game, 101));
                        } else {
                            game.fireActive = true;
                            String text = Localizer.get("LUMA_DIALOGUE_CAMPAIGN_END") + "\n" + "\n"
                                    + Localizer.get("LUMA_MENU_LEVEL") + "  " + (game.levelIndex + 1) + "\n"
                                    + Localizer.get("LUMA_MENU_SCORE") + "  " + String.valueOf(score) + "\n"
                                    + Localizer.get("LUMA_MENU_HIGH_SCORE") + "  "
                                    + game.bestScores.elementAt(game.levelIndex).toString();
                            game.showDialog(Localizer.get("LUMA_DIALOGUE_WIN_HEADER"), text, game.getWidth() / 2,
                                    game.getHeight() / 2, 0, "", Localizer.get("LUMA_MENU_CLOSE"), "", -1, -1,
                                    new CloseAction(game));
                        }
                    } else {
                        String text = Localizer.get("LUMA_MENU_LEVEL") + "  " + (game.levelIndex + 1) + "\n"
                                + Localizer.get("LUMA_MENU_SCORE") + "  " + String.valueOf(score) + "\n"
                                + Localizer.get("LUMA_MENU_HIGH_SCORE") + "  "
                                + game.bestScores.elementAt(game.levelIndex).toString();
                        // Outside the campaign, Next is offered only when another level exists and
                        // is unlocked. Otherwise only Quit is offered.
                        if (game.levelIndex < LumaCanvas.levels.length - 1 && !LumaCanvas.levels[game.levelIndex + 1].locked) {
                            game.showDialog(Localizer.get("LUMA_DIALOGUE_WIN_HEADER"), text, game.getWidth() / 2,
                                    game.getHeight() / 2, 0, Localizer.get("LUMA_DIALOGUE_NEXT"),
                                    Localizer.get("LUMA_DIALOGUE_QUIT"), "", -1, -1, new DialogAction(game, 103));
                        } else {
                            game.showDialog(Localizer.get("LUMA_DIALOGUE_WIN_HEADER"), text, game.getWidth() / 2,
                                    game.getHeight() / 2, 0, "", Localizer.get("LUMA_DIALOGUE_QUIT"), "", -1, -1,
                                    new DialogAction(game, 104));
                        }
                    }
                } else if (gameState == 2) {
                    game.showDialog(Localizer.get("LUMA_DIALOGUE_LOSE_HEADER"), "", game.getWidth() / 2,
                            game.getHeight() / 2, 0, Localizer.get("LUMA_DIALOGUE_REPLAY"),
                            Localizer.get("LUMA_DIALOGUE_QUIT"), "", -1, -1, new DialogAction(game, 105));
                }
            }
        }
        // The guard sprites advance every 4th frame, in every state.
        if (frameCounter % 4L == 0L) {
            game.sprites[0].nextFrame();
            game.sprites[1].nextFrame();
        }
        updatePickups();
        if (playerBody.getPosition().getX() > farthestX) {
            farthestX = playerBody.getPosition().getX();
        }
        // The right scroll limit follows the farthest air enemy or the player body, but only while
        // no popup is playing. For example, x 1000 with originX -120 gives 480.
        if (popups.isEmpty()) {
            setScrollBounds(minScrollX, (int) (farthestX * 0.6F) + originX, maxScrollY, minScrollY);
        }
        clampScroll();
        if (firstFrame) {
            firstFrame = false;
            // The first frame starts at the right limit, which shows the enemies before the phase
            // 4/5 pan back to the launcher.
            scrollX = maxScrollX;
        }
        // Each active popup advances one frame every second update, and popups that are no longer
        // active are removed.
        int step = 1;
        if (popups.size() > 0) {
            for (int i = 0; i < popups.size(); i++) {
                Popup popup;
                if ((popup = (Popup) popups.elementAt(i)).isActive()) {
                    if (popup.kind == 0) {
                        step = 2;
                    } else if (popup.kind == 1) {
                        step = 2;
                    }
                    if (frameCounter % step == 0L) {
                        popup.frame++;
                    }
                } else {
                    popups.removeElement(popup);
                }
            }
        }
        // The physics step runs last, so every change made this frame takes effect before contacts
        // are reported to onContact.
        world.step();
    }

    /**
     * Flying units go on layer 1, while pickups use layer 2.
     */
    private void addUnit(Unit unit) {
        playerUnits.addElement(unit);
        unit.setLayer(1);
    }

    /**
     * Moves the unit's trail to deadTrails so paint can still draw it after the unit is gone.
     */
    private void removeUnit(Unit unit) {
        // A unit's joint constraint is removed together with its body.
        if (unit.joint != null) {
            world.removeConstraint(unit.joint);
        }
        world.removeBody(unit);
        deadTrails.addElement(unit.trail);
        playerUnits.removeElement(unit);
    }

    /**
     * The body is removed from both enemy lists because callers do not track which list holds it.
     */
    private void removeEnemy(Body body) {
        world.removeBody(body);
        airEnemies.removeElement(body);
        enemies.removeElement(body);
    }

    private void removePickup(Body body) {
        world.removeBody(body);
        pickups.removeElement(body);
    }

    /**
     * Phase 0 loads the selected slot into the launcher, resets the selection to slot 0, starts
     * the slot slide and starts the camera swinging toward restScroll. Phase 1 launches and phase
     * 2 returns to 1. Phase 3 triggers the in-flight ability of the followed unit. The return
     * value is whether anything happened.
     */
    public final boolean useAbility() {
        if (gameState == 0) {
            switch (phase) {
                case 0: {
                    boolean loaded;
                    if (gameState == 0 && slotAnimOffset == 0) {
                        int type = unitQueue[selectedSlot];
                        selectedSlot = 0;
                        slotAnimOffset = slotGap + slotHeight;
                        // Queue types of 32 or more are loaded as 31. This keeps loadedType inside
                        // the pickup table used by update.
                        if (type >= 32) {
                            type = 31;
                        }
                        view.loadedType = type;
                        loaded = true;
                    } else {
                        loaded = false;
                    }
                    if (loaded) {
                        setPhase(1);
                        // The swing direction depends on which side of restScroll the camera is
                        // on. Only a rightward swing sets launchedBack, so that swing stops at
                        // restScroll.
                        if (scrollX < restScroll) {
                            swingVelocity = params[22];
                            launchedBack = true;
                        } else if (scrollX > restScroll) {
                            swingVelocity = -params[22];
                        }
                        return true;
                    }
                    break;
                }
                case 1:
                    setPhase(3);
                    return launchUnit();
                case 2:
                    setPhase(1);
                    return true;
                case 3:
                    // 飞行中的单位释放特殊能力
                    if (aimedUnit != null && aimedUnit.getUserData() != null && aimedUnit.getUserData() instanceof Tower) {
                        switch (((Tower) aimedUnit.getUserData()).type) {
                            // Type 25 splits into three type 34 units. The side ones get the
                            // velocity plus or minus a vector of 45 at right angles to it, and all
                            // three keep the lifetime and flight animation. The centre copy
                            // becomes the followed unit.
                            case 25:
                                if (!aimedUnit.landed) {
                                    int ux = aimedUnit.getPosition().getX();
                                    int uy = aimedUnit.getPosition().getY();
                                    Unit center = view.createUnit(34, ux, uy);
                                    Unit left = view.createUnit(34, ux, uy);
                                    Unit right = view.createUnit(34, ux, uy);
                                    center.lifetime = aimedUnit.lifetime;
                                    left.lifetime = aimedUnit.lifetime;
                                    right.lifetime = aimedUnit.lifetime;
                                    center.landed = aimedUnit.landed;
                                    left.landed = aimedUnit.landed;
                                    right.landed = aimedUnit.landed;
                                    addUnit(center);
                                    addUnit(left);
                                    addUnit(right);
                                    FixedVector velocity = aimedUnit.getVelocity();
                                    scratchVector.assign(velocity);
                                    scratchVector.normalize();
                                    scratchVector.turnRight();
                                    scratchVector.multiply(45);
                                    FixedVector leftVelocity = new FixedVector(velocity);
                                    FixedVector rightVelocity = new FixedVector(velocity);
                                    leftVelocity.add(scratchVector);
                                    rightVelocity.subtract(scratchVector);
                                    center.setVelocity(velocity);
                                    left.setVelocity(leftVelocity);
                                    right.setVelocity(rightVelocity);
                                    center.pose = 2;
                                    left.pose = 2;
                                    right.pose = 2;
                                    center.setAnimation(LumaCanvas.spriteFrames[2][2], 2);
                                    left.setAnimation(LumaCanvas.spriteFrames[2][2], 2);
                                    right.setAnimation(LumaCanvas.spriteFrames[2][2], 2);
                                    removeUnit(aimedUnit);
                                    aimedUnit = center;
                                    return true;
                                }
                                break;
                            case 27:
                                if (!aimedUnit.landed) {
                                    Unit fast;
                                    (fast = view.createUnit(35, aimedUnit.getPosition().getX(), aimedUnit.getPosition().getY())).lifetime = aimedUnit.lifetime;
                                    fast.landed = aimedUnit.landed;
                                    addUnit(fast);
                                    FixedVector velocity;
                                    // The velocity is scaled by 1.5 and floored in whole units
                                    // before being shifted back into fixed point. For example, an
                                    // x speed of 40 becomes 60. This writes into the old unit's
                                    // velocity vector before the new unit gets it.
                                    int vx = (int) Math.floor((velocity = aimedUnit.getVelocity()).getX() * 1.5) << 12;
                                    velocity.x = vx;
                                    velocity.y = (int) Math.floor(velocity.getY() * 1.5) << 12;
                                    fast.setVelocity(velocity);
                                    removeUnit(aimedUnit);
                                    aimedUnit = fast;
                                    fast.pose = 2;
                                    fast.setAnimation(LumaCanvas.spriteFrames[3][2], 2);
                                    return true;
                                }
                                break;
                            case 28:
                                if (!aimedUnit.landed) {
                                    int ux = aimedUnit.getPosition().getX();
                                    int uy = aimedUnit.getPosition().getY();
                                    Unit upper = view.createUnit(37, ux, uy);
                                    // Type 28 splits into an upper type 37 that keeps the velocity
                                    // and a lower type 36 sent downward at 60 units (245760 is 60
                                    // × 4096) with 20% of the x speed. The camera follows the
                                    // lower one.
                                    Unit lower = view.createUnit(36, ux, uy + 20);
                                    upper.lifetime = aimedUnit.lifetime;
                                    lower.lifetime = aimedUnit.lifetime;
                                    upper.landed = aimedUnit.landed;
                                    lower.landed = aimedUnit.landed;
                                    addUnit(upper);
                                    addUnit(lower);
                                    upper.setVelocity(aimedUnit.getVelocity());
                                    scratchVector.y = 245760;
                                    scratchVector.x = (int) (aimedUnit.getVelocity().getX() * 0.2F) << 12;
                                    lower.setVelocity(scratchVector);
                                    removeUnit(aimedUnit);
                                    aimedUnit = lower;
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Called when the result dialog is confirmed. A win advances the level and a loss moves the
     * canvas to state 10.
     */
    public final void onContinue() {
        switch (gameState) {
            case 1:
                game.advanceLevel();
                break;
            case 2:
                game.setState(10);
                return;
            default:
                break;
        }
    }

    /**
     * Moves the selection up one slot, wrapping from 0 to the last, and starts a positive slide.
     * Nothing happens while a slide is running.
     */
    public final void selectPreviousSlot() {
        if (gameState == 0 && slotAnimOffset == 0) {
            if (selectedSlot > 0) {
                selectedSlot--;
                slotAnimOffset = slotGap + slotHeight;
                return;
            }
            selectedSlot = unitQueue.length - 1;
            slotAnimOffset = slotGap + slotHeight;
        }
    }

    /**
     * Moves the selection down one slot, wrapping from the last to 0, with a negative slide.
     */
    public final void selectNextSlot() {
        if (gameState == 0 && slotAnimOffset == 0) {
            if (selectedSlot < unitQueue.length - 1) {
                selectedSlot++;
                slotAnimOffset = -(slotGap + slotHeight);
                return;
            }
            selectedSlot = 0;
            slotAnimOffset = -(slotGap + slotHeight);
        }
    }

    /**
     * A leftward swing that crosses restScroll from the right stops exactly on it, and so does a
     * rightward one when launchedBack is set. Either way the swing is cleared. Vertical moves are
     * applied directly, then both axes are clamped.
     */
    private void scrollBy(int dx, int dy) {
        if (swingVelocity < 0.0F) {
            if (scrollX > restScroll && scrollX + dx <= restScroll) {
                scrollX = restScroll;
                swingVelocity = 0.0F;
            } else {
                scrollX += dx;
            }
        } else if (scrollX < restScroll && scrollX + dx >= restScroll && launchedBack) {
            scrollX = restScroll;
            swingVelocity = 0.0F;
        } else {
            scrollX += dx;
        }
        scrollY += dy;
        clampScroll();
    }

    /**
     * A direct scroll stops following the shot, ends any return pan and clears the swing.
     */
    public final void nudgeScroll(int dx) {
        scrollBy(dx, 0);
        resetCamera();
        swingVelocity = 0.0F;
    }

    private void clampScroll() {
        // A horizontal overshoot is pulled back by at most params[22] (50) per call, so it eases
        // in and the swing is zeroed. For example, scrollX 600 with a limit of 480 becomes 550.
        // Vertical limits apply at once.
        if (scrollX > maxScrollX) {
            int step;
            if ((step = scrollX - maxScrollX) > params[22]) {
                step = (int) params[22];
            } else if (step < -params[22]) {
                step = -(int) params[22];
            }
            scrollX -= step;
            swingVelocity = 0.0F;
        }
        if (scrollX < minScrollX) {
            int step;
            if ((step = scrollX - minScrollX) > params[22]) {
                step = (int) params[22];
            } else if (step < -params[22]) {
                step = -(int) params[22];
            }
            scrollX -= step;
            swingVelocity = 0.0F;
        }
        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        }
        if (scrollY < minScrollY) {
            scrollY = minScrollY;
        }
    }

    /**
     * Reversed X limits are swapped. The Y check compares the arguments, while the swap uses the
     * fields just assigned.
     */
    private void setScrollBounds(int minX, int maxX, int maxY, int minY) {
        minScrollX = minX;
        maxScrollX = maxX;
        maxScrollY = maxY;
        minScrollY = minY;
        if (minScrollX > maxScrollX) {
            int swap = minScrollX;
            minScrollX = maxScrollX;
            maxScrollX = swap;
        }
        if (minY > maxY) {
            int swap = minScrollY;
            minScrollY = maxScrollY;
            maxScrollY = swap;
        }
    }

    /**
     * Stops following and returns to ground level. An after-shot wait or return pan goes straight
     * to phase 0.
     */
    public final void resetCamera() {
        followingShot = false;
        scrollY = 0;
        if (phase == 4 || phase == 5) {
            setPhase(0);
        }
    }

    /**
     * Aim changes are ignored once the stage has ended.
     */
    public final void rotateAim(float amount) {
        if (gameState != 0) {
            return;
        }
        view.rotate(amount);
    }

    public final void pullAim(float amount) {
        if (gameState != 0) {
            return;
        }
        view.pull(amount);
        updateRecoil();
    }

    /**
     * Works only after onPointerPressed accepted a tap on the launcher. The distance from the
     * pulled anchor counts vertical movement params[6] (2) times and is converted back to world
     * units. The angle is mirrored as 180 minus degrees and wrapped into (-180, 180]. For example,
     * a drag straight to the left gives 0 and a drag straight down gives 90.
     */
    public final boolean dragAim(int x, int y) {
        if (!tapActive) {
            return false;
        }
        int[] anchor = toScreenPoint((int) (view.x - view.pullX), (int) (view.y - view.pullY));
        int dx = x - anchor[0];
        int dy = y - anchor[1];
        float distance = (float) Math.sqrt(dx * dx + dy * dy * params[6]) / 0.6F;
        // 自行计算 atan2
        double dyD = dy;
        double dxD = dx;
        double angle;
        // When adding dx leaves dy unchanged, dx is zero or negligible, so the angle is ±90° and
        // the ratio is never computed.
        if (dyD + dxD == dyD) {
            angle = dyD >= 0.0 ? 1.5707963267948966 : -1.5707963267948966;
        } else {
            double ratio;
            double base = (ratio = dyD / dxD) > 0.0 ? atan(ratio) : -atan(-ratio);
            angle = dxD < 0.0 ? base <= 0.0 ? base + 3.141592653589793 : base - 3.141592653589793 : base;
        }
        float degrees;
        if ((degrees = (float) (180.0 - Math.toDegrees(angle))) > 180.0F) {
            degrees -= 360.0F;
        }
        if (gameState == 0) {
            view.setAngle(degrees);
        }
        // The pull is the drag distance times params[5] (37). The Launcher applies its own limits.
        float pull = distance * params[5];
        if (gameState == 0) {
            view.setPull(pull);
            updateRecoil();
        }
        updateRecoil();
        return true;
    }

    /**
     * Past params[3] - 30 (70) of pull, the tap circle moves along the launcher's recoil direction
     * by the excess. For example, a pull of 90 moves it 20 units. Below that the offset is zero.
     */
    private void updateRecoil() {
        float pull;
        if ((pull = view.pullDistance) > params[3] - 30.0F) {
            float excess = pull - params[3] + 30.0F;
            recoilX = (int) (view.recoilDirX * excess);
            recoilY = (int) (view.recoilDirY * excess);
            return;
        }
        recoilX = 0;
        recoilY = 0;
    }

    public final boolean selectSlotAt(int x, int y) {
        if (gameState != 0) {
            return false;
        }
        // Maps a touch Y to a slot index above queueBaseY, using the same spacing as paint. Only
        // touches with x < 25 + slotHeight count.
        int offset = -(y + scrollY - queueBaseY - slotHeight - slotGap / 2);
        int slot;
        if (x < 25 + slotHeight && offset >= 0
                && (slot = (offset + (slotGap << 1)) / (slotHeight + slotGap) - 1) >= 0 && slot < unitQueue.length) {
            selectedSlot = slot;
            return true;
        }
        return false;
    }

    /**
     * A tap counts only in phases 0 to 2, while playing, with no drag in progress and the swing
     * nearly stopped. It must fall inside a circle of radius params[3] (100) around the pulled
     * anchor shifted by the recoil. In phase 0 the tap first loads a unit.
     */
    public final boolean onPointerPressed(int x, int y) {
        if (phase != 3 && phase != 6 && phase != 4 && phase != 5) {
            if (gameState == 0 && !draggingPower && !draggingAim) {
                if (!(savedSwing > 2.0F) && !(savedSwing < -2.0F)) {
                    int[] anchor = toScreenPoint((int) (view.x - view.pullX), (int) (view.y - view.pullY));
                    int dx = x - anchor[0] - recoilX;
                    int dy = y - anchor[1] - recoilY;
                    if (dx * dx + dy * dy < params[3] * params[3]) {
                        if (phase == 0) {
                            useAbility();
                        }
                        tapActive = true;
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * The aim zone runs from world x 0 to aimZoneRight. It is refused while a launcher tap is
     * active, so one touch cannot both aim and drag.
     */
    public final boolean pressAimZone(int x, int y) {
        if (tapActive) {
            return false;
        }
        int[] topLeft = toScreenPoint(0, aimZoneTop);
        int[] bottomRight = toScreenPoint(aimZoneRight, aimZoneBottom);
        // inRect sorts both pairs itself, so passing the top as "bottom" still tests the right
        // box.
        if (inRect(x, y, topLeft[0], bottomRight[0], topLeft[1], bottomRight[1])) {
            draggingAim = true;
            return true;
        }
        return false;
    }

    public final boolean pressPowerZone(int x, int y) {
        if (tapActive) {
            return false;
        }
        int[] topLeft = toScreenPoint(powerZoneLeft, powerZoneTop);
        int[] bottomRight = toScreenPoint(powerZoneRight, powerZoneBottom);
        if (inRect(x, y, topLeft[0], bottomRight[0], topLeft[1], bottomRight[1])) {
            draggingPower = true;
            return true;
        }
        return false;
    }

    /**
     * Launching needs the playing state, no zone drag, and either no held touch or an accepted
     * tap. Old dead trails are cleared so only this shot's trails remain. If the Launcher returns
     * no unit, the phase goes back to 1 and false is returned.
     */
    public final boolean launchUnit() {
        if (gameState == 0 && !draggingPower && !draggingAim && (!touchHeld || tapActive)) {
            tapActive = false;
            deadTrails.removeAllElements();
            setPhase(3);
            aimedUnit = view.launch();
            followingShot = true;
            if (aimedUnit != null) {
                aimedUnit.pose = 1;
                if (aimedUnit != null && aimedUnit.getUserData() != null && aimedUnit.getUserData() instanceof Tower) {
                    Tower data;
                    switch ((data = (Tower) aimedUnit.getUserData()).type) {
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 30: {
                            // Types 24 to 28 and 30 get the animation row for pose 1 (flying) from
                            // their image's frame table.
                            int imageId = unitSpriteInfo[data.type - 24][2];
                            aimedUnit.setAnimation(LumaCanvas.spriteFrames[imageId][aimedUnit.pose], 2);
                            break;
                        }
                        default:
                            break;
                    }
                }
                addUnit(aimedUnit);
                shotCount++;
                return true;
            }
            setPhase(1);
            return false;
        }
        return false;
    }

    /**
     * Looks up the strength in params[38..55] for types 24 to 41. In the table these are all 100,
     * the same as the fallback for other types.
     */
    public static int getUnitStrength(int type) {
        if (type >= 24 && type < 42) {
            return (int) params[type - 24 + 38];
        }
        return 100;
    }

    // 根据力量值重新填充单位队列
    private void refillUnitQueue() {
        int filled = 0;
        for (int i = 0; i < powerLevels.length && filled == 0; i++) {
            if (powerTarget >= powerLevels[i] * params[1]) {
                filled = powerLevels.length - i;
            }
        }
        for (int i = 0; i < unitQueue.length; i++) {
            unitQueue[i] = 24;
        }
        // At full power slot 4 gets a rare type, chosen by shotCount, and four commons fill the
        // rest. Otherwise slot 4 may get the one-time type 30 once power reaches half.
        if (filled == 5) {
            unitQueue[4] = rareUnitTypes[shotCount % rareUnitTypes.length];
            filled = 4;
        } else if (!extraUnitGiven && powerTarget >= 0.5 * params[1]) {
            extraUnitGiven = true;
            unitQueue[4] = 30;
        }
        for (int i = 0; i < filled; i++) {
            unitQueue[i] = commonUnitTypes[(shotCount + i) % commonUnitTypes.length];
        }
    }

    /**
     * The cursor moves before writing, cycling 1, 2, 3, 4, 0, so the oldest label is reused. Each
     * label lives 30 frames and rises 3 units per frame from a world position.
     */
    private static void addFloatingLabel(int value, int x, int y) {
        if (labelCursor == 4) {
            labelCursor = 0;
        } else {
            labelCursor++;
        }
        FloatingLabel label = floatingLabels[labelCursor];
        label.text = String.valueOf(value);
        label.ttl = 30;
        label.x = x;
        label.y = y;
        label.dx = 0;
        label.dy = -3;
    }

    /**
     * Every rage counts toward the canvas total, and the third one unlocks achievement 0. Rage
     * lasts params[18] (500) frames and switches both guards to their rage frames.
     */
    private void startRage() {
        game.rageCount++;
        if (game.rageCount >= 3) {
            Achievements.instance.unlock(0);
        }
        rageTimer = (int) params[18];
        game.sprites[0].setFrameSequence(LumaCanvas.guard1RageFrames);
        game.sprites[1].setFrameSequence(LumaCanvas.guard2RageFrames);
    }

    /**
     * Changes are ignored after the stage ends. Power is kept between 0 and params[1]. The first
     * time it hits the cap, rage starts.
     */
    private void addPower(int amount) {
        if (gameState != 0) {
            return;
        }
        powerTarget += amount;
        if (powerTarget >= params[1]) {
            powerTarget = (int) params[1];
            if (!maxPowerReached) {
                maxPowerReached = true;
                startRage();
            }
        }
        if (powerTarget < 0) {
            powerTarget = 0;
        }
        powerHoldTimer = 25;
    }

    /**
     * Repeating the current phase does nothing, and during the first frame only the value is
     * stored. Entering phase 4 costs one fifth of full power (30) if no Tower hit anything during
     * the shot, and clears every enemy's state. Entering phase 0 refills the queue and checks the
     * score bonus.
     */
    private void setPhase(int phase) {
        if (this.phase == phase) {
            return;
        }
        this.phase = phase;
        if (firstFrame) {
            return;
        }
        if (this.phase == 4) {
            // 本次发射没有造成伤害则扣除力量
            if (lastAttacker == null) {
                addPower(-(int) params[1] / 5);
            }
            lastAttacker = null;
            for (int i = 0; i < enemies.size(); i++) {
                ((Enemy) ((Body) enemies.elementAt(i)).getUserData()).state = 0;
            }
            for (int i = 0; i < airEnemies.size(); i++) {
                ((Enemy) ((Body) airEnemies.elementAt(i)).getUserData()).state = 0;
            }
            return;
        }
        if (this.phase == 0) {
            refillUnitQueue();
            if (lastScoreCheck != -1) {
                // A gain of 4000 points between two phase 0 entries starts rage once. For example,
                // 0 at one check and 4500 at the next.
                if (score - lastScoreCheck >= 4000) {
                    startRage();
                    lastScoreCheck = -1;
                } else {
                    lastScoreCheck = score;
                }
            }
        }
    }

    /**
     * Only 0, 1 and 2 are accepted. Ending states force phase 6, which stops aiming, and give 40
     * frames before the dialog.
     */
    private void setGameState(int gameState) {
        if (gameState >= 0 && gameState < 3) {
            if (gameState == this.gameState) {
                return;
            }
            if (gameState != 0) {
                setPhase(6);
            }
            this.gameState = gameState;
            if (this.gameState == 1) {
                stateDelay = 40;
                return;
            }
            if (this.gameState == 2) {
                stateDelay = 40;
                return;
            }
            if (this.gameState == 0) {
                stateDelay = 0;
            }
        }
    }

    /**
     * A random tether from the list is kicked when randomRange(0, 5) returns 0.
     */
    private void kickRandomTether(Vector tethers, boolean upper) {
        if (tethers.size() > 0 && LumaCanvas.randomRange(0, 5) == 0) {
            kickTether(LumaCanvas.randomRange(0, tethers.size() - 1), upper);
        }
    }

    /**
     * The tether's offset is moved at least 40 units from zero in a random direction, and its body
     * gets an upward impulse. Upper tethers always get -500. Lower ones get -850 only while the
     * body is below y -4 (near the ground), otherwise no impulse.
     */
    private void kickTether(int index, boolean upper) {
        int kick = 0;
        Tether tether = null;
        if (upper) {
            if (index >= 0 && index < upperTethers.size()) {
                tether = (Tether) upperTethers.elementAt(index);
            }
            kick = -500;
        } else {
            if (index >= 0 && index < lowerTethers.size()) {
                tether = (Tether) lowerTethers.elementAt(index);
            }
            if (tether != null && tether.getBody().getPosition().getY() > -4) {
                kick = -850;
            }
        }
        if (tether != null && tether.getBody() != null) {
            int offset;
            if ((offset = LumaCanvas.randomRange(-40, 40)) < 0) {
                offset -= 40;
            } else {
                offset += 40;
            }
            tether.setOffset(offset << 12, 0, false, false);
            scratchVector.set(0, kick << 12);
            tether.getBody().applyImpulse(scratchVector);
        }
    }

    /**
     * Sets the scroll range for the screen size: X from 0 to rightBound minus the width, Y from
     * minus the height to 0. restScroll puts the launcher two thirds of the way across. For
     * example, a launcher at scaled x 300 on a 240-pixel screen gives 300 - 160 = 140, and
     * negative results become 0.
     */
    public final void setViewport(int width, int height) {
        originX = -(int) (width * params[8]);
        setScrollBounds(0, rightBound - width, 0, -height);
        if ((restScroll = (int) (view.x * 0.6F - (width << 1) / 3)) < 0) {
            restScroll = 0;
        }
    }

    /**
     * The World may pass a Body or a Contact. Each contact of that body is then handled from the
     * body's side. Enemies take damage from DamageSource bodies. Pickups react to Towers and are
     * then removed. Units are marked landed and may bounce.
     */
    public final void onContact(Object source) {
        Body body;
        if (source instanceof Body) {
            body = (Body) source;
        } else {
            body = ((Contact) source).getBody1();
        }
        Contact[] contacts = body.getContacts();
        // The loop ends early when body is set to null after a kill, so a dead enemy is not
        // damaged twice.
        for (int i = 0; i < contacts.length && body != null; i++) {
            if (contacts[i] != null) {
                Body other;
                if (contacts[i].getBody1() != body) {
                    other = contacts[i].getBody1();
                } else {
                    other = contacts[i].getBody2();
                }
                if (other != null) {
                    if (body.getUserData() != null && body.getUserData() instanceof Enemy && other.getUserData() != null
                            && other.getUserData() instanceof DamageSource) {
                        Enemy enemy = (Enemy) body.getUserData();
                        DamageSource attacker = (DamageSource) other.getUserData();
                        if (enemy.health > 0 && enemy.maxHealth > 0 && attacker.power > 0) {
                            scratchVector.setDifference(other.getVelocity(), body.getVelocity());
                            float impact;
                            // The impact is the relative speed along the contact normal, in whole
                            // units and made positive.
                            if ((impact = scratchVector.dot(contacts[i].getNormal()) >> 12) < 0.0F) {
                                impact = -impact;
                            }
                            if (impact > 0.0F) {
                                // damage = impact × mass × 0.01 × power / 100. For example, impact
                                // 20, mass 100 and power 100 give 20. Rage doubles it to 40. Air
                                // enemies hit by units take params[82] (0.5) of it.
                                int damage = (int) (impact * other.getShape().getMass() * 0.01 * attacker.power / 100.0);
                                if (rageTimer > 0) {
                                    damage <<= 1;
                                }
                                if (enemy.type >= 8 && enemy.type < 24 && attacker.type >= 24 && attacker.type < 42) {
                                    enemy.health = (int) (enemy.health - damage * params[82]);
                                } else {
                                    enemy.health -= damage;
                                }
                                // Type 36 units lose half their power on every hit.
                                if (attacker.type == 36) {
                                    attacker.power /= 2;
                                }
                                if (enemy.health <= 0) {
                                    // Kills by Towers earn the bonus score, other kills the normal
                                    // score.
                                    if (attacker instanceof Tower) {
                                        score += enemy.bonusScore;
                                        addFloatingLabel(enemy.bonusScore, body.getPosition().getX(), body.getPosition().getY());
                                    } else {
                                        score += enemy.score;
                                        addFloatingLabel(enemy.score, body.getPosition().getX(), body.getPosition().getY());
                                    }
                                    body = null;
                                }
                                if (attacker instanceof Tower) {
                                    int multiplier = 1;
                                    if (enemy.type >= 8 && enemy.type < 24) {
                                        multiplier = 5;
                                    }
                                    // Power gained is the damage share of max health, capped at 1,
                                    // times 10, and times 5 for air enemies. For example, 20
                                    // damage on a 100-health ground enemy gives 2, and on an air
                                    // enemy 10. Recording the attacker spares the shot from the
                                    // phase 4 penalty.
                                    if (damage > enemy.maxHealth) {
                                        damage = enemy.maxHealth;
                                    }
                                    addPower(damage * multiplier * 10 / enemy.maxHealth);
                                    lastAttacker = other;
                                }
                            }
                        }
                    } else if (body.getUserData() != null && body.getUserData() instanceof Pickup) {
                        if (other.getUserData() != null && other.getUserData() instanceof Tower) {
                            Pickup pickup = (Pickup) body.getUserData();
                            Tower data = (Tower) other.getUserData();
                            boolean used = false;
                            // Type 44 destroys the unit, costs a fifth of full power, and leaves a
                            // popup. Setting lastAttacker keeps setPhase(4) from charging the
                            // penalty a second time.
                            if (pickup.type == 44) {
                                ((Unit) other).lifetime = 0;
                                if (lastAttacker == null) {
                                    lastAttacker = playerBody;
                                }
                                addPower(-(int) params[1] / 5);
                                popups.addElement(new Popup(other.getPosition().getX(), other.getPosition().getY(), 6, 0));
                            } else if (pickup.type == 42 && data.type == 26) {
                                if (data.type == 26) {
                                    game.transformCount++;
                                    if (game.transformCount >= 10) {
                                        Achievements.instance.unlock(3);
                                    }
                                }
                                FixedVector velocity = other.getVelocity();
                                scratchVector.assign(velocity);
                                FixedVector position = other.getPosition();
                                Unit first = view.createUnit(32, position.getX(), position.getY());
                                Unit second = view.createUnit(33, position.getX(), position.getY() - 15);
                                first.getShape().setElasticity(80);
                                first.lifetime = ((Unit) other).lifetime + 100;
                                first.landed = ((Unit) other).landed;
                                second.lifetime = ((Unit) other).lifetime;
                                second.landed = ((Unit) other).landed;
                                first.setVelocity(velocity);
                                scratchVector.setScaled(0, -163840, 4096L);
                                second.setVelocity(scratchVector);
                                addUnit(first);
                                addUnit(second);
                                aimedUnit = first;
                                first.pose = 2;
                                first.setAnimation(LumaCanvas.spriteFrames[4][2], 2);
                                ((Unit) other).lifetime = 0;
                                used = true;
                            } else if (pickup.type == 43 && data.type == 31) {
                                FixedVector position = other.getPosition();
                                FixedVector velocity = other.getVelocity();
                                Unit boosted;
                                (boosted = view.createUnit(40, position.getX(), position.getY())).setVelocity(velocity);
                                addUnit(boosted);
                                aimedUnit = boosted;
                                Tower boostedData = (Tower) boosted.getUserData();
                                boostedData.power = (int) (boostedData.power + params[56]);
                                ((Unit) other).lifetime = 0;
                                used = true;
                                game.powerUpCount++;
                            } else if (pickup.type == 43 && data.type == 40) {
                                data.power = (int) (data.power + params[56]);
                                used = true;
                                Achievements.instance.unlock(1);
                                game.powerUpCount++;
                            } else if (pickup.type == 45 && data.type == 29) {
                                FixedVector position = other.getPosition();
                                FixedVector velocity = other.getVelocity();
                                Unit splitter;
                                (splitter = view.createUnit(41, position.getX(), position.getY())).setVelocity(velocity);
                                addUnit(splitter);
                                aimedUnit = splitter;
                                splitter.shardCount++;
                                game.splitCount++;
                                if (game.splitCount >= 50) {
                                    Achievements.instance.unlock(6);
                                }
                                ((Unit) other).lifetime = 0;
                                used = true;
                            } else if (pickup.type == 45 && data.type == 41) {
                                ((Unit) other).shardCount++;
                                used = true;
                            } else if (pickup.type == 46 && data.type == 30) {
                                FixedVector velocity = other.getVelocity();
                                FixedVector position = other.getPosition();
                                Unit bouncer;
                                (bouncer = view.createUnit(39, position.getX(), position.getY())).getShape().setElasticity(70);
                                bouncer.lifetime = ((Unit) other).lifetime + 150;
                                bouncer.landed = ((Unit) other).landed;
                                bouncer.setVelocity(velocity);
                                addUnit(bouncer);
                                aimedUnit = bouncer;
                                ((Unit) other).lifetime = 0;
                                used = true;
                            }
                            if (game.powerUpCount >= 20) {
                                Achievements.instance.unlock(7);
                            }
                            if (used && rageTimer <= 0) {
                                comboCounter++;
                            }
                        }
                        // The pickup is removed after any contact handled here, whether or not a
                        // unit touched it.
                        removePickup(body);
                    } else if (body instanceof Unit && (other.getUserData() == null || !(other.getUserData() instanceof Pickup))) {
                        Unit unit;
                        // A dust popup is added on the first touch, or when the unit hits hard
                        // along the normal (over 350).
                        if (!(unit = (Unit) body).landed || body.getVelocity().dot(contacts[i].getNormal()) >> 12 > 350L) {
                            popups.addElement(new Popup(unit.getPosition().getX(), unit.getPosition().getY(), 3, 1));
                        }
                        unit.landed = true;
                        if (unit.getUserData() != null && unit.getUserData() instanceof Tower) {
                            Tower data;
                            switch ((data = (Tower) unit.getUserData()).type) {
                                case 32:
                                    // Types 32 and 39 get a tether on their first landing, and it
                                    // is kicked at once.
                                    if (unit.tether == null) {
                                        Tether tether = new Tether(unit, 0, 0, 8192000);
                                        upperTethers.addElement(tether);
                                        unit.tether = tether;
                                        kickTether(upperTethers.size() - 1, true);
                                        world.addConstraint(tether);
                                    }
                                    break;
                                case 39:
                                    if (unit.tether == null) {
                                        Tether tether = new Tether(unit, 0, 0, 8192000);
                                        lowerTethers.addElement(tether);
                                        unit.tether = tether;
                                        kickTether(lowerTethers.size() - 1, false);
                                        world.addConstraint(tether);
                                    }
                                    break;
                                case 41: {
                                    // 落地后向上散射碎片
                                    int shards = unit.shardCount;
                                    FixedVector position = unit.getPosition();
                                    for (int k = 0; k < shards * 3; k++) {
                                        int vx;
                                        if ((vx = LumaCanvas.randomRange(-50, 50)) < 0) {
                                            vx -= 30;
                                        } else {
                                            vx += 30;
                                        }
                                        int vy = -(int) Math.sqrt(11000 - vx * vx);
                                        scratchVector.set(vx << 12, vy << 12);
                                        Unit shard;
                                        (shard = view.createUnit(38, position.getX(), position.getY())).lifetime = 100;
                                        shard.landed = unit.landed;
                                        addUnit(shard);
                                        shard.setVelocity(scratchVector);
                                        unit.shardCount--;
                                    }
                                    unit.lifetime = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Landings of units from pickups, shards and tether units keep the
                            // combo. Any other unit's landing resets it.
                            if (data.type != 33 && data.type != 40 && data.type != 41 && data.type != 32 && data.type != 39
                                    && data.type != 38) {
                                comboCounter = 0;
                            }
                        }
                        int fallSpeed;
                        // A unit falling onto the ground with y speed over 2 gets -1.8 times that
                        // speed added, so it bounces back up at 80%. For example, 10 becomes -8.
                        if (body instanceof Unit && other == world.getLandscape().getBody()
                                && (fallSpeed = body.getVelocity().getY()) > 2) {
                            scratchVector.set(0, -(int) (fallSpeed + fallSpeed * 0.8F) << 12);
                            ((Unit) body).addVelocity(scratchVector);
                        }
                    }
                }
            }
        }
    }

    /**
     * A touch marks the pointer as held, stores the swing and stops it, and interrupts the return
     * to the launcher.
     */
    final void startTouch() {
        touchHeld = true;
        savedSwing = swingVelocity;
        touchTimer = 5;
        swingVelocity = 0.0F;
        if (phase == 5) {
            setPhase(0);
        }
    }

    /**
     * Pointer movement swings the camera only when no aim, power or launcher drag owns the touch.
     * The movement is measured from the canvas's last pointer x.
     */
    final void dragCamera(int x) {
        if (!draggingAim && !draggingPower && !tapActive) {
            addSwing(game.pointerX - x);
        }
    }

    /**
     * Ends every touch mode. The statics are shared, so this clears them for any scene.
     */
    static void releaseTouch() {
        touchHeld = false;
        draggingAim = false;
        draggingPower = false;
        tapActive = false;
    }

    /**
     * Does nothing when the level fits on screen. Half of each drag is added to the swing, which
     * is kept below rightBound minus the screen width and within ±params[11] (35). A rightward
     * swing also clears launchedBack.
     */
    final void addSwing(float delta) {
        if (rightBound > game.screenWidth) {
            swingVelocity += delta / 2.0F;
            if (swingVelocity + game.screenWidth > rightBound) {
                swingVelocity = rightBound - game.screenWidth;
            }
            if (swingVelocity > params[11]) {
                swingVelocity = params[11];
            } else if (swingVelocity < -params[11]) {
                swingVelocity = -params[11];
            }
            if (swingVelocity > 0.0F) {
                launchedBack = false;
            }
        }
    }

    /**
     * Both ends are inclusive. Each pair is sorted first, so the order of the bounds does not
     * matter.
     */
    static boolean inRect(int x, int y, int left, int right, int bottom, int top) {
        if (left > right) {
            int swap = left;
            left = right;
            right = swap;
        }
        if (top > bottom) {
            int swap = top;
            top = bottom;
            bottom = swap;
        }
        if (x > right) {
            return false;
        }
        if (x < left) {
            return false;
        }
        if (y > bottom) {
            return false;
        }
        if (y < top) {
            return false;
        }
        return true;
    }

    /**
     * Rounds halves up for positive values. For negative values the remainder is negative, so they
     * truncate toward zero: 2.5 becomes 3, but -2.7 becomes -2.
     */
    static int round(float value) {
        int result;
        if (value % 1.0F < 0.5F) {
            result = (int) value;
        } else {
            result = (int) value + 1;
        }
        return result;
    }

    // 有理函数逼近 atan，适用于较小的参数
    private static double atanSeries(double value) {
        double sq = value * value;
        return (((((sq * 16.15364129822302 + 268.42548195503974) * sq + 1153.029351540485) * sq
                + 1780.406316433197) * sq + 896.7859740366387) / (((((sq + 58.95697050844462) * sq + 536.2653740312153)
                * sq + 1666.7838148816338) * sq + 2079.33497444541) * sq + 896.7859740366387)) * value;
    }

    /**
     * Reduces the argument before calling atanSeries. Values above tan(3π/8) use π/2 minus
     * atan(1/x), and middle values use π/4 plus atan((x-1)/(x+1)). For example, x = 1 gives π/4 +
     * atanSeries(0), which is π/4. dragAim passes only non-negative values.
     */
    private static double atan(double value) {
        if (value < 0.41421356237309503) {
            return atanSeries(value);
        }
        if (value > 2.414213562373095) {
            return 1.5707963267948966 - atanSeries(1.0 / value);
        }
        return 0.7853981633974483 + atanSeries((value - 1.0) / (value + 1.0));
    }
}
