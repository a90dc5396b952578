// Stand-in for the camera device's picture on the preview (see CameraDevice.kt): a pixel copy of the
// preview's SurfaceView reads the frame that a still capture gets, once the device streams to its surface.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

@Implements(PixelCopy.class)
public class PreviewCopyStandIn extends ShadowPixelCopy {
    /** The surfaces that the camera stand-in has sent frames to. */
    public static final Set<Surface> streamed = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @Implementation
    public static void request(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        request(source, null, dest, listener, handler);
    }

    @Implementation
    public static void request(SurfaceView source, Rect srcRect, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        Rect size = source.getHolder().getSurfaceFrame();
        int result = PixelCopy.ERROR_SOURCE_NO_DATA;
        if (streamed.contains(source.getHolder().getSurface())) {
            Bitmap frame = StandInCameras.INSTANCE.frame(size.width(), size.height());
            new Canvas(dest).drawBitmap(frame, srcRect != null ? srcRect : size, new Rect(0, 0, dest.getWidth(), dest.getHeight()), null);
            result = PixelCopy.SUCCESS;
        }
        int finished = result;
        handler.post(() -> listener.onPixelCopyFinished(finished));
    }
}
