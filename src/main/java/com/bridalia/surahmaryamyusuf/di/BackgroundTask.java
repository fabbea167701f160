/*
 * Decodes the resource on AsyncTask's background thread, then sets the bitmap on the view in
 * onPostExecute on the main thread.
 */
package com.bridalia.surahmaryamyusuf.di;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/** Decodes a drawable resource in the background and sets the bitmap on the view. */
public class BackgroundTask extends AsyncTask<Integer, Void, Bitmap> {
	private final ImageView view;
	private final Resources resources;

	public BackgroundTask(ImageView view, Resources resources) {
		this.view = view;
		this.resources = resources;
	}

	@Override
	protected Bitmap doInBackground(Integer... resIds) {
		// Only the first id is used. A resource that cannot be decoded gives null, which clears
		// the view's image.
		return BitmapFactory.decodeResource(resources, resIds[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		view.setImageBitmap(bitmap);
	}
}
