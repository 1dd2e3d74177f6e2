/*
 * Stand-in for the UVC camera library's USBMonitor (com.serenegiant.usb), whose real version runs
 * on that library's native code. It is joined to Android's USB API: it listens to the
 * USB_DEVICE_ATTACHED / USB_DEVICE_DETACHED broadcasts, reports the devices UsbManager already
 * lists, and opens a device through UsbManager once it has permission.
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards USB attach and detach broadcasts, plus the devices listed at register, to one listener,
 * and keeps each opened device's control block by device name until a detach or destroy closes it.
 */
public final class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    /**
     * An opened device and its connection.
     */
    public static final class UsbControlBlock {
        public final UsbDevice device;
        public final UsbDeviceConnection connection;

        public UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        public void close() {
            connection.close();
        }
    }

    public final Context context;
    public final OnDeviceConnectListener listener;
    public final UsbManager usbManager;
    public final Map<String, UsbControlBlock> controlBlocks = new HashMap<>();
    public BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttach(device);
                } else {
                    UsbControlBlock block;
                    synchronized (USBMonitor.this) {
                        block = controlBlocks.remove(device.getDeviceName());
                    }
                    if (block != null) {
                        block.close();
                        listener.onDisconnect(device, block);
                    }
                    listener.onDettach(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Reports onConnect with a control block when UsbManager grants the device, else onCancel.
     */
    public void requestPermission(UsbDevice device) {
        // Unlike the library, which asks the user through UsbManager.requestPermission, this stub
        // never asks: no permission, or a failed openDevice, gives onCancel.
        UsbDeviceConnection connection = usbManager.hasPermission(device) ? usbManager.openDevice(device) : null;
        if (connection == null) {
            listener.onCancel(device);
            return;
        }
        UsbControlBlock block = new UsbControlBlock(device, connection);
        synchronized (this) {
            controlBlocks.put(device.getDeviceName(), block);
        }
        listener.onConnect(device, block, true);
    }

    public synchronized void destroy() {
        unregister();
        for (UsbControlBlock block : controlBlocks.values()) {
            block.close();
        }
        controlBlocks.clear();
    }
}
