/*
 * Builds a search filter form in code from a text spec for the current category, and turns the
 * form's current state back into a query-string fragment. onActivityCreated resolves the category
 * key and translation, reads the filter lines from SettingsStore and passes each one to addFilter.
 * addFilter sends each line to a builder for checkboxes, dropdowns, free-form inputs or sliders.
 * Each builder appends a row to container and places it below the previous row by its sequential
 * id. Each control also records a "type#name#ids" entry in controls, plus the checkbox fragments
 * or dropdown pairs in the two maps. buildQueryString later walks those entries and finds the live
 * views by the stored ids or tags to read their values.
 */
package app.res;

import talmelia.pro.library.R;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.util.ActivityListener;
import app.util.AppUtils;
import app.util.SettingsStore;
import app.util.StyledTypefaceSpan;

import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.SavedSearches_cPro;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class builds the filter form for the current search category.
 */
public class SearchFormFragment extends Fragment implements View.OnClickListener, ActivityListener {

    // container that the form rows are added to
    RelativeLayout container;

    // id starting points for the sequential ids for the form elements
    int startId = 0;
    int noId = -1;
    /**
     * Every row takes the next multiple of 1000 above this base, so rows get 11000, 12000 and so
     * on. Child views use small offsets from their row id (up to +17), so each row's ids never
     * collide with the next row's.
     */
    int nextId = startId+10000;

    /**
     * When the host leaves this null, onActivityCreated falls back to AppUtils.categoryFilters,
     * whose default option value selects the category.
     */
    public CategoryFilters searchState = null;

    /**
     * Category key derived from sourceKey, or "sss" when that lookup returns an empty key; passed
     * with translation to every SettingsStore lookup.
     */
    public String locale = "";
    public String sourceKey = "";
    String translation = "";
    /**
     * Replaces translation when isEmbedded is set.
     */
    public String fallback = "";
    /**
     * When true, the Clear all and Done row is not added and fallback is used as the translation.
     */
    public boolean isEmbedded = false;

    // height of each form row
    private int rowHeight = AppUtils.dpToPx(36);

    /**
     * Interpreted as dip, both in setTextSize calls and in the AbsoluteSizeSpan built by
     * buildSpannable.
     */
    private float textSize = 12; // regular text size for form element labels

    // keep a list of the different form elements as they are added
    // so that the query string can be built based on their current values
    ArrayList controls = new ArrayList();

    // query string fragment of each checkbox, keyed by its label
    HashMap checkboxValues = new HashMap();

    // option pairs of each dropdown selector, keyed by its label
    HashMap dropboxOptions = new HashMap();

