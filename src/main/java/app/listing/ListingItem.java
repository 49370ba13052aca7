/*
 * Builds a listing from one serialized record of quoted key/value pairs and fills public fields.
 * It then derives an image URL from the photo info and posting id, plus a label that combines date
 * and location. Records with a campaign_id key also fill a CrowdfundingCampaign; other records are
 * read as standard listings. buildPostData turns the parsed fields back into a string of
 * two-letter tags separated by "=_#". Unknown keys, empty values and pairs that don't split into
 * exactly two parts are ignored, leaving defaults in place.
 */
package app.listing;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.AppUtils;
import talmelia.pro.library.crowdfunding.CrowdfundingCampaign;

// A listing shown in a list, parsed either from a standard listing or from a crowdfunding campaign.
public class ListingItem {
    public enum ListingStatus {
        regular,
        flagged,
        deleted,
        expired
    }

    // Title will be truncated to 40 characters including ellipsis.
    private String truncateTitle(String text) {
        // For a 50-character title this gives 37 characters plus "...", 40 in total; a title of
        // exactly 37 characters is returned unchanged. A null title throws.
        if (text.length() > 40-3) {
            return text.substring(0, 40-3) + "...";
        }
        return text;
    }

    public String notes = "";
    public ListingStatus status = ListingStatus.regular;
    public boolean isFeatured = false;
    public boolean isSponsored = false;
    public boolean isDtPosting = false;
    public String dateLocation = "";

    public String title = "";
    public String details = "";
    public String price = "";
    public String postingId = "";
    public String location = "";

    public String imageUrl = "";
    public int serverId = 0;
    public String serverHost = "";
    /**
     * Expected as "number:host"; the constructor splits it to get serverId and serverHost.
     */
    String photoInfo = "";

    public String dateText = "";
    public String extra = "";

    public double latitude = 0;
    public double longitude = 0;
    public int updatedTime = 0;
    public boolean isHidden = false;
    public String listingUrl = "";
    public String category = "";
    public String subcategory = "";
    public String userId = "";
    public String fullName = "";
    public int centerId = 1;
    public boolean isDtListing = false;
    public boolean isCmxListing = false;
    public CrowdfundingCampaign campaign = null;

    public String label = "";
    public int bedrooms = 0;
    public int bathrooms = 0;
    public double amount = 0;
    public int count = 0;

    // Parses a standard listing, or a crowdfunding campaign when the item has a campaign_id.
    public ListingItem(String item) {
        // Example: the input "posting_id":"123","title":"Bike" loses its outer quotes, then splits
        // on "," into posting_id":"123 and title":"Bike, which the parsers split on ":". A value
        // that itself contains "," or ":" breaks this splitting.
        item = item.trim().replaceAll("^\"", "").replaceAll("\"$", "");		// remove leading/trailing double-quote characters
        final String[] keyValuePairs = item.split("\",\"");

        // startsWith catches campaign_id as the first key, whose leading quote was just stripped;
        // contains catches it at any later position.
        if (item.startsWith("campaign_id\":\"") || item.contains("\"campaign_id\":\"")) {
            this.parseCampaign(keyValuePairs);
        } else {
            this.parseListing(keyValuePairs);
        }

        // These checks run after parsing because postingId is only set there.
        this.isDtListing = this.postingId.startsWith("dt_");
        this.isCmxListing = this.postingId.startsWith("cmx_");

        // Prepare the image URL.

        this.serverId = 0;
        this.serverHost = "";

        if (this.photoInfo.contains(":") && this.postingId.length() > 0) {
            final String[] tmpFields = this.photoInfo.split(":");
            if (tmpFields.length == 2 && tmpFields[0].length() > 0 && tmpFields[1].length() > 0) {
                this.serverId = AppUtils.parseIntInRange(tmpFields[0], 0, 0, Integer.MAX_VALUE);
                if (this.serverId > 0) {
                    this.serverHost = tmpFields[1];
                    if (this.isDtListing == false && this.isCmxListing == false) {
                        this.imageUrl = "https://" + this.serverHost + "/ph/" + this.postingId + "/1w";
                    } else if (this.isCmxListing == true) {
                        this.imageUrl = "https://" + this.serverHost + "/cmx/" + this.postingId + "/0/1234";
                    } else {
                        // For dt_ postings the host and path come from the numeric part of the posting id.
                        int tmp = AppUtils.parseIntInRange(this.postingId.replace("dt_", ""), 0, 0, Integer.MAX_VALUE);
                        this.imageUrl = "https://" + AppUtils.imageHost(tmp) + "/ff/" + tmp + "/" + String.format("%04d", tmp % 10000);
                    }
                }
            }
        }

        // Prepare the dateText and dateLocation values.
        String tmp = "";

        // dt_ listings never get a date, so their dateLocation can only be the location.
        if (this.updatedTime > 0 && this.isDtListing == false) {
            this.dateText = AppUtils.formatDateText(this.updatedTime);
            // Uses the default locale and time zone, giving labels such as "Jun 12".
            SimpleDateFormat fmt = new SimpleDateFormat("MMM d");
            String timeString = fmt.format(new Date(((long) this.updatedTime) * 1000));
            tmp = timeString;
        } else {
            this.dateText = "";
        }

        // tmp is empty when no date was formatted, so these branches choose between date plus
        // location, date only and location only; with neither, dateLocation stays "".
        if (this.location.length() > 0 && tmp.length() > 0) {
            this.dateLocation = tmp + " \u2022 " + this.location;		// June 12 • East Louisville - Jeffersontown
        } else if (tmp.length() > 0) {
            this.dateLocation = tmp;			// no location
        } else if (this.location.length() > 0) {
            this.dateLocation = this.location;			// no date
        }
    }

