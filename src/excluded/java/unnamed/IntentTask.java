/*
 * Carries an Intent for an ActionTask subclass; the constructor stores only the intent and ignores
 * its listener argument.
 */
package unnamed;

import android.content.Intent;

public final class IntentTask extends ActionTask {
    public final Intent intent;

    public IntentTask(Intent intent, TaskListener listener) {
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (this.intent != null) {
            throw null;
        }
    }
}
