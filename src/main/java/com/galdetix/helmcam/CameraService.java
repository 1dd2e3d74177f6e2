/*
 * Runs a foreground Android service that streams video from an attached USB camera. USB monitor,
 * muxer and preference callbacks run on other threads, and each becomes a ServiceMessage posted to
 * one worker-thread Handler. There, handleMessage first applies the message to the shared fields
 * and then steps a ServiceState machine until it settles. The path runs from initialising the
 * offscreen GL pipeline, to waiting for the camera to attach and connect, to opening it, to
 * starting the encoder, with a timed retry after errors. Status and notification updates are
 * posted back to the main thread, so CameraStatus is written only there.
 */
package com.galdetix.helmcam;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.location.Location;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralvaza.mobilevid.BufferReader;
import com.ralvaza.mobilevid.EncoderListener;
import com.ralvaza.mobilevid.OffscreenDirector;
import com.ralvaza.mobilevid.PacketBuffer;
import com.ralvaza.mobilevid.SharedGlEncoder;
import com.ralvaza.mobilevid.StreamUrl;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;
import java.util.List;

import app.util.GeoPosition;
import app.util.GeoUtil;
import app.util.InterfaceNames;
import app.util.KlvEncoder;
import app.util.LocationProvider;
import app.util.NotificationChannelFactory;
import app.util.OverlayRenderer;

public class CameraService extends Service implements Handler.Callback {
    // Tag for log messages coming from this application
    public static final String TAG = "CameraService";

