/*
 * Builds androidx Pools backed by a SynchronizedPool and wrapped in FactoryPool. The wrapper
 * creates objects on demand when the pool is empty and resets them on release. Poolable objects
 * carry a PoolState whose recycled flag is cleared on acquire and set on release. createPool
 * serves Poolable types with a reset that does nothing, and createListPool serves ArrayLists that
 * are cleared on release, keeping up to 20 by default.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

import java.util.ArrayList;
import java.util.List;

public final class ObjectPools {
  public interface Poolable {

    PoolState getPoolState();
  }

  public interface Factory<T> {
    T create();
  }

  public interface Resetter<T> {
    void reset(T object);
  }

  /**
   * Wraps another pool. Objects come from its acquire() or, if that gives null, from the factory. Each
   * object is reset before it goes back through the wrapped release().
   */
  private static final class FactoryPool<T> implements Pool<T> {
    private final Pool<T> pool;
    private final Factory<T> factory;
    private final Resetter<T> resetter;

    FactoryPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // The wrapped pool gives null when it holds no free object.
      T result = this.pool.acquire();
      // acquire() yields null only when the wrapped pool and the factory both give null.
      if (result == null) {
        result = this.factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // A Poolable is marked as in use before it is handed out.
      if ((result instanceof Poolable)) {
        ((Poolable) result).getPoolState().setRecycled(false);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The recycled flag is set first, then the object is reset, so anything sitting in the
      // wrapped pool is already cleared.
      if ((instance instanceof Poolable)) {
        ((Poolable) instance).getPoolState().setRecycled(true);
      }
      this.resetter.reset(instance);
      // A SynchronizedPool returns false when it is full; the object is still reset but is not
      // kept.
      return this.pool.release(instance);
    }
  }

  /**
   * One shared instance ignores its argument, so the unchecked cast in noOpResetter is harmless
   * for any T.
   */
  private static final Resetter<Object> NO_OP_RESETTER = new Resetter() {
    public void reset(Object object) {}
  };

  private static <T> Resetter<T> noOpResetter() {
    return (Resetter<T>) NO_OP_RESETTER;
  }

  private static <T extends Poolable> Pool<T> createPoolWithNoOpResetter(
    Pool<T> pool, Factory<T> factory) {
    return newFactoryPool(pool, factory, noOpResetter());
  }

  private static <T> Pool<T> newFactoryPool(
    Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPool(pool, factory, resetter);
  }

  public static <T extends Poolable> Pool<T> createPool(int size, Factory<T> factory) {
    // size caps how many released objects are kept; SynchronizedPool rejects a size of 0 or less.
    return createPoolWithNoOpResetter(new SynchronizedPool(size), factory);
  }

  public static <T> Pool<List<T>> createListPool() {
    return createListPool(20);
  }

  public static <T> Pool<List<T>> createListPool(int maxSize) {
    return newFactoryPool(new SynchronizedPool(maxSize), new Factory<List<T>>() {
      public List<T> create() {
        return new ArrayList();
      }
    }, new Resetter<List<T>>() {
      public void reset(List<T> list) {
        // Clearing here means the next acquire gets an empty list.
        list.clear();
      }
    });
  }
}
