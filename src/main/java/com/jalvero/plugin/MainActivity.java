/*
 * Checks whether the package held in appName is installed, then offers either to launch it or to
 * open its store listing. onCreate finds the views and records the result in the static
 * isAppInstalled. It shows a 50 percent title unless the check passed, in which case the title,
 * progress bar, description and button move to the installed state. onResume reruns the check and
 * that update so the screen follows installs done in the store. A checkbox toggles whether this
 * activity's component is enabled, and policy and isPolicy read and write one flag in the "app"
 * preferences.
 */
package com.jalvero.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    TextView textTitle,textDescription;
    CheckBox hideIcon;
    LinearLayout downloadApp;
    Button openButton;
    ProgressBar seekProgress;
    /**
     * Percentage shown before the package is found; it is substituted into title_progress and a
     * "%" is added after the formatted text.
     */
    int process = 50;
    String text;
    Resources res;
    Activity activity;
    /**
     * Target package name shared by the install checks, the launch intent lookup and both store
     * requests.
     */
    private String appName =  "com.relaxplayer.app";
    /**
     * Being static, the listener reads whatever onCreate or onResume last wrote instead of a copy
     * taken when the listener was created.
     */
    public static boolean isAppInstalled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        res = getResources();
        activity=this;
        textTitle = (TextView) findViewById(R.id.textTitle);
        seekProgress = (ProgressBar) findViewById(R.id.seekProgress_p);
        textDescription = (TextView) findViewById(R.id.textDescription);
        hideIcon = (CheckBox) findViewById(R.id.hideIcon);
        downloadApp = (LinearLayout) findViewById(R.id.fullscreen_content_controls);
        textDescription.setMovementMethod(LinkMovementMethod.getInstance());
        openButton = (Button) findViewById(R.id.open_button);
        // Must run before the display branch below, which depends on this result.
        isAppInstalled = appInstalledOrNot(appName);
        text = String.format(res.getString(R.string.title_progress), process);
        textTitle.setText(text+"%");

        // A checked box disables this activity's component to hide it, an unchecked box enables
        // it; nothing here saves the box's state, so every onCreate begins with the layout's
        // value.
        hideIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    hideIcon();
                }else{
                    showIcon();

                }
            }
        });
        // Installed: the title and progress bar both move from 50 to 100; otherwise nothing here
        // changes and the 50 percent title stays.
        if(isAppInstalled){
            text = String.format(res.getString(R.string.title_progress), 100);
            textTitle.setText(text+"%");
            seekProgress.setProgress(100);
            textDescription.setText(res.getString(R.string.descriptions_installed));
            openButton.setText(res.getString(R.string.open));

        }
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the static flag, so an install completed while away from this screen is
                // honoured once onResume has run.
                if (isAppInstalled) {
                    //This intent will help you to launch if the package is already installed
                    Intent LaunchIntent = getPackageManager()
                            .getLaunchIntentForPackage(appName);
                    startActivity(LaunchIntent);

                } else {
                    // Not installed: redirect to play store
                    try {
                        // The market scheme goes to the store app; the referrer is percent-encoded
                        // so its own separators do not split the outer query.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName + "&referrer=utm_source%3DCrowVK%26utm_campaign%3DClickDownload")));
                    } catch (ActivityNotFoundException anfe) {
                        // Used only when nothing handles the market scheme, opening the same
                        // listing as a web page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName + "&referrer=utm_source%3DCrowVK%26utm_campaign%3DClickDownload")));
                    }
                }
            }
        });


    }

    /**
     * DONT_KILL_APP avoids killing the app's process during the change; showIcon sets the enabled
     * state on the same component.
     */
    private void hideIcon(){
        PackageManager p = getPackageManager();
        ComponentName componentName = new ComponentName(activity, com.jalvero.plugin.MainActivity.class); // disabling this activity removes its launcher icon
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    private void showIcon(){
        PackageManager p = getPackageManager();
        ComponentName componentName = new ComponentName(activity, com.jalvero.plugin.MainActivity.class); // enabling this activity restores its launcher icon
        p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    /**
     * Stores true under "privacy_policy" in the private "app" file; commit writes synchronously,
     * then apply is also called on that editor.
     */
    public void policy() {
        SharedPreferences pref = this.getSharedPreferences("app", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("privacy_policy", true);
        editor.commit();
        editor.apply();
    }
    /**
     * Gives false until policy has run, since a missing key falls back to false.
     */
    public boolean isPolicy() {
        SharedPreferences pref = this.getSharedPreferences("app", this.MODE_PRIVATE);
        return pref.getBoolean("privacy_policy", false);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume because returning from the store is how a new install becomes
        // visible; only a positive result updates views.
        isAppInstalled = appInstalledOrNot(appName);
        if(isAppInstalled){
            text = String.format(res.getString(R.string.title_progress), 100);
            textTitle.setText(text+"%");
            seekProgress.setProgress(100);
            textDescription.setText(res.getString(R.string.descriptions_installed));
            openButton.setText(res.getString(R.string.open));

        }
    }
    /**
     * Turns the package lookup into a boolean: true when getPackageInfo returns, false on
     * NameNotFoundException; the activity details from GET_ACTIVITIES are ignored.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    }
