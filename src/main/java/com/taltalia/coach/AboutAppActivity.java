/*
 * Shows the installed app version on the about screen; tapping the background image closes the
 * screen.
 */
package com.taltalia.coach;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.taltalia.everyday.coach.jiaheng.R;

public class AboutAppActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        TextView tv =(TextView) findViewById(R.id.version_version_text);
        String versionName = null;
        try {
            // If the package lookup fails, the text view keeps its layout text and the failure is
            // only printed.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The version gets a V prefix before filling the str_version_tag format, so
            // versionName 2.1 is shown as V2.1 inside that text.
            tv.setText(String.format(getString(R.string.str_version_tag),"V"+versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.version_img_background).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
