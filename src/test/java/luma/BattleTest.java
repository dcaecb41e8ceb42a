/*
 * Plays whole battles through the real canvas: each test boots the emulated MIDlet, stops its
 * frame thread and calls GameScene.update itself, so every frame runs on the test thread in a
 * fixed order. battle and startLevel bring a level to where a unit can be picked, shoot loads,
 * powers and fires one, and step advances frames; private scene fields are read by name through
 * Emulator.field.
 */
package luma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Body;

/**
 * The battle as LumaCanvas.startLevel builds it, stepped frame by frame as the canvas's frame
 * thread does.
 */
public class BattleTest {
    /**
     * Starts the MIDlet, stops its frame thread and starts the level.
     */
    static GameScene battle(int index) throws Exception {
        Emulator.boot();
        LumaCanvas canvas = Emulator.startAtMainMenu();
        // With the frame thread stopped before the level starts, only the test calls update, so
        // the frame counts below are exact.
        Emulator.stopFrames(canvas);
        return startLevel(canvas, index);
    }

    /**
     * Starts the level with the frame thread stopped and steps it until the camera is back at the
     * launcher and a unit can be picked.
     */
    static GameScene startLevel(LumaCanvas canvas, int index) throws Exception {
        canvas.levelIndex = index;
        LumaCanvas.startLevelNamed(canvas, LumaCanvas.levels[index].fileName);
        GameScene scene = canvas.playField;
        // Capped at 200 frames, so a level that never reaches phase 0 fails the asserts below
        // instead of looping forever.
        for (int i = 0; i < 200 && scene.phase != 0; i++) {
            scene.update();
        }
        assertEquals(31, canvas.gameState);
        assertEquals(0, scene.phase);
        return scene;
    }

    static void step(GameScene scene, int frames) {
        for (int i = 0; i < frames; i++) {
            scene.update();
        }
    }

    /**
     * Loads the selected unit, adds the power as the left key does and launches it with FIRE.
     */
    static Unit shoot(GameScene scene, float power) throws Exception {
        // The first call must load the picked unit into the pouch; the second fires it, and the
        // new unit is the last one in playerUnits.
        assertTrue(scene.useAbility());
        scene.pullAim(power);
        scene.useAbility();
        Vector units = (Vector) Emulator.field(scene, "playerUnits");
        return (Unit) units.lastElement();
    }

    static String record(String store, int id) throws Exception {
        // false: the store must already exist, written by the game.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        String value = new String(rs.getRecord(id));
        rs.closeRecordStore();
        return value;
    }

    @Test
    public void launchedUnitFliesHitsTheKnightAndTheKillScores() throws Exception {
        GameScene scene = battle(0);
        Launcher view = (Launcher) Emulator.field(scene, "view");
        Enemy knight = (Enemy) ((Body) ((Vector) Emulator.field(scene, "airEnemies")).elementAt(0)).getUserData();

        Unit unit = shoot(scene, 2900.0F);
        assertEquals(-1, view.loadedType);
        assertEquals(3, scene.phase);
        // y grows downward, so a negative y velocity means rising; five frames later it must be
        // larger, pulled down.
        assertTrue(unit.getVelocity().getX() > 0 && unit.getVelocity().getY() < 0);
        int rising = unit.getVelocity().getY();
        step(scene, 5);
        assertTrue(unit.getVelocity().getY() > rising);
        assertTrue(unit.trail.size() > 0);

        for (int i = 0; i < 100 && knight.health > 0; i++) {
            scene.update();
        }
        assertTrue(knight.health < knight.maxHealth);
        assertEquals(knight.bonusScore, scene.score);
    }

    @Test
    public void winsSaveBestAndTotalScoresAndQuickPlayOffersOnlyQuit() throws Exception {
        GameScene scene = battle(0);
        LumaCanvas canvas = Emulator.running;
        shoot(scene, 2900.0F);
        step(scene, 100);
        assertEquals(1, scene.gameState);
        assertTrue(canvas.dialogOpen);
        // An empty yes label marks the quick-play win dialog, which offers only quit.
        assertEquals("", canvas.dialogYesLabel);

        canvas.resetDialog();
        scene = startLevel(canvas, 1);
        shoot(scene, 3150.0F);
        step(scene, 100);
        assertEquals(1, scene.gameState);
        // Best scores keep one record per level, 1 and 2 for levels 0 and 1; the total record
        // holds their sum, 500 + 500 = 1000.
        assertEquals("500", record("FechLaBestScores", 1));
        assertEquals("500", record("FechLaBestScores", 2));
        assertEquals("1000", record("FechLaHighScore", 1));
    }

