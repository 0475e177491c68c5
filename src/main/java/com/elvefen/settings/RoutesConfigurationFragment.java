/*
 * Lets the user view, add, edit, delete and enable routes, or switch to capturing all traffic, and
 * reports the resulting route set to the hosting activity. On first creation the routes come from
 * the fragment arguments, and after recreation from saved state; either way a
 * RoutesConfigurationAdapter holds them. Add and edit open a RouteParamsDialog with this fragment
 * as its target, and the dialog's positive click comes back here with the request code it was
 * given. When the fragment stops, the container goes to the activity through
 * OnRoutesChangedListener, which onAttach requires the activity to implement.
 */
package com.elvefen.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvefen.R;
import com.elvefen.common.Route;
import com.elvefen.common.RoutesContainer;
import com.elvefen.dialogs.ConfirmationDialog;
import com.elvefen.dialogs.RouteParamsDialog;

public class RoutesConfigurationFragment extends Fragment implements RouteParamsDialog.OnRouteParamsDialogClick
{
    private RoutesConfigurationAdapter mAdapter = null;
    private FloatingActionButton mAdd = null;
    private FloatingActionButton mDel = null;
    private FloatingActionButton mEdit = null;

    public interface OnRoutesChangedListener
    {
        void onRoutesChanged(RoutesContainer routesContainer);
    }

    /**
     * Key under which onSaveInstanceState stores the container and onCreateView reads it back.
     */
    private final String FRAG_STATE_ROUTE = "FRAG_STATE_ROUTE";
    private static final String ROUTES_CONTAINER_PARAM = "ROUTES_CONTAINER_PARAM";

    /**
     * Request codes handed to RouteParamsDialog and returned in onRouteParamsDialogPositiveClick,
     * where they tell an add apart from an edit.
     */
    private final int ADD_ROUTE = 1;
    private final int EDIT_ROUTE = 2;

    private OnRoutesChangedListener mCallbacks = null;

    private void addRoute()
    {
        // Checked before the dialog opens, so a full list never shows the add dialog.
        if (mAdapter.isMaxRoutesReached()) {
            Toast.makeText(getContext(), R.string.route_max_route_reached,
                    Toast.LENGTH_LONG).show();
            return;
        }

        RouteParamsDialog routeParamsDialog = RouteParamsDialog.newInstance(
                getString(R.string.route_info_dialog_title_new_route), ADD_ROUTE);

        // The target request code is 0. The add-or-edit choice travels in the dialog's own
        // ADD_ROUTE argument instead.
        routeParamsDialog.setTargetFragment(this, 0);
        routeParamsDialog.show(getActivity().getSupportFragmentManager(), "addroute");
    }

    private void editRoute(int position)
    {
        // The selected index can be out of range; a null item means no dialog is shown.
        Route route = mAdapter.getItem(position);
        if (route == null)
            return;

        RouteParamsDialog routeParamsDialog = RouteParamsDialog.newInstance(
                getString(R.string.route_info_dialog_title_edit_route), route, EDIT_ROUTE);

        routeParamsDialog.setTargetFragment(this, 0);
        routeParamsDialog.show(getActivity().getSupportFragmentManager(), "editroute");
    }

