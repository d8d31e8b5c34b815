package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the tests share: the service set up behind the signature check and bound as the activity
 * binds it, stand-in USB devices plugged in and out, and waiting on the worker threads. Test
 * classes that start the service extend it, so that each test ends what it started.
 */
class TestHost {

    private static int nextDevice = 1;

    /** The services the running test created. */
    private static final List<ServiceController<USBCameraService>> started = new ArrayList<>();

    /**
     * Each service the test created is destroyed, as Android destroys a stopped service: its
     * recording, server, push destinations and cameras stop, and its workers finish.
     */
    @After
    public void destroyStartedServices() {
        List<ServiceController<USBCameraService>> services = new ArrayList<>(started);
        started.clear();
        for (ServiceController<USBCameraService> controller : services) {
            controller.destroy();
            assertTrue(waitFor(controller.get().executor::isTerminated, 10000));
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service created, set up past the check, and what bindService hands to the activity. */
    static USBCameraService startService() {
        // The local broadcast manager is a static singleton: a new test starts with a new one,
        // so activities of earlier tests don't take this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Free space where the app measures it (StatFs: its files folder, the save folders), as a
        // device has it: 8 GB of 32 GB.
        for (File dir : new File[] {app().getExternalFilesDir(null), Environment.getExternalStorageDirectory(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}) {
            ShadowStatFs.registerStats(dir, 8 << 20, 2 << 20, 2 << 20);
        }
        ServiceController<USBCameraService> controller = Robolectric.buildService(USBCameraService.class);
        started.add(controller);
        USBCameraService service = controller.create().get();
        service.initService();
        Intent intent = new Intent(app(), USBCameraService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), USBCameraService.class), service.onBind(intent));
        return service;
    }

    /** The main screen behind the check, bound to the service. */
    static MainActivity openScreen(USBCameraService service) {
        return screen(service).get();
    }

    /** The main screen as openScreen opens it, with the controller that stops and restarts it. */
    static ActivityController<MainActivity> screen(USBCameraService service) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The check's finish() stands; the screen goes on as it does past the check.
        shadowOf(controller.get()).resetIsFinishing();
        assertTrue(waitFor(() -> controller.get().cameraService == service, 2000));
        return controller;
    }

    /** A USB device with, for each given class, a control and a streaming interface (video 14, audio 1). */
    static UsbDevice device(String product, int vendorId, int productId, int... interfaceClasses) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/" + String.format("%03d", nextDevice++));
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        ReflectionHelpers.setField(device, "mClass", 0xEF);
        ReflectionHelpers.setField(device, "mSubclass", 2);
        ReflectionHelpers.setField(device, "mProtocol", 1);
        ReflectionHelpers.setField(device, "mProductName", product);
        ReflectionHelpers.setField(device, "mManufacturerName", "Test");
        ReflectionHelpers.setField(device, "mVersion", "1.00");
        String serial = "SN" + nextDevice;
        Class<?> reader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        ReflectionHelpers.setField(device, "mSerialNumberReader", Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader},
                (proxy, method, args) -> method.getName().equals("getSerial") ? serial : null));
        Parcelable[] interfaces = new Parcelable[2 * interfaceClasses.length];
        for (int i = 0; i < interfaceClasses.length; i++) {
            interfaces[2 * i] = usbInterface(2 * i, interfaceClasses[i], 1);
            UsbInterface streaming = usbInterface(2 * i + 1, interfaceClasses[i], 2);
            UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, 0x81 + i),
                    ClassParameter.from(int.class, 0x05), ClassParameter.from(int.class, 1024), ClassParameter.from(int.class, 1));
            streaming.setEndpoints(new Parcelable[] {in});
            interfaces[2 * i + 1] = streaming;
        }
        UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class, ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "config"), ClassParameter.from(int.class, 0x80), ClassParameter.from(int.class, 250));
        configuration.setInterfaces(interfaces);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[] {configuration});
        // UsbDevice fills its interface list on first use, unguarded; Android hands each caller its
        // own copy, Robolectric one object to every thread, so it is filled here.
        device.getInterfaceCount();
        return device;
    }

    private static UsbInterface usbInterface(int id, int interfaceClass, int subclass) {
        UsbInterface usbInterface = ReflectionHelpers.callConstructor(UsbInterface.class, ClassParameter.from(int.class, id),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, interfaceClass == 1 ? "audio" : "video"),
                ClassParameter.from(int.class, interfaceClass), ClassParameter.from(int.class, subclass), ClassParameter.from(int.class, 0));
        usbInterface.setEndpoints(new Parcelable[0]);
        return usbInterface;
    }

    /** A stand-in UVC camera (video class 14) with a microphone (audio class 1), as most webcams have. */
    static UsbDevice camera(String product) {
        return device(product, 0x1234, 0x5678, 14, 1);
    }

    /**
     * Cam A, and Cam B once A is open (plugged together, the first to open takes the other's
     * microphone, and the app then counts that device as open), until both show a picture.
     */
    static void plugTwoCameras(USBCameraService service) {
        plug(camera("Cam A"));
        assertTrue(waitFor(() -> service.primaryCamera != null, 10000));
        plug(camera("Cam B"));
        assertTrue(waitFor(() -> service.hasBothCameras() && service.previewWidth > 0, 40000));
    }

    /** Plugged in, allowed, and the attach broadcast sent as Android sends it. */
    static void plug(UsbDevice device) {
        UsbManager manager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static void unplug(UsbDevice device) {
        UsbManager manager = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Waits until the service's worker has run what it holds now (a camera's open ends there). */
    static boolean workerDone(USBCameraService service) {
        AtomicBoolean done = new AtomicBoolean();
        service.postTask(() -> done.set(true));
        return waitFor(done::get, 10000);
    }

    /** Runs the main looper until the condition holds; the cameras and workers run on their own threads. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
