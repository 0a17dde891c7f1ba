// Stands in for the support library's android.support.v4.app.Fragment: a screen with its own view and
// lifecycle, hosted by a FragmentActivity through a FragmentManager.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    // st: 0 none, 1 created, 2 view made, 3 started, 4 resumed
    FragmentActivity act;
    FragmentManager fm, child;
    int id, st;
    String tag;
    View view;
    ViewGroup layoutParent; // set when the fragment came from a <fragment> tag
    boolean hasMenu;
    LayoutInflater inflater;

    public void onCreate(Bundle savedInstanceState) {}
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroyView() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
    public boolean onOptionsItemSelected(MenuItem item) { return false; }

    public final FragmentActivity getActivity() { return act; }
    public Context getContext() { return act; }
    /**
     * Once the fragment is destroyed, act is null and this throws NullPointerException; the
     * library throws IllegalStateException for a fragment that is not attached.
     */
    public Resources getResources() { return act.getResources(); }
    public String getString(int resId) { return getResources().getString(resId); }
    public View getView() { return view; }
    public FragmentManager getFragmentManager() { return fm; }

    public FragmentManager getChildFragmentManager() {
        if (child == null) { child = new FragmentManager(act, this); child.state = st; }
        return child;
    }

    public void setHasOptionsMenu(boolean has) {
        if (hasMenu != has) { hasMenu = has; if (act != null && st > 1) act.invalidateOptionsMenu(); }
    }

    public void startActivity(Intent intent) { act.startActivity(intent); }
    public void startActivityForResult(Intent intent, int requestCode) { act.startFromFragment(this, intent, requestCode); }

    // The inflater handed to onCreateView: <fragment> tags become fragments of the child manager.
    LayoutInflater inflater() {
        if (inflater == null) {
            inflater = act.getLayoutInflater().cloneInContext(act);
            inflater.setFactory2(new LayoutInflater.Factory2() {
                public View onCreateView(View parent, String name, Context c, AttributeSet a) {
                    return "fragment".equals(name) ? getChildFragmentManager().inflated((ViewGroup) parent, a) : null;
                }
                public View onCreateView(String name, Context c, AttributeSet a) { return onCreateView(null, name, c, a); }
            });
        }
        return inflater;
    }

    void moveTo(int s) {
        while (st < s) {
            // The saved state passed to onCreate and onCreateView is always null, so nothing saved
            // is ever restored, unlike the library.
            if (st == 0) onCreate(null);
            else if (st == 1) {
                ViewGroup c = layoutParent != null ? layoutParent : fm.container(id);
                if (c == null) throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(id));
                view = onCreateView(inflater(), c, null);
                if (view != null && layoutParent == null) c.addView(view);
            } else if (st == 2) onStart();
            else onResume();
            st++;
            if (child != null) child.setState(st);
        }
        while (st > s) {
            if (child != null) child.setState(st - 1);
            if (st == 4) onPause();
            else if (st == 3) onStop();
            else if (st == 2) {
                onDestroyView();
                if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view = null;
            } else { onDestroy(); act = null; } // destroyed, it is detached: getActivity() is null from now on
            st--;
        }
    }
}
