package co.evrazo.nightvisioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NightVisionCameraActivityTest.LaidOutSurfaceView.class)
public class NightVisionCameraActivityTest {

	/** Host part: a phone's SurfaceView holder has a Surface once the view is laid out. */
	@Implements(SurfaceView.class)
	public static class LaidOutSurfaceView extends ShadowSurfaceView {
		private final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}

		static class Holder extends FakeSurfaceHolder {
			@Override
			public Surface getSurface() {
				return new Surface(new SurfaceTexture(false));
			}
		}
	}

	private ActivityController<NightVisionCameraActivity> controller;
	private NightVisionCameraActivity activity;

	private NightVisionCameraActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("co.evrazo.nightvisioncamera");
		controller = Robolectric.buildActivity(NightVisionCameraActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	private static void giveSurfaceSize(CameraPreview preview, int width, int height) {
		((LaidOutSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	private void pauseAndJoinOverlay() throws InterruptedException {
		Thread overlay = activity.mNight.getThread();
		controller.pause();
		controller = null;
		if (overlay != null) {
			overlay.join(10000);
			assertFalse(overlay.isAlive());
		}
	}

	@After
	public void pauseActivity() throws InterruptedException {
		if (controller != null) {
			pauseAndJoinOverlay();
		}
	}

	@Test
	public void startShowsPreviewAndOverlayFrames() throws InterruptedException {
		launch();
		assertSame(activity.mPreview, ((android.view.ViewGroup) activity.findViewById(R.id.frameLayout3)).getChildAt(0));

		giveSurfaceSize(activity.mPreview, 120, 80);

		Camera.Parameters params = activity.mCamera.getParameters();
		java.util.List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		assertTrue(shadowOf(activity.mCamera).isPreviewing());
		assertEquals(90, shadowOf(activity.mCamera).getDisplayOrientation());
		assertEquals(sizes.get(sizes.size() - 1), params.getPreviewSize());

		ImageView scan = activity.findViewById(R.id.imageViewScan);
		Bitmap frame = null;
		// The overlay thread posts its frames to the main looper: let them through one at a time.
		for (long end = System.currentTimeMillis() + 10000; frame == null && System.currentTimeMillis() < end;) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			Bitmap shown = ((BitmapDrawable) scan.getDrawable()).getBitmap();
			if (shown.getWidth() == 120 && shown.getHeight() == 80) {
				frame = shown;
			}
		}
		assertNotNull(frame);
		pauseAndJoinOverlay();

		int scanPixels = 0;
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 120; x++) {
				if (frame.getPixel(x, y) == 0xFFCCFFCC) {
					scanPixels++;
				}
			}
		}
		assertTrue(scanPixels > 0);
	}
}
