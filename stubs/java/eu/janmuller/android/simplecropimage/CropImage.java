// Stand-in for the simple-crop-image library's CropImage activity (not served by Maven Central):
// loads the image at the "image-path" extra, crops it centred to the "aspectX":"aspectY" ratio,
// writes it back to that path and returns RESULT_OK with the path; RESULT_CANCELED when it fails.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;

public class CropImage extends Activity {
	private static final String TAG = "CropImage";
	private static final String IMAGE_PATH = "image-path";
	private static final String ASPECT_X = "aspectX";
	private static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String path = intent.getStringExtra(IMAGE_PATH);
		final int aspectX = intent.getIntExtra(ASPECT_X, 0);
		final int aspectY = intent.getIntExtra(ASPECT_Y, 0);

		// No crop screen is shown here: the centred crop is taken at once, whereas the library
		// lets the user move and resize the crop frame.
		final Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		if (source == null) {
			Log.e(TAG, "Cannot load image " + path);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The largest centred rectangle of the requested ratio; no ratio keeps the whole image.
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				width = (int) ((long) height * aspectX / aspectY);
			} else {
				height = (int) ((long) width * aspectY / aspectX);
			}
		}
		final Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			final Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			cropped.compress(format, 90, out);
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} catch (Exception e) {
			Log.e(TAG, "Cannot save cropped image " + path, e);
			setResult(RESULT_CANCELED);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				// Ignore
			}
		}
		finish();
	}
}
