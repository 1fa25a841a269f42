/*
 * Shows an about screen with the app's version name and an HTML-formatted text, and reports a
 * screen view named "About" to the analytics tracker each time the activity starts. The options
 * menu either finishes the activity through the home item or opens the app's store page through a
 * market URI built from the package name.
 */
package br.com.cynorel.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import br.com.cynorel.lib.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Lists info about the app.
 * 
 * 
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView versionText = (TextView) findViewById(R.id.versionText);
        // The version comes from getAppVersionName, so if the package lookup fails the format
        // string is filled with an empty string.
        versionText.setText(getString(R.string.Version_x, getAppVersionName()));
        TextView text1 = (TextView) findViewById(R.id.text1);
        // The about string is parsed as HTML so that its markup shows as styled text instead of
        // raw tags.
        text1.setText(Html.fromHtml(getString(R.string.about_1)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            handled = true;
        } else if (itemId == R.id.menu_evaluate) {
            // Builds a store link from this app's own package name, so the same code works for any
            // app that bundles this activity.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tracker is shared through the application object, so the cast requires
        // MovingApplication to be the app's application class.
        Tracker t = ((MovingApplication) getApplication()).getTracker();
        t.setScreenName("About");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Reads versionName for this package with flags 0; a NameNotFoundException is swallowed and
     * the initial empty string is returned.
     */
    private String getAppVersionName() {
        String version = "";
        try {
            PackageManager pmanager = this.getPackageManager();
            PackageInfo pinfo = pmanager.getPackageInfo(this.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

}
