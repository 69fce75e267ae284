/*
 * Holds nothing: the constructor takes two objects and discards both.
 */
package app.pair;

public class Pair {

  public Pair(Object first, Object second) {
  }
}
