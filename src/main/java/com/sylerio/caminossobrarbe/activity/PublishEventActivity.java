/*
 * Hosts the event-publishing map in a single-page ViewPager and carries filter choices between a
 * selector screen and the map. Tapping a zone, type, closes-route or routes field launches
 * PublishEventFilterSelectorActivity with the stored value. The returned result code names the
 * filter, and the new value is saved in filterValues and pushed to the PublishEventMapFragment.
 * Back and Up both go through confirmDiscardChanges, which shows a dialog only while hasChanges is
 * true. finish() sets the activity result once, as OK or canceled according to resultOk.
 */
package com.sylerio.caminossobrarbe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.fragment.PublishEventMapFragment;

import java.util.HashMap;

public class PublishEventActivity extends BaseDataActivity
{

  /**
   * While false, confirmDiscardChanges finishes at once and never shows the dialog.
   */
  boolean hasChanges = false;
  /**
   * Maps filter name to its selected String value; created in onCreate, so getFilterValue returns
   * null and applyFilterValue cannot store anything before then.
   */
  HashMap filterValues;
  /**
   * Boxed so that null means "not yet computed"; isReadOnly fills it lazily and onDestroy clears
   * it.
   */
  Boolean readOnly;
  boolean resultSent = false;
  boolean resultOk = false;
  int zoneCode = -1;
  int zoneType = -1;

  ViewPager viewPager;
  SingleMapPagerAdapter pagerAdapter;

  /**
   * The constant's ordinal is used as the request code, and onActivityResult turns it back with
   * values()[requestCode], so the order of constants must stay fixed.
   */
  public enum ACTIVITY_FOR_RESULT_REQUEST_CODES
  {
    CREATE_EVENT_FILTER_SELECTION,
  }

  public void exitWithConfirmation()
  {

    confirmDiscardChanges(new AppUtils.GenericHandler() {
      @Override
      public void onHandle(Object reference)
      {
        finish();
      }
    });
  }

