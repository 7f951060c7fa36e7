package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * An {@link android.app.Activity} that displays an image in full screen.
 * <p/>
 * It calls setRequestedOrientation to set the screen orientation based on the
 * image aspect ratio. It uses the ImageLoader library to load the image.
 */
public class ImageFullScreenActivity extends AppCompatActivity {

	// Vars
	/**
	 * Auxiliar {@link com.sylerio.caminossobrarbe.Application}
	 */
	Application app;
	/**
	 * Intent image path extra
	 */
	String imageSource;


	/**
	 * Shows the tinted broken-image placeholder in the given view and a toast. With a null view,
	 * only the toast appears.
	 */
	public void showImageError(ImageViewTouch imageView) {
		if (imageView != null) {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_broken_image));
			// NONE keeps the placeholder at its own size instead of stretching it to fill the
			// screen as FIT_TO_SCREEN would.
			imageView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
			AppUtils.tintDrawable(this, imageView.getDrawable(), R.color.icons);
		}
		AppUtils.showToast(this, getString(R.string.error_msg_image_full_screen_activity_unable_to_load));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// An OutOfMemoryError anywhere in setup shows an error and closes the activity. The inner
		// try handles one raised while starting the load, and there the activity stays open.
		try {
			super.onCreate(savedInstanceState);

			// Set the main layout
			setContentView(R.layout.activity_image_full_screen);

			// Retrieve and set the toolbar to be used in this activity
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			AppUtils.setBackNavigationIcon(toolbar);

			// Set Auxiliar local variables
			app = (Application) getApplication();
			imageSource = null;

			// Get necessary extras from the intent
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra("title_extra")) {
					setTitle(intent.getStringExtra("title_extra"));
				}
				if (intent.hasExtra("image_source_extra")) {
					imageSource = intent.getStringExtra("image_source_extra");
				}
			}

			// Show an error if a valid path was not received and quit
			if (imageSource == null) {
				// Without the image source extra there is nothing to show, so the activity closes.
				AppUtils.showToast(this, getString(R.string.error_msg_image_full_screen_activity));
				finish();

				// Proceed with execution
			} else {

				// Release memory and retrieve the image
				System.gc();
				final ImageViewTouch imageView = (ImageViewTouch) findViewById(R.id.image_container);
				imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

				// Load and display the image using ImageLoader
				try {
					ImageLoader.getInstance().displayImage(imageSource, imageView,  new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.build(), new ImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// The screen is locked only when a bitmap arrived. Square images count
							// as portrait: 800 wide by 600 high locks landscape, and 600 by 600
							// locks portrait.
							if (loadedImage != null) {
								// Set the screen orientation based on the image aspect ratio
								ImageFullScreenActivity.this.setRequestedOrientation(
									loadedImage.getHeight() >= loadedImage.getWidth() ?
											ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
											ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
								);
							}
						}

						@Override
						public void onLoadingStarted(String s, View imageView) {
						}

						@Override
						public void onLoadingCancelled(String s, View imageView) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// Show the broken image placeholder
							ImageFullScreenActivity.this.showImageError(imageView);
						}
					});
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// Unlike the outer handler, this keeps the activity open and shows the
					// placeholder.
					showImageError(imageView);
				}
			}
		} catch (OutOfMemoryError e) {

			// Show error, release memory and quit
			e.printStackTrace();
			AppUtils.showToast(this, getString(R.string.error_msg_image_full_screen_activity));
			System.gc();
			finish();
		}
	}

	@Override
	public void onDestroy() {

		// Auxiliar variables are set to null
		app = null;
		imageSource = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Go back navigation
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
