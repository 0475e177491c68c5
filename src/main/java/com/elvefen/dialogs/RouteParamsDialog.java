/*
 * Collects an address and prefix length for a Route and hands the result to a callback. A
 * newInstance overload packs the starting values into the argument Bundle. setupLayout reads them
 * back, fills the two fields and attaches focus-loss checks that set or clear errors on their
 * containers. tryApply repeats those checks, adds a check of the prefix against the address, and
 * only when all of them pass builds a Route, reports it with the caller's param and dismisses.
 * onAttach must have resolved the callback first: the target fragment if one is set, otherwise the
 * host context.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elvefen.R;
import com.elvefen.common.Route;
import com.elvefen.common.Utils;

import java.util.Locale;

public class RouteParamsDialog extends InfoDialogBase {
    private static final String DIALOG_TITLE_PARAM = "DIALOG_TITLE_PARAM";
    private static final String DIALOG_ADDR_PARAM = "DIALOG_ADDR_PARAM";
    private static final String DIALOG_MASK_PARAM = "DIALOG_MASK_PARAM";
    private static final String DIALOG_ENABLED_PARAM = "DIALOG_ENABLED_PARAM";
    private static final String DIALOG_PARAM_PARAM = "DIALOG_PARAM_PARAM";
    /**
     * Used by the short newInstance overload, so a new route starts with an empty address and a
     * prefix of 24.
     */
    private static final int DEFAULT_NETWORK_PREFIX = 24;
    /**
     * Bounds handed to the prefix range check, both on focus loss and in tryApply.
     */
    private static final int MIN_VALID_PREFIX = 0;
    private static final int MAX_VALID_PREFIX = 32;

    public interface OnRouteParamsDialogClick {
        void onRouteParamsDialogPositiveClick(int param, Route route);
    }

    private OnRouteParamsDialogClick mCallback = null;
    /**
     * Opaque caller value, read from the arguments and returned untouched in the callback, so one
     * listener can tell several dialogs apart.
     */
    private int mParam = -1;
    /**
     * Never edited in this dialog: it is read from the arguments and copied into the returned
     * Route, so editing a route keeps its enabled state.
     */
    private boolean mRouteEnabled = true;
    private TextInputEditText mAddr = null;
    private TextInputLayout mAddrContainer = null;
    private TextInputEditText mPrefix = null;
    private TextInputLayout mPrefixContainer = null;

    public static RouteParamsDialog newInstance(String title, int param) {
        return RouteParamsDialog.newInstance(title, "", DEFAULT_NETWORK_PREFIX, true, param);
    }

    @Override
    protected int getDialogLayoutId() {
        return R.layout.dialog_route_info;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A target fragment takes precedence over the host. A failed cast is rethrown with a
        // message naming the required interface, so a wrong host fails at attach time rather than
        // on the first apply.
        try {
            Fragment fragment = getTargetFragment();
            if (fragment != null)
                mCallback = (OnRouteParamsDialogClick)fragment;
            else
                mCallback = (OnRouteParamsDialogClick)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRouteParamsDialogClick");
        }
    }

    @Override
    protected void setupLayout(final View root, Bundle savedInstanceState) {
        // Every newInstance overload sets this Bundle, so the dialog relies on being created
        // through one of them.
        Bundle args = getArguments();
        mTitle = args.getString(DIALOG_TITLE_PARAM);
        String address = args.getString(DIALOG_ADDR_PARAM);
        // getInt would return 0 for a missing key, but every factory stores it.
        int prefix = args.getInt(DIALOG_MASK_PARAM);
        mRouteEnabled = args.getBoolean(DIALOG_ENABLED_PARAM);
        mParam = args.getInt(DIALOG_PARAM_PARAM);

        mAddr = root.findViewById(R.id.route_address);
        if (mAddr != null) {
            mAddr.setText(address);
        }
        mAddrContainer = root.findViewById(R.id.route_address_container);
        // The check runs only when focus leaves the field. Regaining focus clears the error, so no
        // stale message shows while typing.
        mAddr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && Utils.isIpAddressInvalid(Utils.getEditboxString(mAddr.getText()))) {
                    mAddrContainer.setError(getString(R.string.invalid_ip_address));
                } else {
                    mAddrContainer.setError(null);
                }
            }
        });

        mPrefix = root.findViewById(R.id.route_prefix);
        if (mPrefix != null) {
            // Locale.ENGLISH keeps ASCII digits whatever the device locale, so 24 shows as "24".
            mPrefix.setText(String.format(Locale.ENGLISH, "%d", prefix));
        }
        mPrefixContainer = root.findViewById(R.id.route_prefix_container);
        mPrefix.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !Utils.isIntegerInRange(Utils.getEditboxString(mPrefix.getText()),
                        MIN_VALID_PREFIX, MAX_VALID_PREFIX)) {
                    mPrefixContainer.setError(getString(R.string.invalid_ip_mask));
                } else {
                    mPrefixContainer.setError(null);
                }
            }
        });
    }

    @Override
    protected void tryApply() {
        // Reads the live text instead of relying on focus-listener state, because the field being
        // edited may not have lost focus yet.
        String address = Utils.getEditboxString(mAddr.getText());
        String prefixStr = Utils.getEditboxString(mPrefix.getText());

        // Checks run in a fixed order: address, prefix range, parse, then prefix against address.
        // The first failure sets its container's error and returns, leaving the dialog open and
        // the later checks unrun.
        if (Utils.isIpAddressInvalid(address)) {
            mAddrContainer.setError(getString(R.string.invalid_ip_address));
            return;
        }

        if (!Utils.isIntegerInRange(prefixStr, MIN_VALID_PREFIX, MAX_VALID_PREFIX)) {
            mPrefixContainer.setError(getString(R.string.invalid_ip_mask));
            return;
        }

        // The range check has already accepted this text, so the parse is only a guard. On failure
        // it returns without showing any error.
        int prefix;
        try {
            prefix = Integer.parseInt(prefixStr);
        } catch (NumberFormatException e) {
            return;
        }

        // Checks the prefix against the address itself, beyond the plain range check. A failure is
        // shown on the prefix field.
        if (!Utils.isPrefixValid(address, prefix)) {
            mPrefixContainer.setError(getString(R.string.invalid_ip_mask));
            return;
        }

        // The callback runs before dismiss, with the caller's param and a new Route carrying the
        // original enabled flag.
        mCallback.onRouteParamsDialogPositiveClick(mParam, new Route(address, prefix, mRouteEnabled));
        dismiss();
    }

    /**
     * Edit-path factory: copies an existing Route's address, prefix and enabled flag into the
     * arguments. Only those values are stored, not the Route itself.
     */
    public static RouteParamsDialog newInstance(String title, Route info, int param) {
        return newInstance(title,
                info.getAddress(),
                info.getPrefixLength(),
                info.isEnable(),
                param);
    }

    /**
     * All other factories end here. The keys must match those read in setupLayout.
     */
    public static RouteParamsDialog newInstance(String title, String address, int prefix, boolean enable, int param) {
        RouteParamsDialog frag = new RouteParamsDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE_PARAM, title);
        args.putString(DIALOG_ADDR_PARAM, address);
        args.putInt(DIALOG_MASK_PARAM, prefix);
        args.putBoolean(DIALOG_ENABLED_PARAM, enable);
        args.putInt(DIALOG_PARAM_PARAM, param);
        frag.setArguments(args);
        return frag;
    }
}
