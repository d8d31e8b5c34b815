/*
 * Tracks which consumers want window layout updates for which activities and keeps an activity
 * registered with the layout extension while any consumer of it remains. Adding either reuses the
 * activity's existing registration, replaying its last info, or registers the activity with the
 * extension. Removing matches consumers by identity and unregisters each activity left with no
 * consumer. Both paths run under one static lock.
 */
package unnamed;

import android.app.Activity;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutRegistry implements LayoutInfoProvider {
    public static volatile WindowLayoutRegistry instance;
    /**
     * Static, so add and remove calls are serialized across every registry instance, not just
     * within one.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    /**
     * Holds one ListenerRegistration per add call, in order; several can share an activity, and
     * iterators see a snapshot.
     */
    public final CopyOnWriteArrayList listeners;
    public final ExtensionInterface extension;

    public WindowLayoutRegistry(androidx.window.layout.a extensionImpl) {
        this.extension = extensionImpl;
        this.listeners = new CopyOnWriteArrayList();
        // Without an extension nothing is hooked up: add answers at once with empty info, and
        // remove does nothing.
        if (extensionImpl == null) {
            return;
        }
        extensionImpl.d(new TaggedHolder(14, this));
    }

    @Override // unnamed.LayoutInfoProvider
    public final void addWindowLayoutListener(Activity activity, ExecutorCompat executorCompat, LayoutConsumer layoutConsumer) {
        lock.lock();
        try {
            ExtensionInterface extensionInterface = extension;
            if (extensionInterface == null) {
                layoutConsumer.accept(new WindowLayoutInfo(WindowConstants.EMPTY));
                return;
            }
            CopyOnWriteArrayList copyOnWriteArrayList = listeners;
            // Computed before the new registration is added, so it reflects only earlier
            // registrations of the activity.
            boolean alreadyRegistered = false;
            if (copyOnWriteArrayList == null || !copyOnWriteArrayList.isEmpty()) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    if (((ListenerRegistration) it.next()).activity.equals(activity)) {
                        alreadyRegistered = true;
                        break;
                    }
                }
            }
            ListenerRegistration listenerRegistration = new ListenerRegistration(activity, executorCompat, layoutConsumer);
            listeners.add(listenerRegistration);
            IBinder iBinder = null;
            if (alreadyRegistered) {
                // Hand the last known layout info of this activity to the new listener
                ListenerRegistration existing = null;
                // The new registration sits at the end, so the first match is an earlier one. Its
                // last info goes straight to the new consumer on this thread, not through the
                // executor, and nothing is sent while it has none.
                Iterator it2 = listeners.iterator();
                while (it2.hasNext()) {
                    ListenerRegistration candidate = (ListenerRegistration) it2.next();
                    if (activity.equals(candidate.activity)) {
                        existing = candidate;
                        break;
                    }
                }
                WindowLayoutInfo windowLayoutInfo = existing != null ? existing.lastInfo : null;
                if (windowLayoutInfo != null) {
                    listenerRegistration.lastInfo = windowLayoutInfo;
                    listenerRegistration.consumer.accept(windowLayoutInfo);
                }
            } else {
                androidx.window.layout.a extensionImpl = (androidx.window.layout.a) extensionInterface;
                Window window = activity.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    if (attributes != null) {
                        iBinder = attributes.token;
                    }
                }
                // With a window token the activity goes to the extension now; without one,
                // registration is left to a listener on the decor view.
                if (iBinder != null) {
                    extensionImpl.c(iBinder, activity);
                } else {
                    DecorViewAttachListener attachListener = new DecorViewAttachListener(extensionImpl, activity);
                    activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachListener);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override // unnamed.LayoutInfoProvider
    public final void removeWindowLayoutListener(WindowListener windowListener) {
        // Throws NullPointerException for a null listener before the lock is taken.
        windowListener.getClass();
        lock.lock();
        try {
            if (extension == null) {
                return;
            }
            ArrayList arrayList = new ArrayList();
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ListenerRegistration listenerRegistration = (ListenerRegistration) it.next();
                // Identity comparison: only the exact consumer object passed to add is removed,
                // with every registration it has.
                if (listenerRegistration.consumer == windowListener) {
                    arrayList.add(listenerRegistration);
                }
            }
            listeners.removeAll(arrayList);
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                Activity activity = ((ListenerRegistration) it2.next()).activity;
                CopyOnWriteArrayList copyOnWriteArrayList = listeners;
                // Keep the activity registered while other listeners still use it
                boolean stillRegistered = false;
                if (copyOnWriteArrayList == null || !copyOnWriteArrayList.isEmpty()) {
                    Iterator it3 = copyOnWriteArrayList.iterator();
                    while (it3.hasNext()) {
                        if (((ListenerRegistration) it3.next()).activity.equals(activity)) {
                            stillRegistered = true;
                            break;
                        }
                    }
                }
                // Example: two consumers on activity A; removing one leaves the other, so b is
                // skipped; removing the second then calls b with A.
                if (stillRegistered) {
                    continue;
                }
                ExtensionInterface extensionInterface = extension;
                if (extensionInterface != null) {
                    ((androidx.window.layout.a) extensionInterface).b(activity);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
