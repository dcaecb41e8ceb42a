package luma;

/**
 * User data of a player unit (types 24..41).
 */
final class Tower extends DamageSource {

    Tower(int type, int power) {
        // Launcher.createUnit passes the unit type and its strength from
        // GameScene.getUnitStrength.
        super(type, power);
    }
}
