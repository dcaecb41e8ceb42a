// A small replacement of the 2D physics library the game was written against,
// written from the calls the game makes (package luma). It is not the original library.
package unnamed;

/** Called by World.step() once per body that has contacts, with the Body as the source. */
public interface ContactListener {
    void onContact(Object source);
}
