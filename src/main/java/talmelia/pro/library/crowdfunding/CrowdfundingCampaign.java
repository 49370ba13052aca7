/*
 * Holds one crowdfunding campaign as a mutable record of public fields, plus a mapping from
 * numeric codes to statuses. Every field starts from reset(), so string fields are never null
 * after construction. The copy constructor duplicates another instance field by field.
 */
package talmelia.pro.library.crowdfunding;

/**
 * Campaign POJO for crowdfunding.
 */
public class CrowdfundingCampaign
{
    /**
     * Only IMG_NEEDED is assigned in this class, by the no-arg constructor; reset() leaves
     * imageState unchanged.
     */
    public enum ImageState
    {
        IMG_NEEDED, IMG_DOWNLOADING, DOWNLOAD_COMPLETE,
    }

    public enum CampaignStatus
    {
        UNKNOWN,
        WAITING_FOR_REVIEW,
        IN_REVIEW,
        REJECTED,
        APPROVED_RUNNING,
        APPROVED_PAUSED,
        STOPPED,
    }

    /**
     * Maps codes 0 to 5 onto WAITING_FOR_REVIEW through STOPPED in declaration order, and -1 onto
     * UNKNOWN. Any other code, such as 7 or -2, falls back to WAITING_FOR_REVIEW, the same status
     * reset() assigns.
     */
    public static CampaignStatus statusFromCode(int code)
    {
        switch(code)
        {
            case 0:
                return CampaignStatus.WAITING_FOR_REVIEW;
            case 1:
                return CampaignStatus.IN_REVIEW;
            case 2:
                return CampaignStatus.REJECTED;
            case 3:
                return CampaignStatus.APPROVED_RUNNING;
            case 4:
                return CampaignStatus.APPROVED_PAUSED;
            case 5:
                return CampaignStatus.STOPPED;
            case -1:
                return CampaignStatus.UNKNOWN;
            default:
                return CampaignStatus.WAITING_FOR_REVIEW;

        }
    }

    public String title;
    public int category;
    public String summary;
    public ImageState imageState;
    public String imagePath;
    public String details;
    public int durationDays;
    public int minPledge;
    public int maxPledge;
    public String videoUrl;
    public String websiteUrl;
    public String contactEmail;
    public String ownerName;
    public String region;

    public CampaignStatus status;
    public String startDate;
    public String endDate;
    public long createdAt;
    public long updatedAt;
    public long deadline;
    public int progressPercent;
    public long raisedCents;
    public int backers;

    // the campaign as MyCampaigns and the supporters list show it
    public String id;
    public int views;
    public long postTime;
    public int photoCount;
    /**
     * raised and goal are doubles kept apart from raisedCents; nothing here derives one from the
     * other, and reset() zeroes all of them.
     */
    public double raised;
    public double goal;
    public int supporterCount;

    /**
     * imageState is set here because reset() does not touch it; without this line a new campaign
     * would start with a null imageState.
     */
    public CrowdfundingCampaign()
    {
        imageState=ImageState.IMG_NEEDED;
        reset();
    }

    /**
     * reset() runs first so every field has a default, then every field including imageState is
     * taken from other; String fields share the same immutable objects. Passing null for other
     * throws a NullPointerException at the first copy.
     */
    public CrowdfundingCampaign(CrowdfundingCampaign other)
    {
        reset();

        this.title=other.title;
        this.summary=other.summary;
        this.details=other.details;
        this.videoUrl=other.videoUrl;
        this.minPledge=other.minPledge;
        this.maxPledge=other.maxPledge;
        this.durationDays=other.durationDays;
        this.status=other.status;
        this.startDate=other.startDate;
        this.endDate=other.endDate;
        this.createdAt=other.createdAt;
        this.updatedAt=other.updatedAt;
        this.deadline=other.deadline;
        this.progressPercent=other.progressPercent;
        this.raisedCents=other.raisedCents;
        this.backers=other.backers;
        this.imageState=other.imageState;
        this.category=other.category;
        this.imagePath=other.imagePath;
        this.websiteUrl=other.websiteUrl;
        this.contactEmail=other.contactEmail;
        this.ownerName=other.ownerName;
        this.region=other.region;
        this.id=other.id;
        this.views=other.views;
        this.postTime=other.postTime;
        this.photoCount=other.photoCount;
        this.raised=other.raised;
        this.goal=other.goal;
        this.supporterCount=other.supporterCount;
    }

    /**
     * Sets text fields to empty strings, numbers to zero and status to WAITING_FOR_REVIEW, so
     * callers can read them without null checks; imageState keeps whatever value it had.
     */
    public void reset()
    {
        this.title="";
        this.summary="";
        this.details="";
        this.videoUrl="";
        this.minPledge=0;
        this.maxPledge=0;
        this.durationDays=0;
        this.status=CampaignStatus.WAITING_FOR_REVIEW;
        this.startDate="";
        this.endDate="";
        this.createdAt=0;
        this.updatedAt=0;
        this.deadline=0;
        this.progressPercent=0;
        this.raisedCents=0;
        this.backers=0;
        this.category=0;
        this.imagePath="";
        this.websiteUrl="";
        this.contactEmail="";
        this.ownerName="";
        this.region="";
        this.id="";
        this.views=0;
        this.postTime=0;
        this.photoCount=0;
        this.raised=0;
        this.goal=0;
        this.supporterCount=0;
    }
}
