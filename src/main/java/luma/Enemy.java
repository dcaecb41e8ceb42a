package luma;

/**
 * User data of a block (types 0..7) or an air enemy (types 8..23). Blocks and enemies hurt
 * enemies too, through the power GameScene passes.
 */
final class Enemy extends DamageSource {
    int health;
    int maxHealth;
    int score;
    int bonusScore;
    /** Animation state of the boss types 13..15. */
    int state;

    Enemy(int health, int score, int bonusScore, int type, int power) {
        super(type, power);
        this.health = health;
        // maxHealth keeps the starting health, so health below it shows the enemy has been hit.
        this.maxHealth = health;
        this.score = score;
        this.bonusScore = bonusScore;
    }
}
