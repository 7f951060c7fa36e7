/*
 * Shows a form that either registers a new account or edits the logged-in user's profile. Which
 * one depends on whether the starting intent carries a "register_user" extra. onCreate builds the
 * spinners and loads the country list from a raw CSV resource through CSVFile; in edit mode it
 * then fills the fields from the last logged user through populateForm. The register and update
 * buttons both go through validateForm, then buildUser turns the widgets into a User that is sent
 * through app.service, whose callbacks show the outcome and close the screen. The birth date and
 * its label live in static fields so the static DatePickerFragment can read and set them, and
 * pendingOperation keeps the latest request so onDestroy can detach it.
 */
package com.sylerio.caminossobrarbe.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.model.entities.Zone;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetZones;
import com.sylerio.caminossobrarbe.api.server.operation.Operation;
import com.sylerio.caminossobrarbe.api.server.operation.RegisterUser;
import com.sylerio.caminossobrarbe.api.server.operation.UpdateUser;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import config.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The gender and autonomous-community spinners start with an empty placeholder at position 0, and
 * several methods shift positions by one depending on whether that placeholder has already been
 * removed.
 */
public class UserAccountActivity extends BaseAppCompatActivity {

    private static final String LogTag = "UserAccountActivity";
    EditText usernameField;
    EditText passwordField;
    EditText confirmPasswordField;
    /**
     * Selects the country CSV name column used for display: 0 Spanish, 1 English, 2 French. It is
     * set in onCreate from the default locale and read by CountryAdapter.getItem.
     */
    static int languageIndex;

    /**
     * Holds the latest request started through app.service; registration, update and fetchZones
     * each overwrite it, and onDestroy unattaches it.
     */
    Operation pendingOperation;

    CheckBox acceptTermsCheckBox;
    ScrollView formScrollView;
    View termsLayout;

    EditText emailField;

    Spinner ccaaSpinner, countrySpinner, genderSpinner;

    EditText firstNameField;

    EditText lastNameField;
    EditText phoneField;

    /**
     * These are static so the static DatePickerFragment and the static setBirthDate can reach them
     * without an activity reference; setBirthDate needs birthDateView assigned in onCreate first.
     */
    static TextView birthDateView;
    static Date birthDate;

    Application app;

    BaseDialogManager progressDialog;
    /**
     * Holds the id returned by progressDialog.show for the one progress dialog this screen tracks,
     * or null when none is tracked.
     */
    Integer pendingDialogId = null;
    CountryAdapter countryAdapter;
    ArrayAdapter genderAdapter, ccaaAdapter;
    /**
     * Holds the parsed country rows in file order; country spinner positions index straight into
     * this list, and CountryAdapter reads the same list object.
     */
    List<Country> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setBackNavigationIcon(toolbar);

        app = (Application) getApplication();

        // Progress dialogs are shown through this manager as CustomMaterialProgressDialog
        // instances, and each show returns an id that is later passed to remove.
        progressDialog = new BaseDialogManager(this);
        progressDialog.setDialogClass(CustomMaterialProgressDialog.class);

        // Setup user fields
        usernameField = findViewById(R.id.edit_user_username);
        passwordField = findViewById(R.id.edit_user_password);
        confirmPasswordField = findViewById(R.id.edit_user_confirm_password);
        emailField = findViewById(R.id.edit_user_email);

        // Setup Gender spinner
        genderSpinner = findViewById(R.id.user_spinner_gender);
        List<String> items = new ArrayList<>();
        // Position 0 is an empty placeholder, so a user with no stored gender shows a blank
        // choice; populateForm removes it once a real value is set or picked.
        items.add(0, "");
        items.addAll(Arrays.asList(getResources().getStringArray(R.array.user_gender_values)));

        genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setSelection(0);

        birthDateView = findViewById(R.id.tvBirthDate);
        birthDate = null;

        // Each line of this resource is read as five comma-separated fields; see
        // CSVFile.readCountries.
        InputStream inputStreamCountries = getResources().openRawResource(R.raw.iso_countries);
        CSVFile file = new CSVFile(inputStreamCountries);

        countries = file.readCountries();

