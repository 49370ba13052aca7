/*
 * Holds mutable result fields with "", zero and "n/a" defaults, so none start null.
 */
package app.res;

public class ResultDetails {
    public ResultDetails() {

    }

    public String title = "";
    public String subtitle = "";
    public int count = 0;
    public String status = "n/a";
    public long startTime = 0;
    public long endTime = 0;
    public long durationMillis = 0;
}
