/*
 * Wraps one native video instance created from a USB device's file descriptor: preview start and
 * stop, a frame callback, a preview Surface, output flip and rotation, and output size. open()
 * always stores its own copy of the DeviceState and creates the native handle from the caller's
 * descriptor. release() stops the preview, destroys the handle and closes that copy. Handle
 * replacement holds the write lock; all other native calls hold the read lock. The usual order is
 * open, set the callback or display, startPreview, stopPreview, then release.
 */
package com.gallalio.android.USBVideo;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.getkeepsafe.relinker.ReLinker;

import unnamed.DeviceState;

public final class SuperCamera {

    /**
     * Set by the static block on success; otherwise the first constructor call loads the library
     * through ReLinker with the context.
     */
    public static volatile boolean libraryLoaded = false;
    static {
        synchronized (SuperCamera.class) {
            if(!libraryLoaded) {
                try {
                    System.loadLibrary("USBVideo");
                    libraryLoaded = true;
                } catch (UnsatisfiedLinkError ignored) {
                    libraryLoaded = false;
                }
            }
        }
    }

    /**
     * Copy made in open; release or the next open closes it.
     */
    public DeviceState device;
    /**
     * 0 means nothing is open; only open and release assign it, under writeLock.
     */
    public long nativeHandle;

    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;

    public SuperCamera(Context context){
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        outputRotate = 0;
        synchronized (SuperCamera.class) {
            if(!libraryLoaded) {
                ReLinker.loadLibrary(context, "USBVideo");
                libraryLoaded = true;
            }
        }
        nativeHandle = 0;
    }

    private static native long nativeCreate(int fd);
    private static native int nativeStartPreview(long id);
    private static native int nativeSetFrameCallback(long id, IFrameCallback callback);
    private static native int nativeSetPreviewDisplay(long id, Surface surface);
    private static native void nativeStopPreview(long id);
    private static native void nativeDestroy(long id);
    private static native boolean nativeIsRunning(long id);
    private static native float nativeGetCurrentFrameRate(long id);
    private static native void nativeSetFrameOutputFlip(long id, boolean flip_h, boolean flip_v);
    private static native int nativeGetOutputWidth(long id);

    private static native int nativeGetOutputHeight(long id);

    private static native void nativeSetOutputRotate(long id, int rotate);

    public void release() {
        writeLock.lock();
        // Zeroing the handle under the write lock makes later readers see 0, while teardown runs
        // unlocked on the local copy.
        final long id = nativeHandle;
        nativeHandle = 0;
        writeLock.unlock();
        if(id != 0){
            // Preview is stopped and the callback cleared before destroy, and the copied device is
            // closed afterwards.
            nativeStopPreview(id);
            nativeSetFrameCallback(id, null);
            nativeDestroy(id);
            if(device != null) {
                device.close();
                device = null;
            }
        }
    }

    /**
     * Last rotation passed to setOutputRotate; the constructor starts it at 0.
     */
    public int outputRotate;
    public void setOutputRotate(int rotate) {
        readLock.lock();
        nativeSetOutputRotate(nativeHandle, rotate);
        outputRotate = rotate;
        readLock.unlock();
    }


    public UsbDevice getUsbDevice() {
        return device != null ? device.getUsbDevice() : null;
    }

    public int getOutputWidth() {
        int result = 0;
        readLock.lock();
        try {
            result = nativeGetOutputWidth(nativeHandle);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public int getOutputHeight() {
        int result = 0;
        readLock.lock();
        try {
            result = nativeGetOutputHeight(nativeHandle);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public void open(DeviceState device) {
        writeLock.lock();
        try {
            // Any earlier instance is destroyed and its copied device closed before the new handle
            // exists, all under the write lock.
            nativeDestroy(nativeHandle);
            nativeHandle = 0;
            if(this.device != null) {
                this.device.close();
                this.device = null;
            }
            // A copy is stored so that release() can close it without affecting the caller's
            // DeviceState. An error here reaches the caller.
            this.device = new DeviceState(device);
            // The descriptor comes from the argument, not from the stored copy.
            final int fd = device.getFileDescriptor();
            nativeHandle = nativeCreate(fd);
        } finally {
            writeLock.unlock();
        }
    }

    public void startPreview() {
        readLock.lock();
        try {
            nativeStartPreview(nativeHandle);
        } finally {
            readLock.unlock();
        }
    }

    public void stopPreview() {
        readLock.lock();
        try {
            nativeStopPreview(nativeHandle);
            // Stopping also drops the frame callback, so setFrameCallback must run again before
            // the next startPreview if frames are wanted.
            nativeSetFrameCallback(nativeHandle, null);
        } finally {
            readLock.unlock();
        }
    }

    public void setFrameCallback(IFrameCallback callback) {
        readLock.lock();
        try {
            nativeSetFrameCallback(nativeHandle, callback);
        } finally {
            readLock.unlock();
        }
    }

    public void setPreviewDisplay(Surface surface) {
        readLock.lock();
        try {
            nativeSetPreviewDisplay(nativeHandle, surface);
        } finally {
            readLock.unlock();
        }
    }

    public void setFrameOutputFlip(boolean flip_h, boolean flip_v) {
        readLock.lock();
        // The flip is only passed to native code; unlike rotation, no copy is kept in a field.
        nativeSetFrameOutputFlip(nativeHandle, flip_h, flip_v);
        readLock.unlock();
    }
}
