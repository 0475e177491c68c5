/*
 * Keeps an ordered list of routes plus a flag for capturing all traffic, and carries them through
 * Gson JSON strings and Android Parcels. Duplicate checks go through Route.equals, so two routes
 * clash when their address and prefix match. Within this class, only importRoutes applies the
 * 30-route cap; addRoute and setRoute do not, and callers can ask isMaxRoutesReached. getRoutes
 * returns the live backing list.
 */
package com.elvefen.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A container of routes.
 */
public class RoutesContainer implements Parcelable {
    private static final int MAX_ROUTE_COUNT = 30;

    private boolean isAllTrafficCaptured;
    private List<Route> routes;

    /**
     * A new container starts empty, with all traffic captured.
     */
    public RoutesContainer() {
        this(new ArrayList<Route>(), true);
    }

    private RoutesContainer(ArrayList<Route> routes, boolean isAllTrafficCaptured) {
        this.routes = routes;
        this.isAllTrafficCaptured = isAllTrafficCaptured;
    }

    private RoutesContainer(Parcel in) {
        // The read order matches writeToParcel: the route array first, then one byte for the flag.
        Parcelable[] parcelables = in.readParcelableArray(Route.class.getClassLoader());
        routes = new ArrayList<>();
        for (Parcelable parcelable : parcelables) {
            routes.add((Route) parcelable);
        }
        isAllTrafficCaptured = in.readByte() == 1;
    }

    /**
     * Null or empty input gives a default container; otherwise the JSON written by toString is
     * parsed back.
     */
    public static RoutesContainer fromString(String routeList) {
        if (TextUtils.isEmpty(routeList))
            return new RoutesContainer();

        return new Gson().fromJson(routeList, RoutesContainer.class);
    }

    public boolean addRoute(Route route) {
        // A duplicate means an equal address and prefix; the enabled flag is ignored.
        if (routes.contains(route))
            return false;

        routes.add(route);
        return true;
    }

    public boolean containsRoute(Route route) {
        return routes.contains(route);
    }

    /**
     * Returns a new list, so changes to it do not reach the container.
     */
    public List<Route> getActiveRoutes() {
        List<Route> activeRoutes = new ArrayList<>();
        for (Route route : routes) {
            if (route.isEnable())
                activeRoutes.add(route);
        }
        return activeRoutes;
    }

    public Route getRoute(int index) {
        return routes.get(index);
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public int getRoutesSize() {
        return routes.size();
    }

    public void importRoutes(List<Route> routesList) {
        // An empty import changes nothing, including the all-traffic flag.
        if (routesList.size() == 0)
            return;

        setAllTrafficCaptured(false);

        // Snapshot of the current routes, re-added after the imported ones so that imports take
        // the free slots first.
        List<Route> oldRoutes = new ArrayList<>(routes);
        routes.clear();

        // At most 30 entries of the import are considered; if 40 are given, items 31 to 40 are
        // dropped.
        int routesToImport = Math.min(routesList.size(), MAX_ROUTE_COUNT);
        int i = 0;
        while (i < routesToImport) {
            addRoute(routesList.get(i));
            i++;
        }
        routesToImport = routes.size(); // rejected duplicates take no slot

        // leave the current routes list and add more if we have free slots
        i = 0;
        // Old routes fill the remaining slots in their original order. An old route equal to an
        // imported one is refused by addRoute and does not count. Example: with 25 old routes and
        // 10 new distinct ones, all 10 new routes are kept plus the first 20 old ones.
        while (i < oldRoutes.size() && routesToImport < MAX_ROUTE_COUNT) {
            boolean itemAdded = addRoute(oldRoutes.get(i));
            if (itemAdded)
                routesToImport++;

            i++;
        }
    }

    public boolean isAllTrafficCaptured() {
        return isAllTrafficCaptured;
    }

    public boolean isMaxRoutesReached() {
        return routes.size() >= MAX_ROUTE_COUNT;
    }

    public void removeRoute(int index) {
        routes.remove(index);
    }

    public void setAllTrafficCaptured(boolean isAllTrafficCaptured) {
        this.isAllTrafficCaptured = isAllTrafficCaptured;
    }

    public boolean setRoute(int index, Route route) {
        // The check spans the whole list, including the slot at index. So replacing a route with
        // an equal one, such as one that only toggles enabled, returns false and changes nothing.
        if (routes.contains(route))
            return false;

        routes.set(index, route);

        return true;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    @Override
    public String toString() {
        // The Gson output holds both fields and is the format fromString expects.
        return new Gson().toJson(this);
    }

    /**
     * Parcelable implementation
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(routes.toArray(new Route[0]), flags);
        dest.writeByte((byte) (isAllTrafficCaptured ? 1 : 0));
    }

    public static final Parcelable.Creator<RoutesContainer> CREATOR
            = new Parcelable.Creator<RoutesContainer>() {
        public RoutesContainer createFromParcel(Parcel in) {
            return new RoutesContainer(in);
        }

        public RoutesContainer[] newArray(int size) {
            return new RoutesContainer[size];
        }
    };
}
