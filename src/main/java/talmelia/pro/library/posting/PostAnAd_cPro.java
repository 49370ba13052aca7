/*
 * Builds a posting form in code and submits it. The user chooses a type and category, fills the
 * fields those choices show, and arranges up to ten photos in a two-column grid, plus a license
 * photo for some categories. onCreate chooses between a new posting and editing a copied one.
 * buildForm stacks the sections by view id, and later code finds views again by string tags such
 * as "photoBlock:r:c:p". photoMap, keyed "row:col", is the grid state that drag, remove, pick and
 * download keep in step with the image views, and SubmitTask uploads on a background thread with
 * one retry after a fresh login.
 */
package talmelia.pro.library.posting;

import talmelia.pro.library.R;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.account.CProCameraPhoto;
import talmelia.pro.library.account.MyPostings_cPro;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.r0adkll.slidr.Slidr;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrConfig;


import app.http.HttpRequests;
import app.http.MediaItem;

import app.util.ActivityListener;
import app.util.AlertDialogFragment;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FilePaths;
import app.util.KeyboardResizer;

public class PostAnAd_cPro extends FragmentActivity implements View.OnClickListener, ActivityListener
{
    /**
     * Alert ids become the dialog tag "alert:<id>", and onDialogResult parses them back to decide
     * what a confirmed dialog does. ALERT only shows a message and has no confirm action.
     */
    private static final int ALERT = 1;
    private static final int ALERT_POSTED = 2;
    private static final int ALERT_SERVER_DOWN = 3;
    private static final int ALERT_REMOVE_PHOTO = 6;
    private static final int ALERT_REMOVE_LICENSE = 616;

    /**
     * Request code for the in-app camera. The gallery uses 999 and the license picker 888, and all
     * three are checked in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 9036;

    /**
     * Last data map handed to SubmitTask. It is kept so BackupTask can resubmit it with a
     * refreshed session id after a failed attempt.
     */
    HashMap submitParams;

    /**
     * Grid slot the user tapped before opening a picker. placePhoto fills it if it is still free,
     * otherwise the first free slot.
     */
    int pendingRow;
    int pendingCol;

    /**
     * Screen density and width. photoSize is derived from displayWidth when the photo and license
     * sections are built, so it is zero until then.
     */
    float density;
    int displayWidth;
    int photoSize;

    /**
     * Holds the interface returned when the swipe-to-close behaviour is attached in onCreate.
     */
    SlidrInterface adBanner;

    Button postButton;
    TextView titleView;

    RelativeLayout bottomPanel;
    RelativeLayout progressOverlay;
    RelativeLayout formLayout;

    TextView progressText;
    ScrollView scrollView;

    /**
     * isEditing ends up true only when a copied posting was found and it carries a posting_id.
     * presetCategory is true when the caller passed both a type and a category to start with.
     */
    private boolean isEditing = false;
    private boolean presetCategory = false;

    /**
     * Title length cap, used both by the input filter and by the counter, which turns red at 140.
     */
    int titleMaxLength = 140;

    /**
     * removeKey holds the "row:col" of the photo awaiting remove confirmation. postingId is a
     * fresh 24-hex-digit id for new postings or the existing id when editing. uploadHost is chosen
     * once in onCreate and used for every photo call of this screen.
     */
    String removeKey = "";
    String postingId = "";
    String uploadHost = "";

    /**
     * uploadIndex numbers the progress rows in the overlay; it grows by one per uploaded photo and
     * once more for the final publishing row. photoUploaded reports whether the last uploadPhoto
     * call got an ok reply.
     */
    int uploadIndex = 1;
    boolean photoUploaded = false;

    /**
     * The grid is photoRows × photoColumns = 5 × 2 = 10 slots, matching maxPhotos. removePhoto
     * walks maxPhotos positions while the other loops walk rows and columns, so the three values
     * must stay consistent.
     */
    int maxPhotos = 10;
    int photoColumns = 2;
    int photoRows = 10 / 2;

    /**
     * Upper bounds passed to AppUtils.loadBitmap before a photo is encoded for upload.
     */
    int photoMaxWidth = 900;
    int photoMaxHeight = 900;

    /**
     * For an edited posting, holds its field values from parsePostData; for a new posting, only
     * the starting "categ" and "subcat" keys. addField prefills from it, and restoreSelections
     * reads the two keys.
     */
    HashMap postFields = new HashMap<>();
    /**
     * Number of photos already on the server for an edited posting, set by PhotoDownloadTask. New
     * uploads are numbered from existingPhotoCount + 1 so they never reuse those indices.
     */
    int existingPhotoCount = 0;

    /**
     * useCamera tells onRequestPermissionsResult which picker to reopen once a permission is
     * granted. submitAttempted turns on red error marking and live revalidation after the first
     * submit. returnOnError makes a failed submit leave for the main screen instead of showing an
     * alert.
     */
    boolean useCamera = false;
    boolean submitAttempted = false;
    boolean returnOnError = false;

    /**
     * Location sent with the posting. Latitude and longitude are added only when either is more
     * than 0.01 away from zero, so the 0.0 defaults send no coordinates.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    String locationName = "";

    /**
     * The only category offered for a new dating posting. subcategoriesFor rewrites its label from
     * the two gender settings, e.g. "w" and "m" give "x4y :: Women Looking for Men".
     */
    ArrayList seekingPartnerOptions = new ArrayList()
    {
        {
            add("x4y :: Seeking Partner");
        }
    };

    /**
     * Fallback list of "key :: label" entries, used when the selected type yields none. "cta" and
     * "zip" appear near the top and again at their alphabetical place, the same layout
     * insertPinnedItems produces for server lists.
     */
    ArrayList subcategoryOptions = new ArrayList()
    {
        {
            add("cta :: Cars & Trucks");
            add("zip :: Free Stuff");
            add("ata :: Antiques");
            add("ppa :: Appliances");
            add("ara :: Arts & Crafts");
            add("sna :: Atvs, Utvs, Snowmobiles");
            add("pta :: Auto Parts");
            add("wta :: Wheels & Tires");
            add("baa :: Baby & Kids");
            add("bar :: Barter");
            add("bia :: Bicycles");
            add("bip :: Bicycle Parts");
            add("boo :: Boats");
            add("bpa :: Boat Parts");
            add("bka :: Books");
            add("bfa :: Business");
            add("cta :: Cars & Trucks");
            add("ema :: Cds, Dvds, Vhs");
            add("moa :: Cell Phones");
            add("cla :: Clothing & Acc");
            add("cba :: Collectibles");
            add("sya :: Computers");
            add("syp :: Computer Parts");
            add("cmx :: Crowdfunding");
            add("ela :: Electronics");
            add("gra :: Farm & Garden");
            add("zip :: Free Stuff");
            add("fua :: Furniture");
            add("gms :: Garage Sales");
            add("foa :: General");
            add("haa :: Health And Beauty");
            add("hva :: Heavy Equipment");
            add("hsa :: Household");
            add("jwa :: Jewelry");
            add("maa :: Materials");
            add("mca :: Motorcycles");
            add("mpa :: Motorcycle Parts");
            add("msa :: Music Instr");
            add("pha :: Photo & Video");
            add("rva :: Recreational Vehicles");
            add("sho :: Shoes");
            add("sga :: Sporting");
            add("tia :: Tickets");
            add("tla :: Tools");
            add("taa :: Toys & Games");
            add("tra :: Trailers");
            add("vga :: Video Gaming");
            add("waa :: Wanted");
        }
    };

    // field key :: data key :: label :: type (s = text, i = number)
    ArrayList fieldSpecs = new ArrayList()
    {
        {
            // Price, Age and Rent / Price share the data key item_price. Each has its own label
            // and view tags, and only the ones visible for the current selection are sent.
            add("tit :: title :: Title :: s");
            add("des :: text :: Description :: s");
            add("pri :: item_price :: Price :: i");
            add("age :: item_price :: Age :: i");
            add("ren :: item_price :: Rent / Price :: i");
            add("bdr :: item_bedrooms :: Bedrooms :: i");
            add("bth :: item_bathrooms :: Bathrooms :: i");
            add("yea :: xtra_year :: Year :: i");
            add("mak :: xtra_make :: Make :: s");
            add("mod :: xtra_model :: Model :: s");
            add("mil :: xtra_miles :: Mileage :: i");
            add("vin :: xtra_vin :: VIN (Optional) :: s");
        }
    };

    /**
     * Order in which fields are stacked on the form, validated and read on submit. Every entry
     * needs a spec in fieldSpecs or it is skipped everywhere.
     */
    String[] fieldOrder = {"tit", "yea", "mak", "mod", "mil", "vin", "pri", "age", "ren", "bdr", "bth", "des"};

    /**
     * Comma lists of the field keys shown for a type or category code. isFieldHidden starts from
     * the type entry and lets a category entry override it. The vehicle entries leave out "tit"
     * because submitPosting builds the title from year, make and model.
     */
    HashMap requiredFieldsByType = new HashMap()
    {
        {
            put("default", "tit, des");
            put("sss", "tit, pri, des");
            put("ppp", "tit, des");
            put("hhh", "tit, ren, bdr, bth, des");
            put("zip", "tit, des");
            put("bar", "tit, des");
            put("waa", "tit, des");
            put("cta", "yea, mak, mod, mil, vin, pri, des");
            put("rva", "yea, mak, mod, mil, vin, pri, des");
            put("mca", "yea, mak, mod, mil, vin, pri, des");
        }
    };

    /**
     * Counts automatic retries after a "Server is not responding" result; only the first such
     * failure triggers BackupTask.
     */
    int retryCount = 0;

    /**
     * Maps "row:col" to either a local image path or "existing_image_N" for a photo already on the
     * server. A slot absent from the map is empty. licensePhotoPath is empty when no license photo
     * is set.
     */
    HashMap photoMap = new HashMap<>();
    String licensePhotoPath = "";

    /**
     * Positions in the key order of AppUtils.categoryAll and in the list from subcategoriesFor,
     * with -1 meaning nothing chosen. Both rely on that order staying the same between calls.
     */
    int categoryIndex = -1;
    int subcategoryIndex = -1;

    /**
     * Tag of the photo view being dragged, and tag of the slot currently holding the preview swap.
     * Each is empty when there is none.
     */
    String dragSourceKey = "";
    String dragTargetKey = "";

    String accentHex = "#FF860B";

    /**
     * Fixed ids for the "featured photo" header and the highlight frame, so setFeaturedVisible can
     * find them with findViewById.
     */
    int featuredRowId = 238798321;
    int photoStripId = 238798321 + 1;

    //

    private void showPostAlert(String message)
    {
        // Plain message dialog without a confirm action, used for validation errors.
        showAlert(ALERT, "", message, true, false);
    }

    /**
     * Posts the scroll so it runs after the current layout pass. Newly shown slots are then
     * measured before fullScroll runs.
     */
    private void scrollToBottomLater()
    {
        if (scrollView != null)
        {
            scrollView.post(this::scrollToBottom);
        }
    }

    /**
     * Returns {data key, label, type} for a field key, e.g. "mak" gives {"xtra_make", "Make",
     * "s"}. An unknown key gives an empty array, which callers test with length == 3.
     */
    private String[] getFieldSpec(String fEST)
    {
        for (Object item : fieldSpecs)
        {
            String[] params = ((String) item).split(" :: ");

            if (fEST.equals(params[0]))
            {
                return new String[] {params[1], params[2], params[3]};
            }
        }

        return new String[0];
    }

    /**
     * Reverse lookup from a data key to its label, used to map server extras back to field names.
     * For a shared data key such as item_price the first spec ("Price") wins. Returns "" when
     * nothing matches.
     */
    private String getFieldKeyForName(String fieldName)
    {
        for (Object fsObject : fieldSpecs)
        {
            String[] parts = ((String) fsObject).split(" :: ");

            if ((parts.length >= 3) && fieldName.equals(parts[1]))
            {
                return parts[2];
            }
        }

        return "";
    }

    /**
     * Type keys in categoryAll look like "key :: label", and this returns the key part. Returns ""
     * when nothing valid is selected or the entry does not split into exactly two parts.
     */
    private String selectedCategoryKey()
    {
        if ((categoryIndex != -1) && (categoryIndex < AppUtils.categoryAll.size()))
        {
            String s = (String) AppUtils.categoryAll.keySet().toArray()[categoryIndex];
            String[] parts = s.split(" :: ");

            if (parts.length == 2)
            {
                return parts[0];
            }
        }

        return "";
    }

    /**
     * 0 means the type row (tag "Category") and anything else the category row (tag
     * "Subcategory"). Colours the row's small left-hand label red, or back to grey.
     */
    private void setSelectorError(int selectorType, boolean setRed)
    {
        String selectorTag = (selectorType == 0) ? "Category" : "Subcategory";
        String labelTag = (selectorType == 0) ? "Category:d" : "Subcategory:d";

        RelativeLayout selectorSection = (RelativeLayout) formLayout.findViewWithTag(selectorTag);
        TextView selectorLabel = (TextView) selectorSection.findViewWithTag(labelTag);
        selectorLabel.setTextColor(Color.parseColor(setRed ? "#ff0000" : "#888888"));
    }

    /**
     * Builds the popup entries for a selector as one string joined with "_:_", which
     * showSelectorMenu splits again. For the type row, keys starting with "ppp" (dating) are
     * offered only while a dating type is already selected. The category row lists
     * subcategoriesFor the current type, or nothing if no valid type is set.
     */
    private String buildOptionsFor(String eleTag)
    {
        ArrayList options = new ArrayList<>();

        if (eleTag.equals("Category"))
        {
            for (int i = 0; i < AppUtils.categoryAll.size(); i++)
            {
                String categoryKey = (String) AppUtils.categoryAll.keySet().toArray()[i];

                // dating types are only offered while a dating type is selected
                if (isDatingCategory() || !categoryKey.toLowerCase(Locale.ROOT).startsWith("ppp"))
                {
                    options.add(categoryKey);
                }
            }
        }
        else if ((eleTag.equals("Subcategory")) && (AppUtils.categoryAll.size() > 0))
        {
            if ((categoryIndex >= 0) && (categoryIndex < AppUtils.categoryAll.size()))
            {
                ArrayList subcategories = subcategoriesFor(categoryIndex);

                for (int i = 0; i < subcategories.size(); i++)
                {
                    options.add((String) subcategories.get(i));
                }
            }
        }

        return TextUtils.join("_:_", options);
    }

    /**
     * Upload calls run on a background thread, so the view changes that finish a progress row are
     * posted to the UI thread.
     */
    private void markPhotoProgress(int index)
    {
        runOnUiThread(() -> finishPhotoProgress(index));
    }

    /**
     * Turns a row-major slot number into its "row:col" key, e.g. position 5 with 2 columns gives
     * "2:1".
     */
    private String positionKey(int index)
    {
        return index / photoColumns + ":" + index % photoColumns;
    }

    /**
     * Builds the category list for a type index. An index past the end falls back to 0. A new
     * dating posting gets seekingPartnerOptions, and other types get a copy of their categoryAll
     * list with pinned items added. An empty result falls back to subcategoryOptions. The list is
     * rebuilt on every call, so an index into it stays valid only while the type and edit mode are
     * unchanged.
     */
    private ArrayList subcategoriesFor(int catIndex)
    {
        if (catIndex >= AppUtils.categoryAll.size())
        {
            catIndex = 0;
        }

        ArrayList lt = subcategoryOptions;

        if (catIndex < AppUtils.categoryAll.size())
        {
            String catKey = (String) AppUtils.categoryAll.keySet().toArray()[catIndex];
            // A copy is made so the pinned inserts, label rewrites and removals below don't change
            // the list held in AppUtils.categoryAll.
            lt = insertPinnedItems(new ArrayList((isDatingCategory() && !isEditing) ? seekingPartnerOptions : (ArrayList) AppUtils.categoryAll.get(catKey)));
        }

        if ((lt == null) || (lt.size() == 0))
        {
            lt = subcategoryOptions;
        }

        // Entries keyed "x4y" get their label from the gender settings; any code other than "w"
        // reads as "Men".
        for (int i = 0; i < lt.size(); i++)
        {
            if (((String) lt.get(i)).startsWith("x4y :: "))
            {
                String p1 = "w".equals(AppUtils.genderSelf) ? "Women" : "Men";
                String p2 = "w".equals(AppUtils.genderOther) ? "Women" : "Men";

                lt.set(i, "x4y :: " + p1 + " Looking for " + p2);
            }
        }

        // drop group keys such as "sss" or "ppp" (three equal letters)
        Pattern pattern = Pattern.compile("([a-z])\\1{2}");

        // Removing at i and stepping i back keeps the following entry from being skipped. For
        // example, "sss :: ..." is dropped and "ssa :: ..." is kept, and entries shorter than
        // three characters are dropped too.
        for (int i = 0; i < lt.size(); i++)
        {
            String s = (String) lt.get(i);

            if ((s.length() < 3) || (pattern.matcher(s.substring(0, 3)).find()))
            {
                lt.remove(i);
                i--;
            }
        }

        return lt;
    }