    @Test
    public void cartReachingTheLauncherLosesAndReplayRestartsTheLevel() throws Exception {
        GameScene scene = battle(0);
        LumaCanvas canvas = Emulator.running;
        Launcher view = (Launcher) Emulator.field(scene, "view");
        Body cart = (Body) Emulator.field(scene, "playerBody");
        int start = cart.getPosition().getX();
        // Nothing is shot, so the cart moves left toward the launcher until the level is lost
        // (gameState 2), within 1200 frames.
        for (int i = 0; i < 1200 && scene.gameState == 0; i++) {
            scene.update();
        }
        assertEquals(2, scene.gameState);
        assertTrue(cart.getPosition().getX() < start);
        assertTrue(cart.getPosition().getX() - view.x < 180);
        step(scene, 41);
        assertTrue(canvas.dialogOpen);
        assertEquals(Localizer.get("LUMA_DIALOGUE_REPLAY"), canvas.dialogYesLabel);

        canvas.showNotify();
        // -6 is the left soft key; the test then polls with 20 ms sleeps, up to 200 tries, until a
        // new scene replaces the old one, then waits for state 31.
        Emulator.press(canvas, -6);
        for (int i = 0; i < 200 && canvas.playField == scene; i++) {
            Thread.sleep(20);
        }
        Emulator.awaitState(canvas, 31, 3000);
        assertNotSame(scene, canvas.playField);
        assertFalse(canvas.dialogOpen);
    }

    /**
     * Each shot is made to score 4000 (as a big hit does) and misses; only the first one rages.
     */
    @Test
    public void aRiseOf4000PointsStartsRageOncePerLevel() throws Exception {
        GameScene scene = battle(0);
        LumaCanvas canvas = Emulator.running;
        for (int shot = 0; shot < 2; shot++) {
            scene.score += 4000;
            // Power 0 makes the launch speed 0 × params[83] = 0, so the unit drops from the pouch
            // and misses; the 4000 added above is the whole rise of the turn.
            shoot(scene, 0.0F);
            for (int i = 0; i < 400 && scene.phase != 0; i++) {
                scene.update();
            }
            assertEquals(0, scene.phase);
            assertEquals(1, canvas.rageCount);
        }
    }

    @Test
    public void splitAbilityInFlightMakesThreeUnits() throws Exception {
        GameScene scene = battle(0);
        Launcher view = (Launcher) Emulator.field(scene, "view");
        assertTrue(scene.useAbility());
        // Replaces the unit just loaded with type 25 before firing; three frames into the flight
        // its ability splits it into three type-34 units.
        view.loadedType = 25;
        scene.useAbility();
        step(scene, 3);
        assertTrue(scene.useAbility());
        Vector units = (Vector) Emulator.field(scene, "playerUnits");
        assertEquals(3, units.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(34, ((Tower) ((Unit) units.elementAt(i)).getUserData()).type);
        }
    }

    @Test
    public void axePickupTurnsTheChickenIntoTwoUnits() throws Exception {
        GameScene scene = battle(0);
        Vector pickups = (Vector) Emulator.field(scene, "pickups");
        for (int i = 0; i < 60 && pickups.isEmpty(); i++) {
            scene.update();
        }
        Body pickupBody = (Body) pickups.elementAt(0);
        Pickup pickup = (Pickup) pickupBody.getUserData();
        // Forced to type 42 with timer 0 so it cannot expire before the chicken reaches it.
        pickup.type = 42;
        pickup.timer = 0;

        Launcher view = (Launcher) Emulator.field(scene, "view");
        assertTrue(scene.useAbility());
        view.loadedType = 26;
        scene.useAbility();
        Vector units = (Vector) Emulator.field(scene, "playerUnits");
        Unit chicken = (Unit) units.elementAt(0);
        // The position vector is the body's own, so assigning to it moves the pickup onto the
        // chicken at once.
        pickupBody.getPosition().assign(chicken.getPosition());
        step(scene, 2);

        assertFalse(pickups.contains(pickupBody));
        assertFalse(units.contains(chicken));
        assertEquals(2, units.size());
        assertEquals(32, ((Tower) ((Unit) units.elementAt(0)).getUserData()).type);
        assertEquals(33, ((Tower) ((Unit) units.elementAt(1)).getUserData()).type);
    }

    @Test
    public void timsLevelPaintsHisHornsThroughHisWholeAnimation() throws Exception {
        // No assertions: the test passes when 600 frames of update and paint, after 40 scroll
        // nudges of 20, throw nothing.
        GameScene scene = battle(14);
        for (int i = 0; i < 40; i++) {
            scene.nudgeScroll(20);
        }
        Image screen = Image.createImage(176, 220);
        for (int i = 0; i < 600; i++) {
            scene.update();
            scene.paint(screen.getGraphics());
        }
    }
}
