package co.evrazo.nightvisioncamera;

import android.hardware.Camera;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that pick a flash mode from the camera's supported list.
 */
public class FlashlightHelper {

	public static Camera releaseCamera(Camera camera) {
		if (camera != null) {
			camera.release();
		}
		// Always null so callers can clear their field in one assignment.
		return null;
	}

	public static Camera openCamera() {
		return Camera.open();
	}
	
	
	/**
	 * Turn on flashlight, preferring torch mode
	 * @param camera
	 * @return Success
	 */
	public static boolean setFlashlightOn(Camera camera) {
		
		boolean success = false;
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			// Get supported modes
			List<String> modes = p.getSupportedFlashModes();
			// A camera without flash reports null: no modes
			if (modes == null) {
				modes = Collections.emptyList();
			}
			// Loop through all
			for (Iterator<String> i = modes.iterator(); i.hasNext();) {
				// If torch mode presents, use that one
				if (i.next().equals("torch")) {
					// Torch is tried first because it keeps the light on continuously; "on" is
					// only used when no torch mode is listed.
					success = true;
					p.setFlashMode("torch");
					camera.setParameters(p);
					return true;
				}
			}
			// If torch was not found above, check for
			// next available mode
			for (Iterator<String> j = modes.iterator(); j.hasNext();) {
				if (j.next().equals("on")) {
					p.setFlashMode("on");
					camera.setParameters(p);
					return true;
				}
			}
			
		}			
		// False when the camera is null or neither "torch" nor "on" is supported.
		return success;
	}	
	
	
	/**
	 * Turn off flashlight
	 * 
	 * @param camera
	 *            Hardware Camera object
	 * @return false once "off" mode was set or without a camera, true if the
	 *         camera has no "off" mode
	 */
	public static boolean setFlashlightOff(Camera camera) {

		boolean success = false;
		if (camera != null) {

			Camera.Parameters p = camera.getParameters();
			// Get supported modes
			List<String> modes = p.getSupportedFlashModes();
			if (modes == null) {
				modes = Collections.emptyList();
			}
			// Loop through all
			for (Iterator<String> i = modes.iterator(); i.hasNext();) {
				// If mode "off" is present, use that
				if (i.next().equals("off")) {
					p.setFlashMode("off");
					camera.setParameters(p);
					// Returns false here, the opposite sense of setFlashlightOn, as documented
					// above.
					return success;
				}
			}
			return true;
			
		}
		return success;
	}
	
}
