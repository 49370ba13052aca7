/*
 * Plain data holder for one supporter payment. Its string fields start as empty strings rather
 * than null.
 */
package model;

/** One payment to a campaign, as the supporters list shows it. imageState -1: the photo failed to load. */
public class Supporter {
    public String campaignId = "", transactionId = "", comment = "", location = "", name = "", currency = "";
    public int userId, supporterId, imageState;
    public boolean refunded;
    public long timestamp;
    public double amountValue, grossAmount, paypalFee, platformFees, netAmount;
}
