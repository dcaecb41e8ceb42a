package luma;

/**
 * The end-of-level dialog: 101 and 103 go on to the next level, 104 only quits, 105 replays. The
 * other button returns to the main menu.
 */
final class DialogAction extends MenuActionListener {
    DialogAction(LumaCanvas canvas, int actionId) {
        // Ids outside 101..105 go on to the menu commands instead.
        super(canvas, canvas, actionId);
    }
}
