/*
 * Edits one server entry and returns the values to a callback: display name, host or IP address,
 * numeric ID and optional port, shown under a read-only zone label. A factory stores everything in
 * the argument Bundle. setupLayout reads it back, fills the fields, attaches focus-loss validators
 * for address, ID and port, and lets a checkbox show or hide an advanced group. tryApply re-checks
 * port, ID and address in that order from the current text and stops at the first failure, with an
 * error on that field. Otherwise it calls the callback with the caller's param and dismisses.
 * onAttach takes the callback from the target fragment, else from the host context.
 */
package com.elvefen.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elvefen.R;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.Utils;

import java.util.Locale;

public class ServerInfoDialog extends InfoDialogBase {
    private static final String DIALOG_TITLE_PARAM = "DIALOG_TITLE_PARAM";
    private static final String DIALOG_ZONE_PARAM = "DIALOG_ZONE_PARAM";
    private static final String DIALOG_ID_PARAM = "DIALOG_ID_PARAM";
    private static final String DIALOG_NAME_PARAM = "DIALOG_NAME_PARAM";
    private static final String DIALOG_ADDR_PARAM = "DIALOG_ADDR_PARAM";
    private static final String DIALOG_PORT_DEF_PARAM = "DIALOG_PORT_DEF_PARAM";
    private static final String DIALOG_PORT_PARAM = "DIALOG_PORT_PARAM";
    private static final String DIALOG_PARAM_PARAM = "DIALOG_PARAM_PARAM";

    public interface OnServerInfoDialogClick {
        void onServerInfoDialogPositiveClick(int param, String name, String address, long id, int port);
    }

    private OnServerInfoDialogClick mCallback = null;
    private TextInputEditText mID = null;
    private TextInputLayout mIDContainer = null;
    private TextInputEditText mName = null;
    private TextInputEditText mAddr = null;
    private TextInputLayout mAddrContainer = null;
    private TextInputEditText mPort = null;
    private TextInputLayout mPortContainer = null;
    /**
     * Caller-chosen value echoed back in the callback, so one listener can tell requests apart.
     */
    private int mParam = 0;

    public static ServerInfoDialog newInstance(String title, String zone, int defaultPort, int param) {
        // Add-path factory: empty name and address, with the ID and port taken from the
        // ServerConfigurationAddress defaults.
        return ServerInfoDialog.newInstance(title, zone, defaultPort, "", "", ServerConfigurationAddress.DEFAULT_ID, ServerConfigurationAddress.DEFAULT_PORT, param);
    }