    // Builds the repost data string for this listing.
    public String buildPostData(String archiveList, String notes) {
        final String holder = this.serverId + ":" + AppUtils.orDefault(this.serverHost, "");
        // An empty archiveList falls back to the parsed "category::subcategory", which is
        // "sss::cmx" for campaigns. A null archiveList is not equal to "" and appears as
        // "ct:null".
        final String category = "".equals(archiveList) ? this.category + "::" + this.subcategory : archiveList;
        final String truncatedTile = this.truncateTitle(this.title);			// repost title is truncated

        // Every tag, including the last, ends in "=_#". Only the title, notes, location and extra
        // are URL-encoded; price and category go in raw. ts is the current time in seconds, so two
        // calls can differ. nt uses the notes argument, not the notes field.
        String postData = "id:" + this.postingId + "=_#";
        postData += "ts:" + (System.currentTimeMillis() / 1000) + "=_#";
        postData += "ud:" + this.updatedTime + "=_#";
        postData += "ph:" + holder + "=_#";
        postData += "tt:" + AppUtils.urlEncode(truncatedTile) + "=_#";
        postData += "pr:" + this.price + "=_#";
        postData += "ct:" + category + "=_#";
        postData += "ch:0=_#";
        postData += "ss:1=_#";
        postData += "nt:" + AppUtils.urlEncode(notes) + "=_#";
        postData += "lt:" + this.latitude + "=_#";
        postData += "lg:" + this.longitude + "=_#";
        postData += "lc:" + AppUtils.urlEncode(this.location) + "=_#";
        postData += "ci:1=_#";
        postData += "bd:" + this.bedrooms + "=_#";
        postData += "bt:" + this.bathrooms + "=_#";
        postData += "cm:" + (this.isCmxListing == true ? 1 : 0) + "=_#";
        postData += "ex:" + AppUtils.urlEncode(this.extra) + "=_#";
        return postData;
    }

