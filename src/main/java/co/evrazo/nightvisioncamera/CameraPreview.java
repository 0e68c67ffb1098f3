package co.evrazo.nightvisioncamera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * SurfaceView that shows the live camera preview and, once the surface has a size, starts the
 * overlay thread with that size.
 */
public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private NightVisionCameraActivity mActivity;
	int width;
	int height;

	public CameraPreview(NightVisionCameraActivity context, Camera camera) {
		super(context);
		mCamera = camera;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();

		try {
			// Failures from setType are swallowed so construction still reaches addCallback below.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (Exception e) {

		}

		mHolder.addCallback(this);

		mActivity = context;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// empty. Take care of releasing the Camera preview in your activity.
	}

	/**
	 * Both catch blocks only log or swallow, so a failed restart leaves the preview stopped and
	 * the overlay never started.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Make sure to stop the preview before resizing or reformatting it.
		width = w;
		height = h;

		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		try {
			if (mCamera != null) {
				// stop preview before making changes
				mCamera.stopPreview();

				// set preview size and orientation, then
				// start preview with new settings
				try {
					mCamera.setPreviewDisplay(mHolder);
					mCamera.setDisplayOrientation(90);

					Camera.Parameters params = mCamera.getParameters();

					// Use the last supported preview size
					List<Camera.Size> sizes = params.getSupportedPreviewSizes();
					// Takes the final entry of the supported list; an empty list throws here and
					// is caught below, so preview never starts.
					Camera.Size selected = sizes.get(params.getSupportedPreviewSizes().size() - 1);
					params.setPreviewSize(selected.width, selected.height);
					mCamera.setParameters(params);

					mCamera.startPreview();

					// Blocks until the activity has assigned its NightVision; wait() requires
					// holding this object's monitor, so without it this throws and the overlay is
					// never readied.
					while (mActivity.mNight == null) {
						wait(500);
					}

					// Passes the surface size, not the camera preview size, so the overlay matches
					// the on-screen view.
					mActivity.mNight.ready(w, h);

				} catch (Exception e) {
					Log.d("Error", "Error starting camera" + e.getMessage());
				}
			}
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

	}

}
