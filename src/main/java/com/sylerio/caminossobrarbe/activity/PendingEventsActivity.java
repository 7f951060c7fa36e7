/*
 * Lists events with PENDING status, narrowed by a zone filter, and opens each one in
 * EventCardActivity for management. onCreate settles the filter first: a zone code passed as
 * ZONE_CODE_EXTRA wins, and without it a destination manager who is neither manager nor admin is
 * limited to the zones the User grants. loadEvents queries the data context with that filter, and
 * both onCreate and onActivityResult drop events whose affectionEndDate has passed. When a card
 * returns RESULT_OK the list is reloaded in place, and this screen in turn reports RESULT_OK to
 * its caller through sendResult when it closes.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PendingEventsActivity extends BaseAppCompatActivity {

    static class ViewHolder {

        ImageView   typeIcon;
        TextView    nameText;
        TextView    creationInfoText;
    }

    /**
     * Request code for EventCardActivity launches; only results carrying it trigger a reload.
     */
    static int REQUEST_CODE = 99;

    /**
     * Raw list of Event objects; the same instance backs the adapter, so click positions index
     * into it directly.
     */
    List events;
    EventsAdapter adapter;
    ListView listView;
    /**
     * -1 means no single zone came with the intent; zoneCodes is filled only for restricted
     * destination managers with at least one zone.
     */
    int zoneCode = -1;
    int[] zoneCodes = null;

    boolean resultSent = false;
    boolean resultOk = false;

    private Application application;

    /**
     * Uses the multi-zone array only when there is no single zone code and the array is non-empty;
     * otherwise passes the single code, or null when it is -1. The result replaces events, so a
     * caller that needs the adapter's list must copy back into it.
     */
    protected List loadEvents(){

        if (zoneCode == -1 && zoneCodes != null && zoneCodes.length > 0) {

            events = (List) application.dataContext.findEventsByStatus(Event.EventStatusEnum.PENDING.name(), zoneCodes);

        } else {

            events = (List) application.dataContext.findEventsByStatus(Event.EventStatusEnum.PENDING.name(), zoneCode != -1 ? zoneCode : null);
        }

        return events;
    }

    /**
     * Sets RESULT_OK or RESULT_CANCELED once, guarded by resultSent, since finish and
     * onBackPressed both call it.
     */
    protected void sendResult() {
        if (resultSent == false) {
            resultSent = true;
            Intent returnIntent = new Intent();
            setResult(resultOk ? RESULT_OK : RESULT_CANCELED, returnIntent);
        }
    }

    public void setResultOk(boolean value){
        resultOk = value;
    }

    @Override
    public void finish() {
        sendResult();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK) {

            // Reload events into the list held by the adapter
            List oldEvents = events;
            if(oldEvents != null) {
                oldEvents.clear();
            }
            List tempEvents = loadEvents();
            if(tempEvents != null && oldEvents != null) {
                Date currentDate = new Date();
                for(Event event : (List<Event>)tempEvents) {
                    if(event.affectionEndDate == null || !event.affectionEndDate.before(currentDate)) {
                        oldEvents.add(event);
                    }
                }
                events = oldEvents;
            }

            // Update adapter
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            
            // Return result
            this.setResultOk(true);
        }
    }

    @Override
    public void onBackPressed() {
        sendResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_events);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setBackNavigationIcon(toolbar);

        application = (Application) getApplication();

        // Zone filter
        Intent intent = getIntent();
        if(intent != null) {
            // Without the extra, the default -1 leaves the zone filter to be derived from the user
            // below.
            zoneCode = intent.getIntExtra(ManageEventsSelectorActivity.ZONE_CODE_EXTRA, -1);
        }
        if(zoneCode == -1) {

            User user = application.dataContext.getUserByLogin(application.getUserName());
            // Only destination managers without the manager or admin role are restricted; everyone
            // else keeps zoneCode -1 and no zoneCodes.
            if(user != null && user.isDestinationManager() && !user.isManager() && !user.isAdmin()) {

                String[] stringValues = getResources().getStringArray(R.array.zone_filter_values);
                List<Integer> temp = new ArrayList<>();

                // Zone managers take their zone codes directly. Otherwise each zone_filter_values
                // entry after the first maps to the zone index one lower: with four entries,
                // indices 0, 1 and 2 are checked with isZoneIndexManager and the granted ones are
                // kept.
                if(user.isZoneManager()) {
                    temp = Arrays.asList(user.getZoneManagerCodes());
                } else {
                    for (int i = 1; i < stringValues.length; ++i) {
                        if (user.isZoneIndexManager(i - 1) && !temp.contains(i - 1)) {
                            temp.add(i - 1);
                        }
                    }
                }
                // An empty list leaves zoneCodes null, so loadEvents takes the single-code path
                // with null.
                if(!temp.isEmpty()){

                    zoneCodes = new int[temp.size()];
                    int i = 0;
                    for(Integer val : temp){
                        zoneCodes[i++] = val;
                    }
                }
            }
        }

        listView = (ListView) findViewById(R.id.lv_pending_events);
        View emptyView = findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        loadEvents();

        // Expired events are gathered first and removed after the loop, because removing from a
        // list inside a for-each over it can throw ConcurrentModificationException. Events without
        // an end date are kept.
        List<Event> selList = new ArrayList<>();
        Date currentDate = new Date();
        for(Event event : (List<Event>)events) {
            if(event.affectionEndDate != null && event.affectionEndDate.before(currentDate)) {
                selList.add(event);
            }
        }
        if(!selList.isEmpty()) {
            events.removeAll(selList);
        }

        adapter = new EventsAdapter(this, events);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent childIntent = new Intent();
                childIntent.setClass(PendingEventsActivity.this, EventCardActivity.class);
                // The event id is read from events at the clicked position, which matches the
                // adapter's list; manage_event true goes along to EventCardActivity.
                childIntent.putExtra(BaseDataActivity.elementIdParam,
                        ((Event)(events.get(position))).id);
                childIntent.putExtra("manage_event", true);
                PendingEventsActivity.this.startActivityForResult(childIntent, REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Destroy
        application = null;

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

    /**
     * Row adapter for Event items; resource 0 is passed because getView inflates
     * listitem_pending_event itself.
     */
    protected class EventsAdapter extends ArrayAdapter<Event> {

        public EventsAdapter(Context context, List<Event> importanceList) {
            super(context, 0, importanceList);
        }

        public View createView(int position, ViewGroup parent) {

             ViewHolder viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View convertView = inflater.inflate(R.layout.listitem_pending_event, parent, false);

            //Bind views
            viewHolder.typeIcon = (ImageView)convertView.findViewById(R.id.iv_event_type);
            viewHolder.nameText = (TextView)convertView.findViewById(R.id.tv_event_name);
            viewHolder.creationInfoText = (TextView)convertView.findViewById(R.id.tv_event_creation_info);

            convertView.setTag(viewHolder);
            return  convertView;
        }

        /**
         * Hunting events always get the event_others_close icon, others an icon chosen by
         * AppUtils.getEventIcon from type and whether the event closes the route. The creation
         * line joins the formatted creation date and the creator with one space; if only one is
         * present it is shown alone, and with neither the line is hidden.
         */
        public void bindView(View convertView, int position) {

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // Get the data item for this position
            Event event = getItem(position);

            // Lookup view for data population
            viewHolder.typeIcon.setImageResource(!event.isHunting ?
                  AppUtils.getEventIcon(event.typeId, event.closesRoute)
                : R.drawable.event_others_close);
            viewHolder.nameText.setText(event.getEventName());
            String creationInfo = "";
            if (event.affectionCreatedDate != null) {
                creationInfo += AppUtils.dateTimeFormat.format(event.affectionCreatedDate);
            }
            if (event.createdBy != null && !event.createdBy.isEmpty()) {
                creationInfo = creationInfo + (!creationInfo.isEmpty() ? " " : "") + event.createdBy;
            }
            if (creationInfo.isEmpty()) {
                viewHolder.creationInfoText.setVisibility(View.GONE);
            } else {
                viewHolder.creationInfoText.setText(creationInfo);
                viewHolder.creationInfoText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Inflates only when no recycled view is given; binding always runs because a recycled row
         * still holds another event's data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = createView(position, parent);
            }

            bindView(convertView, position);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
