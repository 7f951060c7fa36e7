/*
 * Lists the route comments of the user returned by app.service.getUser() and lets them delete one
 * or read why it was denied. onCreateView builds an empty list bound to an adapter, and onResume
 * fills it through loadUserComments once per created view, caching a display name for each route
 * id. Tapping a row shows the denial reason. A row's delete button asks for confirmation and then
 * calls the server; on success or a 404 the comment is removed from the local store and the shared
 * list, and the adapter is refreshed.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.DeleteComment;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class UserCommentsFragment extends BaseFragment {
    Application app;
    ListView listView;
    /**
     * The same list object the adapter wraps, so loads and deletions change it in place and then
     * notify the adapter.
     */
    List<RouteComment> comments;
    /**
     * Route id to "code localName", rebuilt on each load; ids whose route is not found have no
     * entry.
     */
    LongSparseArray<String> routeNames;
    CommentsAdapter adapter;
    /**
     * Reset in onCreateView and set after a load succeeds; onResume loads only while it is false,
     * so a null result is retried on the next resume.
     */
    boolean commentsLoaded = false;

    /**
     * Caches a row's child views; stored as the row view's tag by createItemView and read back in
     * bindItemView.
     */
    static class ViewHolder {
        TextView routeName, date, body,
                statusPending, statusApproved, statusDenied, deleteButton;

    }

    protected class CommentsAdapter extends ArrayAdapter<RouteComment> {

        public CommentsAdapter(Context context, List<RouteComment> comments) {
            // Passes 0 as the layout resource because getView is overridden and inflates its own
            // row layout.
            super(context, 0, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Views are inflated only for new rows, while binding runs for every position,
                // recycled rows included.
                convertView = createItemView(position, parent);
            }
            bindItemView(convertView, position);
            return convertView;
        }

        public View createItemView(int position, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_user_comment, parent, false);
            holder.routeName = (TextView) view.findViewById(R.id.tv_comment_name);
            holder.date = (TextView) view.findViewById(R.id.tv_comment_date);
            holder.body = (TextView) view.findViewById(R.id.tv_comment_body);
            holder.statusPending = (TextView) view.findViewById(R.id.tv_comment_status_pending);
            holder.statusApproved = (TextView) view.findViewById(R.id.tv_comment_status_approved);
            holder.statusDenied = (TextView) view.findViewById(R.id.tv_comment_status_denied);
            holder.deleteButton = (TextView) view.findViewById(R.id.tv_comment_delete);
            // One listener per row view reads the position from the button's tag, which
            // bindItemView resets on every bind, so a recycled row deletes the comment it
            // currently shows.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    if (position != null) {
                        confirmDelete(position);
                    }
                }
            });
            view.setTag(holder);
            return view;
        }

        public void bindItemView(View view, int position) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Get the data item for this position
            RouteComment comment = getItem(position);
            // Populate the data into the template view using the data object
            holder.deleteButton.setTag(position);
            // A comment with no route, or a route with no cached name, gets null, which TextView
            // shows as empty text.
            holder.routeName.setText(comment.routeId != null ? routeNames.get(comment.routeId) : null);
            // The comment date is formatted with the shared AppUtils date-time format.
            holder.date.setText(AppUtils.dateTimeFormat.format(comment.date));
            holder.body.setText(comment.body);
            TextView statusPending = holder.statusPending;
            TextView statusApproved = holder.statusApproved;
            TextView statusDenied = holder.statusDenied;
            // Statuses are matched case-insensitively; a status matching none of the three leaves
            // the badge visibilities as they were, which on a recycled row are those of its
            // previous item.
            if ("PENDING".equalsIgnoreCase(comment.commentStatus)) {
                statusPending.setVisibility(View.VISIBLE);
                statusApproved.setVisibility(View.GONE);
                statusDenied.setVisibility(View.GONE);
            } else if ("APPROVED".equalsIgnoreCase(comment.commentStatus)) {
                statusPending.setVisibility(View.GONE);
                statusApproved.setVisibility(View.VISIBLE);
                statusDenied.setVisibility(View.GONE);
            } else if ("DENIED".equalsIgnoreCase(comment.commentStatus)) {
                statusPending.setVisibility(View.GONE);
                statusApproved.setVisibility(View.GONE);
                statusDenied.setVisibility(View.VISIBLE);
            }
        }

    }

    private void deleteComment(final RouteComment comment) {
        // Without a network, an alert is shown and no request is sent.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoConnectionAlert(getActivity());
            return;
        }
        Service.RequestHandler deleteCommentHandler = new Service.RequestHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onError(Object data, int errorCode, String errorMessage, Throwable error) {
                // A 404 status (" - 404" in Operation's message) means the comment is already
                // gone on the server, so it is removed locally just like on success.
                if (errorMessage.contains(" - 404")) { // not found
                    removeComment(comment);
                } else {
                    AppUtils.showToastResource(getActivity(),
                            R.string.alert_dialog_comment_deleting_error_msg);
                }
            }

            @Override
            public void onSuccess(Object data) {
                removeComment(comment);
            }

        };
        // The delete request runs with a progress dialog of the custom material class showing the
        // deleting message; the request object carries nothing and the comment id is passed on its
        // own.
        BaseDialogManager dialogManager = new BaseDialogManager(getActivity());
        dialogManager.setDialogClass(CustomMaterialProgressDialog.class);
        DeleteComment.Request commentRequest = new DeleteComment.Request();
        app.service.deleteComment(dialogManager, deleteCommentHandler,
                R.string.alert_dialog_msg_deleting_comment, commentRequest, comment.id);
    }

    /**
     * The comment is captured before the dialog opens, so the confirmed delete targets that object
     * even if the list changes meanwhile; the cancel handler does nothing.
     */
    private void confirmDelete(int position) {
        final RouteComment comment = comments.get(position);
        if (comment != null) {
            AppUtils.showDialogWithTwoButtons(getActivity(),
                    R.string.dialog_delete_comment_title,
                    R.string.dialog_delete_comment_msg, new AppUtils.GenericHandler() {

                @Override
                public void onHandle(Object arg0) {
                    deleteComment(comment);
                }

            }, new AppUtils.GenericHandler() {

                @Override
                public void onHandle(Object arg0) {
                }

            }, R.string.dialog_delete, R.string.dialog_cancel);
        }
    }

    /**
     * Clears the comment from the local store first, then calls app.setUpdateUserDataOnMain,
     * removes it from the list by equality and refreshes the rows.
     */
    private void removeComment(RouteComment comment) {
        app.dataContext.deleteRouteComment(comment.id);
        app.setUpdateUserDataOnMain();
        comments.remove(comment);
        adapter.notifyDataSetChanged();
        AppUtils.showToastResource(getActivity(), R.string.alert_dialog_comment_deleted_msg);
    }

    private void showDenialReason(int position) {
        RouteComment comment = comments.get(position);
        // Here the status is compared case-insensitively. Only a denied comment with a non-empty
        // reason opens the dialog.
        if ("DENIED".equalsIgnoreCase(comment.commentStatus)) {
            String reason = comment.denialReason;
            if (reason != null && !reason.isEmpty()) {
                Context context = getActivity();
                AppUtils.showMessageDialog(context,
                        context.getString(R.string.alert_dialog_comment_denied_title),
                        String.format(context.getString(R.string.alert_dialog_denial_reason_msg),
                                comment.denialReason));
            }
        }
    }

    /**
     * Load the user comments
     */
    public void loadUserComments() {
        final List<RouteComment> userComments = app.dataContext
                .getUserRouteComments(app.service.getUser());

        // A null result keeps the current list and leaves commentsLoaded false.
        if (userComments == null) return;

        // The list is cleared and refilled in place so the adapter, which holds this same list,
        // shows the new content.
        if (comments != null) {
            comments.clear();
        } else {
            comments = new ArrayList<RouteComment>();
        }
        comments.addAll(userComments);

        // Each route id is looked up once while its name is cached, e.g. three comments on one
        // route cost one lookup; a route that is not found stores nothing and is looked up again
        // for each of its comments.
        routeNames = new LongSparseArray<String>();
        for (RouteComment comment : comments) {
            Long routeId = comment.routeId;
            if (routeId != null) {
                String routeName = routeNames.get(routeId);
                if (routeName == null) {
                    Route route = app.dataContext.getRouteByRouteId(routeId);
                    if (route != null) {
                        routeNames.put(routeId, route.code + " " +
                                route.getLocalName());
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
        commentsLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_comments, container, false);

        // store reference to the application object for later use
        Activity activity = getActivity();
        // The Application instance is kept for its data context and service in the later load and
        // delete calls.
        app = (Application) activity.getApplication();

        listView = (ListView) root.findViewById(R.id.lvComments);

        // Construct the data source
        comments = new ArrayList<RouteComment>();
        // A view built again (the history rebuilds its tabs) is filled again on resume
        commentsLoaded = false;

        // Create the adapter to convert the array to views
        adapter = new CommentsAdapter(getActivity(), comments);

        // Attach the adapter to a ListView
        listView.setAdapter(adapter);

        // Show the denial reason of a tapped comment
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                showDenialReason(position);
            }

        });

        // The empty view shows while the adapter has no comments, including before the first load
        // on resume.
        listView.setEmptyView(root.findViewById(R.id.empty));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!commentsLoaded) loadUserComments();
    }

}
