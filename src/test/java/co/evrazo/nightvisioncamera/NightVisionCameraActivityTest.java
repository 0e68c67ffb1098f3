/*
 * Robolectric tests that drive the night-vision camera activity through launch, preview and
 * overlay frames, flash taps, the back-key rating prompt and pause/resume. The LaidOutSurfaceView
 * shadow gives the preview a real Surface, and giveSurfaceSize fires surfaceChanged so that
 * preview and overlay can start. launch fills the shared controller and activity fields.
 * pauseAndJoinOverlay pauses the activity, waits for the overlay thread and clears controller, so
 * the @After hook only pauses activities a test left running.
 */
package co.evrazo.nightvisioncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Native graphics mode gives bitmaps real pixels, so getPixel on an overlay frame reads drawn
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NightVisionCameraActivityTest.LaidOutSurfaceView.class)
public class NightVisionCameraActivityTest {

	/** Host part: a phone's SurfaceView holder has a Surface once the view is laid out. */
	@Implements(SurfaceView.class)
	public static class LaidOutSurfaceView extends ShadowSurfaceView {
		/**
		 * A single holder per shadow means getHolder and getFakeSurfaceHolder return the same
		 * object, so the callbacks the view registers are the ones emitSurfaceChanged fires.
		 */
		private final Holder holder = new Holder();

