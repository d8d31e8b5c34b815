/*
 * The host's start, standing in for Android's launcher and activity manager under Robolectric:
 * it asks the package manager for the launcher activity, launches it as Android does (a finished
 * activity is destroyed without being started or shown), creates the services the app started,
 * then prints what the screen held and saves it as target/start.png. The README's start command
 * runs it: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.gallalio.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** What a launch left: the activity, whether it was shown, the services it started. */
    public static final class Launch {
        public Activity activity;
        public boolean shown;
        public final List<ServiceController<? extends Service>> services = new ArrayList<>();
        public final List<String> log = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public static Launch launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Launch launch = new Launch();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        launch.activity = controller.get();
        launch.log.add("launched " + type.getName());
        controller.create();
        startServices(app, launch);
        if (launch.activity.isFinishing()) {
            launch.log.add(type.getSimpleName() + " called finish() in onCreate: destroyed without being started or shown");
            saveScreen(launch);
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
            launch.shown = true;
            ShadowLooper.idleMainLooper();
            saveScreen(launch);
        }
        startServices(app, launch);
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            for (ServiceController<? extends Service> service : launch.services) {
                if (service.get().getClass().getName().equals(stopped.getComponent().getClassName())) {
                    launch.log.add("stopped " + stopped.getComponent().getShortClassName());
                    try {
                        service.destroy();
                    } catch (RuntimeException e) {
                        // Android would end the app's process here ("Unable to stop service").
                        launch.log.add("its onDestroy threw " + e + ": Android ends the app's process");
                    }
                }
            }
        }
        return launch;
    }

    @SuppressWarnings("unchecked")
    private static void startServices(Application app, Launch launch) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, started);
            launch.services.add(service);
            // Each start request builds and creates a new service object, unlike Android, which
            // keeps one running instance per service and only calls onStartCommand again; the
            // start id here counts every service started so far, not the starts of that one
            // service.
            service.create().startCommand(0, launch.services.size());
            launch.log.add("started " + type.getName());
        }
    }

    private static void saveScreen(Launch launch) throws Exception {
        View root = launch.activity.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 1080 by 1920, whatever screen the
        // configuration names, unlike Android, which sizes it to the display.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        launch.log.add("the window held: " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void start() throws Exception {
        Launch launch = launch();
        for (String line : launch.log) System.out.println("[start] " + line);
        System.out.println("[start] the screen shows " + (launch.shown ? "the app" : "nothing of the app: it closed at once")
                + "; target/start.png holds the window as onCreate left it");
    }
}
