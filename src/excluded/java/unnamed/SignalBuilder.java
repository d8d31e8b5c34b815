/*
 * Gathers diagnostic values for one ad request and turns them into a SignalReport once. Every
 * setter and capture method runs under the object's own lock and returns this for chaining.
 * captureStartState records network type, orientation and a start time, captureEndState records an
 * end time, and build runs whichever of them has not yet run before creating the report. Error
 * details and the load id are stored only while the detailedSignals flag is on.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zze;
import com.google.android.gms.ads.internal.util.client.zzf;
import com.google.android.gms.ads.internal.zzt;

import java.util.List;

public final class SignalBuilder implements SignalBuilderInterface {
   public final Context context;
   public final int signalType;
   public long initTimeMs = 0L;
   /**
    * A negative value means no end time has been captured yet; build checks it to decide whether
    * to capture one.
    */
   public long requestTimeMs = -1L;
   public boolean testMode = false;
   public int errorCode = 2;
   /**
    * Stays 2 when captureStartState finds no resources or configuration; otherwise it becomes 4
    * for landscape or 3 for any other orientation.
    */
   public int orientation = 2;
   public int networkType = 0;
   public String adapterName = "";
   public String adapterVersion = "";
   public String sessionId = "";
   public String instanceId = "";
   public ScarRequestType requestType;
   public String errorMessage;
   public String errorTrace;
   public String loadId;
   /**
    * Set by the first build call so every later call returns null.
    */
   public boolean built;
   public boolean captured;

   public SignalBuilder(Context context, int signalType) {
      this.requestType = ScarRequestType.SCAR_REQUEST_TYPE_UNSPECIFIED;
      this.errorMessage = "";
      this.errorTrace = "";
      this.loadId = "";
      this.built = false;
      this.captured = false;
      this.context = context;
      this.signalType = signalType;
   }

   @Override
   public final SignalBuilderInterface setError(Throwable error) {
      synchronized(this) {
         Flag flag = Flags.detailedSignals;
         if ((Boolean)zzba.zzc().get(flag)) {
            String traceValue = zzf.zzh(ThrowableUtil.stackTraceOf(error));
            // zzf.zzh is applied to the full stack trace, and a null result is stored as an empty
            // string.
            this.errorTrace = traceValue != null ? traceValue : "";
            String trace = ThrowableUtil.stackTraceOf(error);
            TextSplitter messageSplitter = TextSplitter.on(new SingleCharMatcher('\n'));
            SplitStrategy splitStrategy = (SplitStrategy)messageSplitter.strategy;
            SplitIterator iterator = (SplitIterator)splitStrategy.split(messageSplitter, trace);
            // Keep only the first line of the stack trace
            this.errorMessage = (String)iterator.next();
         }

         return this;
      }
   }

   @Override
   public final SignalBuilderInterface setRequestInfo(zze adapterInfo) {
      synchronized(this) {
         IBinder binder = adapterInfo.zze;
         if (binder != null) {
            // The cast requires the binder to be an AdapterResponseBinder; any other IBinder
            // raises ClassCastException.
            AdapterResponseBinder adPatcher = (AdapterResponseBinder)binder;
            String adName = adPatcher.adapterName;
            // Empty or null values leave the earlier adapter name or version in place.
            if (!TextUtils.isEmpty(adName)) {
               this.adapterName = adName;
            }

            String adVersion = adPatcher.adapterVersion;
            if (!TextUtils.isEmpty(adVersion)) {
               this.adapterVersion = adVersion;
            }
         }

         return this;
      }
   }

   @Override
   public final SignalBuilderInterface setRequestType(ScarRequestType requestType) {
      synchronized(this) {
         this.requestType = requestType;
         return this;
      }
   }

   @Override
   public final SignalBuilderInterface setAdResponse(ErrorHolder adResponse) {
      synchronized(this) {
         ServerResponseInfo adResponseInfo = (ServerResponseInfo)adResponse.responseInfo;
         String instanceId = adResponseInfo.adapterName;
         // The response's adapter name, held in the local instanceId, replaces adapterName only
         // when non-empty; the instanceId field is untouched.
         if (!TextUtils.isEmpty(instanceId)) {
            this.adapterName = instanceId;
         }

         // The first config with a non-empty version wins, e.g. versions "", "2.1", "3.0" give
         // "2.1"; if none has one, the earlier version stays.
         for (AdConfig postId : (List<AdConfig>) adResponse.adConfigs) {
            String version = postId.adapterVersion;
            if (!TextUtils.isEmpty(version)) {
               this.adapterVersion = version;
               break;
            }
         }

         return this;
      }
   }

   @Override
   public final SignalBuilderInterface setErrorCode(int error) {
      synchronized(this) {
         this.errorCode = error;
         return this;
      }
   }

   public final synchronized void captureStartState() {
      this.networkType = zzt.zzf().zzk(this.context);
      Resources resources = this.context.getResources();
      int orientation = 2;
      if (resources != null) {
         Configuration configuration = resources.getConfiguration();
         if (configuration != null) {
            // Configuration orientation 2 is landscape, mapped to 4; portrait and undefined both
            // map to 3.
            orientation = configuration.orientation == 2 ? 4 : 3;
         }
      }
      this.orientation = orientation;
      ((ClockSource)zzt.zzk()).getClass();
      this.initTimeMs = SystemClock.elapsedRealtime();
      this.captured = true;
   }

   public final synchronized void captureEndState() {
      ((ClockSource)zzt.zzk()).getClass();
      this.requestTimeMs = SystemClock.elapsedRealtime();
   }

   @Override
   public final SignalBuilderInterface markStart() {
      // Locking comes from the synchronized captureStartState; markStart and markEnd take no lock
      // of their own.
      this.captureStartState();
      return this;
   }

   @Override
   public final synchronized boolean isCaptured() {
      return this.captured;
   }

   @Override
   public final SignalBuilderInterface markEnd() {
      this.captureEndState();
      return this;
   }

   @Override
   public final SignalBuilderInterface setTestMode(boolean testMode) {
      synchronized(this) {
         this.testMode = testMode;
         return this;
      }
   }

   @Override
   public final SignalBuilderInterface setInstanceId(String instanceId) {
      synchronized(this) {
         this.instanceId = instanceId;
         return this;
      }
   }

   @Override
   public final SignalBuilderInterface setSessionId(String sessionId) {
      synchronized(this) {
         this.sessionId = sessionId;
         return this;
      }
   }

   @Override
   public final SignalBuilderInterface setLoadId(String loadId) {
      synchronized(this) {
         Flag flag = Flags.detailedSignals;
         if ((Boolean)zzba.zzc().get(flag)) {
            // With the flag off the load id is dropped and the field stays empty.
            this.loadId = loadId;
         }

         return this;
      }
   }

   @Override
   public final boolean hasSessionId() {
      return !TextUtils.isEmpty(this.sessionId);
   }

   @Override
   public final SignalReport build() {
      synchronized(this) {
         if (this.built) {
            return null;
         } else {
            this.built = true;
            // Missing start or end captures are filled in now so the report has both times; if
            // neither was marked, they are read moments apart.
            if (!this.captured) {
               this.captureStartState();
            }

            if (this.requestTimeMs < 0L) {
               this.captureEndState();
            }

            return new SignalReport(this);
         }
      }
   }
}
