/*
 * Drives the screen where a user records an event, usually on a route: they pick an event type and
 * take photos with the camera app, then the event is saved locally and, when a network is
 * available, posted to the server together with its photos. Captured photos are kept in an
 * in-memory map keyed by an increasing id. Captures and removals made in the photo viewer update
 * the map fragment's photo counter and gallery. Saving first writes an upload-pending Event and
 * one EventPhoto per photo to the local data context. It then chains the event post, the local
 * status updates and a one-at-a-time photo upload through request handler callbacks, while a
 * stacked progress dialog tracked by one handle covers each remote phase.
 */
package com.sylerio.caminossobrarbe.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.android.dialog.StackedDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.EventPhoto;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.PostEvent;
import com.sylerio.caminossobrarbe.api.server.operation.PostEventPhoto;
import com.sylerio.caminossobrarbe.fragment.CreateEventMapFragment;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Unless the launching intent sets the free navigation flag to true, the activity needs a route id
 * that resolves to a stored route, and it closes itself during creation otherwise.
 */
public class CreateEventActivity extends BaseDataActivity {

    /**
     * Each constant's ordinal is the request code for one startActivityForResult call, and
     * onActivityResult maps the code back with values()[requestCode]. In the current order the
     * codes are 0, 1 and 2, so reordering the constants changes them.
     */
    public enum ACTIVITY_FOR_RESULT_REQUEST_CODES {
        CREATE_EVENT_FILTER_SELECTION,
        CREATE_EVENT_CAPTURE_PHOTO,
        CREATE_EVENT_VIEW_PHOTOS;
    }
    
    /**
     * Maps a filter key such as "event_type_filter" to the selected display string; it is created
     * in onCreate, so the filter helpers assume onCreate has run.
     */
    HashMap filterValues;
    /**
     * Next id handed to a captured photo. It is post-incremented for each capture, so the largest
     * key in photos is the newest photo, and it is restored from saved state so ids keep growing
     * after recreation.
     */
    Long nextPhotoId = 0L;
    /**
     * Local id of the event being saved. It is assigned on the first save attempt and reset to
     * null only after the server accepts the event, so a later attempt after a failure rewrites
     * the same record instead of taking a new sequence id.
     */
    Long eventId = null;
    List pendingItems;
    SingleMapPagerAdapter pagerAdapter;
    String photoFolderName;
    String providerAuthority;
    ViewPager pager;
    /**
     * Captured photos keyed by their Long id; iteration order over the values is not the capture
     * order.
     */
    HashMap photos;
    Route route;
    
    static String[] eventTypeFilterKeys = { "event_type_filter" };
    /**
     * Set when a photo is captured or an event type is chosen, or through setDirty. When true,
     * leaving the screen asks for confirmation and deletes the captured files.
     */
    boolean hasChanges = false;
    /**
     * Cached result of isPendingApproval; null means it has not been computed yet.
     */
    Boolean pendingApproval = null;
    /**
     * File path and time of the capture handed to the camera app. They are read back when the
     * camera returns and saved across recreation, because the activity can be destroyed while the
     * camera is in front.
     */
    String capturePath;
    Long captureTime;

    /**
     * Handle returned by the stacked dialog manager for the visible progress dialog, or null when
     * none is shown; showProgress and dismissProgress keep at most one open.
     */
    Integer progressHandle = null;
    StackedDialogManager progressDialog;

    /**
     * Passes the new photo's path straight to the map fragment, so the gallery shows the newest
     * capture without searching the map.
     */
    private void addPhoto(final Photo photo) {
        photos.put(photo.getId(), photo);
        updateMapFragment(photos.size(), photo.getPath());
    }

    /**
     * Rebuilds photos from the parallel arrays written by onSaveInstanceState, where index i of
     * each array belongs to the same photo, so all arrays must have the same length. The counter
     * and the change flag keep their current values when their keys are absent.
     */
    private void restorePhotos(final Bundle state) {
        final long[] ids = state.getLongArray("photo_ids");
        final String[] paths = state.getStringArray("photo_paths");
        final int[] widths = state.getIntArray("photo_widths");
        final int[] heights = state.getIntArray("photo_heights");
        final long[] dates = state.getLongArray("photo_dates");
        for (int i = 0; i < ids.length; i++) {
            final Photo photo = new Photo();
            photo.setId(ids[i]);
            photo.setPath(paths[i]);
            photo.setWidth(widths[i]);
            photo.setHeight(heights[i]);
            photo.setDate(new Date(dates[i]));
            photos.put(photo.getId(), photo);
        }
        nextPhotoId = state.getLong("next_photo_id", nextPhotoId);
        hasChanges = state.getBoolean("has_changes", hasChanges);
    }
    