		/**
		 * Replaces SurfaceView.getHolder for every SurfaceView in these tests.
		 */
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
				// Each call builds a new Surface on a new SurfaceTexture, so the code under test
				// never gets a null surface.
				return new Surface(new SurfaceTexture(false));
			}
		}
	}

	private ActivityController<NightVisionCameraActivity> controller;
	private NightVisionCameraActivity activity;

	private void launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("co.evrazo.nightvisioncamera");
		// setup runs create, start and resume, leaving the activity running with its camera open.
		controller = Robolectric.buildActivity(NightVisionCameraActivity.class, intent).setup();
		activity = controller.get();
	}

	/**
	 * Fires surfaceChanged with the given size; for example 120 by 80 here is the size the overlay
	 * frame is later expected to have.
	 */
	private static void giveSurfaceSize(CameraPreview preview, int width, int height) {
		((LaidOutSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	private void pauseAndJoinOverlay() throws InterruptedException {
		// The thread is read before pausing, since it may be null and is only joined if present.
		Thread overlay = activity.mNight.getThread();
		controller.pause();
		// Clearing the controller tells the @After hook this activity is already paused.
		controller = null;
		if (overlay != null) {
			// Waits at most ten seconds, then fails if the overlay thread is still running.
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
		// The camera preview must be the first child of the frame layout.
		assertSame(activity.mPreview, ((ViewGroup) activity.findViewById(R.id.frameLayout3)).getChildAt(0));

		giveSurfaceSize(activity.mPreview, 120, 80);

		Camera.Parameters params = activity.mCamera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		assertTrue(shadowOf(activity.mCamera).isPreviewing());
		assertEquals(90, shadowOf(activity.mCamera).getDisplayOrientation());
		// The preview size chosen is expected to be the last entry of the supported size list.
		assertEquals(sizes.get(sizes.size() - 1), params.getPreviewSize());

		ImageView scan = activity.findViewById(R.id.imageViewScan);
		Bitmap frame = null;
		// The overlay thread posts its frames to the main looper: let them through one at a time.
		for (long end = System.currentTimeMillis() + 10000; frame == null && System.currentTimeMillis() < end;) {
			// Sleeping while the looper is idle gives the overlay thread time to post, instead of
			// spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			Bitmap shown = ((BitmapDrawable) scan.getDrawable()).getBitmap();
			// Only a frame matching the 120 by 80 surface counts; earlier images of another size
			// are skipped.
			if (shown.getWidth() == 120 && shown.getHeight() == 80) {
				frame = shown;
			}
		}
		assertNotNull(frame);
		// The overlay thread has ended before its frame's pixels are read.
		pauseAndJoinOverlay();

		int scanPixels = 0;
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 120; x++) {
				// At least one pixel must equal this exact ARGB value.
				if (frame.getPixel(x, y) == 0xFFCCFFCC) {
					scanPixels++;
				}
			}
		}
		assertTrue(scanPixels > 0);
	}

	private void assertShows(int drawable, ImageView view) {
		// Constant states are compared because each getDrawable call returns a new drawable
		// sharing one constant state.
		assertSame(activity.getDrawable(drawable).getConstantState(), view.getDrawable().getConstantState());
	}

	@Test
	public void flashTapsTurnTheLightOnAndOff() {
		launch();
		ImageView flashButton = activity.findViewById(R.id.imageFlash);
		Camera.Parameters params = activity.mCamera.getParameters();
		assertShows(R.drawable.flash_off, flashButton);

		// With torch listed, the first tap chooses torch and the on icon, and the next tap returns
		// to off.
		shadowOf(params).setSupportedFlashModes("off", "on", "torch");
		flashButton.performClick();
		assertEquals("torch", params.getFlashMode());
		assertShows(R.drawable.flash_on, flashButton);
		flashButton.performClick();
		assertEquals("off", params.getFlashMode());
		assertShows(R.drawable.flash_off, flashButton);

		shadowOf(params).setSupportedFlashModes("off", "on");
		// Without torch, a tap falls back to the on mode.
		flashButton.performClick();
		assertEquals("on", params.getFlashMode());
		// This tap brings the icon back to off before the next case.
		flashButton.performClick();

		// No torch nor on: no mode is set, and the icon changes all the same.
		shadowOf(params).setSupportedFlashModes("off");
		flashButton.performClick();
		assertEquals("off", params.getFlashMode());
		assertShows(R.drawable.flash_on, flashButton);

		// A camera without flash lists no modes at all: the taps change only the icon.
		params.remove("flash-mode-values");
		flashButton.performClick();
		assertShows(R.drawable.flash_off, flashButton);
		flashButton.performClick();
		assertShows(R.drawable.flash_on, flashButton);
		// The mode left by earlier taps stays off throughout.
		assertEquals("off", params.getFlashMode());
	}

	private AlertDialog pressBack() {
		// Calls onKeyDown directly and returns the most recently shown dialog, cast as the prompt.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void answer(int button) {
		AlertDialog prompt = pressBack();
		assertEquals(activity.getString(R.string.having_fun), shadowOf(prompt).getTitle());
		assertEquals(activity.getString(R.string.messagge), shadowOf(prompt).getMessage());
		prompt.getButton(button).performClick();
		// Running the main looper lets the click handler finish the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private boolean stored() {
		// A missing key reads as false, meaning the prompt has not been answered.
		return activity.getSharedPreferences(NightVisionCameraActivity.PREFERENCES_FILE, 0)
				.getBoolean(NightVisionCameraActivity.PREFERENCES_SHOWN_KEY, false);
	}

	@Test
	public void backShowsTheRatingPromptUntilAnswered() throws InterruptedException {
		launch();
		// The neutral button stores nothing, so the next launch prompts again.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(stored());
		pauseAndJoinOverlay();

		launch();
		// The negative button stores the answer but opens nothing.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(stored());
		assertNull(shadowOf(activity).getNextStartedActivity());
		pauseAndJoinOverlay();

		// Clearing the preferences makes the next launch prompt again.
		activity.getSharedPreferences(NightVisionCameraActivity.PREFERENCES_FILE, 0).edit().clear().commit();
		launch();
		// The positive button stores the answer and opens the store page with a view intent.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored());
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.market_url)), store.getData());
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) != 0);
		pauseAndJoinOverlay();

		launch();
		// Once answered, back shows no new dialog: the latest dialog is unchanged and the activity
		// keeps running.
		Dialog answered = ShadowDialog.getLatestDialog();
		assertSame(answered, pressBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pauseReleasesAndResumeStartsAgain() throws InterruptedException {
		launch();
		Camera first = activity.mCamera;
		giveSurfaceSize(activity.mPreview, 60, 40);
		Thread overlay = activity.mNight.getThread();
		assertTrue(overlay.isAlive());

		// Pausing must end the overlay thread and release the camera.
		controller.pause();
		overlay.join(10000);
		assertFalse(overlay.isAlive());
		assertTrue(shadowOf(first).isReleased());

		controller.resume();
		// Resume opens a new camera and keeps exactly one preview child, not a second one beside
		// the old.
		assertNotSame(first, activity.mCamera);
		ViewGroup frame = activity.findViewById(R.id.frameLayout3);
		assertEquals(1, frame.getChildCount());
		assertSame(activity.mPreview, frame.getChildAt(0));
		// The new preview only starts once the surface has a size again.
		giveSurfaceSize(activity.mPreview, 60, 40);
		assertTrue(shadowOf(activity.mCamera).isPreviewing());
		assertTrue(activity.mNight.getThread().isAlive());
	}

	@Test
	public void helperOpensAndReleasesTheCamera() {
		launch();
		// The helper opens a camera that is not yet released.
		Camera camera = FlashlightHelper.openCamera();
		assertNotNull(camera);
		assertFalse(shadowOf(camera).isReleased());
		// releaseCamera returns null both after releasing and when given null.
		assertNull(FlashlightHelper.releaseCamera(camera));
		assertTrue(shadowOf(camera).isReleased());
		assertNull(FlashlightHelper.releaseCamera(null));
	}
}
