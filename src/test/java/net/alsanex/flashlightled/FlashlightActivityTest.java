/*
 * Drives FlashlightActivity through PhoneFixture's taps, relaunches and lifecycle steps, then
 * checks what each leaves behind: the shadow torch, which views are visible, values in the
 * FLASHLIGHT_ADS store and the hits logged under the Tracker tag. Most tests call giveFlash first.
 * Strobe checks sample in real time with changesOver, since the strobe runs on a thread of its own
 * and not on the looper that the fixture steps.
 */
package net.alsanex.flashlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** One test for each job of the app, driven as its users drive it. */
public class FlashlightActivityTest extends PhoneFixture {

    @Test
    public void launchWithFlashLightsTheTorch() {
        giveFlash();
        launch();
        // The launch alone, with no tap, lights the torch, and the on view is the one shown while
        // lit.
        assertTrue(torch());
        assertTrue(shown(R.id.on));
        assertFalse(shown(R.id.off));
        // A fresh store has no counter, so the first launch leaves it at 1.
        assertEquals(1, prefs().getInt("KEY_VIEW_COUNTER", 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()),
                prefs().getString("KEY_START_DATE", null));
    }

    @Test
    public void launchWithoutFlashWarnsOnceThenLightsTheScreen() {
        // Without giveFlash the shadow phone has no camera and no flash feature, which raises this
        // warning before any light is shown.
        launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        assertEquals(activity.getString(R.string.no_led_msg), shadowOf(warning).getMessage().toString());
        assertFalse(shown(R.id.displayLight));

        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(R.id.displayLight));
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(prefs().getBoolean("NO_LED_WARNING_SHOWN", false));

