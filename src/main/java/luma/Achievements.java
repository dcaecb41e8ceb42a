package luma;

/**
 * Holds the tracker built last; it stays null until one is constructed.
 */
final class Achievements {
    /**
     * The canvas's tracker. The AchievementTracker constructor sets it.
     */
    static AchievementTracker instance;
}
