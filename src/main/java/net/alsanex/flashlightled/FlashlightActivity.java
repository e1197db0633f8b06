/*
 * Runs a single-screen flashlight that lights the camera LED, the screen, or both, with strobe
 * modes, an auto-off countdown, colour themes, ads and analytics events. The LED is driven by one
 * of three stacks chosen by API level: the torch API of CameraManager from API 23, a Camera2
 * capture session with an offscreen SurfaceTexture on API 21 and 22, and the old Camera class with
 * a preview surface below that. onCreate probes the hardware, restores the saved menu and colour
 * settings and tries to turn the light on at once. After that, the on and off icons call
 * turnOffAll and startLight. The lightOff flag is the shared switch: click handlers, camera
 * callbacks, the countdown tick and the lifecycle methods all read it to decide whether to keep
 * the light running, hold a wake lock or release the camera.
 */
package net.alsanex.flashlightled;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.alsanex.flashlightled.analytics.Analytics;

/**
 * Implements SurfaceHolder.Callback so the old Camera path can attach its preview to the layout's
 * SurfaceView; the surface callbacks only act when cam is set, which happens below API 21.
 */
public class FlashlightActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Static, so the old camera handle outlives this instance. Every release path stops the
     * preview, releases it and sets it back to null, and null is what turnOnFlash and onOffTask
     * test before reopening it.
     */
    public static Camera cam = null;
    /**
     * Flash mode names reported by the old camera; null until initLegacyCamera reads them.
     * hasFlashModes needs "on" or "torch" in this list.
     */
    private List<String> supportedFlashModes;
    /**
     * Parameters of the old camera, edited in place and written back with cam.setParameters on
     * each switch on or off.
     */
    Camera.Parameters paramsFlash;

    private RelativeLayout colorSwitcherLayout;
    private LinearLayout strobeTimerLayout;
    /**
     * True while the light is meant to be off. Its default of false means the light counts as on
     * from launch, which onOffTask and SessionCallback rely on to light the LED without a click.
     */
    boolean lightOff;
    private ImageView strobeDisabledIcon;
    private ImageView strobeActiveIcon;
    private TextView strobeValueText;
    private ImageView blackOverlay;

    private ImageView stopwatchActiveIcon;
    private ImageView stopwatchInactiveIcon;
    private TextView stopwatchText;
    private RelativeLayout stopWatchLayout;
    private RelativeLayout menuLayout;

    private RelativeLayout optionsLayout;
    private ImageView menuIcon;
    /**
     * Launch counter loaded from prefs by incrementViewCounter; showRateDialog sets it to 1000,
     * and initAds treats 1000 and 1001 specially.
     */
    int viewCount;
    private ImageView ledGreenIcon;
    private ImageView ledRedIcon;
    private ImageView screenRedIcon;
    private ImageView screenGreenIcon;
    private ImageView duoRedIcon;
    private ImageView duoGreenIcon;
    private RelativeLayout adsLayout;
    /**
     * Result of shouldShowNewUserAds, read by initAds.
     */
    boolean newUser;

    /**
     * Set in onStop and cleared in onResume; while set, turnOffFlash also releases the camera
     * instead of only switching the flash off.
     */
    private boolean stopped;
    ImageView displayLightView;
    ImageView offIcon;
    ImageView onIcon;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    boolean screenOn;
    /**
     * Strobe on and off times in milliseconds. cycleStrobeMode sets both per mode, and startStrobe
     * copies them into the controller.
     */
    public int strobeOnMs = 300;
    public int strobeOffMs = 300;
    String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    AdView adView;
    /**
     * Null until processAds reads the stored choice, so onResume only rebuilds an ad once that
     * choice is known.
     */
    Boolean adsEnabled;
    /**
     * Set by initAds; onStop clears it after destroying the ad so the next onResume can build a
     * new one.
     */
    boolean adsRequested = false;
    /**
     * Static seconds left on the auto-off countdown, 0 meaning none. It selects the next preset in
     * the timer button and is counted down by CountdownTask.
     */
    public static int countdownSeconds;
    CountdownTask countdownTask;
    Timer timer;
    /**
     * Set by startTimer and cleared by the tick that finds the count at 0 or the light off.
     */
    boolean countdownRunning;
    /**
     * Holds the delayed auto-off runnable; startCountdown replaces it and turnOffAll clears its
     * callbacks.
     */
    Handler handler;
    /**
     * 0 is steady light and 1 to 3 are strobe speeds; cycleStrobeMode steps 0, 1, 2, 3 and back to
     * 0.
     */
    public int strobeMode;
    /**
     * Theme index 0 to 9, persisted, which selects the on and menu icons.
     */
    int colorIndex = 0;
    /**
     * Persisted under KEY_MENU_STATE by toggleMenu and restored in onCreate.
     */
    private boolean menuVisible;
    private boolean adsInitialized = false;


    public StrobeController strobeController;
    public LightSource lightSource = LightSource.LED;
    public LightMode lightMode;
    /**
     * Keeps surfaceCreated from attaching the old camera preview more than once.
     */
    private boolean previewSet = false;

    private CameraManager cameraManager;
    boolean flashAvailable = true;
    /**
     * Set true in DeviceCallback.onOpened and false on disconnect or error; here it only decides
     * whether a missing Camera2 device is reported.
     */
    volatile boolean cameraDeviceOpened = false;
    volatile boolean sessionReady = false;
    /**
     * Torch state on API 23+, updated by each setTorchMode call here and by torchCallback when the
     * system reports a change.
     */
    private boolean torchOn;
    private CameraDevice cameraDevice;
    private String cameraId;
    /**
     * Camera2 objects built by DeviceCallback and SessionCallback. A flash request can only be
     * sent when both the builder and the session are non-null.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraCharacteristics cameraCharacteristics;
    private SurfaceTexture surfaceTexture;
    private CameraCaptureSession captureSession;
    private SurfaceHolder surfaceHolder;
    public CameraManager.TorchCallback torchCallback;


    /**
     * Order matters: the views must be found before initColorSwitcher and the light source icons
     * use them, the counter must be incremented before shouldShowNewUserAds reads it, and the
     * camera must be set up before the strobe controller is made and the light is turned on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        strobeTimerLayout = findViewById(R.id.strobe_timer_holder);
        strobeActiveIcon = findViewById(R.id.iv_strobe_active);
        strobeDisabledIcon = findViewById(R.id.iv_strobe_disabled);
        strobeValueText = findViewById(R.id.strobe_value);
        blackOverlay = findViewById(R.id.displayLightBlack);

        colorSwitcherLayout = findViewById(R.id.rl_colorswitcher);

        stopwatchActiveIcon = findViewById(R.id.iv_stopwatch_active);
        stopwatchInactiveIcon = findViewById(R.id.iv_stopwatch_not_active);
        stopwatchText = findViewById(R.id.tv_stopwatch);
        stopWatchLayout = findViewById(R.id.stopWatchLayout);
        menuLayout = findViewById(R.id.rl_menuLayout);
        menuIcon = findViewById(R.id.iv_menu);
        optionsLayout = findViewById(R.id.rl_options);
        ledGreenIcon = findViewById(R.id.led_light_green);
        ledRedIcon = findViewById(R.id.led_light_red);
        screenGreenIcon = findViewById(R.id.screen_light_green);
        screenRedIcon = findViewById(R.id.screen_light_red);
        duoRedIcon = findViewById(R.id.duo_light_red);
        duoGreenIcon = findViewById(R.id.duo_light_green);


        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        bindTimerButton();
        // incrementViewCounter must run first: shouldShowNewUserAds reads viewCount to tell a
        // first launch, count 1, from an existing install.
        incrementViewCounter();
        newUser = shouldShowNewUserAds();
        // If the package manager query throws, flashAvailable keeps its default of true.
        try {
            flashAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception ex) {
        }


        offIcon = findViewById(R.id.off);
        onIcon = findViewById(R.id.on);
        displayLightView = findViewById(R.id.displayLight);
        initColorSwitcher();

        // API 23+ uses only the torch API, and only when the device reports a flash. Lower levels
        // go through initLegacyCamera, which opens a Camera2 device on API 21 and 22 or the old
        // Camera below that, and may set flashAvailable to false.
        if (isMarshmallow()) {
            if (flashAvailable) {
                initTorchCamera2();
            }
        } else {
            initLegacyCamera();
        }
        // Decided after the camera setup, since initLegacyCamera can clear flashAvailable.
        if (flashAvailable) {
            lightSource = LightSource.LED;
        } else {
            lightSource = LightSource.SCREEN;
        }

        // The options row holding the source buttons is only shown when there is a flash to
        // choose.
        menuVisible = Prefs.get(this, "FLASHLIGHT_ADS", "KEY_MENU_STATE", false);
        if (menuVisible) {
            strobeTimerLayout.setVisibility(View.VISIBLE);
            colorSwitcherLayout.setVisibility(View.VISIBLE);
            if (flashAvailable) {
                optionsLayout.setVisibility(View.VISIBLE);
            } else {
                optionsLayout.setVisibility(View.INVISIBLE);
            }
            trackEvent("Launch with menu", "Menu feature", "Menu visibility");
        } else {
            strobeTimerLayout.setVisibility(View.INVISIBLE);
            colorSwitcherLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.INVISIBLE);
            trackEvent("Launch without menu", "Menu feature", "Menu visibility");
        }



        updateLightSourceIcons(lightSource);
        bindLightSourceButtons();

        // On API 21+ cam is null here. The Camera2 builder and session stay null until
        // SessionCallback.onConfigured sets them and passes them to the controller.
        strobeController = StrobeController.create(cam, isLollipop(), lightSource, displayLightView, blackOverlay, this);
        if (isLollipop()) {
            strobeController.setRequestBuilder(captureRequestBuilder);
            strobeController.setCaptureSession(captureSession);
        }

        // The LED is switched on at launch. On API 23+ torchOn guards against a second
        // setTorchMode; below that, onOffTask defers the switch to the UI thread after onCreate
        // returns.
        if (flashAvailable) {
            offIcon.setVisibility(View.INVISIBLE);
            onIcon.setVisibility(View.VISIBLE);
            if (isMarshmallow()) {
                try {
                    if (!torchOn) {
                        cameraManager.setTorchMode(cameraId, true);
                        torchOn = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                new onOffTask().execute();
            }
        } else {
            // Without a flash, the screen light is shown at once only if the warning was dismissed
            // on an earlier launch; on the first launch the dialog's OK button shows it instead.
            boolean warningShown = showNoLedWarning();
            if (warningShown) {
                showScreenLight();
                if (adView != null) {
                    adView.setVisibility(View.INVISIBLE);
                }
            }
        }
        bindButtons();
        try {
            // Reports launches from the widget. An intent that cannot be read is reported as its
            // own event instead of ending onCreate with an exception.
            if (getIntent().getBooleanExtra("launchedWidget", false)) {
                trackEvent("Widget click", "Widget", "Widget");
            }
        } catch (Exception ex) {
            trackEvent("Error while read the intent", "Widget", "Widget");
        }
    }

    /**
     * Returns the stored new-user ad choice, deciding it once if none is stored yet (-1). With
     * viewCount 1, a first launch, it stores 1 and returns true; with viewCount 7 it stores 0 and
     * returns false. Later calls return the stored value, and a stored value other than -1, 0 or 1
     * yields false.
     */
    private boolean shouldShowNewUserAds() {
        boolean showAds = false;
        int storedChoice = Prefs.get(this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", -1);
        if (storedChoice == -1) {//UNDEFINED yet
            Log.d("MainActivityDebug", "This is new user for this version");
            if (viewCount <= 1) {//This is new user
                Log.d("MainActivityDebug", "First launch anyway");
                Prefs.put(this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", 1);//Set ads enabled
                showAds = true;
            } else {
                Log.d("MainActivityDebug", "Minimum seconds launch");
                Prefs.put(this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", 0);//Set ads disabled
                showAds = false;
            }

        } else if (storedChoice == 1) {
            showAds = true;
        } else if (storedChoice == 0) {
            showAds = false;
        }
        return showAds;
    }

    /**
     * Marks the light on and lights the chosen source; the last branch is SCREEN_AND_LED, which
     * lights both.
     */
    private void startLight() {
        this.lightOff = false;
        if (lightSource == LightSource.LED) {
            turnOnFlash();
        } else if (lightSource == LightSource.SCREEN) {
            showScreenLight();
        } else {
            turnOnFlash();
            showScreenLight();
        }
    }

    /**
     * Does not set lightOff itself: turnOffFlash sets it on the LED paths, and turnOffAll sets it
     * before calling here.
     */
    private void stopLight() {
        if (lightSource == LightSource.LED) {
            turnOffFlash();
        } else if (lightSource == LightSource.SCREEN) {
            hideScreenLight();
        } else {
            hideScreenLight();
            turnOffFlash();
        }
    }

    /**
     * Off path for API 23+. cameraDevice is only set by DeviceCallback, which this path never
     * opens, so initTorchCamera2 rescans the camera list whenever that device is absent. torchOn
     * skips the call when the torch is already off, and setTorchMode failures are only printed.
     */
    private void turnOffTorch() {
        if (cameraDevice == null || cameraId == null) {
            initTorchCamera2();
        }
        try {
            if (torchOn) {
                cameraManager.setTorchMode(cameraId, false);
                torchOn = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches the LED off with the stack for the API level and, after onStop, also releases the
     * camera. lightOff is set first so that SessionCallback, the countdown tick and
     * surfaceDestroyed see the light as off even if the rest throws.
     */
    private void turnOffFlash() {
        this.lightOff = true;
        try {
            if (isMarshmallow()) {
                turnOffTorch();
            } else {
                if (isLollipop()) {
                    // On API 21 and 22 a single capture with FLASH_MODE_OFF replaces the torch
                    // request. Without both a builder and a session there is nothing to switch
                    // off, so the case is only reported.
                    if (captureRequestBuilder != null && captureSession != null) {
                        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                        captureSession.capture(captureRequestBuilder.build(), null, null);
                    } else {
                        Log.d("MainActivityDebug", "mBuilder/mSession == null at ON button");
                        trackEvent("mBuilder/mSession == null at ON button", "Warning", "Warning");
                    }
                } else {
                    // Both branches set FLASH_MODE_OFF; the second one also reports a device that
                    // does not list that mode.
                    if (supportedFlashModes != null && supportedFlashModes.contains("off")) {
                        paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        trackDeviceEvent("Off clicked/no OFF mode");
                    }
                    cam.setParameters(paramsFlash);
                    try {
                        // Reads the parameters back to report a device that ignored the off
                        // request.
                        if (!cam.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            trackEvent("Not off! Flashlight must be off, but on", "IMPORTANT!!!", "IMPORTANT ERROR");
                        }
                    } catch (Exception ex) {
                        trackEvent("Error while check NOT OFF", "IMPORTANT!!!", "IMPORTANT ERROR");
                    }
                }
            }
            // After onStop the camera is also released. The next turnOnFlash or onOffTask reopens
            // it, because cam or cameraDevice is then null.
            if (this.stopped) {
                if (!isLollipop()) {
                    try {
                        if(paramsFlash!=null) {
                            if (supportedFlashModes != null && supportedFlashModes.contains("off")) {
                                paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            } else {
                                paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            }
                        }
                    } catch (Exception ex) {
                        trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
                    }
                    // Below API 21 the old camera is stopped, released and nulled in that order,
                    // so a later turn-on goes through initLegacyCamera again.
                    if (cam != null) {
                        cam.stopPreview();
                        cam.release();
                        cam = null;
                    }
                } else {
                    try {
                        closeCamera2();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure above falls back to releasing the camera outright: Camera2 through
            // releaseCamera2, or the old camera after forcing the off mode. Either way, the next
            // turn-on finds a null handle and reopens the camera.
            Log.d("MainActivityDebug", "Exception while off");
            trackException(ex, true);
            if (isLollipop()) {
                trackCameraState("While off A6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                try {
                    releaseCamera2();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                logErrorDetails(ex, "Exception while off", isLollipop(), cam == null, paramsFlash == null);
                try {
                    if(paramsFlash!=null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains("off")) {
                            paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception modeException) {
                    trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
                }
                Log.d("MainActivityDebug", "cam == null ? " + (cam == null));
                if (cam != null) {
                    Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            }
        }
    }

    /**
     * Lights the LED with the stack for the API level, first reopening the camera if an earlier
     * release left it null. It does not touch lightOff; startLight sets that.
     */
    private void turnOnFlash() {
        if (isMarshmallow()) {
            if (cameraDevice == null || cameraId == null) {
                initTorchCamera2();
            }
            try {
                if (!torchOn) {
                    cameraManager.setTorchMode(cameraId, true);
                    torchOn = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (isLollipop()) {
            // On API 21 and 22 a null device means it was released or never opened.
            // initLegacyCamera reopens it asynchronously, so the session is still null just after
            // and nothing is sent here; SessionCallback.onConfigured lights the torch later,
            // because lightOff is already false.
            if (cameraDevice == null) {
                Log.d("MainActivityDebug", "mCameraDevice == null at OFF button");
                if (cameraDeviceOpened) {
                    trackCameraState("While ON mCD Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                }
                initLegacyCamera();
            }
            if (captureRequestBuilder != null && captureSession != null) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                try {
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            } else {
                if (sessionReady) {
                    trackCameraState("While ON mB&mS Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                }
            }
        } else {
            // Old Camera: prefers "torch", then "on". A device listing neither is reported and
            // still gets torch mode.
            if (cam == null) {
                Log.d("MainActivityDebug", "WARNING! cam == null while ON");
                trackDeviceEvent("cam == null while on");
                initLegacyCamera();
            }
            if (supportedFlashModes != null && supportedFlashModes.contains("torch")) {
                paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (supportedFlashModes != null && supportedFlashModes.contains("on")) {
                paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else {
                trackDeviceEvent("No TORCH mode while On");
                paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            cam.setParameters(paramsFlash);
        }
    }

    /**
     * Flips the menu rows and persists the new state under the same key that onCreate reads.
     */
    private void toggleMenu() {
        trackEvent("Menu clicked", "Menu feature", "Menu visibility");
        if (menuVisible) {
            strobeTimerLayout.setVisibility(View.INVISIBLE);
            colorSwitcherLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.INVISIBLE);
            menuVisible = false;
            Prefs.put(this, "FLASHLIGHT_ADS", "KEY_MENU_STATE", false);
            trackEvent("Menu hide", "Menu feature", "Menu visibility");
        } else {
            strobeTimerLayout.setVisibility(View.VISIBLE);
            colorSwitcherLayout.setVisibility(View.VISIBLE);
            if (flashAvailable) {
                optionsLayout.setVisibility(View.VISIBLE);
            } else {
                optionsLayout.setVisibility(View.INVISIBLE);
            }
            menuVisible = true;
            Prefs.put(this, "FLASHLIGHT_ADS", "KEY_MENU_STATE", true);
            trackEvent("Menu show", "Menu feature", "Menu visibility");
        }
    }

    /**
     * Steps strobeMode 0, 1, 2, 3 and back to 0, setting on/off times of 600/200, 350/200 and
     * 160/160 ms for modes 1 to 3. Only the step into mode 1 starts the strobe thread, and only
     * while the light is on. Modes 2 and 3 change the times of a running controller in place, and
     * leaving mode 3 stops the strobe, passing whether the light is on.
     */
    private void cycleStrobeMode() {
        if (strobeMode == 3) {
            trackScreen("Flashlight After Strobe");
            lightMode = LightMode.FLASHLIGHT;
            strobeMode = 0;
            stopStrobe(!lightOff);
        } else if (strobeMode == 2) {
            trackScreen("Strobe mode 3");
            strobeMode = 3;
            // Both the controller and the fields are updated: the controller for a strobe that is
            // already running, and the fields for the next startStrobe, which copies them over.
            if (strobeController != null) {
                strobeController.onDurationMs = 160;
                strobeController.offDurationMs = 160;
            }
            strobeOnMs = 160;
            strobeOffMs = 160;
        } else if (strobeMode == 1) {
            trackScreen("Strobe mode 2");
            strobeMode = 2;
            if (strobeController != null) {
                strobeController.onDurationMs = 350;
                strobeController.offDurationMs = 200;
            }
            strobeOnMs = 350;
            strobeOffMs = 200;
        } else if (strobeMode == 0) {
            trackScreen("Strobe mode 1");
            lightMode = LightMode.STROBE;
            strobeMode = 1;
            if (strobeController != null) {
                strobeController.onDurationMs = 600;
                strobeController.offDurationMs = 200;
                // Hands the current torch state to the controller before it starts toggling.
                strobeController.setTorchOn(torchOn);
            }
            strobeOnMs = 600;
            strobeOffMs = 200;
            if (!lightOff) {
                strobeDisabledIcon.setVisibility(View.INVISIBLE);
                strobeActiveIcon.setVisibility(View.VISIBLE);
                startStrobe();
            }
        }
        // Shows the mode number, which is 0 when the strobe is off.
        strobeValueText.setText("" + strobeMode);
    }


    /**
     * Brings the controller up to date with the current source and camera objects, which may have
     * been reopened since it was made. It then clears the stop flag, copies the durations and runs
     * the controller on a new thread; each call starts another thread.
     */
    private void startStrobe() {
        trackEvent("Start Strobe", "Strobe", "Strobe");
        if (strobeController == null) {
            strobeController = StrobeController.create(cam, isLollipop(), lightSource, displayLightView, blackOverlay, this);
            strobeController.setRequestBuilder(captureRequestBuilder);
            strobeController.setCaptureSession(captureSession);
        } else {
            strobeController.setLightSource(lightSource);
            strobeController.setCamera(cam);
            strobeController.setCaptureSession(captureSession);
            strobeController.setRequestBuilder(captureRequestBuilder);
        }
        strobeController.stopRequested = false;
        strobeController.onDurationMs = strobeOnMs;
        strobeController.offDurationMs = strobeOffMs;
        new Thread(strobeController).start();
        setStrobeIcon(true);
    }

    /**
     * Binds the three source buttons. The LED button leaves the current light untouched and only
     * changes what the next start uses; the screen and duo buttons also change what is lit while
     * the light is on.
     */
    private void bindLightSourceButtons() {
        ledRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Led light button", "Features", "Light Source");
                lightSource = LightSource.LED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Restores the full icon opacity that showScreenLight lowered to 20.
                    // setImageAlpha exists from API 16, so older levels use setAlpha.
                    onIcon.setImageAlpha(255);
                } else {
                    onIcon.setAlpha(255);
                }
                if (strobeController != null) {
                    strobeController.setLightSource(lightSource);
                }
                updateLightSourceIcons(LightSource.LED);

            }
        });

        screenRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Screen light button", "Features", "Light Source");
                // While lit, the strobe is moved to the screen before the flash is turned off, so
                // the controller stops driving the LED.
                if (!lightOff) {
                    if (lightMode == LightMode.STROBE && strobeController != null) {
                        strobeController.setLightSource(LightSource.SCREEN);
                    }
                    turnOffFlash();
                    // turnOffFlash marks the light off, but the screen light keeps it on.
                    lightOff = false;
                    showScreenLight();
                }
                lightSource = LightSource.SCREEN;
                updateLightSourceIcons(LightSource.SCREEN);
            }
        });
        duoRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Duo Light Button", "Features", "Light Source");
                // Turning on the screen is enough when the LED is already lit. If only the screen
                // is lit, just the source changes here, and the LED is lit at the next startLight.
                if (lightSource == LightSource.LED && !lightOff) {
                    showScreenLight();
                }
                lightSource = LightSource.SCREEN_AND_LED;
                if (strobeController != null) {
                    strobeController.setLightSource(lightSource);
                }
                updateLightSourceIcons(LightSource.SCREEN_AND_LED);
            }
        });
    }

    /**
     * Shows the green icon for the selected source and the red one for each other source. The
     * click listeners sit on the red icons, so hiding the selected source's red icon keeps it from
     * being chosen again.
     */
    private void updateLightSourceIcons(LightSource source) {
        switch (source) {
            case LED:
                ledGreenIcon.setVisibility(View.VISIBLE);
                ledRedIcon.setVisibility(View.INVISIBLE);
                screenGreenIcon.setVisibility(View.INVISIBLE);
                screenRedIcon.setVisibility(View.VISIBLE);
                duoRedIcon.setVisibility(View.VISIBLE);
                duoGreenIcon.setVisibility(View.INVISIBLE);
                break;
            case SCREEN:
                ledGreenIcon.setVisibility(View.INVISIBLE);
                ledRedIcon.setVisibility(View.VISIBLE);
                screenGreenIcon.setVisibility(View.VISIBLE);
                screenRedIcon.setVisibility(View.INVISIBLE);
                duoRedIcon.setVisibility(View.VISIBLE);
                duoGreenIcon.setVisibility(View.INVISIBLE);
                break;
            case SCREEN_AND_LED:
                ledGreenIcon.setVisibility(View.INVISIBLE);
                ledRedIcon.setVisibility(View.VISIBLE);
                screenGreenIcon.setVisibility(View.INVISIBLE);
                screenRedIcon.setVisibility(View.VISIBLE);
                duoRedIcon.setVisibility(View.INVISIBLE);
                duoGreenIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Maps theme index 0 to 9 to its on-button drawable; any other index falls back to the
     * drawable for index 0.
     */
    private Drawable getOnIcon(int index) {
        Drawable icon;
        switch (index) {
            case 0:
                icon = ContextCompat.getDrawable(this, R.drawable.poweron_new);
                break;
            case 1:
                icon = ContextCompat.getDrawable(this, R.drawable.on1);
                break;
            case 2:
                icon = ContextCompat.getDrawable(this, R.drawable.on2);
                break;
            case 3:
                icon = ContextCompat.getDrawable(this, R.drawable.on3);
                break;
            case 4:
                icon = ContextCompat.getDrawable(this, R.drawable.on4);
                break;
            case 5:
                icon = ContextCompat.getDrawable(this, R.drawable.on5);
                break;
            case 6:
                icon = ContextCompat.getDrawable(this, R.drawable.on6);
                break;
            case 7:
                icon = ContextCompat.getDrawable(this, R.drawable.on7);
                break;
            case 8:
                icon = ContextCompat.getDrawable(this, R.drawable.on8);
                break;
            case 9:
                icon = ContextCompat.getDrawable(this, R.drawable.on9);
                break;
            default:
                icon = ContextCompat.getDrawable(this, R.drawable.poweron_new);
        }
        return icon;
    }

    /**
     * Fades the full-screen light view in over 400 ms, making it visible when the animation
     * starts. It also dims the on icon to alpha 20 of 255, sets full window brightness and hides
     * the ad. Only views change here; lightOff is left alone.
     */
    private void showScreenLight() {
        offIcon.setVisibility(View.INVISIBLE);
        onIcon.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                displayLightView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(400);
        displayLightView.startAnimation(animation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            onIcon.setImageAlpha(20);
        } else {
            onIcon.setAlpha(20);
        }
        setScreenBrightness(1.0f);
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades the light view out over 200 ms and sets it to GONE only when the animation ends. A
     * brightness of -1 returns the window to the preferred screen brightness, and the ad is shown
     * again.
     */
    private void hideScreenLight() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                displayLightView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200);
        displayLightView.startAnimation(animation);
        setScreenBrightness(-1.0f);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Affects this window only; setAttributes is what makes the window pick up the edited
     * brightness.
     */
    private void setScreenBrightness(float value) {
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.screenBrightness = value;
        this.getWindow().setAttributes(layoutParams);
    }

    /**
     * The off icon turns the light on and the on icon turns everything off; the two icons swap
     * visibility to show the state.
     */
    private void bindButtons() {
        offIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the screen awake while either icon is shown, since either one may be the
                // visible one.
                onIcon.setKeepScreenOn(true);
                offIcon.setKeepScreenOn(true);
                menuIcon.setImageDrawable(getMenuIcon(colorIndex));
                offIcon.setVisibility(View.INVISIBLE);
                onIcon.setVisibility(View.VISIBLE);
                try {
                    startLight();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A countdown preset and a strobe mode that were chosen while the light was off
                // both start here.
                if (lightMode == LightMode.STROBE || countdownSeconds > 0) {
                    if (countdownSeconds > 0) {
                        startCountdown();
                    }
                    if (lightMode == LightMode.STROBE) {
                        startStrobe();
                    }
                }
            }

        });
        onIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffAll();
            }
        });
    }

    /**
     * Turns off every light and mode. lightOff is set first, so the next CountdownTask tick
     * cancels its timer. Then the auto-off runnable is removed, the strobe is stopped and the
     * light source is switched off.
     */
    private void turnOffAll() {
        lightOff = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (lightMode == LightMode.STROBE) {
            stopStrobe(false);
        }
        stopLight();
        // The rate dialog appears on a turn-off while viewCount is 3 to 999. showRateDialog sets
        // the count to 1000, so the dialog appears only once.
        if (viewCount > 2 && viewCount < 1000) {
            showRateDialog();
        }
        // Sets a fixed menu drawable instead of the theme one; the next turn-on restores the theme
        // icon.
        menuIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.menu_3));
        onIcon.setVisibility(View.INVISIBLE);
        offIcon.setVisibility(View.VISIBLE);
        setStopwatchIcon(false);
        // A running countdown is cleared to 0, both in the field and on the display.
        if (countdownRunning) {
            updateTimerText(0);
            countdownSeconds = 0;
        }
    }

    /**
     * Restores the saved theme and binds the switcher, which steps the index from 0 to 9 and wraps
     * 9 back to 0. Each step is saved before the icons change.
     */
    private void initColorSwitcher() {
        colorIndex = Prefs.get(this, "FLASHLIGHT_ADS", "COLOR_NUMBER_KEY", 0);
        onIcon.setImageDrawable(getOnIcon(colorIndex));
        menuIcon.setImageDrawable(getMenuIcon(colorIndex));
        trackEvent("Launch color #" + colorIndex, "Feature", "Color");
        colorSwitcherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Switch color", "Feature", "Color");
                colorIndex++;
                if (colorIndex > 9) {
                    colorIndex = 0;
                }
                Prefs.put(FlashlightActivity.this, "FLASHLIGHT_ADS", "COLOR_NUMBER_KEY", colorIndex);
                onIcon.setImageDrawable(getOnIcon(colorIndex));
                menuIcon.setImageDrawable(getMenuIcon(colorIndex));
            }
        });
    }

    /**
     * While the light is on, a tap raises the countdown to the next preset above the current value
     * and restarts it. For example, 0 or 1 to 8 become 10, 9 to 18 become 20, 45 becomes 60, and
     * 179 or more gains 60. While the light is off, a tap cycles 0, 10, 20, 40, 60, 120, 180 and
     * back to 0, and leaves any other value as it is.
     */
    private void bindTimerButton() {
        stopWatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lightOff) {//Add time
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 9) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 19) {
                        countdownSeconds = 20;
                    } else if (countdownSeconds < 39) {
                        countdownSeconds = 40;
                    } else if (countdownSeconds < 59) {
                        countdownSeconds = 60;
                    } else if (countdownSeconds < 119) {
                        countdownSeconds = 120;
                    } else if (countdownSeconds < 179) {
                        countdownSeconds = 180;
                    } else if (countdownSeconds >= 179) {
                        countdownSeconds += 60;
                    }
                    startCountdown();
                    trackEvent("Add countdown time when counting", "Countdown", "Countdown time update");
                } else {//Change appropriate time
                    Log.d("MainActivityDebug", "Clicked timer value == " + countdownSeconds);
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds == 10) {
                        countdownSeconds = 20;
                    } else if (countdownSeconds == 20) {
                        countdownSeconds = 40;
                    } else if (countdownSeconds == 40) {
                        countdownSeconds = 60;
                    } else if (countdownSeconds == 60) {
                        countdownSeconds = 120;
                    } else if (countdownSeconds == 120) {
                        countdownSeconds = 180;
                    } else if (countdownSeconds == 180) {
                        countdownSeconds = 0;
                    }
                }
                updateTimerText(countdownSeconds);
            }
        });
    }

    /**
     * Restarts both parts of the countdown: the one-second display timer and a delayed runnable
     * that turns everything off. Removing earlier callbacks first means only the latest deadline
     * fires; 60 s posts the runnable 60000 ms ahead.
     */
    private void startCountdown() {
        if (!countdownRunning) {
            trackEvent("Countdown started", "Countdown", "Countdown action");
        }
        setStopwatchIcon(true);
        startTimer();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Runnable stopLightTask = new Runnable() {

            @Override
            public void run() {
                trackEvent("Turn off by countdown", "Countdown", "Countdown action");
                stopStrobe(false);
                turnOffAll();
            }
        };
        handler = new Handler();
        handler.postDelayed(stopLightTask, countdownSeconds * 1000);
    }

    /**
     * Releases the LED before the activity finishes. It stops the strobe, then either turns off
     * the API 23 torch and drops the callback and manager, or releases the old camera below API
     * 21. On API 21 and 22 the Camera2 device is closed later in onDestroy.
     */
    @Override
    public void onBackPressed() {
        if (this.strobeController != null) {
            this.strobeController.stop(false, torchOn);
        }
        try {
            if (isMarshmallow()) {
                try {
                    if (cameraManager != null && cameraId != null) {
                        if (torchOn) {
                            cameraManager.setTorchMode(cameraId, false);
                            torchOn = false;
                        }
                        cameraManager.unregisterTorchCallback(torchCallback);
                        // A null manager makes onResume rebuild it through initTorchCamera2.
                        cameraManager = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (!isLollipop()) {
                try {
                   if(paramsFlash!=null) {
                       if (supportedFlashModes != null && supportedFlashModes.contains("off")) {
                           paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                       } else {
                           paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                       }
                   }
                } catch (Exception ex) {
                    trackEvent("NO OFF_MODE in LIST" + supportedFlashModes, "Important!!!", "Error");
                }
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                    paramsFlash = null;
                    Log.d("MainActivityDebug", " CAM = NULL");
                }

            }
        } catch (Exception ex) {
            trackEvent("A<6 " + ex, "Error on BackPressed", "Error while off");
        }
        super.onBackPressed();
    }

    /**
     * Destroys the ad and releases the LED per API level as onBackPressed does, except that on API
     * 23+ the torch callback is only unregistered when the torch was still on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivityDebug", "onDestroy()");
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ex) {
        }
        if (isMarshmallow()) {
            try {
                if (torchOn && cameraManager != null && cameraId != null) {
                    cameraManager.setTorchMode(cameraId, false);
                    torchOn = false;
                    cameraManager.unregisterTorchCallback(torchCallback);
                    cameraManager = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!isLollipop()) {
            try {
                if(paramsFlash!=null) {
                    if (supportedFlashModes != null && supportedFlashModes.contains("off")) {
                        paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
            } catch (Exception ex) {
                trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
            }
            Log.d("MainActivityDebug", "cam == null ? " + (cam == null));
            if (cam != null) {
                Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                cam.stopPreview();
                cam.release();
                cam = null;
            }
        } else {
            try {
                Log.d("MainActivityDebug", "onDestroy() Close camera Android 6");
                closeCamera2();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs after each resume: fades the menu in on API 23+, reports the install period, requests
     * ads once and binds the two strobe icons.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("MainActivityDebug", "onPostResume()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // A 30-second fade from 0.9 to 1.0 alpha, which setFillAfter keeps in place after it
            // ends.
            Animation animation = new AlphaAnimation(0.9f, 1.0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(30000);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    menuLayout.setAlpha(1);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setFillAfter(true);
            menuLayout.startAnimation(animation);
        }

        // The start date is stored only once, and the string "null" marks that it has not been
        // stored yet. Installs with more than two launches by then get a fixed earlier date; newer
        // ones get today's date as yyyy-MM-dd.
        String start = Prefs.get(this, "FLASHLIGHT_ADS", "KEY_START_DATE", "null");
        if (start.equals("null")) {
            int launchCount = Prefs.get(this, "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 0);
            if (launchCount > 2) {
                start = "2017-01-01";
                Prefs.put(this, "FLASHLIGHT_ADS", "KEY_START_DATE", start);
            } else {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                start = df.format(c.getTime());
                Prefs.put(this, "FLASHLIGHT_ADS", "KEY_START_DATE", start);
            }
        }
        trackPeriod(start);
        try {
            // Skipped once either flag is set: initAds leaves adsRequested true, and processAds
            // leaves adsInitialized true when ads are off.
            if (!adsInitialized && !adsRequested) {
                processAds();
            }
        } catch (Exception ex) {
            trackException(ex, false);
        }

        // Both strobe icons cycle the mode; setStrobeIcon and cycleStrobeMode keep only one of
        // them visible.
        strobeDisabledIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Strobe Mode", "Change Mode", "Mode");
                cycleStrobeMode();
            }
        });
        strobeActiveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From mode 3 the next step returns to steady light.
                if (strobeMode == 3) {
                    trackScreen("Flashlight Mode");//End of strobe
                }
                cycleStrobeMode();
            }
        });
    }

    private void setStopwatchIcon(boolean isActive) {
        if (isActive) {
            stopwatchActiveIcon.setVisibility(View.VISIBLE);
            stopwatchInactiveIcon.setVisibility(View.INVISIBLE);
        } else {
            stopwatchActiveIcon.setVisibility(View.INVISIBLE);
            stopwatchInactiveIcon.setVisibility(View.VISIBLE);
        }
    }

    private void setStrobeIcon(boolean isActive) {
        if (isActive) {
            strobeDisabledIcon.setVisibility(View.INVISIBLE);
            strobeActiveIcon.setVisibility(View.VISIBLE);
        } else {
            strobeDisabledIcon.setVisibility(View.VISIBLE);
            strobeActiveIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows whole minutes, rounded down, from 60 s up: 150 shows "2m", 45 shows "45s" and 0 shows
     * "00s".
     */
    private void updateTimerText(int val) {
        if (val == 0) {
            stopwatchText.setText("00s");
        } else if (val < 60) {
            stopwatchText.setText(val + "s");
        } else {
            stopwatchText.setText(val / 60 + "m");
        }
    }

    /**
     * If the light stays on in the background, a partial wake lock keeps the CPU running: for the
     * countdown plus 20 s when one is running (60 s left gives 80000 ms), otherwise for 10
     * minutes. With the light off, the lock is released and the LED camera is given up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivityDebug", "onStop()");
        stopped = true;
        try {
            // The ad is destroyed when the light is off or a countdown is running; clearing
            // adsRequested lets onResume create a new one.
            if ((lightOff || countdownRunning) && adView != null) {
                adsRequested = false;
                adView.destroy();
            }
        } catch (Exception ex) {

        }
        if (!lightOff) {
            // The lock is created once and reused. An acquire with a timeout releases itself when
            // the time runs out, and onResume releases it sooner.
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyBestFlashlight");
            }
            if (countdownRunning) {
                wakeLock.acquire(countdownSeconds * 1000 + 20000);
            } else {
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }

        } else {
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ex) {

            }

        }
        if (lightOff) {
            // Same release as onBackPressed on API 23+ and below API 21; on API 21 and 22 the
            // Camera2 device is closed through closeCamera2.
            if (isMarshmallow()) {
                try {
                    if (torchOn) {
                        cameraManager.setTorchMode(cameraId, false);
                        torchOn = false;
                    }
                    cameraManager.unregisterTorchCallback(torchCallback);
                    cameraManager = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (!isLollipop()) {
                try {
                    if(paramsFlash!=null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains("off")) {
                            paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception ex) {
                    trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
                }
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            } else {
                try {
                    closeCamera2();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Undoes onStop: clears stopped, rebuilds a destroyed ad, drops the wake lock, rechecks for a
     * flash and rebinds the on and off buttons if they were lost. On API 23+ it also rebuilds the
     * torch manager and callback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivityDebug", "onResume()");
        this.stopped = false;
        if (adsEnabled != null && !adsRequested) {
            if (adsEnabled) {
                Log.d("MainActivityDebug", "init ad @ onResume()");
                initAds();
            }
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        // A flash can be found here but not lost: the check only runs while flashAvailable is
        // false.
        if (!flashAvailable) {
            flashAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
        try {
            if (offIcon == null || onIcon == null || displayLightView == null) {
                offIcon = findViewById(R.id.off);
                onIcon = findViewById(R.id.on);
                displayLightView = findViewById(R.id.displayLight);
            }
            // hasOnClickListeners exists from API 15, so below that the buttons are rebound on
            // every resume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (!onIcon.hasOnClickListeners() || !offIcon.hasOnClickListeners()) {
                    bindButtons();
                }
            } else {
                bindButtons();
            }
        } catch (Exception ex) {
            trackEvent("IMPORTANT EXCEPTION AT RESUME", "ERROR!!!!", "ERROR!!!!!");
        }
        // onStop and onBackPressed null the manager, so it is rebuilt here before the callback is
        // registered.
        if (isMarshmallow()) {
            if (this.cameraManager == null) {
                initTorchCamera2();
            }
            // A new callback is registered on every resume, in place of the previous one, which
            // onStop leaves registered while the light is on. It keeps torchOn matching the system
            // torch state, including changes made by other apps.
            if (torchCallback != null) {
                cameraManager.unregisterTorchCallback(torchCallback);
            }
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    torchOn = enabled;
                    Log.d("MainActivityDebug", "TORCH MODE SWITCH : " + enabled);
                }
            };
            cameraManager.registerTorchCallback(torchCallback, null);
        }
    }

    /**
     * Maps theme index 0 to 9 to its menu drawable; other values fall back to the on-button
     * drawable for index 0.
     */
    private Drawable getMenuIcon(int index) {
        Drawable icon;
        switch (index) {
            case 0:
                icon = ContextCompat.getDrawable(this, R.drawable.menu_green);
                break;
            case 1:
                icon = ContextCompat.getDrawable(this, R.drawable.menu1);
                break;
            case 2:
                icon = ContextCompat.getDrawable(this, R.drawable.menu2);
                break;
            case 3:
                icon = ContextCompat.getDrawable(this, R.drawable.menu3);
                break;
            case 4:
                icon = ContextCompat.getDrawable(this, R.drawable.menu4);
                break;
            case 5:
                icon = ContextCompat.getDrawable(this, R.drawable.menu5);
                break;
            case 6:
                icon = ContextCompat.getDrawable(this, R.drawable.menu6);
                break;
            case 7:
                icon = ContextCompat.getDrawable(this, R.drawable.menu7);
                break;
            case 8:
                icon = ContextCompat.getDrawable(this, R.drawable.menu8);
                break;
            case 9:
                icon = ContextCompat.getDrawable(this, R.drawable.menu9);
                break;
            default:
                icon = ContextCompat.getDrawable(this, R.drawable.poweron_new);
        }
        return icon;
    }

    /**
     * Replaces any running timer with a new one that first ticks one second from now and then
     * every second. A cancelled Timer cannot be scheduled again, which is why a new one is made
     * each time.
     */
    public void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        countdownTask = new CountdownTask();
        timer.schedule(countdownTask, 1000, 1000);
        countdownRunning = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Attaches the old camera preview the first time both the camera and the surface exist; after
     * that, previewSet blocks another attach, even for a recreated surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        try {
            if (cam != null && !previewSet) {
                cam.setPreviewDisplay(surfaceHolder);
                previewSet = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With the light off, stops the old camera preview and forgets the holder; with the light on,
     * both are left in place.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (lightOff) {
            if (cam != null) {
                try {
                    cam.stopPreview();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            surfaceHolder = null;
        }
    }

    /**
     * Resets the strobe icon and tells the controller to stop, passing the given flag and the
     * current torch state.
     */
    private void stopStrobe(boolean showScreenLight) {
        trackEvent("Stop Strobe", "Strobe", "Strobe");
        setStrobeIcon(false);
        if (this.strobeController != null) {
            this.strobeController.stop(showScreenLight, torchOn);
        }
    }


    /**
     * Ticks on the Timer thread but does its work on the UI thread, where it touches views and
     * fields that the click handlers also use. Each tick takes one second off and redraws; a tick
     * that finds 0 or the light off cancels the timer instead. The actual turn-off comes from the
     * handler posted in startCountdown, not from this tick.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            System.out.println("Timer: " + countdownSeconds);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countdownSeconds != 0 && !lightOff) {
                        countdownSeconds--;
                        updateTimerText(countdownSeconds);
                    } else {
                        timer.cancel();
                        countdownRunning = false;
                    }
                }
            });
        }
    }

    private void initAds() {
        boolean userGroup = Prefs.get(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_NEW_USER", false);
        // Users of the new-user group wait a few launches before seeing ads
        if (!newUser && (viewCount <= 5 || viewCount >= 1000) && viewCount < 1002 && userGroup) {
            // With the flag set and newUser false, viewCount 4 waits, 6 gets an ad, 1000 and 1001
            // wait again, and 1002 gets one.
            trackScreen("FLASHLIGHT_ADS_PENDING");
        } else {
            trackScreen("FLASHLIGHT_ADS");
            // The banner is built in code and added to the layout's ad container.
            adsLayout = findViewById(R.id.relativeLayoutAds);
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            adsLayout.addView(adView);
            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("9608703627C3E797CB5552922418A707")
                    .addTestDevice("73A49FF9775C3F95CB727E5FE0A760D5")
                    .addTestDevice("DB0C4E95051B581274ECEBCC2EA52A9F")
                    .addTestDevice("C13CD5C76AA13CB20BDD7994B39688A7")
                    .addTestDevice("88DB61268750BFAC74A3EC1C5DAA7D02")
                    .build();
            adView.loadAd(adRequest);
        }
        // Set on both branches, so onResume does not call this again until onStop clears it.
        // adsInitialized is cleared here, so the check in onPostResume then rests on adsRequested.
        adsRequested = true;
        adsInitialized = false;
    }

    /**
     * Sends the stored start date as custom dimension 1 on an event hit with no category or action
     * set.
     */
    private void trackPeriod(String start) {
        Analytics app = (Analytics) getApplication();
        Tracker tracker = app.getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCustomDimension(1, start).build());
    }

    /**
     * doInBackground does nothing, so the task only defers onPostExecute to the UI thread after
     * onCreate returns. onPostExecute marks the light on and lights the LED with Camera2 on API 21
     * and 22, or with the old camera below that, reopening the camera if needed.
     */
    private class onOffTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            try {
                lightOff = false;
                if (isLollipop()) {
                    if (cameraDevice == null) {
                        if (cameraDeviceOpened) {
                            Log.d("MainActivityDebug", "WARNING! mCameraDevice == null at first launch");
                            trackCameraState("First launch mCD Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                        }
                        initLegacyCamera();
                    }
                    // If the session is not configured yet, nothing is sent here;
                    // SessionCallback.onConfigured lights the torch once it is, because lightOff
                    // is now false.
                    if (captureRequestBuilder != null && captureSession != null) {
                        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                        captureSession.capture(captureRequestBuilder.build(), null, null);
                    } else {
                        if (sessionReady) {
                            trackCameraState("First launch mB&mS Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                        }
                    }
                } else {
                    if (cam == null) {
                        Log.d("MainActivityDebug", "WARNING! cam == null at first launch");
                        trackDeviceEvent("cam == null first launch");
                        initLegacyCamera();
                    }
                    if (supportedFlashModes != null && supportedFlashModes.contains("torch")) {
                        paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (supportedFlashModes != null && supportedFlashModes.contains("on")) {
                        paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        trackDeviceEvent("No TORCH mode while First launch");
                        paramsFlash.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    cam.setParameters(paramsFlash);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                trackException(ex, true);
                logErrorDetails(ex, "Exception first launch", isLollipop(), cam == null, paramsFlash == null);
            }

        }
    }

    /**
     * Avoids repeating the maker when the model string already starts with it. Maker "xy" with
     * model "xy z9" gives "Xy Z9", and with model "z9" gives "Xy z9". The prefix check is
     * case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input is returned as given.
     */
    private static String capitalizeWords(String s) {
        if (!TextUtils.isEmpty(s)) {
            StringBuilder builder = new StringBuilder();
            // Uppercase the first letter of each whitespace-separated word.
            boolean capitalizeNext = true;
            for (char c : s.toCharArray()) {
                if (capitalizeNext && Character.isLetter(c)) {
                    builder.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                } else {
                    if (Character.isWhitespace(c)) {
                        capitalizeNext = true;
                    }
                    builder.append(c);
                }
            }
            // Result to string.
            s = builder.toString();
        }
        return s;
    }

    /**
     * Stops saving at 10000, so the stored count never goes above that.
     */
    private void incrementViewCounter() {
        viewCount = Prefs.get(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 0);
        viewCount++;
        if (viewCount < 10000) {
            Prefs.put(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", viewCount);
        }

    }

    /**
     * Saves a launch count of 1000 before showing the dialog, which closes the window in
     * turnOffAll and affects the check in initAds. The positive button carries the dislike text
     * and opens the feedback mail; the negative button carries the rating text and opens the store
     * page.
     */
    private void showRateDialog() {
        viewCount = 1000;
        Prefs.put(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", viewCount);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.rate_content));
        builder.setTitle(getResources().getString(R.string.rate_title));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stars);
        builder.setNeutralButton(getResources().getString(R.string.rate_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the neutral choice is saved to prefs.
                        Prefs.put(FlashlightActivity.this, "FLASHLIGHT_ADS", "APP_RATE_SELECTED_BUTTON", "NEUTRAL");
                        dialog.dismiss();
                        trackEvent("No,Thanks", "CustomRate", "CustomRate");
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.rate_dislike), new FeedbackListener());

        builder.setNegativeButton(getResources().getString(R.string.rate_5stars), new RateListener());

        builder.create().show();
    }

    /**
     * Opens this app's store listing, built from the package name, through a view intent.
     */
    class RateListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            trackEvent("RateIt5Stars", "CustomRate", "CustomRate");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
            startActivity(i);
            dialog.cancel();
        }
    }

    /**
     * Offers a chooser of mail apps with a prefilled subject. If no app can handle it, the
     * exception is ignored and the dialog still closes.
     */
    class FeedbackListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            trackEvent("DislikeIt", "CustomRate", "CustomRate");
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:feedback@example.com"));
            email.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Flashlight net.alsanex.flashlightled");
            email.putExtra(Intent.EXTRA_TEXT, "");
            try {
                startActivity(Intent.createChooser(email, getApplicationContext().getResources().getString(R.string.rate_dislike_thanks)));
            } catch (ActivityNotFoundException ex) {
            }
            dialog.cancel();
        }
    }

    /**
     * Stored choice written by enableAds; false when none is stored.
     */
    private boolean areAdsEnabled() {
        return Prefs.get(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_ENABLED", false);
    }

    /**
     * True once an ad decision has been stored for this install.
     */
    public boolean isAdsRequestDone() {
        return Prefs.get(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_REQUEST_DONE", false);
    }

    /**
     * Turns ads on for an install with no stored ad decision, puts it in the new-user group read
     * by initAds and records that the decision is made. It then re-enters processAds, which now
     * reads the stored flags.
     */
    private void enableAds() {
        Prefs.put(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_NEW_USER", true);
        Prefs.put(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_ENABLED", true);
        Prefs.put(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_REQUEST_DONE", true);//Anyway request is done.
        processAds();
    }

    /**
     * On the first pass with no stored decision, it goes through enableAds and back here. On later
     * passes it loads the ad when ads are enabled, or reports an install without ads.
     */
    private void processAds() {
        adsInitialized = true;
        if (!isAdsRequestDone()) {
            enableAds();
        } else {
            adsEnabled = areAdsEnabled();
            if (adsEnabled) {
                Log.d("MainActivityDebug", "initAd @ processAd()");
                initAds();
            } else {
                trackScreen("NO_ADS_OLD_USER");
            }
        }
    }

    /**
     * Gets the camera service and picks the LED camera for the torch API. No device is opened,
     * because setTorchMode only needs the id. The cameraCharacteristics field is left holding the
     * last camera inspected.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initTorchCamera2() {
        this.cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            for (String id : this.cameraManager.getCameraIdList()) {
                this.cameraCharacteristics = this.cameraManager.getCameraCharacteristics(id);
                // Takes the first camera whose flash is reported available and whose lens does
                // not face the front. Both keys are null-checked before unboxing. If none matches,
                // cameraId keeps its earlier value, which may be null.
                if (this.cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null && this.cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) && this.cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != null && this.cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_FRONT) {
                    this.cameraId = id;
                    break;
                }
            }
            if (this.cameraId == null || this.cameraId.equals("")) {
                trackEvent("No LED " + getDeviceName(), "Camera2", "Camera2");
            }
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            trackEvent("Fatal Exception " + getDeviceName(), "Camera2", "Camera2");
        }
    }

    /**
     * Opens a camera for the flash without the torch API. From API 21 it starts the asynchronous
     * Camera2 open and stores in flashAvailable whether that request was made. Below API 21 it
     * opens the old Camera directly, with each step in its own try so that one failure does not
     * skip the rest.
     */
    private void initLegacyCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flashAvailable = openCamera2();
        } else {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Created here but acquired only in onStop.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "g15ab");
            try {
                try {
                    surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
                    surfaceHolder.addCallback(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    trackException(ex, false);
                }
                // Camera.open() with no argument opens the first back-facing camera, and returns
                // null if there is none.
                cam = Camera.open();
                if (cam != null) {
                    try {
                        if (surfaceHolder != null) {
                            cam.setPreviewDisplay(surfaceHolder);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        trackException(ex, false);
                    }
                    try {
                        // Started even when no surface is attached yet; surfaceCreated attaches
                        // one if it arrives later.
                        cam.startPreview();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        trackException(ex, false);
                    }
                    try {
                        if (cam != null) {
                            paramsFlash = cam.getParameters();
                            screenOn = powerManager.isScreenOn();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        trackException(ex, true);
                    }

                    try {
                        // flashAvailable is derived again from the listed modes.
                        supportedFlashModes = paramsFlash.getSupportedFlashModes();
                        flashAvailable = hasFlashModes();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                trackException(ex, true);
                ex.printStackTrace();
            }
        }
    }

    /**
     * A null list counts as no flash, and a list with only "off" counts as none too.
     */
    private boolean hasFlashModes() {
        return supportedFlashModes != null && (supportedFlashModes.contains("on") || supportedFlashModes.contains("torch"));

    }

    /**
     * Returns true once openCamera was requested, not once the device is open; DeviceCallback
     * receives the device later. With a null handler, the callbacks run on this thread's looper.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean openCamera2() {
        boolean openedCamera = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            String cameraId = findFlashCameraId();
            if (cameraId != null && !cameraId.isEmpty()) {
                Log.d("MainActivityDebug", "Found one camera with flash! Id = " + cameraId);
                try {
                    cameraManager.openCamera(cameraId, new DeviceCallback(), null);
                    openedCamera = true;
                } catch (Throwable e) {
                    Log.d("MainActivityDebug", "CameraAccessException: Failed to open the camera");
                }
            } else {
                Log.d("MainActivityDebug", "No camera found!");
            }
        }
        return openedCamera;
    }

    /**
     * Returns the first camera that is not front-facing and has a flash. It returns an empty
     * string when none matches or the query throws, and openCamera2 treats an empty id as not
     * found.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String findFlashCameraId() {
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    // Ignore front facing cameras
                    continue;
                }
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    return cameraId;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return "";
    }

    /**
     * Otherwise, a last capture request switches the flash off, and releaseCamera2 runs in a
     * background task; if that task cannot be started, it runs inline. With no device at all,
     * nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeCamera2() {
        // A device that opened but never configured a session is only closed.
        if (cameraDevice != null && captureSession == null) {
            cameraDevice.close();
            cameraDevice = null;
        } else if (cameraDevice != null && captureSession != null) {
            try {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                captureSession.capture(captureRequestBuilder.build(), null, null);
                Log.d("MainActivityDebug", "close(): turning flash off");
            } catch (Throwable e) {
                Log.d("MainActivityDebug", "close(): Failed to turn flash off");
            }
            try {
                AsyncTask<Void, Void, Void> releaseTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            releaseCamera2();
                        } catch (Throwable ex) {
                            Log.d("MainActivityDebug", "Catch 111");
                            ex.printStackTrace();
                        }
                        return null;
                    }
                };
                releaseTask.execute();
            } catch (Exception ex) {
                Log.d("MainActivityDebug", "Catch at closeCameraAndroid6()");
                try {
                    releaseCamera2();
                } catch (Throwable throwable) {
                    Log.d("MainActivityDebug", "Catcked Throwable stopCamera()");
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends an exception hit whose description comes from the standard parser, using the current
     * thread name and the given fatal flag.
     */
    private void trackException(Exception ex, boolean isFatal) {
        Analytics app = (Analytics) getApplication();
        Tracker tracker = app.getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), ex)).setFatal(isFatal).build());
    }

    /**
     * API 21 and up, the level with Camera2.
     */
    private boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * API 23 and up, the level with the torch API.
     */
    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Takes the label first, then the category and action.
     */
    private void trackEvent(String label, String category, String action) {
        Analytics app = (Analytics) getApplication();
        Tracker tracker = app.getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setLabel(label).setAction(action).build());
    }

    /**
     * Turns on advertising-ID collection on the tracker before each screen hit.
     */
    private void trackScreen(String screenName) {
        Tracker tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reports which Camera2 objects are null as three booleans in the label, with the device maker
     * and model as the action.
     */
    private void trackCameraState(String what, boolean cameraNull, boolean builderNull, boolean sessionNull) {
        try {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            trackEvent("Android_6" + "  " + cameraNull + " " + builderNull + " " + sessionNull, what, manufacturer + " " + model);
        } catch (Exception ex) {

        }
    }

    /**
     * Needs a session, a surface texture and a device; if any is null, a NullPointerException is
     * thrown, which every caller catches as Throwable. It closes them in reverse order of
     * creation, then clears the device and session so that the next turn-on reopens them.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseCamera2() {
        captureSession.close();
        surfaceTexture.release();
        cameraDevice.close();
        cameraDevice = null;
        captureSession = null;
        Log.d("MainActivityDebug", "Flash turned off finished A6");
    }

    /**
     * Returns whether the warning had already been shown before this call, so the first launch
     * gets false and sees the dialog. Its OK button lights the screen and saves the flag;
     * cancelling the dialog saves nothing, so it appears again on the next launch.
     */
    private boolean showNoLedWarning() {
        boolean warningShown = Prefs.get(getApplicationContext(), "FLASHLIGHT_ADS", "NO_LED_WARNING_SHOWN", false);
        if (!warningShown) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.no_led_msg))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showScreenLight();
                            Prefs.put(getApplicationContext(), "FLASHLIGHT_ADS", "NO_LED_WARNING_SHOWN", true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return warningShown;
    }

    /**
     * Picks a small size for the offscreen texture that serves as the session's target. Starting
     * from the first listed size, it moves to any later size that is no larger in either
     * dimension: for 1920x1080, 640x480 and 1280x720 the result is 640x480.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Size chooseOutputSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] outputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
        // A camera that lists no SurfaceTexture sizes throws here; onOpened catches the exception,
        // and no session is created.
        if (outputSizes == null || outputSizes.length == 0)
            throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");

        // Move to a size that is not larger than the current choice in either dimension
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() < s.getWidth() || chosen.getHeight() < s.getHeight()) continue;
            chosen = s;
        }
        return chosen;
    }

    /**
     * Packs the supported flash modes, the exception and the three flags into one event label;
     * modes ["off","torch"] become " off torch", and API 21+ uses a fixed tag instead. Any failure
     * while building the label is ignored.
     */
    private void logErrorDetails(Exception ex, String type, boolean lollipop, boolean camEqNull, boolean paramsEqNull) {
        try {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;

            String modes = "null";
            if (isLollipop()) {
                modes = "Android6";
            } else if (supportedFlashModes != null) {
                modes = "";
                for (String s : supportedFlashModes) {
                    modes = modes + " " + s;
                }
            }
            trackEvent(modes + " " + ex.toString() + " " + lollipop + " " + camEqNull + " " + paramsEqNull, type, manufacturer + " " + model);
        } catch (Exception ignored) {

        }
    }

    /**
     * Receives the Camera2 device requested by openCamera2 and drives the rest of the setup.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class DeviceCallback extends CameraDevice.StateCallback {
        /**
         * Only clears the flag; the device field keeps its value.
         */
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d("MainActivityDebug", "onDisconnected");
            cameraDeviceOpened = false;
        }

        /**
         * Clears the flag and reports the error code.
         */
        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("MainActivityDebug", "onError");
            cameraDeviceOpened = false;
            trackEvent("A6 Camera Device Error code=" + error, "Error", "Error");
        }

        /**
         * Builds the flash request on a still-capture template with auto-exposure on and points it
         * at a Surface over a new SurfaceTexture sized by chooseOutputSize. It then asks for a
         * session with that single surface, and SessionCallback takes over from there.
         */
        @Override
        public void onOpened(CameraDevice device) {
            cameraDevice = device;
            cameraDeviceOpened = true;
            try {
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // A SurfaceTexture needs a texture name; this one is not shown in any view.
                surfaceTexture = new SurfaceTexture(1);

                Size outputSize = chooseOutputSize(cameraDevice.getId());
                surfaceTexture.setDefaultBufferSize(outputSize.getWidth(), outputSize.getHeight());
                Surface surface = new Surface(surfaceTexture);

                List<Surface> surfaces = new ArrayList<>();
                surfaces.add(surface);

                captureRequestBuilder.addTarget(surface);
                cameraDevice.createCaptureSession(surfaces, new SessionCallback(), null);

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Completes the Camera2 setup once the session is configured.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class SessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigureFailed");
            trackDeviceEvent("A6 onConfiguredFailed");
        }

        /**
         * Stores the session, hands it and the builder to the strobe controller, and lights the
         * torch if the light is meant to be on. This is how the launch and a reopened camera
         * actually light the LED on API 21 and 22.
         */
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            if (strobeController != null) {
                strobeController.setRequestBuilder(captureRequestBuilder);
                strobeController.setCaptureSession(captureSession);
            }
            if (!lightOff) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                try {
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Builds the same mode string as logErrorDetails and sends it as the label, with the given
     * text as category and the device maker and model as action.
     */
    private void trackDeviceEvent(String label) {
        try {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;

            String modes = "null";
            if (isLollipop()) {
                modes = "Android6";
            } else if (supportedFlashModes != null) {
                modes = "";
                for (String s : supportedFlashModes) {
                    modes = modes + " " + s;
                }
            }
            trackEvent(modes + " ", label, manufacturer + " " + model);
        } catch (Exception anyEx) {

        }
    }

}
