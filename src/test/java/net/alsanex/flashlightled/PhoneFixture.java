/*
 * Base of the test classes: it resets shared state before each test, builds the shadow phone, and
 * offers helpers that launch, tap, read views, the torch and stored values, and step the main
 * looper. Each action helper idles the looper after acting, so UI work it posts has run before the
 * next check; only changesOver waits in real time, for the strobe's own thread.
 */
package net.alsanex.flashlightled;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

/** A phone given by Robolectric's shadows, and the app launched on it as its users launch it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneFixture {
    /**
     * The id that the shadow camera is registered under and the torch is read from; the app finds
     * it as the first camera with a flash that does not face the front.
     */
    static final String CAMERA = "0";

    Context context;
    CameraManager cameraManager;
    ActivityController<FlashlightActivity> controller;
    FlashlightActivity activity;

    @Before
    public void setUpPhone() {
        // countdownSeconds is static and outlives an activity, so it is cleared before each test.
        FlashlightActivity.countdownSeconds = 0;
        context = RuntimeEnvironment.getApplication();
        cameraManager = context.getSystemService(CameraManager.class);
        // Capture must be on before a launch for hits() to see the Tracker log lines.
        ShadowLog.setCaptureLogsEnabled(true);
    }

    /** A back camera with a flash, and the flash feature. */
    void giveFlash() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameraManager).addCamera(CAMERA, back);
        // Both the camera characteristics and the package feature are set; tests without this call
        // get the no-flash warning.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    FlashlightActivity launch() {
        return launch(new Intent());
    }

    /** As the launcher does: the MAIN intent, through create, start and resume. */
    FlashlightActivity launch(Intent intent) {
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, FlashlightActivity.class);
        controller = Robolectric.buildActivity(FlashlightActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Leaves the app as the user does, and launches it again. */
    FlashlightActivity relaunch() {
        // The stores live in the application context, which outlives the destroyed activity, so
        // what it saved is there for the new one.
        controller.pause().stop().destroy();
        return launch();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean torch() {
        return shadowOf(cameraManager).getTorchMode(CAMERA);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("FLASHLIGHT_ADS", Context.MODE_PRIVATE);
    }

    List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.add(item.msg);
        }
        return hits;
    }

    boolean hitSent(String part) {
        for (String hit : hits()) {
            if (hit.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples a light (the torch, or the black overlay) in real time while the strobe's thread
     * runs, and counts how often it changed.
     */
    int changesOver(long millis, boolean overlay) throws InterruptedException {
        int changes = 0;
        boolean last = overlay ? shown(R.id.displayLightBlack) : torch();
        long end = System.nanoTime() + millis * 1_000_000;
        // Samples every 10 ms, idling the looper each time so the strobe's posts to the UI thread
        // run; a change that flips back within one sample is missed, and a torch that goes on and
        // off again counts 2.
        while (System.nanoTime() < end) {
            Thread.sleep(10);
            idle();
            boolean now = overlay ? shown(R.id.displayLightBlack) : torch();
            if (now != last) {
                changes++;
                last = now;
            }
        }
        return changes;
    }
}