    /**
     * Returns the key of the selected category entry, e.g. "bia" from "bia :: Bicycles". Returns
     * "" when either index is invalid or the entry does not split into exactly two parts.
     */
    private String selectedSubcategoryKey()
    {
        if ((categoryIndex != -1) && (categoryIndex < AppUtils.categoryAll.size()))
        {
            Object[] categoryKeys = AppUtils.categoryAll.keySet().toArray();
            String categoryKey = (String) categoryKeys[categoryIndex];
            ArrayList subCategories = subcategoriesFor(categoryIndex);

            if ((subcategoryIndex != -1) && (subcategoryIndex < subCategories.size()))
            {
                String[] parts = ((String) subCategories.get(subcategoryIndex)).split(" :: ");

                if (parts.length == 2)
                {
                    return parts[0];
                }
            }
        }

        return "";
    }

    /**
     * Swaps or moves the photos of two grid slots, keeping the image views and photoMap in step.
     * If both slots are filled, images and paths trade places. If one is filled, its photo moves
     * into the empty slot and the emptied slot is hidden. If both are empty, only visibility is
     * refreshed. A tag that does not reduce to "row:col", such as "", makes the call a no-op,
     * which onPhotoDrag relies on.
     */
    private void swapPhotoBlocks(String xBlockTag, String yBlockTag)
    {
        // The tags passed in end in ":p", so these are the inner photo views, and their image
        // views are looked up inside them.
        RelativeLayout xBlock = (RelativeLayout) formLayout.findViewWithTag(xBlockTag);
        RelativeLayout yBlock = (RelativeLayout) formLayout.findViewWithTag(yBlockTag);

        // Strips the "photoBlock:" prefix and the ":p" suffix, e.g. "photoBlock:2:1:p" becomes
        // "2:1".
        String xKey = xBlockTag.replaceFirst("^photoBlock:", "").replaceFirst(":p$", "");
        String yKey = yBlockTag.replaceFirst("^photoBlock:", "").replaceFirst(":p$", "");

        if ((xBlock == null) || (yBlock == null) || (xKey.split(":").length != 2) || (yKey.split(":").length != 2))
        {
            return;
        }

        int xRow = Integer.parseInt(xKey.split(":")[0]);
        int xCol = Integer.parseInt(xKey.split(":")[1]);

        int yRow = Integer.parseInt(yKey.split(":")[0]);
        int yCol = Integer.parseInt(yKey.split(":")[1]);

        // Rebuilt from the parsed numbers so the photoMap key has the same "row:col" form used
        // everywhere else.
        String xKey1 = xRow + ":" + xCol;
        String yKey1 = yRow + ":" + yCol;

        ImageView ivX = (ImageView) xBlock.findViewById(R.id.photoImage);
        ImageView ivY = (ImageView) yBlock.findViewById(R.id.photoImage);

        String xPath = (String) photoMap.get(xKey1);
        String yPath = (String) photoMap.get(yKey1);

        if ((ivX == null) || (ivY == null)) return;

        if ((xPath != null) && (yPath != null))
        {
            Drawable xDrawable = ivX.getDrawable();

            ivX.setImageDrawable(ivY.getDrawable());
            ivY.setImageDrawable(xDrawable);

            photoMap.put(xKey1, yPath);
            photoMap.put(yKey1, xPath);
        }
        else if ((xPath == null) && (yPath == null))
        {
            updatePhotoVisibility();
        }
        else
        {
            // Only one side has a path here, and the empty image view marks which side is the free
            // slot.
            if (ivX.getDrawable() == null)
            {
                // move into x block
                ivX.setImageDrawable(ivY.getDrawable());
                ivY.setImageDrawable(null);
                xBlock.setVisibility(View.VISIBLE);
                yBlock.setVisibility(View.INVISIBLE);

                photoMap.put(xKey1, yPath);
                photoMap.remove(yKey1);
            }
            else
            {
                // move into y block
                ivY.setImageDrawable(ivX.getDrawable());
                ivX.setImageDrawable(null);
                yBlock.setVisibility(View.VISIBLE);
                xBlock.setVisibility(View.INVISIBLE);

                photoMap.put(yKey1, xPath);
                photoMap.remove(xKey1);
            }

            updatePhotoVisibility();
        }

        xBlock.invalidate();
        yBlock.invalidate();
    }

    // keeps the host that already holds the photos of an edited posting, else picks one at random
    private String chooseUploadHost()
    {
        if (isEditing)
        {
            String photoInfo = (String) postFields.get("photo_info");

            // photo_info has the form "count:host", e.g. "3:hostA" returns "hostA". A leading "0:"
            // or a count that is not positive falls through to a random pick from
            // AppUtils.imageServers split on ":".
            if (!photoInfo.startsWith("0:"))
            {
                String[] parts = photoInfo.split(":");

                if ((parts.length == 2) && (AppUtils.parseIntInRange(parts[0], 0, 0, Integer.MAX_VALUE) > 0))
                {
                    return parts[1];
                }
            }
        }

        String[] hosts = AppUtils.imageServers.split(":");
        return hosts[new Random().nextInt(hosts.length)];
    }

    /**
     * Shows or clears the error on the TextInputLayout tagged "<label>:t". An empty message clears
     * the error and also turns error space off, so the field shrinks back.
     */
    private void setFieldError(String fEST, String errorMessage)
    {
        String[] fieldSpec = getFieldSpec(fEST);

        if (fieldSpec.length == 3)
        {
            String fieldTag = fieldSpec[1];
            TextInputLayout textInputLayout = (TextInputLayout) formLayout.findViewWithTag(fieldTag + ":t");

            if (textInputLayout != null)
            {
                if (!"".equals(errorMessage))
                {
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError(errorMessage);
                }
                else
                {
                    textInputLayout.setError(null);
                    textInputLayout.setErrorEnabled(false);
                }
            }
        }
    }

    /**
     * A slot counts as filled only through its photoMap entry, not through what its image view
     * shows.
     */
    private boolean hasPhotoAt(int row, int col)
    {
        String key = row + ":" + col;
        return photoMap.containsKey(key);
    }

