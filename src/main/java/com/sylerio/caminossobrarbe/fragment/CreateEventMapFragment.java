/*
 * Builds the event-creation screen around a hosted CreateEventMapActivity. onCreateView sizes the
 * map tab, wires the type selector, photo button, description field and save button, and forwards
 * their actions to the parent CreateEventActivity cached in createActivity. That activity pushes
 * state back in through the public setters for the type text, photo count and gallery thumbnail,
 * each guarded against missing views. On save, the chosen type becomes an index in a string array
 * and the drawn map feature becomes WKT. saveEvent is then called after a confirmation dialog,
 * plus a second dialog when there is no network. onDestroy drops every cached view and activity
 * reference.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.AppUtils.GenericHandler;
import com.sylerio.caminossobrarbe.MapUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.CreateEventActivity;
import com.sylerio.caminossobrarbe.activity.CreateEventMapActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.caminossobrarbe.mapviewer.MapActivity;
import com.sylerio.gsl_map_lib.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateEventMapFragment extends BaseMapFragment {
    /**
     * Parent activity, cast in onCreateView, so this fragment must be hosted by a
     * CreateEventActivity. It is set to null in onDestroy, and most uses check for that.
     */
    CreateEventActivity createActivity;
    /**
     * WKT of the drawn geometry. It is reset to null in onCreateView and filled in only by a save
     * click that finds a drawn feature with a geometry.
     */
    String geometryWkt;
    /**
     * Assigned only when the device has a camera, so on other devices setGalleryBitmap and
     * setGalleryFromPath do nothing.
     */
    ImageView galleryImage;
    CreateEventMapActivity mapActivity;
    TextView photoIndicator;
    View rootView;
    int typeIndex;

    /**
     * Decodes a thumbnail for an image file.
     *
     * @param imagePath The path of the image file.
     * @return The thumbnail bitmap, or null if it could not be decoded.
     */
    private Bitmap decodeThumbnail(String imagePath) {
        // The normal FAB size, converted to pixels and truncated to an int, is used as both the
        // requested width and height.
        int size = (int) getResources().getDimension(R.dimen.button_fab_size_normal);
        return decodeSampledBitmap(imagePath, size, size);
    }

    /**
     * Decodes in two passes. With a positive size it first reads only the image bounds, then
     * decodes with a sample size; with a zero or negative size it decodes the full image. Returns
     * null when decoding fails or when any exception or OutOfMemoryError is caught.
     */
    private Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap = null;
        try {
            if (reqWidth > 0 && reqHeight > 0) {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, opts);
                int height = opts.outHeight;
                int width = opts.outWidth;
                // The sample size is the larger of the two rounded-up ratios. For example, a
                // 4000x3000 image and a 100x100 request give ratios 30 and 40, so inSampleSize is
                // 40, which the decoder may round down to a power of two.
                int heightRatio = (int) Math.ceil(height / (float) reqHeight);
                int widthRatio = (int) Math.ceil(width / (float) reqWidth);
                // Ratios of 1 or less mean the image is no larger than requested, so inSampleSize
                // keeps its default and the image is decoded at full size.
                if (heightRatio > 1 || widthRatio > 1) {
                    if (heightRatio > widthRatio) {
                        opts.inSampleSize = heightRatio;
                    } else {
                        opts.inSampleSize = widthRatio;
                    }
                }
                // Must be cleared, or the second decodeFile would again read only the bounds and
                // return no bitmap.
                opts.inJustDecodeBounds = false;
            }
            bitmap = BitmapFactory.decodeFile(imagePath, opts);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Casts the manager's current activity on first use and caches it, and later calls return the
     * cached object until onDestroy clears it. A null result is not cached, so it is looked up
     * again on the next call.
     */
    final CreateEventMapActivity getMapActivity() {
        if (mapActivity == null) {
            mapActivity = (CreateEventMapActivity) getActivityManager().getCurrentActivity();
        }
        return mapActivity;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_create_event;
    }

    @Override
    protected Class getActivityClass() {
        return CreateEventMapActivity.class;
    }

    /**
     * Does nothing unless both the map activity and the parent activity are available. A route is
     * added as a one-element list between setAllDataLoaded(false) and setAllDataLoaded(true); with
     * no route, the facade is only marked as fully loaded.
     */
    public void showRouteOnMap() {
        MapActivity mapActivity = getMapActivity();
        if (mapActivity != null && createActivity != null) {
            Route route = createActivity.getRoute();
            Facade facade = mapActivity.getFacade();
            if (route != null) {
                ArrayList<Route> routes = new ArrayList<>();
                routes.add(route);
                facade.setAllDataLoaded(false);
                facade.addRoutes(routes, false, false);
            }
            facade.setAllDataLoaded(true);
        }
    }

    /**
     * The save button looks the shown type text up in this array, and the position it finds is the
     * type index passed to saveEvent. Subclasses can return another array.
     */
    protected int getTypeFilterValuesId() {
        return R.array.full_event_type_filter_values;
    }

    /**
     * Returns a bitmap the size of the input, with the image drawn inside a centred circle and the
     * rest left transparent. Returns null if memory runs out while allocating or drawing.
     */
    public Bitmap makeCircular(Bitmap bitmap) {
        Bitmap circularBitmap = null;
        try {
            // Initializing a new Bitmap object
            circularBitmap = Bitmap.createBitmap(
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888
            );

            // Initialize a new Canvas instance
            Canvas canvas = new Canvas(circularBitmap);

            // The size is first scaled from the bitmap's density to 160 dpi and then multiplied by
            // the display density. The circle's box is therefore in device pixels and can differ
            // from the bitmap's own size.
            int px = bitmap.getScaledWidth(160);
            int py = bitmap.getScaledHeight(160);
            DisplayMetrics metrics = createActivity.getResources().getDisplayMetrics();

            Rect bounds = new Rect(
                    0,
                    0,
                    (int) Math.floor(px * metrics.density),
                    (int) Math.floor(py * metrics.density)
            );
            // Initialize a new Rect object
            RectF rectF = new RectF();

            // Initialize a new Shader to use for drawing the polygon
            Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            // Create a matrix for the scaling and add the scaling data
            Matrix matrix = new Matrix();
            // Initialize a new Paint instance
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // Center a square in the bounds; half its side is the corner radius
            float scale;
            // For a 200x100 box: edge is 100, dx is 50 and dy is 0. The box becomes the square
            // 50..150 by 0..100, and the corner radius of 50 turns the rounded rectangle into a
            // circle.
            int edge = Math.min(bounds.width(), bounds.height());
            int dx = Math.max(0, (bounds.width() - edge) / 2);
            int dy = Math.max(0, (bounds.height() - edge) / 2);
            bounds.inset(dx, dy);
            scale = edge * .5f;

            // RectF for drawing
            rectF.set(bounds);

            // Scale the bitmap shader to the square
            matrix.setTranslate(rectF.left, rectF.top);
            // Scales the whole bitmap into the square on each axis separately, so a non-square
            // image is stretched rather than cropped.
            matrix.preScale(rectF.width() / bitmap.getWidth(), rectF.height() / bitmap.getHeight());
            shader.setLocalMatrix(matrix);

            // Paint with the bitmap shader
            paint.setShader(shader);

            // Draw a circle filled with the bitmap
            canvas.drawRoundRect(rectF, scale, scale, paint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        return circularBitmap;
    }

    /**
     * Does nothing when the parent activity reference is null, for example after onDestroy.
     */
    protected void showError(int resId) {
        if (createActivity != null) {
            createActivity.showMessage(resId);
        }
    }

    public void showCameraPermissionDenied() {
        try {
            // Falls back to the fragment's context when the parent reference is gone. Any
            // exception while building or showing the toast is printed and swallowed.
            AppUtils.showToastWithDuration(createActivity == null ? getContext() : createActivity, getString(R.string.camera_permission_denied_message), Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no parent activity to launch the camera, the camera error message is shown instead, and
     * that call also does nothing without a parent.
     */
    public void takePhoto() {
        if (createActivity != null) {
            createActivity.launchCamera();
        } else {
            showError(R.string.camera_error);
        }
    }

    public void setGalleryBitmap(Bitmap bitmap) {
        if (galleryImage != null) {
            Resources res;
            if (bitmap != null) {
                res = getResources();
                RoundedBitmapDrawableFactory.create(res, bitmap);
                // If makeCircular returns null, the ImageView is cleared, the same as passing a
                // null bitmap.
                galleryImage.setImageBitmap(makeCircular(bitmap));
            } else {
                galleryImage.setImageDrawable(null);
            }
        }
    }

    public void setGalleryFromPath(String galleryPath) {
        if (galleryImage != null) {
            if (galleryPath != null) {
                setGalleryBitmap(decodeThumbnail(galleryPath));
                // The dimmed alpha is set only on this branch. Clearing the image leaves the alpha
                // unchanged, and a failed decode clears the image but still sets 0.45.
                galleryImage.setAlpha(0.45f);
            } else {
                setGalleryBitmap(null);
            }
        }
    }

    /**
     * Only the event_type_filter key has a target view; any other filter type is ignored.
     */
    public void setFilterValue(String filterType, String filterValue) {
        TextView filterValueText = null;
        switch (filterType) {
            case "event_type_filter":
                filterValueText = (TextView) rootView.findViewById(R.id.activity_create_event_type_value);
                break;
        }
        if (filterValueText != null) {
            filterValueText.setText(filterValue);
        }
    }

    public void setPhotoCount(int newCount) {
        if (photoIndicator != null) {
            Resources res = getResources();
            // A positive count uses the translucent colour. Zero or a negative count uses the
            // icons colour and a transparent background, and that background is not changed back
            // when the count becomes positive again.
            if (newCount > 0) {
                photoIndicator.setTextColor(res.getColor(R.color.translucent_photo_indicator));
            } else {
                photoIndicator.setTextColor(res.getColor(R.color.icons));
                photoIndicator.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            // Concatenating with an empty string turns the count into its decimal text, so 3
            // becomes "3".
            photoIndicator.setText(newCount + "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createActivity = (CreateEventActivity) getActivity();
        // Must be set before super.onCreateView, which calls createMapIntent, so the hosted map
        // starts with the layer-tree extra set to false.
        showLegend = false;
        typeIndex = 0;
        geometryWkt = null;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        ViewGroup.LayoutParams params = tabHost.getLayoutParams();
        // The tab host's height becomes the value at index 1 of getScreenSize divided by three
        // using integer division, so 1920 gives 640.
        int screenHeight = AppUtils.getScreenSize(createActivity)[1] / 3;
        params.height = screenHeight;
        tabHost.setLayoutParams(params);

        // Both the type text and its selector button open the same filter selector, which receives
        // the id of the clicked view. Only the button gets tinted.
        final int[] interactiveFields = new int[]{
                R.id.activity_create_event_type_value,
                R.id.activity_create_event_type_button_selector,
        };
        View.OnClickListener openFilter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createActivity.openFilterSelector(v.getId());
            }
        };
        for (int rc : interactiveFields) {
            View field = rootView.findViewById(rc);
            if (rc == R.id.activity_create_event_type_button_selector) {
                ImageView imageButton = (ImageView) field;
                AppUtils.tintDrawable(createActivity, imageButton.getDrawable(), R.color.accent);
            }
            field.setOnClickListener(openFilter);
        }

        // Photo button
        View photoView = rootView.findViewById(R.id.button_photo);
        View photoIndicatorView = rootView.findViewById(R.id.button_photo_indicator);
        photoIndicator = (TextView) rootView.findViewById(R.id.button_photo_indicator_value);
        photoIndicator.setTextColor(getResources().getColor(R.color.translucent_photo_indicator));

        // Without a camera, the photo button is disabled, the indicator gets no click listener and
        // galleryImage stays null.
        boolean hasCameraDevice = createActivity.hasCameraDevice();
        if (hasCameraDevice) {
            // Tapping the photo button only requests camera permission; tapping the count
            // indicator opens the photo list.
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createActivity.requestCameraPermission();
                }
            });
            ImageView imageView = (ImageView) photoView.findViewById(R.id.button_photo_image);
            if (imageView != null) {
                AppUtils.tintDrawable(
                        createActivity,
                        imageView.getDrawable(),
                        R.color.icons);
            }
            photoIndicatorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createActivity.openPhotoList();
                }
            });
            galleryImage = (ImageView) rootView.findViewById(R.id.button_photo_gallery_image);
        } else {
            photoView.setEnabled(false);
        }

        final EditText description = (EditText) rootView.findViewById(R.id.activity_create_event_description_value);
        // Every change to the description marks the parent activity as dirty.
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                createActivity.setDirty(true);
            }
        });

        View confirmButton = rootView.findViewById(R.id.create_event_activity_save_button);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The type index is the position of the shown text in the type values array.
                    // Text not in the array, or a missing view, leaves -1, which shows the
                    // missing-type alert.
                    TextView typeText = (TextView) rootView.findViewById(R.id.activity_create_event_type_value);
                    int typeSelectedIndex = -1;
                    if (typeText != null) {
                        String typeValue = typeText.getText().toString();
                        String[] values = createActivity.getResources().getStringArray(getTypeFilterValuesId());
                        List<String> typeValues = Arrays.asList(values);
                        typeSelectedIndex = typeValues.indexOf(typeValue);
                    }

                    if (typeSelectedIndex >= 0) {
                        // Recomputed on each click when a drawn feature with a geometry exists;
                        // otherwise any value from an earlier click is kept.
                        if (getMapActivity() != null && createActivity != null) {
                            Feature feature = getMapActivity().getFacade().getDrawnFeature();
                            if (feature != null && feature.getGeometry() != null) {
                                geometryWkt = MapUtils.formatGeometry(feature.getGeometry());
                            }
                        }

                        if (geometryWkt == null) {
                            AppUtils.showAlertDialog(
                                    createActivity,
                                    R.string.activity_create_event_incomplete_dialog_title,
                                    R.string.activity_create_event_no_geometry_message
                            );
                        } else {
                            String descriptionText = "";
                            if (description != null) {
                                descriptionText = description.getText().toString();
                            }
                            // Copied into final locals so the dialog handlers can use them.
                            // geometryWkt is a field, so it is read at the moment a handler runs.
                            final String finalDescriptionText = descriptionText;
                            final int finalTypeSelectedIndex = typeSelectedIndex;
                            AppUtils.showDialogWithTwoButtons(
                                    getActivity(),
                                    R.string.dialog_create_event_confirmation_title,
                                    createActivity.isPendingApproval() ? R.string.dialog_create_approval_pending_event_confirmation_message : R.string.dialog_create_event_confirmation_message,
                                    new GenericHandler() {
                                        @Override
                                        public void onHandle(Object state) {
                                            // When online, OK saves at once. When offline, a
                                            // second dialog warns about the missing connection,
                                            // and its OK button saves with the same values; both
                                            // cancel handlers do nothing.
                                            if (AppUtils.isNetworkAvailable(view.getContext())) {
                                                createActivity.saveEvent(true, finalDescriptionText, finalTypeSelectedIndex, geometryWkt);
                                            } else {
                                                AppUtils.showDialogWithTwoButtons(
                                                        view.getContext(),
                                                        R.string.alert_dialog_event_new_title,
                                                        R.string.alert_dialog_event_new_no_conn_msg,
                                                        new GenericHandler() {
                                                            @Override
                                                            public void onHandle(Object state) {
                                                                createActivity.saveEvent(true, finalDescriptionText, finalTypeSelectedIndex, geometryWkt);
                                                            }
                                                        },
                                                        new GenericHandler() {
                                                            @Override
                                                            public void onHandle(Object state) {
                                                            }
                                                        },
                                                        android.R.string.ok,
                                                        android.R.string.cancel
                                                );
                                            }
                                        }
                                    },
                                    new GenericHandler() {
                                        @Override
                                        public void onHandle(Object state) {
                                        }
                                    },
                                    R.string.dialog_create_event_confirmation_ok_btn,
                                    R.string.dialog_create_event_confirmation_cancel_btn
                            );
                        }
                    } else {
                        AppUtils.showAlertDialog(
                                createActivity,
                                R.string.activity_create_event_incomplete_dialog_title,
                                R.string.activity_create_event_no_type_message
                        );
                    }
                }
            });
        }

        // Closing the help message hides its whole container. Either view may be absent from the
        // layout, so each is null-checked.
        final View helpContainer = rootView.findViewById(R.id.map_help_info_message_container);
        if (helpContainer != null) {
            View closeButton = rootView.findViewById(R.id.map_help_info_message_close_btn);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        helpContainer.setVisibility(View.GONE);
                    }
                });
            }
            // Empty click listener so clicks on the help message are consumed
            View helpMessage = rootView.findViewById(R.id.map_help_info_message);
            if (helpMessage != null) {
                helpMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Do nothing
                    }
                });
            }
        }
        createActivity.resetEventTypeFilter();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing these references makes the null-guarded setters and showError do nothing after
        // destruction, and makes getMapActivity look the activity up again.
        super.onDestroy();
        createActivity = null;
        mapActivity = null;
        rootView = null;
        photoIndicator = null;
        galleryImage = null;
        geometryWkt = null;
    }
}
