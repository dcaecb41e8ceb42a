package luma;

import java.util.Vector;

/**
 * The unlocked achievements, kept as one record of '0' and '1' characters in the store
 * "ACHIEVENTS". An unlock is saved at once, and it is announced by the next update outside a
 * dialog, because unlock may run inside the physics callback.
 */
final class AchievementTracker {
    private static final String STORE = "ACHIEVENTS";

    boolean[] values;
    private LumaCanvas canvas;
    private Vector pending = new Vector();

    AchievementTracker(LumaCanvas canvas, int count) {
        this.canvas = canvas;
        this.values = new boolean[count];
        reset();
        Achievements.instance = this;
    }

    static String label(int i) {
        // Keys count from 1 and are padded to two digits: index 0 reads LUMA_ACHIEVEMENT_01 and
        // index 9 reads LUMA_ACHIEVEMENT_10.
        return Localizer.get("LUMA_ACHIEVEMENT_" + (i < 9 ? "0" : "") + (i + 1));
    }

    void unlock(int i) {
        // A second unlock of the same index neither saves again nor queues another announcement.
        if (values[i]) {
            return;
        }
        values[i] = true;
        save();
        pending.addElement(label(i));
    }

    void update() {
        // At most one announcement per update, and only while no dialog is open, so queued unlocks
        // show one after another.
        if (!pending.isEmpty() && !canvas.dialogOpen) {
            String name = (String) pending.elementAt(0);
            pending.removeElementAt(0);
            canvas.showDialog(Localizer.get("MID_OM_ACHIEVEMENTS"), name, canvas.screenWidth >> 1, canvas.screenHeight >> 1, 0, "", Localizer.get("LUMA_MENU_CLOSE"), "", -1, -1, new MenuActionListener(canvas, canvas, 54));
        }
    }

    /**
     * Reloads the values from the store. Missing records read as locked.
     */
    void reset() {
        canvas.openStore(STORE);
        Vector records = canvas.readRecords();
        canvas.closeStore();
        // A shorter or missing record leaves the remaining indexes locked.
        String flags = records.isEmpty() ? "" : (String) records.elementAt(0);
        for (int i = 0; i < values.length; i++) {
            values[i] = i < flags.length() && flags.charAt(i) == '1';
        }
    }

    void save() {
        StringBuffer flags = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            flags.append(values[i] ? '1' : '0');
        }
        // Deleting first keeps the flags the only record in the store, which is the one reset
        // reads.
        LumaCanvas.deleteStore(STORE);
        canvas.openStore(STORE);
        canvas.addRecord(flags.toString());
        canvas.closeStore();
    }

    void clear() {
        for (int i = 0; i < values.length; i++) {
            values[i] = false;
        }
    }
}