        String language = Locale.getDefault().getLanguage();
        // French picks the third name column and English the second; every other language falls
        // back to the first, Spanish, column.
        if (language.equals(Locale.FRENCH.getLanguage())) languageIndex = 2;
        else if (language.equals(Locale.ENGLISH.getLanguage())) languageIndex = 1;
        else languageIndex = 0;

        ccaaSpinner = findViewById(R.id.user_spinner_ccaa);
        items = new ArrayList<>();
        items.add(0, "");
        items.addAll(Arrays.asList(getResources().getStringArray(R.array.user_ccaa_values)));

        ccaaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        ccaaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ccaaSpinner.setAdapter(ccaaAdapter);
        ccaaSpinner.setSelection(0);

        countrySpinner = findViewById(R.id.user_spinner_country);
        countryAdapter = new CountryAdapter(this, android.R.layout.simple_spinner_item, countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        // The autonomous-community row is visible only while Spain is selected; position maps
        // directly into countries because CountryAdapter has one row per list element.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout ccaaLayout = UserAccountActivity.this.findViewById(R.id.user_ccaa_layout);
                if (ccaaLayout != null) ccaaLayout.setVisibility(countries.get(position).isSpain() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The default selection is the first row whose ISO code is "ES"; if there is none, the
        // spinner stays at position 0. In edit mode populateForm may replace this with the stored
        // country.
        int index = 0;
        for (Country country : countries) {
            if (country.isSpain()) {
                countrySpinner.setSelection(index);
                break;
            }
            index++;
        }

        formScrollView = findViewById(R.id.user_form);
        termsLayout = findViewById(R.id.user_register_terms_layout);

        // Setup extra field
        firstNameField = findViewById(R.id.edit_user_firstname);
        lastNameField = findViewById(R.id.edit_user_lastname);
        phoneField = findViewById(R.id.edit_user_telephone);

        // Omit non-symbolic +
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable v) {
                    // The listener is detached while the text is rewritten, because clear and
                    // append would otherwise trigger afterTextChanged again and recurse.
                    phoneField.removeTextChangedListener(this);
                    String newText = v.toString();
                    // Only a leading plus survives: "+34+600" becomes "+34600" and "600+1" becomes
                    // "6001".
                    boolean symbolicPlus = newText.startsWith("+");
                    newText = newText.replace("+", "");
                    if (symbolicPlus) newText = "+" + newText;
                    v.clear();
                    v.append(newText);
                    phoneField.addTextChangedListener(this);
            }
        });

        // Check if this activity is for registration purpose
        if (getIntent().hasExtra("register_user")) {
            setTitle(R.string.menu_user_register_title);

            // Enable register button
            findViewById(R.id.activity_register_button).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_account_buttons).setVisibility(View.GONE);

            // Set terms link
            findViewById(R.id.user_register_terms_layout).setVisibility(View.VISIBLE);

            TextView termsLabel = (TextView) findViewById(R.id.user_register_accept_terms_label);
            if (termsLabel != null) {
                // The terms message is a format string whose placeholder receives base_url; it is
                // then rendered as HTML, and LinkMovementMethod makes its link respond to taps.
                termsLabel.setText(AppConfig.fromHtml(String.format(getString(R.string.dialog_terms_msg), getString(R.string.base_url))));
                termsLabel.setMovementMethod(LinkMovementMethod.getInstance());
                termsLabel.setFocusable(false);
                termsLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        termsLabel.clearFocus();
                    }
                });
            }

            // This is only assigned in registration mode; in edit mode the field stays null, which
            // checkTermsAccepted treats as not accepted.
            acceptTermsCheckBox = findViewById(R.id.user_register_accept_terms_cb);

            } else {
                // Enable optional fields
                View view = findViewById(R.id.user_optional_fields);
                // The optional-field block is shown only in edit mode, the only mode in which
                // buildUser(true) reads those widgets back.
                if (view != null) view.setVisibility(View.VISIBLE);

                // Hide register button and show account buttons
                findViewById(R.id.activity_register_button).setVisibility(View.GONE);
                findViewById(R.id.activity_account_buttons).setVisibility(View.VISIBLE);

                // Cannot edit name field
                usernameField.setEnabled(false);

                // Refresh form values
                populateForm(false);
            }

        // Runs in both modes, after the layout is set, and rewrites the colons of the mandatory
        // labels.
        markMandatoryLabels();
    }

    @Override
    protected void onDestroy() {

        usernameField = null;
        passwordField = null;
        confirmPasswordField = null;
        emailField = null;
        acceptTermsCheckBox = null;
        formScrollView = null;
        termsLayout = null;
        genderSpinner = null;
        birthDateView = null;
        birthDate = null;
        // Clearing also empties the list CountryAdapter reads, since both refer to the same
        // object.
        if (countries != null) countries.clear();
        countries = null;
        countrySpinner = null;
        countryAdapter = null;
        ccaaSpinner = null;
        firstNameField = null;
        lastNameField = null;
        phoneField = null;
        app = null;
        // A request still running reports to no handler, so none of them reads the fields
        // cleared here.
        if (pendingOperation != null) pendingOperation.unattach();
        pendingOperation = null;
        progressDialog = null;
        pendingDialogId = null;
        genderAdapter = null;
        ccaaAdapter = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Bound to the register button. Terms are checked before the form, and && stops at the first
     * failure, so only one alert appears. The progress dialog is removed as soon as
     * sendRegistration returns, not when the server answers.
     */
    public void registerUser(View view) {

        // Check if user has accepted the terms
        if (checkTermsAccepted() && validateForm()) {

            // Show progress dialog
            showProgress(R.string.alert_dialog_msg_signing_up);

            // Send request to server
            sendRegistration(buildUser(false));

            // Cancel progress dialog
            cancelPendingRequest();
        }
    }

    /**
     * Returns false when the checkbox is unchecked or absent (edit mode); in that case it first
     * scrolls to the terms block and shows an alert.
     */
    private boolean checkTermsAccepted() {

        boolean accepted = (acceptTermsCheckBox != null && acceptTermsCheckBox.isChecked());

        if (!accepted) {
            scrollToView(termsLayout);
            AppUtils.showAlertDialog(this, R.string.alert_dialog_registration_title, R.string.alert_dialog_registration_msg_accept_terms);
        }

        return accepted;
    }

    /**
     * Builds the callbacks for the register call and stores the operation in pendingOperation.
     * onStart finishes this activity; success shows a confirmation dialog whose OK button calls
     * closeScreen, and failure maps the server's wrongField to a specific message.
     */
    private void sendRegistration(User user) {

        Service.RequestHandler handler = new Service.RequestHandler() {

            @Override
            public void onStart() {

                UserAccountActivity.this.finish();
            }

            @Override
            public void onSuccess(Object data) {

                AppUtils.GenericHandler closeHandler  = new AppUtils.GenericHandler() {

                    @Override
                    public void onHandle(Object data) {

                        // Close activity
                        UserAccountActivity.this.closeScreen();
                    }
                };

                AppUtils.showDialogWithTwoButtons(UserAccountActivity.this, R.string.dialog_registration_title, R.string.dialog_registration_msg, closeHandler, null, android.R.string.ok, null);
            }

            @Override
            public void onError(Object data, int errorCode, String errorMessage, Throwable errorThrowable) {

                if (errorThrowable != null) {
                    Log.e(LogTag, errorThrowable.getMessage(), errorThrowable);
                } else if (errorMessage != null) {
                    Log.e(LogTag, errorMessage);
                }

                int messageResourceId = R.string.msg_error_post_user_request;

                try {
                    if (data != null) {
                        // A response whose wrongField is "login" or "email", in any case, picks
                        // the matching message. Anything else keeps the generic error, including
                        // data of another type, whose failed cast lands in the empty catch.
                        RegisterUser.Response response = (RegisterUser.Response) data;

                        if ("login".equalsIgnoreCase(response.wrongField)) {
                            messageResourceId = R.string.msg_error_post_user_request_login;
                        } else if ("email".equalsIgnoreCase(response.wrongField)) {
                            messageResourceId = R.string.msg_error_post_user_request_email;
                        }
                    }
                } catch (Exception e) {
                }

                AppUtils.showDialogWithTwoButtons(UserAccountActivity.this, R.string.alert_dialog_error_title, messageResourceId, null, null, android.R.string.ok, null);
            }
        };

        pendingOperation = app.service.registerUser(null, handler, R.string.alert_dialog_msg_signing_up,
                user);
    }

    /**
     * Bound to the account update button; nothing is sent when validateForm shows an alert and
     * returns false.
     */
    public void updateUser(View view) {

        // Check the form fields
        if (validateForm()) {

            // Send request to server
            sendUserUpdate(buildUser(true));
        }
    }

    /**
     * The progress dialog is shown before the request and removed in every callback path. On
     * success the app is told through setUpdateUserOnMain and the screen closes; on error only an
     * "email" wrongField gets its own message.
     */
    private void sendUserUpdate(User user) {

        showProgress(R.string.alert_dialog_msg_updating_user);

        Service.RequestHandler handler = new Service.RequestHandler() {

            @Override
            public void onStart() {

                cancelPendingRequest();
                UserAccountActivity.this.finish();
            }

            @Override
            public void onSuccess(Object data) {

                AppUtils.showToastResource(UserAccountActivity.this, R.string.user_update_ok);

                app.setUpdateUserOnMain();

                UserAccountActivity.this.cancelPendingRequest();
                UserAccountActivity.this.closeScreen();
            }

            @Override
            public void onError(Object data, int errorCode, String errorMessage, Throwable errorThrowable) {

                if (errorThrowable != null) {
                    Log.e(LogTag, errorThrowable.getMessage(), errorThrowable);
                } else if (errorMessage != null) {
                    Log.e(LogTag, errorMessage);
                }

                int messageResourceId = R.string.alert_dialog_error_update;

                try {
                    if (data != null) {
                        UpdateUser.Response response = (UpdateUser.Response) data;

                        if ("email".equalsIgnoreCase(response.wrongField)) {
                            messageResourceId = R.string.msg_error_post_user_request_email;
                        }
                    }
                } catch (Exception e) {
                }

                UserAccountActivity.this.cancelPendingRequest();
                AppUtils.showDialogWithTwoButtons(UserAccountActivity.this, R.string.alert_dialog_error_title, messageResourceId, null, null, android.R.string.ok, null);
            }
        };

        pendingOperation = app.service.updateUser(null, handler, R.string.alert_dialog_msg_updating_user,
                user);
    }

    /**
     * Asks for confirmation first; only the OK handler logs out and closes the screen, and the
     * cancel handler does nothing.
     */
    public void logoutUser(View view) {

        AppUtils.GenericHandler okHandler = new AppUtils.GenericHandler() {

            @Override
            public void onHandle(Object data) {

                // Logout
                app.logout();

                // Close the screen
                UserAccountActivity.this.closeScreen();
            }
        };

        AppUtils.GenericHandler cancelHandler = new AppUtils.GenericHandler() {

            @Override
            public void onHandle(Object data) {
            }
        };

        AppUtils.showDialogWithTwoButtons(this, R.string.alert_dialog_logout_title, R.string.alert_dialog_logout_msg, okHandler, cancelHandler, null, null);
    }

    private void closeScreen() {

        this.finish();
    }

    /**
     * Scroll view to put specific view at top.
     *
     * @param view the view to scroll to
     */
    private void scrollToView(final View view) {
        // Posting runs the scroll on a later pass of the UI message queue, after pending layout,
        // so getBottom returns a measured value; the target's bottom edge is used as the y offset.
        if (formScrollView != null && view != null) {
            formScrollView.post(new Runnable() {
                public void run() {
                    formScrollView.smoothScrollTo(0, view.getBottom());
                }
            });
        }
    }

    /**
     * Fills the form from the last logged user in dataContext, and must run after the spinners,
     * adapters and countries are set up in onCreate. A null stored password is taken from
     * app.service, and the same value fills both password fields so validateForm's match check
     * passes untouched.
     */
    private void populateForm(boolean update) {

        User lastUser = app.dataContext.getLastLoggedUser();

        usernameField.setText(lastUser.login);

        if (lastUser.password == null) lastUser.password = app.service.getPassword();

        passwordField.setText(lastUser.password);
        confirmPasswordField.setText(lastUser.password);
        emailField.setText(lastUser.email);

        final String noneOption = "";

        // Update gender
        Integer gender = lastUser.gender;
        boolean genderSelected = false;

        // Only values inside GenderEnum's ordinal range select an entry. The placeholder is
        // removed first, and any in-range value other than MALE gets the female label.
        if (gender != null && (gender >= 0) && (gender < User.GenderEnum.values().length)) {

            genderAdapter.remove(noneOption);

            String genderDescription = getString(lastUser.gender == User.GenderEnum.MALE.ordinal() ? R.string.user_label_gender_male : R.string.user_label_gender_female);

            // Select gender
            for (int i = 0; i < genderSpinner.getAdapter().getCount(); i++) {
                if (genderDescription.equals(genderSpinner.getAdapter().getItem(i))) {
                    genderSpinner.setSelection(i);
                    genderSelected = true;
                    break;
                }
            }
        }

        // If no gender is selected, remove the empty option once one is picked
        if (!genderSelected) {
            // Installed only when nothing was selected. The first pick of a real entry removes the
            // placeholder, which moves every entry up one, so the selection is set to position - 1
            // to keep the same item: picking position 2 ends with position 1 selected. The
            // getItem(0) check makes this happen once.
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0 && genderAdapter.getItem(0).equals(noneOption)) {
                        genderAdapter.remove(noneOption);
                        genderSpinner.setSelection(position - 1);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }

        // Update birth date
        Date birthDate = lastUser.birthDate;

        if (birthDate != null) {
            UserAccountActivity.this.setBirthDate(birthDate);
        }

        // Update Country and autonomous community
        String userCountryCode = lastUser.country;
        boolean countrySelected = false;

        if (userCountryCode != null) {
            for (Country country : countries) {
                if (country.isoCode.equals(userCountryCode)) {
                    countrySpinner.setSelection(countries.indexOf(country));

                    // If country selected is Spain, restore autonomous communities
                    if (country.isSpain()) {
                        String ccaaCode = lastUser.ccaa;
                        if (ccaaCode != null && !ccaaCode.isEmpty()) {
                            try {
                                // The stored code is read as a position in the list with the
                                // placeholder at 0, so "05" selects position 5.
                                int index = Integer.parseInt(lastUser.ccaa);

                                // Shift index if the empty option was already removed
                                if (!ccaaSpinner.getItemAtPosition(0).equals(noneOption)) index--;

                                ccaaSpinner.setSelection(index);
                            } catch (NumberFormatException ne) {
                                ne.printStackTrace();
                                // A non-numeric code ends the search without setting
                                // countrySelected, so the placeholder listener below is still
                                // installed.
                                break;
                            }

                            // Remove empty option
                            if (ccaaAdapter.getPosition(noneOption) != -1) {
                                ccaaAdapter.remove(noneOption);
                                int currentPos = ccaaSpinner.getSelectedItemPosition();
                                if (currentPos > 0) ccaaSpinner.setSelection(currentPos - 1);
                            }

                            // Set only for Spain with a non-empty stored code; every other case
                            // falls through to the listener below.
                            countrySelected = true;
                        }
                    }

                    break;
                }
            }
        }

        // If country with autonomous communities is not selected
        if (!countrySelected) {
            // Remove empty option
            ccaaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Uses the same once-only placeholder removal as the gender spinner, for when no
                // autonomous community was restored.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0 && ccaaAdapter.getItem(0).equals(noneOption)) {
                        ccaaAdapter.remove(noneOption);
                        ccaaSpinner.setSelection(position - 1);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Update first name
        firstNameField.setText(lastUser.firstName);

        // Update last name
        lastNameField.setText(lastUser.lastName);

        // Update phone number
        phoneField.setText(lastUser.phoneNumber);
    }

    /**
     * With update false (registration), only login, password, email and a country guessed from the
     * device locale are filled, with no birth date and bikeBrandId -1. With update true, every
     * optional widget is read.
     */
    private User buildUser(boolean update) {

        User user = new User();

        user.login = usernameField.getText().toString().trim();
        user.password = passwordField.getText().toString().trim();
        user.email = emailField.getText().toString().trim();

        if (!update) {

            String countryCode = Locale.getDefault().getCountry();

            for (Country country : countries) {
                // The locale's country code is matched against both code columns; with no match,
                // user.country is left unset.
                if (country.isoCode.equals(countryCode) || country.altCode.equals(countryCode)) {
                    user.country = country.isoCode;
                    break;
                }
            }

            user.birthDate = null;
            user.bikeBrandId = -1;
        } else {
            // Set country & autonomous community
            Country country = countries.get(countrySpinner.getSelectedItemPosition());

            user.country = country.isoCode;

            if (country.isSpain()) {
                String ccaa = (String) ccaaSpinner.getSelectedItem();
                if (ccaa != null && !ccaa.isEmpty()) {

                    int index = ccaaSpinner.getSelectedItemPosition();

                    // Shift index if the empty option was already removed
                    if (!ccaaSpinner.getItemAtPosition(0).equals("")) index++;

                    user.ccaa = String.format("%1$02d", index);
                }
            }

            // Set gender
            String gender = (String) genderSpinner.getSelectedItem();

            // The placeholder or any text other than the two labels leaves gender null.
            if (gender.equals(getString(R.string.user_label_gender_male))) {
                user.gender = User.GenderEnum.MALE.ordinal();
            } else if (gender.equals(getString(R.string.user_label_gender_female))) {
                user.gender = User.GenderEnum.FEMALE.ordinal();
            } else {
                user.gender = null;
            }

            // Set birth date
            user.birthDate = birthDate;

            // Set first name
            user.firstName = firstNameField.getText().toString().trim();

            // Set last name
            user.lastName = lastNameField.getText().toString().trim();

            // Set phone number
            user.phoneNumber = phoneField.getText().toString().trim();
        }

        return user;
    }

    /**
     * Strips the mandatory marker "(*):" and any colon, then trims and lowercases for use inside
     * messages: "Password:" becomes "password"; null gives an empty string.
     */
    private String normalizeLabel(String label) {

        return label != null ? label.replace("(*):", "").replace(":", "").trim().toLowerCase() : "";
    }

    private void showProgress(int msgResource) {

        showProgressWithCancel(msgResource, null);
    }

    /**
     * Only one dialog is tracked: an earlier one is removed before the new id is stored. The
     * handler, when given, runs if the user cancels the dialog; showProgress passes none.
     */
    private void showProgressWithCancel(int msgResource, final AppUtils.GenericHandler handler) {

        if (pendingDialogId != null) cancelPendingRequest();

        if (progressDialog != null) {
            pendingDialogId = progressDialog.show(msgResource, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (handler != null) {
                        handler.onHandle(null);
                    }
                }

            });
        }
    }

    /**
     * Removes only the tracked progress dialog and clears its id; pendingOperation is left as it
     * is.
     */
    private void cancelPendingRequest() {

        if (pendingDialogId != null) {
            progressDialog.remove(pendingDialogId);
        }

        pendingDialogId = null;
    }

    /**
     * Requests zones and stores them for target, which may be a login String or a User; targets of
     * any other type store nothing. The handler gets null at start and the response data after
     * success or error, so callers can chain on it, as UserAccountUserRequestHandler does after a
     * user fetch.
     */
    final void fetchZones(final Object target, final AppUtils.GenericHandler handler) {
        Service.RequestHandler handlerResponse = new Service.RequestHandler() {

            @Override
            public void onStart() {
                if (handler != null) {
                    handler.onHandle(null);
                }
            }

            @Override
            public void onSuccess(Object data) {
                GetZones.Response response = (GetZones.Response) data;

                // Zones are written only when the server reports a change; storage errors are
                // logged and the handler still runs.
                if (response.isModifiedSince) {

                    try {
                        if (target instanceof String) {
                            app.dataContext.updateUserZones((String) target, response.zones, response.lastModified);
                        } else if (target instanceof User) {
                            app.dataContext.updateUserZones((User) target, response.zones, response.lastModified);
                        }

                    } catch (Exception exception) {
                        Log.e(LogTag, exception.getMessage(), exception);
                    }
                }

                if (handler != null) {
                    handler.onHandle(data);
                }
            }

            @Override
            public void onError(Object data, int errorCode, String errorMessage,
                                Throwable errorThrowable) {
                if (errorThrowable != null) {
                    Log.e(LogTag, errorThrowable.getMessage(), errorThrowable);
                } else if (errorMessage != null) {
                    Log.e(LogTag, errorMessage);
                }

                // On failure, updateUserZones is called for the target with null zones and a null
                // last-modified value.
                try {
                    if (target instanceof String) {
                        app.dataContext.updateUserZones((String) target, null, null);
                    } else if (target instanceof User) {
                        app.dataContext.updateUserZones((User) target, (Zone[]) null, (Long) null);
                    }

                } catch (Exception e) {
                    Log.e(LogTag, e.getMessage(), e);
                }

                if (handler != null) {
                    handler.onHandle(data);
                }
            }

        };

        // The stored last-modified time for the zone entity goes into the request; the response's
        // isModifiedSince then decides above whether anything is stored.
        Long lastModified = app.dataContext.getLastModified(Zone.getLastModifiedEntityName());
        GetZones.Request request = new GetZones.Request(lastModified);

        pendingOperation = app.service.getUserZones(null, handlerResponse, R.string.alert_dialog_msg_loading, request);
    }

    // Auxiliary method for mandatory labels
    private void markMandatoryLabels() {

        // Every colon in each of the four mandatory labels is replaced by this indicator string,
        // so "Email:" becomes "Email" followed by the indicator.
        String mandatoryLabelIndicator = getString(R.string.user_label_mandatory_field);

        // Mark mandatory fields
        int[] labelIDs = {R.id.user_username_label, R.id.user_password_label, R.id.user_confirm_password_label, R.id.user_email_label};

        for (int labelId : labelIDs) {

            TextView textView = findViewById(labelId);

            if (textView != null) {
                String text = textView.getText().toString();
                text = text.replaceAll(":", mandatoryLabelIndicator);
                textView.setText(text);
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each with its own alert: allowed
     * characters, empty fields, at most 100 characters for login and password, at least 4 for the
     * password, matching confirmation, then email format. Values are trimmed first, so surrounding
     * spaces count toward neither lengths nor the match.
     */
    private boolean validateForm() {

        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        String email = emailField.getText().toString().trim();

        // Only letters, digits and _ ' . @ - are allowed. The * quantifier lets an empty login
        // pass here, and the empty check below catches it.
        String pattern = "^[_'.@A-Za-z0-9-]*$";

        if (!username.matches(pattern)) {
            AppUtils.showAlertDialog(UserAccountActivity.this, R.string.alert_dialog_registration_title, R.string.alert_dialog_registration_msg_login);
            return false;
        }

        // Check mandatory fields
        if ((username.isEmpty() || password.isEmpty() || email.isEmpty())) {
            AppUtils.showAlertDialog(UserAccountActivity.this, R.string.alert_dialog_registration_title, R.string.alert_dialog_registration_msg_empty);
            return false;
        }

        // Check maximum length of the fields
        if (username.length() > 100) {
            AppUtils.showMessageDialog(UserAccountActivity.this, getString(R.string.alert_dialog_registration_title),
                               String.format(getString(R.string.alert_dialog_registration_msg_maxlength),
                                             normalizeLabel(getString(R.string.user_label_username)), "100"));
            return false;
        }

        if (password.length() > 100) {
            AppUtils.showMessageDialog(UserAccountActivity.this, getString(R.string.alert_dialog_registration_title),
                               String.format(getString(R.string.alert_dialog_registration_msg_maxlength),
                                             normalizeLabel(getString(R.string.user_label_password)), "100"));
            return false;
        }

        // Check minimum length of the fields
        if (password.length() < 4) {
            AppUtils.showMessageDialog(UserAccountActivity.this, getString(R.string.alert_dialog_registration_title),
                               String.format(getString(R.string.alert_dialog_registration_msg_minlength),
                                             normalizeLabel(getString(R.string.user_label_password)), "4"));
            return false;
        }

        // Check password match
        if (!password.equals(confirmPassword)) {
            AppUtils.showAlertDialog(UserAccountActivity.this, R.string.alert_dialog_registration_title, R.string.alert_dialog_registration_msg_password_match);
            return false;
        }

        // Check for valid email format
        if (!AppUtils.isValidEmail(email)) {
            AppUtils.showAlertDialog(UserAccountActivity.this, R.string.alert_dialog_registration_title, R.string.alert_dialog_registration_msg_email);
            return false;
        }

        return true;
    }

    /**
     * Static so the fragment manager can recreate it without an enclosing instance; it reaches the
     * date only through the activity's static birthDate and setBirthDate.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment
        implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the stored birth date, or the current date, as the default date in the picker
            final Calendar c = Calendar.getInstance();

            // Opens on the stored birth date, or on today when none is set.
            c.setTime(birthDate != null ? birthDate : new Date());

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
            // Dates after the current moment cannot be picked.
            datePicker.getDatePicker().setMaxDate(new Date().getTime());

            return datePicker;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Store the date chosen by the user
            final Calendar c = Calendar.getInstance();
            // The calendar keeps the current time of day and replaces only the date fields; the
            // picker's month is zero-based, like Calendar.MONTH.
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);

            setBirthDate(c.getTime());
        }
    }

    /**
     * Bound from the layout; "datePicker" is the tag the fragment is registered under in the
     * fragment manager.
     */
    public void showDatePickerDialog(View v) {

        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Writes the static date and updates its label; birthDateView must already be set by onCreate,
     * since both populateForm and the picker call this.
     */
    private static void setBirthDate(Date date) {
        // Store the chosen date
        birthDate = date;

        // Update birth days view
        birthDateView.setText(AppUtils.dateFormat.format(birthDate));
    }

    /**
     * readCountries consumes and closes the given stream, so each CSVFile serves a single read.
     */
    public class CSVFile {

        InputStream inputStream;

        public CSVFile(InputStream inputStream){
            this.inputStream = inputStream;
        }

        /* Read (country) names from file */
        public List readCountries() {

            // Each line needs at least five comma-separated fields: Spanish, English and French
            // name, ISO code, alternate code. A shorter line throws
            // ArrayIndexOutOfBoundsException, and no quoting is handled, so a comma inside a name
            // shifts the columns.
            List<Country> countryList = new ArrayList();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] names = line.split(",");
                    Country country = new Country(names[0], names[1], names[2], names[3], names[4]);
                    countryList.add(country);
                }

            } catch (IOException e) {
                // I/O failures become unchecked exceptions that propagate out of onCreate; the
                // stream is closed in finally either way.
                throw new RuntimeException("Error in reading CSV file: "+e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException("Error while closing input stream: "+e);
                }
            }

            return countryList;
        }
    }

    /**
     * Holds one CSV row; it is an inner class, so instances are created through an activity
     * instance.
     */
    public class Country {

        String spanishName, englishName, frenchName;
        String isoCode, altCode;

        public Country(String esName, String enName, String frName, String code, String altCode) {

            spanishName = esName;
            englishName = enName;
            frenchName = frName;
            isoCode = code;
            this.altCode = altCode;
        }

        public boolean isSpain() {
            // Spain is identified by ISO code "ES" alone; this check drives the visibility of the
            // autonomous-community row and whether buildUser sets ccaa.
            return isoCode.equals("ES");
        }

        public String getLocalizedName(int languageIndex) {
            // Indices outside 0 to 2 fall back to the Spanish name.
            String name = spanishName;

            switch (languageIndex) {
                case 0: name = spanishName; break;
                case 1: name = englishName; break;
                case 2: name = frenchName; break;
            }

            return name;
        }
    }

    /**
     * Built without an item list, so ArrayAdapter's own storage stays empty; getCount and getItem
     * are overridden to read countryList, the same list the activity holds and clears in
     * onDestroy.
     */
    private class CountryAdapter extends ArrayAdapter<String> {

        private List<Country> countryList;

        public CountryAdapter(Context context, int resource, List<Country> countries) {
            super(context, resource);
            countryList = countries;
        }

        @Override
        public int getCount() {
            return countryList.size();
        }

        @Override
        public String getItem(int index) {
            Country country = countryList.get(index);

            // Names follow the static languageIndex, so rows show the Spanish, English or French
            // name.
            return country.getLocalizedName(languageIndex);
        }

        class ItemViewHolder {
            TextView label;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemViewHolder viewHolder;

            // A recycled view keeps its ItemViewHolder in its tag, so findViewById runs only when
            // a new row is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                viewHolder = new ItemViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            viewHolder.label.setText(getItem(position));

            return convertView;
        }
    }
}
