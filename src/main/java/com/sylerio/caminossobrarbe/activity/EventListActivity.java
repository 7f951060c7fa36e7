/*
 * Shows the approved, non-expired events of one route, whose id arrives as an intent extra.
 * onCreate checks the id, loads the route through the application's dataContext and queries its
 * events. Any failure while reading the id or loading the route shows the same toast and finishes
 * the activity. The events go into an anonymous CustomListAdapter. Its getView inflates a row only
 * when no recycled view is supplied, caches that row's views in a ViewHolder tag, and then refills
 * them from the event on every call. onDestroy empties the adapter's list and drops the view
 * references.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventListActivity extends BaseAppCompatActivity {

    protected ListView listView;
    /**
     * Stays null unless the intent carries the id extra; BaseDataActivity.defaultElementId also
     * counts as no route.
     */
    protected Long selectedRouteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup is wrapped so that an OutOfMemoryError while inflating or loading ends
        // the screen with a retry message instead of crashing it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_list);

            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

            actionBar.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this,
                    R.drawable.ab_gradient));

            this.selectedRouteId = null;

            if (getIntent().hasExtra(BaseDataActivity.elementIdParam)) {
                // getLongExtra returns defaultElementId when the value cannot be read, so the
                // check below rejects both a missing and a default id.
                this.selectedRouteId = getIntent().getLongExtra(BaseDataActivity.elementIdParam, BaseDataActivity.defaultElementId);
            }

            // finish() does not stop this method, so each failure branch returns to skip the rest
            // of the setup.
            if (this.selectedRouteId == null || this.selectedRouteId == BaseDataActivity.defaultElementId) {
                AppUtils.showToast(EventListActivity.this, getString(R.string.error_msg_route_event_list_activity));
                finish();
                return;
            }

            Application app = (Application) getApplication();
            if (null == app) {
                AppUtils.showToast(EventListActivity.this, getString(R.string.error_msg_route_event_list_activity));
                finish();
                return;
            }

            Route route = null;
            try {
                // The repository looks routes up by the text form of the id, so 42 is passed as
                // "42".
                route = app.dataContext.getRouteByRouteId(selectedRouteId.toString());
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                AppUtils.showToast(EventListActivity.this, getString(R.string.error_msg_route_event_list_activity));
                finish();
                return;
            }

            if (route == null) {
                AppUtils.showToast(EventListActivity.this, getString(R.string.error_msg_route_event_list_activity));
                finish();
                return;
            }

            // Find events for the route which have not expired and are approved
            List<Event> events = new ArrayList<>();

            // A failed event query is only logged; the list then stays empty and the empty view
            // below shows the no-items text.
            try {
                events.addAll(app.dataContext.findNonExpiredRouteEventsByStatus(route, "APPROVED"));
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            String language = Locale.getDefault().getLanguage();

            this.listView = (ListView) findViewById(R.id.list_view);

            TextView no_results_text = (TextView) findViewById(R.id.no_results_text);
            if (null != no_results_text) {
                no_results_text.setText(R.string.event_list_no_items);
                // The ListView shows this text instead of rows whenever the adapter's count is
                // zero.
                this.listView.setEmptyView(no_results_text);
            }

            CustomListAdapter<Event> listViewAdapter = new CustomListAdapter<Event>(this, events) {

                @Override
                public View createItemView(int position) {

                    // Each value TextView is looked up only when its container exists, so a holder
                    // field may stay null; populateViews skips any section whose views are null.
                    ViewHolder holder = new ViewHolder();

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View rowView = inflater.inflate(R.layout.event_list_item, null);

                    View v = rowView.findViewById(R.id.item_event_type_container);
                    if (null != v) {
                        holder.typeContainer = v;

                        TextView tv = (TextView) rowView.findViewById(R.id.item_event_type_value);
                        if (null != tv) {
                            holder.typeValue = tv;
                        }
                    }

                    v = rowView.findViewById(R.id.item_event_start_date_container);
                    if (null != v) {
                        holder.startDateContainer = v;

                        TextView sv = (TextView) rowView.findViewById(R.id.item_event_start_date_value);
                        if (null != sv) {
                            holder.startDateValue = sv;
                        }
                    }

                    v = rowView.findViewById(R.id.item_event_end_date_container);
                    if (null != v) {
                        holder.endDateContainer = v;

                        TextView ev = (TextView) rowView.findViewById(R.id.item_event_end_date_value);
                        if (null != ev){
                            holder.endDateValue = ev;
                        }
                    }

                    v = rowView.findViewById(R.id.item_event_description_container);
                    if (null != v) {
                        holder.descriptionContainer = v;

                        TextView dv = (TextView) rowView.findViewById(R.id.item_event_description_value);
                        if (null != dv) {
                            holder.descriptionValue = dv;
                        }
                    }

                    // The holder is kept in the row's tag so that bindView can reach the child
                    // views of a recycled row without searching again.
                    rowView.setTag(holder);

                    return rowView;
                }

                // itemView must come from createItemView, because the ViewHolder tag is read back
                // here. populateViews always returns null, so the name tag is set to null while
                // the id tag carries the event id.
                public void bindView(View itemView, int position) {
                    ViewHolder holder = (ViewHolder) itemView.getTag();
                    Event event = (Event)getItem(position);

                    String elementTypeLabel = populateViews(holder, event);

                    itemView.setTag(R.id.list_adapter_name_key, elementTypeLabel);
                    itemView.setTag(R.id.list_adapter_id_key, event.id);
                }

                // Every section is either filled and made VISIBLE or set to GONE. This stops a
                // recycled row from showing the previous event's values.
                public String populateViews(ViewHolder holder, Event event) {

                    View v = holder.typeContainer;
                    if (null != v) {
                        TextView tv = holder.typeValue;
                        if (null != tv) {
                            if (null != event.typeId) {
                                try {
                                    // Hunting events get one fixed label whatever their typeId.
                                    // Otherwise typeId indexes the resource array, so typeId 2
                                    // picks the third entry; an index out of range throws, and the
                                    // catch hides the type section.
                                    String value = event.isHunting ? EventListActivity.this.getResources().getString(R.string.event_type_hunting_event) : EventListActivity.this.getResources().getStringArray(R.array.full_event_type_filter_values)[event.typeId];
                                    tv.setText(value);
                                    v.setVisibility(View.VISIBLE);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    v.setVisibility(View.GONE);
                                }
                            }
                            else {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }

                    v = holder.startDateContainer;
                    if (null != v) {
                        TextView sv = holder.startDateValue;
                        if (null != sv) {
                            holder.startDateValue = sv;
                            if (null != event.affectionStartDate) {
                                try {
                                    // The start and end dates use the shared
                                    // AppUtils.dateTimeFormat formatter.
                                    sv.setText(AppUtils.dateTimeFormat.format(event.affectionStartDate));
                                    v.setVisibility(View.VISIBLE);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    v.setVisibility(View.GONE);
                                }
                            }
                            else {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }

                    v = holder.endDateContainer;
                    if (null != v) {
                        TextView ev = holder.endDateValue;
                        if (null != ev) {
                            holder.endDateValue = ev;
                            if (null != event.affectionEndDate) {
                                try {
                                    ev.setText(AppUtils.dateTimeFormat.format(event.affectionEndDate));
                                    v.setVisibility(View.VISIBLE);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    v.setVisibility(View.GONE);
                                }
                            }
                            else {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }

                    v = holder.descriptionContainer;
                    if (null != v) {
                        TextView dv = holder.descriptionValue;
                        if (null != dv) {
                            // The section stays hidden when the description is null, empty, or
                            // setText threw.
                            boolean visible = false;

                            String description = event.getEventDescription();
                            if (null != description && !description.isEmpty()) {
                                try {
                                    dv.setText(description);
                                    v.setVisibility(View.VISIBLE);
                                    visible = true;
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (!visible) {
                                v.setVisibility(View.GONE);
                            }
                        }
                    }

                    return null;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    Event item = (Event) getItem(position);
                    // A view is created only when the list has none to recycle, but it is always
                    // bound so that it shows the event at this position.
                    if (null == convertView) {
                        convertView = createItemView(position);
                    }

                    bindView(convertView, position);

                    return convertView;
                }
            };

            this.listView.setAdapter(listViewAdapter);
        }
        catch (OutOfMemoryError ex){
            ex.printStackTrace();
            AppUtils.showToast(this, getString(R.string.error_msg_route_event_list_activity_try_again));
            System.gc();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        this.selectedRouteId = null;

        // The adapter is the CustomListAdapter set in onCreate. clear() also empties the events
        // list that was handed to it. listView is non-null only when onCreate got past
        // findViewById.
        if (null != this.listView) {
            ((CustomListAdapter<?>) this.listView.getAdapter()).clear();
        }
        this.listView = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button closes this screen and goes back.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Caches each section's container and its value TextView for one row. A null field means the
     * inflated layout has no such view.
     */
    static class ViewHolder {

        View typeContainer;
        TextView typeValue;

        View startDateContainer;
        TextView startDateValue;

        View endDateContainer;
        TextView endDateValue;

        View descriptionContainer;
        TextView descriptionValue;
    }

    /**
     * Minimal list adapter over a list supplied by the caller. Subclasses supply createItemView,
     * and this base getView only creates rows and never binds data to them.
     */
    public static abstract class CustomListAdapter<T> extends BaseAdapter {
        Context context;
        private List items;

        /**
         * The list passed to the constructor is stored, not copied, so this empties the caller's
         * list too. After clear the adapter holds no list or context and must not be queried
         * again.
         */
        public void clear() {
            if (null != this.items) {
                this.items.clear();
            }
            this.items = null;
            this.context = null;
        }

        public CustomListAdapter(Context context, List<T> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so an item's id changes if items before it are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                convertView = createItemView(position);
            }

            return convertView;
        }

        public abstract View createItemView(int position);
    }
}
