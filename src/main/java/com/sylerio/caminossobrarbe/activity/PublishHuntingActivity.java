package com.sylerio.caminossobrarbe.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.CanCreateEvent;
import com.sylerio.caminossobrarbe.api.server.operation.PostEvent;
import com.sylerio.caminossobrarbe.widget.CustomEditText;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * El objetivo de esta actividad (y de sus diálogos asociados) es proporcionar al
 * usuario un interfaz con el formulario que debe rellenar para crear un evento
 * de caza.
 */
public class PublishHuntingActivity extends BaseAppCompatActivity {

	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Seeded from the stored start or end date, so the pickers open on the current value, and
		 * the time picker's default hour and minute also come from it.
		 */
		final Calendar calendar = Calendar.getInstance();

		// True if the selected date corresponds to the end date field
		boolean endDate = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Without arguments, endDate stays false and the picker edits the start date.
			Bundle bundle = getArguments();
			if (bundle != null) {
				endDate = bundle.getBoolean("end_date");
			}
			if (endDate) {
				// Use the current end date
				calendar.setTime(endDate ? PublishHuntingActivity.endDate : PublishHuntingActivity.startDate);
			} else {
				calendar.setTime(startDate);
			}

			// Use the selected date as the default date in the picker
			final int year = calendar.get(Calendar.YEAR);
			// Calendar months are zero-based, the same base that DatePickerDialog expects, so no
			// adjustment is needed.
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
			// The start date is the lower bound, in milliseconds. The picker limits only the day,
			// so an earlier time on the same day is left to setEndDate to correct.
			if (endDate) {
				// Set the min date to show to use the start date
				datePickerDialog.getDatePicker().setMinDate(PublishHuntingActivity.startDate.getTime());
			}

