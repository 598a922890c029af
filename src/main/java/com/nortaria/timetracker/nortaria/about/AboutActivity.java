/*
 * Shows the about screen: the app name with its description, a short version label, the full
 * version name and a set of text links. Each link's click handler starts another screen or an
 * outside action. These are sharing, sending feedback, a social page, a licenses dialog, the
 * intro, help, the privacy policy and a demo video chosen by locale. The toolbar's up arrow closes
 * the screen.
 */
package com.nortaria.timetracker.nortaria.about;

import de.psdev.licensesdialog.licenses.GnuGeneralPublicLicense20;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.help.HelpActivity;
import com.nortaria.timetracker.intro.CustomIntro;
import com.nortaria.timetracker.nortaria.AppUtils;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar was set by the line above; the home arrow it enables is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(AppUtils.getStringResource(R.string.about));

        // Joins the name and the description, both string resources, with a dash.
        String appName = AppUtils.getStringResource(R.string.app_name) +
                " - " + AppUtils.getStringResource(R.string.app_description);

        ((TextView)findViewById(R.id.app_name)).setText(appName);

        // The short label is the version resource text followed by a number fixed in code. The
        // next line shows the full version name from Formats, and the two are set independently.
        String appVer = AppUtils.getStringResource(R.string.app_version) + ". 2.18";

        String fullVer =  Formats.getVersionName();

        ((TextView)findViewById(R.id.app_ver)).setText(appVer);
        ((TextView)findViewById(R.id.app_fversion)).setText(fullVer);

        ((TextView)findViewById(R.id.share_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is left to AppUtils, with this activity as the context.
                AppUtils.shareApp(AboutActivity.this);
            }
        });

        ((TextView)findViewById(R.id.report_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The extra text passed to the feedback action is a space, a comma and the version
                // name.
                AppUtils.sendFeedback(AboutActivity.this, " ," + Formats.getVersionName());
            }
        });

        ((TextView)findViewById(R.id.fb_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A failure to start a viewer, such as no app handling the link, is caught and
                // ignored, so the tap does nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://social.example/app-page/"));
                    AboutActivity.this.startActivity(browserIntent);
                }
                catch (Exception ex){}
            }
        });

        ((TextView)findViewById(R.id.license_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds notices for four bundled libraries. setIncludeOwnLicense adds the dialog
                // library's own notice, and the theme and divider color follow the app's
                // resources.
                de.psdev.licensesdialog.model.Notices licenses = new de.psdev.licensesdialog.model.Notices();
                licenses.addNotice(new de.psdev.licensesdialog.model.Notice("FloatingActionButton", "https://github.com/futuresimple/android-floating-action-button",
                        "Copyright (C) 2014 Sam Example", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
                licenses.addNotice(new de.psdev.licensesdialog.model.Notice("JExcelApi", "http://www.jexcelapi.org/", "Alex Sample",
                        new GnuGeneralPublicLicense20()));
                licenses.addNotice(new de.psdev.licensesdialog.model.Notice("AppIntro", "https://github.com/RobinDemo/AppIntro", "Robin Demo",
                        new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
                licenses.addNotice(new de.psdev.licensesdialog.model.Notice("AChartEngine", "https://github.com/example-dev/achartengine", "Chris Placeholder",
                        new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));

                new de.psdev.licensesdialog.LicensesDialog.Builder(AboutActivity.this)
                        .setNotices(licenses)
                        .setIncludeOwnLicense(true)
                        .setThemeResourceId(R.style.AppTheme)
                        .setDividerColorId(R.color.colorAccent)
                        .build()
                        .show();
            }
        });

        ((TextView)findViewById(R.id.app_intro)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AboutActivity.this, CustomIntro.class);
                AboutActivity.this.startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.app_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AboutActivity.this, HelpActivity.class);
                AboutActivity.this.startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.app_policy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example/privacy-policy.html"));
                AboutActivity.this.startActivity(browserIntent);
            }
        });

        ((TextView)findViewById(R.id.demo_video)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Russian locales get one video and every other locale gets the other.
                if(AppUtils.isRussianLocale()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/watch?v=demo1"));
                    AboutActivity.this.startActivity(browserIntent);
                }
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/watch?v=demo2"));
                    AboutActivity.this.startActivity(browserIntent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the toolbar up arrow enabled in onCreate. Finishing returns to the
        // previous screen, and returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }
}
