/*
 * Shows the app's log file in a read-only text view, refreshes it on a timer, and lets the user
 * send the file through a share chooser. A FileObserver marks the content stale on each write to
 * the file. A Timer started in onCreateView posts updateLogs to the UI thread every ten seconds,
 * and updateLogs reloads the text only when that mark is set. The timer and observer are stopped
 * in onDestroyView, and the options menu adds a send action handled in onOptionsItemSelected.
 */
package com.elvefen.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.elvefen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

public class ExtendedLogsFragment extends Fragment
{
    private String mPath = "";
    /**
     * Starts true so the first timer tick loads the file even before any write is seen. It is
     * written from the observer's thread and read on the UI thread, hence volatile.
     */
    private volatile boolean mChanged = true;

    private EditText mLogs = null;

    private Timer mTimer = null;

    private LogsObserver mObserver = null;

    private class LogsObserver extends FileObserver
    {
        LogsObserver(String path, int mask)
        {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path)
        {
            // Each event passing the MODIFY mask only raises the flag and the reload waits for the
            // next timer tick, so many writes within ten seconds cost one reload.
            mChanged = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so this fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.extended_logs_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.extended_logs_fragment, container, false);

        mPath = SettingsDataManager.getLogFile(getContext());
        mObserver = new LogsObserver(mPath, FileObserver.MODIFY);

        mLogs = view.findViewById(R.id.extended_logs);
        mLogs.setHorizontallyScrolling(true);
        // With no key listener the text cannot be typed into, while selecting it still works.
        mLogs.setKeyListener(null);
        mLogs.setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Dropping cut, paste and replace keeps selection useful for copying without
                // letting it change the shown log.
                menu.removeItem(android.R.id.cut);
                menu.removeItem(android.R.id.paste);
                menu.removeItem(android.R.id.replaceText);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                // Returning false leaves each remaining item, such as copy, to its default
                // handling.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {

            }
        });

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.pref_log));
        }

        mObserver.startWatching();

        mTimer = new Timer();
        // Delay 0 and period 10000 ms give a first run at once, then one every ten seconds. A
        // TimerTask runs on the Timer's own thread, so the view work is posted to the UI thread
        // through mLogs.
        mTimer.schedule(new TimerTask()
        {
            public void run()
            {
                mLogs.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateLogs();
                    }
                });
            }
        }, 0, 10000);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // The view made the timer and the watch; a new view makes new ones.
        mTimer.cancel();
        mObserver.stopWatching();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.extended_send_logs) {
            File logsFile = new File(mPath);

            if (logsFile.exists()) {
                // getUriForFile turns the file path into a content URI that the receiving app can
                // read through the FileProvider. The authority must match a declared provider.
                Uri contentUri = FileProvider.getUriForFile(getContext(),
                        "com.elvefen.keyhan.enterprise.logs.provider", logsFile);

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_send_log_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.pref_send_log_subject));

                startActivity(Intent.createChooser(intent, getString(R.string.pref_send_log_title)));
            }

            // The item counts as handled even when the file is missing, in which case nothing is
            // sent.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateLogs()
    {
        if (mChanged) {
            // The flag is cleared before the checks, so a missing or unreadable file is not
            // retried until the observer sees another write.
            mChanged = false;

            File logsFile = new File(mPath);

            if (!logsFile.exists()) {
                return;
            }

            if (!logsFile.canRead()) {
                return;
            }

            // The whole file is re-read on each change. The cursor index is kept so that the
            // reload does not move the caret back to the start.
            int cursorPos = mLogs.getSelectionStart();
            mLogs.setText("");

            try (BufferedReader br = new BufferedReader(new FileReader(mPath))) {
                String line;

                while ((line = br.readLine()) != null) {
                    mLogs.append(line + "\n");
                }

                // This runs inside the try, so an exception here is dropped just like a read
                // error, leaving whatever text was already appended.
                mLogs.setSelection(cursorPos);

            }
            catch (Exception e) {
                //ignore
            }
        }
    }
}
