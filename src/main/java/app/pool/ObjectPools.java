/*
 * Builds object pools from a maximum size and a factory, and every pool made here shares the
 * single static ObjectResetter POOL.
 */
package app.pool;

import android.support.v4.media.session.j_2;

import support.ObjectResetter;

public abstract class ObjectPools {

  public static final ObjectResetter POOL = new ObjectResetter(24);

  public static <T> j_2 createPool(
      int maxSize,
      ObjectFactory<T> objectFactory
  ) {
    return new j_2(
        new androidx.core.util.d_2(maxSize),
        objectFactory,
        POOL,
        16
    );
  }
}
