/*
 * Adapts four callback interfaces by casting the untyped delegate to the object each callback
 * needs: a GeneralFragment for preference changes, a MainFragment for preference clicks, a
 * LivePublisher for publisher errors and a USBCameraService for raw frames. Each instance must
 * therefore be built with the delegate that matches the callback it is registered for, or the cast
 * throws ClassCastException.
 */
package unnamed

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import com.gallalio.android.RTMPPublisher.IErrorCallback
import com.gallalio.android.USBVideo.IRawCallback
import com.gallalio.android.USBVideo.UVCCamera
import com.gallalio.android.usbdualcamera.MainActivity
import com.gallalio.android.usbdualcamera.PrefFragment.GeneralFragment
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment
import com.gallalio.android.usbdualcamera.R
import com.gallalio.android.usbdualcamera.USBCameraService
import java.nio.Buffer
import java.nio.ByteBuffer

class CompositeBridge : IErrorCallback, Preference.OnPreferenceChangeListener, IRawCallback, Preference.OnPreferenceClickListener {
    @JvmField
    var delegate : Any?
    @JvmField
    val kind : Int

    constructor(_kind: Int, delegate: Any?) {
        this.kind = _kind
        this.delegate = delegate
    }

    /**
     * Only switching the preference off is accepted; switching it on shows a dialog offering the
     * store and returns false, so the new value is not saved. A detached fragment with no activity
     * rejects the change.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val activity: FragmentActivity? = (delegate as GeneralFragment).activity
        if (activity == null) {
            return false
        }
        if (!(newValue as Boolean)) {
            GeneralFragment.setUsbReceiverEnabled(activity)
            return true
        }
        AlertDialog.Builder(activity).setTitle(preference.title).setCancelable(false)
            .setMessage(R.string.get_pro_prompt2).setPositiveButton(R.string.get_pro, DialogInterface.OnClickListener { _, _ -> MainActivity.openProStore(activity) })
            .setNegativeButton(android.R.string.cancel, null).create().show()
        return false
    }

    /**
     * Every error first clears publishing. Codes 1 and 4 run an ErrorTask, code 3 runs a
     * BridgeTask, and any other code does nothing more.
     */
    override fun onError(errorCode: Int) {
        val streamer = delegate as LivePublisher
        val handler = streamer.handler
        streamer.publishing = false
        if (errorCode != 1 && errorCode != 4) {
            if (errorCode == 3) {
                val task = BridgeTask(2, this)
                // On the main thread the task runs at once; from any other thread it is posted to
                // the publisher's handler.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    task.run()
                    return
                }
                handler.post(task)
            }
            return
        }
        val task = ErrorTask(this, errorCode, 0)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
            return
        }
        handler.post(task)
    }

    override fun onPreferenceClick(p0: Preference): Boolean {
        (delegate as MainFragment).documentPicker.launch(arrayOf("application/x-pkcs12"))
        return false
    }

    override fun onRaw(dataBuffer: ByteBuffer?, nativePtr: Long) {
        val usbService = delegate as USBCameraService
        // Frames are copied only while the camera is reported missing and MJPEG clients exist.
        if (usbService.isCameraMissing() && (delegate as USBCameraService).httpServer.hasMjpegClients()) {
            val recorder = (delegate as USBCameraService).httpServer
            (dataBuffer!! as Buffer).position(0)
            // Only one copy is in flight at a time. stopping is set before the task is queued,
            // and frames that arrive while it is set are dropped. No copy is made when there are
            // no MJPEG clients or snapshot sockets.
            if (!recorder.stopping && (!recorder.mjpegClients.isEmpty() || !recorder.snapshotSockets.isEmpty())) {
                recorder.stopping = true
                val previous: Buffer? = recorder.spareBuffer
                // The spare buffer only grows: with a capacity of 100, an 80-byte frame reuses it
                // and a 120-byte frame replaces it.
                if (previous == null || previous.capacity() < dataBuffer.capacity()) {
                    recorder.spareBuffer = ByteBuffer.allocateDirect(dataBuffer.capacity())
                }
                // Since position was reset to 0, size equals the buffer's limit.
                val size = dataBuffer.remaining()
                recorder.connectivityEventCount = size
                UVCCamera.nativeDirectByteBufferCopy(dataBuffer, recorder.spareBuffer, size)
                // The copied frame in spareBuffer is handed to refreshTask on the I/O executor.
                recorder.ioExecutor.execute(recorder.refreshTask)
            }
        }
    }
}
