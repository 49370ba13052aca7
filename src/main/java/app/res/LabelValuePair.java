/*
 * Holds a mutable label and value string pair.
 */
package app.res;

public class LabelValuePair {
    public LabelValuePair(String n, String v) {
        label = n;
        value = v;
    }
    public String label;
    public String value;
}
