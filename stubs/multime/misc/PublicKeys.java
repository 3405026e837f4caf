/*
 * Stand-in for the MultiME runtime's key callbacks: a Canvas that passes its keys through the
 * global key hooks receives them back here.
 */
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyRepeated(int keyCode);

    void __keyReleased(int keyCode);
}
