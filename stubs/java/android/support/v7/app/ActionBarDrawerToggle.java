// Stands in for the support library's android.support.v7.app.ActionBarDrawerToggle: while enabled,
// the toolbar's navigation button opens and closes the drawer; while disabled there is no button.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;

public class ActionBarDrawerToggle {
    final DrawerLayout drawer;
    final Toolbar toolbar;
    final int openRes;
    boolean enabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.drawer = drawerLayout;
        this.toolbar = toolbar;
        this.openRes = openDrawerContentDescRes;
    }

    public void syncState() { setDrawerIndicatorEnabled(enabled); }

    public void setDrawerIndicatorEnabled(boolean enable) {
        enabled = enable;
        if (!enable) { toolbar.setNavigationIcon(null); return; }
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationContentDescription(openRes);
        toolbar.setNavigationOnClickListener(v -> {
            if (drawer.isDrawerOpen(Gravity.START)) drawer.closeDrawer(Gravity.START);
            else drawer.openDrawer(Gravity.START);
        });
    }
}
