/*
 * Wraps each server call of Service in a static helper that builds a Service.RequestHandler,
 * builds the request and returns the Operation that the service hands back. Most fetch helpers
 * read a last-modified stamp from DataContext and send it with the request. On success they store
 * the reply in DataContext only when the response sets isModifiedSince, so unchanged data is not
 * written again. Upload helpers clear the entity id before posting, and on success they copy
 * server-assigned fields onto the same object and save it through DataContext. Every helper
 * forwards onStart, onSuccess and onError to optional caller handlers, and the silent flag decides
 * whether the dialog manager is passed on.
 */
package com.sylerio.caminossobrarbe;

import android.content.Context;
import android.util.Log;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.api.model.context.DataContext;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.EventPhoto;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.PartnerPOI;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetActiveEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetExpiredEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetPOIs;
import com.sylerio.caminossobrarbe.api.server.operation.GetPartnerPOIs;
import com.sylerio.caminossobrarbe.api.server.operation.GetPlots;
import com.sylerio.caminossobrarbe.api.server.operation.GetRouteAlternatives;
import com.sylerio.caminossobrarbe.api.server.operation.GetRoutes;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserRouteComments;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserTracks;
import com.sylerio.caminossobrarbe.api.server.operation.Operation;
import com.sylerio.caminossobrarbe.api.server.operation.PostEvent;
import com.sylerio.caminossobrarbe.api.server.operation.PostEventPhoto;
import com.sylerio.caminossobrarbe.api.server.operation.PostTrack;
import com.rennera.ada.exceptions.AdaFrameworkException;

/**
 * The class has only static methods and no fields. Each call builds its own anonymous handler that
 * captures the caller's context, DataContext, service and handlers, so calls share state only
 * through DataContext and the Application object.
 */
public class RequestUtils {

    /**
     * Fetches events that the server reports as expired since the stored stamp. When the reply
     * says something changed, the list and the new stamp go to DataContext.expireEventList. The
     * caller's success handler gets the raw response even when storing fails, because the
     * AdaFrameworkException is caught here and only logged and shown as a toast.
     */
    public static Operation loadExpiredEvents(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                              final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                              final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler) {

        // The handler is created before the stamp is read, but it runs only when the service calls
        // back. So the final parameters it captures must stay valid until the request finishes.
        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response != null) {
                    try {
                        GetExpiredEvents.Response res = (GetExpiredEvents.Response) response;
                        // When the reply reports no change, this handler makes no DataContext
                        // call, so the stored list and stamp stay as they were and the next call
                        // sends the same lastModified.
                        if (res.isModifiedSince)
                            dataContext.expireEventList(res.events, res.lastModified);
                    } catch (AdaFrameworkException e) {
                        Log.e("Sobrarbe.RequestUtils", e.getMessage(), e);
                        AppUtils.showToast(context, context.getString(R.string.msg_error_expired_events_request));
                    }
                }
                // This also runs for a null response, so success handlers passed here must accept
                // null.
                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                // Logs the throwable with its stack trace when there is one, otherwise the
                // message. If both are null nothing is logged, but the toast and the error handler
                // still run.
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                AppUtils.showToast(context, context.getString(R.string.msg_error_expired_events_request));

                // The caller's error handler receives the int code, not the message or the
                // throwable.
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // The stamp key is the event entity name plus "-expired". For an entity name X the key is
        // "X-expired", which keeps this stamp apart from the one loadEvents reads under plain X.
        Long lastModified = dataContext.getLastModified(Event.getLastModifiedEntityName() + "-" + "expired");

