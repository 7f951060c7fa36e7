/*
 * Displays a card for one point of interest: its name, category, localized description, a
 * thumbnail from its image list and an external link. onCreate looks the POI up by the inherited
 * routeId, first among regular POIs and then among partner POIs, and closes with a toast if
 * neither lookup finds it or a lookup throws. Each section's container is hidden when its value is
 * empty. Image file names become paths under the service's documents path and are stored on
 * poi.imageUrls, which the thumbnail's click handler later hands to openImageGallery when the
 * network is available; offline, the tap opens the single image full screen.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.nostra13.universalimageloader.core.ImageLoader;

import config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class POICardActivity extends BaseDataActivity {

    /**
     * The POI shown by this card; set in onCreate and read by the thumbnail's click listener and
     * by getPOI.
     */
    POI poi;

    /**
     * Sizes the view to a third of the first value from AppUtils.getScreenSize with a 4:3 shape:
     * for 1080 that is 360 wide and 360 * 3 / 4 = 270 high. The URI is stored as the view's tag so
     * the click listeners can read it back from the clicked view.
     */
    private void bindImageView(String uri, int viewId) {

        ImageView imageView = (ImageView) findViewById(viewId);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);

            // Set image size
            int[] scale = AppUtils.getScreenSize(this);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = (int) (scale[0] / 3);
            params.height = (int) (params.width * 3 / 4);
            imageView.setLayoutParams(params);

            imageView.setTag(uri);
            ImageLoader.getInstance().displayImage(uri, imageView);
            // Only the gallery thumbnail gets the network-dependent listener; any other view id
            // always opens its own tagged image full screen.
            imageView.setOnClickListener(viewId == R.id.poi_card_gallery_img ? new View.OnClickListener() {

                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(POICardActivity.this)) {
                        openImageGallery(poi.imageUrls);
                    } else {
                        // Show image full screen
                        openImageFullScreen((String) v.getTag());
                    }
                }
            } : new View.OnClickListener() {

                public void onClick(View v) {
                    // Show image full screen
                    openImageFullScreen((String) v.getTag());
                }
            });
        }
    }

    /**
     * Opens a {@link ImageFullScreenActivity} to view an image file in a full screen.
     */
    public void openImageFullScreen(String uri) {

        // The activity title and the image URI travel as extras to ImageFullScreenActivity.
        Intent myIntent = new Intent();
        myIntent.putExtra("title_extra", this.getTitle().toString());
        myIntent.putExtra("image_source_extra", uri);
        myIntent.setClass(this, ImageFullScreenActivity.class);
        startActivity(myIntent);
    }

    /**
     * Does nothing for a null array. The array is copied into an ArrayList because
     * putStringArrayListExtra takes only that type; the gallery opens in grid mode, passed as the
     * enum's ordinal, with pagination and the view-mode toggle hidden.
     */
    public void openImageGallery(String[] imageUrls) {

        if (imageUrls == null) {
            return;
        }

        Intent myIntent = new Intent();
        ArrayList<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(imageUrls));
        myIntent.putStringArrayListExtra("images_list_extra", list);
        myIntent.putExtra("show_pagination_extra", false);
        myIntent.putExtra("show_view_mode_toggle_control_extra", false);
        myIntent.putExtra("initial_view_mode_extra", ImageGalleryActivity.ViewMode.GRID.ordinal());
        myIntent.setClass(this, ImageGalleryActivity.class);
        startActivity(myIntent);
    }

    public POI getPOI() {
        return poi;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The error message resource is assigned before super.onCreate, so it is already set
            // while the base class's setup runs.
            errorMessageRes = R.string.error_msg_poi_card_activity_try_again;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_poi_card);

            // Toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            AppUtils.setBackNavigationIcon(toolbar);

            Intent myIntent = getIntent();
            // routeId and defaultElementId are inherited from BaseDataActivity; a null id or one
            // equal to defaultElementId leaves nothing to show, so the card closes with a toast.
            if (routeId == null || routeId == defaultElementId) {
                AppUtils.showToast(this, getString(R.string.error_msg_poi_card_activity));
                finish();
                return;
            }

            // Get POI
            try {
                // A POI missing from the regular lookup is looked up again as a partner POI; an
                // exception from either lookup closes the card instead of trying further.
                poi = application.dataContext.getPOIByPOIId(routeId);
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                AppUtils.showToast(this, getString(R.string.error_msg_poi_card_activity));
                finish();
                return;
            }
            if (poi == null) {
                try {
                    poi = application.dataContext.getPartnerPOIByPOIId(routeId);
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                    AppUtils.showToast(this, getString(R.string.error_msg_poi_card_activity));
                    finish();
                    return;
                }
            }
            if (poi == null) {
                AppUtils.showToast(this, getString(R.string.error_msg_poi_card_activity));
                finish();
                return;
            }

            // Language code of the default locale, used below to choose which description field to
            // show.
            String lang = Locale.getDefault().getLanguage();

            // `Name`
            View layout = findViewById(R.id.poi_card_name_container);
            TextView text = (TextView) findViewById(R.id.poi_card_poi_title);
            if (text != null) {
                // The title comes from the inherited elementTitle rather than from a field of the
                // POI.
                String value = elementTitle;
                if (value == null || value.isEmpty()) {
                    layout.setVisibility(View.GONE);
                } else {
                    text.setText(value);
                    layout.setVisibility(View.VISIBLE);
                }
            }

            // `Category`
            layout = findViewById(R.id.poi_card_category_container);
            text = (TextView) findViewById(R.id.poi_card_category_value);
            if (text != null) {
                String value;
                try {
                    // typeId indexes the poi_type_values array directly; an id outside the array
                    // throws, and the catch turns that into an empty value so the category row is
                    // hidden instead of the card failing.
                    String[] stringValues = getResources().getStringArray(R.array.poi_type_values);
                    value = stringValues[poi.typeId];
                } catch (Exception e) {
                    value = "";
                }
                if (value == null || value.isEmpty()) {
                    layout.setVisibility(View.GONE);
                } else {
                    text.setText(value);
                    layout.setVisibility(View.VISIBLE);
                }
            }

            // `Description`
            layout = findViewById(R.id.poi_card_description_container);
            text = (TextView) findViewById(R.id.poi_card_description_value);
            if (text != null) {
                String value;
                // English and French get their own description fields; every other language falls
                // back to descriptionsEs. A null or empty description hides the section.
                if (lang.equals(Locale.ENGLISH.getLanguage())) {
                    value = poi.descriptionsEn;
                } else if (lang.equals(Locale.FRENCH.getLanguage())) {
                    value = poi.descriptionsFr;
                } else {
                    value = poi.descriptionsEs;
                }
                if (value == null || value.isEmpty()) {
                    layout.setVisibility(View.GONE);
                } else {
                    text.setText(value);
                    layout.setVisibility(View.VISIBLE);
                }
            }

            // Bind images
            String images = poi.imagesList;
            if (images != null && !images.isEmpty()) {

                boolean isConnected = AppUtils.isNetworkAvailable(this);
                // The list is comma-separated file names, each prefixed with the documents path.
                // For example, "a.jpg, b.jpg" becomes path + "/a.jpg" and path + "/b.jpg".
                String[] imageArray = poi.imagesList.split(",\\s*");
                // Without the application object no paths are built, imageUrls stays unset and no
                // thumbnail is shown.
                if (application != null) {
                    String imagesPath = application.service.getDocumentsPath();
                    for (int i = 0, n = imageArray.length; i < n; i++) {
                        imageArray[i] = imagesPath + "/" + imageArray[i];
                    }

                    poi.imageUrls = imageArray;

                    // Bind first item in list as thumbnail
                    if (imageArray.length > 0 && (isConnected || AppUtils.isImageCached(imageArray[0]))) {
                        bindImageView(imageArray[0], R.id.poi_card_gallery_img);
                        layout = (View) findViewById(R.id.poi_card_img_container);
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // `URL`
            layout = findViewById(R.id.poi_card_link_container);
            // The link row is made visible only when the POI has a URL; otherwise it keeps the
            // visibility set in the layout.
            if (layout != null && poi.url != null) {

                final TextView linkText = (TextView) findViewById(R.id.poi_card_link_value);
                if (linkText != null) {
                    layout.setVisibility(View.VISIBLE);
                    linkText.setVisibility(View.VISIBLE);
                    // The URL is placed into the external_link_text format string and parsed as
                    // HTML, and LinkMovementMethod makes the resulting link respond to taps.
                    linkText.setText(AppConfig.fromHtml(String.format(getString(R.string.external_link_text), poi.url)));
                    linkText.setMovementMethod(LinkMovementMethod.getInstance());
                    // The text view is kept unfocusable and clears any focus on tap, so following
                    // the link does not leave the view focused.
                    linkText.setFocusable(false);
                    linkText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            linkText.clearFocus();
                        }
                    });
                }
            }

            // The three caption labels inside the content view are upper-cased after all sections
            // are bound.
            AppUtils.setTextsToUpperCase(findViewById(R.id.content_view),
                    new int[]{R.id.poi_card_category_caption, R.id.poi_card_title_caption, R.id.poi_card_description_caption});

        } catch (OutOfMemoryError e) {
            // There was a problem, show error message
            e.printStackTrace();
            // The outer try catches only OutOfMemoryError; any other exception from onCreate
            // propagates.
            showErrorAndFinish();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroy
        poi = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
