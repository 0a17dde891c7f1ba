// Stands in for the design library's android.support.design.widget.NavigationView: a drawer panel
// showing the app:headerLayout header and one row (icon, title, checked shading) per app:menu item.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationView extends FrameLayout {
    public interface OnNavigationItemSelectedListener { boolean onNavigationItemSelected(MenuItem item); }

    final Menu menu;
    final LinearLayout list;
    View header;
    OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int menuRes = 0, headerRes = 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("menu".equals(attrs.getAttributeName(i))) menuRes = attrs.getAttributeResourceValue(i, 0);
            if ("headerLayout".equals(attrs.getAttributeName(i))) headerRes = attrs.getAttributeResourceValue(i, 0);
        }
        PopupMenu popup = new PopupMenu(context, this);
        menu = popup.getMenu();
        if (menuRes != 0) popup.getMenuInflater().inflate(menuRes, menu);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        addView(scroll);
        if (headerRes != 0) list.addView(header = LayoutInflater.from(context).inflate(headerRes, list, false));
        int dp = (int) getResources().getDisplayMetrics().density;
        // Rows are built once here, so items added to getMenu() later never appear, whereas the
        // library redraws on menu changes.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            LinearLayout row = new LinearLayout(context);
            row.setTag(item);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(16 * dp, 12 * dp, 16 * dp, 12 * dp);
            row.addView(new ImageView(context), new LinearLayout.LayoutParams(24 * dp, 24 * dp));
            TextView title = new TextView(context);
            title.setPadding(32 * dp, 0, 0, 0);
            row.addView(title);
            row.setOnClickListener(v -> {
                // The listener's result is ignored and no item gets checked, unlike the library,
                // which checks a checkable item when the listener returns true.
                if (listener != null) listener.onNavigationItemSelected(item);
                refresh();
            });
            list.addView(row);
        }
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
        setClickable(true);
        refresh();
    }

    // Shows each item's current icon, title, visibility and checked state.
    void refresh() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!(row.getTag() instanceof MenuItem)) continue;
            MenuItem item = (MenuItem) row.getTag();
            LinearLayout r = (LinearLayout) row;
            ((ImageView) r.getChildAt(0)).setImageDrawable(item.getIcon());
            ((TextView) r.getChildAt(1)).setText(item.getTitle());
            row.setBackgroundColor(item.isChecked() ? 0x33000000 : 0);
            row.setVisibility(item.isVisible() ? VISIBLE : GONE);
        }
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (list != null && visibility == VISIBLE) refresh();
    }

    public Menu getMenu() { return menu; }
    /**
     * The index is ignored, and this gives the one header or null; the library returns the header
     * at that position.
     */
    public View getHeaderView(int index) { return header; }
    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) { this.listener = listener; }
}
