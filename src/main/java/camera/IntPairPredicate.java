/*
 * Single-method callback that tests a pair of int values and returns a boolean.
 */
package camera;

public interface IntPairPredicate {
    boolean test(int a, int b);
}
