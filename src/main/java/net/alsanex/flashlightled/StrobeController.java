package net.alsanex.flashlightled;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * The strobe. Each run, on a thread of its own, switches the chosen light on for onDurationMs and
 * off for offDurationMs until stopRequested. The flash goes through the torch API on API 23 and
 * above, through the camera2 builder and session that the activity hands on on API 21 to 22, and
 * through the legacy Camera below that. The screen light is made dark by showing the black overlay
 * over it, on the UI thread.
 */
public class StrobeController implements Runnable {
    /**
     * Read by the strobe thread at each phase, so a change takes effect at the next phase without
     * a restart. It must not be negative: Thread.sleep then throws IllegalArgumentException, which
     * is not caught and ends the run.
     */
    public volatile int onDurationMs;
    public volatile int offDurationMs;
    /**
     * Checked before each phase, so the loop ends even when the interrupt comes outside a sleep.
     */
    public volatile boolean stopRequested;

    private final boolean lollipop;
    private final ImageView displayLight;
    private final ImageView blackOverlay;
    private final FlashlightActivity activity;
    private volatile Camera camera;
    private volatile LightSource lightSource;
    private volatile CaptureRequest.Builder requestBuilder;
    private volatile CameraCaptureSession captureSession;
    /**
     * Decides whether stop() and a screen-only phase switch the flash off, so it has to match the
     * real flash.
     */
    private volatile boolean torchOn;
    private volatile Thread runner;
    private String torchCameraId;

    private StrobeController(Camera cam, boolean lollipop, LightSource source, ImageView displayLight,
                             ImageView blackOverlay, FlashlightActivity activity) {
        this.camera = cam;
        this.lollipop = lollipop;
        this.lightSource = source;
        this.displayLight = displayLight;
        this.blackOverlay = blackOverlay;
        this.activity = activity;
    }

    public static StrobeController create(Camera cam, boolean lollipop, LightSource source, ImageView displayLight,
                                          ImageView blackOverlay, FlashlightActivity activity) {
        return new StrobeController(cam, lollipop, source, displayLight, blackOverlay, activity);
    }

    public void setCamera(Camera cam) {
        this.camera = cam;
    }

    public void setRequestBuilder(CaptureRequest.Builder builder) {
        this.requestBuilder = builder;
    }

    public void setCaptureSession(CameraCaptureSession session) {
        this.captureSession = session;
    }

    public void setLightSource(LightSource source) {
        this.lightSource = source;
    }

    /**
     * For the owner to set torchOn when the flash was switched by other means.
     */
    public void setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
    }

    @Override
    public void run() {
        Thread self = Thread.currentThread();
        // setOverlay compares against this, so posts from an earlier run are dropped once this run
        // starts.
        runner = self;
        try {
            while (!stopRequested) {
                applyPhase(true, self);
                Thread.sleep(onDurationMs);
                // A stop during the on phase ends the run here, without switching to off; stop()
                // sets the final state.
                if (stopRequested) {
                    break;
                }
                applyPhase(false, self);
                Thread.sleep(offDurationMs);
            }
        } catch (InterruptedException ignored) {
            // stop() interrupts the phase that is under way
        }
    }

    /**
     * Ends the run and waits for its thread, so that nothing is switched on after this returns.
     * With showScreenLight the chosen light is left on steadily; without it the flash is left off.
     */
    public void stop(boolean showScreenLight, boolean torchOn) {
        // Set before the interrupt, so the loop ends whether the thread is asleep or inside
        // applyPhase.
        stopRequested = true;
        Thread run = runner;
        // From here on, overlay posts that carry the old thread no longer match and do nothing.
        runner = null;
        if (run != null) {
            run.interrupt();
            try {
                // Waits for the thread's last setFlash, so the steady state set below is not
                // overwritten afterwards.
                run.join();
            } catch (InterruptedException ex) {
                // Keeps the caller's interrupt status, which join() clears when it throws.
                Thread.currentThread().interrupt();
            }
        }
        LightSource source = lightSource;
        // A null thread is always applied, so the overlay ends hidden whatever posts from the run
        // are still queued.
        setOverlay(false, null);
        if (showScreenLight) {
            if (source != LightSource.SCREEN) {
                setFlash(true);
            }
            if (source != LightSource.LED) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayLight.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (torchOn || this.torchOn) {
            setFlash(false);
        }
    }

    /**
     * SCREEN alone does not strobe the flash. It switches it off once, because torchOn becomes
     * false on success. The overlay is only shown in the dark phase and only when the screen is
     * part of the source.
     */
    private void applyPhase(boolean lit, Thread run) {
        LightSource source = lightSource;
        if (source != LightSource.SCREEN) {
            setFlash(lit);
        } else if (torchOn) {
            setFlash(false);
        }
        setOverlay(!lit && source != LightSource.LED, run);
    }

    /** A post left over from a run that has ended does nothing. */
    private void setOverlay(final boolean shown, final Thread run) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null run comes from stop() and always applies. Otherwise it applies only while
                // that run is current and no stop is requested.
                if (run == null || (run == runner && !stopRequested)) {
                    blackOverlay.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    private void setFlash(boolean on) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                String id = findTorchCameraId(manager);
                // With no flash camera nothing is switched, and torchOn keeps its value.
                if (id == null) {
                    return;
                }
                manager.setTorchMode(id, on);
            } else if (lollipop) {
                // Until the activity hands on both the builder and the session, switching does
                // nothing.
                if (requestBuilder == null || captureSession == null) {
                    return;
                }
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        on ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                // A single capture carries the new flash mode. No callback or handler is given.
                captureSession.capture(requestBuilder.build(), null, null);
            } else {
                if (camera == null) {
                    return;
                }
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
            // Only reached when the switch succeeded, so a failure leaves torchOn as it was.
            torchOn = on;
        } catch (Exception ex) {
            // Caught so that a failed switch does not end the strobe thread.
            Log.d("StrobeController", "Flash switch failed: " + ex);
        }
    }

    /** The first camera with a flash that does not face the front, as the activity chooses it. */
    private String findTorchCameraId(CameraManager manager) throws CameraAccessException {
        // The first match is cached. When there is none, the list is searched again on every call.
        if (torchCameraId == null) {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that does not report its facing is skipped.
                if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                        && facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    torchCameraId = id;
                    break;
                }
            }
        }
        return torchCameraId;
    }
}