  public void confirmDiscardChanges(AppUtils.GenericHandler onConfirm)
  {
    // Without changes this calls finish() directly, not onConfirm; only the dialog's positive
    // button runs onConfirm, and the negative button just closes the dialog.
    if (hasChanges) {
      MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this).contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text).neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text).title(R.string.activity_create_event_cancel_dialog_title).content(R.string.activity_create_event_cancel_creation_message).positiveText(R.string.activity_create_event_discard_btn).negativeText(R.string.activity_create_event_cancel_btn).callback(new MaterialDialog.ButtonCallback() {
        public void onPositive(MaterialDialog dialog) {
          super.onPositive(dialog);

          dialog.dismiss();

          if (onConfirm != null) {
            onConfirm.onHandle(null);
          }

        }
      });

      AppUtils.applyDialogButtonColors(dialogBuilder);

      MaterialDialog dialog = dialogBuilder.build();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCanceledOnTouchOutside(false);

      dialog.show();
    } else {
      finish();
    }
  }


  protected String getFilterValue(String filterName)
  {
    if (filterValues != null && filterValues.containsKey(filterName)) {
      String result = (String) filterValues.get(filterName);
      // The placeholder entry is sent to the selector as "" so it counts as no choice; the stored
      // value is never null, because applyFilterValue removes the key instead of storing null.
      return (result.equals(getString(R.string.event_type_select_option))) ? "" : result;
    }

    return null;
  }

  public boolean isReadOnly()
  {

    // Computed once per instance: a logged-in event creator may edit, while any other user or a
    // logged-out session gets read-only.
    if (readOnly == null) {

      if (application.isLoggedIn()) {
        readOnly = !application.dataContext.getLastLoggedUser().isEventCreator();
      } else {
        readOnly = true;
      }
    }
    return readOnly;
  }


  protected boolean allowsEmptyValue(String filterName)
  {
    // Only the zone may be cleared; for other filters onActivityResult drops empty results and
    // keeps the previous value.
    return "zone_filter".equals(filterName);
  }

  public void openFilter(int resId)
  {
    openFilterSelector(resId, null);
  }

  public void openFilterSelector(int resId, String[] values)
  {
    String filterName = null;
    // A field and its caption open the same filter; any other id leaves filterName null and
    // nothing is launched.
    switch (resId) {
      case R.id.event_zone:
      case R.id.event_zone_caption:
        filterName = "zone_filter";
        break;
      case R.id.event_type:
      case R.id.event_type_caption:
        filterName = "event_type_filter";
        break;
      case R.id.event_closes_route:
      case R.id.event_closes_route_caption:
        filterName = "closes_route_filter";
        break;
      case R.id.event_selected_routes:
      case R.id.event_selected_routes_caption:
        filterName = "routes_filter";
        break;
    }
    if (filterName != null) {
      Intent intent = new Intent();

      intent.setClass(this, PublishEventFilterSelectorActivity.class);
      // The extra key is the filter name itself, which is how the selector decides which list to
      // show; an unset filter sends null.
      intent.putExtra(filterName, getFilterValue(filterName));

      if (values != null) {
        // The selector builds every list except the event type from this array, so openFilter
        // without values only shows an event type list.
        intent.putExtra("values_array_param", values);
      }

      startActivityForResult(intent, ACTIVITY_FOR_RESULT_REQUEST_CODES.CREATE_EVENT_FILTER_SELECTION.ordinal());
    }
  }

  public void onNoAction()
  {

  }

  protected void sendResult()
  {
    // Guards against finish() running more than once; resultOk is read here, so setResultOk after
    // the first finish has no effect.
    if (!resultSent) {
      resultSent = true;

      Intent intent = new Intent();

      setResult((resultOk) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
    }
  }

  protected void applyFilterValue(String filterName, String filterValue, boolean applyFilter)
  {
    if (filterValue != null) {
      filterValues.put(filterName, filterValue);
    } else {
      // A null value removes the filter; when applyFilter is false, only the stored state changes.
      filterValues.remove(filterName);
    }

    if (applyFilter) {
      PublishEventMapFragment publishEventMapFragment = (PublishEventMapFragment) pagerAdapter.getFragment(PublishEventMapFragment.class);

      // The fragment may not exist yet, in which case only the stored value is updated.
      if (publishEventMapFragment != null) {
        publishEventMapFragment.applyFilter(filterName, filterValue);
      }
    }
  }

  public void setResultOk(boolean resultOk)
  {
    this.resultOk = resultOk;
  }

  public void finish()
  {
    // The result must be set before super.finish() so that the caller receives it.
    sendResult();

    super.finish();
  }


  @Override
  public Class<?> getMapFragmentClass()
  {
    return PublishEventMapFragment.class;
  }

  @Override
  public BasePagerAdapter getPagerAdapter()
  {
    return pagerAdapter;
  }


  public int getZoneCode()
  {
    return zoneCode;
  }

  public int getZoneType()
  {
    return zoneType;
  }

  /**
   * *********************************
   * LIFECYCLE
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (ACTIVITY_FOR_RESULT_REQUEST_CODES.values()[requestCode]) {

      case CREATE_EVENT_FILTER_SELECTION:
        String filterName;

        // Result codes set by PublishEventFilterSelectorActivity for each filter
        switch (resultCode) {
          case 99:
            filterName = "routes_filter";
            break;

          case 98:
            filterName = "closes_route_filter";
            break;

          case 0:
            filterName = "zone_filter";
            break;

          case 6:
            filterName = "event_type_filter";
            break;

          default:
            filterName = null;
            break;
        }

        // Example: result code 99 with extra routes_filter "R1###R2" stores and applies that
        // string; codes 97 and 96 from the selector fall to default and are ignored.
        if (filterName != null && intent.hasExtra(filterName)) {
          Bundle bundle = intent.getExtras();
          String newValue = (String) bundle.get(filterName);

          // An empty event type returns here and keeps the old value, while an empty zone is
          // stored as "".
          if (!allowsEmptyValue(filterName) && (newValue == null || newValue.isEmpty())) {
            return;
          }

          applyFilterValue(filterName, newValue, true);
        }
        break;
    }
  }

  public void onBackPressed()
  {
    exitWithConfirmation();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    try {
      errorMessageRes = R.string.error_msg_create_event_activity_try_again;

      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_single_tab);

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      AppUtils.setBackNavigationIcon(toolbar);

      Intent intent = getIntent();

      if (intent != null) {
        // Missing extras leave both values at -1.
        zoneCode = intent.getIntExtra(ManageEventsSelectorActivity.ZONE_CODE_EXTRA, -1);
        zoneType = intent.getIntExtra(ManageEventsSelectorActivity.ZONE_VALUE_EXTRA, -1);
      }

      pagerAdapter = new SingleMapPagerAdapter(getSupportFragmentManager(), this);
      // Set up the ViewPager with the sections adapter.
      viewPager = (ViewPager) findViewById(R.id.pager);
      viewPager.setAdapter(pagerAdapter);
      // Keeps up to two neighbouring pages alive instead of letting them be destroyed.
      viewPager.setOffscreenPageLimit(2);

      filterValues = new HashMap<String, String>();

    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      // If the layout or pager cannot be built for lack of memory, the error is shown and the
      // screen closes.
      showErrorAndFinish();
    }
  }

  protected void onDestroy()
  {

    readOnly = null;

    viewPager = null;

    if (pagerAdapter != null) {
      // Fragments are released through the adapter before its reference is dropped.
      pagerAdapter.clearFragments();
    }
    pagerAdapter = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    switch (id) {
      // Up arrow takes the same confirmation path as the back key.
      case android.R.id.home:
        exitWithConfirmation();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
