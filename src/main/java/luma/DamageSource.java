package luma;

import unnamed.UserData;

/**
 * User data of a body that hurts the enemies it touches: damage scales with power (100 = normal).
 */
class DamageSource implements UserData {
    int type;
    int power;

    /**
     * Both values are stored as given; nothing here checks their range.
     */
    DamageSource(int type, int power) {
        this.type = type;
        this.power = power;
    }
}
