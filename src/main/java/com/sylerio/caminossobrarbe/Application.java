/*
 * Holds app-wide state in the Application instance. onCreate stores the context, creates the
 * notification channel, opens default preferences, sets up the API Service and DataContext,
 * configures the shared image loader, then loads preference flags and checks the stored data
 * version. Preferences must exist before loadPreferences and checkDataVersion, and dataContext
 * before the image loader's disk cache and the version check. Other code reads and resets refresh
 * flags, a bitmap cache tied to openCount, sponsor settings and login state here. After
 * clearAppState drops these references, the preference-backed setters do nothing.
 */
package com.sylerio.caminossobrarbe;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.sylerio.caminossobrarbe.activity.BaseActivity;
import com.sylerio.caminossobrarbe.api.model.context.DataContext;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;

import java.util.Collection;
import java.util.Date;
import java.util.WeakHashMap;

/**
 * Application static data (service, databases, etc).
 */

public class Application extends MultiDexApplication {

    /**
     * Static so getAppContext needs no instance; set in initApp and cleared in clearAppState.
     */
    private static Context appContext;
    SharedPreferences preferences;
    BaseActivity currentActivity;
    String notificationChannelId;
    public DataContext dataContext;
    public Service service;
    /**
     * Keys are boxed resource IDs held weakly, so the garbage collector can drop an entry at any
     * time.
     */
    final WeakHashMap bitmapCache = new WeakHashMap<>();
    Date lastUpdated = null;
    /**
     * In-memory copies of preference flags, filled by loadPreferences and kept in step by their
     * setters.
     */
    boolean showVersionNotes = true;
    boolean showTrackingInfo = true;
    boolean loggedIn = false;

    /**
     * Each refresh flag stays set until its reset method runs; clearAppState clears all three.
     */
    boolean updateCommonDataOnMain = false;
    boolean updateUserDataOnMain = false;
    boolean updateUserOnMain = false;
    /**
     * Changes only for the activity registered through setCurrentActivity.
     */
    boolean activityActive = false;

    /**
     * When decrementOpenCount brings openCount to zero, the bitmap cache is recycled. plotCounter
     * feeds getPlotIndex.
     */
    int openCount = 0;
    int plotCounter = 0;

    /**
     * Loader tuning: lowest thread priority (1), MD5-hashed disk file names, and one cached size
     * per image in memory.
     */
    private void configureImageLoader(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder config) {
        if (config == null) {
            return;
        }
        config.threadPriority(1);
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.denyCacheImageMultipleSizesInMemory();
    }

