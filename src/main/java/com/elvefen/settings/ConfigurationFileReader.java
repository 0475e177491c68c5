/*
 * Parses an imported JSON configuration into server addresses, a DNS server and routes. readFile
 * lets Gson fill private mirror classes whose boxed fields stay null when a member is absent,
 * checks each server and route, applies defaults, and only after every entry passes replaces the
 * three results the getters return. A failed read therefore leaves the earlier results in place.
 */
package com.elvefen.settings;

import android.content.Context;

import com.elvefen.common.Route;
import com.elvefen.common.ServerConfigurationAddress;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a configuration file to import: a UTF-8 JSON object, every member optional.
 * <pre>
 * {
 *   "servers": [ { "address": "10.0.0.1", "name": "Main", "id": 1, "port": 0, "enabled": true, "weight": 0 } ],
 *   "dns": "10.0.0.53",
 *   "routes": [ { "address": "192.168.10.0", "prefixLength": 24 } ]
 * }
 * </pre>
 * A server needs "address"; its name defaults to the address, id to 1, port to 0 (the client
 * default port), enabled to true and weight to 0. A route needs "address" and a "prefixLength"
 * of 0..32. A file that is no such JSON object, or has a server or route without them, is bad.
 */
public class ConfigurationFileReader
{
    /**
     * Boxed types let a missing member be told apart from zero or false.
     */
    private static class ServerEntry
    {
        String address;
        String name;
        Long id;
        Integer port;
        Boolean enabled;
        Integer weight;
    }

    private static class RouteEntry
    {
        String address;
        Integer prefixLength;
    }

    private static class ConfigurationEntry
    {
        List<ServerEntry> servers;
        String dns;
        List<RouteEntry> routes;
    }

    private ArrayList<ServerConfigurationAddress> mServers = new ArrayList<>();
    private String mDns = null;
    private ArrayList<Route> mRoutes = new ArrayList<>();

    /**
     * The context is taken for the caller's sake; reading needs no resources.
     */
    public ConfigurationFileReader(Context context)
    {
    }

    /**
     * Each getter returns the field itself; before a successful readFile they are an empty list or
     * null.
     */
    public String getDns() { return mDns; }

    public ArrayList<Route> getRoutes() { return mRoutes; }

    public ArrayList<ServerConfigurationAddress> getServers() { return mServers; }

    /**
     * Reads and closes the stream.
     *
     * @return false when the stream is no valid configuration file; nothing is kept then.
     */
    public boolean readFile(InputStream is)
    {
        ConfigurationEntry cfg;
        try ( InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8) )
        {
            // Malformed JSON raises JsonParseException and read errors raise IOException; both
            // mean a bad file. Leaving the block closes the reader and with it the stream.
            cfg = new Gson().fromJson(reader, ConfigurationEntry.class);
        }
        catch ( IOException | JsonParseException e )
        {
            return false;
        }
        // Gson returns null when the stream holds no JSON value at all, e.g. an empty file.
        if ( cfg == null )
            return false;

        ArrayList<ServerConfigurationAddress> servers = new ArrayList<>();
        if ( cfg.servers != null )
        {
            for ( ServerEntry s : cfg.servers )
            {
                // One bad entry rejects the whole file, not just that server.
                if ( s == null || s.address == null )
                    return false;
                // For example {"address":"vpn.example.com"} gets name "vpn.example.com", the
                // default id and port, enabled and weight 0; only an explicit "enabled": false
                // turns a server off.
                servers.add(new ServerConfigurationAddress(s.name != null ? s.name : s.address, s.address,
                        s.id != null ? s.id : ServerConfigurationAddress.DEFAULT_ID,
                        s.port != null ? s.port : ServerConfigurationAddress.DEFAULT_PORT,
                        s.enabled == null || s.enabled, s.weight != null ? s.weight : 0));
            }
        }

        ArrayList<Route> routes = new ArrayList<>();
        if ( cfg.routes != null )
        {
            for ( RouteEntry r : cfg.routes )
            {
                // For example prefix 33 rejects the file; the address text itself is taken as
                // given.
                if ( r == null || r.address == null || r.prefixLength == null || r.prefixLength < 0 || r.prefixLength > 32 )
                    return false;
                routes.add(new Route(r.address, r.prefixLength));
            }
        }

        // Assigned together only here, so callers never see servers from one file and routes from
        // another.
        mServers = servers;
        mDns = cfg.dns;
        mRoutes = routes;
        return true;
    }
}
