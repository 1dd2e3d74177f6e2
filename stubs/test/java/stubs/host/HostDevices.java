/*
 * Test-host stand-in for what a device and its user do around the app: grant its permissions,
 * plug the USB camera in (a UsbDevice of class misc 0xEF, subclass 2, protocol 1 with a
 * video-class interface of subclass 2, added to UsbManager and announced by broadcast), unplug it,
 * and give the LocationManager a GPS fix.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.os.SystemClock;

import com.galdetix.helmcam.CameraService;

/**
 * Works through Robolectric shadows: plugInCamera adds the camera, with permission, to the shadow
 * UsbManager, so getDeviceList lists it, and broadcasts the attach, returning the device that
 * unplug needs; gpsFix stamps the fix with the current wall and elapsed-realtime clocks and
 * enables the GPS provider before simulating it.
 */
public final class HostDevices {

    public static void grantPermissions(Application application) {
        shadowOf(application).grantPermissions(CameraService.PERMISSIONS);
        shadowOf(application).grantPermissions(CameraService.NOTIFICATION_PERMISSIONS);
    }

    public static UsbDevice plugInCamera(Context context) {
        UsbInterface video = new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        video.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {video});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102,
                UsbConstants.USB_CLASS_MISC, 2, 1, "Stand-in", "USB video camera", "1.00",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, true).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static Location gpsFix(Context context, double latitude, double longitude, double altitude) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
        return location;
    }
}
