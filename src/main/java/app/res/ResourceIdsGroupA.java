/*
 * Holds a single integer resource id constant.
 */
package app.res;

public abstract class ResourceIdsGroupA {
    public static final int resourceId = 2131623936;
}
