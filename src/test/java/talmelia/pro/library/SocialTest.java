package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.listing.ListingItem;
import app.util.AppUtils;
import standin.BlockRoutes;
import standin.ListingRoutes;
import standin.PeopleRoutes;
import standin.StandInServer;
import standin.Store;
import standin.StoryRoutes;

/**
 * Every test starts its own server and signs in its own viewer; settle() ends any screen's loading
 * before the next test begins.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /** A screen this test opened may still be loading: its work ends here, not in the next test's setup. */
    @After
    public void settle() throws Exception {
        TestServer.settle();
    }

    /** A story by the user on the stand-in, with comments "id:uid:time:name:text". */
    private static StoryRoutes.Story story(Store.User poster, String text, String... comments) {
        // The id comes from nanoTime so stories seeded by different tests do not replace each
        // other in the shared map.
        StoryRoutes.Story s = new StoryRoutes.Story();
        s.id = "s" + System.nanoTime();
        s.text = text;
        s.userId = poster.id;
        // The timestamp is in seconds, one hour before now.
        s.timestamp = System.currentTimeMillis() / 1000 - 3600;
        // Each comment gets a 1-based id in front, so "7:1:Kim:first" is stored as
        // "1:7:1:Kim:first".
        for (int i = 0; i < comments.length; i++) s.comments.add((i + 1) + ":" + comments[i]);
        // These helpers guard both the stories and follows maps with the stories map's monitor.
        synchronized (StoryRoutes.stories) {
            StoryRoutes.stories.put(s.id, s);
        }
        return s;
    }

    private static void follow(Store.User who, Store.User whom) {
        synchronized (StoryRoutes.stories) {
            // Ids are kept as strings in an insertion-ordered set, so following the same user
            // twice changes nothing.
            StoryRoutes.follows.computeIfAbsent("" + who.id, k -> new LinkedHashSet<>()).add("" + whom.id);
        }
    }

    private static Set<String> followsOf(Store.User who) {
        synchronized (StoryRoutes.stories) {
            // Returns a copy taken under the lock, so a polling check reads a stable snapshot.
            return new LinkedHashSet<>(StoryRoutes.follows.getOrDefault("" + who.id, new LinkedHashSet<>()));
        }
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        // Null when the position is not laid out, such as a row that is scrolled off screen.
        return h == null ? null : h.itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void clickDialog(int which) {
        // Reads the newest dialog Robolectric has seen, so the dialog must be shown (the looper
        // idled) before this is called.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(which).performClick();
    }

    @Test
    public void aUsersPageShowsStoriesAndListingsAndFollowsLikesReportsAndBlocks() throws Exception {
        StandInServer server = TestServer.start();
        Store.User pat = PeopleTestUser.add(server, "Pat Poster", true);
        Store.User kim = PeopleTestUser.add(server, "Kim Fan", true);
        // Three comments by Kim, which the page shows as "3 comments".
        StoryRoutes.Story s = story(pat, "Fresh bread today", kim.id + ":1:Kim:first", kim.id + ":2:Kim:second", kim.id + ":3:Kim:third");
        follow(kim, pat);
        Map<String, String> f = new HashMap<>();
        // The '%' and '+' must come through unchanged in the listing row's title.
        f.put("title", "Bikes 50% off + tax");
        f.put("text", "two bikes");
        f.put("price", "120");
        f.put("categ", "sss::bia");
        f.put("user_id", "" + pat.id);
        String postingId = ListingRoutes.addListing(f);
        Store.User me = PeopleTestUser.signIn(server, "Val Viewer", true);
        AppUtils.lastFollowingFetch = 0;

        UsersStoriesAndListings screen = Robolectric.buildActivity(UsersStoriesAndListings.class,
                new Intent().putExtra("user_id", pat.id).putExtra("first_name", "Pat")).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Row 0 is the profile header and row 1 the only story; the wait lasts until the story
        // text and Kim's follow ("1 follower") are both bound.
        TestServer.waitFor(() -> text(row(list, 1), R.id.story_text).length() > 0 && text(row(list, 0), R.id.followers_text).startsWith("1 "), 0);
        View header = row(list, 0), storyRow = row(list, 1);
        assertEquals("1 follower", text(header, R.id.followers_text));
        assertEquals("0 following", text(header, R.id.following_text));
        assertEquals("Fresh bread today", text(storyRow, R.id.story_text));
        assertEquals("3 comments", text(storyRow, R.id.comment_count_text));
        // The listing sits at position 2, after the single story, and has to be scrolled into view
        // before it is bound.
        list.scrollToPosition(2);
        TestServer.waitFor(() -> row(list, 2) != null && text(row(list, 2), R.id.listing_title).length() > 0
                && screen.imageStates.get(postingId) == app.util.PhotoItem.DownloadState.DOWNLOAD_COMPLETE, 0);
        assertEquals("Bikes 50% off + tax", text(row(list, 2), R.id.listing_title));
        // The price "120" is shown with a dollar sign.
        assertEquals("$120", text(row(list, 2), R.id.listing_price));
        row(list, 2).performClick();
        assertEquals(CProListingDisplay.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Opening a listing also records its posting id in AppUtils.listingIds.
        assertEquals(postingId, AppUtils.listingIds.get(0));
        // an image evicted from the cache is loaded again: the key is the posting id, not a story index
        screen.bitmapCache.put(postingId, android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888));
        // Fifty other entries push the posting's bitmap out of the cache, and its state goes back
        // to IMG_NEEDED.
        for (int i = 0; i < 50; i++) screen.bitmapCache.put("x" + i, android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        assertEquals(app.util.PhotoItem.DownloadState.IMG_NEEDED, screen.imageStates.get(postingId));
        // The story's photo state stays complete, so the eviction touched only the entry keyed by
        // the posting id.
        assertEquals(app.util.PhotoItem.DownloadState.DOWNLOAD_COMPLETE, ((app.util.PhotoItem) screen.stories.get(0)).state);
        // the page's opening requests, its following-list refresh too, answer before the user follows
        TestServer.settle();
        list.scrollToPosition(0);
        // Scrolling back can rebind rows to new views, so the header and story row are looked up
        // again.
        TestServer.waitFor(() -> row(list, 0) != null && row(list, 1) != null, 0);
        header = row(list, 0);
        storyRow = row(list, 1);

        // follow and like
        header.findViewById(R.id.follow_button).performClick();
        storyRow.findViewById(R.id.like_button).performClick();
        TestServer.waitFor(() -> followsOf(me).contains("" + pat.id) && s.likes.contains("" + me.id), 0);
        // AppUtils.following holds followed ids wrapped in colons, such as ":12:" for one user.
        assertEquals(":" + pat.id + ":", AppUtils.following);
        // Kim's follow plus this one makes two.
        assertEquals("2 followers", text(row(list, 0), R.id.followers_text));

        // the links: all comments, followers
        ShadowActivity shadow = shadowOf(screen);
        row(list, 1).findViewById(R.id.open_comments_button).performClick();
        assertEquals(AllStoryComments.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        row(list, 0).findViewById(R.id.followers_button).performClick();
        Intent followers = shadow.getNextStartedActivity();
        assertEquals(Followers.class.getName(), followers.getComponent().getClassName());
        // followingOrFollowers 1 opens the followers list; 0 opens the following list, as the
        // Followers test shows.
        assertEquals(1, followers.getIntExtra("followingOrFollowers", -1));

        // report, then block
        row(list, 0).findViewById(R.id.report_button).performClick();
        // Runs the click so the confirmation dialog exists before clickDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(() -> PeopleRoutes.reportedUsers.containsKey("" + pat.id), 0);
        row(list, 0).findViewById(R.id.block_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Blocking finishes the page; BlockRoutes keys blocks by the int ids, not by strings.
        TestServer.waitFor(() -> screen.isFinishing() && BlockRoutes.blocked.getOrDefault(me.id, new LinkedHashSet<>()).contains(pat.id), 0);

        // a followed user's page reports the view
        Robolectric.buildActivity(UsersStoriesAndListings.class, new Intent().putExtra("user_id", pat.id).putExtra("first_name", "Pat")).setup();
        // Opening the page again records the viewer in PeopleRoutes.profileViews.
        TestServer.waitFor(() -> PeopleRoutes.profileViews.getOrDefault("" + pat.id, new LinkedHashSet<>()).contains("" + me.id), 0);
    }

    @Test
    public void aCampaignOnAUsersPageIsReadAsACampaign() throws Exception {
        StandInServer server = TestServer.start();
        Store.User pat = PeopleTestUser.add(server, "Pat Poster", true);
        Map<String, String> f = new LinkedHashMap<>();
        // With campaign_id set, the entry must come back as a campaign rather than a plain
        // listing.
        f.put("campaign_id", "4711");
        f.put("title", "Community garden");
        f.put("details", "Seeds and tools");
        f.put("user_id", "" + pat.id);
        ListingRoutes.addListing(f);
        PeopleTestUser.signIn(server, "Val Viewer", true);

        UsersStoriesAndListings screen = Robolectric.buildActivity(UsersStoriesAndListings.class,
                new Intent().putExtra("user_id", pat.id).putExtra("first_name", "Pat")).setup().get();
        TestServer.waitFor(() -> screen.listings.size() > 0, 0);
        ListingItem item = (ListingItem) screen.listings.get(0);
        assertNotNull(item.campaign);
        // The campaign id becomes the item's postingId.
        assertEquals("4711", item.postingId);
        assertEquals("Community garden", item.title);
        assertEquals("Seeds and tools", item.details);
    }

    @Test
    public void followersListsOwnAndOthersAndFollowsBack() throws Exception {
        StandInServer server = TestServer.start();
        Store.User ann = PeopleTestUser.add(server, "Ann Able", true);
        Store.User bob = PeopleTestUser.add(server, "Bob Baker", true);
        Store.User pat = PeopleTestUser.signIn(server, "Pat Poster", true);
        follow(ann, pat);
        follow(bob, pat);
        // Cleared so that no one counts as followed and each row offers its follow button.
        AppUtils.following = "";

        // With no extras, the screen lists the signed-in user's own followers.
        Followers own = Robolectric.buildActivity(Followers.class).setup().get();
        RecyclerView list = own.findViewById(R.id.RECYCLER_VIEW);
        TestServer.waitFor(() -> row(list, 1) != null && !text(row(list, 0), R.id.NAME_TEXT).isEmpty() && !text(row(list, 1), R.id.NAME_TEXT).isEmpty(), 0);
        // The order of Ann and Bob is not fixed, so Ann's position is taken from the first row's
        // name.
        int annAt = text(row(list, 0), R.id.NAME_TEXT).equals("Ann") ? 0 : 1;
        View annRow = row(list, annAt);
        assertEquals("Ann", text(annRow, R.id.NAME_TEXT));
        assertEquals("0 followers", text(annRow, R.id.FOLLOWERS_COUNT));
        // Ann follows only Pat and has no followers yet.
        assertEquals("1 following", text(annRow, R.id.FOLLOWING_COUNT));
        annRow.findViewById(R.id.FOLLOW_BUTTON).performClick();
        TestServer.waitFor(() -> followsOf(pat).contains("" + ann.id), 0);
        // Following back shows the followed label on Ann's row.
        assertEquals(View.VISIBLE, row(list, annAt).findViewById(R.id.FOLLOWED_LABEL).getVisibility());

        // another user's following list
        Followers others = Robolectric.buildActivity(Followers.class, new Intent().putExtra("user_id", ann.id)
                .putExtra("first_name", "Ann").putExtra("followingOrFollowers", 0)).setup().get();
        // followingOrFollowers 0 with a first name gives the "is following" title for that user.
        assertEquals("Ann is following", ((TextView) others.findViewById(R.id.TITLE_TEXT)).getText().toString());
        RecyclerView list2 = others.findViewById(R.id.RECYCLER_VIEW);
        TestServer.waitFor(() -> row(list2, 0) != null && text(row(list2, 0), R.id.NAME_TEXT).equals("Pat"), 0);
        // Ann follows only Pat, so the list holds exactly one row.
        assertEquals(1, list2.getAdapter().getItemCount());
    }

    @Test
    public void followingUnfollowsBySwipeAndByDialog() throws Exception {
        StandInServer server = TestServer.start();
        Store.User xia = PeopleTestUser.add(server, "Xia Xu", true);
        Store.User yan = PeopleTestUser.add(server, "Yan Yu", true);
        Store.User me = PeopleTestUser.signIn(server, "Mo Me", true);
        follow(me, xia);
        follow(me, yan);
        // Cleared so the list and AppUtils.following are filled again from the server's follows.
        AppUtils.following = "";

        Following screen = Robolectric.buildActivity(Following.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.followingList);
        TestServer.waitFor(() -> row(list, 1) != null && text(row(list, 1), R.id.nameText).equals("Yan"), 0);
        // Xia's row counts one follower: the signed-in user.
        assertEquals("1 follower", text(row(list, 0), R.id.followingsText));

        // swipe the first row away: one removal, one row left
        ((Following.FollowingAdapter) list.getAdapter()).onItemSwiped(0);
        TestServer.waitFor(() -> followsOf(me).size() == 1 && row(list, 0) != null && row(list, 1) == null, 0);
        assertEquals("Yan", text(row(list, 0), R.id.nameText));
        // Removing Xia also rewrites AppUtils.following to hold only Yan.
        assertEquals(":" + yan.id + ":", AppUtils.following);

        // the last one by the dialog
        row(list, 0).findViewById(R.id.unfollowButton).performClick();
        // Shows the confirmation dialog before its OK button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestServer.waitFor(() -> followsOf(me).isEmpty(), 0);
        assertEquals("", AppUtils.following);
        assertEquals(0, list.getAdapter().getItemCount());
        // Once the last row is gone, the empty view is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void allStoryCommentsPagesTheThreadAndOpensACommentersPage() throws Exception {
        StandInServer server = TestServer.start();
        Store.User pat = PeopleTestUser.add(server, "Pat Poster", true);
        Store.User kim = PeopleTestUser.add(server, "Kim Fan", true);
        StoryRoutes.Story s = story(pat, "Fresh bread today", kim.id + ":1:Kim:first", kim.id + ":2:Kim:second", kim.id + ":3:Kim:third");
        PeopleTestUser.signIn(server, "Val Viewer", true);

        ActivityController<AllStoryComments> opened = Robolectric.buildActivity(AllStoryComments.class, new Intent().putExtra("story_id", s.id)
                .putExtra("user_id", pat.id).putExtra("poster_first_name", "Pat").putExtra("story_text", s.text)
                .putExtra("photo_id", "").putExtra("n_likes", 2)).setup();
        AllStoryComments screen = opened.get();
        RecyclerView list = screen.findViewById(R.id.commentsList);
        // three comments and the header; the footer row, once shown, loads the next (empty) page and goes away
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 5, 0);
        list.scrollToPosition(4);
        // Bringing the footer into view loads the next page; it is empty, so the footer is removed
        // and four items remain.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() == 4, 0);
        list.scrollToPosition(0);
        TestServer.waitFor(() -> row(list, 1) != null, 0);
        assertEquals("2 likes", text(row(list, 0), R.id.likesText));
        assertEquals("Kim", text(row(list, 1), R.id.commenterName));
        assertEquals("first", text(row(list, 1), R.id.commentBody));
        row(list, 1).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(UsersStoriesAndListings.class.getName(), page.getComponent().getClassName());
        // Clicking a comment opens the commenter's own page, with their id.
        assertEquals(kim.id, page.getIntExtra("user_id", 0));

        // a reply written on the reply screen joins the thread under the writer's first name
        screen.findViewById(R.id.commentButton).performClick();
        Intent entry = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The comments screen is paused, as it would be while the reply screen is in front.
        opened.pause();
        ReplyToStoryEntry reply = Robolectric.buildActivity(ReplyToStoryEntry.class, entry).setup().get();
        ((android.widget.EditText) reply.findViewById(R.id.replyInput)).setText("Me too");
        reply.findViewById(R.id.sendButton).performClick();
        // The reply screen's dialog tagged 2 confirms the send; its OK finishes that screen.
        TestServer.waitFor(() -> ReplyToStoryEntryTest.alert(reply, 2) != null, 0);
        ((AlertDialog) ReplyToStoryEntryTest.alert(reply, 2).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(reply::isFinishing, 0);
        // The two activities were built separately, so the reply's result is handed to the
        // comments screen by hand before it resumes.
        shadowOf(screen).receiveResult(entry, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        opened.resume();
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        TestServer.waitFor(() -> row(list, last) != null, 20);
        // The new reply is the last row, shown under the signed-in user's first name.
        assertEquals("Val", text(row(list, last), R.id.commenterName));
    }
}
