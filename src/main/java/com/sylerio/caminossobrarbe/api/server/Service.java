/*
 * Keeps the server base URL, the Android context and the session credentials, builds the HTTP
 * headers that remote operations send, and starts those operations. Each operation method builds
 * an operation object from this service, a dialog manager, a RequestHandler and a caller-chosen
 * id, calls invoke() on it at once and hands it back. The operations read back from this object:
 * baseUrl and getAppContext() to build their URL, and getCommonHttpHeaders() or
 * getAuthHttpHeaders() for their headers. setAuthHeaderName and setAuthScheme need to run before
 * any operation asks for auth headers, and setCredentials supplies the token those headers carry.
 */
package com.sylerio.caminossobrarbe.api.server;

import android.content.Context;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.operation.Authenticate;
import com.sylerio.caminossobrarbe.api.server.operation.CanCreateEvent;
import com.sylerio.caminossobrarbe.api.server.operation.DeleteComment;
import com.sylerio.caminossobrarbe.api.server.operation.DeleteEvent;
import com.sylerio.caminossobrarbe.api.server.operation.DeleteTrack;
import com.sylerio.caminossobrarbe.api.server.operation.GetActiveEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetExpiredEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetPOIs;
import com.sylerio.caminossobrarbe.api.server.operation.GetPartnerPOIs;
import com.sylerio.caminossobrarbe.api.server.operation.GetPlots;
import com.sylerio.caminossobrarbe.api.server.operation.GetRouteAlternatives;
import com.sylerio.caminossobrarbe.api.server.operation.GetRouteComments;
import com.sylerio.caminossobrarbe.api.server.operation.GetRoutes;
import com.sylerio.caminossobrarbe.api.server.operation.GetSponsor;
import com.sylerio.caminossobrarbe.api.server.operation.GetUser;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserRouteComments;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserTracks;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserZones;
import com.sylerio.caminossobrarbe.api.server.operation.GetZones;
import com.sylerio.caminossobrarbe.api.server.operation.ManagePendingEvent;
import com.sylerio.caminossobrarbe.api.server.operation.PostEvent;
import com.sylerio.caminossobrarbe.api.server.operation.PostEventPhoto;
import com.sylerio.caminossobrarbe.api.server.operation.PostRouteComment;
import com.sylerio.caminossobrarbe.api.server.operation.PostTrack;
import com.sylerio.caminossobrarbe.api.server.operation.RegisterUser;
import com.sylerio.caminossobrarbe.api.server.operation.UpdateUser;

