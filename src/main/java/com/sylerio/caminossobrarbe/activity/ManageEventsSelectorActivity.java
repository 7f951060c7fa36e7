/*
 * Shows a list of event-management actions filtered by the permissions of the user found for the
 * current login, and launches the matching screen when one is tapped. onCreate walks
 * MANAGER_SELECTOR_OPTIONS, keeps only the options the User allows, and stores each kept option's
 * enum index in a SelectionOption. CustomAdapter copies that index into each row's ViewHolder, and
 * the click listener maps it back to an enum constant to choose openPublishHunting,
 * openPublishEvent or openPendingEvents. Every child is started with REQUEST_CODE. A RESULT_OK
 * from any of them sets resultOk, and sendResult reports it once to this screen's caller when the
 * screen finishes or is backed out of.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.sylerio.caminossobrarbe.api.model.entities.User;

import java.util.ArrayList;
import java.util.List;

public class ManageEventsSelectorActivity extends BaseAppCompatActivity {


    enum ZONE_MANAGER_SELECTOR_OPTIONS {

        NEW_EVENT,
        MANAGE_PENDING_EVENTS
    }
    /**
     * Rows store each constant's ordinal and the click handler looks it up again through values(),
     * so the order here is the order shown in the list.
     */
    enum MANAGER_SELECTOR_OPTIONS {

        NEW_HUNTING_EVENT,
        NEW_EVENT,
        MANAGE_PENDING_EVENTS
    }
    /**
     * Request code shared by all three child launches; onActivityResult only counts results that
     * carry it.
     */
    private static int REQUEST_CODE = 99;

    /**
     * Keys for the optional zone values put on child intents; PendingEventsActivity reads
     * ZONE_CODE_EXTRA with -1 as its default when the extra is absent.
     */
    public static String ZONE_CODE_EXTRA = "zone_code";
    public static String ZONE_VALUE_EXTRA = "zone_value";

    CustomAdapter adapter;
    ListView listView;
    private Application application;

    /**
     * resultSent makes sendResult take effect once, even though onBackPressed and finish both call
     * it; resultOk turns true after any child reports RESULT_OK and is never reset.
     */
    boolean resultSent = false;
    boolean resultOk = false;

    private void openPendingEvents() {
        this.openPendingEventsWithZone(null, null);
    }

    /**
     * Each extra is added only when its argument is non-null, so openPendingEvents, which passes
     * two nulls, starts the child with no zone extras and leaves it on its own default.
     */
    private void openPendingEventsWithZone(Integer zone, Integer zoneValue) {
        Intent childIntent = new Intent();
        childIntent.setClass(this, PendingEventsActivity.class);
        if (zone != null) {
            childIntent.putExtra(ZONE_CODE_EXTRA, zone);
        }
        if (zoneValue != null) {
            childIntent.putExtra(ZONE_VALUE_EXTRA, zoneValue);
        }
        ManageEventsSelectorActivity.this.startActivityForResult(childIntent, REQUEST_CODE);
    }

    private void openPublishEvent(){
        this.openPublishEventWithZone(null, null);
    }

    private void openPublishEventWithZone(Integer zone, Integer zoneValue) {
        Intent childIntent = new Intent();
        childIntent.setClass(this, PublishEventActivity.class);
        if (zone != null) {
            childIntent.putExtra(ZONE_CODE_EXTRA, zone);
        }
        if (zoneValue != null) {
            childIntent.putExtra(ZONE_VALUE_EXTRA, zoneValue);
        }
        ManageEventsSelectorActivity.this.startActivityForResult(childIntent, REQUEST_CODE);
    }

    private void openPublishHunting() {
        Intent childIntent = new Intent();
        childIntent.setClass(this, PublishHuntingActivity.class);
        ManageEventsSelectorActivity.this.startActivityForResult(childIntent, REQUEST_CODE);
    }

    /**
     * Sets RESULT_OK or RESULT_CANCELED from resultOk the first time it runs; later calls do
     * nothing, so the result set on the first exit path stands.
     */
    protected void sendResult() {
        if (resultSent == false) {
            resultSent = true;
            Intent returnIntent = new Intent();
            setResult(resultOk ? RESULT_OK : RESULT_CANCELED, returnIntent);
        }
    }

    @Override
    public void finish() {
        sendResult();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child leaves resultOk as it was, so one successful child is enough for this
        // screen to report RESULT_OK.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            resultOk = true;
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
        setContentView(R.layout.activity_manage_events_selector);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setBackNavigationIcon(toolbar);

        application = (Application) getApplication();

        // Without a user for the current login there are no permissions to check, so the screen
        // closes at once; finish then reports RESULT_CANCELED because no child has run.
        User user = application.dataContext.getUserByLogin(application.getUserName());
        if (user == null) {
            finish();
            return;
        }

        List<SelectionOption> list = new ArrayList<>();

        // The continue statements inside the switch jump to the next loop iteration, so a
        // disallowed option is never added. For a user who may create and manage events but not
        // hunting events, the list becomes (event label, 1) and (manage label, 2).
        for(int i = 0; i < MANAGER_SELECTOR_OPTIONS.values().length; i++) {

            int resId = R.string.dialog_manage_events_option_manage;
            switch (MANAGER_SELECTOR_OPTIONS.values()[i]) {

                case NEW_HUNTING_EVENT:
                    if (!user.isHuntingEventCreator()) {
                        continue;
                    }
                    resId = R.string.dialog_manage_events_option_hunting;
                    break;

                case NEW_EVENT:
                    if (!user.isEventCreator()) {
                        continue;
                    }
                    resId = R.string.dialog_manage_events_option_event;
                    break;

                // Only MANAGE_PENDING_EVENTS reaches default, gated by isEventManager.
                default:
                    if (!user.isEventManager()) {
                        continue;
                    }
                    resId = R.string.dialog_manage_events_option_manage;
            }

            // i is the enum index, not the row index, because rows can be skipped: NEW_EVENT keeps
            // index 1 even when it is the first row shown.
            list.add(new SelectionOption(getString(resId), i));
        }

        adapter = new CustomAdapter(this, list);

        listView = (ListView) findViewById(R.id.lv_manage_events_options);
        View emptyView = findViewById(R.id.empty);
        // The empty view appears when the user holds none of the three permissions and no row was
        // added.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The action comes from the enum index in the row's ViewHolder rather than from
                // the click position, since filtered rows make the two differ: in the example
                // above, tapping row 0 reads index 1 and opens PublishEventActivity.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                if (viewHolder != null) {
                    Integer optionPosition = viewHolder.position;
                    if (optionPosition != null) {
                        switch (MANAGER_SELECTOR_OPTIONS.values()[optionPosition]) {

                            case NEW_HUNTING_EVENT:
                                openPublishHunting();
                                break;

                            case NEW_EVENT:
                                openPublishEvent();
                                break;
                            
                            default:
                                openPendingEvents();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Destroy
        application = null;
        adapter = null;
        listView = null;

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

    protected static class SelectionOption  {

        String label;
        Integer position;

        public SelectionOption(String name, Integer position) {
            this.label = name;
            this.position = position;
        }
    }

    static class ViewHolder {

        TextView    nameText;
        Integer     position;
    }

    /**
     * Row adapter for SelectionOption items; resource id 0 goes to ArrayAdapter because getView is
     * overridden and inflates its own layout.
     */
    protected class CustomAdapter extends ArrayAdapter<SelectionOption> {

        public CustomAdapter(Context context, List<SelectionOption> list) {
            super(context, 0, list);
        }

        /**
         * Inflates a row, tints its bullet icon with the primary color through
         * AppUtils.tintDrawable, and attaches a new ViewHolder as the view's tag, which bindView
         * and the click listener both read.
         */
        public View createView(int position, ViewGroup parent) {

             ViewHolder holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View convertView = inflater.inflate(R.layout.listitem_manage_events_option, parent, false);

            //Bind views
            holder.nameText = (TextView)convertView.findViewById(R.id.tv_item_name);

            ImageView bulletImageView = (ImageView) convertView.findViewById(R.id.iv_item_option_button);
            Drawable bulletDrawable = bulletImageView.getDrawable();
            AppUtils.tintDrawable(ManageEventsSelectorActivity.this, bulletDrawable, R.color.primary);

            convertView.setTag(holder);
            return  convertView;
        }

        /**
         * Copies the option's label and enum index into the holder of a new or recycled row; a
         * null item blanks the label and clears the index, so the click listener ignores that row.
         */
        public void bindView(View convertView, int position) {

            ViewHolder holder = (ViewHolder) convertView.getTag();

            SelectionOption option = getItem(position);

            if (option != null) {

                holder.nameText.setText(option.label);
                holder.position = option.position;

            } else {
                holder.nameText.setText("");
                holder.position = null;
            }
        }

        /**
         * A recycled row is reused and inflation happens only when none is given; binding runs
         * every time because a recycled view still holds the previous row's label and index.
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
