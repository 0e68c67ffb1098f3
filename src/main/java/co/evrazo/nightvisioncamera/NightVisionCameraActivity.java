/*
 * Shows the camera preview with the night-vision overlay on top, toggles the flash, and offers a
 * link to the market_url page once when the user presses back or home. onResume opens the camera
 * and creates the NightVision renderer and a CameraPreview bound to both, which starts the
 * renderer once its surface is sized; onPause releases the camera and stops the renderer, so each
 * resume works with fresh objects. A shared preference records whether the dialog may still
 * appear.
 */
package co.evrazo.nightvisioncamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class NightVisionCameraActivity extends Activity {

	/* Preferences */
	public static final String PREFERENCES_FILE = "nightcamera098374";
	public static final String PREFERENCES_SHOWN_KEY = "shown01923";
	public static final boolean PREFERENCES_SHOWN_DEFAULT = true;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	AlertDialog alert;
	/**
	 * Loaded from preferences in onCreate and also set true whenever the dialog is cancelled, so
	 * after one cancel this instance does not show it again.
	 */
	boolean shown = false;
	/**
	 * Records what the button last requested, not the camera's state; it flips even when the
	 * camera offers no matching flash mode.
	 */
	boolean flash = false;

	Camera mCamera;
	CameraPreview mPreview;
	NightVision mNight;
	ImageView mImageScan;
	Resources resources;
	ImageButton flashButton;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = keyCode == KeyEvent.KEYCODE_BACK;
		boolean home = keyCode == KeyEvent.KEYCODE_HOME;

		// Back or home
		if (back | home) {
			if (!shown) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.having_fun);
				builder.setMessage(R.string.messagge);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								String url = resources.getString(R.string.market_url);
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								startActivity(i);

								// The positive and negative choices both persist the flag so later
								// launches skip the dialog; the neutral choice leaves the
								// preference unset.
								prefsEditor = prefs.edit();
								prefsEditor.putBoolean(PREFERENCES_SHOWN_KEY,
										true);
								prefsEditor.commit();

								alert.cancel();

							}
						});

				builder.setNegativeButton(R.string.never,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								prefsEditor = prefs.edit();
								prefsEditor.putBoolean(PREFERENCES_SHOWN_KEY,
										true);
								prefsEditor.commit();

								alert.cancel();

							}
						});
				builder.setNeutralButton(R.string.not_now,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alert.cancel();
							}
						});

				// Every button ends in alert.cancel, which lands here, so any choice, like
				// cancelling the dialog, closes the activity.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						shown = true;
						finish();
					}

				});

				alert = builder.create();
				alert.show();

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// A missing key reads as false, so the dialog is offered until a choice has been stored.
		prefs = getSharedPreferences(PREFERENCES_FILE, MODE_MULTI_PROCESS);
		shown = prefs.getBoolean(PREFERENCES_SHOWN_KEY, false);

		resources = getResources();
		setContentView(R.layout.main);

		mImageScan = (ImageView) findViewById(R.id.imageViewScan);

		flashButton = (ImageButton)findViewById(R.id.imageFlash);
		flashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(flash)
				{
					FlashlightHelper.setFlashlightOff(mCamera);
					flashButton.setImageResource(R.drawable.flash_off);
					flash = false;
				}
				else
				{
					FlashlightHelper.setFlashlightOn(mCamera);
					flashButton.setImageResource(R.drawable.flash_on);
					flash = true;
				}		
				
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preview callback is cleared before the camera is released, and the renderer is
		// stopped afterwards; onResume opens a new camera and renderer.
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mNight.stopThread();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Create an instance of Camera
		mCamera = openCamera();

		mNight = new NightVision(mImageScan, this, getResources());

		mPreview = new CameraPreview(this, mCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.frameLayout3);
		// The last resume's preview holds a released camera: only the new one stays.
		preview.removeAllViews();
		preview.addView(mPreview);
	}

	/**
	 * Camera.open() with no argument opens the first back-facing camera.
	 */
	Camera openCamera() {
		return Camera.open();
	}

}
