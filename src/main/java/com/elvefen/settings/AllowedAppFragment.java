/*
 * Shows the launchable applications with check boxes, plus a switch that tunnels every
 * application, and reports each change to the hosting activity. newInstance packs the initial
 * choice into arguments; onAttach requires the activity to be the listener; onCreateView reads the
 * choice from saved state or arguments, builds the switch, list and search box, then loads and
 * filters the apps. mApps holds every app sorted by label and mShownApps the subset matching the
 * search, which the adapter displays; mAllowed holds the checked package names and is the same
 * list handed to every callback.
 */
package com.elvefen.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user tunnel all applications or only the checked launchable ones. Every change is
 * reported to the hosting activity at once.
 */
public class AllowedAppFragment extends Fragment
{
    /**
     * Implemented by the hosting activity; called after every switch or check box change with the
     * current switch state and the checked packages.
     */
    public interface OnAllowedAppsChangedListener
    {
        void onAllowedAppsChanged(boolean allAllowed, ArrayList<String> allowedApps);
    }

    private static final String ALL_ALLOWED_PARAM = "ALL_ALLOWED_PARAM";
    private static final String ALLOWED_APPS_PARAM = "ALLOWED_APPS_PARAM";

    private OnAllowedAppsChangedListener mCallbacks = null;
    private boolean mAllAllowed;
    /**
     * Package names of the checked applications; the listener receives this very list object, so
     * later checks keep changing what it was given.
     */
    private ArrayList<String> mAllowed;
    private final List<ResolveInfo> mApps = new ArrayList<>();
    /**
     * The adapter's data: the entries of mApps whose label contains the search text.
     */
    private final List<ResolveInfo> mShownApps = new ArrayList<>();
    private AppsAdapter mAdapter = null;

    /**
     * onCreateView reads the arguments back under the same keys it uses for saved state.
     */
    public static AllowedAppFragment newInstance(boolean allAllowed, ArrayList<String> allowed)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ALL_ALLOWED_PARAM, allAllowed);
        bundle.putStringArrayList(ALLOWED_APPS_PARAM, allowed);

        AllowedAppFragment instance = new AllowedAppFragment();
        instance.setArguments(bundle);

        return instance;
    }

    private void loadApps()
    {
        // Asks the package manager for activities handling MAIN with the LAUNCHER category, which
        // are the apps shown on the home screen.
        final PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> packages = new ArrayList<>();

        mApps.clear();
        // An application with several launcher activities is listed once.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            if (!packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
                mApps.add(info);
            }
        }

        // Sorts case-insensitively by label, e.g. "alpha" before "Beta"; labels are loaded again
        // on each comparison.
        Collections.sort(mApps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b)
            {
                return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());
            }
        });
    }

    private void filterApps(String text)
    {
        PackageManager pm = getActivity().getPackageManager();
        // Both sides are lower-cased in the default locale so the match ignores case; an empty
        // search keeps every app.
        String search = text.toLowerCase(Locale.getDefault());

        mShownApps.clear();
        for (ResolveInfo info : mApps) {
            if (info.loadLabel(pm).toString().toLowerCase(Locale.getDefault()).contains(search))
                mShownApps.add(info);
        }
        // Requires mAdapter, so this may run only after onCreateView has created it.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Fails attachment at once when the activity cannot receive the callbacks, rather than
        // later on the first change.
        try {
            mCallbacks = (OnAllowedAppsChangedListener) context;
        }
        catch (ClassCastException eClassName) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAllowedAppsChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // After recreation the state saved in onSaveInstanceState is used, not the arguments.
        Bundle state = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        // Missing switch state defaults to tunnelling all applications, and a missing list to none
        // checked.
        mAllAllowed = state.getBoolean(ALL_ALLOWED_PARAM, true);
        mAllowed = state.getStringArrayList(ALLOWED_APPS_PARAM);
        if (mAllowed == null)
            mAllowed = new ArrayList<>();

        View view = inflater.inflate(R.layout.allowed_app_configuration, container, false);

        final View section = view.findViewById(R.id.allowed_app_section);
        // The per-app section is hidden while all applications are tunnelled.
        section.setVisibility(mAllAllowed ? View.GONE : View.VISIBLE);

        SwitchCompat allowAll = view.findViewById(R.id.allow_all_app);
        // The switch is set before its listener is attached, so the initial state is not reported.
        allowAll.setChecked(mAllAllowed);
        allowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mAllAllowed = isChecked;
                section.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                // The checked list is reported unchanged with the new switch state, so turning the
                // switch back off restores the earlier choice.
                mCallbacks.onAllowedAppsChanged(mAllAllowed, mAllowed);
            }
        });

        RecyclerView appsList = view.findViewById(R.id.allowed_app_list_view);
        mAdapter = new AppsAdapter();
        appsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        appsList.setAdapter(mAdapter);

        // Loads the full list before the first filter, since filterApps selects from mApps.
        loadApps();

        EditText search = view.findViewById(R.id.search_app);
        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                filterApps(s.toString());
            }
        });
        // Fills the list once with the current search text; the watcher above fires only on later
        // edits, and without this call the list would stay empty.
        filterApps(search.getText().toString());

        // The cast requires an AppCompatActivity host; the title is set only when it has an action
        // bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.application_selection_title));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved under the argument keys, so onCreateView reads recreation state and first-start
        // arguments the same way.
        outState.putBoolean(ALL_ALLOWED_PARAM, mAllAllowed);
        outState.putStringArrayList(ALLOWED_APPS_PARAM, mAllowed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the icon, label and check box views of one row, looked up once per inflated row.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView mIcon;
        final TextView mName;
        final CheckBox mCheckBox;

        AppViewHolder(View itemView)
        {
            super(itemView);
            mIcon = itemView.findViewById(R.id.allowed_app_icon);
            mName = itemView.findViewById(R.id.allowed_app_name);
            mCheckBox = itemView.findViewById(R.id.allowed_app_checkbox);
        }
    }

    /**
     * Binds mShownApps to rows; check state comes from mAllowed by package name, so it survives
     * filtering and row recycling.
     */
    private class AppsAdapter extends RecyclerView.Adapter<AppViewHolder>
    {
        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.allowed_app_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final AppViewHolder holder, int position)
        {
            PackageManager pm = getActivity().getPackageManager();
            ResolveInfo info = mShownApps.get(position);
            // Rows are keyed by package name, the same key loadApps removed duplicates by.
            final String packageName = info.activityInfo.packageName;

            holder.mIcon.setImageDrawable(info.loadIcon(pm));
            holder.mName.setText(info.loadLabel(pm));
            // The listener is dropped while the recycled row is set, so binding reports nothing.
            holder.mCheckBox.setOnCheckedChangeListener(null);
            holder.mCheckBox.setChecked(mAllowed.contains(packageName));
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // A check adds the package and an uncheck removes it; the switch state is sent
                    // along unchanged.
                    if (isChecked)
                        mAllowed.add(packageName);
                    else
                        mAllowed.remove(packageName);
                    mCallbacks.onAllowedAppsChanged(mAllAllowed, mAllowed);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggling the box fires its listener, so a tap on the row takes the same path
                    // as a tap on the box.
                    holder.mCheckBox.toggle();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // Counts only the filtered apps, matching the positions onBindViewHolder reads from
            // mShownApps.
            return mShownApps.size();
        }
    }
}