    /**
     * Runs on SubmitTask's thread. Loads the image within the 900 × 900 bounds, encodes it as JPEG
     * at quality 100 and sends it as a base64 data URL with the posting id and the tag
     * "img<tIndex>". A progress row is added before the request and marked done after it, whatever
     * the reply. photoUploaded is true only for a reply starting with "result:ok".
     */
    private void uploadPhoto(String bPath, int tIndex, int pPos)
    {
        Bitmap bMap = AppUtils.loadBitmap(bPath, photoMaxWidth, photoMaxHeight);
        String dataString;

        if (bMap != null)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                dataString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }
            catch (Exception ex1)
            {
                dataString = "";
            }
        }
        else
        {
            dataString = "";
        }

        // Reset first, so a photo that could not be loaded or encoded is reported to submitPost as
        // not uploaded.
        photoUploaded = false;

        if (dataString.length() > 0)
        {
            showPhotoProgress(uploadIndex, pPos);

            HashMap params = new HashMap<>();
            params.put("posting_id", postingId);
            params.put("image", "data:image/jpeg;base64," + dataString);
            params.put("tag", "img" + tIndex);

            photoUploaded = HttpRequests.request("POST", "https://" + uploadHost + "/i/pi.x", params).startsWith("result:ok");
            // The post-increment marks this photo's row done and moves uploadIndex on to the next
            // row number.
            markPhotoProgress(uploadIndex++);
        }
    }

    /**
     * Same encoding as uploadPhoto, sent to the license script with only the posting id. It adds
     * no progress row, and its reply does not change the submit result.
     */
    private void uploadLicensePhoto(String bPath)
    {
        Bitmap bMap = AppUtils.loadBitmap(bPath, photoMaxWidth, photoMaxHeight);
        String dataString;

        if (bMap != null)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                dataString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }
            catch (Exception ex1)
            {
                dataString = "";
            }
        }
        else
        {
            dataString = "";
        }

        if (dataString.length() > 0)
        {
            HashMap params = new HashMap<>();
            params.put("posting_id", postingId);
            params.put("image", "data:image/jpeg;base64," + dataString);

            HttpRequests.request("POST", "https://" + uploadHost + "/i/lcns.x", params).startsWith("result:ok");
        }
    }

    /**
     * While busy, the post button card is hidden and the spinner in the same holder is shown; the
     * reverse happens afterwards. SubmitTask calls it before and after the upload.
     */
    private void setPostBusy(boolean busy)
    {
        RelativeLayout buttonHolder = (RelativeLayout) formLayout.findViewWithTag("postButtonHolder");

        CardView buttonCard = (CardView) buttonHolder.findViewWithTag("postButtonHolder:c");
        ProgressBar buttonProgress = (ProgressBar) buttonHolder.findViewWithTag("postButtonHolder:p");

        if (buttonCard != null)
        {
            buttonCard.setVisibility(busy ? View.GONE : View.VISIBLE);
        }

        if (buttonProgress != null)
        {
            buttonProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A license photo does not scroll to the bottom afterwards; a grid photo does.
     */
    private void notifyProcessingDone(boolean hasLicensePhoto)
    {
        runOnUiThread(() -> finishProcessing(hasLicensePhoto));
    }

    private void reportUnsupported(String ext)
    {
        runOnUiThread(() -> showUnsupportedFormat(ext));
    }

    /**
     * A type counts as dating when its "key :: label" entry contains "ppp" in any case.
     */
    private boolean isDatingCategory()
    {
        if ((categoryIndex >= 0) && (categoryIndex < AppUtils.categoryAll.keySet().size()))
        {
            String cKey = (String) AppUtils.categoryAll.keySet().toArray()[categoryIndex];
            return cKey.toLowerCase().contains("ppp");
        }

        return false;
    }

    /**
     * Returns the message for the first missing selection. The type is checked last so its message
     * wins: with no type chosen, the result is "Please select a posting type." even though the
     * category check failed too. Labels are reset to grey first and turned red only once a submit
     * has been tried.
     */
    private String validateCategory()
    {
        String catKey = selectedCategoryKey();
        String subKey = selectedSubcategoryKey();

        setSelectorError(0, false);
        setSelectorError(1, false);

        String m;

        if ((subcategoryIndex >= 0) && (!subKey.equals("")))
        {
            m = "";
        }
        else
        {
            if (submitAttempted) setSelectorError(1, true);
            m = "Please select a category that best matches your posting.";
        }

        if ((categoryIndex < 0) || (catKey.equals("")))
        {
            if (submitAttempted) setSelectorError(0, true);
            m = "Please select a posting type.";
        }

        return m;
    }

    /**
     * Photos are required when the grid is empty and either the type is "sss" with a category
     * other than "waa" or "tia", or the category needs a license. Once a submit has been tried,
     * every call also recolours the "Photos:" label.
     */
    private String validatePhotos()
    {
        String cKey = selectedCategoryKey();
        String sKey = selectedSubcategoryKey();

        String m;

        if ((photoMap.size() == 0)
            && ((cKey.equals("sss") && !sKey.equals("waa") && !sKey.equals("tia")) || AppUtils.requiresLicense(sKey)))
        {
            m = "At least one photo is required for posting to this category.";
        }
        else
        {
            m = "";
        }

        setPhotosError(submitAttempted && (!"".equals(m)));
        return m;
    }

    /**
     * Checks the visible fields in fieldOrder and sets or clears each field's inline error. Only
     * the title, description and car fields have rules: a title of "Hi" fails while "Hi!" passes,
     * and a description needs at least 15 characters. Returns one combined message when any field
     * failed.
     */
    private String validateFields()
    {
        boolean fail = false;

        for (String fEST : fieldOrder)
        {
            String[] fieldSpec = getFieldSpec(fEST);

            if (fieldSpec.length == 3)
            {
                String textTag = fieldSpec[1];

                if (!isFieldHidden(selectedCategoryKey(), selectedSubcategoryKey(), fEST))
                {
                    // Fields are read by their "<label>:e" tag, and a missing view counts as empty
                    // text.
                    AppCompatEditText editText = (TextInputEditText) formLayout.findViewWithTag(textTag + ":e");
                    String data = (editText != null) ? editText.getText().toString() : "";

                    String m;

                    switch (fEST)
                    {
                        case "des":
                            m = (data.length() < 15) ? "Your description is too short. Please elaborate." : "";
                            break;

                        case "mak":
                            m = (data.length() < 2) ? "Please enter the make of your car (e.g. Ford)." : "";
                            break;

                        case "mil":
                            m = (data.length() < 2) ? "Please enter the mileage of your car." : "";
                            break;

                        case "mod":
                            m = (data.length() < 2) ? "Please enter the model of your car (e.g. F150)." : "";
                            break;

                        case "tit":
                            m = (data.length() <= 2) ? "Please enter a title for your posting." : "";
                            break;

                        case "yea":
                            m = (data.length() < 2) ? "Please enter the year of your car." : "";
                            break;

                        default:
                            m = "";
                            break;
                    }

                    if (!"".equals(m)) fail = true;

                    setFieldError(fEST, m);
                }
            }
        }

        if (fail) return "Please correct the required fields in red.";

        return "";
    }

    /**
     * Despite the table's name, this decides whether a field is left off the form. A type key that
     * is not exactly three characters is treated as "sss", and a known category entry overrides
     * the type entry. For example, type "sss" with "bia" uses "tit, pri, des", so "yea" is hidden,
     * while "cta" switches to the car fields.
     */
    private boolean isFieldHidden(String catKey, String subcatKey, String fEST)
    {
        String s = (catKey.length() != 3) ? "sss" : catKey;
        String catSpecs = (String) requiredFieldsByType.get("default");

        if (!"".equals(s) && requiredFieldsByType.containsKey(s))
        {
            catSpecs = (String) requiredFieldsByType.get(s);
        }

        if (!"".equals(subcatKey) && requiredFieldsByType.containsKey(subcatKey))
        {
            catSpecs = (String) requiredFieldsByType.get(subcatKey);
        }

        // Entries are split on "," and trimmed, so "tit, pri, des" yields "tit", "pri" and "des".
        String[] items = catSpecs.split(",");

        for (String i : items)
        {
            if (fEST.equals(i.trim()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Dating needs both gender settings to be "w" or "m" and a completed profile as reported by
     * AppUtils.
     */
    private boolean hasDatingProfile()
    {
        if (!("w".equals(AppUtils.genderSelf) || "m".equals(AppUtils.genderSelf)))
        {
            return false;
        }

        if (!("w".equals(AppUtils.genderOther) || "m".equals(AppUtils.genderOther)))
        {
            return false;
        }

        if (!AppUtils.hasDatingProfile())
        {
            return false;
        }

        return true;
    }

    private void onPhotoSlotClicked(String key, View v)
    {
        showPhotoSlot(key);
    }

    /**
     * Starts a drag with the dragged view as local state, so onPhotoDrag can read its tag. The
     * view is dimmed until the drag ends.
     */
    private static boolean startPhotoDrag(String key, View view)
    {
        view.startDragAndDrop(ClipData.newPlainText("" + key, ""), new View.DragShadowBuilder(view), view, 0);
        view.setAlpha(0.5f);

        return true;
    }

    /**
     * Gives a live reorder preview; every photo view has this listener. On start, each records the
     * dragged view's tag as the source and the remove buttons are hidden. On entering a slot, the
     * preview swap with the previous target is undone and the source is swapped with the new slot,
     * unless it is the source itself. No drop handling is needed because the last preview simply
     * stays. On end, alpha and the remove buttons are restored.
     */
    private boolean onPhotoDrag(View view, DragEvent event)
    {
        View draggedView = (View) event.getLocalState();

        switch (event.getAction())
        {
            case DragEvent.ACTION_DRAG_STARTED:
                dragSourceKey = draggedView.getTag().toString();
                dragTargetKey = "";
                setPhotoHandlesVisible(false);
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                String targetKey = view.getTag().toString();

                if ("".equals(dragSourceKey))
                {
                    swapPhotoBlocks(dragSourceKey, targetKey);
                }
                else
                {
                    // undo the preview swap with the previous target first
                    swapPhotoBlocks(dragTargetKey, dragSourceKey);

                    if (!targetKey.equals(dragSourceKey))
                    {
                        swapPhotoBlocks(dragSourceKey, targetKey);
                    }
                }

                // Remembers the slot now holding the preview swap. Returning to the source slot
                // clears it, so the next undo call is a no-op.
                dragTargetKey = !targetKey.equals(dragSourceKey) ? targetKey : "";
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                draggedView.setAlpha(1.0f);
                setPhotoHandlesVisible(true);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Adds one row to the upload overlay: a label, a grey track half the screen wide with a red
     * bar sliding across it, and a hidden green dot. The views get ids 12000, 12100, 12200, 12300
     * and 12400 plus the index, so finishPhotoProgress can find them. Each row sits below the row
     * of the previous index, and row 1 sits below the progress text.
     */
    private void addPhotoProgress(int index, int pPos)
    {
        ((ProgressBar) findViewById(R.id.progressPlaceholder)).setVisibility(View.GONE);

        ViewGroup progressList = (RelativeLayout) findViewById(R.id.progressList);

        RelativeLayout newPhotoReport = new RelativeLayout(this);
        newPhotoReport.setId(12000 + index);
        newPhotoReport.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams p0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p0.setMargins(0, 10, 0, 0);

        if (index > 1)
        {
            p0.addRule(RelativeLayout.BELOW, 12000 + index - 1);
        }
        else
        {
            p0.addRule(RelativeLayout.BELOW, R.id.progressText);
        }

        p0.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressList.addView(newPhotoReport, p0);

        TextView newPhotoLabel = new TextView(this);
        newPhotoLabel.setId(12100 + index);
        newPhotoLabel.setGravity(Gravity.CENTER);
        // A positive pPos shows the photo number, 0 shows "publishing" and a negative value shows
        // "X".
        newPhotoLabel.setText((pPos > 0) ? "" + pPos : (pPos == 0) ? "publishing" : "X");
        newPhotoLabel.setTextColor(Color.WHITE);
        newPhotoLabel.setTextSize(14.0f / density);

        RelativeLayout.LayoutParams plabel1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 20);
        plabel1.addRule(RelativeLayout.CENTER_VERTICAL);
        newPhotoReport.addView(newPhotoLabel, plabel1);

        int pWidth = getResources().getDisplayMetrics().widthPixels / 2;

        RelativeLayout progressContainer = new RelativeLayout(this);
        progressContainer.setId(12200 + index);
        progressContainer.setBackgroundColor(0xFFAAAAAA);

        RelativeLayout.LayoutParams paramFoo = new RelativeLayout.LayoutParams(pWidth, 2);
        paramFoo.setMargins(10, 0, 0, 0);
        paramFoo.addRule(RelativeLayout.CENTER_VERTICAL);
        paramFoo.addRule(RelativeLayout.RIGHT_OF, newPhotoLabel.getId());
        newPhotoReport.addView(progressContainer, paramFoo);

        // red progress line

        RelativeLayout progressLine = new RelativeLayout(this);
        progressLine.setId(12300 + index);
        progressLine.setBackgroundColor(Color.RED);
        progressContainer.addView(progressLine, new RelativeLayout.LayoutParams(20, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The bar, 20 pixels wide, travels from 0 to pWidth + 20 in two seconds, so it leaves the
        // track completely; on a 1080-pixel screen it moves 560 pixels.
        Animation animation = new TranslateAnimation(0.0f, pWidth + 20, 0.0f, 0.0f);
        animation.setDuration(2000L);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.INFINITE);
        progressLine.startAnimation(animation);

        // green dot

        RelativeLayout progressDot = new RelativeLayout(this);
        progressDot.setId(12400 + index);
        progressDot.setBackgroundResource(R.drawable.green_dot_1);
        progressDot.setVisibility(View.GONE);

        RelativeLayout.LayoutParams paramDot = new RelativeLayout.LayoutParams(20, 20);
        paramDot.setMargins(10, 0, 0, 0);
        paramDot.addRule(RelativeLayout.CENTER_VERTICAL);
        paramDot.addRule(RelativeLayout.RIGHT_OF, newPhotoLabel.getId());
        newPhotoReport.addView(progressDot, paramDot);
    }

    /**
     * Runs on the UI thread after a picked image has been handled.
     */
    private void finishProcessing(boolean hasLicensePhoto)
    {
        setProcessingVisible(false);
        if (!hasLicensePhoto) scrollToBottomLater();
    }

    private void showUnsupportedFormat(String ext)
    {
        setProcessingVisible(false);

        // An empty extension gives a generic text; otherwise, e.g., "heic" gives "Unsupported
        // .heic image format".
        String text = ext.isEmpty() ? "Unsupported image format" : "Unsupported ." + ext + " image format";
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void handlePickResult(int requestCode, Intent data)
    {
        processPickedImages(requestCode, data);
    }

    /**
     * Called on the UI thread from loadPhotoFromPath, once per picked image.
     */
    private void addPhotoBitmap(Bitmap bitmap, String path)
    {
        placePhoto(bitmap, path);
        notifyProcessingDone(false);
    }

    /**
     * With a bitmap, shows the license thumbnail, grows the block to a photoSize square and stores
     * the path. With null, it hides the photo, clears licensePhotoPath and returns the block to
     * full width. Either way the processing overlay is dismissed without scrolling.
     */
    private void setLicenseBitmap(Bitmap bitmap, String path)
    {
        RelativeLayout block = (RelativeLayout) formLayout.findViewWithTag("licensePhotoBlock");
        RelativeLayout photo = (RelativeLayout) block.findViewWithTag("licensePhotoBlock" + ":p");

        if (bitmap != null)
        {
            ((ImageView) photo.findViewById(R.id.photoImage)).setImageBitmap(bitmap);
            photo.setVisibility(View.VISIBLE);

            block.getLayoutParams().width = photoSize;
            block.getLayoutParams().height = photoSize;

            licensePhotoPath = path;
        }
        else
        {
            photo.setVisibility(View.GONE);
            licensePhotoPath = "";

            block.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            block.getLayoutParams().height = photoSize;
        }

        notifyProcessingDone(true);
    }

    /**
     * Smooth scroll to a vertical offset inside the form, used when a field gains focus.
     */
    private void scrollToOffset(int offset)
    {
        scrollView.smoothScrollTo(0, offset);
    }

    private void scrollToBottom()
    {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Stops the sliding bar and swaps the track for the green dot in the row that addPhotoProgress
     * created with the same index.
     */
    private void finishPhotoProgress(int index)
    {
        RelativeLayout progContainer = (RelativeLayout) findViewById(12200 + index);
        RelativeLayout progLine = (RelativeLayout) findViewById(12300 + index);
        RelativeLayout progDot = (RelativeLayout) findViewById(12400 + index);

        progLine.clearAnimation();
        progContainer.setVisibility(View.GONE);
        progDot.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the id from 24 SecureRandom hex digits; each nextInt(16) adds four bits, 96 bits in
     * all.
     */
    private String newPostingId()
    {
        SecureRandom r = new SecureRandom();
        String s = "";

        for (int i = 0; i < 24; i++)
        {
            s = s + Integer.toHexString(r.nextInt(16));
        }

        return s.toLowerCase();
    }

    /**
     * Parses AppUtils.copiedPosting into field values. In title and text, one or more backslashes
     * before "/" become a plain "/". The "extra" entry, "key=value, key=value", is split into
     * entries keyed by lower-cased field label, e.g. "xtra_make=Ford" becomes "make" → "Ford",
     * found by addField through the label "Make". copiedPosting is cleared so the next launch
     * starts a new posting.
     */
    private HashMap parsePostData()
    {
        HashMap data = AppUtils.parsePostData(AppUtils.copiedPosting);

        if (data.containsKey("title"))
        {
            data.put("title", ((String) data.get("title")).replaceAll("[\\\\]+/", "/"));
        }

        if (data.containsKey("text"))
        {
            data.put("text", ((String) data.get("text")).replaceAll("[\\\\]+/", "/"));
        }

        if (data.containsKey("extra") && !"".equals(data.get("extra")))
        {
            String[] parts = ((String) data.get("extra")).split(", ");
            data.remove("extra");

            for (String p : parts)
            {
                String[] keyValue = p.split("=");

                // A pair whose value itself contains "=" splits into more than two parts and is
                // dropped, as are pairs with no known label or an empty value.
                if (keyValue.length == 2)
                {
                    String fieldKey = getFieldKeyForName(keyValue[0]).toLowerCase();
                    String value = AppUtils.decode(keyValue[1]);

                    if (!"".equals(fieldKey) && !"".equals(value))
                    {
                        data.put(fieldKey, value);
                    }
                }
            }
        }

        AppUtils.copiedPosting = "";
        return data;
    }

    /**
     * Colours the "Photos:" label red or grey.
     */
    private void setPhotosError(boolean setRed)
    {
        RelativeLayout photoSection = (RelativeLayout) formLayout.findViewWithTag("Photos");
        TextView photoLabel = (TextView) photoSection.findViewWithTag("Photos:l");
        photoLabel.setTextColor(Color.parseColor(setRed ? "#ff0000" : "#888888"));
    }

    /**
     * Builds the license photo section, hidden until refreshFieldVisibility finds a category that
     * needs a license. Tapping the empty block opens the single-image picker, and tapping a set
     * photo asks for removal. Returns the panel id so the next section can be placed below it.
     */
    private int addLicenseSection(int yConstraintPanel)
    {
        int m = AppUtils.dpToPx(20.0f);
        // Same size as a grid slot: a width of 1080 and a 60-pixel margin give 1074 / 2 − 60 =
        // 477.
        photoSize = (displayWidth - 6) / 2 - m;

        RelativeLayout sectionPanel = new RelativeLayout(this);
        sectionPanel.setTag("License");

        int PANEL_ID = AppUtils.generateViewId();
        sectionPanel.setId(PANEL_ID);
        sectionPanel.setPadding(0, AppUtils.dpToPx(30.0f), 0, 0);

        RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        if (yConstraintPanel != -1)
        {
            pParams.addRule(RelativeLayout.BELOW, yConstraintPanel);
        }

        formLayout.addView(sectionPanel, pParams);
        sectionPanel.setVisibility(View.GONE);

        TextView photosLabel = new TextView(this);
        photosLabel.setText("Service license:");
        photosLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        photosLabel.setTextColor(Color.parseColor("#888888"));
        photosLabel.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        plabel.setMargins(AppUtils.dpToPx(20.0f), 0, 0, AppUtils.dpToPx(4.0f));
        sectionPanel.addView(photosLabel, plabel);

        RelativeLayout photoBlock = new RelativeLayout(this);
        photoBlock.setId(AppUtils.generateViewId());
        photoBlock.setTag("licensePhotoBlock");
        photoBlock.setBackgroundColor(Color.parseColor("#f5f5f5"));

        RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            photoSize
        );

        blockParams.setMargins(AppUtils.dpToPx(20.0f), 0, AppUtils.dpToPx(20.0f), 0);
        blockParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        blockParams.addRule(RelativeLayout.BELOW, photosLabel.getId());
        sectionPanel.addView(photoBlock, blockParams);

        photoBlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickLicensePhoto();
            }
        });

        ImageView cameraIcon = new ImageView(this);
        cameraIcon.setId(AppUtils.generateViewId());
        cameraIcon.setTag("licensePhotoBlock" + ":l");
        cameraIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_an_ad_license_icon, null));

        RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24.0f), AppUtils.dpToPx(24.0f));
        iParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cameraIcon.setLayoutParams(iParams);
        photoBlock.addView(cameraIcon);

        // The inflated photo view carries the tag "licensePhotoBlock:p", which setLicenseBitmap
        // and removeLicensePhoto look up.
        RelativeLayout photo = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.post_an_ad_add_photo_block, null, false);
        photo.setTag("licensePhotoBlock" + ":p");

        ((RelativeLayout) photo.findViewById(R.id.removeButton)).setTag("licensePhotoBlock" + ":x");

        photoBlock.addView(photo);

        photo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAlert(ALERT_REMOVE_LICENSE, "", "Remove license photo?", true, true);
            }
        });

        return PANEL_ID;
    }

    /**
     * Puts a picked or captured bitmap into the grid, in the pending slot if it is free, otherwise
     * the first free slot in row order. With all ten slots filled, nothing changes. The bitmap is
     * centre-cropped to a photoSize square, while a null bitmap clears that slot's map entry
     * instead. Slot visibility and the photo requirement are refreshed afterwards.
     */
    private void placePhoto(Bitmap bitmap, String path)
    {
        int nRow;
        int nCol;

        if (!hasPhotoAt(pendingRow, pendingCol))
        {
            nRow = pendingRow;
            nCol = pendingCol;
        }
        else
        {
            // first free slot
            nRow = -1;
            nCol = -1;

            // Row-major scan in which the -1 check keeps the first free slot, e.g. with 0:0 and
            // 0:1 filled it picks 1:0.
            for (int row = 0; row < photoRows; row++)
            {
                for (int col = 0; col < photoColumns; col++)
                {
                    if (((nRow == -1) || (nCol == -1)) && !hasPhotoAt(row, col))
                    {
                        nRow = row;
                        nCol = col;
                    }
                }
            }
        }

        if ((nRow != -1) && (nCol != -1))
        {
            String key = nRow + ":" + nCol;
            String blockTag = "photoBlock:" + key;
            RelativeLayout photo = (RelativeLayout) ((RelativeLayout) formLayout.findViewWithTag(blockTag)).findViewWithTag(blockTag + ":p");

            Bitmap thumbBitmap;

            if (bitmap != null)
            {
                // OPTIONS_RECYCLE_INPUT lets the thumbnail call free the source, and the check
                // below also recycles the source whenever a separate thumbnail came back.
                thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, photoSize, photoSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            else
            {
                thumbBitmap = null;
            }

            if ((thumbBitmap != bitmap) && (bitmap != null))
            {
                bitmap.recycle();
            }

            if (thumbBitmap != null)
            {
                ((ImageView) photo.findViewById(R.id.photoImage)).setImageBitmap(thumbBitmap.copy(Bitmap.Config.ARGB_8888, true));
                photo.setVisibility(View.VISIBLE);
                photoMap.put(key, path);
            }
            else
            {
                photoMap.remove(key);
            }

            updatePhotoVisibility();
            validatePhotos();
        }
    }

    /**
     * Opens the system image chooser for a single license photo with request code 888. Below API
     * 29 it first needs the storage permission through AppUtils.checkPermission and returns when
     * that reports it missing.
     */
    private void pickLicensePhoto()
    {
        resetPhotoSlots();
        AppUtils.hideKeyboard(this);
        useCamera = false;

        if ((Build.VERSION.SDK_INT < 29) && !AppUtils.checkPermission(this, 7))
        {
            return;
        }

        try
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            startActivityForResult(Intent.createChooser(intent, "Select License Photo"), 888);
        }
        catch (Exception ex1)
        {
        }
    }

    /**
     * Runs off the UI thread. A path that is not already one of the app's prefixed images is
     * copied to a new temp file, and the rotation read from it is applied to the copy. Decoding
     * tries ImageDecoder on API 28 and up and falls back to BitmapFactory. The result, which may
     * be null, is handed to the UI thread.
     */
    private void loadPhotoFromPath(String bPath)
    {
        if (!bPath.contains(AppUtils.imagePrefix))
        {
            String xPath = AppUtils.getTempPhotoPath(this);
            AppUtils.copyFile(bPath, xPath);
            AppUtils.setPhotoRotation(xPath, AppUtils.readPhotoRotation(this, xPath));
            bPath = xPath;
        }

        Bitmap imageBitmap;

        if (Build.VERSION.SDK_INT >= 28)
        {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(bPath));

            try
            {
                imageBitmap = ImageDecoder.decodeBitmap(source);
            }
            catch (Exception ex1)
            {
                imageBitmap = null;
            }
        }
        else
        {
            imageBitmap = null;
        }

        if (imageBitmap == null)
        {
            try
            {
                imageBitmap = BitmapFactory.decodeFile(bPath);
            }
            catch (Exception ex1)
            {
            }
        }

        final Bitmap bitmap = imageBitmap;
        final String imagePath = bPath;

        runOnUiThread(() -> addPhotoBitmap(bitmap, imagePath));
    }

    /**
     * Builds a red warning card below the fields, hidden until refreshFieldVisibility sees a
     * dating type. Returns its panel id for the photo section to sit below.
     */
    private int addNudityWarning(int yConstraintPanel)
    {
        RelativeLayout sectionPanel = new RelativeLayout(this);
        int PANEL_ID = AppUtils.generateViewId();
        sectionPanel.setId(PANEL_ID);
        sectionPanel.setTag("noNudesWarning");

        RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        if (yConstraintPanel != -1)
        {
            pParams.addRule(RelativeLayout.BELOW, yConstraintPanel);
        }

        pParams.setMargins(AppUtils.dpToPx(20.0f), AppUtils.dpToPx(30.0f), AppUtils.dpToPx(20.0f), AppUtils.dpToPx(0.0f));

        sectionPanel.setVisibility(View.GONE);
        formLayout.addView(sectionPanel, pParams);

        CardView card = new CardView(this);
        RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        card.setCardBackgroundColor(Color.parseColor("#ffeeee"));
        card.setRadius(AppUtils.dpToPx(10.0f));
        sectionPanel.addView(card, cParams);

        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams
        (
            LinearLayout.LayoutParams.MATCH_PARENT,
            AppUtils.dpToPx(55.0f)
        );

        clp.setMargins(AppUtils.dpToPx(10.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(10.0f));
        container.setOrientation(LinearLayout.HORIZONTAL);
        card.addView(container, clp);

        TextView icon = new TextView(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams
        (
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            4.0f
        );

        icon.setText("\uf12a");
        icon.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        icon.setTypeface(AppUtils.iconTypeface);
        icon.setTextColor(Color.parseColor("#880000"));
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44.0f);
        icon.setGravity(Gravity.CENTER);
        container.addView(icon, ip);

        TextView label = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
        (
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );

        label.setText("No R-rated photos please. Posting nude or sexually explicit photos will get your account blocked.");
        label.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        label.setTextColor(Color.parseColor("#880000"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        label.setGravity(Gravity.CENTER);
        container.addView(label, lp);

        return PANEL_ID;
    }

    /**
     * Same copy-and-rotate step as loadPhotoFromPath, but decodes with BitmapFactory only. It
     * crops a photoSize square before handing it to setLicenseBitmap on the UI thread.
     */
    private void loadLicenseFromPath(String bPath)
    {
        if (!bPath.contains(AppUtils.imagePrefix))
        {
            String xPath = AppUtils.getTempPhotoPath(this);
            AppUtils.copyFile(bPath, xPath);
            AppUtils.setPhotoRotation(xPath, AppUtils.readPhotoRotation(this, xPath));
            bPath = xPath;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(bPath);

        final Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, photoSize, photoSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        final String imagePath = bPath;

        runOnUiThread(() -> setLicenseBitmap(thumbBitmap, imagePath));
    }

    /**
     * Opens the source choice for a grid slot; on a device with no camera it goes straight to the
     * gallery. Otherwise it records the slot as pending, hides its camera icon, and grows the
     * camera and gallery buttons in from near-zero width with a 250 ms fade. A key that is not
     * "row:col" with non-negative numbers does nothing after the reset.
     */
    private void showPhotoSlot(String key)
    {
        resetPhotoSlots();
        AppUtils.hideKeyboard(this);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            openGallery();
            return;
        }

        String[] parts = key.split(":");

        if (parts.length == 2)
        {
            int row = AppUtils.parseIntInRange(parts[0], -1, -1, Integer.MAX_VALUE);
            int col = AppUtils.parseIntInRange(parts[1], -1, -1, Integer.MAX_VALUE);

            if ((row != -1) && (col != -1))
            {
                pendingRow = row;
                pendingCol = col;

                String blockTag = "photoBlock:" + row + ":" + col;

                RelativeLayout block = (RelativeLayout) formLayout.findViewWithTag(blockTag);
                ((ImageView) block.findViewWithTag(blockTag + ":l")).setVisibility(View.INVISIBLE);

                RelativeLayout actions = (RelativeLayout) block.findViewById(R.id.imageSourceButtons);
                actions.setAlpha(0.0f);
                actions.setVisibility(View.VISIBLE);
                actions.setScaleX(0.001f);
                actions.animate().scaleX(1.0f).alpha(1.0f).setDuration(250L).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                    }
                });
            }
        }
    }

    /**
     * Collects and validates the form, then starts SubmitTask. Validation stops at the first
     * problem, checking type and category, then the dating profile (new postings only), then
     * fields, the license photo and photos. A message is shown as an alert, or with returnOnError
     * the user is sent to the main screen instead.
     */
    private void submitPosting()
    {
        submitAttempted = true;
        HashMap data = new HashMap<>();

        data.put("s", AppUtils.currentUser.pendingId);
        data.put("posting_id", postingId);
        data.put("in_editing", isEditing ? "1" : "0");

        String catKey = selectedCategoryKey();
        String subKey = selectedSubcategoryKey();

        // The dating placeholder key becomes the two gender codes, e.g. "w" and "m" give "w4m".
        if ("x4y".equals(subKey))
        {
            subKey = AppUtils.genderSelf + "4" + AppUtils.genderOther;
        }

        data.put("cat", catKey);
        data.put("subcat", subKey);

        String message = validateCategory();

        if (!"".equals(message))
        {
            if (returnOnError)
            {
                goToMainScreen();
            }
            else
            {
                showPostAlert(message);
            }

            return;
        }

        // A new dating posting needs a completed profile; without one, the dating profile is
        // requested by local broadcast and the user leaves for the main screen.
        if (!isEditing && isDatingCategory() && !hasDatingProfile())
        {
            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
            intent.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            goToMainScreen();
            return;
        }

        // Visible fields are copied under their data keys. When fields share a key such as
        // item_price, the value of the last visible one in fieldOrder is kept.
        for (String fieldKey : fieldOrder)
        {
            String[] fieldSpec = getFieldSpec(fieldKey);

            if (fieldSpec.length == 3)
            {
                String xTAG = fieldSpec[0];
                String textTag = fieldSpec[1];

                if (!isFieldHidden(catKey, subKey, fieldKey))
                {
                    data.put(xTAG, ((EditText) formLayout.findViewWithTag(textTag + ":e")).getText().toString());
                }
            }
        }

        // Tested before validation so car postings get a title even though their title field is
        // hidden, e.g. "2015", "Ford" and "F150" give "2015 Ford F150".
        boolean hasMake = data.containsKey("xtra_make");

        message = validateFields();

        // The license check runs only when the fields passed, so a field error is reported first.
        if ("".equals(message) && AppUtils.requiresLicense(selectedSubcategoryKey()) && "".equals(licensePhotoPath))
        {
            message = "Please upload a copy of your License.";
        }

        if (hasMake)
        {
            data.put("title", (String) data.get("xtra_year") + " " + (String) data.get("xtra_make") + " " + (String) data.get("xtra_model"));
        }

        if ("".equals(message))
        {
            message = validatePhotos();
        }

        if (message.length() > 0)
        {
            if (returnOnError)
            {
                goToMainScreen();
            }
            else
            {
                showPostAlert(message);
            }

            return;
        }

        // A new dating posting gets its gender pair appended to the title unless it is already
        // there, e.g. "Hiking buddy" becomes "Hiking buddy [w4m]".
        if (isDatingCategory() && !isEditing)
        {
            String s = AppUtils.genderSelf + "4" + AppUtils.genderOther;

            if (!((String) data.get("title")).contains(s))
            {
                data.put("title", (String) data.get("title") + " [" + s + "]");
            }
        }

        // Only extra fields, those with keys starting "xtra_", are URL-encoded; title, text and
        // price go as typed. Replacing the value of an existing key while iterating keySet leaves
        // the key set unchanged.
        for (Object key : data.keySet())
        {
            if (((String) key).startsWith("xtra_"))
            {
                data.put(key, AppUtils.urlEncode((String) data.get(key)));
            }
        }

        // Saved for a possible retry from BackupTask.
        submitParams = data;
        new SubmitTask().execute(new HashMap[] {data});
    }

    /**
     * Builds the photo section: a label, the "featured photo" header with its drawn arrow, an
     * accent square behind the first slot, and a photoRows × photoColumns grid. Each slot holds a
     * rounded card with a camera icon and camera/gallery buttons, plus an inflated photo view
     * shown once a photo is set. Tags follow "photoBlock:r:c", with ":l" for the icon, ":p" for
     * the photo and ":x" for the remove button.
     */
    private int addPhotoSection(int yConstraintPanel)
    {
        int m = AppUtils.dpToPx(20.0f);
        photoSize = (displayWidth - 6) / 2 - m;

        RelativeLayout sectionPanel = new RelativeLayout(this);
        sectionPanel.setTag("Photos");

        int PANEL_ID = AppUtils.generateViewId();
        sectionPanel.setId(PANEL_ID);
        sectionPanel.setPadding(0, AppUtils.dpToPx(30.0f), 0, 0);

        RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        if (yConstraintPanel != -1)
        {
            pParams.addRule(RelativeLayout.BELOW, yConstraintPanel);
        }

        formLayout.addView(sectionPanel, pParams);

        TextView photosLabel = new TextView(this);
        photosLabel.setText("Photos:");
        photosLabel.setTag("Photos:l");
        photosLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        photosLabel.setTextColor(Color.parseColor("#888888"));
        photosLabel.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        plabel.setMargins(AppUtils.dpToPx(20.0f), 0, 0, AppUtils.dpToPx(4.0f));
        sectionPanel.addView(photosLabel, plabel);

        //

        RelativeLayout photosHeader = new RelativeLayout(this);
        photosHeader.setId(featuredRowId);

        RelativeLayout.LayoutParams phParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        phParams.addRule(RelativeLayout.BELOW, photosLabel.getId());
        phParams.setMargins(0, 0, 0, AppUtils.dpToPx(6.0f));

        photosHeader.setVisibility(View.GONE);
        sectionPanel.addView(photosHeader, phParams);

        TextView photosHeaderLabel = new TextView(this);
        photosHeaderLabel.setText("featured photo");
        photosHeaderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        photosHeaderLabel.setTextColor(Color.parseColor(accentHex));
        photosHeaderLabel.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams phlabel = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        phlabel.setMargins(0, 0, 0, 0);
        phlabel.addRule(RelativeLayout.CENTER_HORIZONTAL);
        photosHeader.addView(photosHeaderLabel, phlabel);

        TextView photosHeaderSubLabel = new TextView(this);
        photosHeaderSubLabel.setText("drag-and-drop to rearrange photos");
        photosHeaderSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        photosHeaderSubLabel.setTextColor(Color.parseColor("#bbbbbb"));
        photosHeaderSubLabel.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams phslabel = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        phslabel.setMargins(0, 0, 0, AppUtils.dpToPx(4.0f));
        phslabel.addRule(RelativeLayout.CENTER_HORIZONTAL);
        phslabel.addRule(RelativeLayout.BELOW, photosHeaderLabel.getId());
        photosHeader.addView(photosHeaderSubLabel, phslabel);

        //

        int arrowWidth = AppUtils.screenWidth / 4;
        int arrowHeight = AppUtils.dpToPx(40.0f);
        int margin = AppUtils.screenWidth / 4;

        ImageView arrowImage = new ImageView(this);
        arrowImage.setId(AppUtils.generateViewId());

        Bitmap arrowBitmap = Bitmap.createBitmap(arrowWidth, arrowHeight, Bitmap.Config.ARGB_8888);
        drawSwapIcon(new Canvas(arrowBitmap));
        arrowImage.setImageBitmap(arrowBitmap);

        RelativeLayout.LayoutParams aParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        aParams.setMargins(margin, 0, 0, 0);
        aParams.addRule(RelativeLayout.BELOW, photosHeaderSubLabel.getId());
        aParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        photosHeader.addView(arrowImage, aParams);

        //

        int BORDER_SIZE = AppUtils.dpToPx(4.0f);

        // highlight frame behind the featured (first) photo
        RelativeLayout featuredFrame = new RelativeLayout(this);
        featuredFrame.setId(photoStripId);
        featuredFrame.setBackgroundColor(Color.TRANSPARENT);

        // Wide enough for two slots, the 6-pixel gap and a border on each side. The negative top
        // margin pulls the frame up by one border width, so the accent square frames the first
        // slot.
        RelativeLayout.LayoutParams prParams = new RelativeLayout.LayoutParams(photoSize * 2 + BORDER_SIZE * 2 + 6, photoSize + BORDER_SIZE);
        prParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        prParams.addRule(RelativeLayout.BELOW, photosHeader.getId());
        prParams.setMargins(0, -BORDER_SIZE, 0, 0);
        featuredFrame.setVisibility(View.GONE);
        sectionPanel.addView(featuredFrame, prParams);

        RelativeLayout featuredBorder = new RelativeLayout(this);
        featuredBorder.setBackgroundColor(Color.parseColor(accentHex));
        prParams = new RelativeLayout.LayoutParams(photoSize + BORDER_SIZE, photoSize + BORDER_SIZE);
        prParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        prParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        featuredFrame.addView(featuredBorder, prParams);

        //

        RelativeLayout photosLayout = new RelativeLayout(this);
        prParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        prParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        prParams.addRule(RelativeLayout.BELOW, photosHeader.getId());
        sectionPanel.addView(photosLayout, prParams);

        int previousRowId = -1;
        int previousBlockId = -1;

        for (int r = 0; r < photoRows; r++)
        {
            RelativeLayout photoRow = new RelativeLayout(this);
            int rowId = AppUtils.generateViewId();
            photoRow.setId(rowId);

            prParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            prParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            if (r > 0)
            {
                prParams.addRule(RelativeLayout.BELOW, previousRowId);
            }

            // Only the first row gets a 6-pixel gap below it, and only the first column a 6-pixel
            // gap to its right.
            prParams.setMargins(0, 0, 0, (r == 0) ? 6 : 0);
            photosLayout.addView(photoRow, prParams);

            for (int c = 0; c < photoColumns; c++)
            {
                int xMargin = (c == 0) ? 6 : 0;
                String key = r + ":" + c;
                String blockTag = "photoBlock:" + key;

                RelativeLayout photoBlock = new RelativeLayout(this);
                int blockId = AppUtils.generateViewId();
                photoBlock.setId(blockId);
                photoBlock.setTag(blockTag);

                prParams = new RelativeLayout.LayoutParams(photoSize, photoSize);
                prParams.setMargins(0, 0, xMargin, 0);

                if (c > 0)
                {
                    prParams.addRule(RelativeLayout.RIGHT_OF, previousBlockId);
                }

                if (r == 0)
                {
                    prParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                else
                {
                    prParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                photoRow.addView(photoBlock, prParams);

                // Tapping an empty slot's block opens the source buttons. Once a photo is visible
                // it covers the block, so taps reach the photo view and ask for removal instead.
                photoBlock.setOnClickListener(v -> onPhotoSlotClicked(key, v));

                int buttonW = (int) (photoSize * 0.8);

                CardView spamCard = new CardView(this);
                RelativeLayout.LayoutParams spamParams = new RelativeLayout.LayoutParams(buttonW, buttonW / 2);
                spamParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                spamCard.setCardBackgroundColor(Color.parseColor("#f5f5f5"));
                spamCard.setRadius(AppUtils.dpToPx(10.0f));
                spamCard.setCardElevation(0.0f);
                photoBlock.addView(spamCard, spamParams);

                RelativeLayout spamContainer = new RelativeLayout(this);
                spamCard.addView(spamContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                ImageView spamIcon = new ImageView(this);
                spamIcon.setId(AppUtils.generateViewId());
                spamIcon.setTag(blockTag + ":l");
                spamIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.post_an_ad_photos_camera_icon, null));
                spamIcon.setColorFilter(ContextCompat.getColor(this, R.color.app_selection_dark), PorterDuff.Mode.MULTIPLY);

                RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24.0f), AppUtils.dpToPx(24.0f));
                iParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                spamIcon.setLayoutParams(iParams);
                spamContainer.addView(spamIcon);

                LayoutInflater inflater = LayoutInflater.from(this);
                RelativeLayout addButtons = (RelativeLayout) inflater.inflate(R.layout.post_an_ad_select_image_source, null, false);
                spamContainer.addView(addButtons);

                ((RelativeLayout) addButtons.findViewById(R.id.cameraButton)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openCamera();
                    }
                });

                ((RelativeLayout) addButtons.findViewById(R.id.galleryButton)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openGallery();
                    }
                });

                RelativeLayout photoBlockImage = (RelativeLayout) inflater.inflate(R.layout.post_an_ad_add_photo_block, null, false);
                photoBlockImage.setTag(blockTag + ":p");
                ((RelativeLayout) photoBlockImage.findViewById(R.id.removeButton)).setTag(blockTag + ":x");
                photoBlock.addView(photoBlockImage);

                photoBlockImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The photo view's tag "photoBlock:1:0:p" becomes the slot key "1:0".
                        removeKey = v.getTag().toString().replace("photoBlock:", "").replace(":p", "");
                        showAlert(ALERT_REMOVE_PHOTO, "", "Remove this photo?", true, true);
                    }
                });

                // A long press starts a drag. Every photo view has the drag listener, so each can
                // take part in the preview swap.
                photoBlockImage.setOnLongClickListener(view -> startPhotoDrag(key, view));
                photoBlockImage.setOnDragListener((view, event) -> onPhotoDrag(view, event));

                previousBlockId = blockId;
            }

            previousRowId = rowId;
        }

        return PANEL_ID;
    }

    /**
     * Writes a decoded bitmap to a new temp JPEG at quality 100, then loads it as a grid or
     * license photo. flushUriCache is true for multiple picks, where a failing image is skipped
     * without a message. For a single pick, a null bitmap or an empty file shows the
     * unsupported-format toast.
     */
    private void saveBitmapToTemp(Bitmap bitmap, String ext, boolean flushUriCache, boolean isLicense)
    {
        if (bitmap == null)
        {
            if (!flushUriCache)
            {
                reportUnsupported(ext);
            }

            return;
        }

        String tempPath = AppUtils.getTempPhotoPath(this);

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(tempPath));
            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

            try
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }
            catch (Exception ex1)
            {
            }
            finally
            {
                bos.flush();
                bos.close();

                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
        catch (Exception ex1)
        {
        }

        // Rotation is set to 0 so the loaders do not turn the already decoded pixels again.
        AppUtils.setPhotoRotation(tempPath, 0);

        // An empty file means compression or writing failed. The exceptions above are swallowed,
        // so the file size is the only signal.
        if (new File(tempPath).length() != 0L)
        {
            if (!isLicense)
            {
                loadPhotoFromPath(tempPath);
            }
            else
            {
                loadLicenseFromPath(tempPath);
            }

            return;
        }

        if (!flushUriCache)
        {
            reportUnsupported(ext);
        }
    }

    // moves the single "zip" / "cta" entry near the top to a second spot in alphabetical order
    private ArrayList insertPinnedItems(ArrayList lt)
    {
        String[] pinnedPrefixes = {"zip", "cta"};

        for (String prefix : pinnedPrefixes)
        {
            ArrayList indices = new ArrayList<>();
            String pinnedName = "";

            for (int i = 0; i < lt.size(); i++)
            {
                if (((String) lt.get(i)).startsWith(prefix))
                {
                    indices.add(Integer.valueOf(i));

                    String[] parts = ((String) lt.get(i)).split(" :: ");

                    if (parts.length == 2)
                    {
                        pinnedName = parts[1];
                    }
                }
            }

            // A prefix is pinned only when it occurs exactly once, within the first five entries,
            // with a readable label. A list that already holds two copies is left alone.
            if ((indices.size() != 1) || ((Integer) indices.get(0) >= 5) || "".equals(pinnedName))
            {
                continue;
            }

            String pinnedValue = (String) lt.get((Integer) indices.get(0));
            int insertIndex = -1;

            // Finds the last entry from index 5 on whose label sorts before the pinned label, and
            // inserts the copy after it. For example, "Cars & Trucks" sorts after "Business" and
            // before "Cds, Dvds, Vhs", so the copy lands right after "Business". When no label
            // sorts before it, nothing is inserted.
            for (int i = 5; i < lt.size(); i++)
            {
                String[] parts = ((String) lt.get(i)).split(" :: ");

                if ((parts.length == 2) && (pinnedName.compareTo(parts[1]) > 0))
                {
                    insertIndex = i;
                }
            }

            if ((insertIndex > -1) && (insertIndex < lt.size()))
            {
                lt.add(insertIndex + 1, pinnedValue);
            }
        }

        return lt;
    }

    /**
     * UI-thread wrapper for addPhotoProgress, called from the upload thread.
     */
    private void showPhotoProgress(int index, int pPos)
    {
        runOnUiThread(() -> addPhotoProgress(index, pPos));
    }

    /**
     * Fades the license photo out over 250 ms. It then hides the photo, restores its alpha for
     * next time, clears the image and returns the block to full width. licensePhotoPath is cleared
     * at once, before the fade ends.
     */
    private void removeLicensePhoto()
    {
        RelativeLayout block = (RelativeLayout) formLayout.findViewWithTag("licensePhotoBlock");

        if (block != null)
        {
            RelativeLayout photo = (RelativeLayout) block.findViewWithTag("licensePhotoBlock" + ":p");
            ImageView iv = (ImageView) photo.findViewById(R.id.photoImage);

            photo.animate().alpha(0.0f).setDuration(250L).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);

                    photo.setVisibility(View.INVISIBLE);
                    photo.setAlpha(1.0f);
                    iv.setImageBitmap(null);

                    block.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    block.getLayoutParams().height = photoSize;
                }
            });

            licensePhotoPath = "";
        }
    }

    /**
     * Empties the slot in removeKey, then closes the gap by moving each later photo one position
     * back. For example, with photos at 0:0, 0:1 and 1:0 and 0:1 removed, the photo in 1:0 moves
     * into 0:1, leaving 0:0 and 0:1 filled.
     */
    private void removePhoto()
    {
        String blockTag = "photoBlock:" + removeKey;
        RelativeLayout block = (RelativeLayout) formLayout.findViewWithTag(blockTag);

        if (block != null)
        {
            RelativeLayout photo = (RelativeLayout) block.findViewWithTag(blockTag + ":p");
            ((ImageView) photo.findViewById(R.id.photoImage)).setImageDrawable(null);

            photoMap.remove(removeKey);
            photo.setVisibility(View.INVISIBLE);

            // close the gap left by the removed photo
            for (int x = 0; x < maxPhotos - 1; x++)
            {
                String key0 = positionKey(x);
                String key1 = positionKey(x + 1);

                if (photoMap.containsKey(key1) && !photoMap.containsKey(key0))
                {
                    swapPhotoBlocks("photoBlock:" + key0 + ":p", "photoBlock:" + key1 + ":p");
                }
            }

            updatePhotoVisibility();
            validatePhotos();
        }
    }

    /**
     * Sets the type and category indices and labels from postFields "categ" and "subcat", matching
     * entries that contain "<key> :: ". When several match, the last one wins. A dating type
     * without a completed profile sends the user to the dating profile and the main screen. Field
     * visibility is refreshed last.
     */
    private void restoreSelections()
    {
        if (postFields.containsKey("categ"))
        {
            TextView categoryTextView = (TextView) formLayout.findViewWithTag("Category:t");

            for (int i = 0; i < AppUtils.categoryAll.size(); i++)
            {
                String categ = (String) AppUtils.categoryAll.keySet().toArray()[i];

                if (categ.contains((String) postFields.get("categ") + " :: "))
                {
                    String[] parts = categ.split(" :: ");
                    categoryIndex = i;

                    if ((categoryTextView != null) && (parts.length == 2) && (parts[1].length() > 0))
                    {
                        categoryTextView.setText(parts[1]);
                    }
                }
            }
        }

        // With no type match the first type is used, so later lookups always have a valid index.
        if (categoryIndex < 0) categoryIndex = 0;

        if (postFields.containsKey("subcat"))
        {
            TextView subcategoryTextView = (TextView) formLayout.findViewWithTag("Subcategory:t");
            ArrayList subcategories = subcategoriesFor(categoryIndex);

            for (int i = 0; i < subcategories.size(); i++)
            {
                String subcategory = (String) subcategories.get(i);

                if (subcategory.contains((String) postFields.get("subcat") + " :: "))
                {
                    String[] parts = subcategory.split(" :: ");
                    subcategoryIndex = i;

                    if ((subcategoryTextView != null) && (parts.length == 2) && (parts[1].length() > 0))
                    {
                        subcategoryTextView.setText(parts[1]);
                    }
                }
            }
        }

        // A dating type restored without a category gets the first entry, which for a new posting
        // is the gender-pair choice.
        if (isDatingCategory() && (subcategoryIndex == -1))
        {
            subcategoryIndex = 0;

            String title = ((String) subcategoriesFor(categoryIndex).get(subcategoryIndex)).split(" :: ")[1];
            RelativeLayout catSelector = (RelativeLayout) formLayout.findViewWithTag("Subcategory");
            ((TextView) catSelector.findViewWithTag("Subcategory:t")).setText(title);
        }

        if (isDatingCategory() && !hasDatingProfile())
        {
            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
            intent.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            goToMainScreen();
        }

        refreshFieldVisibility();
    }

    /**
     * Shows or hides each field block for the current selection and reruns the category check for
     * its red marks. Shows the nudity warning only for dating types and the license section only
     * for categories that need one.
     */
    private void refreshFieldVisibility()
    {
        for (String fEST : fieldOrder)
        {
            String[] fieldSpec = getFieldSpec(fEST);

            if (fieldSpec.length == 3)
            {
                String textTag = fieldSpec[1];

                RelativeLayout fieldContainer = (RelativeLayout) formLayout.findViewWithTag(textTag);
                boolean vis = !isFieldHidden(selectedCategoryKey(), selectedSubcategoryKey(), fEST);
                fieldContainer.setVisibility(vis ? View.VISIBLE : View.GONE);
            }
        }

        validateCategory();

        RelativeLayout nudeWarning = (RelativeLayout) formLayout.findViewWithTag("noNudesWarning");

        if (nudeWarning != null)
        {
            nudeWarning.setVisibility(isDatingCategory() ? View.VISIBLE : View.GONE);
        }

        RelativeLayout licensePhotosSection = (RelativeLayout) formLayout.findViewWithTag("License");

        if (licensePhotosSection != null)
        {
            licensePhotosSection.setVisibility(!AppUtils.requiresLicense(selectedSubcategoryKey()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs on the pick thread. A multiple pick comes as ClipData with no single URI, and each item
     * is read through MediaStore. When that yields null, the file path is decoded with
     * ImageDecoder on API 28 and up, and a failed decode records the file extension for the
     * message. Request code 888 routes a result to the license section and anything else to the
     * grid.
     */
    private void processPickedImages(int requestCode, Intent data)
    {
        String ext = "";
        Uri uri = data.getData();

        if (uri == null)
        {
            ClipData objClipData = data.getClipData();

            for (int i = 0; i < objClipData.getItemCount(); i++)
            {
                try
                {
                    Uri cUri = objClipData.getItemAt(i).getUri();
                    Bitmap cBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cUri);

                    if (cBitmap == null)
                    {
                        String path = FilePaths.getPath(this, cUri);

                        if (!path.isEmpty())
                        {
                            File file = new File(path);

                            if (Build.VERSION.SDK_INT >= 28)
                            {
                                ImageDecoder.Source source = ImageDecoder.createSource(file);

                                try
                                {
                                    cBitmap = ImageDecoder.decodeBitmap(source);
                                }
                                catch (Exception ex1)
                                {
                                    // A path ending ".heic" gives "heic"; the extension is used
                                    // only in the unsupported-format message.
                                    String[] parts = path.split("\\.");
                                    if (parts.length > 0) ext = parts[parts.length - 1];
                                }
                            }
                        }
                    }

                    if (cBitmap != null)
                    {
                        if (requestCode == 888)
                        {
                            saveBitmapToTemp(cBitmap, ext, true, true);
                        }
                        else
                        {
                            saveBitmapToTemp(cBitmap, ext, true, false);
                        }
                    }
                }
                catch (Exception ex1)
                {
                    reportUnsupported(ext);
                }
            }
        }
        else
        {
            try
            {
                Uri pickedUri = data.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), pickedUri);

                if (bitmap == null)
                {
                    String path = FilePaths.getPath(this, pickedUri);

                    if (!path.isEmpty())
                    {
                        File file = new File(path);

                        if (Build.VERSION.SDK_INT >= 28)
                        {
                            ImageDecoder.Source source = ImageDecoder.createSource(file);

                            try
                            {
                                bitmap = ImageDecoder.decodeBitmap(source);
                            }
                            catch (Exception ex1)
                            {
                                String[] parts = path.split("\\.");
                                if (parts.length > 0) ext = parts[parts.length - 1];
                            }
                        }
                    }
                }

                if (bitmap != null)
                {
                    if (requestCode == 888)
                    {
                        saveBitmapToTemp(bitmap, ext, false, true);
                    }
                    else
                    {
                        saveBitmapToTemp(bitmap, ext, false, false);
                    }
                }
                else
                {
                    reportUnsupported(ext);
                }
            }
            catch (Exception ex1)
            {
                reportUnsupported(ext);
            }
        }
    }

    /**
     * Hides the camera and gallery buttons in every slot and shows the camera icons again, so only
     * the slot tapped next shows its choice.
     */
    private void resetPhotoSlots()
    {
        for (int row = 0; row < photoRows; row++)
        {
            for (int col = 0; col < photoColumns; col++)
            {
                String blockTag = "photoBlock:" + row + ":" + col;

                RelativeLayout block = (RelativeLayout) formLayout.findViewWithTag(blockTag);
                ((ImageView) block.findViewWithTag(blockTag + ":l")).setVisibility(View.VISIBLE);
                ((RelativeLayout) block.findViewById(R.id.imageSourceButtons)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows every slot up to one past the last filled position, leaving one empty slot to tap
     * while the grid has room. For example, photos at 0:0, 0:1 and 1:0 give last position 2 and
     * four visible slots, while an empty grid shows only the first. The featured header appears
     * once more than two slots are visible, i.e. once position 1 is filled.
     */
    private void updatePhotoVisibility()
    {
        int lastUsedPosition = -1;

        for (int r = 0; r < photoRows; r++)
        {
            for (int c = 0; c < photoColumns; c++)
            {
                if (photoMap.containsKey(r + ":" + c))
                {
                    lastUsedPosition = photoColumns * r + c;
                }
            }
        }

        // show every slot up to one past the last filled one
        int nBlocksVisible = lastUsedPosition + 1 + 1;

        for (int r = 0; r < photoRows; r++)
        {
            for (int c = 0; c < photoColumns; c++)
            {
                boolean vis = (photoColumns * r + c) < nBlocksVisible;
                String blockTag = "photoBlock:" + r + ":" + c;

                ((RelativeLayout) formLayout.findViewWithTag(blockTag)).setVisibility(vis ? View.VISIBLE : View.GONE);
            }
        }

        setFeaturedVisible(nBlocksVisible > 2);
    }

    /**
     * Stacks the sections top to bottom, each below the id returned by the one before: type row,
     * category row, location line, fields, nudity warning, photos, license, post button. When
     * editing, it restores the selections and downloads existing photos unless photo_info starts
     * with "0:".
     */
    private void buildForm()
    {
        // The calls nest inside out: the type row is built first with no anchor, then the category
        // row below it, then the location line.
        int yConstraintPanel = addLocationHeader(addSelectorRow("Select category", addSelectorRow("Select type", -1, true), false));

        for (String fEST : fieldOrder)
        {
            yConstraintPanel = addField(fEST, yConstraintPanel);
        }

        int photosPanel = addPhotoSection(addNudityWarning(yConstraintPanel));
        updatePhotoVisibility();
        addPostButton(addLicenseSection(photosPanel));

        formLayout.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);

        if (isEditing)
        {
            restoreSelections();
        }

        if (isEditing && postFields.containsKey("photo_info"))
        {
            String photoInfo = (String) postFields.get("photo_info");

            if (!photoInfo.startsWith("0:"))
            {
                startDownloadingPhotos(photoInfo);
            }
        }
    }

    /**
     * After a type change, the category label goes back to its prompt, matching the reset
     * subcategoryIndex.
     */
    private void resetSubcategoryLabel()
    {
        RelativeLayout catSelector = (RelativeLayout) formLayout.findViewWithTag("Subcategory");
        ((TextView) catSelector.findViewWithTag("Subcategory:t")).setText("Select category");
    }

    /**
     * Runs on SubmitTask's thread and only for new postings. Sends title, text, type and user name
     * to the server's backup script and returns "" on an ok reply. A "block:" or "error:" reply
     * returns the text after the prefix, any other non-empty reply is returned whole, and an empty
     * reply returns the not-responding text. A non-empty result stops the submit.
     */
    private String backupPosting(HashMap data)
    {
        if (isEditing) return "";

        HashMap params = new HashMap<>();
        params.put("title", (String) data.get("title"));
        params.put("text", (String) data.get("text"));
        params.put("cat", (String) data.get("cat"));
        params.put("user_id", AppUtils.currentUser.name);

        String rString = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/a/bkp.x", params);

        if (rString.startsWith("result:ok"))
        {
            return "";
        }

        if (rString.startsWith("block:"))
        {
            return rString.replace("block:", "");
        }

        if (rString.startsWith("error:"))
        {
            return rString.replace("error:", "");
        }

        if (rString.length() > 0)
        {
            return rString;
        }

        return "The cPro server is not responding. Please try again in 10-15 minutes.";
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing main screen forward and closes the activities
     * above it, this one included.
     */
    private void goToMainScreen()
    {
        AppUtils.hideKeyboard(this);

        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Removes any MediaStore entry whose _data column holds this file's path; failures are only
     * printed.
     */
    private void deleteMediaEntry(File file)
    {
        try
        {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] {file.getPath()});
        }
        catch (Exception ex1)
        {
            ex1.printStackTrace();
        }
    }

    /**
     * Toggles the featured header and the highlight frame together, both looked up by their fixed
     * ids.
     */
    private void setFeaturedVisible(boolean flag)
    {
        RelativeLayout section = (RelativeLayout) findViewById(featuredRowId);
        RelativeLayout stripView = (RelativeLayout) findViewById(photoStripId);

        if ((section != null) && (stripView != null))
        {
            if (flag)
            {
                section.setVisibility(View.VISIBLE);
                stripView.setVisibility(View.VISIBLE);
            }
            else
            {
                section.setVisibility(View.GONE);
                stripView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tags the dialog "alert:<id>" for onDialogResult. Any failure to show it is ignored.
     */
    private void showAlert(int id, String tag, String message, boolean messageOnly, boolean confirmOnly)
    {
        try
        {
            AlertDialogFragment.newWithMessage(tag, message, messageOnly, confirmOnly).show(getSupportFragmentManager().beginTransaction(), "alert:" + id);
        }
        catch (Exception ex1)
        {
        }
    }

    /**
     * Shows or hides the overlay used while a picked image is processed. It resets the overlay's
     * text and colour each time because the download step reuses the same overlay.
     */
    private void setProcessingVisible(boolean boolVisible)
    {
        ((TextView) findViewById(R.id.processingText)).setText("image adjustments...");
        ((TextView) findViewById(R.id.processingText)).setTextColor(Color.parseColor("#cccccc"));

        findViewById(R.id.processingOverlay).setVisibility(boolVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the overlay with download wording and starts PhotoDownloadTask; finishDownloads hides
     * it again.
     */
    private void startDownloadingPhotos(String photoInfo)
    {
        ((TextView) findViewById(R.id.processingText)).setText("downloading existing photos...");
        ((TextView) findViewById(R.id.processingText)).setTextColor(Color.parseColor("#555555"));

        findViewById(R.id.processingOverlay).setVisibility(View.VISIBLE);

        new PhotoDownloadTask().execute(new String[] {photoInfo});
    }

    /**
     * Hides the remove buttons on all slots during a drag and shows them again afterwards.
     */
    private void setPhotoHandlesVisible(boolean flag)
    {
        for (int x = 0; x < photoRows; x++)
        {
            for (int y = 0; y < photoColumns; y++)
            {
                String blockTag = "photoBlock:" + x + ":" + y;

                RelativeLayout block = (RelativeLayout) formLayout.findViewWithTag(blockTag);
                if (block == null) continue;

                RelativeLayout closeButton = (RelativeLayout) block.findViewById(R.id.removeButton);
                if (closeButton == null) continue;

                closeButton.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Draws an S-shaped curve from the top-right corner to the lower left, made of two quarter
     * arcs that meet in the middle, plus a downward arrowhead at its lower end at x = 7.5. The
     * same growing path is drawn after each addition, so earlier segments are painted again.
     */
    private void drawSwapIcon(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.0f);
        paint.setColor(Color.parseColor(accentHex));

        float w = canvas.getWidth();
        float h = canvas.getHeight();

        Path path = new Path();

        RectF rect = new RectF();
        rect.set(7.5f, -0.5f * h, w, 0.5f * h);
        path.addArc(rect, 0.0f, 90.0f);
        canvas.drawPath(path, paint);

        rect.set(7.5f, 0.5f * h, w, 1.5f * h);
        path.addArc(rect, 180.0f, 90.0f);
        canvas.drawPath(path, paint);

        // arrow head
        path.moveTo(7.5f, h);
        path.lineTo(4.0f, h - 15.0f);

        path.moveTo(7.5f, h);
        path.lineTo(19.0f, h - 15.0f);

        canvas.drawPath(path, paint);
    }

    /**
     * Posts the scroll so it runs after the layout changes that come with focus and the keyboard.
     */
    private void scrollToOffsetLater(int offset)
    {
        scrollView.post(() -> scrollToOffset(offset));
    }

    /**
     * Opens the system chooser for several images with request code 999. Below API 29, storage
     * permission from AppUtils.checkPermission is needed first; without it the method returns and
     * onRequestPermissionsResult reopens it once granted.
     */
    public void openGallery()
    {
        resetPhotoSlots();
        useCamera = false;

        if ((Build.VERSION.SDK_INT < 29) && !AppUtils.checkPermission(this, 7))
        {
            return;
        }

        try
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 999);
        }
        catch (Exception ex1)
        {
        }
    }

    /**
     * Launches the in-app camera screen for one photo, and onActivityResult reads the result from
     * AppUtils.capturedPhoto and capturedPhotoPath. Camera permission is always needed, storage
     * permission only below API 29. When either is missing it returns, and
     * onRequestPermissionsResult reopens it because useCamera is set first.
     */
    public void openCamera()
    {
        AppUtils.hideKeyboard(this);
        resetPhotoSlots();
        useCamera = true;

        if (!AppUtils.checkPermission(this, 6)) return;

        if ((Build.VERSION.SDK_INT < 29) && !AppUtils.checkPermission(this, 7)) return;

        Intent intent = new Intent(this, CProCameraPhoto.class);
        intent.putExtra("selfieFaceMode", false);
        intent.putExtra("checkNSFW", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Adds the "- place -" line under the selectors with locationName and returns its panel id.
     */
    public int addLocationHeader(int yConstraintPanel)
    {
        RelativeLayout sectionPanel = new RelativeLayout(this);

        int PANEL_ID = AppUtils.generateViewId();
        sectionPanel.setId(PANEL_ID);
        sectionPanel.setPadding(AppUtils.dpToPx(20.0f), 0, AppUtils.dpToPx(20.0f), 0);

        RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        if (yConstraintPanel != -1)
        {
            pParams.addRule(RelativeLayout.BELOW, yConstraintPanel);
        }

        pParams.setMargins(0, 0, 0, 0);
        formLayout.addView(sectionPanel, pParams);

        TextView locationNotice = new TextView(this);
        locationNotice.setText("- " + locationName + " -");
        locationNotice.setPadding(0, 0, 0, 0);
        locationNotice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        locationNotice.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        locationNotice.setTextColor(Color.parseColor("#888888"));
        locationNotice.setId(AppUtils.generateViewId());
        locationNotice.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        plabel.setMargins(0, 0, 0, 0);
        sectionPanel.addView(locationNotice, plabel);

        return PANEL_ID;
    }

    /**
     * Shows a popup with the options for the type or category row and applies the choice. Opening
     * the category row before a type is chosen only shows a prompt. A type change clears the
     * category and refreshes fields; for dating it also preselects the first entry, or leaves for
     * the dating profile when none exists. Indices are found by matching " :: <label>" against the
     * entries, with the last match winning.
     */
    public void showSelectorMenu(View anchor, String anchorName)
    {
        if (anchorName.equals("Subcategory") && (categoryIndex < 0))
        {
            showAlert(ALERT, "", "Please select a posting Type first.", true, false);
            return;
        }

        String[] items = buildOptionsFor(anchorName).split("_:_");

        ContextThemeWrapper tWrapper = new ContextThemeWrapper(this, R.style.PostAnAdPopupMenu);
        PopupMenu popup = new PopupMenu(tWrapper, anchor);
        popup.getMenuInflater().inflate(R.menu.post_an_ad_spinner_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                ((TextView) anchor).setText(item.getTitle());

                if (anchor.getTag().equals("Category:t"))
                {
                    for (int i = 0; i < AppUtils.categoryAll.size(); i++)
                    {
                        if (((String) AppUtils.categoryAll.keySet().toArray()[i]).contains(" :: " + item.getTitle()))
                        {
                            categoryIndex = i;
                            subcategoryIndex = -1;
                        }
                    }

                    resetSubcategoryLabel();
                    refreshFieldVisibility();

                    if (isDatingCategory())
                    {
                        subcategoryIndex = 0;

                        String title = ((String) subcategoriesFor(categoryIndex).get(subcategoryIndex)).split(" :: ")[1];
                        RelativeLayout catSelector = (RelativeLayout) formLayout.findViewWithTag("Subcategory");
                        ((TextView) catSelector.findViewWithTag("Subcategory:t")).setText(title);

                        if (!hasDatingProfile())
                        {
                            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
                            intent.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
                            LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(intent);

                            goToMainScreen();
                        }
                    }
                }

                if (anchor.getTag().equals("Subcategory:t"))
                {
                    ArrayList subcategories = subcategoriesFor(categoryIndex);

                    for (int i = 0; i < subcategories.size(); i++)
                    {
                        // The pinned copies added by insertPinnedItems match the same label; the
                        // later copy wins, and it carries the same key.
                        if (((String) subcategories.get(i)).contains(" :: " + item.getTitle()))
                        {
                            subcategoryIndex = i;
                        }
                    }

                    refreshFieldVisibility();
                }

                return true;
            }
        });

        for (int i = 0; i < items.length; i++)
        {
            String item = items[i];

            // show the label without its key
            if (item.contains(" :: "))
            {
                String[] keyLabel = item.split(" :: ");

                if (keyLabel.length == 2)
                {
                    item = keyLabel[1];
                }
            }

            popup.getMenu().add(item);
        }

        // Lets a press-and-drag on the label open the menu and select in one gesture.
        anchor.setOnTouchListener(popup.getDragToOpenListener());
        popup.show();
    }

    /**
     * Adds one text field below the given view id and returns its block id. Views are tagged by
     * label: the block "<label>", the input layout "<label>:t", the edit text "<label>:e", the
     * title counter "<label>:c". Validation and submit look them up by these tags. A key without a
     * spec adds nothing and returns the anchor unchanged. Dating types get their own hints for
     * title and description.
     */
    public int addField(String fEST, int yConstraintField)
    {
        String[] fieldSpec = getFieldSpec(fEST);
        if (fieldSpec.length != 3) return yConstraintField;

        String xTAG = fieldSpec[0];
        String AN_LABEL = fieldSpec[1];
        String dataItemKey = fieldSpec[2];

        if (yConstraintField != -1)
        {
            String tag = (String) formLayout.findViewById(yConstraintField).getTag();
        }

        // The title block gets a -10 dp bottom margin, pulling the next field up by that much.
        int txPos = fEST.equals("tit") ? -AppUtils.dpToPx(10.0f) : 0;

        RelativeLayout fieldBlock = new RelativeLayout(this);
        int FB_ID = AppUtils.generateViewId();
        fieldBlock.setId(FB_ID);
        fieldBlock.setTag(AN_LABEL);
        fieldBlock.setPadding(AppUtils.dpToPx(15.0f), AppUtils.dpToPx(15.0f), AppUtils.dpToPx(15.0f), 0);

        RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        if (yConstraintField != -1)
        {
            blockParams.addRule(RelativeLayout.BELOW, yConstraintField);
        }

        blockParams.setMargins(0, 0, 0, txPos);
        formLayout.addView(fieldBlock, blockParams);

        fieldBlock.setVisibility(isFieldHidden(selectedCategoryKey(), selectedSubcategoryKey(), fEST) ? View.GONE : View.VISIBLE);

        String hint;

        if (isDatingCategory())
        {
            if ("title".equalsIgnoreCase(AN_LABEL))
            {
                hint = "Who are you looking for?";
            }
            else if ("description".equalsIgnoreCase(AN_LABEL))
            {
                hint = "Write about yourself, your interests and dating goals.";
            }
            else
            {
                hint = AN_LABEL;
            }
        }
        else
        {
            hint = AN_LABEL;
        }

        TextInputLayout inputLayout = new TextInputLayout(this);
        inputLayout.setId(AppUtils.generateViewId());
        inputLayout.setTag(AN_LABEL + ":t");
        inputLayout.setHint(hint);
        fieldBlock.addView(inputLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextInputEditText editText = new TextInputEditText(this);
        editText.setId(AppUtils.generateViewId());
        editText.setTag(AN_LABEL + ":e");
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        // The edit text's own hint is blank and transparent, so only the input layout's floating
        // hint shows.
        editText.setHintTextColor(Color.parseColor("#00ffffff"));
        editText.setHint("");

        if (!AN_LABEL.equals("Description"))
        {
            editText.setMaxLines(1);
        }
        else
        {
            editText.setMaxLines(10);
        }

        // "i" fields get a number keyboard. Only Description is multi-line, up to ten lines.
        if (dataItemKey.equals("i"))
        {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (AN_LABEL.equals("Description"))
        {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        else
        {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        inputLayout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // On focus, scrolls so the field block is at the top. The walk climbs two parents, or
        // three when the second is not a RelativeLayout, to reach the field block. The block's
        // hit-rect top is the scroll offset.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                if (b)
                {
                    Rect r = new Rect();
                    View outer = (View) view.getParent().getParent();

                    if (!(outer instanceof RelativeLayout))
                    {
                        outer = (View) outer.getParent();
                    }

                    ((RelativeLayout) outer).getHitRect(r);
                    scrollToOffsetLater(r.top);
                }
            }
        });

        // Prefill uses the lower-cased label as key, with "description" mapped to "text", matching
        // how parsePostData stores extras. Literal "\n" and "\r" sequences become line breaks, and
        // any remaining backslashes are dropped.
        if (isEditing)
        {
            String fieldKey = AN_LABEL.toLowerCase();

            if (fieldKey.equals("description"))
            {
                fieldKey = "text";
            }

            if (postFields.containsKey(fieldKey))
            {
                editText.setText(AppUtils.decode((String) postFields.get(fieldKey)).toString().replace("\\n", "\n").replace("\\r", "\n").replace("\\", ""));
            }
        }

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count)
            {
                // Updates the counter, e.g. "45/140", which turns red at the 140 cap. After a
                // failed submit, every keystroke reruns field validation so errors clear as they
                // are fixed.
                if (AN_LABEL.equals("Title"))
                {
                    RelativeLayout titleBlock = (RelativeLayout) formLayout.findViewWithTag(AN_LABEL);
                    TextView charCounter = (TextView) titleBlock.findViewWithTag(AN_LABEL + ":c");

                    charCounter.setText(sequence.length() + "/" + titleMaxLength);
                    charCounter.setTextColor(Color.parseColor((sequence.length() >= titleMaxLength) ? "#ff0000" : "#888888"));
                }

                if (submitAttempted) validateFields();
            }
        });

        if (AN_LABEL.equals("Title"))
        {
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(titleMaxLength)});

            TextView charCounter = new TextView(this);
            charCounter.setText(editText.getText().toString().length() + "/" + titleMaxLength);
            charCounter.setPadding(0, 0, AppUtils.dpToPx(3.0f), 0);
            charCounter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
            charCounter.setTextColor(Color.parseColor("#888888"));
            charCounter.setTag(AN_LABEL + ":c");
            charCounter.setId(AppUtils.generateViewId());

            RelativeLayout.LayoutParams clabel = new RelativeLayout.LayoutParams
            (
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            clabel.setMargins(0, AppUtils.dpToPx(-7.0f), 0, 0);
            clabel.addRule(RelativeLayout.ALIGN_RIGHT, inputLayout.getId());
            clabel.addRule(RelativeLayout.BELOW, inputLayout.getId());
            fieldBlock.addView(charCounter, clabel);
        }

        return FB_ID;
    }

    /**
     * Handles a confirmed alert by the id in its tag. After posting it goes to the main screen.
     * After a server failure it opens the postings list and closes this screen. Remove prompts
     * remove the grid or license photo. Cancelled dialogs and unknown tags change nothing.
     */
    @Override
    public void onDialogResult(String tag, boolean canceled, CharSequence entered)
    {
        if (!canceled && tag.startsWith("alert:"))
        {
            int n = -1;

            try
            {
                n = Integer.parseInt(tag.split(":")[1]);
            }
            catch (Exception ex1)
            {
            }

            if (n >= 0)
            {
                switch (n)
                {
                    case ALERT_POSTED:
                        goToMainScreen();
                        break;

                    case ALERT_SERVER_DOWN:
                        Intent intent = new Intent(this, MyPostings_cPro.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, 9023);
                        finish();
                        break;

                    case ALERT_REMOVE_PHOTO:
                        removePhoto();
                        break;

                    case ALERT_REMOVE_LICENSE:
                        removeLicensePhoto();
                        break;

                    default:
                        break;
                }
            }
        }
        else if (canceled && tag.startsWith("alert:"))
        {
            try
            {
                Integer.parseInt(tag.split(":")[1]);
            }
            catch (Exception ex1)
            {
            }
        }
    }

    /**
     * Adds the form's own post button, labelled "Update" when editing, with a hidden spinner that
     * setPostBusy swaps in. Tapping it submits with returnOnError off, so errors show as alerts.
     * The local button shadows the postButton field, which refers to the screen's other button.
     */
    public int addPostButton(int yConstraintPanel)
    {
        RelativeLayout sectionPanel = new RelativeLayout(this);

        int PANEL_ID = AppUtils.generateViewId();
        sectionPanel.setId(PANEL_ID);
        sectionPanel.setTag("postButtonHolder");
        sectionPanel.setPadding(AppUtils.dpToPx(20.0f), AppUtils.dpToPx(30.0f), AppUtils.dpToPx(20.0f), AppUtils.dpToPx(60.0f));
        sectionPanel.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        if (yConstraintPanel != -1)
        {
            pParams.addRule(RelativeLayout.BELOW, yConstraintPanel);
        }

        formLayout.addView(sectionPanel, pParams);

        CardView postButtonCard = new CardView(this);
        postButtonCard.setTag("postButtonHolder:c");
        postButtonCard.setLayoutParams(new RelativeLayout.LayoutParams(AppUtils.dpToPx(180.0f), AppUtils.dpToPx(50.0f)));
        postButtonCard.setRadius(AppUtils.dpToPx(12.0f));
        postButtonCard.setCardElevation(0.0f);
        postButtonCard.setCardBackgroundColor(AppUtils.accentColor());
        sectionPanel.addView(postButtonCard);

        Button postButton = new Button(this);
        postButton.setId(AppUtils.generateViewId());
        postButton.setTag("postButtonHolder:b");
        postButton.setBackgroundResource(R.drawable.flat_button);
        postButton.setAllCaps(false);
        postButton.setText(isEditing ? "Update" : "Post");
        postButton.setTextColor(Color.WHITE);
        postButton.setGravity(Gravity.CENTER);
        postButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        postButton.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        RelativeLayout.LayoutParams postLabel = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        );

        postLabel.setMargins(0, 0, 0, 0);
        postLabel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        postLabel.addRule(RelativeLayout.CENTER_HORIZONTAL);
        postButtonCard.addView(postButton, postLabel);

        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        pb.setId(AppUtils.generateViewId());
        pb.setTag("postButtonHolder:p");

        RelativeLayout.LayoutParams spinner = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        spinner.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        spinner.addRule(RelativeLayout.CENTER_IN_PARENT);

        pb.setIndeterminate(true);
        sectionPanel.addView(pb, spinner);
        pb.setVisibility(View.GONE);

        postButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.hideKeyboard(PostAnAd_cPro.this);
                returnOnError = false;
                submitPosting();
            }
        });

        return PANEL_ID;
    }

    /**
     * Cancelled results do nothing. Gallery (999) and license (888) results are decoded on a new
     * thread behind the processing overlay, keeping image reading and re-encoding off the UI
     * thread. A camera result is placed directly, then the temp photos are cleared and the grid
     * scrolled to the bottom.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED)
        {
            return;
        }

        if (((requestCode == 999) || (requestCode == 888)) && (resultCode == RESULT_OK))
        {
            setProcessingVisible(true);
            new Thread(() -> handlePickResult(requestCode, data)).start();
        }

        if ((requestCode == REQUEST_IMAGE_CAPTURE) && (resultCode == RESULT_OK))
        {
            placePhoto(AppUtils.capturedPhoto, AppUtils.capturedPhotoPath);
            AppUtils.clearTempPhotos();
            scrollToBottomLater();
        }
    }

    /**
     * When not editing, the screen-level post button leaves for the main screen. When editing, it
     * submits with returnOnError, so any failure also ends on the main screen. The exit button
     * closes the screen.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.postButton)
        {
            if (!isEditing)
            {
                goToMainScreen();
            }
            else
            {
                returnOnError = true;
                submitPosting();
            }
        }
        else if (view.getId() == R.id.exitButton)
        {
            AppUtils.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set-up order matters. Edit mode and postFields must be known before postingId and uploadHost
     * are chosen, displayWidth and the views before buildForm, and the starting type and category
     * before the final restoreSelections.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_an_ad_master_screen);

        // The spacers take the status and navigation bar heights from AppUtils so the content
        // clears the system bars.
        findViewById(R.id.statusBarSpacer).getLayoutParams().height = AppUtils.topInsetPx;
        findViewById(R.id.navBarSpacer).getLayoutParams().height = AppUtils.bottomInsetPx;

        KeyboardResizer.attach(this);

        // Attaches swipe-to-close with Slidr at sensitivity 0.4.
        adBanner = Slidr.attach
        (
            this,
            new SlidrConfig.Builder()
                .sensitivity(0.4f)
                .build()
        );

        AppUtils.onActivityResumed(this);

        density = getResources().getDisplayMetrics().density;

        // Starts on the first type; restoreSelections later replaces it from postFields.
        categoryIndex = 0;

        getIntent().getExtras();

        if (AppUtils.hasSavedLocation())
        {
            latitude = AppUtils.savedLatitude;
            longitude = AppUtils.savedLongitude;
            locationName = AppUtils.savedLocation;
        }
        else
        {
            latitude = AppUtils.defaultLatitude;
            longitude = AppUtils.defaultLongitude;
            locationName = AppUtils.defaultLocation;
        }

        Button exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(this);
        exitButton.setTypeface(AppUtils.appTypeface);

        // The exit button shows only when the screen is opened from category selection. A preset
        // is used only when both AppUtils.selectedCategory and selectedSubCategory are set.
        if ("1".equals(getIntent().getStringExtra("CALLED_FROM_SUB_CATEGORY_SELECTION")))
        {
            exitButton.setVisibility(View.VISIBLE);

            if (!"".equals(AppUtils.selectedCategory) && !"".equals(AppUtils.selectedSubCategory))
            {
                presetCategory = true;
            }
        }
        else
        {
            exitButton.setVisibility(View.GONE);
        }

        // A non-empty copied posting means edit mode. parsePostData clears it, and a posting
        // without posting_id falls back to a new posting.
        isEditing = (AppUtils.copiedPosting.length() > 0);

        if (isEditing)
        {
            postFields = parsePostData();
            if (!postFields.containsKey("posting_id")) isEditing = false;
        }

        if (isEditing)
        {
            ((TextView) findViewById(R.id.titleText)).setText("Edit Posting");
        }

        postingId = !isEditing ? newPostingId() : (String) postFields.get("posting_id");
        // chooseUploadHost reads photo_info from postFields, so it runs after parsePostData.
        uploadHost = chooseUploadHost();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // displayWidth feeds photoSize in the photo and license sections, so it is set before
        // buildForm.
        displayWidth = size.x;

        titleView = (TextView) findViewById(R.id.titleText);

        postButton = (Button) findViewById(R.id.postButton);
        postButton.setOnClickListener(this);
        postButton.setTypeface(AppUtils.appTypeface);

        bottomPanel = (RelativeLayout) findViewById(R.id.bottomPanel);
        formLayout = (RelativeLayout) findViewById(R.id.formLayout);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        progressOverlay = (RelativeLayout) findViewById(R.id.progressOverlay);
        progressOverlay.setVisibility(View.VISIBLE);

        progressText = (TextView) findViewById(R.id.progressText);

        // Deletes stale temp images in the background. The overlay is shown only around starting
        // the task and hidden straight away.
        new CleanupTask().execute(new Void[0]);

        progressOverlay.setVisibility(View.INVISIBLE);

        buildForm();

        // Keeps the keyboard closed when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

        // Hides the navigation-bar spacer while the keyboard takes space at the bottom, and shows
        // it again afterwards.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);

                // a height loss above 200 px is taken as the soft keyboard
                if (rootLayout.getRootView().getHeight() - (r.bottom - r.top) > 200)
                {
                    findViewById(R.id.navBarSpacer).setVisibility(View.GONE);
                }
                else
                {
                    findViewById(R.id.navBarSpacer).setVisibility(View.VISIBLE);
                }
            }
        });

        // A new posting starts from the app's current type and the profile's default category, or
        // from the caller's preset pair when one was passed.
        if (!isEditing)
        {
            postFields.put("categ", AppUtils.getCategoryKey());
            postFields.put("subcat", AppUtils.userSettings.profile.defaultSubcategory);

            if (presetCategory)
            {
                postFields.put("categ", AppUtils.selectedCategory);
                postFields.put("subcat", AppUtils.selectedSubCategory);
            }
        }

        // Runs on every launch; when editing, it has already run once inside buildForm.
        restoreSelections();
    }

    /**
     * When camera or storage permission is granted, reopens the camera or the gallery according to
     * useCamera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        for (int i = 0; i < permissions.length; i++)
        {
            String permName = permissions[i];
            int permResult = results[i];

            if ((permName.equals(Manifest.permission.CAMERA) || permName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                && (permResult == PackageManager.PERMISSION_GRANTED))
            {
                if (useCamera)
                {
                    openCamera();
                }
                else
                {
                    openGallery();
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Tells AppUtils about this screen each time fragments resume, as onCreate does once.
     */
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    /**
     * Adds a selector row with a grey left label and a coloured value text under a transparent
     * button. The type row is labelled "Type:" and tagged "Category"; the category row is labelled
     * "Category:" and tagged "Subcategory". A collapsed row has zero height and is invisible. For
     * a new dating posting the button is disabled and the text black.
     */
    public int addSelectorRow(String buttonLabel, int yConstraintRow, boolean forCategory)
    {
        // rows start collapsed when editing or arriving with a preset category; the type row always does
        boolean collapsed = isEditing || presetCategory;

        if (forCategory)
        {
            collapsed = true;
        }

        String labelTag = forCategory ? "Category" : "Subcategory";

        RelativeLayout sectionPanel = new RelativeLayout(this);
        sectionPanel.setTag(labelTag);

        int PANEL_ID = AppUtils.generateViewId();
        sectionPanel.setId(PANEL_ID);
        sectionPanel.setPadding(AppUtils.dpToPx(18.0f), 0, AppUtils.dpToPx(15.0f), 0);
        sectionPanel.setMinimumWidth(AppUtils.dpToPx(200.0f));

        RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            collapsed ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        pParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pParams.setMargins(0, collapsed ? 0 : AppUtils.dpToPx(forCategory ? 20.0f : 0.0f), 0, 0);

        if (yConstraintRow != -1)
        {
            pParams.addRule(RelativeLayout.BELOW, yConstraintRow);
        }

        formLayout.addView(sectionPanel, pParams);

        if (collapsed)
        {
            sectionPanel.setVisibility(View.INVISIBLE);
        }

        TextView photosLabel = new TextView(this);
        photosLabel.setId(AppUtils.generateViewId());
        photosLabel.setTag(labelTag + ":d");
        photosLabel.setText(forCategory ? "Type:" : "Category:");
        photosLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        photosLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        photosLabel.setTextColor(Color.parseColor("#888888"));
        photosLabel.setGravity(Gravity.RIGHT);

        // The label takes a fixed 120 dp, and the value text starts right after it.
        float labelWidth = 120;

        RelativeLayout.LayoutParams plabel = new RelativeLayout.LayoutParams
        (
            AppUtils.dpToPx(labelWidth),
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        plabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        plabel.addRule(RelativeLayout.CENTER_VERTICAL);
        sectionPanel.addView(photosLabel, plabel);

        TextView valueLabel = new TextView(this);
        valueLabel.setText(buttonLabel);
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        valueLabel.setTextColor(AppUtils.accentColor());
        valueLabel.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        valueLabel.setTag(labelTag + ":t");
        valueLabel.setId(AppUtils.generateViewId());
        valueLabel.setPadding(AppUtils.dpToPx(10.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(10.0f), AppUtils.dpToPx(10.0f));

        RelativeLayout.LayoutParams vlabel = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        vlabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        vlabel.setMargins(AppUtils.dpToPx(labelWidth), 0, 0, 0);
        vlabel.addRule(RelativeLayout.CENTER_VERTICAL);
        sectionPanel.addView(valueLabel, vlabel);

        Button valueButton = new Button(this);
        valueButton.setId(AppUtils.generateViewId());
        valueButton.setTag(labelTag + ":b");
        valueButton.setBackgroundResource(R.drawable.flat_button);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        );

        // The button is pinned to all four edges of the value text, so the whole text is the tap
        // target.
        buttonParams.addRule(RelativeLayout.ALIGN_LEFT, valueLabel.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, valueLabel.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_TOP, valueLabel.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, valueLabel.getId());
        sectionPanel.addView(valueButton, buttonParams);

        // a new dating posting keeps its fixed selection
        boolean datingCatSels = isDatingCategory() && !isEditing;
        valueButton.setEnabled(!datingCatSels);

        if (datingCatSels)
        {
            valueLabel.setTextColor(Color.parseColor("#000000"));
        }

        valueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.hideKeyboard(PostAnAd_cPro.this);
                showSelectorMenu(valueLabel, labelTag);
            }
        });

        return PANEL_ID;
    }

    //

    private class CleanupTask extends BackgroundTask
    {
        @Override
        public Object doInBackground(Object[] a)
        {
            return cleanOldFiles((Void[]) a);
        }

        @Override
        public void onPostExecute(Object result)
        {
            handleResult((String) result);
        }

        @Override
        public void onPreExecute()
        {
        }

        /**
         * Scans the app cache folder, or the files folder when there is none. Camera, download and
         * post temp files are deleted outright. Prefixed images whose second dot-separated name
         * part is a time in seconds more than 172800 s (two days) old are deleted too. Each
         * deleted file's MediaStore entry is also removed.
         */
        public String cleanOldFiles(Void... args)
        {
            File extDir = AppUtils.getCacheDir(PostAnAd_cPro.this);
            File[] files = (extDir == null ? getFilesDir() : extDir).listFiles();

            if (files != null)
            {
                for (File f : files)
                {
                    if (!f.exists())
                    {
                        continue;
                    }

                    String fName = f.getName();

                    if (fName.startsWith("tmp_camera") || fName.startsWith("tmp_download") || fName.startsWith("post_image"))
                    {
                        f.delete();
                        deleteMediaEntry(f);
                    }
                    else if (fName.startsWith(AppUtils.imagePrefix))
                    {
                        String[] parts = fName.split("\\.");

                        if (parts.length > 2)
                        {
                            long ts = AppUtils.parseLongOrDefault(parts[1], 0L, 0L, Long.MAX_VALUE);

                            // older than two days
                            if (System.currentTimeMillis() / 1000L - ts > 172800L)
                            {
                                f.delete();
                                deleteMediaEntry(f);
                            }
                        }
                    }
                }
            }

            return "";
        }

        public void handleResult(String result)
        {
        }
    }

    private class SubmitTask extends BackgroundTask
    {
        @Override
        public Object doInBackground(Object[] a)
        {
            return submitPost((HashMap[]) a);
        }

        @Override
        public void onPostExecute(Object result)
        {
            handleResult((String) result);
        }

        /**
         * Runs on the UI thread before the upload starts, showing the busy button and the
         * transmitting overlay.
         */
        @Override
        public void onPreExecute()
        {
            setPostBusy(true);
            progressText.setText("transmitting data / photos...");
            progressOverlay.setVisibility(View.VISIBLE);
        }

        /**
         * Background submit in steps: the backup check for new postings, new grid photos uploaded
         * in grid order, the photo order sent, the posting data encrypted and sent, then the
         * posting update with the returned stamp. Returns "" on success and a string starting
         * "error:" on failure.
         */
        public String submitPost(HashMap... dataA)
        {
            HashMap data = dataA[0];

            String error = backupPosting(data);

            if (error.length() > 0)
            {
                return "error:" + error;
            }

            // server image index -> position in the grid
            HashMap finalPhotoOrder = new HashMap<>();
            // New photos are numbered after the server's existing ones, e.g. with two existing
            // photos the first new upload gets index 3.
            int tIndex = existingPhotoCount + 1;
            int uploadedCount = 0;

            for (int row = 0; row < photoRows; row++)
            {
                for (int col = 0; col < photoColumns; col++)
                {
                    String key = row + ":" + col;
                    int pPos = photoColumns * row + col + 1;

                    // Example: 0:0 = existing_image_2, 0:1 = a new file and 1:0 = existing_image_1
                    // give the pairs 2→1, 3→2 and 1→3. They are sent as "index:position" pairs in
                    // map order. A failed upload adds no pair, and its index is reused by the next
                    // new photo.
                    if (photoMap.containsKey(key))
                    {
                        String path = (String) photoMap.get(key);

                        if (!path.startsWith("existing_image"))
                        {
                            // uploadedCount numbers only the new photos and is shown as their
                            // progress row label.
                            uploadedCount++;
                            uploadPhoto(path, tIndex, uploadedCount);

                            if (photoUploaded)
                            {
                                finalPhotoOrder.put(tIndex, pPos);
                                tIndex++;
                            }
                        }
                        else
                        {
                            int index = -1;

                            try
                            {
                                // "existing_image_2" gives 2, while a malformed name leaves -1.
                                index = Integer.parseInt(path.replace("existing_image_", ""));
                            }
                            catch (Exception ex)
                            {
                            }

                            finalPhotoOrder.put(index, pPos);
                        }
                    }
                }
            }

            String newPhotoOrder = "";

            for (Object index : finalPhotoOrder.keySet())
            {
                Integer pPos = (Integer) finalPhotoOrder.get(index);
                newPhotoOrder = newPhotoOrder + index + ":" + pPos + ",";
            }

            if (newPhotoOrder.endsWith(","))
            {
                newPhotoOrder = newPhotoOrder.substring(0, newPhotoOrder.length() - 1);
            }

            // n_photos counts every photo kept, existing and new. photo_info stores it with the
            // upload host in the "count:host" form that chooseUploadHost and buildForm read back.
            int uploadCount = finalPhotoOrder.keySet().size();

            // Adds the "publishing" row, which is marked done at the very end.
            showPhotoProgress(uploadIndex, 0);

            if (AppUtils.requiresLicense(selectedSubcategoryKey()) && !"".equals(licensePhotoPath))
            {
                uploadLicensePhoto(licensePhotoPath);
            }

            HashMap orderParams = new HashMap<>();
            orderParams.put("photo_map", newPhotoOrder);
            orderParams.put("n_photos", "" + uploadCount);
            orderParams.put("posting_id", postingId);
            orderParams.put("user_id", AppUtils.currentUser.name);
            orderParams.put("user_has_photo", "" + AppUtils.currentUser.flags);

            // A reply not starting with "result:ok" sets the error, which skips the encrypted call
            // below.
            String result = HttpRequests.request("POST", "https://" + uploadHost + "/i/pd2.x", orderParams);

            error = !result.startsWith("result:ok") ? "error:Server is not responding. Please try again in a few minutes." : "";

            data.put("photo_info", uploadCount + ":" + uploadHost);

            ArrayList a = new ArrayList<>();

            // Every entry becomes a "key=value" string, and the strings are joined with "~=#:~";
            // values are joined as they are.
            for (Object key : data.keySet())
            {
                a.add(key + "=" + (String) data.get(key));
            }

            if (!"".equals(locationName))
            {
                a.add("loc=" + locationName);
            }

            if ((Math.abs(latitude) > 0.01) || (Math.abs(longitude) > 0.01))
            {
                a.add("lat=" + latitude);
                a.add("lon=" + longitude);
            }

            String flatData = TextUtils.join("~=#:~", a);

            if (!error.startsWith("error:"))
            {
                // Encrypts the joined data with AES in CBC mode and PKCS5 padding. The key is the
                // first 16 characters of one AppUtils-decoded string and the IV comes from
                // another. The ciphertext is base64-encoded, URL-encoded and sent as the single
                // parameter "e". The result is preset to the not-responding error, so any
                // exception ends there.
                String k = AppUtils.decodeSecret(AppUtils.getKey(1), false).substring(0, 16);

                result = "error:Server is not responding. Please try again in about 10 minutes.";

                try
                {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                    IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeSecret(AppUtils.ivSeed(AppUtils.KeyColor.BLUE), false).getBytes("UTF8"));
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.getBytes("UTF8"), "AES"), iv);

                    String encData = AppUtils.urlEncode(Base64.encodeToString(cipher.doFinal(flatData.getBytes("UTF8")), Base64.DEFAULT));

                    HashMap params = new HashMap<>();
                    params.put("e", encData);

                    result = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/t/np_ssl.x", params);
                }
                catch (Exception ex)
                {
                }
            }

            // A reply "result:<stamp>" yields the stamp for the final update. Any other form,
            // including a stamp that contains ":", leaves it empty and sets the generic error.
            String[] parts = result.split(":");
            String serverStamp;

            if ((parts.length == 2) && parts[0].equals("result") && (parts[1].length() > 0))
            {
                serverStamp = parts[1];
            }
            else
            {
                serverStamp = "";
            }

            if (serverStamp.length() == 0)
            {
                error = "error:Server is not responding. Please try again in about 10 minutes.";
            }

            // A server reply such as "error:<message>" keeps that text as the result and sends no
            // update. Any other reply takes the stamp and the error state worked out above.
            String timeStamp = "";

            // a server "error:..." reply is passed on as it is
            if ((parts.length != 2) || !parts[0].equals("error") || (parts[1].length() <= 0))
            {
                timeStamp = serverStamp;
                result = error;
            }

            // The update sends the whole data map with the stamp, and only a reply starting
            // "error:" changes the outcome.
            if (timeStamp.length() > 0)
            {
                data.put("timestamp", timeStamp);

                String rString = HttpRequests.request("POST", "https://" + AppUtils.serverHost + "/a/nup.x", data);

                if (rString.startsWith("error:"))
                {
                    result = rString;
                }
            }

            // Marks the "publishing" row done; uploadIndex has not changed since that row was
            // added.
            markPhotoProgress(uploadIndex++);

            return result;
        }

        /**
         * Back on the UI thread, hides the overlay and spinner, then reports. A first
         * not-responding error triggers a silent retry through BackupTask, and a second shows the
         * server-down alert. Other errors show their text, or with returnOnError go to the main
         * screen. Success broadcasts event 7 for a new posting or 8 for an edit, plus a coin
         * action for a new one, then shows a message whose confirm returns to the main screen.
         */
        public void handleResult(String result)
        {
            progressOverlay.setVisibility(View.INVISIBLE);
            setPostBusy(false);

            String alertMessage;

            if (result.startsWith("error:"))
            {
                alertMessage = result.replace("error:", "");
            }
            else
            {
                alertMessage = !isEditing ? "Thank you for posting to cPro." : "Your posting has been updated.";

                LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", !isEditing ? "7" : "8"));

                if (!isEditing)
                {
                    LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "pst"));
                }
            }

            if (result.startsWith("error:") && result.contains("Server is not responding"))
            {
                // retry once after refreshing the session
                if (retryCount == 0)
                {
                    retryCount++;
                    new BackupTask().execute(new Void[0]);
                    return;
                }

                showAlert(ALERT_SERVER_DOWN, "", alertMessage, true, false);
            }
            else
            {
                if (result.startsWith("error:") && returnOnError)
                {
                    goToMainScreen();
                    return;
                }

                showAlert(ALERT_POSTED, "", alertMessage, true, false);
            }
        }
    }

    private class PhotoDownloadTask extends BackgroundTask
    {
        /**
         * Shows a downloaded thumbnail, or the grey placeholder when the download failed, in the
         * given slot. It records the slot in photoMap as "existing_image_<n>", so submitPost sends
         * that server index in the new order.
         */
        private void addDownloadedPhoto(String blockTag, Bitmap thumbBitmap, Bitmap thumbErrorBitmap, String key, int pPos)
        {
            RelativeLayout block = (RelativeLayout) formLayout.findViewWithTag(blockTag);
            RelativeLayout photo = (RelativeLayout) block.findViewWithTag(blockTag + ":p");

            ((ImageView) photo.findViewById(R.id.photoImage)).setImageBitmap((thumbBitmap != null) ? thumbBitmap.copy(Bitmap.Config.ARGB_8888, true) : thumbErrorBitmap.copy(Bitmap.Config.ARGB_8888, true));
            photo.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams photoParams = block.getLayoutParams();
            photoParams.height = photoSize;

            photoMap.put(key, "existing_image_" + pPos);
        }

        @Override
        public Object doInBackground(Object[] a)
        {
            return downloadPhotos((String[]) a);
        }

        @Override
        public void onPostExecute(Object result)
        {
            finishDownloads((String) result);
        }

        @Override
        public void onPreExecute()
        {
        }

        /**
         * Reads "count:host" and downloads each existing photo in order into the grid, photo n
         * going to position n − 1, e.g. photo 3 into "1:0". Photos beyond the grid's rows are
         * skipped. Each thumbnail is loaded at photoSize on this thread and handed to the UI
         * thread.
         */
        public String downloadPhotos(String... args)
        {
            String[] parts = args[0].split(":");

            if (parts.length == 2)
            {
                existingPhotoCount = AppUtils.parseIntInRange(parts[0], 0, 0, Integer.MAX_VALUE);
                String host = parts[1];

                if (existingPhotoCount > 0)
                {
                    for (int i = 1; i <= existingPhotoCount; i++)
                    {
                        // the time parameter avoids a cached copy
                        int timeStamp = (int) (System.currentTimeMillis() / 1000L);
                        String imageURL = "http://" + uploadHost + "/ph/" + postingId + "/" + i + "m&t=" + timeStamp;

                        final Bitmap thumbBitmap = AppUtils.loadBitmap(imageURL, photoSize, photoSize);
                        final Bitmap thumbErrorBitmap;

                        if (thumbBitmap == null)
                        {
                            // A failed load gets a flat grey square of slot size, so the slot
                            // still shows something and keeps its server index.
                            thumbErrorBitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
                            new Canvas(thumbErrorBitmap).drawColor(Color.parseColor("#bbbbbb"));
                        }
                        else
                        {
                            thumbErrorBitmap = null;
                        }

                        int index = i - 1;
                        int r = index / photoColumns;
                        int c = index % photoColumns;

                        if (r < photoRows)
                        {
                            final String key = r + ":" + c;
                            final String blockTag = "photoBlock:" + key;
                            final int pPos = i;

                            runOnUiThread(() -> addDownloadedPhoto(blockTag, thumbBitmap, thumbErrorBitmap, key, pPos));
                        }
                    }
                }
            }

            return "";
        }

        /**
         * Hides the download overlay and recomputes the visible slots now that photoMap holds the
         * existing photos.
         */
        public void finishDownloads(String result)
        {
            findViewById(R.id.processingOverlay).setVisibility(View.GONE);
            updatePhotoVisibility();
        }
    }

    private class BackupTask extends BackgroundTask
    {
        @Override
        public Object doInBackground(Object[] a)
        {
            return saveBackup((Void[]) a);
        }

        @Override
        public void onPostExecute(Object result)
        {
            handleResult((String) result);
        }

        @Override
        public void onPreExecute()
        {
        }

        /**
         * On the background thread, clears the session and logs in again with the stored user
         * details, which gives a fresh pending session id.
         */
        public String saveBackup(Void... args)
        {
            AppUtils.clearSession(PostAnAd_cPro.this, true, false);

            MediaItem user = AppUtils.currentUser;
            AppUtils.login(PostAnAd_cPro.this, user.url, user.mimeType);

            return "";
        }

        /**
         * Resubmits the saved data with the new session id. retryCount is already 1, so a second
         * failure shows the alert instead of retrying again.
         */
        public void handleResult(String result)
        {
            submitParams.put("s", AppUtils.currentUser.pendingId);
            new SubmitTask().execute(new HashMap[] {submitParams});
        }
    }
}