    /**
     * Adds a dropdown selector to filter the list.
     * @param options list
     */
    private void addMultiSelector(ArrayList options) {

        // An empty options list adds no row and no controls entry.
        if(options.size() < 1) return;
        // The first option holds "name,pairs,label", for example "type,1__House##2__Flat,Property
        // type". Because it is split on commas, the pairs and the label cannot contain a comma.
        String[] params = ((String)options.get(0)).split(",");
        if(params != null && params.length >= 3) {

            String name = params[0];
            // Stored current value of this parameter, used only to pick the label the button shows
            // at first.
            String param = SettingsStore.getSearchParam(name, locale, translation);
            String pairs;

            pairs = params[1];
            String label = params[2];
            // The entry keeps the label instead of a view id, because buildQueryString finds this
            // button by its tag. Labels act as keys here and in dropboxOptions, so two selectors
            // with the same label share one options entry.
            controls.add("dropbox#" + name + "#" + label);
            dropboxOptions.put(label, pairs);

            int margin = AppUtils.dpToPx(5);
            int padding = AppUtils.dpToPx(10);

            // Reserves the next id block: the row gets nextId, the label gets +1 and the button
            // gets +2.
            int prevId = nextId;
            nextId += 1000;

            RelativeLayout parent = new RelativeLayout(getActivity());
            parent.setId(nextId);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Only the first row of the form has prevId equal to the base, so it gets no BELOW
            // rule and sits at the top.
            if (prevId != startId+10000) {
                params2.addRule(RelativeLayout.BELOW, prevId);
            }
            parent.setLayoutParams(params2);
            container.addView(parent);

            TextView v2 = new TextView(getActivity());
            v2.setId(nextId+1);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params4.setMargins(padding, 0, margin, 0);
            v2.setGravity(Gravity.CENTER);
            v2.setLayoutParams(params4);
            v2.setSingleLine();
            v2.setTextColor(Color.parseColor( "#000000" ));
            v2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            v2.setText(label);
            parent.addView(v2);

            // An empty stored value shows "any". A stored code that matches no pair also shows
            // "any", because lookupLabel returns it.
            if ("".equals(param)) {
                param = "any";
            } else {
                param = lookupLabel(param, pairs);
            }
            Spannable sb = buildSpannable(param);

            final Button button = new Button(getActivity());
            button.setId(nextId+2);
            // The label tag is how both showDropdown and buildQueryString find this button again.
            button.setTag(label);
            RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            button.setPadding(padding, padding, padding, padding);
            params7.setMargins(0, 0, 0, 0);
            params7.addRule(RelativeLayout.RIGHT_OF, v2.getId());
            button.setLayoutParams(params7);
            button.setGravity(Gravity.RIGHT | Gravity.CENTER);
            button.setAllCaps(false);
            button.setText(sb);
            button.setTextColor(Color.parseColor( "#000000" ));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.form_row_background, null));
            parent.addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the id instead of the button, so showDropdown looks it up again and
                    // returns quietly if the form view is gone.
                    showDropdown(button.getId());
                }
            });
        }
    }

    /**
     * Adds the Clear all and Done row. onActivityCreated calls it only after every filter row
     * exists, so it is placed below the last one.
     */
    private void addButtons() {

        int margin = AppUtils.dpToPx(5);

        int prevId = nextId;
        nextId += 1000;

        RelativeLayout header = new RelativeLayout(getActivity());
        header.setId(nextId);
        // The height wraps its content, unlike the fixed rowHeight of the filter rows.
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (prevId != startId+10000) {
            headerParams.addRule(RelativeLayout.BELOW, prevId);
        }
        header.setLayoutParams(headerParams);
        header.setGravity(Gravity.CENTER);
        container.addView(header);

        // add clear
        Button clear = new Button(getActivity());
        clear.setId(nextId+1);
        RelativeLayout.LayoutParams headerButtonParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100), AppUtils.dpToPx(38));
        clear.setLayoutParams(headerButtonParams);
        clear.setTextColor(ContextCompat.getColor(getActivity(), R.color.actionButtonText));
        clear.setText("Clear all");
        clear.setGravity(Gravity.CENTER);
        clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        clear.setPadding(margin, margin, margin, margin);
        clear.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.action_button_background, null));
        header.addView(clear);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host is matched by a substring of its class name (getClass().toString()
                // gives "class " plus the name). Under any other host the click does nothing.
                if(getActivity().getClass().toString().contains("MainScreen_Integrated")) {
                    ((MainScreen_Integrated)getActivity()).onSettingsChanged();
                }
            }
        });

        // add done
        Button done = new Button(getActivity());
        done.setId(nextId+2);
        RelativeLayout.LayoutParams headerButtonParams2 = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100), AppUtils.dpToPx(38));
        // Done sits right of Clear all, and the header's center gravity centers the pair in the
        // row.
        headerButtonParams2.addRule(RelativeLayout.RIGHT_OF, clear.getId());
        done.setLayoutParams(headerButtonParams2);
        done.setTextColor(ContextCompat.getColor(getActivity(), R.color.actionButtonText));
        done.setText("Done");
        done.setGravity(Gravity.CENTER);
        done.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        done.setPadding(margin, margin, margin, margin);
        done.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.action_button_background, null));
        header.addView(done);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(getActivity().getClass().toString().contains("MainScreen_Integrated")) {
                    ((MainScreen_Integrated)getActivity()).reloadResults();
                }
            }
        });
    }

    /**
     * Turns one spec line into at most one kind of control. The prefix tests run before the "="
     * test, so checkbox and multiselector lines never become free-form inputs even when they
     * contain "=,".
     */
    private void addFilter(String filter) {

        // Each option is a comma-separated string whose first field is the parameter name.
        ArrayList options = SettingsStore.parseQueryParams(SettingsStore.removeLinePrefix(filter));

        if(filter.startsWith("checkbox")) { addCheckboxGroup(options); }
        else if(filter.startsWith("multiselector")) { addMultiSelector(options); }
        else if(filter.contains("=,") || filter.endsWith("=")) {

            // parameters without a preset value become free-form inputs
            String[] labels = filter.split("---");
            // The visible label is the text before the first "---". Every input row made from this
            // line shares it.
            addInputs(options, labels[0]);
        }
        else {
            // Of the remaining lines, only bedrooms and bathrooms lines produce a row. Any other
            // line adds nothing to the form or to controls.
            if(filter.startsWith("bedrooms") || filter.startsWith("bathrooms")) {

                String[] labels = filter.split("---");
                String label = labels[0];
                // Gives "min bedrooms" or "min bathrooms". The bedrooms test comes first, so a
                // line containing both words is labeled bedrooms.
                label = "min " + (filter.contains("bedrooms") ? "bedrooms" : (filter.contains("bathrooms") ? "bathrooms" : label));
                addSlider(label, 8, options);
            }
        }
    }

    private void addSlider(String label, int max, ArrayList options) {

        // Converts dp to pixels and rounds to the nearest pixel. At density 2.625, 5dp gives
        // 13.125 + 0.5 = 13.625, so 13px, and 15dp gives 39px.
        double density = AppUtils.density;
        int margin = (int) (5.0 * density + 0.5);
        int indentation = (int) (density * 15.0 + 0.5);

        int prevId = nextId;
        nextId += 1000;

        // The parameter name is the first field of the first option.
        String param = ((String)options.get(0)).split(",")[0];
        String value = SettingsStore.getSearchParam(param, locale, translation);
        int progress = 0;
        // An empty or non-numeric stored value leaves progress at 0, which buildQueryString treats
        // as no filter.
        try {
            progress = Integer.parseInt(value);
        }
        catch(Exception e) {}

        // Only values above max are clamped, so a stored 10 with max 8 starts the slider at 8.
        if(progress > max) {
            progress = max;
        }

        RelativeLayout parent = new RelativeLayout(getActivity());
        parent.setId(nextId);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (prevId != startId+10000) {
            params2.addRule(RelativeLayout.BELOW, prevId);
        }
        parent.setLayoutParams(params2);
        parent.setPadding(margin, margin, margin, margin);
        container.addView(parent);

        TextView labelView = new TextView(getActivity());
        labelView.setId(nextId+1);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params4.addRule(RelativeLayout.CENTER_VERTICAL);
        params4.setMargins(margin, 0, 0, 0);
        labelView.setLayoutParams(params4);
        labelView.setSingleLine();
        labelView.setTextColor(Color.parseColor( "#000000" ));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        labelView.setText(label);
        parent.addView(labelView);

        TextView valueView = new TextView(getActivity());
        valueView.setId(nextId+2);
        // The value text has a fixed 24dp width at the right. The slider stretches between it and
        // the label.
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params5.addRule(RelativeLayout.CENTER_VERTICAL);
        valueView.setGravity(Gravity.CENTER);
        valueView.setLayoutParams(params5);
        valueView.setSingleLine();
        valueView.setTextColor(Color.parseColor( "#000000" ));
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        valueView.setText(progress+"");
        parent.addView(valueView);

        final SeekBar slider = new SeekBar(getActivity());
        slider.setMax(max);
        slider.setId(nextId+3);
        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params6.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        params6.addRule(RelativeLayout.LEFT_OF, valueView.getId());
        params6.addRule(RelativeLayout.CENTER_VERTICAL);
        params6.setMargins(indentation, 0, indentation, 0);
        slider.setLayoutParams(params6);
        Drawable customSliderDrawable = getResources().getDrawable(R.drawable.slider_progress);
        if(customSliderDrawable != null) {
            slider.setProgressDrawable(customSliderDrawable);
        }
        Drawable customThumb = getResources().getDrawable(R.drawable.slider_thumb);
        // The thumb gets its intrinsic size as bounds before it is handed to the SeekBar.
        customThumb.setBounds(new Rect(0, 0, customThumb. getIntrinsicWidth(), customThumb. getIntrinsicHeight()));
        slider.setThumb(customThumb);
        slider.setThumbOffset(0);
        parent.addView(slider);

        // Progress is set before the listener is attached. The initial number therefore comes from
        // the valueView.setText call above, not from the listener.
        slider.setProgress(progress);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value text has id nextId+2, which is the slider's id minus one. Changing
                // either offset breaks this lookup.
                TextView t = (TextView)((RelativeLayout)seekBar.getParent()).findViewById(seekBar.getId()-1);
                t.setText(progress+"");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Stores the slider's own id, so buildQueryString can read its progress directly.
        controls.add("slider#" + param + "#" + slider.getId());
    }

    /**
     * Appends two spaces and one glyph, then draws the glyph in the icon typeface and the rest in
     * sans-serif. For "any" the text is 6 characters: the sans-serif span covers 0 to 5 and the
     * icon span covers 5 to 6. buildQueryString recovers the label by dropping the last character
     * and trimming, so both must keep this format.
     */
    private Spannable buildSpannable(String label) {

        String newText = label + "  \uf0d7";
        Spannable sb = new SpannableString(newText);
        sb.setSpan(new TypefaceSpan("sans-serif"), 0, newText.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyledTypefaceSpan("", AppUtils.iconTypeface), newText.length()-1, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size span covers the whole text, glyph included, and uses dip units to match the
        // other labels.
        sb.setSpan(new AbsoluteSizeSpan((int)textSize,true), 0, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Maps a stored code to its label through the "code__label##code__label" pairs. For example,
     * "2" against "1__One##2__Two" gives "Two". Unknown codes give "any".
     */
    private String lookupLabel(String val, String values) {

        // A null value becomes empty, which matches no code and so yields "any".
        if(val == null) val = "";
        String[] all = values.split("##");
        for(int i = 0; i < all.length; i++) {
            String[] next = all[i].split("__");
            // Pieces that don't split into exactly a code and a label are skipped.
            if(next.length != 2) continue;
            if(val.equals(next[0])) return next[1];
        }
        return "any";
    }

    /**
     * Adds one full-width row with the label on a tappable button and a checkbox on the right. It
     * then fills the button id into the controls entry at controlIndex.
     */
    private void addCheckbox(String label, boolean checked, final int controlIndex) {

        int prevId = nextId;
        nextId += 1000;

        int padding = AppUtils.dpToPx(10);

        RelativeLayout parent = new RelativeLayout(getActivity());
        parent.setId(nextId);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (prevId != startId+10000) {
            params2.addRule(RelativeLayout.BELOW, prevId);
        }
        parent.setLayoutParams(params2);
        container.addView(parent);

        final Button button = new Button(getActivity());
        // The checkbox gets nextId+2, which is the button id plus one. The click handler and
        // buildQueryString both find the checkbox by that offset.
        button.setId(nextId+1);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        button.setPadding(padding, padding, padding, padding);
        button.setLayoutParams(buttonParams);
        button.setGravity(Gravity.LEFT | Gravity.CENTER);
        button.setText(label);
        button.setTextColor(Color.parseColor( "#000000" ));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        button.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.form_row_background, null));
        button.setAllCaps(false);
        // The theme's button elevation would draw the row above its checkbox.
        button.setStateListAnimator(null);
        parent.addView(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the checkbox, found through the button id
                // plus one.
                AppCompatCheckBox c = ((AppCompatCheckBox)((RelativeLayout)v.getParent()).findViewById(button.getId()+1));
                c.setChecked(!c.isChecked());
            }
        });
        String btnId = button.getId()+"";

        AppCompatCheckBox checkbox = new AppCompatCheckBox(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.checkboxTheme));
        checkbox.setId(nextId+2);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_VERTICAL);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkbox.setLayoutParams(params3);
        checkbox.setScaleX(0.7f);
        checkbox.setScaleY(0.7f);
        checkbox.setText("");
        checkbox.setChecked(checked);
        parent.addView(checkbox);

        // Replaces the "-:-" placeholder with the button id. For example, "checkbox#Pets#-:-"
        // becomes "checkbox#Pets#11001".
        String[] btnVals = ((String) controls.get(controlIndex)).split("#");
        controls.set(controlIndex, btnVals[0] + "#" + btnVals[1] + "#" + btnId);
    }

    private void addCheckboxGroup(ArrayList options) {

        if(options.size() < 1) return;
        String[] params = ((String)options.get(0)).split(",");
        if(params != null && params.length >= 3) {

            String name = params[0];
            String param = SettingsStore.getSearchParam(name, locale, translation);
            // The box starts checked only when the stored value equals this checkbox's own value.
            boolean isIt = param.equals(params[1]);
            String label = params[2];

            // The fragment appended when the box is checked is keyed by label, so two checkboxes
            // with the same label share the one added last.
            String value = "&" + name + "=" + params[1];
            checkboxValues.put(label, value);
            // The placeholder entry is added before addCheckbox runs, so controls.size()-1 is its
            // index and addCheckbox can rewrite it.
            controls.add("checkbox#" + label + "#-:-");

            addCheckbox(label, isIt, controls.size()-1);
        }
    }

    private void addRangeInput(String label, String[] names, String[] values, int controlIndex, boolean validate, boolean useHint) {

        // Needs exactly two name slots. An empty slot gets no input field and keeps the id "0".
        if(names.length != 2) return;
        int prevId = nextId;
        nextId += 1000;

        int margin = AppUtils.dpToPx(5);
        int padding = AppUtils.dpToPx(10);

        RelativeLayout parent = new RelativeLayout(getActivity());
        parent.setId(nextId);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (prevId != startId+10000) {
            params2.addRule(RelativeLayout.BELOW, prevId);
        }
        parent.setLayoutParams(params2);
        container.addView(parent);

        TextView labelView = new TextView(getActivity());
        labelView.setId(nextId+1);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(AppUtils.dpToPx(90), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params4.addRule(RelativeLayout.CENTER_VERTICAL);
        params4.setMargins(padding, 0, margin, 0);
        labelView.setLayoutParams(params4);
        labelView.setSingleLine();
        labelView.setTextColor(Color.parseColor( "#000000" ));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        labelView.setText(label);
        parent.addView(labelView);

        RelativeLayout panel = new RelativeLayout(getActivity());
        panel.setId(nextId+2);
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params5.addRule(RelativeLayout.CENTER_VERTICAL);
        params5.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        panel.setLayoutParams(params5);
        parent.addView(panel);

        LinearLayout inputs = new LinearLayout(getActivity());
        inputs.setId(nextId+3);
        RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputs.setOrientation(LinearLayout.HORIZONTAL);
        inputs.setLayoutParams(params10);
        panel.addView(inputs);

        String[] inputIds = {"0", "0"};
        for(int i = 0; i < 2; i++) {
            if(names[i].isEmpty()) {
                continue;
            }

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setId(nextId+4+i*10);
            // Weight 1 on each field's wrapper splits the width evenly when both fields are
            // present.
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            layout.setLayoutParams(layoutParams1);
            layout.setPadding(0, margin, padding, margin);
            inputs.addView(layout);

            RelativeLayout rl2 = new RelativeLayout(getActivity());
            rl2.setId(nextId+5+i*10);
            RelativeLayout.LayoutParams rlParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl2.setGravity(Gravity.CENTER);
            rl2.setLayoutParams(rlParams3);
            layout.addView(rl2);

            EditText editText = new EditText(getActivity());
            // The fields take offsets +7 and +17. Spacing them by i*10 keeps the two slots'
            // wrappers and fields from sharing ids.
            editText.setId(nextId + 7 + i * 10);
            RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params8.addRule(RelativeLayout.CENTER_VERTICAL);
            params8.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
            editText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.input_background, null));
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            editText.setLayoutParams(params8);
            editText.setPadding(margin, margin, margin, margin);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // validate limits input to numbers. Otherwise plain text is accepted.
            editText.setInputType(validate ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            if(useHint) { editText.setHint(i==0 ? "min" : "max"); }
            editText.setText(values[i]);
            rl2.addView(editText);

            inputIds[i] = editText.getId() + "";
        }

        String[] controlVals = ((String) controls.get(controlIndex)).split("#");
        // For example, "input#min_price:max_price#-:-" becomes
        // "input#min_price:max_price#12007:12017". A single field gives "input#name:#12007:0", and
        // the trailing empty name makes buildQueryString ignore the "0".
        controls.set(controlIndex, controlVals[0] + "#" + controlVals[1] + "#" + inputIds[0] + ":" + inputIds[1]);
    }

    private void addInputs(ArrayList options, String label) {

        // With one option, the row is a single text field with no hint.
        if(options.size() == 1) {

            String[] names = {"", ""};
            String[] values = {"", ""};

            String fromName = ((String)options.get(0)).split(",")[0];
            String fromValue = SettingsStore.getSearchParam(fromName, locale, translation);

            controls.add("input#" + fromName + ":#-:-");
            int controlIndex = controls.size()-1;
            names[0] = fromName;
            names[1] = "";
            values[0] = fromValue;
            values[1] = "";

            addRangeInput(label, names, values, controlIndex, false, false);
        }
        else if(options.size() == 2 && (((String)options.get(0)).contains("min") || ((String)options.get(0)).startsWith("f,"))) {

            // Two options, where the first contains "min" or starts with "f,", form one numeric
            // min/max pair with hints.
            String[] names = {"", ""};
            String[] values = {"", ""};

            String fromName = ((String)options.get(0)).split(",")[0];
            String toName = ((String)options.get(1)).split(",")[0];
            String fromValue = SettingsStore.getSearchParam(fromName, locale, translation);
            String toValue = SettingsStore.getSearchParam(toName, locale, translation);

            controls.add("input#" + fromName + ":" + toName + "#-:-");
            int controlIndex = controls.size()-1;
            names[0] = fromName;
            names[1] = toName;
            values[0] = fromValue;
            values[1] = toValue;

            addRangeInput(label, names, values, controlIndex, true, true);
        }
        else {

            // Otherwise only the even-indexed options get fields, one row each with the same
            // label. With four options, rows are made for options 0 and 2.
            for (int i = 0; i < options.size(); i+=2) {

                String[] names = {"", ""};
                String[] values = {"", ""};

                String fromName = ((String)options.get(i)).split(",")[0];
                String fromValue = SettingsStore.getSearchParam(fromName, locale, translation);

                controls.add("input#" + fromName + ":#-:-");
                int controlIndex = controls.size()-1;
                names[0] = fromName;
                names[1] = "";
                values[0] = fromValue;
                values[1] = "";

                addRangeInput(label, names, values, controlIndex, false, false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The fragment lifecycle runs this after onCreateView, so container is already set when
        // the builders add rows.
        super.onActivityCreated(savedInstanceState);

        // try and detect which search we're building filters for...
        if(searchState == null) { searchState = AppUtils.categoryFilters; }
        sourceKey = searchState.defaultSearchOption.value;
        locale = AppUtils.getCategoryKey(sourceKey);
        // An empty category key falls back to "sss" for all later lookups.
        if(locale.isEmpty()) { locale = "sss"; }
        // The translation comes from AppUtils.searchParameters for this key, or is empty. In
        // embedded mode it is replaced by fallback.
        translation = AppUtils.searchParameters.get(locale) != null ? (String) AppUtils.searchParameters.get(locale) : "";
        if(isEmbedded) translation = fallback;

        String filters = SettingsStore.getInfoForCategory(sourceKey, locale);
        // One filter per line. Rows appear in line order, each placed below the one before.
        String[] tokens = filters.split("\n");
        for(String token : tokens) {
            addFilter(token);
        }

        if(!isEmbedded) {
            addButtons();
        }

        // Runs after all rows are added, so the saved-searches host can resize to the finished
        // form.
        if(getActivity().getClass().toString().contains("SavedSearches_cPro")) {
            ((SavedSearches_cPro)getActivity()).adjustExpandedHeight();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.search_form_fragment, container, false);
        // Every builder adds its rows to this container, and every later lookup searches it.
        this.container = v.findViewById(R.id.formContainer);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Dropped when the view is destroyed. showDropdown checks for null before using it.
        container = null;
        super.onDestroyView();
    }

    /**
     * Shows the option popup of the dropdown button with the given id.
     * @param viewId id of the dropdown button
     */
    public void showDropdown(final int viewId) {

        if(container == null) {
            return;
        }
        // The button is looked up again by id, so a stale id or a rebuilt form ends the call
        // without a popup.
        final Button button = container.findViewById(viewId);
        if(button == null) {
            return;
        }

        String key = (String)button.getTag();
        if(key == null || "".equals(key)) {
            return;
        }
        // Only labels registered by addMultiSelector have options to show.
        if(!dropboxOptions.containsKey(key)) {
            return;
        }
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.popupMenuTheme);
        PopupMenu popup = new PopupMenu(wrapper, button);
        popup.getMenuInflater().inflate(R.menu.dropdown_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The choice is kept only as the button's text. buildQueryString maps that text
                // back to a code.
                Spannable newLabel = buildSpannable((String) menuItem.getTitle());
                button.setText(newLabel);
                return true;
            }
        });
        String pairs = (String)dropboxOptions.get(key);
        // "any" comes first, then each label in pairs order. "any" has no code, so choosing it
        // leaves the parameter out of the query.
        popup.getMenu().add("any");
        String[] split = pairs.split("##");
        for (int i = 0; i<split.length; i++) {
            String[] next = split[i].split("__");
            if(next.length != 2) continue;
            popup.getMenu().add(next[1]);
        }
        popup.show();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDialogResult(String action, boolean result, CharSequence data) {

        int index = -1;
        String title = "";
        // Accepts "alert::<index>::<title>", or any action containing "alert:22", in which case
        // the title comes from data. A non-numeric index returns at once.
        String[] args = action.split("::");
        if(args.length == 3 && args[0].equals("alert")) {
            try {
                index = Integer.parseInt(args[1]);
                title = args[2];
            }
            catch(Exception e) { return; }
        }
        else if(action.contains("alert:22")) {
            index = 22;
            title = data+"";
        }

        if(index < 1 || title.isEmpty()) {
            return;
        }
        else if(index == 22) {

        }
    }

    /**
     * Builds an url string using the values of the filter controls.
     * @param state not used
     * @return part of the url query string
     */
    public String buildQueryString(CategoryFilters state) {

        // Reads the live views, so it needs the form's view to exist. Entries are split on "#", so
        // names and labels must not contain it.
        String added = "";

        // loop through each of the filter controls and retrieve the current values
        for (int i = 0; i < controls.size(); i++) {

            String[] values = ((String) controls.get(i)).split("#");
            String typeVal = values[0];

            if (typeVal.contains("checkbox")) {

                // Checkbox entries hold the label and the button id. The checkbox itself is at
                // that id plus one.
                if(values.length == 3) {
                    String[] args = values[1].split(":");
                    String[] ids = values[2].split(":");
                    for (int j = 0; j < args.length && j < ids.length; j++) {
                        if (args[j].length() <= 0 || ids[j].length() <= 0)
                            continue;

                        int id = -1;
                        try {
                            id = Integer.parseInt(ids[j]);
                        } catch (Exception e) {
                        }

                        if (id > -1) {
                            AppCompatCheckBox tf1 = container.findViewById(id + 1);
                            if (tf1.isChecked()) {
                                // Appends the fragment stored for this label, such as "&pets=1".
                                added += checkboxValues.get(args[j]);
                            }
                        }
                    }
                }
            }
            else if (typeVal.contains("input")) {

                if(values.length == 3) {
                    String[] args = values[1].split(":");
                    String[] ids = values[2].split(":");
                    // Pairs each name with its field id. For a single field, the trailing empty
                    // name is dropped by split, so only the first pair is read.
                    for (int j = 0; j < args.length && j < ids.length; j++) {
                        if (args[j].length() <= 0 || ids[j].length() <= 0)
                            continue;

                        int id = -1;
                        try {
                            id = Integer.parseInt(ids[j]);
                        } catch (Exception e) {
                        }

                        if (id > -1) {
                            EditText tf1 = (EditText) container.findViewById(id);
                            String value = "";
                            if (tf1 != null) {
                                value = tf1.getText().toString();
                            }
                            if (value.length() > 0) {
                                // Empty fields are skipped. Other values are appended exactly as
                                // typed.
                                added += "&" + args[j] + "=" + value;
                            }
                        }
                    }
                }
            }
            else if (typeVal.contains("slider")) {

                String name = values[1];
                int id = -1;
                try {
                    id = Integer.parseInt(values[2]);
                } catch (Exception e) {
                }

                if (id != -1) {
                    final SeekBar slider = container.findViewById(id);
                    // Progress 0 means no filter, so only positive values are sent.
                    if (slider != null && slider.getProgress() > 0) {
                        added += "&" + name + "=" + slider.getProgress();
                    }
                }
            }
            else if (typeVal.contains("dropbox")) {

                String paramName = values[1];
                String label = values[2];

                Button button = null;
                if(container != null && container.findViewWithTag(label) != null) {
                    button = (Button)container.findViewWithTag(label);
                }
                if(button != null) {
                    String val = button.getText().toString();
                    // Drops the glyph added by buildSpannable and the spaces before it, which
                    // leaves the chosen label.
                    val = val.substring(0, val.length()-1).trim();
                    String pairs = (String) dropboxOptions.get(label);
                    String[] split = pairs.split("##");
                    String valCode = "";
                    for (int j = 0; j < split.length; j++) {
                        String[] next = split[j].split("__");
                        if (next.length != 2) continue;
                        // There is no break, so if two pairs share a label, the last one's code is
                        // used.
                        if (val.equals(next[1])) {
                            valCode = next[0];
                        }
                    }
                    // "any", or any label without a pair, adds nothing.
                    if (!"".equals(valCode)) {
                        added += "&" + paramName + "=" + valCode;
                    }
                }
            }
        }

        // Either empty or a run of "&name=value" parts. For example, a checked "&pets=1", min
        // field "100" with the max field empty, and slider at 2 give
        // "&pets=1&min_price=100&bedrooms=2".
        return added;
    }
}