    /**
     * Removes the photo from the map, deletes its file and empties the holder, showing a toast
     * when the file could not be deleted. All of this runs only when the map fragment is
     * available; otherwise the photo stays in photos.
     */
    private void deletePhoto(final long id) {
        final CreateEventMapFragment mapFragment = (CreateEventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (mapFragment != null) {
            final String path = ((Photo)photos.get(id)).getPath();
            final Photo photo = (Photo) photos.remove(id);
            boolean willBeDeleted = new File(path).delete();
            if (!willBeDeleted) {
                AppUtils.showToast(this, this.getString(R.string.error_msg_deleting_photo));
            }
            photo.clear();
        }
    }

    /**
     * Can be called when nothing is shown: the handle is cleared either way, so the next
     * showProgress opens a new dialog.
     */
    private void dismissProgress() {
        if (progressHandle != null && progressDialog != null) {
            progressDialog.remove(progressHandle.intValue());
        }
        progressHandle = null;
    }

    /**
     * Last step of a successful remote save, reached right after the event post when there are no
     * photos, or after the callback of the last photo upload.
     */
    private void finishWithSuccess() {
        dismissProgress();
        AppUtils.showToast(this, this.getString(R.string.event_other_creation_ok));
        this.finishSuccessfully();
    }

    /**
     * Uploads photos as a chain. It removes the first entry from the given list, posts it, and
     * from either callback calls itself again with the shortened list until the list is empty,
     * then finishes. A failed photo shows a toast but does not stop the chain. With three photos
     * it makes three posts and finishes after the third callback.
     */
    private void uploadPhotos(final boolean mapPage, final List photoList) {
        if (photoList != null && !photoList.isEmpty()) {
            // Removing before posting is what moves the chain forward; the callbacks check this
            // same list for emptiness.
            final EventPhoto photo = (EventPhoto) photoList.remove(0);
            final Service.RequestHandler handler = new Service.RequestHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onError(Object caller, int responseCode, java.lang.String description, java.lang.Throwable e) {
                    AppUtils.showToast(CreateEventActivity.this, CreateEventActivity.this.getString(R.string.event_photo_creation_error));
                    continueUpload();
                }

                @Override
                public void onSuccess(Object response) {
                    // The chain advances only on a non-null response. The server id then replaces
                    // the local one, and the photo is saved with status 2.
                    if (response != null) {
                        PostEventPhoto.Response res = (PostEventPhoto.Response) response;
                        photo.id = res.eventPhotoId;
                        photo.setStatus(2);
                        // A failure to save the local photo record is only logged, and the upload
                        // continues.
                        try {
                            application.dataContext.objectSetEventPhoto.save(photo);
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                        }
                        continueUpload();
                    }
                }

                // Chooses between the next upload and finishing, using the list this request has
                // already shortened.
                private void continueUpload() {
                    if (photoList.isEmpty()) {
                        // If empty, finish after last photo
                        CreateEventActivity.this.finishWithSuccess();
                    } else {
                        CreateEventActivity.this.uploadPhotos(mapPage, photoList);
                    }
                }

            };
            // With mapPage false the service receives a dialog manager set to the custom progress
            // dialog class; with true it receives null.
            BaseDialogManager d = null;
            if (!mapPage) {
                d = new BaseDialogManager(this);
                d.setDialogClass(CustomMaterialProgressDialog.class);
            }
            // The id is cleared before the request is built. The photo's eventId, already set by
            // saveEvent to the server event id, is passed as the target.
            photo.id = null;
            PostEventPhoto.Request req = new PostEventPhoto.Request(photo);
            application.service.postEventPhoto(d, handler, R.string.alert_dialog_msg_uploading_event_photo, req, photo.eventId);
        }
    }

