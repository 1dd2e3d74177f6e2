/*
 * Starts the app under Robolectric, the host it runs on here (README: the start command). As the
 * device would, it grants the permissions, launches ServiceLauncher, starts the CameraService the
 * launcher asked for, plugs the stand-in USB camera in and gives a GPS fix; the stream and the
 * announcement go to this machine (127.0.0.1, port from the command line). It runs the loopers for
 * the given seconds, prints each status the service reports, then destroys the service.
 * Properties: helmcam.port, helmcam.lat, helmcam.lon, helmcam.alt, helmcam.seconds.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galdetix.helmcam.CameraService;
import com.galdetix.helmcam.CameraSettings;
import com.galdetix.helmcam.ServiceLauncher;

import app.util.OverlayRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelmCamHost {
    public static final long STEP_MS = 100L;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty(OverlayRenderer.ADDRESS_PROPERTY, "127.0.0.1");
        CameraSettings settings = CameraSettings.load(app.getSharedPreferences(CameraSettings.PREFS_FILE, Context.MODE_PRIVATE));
        settings.host = "127.0.0.1";
        settings.port = Integer.getInteger("helmcam.port", 5600);
        settings.save(app.getSharedPreferences(CameraSettings.PREFS_FILE, Context.MODE_PRIVATE));
        HostDevices.grantPermissions(app);

        Robolectric.buildActivity(ServiceLauncher.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class, started).create().startCommand(0, 1);
        CameraService service = controller.get();
        HostDevices.plugInCamera(app);
        HostDevices.gpsFix(app, Double.parseDouble(System.getProperty("helmcam.lat", "0")),
                Double.parseDouble(System.getProperty("helmcam.lon", "0")),
                Double.parseDouble(System.getProperty("helmcam.alt", "0")));

        String shown = null;
        long steps = Long.getLong("helmcam.seconds", 10) * 1000 / STEP_MS;
        for (long i = 0; i < steps; i++) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            CameraService.CameraStatus status = service.status;
            String line = status.getMessage() + " (attached " + status.isAttached() + ", connected "
                    + status.isConnected() + ", streaming " + status.isStreaming() + ")";
            if (!line.equals(shown)) {
                System.out.println("HelmCam status: " + line);
                shown = line;
            }
        }
        controller.destroy();
        System.out.println("HelmCam service destroyed");
    }
}
