package luma;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Carries out the menu command or end-of-level choice that a yes/no dialog confirms. The id is
 * the menu id of the command (40 when the campaign is already complete), or 101..105 for the
 * end-of-level dialogs (102 for the one that closes the campaign).
 */
class MenuActionListener implements DialogListener {
    private final LumaCanvas canvas;
    private final int actionId;

    /**
     * owner is not kept.
     */
    MenuActionListener(LumaCanvas canvas, LumaCanvas owner, int actionId) {
        this.canvas = canvas;
        this.actionId = actionId;
    }

    public void onResult(int result) {
        // The dialog ends first, because the canvas repeats onResult every frame while a result
        // stands.
        canvas.resetDialog();
        switch (actionId) {
            case 101:
            case 103:
            case 104:
            case 105:
                // Yes on 105 replays the current level by its file name.
                if (result == 1 && actionId == 105) {
                    LumaCanvas.startLevelNamed(canvas, LumaCanvas.levels[canvas.levelIndex].fileName);
                } else if (result == 1 || actionId == 105) {
                    // the next level after a win, the main menu after a loss
                    canvas.playField.onContinue();
                } else {
                    // No after a win returns to the main menu, state 10.
                    canvas.setState(10);
                }
                return;
            case 102:
                canvas.setState(40);
                return;
            case 40:
                if (result == 1) {
                    // Yes clears the career, then goes to state 35.
                    LumaCanvas.clearCareer(canvas);
                    canvas.setState(35);
                } else {
                    canvas.setState(10);
                }
                return;
            default:
                break;
        }
        // Every remaining command acts only on yes.
        if (result != 1) {
            return;
        }
        switch (actionId) {
            case 31:
                // From the main menu this opens the more-games pages. From their last page it
                // opens the web page, then quits as Exit does.
                if (canvas.gameState != 39) {
                    canvas.setState(39);
                    break;
                }
                try {
                    // A failed request is ignored, so the application still quits below.
                    canvas.app.platformRequest(canvas.app.getAppProperty("MIDlet-Info-URL"));
                } catch (ConnectionNotFoundException e) {
                }
                // falls through
            case 23:
                canvas.destroy();
                canvas.app.notifyDestroyed();
                break;
            case 35:
                LumaCanvas.resetCareer(canvas);
                break;
            case 46:
                LumaCanvas.startLevelNamed(canvas, LumaCanvas.levels[canvas.levelIndex].fileName);
                break;
            case 47:
                canvas.setState(20);
                break;
            case 51:
                canvas.setState(10);
                break;
            default:
                break;
        }
    }
}