    // Time between retry attempts for connectivity error
    public static final long RETRY_DELAY_MS = 30000L;
    // Time between overlay updates
    public static final long OVERLAY_INTERVAL_MS = 3000L;
    // App notification channel id
    public static final String CHANNEL_ID = "CameraServiceMain";
    // Runtime app notification id
    public static final int NOTIFICATION_ID = 200;
    // Permissions app requires to operate fully
    public static final String[] PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO,
    };
    // Permissions only requested from API 33 on
    public static final String[] NOTIFICATION_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};

    // Returns a list of missing permissions; if an empty list returned then all permissions exist
    public static ArrayList<String> missingPermissions(Context context) {
        // Starts with the base permissions and adds the notification permission only on API 33 and
        // above, so older devices never report it as missing.
        ArrayList<String> missingPermissions = new ArrayList<>(PERMISSIONS.length);
        for (String perm : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) missingPermissions.add(perm);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (String perm : NOTIFICATION_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) missingPermissions.add(perm);
            }
        }
        return missingPermissions;
    }

    // Prompt user to allow ignoring battery optimization
    public static void requestBatteryExemption(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();
        // Launches the settings prompt only when the app is not already exempt, so calling this
        // repeatedly does nothing once the user has agreed.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + packageName));
            // Also called with the launch receiver's context, which is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    // Core state of operation of camera service
    public enum ServiceState {
        /**
         * Declaration order matters: handleMessage compares ordinals, so WAIT_CONNECT, RETRY_WAIT,
         * IDLE and RUNNING count as "past" WAIT_ATTACH, and only IDLE and RUNNING satisfy the ">=
         * IDLE" checks.
         */
        TERMINATED,
        INITIALIZE,
        WAIT_ATTACH,
        WAIT_CONNECT,
        RETRY_WAIT,
        IDLE,
        RUNNING,
    }

    // Messages from parent app and internal operations (mainly threads) that are inputs to state
    // machines for controlling camera
    public enum ServiceMessage {
        /**
         * Each constant's ordinal is sent as Message.what and turned back with values()[what],
         * including by InterfaceNames for NETMON_UPDATE, so every sender and handleMessage must
         * use this same enum.
         */
        INIT,
        MANUAL_RUN,
        CAM_ATTACHED,
        CAM_DETACHED,
        CAM_CONNECTED,
        CAM_DISCONNECTED,
        SETTINGS_UPDATE,
        NETMON_UPDATE,
        MUX_ERR,
        ERR_WAKE,
        CLEANUP,
    }

    // Top level camera state.  Built in the service worker thread, copied on the main UI thread.
    public static class CameraStatus {
        public String message;
        public boolean camAttached;
        public boolean camConnected;
        public boolean streaming;
        public boolean manualRun;

        /**
         * Static form of copyFrom, used by the main-thread runnable at the end of handleMessage to
         * overwrite the shared status object in place.
         */
        public static void update(CameraStatus to, CameraStatus from) {
            to.copyFrom(from);
        }

        /**
         * Copies every field, so holders of the object returned by LocalBinder.getStatus see the
         * new values without getting a new reference.
         */
        public final void copyFrom(CameraStatus from) {
            this.message = from.message;
            this.camAttached = from.camAttached;
            this.camConnected = from.camConnected;
            this.streaming = from.streaming;
            this.manualRun = from.manualRun;
        }

        public CameraStatus(String message, boolean camAttached, boolean camConnected, boolean streaming, boolean manualRun) {
            this.message = message;
            this.camAttached = camAttached;
            this.camConnected = camConnected;
            this.streaming = streaming;
            this.manualRun = manualRun;
        }

        public String getMessage() {
            return message;
        }

        public boolean isAttached() {
            return camAttached;
        }

        public boolean isConnected() {
            return camConnected;
        }

        public boolean isStreaming() {
            return streaming;
        }

        public boolean isManualRun() {
            return manualRun;
        }
    }

    // Streaming requested manually through the binder
    public boolean manualRun = false;
    // If the USB camera is attached
    public boolean camAttached = false;
    // The attached USB camera device
    public UsbDevice cameraDevice;

    // Control block of the connected camera, null when not connected
    public USBMonitor.UsbControlBlock controlBlock = null;
    /**
     * Recreated on each successful connection and destroyed only on a fresh connect or a full
     * release.
     */
    public UVCCamera camera;
    /**
     * Tracks whether startPreview succeeded, so a partial releaseResources calls stopPreview only
     * once and only on a previewing camera.
     */
    public boolean previewing;
    public SharedGlEncoder encoder;
    /**
     * Wall-clock millisecond time at which RETRY_WAIT may move to IDLE; setting it to 0 makes the
     * next loop pass leave RETRY_WAIT at once.
     */
    public long retryAt;

    public String runningText;

    public SharedPreferences prefs;
    public PowerManager.WakeLock wakeLock;

    public HandlerThread workerThread;
    public Handler mainHandler, serviceHandler;

    public USBMonitor usbMonitor;

    public LocationProvider locationProvider;

    public OffscreenDirector pipeline;
    public OverlayRenderer overlay;
    public EGLContext eglContext;
    public SurfaceTexture surfaceTexture;
    public Surface previewSurface;
    /**
     * Fence value of the last KLV packet written; reset to 0 whenever a new encoder starts, so the
     * first read emits a packet as soon as a location exists.
     */
    public long lastKlvTime;
    public Handler overlayHandler;

    public CameraSettings settings = null;

    public IBinder binder;

    public NotificationCompat.Builder notificationBuilder;

    public CameraStatus status;
    public class LocalBinder extends Binder {
        public CameraStatus getStatus() {
            // Returns the same object that the main thread updates in place, so it should be read
            // on the main thread.
            return status;
        }

        public void startStreaming() {
            // Only records the request on the worker thread; the IDLE case of the state loop
            // actually starts the stream once the camera is connected.
            serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.MANUAL_RUN.ordinal(), true));
        }

        public void stopStreaming() {
            serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.MANUAL_RUN.ordinal(), false));
        }
    }

    public ServiceState state = ServiceState.TERMINATED;

    public String lastError;
    public String lastStatus;

    // CAUTION: callbacks may run on USBMonitor's own threads
    public final USBMonitor.OnDeviceConnectListener deviceListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice usbDevice) {
            Log.d(TAG, "USB attach " + usbDevice);
            // A second camera is ignored while one is tracked; the same device attaching again
            // passes through.
            if (cameraDevice != null && !cameraDevice.equals(usbDevice)) {
                Log.w(TAG, "USB attach - ignoring new device, already have attached camera " + cameraDevice);
                return;
            }
            // Only devices whose class, subclass and protocol codes match, and that have a
            // video-class interface with subclass 2, count as cameras.
            if ((usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC) &&
                (usbDevice.getDeviceSubclass() == 2) &&
                (usbDevice.getDeviceProtocol() == 1)) {
                configLoop:
                for (int ci=0; ci < usbDevice.getConfigurationCount(); ci++) {
                    UsbConfiguration uc = usbDevice.getConfiguration(ci);
                    for (int ii=0; ii < uc.getInterfaceCount(); ii++) {
                        UsbInterface ui = uc.getInterface(ii);
                        if ((ui.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) &&
                                (ui.getInterfaceSubclass() == 2)) {
                            Log.d(TAG, "USB attach found camera");
                            // Posted to the main thread. The attach message is queued before
                            // permission is requested, and the usbMonitor check covers onDestroy
                            // having cleared the monitor in between.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.CAM_ATTACHED.ordinal()));
                                    if (usbMonitor != null) {
                                        usbMonitor.requestPermission(usbDevice);
                                    }
                                }
                            });
                            // Set on the callback's thread before the posted runnable runs, so
                            // later attach and detach callbacks already see this device.
                            cameraDevice = usbDevice;
                            break configLoop;
                        }
                    }
                }
            }
            // Also logs when a device attaches while a camera is already tracked, because the
            // early return only catches a different device.
            if (cameraDevice == null) Log.i(TAG, "Newly attached device not a USB camera, ignoring");
        }

        @Override
        public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock, boolean createNew) {
            Log.d(TAG, "USB connect " + usbDevice);
            // The control block rides in msg.obj; handleMessage stores it, and the WAIT_CONNECT
            // state opens the camera with it.
            serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.CAM_CONNECTED.ordinal(), usbControlBlock));
        }

        @Override
        public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock) {
            Log.d(TAG, "USB disconnect " + usbDevice);
            serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.CAM_DISCONNECTED.ordinal(), usbControlBlock));
        }

        @Override
        public void onDettach(UsbDevice usbDevice) {
            // Forwards detach only for the tracked camera and then clears it, so a later camera
            // can be accepted.
            if (cameraDevice != null && cameraDevice.equals(usbDevice)) {
                Log.d(TAG, "USB detach camera " + usbDevice);
                serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.CAM_DETACHED.ordinal()));
                cameraDevice = null;
            }
        }

        @Override
        public void onCancel(UsbDevice usbDevice) {
            Log.d(TAG, "USB cancel " + usbDevice);
        }
    };

    // CAUTION: called from the muxer's thread
    public final EncoderListener muxListener = new EncoderListener() {
        @Override
        public void onNetworkError(String message) {
            Log.d(TAG, "Mux network error " + message);
            // Network and fatal errors both become MUX_ERR, which releases the stream and
            // schedules a retry; recording errors below are only logged.
            serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.MUX_ERR.ordinal(), message));
        }

        @Override
        public void onFatalError(String message) {
            Log.d(TAG, "Mux fatal " +message);
            serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.MUX_ERR.ordinal(), message));
        }

        @Override
        public void onRecordingError(String message) {
            Log.d(TAG, "Mux recording error " + message);
        }
    };

    // CAUTION: called from the muxer's thread
    public final BufferReader klvProducer = new BufferReader() {
        // Reused for every packet to avoid allocating on the muxer thread.
        public final GeoPosition position = new GeoPosition(0d,0d);
        @Override
        public long read(long fence, PacketBuffer dstBuffer) {
            // at most one KLV packet per second
            if ((fence - lastKlvTime) > 1000) {
                Location location;
                // Locks on the provider while reading it, because this runs on the muxer thread.
                synchronized (locationProvider) {
                    location = locationProvider.getLocation();
                }
                if (location == null) return -1;
                position.set(location.getLatitude(), location.getLongitude(), location.getAltitude());
                try {
                    KlvEncoder.encode(dstBuffer,
                            position, null, null);
                    lastKlvTime = fence;
                    // Returns fence - 1 after writing a packet; -1 means the interval has not
                    // passed, there is no location, or encoding threw.
                    return fence - 1;
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to create KLV packet", ex);
                }
            }
            return -1;
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Phase one applies the message to the fields; phase two, the loop below, steps the state
        // machine. startState is kept to detect a change for the notification.
        final ServiceMessage message = ServiceMessage.values()[msg.what];
        ServiceState startState = state;
        String statusMessage = lastStatus;

        switch (message) {
            case INIT:
                if (state != ServiceState.TERMINATED) {
                    Log.e(TAG, "Attempt to INIT but already initialized?");
                } else {
                    state = ServiceState.INITIALIZE;
                    settings = (CameraSettings) msg.obj;
                }
                break;
            case MANUAL_RUN:
                manualRun = (boolean)msg.obj;
                // Stops only when neither a manual request nor autorun wants streaming; turning
                // manualRun on is handled later by the IDLE case.
                if (state == ServiceState.RUNNING && !manualRun && !settings.autorun) {
                    releaseResources(false);
                    state = ServiceState.IDLE;
                }
                break;
            case CAM_ATTACHED:
                camAttached = true;
                break;
            case CAM_DETACHED:
                camAttached = false;
                releaseResources(false);
                // Keeps earlier states as they are but sends any later state back to wait for
                // attachment; a partial release leaves the camera object open.
                if (state.ordinal() > ServiceState.WAIT_ATTACH.ordinal()) state = ServiceState.WAIT_ATTACH;
                break;
            case CAM_CONNECTED:
                controlBlock = (USBMonitor.UsbControlBlock) msg.obj;
                break;
            case CAM_DISCONNECTED:
                releaseResources(false);
                controlBlock = null;
                // Dropping the control block makes WAIT_CONNECT report that permission is needed
                // until onConnect delivers a new one.
                if (state.ordinal() > ServiceState.WAIT_CONNECT.ordinal()) state = ServiceState.WAIT_CONNECT;
                break;
            case SETTINGS_UPDATE:
                settings = (CameraSettings) msg.obj;
                if (overlay != null) overlay.setIdentity(settings.uuid, settings.alias);
                // Go back to idle so a running stream restarts with the new settings
                if (state.ordinal() >= ServiceState.IDLE.ordinal()) {
                    releaseResources(false);
                    state = ServiceState.IDLE;
                } else if (state == ServiceState.RETRY_WAIT) {
                    retryAt = 0;
                }
                break;
            case NETMON_UPDATE:
                final String newNetwork = (String)msg.obj;
                // Reacts only when netmon is on and the reported interface name equals the
                // configured one; other network changes are ignored.
                if (settings.useNetmon && settings.iface != null && settings.iface.equals(newNetwork)) {
                    if (state.ordinal() >= ServiceState.IDLE.ordinal()) {
                        releaseResources(false);
                        state = ServiceState.IDLE;
                    } else if (state == ServiceState.RETRY_WAIT) {
                        retryAt = 0;
                    }
                }
                break;
            case MUX_ERR:
                releaseResources(false);
                retryAt = System.currentTimeMillis() + RETRY_DELAY_MS;
                state = ServiceState.RETRY_WAIT;
                // The delayed ERR_WAKE carries no work itself; it just runs the loop again, where
                // RETRY_WAIT compares the clock with retryAt.
                serviceHandler.sendMessageDelayed(Message.obtain(serviceHandler, ServiceMessage.ERR_WAKE.ordinal()), RETRY_DELAY_MS);
                // With RETRY_DELAY_MS = 30000 the text reads the retry string, then "30", then the
                // seconds string.
                statusMessage = getString(R.string.svcErrNetRetry) + " " + RETRY_DELAY_MS/1000 + " " + getString(R.string.svcStatusSeconds);
                break;
            case CLEANUP:
                // Clearing lastError makes the TERMINATED step report a null status during
                // shutdown.
                lastError = null;
                state = ServiceState.TERMINATED;
                break;
            case ERR_WAKE: break;
            default:
                break;
        }

        // Step the state machine until it settles
        boolean done = false;
        // Each pass either moves to another state or sets done. For example, CAM_ATTACHED in
        // WAIT_ATTACH moves to WAIT_CONNECT, which stops to wait for permission if there is no
        // control block.
        while (!done) {
            switch (state) {
                case TERMINATED: {
                    // Runs a full release every time a message arrives while terminated.
                    releaseResources(true);
                    statusMessage = lastError;
                    done = true;
                    break;
                }
                case INITIALIZE:
                {
                    manualRun = false;
                    pipeline = new OffscreenDirector();
                    try {
                        overlay = new OverlayRenderer(settings.uuid, settings.alias);
                        // Bound to the worker thread's looper, so overlayTask runs on the same
                        // thread as the state machine.
                        overlayHandler = new Handler(Looper.myLooper());
                        eglContext = pipeline.getGlContext();
                        surfaceTexture = pipeline.getSurfaceTexture();
                        previewSurface = new Surface(surfaceTexture);
                        state = ServiceState.WAIT_ATTACH;
                    } catch (Exception ex) {
                        Log.e(TAG, "Fatal pipeline setup error", ex);
                        lastError = getString(R.string.svcErrGraphics);
                        // The loop continues into TERMINATED, which fully releases whatever was
                        // created before the failure.
                        state = ServiceState.TERMINATED;
                    }
                    break;
                }
                case WAIT_ATTACH:
                    if (camAttached) {
                        state = ServiceState.WAIT_CONNECT;
                    } else {
                        statusMessage = "Waiting for camera USB attachment...";
                        done = true;
                    }
                    break;
                case WAIT_CONNECT: {
                    if (controlBlock != null) {
                        // Destroys any camera left from an earlier connection before opening the
                        // new control block.
                        if (camera != null) camera.destroy();
                        camera = new UVCCamera();
                        previewing = false;
                        try {
                            camera.open(controlBlock);
                            state = ServiceState.IDLE;
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to open camera", ex);
                            statusMessage = getString(R.string.svcErrCameraSetupFailed) + " - " + getString(R.string.svcErrCameraNotSupported);
                            // Clearing the block keeps the service in WAIT_CONNECT until a new
                            // connect message arrives.
                            controlBlock = null;
                            done = true;
                        }
                    } else {
                        statusMessage = getString(R.string.svcStatusPermission);
                        done = true;
                    }
                    break;
                }
                case RETRY_WAIT:
                {
                    if (System.currentTimeMillis() >= retryAt) {
                        state = ServiceState.IDLE;
                    } else {
                        done = true;
                    }
                    break;
                }
                case IDLE:
                {
                    // Needs loaded settings, a manual or autorun request, and a live control
                    // block; otherwise it waits in IDLE.
                    if (settings != null && (manualRun || settings.autorun) && controlBlock != null) {
                        try {
                            List<Size> sizes = camera.getSupportedSizeList();
                            // move towards the camera size closest in area to the encoder resolution
                            int desiredArea = settings.preset.encoderSettings.width * settings.preset.encoderSettings.height;
                            Size bestSize = null;
                            int bestArea = 0;
                            for (Size s : sizes) {
                                int area = s.height * s.width;
                                // The first size is taken; later ones are accepted when they lie
                                // between the current best and the target, so the result depends
                                // on list order. For a 1280x720 target (921600), sizes 640x480,
                                // 1920x1080, 1280x720 give 307200, then reject 2073600, then
                                // accept 921600.
                                boolean acceptable = bestSize == null ||
                                        (area >= desiredArea && area <= bestArea) ||
                                        (area <= desiredArea && area >= bestArea);
                                if (acceptable) {
                                    bestArea = area;
                                    bestSize = s;
                                }
                            }
                            if (bestSize != null) {
                                try {
                                    // Tries MJPEG first and falls back to YUYV only when the
                                    // camera rejects the size with IllegalArgumentException.
                                    camera.setPreviewSize(bestSize.width, bestSize.height, UVCCamera.FRAME_FORMAT_MJPEG);
                                } catch (IllegalArgumentException ex) {
                                    camera.setPreviewSize(bestSize.width, bestSize.height, UVCCamera.FRAME_FORMAT_YUYV);
                                }
                                pipeline.setSourceSize(bestSize.width, bestSize.height);
                            } else {
                                throw new IllegalArgumentException(getString(R.string.svcErrCameraNotSupported));
                            }
                            camera.setPreviewDisplay(previewSurface);
                            camera.startPreview();
                            previewing = true;

                            encoder = new SharedGlEncoder(eglContext, settings.createEncoder(muxListener, klvProducer), false);
                            // The encoder is started and lastKlvTime reset before the encoder is
                            // added as a pipeline listener, so frames reach a running encoder.
                            encoder.start();
                            lastKlvTime = 0;
                            pipeline.addListener(encoder);
                            StreamUrl playUrl = settings.buildDestination();
                            encoder.setSps(playUrl);
                            overlay.setConfig(playUrl);
                            // First overlay update comes one interval after streaming starts;
                            // overlayTask then reschedules itself.
                            overlayHandler.postDelayed(overlayTask, OVERLAY_INTERVAL_MS);
                            state = ServiceState.RUNNING;
                        } catch (Exception ex) {
                            // Move to RETRY_WAIT and schedule a retry
                            Log.e(TAG, "Camera or encoder setup error; will retry", ex);
                            // Partial release keeps the camera open, so the retry can restart from
                            // IDLE with the same device.
                            releaseResources(false);
                            retryAt = System.currentTimeMillis() + RETRY_DELAY_MS;
                            state = ServiceState.RETRY_WAIT;
                            serviceHandler.sendMessageDelayed(Message.obtain(serviceHandler, ServiceMessage.ERR_WAKE.ordinal()), RETRY_DELAY_MS);
                            statusMessage = getString(R.string.svcStatusSetupErrRetry) + " " + RETRY_DELAY_MS/1000 + " " + getString(R.string.svcStatusSeconds);
                            done = true;
                        }
                    } else {
                        statusMessage = getString(R.string.svcStatusConnectedWaiting);
                        done = true;
                    }
                    break;
                }
                case RUNNING:
                {
                    statusMessage = getString(R.string.svcStatusConnectedStreaming);
                    done = true;
                    break;
                }
            }
        }

        // The notification is updated only on a state change, but its icon reads state when the
        // runnable runs on the main thread.
        if (state != startState) {
            Log.d(TAG, "State change " + startState.name() + " -> " + state.name() + " (" + statusMessage + ")");
            lastStatus = statusMessage;
            final String text = statusMessage;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runningText = text;
                    Notification notification = notificationBuilder
                            .setContentText(text)
                            .setSmallIcon((state == ServiceState.RUNNING) ? R.drawable.ic_launcher_streaming : R.drawable.ic_launcher)
                            .build();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            });
        }
        final String setText = statusMessage;
        // Snapshot built on the worker thread; streaming means an encoder exists, and connected
        // means a control block is held.
        final CameraStatus setStatus = new CameraStatus(setText, camAttached, controlBlock != null, (encoder != null), manualRun);
        Log.d(TAG, "Command " + message + " resulting state " + state.name() + " status " + " (" + setText + ")");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraStatus.update(status, setStatus);
            }
        });

        return true;
    }

    public final Runnable overlayTask = new Runnable() {
        @Override
        public void run() {
            // Sends zeros when there is no location fix, then reschedules itself; releaseResources
            // cancels it by clearing overlayHandler.
            Location location = locationProvider.getLocation();
            if (location != null) {
                overlay.send(
                        location.getLatitude(),
                        location.getLongitude(),
                        GeoUtil.convertAltitude(location.getAltitude(), location.getLatitude(), location.getLongitude())
                );
            } else {
                overlay.send(0, 0, 0);
            }
            overlayHandler.postDelayed(overlayTask, OVERLAY_INTERVAL_MS);
        }
    };

    public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reloads all settings on any key change, and each reload restarts an active stream
            // through SETTINGS_UPDATE.
            serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.SETTINGS_UPDATE.ordinal(), CameraSettings.load(prefs)));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the system will not call onRebind for later binds.
        return false;
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mainRuntimeChannel = NotificationChannelFactory.create(CHANNEL_ID, getString(R.string.svcCamService), NotificationManager.IMPORTANCE_LOW);
            mainRuntimeChannel.setDescription(getString(R.string.svcCamService) + " " + getString(R.string.svcCamServiceOperationStatus));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mainRuntimeChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        status = new CameraStatus(getString(R.string.svcStatusInitializing), false, false, false, false);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HelmCamManager::CameraService");
        wakeLock.acquire();

        // Both handlers exist before the USB monitor and prefs listener are registered, since
        // their callbacks post through them.
        mainHandler = new Handler(getMainLooper());

        workerThread = new HandlerThread(TAG, 5);
        workerThread.start();
        serviceHandler = new Handler(workerThread.getLooper(), this);

        usbMonitor = new USBMonitor(getApplicationContext(), deviceListener);
        usbMonitor.register();

        InterfaceNames.register(getApplicationContext(), serviceHandler, ServiceMessage.NETMON_UPDATE.ordinal());

        locationProvider = new LocationProvider(getApplicationContext());
        locationProvider.start();
        GeoUtil.init(getApplicationContext());

        prefs = this.getSharedPreferences(CameraSettings.PREFS_FILE, Context.MODE_PRIVATE);
        // INIT is queued before the prefs listener is registered, so it is handled before any
        // SETTINGS_UPDATE.
        serviceHandler.sendMessage(Message.obtain(serviceHandler, ServiceMessage.INIT.ordinal(), CameraSettings.load(prefs)));
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        binder = new LocalBinder();

        runningText = getString(R.string.svcStatusRunning);
    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        InterfaceNames.unregister(getApplicationContext());
        locationProvider.stop();
        // CLEANUP jumps the queue, so the machine terminates and releases everything before
        // quitSafely ends the looper; delayed ERR_WAKE retries still pending are not run.
        serviceHandler.sendMessageAtFrontOfQueue(Message.obtain(serviceHandler, ServiceMessage.CLEANUP.ordinal()));
        workerThread.quitSafely();
        usbMonitor.unregister();
        usbMonitor.destroy();
        usbMonitor = null;
        try {
            // Waits for the worker to finish the full release before the wake lock is dropped and
            // the notification removed.
            workerThread.join();
        } catch (InterruptedException e) {
            // ignore
        }
        wakeLock.release();
        wakeLock = null;
        stopForeground(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationBuilder
            .setContentTitle(getString(R.string.svcCamService))
            .setContentText(runningText)
            .setSmallIcon(R.drawable.ic_launcher);
        // Shows the current status text as the foreground notification; START_REDELIVER_INTENT
        // asks the system to restart the service and redeliver the intent if it is killed.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
        return START_REDELIVER_INTENT;
    }


    /**
     * A partial release stops the encoder, overlay updates and preview but keeps the camera and
     * pipeline. A full release also destroys the camera, pipeline and preview surface. The encoder
     * is detached from the pipeline before it is stopped.
     */
    public final void releaseResources(boolean full) {
        if (overlayHandler != null) {
            overlayHandler.removeCallbacksAndMessages(null);
        }
        if (encoder != null) {
            pipeline.removeListener(encoder);
            encoder.stop();
            encoder = null;
        }
        if (full) {
            if (camera != null) {
                camera.destroy();
                camera = null;
                previewing = false;
            }
            if (pipeline != null) {
                pipeline.stop();
                pipeline = null;
            }
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
        } else {
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
        }
    }

    static {
        // Loads the native library when the class is first initialised, before any instance uses
        // the video classes.
        System.loadLibrary("pgscmobilevid");
    }
}
