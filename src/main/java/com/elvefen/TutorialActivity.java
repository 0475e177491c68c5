/*
 * Builds the tutorial screen in code, a vertical LinearLayout holding an image, a title, a
 * description and a button, and shows the page whose index is mPage. The three resource arrays are
 * read in parallel by that index; the button advances mPage or finishes, and onSaveInstanceState
 * keeps mPage so a recreated activity resumes on the same page.
 */
package com.elvefen;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elvefen.common.LocaleHelper;
import com.elvefen.settings.SettingsDataManager;

/**
 * The tutorial, one page at a time: picture, title and description. The button goes to the next
 * page and finishes on the last one; back leaves at any page. Nothing is returned to the caller.
 */
public class TutorialActivity extends AppCompatActivity {
    /**
     * Bundle key that carries mPage across recreation.
     */
    private static final String STATE_PAGE = "TUTORIAL_PAGE";

    /**
     * IMAGES, TITLES and DESCRIPTIONS must have the same length; IMAGES.length is taken as the
     * page count, so a shorter array would make showPage index past its end.
     */
    private static final int[] IMAGES = {R.drawable.tutorial_welcome_layer_list,
            R.drawable.tutorial_select_usf, R.drawable.tutorial_login, R.drawable.tutorial_swipe,
            R.drawable.tutorial_system_ready};
    private static final int[] TITLES = {R.string.tutorial_title_1, R.string.tutorial_title_2,
            R.string.tutorial_title_3, R.string.tutorial_title_4, R.string.tutorial_title_5};
    private static final int[] DESCRIPTIONS = {R.string.tutorial_desc_1, R.string.tutorial_desc_2,
            R.string.tutorial_desc_3, R.string.tutorial_desc_4, R.string.tutorial_desc_5};

    /**
     * Ranges from 0 to IMAGES.length - 1, a valid index into all three arrays.
     */
    private int mPage = 0;
    private ImageView mImage;
    private TextView mTitle;
    private TextView mDescription;
    private Button mButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        String lang = SettingsDataManager.getInstance(newBase).getLanguage();
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(ContextCompat.getColor(this, R.color.tutorial_background_color));

        mImage = new ImageView(this);
        // Height 0 with weight 1 lets the image take all the space the other views leave.
        root.addView(mImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mTitle = new TextView(this);
        mTitle.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        mTitle.setGravity(Gravity.CENTER);
        root.addView(mTitle);
        mDescription = new TextView(this);
        mDescription.setGravity(Gravity.CENTER);
        root.addView(mDescription);
        mButton = new Button(this);
        mButton.setOnClickListener(v -> {
            // With five pages: on index 3 a click moves to 4, the last page, whose button reads
            // Done; a click there finishes.
            if (mPage < IMAGES.length - 1) {
                mPage++;
                showPage();
            } else {
                finish();
            }
        });
        root.addView(mButton);
        setContentView(root);

        if (savedInstanceState != null) {
            // Restored after the views exist and before the first showPage, so the recreated
            // screen opens on the saved page.
            mPage = savedInstanceState.getInt(STATE_PAGE, 0);
        }
        showPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved on every recreation, so rotating the screen keeps the current page.
        outState.putInt(STATE_PAGE, mPage);
    }

    private void showPage() {
        mImage.setImageResource(IMAGES[mPage]);
        mTitle.setText(TITLES[mPage]);
        mDescription.setText(DESCRIPTIONS[mPage]);
        // "OK" moves on; the last page shows "Done" and closes the tutorial
        mButton.setText(mPage < IMAGES.length - 1 ? R.string.ok : R.string.done);
    }
}
