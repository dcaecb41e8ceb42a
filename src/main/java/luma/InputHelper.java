package luma;

/**
 * Maps the phone's soft-key codes to the canvas's own codes: -201 for the left soft key and -202
 * for the right one.
 */
final class InputHelper {
    private static LumaCanvas canvas;

    static void attach(LumaCanvas c) {
        canvas = c;
    }

    static int mapKey(int keyCode) {
        // The two soft keys become the canvas codes; every other code passes through unchanged.
        if (keyCode == -6) {
            return -201;
        }
        if (keyCode == -7) {
            return -202;
        }
        return keyCode;
    }
}
