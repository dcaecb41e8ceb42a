package luma;

/**
 * Closes the dialog that ends the campaign and leaves play for the fire screen.
 */
final class CloseAction extends MenuActionListener {
    CloseAction(LumaCanvas canvas) {
        // Id 102 sets state 40 whichever button was pressed.
        super(canvas, canvas, 102);
    }
}
