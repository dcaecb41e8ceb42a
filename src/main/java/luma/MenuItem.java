package luma;

/**
 * One row of a Menu. Flag bits: 1 shown, 2 selectable, 4 fires its id on left, 8 fires its id on
 * right, 0x10 blinks.
 */
final class MenuItem {
    /**
     * Bits combine: 3 is a row that is shown and selectable.
     */
    byte flags;
    String label;
    byte id;
    byte iconId;
    int labelWidth;
    int prevIndex;
    int nextIndex;
    int drawX;
    int drawY;

    MenuItem(Menu owner) {
    }
}
