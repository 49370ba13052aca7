/*
 * Shows a user's progress from their current level toward the next one, building every view in
 * code inside the penguin_stats layout. onCreate reads three extras: per-step counts ("r"), level
 * requirement definitions ("l") and the current level ("s"). From them it draws either the
 * top-level completion view or a badge row for the current and next level, followed by one row per
 * requirement. Each requirement row adds up the counts of its step keys and takes its label from
 * the tips table. It then shows a thumb icon when the goal is met, or a proportional progress bar
 * when it is not.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;
import com.r0adkll.slidr.model.SlidrConfig;

import com.r0adkll.slidr.Slidr;


import app.util.ActivityListener;
import app.util.AppUtils;

/**
 * Implements OnClickListener only for the close button and ActivityListener for dialog results;
 * the slide-to-dismiss gesture is attached in onCreate.
 */
public class Penguin_Stats extends FragmentActivity implements View.OnClickListener, ActivityListener {

	/**
	 * Holds what Slidr.attach returns in onCreate, which sets up a slide-from-top dismissal for
	 * this activity.
	 */
	SlidrInterface overlay;

	/**
	 * Raw step counts from the "r" extra, joined with ":_". The position of each entry is its step
	 * key, so an empty slot still uses up an index: "3:_:_5" gives key "0" with 3 and key "2" with
	 * 5.
	 */
	private String counts = "";
	/**
	 * Level requirements from the "l" extra: entries separated by ";", each
	 * "lvlN__max-key|key,max-key". A missing, null or empty value makes onCreate finish the
	 * activity.
	 */
	private String levels = "";
	/**
	 * Receives every generated view; each child places itself with RelativeLayout rules against
	 * the id of the view above it.
	 */
	private RelativeLayout stepsLayout;
	/**
	 * Header text; its id anchors the first generated row, and showCompletion replaces its text.
	 */
	private TextView titleView;
	/**
	 * Current level from the "s" extra; onCreate clamps it to at most maxLevel-1, and a negative
	 * value closes the screen instead.
	 */
	private int level = 0;
	/**
	 * Gives level indexes 0 to 5; reaching the last index shows the completion view instead of a
	 * next-level target.
	 */
	private int maxLevel = 6;
	// Each line: step key::label::where to find it
	private String tips = "" +
			"0::run a search::\n" +
			"1::select a different category::\n" +
			"2::open an individual listing::\n" +
			"3::add/update the profile photo::Account > My Profile\n" +
			"4::contact a poster::\n" +
			"5::ask a question about a listing::\n" +
			"6::add a posting to your favorites::\n" +
			"7::post a new listing::\n" +
			"8::edit one of your listings::\n" +
			"9::flag an inappropriate listing::\n" +
			"10::install the cPro app::\n" +
			"11::save a search::\n" +
			"12::share a listing with a friend by email/text::\n" +
			"13::share a listing on Twitter or Facebook::\n" +
			"14::check out a sponsored ad::\n" +
			"15::share the cPro app by text/email::Front page > Share the app\n" +
			"16::share the cPro app by text/email::Front page > Share the app\n" +
			"17::share the cPro app on Twitter or Facebook::Front page > Share the app\n" +
			"18::print a listing::\n" +
			"19::rate the cPro app!::tap here\n" +
			"20::rate a cPro poster::\n" +
			"";