import java.util.Collections;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class Service {
  /**
   * Package-visible and shared by every instance. The constructor appends it to the base URL, so a
   * base URL of "api" gives a documents path of "api/docs".
   */
  static String documentsFolder = "docs";
  /**
   * Public and read directly by the operations, which append "/" and a path from string resources.
   * A base URL ending in a slash therefore produces a doubled slash.
   */
  public String baseUrl;
  /**
   * Used by the operations to look up their URL paths in the app's string resources.
   */
  private Context appContext;
  private String user;
  private String password;
  /**
   * Only stored and returned here; nothing in this class acts on it.
   */
  private boolean rememberCredentials;
  /**
   * Sent after the scheme in the header built by getAuthHttpHeaders().
   */
  private String authToken;
  private String documentsBasePath;
  /**
   * Starts equal to documentsBasePath, and nothing in this class changes either one afterwards.
   */
  private String documentsPath;
  /**
   * Both stay null until their setters run.
   */
  private String authScheme;
  private String authHeaderName;

  public Service(Context context, String baseUrl) {
    this.baseUrl = baseUrl;
    this.appContext = context;
    // Built once here, so a later change to the public baseUrl field does not update the documents
    // paths.
    this.documentsBasePath = baseUrl + "/" + documentsFolder;
    this.documentsPath = documentsBasePath;
  }

  public Context getAppContext() {
    return appContext;
  }

  /**
   * Starts from a fresh common header set and adds one header whose value is the scheme, a space
   * and the token: scheme "Bearer" with token "abc" gives "Bearer abc". Because this is plain
   * string concatenation, a missing scheme or token appears as the text "null" in the value rather
   * than failing here.
   */
  public HttpHeaders getAuthHttpHeaders() {
    HttpHeaders httpHeaders = getCommonHttpHeaders();
    httpHeaders.add(authHeaderName, authScheme + " " + authToken);
    return httpHeaders;
  }

  public String getAuthToken() {
    return authToken;
  }

  /**
   * Returns a new object on each call, so a caller can add headers without affecting other
   * requests. It sets a JSON body type, accepts only JSON and accepts a gzip-encoded response.
   */
  public HttpHeaders getCommonHttpHeaders() {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    httpHeaders.setAcceptEncoding(ContentCodingType.GZIP);

    return httpHeaders;
  }

  public String getDocumentsPath() {
    return this.documentsPath;
  }

  public String getPassword() {
    return password;
  }

  public boolean getRememberCredentials() {
    return rememberCredentials;
  }

  public String getUser() {
    return user;
  }

  /**
   * Only the user name is checked, so a user set with a null token still counts as logged in.
   */
  public boolean isLoggedIn() {
    return user != null;
  }

  /**
   * This is the only way shown to log out, because setCredentials ignores a null user.
   */
  public void clearCredentials() {
    user = null;
    password = null;
    authToken = null;
    rememberCredentials = false;
  }

  public void setAuthHeaderName(String authHeaderName) {
    this.authHeaderName = authHeaderName;
  }

  public void setAuthScheme(String authScheme) {
    this.authScheme = authScheme;
  }

  /**
   * A null user leaves all four fields unchanged. A non-null user overwrites the password, token
   * and remember flag together, even when those arguments are null.
   */
  public void setCredentials(String user, String password, String authToken, boolean rememberCredentials) {
    if (user != null) {
      this.user = user;
      this.password = password;
      this.authToken = authToken;
      this.rememberCredentials = rememberCredentials;
    }
  }

  /**
   * Every operation method follows this pattern: construct, invoke, return. invoke() has already
   * been called on the returned object, and results reach the caller through the handler's
   * callbacks.
   */
  public PostTrack postTrack(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, PostTrack.Request request) {
    PostTrack op = new PostTrack(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public RegisterUser registerUser(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, User user) {
    RegisterUser op = new RegisterUser(this, dialogManager, handler, operationId, user);
    op.invoke();
    return op;
  }

  public Authenticate authenticate(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, Authenticate.Request request) {
    Authenticate op = new Authenticate(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public UpdateUser updateUser(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, User user) {
    UpdateUser op = new UpdateUser(this, dialogManager, handler, operationId, user);
    op.invoke();
    return op;
  }

  public CanCreateEvent canCreateEvent(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, CanCreateEvent.Request request) {
    CanCreateEvent op = new CanCreateEvent(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  /**
   * Ids that end up in the URL are passed separately from the request object. The same holds for
   * the other delete, route, event and user-name methods below.
   */
  public DeleteComment deleteComment(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, DeleteComment.Request request, Long commentId) {
    DeleteComment op = new DeleteComment(this, dialogManager, handler, operationId, request, commentId);
    op.invoke();
    return op;
  }

  public DeleteEvent deleteEvent(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, DeleteEvent.Request request, Long eventId) {
    DeleteEvent op = new DeleteEvent(this, dialogManager, handler, operationId, request, eventId);
    op.invoke();
    return op;
  }

  public DeleteTrack deleteTrack(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, DeleteTrack.Request request, Long trackId) {
    DeleteTrack op = new DeleteTrack(this, dialogManager, handler, operationId, request, trackId);
    op.invoke();
    return op;
  }

  public GetActiveEvents getActiveEvents(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetActiveEvents.Request request) {
    GetActiveEvents op = new GetActiveEvents(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public GetEvents getEvents(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetEvents.Request request) {
    GetEvents op = new GetEvents(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public GetExpiredEvents getExpiredEvents(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetExpiredEvents.Request request) {
    GetExpiredEvents op = new GetExpiredEvents(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public GetPOIs getPOIs(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetPOIs.Request request) {
    GetPOIs op = new GetPOIs(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  /**
   * Takes a GetPOIs.Request, the same request type as getPOIs, instead of a request type of its
   * own.
   */
  public GetPartnerPOIs getPartnerPOIs(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetPOIs.Request request) {
    GetPartnerPOIs op = new GetPartnerPOIs(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public GetPlots getPlots(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetPlots.Request request) {
    GetPlots op = new GetPlots(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public GetRouteAlternatives getRouteAlternatives(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetRouteAlternatives.Request request, Long routeId) {
    GetRouteAlternatives op = new GetRouteAlternatives(this, dialogManager, handler, operationId, request, routeId);
    op.invoke();
    return op;
  }

  public GetRouteComments getRouteComments(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetRouteComments.Request request, Long routeId) {
    GetRouteComments op = new GetRouteComments(this, dialogManager, handler, operationId, request, routeId);
    op.invoke();
    return op;
  }

  public GetRoutes getRoutes(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetRoutes.Request request) {
    // Passes null as the operation's last constructor argument, which callers of this method
    // cannot set.
    GetRoutes op = new GetRoutes(this, dialogManager, handler, operationId, request, null);
    op.invoke();
    return op;
  }

  public GetSponsor getSponsor(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetSponsor.Request request) {
    GetSponsor op = new GetSponsor(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  /**
   * Named fetchUser, although it starts and returns a GetUser operation.
   */
  public GetUser fetchUser(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetUser.Request request) {
    GetUser op = new GetUser(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public GetUserEvents getUserEvents(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetUserEvents.Request request, String userName) {
    GetUserEvents op = new GetUserEvents(this, dialogManager, handler, operationId, request, userName);
    op.invoke();
    return op;
  }

  public GetUserRouteComments getUserRouteComments(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetUserRouteComments.Request request, String userName) {
    GetUserRouteComments op = new GetUserRouteComments(this, dialogManager, handler, operationId, request, userName);
    op.invoke();
    return op;
  }

  public GetUserTracks getUserTracks(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetUserTracks.Request request, String userName) {
    GetUserTracks op = new GetUserTracks(this, dialogManager, handler, operationId, request, userName);
    op.invoke();
    return op;
  }

  /**
   * Takes a GetZones.Request, the request type shared with the zone list.
   */
  public GetUserZones getUserZones(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, GetZones.Request request) {
    GetUserZones op = new GetUserZones(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  /**
   * The accept flag is passed along with the event id to ManagePendingEvent, which decides what it
   * does.
   */
  public ManagePendingEvent managePendingEvent(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, ManagePendingEvent.Request request, Long eventId,
      boolean accept) {
    ManagePendingEvent op = new ManagePendingEvent(this, dialogManager, handler, operationId, request, eventId, accept);
    op.invoke();
    return op;
  }

  public PostEvent postEvent(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, PostEvent.Request request) {
    PostEvent op = new PostEvent(this, dialogManager, handler, operationId, request);
    op.invoke();
    return op;
  }

  public PostEventPhoto postEventPhoto(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, PostEventPhoto.Request request, Long eventId) {
    PostEventPhoto op = new PostEventPhoto(this, dialogManager, handler, operationId, request, eventId);
    op.invoke();
    return op;
  }

  public PostRouteComment postRouteComment(BaseDialogManager dialogManager, Service.RequestHandler handler, int operationId, PostRouteComment.Request request, Long routeId) {
    PostRouteComment op = new PostRouteComment(this, dialogManager, handler, operationId, request, routeId);
    op.invoke();
    return op;
  }

  /**
   * Callbacks for an operation. onError receives the response status, a message and the throwable
   * alongside the params. onStart is called when the operation is cancelled.
   */
  public interface RequestHandler {
    public void onStart();
    public void onSuccess(Object params);
    public void onError(Object params, int responseStatus, String errorMessage, Throwable e);
  }
}