    private static void configureDisplayOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder) {
        // RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
    }
    /**
     * Both return fixed values: optimisation off and disk caching on, so initImageLoader skips
     * both configure methods.
     */
    private boolean shouldOptimizeImages() {
        return false;
    }
    private boolean shouldCacheOnDisk() {
        return true;
    }

    public void setLastUpdated(Date date) {
        this.lastUpdated = date;
    }

    /**
     * A null token still saves the user, but applyLogin then leaves loggedIn false.
     */
    public void saveUser(String login, String password, String token, boolean saveUser) {
        User user = new User();
        user.login = login;
        user.token = token;
        // Logged in for this run with the password; it is stored only when remembered.
        user.password = password;
        applyLogin(user);
        user.password = saveUser ? password : null;
        dataContext.saveUser(user);
    }

    public void setShowTrackingInfo(boolean show) {
        if (preferences != null) {
            Editor editor = preferences.edit();
            editor.putBoolean("show_tracking_info_message", show);
            editor.apply();
        }
        this.showTrackingInfo = show;
    }

    /**
     * With true, the user data flag is set too, so both reset methods are needed to clear them.
     */
    public void setUpdateCommonDataOnMain(boolean includeUserData) {
        this.updateCommonDataOnMain = true;
        if (includeUserData) {
            setUpdateUserDataOnMain();
        }
    }
    public void setUpdateUserDataOnMain() {
        this.updateUserDataOnMain = true;
    }
    public void setUpdateUserOnMain() {
        this.updateUserOnMain = true;
    }

    public boolean getShowTrackingInfo() {
        return showTrackingInfo;
    }
    public boolean getShowTrackingWarning() {
        return preferences.getBoolean("show_tracking_warning", true);
    }
    public boolean getShowVersionNotes() {
        return showVersionNotes;
    }

    /**
     * The first non-null bitmap for an ID is kept, and later bitmaps for the same ID are ignored.
     */
    public void cacheBitmap(int resourceId, Bitmap bitmap) {
        synchronized (bitmapCache) {
            if (bitmap != null && !bitmapCache.containsKey(resourceId)) {
                bitmapCache.put(resourceId, bitmap);
            }
        }
    }
    /**
     * A null argument removes its key, so the matching getter returns null instead of an old
     * value.
     */
    public void setSponsorImage(String path, Integer height, Integer width) {
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (path != null) {
                editor.putString("sponsorImage", path);
            } else {
                editor.remove("sponsorImage");
            }
            if (height != null) {
                editor.putInt("sponsorImageHeight", height);
            } else {
                editor.remove("sponsorImageHeight");
            }
            if (width != null) {
                editor.putInt("sponsorImageWidth", width);
            } else {
                editor.remove("sponsorImageWidth");
            }
            editor.apply();
        }
    }
    public void setSponsorLink(String link) {
        if (preferences != null) {
            Editor editor = preferences.edit();
            editor.putString("sponsorLink", link);
            editor.apply();
        }
    }
    public void incrementOpenCount() {
        this.openCount++;
    }

    /** Clear the last modified data if the saved data version is missing or older than the database */
    protected void checkDataVersion() {
        // Stays null when preferences are missing, which skips every step below. An absent stored
        // version reads as -1.
        Integer savedVersion = null;
        if (preferences != null) {
            savedVersion = preferences.getInt("app_data_version", -1);
        }
        if (savedVersion != null) {
            // Example: stored 3 with database version 5 clears last-modified data, stores 5 and
            // sets showTrackingInfo, while stored 5 with version 5 skips this. Without a
            // dataContext, nothing is cleared or stored.
            if (savedVersion == -1 || this.isDatabaseOutdated(savedVersion)) {
                //Clear last modified data
                if (this.dataContext != null){
                    this.dataContext.clearLastModifiedData();
                    Editor editor = preferences.edit();
                    editor.putInt("app_data_version", dataContext.getDatabaseVersion());
                    editor.commit();
                    this.showTrackingInfo = true;
                }
            }
            // Also true for -1, so first runs write it. loadPreferences already ran, so the field
            // picks this value up only on the next start, unless the branch above set it.
            if (savedVersion < 4) {
                //Show the tracking info message again
                Editor editor = preferences.edit();
                editor.putBoolean("show_tracking_info_message", true);
                editor.commit();
            }
        }
    }
    /**
     * Recycled bitmaps can no longer be drawn; decrementOpenCount calls this when openCount
     * reaches zero.
     */
    public void clearBitmapCache() {
        synchronized (bitmapCache) {
            for (Bitmap bitmap : (Collection<Bitmap>)bitmapCache.values()) {
                if (bitmap != null)
                    bitmap.recycle();
            }
            bitmapCache.clear();
        }
    }
    public void resetUpdateCommonDataOnMain() {
        this.updateCommonDataOnMain = false;
    }
    public void resetUpdateUserDataOnMain() {
        this.updateUserDataOnMain = false;
    }
    public void resetUpdateUserOnMain() {
        this.updateUserOnMain = false;
    }

    public void createNotificationChannel() {
        // Channels exist only from Android O. An existing channel with this ID is left as it is,
        // so high importance applies only on first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name =  getString(R.string.notification_channel_name);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(notificationChannelId);
                if (notificationChannel == null) {
                    NotificationChannel channel = new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Needs a registered current activity to host the dialog; without one, nothing is shown.
     */
    public void showTrackingAlert() {
        if (this.currentActivity != null) {
            AppUtils.showSingleMessageDialog(currentActivity, getString(R.string.tracking_alert_dialog_title), getString(R.string.tracking_alert_dialog_message), null, true);
        }
    }

    /**
     * Bitmap primitive cache (from resource ID)
     *
     * @param resourceId : id
     */
    public Bitmap getCachedBitmap(int resourceId) {
        // Can return null for an ID that was cached, because its weak key may have been collected.
        return (bitmapCache.containsKey(resourceId) ? (Bitmap) bitmapCache.get(resourceId) : null);
    }

    public void disableTrackingWarning() {
        Editor editor = preferences.edit();
        editor.putBoolean("show_tracking_warning", false);
        editor.commit();
    }

    public void initApp() {
        Application.appContext = getApplicationContext();
        // Must be set before createNotificationChannel reads it.
        this.notificationChannelId = getString(R.string.notification_channel_id);
        createNotificationChannel();
        this.preferences = (SharedPreferences) PreferenceManager.getDefaultSharedPreferences(this);
        //service data
        service = new Service(getApplicationContext(), getString(R.string.service_base_api_url));
        service.setAuthHeaderName(getString(R.string.config_header_authorization_name));
        service.setAuthScheme(getString(R.string.config_header_authorization_key));
        // A failure is only logged and leaves dataContext null. checkDataVersion and
        // initImageLoader both check for that.
        try {
            this.dataContext = new DataContext(getApplicationContext());
        } catch (Exception ex) {
            Log.e("Sobrarbe.Application", ex.getMessage(), ex);
        }

        initImageLoader();

        loadPreferences();
        checkDataVersion();
    }

    /**
     * Deletes the channel for the current ID and drops references. bitmapCache is emptied without
     * recycling, unlike clearBitmapCache. notificationChannelId, showVersionNotes and
     * showTrackingInfo keep their values.
     */
    public void clearAppState() {
        this.deleteOldNotificationChannel();
        preferences = null;
        dataContext = null;
        Application.appContext = null;
        service = null;
        lastUpdated = null;
        updateCommonDataOnMain = false;
        updateUserDataOnMain = false;
        updateUserOnMain = false;
        activityActive = false;
        openCount = 0;
        plotCounter = 0;
        loggedIn = false;
        bitmapCache.clear();
        currentActivity = null;
    }

    /**
     * is the database outdated? (version mismatch)
     * @param savedVersion : saved database version
     */
    protected boolean isDatabaseOutdated(int savedVersion) {
        // A missing dataContext counts as outdated. Saved 4 against database 5 is outdated; 5
        // against 5 is not.
        return dataContext == null || savedVersion < dataContext.getDatabaseVersion();
    }
    public boolean isLoggedIn() {
        return loggedIn;
    }

    protected void loadPreferences() {
        if (preferences != null) {
            showVersionNotes = preferences.getBoolean("show_version_notes", true);
            showTrackingInfo = preferences.getBoolean("show_tracking_info_message", true);
        }
    }

    private void deleteOldNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel(this.notificationChannelId) != null) {
                    notificationManager.deleteNotificationChannel(this.notificationChannelId);
                }
            }
        }
    }

    private void initImageLoader() {
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder dispBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheOnDisk(shouldCacheOnDisk())
                .cacheInMemory(true);
        boolean optimizeImages = shouldOptimizeImages();
        if (optimizeImages) {
            configureDisplayOptions(dispBuilder);
        }
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder imgLoaderBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(dispBuilder.build());
        if (optimizeImages) {
            configureImageLoader(imgLoaderBuilder);
        }
        if (dataContext != null && dataContext.getPicturesDirectory() != null) {
            // Without a pictures directory, the loader keeps its default disk cache.
            imgLoaderBuilder.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(dataContext.getPicturesDirectory()));
        }
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(imgLoaderBuilder.build());
    }

    public static Context getAppContext() {
        return appContext;
    }
    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }
    public Date getLastUpdated() {
        return lastUpdated;
    }
    public String getNotificationChannelId() {
        return notificationChannelId;
    }
    /**
     * Post-increment returns 0, then 1, and so on until clearAppState resets the counter.
     */
    public int getPlotIndex() {
        return plotCounter++;
    }
    public String getSponsorImage() {
        return (preferences != null) ? preferences.getString("sponsorImage", null) : null;
    }
    public Integer getSponsorImageHeight() {
        if (preferences != null) {
            // -1 marks an absent value, so a stored -1 also reads as null.
            int sponsorImageHeight = preferences.getInt("sponsorImageHeight", -1);
            return sponsorImageHeight != -1 ? sponsorImageHeight : null;
        } else {
            return null;
        }
    }
    public Integer getSponsorImageWidth() {
        if (preferences != null) {
            int sponsorImageWidth = preferences.getInt("sponsorImageWidth", -1);
            return sponsorImageWidth != -1 ? sponsorImageWidth : null;
        } else {
            return null;
        }
    }
    public String getSponsorLink() {
        return (preferences != null) ? preferences.getString("sponsorLink", null) : null;
    }
    public boolean getUpdateCommonDataOnMain() {
        return updateCommonDataOnMain;
    }
    public boolean getUpdateUserDataOnMain() {
        return updateUserDataOnMain;
    }
    public boolean getUpdateUserOnMain() {
        return updateUserOnMain;
    }
    public String getUserName() {
        return service.getUser();
    }

    public void applyLogin(User user) {
        // Does nothing unless login, password and token are all non-null.
        if (user.login != null && user.password != null && user.token != null) {
            service.setCredentials(user.login, user.password, user.token, true);
            loggedIn = true;
        }
    }
    public void logout() {
        loggedIn = false;
        dataContext.clearUsers();
        service.clearCredentials();
    }

    /**
     * Pauses and resumes of any activity other than the registered one are ignored.
     */
    public void onActivityPaused(BaseActivity activity) {
        if (currentActivity != null) {
            if (currentActivity == activity) {
                activityActive = false;
            }
        }
    }

    public void onActivityResumed(BaseActivity activity) {
        if (currentActivity != null) {
            if (currentActivity == activity) {
                activityActive = true;
            }
        }
    }

    @Override
    public void onCreate() {
        // initApp runs after super.onCreate and before any activity is created.
        super.onCreate();
        this.initApp();

    }

    @Override
    public void onTerminate() {
        this.currentActivity = null;
        super.onTerminate();
    }

    /**
     * Only an exact zero recycles the cache; a count that goes below zero does not.
     */
    public void decrementOpenCount() {
        this.openCount--;
        if (this.openCount == 0) {
            this.clearBitmapCache();
        }
    }
    public void setCurrentActivity(BaseActivity currentActivity) {
       this.currentActivity = currentActivity;
    }

    public void setShowVersionNotes(boolean show) {
        if (preferences != null) {
            Editor editor = preferences.edit();
            editor.putBoolean("show_version_notes", show);
            editor.apply();
        }
        this.showVersionNotes = show;
    }

}
