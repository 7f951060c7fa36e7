/*
 * Shows the events stored locally for the service's current user in a list, lets the user delete
 * an event on the server, and shows why an event was denied. onCreateView builds the list, the
 * adapter and an empty route-name cache, and clears the loaded flag. onResume then calls
 * loadUserEvents once, which refills the shared events list and caches a display name for each
 * route the events reference. The adapter reads both the list and that cache when it binds rows. A
 * row's delete button carries its position as a tag; it leads through a confirmation dialog to the
 * server request, and on success or on a 404 removeEvent drops the event locally.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.DeleteEvent;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment class to show user events
 */
public class UserEventsFragment extends BaseFragment {

  /**
   * The same list instance is handed to the adapter, so every change here is made in place and
   * followed by notifyDataSetChanged.
   */
  List events;
  ListView listView;
  EventsAdapter adapter;
  Application application;
  // Holds route names retrieved when loading events
  androidx.collection.LongSparseArray routeNames;
  /**
   * True once loadUserEvents has filled the list; while it stays true, returning to the fragment
   * does not reload from the database.
   */
  boolean loaded = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout resource that'll be returned
    View rootView = inflater.inflate(R.layout.fragment_user_events, container, false);

    // Used for both the server service and the local dataContext in the methods below.
    application = (Application) getActivity().getApplication();

