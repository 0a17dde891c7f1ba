// Stands in for the support library's android.support.v4.app.FragmentManager: holds the fragments of
// an activity (or of a fragment, as its child manager), runs transactions and keeps the back stack.
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class FragmentManager {
    public interface OnBackStackChangedListener { void onBackStackChanged(); }

    static final Object POP = new Object();
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    final FragmentActivity act;
    final Fragment parent;
    final ArrayList<Fragment> added = new ArrayList<>();
    final ArrayList<FragmentTransaction> stack = new ArrayList<>();
    final ArrayList<Object> pending = new ArrayList<>();
    final ArrayList<OnBackStackChangedListener> listeners = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int state;
    boolean posted, busy;

    FragmentManager(FragmentActivity act, Fragment parent) { this.act = act; this.parent = parent; }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(this); }

    /**
     * Only fragments currently added are searched; the library also finds fragments held on the
     * back stack.
     */
    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) if (tag != null && tag.equals(added.get(i).tag)) return added.get(i);
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (int i = added.size() - 1; i >= 0; i--) if (added.get(i).id == id) return added.get(i);
        return null;
    }

    public int getBackStackEntryCount() { return stack.size(); }

    public void addOnBackStackChangedListener(OnBackStackChangedListener listener) { listeners.add(listener); }

    public void popBackStack() { enqueue(POP); }

    public boolean popBackStackImmediate() { return run(true); }

    ViewGroup container(int id) {
        View v = parent == null ? act.findViewById(id) : parent.view == null ? null : parent.view.findViewById(id);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /**
     * No state check is made, so a commit after onSaveInstanceState is queued like any other,
     * while the library throws IllegalStateException.
     */
    void enqueue(Object o) {
        pending.add(o);
        if (!posted) {
            posted = true;
            handler.post(() -> { posted = false; run(false); });
        }
    }

    // Runs the pending commits and pops (plus one pop if asked) as one batch: fragments taken out
    // go down first, then the ones left shown come up to this manager's state, so screens passed
    // over inside a batch are never built.
    boolean run(boolean pop) {
        // A re-entrant popBackStackImmediate queues a pop and returns false here; the library
        // throws IllegalStateException on recursive entry.
        if (busy) { if (pop) enqueue(POP); return false; }
        busy = true;
        ArrayList<Object> q = new ArrayList<>(pending);
        pending.clear();
        if (pop) q.add(POP);
        LinkedHashSet<Fragment> touched = new LinkedHashSet<>();
        boolean popped = false, changed = false;
        for (Object o : q) {
            popped = false;
            if (o == POP) {
                if (stack.isEmpty()) continue;
                FragmentTransaction t = stack.remove(stack.size() - 1);
                for (int i = t.ops.size() - 1; i >= 0; i--) {
                    FragmentTransaction.Op op = t.ops.get(i);
                    if (op.replace) {
                        added.remove(op.f);
                        touched.add(op.f);
                        added.addAll(op.old);
                        touched.addAll(op.old);
                    } else if (op.done) { added.add(op.f); touched.add(op.f); }
                }
                popped = changed = true;
            } else {
                FragmentTransaction t = (FragmentTransaction) o;
                for (FragmentTransaction.Op op : t.ops) {
                    if (op.replace) {
                        op.old.clear();
                        for (Fragment f : new ArrayList<>(added)) if (f.id == op.id && f != op.f) { added.remove(f); op.old.add(f); touched.add(f); }
                        Fragment f = op.f;
                        f.act = act; f.fm = this; f.id = op.id; f.tag = op.tag;
                        if (!added.contains(f)) added.add(f);
                        touched.add(f);
                    } else if (op.done = added.remove(op.f)) touched.add(op.f);
                }
                if (t.back) { stack.add(t); changed = true; }
            }
        }
        try {
            for (Fragment f : touched) if (!added.contains(f)) f.moveTo(kept(f) ? 1 : 0);
            for (Fragment f : touched) if (added.contains(f)) f.moveTo(state);
        } finally { busy = false; }
        for (Fragment f : touched) if (f.hasMenu) { act.invalidateOptionsMenu(); break; }
        if (changed) for (OnBackStackChangedListener l : new ArrayList<>(listeners)) l.onBackStackChanged();
        return popped;
    }

    boolean kept(Fragment f) {
        for (FragmentTransaction t : stack) for (FragmentTransaction.Op op : t.ops) if (op.f == f || op.old.contains(f)) return true;
        return false;
    }

    void setState(int s) {
        state = s;
        for (Fragment f : new ArrayList<>(added)) f.moveTo(s);
    }

    // A <fragment android:name=... android:id=...> tag met while inflating the parent's view.
    View inflated(ViewGroup layoutParent, AttributeSet a) {
        int id = a.getAttributeResourceValue(ANDROID, "id", 0);
        Fragment f = findFragmentById(id);
        if (f == null) {
            try {
                f = (Fragment) Class.forName(a.getAttributeValue(ANDROID, "name"), true, act.getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            f.act = act; f.fm = this; f.id = id;
            added.add(f);
        }
        f.layoutParent = layoutParent;
        f.moveTo(Math.max(state, 2));
        if (f.view != null && f.view.getId() == View.NO_ID) f.view.setId(id);
        return f.view;
    }
}
