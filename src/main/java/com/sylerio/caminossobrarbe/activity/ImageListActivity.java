package com.sylerio.caminossobrarbe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link android.app.Activity} showing a list of {@link ImageItem} objects
 */
public class ImageListActivity extends AppCompatActivity {
    
    ArrayList items;
    
    ListView listView;
    
    TextView emptyView;
    
    CustomListAdapter adapter;
    
    String removedIds; // "," separated list of removed images id
    
    
    /**
     * Stores the activity result before closing. With no removals it sets RESULT_OK and an empty
     * intent. Otherwise it sets RESULT_FIRST_USER with the ids as a long array, e.g. "12,7"
     * becomes {12, 7}. It must run before finish for the result to reach the caller.
     */
    protected void returnRemovedIds()
    {
    	// Define local variables
        Intent intent = new Intent();
        int resultCode = Activity.RESULT_OK;
        
        // Load the removed IDs list
        if(removedIds != null)
        {
        	// Admin local variables
            String[] removedIdsArray = removedIds.split(",");
            // The string is built only by the delete handler, which never adds an empty entry, so
            // every part parses.
            long[] removedIdsLongArray = new long[removedIdsArray.length];
            
            // Parse String IDs to long and store them on the long array
            for(int i = 0, count = removedIdsArray.length; i < count; i++)
                removedIdsLongArray[i] = Long.parseLong(removedIdsArray[i]);
            
            // Pass the long array as extra in the intent, flag that images were removed
            intent.putExtra("removed_images_id_list_extra", removedIdsLongArray);
            resultCode = Activity.RESULT_FIRST_USER;
        }
        
        // Set result
        setResult(resultCode, intent);
    }
    