        // The latest dialog is still the first one, because the stored NO_LED_WARNING_SHOWN flag
        // keeps a second warning from being built.
        relaunch();
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown(R.id.displayLight));
    }

    @Test
    public void powerButtonSwitchesOffAndOn() {
        giveFlash();
        launch();
        tap(R.id.on);
        assertFalse(torch());
        assertTrue(shown(R.id.off));
        assertFalse(shown(R.id.on));

        tap(R.id.off);
        assertTrue(torch());
        assertTrue(shown(R.id.on));
    }

    @Test
    public void lightSourceButtonsChooseTheLight() {
        giveFlash();
        launch();
        // Each source has a red view that chooses it and a green one that marks it chosen;
        // choosing both lights the torch and the screen together.
        tap(R.id.duo_light_red);
        assertTrue(torch());
        assertTrue(shown(R.id.displayLight));
        assertTrue(shown(R.id.duo_light_green));
        assertTrue(shown(R.id.led_light_red));
        assertTrue(shown(R.id.screen_light_red));

        tap(R.id.on);
        idleFor(Duration.ofSeconds(1));
        assertFalse(torch());
        assertFalse(shown(R.id.displayLight));

        tap(R.id.led_light_red);
        assertTrue(shown(R.id.led_light_green));
        assertTrue(shown(R.id.duo_light_red));
        tap(R.id.off);
        idleFor(Duration.ofSeconds(1));
        assertTrue(torch());
        assertFalse(shown(R.id.displayLight));

        // Choosing the screen while lit puts the torch out and shows the screen light.
        tap(R.id.screen_light_red);
        assertFalse(torch());
        assertTrue(shown(R.id.displayLight));
        assertTrue(shown(R.id.screen_light_green));
        assertTrue(shown(R.id.led_light_red));
        tap(R.id.stopWatchLayout);
        assertTrue(shown(R.id.iv_stopwatch_active));
    }

    @Test
    public void strobeCyclesItsModesAndFlashesTheTorch() throws Exception {
        giveFlash();
        launch();
        // The first tap on the disabled strobe view starts level 1 on the already lit flash;
        // within 1.6 s the torch must change at least twice.
        tap(R.id.iv_strobe_disabled);
        assertEquals("1", text(R.id.strobe_value));
        assertTrue(shown(R.id.iv_strobe_active));
        int slowChanges = changesOver(1600, false);
        assertTrue(slowChanges >= 2);

        tap(R.id.iv_strobe_active);
        assertEquals("2", text(R.id.strobe_value));
        tap(R.id.iv_strobe_active);
        assertEquals("3", text(R.id.strobe_value));
        // Level 3 must give more torch changes than level 1 over the same span, which checks the
        // faster level without knowing its durations.
        assertTrue(changesOver(1600, false) > slowChanges);
        // A fourth tap wraps to level 0, which ends the strobe and leaves the torch steadily on,
        // with no change over half a second.
        tap(R.id.iv_strobe_active);
        assertEquals("0", text(R.id.strobe_value));
        assertTrue(shown(R.id.iv_strobe_disabled));
        assertTrue(torch());
        assertEquals(0, changesOver(500, false));
        assertTrue(torch());
    }

    @Test
    public void countdownSwitchesTheLightOffWhenTimeIsUp() {
        giveFlash();
        launch();
        tap(R.id.on);
        tap(R.id.stopWatchLayout);
        assertEquals("10s", text(R.id.tv_stopwatch));

        tap(R.id.off);
        assertTrue(torch());
        assertTrue(shown(R.id.iv_stopwatch_active));
        // Eleven seconds of looper time cover the 10 s preset with one to spare; at zero the light
        // goes off and the label reads 00s.
        idleFor(Duration.ofSeconds(11));
        assertFalse(torch());
        assertTrue(shown(R.id.off));
        assertEquals("00s", text(R.id.tv_stopwatch));
    }

    @Test
    public void colourSwitcherCyclesTenColoursAndKeepsTheChoice() {
        giveFlash();
        launch();
        int[] powerIcons = {R.drawable.poweron_new, R.drawable.on1, R.drawable.on2, R.drawable.on3, R.drawable.on4,
                R.drawable.on5, R.drawable.on6, R.drawable.on7, R.drawable.on8, R.drawable.on9};
        int[] menuIcons = {R.drawable.menu_green, R.drawable.menu1, R.drawable.menu2, R.drawable.menu3, R.drawable.menu4,
                R.drawable.menu5, R.drawable.menu6, R.drawable.menu7, R.drawable.menu8, R.drawable.menu9};
        // Each tap moves on one colour, and the expected icons are picked by colour % 10, so the
        // tenth tap, 10 % 10 = 0, is back at the first pair.
        for (int colour = 1; colour <= 10; colour++) {
            tap(R.id.rl_colorswitcher);
            assertEquals(powerIcons[colour % 10], iconOf(R.id.on));
            assertEquals(menuIcons[colour % 10], iconOf(R.id.iv_menu));
        }
        // An eleventh tap lands on colour 1, so the relaunch must restore it from
        // COLOR_NUMBER_KEY.
        tap(R.id.rl_colorswitcher);

        relaunch();
        assertEquals(R.drawable.on1, iconOf(R.id.on));
        assertEquals(1, prefs().getInt("COLOR_NUMBER_KEY", 0));
    }

    @Test
    public void menuShowsAndHidesItsControlsAndIsKept() {
        giveFlash();
        launch();
        assertFalse(shown(R.id.strobe_timer_holder));
        tap(R.id.rl_menuLayout);
        assertTrue(shown(R.id.strobe_timer_holder));
        assertTrue(shown(R.id.rl_colorswitcher));
        assertTrue(shown(R.id.rl_options));

        // The shown menu survives a relaunch, so its state is stored and not held by the activity.
        relaunch();
        assertTrue(shown(R.id.strobe_timer_holder));
        assertTrue(shown(R.id.rl_options));
        tap(R.id.rl_menuLayout);
        assertFalse(shown(R.id.strobe_timer_holder));
        assertFalse(shown(R.id.rl_colorswitcher));
        assertFalse(shown(R.id.rl_options));
    }

    @Test
    public void rateDialogFromTheThirdLaunchOpensTheStorePage() {
        giveFlash();
        launch();
        // Two relaunches make this the third launch; the rate dialog then comes on the first tap
        // that switches the light off.
        relaunch();
        relaunch();
        tap(R.id.on);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        assertEquals(activity.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
        // Once the dialog has been shown, the stored view counter reads 1000.
        assertEquals(1000, prefs().getInt("KEY_VIEW_COUNTER", 0));

        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=net.alsanex.flashlightled"));
    }

    @Test
    public void bannerGoesIntoItsPlaceAndMakesWayForTheScreenLight() {
        giveFlash();
        launch();
        assertTrue(prefs().getBoolean("IS_ADS_ENABLED", false));
        AdView banner = (AdView) ((RelativeLayout) activity.findViewById(R.id.relativeLayoutAds)).getChildAt(0);
        assertTrue(banner.isShown());

        tap(R.id.screen_light_red);
        assertFalse(banner.isShown());
        tap(R.id.on);
        assertTrue(banner.isShown());

        // Stopping the activity removes the banner, and coming back puts a new AdView in its
        // place.
        controller.pause().stop();
        assertEquals(0, ((RelativeLayout) activity.findViewById(R.id.relativeLayoutAds)).getChildCount());
        controller.restart().resume();
        assertTrue(((RelativeLayout) activity.findViewById(R.id.relativeLayoutAds)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void usageGoesToTheTracker() {
        giveFlash();
        launch();
        // Each hit is a logged line of Measurement Protocol parameters: el is the event label, cd
        // the screen name, cd1 the first custom dimension, here the start date, and t the hit
        // type.
        assertTrue(hitSent("&el=Launch color #0"));
        assertTrue(hitSent("&el=Launch without menu"));
        assertTrue(hitSent("&cd1=" + prefs().getString("KEY_START_DATE", null)));
        assertTrue(hitSent("&cd=FLASHLIGHT_ADS, &t=screenview"));

        tap(R.id.rl_menuLayout);
        assertTrue(hitSent("&el=Menu show"));
    }

    @Test
    public void backTurnsTheTorchOffAndLeavingLitHoldsAWakeLock() throws Exception {
        giveFlash();
        launch();
        // Leaving while lit keeps the torch on and takes a wake lock, which coming back releases.
        controller.pause().stop();
        assertTrue(torch());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.restart().resume();
        assertFalse(lock.isHeld());

        // Back during a strobe puts the torch out, leaves no torch change for a second and
        // finishes the activity.
        tap(R.id.iv_strobe_disabled);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(torch());
        assertEquals(0, changesOver(1000, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetLaunchIsTracked() {
        giveFlash();
        launch(new Intent().putExtra("launchedWidget", true));
        assertTrue(hitSent("&el=Widget click"));
    }

    /**
     * Reads back the resource id that Robolectric's shadow records for the view's drawable, so
     * icons can be compared by R.drawable id.
     */
    private int iconOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
