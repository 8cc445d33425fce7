/*
 * Single-method contract for an object that reports an integer length.
 */
package app.io;

public interface LengthProvider {
   int length();
}
