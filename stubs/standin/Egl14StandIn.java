// Part of the media stand-in (see Media.kt): Robolectric's EGL14 shadow, which succeeds without
// drawing, with its window surfaces remembered, so that a swap reaches the encoder whose input
// surface it draws on, stamped with the frame's presentation time.
package standin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class Egl14StandIn extends ShadowEGL14 {
  private static final ConcurrentHashMap<EGLSurface, Surface> windows = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<EGLSurface, Long> times = new ConcurrentHashMap<>();

  @Implementation
  protected static EGLSurface eglCreateWindowSurface(
      EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
    EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
    if (window instanceof Surface) windows.put(surface, (Surface) window);
    return surface;
  }

  @Implementation
  protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
    Surface window = windows.get(surface);
    MediaCodecStandIn codec = window == null ? null : MediaCodecStandIn.bySurface.get(window);
    if (codec != null) codec.frameRendered(times.getOrDefault(surface, System.nanoTime()));
    return true;
  }

  static void presentationTime(EGLSurface surface, long nanos) {
    times.put(surface, nanos);
  }
}
