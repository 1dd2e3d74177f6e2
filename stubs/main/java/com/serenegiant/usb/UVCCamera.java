/*
 * Stand-in for the UVC camera library's UVCCamera (com.serenegiant.usb): the real camera is a USB
 * device driven by that library's native code. This one opens the control block of the stand-in
 * device, offers the device's frame sizes (DEVICE_SIZES) in its frame formats (DEVICE_FORMATS)
 * and, while previewing, draws a frame into the preview Surface at a steady rate so that the video
 * pipeline gets frames.
 */
package com.serenegiant.usb;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final long FRAME_INTERVAL_MS = 33L;

    /**
     * The frame sizes of the stand-in device.
     */
    public static final List<Size> DEVICE_SIZES = new ArrayList<>(Arrays.asList(
            new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)));

    /**
     * The frame formats of the stand-in device.
     */
    public static final List<Integer> DEVICE_FORMATS = new ArrayList<>(Arrays.asList(
            FRAME_FORMAT_YUYV, FRAME_FORMAT_MJPEG));

    public USBMonitor.UsbControlBlock controlBlock;
    public List<Size> sizes = new ArrayList<>();
    public Size previewSize;
    public Surface previewSurface;
    public volatile Thread previewThread;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.connection == null) {
            throw new IllegalStateException("USB device is not open");
        }
        controlBlock = ctrlBlock;
        sizes = new ArrayList<>(DEVICE_SIZES);
    }

    public synchronized List<Size> getSupportedSizeList() {
        return new ArrayList<>(sizes);
    }

    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        for (Size size : sizes) {
            if (size.width == width && size.height == height && DEVICE_FORMATS.contains(frameFormat)) {
                previewSize = size;
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported preview size " + width + "x" + height + " in format " + frameFormat);
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        previewSurface = surface;
    }

    public synchronized void startPreview() {
        if (previewThread != null || previewSurface == null) {
            return;
        }
        final Surface surface = previewSurface;
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int frame = 0;
                while (previewThread == Thread.currentThread()) {
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor((frame++ & 1) == 0 ? Color.DKGRAY : Color.GRAY);
                    surface.unlockCanvasAndPost(canvas);
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "UVCCameraPreview");
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            controlBlock = null;
            previewSurface = null;
        }
    }
}
