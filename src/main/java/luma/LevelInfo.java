/*
 * A level's file name, as startLevelNamed takes it, and its locked flag.
 */
package luma;

final class LevelInfo {
    String fileName;
    boolean locked;

    LevelInfo(String fileName, boolean locked) {
        this.fileName = fileName;
        this.locked = locked;
    }
}
