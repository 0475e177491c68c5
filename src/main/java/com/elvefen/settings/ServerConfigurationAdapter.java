/*
 * Shows a list of zones as one flat RecyclerView row sequence, where each zone gives one header
 * row followed by its server rows while it is expanded. getItem, getItemCount and removeItem all
 * walk the zones in the same order, so a flat position always maps to the same zone or address.
 * mSelected holds the highlighted flat position; it is shared by binding, the row click handlers
 * and removal, and the hosting fragment reads it through getSelectedItemIndex. Row clicks first
 * refresh the old highlight, then move mSelected and refresh the new one, and only then report the
 * selection to the listener. Mutating methods change zone objects in place and redraw everything.
 */
package com.elvefen.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.R;
import com.elvefen.common.ServerConfigurationAddress;
import com.elvefen.common.ServerConfigurationType;
import com.elvefen.common.ServerConfigurationZone;

import java.util.ArrayList;

public class ServerConfigurationAdapter extends RecyclerView.Adapter {
	private Fragment mFragment = null;
	private ArrayList<ServerConfigurationZone> mZones = new ArrayList<>();
	/**
	 * Flat position of the highlighted row, counted like getItem; 0 is the first zone header when
	 * any zone exists.
	 */
	private int mSelected = 0;
	/**
	 * Cached by getItemCount and read only by getItemViewType's bounds check, so it reflects the
	 * row count as of the last getItemCount call.
	 */
	private int mTotalCount = 0;
    private OnServerConfigurationListener mCallback = null;

    /**
     * The fragment also serves as the listener, so a fragment that lacks the interface fails here
     * at construction instead of on the first click.
     */
    ServerConfigurationAdapter (@NonNull Fragment fragment) {
		mFragment = fragment;
		try {
            mCallback = (ServerConfigurationAdapter.OnServerConfigurationListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException (mFragment.toString() + " must implement OnServerConfigurationListener");
        }
    }

	/**
	 * Expanding or collapsing changes the number of rows after the header, so the whole list is
	 * redrawn; the header keeps its position, so mSelected still points at it.
	 */
	private void toggleExpandGroup (int position) {
		// Toggle the list of expand only if the item is a zone item.
		ServerConfigurationType item = getItem (position);
		if (item instanceof ServerConfigurationZone) {
			ServerConfigurationZone zone = (ServerConfigurationZone) item;
			zone.setExpanded (!zone.isExpanded());
			notifyDataSetChanged();
		}
	}

	/**
	 * idx may be a zone header or a server row; a server row (type 2) resolves to its parent zone,
	 * so the new address always joins the zone of the selected row and is created enabled. Returns
	 * false only when idx maps to no row.
	 */
	boolean addServerToZone (int idx, @NonNull final String name, @NonNull final String ip, long id, int port) {
		// Determine the zone associate to the idx.
		boolean rv = false;
		ServerConfigurationType type = getItem (idx);
		if (type != null) {
			ServerConfigurationZone zone = null;
			if (type.getType() == 2) {
				zone = ((ServerConfigurationAddress)type).getParentZone();
			} else {
				zone = (ServerConfigurationZone) type;
			}

			zone.addAddress (new ServerConfigurationAddress (name, ip, id, port, true, 0));
			rv = true;
			notifyDataSetChanged();
		}
		return rv;
	}

	/**
	 * Only server rows are edited; a zone header or an out-of-range idx leaves data untouched and
	 * returns false.
	 */
	boolean editServerInfo (int idx, @NonNull final String name, @NonNull String ip, long id, int port) {
		boolean rv = false;
		ServerConfigurationType type = getItem (idx);
		if (type != null && (type.getType() == 2)) {
			ServerConfigurationAddress address = (ServerConfigurationAddress) type;
			address.setName (name);
			address.setAddress (ip);
			address.setID(id);
			address.setClientPort (port);
			rv = true;
			notifyDataSetChanged();
		}
		return rv;
	}

	/**
	 * For example, with zone A expanded with 2 servers and zone B collapsed with 3, position 0 is
	 * A, 1 and 2 are A's servers, 3 is B, and 4 returns null, because a collapsed zone counts only
	 * its header.
	 */
	ServerConfigurationType getItem (int position) {
		int count = 0;
		for (ServerConfigurationZone zone : mZones) {
			if (position == count) {
				return zone;
			}
			count++;
			if (zone.isExpanded()) {
				if (position >= count && position < (count + zone.getServerCount())) {
					return zone.getServer (position - count);
				}
				count += zone.getServerCount();
			}
		}
		return null;
	}

	@Override
	public int getItemCount() {
		mTotalCount = 0;
		for (ServerConfigurationZone zone : mZones) {
			mTotalCount ++;
			if (zone.isExpanded()) {
				mTotalCount += zone.getServerCount();
			}
		}

		return mTotalCount;
	}

	@Override
	public int getItemViewType (int position) {
        if (position < 0 || position >= mTotalCount)
            throw new ArrayIndexOutOfBoundsException("Invalid position (getItemViewType).");
        // getItem cannot return null here because the position was checked against the current row
        // count.
        return getItem (position).getType();
	}

	int getSelectedItemIndex() {
		return mSelected;
    }

	ArrayList<ServerConfigurationZone> getZones() {
		return mZones;
	}

	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
		onBindViewHolder ((ServerConfigViewHolder) holder, position);
	}

