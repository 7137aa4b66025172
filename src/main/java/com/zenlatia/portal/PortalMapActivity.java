/*
 * Activity that hosts a MapFragment for the current user's visited site. onCreate inflates the
 * layout, applies the screen orientation and sets up the toolbar. On first creation only, it adds
 * the fragment with the launching intent's extras as its arguments. A static field exposes the
 * live instance to other code and is cleared on destroy. Both the up button and the back key
 * finish the activity rather than popping the fragment back stack.
 */
package com.zenlatia.portal;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import unnamed.AppUtils;
import unnamed.MapFragment;

public class PortalMapActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance; it is
     * null once no instance is alive.
     */
    public static Activity currentActivity; // reference to "this"

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;

        setContentView(R.layout.portal_activity_map);
        getWindow().setBackgroundDrawable(null);

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        AppUtils.applyScreenOrientation(PortalMapActivity.this);

        //Does the app use a toolbar?
        if (toolbar != null) {
            //Set the toolbar title
            this.setSupportActionBar(toolbar);
            // Chains through the current user, the visit and the site; each one must be non-null
            // at this point.
            this.getSupportActionBar().setTitle(MainApp.getCurrentUser().getVisit().getSite().getName());
            // Only whether the configured font name is empty matters here: any non-empty value
            // applies the serif typeface, and the name itself is not used.
            if (this.getApplicationContext().getString(R.string.font_name).length() > 0) {
                AppUtils.applyToolbarFont(toolbar, Typeface.SERIF);
            }
            // Sets the toolbar title after the action bar title has already been set to the site
            // name.
            toolbar.setTitle(getString(R.string.map_title_map));
            //Show the up button
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // add map fragment
        if (savedInstanceState == null) {
            // Runs only on first creation; after a recreation the fragment manager restores the
            // existing fragment, and adding it again would make a duplicate.
            MapFragment mapFragment = new MapFragment();
            mapFragment.setArguments(this.getIntent().getExtras());
            // The transaction is also pushed onto the back stack, but onKeyDown consumes the back
            // key, so this entry is never popped by back.
            this.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_portal_main, mapFragment, "mapFragment")
                    .addToBackStack("mapFragment")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // The check keeps a newer instance, created before this one is destroyed, from losing its
        // reference.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) {
            // The back key, with a non-null event, finishes the whole activity and returns true so
            // the event goes no further.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
