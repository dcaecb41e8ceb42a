package luma;

import unnamed.FixedVector;
import unnamed.Shape;

/**
 * The catapult. It stands at (x, y) (whole units, y up is negative) and launches from the point
 * P = (x - pullX, y - pullY) on its top. The aim angle is the launch elevation in degrees, so the
 * launch direction is (dirX, dirY) = (cos, -sin); the pouch sits back from P against that
 * direction by pullDistance, which grows with the power. The arm is drawn from the catapult's base
 * (P - grip) to the pouch (P - dir * bandLength).
 */
final class Launcher {
    int x;
    int y;
    float pullX;
    float pullY;
    float gripX;
    float gripY;
    float dirX;
    float dirY;
    float bandLength;
    /** The band's sag; GameScene draws it scaled by 0, so it stays 0. */
    float swayX;
    float swayY;
    float pouchX;
    float pouchY;
    /** The unit type in the pouch, or -1 when empty. */
    int loadedType = -1;
    /** The power of the last shot. */
    float storedPower;
    float maxPower;
    float pullDistance;
    /** Unit vector from P toward the pouch. */
    float recoilDirX;
    float recoilDirY;
    private GameScene scene;
    private float minAngle;
    private float maxAngle;
    private float angle = 45.0F;
    private float power;
    private float restPower;
    private float restPull;
    private float pullPerPower;

    /**
     * angleA and angleB are the aim limits in degrees, in either order. The pouch rests restPull
     * units from P and moves pullPerPower units per power point; topY and topX place P above and
     * left of (x, y); restPower is the power the arm starts with and returns to after each shot.
     * characterId, width and armX/armY are not needed.
     */
    Launcher(int characterId, float maxPower, int angleA, int angleB, int x, int y, float pullPerPower,
             float restPull, int width, float topY, float topX, float armX, float armY, float restPower,
             GameScene scene) {
        this.maxPower = maxPower;
        minAngle = Math.min(angleA, angleB);
        maxAngle = Math.max(angleA, angleB);
        this.x = x;
        this.y = y;
        this.pullPerPower = pullPerPower;
        this.restPull = restPull;
        pullY = topY;
        pullX = topX;
        // With gripX at 0, the arm's base P - grip is (x - topX, y), level with the catapult's own
        // y.
        gripY = -topY;
        this.restPower = restPower;
        this.scene = scene;
        power = restPower;
        // Computes direction and pouch for the starting 45 degrees, clamped to the limits.
        setAngle(angle);
    }

    float getPower() {
        return power;
    }

    void rotate(float delta) {
        setAngle(angle + delta);
    }

    void pull(float delta) {
        setPull(power + delta);
    }

    void setAngle(float deg) {
        // Clamped every time, so rotating past a limit stops there and never wraps.
        angle = Math.max(minAngle, Math.min(maxAngle, deg));
        update();
    }

    void setPull(float p) {
        // Power stays within 0..maxPower; pulling past either end is clamped.
        power = Math.max(0.0F, Math.min(maxPower, p));
        update();
    }

    /**
     * Fires the loaded unit from the pouch at power * params[83] units per second, or returns
     * null when nothing is loaded.
     */
    Unit launch() {
        if (loadedType == -1) {
            return null;
        }
        Unit unit = createUnit(loadedType, (int) pouchX, (int) pouchY);
        // Velocity is kept in 4096ths: power 10 with params[83] at 2 gives 20 units per second,
        // 81920 raw along the direction.
        float speed = power * GameScene.params[83] * 4096.0F;
        unit.setVelocity(new FixedVector((int) (dirX * speed), (int) (dirY * speed)));
        // Kept before the arm returns to restPower below.
        storedPower = power;
        // Emptying the pouch makes the next launch return null until a unit is loaded.
        loadedType = -1;
        power = restPower;
        update();
        return unit;
    }

    /**
     * Creates a unit of the given type at whole-unit (x, y), with its own shape (mass 100) and a
     * lifetime of params[4] frames, and adds it to the world.
     */
    Unit createUnit(int type, int x, int y) {
        Shape shape;
        if (type == 39) {
            // Flat, so that it can rest with its centre within 4 units of the floor, where
            // GameScene.kickTether makes it hop.
            shape = Shape.createBox(30, 4);
        } else {
            shape = Shape.createBox(24, 24);
        }
        shape.setMass(100);
        Unit unit = new Unit(x, y, shape);
        unit.setUserData(new Tower(type, GameScene.getUnitStrength(type)));
        unit.lifetime = (int) GameScene.params[4];
        // Added to the world here, so every created unit is simulated whether or not the caller
        // keeps it.
        scene.world.addBody(unit);
        return unit;
    }

    private void update() {
        double rad = Math.toRadians(angle);
        dirX = (float) Math.cos(rad);
        // y up is negative, so the sine is negated: 90 degrees gives (0, -1), straight up.
        dirY = (float) -Math.sin(rad);
        recoilDirX = -dirX;
        recoilDirY = -dirY;
        pullDistance = restPull + power * pullPerPower;
        bandLength = pullDistance;
        // For x 100, topX 10, angle 0 and pullDistance 20 the pouch is at 100 - 10 - 20 = 70,
        // behind P.
        pouchX = x - pullX - dirX * bandLength;
        pouchY = y - pullY - dirY * bandLength;
    }
}
