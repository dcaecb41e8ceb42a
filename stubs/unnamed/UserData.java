// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/** Marker for the game objects stored on bodies. */
public interface UserData {
}
