// Stands in for the support library's android.support.v4.app.FragmentTransaction: replace/remove
// steps that its FragmentManager runs after commit (on the main looper), undone by a back-stack pop.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    static class Op {
        boolean replace, done;
        int id;
        Fragment f;
        String tag;
        final ArrayList<Fragment> old = new ArrayList<>();
    }

    final FragmentManager fm;
    final ArrayList<Op> ops = new ArrayList<>();
    boolean back;

    FragmentTransaction(FragmentManager fm) { this.fm = fm; }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        Op o = new Op();
        o.replace = true; o.id = containerViewId; o.f = fragment; o.tag = tag;
        ops.add(o);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        Op o = new Op();
        o.f = fragment;
        ops.add(o);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) { back = true; return this; }

    /**
     * There is no check after onSaveInstanceState here, unlike the library, which throws.
     */
    public int commit() {
        fm.enqueue(this);
        return back ? fm.stack.size() : -1;
    }
}
