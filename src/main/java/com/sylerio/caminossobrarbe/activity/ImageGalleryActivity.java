/*
 * Shows a list of image URIs from the launching intent either as a thumbnail grid or as a
 * swipeable pager of zoomable views, loading each through the shared ImageLoader singleton.
 * onCreate reads the extras, sizes the per-image failure flags and wires both the pager adapter
 * and the grid adapter, and toggleViewMode flips which of the grid and the gallery container is
 * visible. Tapping a grid cell stores its index in currentPage, switches to the gallery and moves
 * the pager there, while the pager's page listener keeps currentPage and the "n/total" label in
 * step. When the toggle control is hidden, back and home return from gallery to grid instead of
 * closing.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.view.ImageViewTouchPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

/**
 * An {@link android.app.Activity} that displays a gallery of images in full screen.
 * <p/>
 * It uses the ImageLoader library to load the images.
 */
public class ImageGalleryActivity extends AppCompatActivity {

	// Vars
	/**
	 * Auxiliar {@link Application}
	 */
	Application app;
	/**
	 * Files
	 */
	List images;
	/**
	 * Flags of the images that failed to load
	 */
	boolean [] imageLoaded;
	/**
	 * {@link ImageViewTouchPager} navigation pager
	 */
	ImageViewTouchPager pager;
	/**
	 * Pages count
	 */
	int pageCount;
	/**
	 * Current selected page
	 */
	int currentPage;
	/**
	 * Current selected {@link ViewMode}
	 */
	ViewMode viewMode;
	/**
	 * {@link GridView} grid mode
	 */
	GridView gridView;
	/**
	 * Gallery {@link FrameLayout}
	 */
	FrameLayout galleryContainer;
	/**
	 * Current page number {@link TextView} which shows "[current page number] / [max page number]"
	 */
	TextView pageNumber;
	/**
	 * Background color of the grid items, -1 if none
	 */
	int gridBackgroundColor;
	/**
	 * Show pagination
	 */
	boolean showPagination = true;
	/**
	 * Show view mode toggle control
	 */
	boolean showViewModeToggle = true;
	