    public static RoutesConfigurationFragment newInstance(RoutesContainer routesContainer)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ROUTES_CONTAINER_PARAM, routesContainer);

        RoutesConfigurationFragment instance = new RoutesConfigurationFragment();
        instance.setArguments(bundle);

        return instance;
    }

    private void removeRoute(final int position)
    {
        if (mAdapter.getItem(position) == null)
            return;

        // The position is fixed when delete is tapped, and the row is removed only on the positive
        // button.
        ConfirmationDialog.create(getContext(), R.string.delete_dialog_title,
                R.string.delete_dialog_msg, R.string.delete_dialog_positive_button, new android.content
                        .DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        mAdapter.removeRoute(position);
                        // The list may now be empty, which changes which buttons get show().
                        updateUiButtons(false);
                    }
                });
    }

    private void updateUiButtons(boolean captureAll)
    {
        // Capture-all applies hide() to all three buttons. Otherwise add always gets show(), and edit
        // and delete get show() only while rows exist.
        if (captureAll) {
            mAdd.hide();
            mEdit.hide();
            mDel.hide();
        }
        else {
            mAdd.show();

            if (mAdapter.getItemCount() > 0) {
                mEdit.show();
                mDel.show();
            }
            else {
                mEdit.hide();
                mDel.hide();
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails here at attach, with a message
            // naming the activity, rather than later in onStop.
            mCallbacks = (OnRoutesChangedListener) context;
        }
        catch (ClassCastException eClassName) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnRoutesChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RoutesContainer routesContainer;

        // A null bundle means a fresh fragment, so the routes come from newInstance's arguments;
        // otherwise they come from the copy saved before recreation.
        if (savedInstanceState == null) {
            routesContainer = getArguments().getParcelable(ROUTES_CONTAINER_PARAM);
        }
        else {
            routesContainer = savedInstanceState.getParcelable(FRAG_STATE_ROUTE);
        }

        View view = inflater.inflate(R.layout.routes_configuration, container, false);

        RecyclerView routesList = view.findViewById(R.id.routes_list_view);
        mAdapter = new RoutesConfigurationAdapter(this);
        mAdapter.setRoutesContainer(routesContainer);

        routesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        routesList.setAdapter(mAdapter);

        mAdd = view.findViewById(R.id.add_btn);
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRoute();
            }
        });

        mDel = view.findViewById(R.id.del_btn);
        mDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete and edit act on the adapter's selected row, which is row 0 until the user
                // taps another.
                removeRoute(mAdapter.getSelectedItemIndex());
            }
        });

        mEdit = view.findViewById(R.id.edit_btn);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRoute(mAdapter.getSelectedItemIndex());
            }
        });

        // Button and switch state are set from the stored flag before the switch listener is
        // attached, so setChecked below does not trigger it.
        updateUiButtons(routesContainer.isAllTrafficCaptured());

        SwitchCompat routeAll = view.findViewById(R.id.route_all);
        routeAll.setChecked(routesContainer.isAllTrafficCaptured());
        routeAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Toggling hides or restores the rows through the adapter and sets the buttons to
                // match.
                mAdapter.captureAllTraffic(isChecked);
                updateUiButtons(isChecked);
            }
        });

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.route_configuration_title));
        }

        return view;
    }

    @Override
    public void onRouteParamsDialogPositiveClick(int requestCode, Route route)
    {
        switch (requestCode) {
        case ADD_ROUTE:
            // containsRoute decides duplicates. A match leaves the list untouched and shows a
            // toast.
            if (mAdapter.containsRoute(route)) {
                Toast.makeText(getActivity(), getString(R.string.route_already_exists),
                        Toast.LENGTH_LONG).show();
                return;
            }

            mAdapter.addRoute(route);
            updateUiButtons(false);
            break;

        case EDIT_ROUTE:
            // The check runs against every stored route, so a result that containsRoute matches to
            // the edited row itself is refused too.
            if (mAdapter.containsRoute(route)) {
                Toast.makeText(getActivity(), getString(R.string.route_already_exists),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The edit replaces whichever row is selected when the dialog returns.
            mAdapter.setRoute(mAdapter.getSelectedItemIndex(), route);
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The adapter's current container, including edits and enable toggles, is what
        // onCreateView reads back after recreation.
        outState.putParcelable(FRAG_STATE_ROUTE, mAdapter.getRoutesContainer());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        RoutesContainer routesContainer = mAdapter.getRoutesContainer();
        // With capture-all off and no routes left, a fresh RoutesContainer is reported in place of
        // the emptied one.
        if (!routesContainer.isAllTrafficCaptured() && routesContainer.getRoutesSize() == 0) {
            routesContainer = new RoutesContainer();
        }
        // This runs on every stop, not only when leaving, so the activity gets the current routes
        // each time the fragment stops.
        mCallbacks.onRoutesChanged(routesContainer);
        super.onStop();
    }
}
