package luma;

/**
 * MenuActionListener and its subclasses implement this for the canvas's dialogs.
 */
interface DialogListener {
    /**
     * result is 1 for yes, 2 for no and 3 for the third button. The canvas calls this every frame
     * while a result stands, so an implementation ends the dialog before it acts.
     */
    void onResult(int result);
}
