// Stand-in for the phone's 3D API (JSR-184): lets the game run in the emulator and draws nothing.
package javax.microedition.m3g;

/**
 * Extends Object directly; the real Node is a Transformable.
 */
public abstract class Node {
}
