package luma;

/**
 * An explosion (kind 0) or hit (kind 1) animation at a world point. GameScene advances frame.
 */
final class Popup {
    int x;
    int y;
    int kind;
    int frame;
    private int frameCount;

    Popup(int x, int y, int frameCount, int kind) {
        this.x = x;
        this.y = y;
        this.frameCount = frameCount;
        this.kind = kind;
    }

    boolean isActive() {
        // frame starts at 0, so a popup with frameCount 0 is never active.
        return frame < frameCount;
    }
}
