/*
 * Creates a MediaMuxer that writes MPEG-4 output to an already open file descriptor.
 */
package unnamed;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class MediaMuxerFactory {

  public static MediaMuxer createMuxer(FileDescriptor fileDescriptor) throws IOException {
    return new MediaMuxer(fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
  }
}
