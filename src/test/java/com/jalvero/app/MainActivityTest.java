package com.jalvero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Drives both launcher screens the way a user and the launcher do. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each run is labelled with the screen class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {com.jalvero.app.MainActivity.class}, {com.jalvero.plugin.MainActivity.class}});
    }

    private final Class<? extends Activity> screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();
    private ActivityController<? extends Activity> controller;
    private String appName;

    public MainActivityTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** Finds the screen among the app's MAIN/LAUNCHER entries and builds it from that intent. */
    @Before
    public void findLauncherEntry() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Setup fails here if the screen is not a MAIN/LAUNCHER entry of this package.
        ResolveInfo entry = pm.queryIntentActivities(main, 0).stream()
                .filter(r -> r.activityInfo.name.equals(screen.getName())).findFirst().orElseThrow();
        // Starts the screen with the same intent the launcher would send.
        controller = Robolectric.buildActivity(screen,
                main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
        // Reads the screen's own target package name so install() registers exactly the app the
        // screen looks for.
        appName = ReflectionHelpers.getField(controller.get(), "appName");
    }

    @Test
    public void launcherStartsFirstScreen() {
        assertScreen(controller.setup().get(), 50, R.string.descriptions, R.string.download);
    }

    @Test
    public void showsInstalledOnFirstDisplay() {
        // Installing before setup means the very first display must already see the app.
        install();
        assertScreen(controller.setup().get(), 100, R.string.descriptions_installed, R.string.open);
    }

    @Test
    public void showsInstalledAfterComingBack() {
        Activity activity = controller.setup().get();
        install();
        // Coming back runs pause and resume, so the installed state has to be rechecked on resume
        // and not only on create.
        controller.pause().resume();
        assertScreen(activity, 100, R.string.descriptions_installed, R.string.open);
    }

    @Test
    public void buttonOpensStoreListingThenWebPage() {
        Activity activity = controller.setup().get();
        activity.findViewById(R.id.open_button).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details?id=" + appName + "&referrer="));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("web.browser", "web.browser.View");
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(browser, https);
        activity.findViewById(R.id.open_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web page must carry exactly the query of the store link, so the package id and
        // referrer survive the fallback.
        assertEquals("https://play.google.com/store/apps/details?" + market.getData().getEncodedQuery(),
                web.getDataString());
    }

    @Test
    public void buttonOpensInstalledApp() {
        ComponentName target = install();
        Activity activity = controller.setup().get();
        activity.findViewById(R.id.open_button).performClick();
        assertEquals(target, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void checkboxHidesAndRestoresOwnLauncherIcon() {
        Activity activity = controller.setup().get();
        // First click disables this screen's own launcher entry, second click enables it again.
        ComponentName self = new ComponentName(context, screen);
        activity.findViewById(R.id.hideIcon).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(self));
        activity.findViewById(R.id.hideIcon).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(self));
    }

    @Test
    public void policyRecordsAcceptance() {
        Activity activity = controller.setup().get();
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(activity, "isPolicy"));
        ReflectionHelpers.callInstanceMethod(activity, "policy");
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(activity, "isPolicy"));
        // Acceptance is kept in preferences file "app" under "privacy_policy"; renaming either
        // breaks this check.
        assertTrue(context.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("privacy_policy", false));
    }

    /** Installs appName with a launcher activity and returns that activity. */
    private ComponentName install() {
        ComponentName target = new ComponentName(appName, appName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(target);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter is what makes the fake app count as installed and openable.
        shadowOf(pm).addIntentFilterForActivity(target, launcher);
        return target;
    }

    private void assertScreen(Activity activity, int percent, int description, int button) {
        // The title is the formatted string followed by a literal percent sign, such as the value
        // for 50 plus "%".
        assertEquals(activity.getString(R.string.title_progress, percent) + "%", text(activity, R.id.textTitle));
        assertEquals(percent, ((ProgressBar) activity.findViewById(R.id.seekProgress_p)).getProgress());
        assertEquals(activity.getString(description), text(activity, R.id.textDescription));
        assertEquals(activity.getString(button), text(activity, R.id.open_button));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