    @Override
    public void onBackPressed()
    {
        // Sets the result before the default back handling finishes the activity.
        returnRemovedIds();
        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        try {
            super.onCreate(savedInstanceState);
            
            // Set the main layout
            setContentView(R.layout.activity_image_list);
            
            // Retrieve and set the toolbar to be used in this activity
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            AppUtils.setBackNavigationIcon(toolbar);
            
            // Get necessary extras from the intent
            Intent intent = getIntent();
            items = new ArrayList();
            // A missing intent closes the activity with an error.
            if (intent == null) {
                AppUtils.showToast(this, getString(R.string.error_msg_image_list_activity));
                finish();
            } else {
                if (intent.hasExtra("title_extra")) {
                    setTitle(intent.getStringExtra("title_extra"));
                }
                String[] imagesPathArray = null;
                if (intent.hasExtra("images_path_list_extra")) {
                    imagesPathArray = intent.getStringArrayExtra("images_path_list_extra");
                }
                long[] imagesIdArray = null;
                if (intent.hasExtra("images_id_list_extra")) {
                    imagesIdArray = intent.getLongArrayExtra("images_id_list_extra");
                }
                // Ids and paths are paired by index. Both arrays must be present, non-empty and
                // the same length, or the activity closes.
                if (imagesPathArray == null
                    || imagesIdArray == null
                    || imagesPathArray.length <= 0
                    || imagesPathArray.length != imagesIdArray.length) {
                    AppUtils.showToast(this, getString(R.string.error_msg_image_list_activity));
                    finish();
                } else {
                    for (int i = 0, count = imagesIdArray.length; i < count; i++) {
                        items.add(new ImageItem(imagesIdArray[i], imagesPathArray[i]));
                    }
                    
                    // Setup helper variables used as arguments for the custom adapter instance
                    removedIds = null;
                    emptyView = (TextView) findViewById(R.id.no_images_text);
                    listView = (ListView) findViewById(R.id.images_list);
                    // With items present the list is shown. Once deletions empty it, setEmptyView
                    // brings the text back.
                    if (this.items != null && !this.items.isEmpty()) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    
                    // Custom list adapter. Creates a thumbnail from the image in the specified path
                    adapter = new CustomListAdapter<ImageItem>(this, this.items) {
                        
                        // Builds a fresh row every time. Its listeners capture position, so rows
                        // are never rebound, and getView below decides when a row can be reused.
                        @Override
                        public View createItemView(final int position) {
                            
                            // Look for the main layout inflater and get the view for the specified layout
                            LayoutInflater inflater = (LayoutInflater) this.context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View itemView = inflater.inflate(R.layout.image_list_item, null);
                            ImageItem item = (ImageItem) items.get(position);
                            
                            // Retrieve image view and declare used helper variables
                            ImageView image = (ImageView) itemView
                                .findViewById(R.id.image_list_item_thumbnail);
                            final int height = getResources().getInteger(
                                R.integer.constant_image_list_thumb_height);
                            Bitmap thumbnail = null;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            
                            // Decode image to get only the needed information from it to create a thumbnail
                            options.inJustDecodeBounds = true;
                            // This first pass fills only outWidth and outHeight and allocates no
                            // pixels.
                            try {
                                BitmapFactory.decodeFile(item.getPath(), options);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The shrink factor comes from the shorter side. A 3000x2000 image
                            // with a height of 200 gives 10, which the decoder rounds down to 8.
                            // Values of 1 or less decode at full size. That also covers a failed
                            // first pass, where the sizes are -1 and the division gives 0.
                            int scale = Math.min(options.outWidth, options.outHeight) / height;
                            
                            // Set decoding options. The purgeable attribute tells the decoder to allocate
                            // pixel memory in a way that can be purged if space is needed elsewhere in the system.
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = scale;
                            options.inPurgeable = true;
                            try {
                                // Decode image and create the thumbnail
                                thumbnail = BitmapFactory.decodeFile(item.getPath(), options);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A null thumbnail means the file could not be decoded. The row then
                            // shows a tinted placeholder and gets no click handler.
                            if (thumbnail != null) {
                                // Set the created thumbnail as the source of the image in the view
                                image.setImageBitmap(thumbnail);
                                // Set onclick listener to open the full image of the item when clicked
                                image.setOnClickListener(new View.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent();
                                        i.putExtra("title_extra", getTitle().toString());
                                        // The full-screen view receives the path as a file URI
                                        // string, along with this list's title.
                                        Uri imageLocationUri = Uri.fromFile(new File(((ImageItem) items
                                            .get(position)).path));
                                        i.putExtra("image_source_extra", imageLocationUri.toString());
                                        i.setClass(ImageListActivity.this, ImageFullScreenActivity.class);
                                        ImageListActivity.this.startActivity(i);
                                    }
                                });
                            } else {
                                // Define image size
                                ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) image
                                    .getLayoutParams();
                                // The placeholder gets a fixed 150 by 150 pixel box and is
                                // centered without scaling.
                                lp.height = 150;
                                lp.width = 150;
                                image.setLayoutParams(lp);
                                // Set "broken image" drawable and measure for image not found
                                image.setScaleType(ImageView.ScaleType.CENTER);
                                image.setImageResource(R.drawable.ic_broken_image);
                                AppUtils.tintDrawable(ImageListActivity.this, image.getDrawable(),
                                    R.color.primary);
                            }
                            
                            // Set onClickListener for the delete button
                            ImageView deleteBtn = (ImageView) itemView
                                .findViewById(R.id.image_list_item_delete_btn);
                            deleteBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // Ids accumulate as a comma list: a first delete gives "12",
                                    // and a second gives "12,7".
                                    if (removedIds == null)
                                        removedIds = "";
                                    removedIds += (!removedIds.isEmpty() ? "," : "")
                                        + ((ImageItem) items.get(position)).getId();
                                    // items is the same list the adapter holds, so removing here
                                    // and notifying updates the row count.
                                    items.remove(position);
                                    ((CustomListAdapter) listView.getAdapter()).notifyDataSetChanged();
                                }
                            });
                            
                            // The id and position tags let getView tell whether a recycled row
                            // still shows the item now at its position.
                            itemView.setTag(R.id.list_adapter_id_key, item.getId());
                            itemView.setTag(Integer.valueOf(position));
                            
                            return itemView;
                        }
                        
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            ImageItem item = (ImageItem) getItem(position);
                            // A recycled row is reused only when its tagged id and position match
                            // the item at this position. After a delete shifts items, mismatched
                            // rows are rebuilt so their captured positions stay current.
                            return (convertView == null || item.getId() != (Long) convertView
                                .getTag(R.id.list_adapter_id_key)
                                || !Integer.valueOf(position).equals(convertView.getTag()))
                                ? createItemView(position)
                                : convertView;
                        }
                    };
                    listView.setEmptyView(emptyView);
                    listView.setAdapter(adapter);
                }
            }
        } catch (OutOfMemoryError e) {
            
            // Show error, release memory and quit
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.error_msg_image_list_activity));
            System.gc();
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        
        // Auxiliar local variables are set to null
        listView = null;
        if (items != null) {
            items.clear();
            items = null;
        }
        emptyView = null;
        if (adapter != null) {
            adapter.release();
        }
        adapter = null;
        removedIds = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            
            // Go back navigation
            case android.R.id.home:
                returnRemovedIds();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Auxiliar class that defines an item in the image list
     */
    static class ImageItem {
        
        // Id of the image
        long id;
        
        // Path in the file system
        String path;
        
        /**
         * Constructor
         */
        ImageItem(long id, String path) {
            this.id = id;
            this.path = path;
        }

		/**
		 * Getter
		 */
		public long getId() {
			return id;
		}

		/**
		 * Getter
		 */
		public String getPath() {
			return path;
		}
	}
    
    /**
     * Custom list adapter auxiliar class
     */
    public static abstract class CustomListAdapter<T> extends BaseAdapter {
        
        Context context;
        
        private List items;
        
        /**
         * Clears the list given to the constructor, which is the caller's own list because it is
         * stored, not copied. The adapter must not be used afterwards, since getCount would
         * dereference the null list.
         */
        public void release() {
            if (items != null) {
                items.clear();
                items = null;
            }
            context = null;
        }
        
        /**
         * Keeps the given list itself. Changes the caller makes to it show up after
         * notifyDataSetChanged.
         */
        public CustomListAdapter(Context context, List<T> items) {
            this.context = context;
            this.items = items;
        }
        
        /**
         * Builds the view for one position. The base getView calls it only when no recycled view
         * is offered.
         */
        public abstract View createItemView(int position);
        
        @Override
        public int getCount() {
            return items.size();
        }
        
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when items are removed.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any recycled view is returned unchanged. Subclasses whose views depend on position
            // must override this, as the list above does.
            return (convertView == null) ? createItemView(position) : convertView;
        }
    }
}