    listView = (ListView) rootView.findViewById(R.id.lvEvents);
    events = new ArrayList();
    // A view built again (the history rebuilds its tabs) is filled again on resume
    loaded = false;
    routeNames = new androidx.collection.LongSparseArray();
    // The adapter wraps this exact events list, which is why loadUserEvents clears and refills it
    // rather than replacing it.
    adapter = new EventsAdapter(getActivity(), events);
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView adapterView, View view, int position, long l) {
        // A row click only shows a denial reason; deleting goes through the row's own delete
        // button.
        showDenialReason(position);
      }

    });
    // Add the empty view
    listView.setEmptyView(rootView.findViewById(R.id.empty));

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // loadUserEvents leaves loaded false when no events are returned, so each resume retries until
    // a load succeeds.
    if (!loaded) {
      loadUserEvents();
    }
  }

  private void deleteEventOnServer(final Event event) {
    // Without a network the method stops here: no dialog is shown and nothing is removed.
    if (!AppUtils.isNetworkAvailable(getActivity())) {
      AppUtils.showNoConnectionAlert(getActivity());
      return;
    }

    Service.RequestHandler requestHandler = new Service.RequestHandler() {

      // Nothing is needed when the request starts.
      @Override
      public void onStart() {
      }

      @Override
      public void onError(final Object data, final int code, final String locStatus, final Throwable throwable) {
        // A 404 status (" - 404" in Operation's message) means the server has no such event, so
        // the local copy is removed as if the delete had succeeded. Any other error keeps the
        // event and only shows a toast.
        if (locStatus.contains(" - 404")) {
          // If the event does not exist, then delete the event from the database
          removeEvent(event);
        } else {
          AppUtils.showToastResource(getActivity(), R.string.alert_dialog_event_deleting_error_msg);
        }
      }

      // Success and a 404 both end in removeEvent, so the local copy goes away in both cases.
      @Override
      public void onSuccess(Object result) {
        // If method execution is successful, then delete the event from the database
        removeEvent(event);
      }
    };

    // Show progress dialog
    BaseDialogManager progressDialogManager = new BaseDialogManager(getActivity());
    // The dialog manager and the message resource are passed to deleteEvent along with the
    // request.
    progressDialogManager.setDialogClass(CustomMaterialProgressDialog.class);

    // The request carries no fields; the event is named only by its id in the call below.
    DeleteEvent.Request request = new DeleteEvent.Request();
    application.service.deleteEvent(
      progressDialogManager,
      requestHandler,
      R.string.alert_dialog_msg_deleting_event,
      request,
      event.id);
  }

  private void confirmDelete(int position) {
    // The position comes from the delete button's tag, set in bindView to the row's current
    // position.
    final Event event = (Event) events.get(position);
    if (event != null) {
      AppUtils.showDialogWithTwoButtons(
        getActivity(),
        R.string.dialog_delete_event_title,
        R.string.dialog_delete_event_msg,
        new AppUtils.GenericHandler() {
          @Override
          public void onHandle(Object data) {
            // Only the confirm button starts the server delete; the cancel handler does nothing.
            deleteEventOnServer(event);
          }
        }, new AppUtils.GenericHandler() {
          @Override
          public void onHandle(Object data) {
          }
        },
        R.string.dialog_delete,
        R.string.dialog_cancel);
    }
  }

  /**
   * The event is dropped from the local database first, then from the shared list, and the adapter
   * is notified so the row disappears.
   */
  private void removeEvent(Event event) {
    // Inform the main activity that it needs to update users' data
    application.setUpdateUserDataOnMain();
    application.dataContext.deleteEvent(event.id);
    // List.remove(Object) removes the first element equal to event. The event object was taken
    // from this list, so it is found.
    events.remove(event);
    adapter.notifyDataSetChanged();
    AppUtils.showToastResource(getActivity(), R.string.alert_dialog_event_deleted_msg);
  }

  /**
   * Does nothing unless the status is DENIED (in any letter case) and a non-empty reason is
   * present.
   */
  private void showDenialReason(int position) {
    Event event = (Event) events.get(position);
    if ("DENIED".equalsIgnoreCase(event.eventStatus)) {
      if (event.denialReason != null && !event.denialReason.isEmpty()) {
        Context context = getActivity();
        // The reason is inserted into the resource's format string by String.format.
        AppUtils.showMessageDialog(
          context,
          context.getString(R.string.alert_dialog_event_denied_title),
          String.format(context.getString(R.string.alert_dialog_denial_reason_msg), event.denialReason));
      }
    }
  }

  /**
   * Load user events.
   */
  protected void loadUserEvents() {

    // A null result returns early and leaves the current list and the loaded flag unchanged.
    List<Event> userEvents = application.dataContext.getUserEvents(application.service.getUser());

    if (userEvents == null) {
      return;
    }

    // The existing list is cleared instead of replaced so that the adapter keeps pointing at the
    // same data.
    if (events != null) {
      events.clear();
    } else {
      events = new ArrayList<>();
    }

    this.events.addAll(userEvents);

    // Each route id is looked up at most once while it stays in the cache. For example, ids 3, 7,
    // 3 across the events trigger lookups for 3 and 7 only. Routes not found are never cached, so
    // they are looked up again on later loads and stay hidden in the rows.
    for (Event event : (List<Event>) events) {
      Long[] routeIds = event.getJSONRouteIds();
      if (routeIds != null) {
        for (Long routeId : routeIds) {
          if (routeId != null && routeNames.get(routeId) == null) {
            Route route = application.dataContext.getRouteByRouteId(routeId);
            if (route != null) {
              // The cached name is the route code and its local name, joined by one space.
              routeNames.put(routeId, route.code + " " + route.getLocalName());
            }
          }
        }
      }
    }

    adapter.notifyDataSetChanged();

    loaded = true;
  }

  /**
   * It passes resource id 0 to ArrayAdapter because getView inflates its own layout.
   */
  protected class EventsAdapter extends ArrayAdapter<Event> {

    public EventsAdapter(Context context, List<Event> objects) {
      super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled view keeps its holder and old content, so bindView must set every field again.
      if (convertView == null) {
        convertView = createView(position, parent);
      }
      bindView(convertView, position);
      return convertView;
    }

    public View createView(int position, ViewGroup parent) {
      ViewHolder viewHolder = new ViewHolder();

      View customView = (LayoutInflater.from(getContext())).inflate(R.layout.listitem_user_event, parent, false);
      viewHolder.icon = (ImageView) customView.findViewById(R.id.iv_event_type);
      viewHolder.name = (TextView) customView.findViewById(R.id.tv_event_name);
      viewHolder.date = (TextView) customView.findViewById(R.id.tv_event_date);
      viewHolder.routes = (TextView) customView.findViewById(R.id.tv_event_routes);
      viewHolder.description = (TextView) customView.findViewById(R.id.tv_event_description);
      viewHolder.statusPending = (TextView) customView.findViewById(R.id.tv_event_status_pending);
      viewHolder.statusApproved = (TextView) customView.findViewById(R.id.tv_event_status_approved);
      viewHolder.statusDenied = (TextView) customView.findViewById(R.id.tv_event_status_denied);
      viewHolder.deleteButton = (TextView) customView.findViewById(R.id.tv_event_delete);

      // The listener is attached once per inflated view. It reads the position from the tag, so on
      // a recycled view it deletes the event bound last rather than the one first shown.
      viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Integer position = (Integer) v.getTag();
          if (position != null) {
            confirmDelete(position);
          }
        }
      });

      customView.setTag(viewHolder);

      return customView;
    }

    public void bindView(View customView, int position) {
      // Get the data item for this position
      ViewHolder viewHolder = (ViewHolder) customView.getTag();
      Event event = (Event) getItem(position);

      // The position is stored for the delete listener created in createView.
      viewHolder.deleteButton.setTag(position);

      // A hunting event always gets the fixed close icon; other events get an icon chosen from
      // their type and whether they close a route.
      if (!event.isHunting) {
        viewHolder.icon.setImageResource(AppUtils.getEventIcon(event.typeId, event.closesRoute));
      } else {
        viewHolder.icon.setImageResource(R.drawable.event_others_close);
      }

      viewHolder.name.setText(event.getEventName());

      // The date row is hidden when there is no creation date.
      if (event.affectionCreatedDate != null) {
        viewHolder.date.setText(AppUtils.dateTimeSecondsFormat.format(event.affectionCreatedDate));
        viewHolder.date.setVisibility(View.VISIBLE);
      } else {
        viewHolder.date.setVisibility(View.GONE);
      }

      // Show related routes
      String routesText = "";
      // Cached route names are joined with newlines, and ids missing from the cache are skipped.
      // For example, if ids 3 and 9 are present but only 3 is cached, the row shows one line.
      Long[] routeIds = event.getJSONRouteIds();
      if (routeIds != null) {
        for (Long routeId : routeIds) {
          String routeName = (String) routeNames.get(routeId);
          if (routeName == null) {
            continue;
          }
          if (!routesText.isEmpty()) {
            routesText += "\n";
          }
          routesText += routeName;
        }
      }
      if (routesText.isEmpty()) {
        viewHolder.routes.setVisibility(View.GONE);
      } else {
        viewHolder.routes.setText(routesText);
        viewHolder.routes.setVisibility(View.VISIBLE);
      }

      String description = event.getEventDescription();
      // A description that is null or only whitespace hides the row.
      if (description == null || description.trim().isEmpty()) {
        viewHolder.description.setVisibility(View.GONE);
      } else {
        viewHolder.description.setText(description);
        viewHolder.description.setVisibility(View.VISIBLE);
      }

      TextView statusPending = viewHolder.statusPending;
      TextView statusApproved = viewHolder.statusApproved;
      TextView statusDenied = viewHolder.statusDenied;

      // The status comparison ignores letter case; exactly one of the three status labels is shown
      // for these three values.
      if ("PENDING".equalsIgnoreCase(event.eventStatus)) {
        statusPending.setVisibility(View.VISIBLE);
        statusApproved.setVisibility(View.GONE);
        statusDenied.setVisibility(View.GONE);
      } else if ("APPROVED".equalsIgnoreCase(event.eventStatus)) {
        statusPending.setVisibility(View.GONE);
        statusApproved.setVisibility(View.VISIBLE);
        statusDenied.setVisibility(View.GONE);
      } else if ("DENIED".equalsIgnoreCase(event.eventStatus)) {
        statusPending.setVisibility(View.GONE);
        statusApproved.setVisibility(View.GONE);
        statusDenied.setVisibility(View.VISIBLE);
      }
    }
  }

  // Hold custom view references
  static class ViewHolder {
    ImageView icon;
    TextView name;
    TextView date;
    TextView routes;
    TextView description;
    TextView statusPending;
    TextView statusApproved;
    TextView statusDenied;
    TextView deleteButton;
  }
}
