package com.elvefen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.elvefen.R;

/**
 * A fullscreen dialog which hosts a toolbar so that fragments can inflate menu items. For
 * layouts which are at least of the large screen size, the content is shown in an alert
 * dialog. Usage for this class requires to implement an {@link DualModeDialogFragment#onCreateFullscreenView} for
 * compact layout.
 **/
public class DualModeDialogFragment extends DialogFragment {
    private int mStartPadding = 0;
    private int mLeftPadding = 0;
    private int mEndPadding = 0;
    private int mRightPadding = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog runs. Passing getTheme() keeps a theme
        // a subclass returns.
        setStyle(STYLE_NORMAL, getTheme());
    }

    /**
     * Preserves padding specified on the toolbar. The padding is re-applied on the added fragment view
     * in order to make sure that both toolbar and fragment use the same start and end padding.
     *
     * @param view              The view whose padding should be adjusted
     */
    public void adjustFullscreenPadding(View view) {
        // The paddings are captured only in onCreateView with the default layout, so call this
        // after that. Otherwise they stay 0 and nothing is changed.
        if (useDefaultFullscreenLayout()) {
            int paddingTop = view.getPaddingTop();
            int paddingBottom = view.getPaddingBottom();
            view.setPaddingRelative(mStartPadding, paddingTop, mEndPadding, paddingBottom);
        }
    }

    /**
     * Identifier resource int menu to be shown inside the toolbar.
     *
     * @return res/menu/** resource ID to be used for the toolbar
     */
    @MenuRes
    public int getMenu() {
        return R.menu.fullscreen_dialog_default_menu;
    }

    /**
     * Optional title used on the toolbar layout {@link R.layout#fullscreen_dialog_default_toolbar}
     *
     * @return CharSequence value to be used as toolbar title or null if not set
     */
    @Nullable
    public CharSequence getTitle() {
        return null;
    }

    /**
     * Determines whether the dialog is shown fullscreen, which is the case for screens
     * smaller than the large screen size.
     *
     * @return fullscreen flag
     */
    public boolean isFullscreen() {
        // Fullscreen on small and normal screens; large and xlarge screens get an alert-style
        // dialog instead.
        return !getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (isFullscreen()) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            final Window window = dialog.getWindow();
            if (window != null) {
                // apply the fullscreen style on the current window
                final Context context = window.getContext();
                if (context != null) {
                    // apply default theme without overriding, then force the fullscreen theme
                    context.getTheme().applyStyle(R.style.FullScreenDialogThemeDefault, false);
                    context.getTheme().applyStyle(R.style.FullScreenDialogTheme, true);
                }

                // The window resizes for the soft keyboard instead of letting it cover the hosted
                // content.
                if (useDefaultFullscreenLayout())
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            return dialog;
        }
        // The non-fullscreen path goes only through onCreateAlertDialog, which subclasses override
        // to build their dialog.
        return onCreateAlertDialog(savedInstanceState);
    }

    /**
     * Factory method to be overriden which is what {@link DialogFragment#onCreateDialog(Bundle)}
     * does by default.
     */
    @NonNull
    public Dialog onCreateAlertDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (isFullscreen()) {
            // Without the default layout, the subclass view is the whole content, with no toolbar
            // or padding capture.
            if (!useDefaultFullscreenLayout())
                return onCreateFullscreenView(inflater, container, savedInstanceState);
            // inflate the default layout for the fullscreen fragment layout
            View view = inflater.inflate(R.layout.fullscreen_dialog_default_toolbar, container, false);
            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            // Start padding is the content inset plus the toolbar's own padding, e.g. 72 + 0 = 72
            // px, so the content lines up with the title.
            mStartPadding = toolbar.getCurrentContentInsetStart() + toolbar.getPaddingStart();
            mEndPadding = toolbar.getCurrentContentInsetEnd() + toolbar.getPaddingEnd();
            ViewGroup containerFrame = view.findViewById(R.id.container_frame);
            // containerFrame is passed as parent, but the view is added here explicitly with
            // MATCH_PARENT params. Returning null leaves the frame empty.
            View groupView = onCreateFullscreenView(inflater, containerFrame, savedInstanceState);
            if (groupView != null) {
                groupView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                containerFrame.addView(groupView);
            }
            return view;
        }

        // Outside fullscreen, the content must come from onCreateAlertDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Factory method to be implemented. In fullscreen mode with the default layout, the returned
     * view is placed inside {@link R.layout#fullscreen_dialog_default_toolbar}; without the default
     * layout, it is used as the whole content.
     * When not fullscreen, {@link DualModeDialogFragment#onCreateAlertDialog(Bundle)} creates the dialog.
     *
     * @param inflater {@link LayoutInflater} to be used for the dialog layout creation
     * @param container view to group the dialog layout
     * @param savedInstanceState  bundle instance use for rotations, backstacks
     * @return view value to be used as dialog layout or null
     */
    @Nullable
    public View onCreateFullscreenView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The toolbar exists only in the default fullscreen layout, so it is looked up only then.
        if (isFullscreen() && useDefaultFullscreenLayout()) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getTitle());
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            @MenuRes int menuRes = getMenu();
            // Returning 0 from getMenu skips both the menu and its click listener.
            if (menuRes != 0) {
                toolbar.inflateMenu(menuRes);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onMenuItemSelected(item);
                    }
                });
            }
        }
    }

    /**
     * Called when an item in the toolbar was selected
     *
     * @param menuItem The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    /**
     * Determines whether the default layout for the fullscreen with
     * {@link R.layout#fullscreen_dialog_default_toolbar} is used
     */
    public boolean useDefaultFullscreenLayout() {
        // Returning false drops the toolbar, padding adjustment and soft-input resize from the
        // fullscreen path.
        return true;
    }
}
