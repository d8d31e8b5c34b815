// Library role of unnamed.MenuClickListener: the default case, the Google Mobile Ads storePicture download (DownloadManager), which no app code creates; moved out of the build unchanged.
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import com.google.android.gms.ads.internal.zzt;
            default:
                DownloadManager downloadManager = (DownloadManager) ((StorePictureCall) owner).activity.getSystemService(Context.DOWNLOAD_SERVICE);
                try {
                    String url1 = (String) context;
                    String filename = (String) data;
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url1));
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, filename);
                    zzt.zzc();
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                } catch (IllegalStateException exc) {
                    ((StorePictureCall) owner).reportError("Could not store picture.");
                }