    /**
     * Replaces any dialog that is showing, creates the stacked dialog manager once with a themed
     * non-cancellable layout, then shows the message and keeps the returned handle. The cancel
     * listener forwards to cancelHandler only when one is given.
     */
    private void showProgress(final int messageId, final AppUtils.GenericHandler cancelHandler) {
        if (progressHandle != null) {
            dismissProgress();
        }
        if (progressDialog == null) {
            progressDialog = new StackedDialogManager(this);
            progressDialog.setThemeId(R.style.DarkTranslucentProgressDialog);
            progressDialog.setCancellable(false);
            progressDialog.setCustomMessageViewId(R.id.message);
            progressDialog.setContentLayoutId(R.layout.custom_update_events_progress_dialog);
        }
        // After the dismissal above the handle is null here, and the manager was just ensured, so
        // this branch shows the dialog.
        if (progressHandle == null && progressDialog != null) {
            progressHandle = progressDialog.show(messageId, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cancelHandler != null) {
                        cancelHandler.onHandle(null);
                    }
                }
            });
        }
    }

    /**
     * Uses the upload message when the save will be sent to the server and the local saving
     * message otherwise; cancelling goes through the exit confirmation.
     */
    private void showSaveProgress(boolean remote) {
        this.showProgress(remote ? R.string.alert_dialog_msg_uploading_event : R.string.alert_dialog_msg_saving_event, new AppUtils.GenericHandler() {

            @Override
            public void onHandle(final Object parameters) {
                CreateEventActivity.this.requestExit();
            }
        });
    }

    /**
     * Passing a null path makes updateMapFragment fall back to the newest remaining photo.
     */
    private void updateMapPhotos() {
        this.updateMapFragment(photos.size(), null);
    }

    /**
     * Sets the photo counter and the gallery image on the map fragment. With no path given it
     * sorts the keys in descending order and shows the photo with the highest id, which is the
     * latest capture since ids only grow: keys 0, 2 and 5 give photo 5. With no photos the path
     * stays null and null is passed on.
     */
    private void updateMapFragment(int photoCount, final String path) {
        final CreateEventMapFragment mapFragment = (CreateEventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (mapFragment != null) {
            mapFragment.setPhotoCount(photoCount);
            String newPath = path;
            if (newPath == null && photos.size() - 1 >= 0) {
                final ArrayList listOfKeys = new ArrayList();
                listOfKeys.addAll(photos.keySet());
                Collections.sort(listOfKeys, Collections.reverseOrder());
                final Photo lastPhoto = (Photo) photos.get(listOfKeys.get(0));
                newPath = lastPhoto.getPath();
            }
            mapFragment.setGalleryFromPath(newPath);
        }
    }
    
    protected void cancelAndClose() {
        finishWithResult(false);
    }

    /**
     * Entry point for back, the toolbar home button and cancelling a progress dialog; it closes
     * with a canceled result, after confirmation when there are unsaved changes.
     */
    public void requestExit() {
        confirmDiscard(new AppUtils.GenericHandler() {

            @Override
            public void onHandle(final Object parameters) {
                cancelAndClose();
            }
        });
    }

    /**
     * With unsaved changes it shows a discard dialog, and only the positive button deletes every
     * captured photo file and then runs exitHandler. Without changes it runs exitHandler directly,
     * or closes as canceled when none is given.
     */
    public void confirmDiscard(final AppUtils.GenericHandler exitHandler) {
        if (this.hasChanges) {
            // Don't save, discard record
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(this).contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text).neutralColorRes(R.color.primary_text).positiveColorRes(
                    R.color.primary_text).title(R.string.activity_create_event_cancel_dialog_title).content(
                    R.string.activity_create_event_cancel_creation_message).positiveText(R.string.activity_create_event_discard_btn).negativeText(
                    R.string.activity_create_event_cancel_btn).callback(new MaterialDialog.ButtonCallback() {

                // Discard record
                @Override
                public void onPositive(final MaterialDialog dialog) {
                    super.onPositive(dialog);
                    // The ids are copied first because deletePhoto removes entries from photos,
                    // and removing entries while iterating its own key set would throw
                    // ConcurrentModificationException.
                    final List toDelete = new ArrayList();
                    toDelete.addAll(photos.keySet());
                    final Iterator it = toDelete.iterator();
                    while (it.hasNext()) {
                        deletePhoto((Long) it.next());
                    }
                    dialog.dismiss();
                    if (exitHandler != null) {
                        exitHandler.onHandle(null);
                    }
                }
            });
            AppUtils.applyDialogButtonColors(builder);
            final MaterialDialog confirmDialog = builder.build();
            confirmDialog.show();
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        } else if (exitHandler != null) {
            exitHandler.onHandle(null);
        } else {
            cancelAndClose();
        }
    }

    /**
     * Builds the output path under the app's external pictures folder plus the configured
     * sub-folder, named from the capture time with the pattern yyyyMMdd_HHmmss and a jpg
     * extension. The camera app gets a content URI for that file from the FileProvider with the
     * configured authority. capturePath and captureTime must be set before the camera starts,
     * because onActivityResult reads them when it returns, and any failure on the way shows a
     * short retry toast.
     */
    public void launchCamera() {
        try {
            final File folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + photoFolderName);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            final Date captureDate = new Date();
            captureTime = captureDate.getTime();
            String timeString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(captureDate);
            capturePath = folder.toString() + File.separator + timeString + ".jpg";
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, providerAuthority, new File(capturePath)));
            startActivityForResult(intent, ACTIVITY_FOR_RESULT_REQUEST_CODES.CREATE_EVENT_CAPTURE_PHOTO.ordinal());
        } catch (Exception e) {
            AppUtils.showToastWithDuration(this, this.getString(R.string.error_msg_initializing_camera_try_again),
                    Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Request code 95 must match the check in onRequestPermissionsResult; both handlers lead to
     * the same granted and denied methods that callback uses.
     */
    public void requestCameraPermission() {
        try {
            AppUtils.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
                    95, getString(R.string.dialog_permission_needed_title),
                            getString(R.string.dialog_camera_permission_needed_message),
                    new AppUtils.GenericHandler() {

                        @Override
                        public void onHandle(Object parameters) {
                            onCameraPermissionGranted();
                        }
                    },
                    new AppUtils.GenericHandler() {

                        @Override
                        public void onHandle(Object parameters) {
                            onCameraPermissionDenied();
                        }
                    });
        } catch (Exception e) {
            this.showMessage(R.string.camera_permission_request_error);
        }
    }

    /**
     * Redraws the route on the map fragment when it exists.
     */
    public void resetMapFragment() {
        final CreateEventMapFragment mapFragment = (CreateEventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (mapFragment != null) {
            mapFragment.showRouteOnMap();
        }
    }

    /**
     * The result is set before finishing so the caller receives it.
     */
    protected void finishWithResult(boolean result) {
        if (result) {
            setResultOk();
        } else {
            setResultCanceled();
        }
        this.finish();
    }

    protected void finishSuccessfully() {
        finishWithResult(true);
    }

    /**
     * Resource array whose entries saveEvent indexes by the event type value; subclasses can
     * return a different array.
     */
    protected int getEventTypeValuesRes() {
        return R.array.full_event_type_filter_values;
    }

    /**
     * Returns null when no value is stored for the key, an empty string when the stored value is
     * the select-option placeholder text, and the stored string otherwise.
     */
    protected String getFilterValue(String key) {
        if (filterValues != null && filterValues.containsKey(key)) {
            final String val = (String) this.filterValues.get(key);
            return val.equals(this.getString(R.string.event_type_select_option)) ? "" : val;
        }

        return null;
    }

    /**
     * Stores the placeholder and pushes it to the map fragment; getFilterValue then reports the
     * event type as an empty string.
     */
    public void resetEventTypeFilter() {
        this.putFilterValue("event_type_filter", this.getString(R.string.event_type_select_option), true);
    }

    /**
     * Computed once and cleared in onDestroy. A logged-in user who is an event creator gets false,
     * while any other logged-in user, or no login at all, gets true; saveEvent turns this into
     * PENDING or APPROVED.
     */
    public boolean isPendingApproval() {
        if (pendingApproval == null) {
            pendingApproval = this.application.isLoggedIn() ? !application.dataContext.getLastLoggedUser().isEventCreator() : true;
        }
        return pendingApproval;
    }

    /**
     * Needs both a camera feature and at least one activity that answers the image capture intent;
     * if either is missing the result is false.
     */
    public boolean hasCameraDevice() {
        PackageManager pm = getPackageManager();
        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return false;
        }
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Both the selector button and the value view open the selector for the event type, and any
     * other view id does nothing. The current value, which may be empty or null, is passed so the
     * selector can start from it.
     */
    public void openFilterSelector(int field) {
        String eventTypeKey = null;
        switch (field) {
            case R.id.activity_create_event_type_button_selector:
            case R.id.activity_create_event_type_value:
                eventTypeKey = "event_type_filter";
                break;
        }
        if (eventTypeKey != null) {
            Intent intent = new Intent();
            intent.setClass(this, CreateEventFilterSelectorActivity.class);
            intent.putExtra(eventTypeKey, getFilterValue(eventTypeKey));
            startActivityForResult(intent, ACTIVITY_FOR_RESULT_REQUEST_CODES.CREATE_EVENT_FILTER_SELECTION.ordinal());
        }
    }

    /**
     * Exceptions from the string lookup or the toast are logged and dropped.
     */
    public void showMessage(final int msgId) {
        try {
            AppUtils.showToastWithDuration(this, this.getString(msgId), Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both permission outcomes act only through the map fragment; when it is absent nothing
     * happens.
     */
    protected void onCameraPermissionDenied() {
        final CreateEventMapFragment mapFragment = (CreateEventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (mapFragment != null) {
            mapFragment.showCameraPermissionDenied();
        }
    }

    protected void onCameraPermissionGranted() {
        final CreateEventMapFragment mapFragment = (CreateEventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
        if (mapFragment != null) {
            mapFragment.takePhoto();
        }
    }

    /**
     * Saves the event in stages. It writes the Event and its photos locally with upload pending.
     * When a network was found at the start, it posts the event, stores the server reply and then
     * uploads the photos one at a time; offline it closes successfully and leaves the record for a
     * later sync. photoSave is passed on as the mapPage flag and decides whether the service gets
     * a dialog manager. eventTypeValue must be a valid index into the event type array.
     */
    public void saveEvent(final boolean photoSave, final String description, final int eventTypeValue,
            String wktGeom) {
        // Store record in database as PENDING synchronization
        // If association to route was defined, store in synchronizable list

        final boolean remote = AppUtils.isNetworkAvailable(this);
        // Network state is read only once, so the progress text and the remote or local branch
        // below always agree, even if connectivity changes mid-save.
        this.showSaveProgress(remote);

        boolean newCtrlPoint = false;
        // A null id means a first attempt. A non-null id is left over from an earlier attempt that
        // never reached server success, and the old local record is then superseded below.
        if (eventId == null) {
            newCtrlPoint = true;
            eventId = application.dataContext.getEventSequenceId();
        }

        final Event e = new Event();
        e.setUploadPending(true);
        e.id = eventId;
        e.typeId = eventTypeValue;
        e.createdBy = application.getUserName();
        e.closesRoute = false;
        e.isHunting = false;
        e.setEventStatus((this.isPendingApproval() ? Event.EventStatusEnum.PENDING : Event.EventStatusEnum.APPROVED).name());
        Date cal = new Date();
        e.setJSONCreatedDate(ApiUtils.formatIsoUtcDate(cal));
        e.setJSONStartDate(ApiUtils.formatIsoUtcDate(cal));
        // The local name and namesEs both come from the type array entry at eventTypeValue, so a
        // value of 2 takes the third entry.
        e.setLocalName(e.namesEs = Arrays.asList(this.getResources().getStringArray(this.getEventTypeValuesRes())).get(eventTypeValue));
        // A null description leaves both description fields unset.
        if (description != null) {
            e.descriptionsEs = description;
            e.setLocalDescription(description);
        }

        e.geometry = wktGeom;
        // routeId can be null in free navigation, and then no route ids are set.
        if (routeId != null) {
            e.setJSONRouteIds(new Long[] { routeId });
        }
        e.setJSONPlotIds(new Long[] {});
        
        //----- begin update existing event record
        if (!newCtrlPoint) {
            // The earlier record under this id is saved with status 3, and so are its old photos,
            // before the new record and photos are written below.
            final Event existing = application.dataContext.findEventById(eventId);
            if (existing != null) {
                try {
                    existing.setStatus(3);
                    application.dataContext.objectSetEvent.save(existing);
                    application.dataContext.objectSetEvent.clear();
                } catch (AdaFrameworkException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                final List oldPhotos = application.dataContext.findEventPhotosByEventId(eventId);
                if (oldPhotos != null && !oldPhotos.isEmpty()) {
                    for (Iterator pit = oldPhotos.iterator(); pit.hasNext();) {
                        ((EventPhoto) pit.next()).setStatus(3);
                    }
                    // The updated photos are added to the object set and saved in one batch.
                    application.dataContext.objectSetEventPhoto.addAll(oldPhotos);
                    application.dataContext.objectSetEventPhoto.save();
                }
            } catch (AdaFrameworkException e2) {
                e2.printStackTrace();
            }
        }
        //----- end update existing event record
        try {
            // The event is saved first, then each in-memory photo becomes an EventPhoto with id 0,
            // the local event id and the current user name, and all of them are saved together.
            application.dataContext.objectSetEvent.save(e);
            final List photoList = new ArrayList();
            final Iterator it = photos.values().iterator();
            while (it.hasNext()) {
                final Photo photo = (Photo) it.next();
                final EventPhoto p = new EventPhoto();
                p.id = 0L;
                p.eventId = e.id;
                p.setHeight(photo.getHeight());
                p.setWidth(photo.getWidth());
                p.setPath(photo.getPath());
                p.userName = application.getUserName();
                photoList.add(p);
            }
            application.dataContext.objectSetEventPhoto.addAll(photoList);
            application.dataContext.objectSetEventPhoto.save();
        } catch (final AdaFrameworkException ape) {
            // On a local save failure the progress closes and the activity stays open; eventId
            // keeps its value, so the next attempt takes the update path above.
            this.dismissProgress();
            ape.printStackTrace();
            AppUtils.showToastResource(this, R.string.event_creation_error);
            return;
        }

        // If network
        if (remote) {
            // Send information to server
            // OPTIONAL: upload photos
            // When done, update status to SYNCHRONIZED
            final Service.RequestHandler handler = new Service.RequestHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(Object caller, int responseCode, java.lang.String description, java.lang.Throwable e) {
                    // A failed post only informs the user and closes the progress; the local
                    // record stays upload pending and eventId is kept.
                    AppUtils.showToast(CreateEventActivity.this, CreateEventActivity.this.getString(R.string.event_creation_error));
                    CreateEventActivity.this.dismissProgress();
                }

                @Override
                public void onSuccess(Object response) {
                    if (response != null) {
                        PostEvent.Response res = (PostEvent.Response) response;
                        try {
                            application.setUpdateCommonDataOnMain(true);
                            e.createdBy = application.getUserName();
                            e.affectionCreatedDate = res.event.getAffectionCreatedDate();
                            // The server id replaces the local one on the in-memory event, which
                            // is then saved with status 2 and the event status returned by the
                            // server.
                            e.id = res.event.id;
                            // Modify record marked for synchronization, successfully
                            // sent to server
                            e.setStatus(2);
                            e.setEventStatus(res.event.eventStatus);
                            e.updated = true;
                            application.dataContext.objectSetEvent.save(e);
                            // Photos are found by the local id, which is why this lookup happens
                            // before eventId is cleared.
                            List eventPhotos = application.dataContext.findEventPhotosByEventId(eventId);
                            eventId = null;
                            if (eventPhotos != null && !eventPhotos.isEmpty()) {
                                // The save dialog is swapped for the photo upload message, whose
                                // cancel also goes through the exit confirmation.
                                dismissProgress();
                                showProgress(R.string.alert_dialog_msg_uploading_event_photo, new AppUtils.GenericHandler() {

                                    @Override
                                    public void onHandle(final Object parameters) {
                                        CreateEventActivity.this.requestExit();
                                    }
                                });
                                // Each photo now points at the server event id, which uploadPhotos
                                // sends as the upload target.
                                for (Iterator it = eventPhotos.iterator(); it.hasNext();) {
                                    EventPhoto p = (EventPhoto) it.next();
                                    p.eventId = e.id;
                                    p.setStatus(2);
                                }
                                application.dataContext.objectSetEventPhoto.addAll(eventPhotos);
                                application.dataContext.objectSetEventPhoto.save();
                                // This same list is consumed entry by entry by the upload chain.
                                CreateEventActivity.this.uploadPhotos(photoSave, eventPhotos);
                            } else {
                                // No photos, finish activity
                                CreateEventActivity.this.finishWithSuccess();
                            }
                        } catch (AdaFrameworkException ape) {
                            ape.printStackTrace();
                            CreateEventActivity.this.dismissProgress();
                        }
                    }
                }
            };
            // With photoSave false the service is given a dialog manager set to the custom
            // progress dialog class; with true it gets null.
            BaseDialogManager d = null;
            if (!photoSave) {
                d = new BaseDialogManager(this);
                d.setDialogClass(CustomMaterialProgressDialog.class);
            }
            // Cleared so the request carries no local id; the server's id comes back in the
            // response.
            e.id = null;
            PostEvent.Request req = new PostEvent.Request(e);
            application.service
                    .postEvent(d, handler, R.string.alert_dialog_msg_uploading_event, req);
        } else {
            // No network connection, post later
            this.dismissProgress();
            // Offline, the activity closes as successful with the record still upload pending.
            this.finishSuccessfully();
        }
    }
    
    protected void setResultCanceled() {
        setResult(Activity.RESULT_CANCELED);
    }

    protected void setResultOk() {
        setResult(Activity.RESULT_OK);
    }
    
    /**
     * Writes into filterValues, which onCreate must have created, and mirrors the value to the map
     * fragment only when refresh is true and the fragment exists.
     */
    protected void putFilterValue(final String key, final String value, final boolean refresh) {
        this.filterValues.put(key, value);
        if (refresh) {
            final CreateEventMapFragment mapFragment = (CreateEventMapFragment) pagerAdapter.getFragment(getMapFragmentClass());
            if (mapFragment != null) {
                mapFragment.setFilterValue(key, value);
            }
        }
    }

    /**
     * Sets the flag that confirmDiscard checks before leaving.
     */
    public void setDirty(final boolean value) {
        this.hasChanges = value;
    }

    /**
     * Does nothing when there are no photos. Paths and ids are filled in the same loop, so index i
     * of both arrays names one photo, and the viewer returns the ids the user removed.
     */
    public void openPhotoList() {
        if (!this.photos.isEmpty()) {
            final Intent intent = new Intent();
            final String[] photoPaths = new String[this.photos.size()];
            final long[] photoIds = new long[this.photos.size()];
            int i = 0;
            for (final Iterator it = this.photos.values().iterator(); it.hasNext();) {
                final Photo photo = (Photo) it.next();
                photoPaths[i] = photo.getPath();
                photoIds[i] = photo.getId();
                i++;
            }
            intent.putExtra("images_path_list_extra", photoPaths);
            intent.putExtra("images_id_list_extra", photoIds);
            intent.setClass(this, ImageListActivity.class);
            this.startActivityForResult(intent, ACTIVITY_FOR_RESULT_REQUEST_CODES.CREATE_EVENT_VIEW_PHOTOS.ordinal());
        }

    }

    /**
     * Reads only the route id, the pending capture and the title; photos, the photo counter and
     * the change flag are restored by restorePhotos. onCreate calls this before checking routeId,
     * so a restored id passes that check.
     */
    @Override
    public void restoreSession(final Bundle variables) {
        if (variables != null) {
            // Only handle routeId, elementTitle and the pending capture
            if (variables.containsKey(BaseDataActivity.bundleElementIdKey)) {
                routeId = variables.getLong(BaseDataActivity.bundleElementIdKey);
            }
            if (variables.containsKey("capture_path")) {
                capturePath = variables.getString("capture_path");
            }
            if (variables.containsKey("capture_time")) {
                captureTime = variables.getLong("capture_time");
            }
            if (variables.containsKey(BaseDataActivity.bundleElementTitleKey)) {
                this.elementTitle = variables.getString(BaseDataActivity.bundleElementTitleKey);
            }
        }
    }
    
    @Override
    public Class<?> getMapFragmentClass() {
        return CreateEventMapFragment.class;
    }

    @Override
    public BasePagerAdapter getPagerAdapter() {
        return this.pagerAdapter;
    }

    public int getPhotosLength() {
        return photos.size();
    }

    public Route getRoute() {
        return this.route;
    }

    /**
     * Dispatches on the request code as an enum ordinal. A chosen event type or a camera result
     * marks the screen as changed; removed photos are deleted and the map refreshed, but that case
     * does not set the flag here.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean needUpdate = false;
        switch (ACTIVITY_FOR_RESULT_REQUEST_CODES.values()[requestCode]) {
        case CREATE_EVENT_FILTER_SELECTION:
        {
            String key = null;
            // Only result code 6 counts as a selection; any other code leaves key null, and
            // nothing is stored.
            switch (resultCode) {
            // Event type selected
            case 6:
                key = "event_type_filter";
                break;
            }
            if (key != null && data.hasExtra(key)) {
                final String val = (String) data.getExtras().get(key);
                // A null or empty value is ignored, and the screen is not marked as changed.
                if (val != null && !val.isEmpty()) {
                    this.putFilterValue(key, val, true);
                    needUpdate = true;
                }
            }
            break;
        }

        case CREATE_EVENT_CAPTURE_PHOTO:
            switch (resultCode) {
            case Activity.RESULT_OK:
                final Photo photo = new Photo();
                // Post-increment: the first capture gets id 0 and leaves the counter at 1.
                photo.setId(this.nextPhotoId++);
                photo.setPath(capturePath);
                // Only the bounds are decoded, so the size is read without loading the image
                // pixels.
                final BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(capturePath, o);
                int photoWidth = o.outWidth;
                // A failed decode reports a width of -1, so unreadable images and images with a
                // side of 1 pixel or less are not added, although the screen is still marked as
                // changed below.
                if (photoWidth > 1 && o.outHeight > 1) {
                    photo.setWidth(photoWidth);
                    photo.setHeight(o.outHeight);
                    Date photoDate = null;
                    // The time recorded before launching the camera is used; when it is missing,
                    // the current time is used.
                    if (captureTime != null) {
                        photoDate = new Date();
                        photoDate.setTime(captureTime);
                    } else {
                        photoDate = new Date();
                    }
                    photo.setDate(photoDate);
                    addPhoto(photo);
                }
                needUpdate = true;
                break;
            default:
                break;
            }

            break;

        case CREATE_EVENT_VIEW_PHOTOS:
            if (data.hasExtra("removed_images_id_list_extra")) {
                final long[] photoIds = data.getLongArrayExtra("removed_images_id_list_extra");
                if (photoIds.length > 0) {
                    for (long val: photoIds) {
                        this.deletePhoto(val);
                    }
                    // One refresh after all deletions, showing the newest remaining photo.
                    this.updateMapPhotos();
                }
            }
            break;
        }
        
        if (needUpdate) {
            this.hasChanges = true;    
        }
        
    }

    @Override
    public void onBackPressed() {
        requestExit();
    }

    /**
     * Sets the error message before the base setup and restores session state, then enforces the
     * route requirement before any view is built, so a closing activity returns before the pager
     * and photo map exist. filterValues, the pager adapter and photos are created only after that
     * check passes.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            errorMessageRes = R.string.error_msg_create_event_activity_try_again;
            super.onCreate(savedInstanceState);

            providerAuthority = getString(R.string.config_provider_authority);

            this.setContentView(R.layout.activity_single_tab);

            if (savedInstanceState != null) {
                this.restoreSession(savedInstanceState);
            }
    
            final Intent i = this.getIntent();
            // The route checks are skipped only when the intent carries the free navigation flag
            // set to true; a missing intent or a missing flag counts as route mode.
            if (i == null || !i.hasExtra(BaseDataActivity.freeNavigationParam) || !i.getBooleanExtra(BaseDataActivity.freeNavigationParam, false)) {
                if (routeId == null) {
                    AppUtils.showToast(this, this.getString(R.string.error_msg_create_event_activity));
                    this.cancelAndClose();
                    return;
                }
                try {
                    route = application.dataContext.getRouteByRouteId(routeId.toString());
                } catch (AdaFrameworkException e) {
                    e.printStackTrace();
                    AppUtils.showToast(this, this.getString(R.string.error_msg_create_event_activity));
                    this.cancelAndClose();
                    return;
                }
                if (route == null) {
                    AppUtils.showToast(this, this.getString(R.string.error_msg_create_event_activity));
                    this.cancelAndClose();
                    return;
                }
            }

            photoFolderName = getString(R.string.config_photo_folder_name);
            this.filterValues = new HashMap();
    
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            AppUtils.setBackNavigationIcon(toolbar);
            
            pagerAdapter = new SingleMapPagerAdapter(this.getSupportFragmentManager(), this);
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);

            pager.setOffscreenPageLimit(2);

            this.pendingItems = new ArrayList();
            this.photos = new HashMap();
            // Saved photos exist only when the previous instance had at least one, because
            // onSaveInstanceState writes the photo arrays, the counter and the change flag only in
            // that case.
            if (savedInstanceState != null && savedInstanceState.containsKey("photo_ids")) {
                restorePhotos(savedInstanceState);
            }
        } catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            showErrorAndFinish();
        }
    }

    /**
     * Releases collections and views; the progress dialog is dismissed before its manager is
     * dropped, and the cached approval is cleared so it is computed again.
     */
    @Override
    protected void onDestroy() {
        photoFolderName = null;
        if (filterValues != null) {
            filterValues.clear();
        }
        filterValues = null;
        pager = null;
        if (pagerAdapter != null) {
            pagerAdapter.clearFragments();
        }
        pagerAdapter = null;
        if (pendingItems != null) {
            pendingItems.clear();
        }
        pendingItems = null;
        if (photos != null) {
            photos.clear();
        }
        photos = null;
        route = null;

        this.dismissProgress();
        this.progressDialog = null;
        this.progressHandle = null;
        this.pendingApproval = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            this.requestExit();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles only request code 95. Any entry that is not granted leads to the denied path;
     * otherwise the granted path runs, which is also what happens for an empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        if (requestCode == 95) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    this.onCameraPermissionDenied();
                    return;
                }
            }
            this.onCameraPermissionGranted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This writes the fields that restoreSession and onCreate read back.
        if (savedInstanceState != null) {
            // Save routeId, elementTitle, the pending capture and the captured photos
            if (this.routeId != null) {
                savedInstanceState.putLong(BaseDataActivity.bundleElementIdKey, this.routeId);
            }
            if (this.elementTitle != null) {
                savedInstanceState.putString(BaseDataActivity.bundleElementTitleKey, this.elementTitle);
            }
            if (this.capturePath != null) {
                savedInstanceState.putString("capture_path", this.capturePath);
            }
            if (this.captureTime != null) {
                savedInstanceState.putLong("capture_time", this.captureTime);
            }
            // Photos are written as parallel arrays in one loop, so index i of every array belongs
            // to one photo, matching how restorePhotos reads them; the counter and the change flag
            // are written only alongside them.
            if (this.photos != null && !this.photos.isEmpty()) {
                final int n = this.photos.size();
                final long[] ids = new long[n];
                final String[] paths = new String[n];
                final int[] widths = new int[n];
                final int[] heights = new int[n];
                final long[] dates = new long[n];
                int i = 0;
                for (final Iterator it = this.photos.values().iterator(); it.hasNext(); i++) {
                    final Photo photo = (Photo) it.next();
                    ids[i] = photo.getId();
                    paths[i] = photo.getPath();
                    widths[i] = photo.getWidth();
                    heights[i] = photo.getHeight();
                    // Each photo must have a date here; photos added in onActivityResult and
                    // restorePhotos always receive one.
                    dates[i] = photo.getDate().getTime();
                }
                savedInstanceState.putLongArray("photo_ids", ids);
                savedInstanceState.putStringArray("photo_paths", paths);
                savedInstanceState.putIntArray("photo_widths", widths);
                savedInstanceState.putIntArray("photo_heights", heights);
                savedInstanceState.putLongArray("photo_dates", dates);
                savedInstanceState.putLong("next_photo_id", this.nextPhotoId);
                savedInstanceState.putBoolean("has_changes", this.hasChanges);
            }
        }
    }

    /**
     * In-memory holder for a captured photo, kept in the photos map and in saved instance state;
     * clear nulls every field after the photo's file is deleted.
     */
    static class Photo {
        Long id;
        String path;
        Integer height;
        Integer width;
        Date date;
        
        public void clear() {
            this.id = null;
            this.path = null;
            this.height = null;
            this.width = null;
            this.date = null;
        }
        
        public void setDate(final Date date) {
            this.date = date;
        }
        
        public void setHeight(final Integer height) {
            this.height = height;
        }
        
        public void setId(final Long id) {
            this.id = id;
        }
        
        public void setPath(final String path) {
            this.path = path;
        }
        
        public void setWidth(final Integer width) {
            this.width = width;
        }
        
        public Date getDate() {
            return this.date;
        }
        
        public Integer getHeight() {
            return this.height;
        }
        
        public Long getId() {
            return this.id;
        }
        
        public String getPath() {
            return this.path;
        }
        
        public Integer getWidth() {
            return this.width;
        }
    }
}