	/**
	 * A zone header removes the whole zone and resets the selection to 0; a server row removes
	 * only that server and selects its parent header. Example: with zone A expanded with 2
	 * servers, idx 2 leaves count at 1 after the header, removes A's server 1, and sets mSelected
	 * to 0.
	 */
	boolean removeItem (int idx) {
		int count = 0;
		boolean rv = false;
		for (int i = 0; i < mZones.size(); i ++) {
			ServerConfigurationZone zone = mZones.get (i);
			if (idx == count) {
				mZones.remove (i);
				rv = true;
				mSelected = 0;
                notifyDataSetChanged();
				break;
			}
			count ++;
			if (zone.isExpanded()) {
				if (idx >= count && idx < (count + zone.getServerCount())) {
					zone.remove (idx - count);
					rv = true;
					// Select the parent zone row.
				    mSelected = count - 1;
                    notifyDataSetChanged();
					break;
				}
				count += zone.getServerCount();
			}
		}
		return rv;
	}

	/**
	 * The incoming zone objects are shared, not copied, so expanding them here also changes the
	 * caller's zones. Reporting the first zone as selected lets the listener set its buttons for a
	 * header row; with an empty list the selection and listener are left as they were.
	 */
	void setZones (@NonNull ArrayList<ServerConfigurationZone> zones) {
		mZones.clear();
		mZones.addAll (zones);
		// Set the zone expanded.
		for (ServerConfigurationZone zone : zones) {
			zone.setExpanded (true);
		}
		// Update the selected item.
		if (zones.size() > 0) {
			mCallback.onServerConfigurationItemSelect (zones.get (0));
			mSelected = 0;
		}
		notifyDataSetChanged();
	}

	/**
	 * The highlight is set on every row, including one that maps to no item.
	 */
	public void onBindViewHolder (ServerConfigViewHolder holder, int position) {
		ServerConfigurationType item = getItem (position);
		if (item != null) {
			switch (item.getType()) {
				case 1: {
					ServerConfigZoneViewHolder h = (ServerConfigZoneViewHolder) holder;
					h.updateViewHolder ((ServerConfigurationZone)item);
				} break;
				case 2: {
					ServerConfigServerViewHolder h = (ServerConfigServerViewHolder) holder;
					h.updateViewHolder ((ServerConfigurationAddress) item);
				} break;
			}
		}
		// Rebinding a recycled holder must clear a stale highlight as well as set a new one, so
		// this runs for every position.
		holder.setSelected (position == mSelected);
	}

	@Override
	public ServerConfigViewHolder onCreateViewHolder (ViewGroup parent, int type) {
		ServerConfigViewHolder vh = null;
		Context context = mFragment.getContext();
		LayoutInflater inflater = LayoutInflater.from (context);
		switch (type) {
			case 1: {
				View view = inflater.inflate (R.layout.server_config_zone_row, parent, false);
				vh = new ServerConfigZoneViewHolder (view);
			} break;
			case 2: {
				View view = inflater.inflate (R.layout.server_config_server_row, parent, false);
				vh = new ServerConfigServerViewHolder (view);
			} break;
			default:
				throw new RuntimeException ("unknown server type specified.");
		}
		return vh;
	}

	/**
	 * Highlighting uses the View selected state, which the row layouts can style through
	 * selectors.
	 */
	class ServerConfigViewHolder extends RecyclerView.ViewHolder {
		private View mLayout = null;

		ServerConfigViewHolder (View layout) {
			super (layout);
			mLayout = layout;
		}

		void setSelected (boolean selected) {
			mLayout.setSelected (selected);
		}
	}

	public class ServerConfigServerViewHolder extends ServerConfigViewHolder {
		private TextView mTitle = null;
		private TextView mID = null;
		private TextView mAddr = null;
		private TextView mPort = null;
		private String mPortDefaultString = null;
		private CheckBox mEnabled = null;

