/*
 * Draws an animated scan-line noise overlay onto a bitmap on its own thread and hands each frame
 * to an ImageView. The activity constructs it, and the camera preview calls ready with the surface
 * size once the preview has started; stopThread ends the loop. Each pass builds a fresh full-size
 * bitmap, stamps fifteen copies of a two-pixel-high strip cut from the scan drawable at random
 * positions, and posts the result to the UI thread.
 */
package co.evrazo.nightvisioncamera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;

public class NightVision implements Runnable {

	public Bitmap b;
	Canvas canvas;
	Canvas clear_canvas;
	ImageView image;
	Thread t;
	/**
	 * Volatile so that stopThread, called on the UI thread, is seen by the loop in run, which
	 * checks it once per frame.
	 */
	volatile boolean running = true;
	long interval = 22;
	long last_run = 0;
	int x = 0, y = 0; // Scan bar position
	int width, height;
	int bitmap_height = 2;
	Bitmap image_bitmap;
	Paint paint = new Paint();
	boolean down = true;
	boolean first = true;
	Random random = new Random();
	ArrayList<Paint> paint_noise = new ArrayList<Paint>();
	boolean bitmap_recreate = true;
	int cycle = 0;
	Resources resources;
	
	NightVisionCameraActivity activity;

	public NightVision(ImageView im, NightVisionCameraActivity activ,
			Resources res) {
		resources = res;
		activity = activ;
		image = im;
		// Decoded at its own size here and only rescaled to the frame width on the first pass of
		// run, after ready has supplied the width.
		image_bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.scan);

		Paint p1 = new Paint();
		p1.setColor(Color.DKGRAY);
		paint_noise.add(p1);

		Paint p2 = new Paint();
		p2.setColor(Color.LTGRAY);
		paint_noise.add(p2);

		Paint p3 = new Paint();
		p3.setColor(Color.WHITE);
		paint_noise.add(p3);

		Paint p4 = new Paint();
		p4.setColor(Color.BLACK);
		paint_noise.add(p4);
	}

	public Thread getThread() {
		return t;
	}

	public void stopThread()
	{
		running = false;
		t = null;
	}
	
	/**
	 * Height must exceed bitmap_height, because run passes their difference to Random.nextInt,
	 * which rejects a bound of zero or less. Each call starts a new thread.
	 */
	public void ready(int w, int h) {
		width = w;
		height = h;
		running = true;
		t = new Thread(this);
		t.start();
	}


	
	@Override
	public void run() {
		while (running) {

			if (first) {
				this.image_bitmap = Bitmap.createScaledBitmap(image_bitmap,
						width, bitmap_height, false);
				first = false;
				bitmap_recreate = true;
			}

			if (System.currentTimeMillis() - last_run > -1) {
				if (down) {
					y++;
				} else {
					y--;
				}

				// y bounces by one per pass; with height 800 it turns upward once y reaches 799
				// and downward again below zero.
				if (y + bitmap_height > height) {
					down = false;
					cycle = 0;
				}

				if (y < 0) {
					down = true;
				}
				
				// bitmap_recreate is set true at the end of every pass, so each frame starts from
				// a fresh transparent bitmap and noise does not pile up.
				if (bitmap_recreate) { // Todo - add this so we don't create a
										// new bitmap every time frame.. Takes
										// time..
					b = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					canvas = new Canvas(b);
				}

				// With x at 0, nextInt(30) gives 0 to 29, so each strip's left edge lands between
				// -29 and 29 and its top between 0 and height minus 3.
				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x - random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x - random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x - random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x - random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x - random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x - random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				canvas.drawBitmap(image_bitmap, x + random.nextInt(30),
						random.nextInt(height - bitmap_height), paint);

				// The view is touched only on the UI thread; the posted task reads field b when it
				// runs, which may by then hold a later frame.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						image.setImageBitmap(b);
					}
				});
				
				if (cycle < 1) {
					bitmap_recreate = true;
					cycle++;
				} else {
					cycle = 0;
					bitmap_recreate = true;
				}
				last_run = System.currentTimeMillis();
			}
		}
	}

}
