package resources.ids;

// Ids of views that a library creates inside its own widgets.
public abstract class NavigationIds
{
    /**
     * The menu list that NavigationView inflates (material's design_navigation_menu layout). Library
     * ids are assigned when the resources are linked, so the value is read from the library's R.
     */
    public static int navContent = com.google.android.material.R.id.design_navigation_view;
}
