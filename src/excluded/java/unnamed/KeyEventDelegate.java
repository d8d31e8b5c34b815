/*
 * Adapts a KeyEventReceiver to KeyEventHandler: each key event goes to the receiver, and its
 * boolean answer is returned unchanged.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventDelegate implements KeyEventHandler {
    public final KeyEventReceiver listener;

    public KeyEventDelegate(KeyEventReceiver listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onKeyEvent(final KeyEvent event) {
        return this.listener.handleKeyEvent(event);
    }
}
