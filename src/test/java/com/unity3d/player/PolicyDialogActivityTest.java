/*
 * Robolectric tests for the consent screen that the manifest's launcher intent opens. On first
 * launch it shows text with two clickable document links. Declining ends the process with status 0
 * and stores nothing. Agreeing stores AgreePolicy=1 and hands off to UnityPlayerActivity. The
 * tests share state only through the preferences file returned by preferences(), and Robolectric
 * resets it between tests, so each test starts without stored consent unless it writes some first.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import com.valrorex.starhacker.resources.R;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyDialogActivityTest {

    /**
     * Reads the same private preferences file the activity keeps its consent flag in.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.valrorex.starhacker.policy", Context.MODE_PRIVATE);
    }

    /** Launches the activity that the manifest names MAIN/LAUNCHER, as the launcher would. */
    private static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher through the manifest, rather than naming PolicyDialogActivity,
        // also checks that the consent screen is the app's entry point.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names no launcher activity", intent);
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so any redirect made in onCreate has already
        // happened when the caller inspects the activity.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static void assertStartedPlayerAndClosed(Activity activity) {
        // The oldest started intent that has not yet been read is taken, or null if there is none;
        // a null here fails with a NullPointerException rather than an assertion message.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsConsentTextWithBothLinks() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof PolicyDialogActivity);
        // The cast requires the text to have been set with spans kept; a plain String would throw
        // ClassCastException.
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.tv_1)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertFalse(activity.isFinishing());
        // No started intent and no finish means the screen is waiting for a choice.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachLinkOpensItsDocument() throws Exception {
        Activity activity = launch();
        TextView content = activity.findViewById(R.id.tv_1);
        Spanned text = (Spanned) content.getText();
        String[][] expected = {
            {"《用户协议》", "https://app-policy.example/useragreement.html"},
            {"《隐私政策》", "https://app-policy.example/privacypolicy.html"},
        };
        for (String[] titleAndUrl : expected) {
            // The lookup range [start, start+1) returns only spans covering the title's first
            // character.
            int start = text.toString().indexOf(titleAndUrl[0]);
            ClickableSpan[] links = text.getSpans(start, start + 1, ClickableSpan.class);
            assertEquals(1, links.length);
            // Checks that the span covers exactly the title, not surrounding text.
            assertEquals(titleAndUrl[0], text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

            // Calls the span as a tap would, passing the TextView as the clicked widget.
            links[0].onClick(content);

            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(titleAndUrl[1], opened.getDataString());
        }
    }

    @Test
    public void decliningExitsWithZeroAndStoresNothing() throws Exception {
        Activity activity = launch();
        // A custom security manager turns System.exit into a catchable exception so the test JVM
        // survives; the previous manager is restored in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            activity.findViewById(R.id.tv_cancel).performClick();
            fail("declining did not end the process");
        } catch (ExitCalled exit) {
            assertEquals(0, exit.status);
        } finally {
            System.setSecurityManager(previous);
        }

        // contains() is used rather than getInt(), so even a stored 0 would fail.
        assertFalse(preferences().contains("AgreePolicy"));
        // Relaunching still shows the consent text, since nothing was saved.
        assertNotNull(launch().findViewById(R.id.tv_1));
    }

    @Test
    public void agreeingStoresConsentAndStartsPlayer() throws Exception {
        Activity activity = launch();

        activity.findViewById(R.id.tv_agree).performClick();

        // The default is 0, so a missing key fails this check as well.
        assertEquals(1, preferences().getInt("AgreePolicy", 0));
        assertStartedPlayerAndClosed(activity);
    }

    @Test
    public void storedConsentGoesStraightToPlayerButStoredZeroDoesNot() throws Exception {
        // commit() writes synchronously, so the launch below sees the value.
        preferences().edit().putInt("AgreePolicy", 1).commit();
        Activity returning = launch();
        // A null tv_1 shows the redirect happened without the consent layout being shown.
        assertNull(returning.findViewById(R.id.tv_1));
        assertStartedPlayerAndClosed(returning);

        // Only 1 counts as consent; a stored 0 shows the screen again.
        preferences().edit().putInt("AgreePolicy", 0).commit();
        Activity declinedBefore = launch();
        assertNotNull(declinedBefore.findViewById(R.id.tv_1));
        assertFalse(declinedBefore.isFinishing());
    }

    /**
     * It is unchecked, so it can leave checkExit and performClick and reach the catch in the test.
     */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }
}
