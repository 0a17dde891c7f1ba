// Stands in for the support library's android.support.v4.widget.DrawerLayout: a FrameLayout whose
// child laid out with gravity start is the drawer, hidden until opened, then shown over the content.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    int lockMode;
    boolean open;

    public DrawerLayout(Context context) { super(context); }
    public DrawerLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if ((((LayoutParams) v.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) return v;
        }
        return null;
    }

    @Override public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child == drawer()) child.setVisibility(open ? VISIBLE : GONE);
    }

    void show(boolean o) {
        open = o;
        View d = drawer();
        if (d == null) return;
        d.setVisibility(o ? VISIBLE : GONE);
        if (o) d.bringToFront();
    }

    // A locked-closed drawer stays closed.
    public void openDrawer(int gravity) { if (lockMode != LOCK_MODE_LOCKED_CLOSED) show(true); }
    public void closeDrawer(int gravity) { show(false); }
    public void closeDrawers() { show(false); }
    /**
     * The gravity is ignored here, unlike DrawerLayout, which reports on the drawer at that
     * gravity.
     */
    public boolean isDrawerOpen(int gravity) { return open; }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) show(false);
    }

    // A touch on the content beside the open drawer closes it.
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        View d = drawer();
        if (open && d != null && e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getX() > d.getRight()) {
            show(false);
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }
}
