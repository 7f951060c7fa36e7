/*
 * Shows the approved comments for one route, passed in as the "identifier" extra, and lets a
 * logged-in user post a new one. When a network is available, onCreate first asks the server for
 * comments changed since the stored last-modified time, saves them into app.dataContext and then
 * lists them from there. Without a network it lists what is already stored. Posting goes through a
 * confirmation dialog and then the server; the returned comment is saved locally, and a dialog
 * offers to close the screen. Each request's Operation is kept in runningOperation for onDestroy,
 * and one stacked progress dialog is tracked through progressDialogKey across both flows.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sylerio.android.dialog.StackedDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetRouteComments;
import com.sylerio.caminossobrarbe.api.server.operation.Operation;
import com.sylerio.caminossobrarbe.api.server.operation.PostRouteComment;

import java.util.List;

public class CommentsActivity extends BaseAppCompatActivity {

	private static final String LOGTAG = "CommentsActivity";

    /**
     * Binds each RouteComment to a listitem_route_comment row. It passes 0 as the layout resource
     * because getView inflates the row itself and never uses ArrayAdapter's default row view.
     */
    protected class CommentsAdapter extends ArrayAdapter<RouteComment> {

        public CommentsAdapter(Context context, List<RouteComment> comments) {
            super(context, 0, comments);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            RouteComment comment = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Recycled rows skip inflation, but the three TextViews are looked up again on
                // every call, whether the row is new or reused.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_route_comment, parent, false);
            }
            // Lookup view for data population
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_comment_username);
            TextView tvHome = (TextView) convertView.findViewById(R.id.tv_comment_date);
            TextView tvBody = (TextView) convertView.findViewById(R.id.tv_comment_body);
            // Populate the data into the template view using the data object
            tvName.setText(comment.user);
            // The date goes through the shared AppUtils.dateTimeFormat, so every row uses the same
            // format.
            tvHome.setText(AppUtils.dateTimeFormat.format(comment.date));
            tvBody.setText(comment.body);
            return convertView;
        }
    }


	private Application app;

    /**
     * This is the last request started, whether loading or posting. Each new request replaces it,
     * and onDestroy unattaches it.
     */
    Operation runningOperation;
    EditText commentInput;
    ListView commentsList;
    /**
     * Route whose comments are shown. A value of 0 means the extra was missing, and the screen
     * then closes at once.
     */
    Long routeId;
    /**
     * Key of the progress entry now shown in progressDialog, or null when none is shown.
     * showProgress and dismissProgress keep the two in step.
     */
    Integer progressDialogKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setBackNavigationIcon(toolbar);

        app = (Application)getApplication();

        // getLongExtra returns the default 0 when the extra is absent, and the check below treats
        // that as no route.
        routeId = getIntent().getLongExtra("identifier", 0);

        if (routeId==0) {
            AppUtils.showToastResource(this, R.string.error_msg_start_route_activity);
            finish();
            // The return keeps the rest of onCreate from running on an activity that is already
            // finishing.
            return;
        }

        this.commentInput = findViewById(R.id.edit_comment);

        // Users who are not logged in see only the list, because the input and its footer are
        // removed from the layout.
        if (!app.isLoggedIn()) {
            this.commentInput.setVisibility(View.GONE);
            findViewById(R.id.activity_comments_footer).setVisibility(View.GONE);
        }

        this.commentsList = findViewById(R.id.lvComments);

        // Online, loadComments refreshes the store and shows the list when the request ends.
        // Offline, the list is built straight from the stored comments.
        if (AppUtils.isNetworkAvailable(this) )
            loadComments();
        else
            showComments();
    }

    @Override
    protected void onDestroy() {
        // A request still running reports to no handler, so no list or dialog is shown on this
        // closed screen.
        if (runningOperation != null) {
            runningOperation.unattach();
        }
        super.onDestroy();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Click handler for sending a comment; input that is empty after trimming is ignored. Online,
     * it builds a comment with the service's current user and asks for confirmation, and only the
     * confirm button starts the upload, since the cancel handler does nothing. Offline, it shows
     * an error alert and the text stays in the input.
     */
    public void sendComment(View v) {
		String commentText = commentInput.getText().toString().trim();
		if (commentText.isEmpty())
			return;
		if (AppUtils.isNetworkAvailable(this)) {
            RouteComment comment = new RouteComment();
            comment.user = app.service.getUser();
            comment.body = commentText;
            if (!commentText.isEmpty()) {


                AppUtils.GenericHandler dialogHandler = new AppUtils.GenericHandler() {

                    @Override
                    public void onHandle(Object data) {
                        // Cancelling this progress runs FinishHandler, which closes the whole
                        // screen.
                        showProgress(R.string.alert_dialog_msg_uploading_comment,
                                new FinishHandler(CommentsActivity.this));
                        Service.RequestHandler requestHandler = new Service.RequestHandler() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Object result) {
                                dismissProgress();
                                // A null result only removes the progress; the input keeps its
                                // text and no dialog is shown.
                                if (result != null) {
                                    PostRouteComment.Response response = (PostRouteComment.Response) result;
                                    try {
                                        RouteComment[] comments = new RouteComment[]{response.routeComment};
                                        // Marks that common data must be updated on the main
                                        // screen now that a new comment exists.
                                        app.setUpdateCommonDataOnMain(true);

                                        // The server's copy of the new comment is stored as a
                                        // one-element array flagged as updated, with false as the
                                        // third argument; loadComments passes true there together
                                        // with a last-modified time.
                                        comments[0].updated = true;
                                        app.dataContext.saveRouteComments(routeId, comments, false);

                                        // The input is cleared only when saving did not throw. If
                                        // saving throws, the text remains, but the sent dialog
                                        // still appears.
                                        commentInput.setText("");

                                    } catch (Exception ex) {
                                        Log.e(LOGTAG, ex.getMessage(), ex);
                                    }
                                    dismissProgress();
                                    // Only the first handler is given, and it closes the screen;
                                    // the remaining arguments are null.
                                    AppUtils.showDialogWithTwoButtons(CommentsActivity.this, R.string.alert_dialog_comment_sent_title, R.string.alert_dialog_comment_sent_msg,
                                            new AppUtils.GenericHandler() {

                                                @Override
                                                public void onHandle(Object data) {
                                                    finishActivity();
                                                }
                                            }, null, null, null);
                                }

                            }
                            @Override
                            public void onError(Object data, int statusCode, String message, Throwable throwable) {
                                if (throwable != null) {
                                    Log.e(LOGTAG, throwable.getMessage(), throwable);
                                } else if (message != null) {
                                    Log.e(LOGTAG, message);
                                }
                                dismissProgress();
                                AppUtils.showAlertDialog(CommentsActivity.this, R.string.alert_dialog_error_title, R.string.alert_dialog_comment_sent_fail);
                            }
                        };
                        PostRouteComment.Request req = new PostRouteComment.Request(comment);
                        // The returned Operation replaces runningOperation so that onDestroy can
                        // detach this upload.
                        runningOperation = app.service.postRouteComment(null, requestHandler, R.string.alert_dialog_msg_uploading_comment,
                                req, routeId);
                    }
                };
                AppUtils.GenericHandler cancelHandler = new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object data) {
                    }
                };

                AppUtils.showDialogWithTwoButtons(this, R.string.dialog_publish_comment_confirmation_title,
                        R.string.dialog_publish_comment_confirmation_message, dialogHandler, cancelHandler,
                        R.string.dialog_publish_comment_confirmation_ok_btn, R.string.dialog_publish_comment_confirmation_cancel_btn);
            }
        } else {
            AppUtils.showAlertDialog(this, R.string.alert_dialog_error_title, R.string.alert_dialog_comment_sent_offline);
        }
	}


    /**
     * Asks for comments changed since the time stored for the RouteComment entity, saves them when
     * the server reports changes, and then rebuilds the list from the store. When nothing changed,
     * nothing is saved and the stored comments are shown. On error the stored list is shown too,
     * so a failed request still leaves the saved comments visible.
     */
    private void loadComments() {
        showProgress(R.string.alert_dialog_msg_loading_comments,
                new FinishHandler(CommentsActivity.this));
        Service.RequestHandler requestHandler = new Service.RequestHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object result) {
                // A null result shows no list; it only removes the progress.
                if (result != null) {
                    GetRouteComments.Response response = (GetRouteComments.Response) result;
                    if (response.isModifiedSince) {
                        try {
                            // Save errors are only logged, and showComments then lists whatever
                            // the store holds.
                            app.dataContext.saveRouteComments(routeId, response.routeComments, true, response.lastModified);
                        } catch (Exception ex) {
                            Log.e(LOGTAG, ex.getMessage(), ex);
                        }
                    }
                    showComments();
                }
                dismissProgress();
            }
            @Override
            public void onError(Object data, int statusCode, String message, Throwable throwable) {
                if (throwable != null) {
                    Log.e(LOGTAG, throwable.getMessage(), throwable);
                } else if (message != null) {
                    Log.e(LOGTAG, message);
                }
                showComments();
                dismissProgress();
            }
        };
        Long commentsLastModified = app.dataContext.getLastModified(RouteComment.getLastModifiedEntityName());
        GetRouteComments.Request req = new GetRouteComments.Request(commentsLastModified);
        runningOperation = app.service.getRouteComments(null, requestHandler, R.string.alert_dialog_msg_loading_comments,
                req, routeId);
    }

    /**
     * Builds a new adapter from dataContext, so the list holds only the approved comments for
     * routeId, including any just saved. The empty view appears when there are none.
     */
    private void showComments() {
        List<RouteComment> comments = app.dataContext.getApprovedRouteComments(routeId);
        CommentsAdapter adapter = new CommentsAdapter(this, comments);
        this.commentsList.setAdapter(adapter);
        this.commentsList.setEmptyView(findViewById(R.id.empty));
    }


    /**
     * Package-visible so that FinishHandler and the sent-dialog handler can close this screen.
     */
    final void finishActivity() {
        finish();
    }

	/**
	 * Created by the first showProgress call and reused for every later progress message.
	 */
	StackedDialogManager progressDialog;

    /**
     * Removes the current progress entry if one is shown. Called again with no entry, it only
     * leaves the key null.
     */
    private void dismissProgress() {
        if (progressDialogKey!=null && progressDialog!=null)
            progressDialog.remove(progressDialogKey);
        progressDialogKey = null;
    }

    /**
     * Any progress already shown is removed first, so at most one entry is tracked at a time. The
     * manager is configured only once, as non-cancellable with a custom layout whose message view
     * is R.id.message. Its cancel listener forwards to cancelHandler, which both callers here pass
     * as a FinishHandler.
     */
    private void showProgress(int messageResId, AppUtils.GenericHandler cancelHandler) {

        if (progressDialogKey!=null) {
            dismissProgress();
        }
        if (progressDialog==null) {
            progressDialog = new StackedDialogManager(this);
            progressDialog.setThemeId(R.style.DarkTranslucentProgressDialog);
            progressDialog.setCancellable(false);
            progressDialog.setCustomMessageViewId(R.id.message);
            progressDialog.setContentLayoutId(R.layout.custom_update_events_progress_dialog);
        }
        if (progressDialogKey==null && progressDialog!=null) {
            progressDialogKey = progressDialog.show(messageResId, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (cancelHandler!=null) {
                        cancelHandler.onHandle(null);
                    }
                }
            });
        }
    }

}
