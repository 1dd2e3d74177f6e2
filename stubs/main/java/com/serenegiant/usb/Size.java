/*
 * Stand-in for the UVC camera library's Size (com.serenegiant.usb): that library does its camera
 * work in Android-only native code that this JVM cannot load. Only what the app reads: a frame
 * size in pixels.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