    @Override
    protected int getDialogLayoutId() {
        return R.layout.dialog_server_info;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Fragment fragment = getTargetFragment();
            if (fragment != null)
                mCallback = (OnServerInfoDialogClick)fragment;
            else
                mCallback = (OnServerInfoDialogClick)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnServerInfoDialogClick");
        }
    }

    @Override
    protected void setupLayout(final View root, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTitle = args.getString(DIALOG_TITLE_PARAM);
        String zone = args.getString(DIALOG_ZONE_PARAM);
        // Falls back to DEFAULT_ID when the key is missing, the same value the add-path factory
        // stores.
        long id = args.getLong(DIALOG_ID_PARAM, ServerConfigurationAddress.DEFAULT_ID);
        String name = args.getString(DIALOG_NAME_PARAM);
        String addr = args.getString(DIALOG_ADDR_PARAM);
        // A port of 0 means no explicit port, both here and in tryApply.
        int port = args.getInt(DIALOG_PORT_PARAM);
        mParam = args.getInt(DIALOG_PARAM_PARAM);

        // The zone is display-only and is not returned to the callback.
        TextView zoneText = root.findViewById(R.id.dialog_server_zone);
        zoneText.setText(zone);

        mName = root.findViewById(R.id.dialog_server_name);
        // The null checks let a factory pass a null name or address and still leave the field
        // empty.
        if (name != null) {
            mName.setText(name);
        }

        mAddr = root.findViewById(R.id.dialog_server_ip);
        if (addr != null) {
            mAddr.setText(addr);
        }
        mAddrContainer = root.findViewById(R.id.dialog_server_ip_container);
        // Validates only when focus leaves the field. Gaining focus clears the error.
        mAddr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && Utils.isHostnameAndServerIpAddressInvalid(Utils.getEditboxString(mAddr.getText()))) {
                    mAddrContainer.setError(getString(R.string.server_info_dialog_ip_invalid));
                } else {
                    mAddrContainer.setError(null);
                }
            }
        });

        mID = root.findViewById(R.id.dialog_server_id);
        // Locale.ENGLISH keeps ASCII digits whatever the device locale.
        mID.setText(String.format(Locale.ENGLISH, "%d", id));
        mIDContainer = root.findViewById(R.id.dialog_server_id_container);
        mID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !Utils.isIntegerInRange(Utils.getEditboxString(mID.getText()), ServerConfigurationAddress.MIN_ALLOWED_ID, ServerConfigurationAddress.MAX_ALLOWED_ID)) {
                    mIDContainer.setError(getString(R.string.server_info_dialog_id_invalid));
                } else {
                    mIDContainer.setError(null);
                }
            }
        });

        mPort = root.findViewById(R.id.dialog_server_port);
        // A port of 0 leaves the field blank, so the user sees an empty optional field instead of
        // "0".
        if (port != 0) {
            mPort.setText(String.format(Locale.ENGLISH, "%d", port));
        }

        mPortContainer = root.findViewById(R.id.dialog_server_port_container);
        mPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Empty text is allowed. Only non-empty text outside the port range raises an
                // error, and gaining focus always clears it.
                if (!hasFocus) {
                    String port = Utils.getEditboxString(mPort.getText());

                    if (!port.isEmpty() && !Utils.isIntegerInRange(port, ServerConfigurationAddress.MIN_ALLOWED_PORT, ServerConfigurationAddress.MAX_ALLOWED_PORT)) {
                        mPortContainer.setError(getString(R.string.server_info_dialog_port_invalid));
                        return;
                    }
                }
                mPortContainer.setError(null);
            }
        });

        // The group's starting visibility comes from the layout. The checkbox changes it only when
        // clicked, matching its checked state.
        final Group advanced = root.findViewById(R.id.advanced_layout);
        final AppCompatCheckBox advancedBtn = root.findViewById(R.id.advanced_toggle);
        advancedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFrom(advancedBtn);
                advanced.setVisibility(advancedBtn.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void tryApply() {
        // Reads the live text, because the last field edited may still have focus and so may not
        // have been checked.
        String portStr = Utils.getEditboxString(mPort.getText());
        String idStr = Utils.getEditboxString(mID.getText());
        int port;
        try {
            // Empty text becomes 0, the no-port value. Text that does not parse, e.g. "80a" or a
            // number beyond int range, shows the port error.
            port = portStr.isEmpty() ? 0 : Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            mPortContainer.setError(getString(R.string.server_info_dialog_port_invalid));
            return;
        }

        // Port 0 skips the range check, so an empty port is always accepted.
        if ((port != 0) &&
                !Utils.isIntegerInRange(port, ServerConfigurationAddress.MIN_ALLOWED_PORT, ServerConfigurationAddress.MAX_ALLOWED_PORT)) {
            mPortContainer.setError(getString(R.string.server_info_dialog_port_invalid));
            return;
        }

        // Unparsable text leaves id at -1 and goes on to the same range check as any other value.
        int id = -1;
        try {
            id = Integer.parseInt(idStr);
        } catch (NumberFormatException ignore) {
        }

        // The parsed int is widened to long when it is passed to the callback.
        if (!Utils.isIntegerInRange(id, ServerConfigurationAddress.MIN_ALLOWED_ID, ServerConfigurationAddress.MAX_ALLOWED_ID)) {
            mIDContainer.setError(getString(R.string.server_info_dialog_id_invalid));
            return;
        }

        // The address is checked last. The name field has no check and is sent as typed.
        String address = Utils.getEditboxString(mAddr.getText());
        if (Utils.isHostnameAndServerIpAddressInvalid(address)) {
            mAddrContainer.setError(getString(R.string.server_info_dialog_ip_invalid));
            return;
        }

        // The callback runs before dismiss, so the dialog closes only after the values are handed
        // over.
        mCallback.onServerInfoDialogPositiveClick(mParam,
                Utils.getEditboxString(mName.getText()),
                address,
                id,
                port);

        dismiss();
    }

    public static ServerInfoDialog newInstance(String title, String zone, int defaultPort,
                                               String name, String address, long id, int port, int param) {
        ServerInfoDialog frag = new ServerInfoDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE_PARAM, title);
        args.putString(DIALOG_ZONE_PARAM, zone);
        args.putLong(DIALOG_ID_PARAM, id);
        args.putString(DIALOG_NAME_PARAM, name);
        args.putString(DIALOG_ADDR_PARAM, address);
        args.putInt(DIALOG_PORT_DEF_PARAM, defaultPort);
        args.putInt(DIALOG_PORT_PARAM, port);
        args.putInt(DIALOG_PARAM_PARAM, param);
        frag.setArguments(args);
        return frag;
    }
}