	/**
	 * The placeholder is only applied while app is set, which lasts from onCreate until onDestroy
	 * nulls it, so a load callback that fires after destruction only triggers the collection
	 * request below.
	 */
	public void showImageError(ImageView imageView, boolean showToast) {
		if (app != null) {
			if (imageView != null) {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_broken_image));
				// Zoomable views get DisplayType NONE so the placeholder keeps its own size
				// instead of being fitted to the screen; plain grid ImageViews skip this.
				if(imageView instanceof ImageViewTouch)
					((ImageViewTouch) imageView).setDisplayType(ImageViewTouchBase.DisplayType.NONE);
				AppUtils.tintDrawable(this, imageView.getDrawable(), R.color.icons);
			}
			if(showToast)
				AppUtils.showToast(this, getString(R.string.error_msg_image_full_screen_activity_unable_to_load));
		}
		// Gentle memory release
		System.gc();
	}
	
	/**
	 * Converts the zero-based currentPage into a one-based label, e.g. currentPage 2 with
	 * pageCount 5 shows "3/5"; pageNumber must already have been found in onCreate.
	 */
	protected void updatePageNumber()
	{
		pageNumber.setText((currentPage + 1) + "/" + pageCount);
	}
	
	/**
	 * Writes are ignored once onDestroy has nulled the array or when index is at or past its
	 * length, so late loader callbacks do not throw.
	 */
	protected void setImageLoaded(int index, boolean value)
	{
		if(imageLoaded != null && imageLoaded.length > index)
			imageLoaded[index] = value;
	}
	
	protected void toggleViewMode()
	{
		// The grid's visibility, not viewMode, decides the direction; viewMode is kept in step
		// because back and home navigation read it.
		if(gridView.getVisibility() == View.GONE)
		{
			viewMode = ViewMode.GRID;
			gridView.setVisibility(View.VISIBLE);
			galleryContainer.setVisibility(View.GONE);
		}
		else
		{
			viewMode = ViewMode.GALLERY;
			gridView.setVisibility(View.GONE);
			galleryContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the gallery for the grid only when there is no toolbar toggle to do
		// it; otherwise the default back behaviour closes the activity.
		if(!showViewModeToggle && viewMode == ViewMode.GALLERY) {
			toggleViewMode();
		}else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// Set main layout
			setContentView(R.layout.activity_image_gallery);

			// Set auxiliar local variables
			app = (Application) getApplication();

			// Get necessary extras from the intent
			Intent intent = getIntent();
			// Defaults apply when the intent is missing or lacks an extra: grid first and -1
			// meaning no grid background.
			ViewMode initialViewMode = ViewMode.GRID;
			gridBackgroundColor = -1;
			if (intent != null) {
				if (intent.hasExtra("images_list_extra")) {
					images = intent.getStringArrayListExtra("images_list_extra");
				}
				showPagination = intent.getBooleanExtra("show_pagination_extra", true);
				showViewModeToggle = intent.getBooleanExtra("show_view_mode_toggle_control_extra", true);
				if (intent.hasExtra("initial_view_mode_extra")) {
					// The extra carries a ViewMode ordinal, so 0 selects GRID and 1 selects
					// GALLERY.
					initialViewMode = ViewMode.values()[intent.getIntExtra("initial_view_mode_extra", ViewMode.GRID.ordinal())];
				}
				// The extra is a string resource id rather than a color; its text is parsed as a
				// color, and -1 stays the marker that getView checks before setting a background.
				gridBackgroundColor = intent.getIntExtra("grid_item_background_color_extra", -1);
				if(gridBackgroundColor != -1)
					gridBackgroundColor = Color.parseColor(getString(gridBackgroundColor));
			}

			// Show an error if a valid list was not received and quit
			if (images == null || images.isEmpty()) {
				// The return is needed because finish() does not end onCreate, and the code below
				// indexes into images.
				AppUtils.showToast(this, getString(R.string.error_msg_image_gallery_activity));
				finish();
				return;
			}

			// Mark every image as not failed yet
			imageLoaded = new boolean[images.size()];
			// Each flag starts false, meaning no load failure has been recorded for that position
			// yet.
			for(int i = 0, count = images.size(); i < count; i++)
			{
				imageLoaded[i] = false;
			}
			String firstImage = (String) images.get(0);
			// Only the first entry is checked; an empty or null first path closes the activity
			// without a toast.
			if(firstImage == null || "".equals(firstImage))
			{
				finish();
			}
			else
			{
				// Retrieves views from layout and initialize the ViewPager Adapter
				galleryContainer = (FrameLayout) findViewById(R.id.activity_image_gallery_container);
				pageNumber = (TextView) findViewById(R.id.activity_image_gallery_page_number);
				pageNumber.setVisibility(showPagination ? View.VISIBLE : View.GONE);
				// Starting at page 0 makes the label read "1/N" before any page is selected.
				currentPage = 0;
				pageCount = images.size();
				updatePageNumber();
				pager = (ImageViewTouchPager) findViewById(R.id.activity_image_gallery_pager);
				pager.setOnPageSelectedListener(new ImageViewTouchPager.OnPageSelectedListener() {
					@Override
					public void onPageSelected(int page) {
						currentPage = page;
						updatePageNumber();
					}
				});
				// Pages are keyed by the string tag "image#position": instantiateItem returns the
				// tag, isViewFromObject compares a child's tag with it and destroyItem finds the
				// child by that tag to remove it.
				pager.setAdapter(new PagerAdapter() {
					@Override
					public void destroyItem(ViewGroup container, int position, Object object) {
						container.removeView(container.findViewWithTag(object));
					}
					
					@Override
					public int getCount() {
						return images.size();
					}
					
					@Override
					public Object instantiateItem(ViewGroup container, final int position) {
						// Each page gets a new zoomable view; pages are not recycled.
						final ImageViewTouch imageView = new ImageViewTouch(ImageGalleryActivity.this);
						imageView.setLayoutParams(
							new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT
							)
						);
						String tag = "image#" + position;
						imageView.setTag(tag);
						// A position whose earlier load failed is shown unscaled so the
						// placeholder is not stretched; others are fitted to the screen.
						imageView.setDisplayType(imageLoaded[position] ? ImageViewTouchBase.DisplayType.NONE : ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

						// Load and display the image using ImageLoader
						ImageLoader.getInstance().displayImage((String)images.get(position), imageView, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String arg0, View arg1) {
							}

							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
								// A successful load clears the failure flag, so the page is fitted
								// to the screen the next time it is instantiated.
								setImageLoaded(position, false);
							}

							@Override
							public void onLoadingCancelled(String arg0, View arg1) {
							}

							@Override
							public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
								// Release memory and show the broken image placeholder
								showImageError(imageView, false);
								// Recording the failure makes a later instantiation of this page
								// use DisplayType NONE.
								setImageLoaded(position, true);
							}
						});
						
						// The view must be added to the container before returning, as the pager
						// expects instantiateItem to attach its page.
						container.addView(imageView);
						
						return tag;
					}

					@Override
					public boolean isViewFromObject(View view, Object object) {
						// The cast assumes every child of the pager carries a String tag, which
						// instantiateItem guarantees.
						return ((String)view.getTag()).equals(object);
					}
				});
				
				// Grid ImageAdapter initialize & set to the GridView
				this.viewMode = initialViewMode;
				gridView = (GridView) findViewById(R.id.gridview);
				gridView.setAdapter(new ImageAdapter(this));
				// The grid starts scrolled to currentPage, which is 0 at this point.
				gridView.setSelection(currentPage);
				// For GALLERY, the visibilities come from the layout as inflated; only GRID
				// changes them here.
				if(initialViewMode == ViewMode.GRID)
				{
					gridView.setVisibility(View.VISIBLE);
					galleryContainer.setVisibility(View.GONE);
				}
			}
		} catch (OutOfMemoryError e) {

			// Show error, release memory and quit
			e.printStackTrace();
			// Any OutOfMemoryError during setup ends the activity after the error toast and a
			// collection request.
			AppUtils.showToast(this, getString(R.string.error_msg_image_gallery_activity));
			System.gc();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_grid, menu);
		// Without the toolbar toggle, switching back to the grid is left to back and home
		// navigation.
		if (!showViewModeToggle)
			menu.findItem(R.id.action_grid_view).setVisible(false); // hides the view mode toggle button
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {

		// Auxiliar variables are set to null
		app = null;
		// Clearing empties the list instance received from the intent before the reference is
		// dropped.
		if(images != null) {
			images.clear();
			images = null;
		}
		imageLoaded = null;
		galleryContainer = null;
		if (pager != null) {
			// The pager is released before its reference is cleared so it can drop what it holds.
			pager.release();
		}
		pager = null;
		pageNumber = null;
		gridView = null;
		viewMode = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home mirrors onBackPressed: in gallery mode without a toggle it returns to the
				// grid instead of finishing.
				if(!showViewModeToggle && viewMode == ViewMode.GALLERY) {
					toggleViewMode();
				} else {
					finish();
				}
				return true;
			case R.id.action_grid_view:
				toggleViewMode();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
    /**
     * Reads the activity's images list directly, so its count always follows that list.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;
        
        public ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // Create a new ImageViews or reuse those views
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView imageView;
            // A new cell is sized and styled once; a recycled convertView keeps that setup and
            // only gets its image, tag and click listener replaced.
            if (convertView == null) {
                // Sets dimensions of image view
                imageView = new ImageView(context);
                // Cell height is three quarters of the width with integer division, e.g. a width
                // of 130 px gives 97 px.
                int gridImageWidth = (int) getResources().getDimension(R.dimen.activity_image_gallery_grid_image_width);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                    gridImageWidth,
                    gridImageWidth * 3 / 4
                ));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if(gridBackgroundColor != -1)
                	imageView.setBackgroundColor(gridBackgroundColor);
            } else imageView = (ImageView) convertView;
            
            // Load and display the image using ImageLoader
			ImageLoader.getInstance().displayImage((String)images.get(position), imageView,
				new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.build(), 
			new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					// Release memory and show the broken image placeholder
					showImageError(imageView, false);
				}
			});
            
            // The click handler reads the position back from the tag, so a recycled cell opens the
            // position it currently shows.
            imageView.setTag(position);
            imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentPage = (Integer) v.getTag();
					toggleViewMode();
					pager.setCurrentItem(currentPage);
				}            	
            });
            
            return imageView;
        }
    }

	/**
	 * The order of the constants matters because the initial view mode extra is read as an
	 * ordinal; reordering them changes what callers get.
	 */
	public enum ViewMode {
		GRID,
		GALLERY
	}
}