	/**
	 * Draws the final screen: a message, a 48dp thumb icon, a 64dp royalty badge and its label.
	 * Each BELOW rule names the id of the view created just before it, so the four views form one
	 * vertical chain under titleView.
	 */
	private void showCompletion() {
		titleView.setText("Congratulations!");
		stepsLayout.setGravity(Gravity.CENTER);
		
		TextView textTitle = new TextView(this);
		textTitle.setId(AppUtils.generateViewId());
		RelativeLayout.LayoutParams textTitleLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textTitleLayout.setMargins(0, AppUtils.dpToPx(40.0F), 0, 0);
		textTitleLayout.addRule(RelativeLayout.BELOW, titleView.getId());
		textTitle.setLayoutParams(textTitleLayout);
		textTitle.setGravity(Gravity.CENTER);
		textTitle.setTextColor(Color.parseColor("#000000"));
		textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
		textTitle.setText("You made it!");
		stepsLayout.addView(textTitle);

		// Create Icon
				int px32 = AppUtils.dpToPx(48.0F);
				ImageView iconThumb = new ImageView(this);
				iconThumb.setId(AppUtils.generateViewId());
				RelativeLayout.LayoutParams iconThumbLayout = new RelativeLayout.LayoutParams(px32,px32);
				iconThumbLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				iconThumbLayout.addRule(RelativeLayout.BELOW, textTitle.getId());
				iconThumbLayout.setMargins(0, AppUtils.dpToPx(20.0F), 0, 0);
				iconThumb.setLayoutParams(iconThumbLayout);
				iconThumb.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_thumb, null));
				stepsLayout.addView(iconThumb);
		// Create Icon
				px32 = AppUtils.dpToPx(64.0F);
				// Create Icon
						ImageView thumbIcon = new ImageView(this);
						thumbIcon.setId(AppUtils.generateViewId());
						RelativeLayout.LayoutParams thumbLayout = new RelativeLayout.LayoutParams(px32,px32);
						thumbLayout.addRule(RelativeLayout.BELOW, iconThumb.getId());
						thumbLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
						thumbLayout.setMargins(0, AppUtils.dpToPx(20.0F), 0, 0);
						thumbIcon.setLayoutParams(thumbLayout);
						thumbIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_royalty, null));
						stepsLayout.addView(thumbIcon);
		// Create Text
							TextView textMessage = new TextView(this);
							textMessage.setId(AppUtils.generateViewId());
							RelativeLayout.LayoutParams textMessageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							textMessageLayout.addRule(RelativeLayout.BELOW, thumbIcon.getId());
							textMessageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
							// Only a bottom margin here, which leaves space under the last view of
							// the chain.
							textMessageLayout.setMargins(0, 0, 0, AppUtils.dpToPx(20.0F));
							textMessage.setLayoutParams(textMessageLayout);
							textMessage.setTextColor(Color.parseColor("#000000"));
							textMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
							textMessage.setText("royalty");
							stepsLayout.addView(textMessage);
	}

	/**
	 * Builds the connector of two bars with "to" between them. It sits to the right of the view
	 * with id parentId, aligned to its top and pushed 20dp down.
	 */
	private RelativeLayout buildLevelSeparator(int parentId) {
		RelativeLayout layoutLevelSeparator = new RelativeLayout(this);
		layoutLevelSeparator.setId(AppUtils.generateViewId());
		RelativeLayout.LayoutParams layoutLevelSeparatorLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutLevelSeparatorLayout.addRule(RelativeLayout.RIGHT_OF, parentId);
		layoutLevelSeparatorLayout.addRule(RelativeLayout.ALIGN_TOP, parentId);
		layoutLevelSeparatorLayout.setMargins(0, AppUtils.dpToPx(20.0F), 0, 0);
		layoutLevelSeparator.setGravity(Gravity.CENTER_VERTICAL);
		layoutLevelSeparator.setLayoutParams(layoutLevelSeparatorLayout);

		int width = AppUtils.dpToPx(60.0F);
		// Bar width is 60dp but capped at one sixth of AppUtils.screenWidth; for example, with a
		// 300px-wide screen and 60dp equal to 180px, each bar becomes 50px.
		if (width > (AppUtils.screenWidth / 6)) width = (AppUtils.screenWidth / 6);

		// Create Image
				RelativeLayout layoutImage1 = new RelativeLayout(this);
				layoutImage1.setId(AppUtils.generateViewId());
				RelativeLayout.LayoutParams layoutImage1Layout = new RelativeLayout.LayoutParams(width, AppUtils.dpToPx(4.0F));
				layoutImage1.setBackgroundResource(R.drawable.level_separator);
				layoutImage1Layout.setMargins(0, AppUtils.dpToPx(8.0F), 0, 0);
				layoutImage1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				layoutImage1.setLayoutParams(layoutImage1Layout);
				layoutLevelSeparator.addView(layoutImage1);
		// Create Text
							TextView textTo = new TextView(this);
							textTo.setId(AppUtils.generateViewId());
							RelativeLayout.LayoutParams textToLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							textToLayout.addRule(RelativeLayout.RIGHT_OF, layoutImage1.getId());
							textToLayout.setMargins(AppUtils.dpToPx(8.0F), 0, AppUtils.dpToPx(8.0F), 0);
							textTo.setLayoutParams(textToLayout);
							textTo.setTextColor(Color.parseColor("#000000"));
							textTo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
							textTo.setText("to");
							layoutLevelSeparator.addView(textTo);
		// Create Image
					RelativeLayout layoutImage2 = new RelativeLayout(this);
					layoutImage2.setId(AppUtils.generateViewId());
					RelativeLayout.LayoutParams layoutImage2Layout = new RelativeLayout.LayoutParams(width, AppUtils.dpToPx(4.0F));
					layoutImage2.setBackgroundResource(R.drawable.level_separator);
					layoutImage2Layout.setMargins(0, AppUtils.dpToPx(8.0F), 0, 0);
					layoutImage2Layout.addRule(RelativeLayout.RIGHT_OF, textTo.getId());
					layoutImage2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					layoutImage2.setLayoutParams(layoutImage2Layout);
					layoutLevelSeparator.addView(layoutImage2);
		return layoutLevelSeparator;
	}

	/**
	 * Builds the header row: the current level's badge, the separator, then the badge for level+1,
	 * each anchored RIGHT_OF the previous id. The row is centered 30dp below parentId; because
	 * onCreate sends the top level to showCompletion, level+1 here never exceeds maxLevel-1.
	 */
	private RelativeLayout buildLevelRow(int parentId) {
		RelativeLayout layoutLevel = new RelativeLayout(this);
		layoutLevel.setId(AppUtils.generateViewId());
		RelativeLayout.LayoutParams layoutLevelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutLevelLayout.addRule(RelativeLayout.BELOW, parentId);
		layoutLevelLayout.setMargins(0, AppUtils.dpToPx(30.0F), 0, 0);
		layoutLevel.setGravity(Gravity.CENTER);
		layoutLevel.setLayoutParams(layoutLevelLayout);

		// Add Child
				RelativeLayout level0 = buildLevelBadge(level, -1);
				layoutLevel.addView(level0);
		// Add Child
				RelativeLayout levelSep = buildLevelSeparator(level0.getId());
				layoutLevel.addView(levelSep);
		// Add Child
				RelativeLayout level1 = buildLevelBadge(level + 1, levelSep.getId());
				layoutLevel.addView(level1);
		return layoutLevel;
	}

	/**
	 * Builds a padded box holding a 36dp level icon with its name below. The parameter shadows the
	 * field, and any value outside 0..maxLevel-1 is drawn as novice.
	 */
	private RelativeLayout buildLevelBadge(int level, int parentId) {
		if ((level < 0) || (level >= maxLevel)) level = 0;
		RelativeLayout layoutLevelT = new RelativeLayout(this);
		layoutLevelT.setId(AppUtils.generateViewId());
		RelativeLayout.LayoutParams layoutLevelTLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only a real anchor id adds RIGHT_OF; buildLevelRow passes -1 for the first badge.
		if (parentId > -1)
			layoutLevelTLayout.addRule(RelativeLayout.RIGHT_OF, parentId);
		layoutLevelT.setGravity(Gravity.CENTER);
		layoutLevelT.setLayoutParams(layoutLevelTLayout);
		layoutLevelT.setPadding(AppUtils.dpToPx(5.0F), AppUtils.dpToPx(5.0F), AppUtils.dpToPx(5.0F), AppUtils.dpToPx(5.0F));


		// Create Icon
		int px32 = AppUtils.dpToPx(36.0F);
		ImageView iconLevel = new ImageView(this);
		iconLevel.setId(AppUtils.generateViewId());
		iconLevel.setLayoutParams(new RelativeLayout.LayoutParams(px32,px32));
		iconLevel.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_novice, null));
		layoutLevelT.addView(iconLevel);
		// Create Text
				TextView textLevel = new TextView(this);
				textLevel.setId(AppUtils.generateViewId());
				RelativeLayout.LayoutParams textLevelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textLevelLayout.addRule(RelativeLayout.BELOW, iconLevel.getId());
				textLevel.setLayoutParams(textLevelLayout);
				textLevel.setTextColor(Color.parseColor("#000000"));
				textLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
				textLevel.setText("novice");
				layoutLevelT.addView(textLevel);

		// Replaces the novice defaults with the icon and label for the clamped level; for example,
		// level 3 gives the wizard drawable and text.
		switch (level) {
			case 0:	// novice
				iconLevel.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_novice, null));
				textLevel.setText("novice");
				break;
			case 1:	// master
				iconLevel.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_master, null));
				textLevel.setText("master");
				break;
			case 2:	// expert
				iconLevel.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_expert, null));
				textLevel.setText("expert");
				break;
			case 3:	// wizard
				iconLevel.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_wizard, null));
				textLevel.setText("wizard");
				break;
			case 4:	// knight
				iconLevel.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_knight, null));
				textLevel.setText("knight");
				break;
			case 5:	// royalty
				iconLevel.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.level_royalty, null));
				textLevel.setText("royalty");
				break;
			default:
				iconLevel.setImageBitmap(null);
				textLevel.setText("");
				break;
		}

		return layoutLevelT;
	}

	/**
	 * Lays out the level row, a "remaining steps:" label, then one row per requirement of the next
	 * level, each placed BELOW the previous one through pframeId. Requirements come from the
	 * levels entry named "lvl" plus (level + 1); if none matches, only the header and the label
	 * appear.
	 */
	private void showSteps() {
		// Add Child
				RelativeLayout levelRow = buildLevelRow(titleView.getId());
				int mainId = levelRow.getId();
				stepsLayout.addView(levelRow);

		// Next level:
						TextView textNext = new TextView(this);
						textNext.setId(AppUtils.generateViewId());
						RelativeLayout.LayoutParams textNextLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						textNextLayout.addRule(RelativeLayout.BELOW, mainId);
						textNextLayout.setMargins(AppUtils.dpToPx(40.0F), AppUtils.dpToPx(30.0F), 0, 0);
						textNext.setLayoutParams(textNextLayout);
						textNext.setGravity(Gravity.LEFT);
						textNext.setTextColor(Color.parseColor("#000000"));
						textNext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
						textNext.setText("remaining steps:");
						stepsLayout.addView(textNext);

		String nextSteps = "";
		// For example, level 2 looks up "lvl3".
		String levelToSearch = "lvl" + (level + 1);

		String[] levelDefinitions = levels.split(";");
		for (int i = 0; i < levelDefinitions.length; i++) {
			// Entries without exactly one "__" are skipped; if several names match, the last one
			// wins because the loop never stops early.
			String[] definition = levelDefinitions[i].split("__");
			if (definition.length == 2) {		// 0: level, 1: requirements
				if (levelToSearch.equals(definition[0])) {
					nextSteps = definition[1];
				}
			}
		}

		// get parameters
		HashMap countList = new HashMap<>();
		// Counts are keyed by their position as a decimal string, the same keys the requirements
		// and tips use. Empty middle slots are left out of the map, and split drops trailing empty
		// strings, so those steps add nothing.
		String[] countParameters = counts.split(":_");
		for (int i = 0; i < countParameters.length; i++) {
			if (!"".equals(countParameters[i])) {
				countList.put("" + i, countParameters[i]);
			}
		}

		// With an empty requirement string no step rows are built.
		String[] actions = new String[0];
		int pframeId = textNext.getId();
			if (!"".equals(nextSteps)) {
				actions = nextSteps.split(",");
			}
			for (int i = 0; i < actions.length; i++) {
				// Each requirement is "max-keys"; for example, "2-15|16" means the combined count
				// of steps 15 and 16 must reach 2. Pieces with no dash, extra dashes or an empty
				// side are skipped.
				String[] action = actions[i].split("-");
				if (action.length == 2) {

					if (!"".equals(action[0]) && !"".equals(action[1])) {
						// The required total is parsed with AppUtils.parseIntInRange, given 0 and
						// Integer.MAX_VALUE as bounds.
						int maxstep = AppUtils.parseIntInRange(action[0],0,0,Integer.MAX_VALUE);
						RelativeLayout levelStep = buildStepRow(maxstep, action[1], countList, pframeId);
						stepsLayout.addView(levelStep);
						// The next row anchors under this one; buildStepRow returns a view with an
						// id even when it has no label.
						pframeId = levelStep.getId();
					}
				}
			}
	}

	/**
	 * For step keys 15, 16 and 19 only, returns to MainScreen_Integrated and sets
	 * AppUtils.pendingMainAction: 1 for key 19, 2 for keys 15 and 16. CLEAR_TOP with SINGLE_TOP
	 * reuses an instance already in the task and closes the activities above it, rather than
	 * stacking a new one.
	 */
	private void openMainForReward(String stepNdx) {
		if (("15".equals(stepNdx)) || ("16".equals(stepNdx)) ||
				("19".equals(stepNdx))) {
			Intent intent = new Intent(this, MainScreen_Integrated.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			if ("19".equals(stepNdx)) {
				AppUtils.pendingMainAction = 1;
			} else if (("15".equals(stepNdx)) || ("16".equals(stepNdx))) {
				AppUtils.pendingMainAction = 2;
			}
			startActivity(intent);
		}
	}

	/**
	 * Builds one requirement row. max is the required total, actionCSV the "|"-separated step keys
	 * whose counts add toward it, countList the position-keyed counts, and previousId the view to
	 * sit below. The label takes the left half by weight; the right half shows a thumb or a
	 * progress bar.
	 */
	private RelativeLayout buildStepRow(int max, String actionCSV, HashMap countList, int previousId) {

		// Calculation score
		String[] actions = actionCSV.split("\\|");
		int count = 0;
		String action = "";
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].length() > 0) {
				String akey = actions[i];
				// Only the first non-empty key names the row and drives the special cases; for
				// example, "15|16" with counts 1 and 2 gives count 3 and action "15".
				if ("".equals(action)) action = akey;

				if (countList.containsKey(akey)) {
					// Keys without a stored count add nothing; each stored value goes through
					// parseIntInRange with bounds 0 and Integer.MAX_VALUE.
					count += AppUtils.parseIntInRange(((String)countList.get(akey)),0,0,Integer.MAX_VALUE);
				}
			}
		}

		// Add Child
				RelativeLayout layoutBase = new RelativeLayout(this);
				layoutBase.setId(AppUtils.generateViewId());
				RelativeLayout.LayoutParams layoutBaseLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutBaseLayout.addRule(RelativeLayout.BELOW, previousId);
				layoutBaseLayout.setMargins(0, AppUtils.dpToPx(10.0F), 0, 0);
				layoutBase.setGravity(Gravity.CENTER);
				int px30 = AppUtils.dpToPx(30.0F);
				layoutBase.setPadding(px30,0,px30,0);
				layoutBase.setLayoutParams(layoutBaseLayout);

		// Get text label
		String[] tipsl = tips.split("\n");
		String atext = "",awhere = "";
		for (int i = 0; i < tipsl.length; i++) {
			String[] line = tipsl[i].split("::");
			if ((line.length > 0) && (action.equals(line[0]))) {
				if (line.length >= 2) atext = line[1];
				if (line.length >= 3) awhere = line[2];
			}
		}
		// A key with no label returns the bare container with its id and BELOW rule, so the
		// caller's chain continues past a 10dp gap.
		if ("".equals(atext)) return layoutBase;
		// A met goal larger than 1 shows its size, e.g. count 3 with max 2 gives "... (x2)"; a
		// goal of 1 gets no suffix.
		if ((count >= max) && (max > 1)) atext += " (x" + max + ")";

		// Special case:
		if (("19".equals(action)) && (count > 0)) awhere = "";

		// ADD: where
		if (!"".equals(awhere)) atext += "<br><small><font color=\"#aaaaaa\">(" + awhere + ")</font></small>";

						// Add Child
								LinearLayout rowLinearH = new LinearLayout(this);
								layoutBase.setId(AppUtils.generateViewId());
								LinearLayout.LayoutParams rowLinearHLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								rowLinearH.setOrientation(LinearLayout.HORIZONTAL);
								rowLinearH.setGravity(Gravity.CENTER_VERTICAL);
								rowLinearH.setLayoutParams(rowLinearHLayout);
								layoutBase.addView(rowLinearH);

						TextView rowText = new TextView(this);
						rowText.setId(AppUtils.generateViewId());
						// Width 0 with weight 1 splits the row evenly between the label and the
						// right-hand element, which also has weight 1.
						LinearLayout.LayoutParams rowTextLayout = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F);
								rowTextLayout.setMargins(0,0,AppUtils.dpToPx(10.0F),0);
						rowText.setLayoutParams(rowTextLayout);
						rowText.setTextColor(Color.parseColor("#000000"));
						rowText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
						rowText.setText("");
						rowText.setGravity(Gravity.RIGHT);
						rowText.setText(AppUtils.fromHtml(atext));
						rowLinearH.addView(rowText);

						// Step 19 links to the main screen only while undone, whereas 15 and 16
						// stay clickable at any count.
						if ("19".equals(action) && (count == 0)) {
							rowText.setTextColor(AppUtils.accentColor());
							final String stepNdx = action;
							rowText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openMainForReward(stepNdx);
								}
							});
						}
						if ("15".equals(action) || "16".equals(action)) {
							rowText.setTextColor(AppUtils.accentColor());
							final String stepNdx = action;
							rowText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openMainForReward(stepNdx);
								}
							});
						}

						// A met goal shows a thumb; for example, max 0 with count 0 takes this
						// branch.
						if (count >= max) {		// thumb icon

							RelativeLayout rowDrawableP = new RelativeLayout(this);
							rowDrawableP.setId(AppUtils.generateViewId());
							int cpx = AppUtils.dpToPx(32.0F);
							LinearLayout.LayoutParams rowDrawableLayout = new LinearLayout.LayoutParams(0, cpx, 1.0F);
							rowDrawableP.setLayoutParams(rowDrawableLayout);
							rowLinearH.addView(rowDrawableP);

									// Add Child: rowDrawable
											ImageView rowDrawable = new ImageView(this);
											rowDrawable.setId(AppUtils.generateViewId());
											RelativeLayout.LayoutParams rowDrawableLayoutplus = new RelativeLayout.LayoutParams(cpx, cpx);
											rowDrawable.setLayoutParams(rowDrawableLayoutplus);
											rowDrawable.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_thumb, null));
											rowDrawableP.addView(rowDrawable);
						} else {	// progress bar

							// The bar and its two parts are 14dp tall.
							int maxWidth = AppUtils.dpToPx(14.0F);

									LinearLayout rowDrawableP = new LinearLayout(this);
									rowDrawableP.setId(AppUtils.generateViewId());
									LinearLayout.LayoutParams rowUnprogressedPLayout = new LinearLayout.LayoutParams(0, maxWidth, 1.0F);
									rowDrawableP.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_background, null));
									rowDrawableP.setLayoutParams(rowUnprogressedPLayout);
									rowLinearH.addView(rowDrawableP);

									// The filled part and the rest share the bar by weights ratio
									// and 1 - ratio, clamped to 0..1; for example, count 1 of max
									// 4 gives 0.25, a quarter filled.
									float ratio = (count * 1.0F) / max;
									if (ratio < 0.0F) ratio = 0.0F;
									if (ratio > 1.0F) ratio = 1.0F;

									// Add Child: rowUnprogressedT
											LinearLayout rowUnprogressedT = new LinearLayout(this);
											rowUnprogressedT.setId(AppUtils.generateViewId());
											LinearLayout.LayoutParams rowUnprogressedTLayout = new LinearLayout.LayoutParams(0, maxWidth, ratio);
											rowUnprogressedT.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.progress_fill, null));
											rowUnprogressedT.setLayoutParams(rowUnprogressedTLayout);
											rowUnprogressedT.setGravity(Gravity.CENTER_VERTICAL);
											rowDrawableP.addView(rowUnprogressedT);

									LinearLayout rowUnprogressedT2 = new LinearLayout(this);
									rowUnprogressedT.setId(AppUtils.generateViewId());
									LinearLayout.LayoutParams rowUnprogressedT2Layout = new LinearLayout.LayoutParams(0, maxWidth, 1.0F - ratio);
									rowUnprogressedT2.setLayoutParams(rowUnprogressedT2Layout);
									rowUnprogressedT2.setGravity(Gravity.CENTER_VERTICAL);
									rowDrawableP.addView(rowUnprogressedT2);

											// progress text fraction
													TextView rowFraction = new TextView(this);
													rowFraction.setId(AppUtils.generateViewId());
													RelativeLayout.LayoutParams rowFractionLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
													rowFraction.setPadding(AppUtils.dpToPx(10.0F),0,AppUtils.dpToPx(10.0F),AppUtils.dpToPx(3.0F));
													rowFraction.setLayoutParams(rowFractionLayout);
													rowFraction.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
													rowFraction.setText((count) + " / " + max);

													// The "count / max" text goes inside whichever part
													// is at least half the bar: white and left-aligned
													// on the fill from 0.5 up, gray and right-aligned on
													// the unfilled part below that. For 1 / 4 it sits in
													// the gray part.
													if (ratio >= 0.5F) {
														rowFraction.setTextColor(Color.parseColor("#FFFFFF"));
														rowFraction.setGravity(Gravity.LEFT);
														rowUnprogressedT.addView(rowFraction);
													} else {
														rowFraction.setTextColor(Color.parseColor("#555555"));
														rowFraction.setGravity(Gravity.RIGHT);
														rowUnprogressedT2.addView(rowFraction);
													}
						}

		return layoutBase;
	}

	/**
	 * Acts only on non-cancelled results whose tag starts with "alert:". The number after the
	 * first colon is parsed inside a try, so a tag of just "alert:" throws and is caught; the
	 * parsed value is not stored.
	 */
	@Override
	public void onDialogResult(String tag, boolean cancelled, CharSequence input) {
		if ((!cancelled) && (tag.startsWith("alert:"))) {
			try {
				Integer.parseInt(tag.split(":")[1]);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This listener is registered only on the close button, in onCreate.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close_button) {
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.penguin_stats);

		// The top and bottom bars take their heights from AppUtils.topInsetPx and bottomInsetPx
		// and are made fully transparent.
		findViewById(R.id.top_bar).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.bottom_bar).getLayoutParams().height = AppUtils.bottomInsetPx;
		findViewById(R.id.top_bar).setBackgroundColor(0x0);
		findViewById(R.id.bottom_bar).setBackgroundColor(0x0);

		// Find banner for size
		float btnHeight = AppUtils.topInsetPx;
		btnHeight += 48.0F;
		float btnHRatio = btnHeight / AppUtils.screenHeight;

		// Set up ad manager
		SlidrConfig bannerConfig = new SlidrConfig.Builder()
		.position(SlidrPosition.TOP)
		.edge(true)
		.edgeSize(btnHRatio)
		.scrimColor(Color.parseColor("#bb000000"))
		.scrimStartAlpha(0.4F)
		.build();
		// Attaches the top-edge slide gesture with a dark scrim behind the sliding activity.
		overlay = Slidr.attach(this,bannerConfig);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if ((extras.containsKey("r"))) {
				// A null value here falls back to an empty string.
				counts = extras.getString("r", "");
			}
			if (extras.containsKey("l")) {
				levels = extras.getString("l");
			}
			if (extras.containsKey("s")) {
				level = extras.getInt("s");
			}
		}

		// "".equals(levels) is tested first because it is null-tolerant. finish() does not return,
		// so onCreate returns right after it.
		if (("".equals(levels)) || (levels == null) || (level < 0)) {
			finish();
			return;
		}

		// Values above the top level are clamped, e.g. 9 becomes 5, which shows the completion
		// view.
		if (level >= maxLevel) level = maxLevel - 1;

		((Button) findViewById(R.id.close_button)).setOnClickListener(this);

		// Both views must be found before showCompletion or showSteps, which add children to
		// stepsLayout and anchor them on titleView.
		stepsLayout = (RelativeLayout) findViewById(R.id.steps_layout);
		titleView = (TextView) findViewById(R.id.title_text);

		if (level == maxLevel-1) {
			showCompletion();
		} else {
			showSteps();
		}

		// Shared flag in AppUtils; it is set only after the screen is built, not when onCreate
		// finishes early.
		AppUtils.statsShown = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
			// Back is handled on key-up by finishing directly and consuming the event, so the
			// superclass never sees it.
			case KeyEvent.KEYCODE_BACK: {
				finish();
				return true;
			}
			default:
				return super.onKeyUp(keyCode, event);
		}

	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// Reports the resume to AppUtils after the superclass has resumed the attached fragments.
		AppUtils.onActivityResumed(this);
	}
}
