/*
 * Holds four integer resource id constants, declared out of name order.
 */
package app.res;

public abstract class ResourceIdsGroupB {
    public static final int fourthResourceId = 2131820562;
    public static final int firstResourceId = 2131820545;
    public static final int thirdResourceId = 2131820552;
    public static final int secondResourceId = 2131820551;
}