		ServerConfigServerViewHolder (View layout) {
			super (layout);

			// The layout views.
			mTitle = layout.findViewById (R.id.server_name);
			mID = layout.findViewById (R.id.server_id);
			mAddr = layout.findViewById (R.id.server_address);
			mPort = layout.findViewById (R.id.server_port);
			mPortDefaultString = layout.getContext().getString(R.string.server_configuration_server_default_port_hint);
			mEnabled = layout.findViewById (R.id.server_enabled);
			// Ticking the checkbox also selects its row, and the model is updated before the
			// listener is told, so stored data already carries the new state.
			mEnabled.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// Update the highlight (pre-change)
					notifyItemChanged (mSelected);

					// Update the selected index to the click item.
					mSelected = getAdapterPosition();

					// Callback to notify the server configuration change and the item was selected.
					ServerConfigurationType item = getItem (mSelected);
					// getAdapterPosition returns -1 when the holder is not bound; getItem then
					// returns null, so the enabled change is skipped.
					if (item != null && item.getType() == 2) {
						ServerConfigurationAddress address = (ServerConfigurationAddress) item;
						address.setEnabled (mEnabled.isChecked());
						mCallback.onSetServerEnabled (address, mEnabled.isChecked());
					}

					// Update the highlight (post click)
					notifyItemChanged (mSelected);

					// Typically, the callback will enable/disable the fab, so onClick must be called AFTER notifyItemChanged().
					mCallback.onServerConfigurationItemSelect (item);
				}
			});
			// A click elsewhere on a server row only moves the selection and leaves the enabled
			// state alone.
			layout.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// Update the highlight (pre-change)
					notifyItemChanged (ServerConfigurationAdapter.this.mSelected);

					// Update the selected index to the click item.
					mSelected = getAdapterPosition();

					// Update the new highlight.
					notifyItemChanged (ServerConfigurationAdapter.this.mSelected);

					// Typically, the callback will enable/disable the fab, so onClick must be called AFTER notifyItemChanged().
					mCallback.onServerConfigurationItemSelect (getItem (ServerConfigurationAdapter.this.mSelected));
				}
			});
		}

		void setAddr (@NonNull final String value) {
			mAddr.setText (value);
		}

		void setEnabled (boolean value) {
			mEnabled.setChecked (value);
		}

		void setID (@NonNull final String value) {
			mID.setText (value);
		}

		void setPort (@NonNull final String value) {
			mPort.setText (value);
		}

		public void setTitle (@NonNull final String value) {
			mTitle.setText (value);
		}

		void updateViewHolder (ServerConfigurationAddress address) {
			setTitle (address.getName());
			setID (String.valueOf (address.getID()));
			setAddr (address.getAddress());

			int port = address.getClientPort();
			// A port of 0 means none was set, so the default-port hint text is shown instead of
			// the number.
			setPort (port == 0 ? mPortDefaultString : Integer.toString (port));
			setEnabled (address.isEnabled());
		}
	}

	public class ServerConfigZoneViewHolder extends ServerConfigViewHolder {
		private TextView mTitle = null;

		ServerConfigZoneViewHolder (View layout) {
			super (layout);

			// The layout views.
			mTitle = layout.findViewById (R.id.zone_name);

			// Clicking the zone that is already selected toggles its expansion; clicking any other
			// zone only moves the highlight. The listener is told in both cases.
			layout.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					int idx = getAdapterPosition();
					if (mSelected == idx) {
						toggleExpandGroup (idx);
					} else {
						// Update the highlight (pre change)
						notifyItemChanged (ServerConfigurationAdapter.this.mSelected);

						// Update the selected index to the click item.
						mSelected = idx;

						// Update the new highlight.
						notifyItemChanged (ServerConfigurationAdapter.this.mSelected);
					}

					// Typically, the callback will enable/disable the fab, so onClick must be called AFTER notifyItemChanged().
					mCallback.onServerConfigurationItemSelect (getItem (ServerConfigurationAdapter.this.mSelected));
				}
			});
		}

		public void setTitle (@NonNull final String value) {
			mTitle.setText (value);
		}

		void updateViewHolder (ServerConfigurationZone zone) {
			setTitle (zone.getName());
		}
	}

	/**
	 * Implemented by the hosting fragment: item selection drives its buttons, and enable changes
	 * are persisted there.
	 */
	public interface OnServerConfigurationListener {
        void onServerConfigurationItemSelect (ServerConfigurationType item);
		void onSetServerEnabled (ServerConfigurationAddress address, boolean enabled);
    }
}