    private void parseCampaign(String[] tokens) {
        // Campaign fields take listing values: campaign_id goes to campaign.title, the title to
        // campaign.details and the details to campaign.summary.
        this.campaign = new CrowdfundingCampaign();
        this.campaign.imageState = CrowdfundingCampaign.ImageState.IMG_NEEDED;

        // Fixed for every campaign; buildPostData uses these when archiveList is empty.
        this.category = "sss";
        this.subcategory = "cmx";

        for (int index = 0; index < tokens.length; ++index) {
            final String[] field = tokens[index].split("\":\"");
            if (field.length == 2 && field[0].length() > 0 && field[1].length() > 0) {
                if (field[0].equals("campaign_id")) {
                    this.campaign.title = this.postingId = field[1];
                } else if (field[0].equals("title")) {
                    // After decoding, the two-character sequences backslash-r and backslash-n
                    // become real CR and LF characters.
                    this.campaign.details = this.title = AppUtils.decode(field[1]).replace("\\r", "\r").replace("\\n", "\n");
                } else if (field[0].equals("details")) {
                    this.campaign.summary = this.details = AppUtils.decode(field[1]).replace("\\r", "\r").replace("\\n", "\n");
                } else if (field[0].equals("user_id")) {
                    this.campaign.category = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);		// user_id as numeric value
                    this.userId = field[1];
                } else if (field[0].equals("first_created")) {
                    this.campaign.createdAt = AppUtils.parseLongOrDefault(field[1], 0, 0, Long.MAX_VALUE);		// first_created
                } else if (field[0].equals("last_updated")) {
                    this.campaign.updatedAt = AppUtils.parseLongOrDefault(field[1], 0, 0, Long.MAX_VALUE);		// last_updated
                    // The cast truncates timestamps above Integer.MAX_VALUE.
                    this.updatedTime = (int) this.campaign.updatedAt;
                } else if (field[0].equals("funding_goal")) {
                    this.campaign.minPledge = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);		// funding_goal
                } else if (field[0].equals("funding_received")) {
                    this.campaign.maxPledge = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);		// funding_received
                } else if (field[0].equals("n_photos")) {
                    this.campaign.progressPercent = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);		// photo count
                    // photoInfo becomes "count:host", so with n_photos "4" the constructor reads
                    // serverId 4; zero photos leaves no image URL.
                    this.photoInfo = this.campaign.progressPercent + ":" + AppUtils.photoHostForServer(AppUtils.config.photoServer);
                } else if (field[0].equals("hashtags")) {
                    this.campaign.videoUrl = field[1];		// hashtags
                    // buildPostData URL-encodes extra again, so these hashtags are encoded twice
                    // in post data.
                    this.extra = "xtra_hashtags=" + AppUtils.urlEncode(field[1]);		// hashtags in extra area
                } else if (field[0].equals("n_supporters")) {
                    this.campaign.backers = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);		// supporter count
                } else if (field[0].equals("n_views")) {
                    this.campaign.durationDays = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);		// we use durationDays as views count
                }
            }
        }
    }

    // Parses the key/value pairs of a standard listing.
    private void parseListing(String[] tokens) {
        for (int index = 0; index < tokens.length; ++index) {
            final String[] field = tokens[index].split("\":\"");
            if (field.length == 2 && field[0].length() > 0 && field[1].length() > 0) {
                if (field[0].equals("center_id")) {
                    this.centerId = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);
                } else if (field[0].equals("text")) {
                    // Standard listings take their details from the "text" key, while campaigns
                    // use "details".
                    this.details = AppUtils.decode(field[1]).replace("\\r", "\r").replace("\\n", "\n");
                } else if (field[0].equals("title")) {
                    this.title = AppUtils.decode(field[1]);
                } else if (field[0].equals("price")) {
                    // price and extra are kept undecoded; buildPostData sends price raw and
                    // URL-encodes extra.
                    this.price = field[1];
                } else if (field[0].equals("extra")) {
                    this.extra = field[1];
                } else if (field[0].equals("location")) {
                    this.location = AppUtils.decode(field[1]);
                } else if (field[0].equals("notes")) {
                    this.notes = AppUtils.decode(field[1]);
                } else if (field[0].equals("updated")) {
                    this.updatedTime = AppUtils.parseIntInRange(field[1], 0, 0, Integer.MAX_VALUE);
                } else if (field[0].equals("latitude")) {
                    this.latitude = AppUtils.parseDouble(field[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                } else if (field[0].equals("longitude")) {
                    this.longitude = AppUtils.parseDouble(field[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                } else if (field[0].equals("photo_info")) {
                    this.photoInfo = field[1];
                } else if (field[0].equals("posting_id")) {
                    this.postingId = field[1];
                } else if (field[0].equals("full_name")) {
                    this.fullName = field[1];
                } else if (field[0].equals("user_id")) {
                    this.userId = field[1];
                } else if (field[0].equals("listing_url")) {
                    this.listingUrl = field[1];
                } else if (field[0].equals("categ")) {
                    // "sss::apa" fills both fields. "a::b::c" gives three parts and "a::" gives
                    // one, because split drops trailing empty strings; both leave the defaults.
                    final String[] categField = field[1].split("::");
                    if (categField.length == 2) {
                        this.category = categField[0];
                        this.subcategory = categField[1];
                    }
                }
            }
        }
    }
}
