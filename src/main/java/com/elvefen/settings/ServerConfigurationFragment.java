/*
 * Hosts the zone list adapter and three floating buttons (add, delete, edit) that act on the
 * adapter's selected row. Zones come from the activity through OnZonesStoreRestore on first
 * creation, or from the saved bundle after recreation, and each add, edit, delete or enable toggle
 * writes the full list back through storeZones. Add and edit open a ServerInfoDialog targeted at
 * this fragment, whose positive click returns an action code that routes the result to the
 * matching adapter method. Selection callbacks from the adapter hide delete and edit while a zone
 * header is selected.
 */
package com.elvefen.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvefen.R;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationType;
import com.elvefen.common.ServerConfigurationZone;
import com.elvefen.dialogs.ConfirmationDialog;
import com.elvefen.dialogs.ServerInfoDialog;

import java.util.ArrayList;

public class ServerConfigurationFragment extends Fragment
        implements ServerConfigurationAdapter.OnServerConfigurationListener, ServerInfoDialog.OnServerInfoDialogClick {
	/**
	 * Bundle key for the default port that newInstance stores and onCreateView reads.
	 */
	private static final String SETTINGS_PARAM_DEF_PORT = "SETTINGS_PARAM_DEF_PORT";
	/**
	 * Action codes passed into ServerInfoDialog and handed back in onServerInfoDialogPositiveClick
	 * to tell an add from an edit.
	 */
	private static final int ADD_SERVER = 1;
	private static final int EDIT_SERVER = 2;

	/**
	 * Bundle key under which the zone list is kept across recreation.
	 */
	private final String SETTINGS_ZONES_FRAG = "SETTINGS_ZONES_FRAG";
	/**
	 * Per-zone cap checked before the add dialog opens; a zone that already holds 12 servers gets
	 * a toast instead.
	 */
	private final int MAX_SERVERS = 12;

	private int mDefaultPort = 0;
    private OnZonesStoreRestore mCallbacks = null;
    private ServerConfigurationAdapter mAdapter = null;
    private FloatingActionButton mDel = null;
    private FloatingActionButton mEdit = null;

	public ServerConfigurationFragment() {
	}

	/**
	 * A selected server row is resolved to its parent zone, so adding from a server row adds a
	 * sibling. The dialog is prefilled with the zone name and the default port.
	 */
	private void addServer (int idx) {
		ServerConfigurationType item = mAdapter.getItem (idx);
		if (item == null) return;
		ServerConfigurationZone zone;
		if (item.getType() == 2) {
			zone = ((ServerConfigurationAddress)item).getParentZone();
		} else {
			zone = (ServerConfigurationZone) item;
		}

		if (zone.getServerCount() >= MAX_SERVERS) {
			Toast.makeText (getActivity(), getString(R.string.server_configuration_max_server), Toast.LENGTH_LONG).show();
		} else {
			ServerInfoDialog addServerDialog = ServerInfoDialog.newInstance (
							getString (R.string.server_info_dialog_title_new_server),
							zone.getName(),
							mDefaultPort,
							ADD_SERVER
			);
			addServerDialog.setTargetFragment (ServerConfigurationFragment.this, 0);
			addServerDialog.show (getActivity().getSupportFragmentManager(), "addserver");
		}
	}

	/**
	 * Only server rows go on to the confirmation dialog. idx is captured when the button is
	 * pressed and is used later, when the user confirms.
	 */
	private void deleteServer (final int idx) {
		ServerConfigurationType item = mAdapter.getItem (idx);
		if (item == null || item.getType() != 2) return;
		ConfirmationDialog.create (getContext(),
				R.string.delete_dialog_title,
				R.string.delete_dialog_msg,
				R.string.delete_dialog_positive_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						// The list is written back only after the in-memory removal, so the store
						// sees the list without the server.
						mAdapter.removeItem (idx);
						mCallbacks.storeZones (mAdapter.getZones());
					}
				}
		);
	}

	/**
	 * The dialog is prefilled with the server's current values so the user edits them instead of
	 * retyping.
	 */
	private void editServer (int idx) {
		ServerConfigurationType item = mAdapter.getItem (idx);
		if (item == null || item.getType() != 2) return;
		ServerConfigurationAddress address = (ServerConfigurationAddress) item;
		ServerInfoDialog editServerDialog = ServerInfoDialog.newInstance (
						getString (R.string.server_info_dialog_title_edit_server),
						address.getParentZone().getName(), mDefaultPort,
						address.getName(),
						address.getAddress(),
						address.getID(),
						address.getClientPort(),
						EDIT_SERVER
		);
		editServerDialog.setTargetFragment (this, 0);
		editServerDialog.show (getActivity().getSupportFragmentManager(), "editserver");
	}

	/**
	 * The default port travels in the arguments bundle, so it is kept when the system recreates
	 * the fragment.
	 */
	public static ServerConfigurationFragment newInstance (int defaultPort) {
		ServerConfigurationFragment fragment = new ServerConfigurationFragment();

		Bundle args = new Bundle();
		args.putInt (SETTINGS_PARAM_DEF_PORT, defaultPort);
		fragment.setArguments (args);

		return fragment;
	}

	@Override
	public void onAttach (@NonNull Context context) {
		super.onAttach (context);
		try {
			// The host activity must provide storage for zones; a missing interface fails at
			// attach time.
			mCallbacks = (OnZonesStoreRestore) context;
		} catch (ClassCastException e) {
			throw new ClassCastException (getActivity().toString() + " must implement OnZonesStoreRestore");
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate (R.layout.server_configuration, container, false);

		// Inflate the list view.
		RecyclerView serversListView = view.findViewById (R.id.servers_list_view);
		serversListView.setLayoutManager (new LinearLayoutManager (getActivity()));
		// Passing this makes the fragment the adapter's listener for selection and enable
		// callbacks.
		mAdapter = new ServerConfigurationAdapter (this);
		serversListView.setAdapter (mAdapter);

		// Setup the Add button.
		final FloatingActionButton add = view.findViewById (R.id.add_btn);
		add.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				addServer (mAdapter.getSelectedItemIndex());
			}
		});

		// Setup the delete button.
		mDel = view.findViewById (R.id.del_btn);
		mDel.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				final int idx = mAdapter.getSelectedItemIndex();

				// Confirm the delete action once before executing. The deletion dialog box is in the deleteServer()
				// function.
				deleteServer (idx);
			}
		});

		// Setup the Edit button.
		mEdit = view.findViewById (R.id.edit_btn);
		mEdit.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				editServer (mAdapter.getSelectedItemIndex());
			}
		});

		// Update the action bar.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle (getString (R.string.zone_configuration_title));
		}

		// Default port to show in a new server dialog
		mDefaultPort = getArguments().getInt (SETTINGS_PARAM_DEF_PORT);

		// Fetch the Zones data.
		ArrayList<ServerConfigurationZone> zones;
		// After recreation the saved list wins over the store, so edits that are still held in
		// memory are kept.
		if (savedInstanceState == null) {
			zones = mCallbacks.restoreZones();
		} else {
			zones = savedInstanceState.getParcelableArrayList (SETTINGS_ZONES_FRAG);
		}
		// With no zones there is nothing to select, so all three buttons are hidden and the empty
		// view is shown.
		if (zones.size() == 0) {
            add.hide();
            mDel.hide();
            mEdit.hide();
			view.findViewById (R.id.no_data_view).setVisibility (View.VISIBLE);
		}
        // setZones reports the first zone as selected, which calls back into
        // onServerConfigurationItemSelect; mDel and mEdit must already be assigned above.
        mAdapter.setZones (zones);

		return view;
	}

	@Override
	public void onSaveInstanceState (@NonNull Bundle savedInstanceState) {
		// Save the zones content.
		savedInstanceState.putParcelableArrayList (SETTINGS_ZONES_FRAG, mAdapter.getZones());

		// Parent class bundle.
		super.onSaveInstanceState (savedInstanceState);
	}

	@Override
	public void onServerConfigurationItemSelect (final ServerConfigurationType item) {
		// Delete and edit act only on server rows, so they are hidden while a zone header is
		// selected.
		if (item instanceof ServerConfigurationZone) {
			mDel.hide();
			mEdit.hide();
		} else {
			mDel.show();
			mEdit.show();
		}
	}

	@Override
	public void onServerInfoDialogPositiveClick (int action, String name, String addr, long id, int port) {
		// Both actions use the current selection, which must still point at the row the dialog was
		// opened for. The store runs after either action.
		switch (action) {
			case EDIT_SERVER: {
				final int idx = mAdapter.getSelectedItemIndex();
				mAdapter.editServerInfo (idx, name, addr, id, port);
			} break;
			case ADD_SERVER: {
				final int idx = mAdapter.getSelectedItemIndex();
				mAdapter.addServerToZone (idx, name, addr, id, port);
			} break;
		}
		mCallbacks.storeZones (mAdapter.getZones());
	}

	@Override
	public void onSetServerEnabled (ServerConfigurationAddress address, boolean enabled) {
		// The adapter has already applied the enabled flag to the address, so only persistence is
		// left.
		mCallbacks.storeZones (mAdapter.getZones());
	}

	/**
	 * Implemented by the host activity, which owns loading and saving of the zone list.
	 */
	public interface OnZonesStoreRestore {
        ArrayList<ServerConfigurationZone> restoreZones();
        void storeZones (ArrayList<ServerConfigurationZone> zones);
    }

}