			return datePickerDialog;
		}

		@Override
		public void onDateSet(DatePicker view, final int year, final int month, final int day) {

			// Holds only the picked day until the time is chosen; the stored date is not touched
			// if the time dialog is dismissed.
			final Calendar chosenDate = Calendar.getInstance();
			chosenDate.set(Calendar.YEAR, year);
			chosenDate.set(Calendar.MONTH, month);
			chosenDate.set(Calendar.DAY_OF_MONTH, day);

			TimePickerDialog timePickerDialog = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {

					// Seconds and milliseconds are not reset, so they carry over from the date
					// being edited.
					calendar.set(Calendar.YEAR, chosenDate.get(Calendar.YEAR));
					calendar.set(Calendar.MONTH, chosenDate.get(Calendar.MONTH));
					calendar.set(Calendar.DAY_OF_MONTH, chosenDate.get(Calendar.DAY_OF_MONTH));

					calendar.set(Calendar.HOUR_OF_DAY, hour);
					calendar.set(Calendar.MINUTE, minute);

					boolean isEndDate = endDate;
					Date newDate = calendar.getTime();

					if (isEndDate) {
						setEndDate(newDate);
					} else {
						setStartDate(newDate);
					}
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

			timePickerDialog.show();
		}
	}

	/**
	 * Determines if the data has been modified by the user. This is used to
	 * prompt the user leaving the form without completing it.
	 */
	boolean modified = false;

	/**
	 * Marca los campos obligatorios del layout, modificando su etiqueta para
	 * indicar que se trata de un <em>campo obligatorio</em>.
	 */
	private void markRequiredCaptions() {

		// Each ":" in a caption becomes " (*):", e.g. "Coto:" -> "Coto (*):". Run this once per
		// inflated layout, since a second run adds another marker.
		int[] viewIDs = new int[]{R.id.event_hunting_preserve_caption, R.id.tvStartDate_caption, R.id.tvEndDate_caption, R.id.event_selected_plots_caption};

		for (int viewId : viewIDs) {

			TextView tv = (TextView) findViewById(viewId);
			if (tv != null) {
				String caption = tv.getText().toString();
				caption = caption.replace(":", " (*):");
				tv.setText(caption);
			}
		}
	}

	/**
	 * Checks with the server if the current user is allowed to create the
	 * specified event.
	 * <p>
	 * If the check is successful, the specified task is performed.
	 *
	 * @param event     event creation data
	 * @param onAllowed task to perform after the check has been passed
	 */
	private void checkEventCreation(final Event event, final AppUtils.GenericHandler onAllowed) {

		// 2 SUBTASK definition: handler used when the server reports that the
		// event conflicts with the current user
		final AppUtils.GenericHandler conflictHandler = new AppUtils.GenericHandler() {
			public void onHandle(Object object) {
				AppUtils.showDialogWithTwoButtons(PublishHuntingActivity.this, R.string.dialog_publish_hunting_event_conflict_title,
						R.string.dialog_publish_event_conflict_message, onAllowed, new AppUtils.GenericHandler() {
							public void onHandle(Object object) {
								// Do nothing, just leave the dialog
							}
						}, R.string.button_publish, R.string.cancel_btn);
			}
		};

		// 1. HANDLER definition
		Service.RequestHandler canCreateEventRequestHandler = new Service.RequestHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onError(Object response, int errorCode, String message, Throwable throwable) {

				boolean errorHandled = false;

				// Check if an error 403 (FORBIDDEN) was received
				if (response instanceof CanCreateEvent.Response) {
					// A 403 is treated as a conflict, not a failure: the user may still publish
					// through the conflict dialog, which runs onAllowed.
					if (HttpStatus.FORBIDDEN == ((CanCreateEvent.Response) response).getResponseStatus()) {
						conflictHandler.onHandle(null);
						errorHandled = true;
					}
				}

				if (!errorHandled) {
					// Handle the error without further processing
					AppUtils.showToast(PublishHuntingActivity.this, getString(R.string.event_creation_check_error));
				}
			}

			@Override
			public void onSuccess(Object responseObject) {

				// A null response does nothing at all: no upload and no message.
				if (responseObject != null) {

					CanCreateEvent.Response response = (CanCreateEvent.Response) responseObject;

					try {
						AppUtils.GenericHandler okHandler = onAllowed;
						// A 403 in a successful response is routed to the same conflict dialog as
						// in onError.
						if (HttpStatus.FORBIDDEN == response.getResponseStatus()) {
							okHandler = conflictHandler;
						}

						okHandler.onHandle(null);

					} catch (Exception err) {
						err.printStackTrace();
						AppUtils.showToast(PublishHuntingActivity.this, getString(R.string.event_creation_check_error));
					}
				}
			}
		};

		// 2 SUBTASK definition
		BaseDialogManager dialogManager = new BaseDialogManager(this);
		dialogManager.setDialogClass(CustomMaterialProgressDialog.class);

		// 2 SUBTASK call
		CanCreateEvent.Request request = new CanCreateEvent.Request(event);
		application.service.canCreateEvent(dialogManager, canCreateEventRequestHandler,
				R.string.alert_dialog_msg_checking_event_creation, request);
	}

	/**
	 * Sets the hunting event end date and updates the date view.
	 *
	 * @param selectedDate end date to set
	 */
	private static void setEndDate(Date selectedDate) {
		endDate = selectedDate;
		endDateView.setText(AppUtils.dateTimeFormat.format(endDate));
		// Corrects an end before the start by moving the end to the start. The recursive call then
		// sees end == start and stops. The check is skipped while the start view shows no text.
		if ((startDateView.getText() != null) && (startDateView.getText().toString().trim().length() > 0) && (endDate.before(startDate)))
			setEndDate(startDate); //Set end date to the same value of the start date
	}

	/**
	 * Sets the hunting event start date and updates the date view.
	 *
	 * @param selectedDate start date to set
	 */
	private static void setStartDate(Date selectedDate) {
		startDate = selectedDate;
		startDateView.setText(AppUtils.dateTimeFormat.format(startDate));
		// A start set after the current end drags the end along, e.g. start 10:00 and end 09:00
		// become 10:00 and 10:00. The check is skipped while the end view shows no text.
		if ((endDateView.getText() != null) && (endDateView.getText().toString().trim().length() > 0) && (startDate.after(endDate)))
			setEndDate(startDate); //Set end date to the same value of the start date
	}

	/**
	 * Uploads the specified hunting event data to the server.
	 *
	 * @param event event data to upload
	 */
	private void uploadEvent(final Event event) {

		// Upload the event creation data.
		//
		// 1. HANDLER definition
		// 2. SUBTASK call
		Service.RequestHandler postEventRequestHandler = new Service.RequestHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onError(Object response, int errorCode, String message, Throwable throwable) {
				// Handle the error without further processing
				AppUtils.showToast(PublishHuntingActivity.this, getString(R.string.event_creation_error));
			}

			@Override
			public void onSuccess(Object responseObject) {

				// A null response does not finish the activity, so the user stays on the form.
				if (responseObject != null) {

					// Indicate the main activity that data must be refreshed
					application.setUpdateCommonDataOnMain(true);

					PostEvent.Response response = (PostEvent.Response) responseObject;

					// Local storage is marked as created by this user and updated. A save failure
					// is only logged; the success message and finish still follow.
					try {
						response.event.createdBy = application.getUserName();
						response.event.updated=Boolean.TRUE;
						application.dataContext.objectSetEvent.save(response.event);
					} catch (AdaFrameworkException e) {
						e.printStackTrace();
					}

					AppUtils.showToast(PublishHuntingActivity.this, getString(R.string.event_hunting_creation_ok));

					// Set the return value to indicate the event view that it
					// should be refreshed
					setResultOk(true);

					PublishHuntingActivity.this.finish();
				}
			}
		};

		BaseDialogManager dialogManager = new BaseDialogManager(this);
		dialogManager.setDialogClass(CustomMaterialProgressDialog.class);

		// 2. SUBTASK call
		PostEvent.Request request = new PostEvent.Request(event);
		application.service.postEvent(dialogManager, postEventRequestHandler, R.string.alert_dialog_msg_uploading_event, request);

	}

	/**
	 * Determines if all the mandatory fields have been completed
	 */
	private boolean isFormComplete() {

		// The description is optional; only the dates, the preserve and at least one plot are
		// required.
		if (startDateView.getText().toString().trim().isEmpty()) {
			return false;
		}

		if (endDateView.getText().toString().trim().isEmpty()) {
			return false;
		}

		if (preserveView.getText().toString().trim().isEmpty()) {
			return false;
		}

		if ((selectedPlots == null) || (selectedPlots.isEmpty()))
			return false;

		return true;
	}

	/**
	 * Activity for result request and results' codes
	 */
	public enum ACTIVITY_FOR_RESULT_REQUEST_CODES {
		/**
		 * Utilizado para capturar el resultado del diálogo para seleccionar
		 * coto ({@link #preserveView}) o tramo ( {@link #plotsView} ) en un
		 * evento de caza
		 */
		CREATE_EVENT_FILTER_SELECTION
	}

	/**
	 * Cancela la creación del evento, abandonando la actividad, después de
	 * confirmar con el usuario que ésa es la opción deseada.
	 */
	public void confirmExit() {

		confirmDiscard(new AppUtils.GenericHandler() {

			@Override
			public void onHandle(Object object) {
				finish();
			}
		});
	}

	/**
	 * Prompts the user to confirm discarding the event creation. If no modification
	 * has been made, the activity is finished without any confirmation.
	 *
	 * @param onDiscard handler to run after discarding the event, can be null
	 */
	public void confirmDiscard(final AppUtils.GenericHandler onDiscard) {
		// With no modification the activity finishes directly, and onDiscard is not run.
		if (modified) {
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
					.contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text)
					.neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text)
					.title(R.string.activity_create_event_cancel_dialog_title)
					.content(R.string.activity_create_event_cancel_creation_message)
					.positiveText(R.string.activity_create_event_discard_btn)
					.negativeText(R.string.activity_create_event_cancel_btn)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							// The dialog is dismissed before onDiscard runs, so the handler can
							// finish the activity.
							super.onPositive(dialog);
							dialog.dismiss();

							if (onDiscard != null) {
								onDiscard.onHandle(null);
							}
						}
					});
			AppUtils.applyDialogButtonColors(builder);
			MaterialDialog dialog = builder.build();
			// Outside taps do not dismiss the prompt, so leaving needs an explicit choice.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			finish();
		}
	}

	HashMap filterValues;

	/**
	 * Request the specified option from the filter values hashmap
	 *
	 * @param filterType one of the type of filter provided by all filter values
	 *                   activities
	 * @return specified filter type
	 */
	protected String getFilterValue(final String filterType) {

		// Returns null when the type is absent, and "" when the stored value is the selection
		// prompt, so the selector gets no preselection.
		String filterValue = null;

		// If the option is contained in the hashmap, we check it the the value is a selection prompt
		// or a simple option value. In the former case we clean it
		if ((filterValues != null) && (filterValues.containsKey(filterType))) {
			filterValue = (String) filterValues.get(filterType);

			if (filterValue.equals(getString(R.string.event_type_select_option))) {
				filterValue = "";
			}
		}

		return filterValue;
	}

	/**
	 * Runs the activity to select the specified filter
	 *
	 * @param viewId filter view identifier
	 * @param values possible values to select, can be null
	 */
	public void openFilterSelector(int viewId, String[] values) {

		// Select parameter value according the specified selector view
		String filterValue = null;

		// The field and its caption open the same selector; any other view id is ignored.
		switch (viewId) {
			case R.id.event_hunting_preserve:
			case R.id.event_hunting_preserve_caption:
				filterValue = "preserve_filter";
				break;
			case R.id.event_selected_plots:
			case R.id.event_selected_plots_caption:
				filterValue = "plots_filter";
				break;
		}

		// Run the filter selector (if apply)
		if (filterValue != null) {

			Intent intent = new Intent();
			intent.setClass(this, PublishEventFilterSelectorActivity.class);

			// Pass selected value as parameter
			intent.putExtra(filterValue, getFilterValue(filterValue));

			// If specified, add the array of possible values
			if (values != null) {
				intent.putExtra("values_array_param", values);
			}

			// Start the activity and wait (waiting for result) for the associated activity.
			startActivityForResult(intent, ACTIVITY_FOR_RESULT_REQUEST_CODES.CREATE_EVENT_FILTER_SELECTION.ordinal());
		}
	}

	/**
	 * Message to show to the user in case of error
	 */
	protected int errorMessageId = R.string.error_msg_load_info;

	/**
	 * Closes the activity due to an error
	 */
	public void exitWithError() {

		AppUtils.showToastResource(this, errorMessageId);

		// Force a garbage collector execution to free memory and avoid possible
		// out of memory problems
		System.gc();

		// Close the activity with an error condition
		finish();
	}

	/**
	 * Indicates whether the result has already been set
	 */
	boolean resultSent = false;
	boolean resultOk = false;

	/**
	 * Set the OK result to return from this activity
	 *
	 * @param isOk
	 */
	public void setResultOk(boolean isOk) {
		resultOk = isOk;
	}

	/**
	 * Actually sends the result to the invoker class
	 */
	protected void sendResult() {
		// Only the first call sets the result. Later finish() calls keep the value sent first.
		if (!resultSent) {
			resultSent = true;
			Intent returnIntent = new Intent();
			setResult(resultOk ? RESULT_OK : RESULT_CANCELED, returnIntent);
		}
	}

	/**
	 * Indicates the filter value to apply from the filter values activities
	 *
	 * @param filterType    filter type to apply
	 * @param selectedValue value to selected
	 * @param update        indicate if the current filter interface must be
	 *                      updated
	 */
	protected void putFilterValue(final String filterType, final String selectedValue, final boolean update) {
		// filterValues is assigned at the end of onCreate, so this must not run before then.
		filterValues.put(filterType, selectedValue);
		if (update) {
			applyFilter(filterType, selectedValue);
		}
	}

	/**
	 * The view is used to review and/or select a preserve for this event
	 */
	TextView preserveView;

	/**
	 * List of preserve alphabetically ordered
	 */
	List preserveNames;

	/**
	 * The view is used to review and/or select plots for this event
	 */
	TextView plotsView;

	/**
	 * Map relating plots with their preserve
	 */
	Map plotsByPreserve;

	/**
	 * List of selected plots for this event (a plot collection between
	 * {@link #selectedPlotNames} and {@link #plotsByPreserve} )
	 */
	List selectedPlots;

	/**
	 * List of plot names of the selected preserve, headed by the "no value" option
	 */
	List selectedPlotNames;

	/**
	 * Apply the specified filter to the current associated view
	 *
	 * @param filterType    filter type
	 * @param selectedValue filter selected value
	 */
	public void applyFilter(String filterType, String selectedValue) {
		switch (filterType) {
			case "preserve_filter":
				if (preserveView != null) {
					preserveView.setText(selectedValue);

					// Fill the plot selection view clearing the lists of selected
					// plots
					selectedPlots.clear();
					selectedPlotNames.clear();
					String defaultValue = getString(R.string.no_value);

					// Clear the plot view, the user must select the plots for
					// the selected preserve
					if (plotsView != null) {
						plotsView.setText(defaultValue);

						List plots = (List) plotsByPreserve.get(selectedValue);
						// A preserve without plots leaves selectedPlotNames empty; the plots view
						// click then does nothing.
						if (plots == null) return;
						for (Plot plot : (List<Plot>) plots) {
							selectedPlotNames.add(plot.name);
						}
						// The "no value" entry is placed at index 0, after the names, so each
						// plot's index is its name index minus one.
						selectedPlotNames.add(0, defaultValue);
					}
				}
				break;

			case "plots_filter":
				if ((preserveView != null) && (plotsView != null)) {

					selectedPlots.clear();
					// Choosing "no value" leaves the selection empty and shows that text.
					if (!selectedValue.equals(getString(R.string.no_value))) {

						String preserveName = preserveView.getText().toString();
						List plots = (List) plotsByPreserve.get(preserveName);
						if (plots == null) return;
						if ((selectedPlotNames == null) || (selectedPlotNames.isEmpty())) return;

						// The selector joins multiple names with "###". Index 0 of
						// selectedPlotNames is "no value", so names ["none","A","B"] and "B" give
						// plots.get(1). Both lists come from the same sorted plot list.
						for (String plotName : selectedValue.split("###")) {
							selectedPlots.add(plots.get(selectedPlotNames.indexOf(plotName.trim()) - 1));
						}

					}

					// Update the plot view
					selectedValue = selectedValue.replaceAll("###", ", ");
					plotsView.setText(selectedValue);
				}
				break;
		}

	}

	/**
	 * Called when the activity is closed. We want to ensure the result is sent to
	 * the invoker class. To perform this action, an specific method is executed
	 */
	@Override
	public void finish() {
		sendResult();
		super.finish();
	}

	CustomEditText edit_description;
	private Application application;

	static Date startDate;
	static TextView startDateView;

	static Date endDate;
	static TextView endDateView;

	/**
	 * Dialog used to show messages while loading the data
	 */
	MaterialDialog dialog = null;

	/**
	 * Callback invoked by the activity to update the interface with the data
	 * selected by the user
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Get request code
		ACTIVITY_FOR_RESULT_REQUEST_CODES reqCode = ACTIVITY_FOR_RESULT_REQUEST_CODES.values()[requestCode];
		String type = null;
		switch (reqCode) {
			case CREATE_EVENT_FILTER_SELECTION:

				// Select filter type according to the result value returned
				// by the filter selector
				switch (resultCode) {
					case 97:
						type = "preserve_filter";
						break;

					case 96:
						type = "plots_filter";
						break;
				}

				// Update the associated view and internally the listeners for
				// the specified value
				if ((type != null) && (data.hasExtra(type))) {
					String value = (String) data.getExtras().get(type);
					// An empty or missing value keeps the previous selection.
					if ((value != null) && (!value.isEmpty())) {
						putFilterValue(type, value, true);
					}
				}
				break;
		}
	}

	/**
	 * Called when the user finishes the activity by using the system back button
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * Called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_hunting_form);

			// Use the toolbar as the action bar
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			AppUtils.setBackNavigationIcon(toolbar);

			TextWatcher watcher = new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			};

			application = (Application) getApplication();

			// Hide the soft keyboard when the description editing is done
			TextView.OnEditorActionListener ecclis = new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The action id is masked because it may carry IME flags. Returning false lets
					// the default handling still run.
					if (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE)) {
						View view = getCurrentFocus();
						if (view != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
						v.clearFocus();
					}
					return false;
				}
			};

			edit_description = findViewById(R.id.edit_event_description);
			edit_description.addTextChangedListener(watcher);
			edit_description.setOnEditorActionListener(ecclis);

			edit_description.setOnKeyPreImeAction(new AppUtils.GenericHandler() {
				@Override
				public void onHandle(Object object) {
					KeyEvent event = (KeyEvent) object;
					// Only the key release clears focus, so each press acts once.
					if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
							(event.getAction() == KeyEvent.ACTION_UP)) {
						edit_description.clearFocus();
					}
				}
			});

			//Set the start and end date to current datetime
			startDateView = (TextView) findViewById(R.id.tvStartDate);
			// The dates are shared through static fields because the static DatePickerFragment has
			// no reference to the activity.
			startDate = new Date();

			endDateView = (TextView) findViewById(R.id.tvEndDate);
			endDate = new Date();

			// This local map is published to the field only at the end of onCreate.
			HashMap filterValues = new HashMap();

			// Group the plots by their hunting preserve
			plotsByPreserve = new HashMap();

			List<Plot> plots = application.dataContext.getPlots();
			for (Plot plot : plots) {
				String huntingPreserve = plot.huntingPreserveName;
				if (huntingPreserve != null) {
					List preserve = (List) plotsByPreserve.get(huntingPreserve);
					if (preserve == null) {
						preserve = new ArrayList();
						plotsByPreserve.put(huntingPreserve, preserve);
					}

					// Add the plot to the preserve plots list
					preserve.add(plot);
					// Sorting after every insert keeps each preserve's list ordered;
					// selectedPlotNames is built from this order and relies on it.
					Collections.sort(preserve);
				}
			}

			// Sorted list of preserve names
			preserveNames = new ArrayList();
			preserveNames.addAll(plotsByPreserve.keySet());
			Collections.sort(preserveNames);
			final String[] preserveNameArray = new String[preserveNames.size()];
			preserveNames.toArray(preserveNameArray);

			preserveView = (TextView) findViewById(R.id.event_hunting_preserve);
			preserveView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					// With no preserves, the selector is not opened.
					if (preserveNameArray.length == 0) return;

					openFilterSelector(view.getId(), preserveNameArray);
				}
			});

			// Initialize the plots view
			selectedPlots = new ArrayList();
			selectedPlotNames = new ArrayList();

			plotsView = (TextView) findViewById(R.id.event_selected_plots);
			plotsView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// The list is empty until a preserve with plots is chosen.
					if (selectedPlotNames.isEmpty()) return;

					final String[] plotNames = new String[selectedPlotNames.size()];
					selectedPlotNames.toArray(plotNames);
					openFilterSelector(v.getId(), plotNames);
				}
			});

			this.filterValues = filterValues;

			markRequiredCaptions();

		} catch (OutOfMemoryError err) {
			err.printStackTrace();
			// Running out of memory while building the form closes the activity with a message
			// instead of crashing.
			exitWithError();
		}

	}

	@Override
	protected void onDestroy() {
		application = null;
		// The static fields would otherwise keep this activity's views reachable after it is
		// destroyed.
		startDateView = null;
		endDateView = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmExit();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up the new hunting event with the information provided by the user and uploads
	 * it to server.
	 * <p>
	 * If the server responds that the user is allowed to create the event, the event
	 * is uploaded.
	 */
	public void publishEvent(final View view) {

		// Check if we have a internet connection
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showNoConnectionAlert(this);
		} else if (!isFormComplete()) {
			AppUtils.showMessageDialog(this, getString(R.string.alert_dialog_error_title), getString(R.string.alert_dialog_error_form_incomplete));
		} else {

			// Recover the event creation data form the current dialog
			Event event = new Event();
			event.setUploadPending(true);
			event.closesRoute = event.isHunting = Boolean.TRUE;
			event.setEventStatus(Event.EventStatusEnum.APPROVED.name());

			// The event name includes the preserve of the first of the selected plots
			event.namesEs = getString(R.string.event_hunting_name_default);
			// The event name gets the preserve of the first selected plot, e.g. default name + "
			// (Coto X)".
			if ((selectedPlots != null) && (!selectedPlots.isEmpty())) {
				Plot p = (Plot) selectedPlots.get(0);
				if (p != null) {
					if (p.huntingPreserveName != null) {
						event.namesEs += " (" + p.huntingPreserveName + ")";
					}
				}
			}

			event.setLocalDescription(edit_description.getText().toString());

			event.setJSONStartDate(ApiUtils.formatIsoUtcDate(startDate));
			event.setJSONEndDate(ApiUtils.formatIsoUtcDate(endDate));

			// Set the array of plot identifier
			Long[] selectedPlotIds = new Long[selectedPlots.size()];
			int counter = 0;
			Iterator itPlots = selectedPlots.iterator();
			while (itPlots.hasNext()) {
				selectedPlotIds[counter++] = ((Plot) itPlots.next()).id;
			}
			event.setJSONPlotIds(selectedPlotIds);

			// Perform the event creation process, set a handler to upload the
			// data in case the event may be created
			checkEventCreation(event, new AppUtils.GenericHandler() {
				@Override
				public void onHandle(final Object object) {
					uploadEvent(event);
				}
			});
		}
	}

	/**
	 * Invoked when the end date requirement dialog is required
	 *
	 * @param view view where the event was triggered
	 */
	public void showEndDatePickerDialog(View view) {
		DatePickerFragment fragment = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("end_date", true);
		fragment.setArguments(bundle);

		fragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Invoked when the start date requirement dialog is required
	 *
	 * @param view view where the event was triggered
	 */
	public void showStartDatePickerDialog(View view) {
		DatePickerFragment fragment = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putBoolean("end_date", false);
		fragment.setArguments(bundle);

		fragment.show(getSupportFragmentManager(), "datePicker");
	}
}
