/*
 * Shows one settings screen in a RecyclerView. The host activity must implement
 * OnSettingsRequestListener, which onAttach checks, and supplies the root screen item each time
 * the view is created. An id passed through newInstance narrows that root to a nested screen found
 * by id. The fragment sets the action bar title from the screen, builds the list with a divider
 * and an adapter over the screen's groups, then tells the host it is ready.
 */
package com.elvefen.settingslibrary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SettingsFragment extends Fragment
{
    /**
     * OnSettingsItemRequest is called at the start of every onCreateView, and OnSettingsReady
     * after the adapter is attached.
     */
    public interface OnSettingsRequestListener
    {
        SettingsScreenHeaderItem OnSettingsItemRequest();
        void OnSettingsReady();
    }

    public static final String SETTINGS_PARAM_ID = "SETTINGS_PARAM_ID";

    private SettingsScreenHeaderItem mHeader = null;
    private OnSettingsRequestListener mSettingsRequestCallback = null;

    public SettingsFragment()
    {
        // Required empty public constructor
    }

    /**
     * A null id means the root screen returned by the host is shown as is.
     */
    public static SettingsFragment newInstance(String id) {
        SettingsFragment fragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString(SETTINGS_PARAM_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The cast uses the hosting activity, not the context argument; a failed cast is
            // rethrown with the activity's name in the message.
            mSettingsRequestCallback = (OnSettingsRequestListener)getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString() + " must implement OnSettingsRequestListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get the context
        androidx.fragment.app.FragmentActivity context = getActivity();

        // Get the settings header item
        mHeader = mSettingsRequestCallback.OnSettingsItemRequest();

        // Check if a specific id is requested and filter
        String id = getArguments().getString(SETTINGS_PARAM_ID);
        // A missing id also throws here, because findSettingsItemById returns null and null is
        // never an instance of SettingsScreenHeaderItem.
        if(id != null) {
            SettingsItem item = mHeader.findSettingsItemById(id);
            if (item instanceof SettingsScreenHeaderItem) {
                mHeader = ((SettingsScreenHeaderItem) item);
            } else {
                throw new ClassCastException(id + "is not a SettingsScreenHeaderItem.");
            }
        }

        // Update the toolbar title if possible
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(mHeader.getTitle());

        // Create the view and fill it
        View layout = inflater.inflate(R.layout.settings_screen_item, container, false);
        RecyclerView list = layout.findViewById(R.id.settings_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(new SettingsDivider(context));
        list.setAdapter(new SettingsAdapter(mHeader.getGroups()));

        // Let the parent know we're ready
        mSettingsRequestCallback.OnSettingsReady();

        return layout;
    }
}
