/*
 * Holds three integer resource id constants as static finals.
 */
package app.res;

public abstract class ResourceIdsGroupC {
    public static final int firstResourceId = 2131886120;
    public static final int thirdResourceId = 2131886827;
    public static final int secondResourceId = 2131886121;
}