        // When silent is true, null goes to the service in place of dialogManager. The string
        // resource is the loading message passed with the request.
        return service.getExpiredEvents(silent ? null : dialogManager,
                getRequestHandler,
                R.string.alert_dialog_msg_loading_events,
                new GetExpiredEvents.Request(lastModified));
    }

    /**
     * Fetches the alternatives for one route and passes the whole response, together with the
     * route, to DataContext.setRouteAlternatives. No stamp is sent and isModifiedSince is not
     * checked, so every non-null reply is stored. route must be non-null because its id is read
     * when the request is built.
     */
    public static Operation loadRouteAlternatives(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                                  final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                                  final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler, final Route route) {

        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response != null) {
                    try {
                        GetRouteAlternatives.Response res = (GetRouteAlternatives.Response) response;
                        // route is captured from the enclosing call, so the result is attached to
                        // the same Route instance the caller passed in.
                        dataContext.setRouteAlternatives(res, route);
                    } catch (AdaFrameworkException e) {
                        Log.e("Sobrarbe.RequestUtils", e.getMessage(), e);
                        AppUtils.showToast(context, context.getString(R.string.msg_error_route_alternatives_request));
                    }
                }
                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                AppUtils.showToast(context, context.getString(R.string.msg_error_route_alternatives_request));

                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // The request body is empty and the route id goes as a separate argument. The loading
        // message is the events one.
        return service.getRouteAlternatives(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_events, new GetRouteAlternatives.Request(), route.id);
    }

    /**
     * Fetches the general event list using the stamp stored under the plain event entity name.
     * When the server reports changes, the whole response goes to DataContext.setEvents.
     */
    public static Operation loadEvents(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                       final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                       final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler) {
        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                try {
                    GetEvents.Response res = (GetEvents.Response) response;

                    // A null response fails the first test, so nothing is stored and the success
                    // handler below still gets null.
                    if (res != null && res.isModifiedSince) {
                        dataContext.setEvents(res);
                    }
                } catch (AdaFrameworkException e) {
                    Log.e("Sobrarbe.RequestUtils", e.getMessage(), e);
                    AppUtils.showToast(context, context.getString(R.string.msg_error_events_request));
                }
                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                AppUtils.showToast(context, context.getString(R.string.msg_error_events_request));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }
        };

        // The one-argument lookup uses only the entity name. The per-user event fetch in
        // loadUserEvents passes userName as a second key.
        Long lastModified = dataContext.getLastModified(Event.getLastModifiedEntityName());

        return service.getEvents(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_events, new GetEvents.Request(lastModified));
    }

    /**
     * Fetches points of interest with the stamp stored under the POI entity name. When the reply
     * changed and has a list, the list and the new stamp go to savePOIs with true as the third
     * argument.
     */
    public static Operation loadPois(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                     final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                     final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler) {
        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                // res is used without a null test, so this handler needs the service to call
                // onSuccess with a non-null response. There is no try block here, unlike
                // loadEvents.
                GetPOIs.Response res = (GetPOIs.Response) response;

                if(res.isModifiedSince) {
                    // A reply that says it changed but has a null list is ignored, so the stored
                    // POIs and their stamp stay as they were.
                    if(res.pois != null) {
                        dataContext.savePOIs(res.pois, res.lastModified, true);
                    }
                }

                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                // Only a toast and log; the caller decides what to do through onErrorHandler.
                AppUtils.showToast(context, context.getString(R.string.msg_error_pois_request));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // The stamp read here is the one savePOIs is given as res.lastModified on a changed reply,
        // so consecutive calls send the latest value the server returned.
        Long lastModified = dataContext.getLastModified(POI.getLastModifiedEntityName());
        return service.getPOIs(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_pois, new GetPOIs.Request(lastModified));
    }

    /**
     * Same flow as loadPois, but for partner points. The stamp is read under the PartnerPOI entity
     * name, the list goes to savePartnerPOIs, and failures show the same POI error message.
     */
    public static Operation loadPartnerPois(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                     final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                     final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler) {
        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                GetPartnerPOIs.Response res = (GetPartnerPOIs.Response) response;

                // As in loadPois, both the change flag and a non-null list are needed before
                // anything is saved.
                if(res.isModifiedSince) {
                    if(res.pois != null) {
                        dataContext.savePartnerPOIs(res.pois, res.lastModified, true);
                    }
                }

                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                AppUtils.showToast(context, context.getString(R.string.msg_error_pois_request));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // This stamp key is separate from the POI one, so the two point lists are refreshed on
        // their own schedules.
        Long lastModified = dataContext.getLastModified(PartnerPOI.getLastModifiedEntityName());
        return service.getPartnerPOIs(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_pois, new GetPOIs.Request(lastModified));
    }

    /**
     * Fetches plots with the stamp stored under the Plot entity name. The whole response goes to
     * DataContext.setPlots only when it changed and its plot list is non-null.
     */
    public static Operation loadPlots(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                      final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                      final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler) {
        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The response is cast and read before any null test, so this handler expects
                    // a non-null response. A storage failure from setPlots is logged and shown as
                    // a toast, and then the success handler still runs.
                    if (((GetPlots.Response) response).isModifiedSince) {
                        GetPlots.Response res = (GetPlots.Response) response;
                        if (res.plots != null) {
                            dataContext.setPlots(res);
                        }
                    }
                } catch (AdaFrameworkException e) {
                    Log.e("Sobrarbe.RequestUtils", e.getMessage(), e);
                    AppUtils.showToast(context, context.getString(R.string.msg_error_plots_request));
                }
                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                AppUtils.showToast(context, context.getString(R.string.msg_error_plots_request));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // Read once when the request is built; a second call made before the first reply comes
        // back reads the same stamp.
        Long lastModified = dataContext.getLastModified(Plot.getLastModifiedEntityName());

        return service.getPlots(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_plots, new GetPlots.Request(lastModified));
    }

    /**
     * Fetches routes with the stamp stored under the Route entity name. A changed reply with a
     * non-null route list goes to DataContext.setRoutes, which also receives the service.
     */
    public static Operation loadRoutes(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                       final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                       final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler) {
        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // As in loadPlots, the cast comes first, so a null response is not expected
                    // here.
                    if (((GetRoutes.Response) response).isModifiedSince) {
                        GetRoutes.Response res = (GetRoutes.Response) response;

                        if (res.routes != null) {
                            dataContext.setRoutes(res, service);
                        }
                    }
                } catch (AdaFrameworkException e) {
                    Log.e("Sobrarbe.RequestUtils", e.getMessage(), e);
                    AppUtils.showToast(context, context.getString(R.string.msg_error_routes_request));
                }
                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                AppUtils.showToast(context, context.getString(R.string.msg_error_routes_request));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // When dataContext is null, the request goes out with a null stamp instead of reading one.
        Long lastModified = (dataContext != null) ? dataContext.getLastModified(Route.getLastModifiedEntityName()) : null;

        return service.getRoutes(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_routes, new GetRoutes.Request(lastModified));
    }

    /**
     * Fetches the route comments of one user. The stamp is looked up with userName as a second
     * key, so each user has their own last-modified value. Changed comments are saved under that
     * user together with the new stamp.
     */
    public static Operation loadUserRouteComments(final Context context, final boolean silent, final BaseDialogManager dialogManager, final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                                  final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler, final String userName) {

       Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                // A null response skips storage but still reaches the success handler below.
                if (response != null) {
                    GetUserRouteComments.Response res = (GetUserRouteComments.Response) response;
                    if(res.isModifiedSince)
                        dataContext.saveUserRouteComments(res.routeComments, userName, res.lastModified);
                }

                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            // This handler neither logs nor shows a toast, so only the caller's error handler
            // learns of the failure.
            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // The same userName is used for the stamp lookup, the service call and
        // saveUserRouteComments, so the stamp always belongs to the user whose data was fetched.
        Long lastModified = dataContext.getLastModified(RouteComment.getLastModifiedEntityName(), userName);

        return service.getUserRouteComments(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_comments, new GetUserRouteComments.Request(lastModified),
                userName);
    }

    /**
     * Same per-user flow as loadUserRouteComments, for events. The stamp is read under the event
     * entity name plus userName, and changed results go to saveUserEvents under that user.
     */
    public static Operation loadUserEvents(final Context context, final boolean silent, final BaseDialogManager dialogManager, final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                           final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler, final String userName) {

        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response != null) {
                    GetUserEvents.Response res = (GetUserEvents.Response) response;
                    if(res.isModifiedSince)
                        dataContext.saveUserEvents(res.events, userName, res.lastModified);
                }

                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            // As with the other per-user fetchers, a failure is silent here apart from the
            // caller's error handler.
            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // The two-argument lookup adds userName to the event entity name. The one-argument form in
        // loadEvents leaves it out.
        Long lastModified = dataContext.getLastModified(Event.getLastModifiedEntityName(), userName);

        return service.getUserEvents(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_events, new GetUserEvents.Request(lastModified),
                userName);
    }

    /**
     * Same per-user flow for recorded tracks. The stamp is read under the Track entity name plus
     * userName, and a changed list goes to saveUserTracks with the new stamp.
     */
    public static Operation loadUserTracks(final Context context, final boolean silent, final BaseDialogManager dialogManager, final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                           final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler, final String userName) {

        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response != null) {
                    GetUserTracks.Response res = (GetUserTracks.Response) response;
                    if(res.isModifiedSince)
                        dataContext.saveUserTracks(res.tracks, userName, res.lastModified);
                }

                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // A different userName reads a different stamp, so switching user does not reuse another
        // user's last-modified value.
        Long lastModified = dataContext.getLastModified(Track.getLastModifiedEntityName(), userName);

        return service.getUserTracks(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_tracks, new GetUserTracks.Request(lastModified),
                userName);
    }

    /**
     * Posts a locally created event. The id is cleared before sending. On a non-null reply, the
     * same Event object takes the server id, the affection creation date and the creator name, is
     * flagged as updated with upload pending cleared and status 2, and is saved through
     * objectSetEvent. A null reply calls neither caller handler.
     */
    public static Operation uploadEvent(final Context context, final boolean silent, final BaseDialogManager dialogManager, final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                        final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler, final Event eventToUpload, final String userName) {

        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                // The Application flag is set before the save is tried, so it stays set even if
                // the save below throws.
                if (response != null) {
                    ((Application) context.getApplicationContext()).setUpdateCommonDataOnMain(true);
                    PostEvent.Response res = (PostEvent.Response) response;
                    try {
                        // All fields are copied before the single save, so the stored row takes
                        // every server value at once.
                        eventToUpload.setUploadPending(false);
                        eventToUpload.createdBy = userName;
                        eventToUpload.affectionCreatedDate = res.event.getAffectionCreatedDate();
                        eventToUpload.id = res.event.id;
                        eventToUpload.updated = true;
                        eventToUpload.setStatus(2);
                        dataContext.objectSetEvent.save(eventToUpload);
                        // Called only after the save succeeds; if saving throws, the error handler
                        // runs instead.
                        if (onSuccessHandler != null)
                            onSuccessHandler.onHandle(response);
                    } catch (AdaFrameworkException e) {
                        e.printStackTrace();
                        AppUtils.showToast(context, context.getString(R.string.event_creation_error));
                        // Here the error handler receives the exception, while onError passes an
                        // int code, so a handler shared by both paths must accept either type.
                        if (onErrorHandler != null)
                            onErrorHandler.onHandle(e);
                    }
                }
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                // The network error path shows a toast but does not log.
                AppUtils.showToast(context, context.getString(R.string.event_creation_error));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // Computed once and used only for the post call below.
        BaseDialogManager dialogManagerIfNotSilent = (silent ? null : dialogManager);

        // The id is cleared on the caller's own object before posting, and onError does not
        // restore it, so after a failed request the event keeps a null id.
        eventToUpload.id = null;
        return service.postEvent(dialogManagerIfNotSilent, getRequestHandler, R.string.alert_dialog_msg_uploading_event, new PostEvent.Request(eventToUpload));
    }

    /**
     * Posts one photo for the event named by eventPhoto.eventId. On a non-null reply it copies the
     * server-assigned id onto the photo, marks it updated with status 2 and saves it through
     * objectSetEventPhoto.
     */
    public static Operation uploadEventPhoto(final Context context, final boolean silent, final BaseDialogManager dialogManager, final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                            final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler, final EventPhoto eventPhoto) {

        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                // As in uploadEvent, a null reply calls no caller handler and leaves the
                // Application flag unchanged.
                if (response != null) {
                    ((Application) context.getApplicationContext()).setUpdateCommonDataOnMain(true);
                    PostEventPhoto.Response res = (PostEventPhoto.Response) response;
                    eventPhoto.id = res.eventPhotoId;
                    eventPhoto.updated = true;
                    eventPhoto.setStatus(2);
                    // If the save throws, the stack trace is printed and the success handler is
                    // still called, with no toast and no error handler call.
                    try {
                        dataContext.objectSetEventPhoto.save(eventPhoto);
                    } catch (AdaFrameworkException e) {
                        e.printStackTrace();
                    }
                    if (onSuccessHandler != null)
                        onSuccessHandler.onHandle(response);
                }
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                AppUtils.showToast(context, context.getString(R.string.event_photo_creation_error));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // When silent is true, null is passed in place of the dialog manager.
        BaseDialogManager dialogManagerIfNotSilent = (silent ? null : dialogManager);

        // eventId is a separate field from id, so clearing id does not change which event the
        // photo is posted to.
        eventPhoto.id = null;
        return service.postEventPhoto(dialogManagerIfNotSilent, getRequestHandler, R.string.alert_dialog_msg_uploading_event_photo,
                new PostEventPhoto.Request(eventPhoto), eventPhoto.eventId);
    }

    /**
     * Posts a recorded track. Before sending, it fills any missing JSON fields, builds a Route
     * holding only the id from routeId when needed, and clears the id. On a reply, a track with a
     * non-empty user takes the server id and date and gets status 2, while a track with an empty
     * user only gets status 3. Both are then saved.
     */
    public static Operation uploadTrack(final Context context, final boolean silent, final BaseDialogManager dialogManager, final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                        final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler, final Track original) {

        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response != null) {
                    PostTrack.Response res = (PostTrack.Response) response;

                    try {
                        // original.user must be non-null here, since isEmpty is called on it.
                        if (!original.user.isEmpty()) {
                            original.id = res.track.id;
                            original.date = res.track.date;
                            original.updated = true;
                            original.setStatus(2);
                            Application app = ((Application) context.getApplicationContext());
                            // The common-data flag is set only when a user is logged in and owns
                            // the track. For example, a track of user A uploaded while user B is
                            // logged in leaves the flag as it was.
                            if (app != null && app.isLoggedIn() && app.getUserName().equals(original.user)) {
                                app.setUpdateCommonDataOnMain(true);
                            }
                        } else {
                            original.setStatus(3);
                        }
                        // Saved in both branches. If it throws, the success handler is skipped and
                        // the error handler is called instead.
                        dataContext.objectSetTrack.save(original);
                        if (onSuccessHandler != null)
                            onSuccessHandler.onHandle(response);
                    } catch (AdaFrameworkException e) {
                        e.printStackTrace();
                        AppUtils.showToast(context, context.getString(R.string.track_save_error));
                        if (onErrorHandler != null)
                            onErrorHandler.onHandle(e);
                    }
                }
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                // The message is chosen by the service's login state when the error happens: the
                // upload error when logged in, the save error otherwise.
                AppUtils.showToast(context, context.getString((service.isLoggedIn()) ? R.string.track_upload_error : R.string.track_save_error));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // When silent is true, null goes to postTrack instead of the dialog manager.
        BaseDialogManager dialogManagerIfNotSilent = (silent ? null : dialogManager);
        // Clearing the id first means a failed request leaves the track with a null id, because
        // onError does not restore it.
        original.id = null;
        // A Route holding only the id is built when the track has a positive routeId but no route
        // object. A routeId of 0 or below, or null, leaves route null.
        if (original.route == null && original.routeId != null && original.routeId > 0) {
            original.route = new Route();
            original.route.id = original.routeId;
        }
        // Each JSON field is filled from its getter only when it is still null, so values that are
        // already set are sent unchanged. The two checks below follow the same rule.
        if(original.activityIds == null) {
            original.activityIds = original.getJSONActivityIds();
        }
        if(original.accumulatedDistances == null) {
            original.accumulatedDistances = original.getJSONAccumulatedDistances();
        }
        if(original.altitudes == null) {
            original.altitudes = original.getJSONAltitudes();
        }
        // The request wraps the prepared object itself, so the changes made above are what gets
        // sent.
        return service.postTrack(dialogManagerIfNotSilent, getRequestHandler, R.string.alert_dialog_msg_uploading_track, new PostTrack.Request(original));
    }

    /**
     * Fetches the currently active events with an empty request and passes the list to
     * DataContext.updateEventList on every non-null reply, with no stamp and no isModifiedSince
     * check. A storage failure is logged and shown as a toast, and then the success handler still
     * runs.
     */
    public static Operation loadActiveEvents(final Context context, final boolean silent, final BaseDialogManager dialogManager,
                                             final DataContext dataContext, final Service service, final AppUtils.GenericHandler onSuccessHandler,
                                             final AppUtils.GenericHandler onErrorHandler, final AppUtils.GenericHandler onStartHandler) {

        Service.RequestHandler getRequestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response != null) {
                    try {
                        GetActiveEvents.Response res = (GetActiveEvents.Response) response;
                        // res.events is passed straight on, so whatever updateEventList does with
                        // a null list applies here.
                        dataContext.updateEventList(res.events);
                    } catch (AdaFrameworkException e) {
                        Log.e("Sobrarbe.RequestUtils", e.getMessage(), e);
                        AppUtils.showToast(context, context.getString(R.string.msg_error_active_events_request));
                    }
                }
                if (onSuccessHandler != null)
                    onSuccessHandler.onHandle(response);
            }

            @Override
            public void onError(Object response, int code, String message, Throwable error) {
                if (error != null) {
                    Log.e("Sobrarbe.RequestUtils", error.getMessage(), error);
                } else if (message != null) {
                    Log.e("Sobrarbe.RequestUtils", message);
                }
                // Failures are logged and shown with the message for active events, and then the
                // code reaches the caller.
                AppUtils.showToast(context, context.getString(R.string.msg_error_active_events_request));
                if (onErrorHandler != null)
                    onErrorHandler.onHandle(code);
            }

            @Override
            public void onStart() {
                if (onStartHandler != null)
                    onStartHandler.onHandle(null);
            }
        };

        // Uses the events loading message and an empty request body, because this fetch has no
        // stamp to send.
        return service.getActiveEvents(silent ? null : dialogManager,
                getRequestHandler, R.string.alert_dialog_msg_loading_events, new GetActiveEvents.Request());
    }


}
