/*
 * Declares an empty interface with no methods to implement.
 */
package app.res;

public interface MarkerInterface {
}
