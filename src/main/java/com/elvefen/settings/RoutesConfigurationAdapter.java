/*
 * Backs a RecyclerView of routes with a RoutesContainer and tracks one selected row. Each row
 * shows a route's address, its mask and an enable checkbox. Row clicks and checkbox toggles move
 * the selection and redraw the old and new rows; toggles also write the enable state into the
 * container. Container access is guarded by the adapter's monitor, while notify calls run outside
 * it. When the container captures all traffic, the list reports no rows but keeps its routes.
 */
package com.elvefen.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.R;
import com.elvefen.common.Route;
import com.elvefen.common.RoutesContainer;

public class RoutesConfigurationAdapter extends RecyclerView.Adapter<RoutesConfigurationAdapter.RouteViewHolder>
{
    /**
     * Index of the selected row, which the fragment reads for edit and delete. It is reset to 0
     * whenever a new container is set.
     */
    private int mSelected = 0;
    private RoutesContainer mRoutesContainer = null;

    private Fragment mFragment;

    class RouteViewHolder extends RecyclerView.ViewHolder
    {
        private View mLayout;

        private TextView mAddress;
        private TextView mMask;
        private CheckBox mRouteEnabled;

        private CompoundButton.OnCheckedChangeListener mRouteChangedListener =new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The old row is redrawn to clear its highlight, then the toggled row becomes the
                // selection and is redrawn too.
                notifyItemChanged(mSelected);
                mSelected = getAdapterPosition();

                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // updating. getItem returns null for that, so no route is changed.
                if (getItem(mSelected) != null)
                    mRoutesContainer.getRoute(mSelected).setEnable(isChecked);
                notifyItemChanged(mSelected);
            }
        };

        RouteViewHolder(View v)
        {
            super(v);

            mLayout = v;

            mAddress = v.findViewById(R.id.route_address);
            mMask = v.findViewById(R.id.route_mask);
            mRouteEnabled = v.findViewById(R.id.route_enabled);
            mRouteEnabled.setOnCheckedChangeListener(mRouteChangedListener);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyItemChanged(mSelected);
                    mSelected = getAdapterPosition();
                    notifyItemChanged(mSelected);
                }
            });

        }

        void setSelected(boolean isSelected)
        {
            mLayout.setSelected(isSelected);
        }

        void updateViewHolder(Route route)
        {
            mAddress.setText(route.getAddress());
            mMask.setText(route.getMask());

            // Detaching the listener first keeps setChecked during binding from firing it, which
            // would move the selection and write the value back into the route.
            mRouteEnabled.setOnCheckedChangeListener(null);
            mRouteEnabled.setChecked(route.isEnable());
            mRouteEnabled.setOnCheckedChangeListener(mRouteChangedListener);
        }
    }

    RoutesConfigurationAdapter(Fragment fragment)
    {
        mFragment = fragment;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final LayoutInflater inflater =
                LayoutInflater.from(mFragment.getContext());
        View view = inflater.inflate(R.layout.routes_config_row, parent, false);

        return new RouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position)
    {
        Route route = getItem(position);

        if (route == null)
            return;

        holder.updateViewHolder(route);
        // For example, with mSelected at 2, only the row bound at position 2 is drawn selected.
        holder.setSelected(position == mSelected);
    }

    void addRoute(Route route)
    {
        synchronized (this) {
            mRoutesContainer.addRoute(route);
        }
        notifyDataSetChanged();
    }

    void captureAllTraffic(boolean val)
    {
        mRoutesContainer.setAllTrafficCaptured(val);
        notifyDataSetChanged();
    }

    boolean containsRoute(Route route)
    {
        return mRoutesContainer.containsRoute(route);
    }

    @Override
    public int getItemCount()
    {
        synchronized (this) {
            // Capture-all hides every row without clearing the container, so turning it off shows
            // the same routes again.
            if (mRoutesContainer.isAllTrafficCaptured()) {
                return 0;
            }

            return mRoutesContainer.getRoutesSize();
        }
    }

    Route getItem(int position)
    {
        Route route;

        synchronized (this) {
            // Out-of-range positions give null rather than throwing, for example -1, or 3 in a
            // list of 3.
            if (position < 0 || position >= mRoutesContainer.getRoutesSize())
                return null;

            route = mRoutesContainer.getRoute(position);
        }

        return route;
    }

    RoutesContainer getRoutesContainer()
    {
        synchronized (this) {
            return mRoutesContainer;
        }
    }

    int getSelectedItemIndex()
    {
        return mSelected;
    }

    boolean isMaxRoutesReached()
    {
        return mRoutesContainer.isMaxRoutesReached();
    }

    void removeRoute(int position)
    {
        synchronized (this) {
            mRoutesContainer.removeRoute(position);
        }
        // mSelected is left unchanged. After deleting the last row it can point past the end;
        // getItem then returns null, and edit and delete do nothing.
        notifyDataSetChanged();
    }

    void setRoute(int position, Route route)
    {
        synchronized (this) {
            mRoutesContainer.setRoute(position, route);
        }
        // The count is unchanged, so only the replaced row is redrawn.
        notifyItemChanged(position);
    }

    void setRoutesContainer(RoutesContainer routesContainer)
    {
        synchronized (this) {
            mRoutesContainer = routesContainer;
            mSelected = 0;
        }
        notifyDataSetChanged();
    }
}
