/*
 * Drives the app's start screen: it shows a splash, optionally logs the last user back in with a
 * stored password, uploads locally pending tracks, events and photos, and downloads shared and
 * per-user data. Once loading is done it replaces the splash with a destination picker, or with
 * the chosen destination's menu. Network work runs as chains of callbacks: each step stores its
 * request in currentOperation and starts the next step from its success or error callback, so
 * onDestroy can cancel the request being tracked. The stopped flag, set in onDestroy, halts the
 * steps from syncAll to syncAltRoutes before they issue a request. A single stacked overlay,
 * prepared by createProgressDialog and shown or hidden through toggleProgressDialog, can cover a
 * whole refresh, while dialogHelper lets single requests show their own loading dialogs, and
 * sponsor banner data is fetched alongside and cached in the application object.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylerio.android.dialog.StackedDialogManager;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.AppUtils.GenericHandler;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.MapUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.RequestUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Destination;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.EventPhoto;
import com.sylerio.caminossobrarbe.api.model.entities.LastModified;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.model.entities.Zone;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetSponsor;
import com.sylerio.caminossobrarbe.api.server.operation.GetUser;
import com.sylerio.caminossobrarbe.api.server.operation.GetZones;
import com.sylerio.caminossobrarbe.api.server.operation.PostEvent;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.http.HttpStatus;

public class MainActivity extends BaseActivity
{
	// Members
	BaseDialogManager dialogHelper;
	/**
	 * Full-screen progress overlay for whole refreshes; it is rebuilt by createProgressDialog and
	 * must exist before toggleProgressDialog(true) runs, which is why refreshData calls
	 * showLoadingDialog first.
	 */
	StackedDialogManager progressDialog;
	
	/**
	 * Set only by onLoadFinished; together with restarted it decides whether onResume refreshes
	 * data after the activity comes back from the background.
	 */
	boolean dataLoaded;
	
	View mainTitleView;
	/**
	 * Buttons of the destination screen, shown by showDestinationScreen and hidden by
	 * updateMenuVisibility.
	 */
	View mainButtonsBar;
	View mainMenuBackView; 
	/**
	 * Destination picker buttons, shown by showMainMenuButtons and hidden by
	 * updateMainViewVisibility.
	 */
	View destinationButtonsBar;
	View destinationFooterView;
	View aboutToolBar;
	View splashAttributionView;
		
	/**
	 * Handle returned by progressDialog.show, or -1 while no overlay is shown;
	 * toggleProgressDialog checks it so a second overlay is never stacked on the first.
	 */
	int progressDialogId;
	/**
	 * Made visible after a load when the logged-in user has unfinished tracks stored locally.
	 */
	View unfinishedDataIndicator;
	
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Set to true by refreshAll and back to false by onLoadFinished.
	 */
	boolean refreshing = false;
	ImageView logoBanner;
	TextView lastUpdatedText;
	/**
	 * Minutes from config_data_update_refresh_time converted to milliseconds in onCreate; for
	 * example 30 becomes 30 * 60 * 1000 = 1,800,000.
	 */
	long refreshIntervalMillis;
	/**
	 * Keeps showNewFeaturesDialog to a single run per activity instance.
	 */
	boolean newFeaturesShown = false;
	/**
	 * Sponsor banner state, seeded by fetchSponsor from the values cached in the application and
	 * updated by applySponsor and the image-size calculations.
	 */
	String sponsorImageUrl = null;
	String sponsorLink = null;
	Integer sponsorImageHeight = null;
	Integer sponsorImageWidth = null;
	/**
	 * Moment onCreate started; runAfterSplash measures the elapsed splash time from it.
	 */
	Date startTime;
	/**
	 * Chooses how refreshData shows progress: per-request dialogs when true, one overlay for the
	 * whole refresh when false.
	 */
	boolean showIndividualLoading;
	/**
	 * Set by onRestart and cleared at the end of every onResume, so onResume can tell a return
	 * from the background from a first start.
	 */
	boolean restarted;
	/**
	 * fetchRouteComments downloads the user's route comments only when this configuration flag is
	 * set.
	 */
	boolean commentsEnabled = false;
	/**
	 * Minimum splash duration: seconds from config_data_splash_view_time multiplied by 1000.
	 */
	long splashDelayMillis;
	
	/**
	 * Subclasses can override this; onCreate sets the splash attribution view visible or invisible
	 * from its result.
	 */
	protected boolean showSplashAttribution() {
		// by default no attribution is displayed
		return false;
	}
	
	/**
	 * Sets stopped first so a sync callback that still arrives does not start another request,
	 * then cancels the tracked request and drops the view and dialog references.
	 */
	@Override
	protected void onDestroy()
	{
		
		this.stopped = true;

		if (this.currentOperation != null)
		{
			this.currentOperation.cancel();
		}
		
		this.currentOperation = null;
		this.dialogHelper = null;
		this.progressDialog = null;
		this.mainTitleView = null;
		this.mainButtonsBar = null;
		this.destinationButtonsBar = null;
		this.aboutToolBar = null;
		this.splashAttributionView = null;
		this.startTime = null;
		
		// A failure while clearing application state is only printed, so super.onDestroy still
		// runs.
		try {
			application.clearAppState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// With a destination chosen, Back returns to the destination picker instead of leaving the
		// activity.
		if (isDestinationSelected()) {
			exitMainMenu(null);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Start state: no data loaded yet, no overlay shown (-1) and no restart pending.
		this.dataLoaded = false;
		this.progressDialogId = -1;
		this.restarted = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		commentsEnabled = getResources().getBoolean(R.bool.config_activity_route_comments_enabled);
		logoBanner = (ImageView) findViewById(R.id.main_logo_banner);
		
		// The view with id menu_search_route opens SearchRouteActivity, and the one with id
		// menu_general_map opens ViewEventsActivity.
		View menuGeneralMap = findViewById(R.id.menu_search_route);
		menuGeneralMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, SearchRouteActivity.class);
				v.getContext().startActivity(intent);
			}
		});

		View menuSearchMap = findViewById(R.id.menu_general_map);
		menuSearchMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, ViewEventsActivity.class);
				v.getContext().startActivity(intent);
			}
		});
		
		// Passed to requireLogin as its register callback by both the account and the history
		// buttons; it opens UserAccountActivity with the register_user extra set.
		final AppUtils.GenericHandler registerHandler = new AppUtils.GenericHandler() {
			
			@Override
			public void onHandle(Object userData) {
				Intent intent = new Intent(MainActivity.this, UserAccountActivity.class);
				intent.putExtra("register_user", true);
				MainActivity.this.startActivity(intent);
			}
		};


		View menuUserAccount = findViewById(R.id.menu_user_account);
		menuUserAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v)
			{
				
				// A logged-in user goes straight to the account screen. Otherwise, after login the
				// user record is fetched with error toasts on; a -1 status from fetchUser's error
				// path logs the user out again, and any other outcome syncs the user's data before
				// the account screen opens.
				if (application.isLoggedIn()) {
					openUserAccount();
				} else {
					final int loginMsgId = R.string.dialog_login_register;
					requireLogin(loginMsgId, registerHandler, new AppUtils.GenericHandler() {
						
						@Override
						public void onHandle(Object userData) {
							fetchUser(false, true, new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object fetchStatus) {
									
									if (fetchStatus instanceof Integer && ((Integer)fetchStatus) == -1) {
										application.logout();
									} else {
										syncUserData(false, new AppUtils.GenericHandler() {
											
											@Override
											public void onHandle(Object syncResult) {
												openUserAccount();
											}
										});
									}
								}
							});
						}
					});
				}
			
			}
		});
		
		View menuUserHistory = findViewById(R.id.menu_user_history);
		menuUserHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v)
			{
				
				// Same flow as the account button, but fetchUser shows no error toasts and the
				// flow ends in UserHistoryActivity.
				if (application.isLoggedIn()) {
					openUserHistory();
				} else {
					final int loginMsgId = R.string.dialog_login_register;
					requireLogin(loginMsgId, registerHandler, new AppUtils.GenericHandler() {
						
						@Override
						public void onHandle(Object userData) {
							fetchUser(false, false, new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object fetchStatus) {
									
									if (fetchStatus instanceof Integer && ((Integer)fetchStatus) == -1) {
										application.logout();
									} else {
										syncUserData(false, new AppUtils.GenericHandler() {
											
											@Override
											public void onHandle(Object syncResult) {
												openUserHistory();
											}
										});
									}
								}
							});
						}
					});
				}
			
			}
		});

		View menuAbout = findViewById(R.id.menu_about);
		menuAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, AboutActivity.class);
				v.getContext().startActivity(intent);
			}

		});
		
		// The application holds the shared data context and service; initApp runs only when no
		// data context exists yet, because every later step reads application.dataContext.
		this.application = (Application)this.getApplication();
		
		if (this.application.dataContext == null) {
			this.application.initApp();
		}
		
		//	initialize view references
		this.mainTitleView = findViewById(R.id.main_title);
		
		this.mainButtonsBar = findViewById(R.id.main_activity_buttons_tool_bar);
		this.mainMenuBackView = findViewById(R.id.main_menu_back);
		this.destinationButtonsBar = findViewById(R.id.destination_buttons_tool_bar);
		this.destinationFooterView = findViewById(R.id.destination_footer);
		this.aboutToolBar= findViewById(R.id.main_activity_about_tool_bar);

		// Per-request loading dialogs are built from the custom material progress dialog class.
		this.dialogHelper = new BaseDialogManager(this);
		this.dialogHelper.setDialogClass(CustomMaterialProgressDialog.class);
		this.refreshIntervalMillis = getResources().getInteger(R.integer.config_data_update_refresh_time) * 60 * 1000;
		this.showIndividualLoading = getResources().getBoolean(R.bool.config_show_individual_operation_loading);
		
		//	splash start time
		this.startTime = new Date();
		
		View attributionView = findViewById(R.id.splash_attribution);
		this.splashAttributionView = attributionView;
		
	    // The attribution view is optional in the layout; when it is present,
	    // showSplashAttribution decides whether it shows on the splash.
	    if (attributionView != null) {
	    	int visibility = showSplashAttribution() ? View.VISIBLE : View.INVISIBLE;
	    	attributionView.setVisibility(visibility);
	    }
	    
	    //	initialize loading indicators
	    this.unfinishedDataIndicator = findViewById(R.id.unfinished_data_indicator);
	    
	    this.splashDelayMillis = getResources().getInteger(R.integer.config_data_splash_view_time) * 1000;  
		
		// load sponsor
	    loadSponsor();
	    
		// load user
		User lastLoggedUser = null;
		
		// Automatic login runs only when nobody is logged in and the last logged user still has a
		// stored password; otherwise only shared data is refreshed. The assignment inside the
		// condition happens only after isLoggedIn has returned false.
		if (!application.isLoggedIn() && (lastLoggedUser = application.dataContext.getLastLoggedUser()) != null && lastLoggedUser.password != null) {
			resetViews();
			
			// After a successful login the overlay is hidden and a full refresh runs, covering
			// shared data, the user record and the user's data.
			final GenericHandler loginHandler = new GenericHandler() {
				
				@Override
				public void onHandle(Object userData) {
					
					setProgressVisible(false);
					
					refreshData(true, true, true, new AppUtils.GenericHandler() {
						
						@Override
						public void onHandle(Object userData) {
							onLoadFinished();
						}
					});
				};
			};
			
			// Online, the stored credentials are sent behind a login overlay, and a failed login
			// logs the user out and refreshes only shared data. Offline, the stored user is
			// applied locally and the start screen appears without a refresh, so dataLoaded stays
			// false.
			if (AppUtils.isNetworkAvailable(this)) {
				createProgressDialog(true);
				toggleProgressDialog(true, R.string.alert_dialog_msg_login);
				AppUtils.login(this.application, lastLoggedUser.login, lastLoggedUser.password, true, loginHandler, new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						if (application != null) {
							application.logout();
							setProgressVisible(false);
							refreshData(true, false, false, new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object userData) {
									onLoadFinished();
								}
							});
							
						}
					}
				}, null, null, 0);
			} else {
				this.application.applyLogin(lastLoggedUser);
				onLoadComplete();
			}
			
		} else {
			refreshData(true, false, false, new AppUtils.GenericHandler() {
				
				@Override
				public void onHandle(Object userData) {
					onLoadFinished();
				}
			});
		}
			
		// Pulling down stops the spinner at once and runs refreshAll, which prepares its own
		// loading overlay.
		this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
	    if (this.swipeRefresh != null) {
	    	this.swipeRefresh.setColorScheme(R.color.swipe_color_1,
			        R.color.swipe_color_2, R.color.swipe_color_3,
			        R.color.swipe_color_4);
	    	this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					
					swipeRefresh.setRefreshing(false);
					refreshAll();
				}
			});
	    }
	    
	    //	adjust main buttons caption size and lines to align them
	    if (this.mainButtonsBar != null) {
	    	// Runs after the first layout: if any of the four button captions is ellipsized, all
	    	// four switch to the medium caption size and two lines so they stay aligned.
	    	this.mainButtonsBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
	        {
	            @Override
	            @SuppressWarnings("deprecation")
	            public void onGlobalLayout()
	            {
	            	int[] captionViewIds = { R.id.menu_search_route_caption, R.id.menu_general_map_caption, R.id.menu_user_account_caption, R.id.menu_user_history_caption };
	            	for (int i = 0; i < captionViewIds.length; i++) {
	            		TextView textView = (TextView)mainButtonsBar.findViewById(captionViewIds[i]);
	            		if (textView != null) {
	            			boolean ellipsized = AppUtils.isEllipsized(textView);
	            			if (ellipsized) {
	            				float textSize = getResources().getDimension(R.dimen.text_caption_medium);
	            				for (int j = 0; j < captionViewIds.length; j++) {
	    	            			textView = (TextView)mainButtonsBar.findViewById(captionViewIds[j]);
	    	            			if (textView != null) {
		    	            			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		    	            			textView.setMaxLines(2);
	    	            			}
	    	            		}
	            				
	            				break;
	            			}
	            		}
	            	}
	            	
	                // Removing the listener keeps this to one layout pass; without it every later
	                // layout would rerun the check.
	                mainButtonsBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            }
	        });
	    }
	}
	
	/**
	 * Runs handler once the splash has been visible for splashDelayMillis. remainingTime is the
	 * elapsed time minus the delay, so a negative value is the wait still needed: with a 3000 ms
	 * delay and 1200 ms elapsed it is -1800 and the handler is posted 1800 ms later, while with
	 * 3500 ms elapsed it is 500 and the handler runs at once. The Handler binds to the calling
	 * thread's looper, so this must be called from a looper thread such as the UI thread.
	 */
	protected void runAfterSplash(final GenericHandler handler) {
		
		long remainingTime = (new Date().getTime() - startTime.getTime()) - splashDelayMillis;
		
		if (remainingTime >= 0) {
			if (handler != null) {
				handler.onHandle(null);
			}
		} else {
			Handler splashHandler = new Handler();
	        splashHandler.postDelayed(new Runnable() {
	             public void run() {
	                 
	            	if (handler != null) {
	            		handler.onHandle(null);
	            	}
	             }
	        }, -remainingTime);
		}
	}
	
	/**
	 * Picks the screen from the stored selection: the destination picker when none is selected,
	 * otherwise that destination's menu.
	 */
	private void showStartScreen() {
		
		if (!isDestinationSelected()) {
			this.showMainMenu();
		} else {
			this.showDestinationMenu();
		}
	}
	
	/**
	 * Shows the shared login dialog. Its success callback forwards to loginHandler, the second
	 * callback reopens the dialog by calling requireLogin again with the same arguments, and the
	 * third does nothing.
	 */
	private void requireLogin(final int messageResId, final GenericHandler registerHandler, final GenericHandler loginHandler) {
		AppUtils.showLoginDialog(this, this.application, messageResId, registerHandler, new AppUtils.GenericHandler() {
			
			@Override
			public void onHandle(Object userData) {
				loginHandler.onHandle(userData);
			}
		},
		new AppUtils.GenericHandler() {
			
			@Override
			public void onHandle(Object userData) {
				requireLogin(messageResId, registerHandler, loginHandler);
			}
		},
		new AppUtils.GenericHandler() {
			
			@Override
			public void onHandle(Object userData) {
			}
		}, this.dialogHelper, R.string.alert_dialog_msg_login, null);
	}
	
	/**
	 * Downloads the logged-in user's tracks, events and, when enabled, route comments through
	 * fetchRouteSummary; when offline or logged out, handler runs at once. Success and failure
	 * share the same code, which calls handler before hiding the overlay this method showed.
	 */
	final void syncUserData(final boolean showProgress, final GenericHandler handler) {
		
		if (AppUtils.isNetworkAvailable(this)) {
			if (showProgress) {
				this.setProgressVisible(true);
			}
			
			if (this.application.isLoggedIn()) {
				this.fetchRouteSummary(showProgress, this.application.getUserName(), new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						if (handler != null) {
							handler.onHandle(null);
						}
						
						if (showProgress) {
							setProgressVisible(false);
						}
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						if (handler != null) {
							handler.onHandle(null);
						}
						
						if (showProgress) {
							setProgressVisible(false);
						}
					}
				});
				
				return;
			}
		}
		
		if (handler != null) {
			handler.onHandle(null);
		}
	}
	
	/**
	 * Starts the shared-data chain: loadPlots, then loadRoutes, loadEvents, loadActiveEvents,
	 * loadExpiredEvents, loadPois and loadPartnerPois, each started by the next sync method in
	 * turn. Every step moves on after success and error alike, so one failed download does not
	 * stop the rest, while each step's third callback clears currentOperation and finishes the
	 * activity. handler runs at the end of the chain, or at once when offline.
	 */
	public void syncAll(final boolean inProgress, final GenericHandler handler) {
		
		if (AppUtils.isNetworkAvailable(MainActivity.this)) {
			// Returning here leaves handler uncalled; once onDestroy has set stopped, the chain is
			// abandoned.
			if (this.stopped) return;
			
			this.currentOperation = RequestUtils.loadPlots(MainActivity.this, inProgress,  dialogHelper, application.dataContext, application.service, new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object userData) {
									syncTracks(inProgress, handler);
								}
							},
							new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object userData) {
									syncTracks(inProgress, handler);
								}
							}, 
							new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object userData) {
									currentOperation = null;
									finish();
								}
							});
			
		} else {
			if (handler != null) {
				handler.onHandle(null);
			}
		}
	}
	
	/**
	 * Second step: RequestUtils.loadRoutes, then syncEvents whichever way the request ends.
	 */
	public void syncTracks(final boolean inProgress, final GenericHandler handler) {
		
		if (this.stopped) return;
		
		this.currentOperation = RequestUtils.loadRoutes(MainActivity.this, inProgress, dialogHelper, application.dataContext, application.service, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncEvents(inProgress, handler);
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncEvents(inProgress, handler);
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						finish();
					}
				});
	}
	
	/**
	 * Third step: RequestUtils.loadEvents, then syncPlots.
	 */
	public void syncEvents(final boolean inProgress, final GenericHandler handler) {
		
		if (this.stopped) return;
		
		this.currentOperation = RequestUtils.loadEvents(MainActivity.this, inProgress, dialogHelper, application.dataContext, application.service, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncPlots(inProgress, handler);
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncPlots(inProgress, handler);
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						finish();
					}
				});
	}

	/**
	 * Fourth step: RequestUtils.loadActiveEvents, then syncPictures.
	 */
	public void syncPlots(final boolean inProgress, final GenericHandler handler) {
		
		if (this.stopped) return;
		
		this.currentOperation = RequestUtils.loadActiveEvents(MainActivity.this, inProgress, dialogHelper, application.dataContext, application.service, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncPictures(inProgress, handler);
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncPictures(inProgress, handler);
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						finish();
					}
				});
	}
	
	/**
	 * Fifth step: RequestUtils.loadExpiredEvents. On success the application's last-updated time
	 * is set to now, which onResume compares with refreshIntervalMillis, and a further loadRoutes
	 * runs before syncPois; on error the chain goes straight to syncPois.
	 */
	public void syncPictures(final boolean inProgress, final GenericHandler handler) {
		
		if (this.stopped) return;
		
		this.currentOperation = RequestUtils.loadExpiredEvents(MainActivity.this, inProgress, dialogHelper, application.dataContext, application.service, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						Date now = new Date();
						application.setLastUpdated(now);
						loadRoutes(MainActivity.this, inProgress, dialogHelper, application.dataContext, application.service, 
								new AppUtils.GenericHandler() {
									
									@Override
									public void onHandle(Object userData) {
										syncPois(inProgress, handler);
									}
								},
								null, 
								new AppUtils.GenericHandler() {
									
									@Override
									public void onHandle(Object userData) {
										currentOperation = null;
										finish();
									}
								});
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncPois(inProgress, handler);
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						finish();
					}
				});
	}
	
	/**
	 * Sixth step: RequestUtils.loadPois, then syncAltRoutes.
	 */
	public void syncPois(final boolean inProgress, final GenericHandler handler) {
		
		if (this.stopped) return;
		
		this.currentOperation = RequestUtils.loadPois(MainActivity.this, inProgress, dialogHelper, application.dataContext, application.service, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncAltRoutes(inProgress, handler);
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						syncAltRoutes(inProgress, handler);
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						finish();
					}
				});
	}
	
	/**
	 * Last step: RequestUtils.loadPartnerPois; either outcome clears currentOperation and calls
	 * the chain's handler.
	 */
	public void syncAltRoutes(final boolean inProgress, final GenericHandler handler) {
		
		if (this.stopped) return;
		
		
		this.currentOperation = RequestUtils.loadPartnerPois(MainActivity.this, inProgress, dialogHelper, application.dataContext, application.service, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						
						if (handler != null) {
							handler.onHandle(null);
						}
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						
						if (handler != null) {
							handler.onHandle(null);
						}
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						currentOperation = null;
						finish();
					}
				});
	}
	
	/**
	 * Shows or hides the overlay with the default loading text; showing needs progressDialog to
	 * have been created first.
	 */
	final void setProgressVisible(boolean visible) {
		
		this.toggleProgressDialog(visible, null);
	}
	
	/**
	 * Hides both the destination picker buttons and the destination screen buttons while loading,
	 * leaving the title; passing false keeps the footer and the about bar as they are.
	 */
	private void resetViews() {
		resetMainViews();
		resetDestinationViews();
	}
	
	private void resetMainViews() {
		this.updateMainViewVisibility(false);
	}
	
	private void resetDestinationViews() {
		this.updateMenuVisibility(false);
	}
	
	/**
	 * Fetches the current user, sending the stored last-modified time so the response can report
	 * whether anything changed; a successful response continues with fetchZones. When showProgress
	 * is false, dialogHelper is passed so the request shows its own dialog; when it is true, the
	 * caller's overlay is used and is hidden at the end if no handler takes over. On error,
	 * handler receives the HTTP status only when notifyOnError is set and the user name is a valid
	 * email, and null otherwise.
	 */
	final void fetchUser(final boolean showProgress, final boolean notifyOnError, final GenericHandler handler) {
		
		if (showProgress) {
			this.setProgressVisible(true);
		}
		
		final Service.RequestHandler userHandler = new Service.RequestHandler() {
			
			@Override
			public void onSuccess(Object result) {
				if (result != null) {
					GetUser.Response response = (GetUser.Response)result;
					// A changed user is merged into the stored record for the service's current
					// login, or stored as it came if there is none, and saved with the new
					// last-modified time; zones are then fetched for that User. An unchanged
					// response skips the save and fetches zones by login name.
					if (response.isModifiedSince) {
						try {
						
							User currentUser = application.dataContext.getUserByLogin(application.service.getUser());
							
							if (currentUser != null) {
								currentUser.update(response.user);
							} else {
								currentUser = response.user;
							}
							
							application.dataContext.updateUser(currentUser, response.lastModified);
							
							fetchZones(currentUser, showProgress, handler);
							
						} catch (Exception e) {
							Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
							
							if (notifyOnError) {
								AppUtils.showToast(MainActivity.this, getString(R.string.msg_error_get_user_request));
							}
							
							if (handler != null) {
								handler.onHandle(null);
							} else if (showProgress) {
								setProgressVisible(false);
							}
						}
					} else {
						fetchZones(MainActivity.this.application.service.getUser(), showProgress, handler);
					}
				}
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onError(Object result, int statusCode, String userReason,
					Throwable e) {
				
				if (e != null) {
					Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
				} else if (userReason != null) {
					Log.e("Sobrarbe.MainActivity", userReason);
				}
				
				// Stays null unless an authentication error is reported; the account button treats
				// a value of -1 as a reason to log out.
				Integer statusCodeInt = null;
				if (notifyOnError) {
					
					int messageResId;
					
					if (AppUtils.isValidEmail(application.getUserName())) {
						messageResId = R.string.msg_error_authenticate_user_request; 
						statusCodeInt = statusCode;
					} else {
						messageResId = R.string.msg_error_get_user_request;
					}
					
					AppUtils.showToast(MainActivity.this, getString(messageResId));
				}
				
				if (handler != null) {
					handler.onHandle(statusCodeInt);
				} else {
					if (showProgress) {
						setProgressVisible(false);
					}
				}
			}
		};
		
		Long lastModified = application.dataContext.getLastModified(User.getLastModifiedEntityName());
		GetUser.Request request = new GetUser.Request(lastModified);
		
		BaseDialogManager dialogHelper = !showProgress ? this.dialogHelper : null;
		
		this.currentOperation = application.service.fetchUser(dialogHelper, userHandler, R.string.alert_dialog_msg_loading, request);
	}
	
	/**
	 * Downloads the user's zones and stores them for target, which is a login name or a User; a
	 * target of any other type is not stored. On error, updateUserZones is called with null zones
	 * and a null time. Both paths end with handler, or, when there is no handler and showProgress
	 * is set, by hiding the overlay.
	 */
	private void fetchZones(final Object target, final boolean showProgress, final GenericHandler handler) {
		final Service.RequestHandler userZonesHandler = new Service.RequestHandler() {
			
			@Override
			public void onSuccess(Object result) {
				
				GetZones.Response response = (GetZones.Response)result;
				if (response.isModifiedSince) {
					try {
					
						if (target instanceof String) {
							application.dataContext.updateUserZones((String)target, response.zones, response.lastModified);
						} else if (target instanceof User) {
							application.dataContext.updateUserZones((User)target, response.zones, response.lastModified);
						}
						
					} catch (Exception e) {
						Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
					}
				}
				
				if (handler != null) {
					handler.onHandle(null);
				} else if (showProgress) {
					setProgressVisible(false);
				}
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onError(Object result, int statusCode, String userReason,
					Throwable e) {
				
				if (e != null) {
					Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
				} else if (userReason != null) {
					Log.e("Sobrarbe.MainActivity", userReason);
				}
						
				try {
					if (target instanceof String) {
						application.dataContext.updateUserZones((String)target, null, null);
					} else if (target instanceof User) {
						application.dataContext.updateUserZones((User)target, (List)null, (Long)null);
					}
				} catch (Exception ex) {
					Log.e("Sobrarbe.MainActivity", ex.getMessage(), ex);
				}
				
				if (handler != null) {
					handler.onHandle(null);
				} else if (showProgress) {
					setProgressVisible(false);
				}
			}
		};
		
		Long lastModified = application.dataContext.getLastModified(Zone.getLastModifiedEntityName());
		GetZones.Request request = new GetZones.Request(lastModified);
		BaseDialogManager dialogHelper = !showProgress ? this.dialogHelper : null;
		this.currentOperation = application.service.getUserZones(dialogHelper, userZonesHandler, R.string.alert_dialog_msg_loading, request);
	}
	
	/**
	 * First step of the user-data chain: loads userName's tracks, then fetchRouteDetails after
	 * success or error alike; the third callback does nothing.
	 */
	private void fetchRouteSummary(final boolean showProgress, final String userName, final GenericHandler handler, final GenericHandler errorHandler) {
		this.currentOperation = RequestUtils.loadUserTracks(MainActivity.this, showProgress, dialogHelper, application.dataContext, application.service,
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						fetchRouteDetails(showProgress, userName, handler, errorHandler);
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						fetchRouteDetails(showProgress, userName, handler, errorHandler);
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
					}
				}, userName);
	}
	
	/**
	 * Loads userName's events, then fetchRouteComments whichever way the request ends.
	 */
	private void fetchRouteDetails(final boolean showProgress, final String userName, final GenericHandler handler, final GenericHandler errorHandler) {
		this.currentOperation = RequestUtils.loadUserEvents(MainActivity.this, showProgress, dialogHelper, application.dataContext, application.service,
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						fetchRouteComments(showProgress, userName, handler, errorHandler);
					}
				},
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						fetchRouteComments(showProgress, userName, handler, errorHandler);
					}
				}, 
				new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
					}
				}, userName);
	}
	
	/**
	 * Last step: with comments enabled, it loads the user's route comments and calls handler on
	 * success or errorHandler on error; with comments disabled, handler runs at once.
	 */
	private void fetchRouteComments(final boolean showProgress, final String userName, final GenericHandler handler, final GenericHandler errorHandler) {
		
		if (this.commentsEnabled) {
			this.currentOperation = RequestUtils.loadUserRouteComments(MainActivity.this, showProgress, dialogHelper, application.dataContext, application.service,
					new AppUtils.GenericHandler() {
						
						@Override
						public void onHandle(Object userData) {
							if (handler != null) {
								handler.onHandle(null);
							}
						}
					},
					new AppUtils.GenericHandler() {
						
						@Override
						public void onHandle(Object userData) {
							if (errorHandler != null) {
								errorHandler.onHandle(null);
							}
						}
					}, 
					new AppUtils.GenericHandler() {
						
						@Override
						public void onHandle(Object userData) {
						}
					}, userName);
		} else {
			if (handler != null) {
				handler.onHandle(null);
			}
		}
	}
	
	/**
	 * Fetches the sponsor at startup without a completion callback.
	 */
	private void loadSponsor() {
		this.fetchSponsor(null);
	}
	
	/**
	 * Fields that are still null are first filled from the application's cached sponsor values, so
	 * applySponsorFallback can show the banner offline. Online, the request carries the sponsor's
	 * last-modified time and gets no dialog helper, so it runs without a loading dialog.
	 */
	private void fetchSponsor(final AppUtils.GenericHandler handler) {
		
		if (this.sponsorImageUrl == null) {
			this.sponsorImageUrl = this.application.getSponsorImage();
		}
		
		if (this.sponsorLink == null) {
			this.sponsorLink = this.application.getSponsorLink();
		}
		
		if (this.sponsorImageHeight == null) {
			this.sponsorImageHeight = this.application.getSponsorImageHeight();
		}
		
		if (this.sponsorImageWidth == null) {
			this.sponsorImageWidth = this.application.getSponsorImageWidth();
		}
		
		if (!AppUtils.isNetworkAvailable(this)) {
			this.applySponsorFallback();
			
			return;
		}
		
		Service.RequestHandler requestHandler = new Service.RequestHandler() {
	        @Override
	        public void onStart() {
	            
	        }

	        @Override
	        public void onSuccess(Object result) {
	        	final GetSponsor.Response response = (GetSponsor.Response)result;
	        	
	        	// Only changed sponsor data is applied; an unchanged answer keeps the cached
	        	// banner.
	        	if (response.isModifiedSince) {
	        		try {
	        			applySponsor(response.sponsorData, response.lastModified);
		        		
	                } catch (Exception e) {
	                	Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
	                }
	            }
	        	
	        	if (handler != null) {
	        		handler.onHandle(null);
	        	}
	        }

	        @Override
	        public void onError(Object data, int statusCode, String message, Throwable e) {
	        	
	        	if (e != null) {
	        		Log.e("Sobrarbe.MainActivity", e.getMessage(), e);
	            } else if (message != null) {
	            	Log.e("Sobrarbe.MainActivity", message);
	            }
	        	
	        	try {
	        		// A 404 response is treated as no sponsor, so an empty SponsorData clears the
	        		// stored link and image; any other error redraws the cached values.
	        		if (data instanceof GetSponsor.Response && ((GetSponsor.Response)data).getResponseStatus() == HttpStatus.NOT_FOUND) {
	        			
	        			GetSponsor.SponsorData sponsorData = new GetSponsor.SponsorData();
	        			sponsorData.iconUrl = null;
	        			sponsorData.webUrl = null;
	        			sponsorData.name = null;
	        			
	        			applySponsor(sponsorData, null);
	        			
	        		} else {
	        			applySponsorFallback();
	        		}
		            
	            } catch (Exception ex) {
	            	Log.e("Sobrarbe.MainActivity", ex.getMessage(), ex);
	            }
	        	
	        	if (handler != null) {
	        		handler.onHandle(null);
	        	}
	        }
	    };

		Long lastModified = application.dataContext.getLastModified(GetSponsor.SponsorData.getLastModifiedEntityName());
		
		GetSponsor.Request request = new GetSponsor.Request(lastModified);
		this.currentOperation = application.service.getSponsor(null, requestHandler, R.string.alert_dialog_msg_loading, request);
	}
	
	/**
	 * Redraws the banner from the cached fields without changing them.
	 */
	protected void applySponsorFallback() {
		this.applySponsor(null, null);
	}
	
	/**
	 * Merges server sponsor data into the cached fields and into the application's stored copy;
	 * null sponsorData only redraws the banner. A new link replaces the old one and a null link
	 * clears it. A new image URL is downloaded first and the view is redrawn from that callback,
	 * so the method returns early. A missing image with nothing cached returns without redrawing,
	 * and a missing image with one cached clears the URL and sizes.
	 */
	protected void applySponsor(final GetSponsor.SponsorData sponsorData, final Long lastModified) {
		
		if (sponsorData != null) {
        	String sponsorLink = sponsorData.webUrl;
        	if (sponsorLink != null && !sponsorLink.equals(this.sponsorLink)) {
        		this.sponsorLink = sponsorLink;
        		this.application.setSponsorLink(this.sponsorLink);
        	} else if (this.sponsorLink != null && sponsorLink == null) {
        		this.sponsorLink = null;
        		this.application.setSponsorLink(this.sponsorLink);
        	}
        	
        	String sponsorImage = sponsorData.iconUrl;
        	if (sponsorImage != null && !sponsorImage.equals(this.sponsorImageUrl)) {
        		this.sponsorImageUrl = sponsorImage;
        		ImageLoader.getInstance().loadImage(this.sponsorImageUrl, new ImageLoadingListener() {
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						
						// Height-to-width ratio of the downloaded bitmap, 3:4 when no bitmap was
						// returned. Example: a 1080 px wide screen, width factor 0.5 and a 16 px
						// margin give 540 - 32 = 508 px of width, and a 400 x 300 image gives a
						// ratio of 0.75 and a height of 381.
						float aspectRatio = 3.0f/4.0f;
						
						if (loadedImage != null) {
							aspectRatio = ((float)loadedImage.getHeight()) / ((float)loadedImage.getWidth());
						}
						
						float widthFactor = Float.parseFloat(getString(R.string.sponsor_baner_width_factor));
						
						sponsorImageWidth = (int) Math.round(widthFactor * AppUtils.getScreenSize(MainActivity.this)[0]);
						sponsorImageWidth -= Math.round(getResources().getDimension(R.dimen.sponsor_banner_margin) * 2);
						
						sponsorImageHeight = (int) Math.round(sponsorImageWidth * aspectRatio);
						
						application.setSponsorImage(sponsorImageUrl, sponsorImageHeight, sponsorImageWidth);
						updateSponsorView();
					}
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// If the download fails, the image view gets loadSponsorImage's
						// screen-based default size and ImageLoader is asked to display the URL
						// into it.
						loadSponsorImage(sponsorImageUrl, R.id.sponsor_img);
					}
				});
        		
        		return;
        		
        	} else if (this.sponsorImageUrl == null) {
        		return;
        		
        	} else if (sponsorImage == null){
        		this.sponsorImageUrl = null;
        		this.sponsorImageWidth = this.sponsorImageHeight = null;
        		this.application.setSponsorImage(this.sponsorImageUrl, this.sponsorImageHeight, this.sponsorImageHeight);
        	}
        }
		
        this.updateSponsorView();
	}
	
	/**
	 * Sizes and loads the banner image, and shows the image and text containers only while an
	 * image URL is cached; otherwise both are made invisible. A non-empty link is stored as the
	 * image container's tag and opened in a browser when the container is tapped.
	 */
	private void updateSponsorView() {
		
        View frameView = findViewById(R.id.sponsor_img_container);
        
        if (frameView != null) {
        	if (sponsorImageUrl != null && !sponsorImageUrl.isEmpty()) {
				loadImageInto(sponsorImageUrl, R.id.sponsor_img, this.sponsorImageWidth, this.sponsorImageHeight);
			}
        	
        	frameView.setVisibility(sponsorImageUrl != null && !sponsorImageUrl.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
        
        View textFrameView = findViewById(R.id.sponsor_text_container);
        
        if (textFrameView != null) {
        	textFrameView.setVisibility(sponsorImageUrl != null && !sponsorImageUrl.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
        
        
        if (sponsorLink != null && !sponsorLink.isEmpty() && (frameView != null || (frameView = findViewById(R.id.sponsor_img_container)) != null)) {
        	frameView.setTag(sponsorLink);
        	frameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent();
					browserIntent.setAction(Intent.ACTION_VIEW);
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);		
						
					Uri pathUri = Uri.parse((String)view.getTag());
					browserIntent.setData(pathUri);

					startActivity(browserIntent);		
				}
			});
        }
	}
	
	/**
	 * Fallback banner size: half the screen width minus two 8 dp margins, with a 3:4 height. On a
	 * 1080 px screen where 8 dp is 16 px, that gives 540 - 32 = 508 px wide and 508 * 3 / 4 = 381
	 * px high with integer division.
	 */
	private void loadSponsorImage(String imagePath, int imageViewId) {

		int[] screenSize = AppUtils.getScreenSize(this);
		int width = screenSize[0];
		
		this.sponsorImageWidth = ((width / 2) - (MapUtils.dpToPixels(8, this) * 2));
		this.sponsorImageHeight = (this.sponsorImageWidth * 3 / 4);
		
		this.loadImageInto(imagePath, imageViewId, this.sponsorImageWidth, this.sponsorImageHeight);
	}
	
	/**
	 * Forces the view to the given pixel size before ImageLoader draws into it, and keeps the path
	 * as the view's tag.
	 */
	private void loadImageInto(String imagePath, int imageViewId,  int width, int height) {
		ImageView imageView = (ImageView) findViewById(imageViewId);
		
		if (imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			
			params.width = width;
			params.height = height;
			
			imageView.setLayoutParams(params);
			imageView.setTag(imagePath);
			ImageLoader.getInstance().displayImage(imagePath, imageView);
		}
	}

	/**
	 * Uploads pending local changes, then decides what to download. Each request flag is widened
	 * by the matching application flag, the user ones only when logged in, and all three
	 * application flags are reset before any download starts. Shared data is synced first, then
	 * the user record, then the user's data: for example, refreshCommon false, refreshUser true
	 * and refreshUserData false with a pending user-data flag runs fetchUser and then
	 * syncUserData. handler runs at the end of whichever path is taken.
	 */
	private void refreshData(final boolean refreshCommon, final boolean refreshUser, final boolean refreshUserData, final AppUtils.GenericHandler handler) {
		this.resetViews();
		this.showLoadingDialog();
		
		// With individual loading, each request shows its own dialog and false is passed on as the
		// progress flag; otherwise one overlay is shown here and true is passed on so the steps
		// share it.
		if (this.showIndividualLoading) {
			this.uploadPendingChanges(false, new AppUtils.GenericHandler() {
				
				@Override
				public void onHandle(Object userData) {
					boolean refreshData = (refreshCommon || application.getUpdateCommonDataOnMain());
					boolean refreshUserDataAux = (refreshUserData || (application.isLoggedIn() && application.getUpdateUserDataOnMain()));
					final boolean refreshUserAux = refreshUser || (application.isLoggedIn() && application.getUpdateUserOnMain());
					
					application.resetUpdateCommonDataOnMain();
					application.resetUpdateUserDataOnMain();
					application.resetUpdateUserOnMain();
					
					if (refreshData) {
						syncAll(false, !refreshUserDataAux ? new AppUtils.GenericHandler() {
							
							@Override
							public void onHandle(Object userData) {
								if (refreshUserAux) {
									fetchUser(false, false, handler);
								} else if (handler != null) {
									handler.onHandle(null);
								}
							}
						} : new AppUtils.GenericHandler() {
							
							@Override
							public void onHandle(Object userData) {
								if (refreshUserAux) {
									fetchUser(false, false, new AppUtils.GenericHandler() {
										
										@Override
										public void onHandle(Object userData) {
											syncUserData(false, handler);
										}
									});
								} else {
									syncUserData(false, handler);
								}
							}
						});
						
					} else if (refreshUserDataAux) {
						if (refreshUserAux) {
							fetchUser(false, false, new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object userData) {
									syncUserData(false, handler);
								}
							});
						} else {
							syncUserData(false, handler);
						}
					} else if (refreshUserAux) {
						fetchUser(false, false, handler);
					} else {
						if (handler != null) {
							handler.onHandle(null);
						}
					}
				}
			});
		} else {
			this.setProgressVisible(true);
			
			this.uploadPendingChanges(true, new AppUtils.GenericHandler() {
				
				@Override
				public void onHandle(Object userData) {
					boolean refreshData = (refreshCommon || application.getUpdateCommonDataOnMain());
					boolean refreshUserDataAux = (refreshUserData || (application.isLoggedIn() && application.getUpdateUserDataOnMain()));
					final boolean refreshUserAux = refreshUser || (application.isLoggedIn() && application.getUpdateUserOnMain());
					
					application.resetUpdateCommonDataOnMain();
					application.resetUpdateUserDataOnMain();
					application.resetUpdateUserOnMain();
					
					if (refreshData) {
						syncAll(true, !refreshUserDataAux ? new AppUtils.GenericHandler() {
							
							@Override
							public void onHandle(Object userData) {
								if (refreshUserAux) {
									fetchUser(true, false, handler);
								} else if (handler != null) {
									handler.onHandle(null);
								}
							}
						} : new AppUtils.GenericHandler() {
							
							@Override
							public void onHandle(Object userData) {
								if (refreshUserAux) {
									fetchUser(true, false, new AppUtils.GenericHandler() {
										
										@Override
										public void onHandle(Object userData) {
											syncUserData(true, handler);
										}
									});
								} else {
									syncUserData(true, handler);
								}
							}
						});
					} else if (refreshUserDataAux) {
						if (refreshUserAux) {
							fetchUser(true, false, new AppUtils.GenericHandler() {
								
								@Override
								public void onHandle(Object userData) {
									syncUserData(true, handler);
								}
							});
						} else {
							syncUserData(true, handler);
						}
					} else if (refreshUserAux) {
						fetchUser(true, false, handler);
					} else {
						if (handler != null) {
							handler.onHandle(null);
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * Cancels the running request and refreshes everything, including the user record and the
	 * user's data when someone is logged in.
	 */
	private void refreshAll() {
		this.refreshing = true;
		
		if (this.currentOperation != null) {
			this.currentOperation.cancel();
		}
		
		this.showLoadingDialog();
		
		final boolean logged = this.application.isLoggedIn();
		refreshData(true, logged, logged,  new AppUtils.GenericHandler() {
			
			@Override
			public void onHandle(Object userData) {
				onLoadFinished();
			}
		});
	}
	
	/**
	 * Shows the start screen after an offline automatic login; unlike onLoadFinished, it leaves
	 * dataLoaded false and the update flags untouched.
	 */
	final void onLoadComplete() {
		this.updateLastUpdatedText();
		this.showStartScreen();
		this.showNewFeaturesDialog();
	}
	
	/**
	 * Completion step of every refresh: shows the start screen, marks data as loaded, stops the
	 * swipe spinner, updates the unfinished-tracks indicator and clears the pending-update flags.
	 */
	final void onLoadFinished() {
		
		this.updateLastUpdatedText();
		this.showStartScreen();
		
		this.showNewFeaturesDialog();
		
		this.dataLoaded = true;
		
		if (this.swipeRefresh != null && this.swipeRefresh.isRefreshing()) {
			this.swipeRefresh.setRefreshing(false);
		}
		
		if (this.unfinishedDataIndicator != null && application.isLoggedIn()) {
			List<Track> unfinishedTracks = new ArrayList<Track>(application.dataContext.getUserUnfinishedTracks(application.service.getUser()));
			this.unfinishedDataIndicator.setVisibility(unfinishedTracks.isEmpty() ? View.GONE : View.VISIBLE);
		}
		
		this.application.resetUpdateCommonDataOnMain();
		this.application.resetUpdateUserDataOnMain();
		this.application.resetUpdateUserOnMain();
		
		this.refreshing = false;
	}
	
	/**
	 * Shows when data was last refreshed. Without an application timestamp it falls back to the
	 * Event last-modified time stored for the user, then to the one stored without a user, and
	 * prints "-" when neither exists. The text view is looked up and made visible only on first
	 * use.
	 */
	private void updateLastUpdatedText() {
		
		Date lastUpdated = application.getLastUpdated();
		
		if (lastUpdated == null) {
			
			List<LastModified> modifiedList = new ArrayList<LastModified>();
			
			try {
				this.application.dataContext.objectSetLastModified.fill();
				modifiedList.addAll(this.application.dataContext.objectSetLastModified);
				
			} catch (AdaFrameworkException e1) {
				e1.printStackTrace();
			}
			
			Long lastModifiedMillis = null;
			if (this.application.getUserName() != null) {
				lastModifiedMillis = this.application.dataContext.getLastModified(Event.getLastModifiedEntityName(), this.application.getUserName());
			}
			
			if (lastModifiedMillis == null) {
				lastModifiedMillis = this.application.dataContext.getLastModified(Event.getLastModifiedEntityName());
			}
			
			if (lastModifiedMillis != null) {
				lastUpdated = new Date(lastModifiedMillis);
			}
		}
		
		if (this.lastUpdatedText == null) {
			this.lastUpdatedText = (TextView) findViewById(R.id.updated_notification_bar_text);
			
			this.lastUpdatedText.setVisibility(View.VISIBLE);
		}
		
		String lastDateUpdatedStr = lastUpdated != null ? AppUtils.dateTimeSecondsFormat.format(lastUpdated) : "-";
		
		this.lastUpdatedText.setText(String.format(getString(R.string.last_updated_text), lastDateUpdatedStr));
	}
	
	/**
	 * A refresh runs only on a return from the background with data already loaded. Everything is
	 * reloaded when there is no last-updated time or it is older than refreshIntervalMillis: with
	 * a 30-minute interval, an update made 40 minutes ago is 2,400,000 ms old, which is above
	 * 1,800,000, so loadAll is true. Otherwise only the parts flagged in the application are
	 * refreshed, and nothing is refreshed when offline.
	 */
	public void onResume() {
		super.onResume();
		
		if (this.dataLoaded && this.restarted) {
			
			this.showLoadingDialog();
		
			Date lastUpdated = this.application.getLastUpdated();
			boolean loadAll = (lastUpdated == null || new Date().getTime() - lastUpdated.getTime() > this.refreshIntervalMillis);
			boolean refreshUserData = this.application.isLoggedIn() && (this.application.getUpdateUserDataOnMain() || loadAll);
			boolean refreshUser = this.application.isLoggedIn() && (this.application.getUpdateUserOnMain() || loadAll);
			boolean refreshData = this.application.getUpdateCommonDataOnMain() || loadAll;
			
			if (AppUtils.isNetworkAvailable(this)) {
				this.application.resetUpdateCommonDataOnMain();
				this.application.resetUpdateUserDataOnMain();
				this.application.resetUpdateUserOnMain();
				
				refreshData(refreshData, refreshUser, refreshUserData, new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						onLoadFinished();
					}
				});	
			}
			
		}
		
		// Cleared on every resume, so only the resume that follows onRestart refreshes.
		this.restarted = false;
		
		
		// The in-memory object sets and the bitmap cache are emptied on every resume; any failure
		// is printed and ignored.
		try {
			
			if (application.dataContext.objectSetLastModified != null) {
				application.dataContext.objectSetLastModified.clear();
			}
			if (application.dataContext.objectSetRoute != null) {
				application.dataContext.objectSetRoute.clear();
			}
			if (application.dataContext.objectSetEvent != null) {
				application.dataContext.objectSetEvent.clear();	
			}
			if (application.dataContext.objectSetPlot != null) {
				application.dataContext.objectSetPlot.clear();
			}
			if (application.dataContext.objectSetPicture != null) {
				application.dataContext.objectSetPicture.clear();
			}
			if (application.dataContext.objectSetUser != null) {
				application.dataContext.objectSetUser.clear();
			}
			if (application.dataContext.objectSetTrack != null) {
				application.dataContext.objectSetTrack.clear();
			}
			if (application.dataContext.objectSetPOI != null) {
				application.dataContext.objectSetPOI.clear();
			}
			if (application.dataContext.objectSetEventPhoto != null) {
				application.dataContext.objectSetEventPhoto.clear();
			}
			if (application.dataContext.objectSetAltRoute != null) {
				application.dataContext.objectSetAltRoute.clear();
			}
			if (application.dataContext.objectSetPartnerPOI != null) {
				application.dataContext.objectSetPartnerPOI.clear();
			}
			
			application.clearBitmapCache();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// garbage collection
		Runtime.getRuntime().gc();
	
	}
	
	/**
	 * Android calls onRestart before onStart and onResume, so setting restarted here lets the
	 * following onResume see it.
	 */
	public void onRestart()
	{
		this.restarted = true;
		super.onRestart();
	}
	
	/**
	 * With reCreate false, an existing overlay that already uses the default layout is kept.
	 * Otherwise any shown overlay is removed and a new manager with the transparent theme is
	 * built.
	 */
	private void createProgressDialog(boolean reCreate) {
		Integer dialogLayout = R.layout.custom_main_progress_dialog;
				
		if (!reCreate && this.progressDialog != null && this.progressDialog.getDialogResourceId() == R.layout.custom_main_progress_dialog) {
			return;
		}
		
		if (this.progressDialog != null && this.progressDialogId != -1) {
			this.progressDialog.remove(this.progressDialogId);
		}
		
		this.progressDialog = new StackedDialogManager(this);
		this.progressDialog.setThemeId(R.style.TransparentProgressDialog);
		
		// login layout when routes were already loaded, first load layout for guests without routes
		Long lastRouteLoad = this.application.dataContext.getLastModified(Route.getLastModifiedEntityName());
		
		if (lastRouteLoad != null) {
			if (reCreate) {
				dialogLayout = R.layout.custom_main_progress_login_dialog;
			}
		} else if (!this.application.isLoggedIn()) {
			dialogLayout = R.layout.custom_main_progress_first_load_dialog;
		}
		
		this.progressDialog.setContentLayoutId(dialogLayout);
	}
	
	/**
	 * Shows at most one overlay, with textResId or the default loading text, and cancelling it
	 * hides it and finishes the activity. Hiding removes the overlay by its id and resets
	 * progressDialogId to -1.
	 */
	private void toggleProgressDialog(boolean show, Integer textResId) {

		if (show) {
			if (this.progressDialogId == -1) {
				this.progressDialogId = this.progressDialog.show(textResId != null ? textResId : R.string.alert_dialog_msg_loading_content, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						setProgressVisible(false);
						finish();
					}
				});
			}			
		} else {
			if (this.progressDialog != null) {
				this.progressDialog.remove(this.progressDialogId);
			}
			
			this.progressDialogId = -1;
		}
		
	}
	
    /**
     * Click handler for the destination buttons: stores the chosen destination's enum ordinal,
     * which updateDestinationLogo maps back. An unmatched view id keeps the previous selection,
     * but the destination menu is still shown.
     */
    public void selectDestination(View view) {
    	
    	int viewId = view.getId();
    	Destination.DestinationEnum selectedDestination = null;
    	
    	if (viewId == R.id.destination_zona_zero) {
    		selectedDestination = Destination.DestinationEnum.ZONA_ZERO;
    		this.setSelectedDestination(selectedDestination.ordinal());
    	} else if (viewId == R.id.destination_somontano) {
    		selectedDestination = Destination.DestinationEnum.SOMONTANO;
    		this.setSelectedDestination(selectedDestination.ordinal());
    	} else if (viewId == R.id.destination_puro_pirineo) {
    		selectedDestination = Destination.DestinationEnum.BTT_PURO_PIRINEO;
    		this.setSelectedDestination(selectedDestination.ordinal());
    	} else if (viewId == R.id.destination_pyrenees) {
    		selectedDestination = Destination.DestinationEnum.PYRENEES_2_VALLES;
    		this.setSelectedDestination(selectedDestination.ordinal());
    	} else if (viewId == R.id.destination_los_valles) {
    		selectedDestination = Destination.DestinationEnum.LOS_VALLES_ON_BIKE;
    		this.setSelectedDestination(selectedDestination.ordinal());
    	}
		
		this.showDestinationMenu();
    }

    /**
     * Click handler for the back view; onBackPressed also calls it with a null view.
     */
    public void exitMainMenu(View view) {
    	this.showMainMenu();
    }
    
	/**
	 * Returns to the destination picker: clears the selection, disables pull-to-refresh, hides the
	 * destination screen buttons, the about bar and the overlay, and reveals the picker only after
	 * the splash time is over.
	 */
	private void showMainMenu() {
		this.setSelectedDestination(Destination.NO_DESTINATION);
		this.setRefreshEnabled(false);
    	this.updateMenuVisibility(true);
    	this.setProgressVisible(false);
    	
		this.runAfterSplash(new AppUtils.GenericHandler() {
			
			@Override
			public void onHandle(Object userData) {
				showMainMenuButtons();
			}
		});
		
	}
	
	/**
	 * Picker screen: title, destination buttons and footer become visible, and the attribution is
	 * hidden.
	 */
	private void showMainMenuButtons() {
		if (this.splashAttributionView != null) {
			this.splashAttributionView.setVisibility(View.INVISIBLE);
		}
		
    	if (this.mainTitleView != null) {
    		this.mainTitleView.setVisibility(View.VISIBLE);
    	}
    	
    	if (this.destinationButtonsBar != null) {
    		this.destinationButtonsBar.setVisibility(View.VISIBLE);
    	}
    	
    	if (this.destinationFooterView != null) {
    		this.destinationFooterView.setVisibility(View.VISIBLE);
    	}
	}
    
	/**
	 * Enables pull-to-refresh and, once the splash time is over, hides the picker buttons and
	 * footer and shows the destination screen.
	 */
	private void showDestinationMenu() {
		this.setProgressVisible(false);
		this.setRefreshEnabled(true);
		this.runAfterSplash(new AppUtils.GenericHandler() {
			
			@Override
			public void onHandle(Object userData) {
				updateMainViewVisibility(true);
				showDestinationScreen();
			}
		});
	}
	
	/**
	 * Destination screen: the title is hidden, the main buttons and back view are shown, and the
	 * about bar appears with the chosen destination's logo.
	 */
	private void showDestinationScreen() {
		
		if (this.splashAttributionView != null) {
			this.splashAttributionView.setVisibility(View.INVISIBLE);
		}
		
		if (this.mainTitleView != null) {
    		this.mainTitleView.setVisibility(View.INVISIBLE);
    	}
    	
    	if (this.mainButtonsBar != null) {
    		this.mainButtonsBar.setVisibility(View.VISIBLE);
    	}
    	
    	if (this.mainMenuBackView != null) {
    		this.mainMenuBackView.setVisibility(View.VISIBLE);
    	}
    	
		if (this.aboutToolBar != null) {
			this.updateDestinationLogo();
			this.aboutToolBar.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Maps the stored ordinal back to its enum value and sets the matching logo; a negative index
	 * or an unmatched value keeps the current image.
	 */
	protected void updateDestinationLogo() {
		int resourceId = -1;
		
		if (this.getSelectedDestination() > -1) {
	    	Destination.DestinationEnum selectedDestination = Destination.DestinationEnum.values()[this.getSelectedDestination()];
	    	
			switch (selectedDestination) {
			case ZONA_ZERO:
				resourceId = R.drawable.logo_zonazero_destination;
				break;
			case SOMONTANO:
				resourceId = R.drawable.logo_guara_somontano_destination;
				break;
			case BTT_PURO_PIRINEO:
				resourceId = R.drawable.logo_puro_pirineo_destination;
				break;
			case PYRENEES_2_VALLES:
				resourceId = R.drawable.logo_pyrenees_2_vallees_destination;
				break;
			case LOS_VALLES_ON_BIKE:
				resourceId = R.drawable.logo_losvallesonbike_destination;
				break;
			default:
				break;
			}
		}
		
		if (resourceId != -1 && logoBanner != null) {
			logoBanner.setImageResource(resourceId);
		}
	}
	
    public boolean isDestinationSelected() {
    	return this.getSelectedDestination() != Destination.NO_DESTINATION;
    }
    
    private void setRefreshEnabled(boolean refreshEnabled) {
    	if (this.swipeRefresh != null) {
			this.swipeRefresh.setEnabled(refreshEnabled);
    	}
    }
    
	/**
	 * Hides the destination picker buttons, and the footer too when resetAbout is true; the title
	 * stays visible.
	 */
	private void updateMainViewVisibility(boolean resetAbout) {
    	if (this.mainTitleView != null) {
    		this.mainTitleView.setVisibility(View.VISIBLE);
    	}
    	
    	if (this.destinationButtonsBar != null) {
    		this.destinationButtonsBar.setVisibility(View.INVISIBLE);
    	}
    	
    	if (resetAbout) {
	    	if (this.destinationFooterView != null) {
	    		this.destinationFooterView.setVisibility(View.INVISIBLE);
	    	}
    	}
	}
    
	/**
	 * Hides the main buttons bar and the back view, and the about bar too when resetAbout is true;
	 * the title stays visible.
	 */
	private void updateMenuVisibility(boolean resetAbout) { 
    	if (this.mainTitleView != null) {
    		this.mainTitleView.setVisibility(View.VISIBLE);
    	}
    	
    	if (this.mainButtonsBar != null) {
    		this.mainButtonsBar.setVisibility(View.INVISIBLE);
    	}
    	
    	if (this.mainMenuBackView != null) {
    		this.mainMenuBackView.setVisibility(View.GONE);
    	}
    	
    	if (resetAbout) {
	    	if (this.aboutToolBar != null) {
	    		this.aboutToolBar.setVisibility(View.INVISIBLE);
	    	}
    	}
	}
	
	/**
	 * Prepares the overlay without showing it, reusing one that already has the default layout.
	 */
	private void showLoadingDialog() {
		this.createProgressDialog(false);
	}
	
	/**
	 * Shows the version-notes dialog once per activity instance when the application asks for it.
	 * The same handler is passed twice to buildMaterialDialog; it stores the inverse of the
	 * don't-show-again box, and if the box is missing the notes are turned off.
	 */
	protected void showNewFeaturesDialog() {
		
		if (!this.newFeaturesShown) {
			
			if (application.getShowVersionNotes()) {
				final View dialogView = getLayoutInflater().inflate(R.layout.version_update_new_features_dialog_content, null);
				
				final AppCompatCheckBox dontShowCheck = (AppCompatCheckBox) dialogView.findViewById(R.id.version_update_new_features_dont_show_again_cb);
				
				GenericHandler confirmHandler = new GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						boolean dontShow = true;
						
						if (dontShowCheck != null) {
							dontShow = dontShowCheck.isChecked();
						}
						
						application.setShowVersionNotes(!dontShow);
					}
				};
				
				String title = getString(R.string.updated_version_new_features_dialog_title);
				
				AppUtils.buildMaterialDialog(this, title, null, confirmHandler, null, null, null, null, null, false, confirmHandler, dialogView);
				
			}
			
			// Marked as shown even when no dialog was needed, so the setting is read only once.
			this.newFeaturesShown = true;
		}
	}
	
    /**
     * Uploads locally pending tracks, then events, then event photos, in sequence, and calls
     * handler when all are done; it returns true when uploads were started. Without a user name
     * only tracks are looked up. When offline or with nothing pending, handler runs at once and
     * false is returned.
     */
    private boolean uploadPendingChanges(final boolean inProgress, final AppUtils.GenericHandler handler) {
    	
    	if (AppUtils.isNetworkAvailable(this)) {
			final String userName = this.application.getUserName() != null ? this.application.getUserName() : "";
    		
			List<Track> pendingTracks = this.application.dataContext.getUserUploadPendingTracks(userName);
			final List<Event> pendingEvents = userName.isEmpty() ? null : this.application.dataContext.getUserUploadPendingEvents(userName);
			final List<EventPhoto> pendingPhotos = userName.isEmpty() ? null : this.application.dataContext.getUserUploadPendingEventPhotos(userName);
			
			if ((pendingTracks != null && !pendingTracks.isEmpty()) || (pendingEvents != null && !pendingEvents.isEmpty()) || (pendingPhotos != null && !pendingPhotos.isEmpty())) {	
				
				uploadTrackList(inProgress, new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						uploadEventList(inProgress, new AppUtils.GenericHandler() {
							@Override
							public void onHandle(Object userData) {
								uploadEventPhotoList(inProgress, new AppUtils.GenericHandler() {
									
									@Override
									public void onHandle(Object userData) {
										if (handler != null) {
											handler.onHandle(null);
										}
									}
								}, pendingPhotos);
							}
						}, pendingEvents);
					}
				}, pendingTracks);
				
				return true;
			}
		}
		
		if (handler != null) {
			handler.onHandle(null);
		}
		
		return false;
	}
    
	private void openUserAccount() {
		Intent intent = new Intent(MainActivity.this, UserAccountActivity.class);
    	startActivity(intent);
	}
	
	private void openUserHistory() {
		Intent intent = new Intent(MainActivity.this, UserHistoryActivity.class);
    	startActivity(intent);
	}
	
	/**
	 * Wraps uploadTrack so handler runs once after the last track; when offline or given an empty
	 * list, it runs at once.
	 */
	public void uploadTrackList(final boolean inProgress, final AppUtils.GenericHandler handler, final List<Track> pendingList) {
		if (AppUtils.isNetworkAvailable(this)) {	
			if (pendingList != null && !pendingList.isEmpty()) {	
					
				uploadTrack(inProgress, pendingList, new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						if (handler != null) {
							handler.onHandle(null);
						}
					}
				});
		
				return;
						
			}
		} 
				
		if (handler != null) {
			handler.onHandle(null);
		}
		
	}
	
	/**
	 * Uploads tracks one at a time, removing each from the front of pendingList before sending it,
	 * so the caller's list shrinks as it goes. Success and error both recurse to the next track;
	 * an empty list or a lost connection ends the recursion with handler.
	 */
	private void uploadTrack(final boolean inProgress, final List<Track> pendingList, final AppUtils.GenericHandler handler) {
		
		if (AppUtils.isNetworkAvailable(this)) {	
			
			if (pendingList != null && !pendingList.isEmpty()) {	
				
				this.currentOperation = RequestUtils.uploadTrack(this, inProgress, this.dialogHelper, this.application.dataContext, this.application.service, 
		    			new AppUtils.GenericHandler() {
		    					
		    				@Override
							public void onHandle(Object userData) {
		    					uploadTrack(inProgress, pendingList, handler);
							}
		    			},
						new AppUtils.GenericHandler() {
		    				
		    				@Override
		    				public void onHandle(Object userData) {
		    					uploadTrack(inProgress, pendingList, handler);
		    				}
		    			},
		    			new AppUtils.GenericHandler() {
							
							@Override
							public void onHandle(Object userData) {
								currentOperation = null;
								finish();
							}
						},
		    
		    			pendingList.remove(0));
				
				return;
			}  
		} 
				
		if (handler != null) {
			handler.onHandle(null);
		}
		
	}
	
	/**
	 * Wraps uploadEventPhoto so handler runs once after the last photo, or at once when offline or
	 * given an empty list.
	 */
	public void uploadEventPhotoList(final boolean inProgress, final AppUtils.GenericHandler handler, final List<EventPhoto> pendingList) {
		if (AppUtils.isNetworkAvailable(this)) {
			if (pendingList != null && !pendingList.isEmpty()) {		
				
				uploadEventPhoto(inProgress, pendingList, new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						if (handler != null) {
							handler.onHandle(null);
						}
					}
				});
					
			
				return;
				
			} 
		}
		
		if (handler != null) {
			handler.onHandle(null);
		}
		
	}
	
	/**
	 * Same one-at-a-time upload as uploadTrack, except it also stops and calls handler when no
	 * user is logged in.
	 */
	private void uploadEventPhoto(final boolean inProgress, final List<EventPhoto> pendingList, final AppUtils.GenericHandler handler) {
		if (AppUtils.isNetworkAvailable(this)) {
			if (this.application.isLoggedIn() && pendingList != null && !pendingList.isEmpty()) {	
				
				this.currentOperation = RequestUtils.uploadEventPhoto(this, inProgress, this.dialogHelper, this.application.dataContext, this.application.service, 
		    			new AppUtils.GenericHandler() {
		    					
		    				@Override
							public void onHandle(Object userData) {
		    					uploadEventPhoto(inProgress, pendingList, handler);
							}
		    			},
						new AppUtils.GenericHandler() {
		    				
		    				@Override
		    				public void onHandle(Object userData) {
		    					uploadEventPhoto(inProgress, pendingList, handler);
		    				}
		    			},
		    			new AppUtils.GenericHandler() {
							
							@Override
							public void onHandle(Object userData) {
								currentOperation = null;
								finish();
							}
						},
		    
		    			pendingList.remove(0));
				
				return;
			}  
		}
				
		if (handler != null) {
			handler.onHandle(null);
		}
		
	}
	
	/**
	 * Wraps uploadEvent so handler runs once after the last event, or at once when offline or
	 * given an empty list.
	 */
	public void uploadEventList(final boolean inProgress, final AppUtils.GenericHandler handler, final List<Event> pendingList) {
		if (AppUtils.isNetworkAvailable(this)) {
			if (pendingList != null && !pendingList.isEmpty()) {		
				
				uploadEvent(inProgress, pendingList, new AppUtils.GenericHandler() {
					
					@Override
					public void onHandle(Object userData) {
						if (handler != null) {
							handler.onHandle(null);
						}
					}
				});
					
			
				return;
				
			}
		} 
		
		if (handler != null) {
			handler.onHandle(null);
		}
		
	}
	
	/**
	 * Uploads events one at a time, only while a user is logged in. The event's id is captured
	 * before sending because its photos are looked up by it once the upload succeeds; those photos
	 * are then saved and uploaded before the next event is sent. An upload error, or a failed
	 * photo save, moves straight on to the next event.
	 */
	final void uploadEvent(final boolean inProgress, final List<Event> pendingList, final AppUtils.GenericHandler handler) {
		if (AppUtils.isNetworkAvailable(this)) {
			if (this.application.isLoggedIn() && pendingList != null && !pendingList.isEmpty()) {	
				final Event event = pendingList.remove(0);
				final Long id = event.id;
				
				this.currentOperation = RequestUtils.uploadEvent(this, inProgress, this.dialogHelper, this.application.dataContext, this.application.service, 
		    			new AppUtils.GenericHandler() {
		    					
		    				@Override
							public void onHandle(Object userData) {
		    					
		    					// The response carries the uploaded event, whose id the photos are
		    					// switched to.
		    					PostEvent.Response eventResponse = (PostEvent.Response)userData;
		    					
		    					List<EventPhoto> eventPhotos = application.dataContext.findEventPhotosByEventId(id);
		    					Long newId = eventResponse.event.id;
		    					
		    					if (eventPhotos != null && !eventPhotos.isEmpty()) {
		    						try {
		    							// photos of the uploaded event point to its new id and become upload pending
		    							for (EventPhoto eventPhoto : eventPhotos) {
		    								eventPhoto.eventId = newId;
		    								eventPhoto.setStatus(2);
		    							}
		    							
		    							application.dataContext.objectSetEventPhoto.addAll(eventPhotos);
		    							application.dataContext.objectSetEventPhoto.save();
		    							
		    							uploadEventPhotoList(inProgress, new AppUtils.GenericHandler() {
											
											@Override
											public void onHandle(Object userData) {
												uploadEvent(inProgress, pendingList, handler);
											}
										}, eventPhotos);
		    						} catch (AdaFrameworkException e) {
		    							e.printStackTrace();
		    							uploadEvent(inProgress, pendingList, handler);
		    						}
		    					} else {
		    					
		    						uploadEvent(inProgress, pendingList, handler);
		    					}
							}
		    			},
						new AppUtils.GenericHandler() {
		    				
		    				@Override
		    				public void onHandle(Object userData) {
		    					uploadEvent(inProgress, pendingList, handler);
		    				}
		    			},
		    			new AppUtils.GenericHandler() {
							
							@Override
							public void onHandle(Object userData) {
								currentOperation = null;
								finish();
							}
						},
		    
		    			event, application.getUserName());
				
				return;
					
			} 
		}
				
		if (handler != null) {
			handler.onHandle(null);
		}
		
	}
}
