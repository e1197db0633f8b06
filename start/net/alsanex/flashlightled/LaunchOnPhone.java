/*
 * Sets up the same phone as the tests' fixture, without its helpers: a back camera with a flash in
 * the camera service and the flash feature in the package manager, with log capture on so tracker
 * hits can be printed. After the launch it idles the main looper once, reads the torch, the power
 * view, the strobe level, the timer label and the tracker lines, then draws the window's decor
 * view into a bitmap and writes it as PNG.
 */
package net.alsanex.flashlightled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the app's host. It gives a phone with a back camera with a flash,
 * launches FlashlightActivity as the launcher does, prints what the screen and the phone show and
 * saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchOnPhone {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", back);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Capture is switched on before the launch so the launch's own hits are kept.
        ShadowLog.setCaptureLogsEnabled(true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, FlashlightActivity.class);
        Activity activity = Robolectric.buildActivity(FlashlightActivity.class, launcher).setup().get();
        // Idling runs UI work posted during the launch before anything is read.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("torch: " + (shadowOf(cameraManager).getTorchMode("0") ? "on" : "off"));
        System.out.println("power icon shown: " + (activity.findViewById(R.id.on).getVisibility() == View.VISIBLE ? "on" : "off"));
        System.out.println("strobe: " + ((TextView) activity.findViewById(R.id.strobe_value)).getText());
        System.out.println("timer: " + ((TextView) activity.findViewById(R.id.tv_stopwatch)).getText());
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker")) {
            System.out.println("tracker: " + hit.msg);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout; ARGB_8888 keeps full colour with
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
