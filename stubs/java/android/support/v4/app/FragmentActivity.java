// Stands in for the support library's android.support.v4.app.FragmentActivity: an Activity whose
// lifecycle, back key, options menu and activity results reach its support Fragments.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class FragmentActivity extends Activity {
    final FragmentManager fm = new FragmentManager(this, null);
    Fragment resultFragment;

    public FragmentManager getSupportFragmentManager() { return fm; }

    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); fm.setState(1); }
    @Override protected void onStart() { super.onStart(); fm.setState(3); }
    @Override protected void onPostResume() { super.onPostResume(); fm.setState(4); }
    @Override protected void onPause() { fm.setState(3); super.onPause(); }
    @Override protected void onStop() { fm.setState(2); super.onStop(); }
    @Override protected void onDestroy() { fm.setState(0); super.onDestroy(); }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each fragment saves into a fresh Bundle that is then dropped, so nothing reaches
        // outState; the library saves fragment state there.
        for (Fragment f : fm.added) f.onSaveInstanceState(new Bundle());
    }

    @Override public void onBackPressed() {
        if (!fm.popBackStackImmediate()) super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        for (Fragment f : fm.added) if (f.hasMenu && f.st > 1) f.onCreateOptionsMenu(menu, getMenuInflater());
        return show;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) return true;
        for (Fragment f : fm.added) if (f.hasMenu && f.st > 1 && f.onOptionsItemSelected(item)) return true;
        return false;
    }

    // A fragment's request goes out with bit 16 set, and its result comes back to that fragment.
    void startFromFragment(Fragment f, Intent intent, int requestCode) {
        if (requestCode < 0) { startActivity(intent); return; }
        resultFragment = f;
        // A code wider than 16 bits is silently cut to its low bits, and only the latest fragment
        // request is tracked; the library rejects such codes with IllegalArgumentException.
        startActivityForResult(intent, 0x10000 | (requestCode & 0xffff));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f = resultFragment;
        if ((requestCode >> 16) == 1 && f != null) {
            resultFragment = null;
            f.onActivityResult(requestCode & 0xffff, resultCode, data);
        } else super.onActivityResult(requestCode, resultCode, data);
    }
}
