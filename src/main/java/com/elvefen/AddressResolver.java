/*
 * Resolves host names to IP address strings off the UI thread. resolve() runs the task on the
 * shared thread pool, and doInBackground looks up each host in turn on its own thread, waiting up
 * to the timeout for each. The listener gets the results on the UI thread, in host order; a host
 * that is unknown or not resolved in time gets null.
 */
package com.elvefen;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressResolver extends AsyncTask<String, Void, String[]>
{
    // Callback interface declaration
    public interface OnHostNameResolvedListener
    {
        void onHostNameResolved(String[] ipAddress);
    }

    private class DnsResolver implements Runnable
    {
        private String mHost;
        private InetAddress mInetAddr = null;

        DnsResolver(String host)
        {
            mHost = host;
        }

        InetAddress getAddr()
        {
            // Reads and writes both lock the resolver, so the address set on the lookup thread is
            // visible to the task thread.
            synchronized (this)
            {
                return mInetAddr;
            }
        }

        @Override
        public void run()
        {
            InetAddress addr = null;

            try
            {
                addr = InetAddress.getByName(mHost);
            } catch (UnknownHostException e)
            {
                // mInetAddr stays null
            }
            synchronized (this)
            {
                mInetAddr = addr;
            }
        }
    }

    // Callback
    private OnHostNameResolvedListener mCallback;
    private long mTimeout;

    AddressResolver(OnHostNameResolvedListener callback, long timeout)
    {
        mCallback = callback;
        mTimeout = timeout;
    }

    public static void resolve(OnHostNameResolvedListener callback, long timeout, String... hosts)
    {
        new AddressResolver(callback, timeout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hosts);
    }

    @Override
    protected String[] doInBackground(String... hosts)
    {
        String[] ipAddress = new String[hosts.length];

        for (int index = 0; index < hosts.length && !isCancelled(); index++)
        {
            DnsResolver resolver = new DnsResolver(hosts[index]);
            Thread resolverThread = new Thread(resolver);

            resolverThread.start();
            try
            {
                // Returns after mTimeout milliseconds even if the lookup is still running; its
                // late result is then ignored. A timeout of zero waits until the lookup ends.
                resolverThread.join(mTimeout);
            } catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }

            InetAddress resolvedAddress = resolver.getAddr();

            // For three hosts where the second times out, the array is {address, null, address}.
            ipAddress[index] = (resolvedAddress != null) ? resolvedAddress.getHostAddress() : null;
        }

        // After cancellation, onCancelled reports null whatever was already resolved.
        return isCancelled() ? null : ipAddress;
    }

    @Override
    protected void onCancelled(String[] ipAddress)
    {
        mCallback.onHostNameResolved(null);
    }

    @Override
    protected void onPostExecute(String[] ipAddress)
    {
        mCallback.onHostNameResolved(ipAddress);
    }
}
