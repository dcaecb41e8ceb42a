package luma;

/**
 * A rising score text at a world point. GameScene fills and moves it; it shows while ttl > 0.
 */
final class FloatingLabel {
    String text;
    int ttl;
    int x;
    int y;
    int dx;
    int dy;

    /**
     * The scene is not kept; every number starts at 0, so a new label is inactive.
     */
    FloatingLabel(GameScene scene) {
    }

    boolean isActive() {
        return ttl > 0;
    }
}
