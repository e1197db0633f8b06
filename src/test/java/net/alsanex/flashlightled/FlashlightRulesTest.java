/*
 * Checks the finer rules under the app's jobs with PhoneFixture's helpers: how the timer steps in
 * each power state, when the strobe starts and stops, how the screen strobe uses the black
 * overlay, the no-flash path, how often the rate dialog comes, what a seeded view counter changes,
 * and how caught exceptions, outside torch changes and the wake lock are handled.
 */
package net.alsanex.flashlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The rules, branches and error paths that the app's jobs rest on. */
public class FlashlightRulesTest extends PhoneFixture {

    @Test
    public void timerStepsWhileOffAndRoundsUpWhileLit() {
        giveFlash();
        launch();
        tap(R.id.on);
        // While off, seven taps step through six presets and wrap to 00s, which clears the timer.
        String[] presets = {"10s", "20s", "40s", "1m", "2m", "3m", "00s"};
        for (String preset : presets) {
            tap(R.id.stopWatchLayout);
            assertEquals(preset, text(R.id.tv_stopwatch));
        }

        tap(R.id.off);
        assertFalse(shown(R.id.iv_stopwatch_active));
        // While lit, the steps go on past 3m a minute at a time instead of wrapping.
        String[] steps = {"10s", "20s", "40s", "1m", "2m", "3m", "4m", "5m"};
        for (String step : steps) {
            activity.findViewById(R.id.stopWatchLayout).performClick();
            assertEquals(step, text(R.id.tv_stopwatch));
        }
        assertTrue(shown(R.id.iv_stopwatch_active));
        tap(R.id.on);
        assertEquals("00s", text(R.id.tv_stopwatch));
    }

    @Test
    public void strobeChosenWhileOffStartsAtPowerOnAndPowerOffStopsItForGood() throws Exception {
        giveFlash();
        launch();
        tap(R.id.on);
        // Strobe level 1 chosen while off makes no torch change until the light is switched on.
        tap(R.id.iv_strobe_disabled);
        assertEquals("1", text(R.id.strobe_value));
        assertEquals(0, changesOver(300, false));

        tap(R.id.off);
        assertTrue(changesOver(1500, false) >= 2);
        // Switching off during a strobe leaves the torch off, with no change sampled for 1.2 s.
        tap(R.id.on);
        assertFalse(torch());
        assertEquals(0, changesOver(1200, false));
        assertFalse(torch());
    }

    @Test
    public void screenStrobeDarkensTheScreenLightAndLeavesTheFlashOff() throws Exception {
        giveFlash();
        launch();
        tap(R.id.iv_strobe_disabled);
        tap(R.id.screen_light_red);
        assertFalse(torch());
        assertTrue(shown(R.id.displayLight));
        // With the screen as source, the strobe darkens the screen by showing the black overlay
        // and never lights the flash.
        assertTrue(changesOver(1500, true) >= 2);
        assertFalse(torch());

        // After switching off, the overlay and the screen light stay hidden and no overlay change
        // is sampled for a second.
        tap(R.id.on);
        idleFor(Duration.ofSeconds(1));
        assertFalse(shown(R.id.displayLightBlack));
        assertFalse(shown(R.id.displayLight));
        assertEquals(0, changesOver(1000, true));
        assertFalse(torch());
    }

    @Test
    public void withoutFlashTheScreenIsTheLightAndSourceOptionsStayHidden() {
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(R.id.rl_menuLayout);
        assertTrue(shown(R.id.strobe_timer_holder));
        assertFalse(shown(R.id.rl_options));

        tap(R.id.on);
        idleFor(Duration.ofSeconds(1));
        assertFalse(shown(R.id.displayLight));
        // -1.0 is the window's brightness override turned off, so the system setting applies
        // again.
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        tap(R.id.off);
        assertTrue(shown(R.id.displayLight));
    }

    @Test
    public void rateDialogIsShownOnceFromTheThirdLaunch() {
        giveFlash();
        launch();
        // The second launch shows no dialog on switch-off.
        relaunch();
        tap(R.id.on);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        relaunch();
        tap(R.id.on);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("NEUTRAL", prefs().getString("APP_RATE_SELECTED_BUTTON", null));

        // After the neutral choice, neither another switch-off nor a fourth launch shows a second
        // dialog; the count covers every dialog this test has shown.
        tap(R.id.off);
        tap(R.id.on);
        relaunch();
        tap(R.id.on);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void dislikeOffersAFeedbackMail() {
        giveFlash();
        // A counter of 2 before launch makes this launch the third, so the first switch-off brings
        // the rate dialog.
        prefs().edit().putInt("KEY_VIEW_COUNTER", 2).commit();
        launch();
        tap(R.id.on);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void anEarlierUserWaitsForAdsAndGetsTheFixedStartDate() {
        giveFlash();
        // The same seeded counter gives an earlier user: no banner on this launch, the pending
        // screen name and the fixed start date instead of today's.
        prefs().edit().putInt("KEY_VIEW_COUNTER", 2).commit();
        launch();
        assertEquals(0, ((RelativeLayout) activity.findViewById(R.id.relativeLayoutAds)).getChildCount());
        assertTrue(hitSent("&cd=FLASHLIGHT_ADS_PENDING"));
        assertEquals("2017-01-01", prefs().getString("KEY_START_DATE", null));
        assertTrue(hitSent("&cd1=2017-01-01"));
    }

    @Test
    public void aCaughtExceptionIsTrackedAsAnExceptionHit() {
        giveFlash();
        // A String under a key that the app reads as another type makes the read throw; the caught
        // ClassCastException is sent as an exception hit, with exf=0 marking it as not fatal.
        prefs().edit().putString("IS_ADS_REQUEST_DONE", "yes").commit();
        launch();
        assertTrue(hitSent("&exd=ClassCastException"));
        assertTrue(hitSent("&exf=0"));
    }

    @Test
    public void torchStateFollowsOtherApps() throws Exception {
        giveFlash();
        launch();
        // The torch is put out behind the app's back while it shows lit; one off-on cycle lights
        // it again.
        cameraManager.setTorchMode(CAMERA, false);
        tap(R.id.on);
        tap(R.id.off);
        assertTrue(torch());

        tap(R.id.on);
        // Another app lights the torch while this app is off; leaving the app puts it out.
        cameraManager.setTorchMode(CAMERA, true);
        controller.pause().stop();
        assertFalse(torch());
    }

    @Test
    public void wakeLockLastsTheCountdownLeftPlusTwentySecondsOrTenMinutes() {
        giveFlash();
        launch();
        controller.pause().stop();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // With no countdown the lock lasts ten minutes: held at 9, released by 11.
        idleFor(Duration.ofMinutes(9));
        assertTrue(lock.isHeld());
        idleFor(Duration.ofMinutes(2));
        assertFalse(lock.isHeld());

        controller.restart().resume();
        idle();
        // One tap while lit sets a 10 s countdown, so the lock lasts 10 + 20 = 30 s: held at 25,
        // released by 31.
        tap(R.id.stopWatchLayout);
        controller.pause().stop();
        idleFor(Duration.ofSeconds(25));
        assertTrue(lock.isHeld());
        idleFor(Duration.ofSeconds(6));
        assertFalse(lock.isHeld());
    }
}
