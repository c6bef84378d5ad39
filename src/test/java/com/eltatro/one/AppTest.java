/*
 * Base for the Robolectric tests: launch brings each screen fully up and records its controller,
 * and the @After method takes every recorded screen down and then closes the database the
 * application opened. The helpers read and type text by view ID, click and drain the main looper,
 * fill in the Add Network form, and list all visible text of a screen.
 */
package com.eltatro.one;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltatro.one.model.DaoSession;
import com.eltatro.one.ui.AddNetworkActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app's screens as the system would and closes them and the database after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every screen this test launched, for teardown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    protected AnalyticsApplication app() {
        return (AnalyticsApplication) RuntimeEnvironment.getApplication();
    }

    protected DaoSession db() {
        return app().getDaoSession();
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is ready for
        // clicks.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected static void idle() {
        // Robolectric's paused main looper holds posted tasks until drained; this runs every task
        // due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicks often post follow-up work, so the looper is drained before the caller checks
        // anything.
        idle();
    }

    /** Adds a network on the Add Network screen; returns the screen, which closes on success. */
    protected Activity addNetwork(String networkId, String... customDnsServers) {
        Activity activity = launch(AddNetworkActivity.class, new Intent(app(), AddNetworkActivity.class));
        type(activity, R.id.add_network_edit_text, networkId);
        // Custom servers first select the custom DNS choice; the first value goes to the IPv4
        // field, the second to the IPv6 field, so at most two may be passed.
        if (customDnsServers.length > 0) {
            click(activity, R.id.custom_dns_radio);
            int[] fields = {R.id.custom_dns_ipv4_1, R.id.custom_dns_ipv6_1};
            for (int i = 0; i < customDnsServers.length; i++) {
                type(activity, fields[i], customDnsServers[i]);
            }
        }
        click(activity, R.id.button_add_network);
        return activity;
    }

    /** Every text that the screen shows, one a line, after its title. */
    protected static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getTitle()).append('\n');
        collectText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View view, StringBuilder sb) {
        // Hidden or gone views are skipped with everything under them, and empty texts add no
        // line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @After
    public void closeScreensAndDatabase() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Closed after the screens so none of them still uses it.
        db().getDatabase().close();
    }
}
