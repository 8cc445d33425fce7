/*
 * Creates a new object on each call; ObjectPools.createPool takes one as its factory.
 */
package app.pool;

public interface ObjectFactory<T> {

  T create();
}
