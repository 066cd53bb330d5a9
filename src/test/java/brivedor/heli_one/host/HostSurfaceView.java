package brivedor.heli_one.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: a holder whose canvas draws into a Bitmap of the surface
 * size, and which keeps the last frame posted.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

	public static class HostHolder extends FakeSurfaceHolder {
		private Bitmap drawing_;
		private Bitmap posted_;

		public synchronized void setSize(int width, int height) {
			drawing_ = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			posted_ = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return drawing_ == null ? null : new Canvas(drawing_);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (canvas != null)
				new Canvas(posted_).drawBitmap(drawing_, 0, 0, null);
		}

		/** A copy of the last frame posted, or null before the surface has a size. */
		public synchronized Bitmap lastFrame() {
			return posted_ == null ? null : posted_.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private final HostHolder holder_ = new HostHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder_;
	}
}
