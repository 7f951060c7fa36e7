/*
 * Static helpers shared by the app's screens: MaterialDialog alerts with optional button handlers,
 * toasts, runtime-permission and notification-settings prompts, login through the authentication
 * service, rounding, date-range checks, chart setup and file downloads. Several static fields hold
 * the dialog or toast last shown (toast, messageDialog, networkDialog, legendDialog, loginDialog,
 * permissionDialog). Later calls use them to skip a duplicate or to dismiss or cancel the earlier
 * one. Most dialog helpers end in buildMaterialDialog, buildDialogWithActions or
 * buildSimpleDialog. These differ in whether a button dismisses the dialog itself and in what its
 * GenericHandler receives (null or the MaterialDialog). Results go back to callers only through
 * GenericHandler callbacks.
 */
package com.sylerio.caminossobrarbe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.activity.BaseActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.Authenticate;
import com.sylerio.caminossobrarbe.api.server.operation.Operation;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AppUtils {
	
	public static boolean enabled = false;
	
	/**
	 * Writes with append false, so an existing file at path is truncated and replaced by data.
	 */
	public static boolean writeFile(Context context, String path, String data) {
		return writeFileWithMode(context, path, data, false);
	}

	/**
	 * Splits path at its last File.separator into a parent directory and a file name, creates
	 * missing parent directories, writes data, then asks the media scanner to index the file.
	 * Returns false when the directories can't be made or the write throws. path must contain a
	 * separator: without one, lastIndexOf gives -1 and substring(0, -1) throws. Example:
	 * "/sdcard/x/a.txt" gives parent "/sdcard/x" and name "a.txt".
	 */
	public static boolean writeFileWithMode(Context context, String path, String data, boolean append) {
		File parentDir = new File(path.substring(0, path.lastIndexOf(File.separator)));

		// A false from mkdirs while the directory is still missing means it could not be created,
		// so the method gives up before opening a writer.
		if (!parentDir.exists()) {
			if (!parentDir.mkdirs()) {
				return false;
			}
		}

		File file = new File(path.substring(0, path.lastIndexOf(File.separator)), path.substring(path.lastIndexOf(File.separator) + 1));

		FileWriter writer = null;

		try {
			// With append true the FileWriter adds data after the existing content; with false it
			// starts from an empty file.
			writer = new FileWriter(file, append);

			writer.append(data);
			writer.flush();
			writer.close();
			
			// The scan runs only after close, so the scanner sees the flushed content; a scan is
			// requested even when data is empty.
			scanMediaFile(context, file);
			
		} catch (Exception e) {
			e.printStackTrace();
			// The writer is closed on failure so the file handle is released; an error from this
			// second close is ignored because false is returned anyway.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
			return false;
		}

		return true;
	}
	
	/**
	 * Replaces the text of each listed TextView inside view with its upper-case form in the
	 * default locale; ids that aren't found are skipped. Spans on the text are lost because the
	 * new text is built from toString.
	 */
	public static void setTextsToUpperCase(View view, int[] textViewIds) {
		if (view != null) {
			for (int id : textViewIds) {
				TextView textView = (TextView) view.findViewById(id);
				if (textView != null) {
					textView.setText(textView.getText().toString().toUpperCase());
				}
			}
		}
	}
	
	/**
	 * The last toast shown; showToastWithDuration cancels it before showing a new one, so toasts
	 * replace each other instead of queueing.
	 */
	private static Toast toast;
	/**
	 * The last dialog opened by showSingleMessageDialog; it is read only when a caller asks to
	 * dismiss a showing dialog first.
	 */
	private static MaterialDialog messageDialog;

	/**
	 * Resolves the optional string ids to text, where a null id means that part is left out; with
	 * both ids null nothing is shown, because buildMaterialDialog returns null when title and
	 * message are both null.
	 */
	public static void showAlertDialog(Context context, Integer titleId, Integer msgId) {
		showAlertDialogWithHandler(context, titleId, msgId, null);
	}

	/**
	 * Returns quietly on a null context; otherwise okHandler runs both on the OK button and on a
	 * cancel, as set up by showSingleMessageDialog.
	 */
	public static void showAlertDialogWithHandler(Context context, Integer titleId, Integer msgId, GenericHandler okHandler) {
		if (context == null)
			return;
		String title = titleId != null ? context.getString(titleId) : null;
		String msg = msgId != null ? context.getString(msgId) : null;
		showMessageDialogWithHandler(context, title, msg, okHandler);
	}

	public static void showMessageDialog(Context context, String title, String message) {		
		showMessageDialogWithHandler(context, title, message, null);
	}

	public static void showMessageDialogWithHandler(Context context, String title, String message, GenericHandler okHandler) {
		showSingleMessageDialog(context, title, message, okHandler, false);
	}

	/**
	 * okHandler is passed as the positive handler and also as the cancel handler, so the same
	 * callback runs whether the user taps OK or backs out, and touching outside does not close the
	 * dialog. With dismissIfShowing false, an earlier dialog stays open and the new one is stacked
	 * above it.
	 */
	public static void showSingleMessageDialog(Context context, String title, String message, GenericHandler okHandler, boolean dismissIfShowing) {
		if (messageDialog != null && dismissIfShowing && messageDialog.isShowing())
			messageDialog.dismiss();
		
		messageDialog = showMaterialDialog(context, title, message, okHandler, null, null, null, null, null, false, okHandler);
	}
	
	/**
	 * Resolves each optional resource id to a string (null stays null) and shows a dialog that
	 * outside touches can't cancel. No cancel handler is passed, so a cancel runs
	 * negativeButtonHandler when one is given. Returns null for a null context or when both title
	 * and message ids are null.
	 */
	public static MaterialDialog showDialogWithButtons(Context context, Integer titleId, Integer msgId, GenericHandler positiveButtonHandler, GenericHandler negativeButtonHandler,
			GenericHandler neutralButtonHandler, Integer positiveButtonTextId, Integer negativeButtonTextId, Integer neutralButtonTextId) {
		MaterialDialog result = null;
		if (context == null)
			return null;
		String title = titleId != null ? context.getString(titleId) : null;
		String text = msgId != null ? context.getString(msgId) : null;
		String positiveButtonText = positiveButtonTextId != null ? context.getString(positiveButtonTextId) : null;
		String negativeButtonText = negativeButtonTextId != null ? context.getString(negativeButtonTextId) : null;
		String neutralButtonText = neutralButtonTextId != null ? context.getString(neutralButtonTextId) : null;
		result = showMaterialDialog(context, title, text, positiveButtonHandler, negativeButtonHandler, neutralButtonHandler, positiveButtonText, negativeButtonText, neutralButtonText, false, null);
		return result;
	}

	/**
	 * Same as showDialogWithButtons with no neutral button or handler.
	 */
	public static MaterialDialog showDialogWithTwoButtons(Context context, Integer titleId, Integer msgId, GenericHandler positiveButtonHandler, GenericHandler negativeButtonHandler, Integer positiveButtonTextId,
			Integer negativeButtonTextId) {
		MaterialDialog result = null;
		if (context == null)
			return result;
		return showDialogWithButtons(context, titleId, msgId, positiveButtonHandler, negativeButtonHandler, null, positiveButtonTextId, negativeButtonTextId, null);
	}

	/**
	 * Resource-id front end to buildSimpleDialog, so here the button handlers receive the
	 * MaterialDialog instead of null, and a custom layout can be inflated; null ids become null
	 * strings, which buildSimpleDialog turns into default labels.
	 */
	public static MaterialDialog showDialogWithResIds(Context context, Integer titleResId, Integer msgResId, Integer customViewResId, boolean wrapInScroll, GenericHandler positiveButtonHandler,
			GenericHandler negativeButtonHandler, Integer positiveButtonTextResId, Integer negativeButtonTextResId, GenericHandler onShowsetupResults) {
		MaterialDialog result = null;
		if (context != null) {
			String title = null;
			String text = null;
			String positiveButtonText;
			String negativeButtonText;

			title = titleResId != null ? context.getString(titleResId) : null;
			text = msgResId != null ? context.getString(msgResId) : null;
			positiveButtonText = positiveButtonTextResId != null ? context.getString(positiveButtonTextResId) : null;
			negativeButtonText = negativeButtonTextResId != null ? context.getString(negativeButtonTextResId) : null;

			result = buildSimpleDialog(context, title, text, customViewResId, wrapInScroll, positiveButtonHandler, negativeButtonHandler, positiveButtonText, negativeButtonText, onShowsetupResults);
		}
		return result;
	}

	/**
	 * buildMaterialDialog with no custom view.
	 */
	public static MaterialDialog showMaterialDialog(Context context, String title, String msg, GenericHandler positiveButtonHandler, GenericHandler negativeButtonHandler,
			GenericHandler neutralButtonHandler, String positiveButtonText, String negativeButtonText, String neutralButtonText,
			boolean cancelable, GenericHandler cancelHandler) {
		return buildMaterialDialog(context, title, msg, positiveButtonHandler, negativeButtonHandler, neutralButtonHandler,
				positiveButtonText, negativeButtonText, neutralButtonText, cancelable, cancelHandler, null);
	}
	
	/**
	 * Builds, shows and returns a MaterialDialog, or returns null without showing anything when
	 * context is null or both title and msg are null. Each button callback dismisses the dialog
	 * itself and then calls its handler with null. A positive button is always present; a negative
	 * button only for a non-empty negative label; a neutral button only for a non-empty neutral
	 * label.
	 */
	public static MaterialDialog buildMaterialDialog(final Context context, String title, String msg, final GenericHandler positiveButtonHandler,
			final GenericHandler negativeButtonHandler, final GenericHandler neutralButtonHandler, String positiveButtonText, String negativeButtonText,
			String neutralButtonText, boolean cancelable, final GenericHandler cancelHandler, View _customView) {
		
		MaterialDialog result = null;
		if (context == null) {
			return result;
		}

		if (title == null && msg == null) {
			return result;
		}

		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

		applyDialogButtonColors(builder);

		if (title != null) {
			builder.title(title);
		}
		
		if (msg != null) {
			builder.content(msg);
		}
		
		if (_customView != null) {
			// The custom view is added with wrapInScroll true, so tall content scrolls inside the
			// dialog.
			builder.customView(_customView, true);
		}
		
		// A null positive label falls back to the OK string, so every dialog from here has at
		// least the positive button to close it.
		if (positiveButtonText == null)
			positiveButtonText = context.getString(R.string.alert_dialog_button_ok);
		builder.positiveText(positiveButtonText);

		// The nesting chooses one of four callbacks: negative plus neutral, negative only, neutral
		// only, or positive only. A handler whose button got no label is never called from a
		// click. Example: negative "No" with neutral "" takes the negative-only callback, and
		// neutralButtonHandler is ignored.
		if (negativeButtonText != null && !negativeButtonText.isEmpty()) {
			builder.negativeText(negativeButtonText);

			if (neutralButtonText != null && !neutralButtonText.isEmpty()) {
				builder.neutralText(neutralButtonText);

				builder.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNeutral(MaterialDialog materialDialog) {
						super.onNeutral(materialDialog);
						materialDialog.dismiss();
						if (neutralButtonHandler != null)
							neutralButtonHandler.onHandle(null);
					}

					@Override
					public void onNegative(MaterialDialog materialDialog) {
						super.onNegative(materialDialog);
						materialDialog.dismiss();
						if (negativeButtonHandler != null)
							negativeButtonHandler.onHandle(null);
					}

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						super.onPositive(materialDialog);
						materialDialog.dismiss();
						if (positiveButtonHandler != null)
							positiveButtonHandler.onHandle(null);
					}

				});

			} else {

				builder.callback(new MaterialDialog.ButtonCallback() {
				
					@Override
					public void onNegative(MaterialDialog materialDialog) {
						super.onNegative(materialDialog);
						materialDialog.dismiss();
						if (negativeButtonHandler != null)
							negativeButtonHandler.onHandle(null);
					}

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						super.onPositive(materialDialog);
						materialDialog.dismiss();
						if (positiveButtonHandler != null)
							positiveButtonHandler.onHandle(null);
					}

				});
			}
		} else if (neutralButtonText != null && !neutralButtonText.isEmpty()) {
			builder.neutralText(neutralButtonText);
			builder.callback(new MaterialDialog.ButtonCallback() {
	
				@Override
				public void onNeutral(MaterialDialog materialDialog) {
					super.onNeutral(materialDialog);
					materialDialog.dismiss();
					if (neutralButtonHandler != null)
						neutralButtonHandler.onHandle(null);
				}

				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);
					materialDialog.dismiss();
					if (positiveButtonHandler != null)
						positiveButtonHandler.onHandle(null);
				}

			});
		} else {

			builder.callback(new MaterialDialog.ButtonCallback() {
	
				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);
					materialDialog.dismiss();
					if (positiveButtonHandler != null)
						positiveButtonHandler.onHandle(null);
				}

			});
		}

		final MaterialDialog dialog = builder.build();
		// cancelable only decides whether a touch outside the dialog cancels it.
		dialog.setCanceledOnTouchOutside(cancelable);
		// A cancel runs cancelHandler when given, otherwise falls back to negativeButtonHandler,
		// so backing out counts like tapping the negative button; with neither, a cancel runs
		// nothing. Both receive null.
		if (cancelHandler != null) {

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancelHandler.onHandle(null);
				}
			});
		} else if (negativeButtonHandler != null) {

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					negativeButtonHandler.onHandle(null);
				}
			});
		}

		dialog.show();
		return dialog;
	}

	/**
	 * The login dialog built by showLoginDialog; while it is showing, further calls do nothing.
	 */
	static MaterialDialog loginDialog = null;

	public static void showNoConnectionAlert(Context context) {
		showNoConnectionMessage(context, R.string.alert_dialog_msg_no_connection);
	}

	/**
	 * context must be non-null, since it is used to resolve msgId before the dialog is built.
	 */
	public static void showNoConnectionMessage(Context context, int msgId) {
		showNoConnectionDialog(context, null, context.getString(msgId), null, null);
	}

	/**
	 * The no-connection dialog last built; while it is showing, showNoConnectionDialog returns at
	 * once, so repeated network failures don't stack dialogs.
	 */
	private static MaterialDialog networkDialog;

	/**
	 * Each null text falls back to a default string. The positive button opens the system Settings
	 * screen with context.startActivity; the negative button has no handler of its own. Outside
	 * touches don't close the dialog.
	 */
	public static void showNoConnectionDialog(final Context context, String title, String msg, String btnLabel, String negativeBtnLabel) {
		if (networkDialog != null && networkDialog.isShowing())
			return;

		title = title == null ? context.getString(R.string.alert_dialog_title_no_connection) : title;
		msg = msg == null ? context.getString(R.string.alert_dialog_msg_no_connection) : msg;
		btnLabel = btnLabel == null ? context.getString(R.string.alert_dialog_button_network_settings) : btnLabel;
		negativeBtnLabel = negativeBtnLabel == null ? context.getString(R.string.dialog_cancel) : negativeBtnLabel;

		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
								.contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text)
								.neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text)
								.title(title).content(msg).positiveText(btnLabel).negativeText(negativeBtnLabel)
								.callback(new MaterialDialog.ButtonCallback() {
									
									@Override
									public void onPositive(MaterialDialog materialDialog) {
										super.onPositive(materialDialog);

										Intent intent = new Intent(Settings.ACTION_SETTINGS);
										context.startActivity(intent);

									}
								});

		// Runs after the chained color calls, so the selector replaces primary_text on all three
		// buttons while the content text keeps primary_text.
		applyDialogButtonColors(builder);

		networkDialog = builder.build();

		networkDialog.setCanceledOnTouchOutside(false);
		networkDialog.show();
	}
	
	/**
	 * context must be non-null to resolve the string id.
	 */
	public static void showToastResource(Context context, int stringResourceId) {
		showToast(context, context.getString(stringResourceId));
	}

	public static void showToast(Context context, String msg) {
		showToastWithDuration(context, msg, null);
	}

	/**
	 * Any previous toast is cancelled first; a null msg only cancels, which is what cancelToast
	 * relies on, and context is then never used. A null duration means Toast.LENGTH_SHORT.
	 */
	public static void showToastWithDuration(Context context, String msg, Integer duration) {
		int _duration = duration != null ? duration : Toast.LENGTH_SHORT;
		
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		
		if (msg != null) {
			toast = Toast.makeText(context, msg, _duration);
			toast.show();
		}
	}

	public static void setBackNavigationIcon(Toolbar toolBar) {
		if (toolBar != null) {
			toolBar.setNavigationIcon(R.drawable.ic_arrow_left);
		}
	}

	/**
	 * Shows the legend layout with one section per flag. A section found in the layout is made
	 * visible only when its flag is true; the code never hides a section, so sections with a false
	 * flag keep the visibility the layout gives them. Returns at once while a previous legend
	 * dialog is showing.
	 */
	public static void showMapLegendDialog(Context context, boolean routeStartDirection, boolean routeStatus, boolean tracking,
			boolean display_routeVariant, boolean display_routeAlternative, boolean display_routeTrackType) {
		if (legendDialog != null && legendDialog.isShowing())
			return;
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
								.contentColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text)
								.neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text)
								.title(R.string.alert_dialog_map_legend_title)
								.customView(R.layout.dialog_legend, true).positiveText(android.R.string.ok);
		
		applyDialogButtonColors(builder);
		
		legendDialog = builder.build();
		
		legendDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// These lookups run in onShow, once per showing, against the custom view of the
				// dialog kept in legendDialog.
				final View routeStartDirectionLegend = legendDialog.getCustomView().findViewById(R.id.route_start_direction_legend);
				if (routeStartDirectionLegend != null) {
					if (routeStartDirection)
						routeStartDirectionLegend.setVisibility(View.VISIBLE);
				}

				final View routeStatusLegend = legendDialog.getCustomView().findViewById(R.id.route_status_legend);
				if (routeStatusLegend != null) {
					if (routeStatus)
						routeStatusLegend.setVisibility(View.VISIBLE);
				}

				final View routePathTypeLegend = legendDialog.getCustomView().findViewById(R.id.route_route_path_type_legend);
				if (routePathTypeLegend != null) {
					if (tracking)
						routePathTypeLegend.setVisibility(View.VISIBLE);
				}

				final View routePathVariantTypeLegend = legendDialog.getCustomView().findViewById(R.id.route_route_variant_path_type_legend);
				if (routePathVariantTypeLegend != null) {
					if (display_routeVariant)
						routePathVariantTypeLegend.setVisibility(View.VISIBLE);
				}

				final View routePathAlternativeTypeLegend = legendDialog.getCustomView().findViewById(R.id.route_route_alternative_path_type_legend);
				if (routePathAlternativeTypeLegend != null) {
					if (display_routeAlternative)
						routePathAlternativeTypeLegend.setVisibility(View.VISIBLE);
				}
				
				final View routeTypeLegend = legendDialog.getCustomView().findViewById(R.id.route_route_track_type_legend);
				if (routeTypeLegend != null) {
					if (display_routeTrackType)
						routeTypeLegend.setVisibility(View.VISIBLE);
				}

			}
		});
		
		legendDialog.show();
	}

	/**
	 * Resolves a color resource id to its ARGB int through Resources.getColor(int), without a
	 * theme.
	 */
	public static final int getColor(Context ctx, int id) {
		return ctx.getResources().getColor(id);
	}

	public static Double roundToTwoDecimalsDouble(double value) {
		return roundDoubleToDecimals(value, 2);
	}

	/**
	 * Rounds by formatting with "%.Nf" in the default locale and parsing the text back. Example:
	 * value 3.14159, decimals 2 gives "3.14" or "3,14" depending on locale; after the replacement
	 * it is "3.14", and parsing gives 3.14. "%f" adds no grouping separators, so the only comma
	 * that can appear is the decimal one.
	 */
	public static Double roundDoubleToDecimals(double value, int decimals) {
		String result = String.format("%." + decimals + "f", value);

		// in some locales the decimal separator is "," instead of "."
		result = result.replaceAll(",", ".");

		return Double.parseDouble(result);
	}

	/**
	 * Float counterpart of roundToTwoDecimalsDouble.
	 */
	public static Float roundToTwoDecimalsFloat(float value) {
		return roundFloatToDecimals(value, 2);
	}

	/**
	 * Same format-and-parse rounding as roundDoubleToDecimals, with the float widened to double
	 * for formatting and the text parsed back as a Float.
	 */
	public static Float roundFloatToDecimals(float value, int decimals) {
		String result = String.format("%." + decimals + "f", value);

		// in some locales the decimal separator is "," instead of "."
		result = result.replaceAll(",", ".");

		return Float.parseFloat(result);
	}

	/**
	 * Rounds a double to two decimals and returns it as a Float.
	 */
	public static Float roundToTwoDecimalsAsFloat(double value) {
		return roundDoubleToFloatDecimals(value, 2);
	}

	/**
	 * Same format-and-parse rounding as roundDoubleToDecimals; only the parse step differs,
	 * producing a Float.
	 */
	public static Float roundDoubleToFloatDecimals(double value, int decimals) {
		String result = String.format("%." + decimals + "f", value);

		// in some locales the decimal separator is "," instead of "."
		result = result.replaceAll(",", ".");

		return Float.parseFloat(result);
	}

	/**
	 * All three button text colors take the same selector, so pressed and disabled states come
	 * from that resource; callers invoke this after their own color setters so the selector wins.
	 */
	public static void applyDialogButtonColors(MaterialDialog.Builder builder) {
		builder.positiveColorRes(R.color.dialog_button_text_selector);
		builder.negativeColorRes(R.color.dialog_button_text_selector);
		builder.neutralColorRes(R.color.dialog_button_text_selector);
	}
	
	/**
	 * mutate() comes first so the filter changes only this drawable and not others sharing its
	 * constant state; MULTIPLY multiplies each channel, so white areas take the full color and
	 * dark areas stay dark.
	 */
	public static void tintDrawable(Context context, Drawable drawable, int colorResId) {
		if (drawable != null) {
			drawable = drawable.mutate();
			drawable.clearColorFilter();			
			drawable.setColorFilter(getColor(context, colorResId), PorterDuff.Mode.MULTIPLY);
		}
	}
	
	/**
	 * mutate() is needed so clearing the filter affects only this drawable instance.
	 */
	public static void clearTint(Drawable drawable) {
		if (drawable != null) {
			drawable.mutate().clearColorFilter();
		}
	}

	/**
	 * Single-method callback for dialog, permission, login and download outcomes. What the
	 * argument holds depends on the caller: null, the MaterialDialog, the server response, or an
	 * HTTP status code.
	 */
	public interface GenericHandler {
		void onHandle(Object o);
	}
	
	static MaterialDialog pendingDialog = null;
	/**
	 * Like buildMaterialDialog, except that button callbacks don't dismiss the dialog themselves
	 * and hand the MaterialDialog to the handler, and a custom view can be inflated from a layout
	 * id. onShowsetupResults receives the dialog once it is on screen, so views in the custom
	 * layout can be filled. Returns null without showing anything for a null context or when title
	 * and msg are both null.
	 */
	public static MaterialDialog buildDialogWithActions(Context context, String title, String msg, Integer customViewResId, boolean wrapInScroll,
			final GenericHandler positiveButtonHandler, final GenericHandler negativeButtonHandler, final GenericHandler neutralButtonHandler,
			String positiveButtonText, String negativeButtonText, String neutralButtonText, GenericHandler onShowsetupResults) {
		MaterialDialog result = null;
		if (context == null) {
			return result;
		}

		if (title == null && msg == null) {
			return result;
		}

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context).contentColorRes(R.color.primary_text)
				.negativeColorRes(R.color.primary_text).neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text);

		applyDialogButtonColors(builder);

		if (title != null) {
			builder.title(title);
		}
		if (msg != null) {
			builder.content(msg);
		}
		if (customViewResId != null) {
			builder.customView(customViewResId, wrapInScroll);
		}

		// A null positive label falls back to OK, so the positive button is always present.
		if (positiveButtonText == null)
			positiveButtonText = context.getString(R.string.alert_dialog_button_ok);
		builder.positiveText(positiveButtonText);

		// A negative button appears only when negativeButtonHandler is given, labelled Cancel
		// unless a text is passed. Without that handler negativeText is never set on the builder,
		// so no negative button appears even when negativeButtonText is non-null. A non-null
		// neutral label adds a neutral button in every branch; an empty string still counts here,
		// unlike in buildMaterialDialog.
		if (negativeButtonHandler != null) {
			if (negativeButtonText == null)
				negativeButtonText = context.getString(R.string.alert_dialog_button_cancel);
			builder.negativeText(negativeButtonText);

			if (neutralButtonText != null) {

				builder.neutralText(neutralButtonText);
				builder.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						super.onPositive(materialDialog);

						if (positiveButtonHandler != null)
							positiveButtonHandler.onHandle(materialDialog);
					}

					@Override
					public void onNegative(MaterialDialog materialDialog) {
						super.onNegative(materialDialog);

						if (negativeButtonHandler != null)
							negativeButtonHandler.onHandle(materialDialog);
					}

					@Override
					public void onNeutral(MaterialDialog materialDialog) {
						super.onNeutral(materialDialog);

						if (neutralButtonHandler != null)
							neutralButtonHandler.onHandle(materialDialog);
					}

				});
			} else {

				builder.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						super.onPositive(materialDialog);

						if (positiveButtonHandler != null)
							positiveButtonHandler.onHandle(materialDialog);
					}

					@Override
					public void onNegative(MaterialDialog materialDialog) {
						super.onNegative(materialDialog);

						if (negativeButtonHandler != null)
							negativeButtonHandler.onHandle(materialDialog);
					}

				});
			}

		} else if (negativeButtonText == null) {

			if (neutralButtonText != null) {

				builder.neutralText(neutralButtonText);
				builder.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						super.onPositive(materialDialog);

						if (positiveButtonHandler != null)
							positiveButtonHandler.onHandle(materialDialog);
					}

					@Override
					public void onNeutral(MaterialDialog materialDialog) {
						super.onNeutral(materialDialog);

						if (neutralButtonHandler != null)
							neutralButtonHandler.onHandle(materialDialog);
					}

				});
			} else {

				builder.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						super.onPositive(materialDialog);

						if (positiveButtonHandler != null)
							positiveButtonHandler.onHandle(materialDialog);
					}

				});
			}
		} else if (neutralButtonText != null) {

			builder.neutralText(neutralButtonText);
			builder.callback(new MaterialDialog.ButtonCallback() {

				@Override
				public void onNegative(MaterialDialog materialDialog) {
					super.onNegative(materialDialog);
				}

				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);

					if (positiveButtonHandler != null)
						positiveButtonHandler.onHandle(materialDialog);
				}

				@Override
				public void onNeutral(MaterialDialog materialDialog) {
					super.onNeutral(materialDialog);

					if (neutralButtonHandler != null)
						neutralButtonHandler.onHandle(materialDialog);
				}

			});
		} else {

			builder.callback(new MaterialDialog.ButtonCallback() {

				@Override
				public void onNegative(MaterialDialog materialDialog) {
					super.onNegative(materialDialog);
				}

				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);

					if (positiveButtonHandler != null)
						positiveButtonHandler.onHandle(materialDialog);
				}

			});
		}

		final MaterialDialog dialog = builder.build();
		// Outside touches never cancel this dialog; a back-press cancel calls
		// negativeButtonHandler with null, not with the dialog as the button path does.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (negativeButtonHandler != null)
					negativeButtonHandler.onHandle(null);
			}
		});

		// The listener passes the final dialog instance, not the DialogInterface argument, so the
		// handler can cast its argument to MaterialDialog.
		if (onShowsetupResults != null) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					onShowsetupResults.onHandle(dialog);
				}
			});

		}

		dialog.show();

		return dialog;
	}
	
	/**
	 * Shared day-first patterns using the default locale and time zone; dateTimeFormat adds hours
	 * and minutes on a 24-hour clock, and dateTimeSecondsFormat adds seconds.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static final SimpleDateFormat dateTimeSecondsFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Two-button form of buildDialogWithActions: no neutral button and no cancel listener, so a
	 * back-press cancel runs no handler here. The handlers receive the MaterialDialog. A negative
	 * button is added only when negativeButtonHandler is given, labelled Cancel unless a text is
	 * passed; otherwise negativeText is never set. Returns null for a null context or when title
	 * and msg are both null.
	 */
	public static MaterialDialog buildSimpleDialog(Context context, String title, String msg, Integer customViewResId, boolean wrapInScroll,
			final GenericHandler positiveButtonHandler, final GenericHandler negativeButtonHandler, String positiveButtonText, String negativeButtonText, GenericHandler onShowsetupResults) {
		MaterialDialog result = null;
		if (context == null) {
			return result;
		}

		if (title == null && msg == null) {
			return result;
		}

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context).contentColorRes(R.color.primary_text)
				.negativeColorRes(R.color.primary_text).neutralColorRes(R.color.primary_text).positiveColorRes(R.color.primary_text);

		applyDialogButtonColors(builder);

		if (title != null) {
			builder.title(title);
		}
		if (msg != null) {
			builder.content(msg);
		}
		if (customViewResId != null) {
			builder.customView(customViewResId, wrapInScroll);
		}

		if (positiveButtonText == null)
			positiveButtonText = context.getString(R.string.alert_dialog_button_ok);
		builder.positiveText(positiveButtonText);

		if (negativeButtonHandler != null) {
			if (negativeButtonText == null)
				negativeButtonText = context.getString(R.string.alert_dialog_button_cancel);
			builder.negativeText(negativeButtonText);
			builder.callback(new MaterialDialog.ButtonCallback() {

				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);

					if (positiveButtonHandler != null)
						positiveButtonHandler.onHandle(materialDialog);
				}

				@Override
				public void onNegative(MaterialDialog materialDialog) {
					super.onNegative(materialDialog);

					if (negativeButtonHandler != null)
						negativeButtonHandler.onHandle(materialDialog);
				}

			});
		} else if (negativeButtonText == null) {
			builder.callback(new MaterialDialog.ButtonCallback() {

				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);

					if (positiveButtonHandler != null)
						positiveButtonHandler.onHandle(materialDialog);
				}

			});
		} else {
			builder.callback(new MaterialDialog.ButtonCallback() {

				@Override
				public void onNegative(MaterialDialog materialDialog) {
					super.onNegative(materialDialog);
				}

				@Override
				public void onPositive(MaterialDialog materialDialog) {
					super.onPositive(materialDialog);

					if (positiveButtonHandler != null)
						positiveButtonHandler.onHandle(materialDialog);
				}

			});
		}

		final MaterialDialog dialog = builder.build();
		// Outside touches never cancel this dialog.
		dialog.setCanceledOnTouchOutside(false);

		// onShowsetupResults gets the built dialog once it is shown, which is where callers adjust
		// the content view, as showNotificationsDisabledDialog does.
		if (onShowsetupResults != null) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					onShowsetupResults.onHandle(dialog);
				}
			});

		}

		dialog.show();

		return dialog;
	}
	
	/**
	 * Returns true only if some laid-out line had characters replaced by an ellipsis. It is false
	 * when ellipsizing is off, for MARQUEE, which scrolls instead of truncating, and before the
	 * first layout pass, when getLayout() is null; call it after the view has been measured.
	 */
	public static boolean isEllipsized(TextView view) {
	    boolean result = false;
	    if (view != null) {
	        TextUtils.TruncateAt ellipsize = view.getEllipsize();
	        if (ellipsize == null) {
	            return false;
	        }
	        if (!TextUtils.TruncateAt.MARQUEE.equals(ellipsize)) {
	            Layout layout = view.getLayout();
	            if (layout != null) {
	                for (int line = 0; line < layout.getLineCount(); line++) {
	                    if (layout.getEllipsisCount(line) > 0) {
	                        result = true;
	                        break;
	                    }
	                }
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Null or empty input gives false; otherwise the whole text must match Android's
	 * Patterns.EMAIL_ADDRESS.
	 */
	public static boolean isValidEmail(CharSequence target) {
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Returns the geodesic distance in meters between two points. A point in another projection is
	 * cloned and converted to EPSG:4326, so the caller's point is left unchanged; a point with a
	 * null projection is taken as already in EPSG:4326. Y is passed as latitude and X as
	 * longitude. The float result goes through its string form, so 0.1f becomes 0.1 rather than
	 * 0.10000000149011612.
	 */
	public static Double distanceBetween(Point p0, Point p1) {
		if (p0.getProjection() != null && !p0.getProjection().equals("EPSG:4326")) {
			p0 = p0.clone();
			p0.changeProjection("EPSG:4326");
		}
		
		if (p1.getProjection() != null && !p1.getProjection().equals("EPSG:4326")) {
			p1 = p1.clone();
			p1.changeProjection("EPSG:4326");
		}
		
		float[] results = new float[1];
		
		Location.distanceBetween(p0.getY(), p0.getX(), p1.getY(), p1.getX(), results);
		
		Double distance = Double.valueOf(""+results[0]);
		
		return distance;
	}
	
	/**
	 * Below API 24 NotificationManager.areNotificationsEnabled is not available, so the method
	 * reports true there.
	 */
	public static boolean areNotificationsEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			 NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		     return notificationManager.areNotificationsEnabled();
		} else {
		     return true;
		}
	}
    
    /**
     * Looks only in the disk cache of the ImageLoader singleton, so ImageLoader must already be
     * initialized; images held only in the memory cache count as not cached.
     */
    public static boolean isImageCached(String imageURL) {
    	boolean isCached = false;
    	File cachedImageFile = DiskCacheUtils.findInCache(imageURL, ImageLoader.getInstance().getDiskCache()); 
    	
    	isCached = (cachedImageFile != null); 
    	
    	return isCached;
    }
    
    /**
     * eventType is compared with ordinals of Event.EventTypeEnum, so reordering that enum changes
     * which icon a stored type gets. isPending chooses the "close" icon over the "condition" icon,
     * except for TREASURE, which has one icon. Unmatched values fall back to the "others" icons.
     * Example: MUD.ordinal() with isPending true gives event_mud_close.
     */
    public static int getEventIcon(int eventType, boolean isPending) {
		int result = R.drawable.event_others_condition;
		
		if (Event.EventTypeEnum.RACE.ordinal() == eventType) {
			result = isPending ? R.drawable.event_race_close : R.drawable.event_race_condition;
		} else if (Event.EventTypeEnum.TEMPORARY_CLOSURE.ordinal() == eventType) {
			result = isPending ? R.drawable.event_temporary_closure_close : R.drawable.event_temporary_closure_condition;
		} else if (Event.EventTypeEnum.FALLEN_TREE.ordinal() == eventType) {
			result = isPending ? R.drawable.event_fallen_tree_close : R.drawable.event_fallen_tree_condition;
		} else if (Event.EventTypeEnum.GROWN.ordinal() == eventType) {
			result = isPending ? R.drawable.event_grown_close : R.drawable.event_grown_condition;
		} else if (Event.EventTypeEnum.PROCESIONARIA.ordinal() == eventType) {
			result = isPending ? R.drawable.event_procesionaria_close : R.drawable.event_procesionaria_condition;
		} else if (Event.EventTypeEnum.DISASSEMBLE.ordinal() == eventType) {
			result = isPending ? R.drawable.event_disassemble_close : R.drawable.event_disassemble_condition;
		} else if (Event.EventTypeEnum.MISSING_SIGNAGE.ordinal() == eventType) {
			result = isPending ? R.drawable.event_missing_signae_close : R.drawable.event_missing_signae_condition;
		} else if (Event.EventTypeEnum.MUD.ordinal() == eventType) {
			result = isPending ? R.drawable.event_mud_close : R.drawable.event_mud_condition;
		} else if (Event.EventTypeEnum.SNOW.ordinal() == eventType) {
			result = isPending ? R.drawable.event_snow_close : R.drawable.event_snow_condition;
		} else if (Event.EventTypeEnum.OTHERS.ordinal() == eventType) {
			result = isPending ? R.drawable.event_others_close : R.drawable.event_others_condition;
		} else if (Event.EventTypeEnum.TREASURE.ordinal() == eventType) {
			result = R.drawable.event_treasure;
		} else if (Event.EventTypeEnum.THREATENED_SPECIES.ordinal() == eventType) {
			result = isPending ? R.drawable.event_threatened_species_close : R.drawable.event_threatened_species_condition;
		} else if (Event.EventTypeEnum.CATTLE.ordinal() == eventType) {
			result = isPending ? R.drawable.event_cattle_close : R.drawable.event_cattle_condition;
		} else {
			 result = isPending ? R.drawable.event_others_close : R.drawable.event_others_condition;
		}
		
		return result;		
	}
    
    /**
     * The permission rationale dialog now tracked. A new rationale dismisses it first; it is
     * cleared on the deny button or by dismissPermissionDialog.
     */
    static MaterialDialog permissionDialog = null;
    
    public static void dismissPermissionDialog() {
    	if (permissionDialog != null) {
    		permissionDialog.dismiss();
    		permissionDialog = null;
    	}
    }
    
    /**
     * requestPermissionsWithRationale without a setup handler, without forcing the rationale and
     * without a custom positive action.
     */
    public static MaterialDialog requestPermissions(final Activity activity, 
			final String[] permissions, 
			final int requestCode, 
			String title, 
			String rationale, 
			final GenericHandler successHandler, 
			final GenericHandler failureHandler){
		return requestPermissionsWithRationale(activity, permissions, requestCode, title, rationale, successHandler, failureHandler, null, false, null);
	}

    /**
     * When every permission is already granted, or the array is null or empty, successHandler runs
     * at once and null is returned. Otherwise the system request is made directly, or a rationale
     * dialog is shown and returned. successHandler is not called after a system request; the grant
     * result reaches the activity's permission-result callback under requestCode.
     */
    public static MaterialDialog requestPermissionsWithRationale(final Activity activity, 
    																			final String[] permissions, 
    																			final int requestCode, 
    																			String title, String rationale, 
    																			final GenericHandler successHandler, 
    																			final GenericHandler failureHandler,
    																			GenericHandler onShowsetupResults,
    																			final boolean forceRationaleWithPositiveButtonHandler,
    																			final GenericHandler positiveButtonHandler) {
		if (permissions != null && permissions.length > 0) {
			boolean needPermissions = false;
			for(String permission : permissions) {
				if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					needPermissions = true;
					break;
				}
			}
			
			if (needPermissions) {
				// anyRationale becomes true if at least one permission should be explained;
				// allRationale stays true only if every one should.
				// shouldShowRequestPermissionRationale is false both before the first request and
				// after a permanent denial, so those two cases look the same here.
				boolean anyRationale = false;
				boolean allRationale = true;
				
				for(String permission : permissions) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
						anyRationale = true;
					} else {
						allRationale = false;
					}
				}
				
				// With nothing to explain and no forcing, the system prompt is shown straight away
				// and null is returned, since no dialog was built.
				if (!anyRationale && !forceRationaleWithPositiveButtonHandler) {
					// No explanation needed, we can request the permissions.
					ActivityCompat.requestPermissions(activity, permissions, requestCode);
					return null;
				}
				
				title = title != null ? title : activity.getString(R.string.dialog_permission_needed_title);
				// The default message gets one line per permission, each prefixed with "-".
				// Example: with two permissions the text is the base message, then "\n-" and the
				// first name, then "\n-" and the second name.
				if (rationale == null) {
					rationale = activity.getString(R.string.dialog_permission_needed_message);
					for(String permission : permissions) {
						rationale = rationale + "\n-" + permission;
					}
				}
				
				// Any earlier rationale dialog is closed, so permissionDialog refers to a single
				// dialog.
				dismissPermissionDialog();
				
				// Only when every permission can still be explained and no custom action is given, the positive button requests them again
				final boolean useCustomAction = !(allRationale && positiveButtonHandler == null); 
				// Example: every permission explainable and no positiveButtonHandler gives the
				// "grant permission" label, and the button requests again. A forced rationale
				// where some permission can't be explained gives the "go to app settings" label,
				// and the button runs positiveButtonHandler when one is given.
				String okText = !useCustomAction ? activity.getString(R.string.alert_dialog_button_grant_permission) : activity.getString(R.string.go_to_app_settings);
				// Built through buildSimpleDialog, so the deny button always exists, since its
				// handler is non-null. That helper sets no cancel listener, so a back-press
				// neither calls failureHandler nor clears permissionDialog.
				permissionDialog = buildSimpleDialog(activity, title, rationale, null, true, new GenericHandler() {
					
					@Override
					public void onHandle(Object _message) {
						if (!useCustomAction) {
							ActivityCompat.requestPermissions(activity, permissions, requestCode);
						} else {
							if (positiveButtonHandler != null) {
								positiveButtonHandler.onHandle(null);
							}
						}
					}
				}, new GenericHandler() {
					
					@Override
					public void onHandle(Object _message) {
						if (failureHandler != null)
							failureHandler.onHandle(null);
						// Cleared after the deny path so dismissPermissionDialog does not act on a
						// dialog the user already closed.
						permissionDialog = null;
					}
				}, 
				okText, activity.getString(R.string.alert_dialog_deny_permission), onShowsetupResults);
				
				return permissionDialog;
			}
		}
		
		if (successHandler != null) {
			successHandler.onHandle(null);
		}
		
		return null;
	}

    /**
     * Returns true for a null activity or a null or empty array; otherwise it stops at the first
     * permission that is not granted and returns false. Thanks to the break, missingPermission
     * ends up holding the result for the failing permission, or for the last one when all are
     * granted.
     */
    public static boolean hasAllPermissions(Activity activity, String[] permissions) {
		boolean hasAllPermissions = true;
		if (activity != null) {
			boolean missingPermission = false;
			if (permissions != null && permissions.length > 0) {
				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
						missingPermission = true;
					} else {
						missingPermission = false;
					}

					if (missingPermission) {
						break;
					}
				}
			}

			/* Not all permissions are granted */
			if (missingPermission) {
				hasAllPermissions = false;
			}
		}
		
		return hasAllPermissions;
	}

	/**
	 * The legend dialog last shown; while it is showing, showMapLegendDialog returns without
	 * opening another.
	 */
	static MaterialDialog legendDialog = null;
	/**
	 * A network that is still connecting counts as available; with no active network the result is
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = 
		         (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * True only when the application reports a logged-in user, that user is found in its
	 * dataContext by login name, and the user holds at least one of the four listed roles; a null
	 * application or an unknown user gives false.
	 */
	public static boolean canManageEvents(Application application) {
		boolean result = false;
		if (application != null && application.isLoggedIn()) {
			User user = application.dataContext.getUserByLogin(application.getUserName());
			if (user != null && (user.isEventCreator() || user.isHuntingEventCreator()
					|| user.isDestinationManager() || user.isManager())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns at once while a login dialog is showing. The positive "enter" button logs in. The
	 * neutral button, labelled by positiveButttonTextResId, calls cancelHandler. The negative
	 * Cancel button calls startHandler. All get null. Outside touches don't close it. username,
	 * when non-null, pre-fills the user field.
	 */
	public static void showLoginDialog(final Context context, 
			final Application application,
			final int positiveButttonTextResId,
			final GenericHandler cancelHandler,
			final GenericHandler successHandler,
			final GenericHandler failureHandler,
			final GenericHandler startHandler,
			final BaseDialogManager dialogManager,
			final int uniqueProcessTag,
			String username) {
		if (loginDialog != null && loginDialog.isShowing()) {
			return;
		}

		MaterialDialog.Builder builder = new MaterialDialog.Builder(context).contentColorRes(R.color.primary_text)
				.positiveColorRes(R.color.primary_text).negativeColorRes(R.color.primary_text).neutralColorRes(R.color.primary_text).title(R.string.dialog_login_title).customView(R.layout.dialog_login, true)
				.positiveText(R.string.dialog_login_enter).negativeText(android.R.string.cancel).neutralText(positiveButttonTextResId).callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onNeutral(MaterialDialog materialDialog) {
						super.onNeutral(materialDialog);

						if (cancelHandler != null)
							cancelHandler.onHandle(null);
					}

					@Override
					public void onNegative(MaterialDialog materialDialog) {
						super.onNegative(materialDialog);

						if (startHandler != null)
							startHandler.onHandle(null);
					}

					@Override
					public void onPositive(MaterialDialog materialDialog) {
						// The field values are read from the custom view at click time;
						// connectivity is checked first, and an existing session is logged out
						// before the new credentials are sent.
						super.onPositive(materialDialog);
						
						if (isNetworkAvailable(materialDialog.getContext())) {
							if (application.isLoggedIn()) {
								application.logout();
							}

							final EditText usernameEditText = (EditText) materialDialog.getCustomView().findViewById(R.id.login_username);
							final EditText passwordEditText = (EditText) materialDialog.getCustomView().findViewById(R.id.login_password);
							final CheckBox rememberPasswordCheckBox = (CheckBox) materialDialog.getCustomView().findViewById(R.id.login_remember);

							final String username = usernameEditText.getText().toString();
							final String password = passwordEditText.getText().toString();
							final boolean rememberMe = rememberPasswordCheckBox.isChecked();

							login(application, username, password, rememberMe, successHandler, failureHandler, startHandler, dialogManager, uniqueProcessTag);
						} else {
							// Offline, no request is made and the no-connection dialog is shown
							// instead.
							showNoConnectionAlert(context);
						}
					}

				});

		applyDialogButtonColors(builder);

		loginDialog = builder.build();

		final EditText usernameEditText = (EditText) loginDialog.getCustomView().findViewById(R.id.login_username);
		final EditText passwordEditText = (EditText) loginDialog.getCustomView().findViewById(R.id.login_password);
		final View positiveAction = loginDialog.getActionButton(DialogAction.POSITIVE);
		// The enter button starts disabled; the watcher below enables it only while both fields
		// contain text.
		positiveAction.setEnabled(false); // disabled by default

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Reads both fields on every change to either one, since the same watcher is
				// attached to both.
				boolean enabled = usernameEditText.getEditableText().length() > 0 && passwordEditText.getEditableText().length() > 0;
				positiveAction.setEnabled(enabled);
			}
		};

		// The watcher is attached before setText, so a pre-filled username fires afterTextChanged;
		// the button stays disabled because the password is still empty.
		usernameEditText.addTextChangedListener(watcher);
		
		if (username != null)
			usernameEditText.setText(username);
		
		passwordEditText.addTextChangedListener(watcher);

		loginDialog.setCanceledOnTouchOutside(false);

		loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				// Rebuilt on each showing: the base_url string is inserted into the link text, the
				// result is rendered as HTML, and LinkMovementMethod makes its links clickable;
				// making it non-focusable and clearing focus on click keeps the link from holding
				// focus.
				TextView forgotPasswordLink = (TextView) loginDialog.getCustomView().findViewById(R.id.login_forgot_password_link);
				if (forgotPasswordLink != null) {
					forgotPasswordLink.setText(AppConfig.fromHtml(
							String.format(context.getString(R.string.login_forgot_password_link), context.getString(R.string.base_url))));
					forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
					forgotPasswordLink.setFocusable(false);
					forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							view.clearFocus();							
						}
					});
				}
			}
			
		});
		
		loginDialog.show();
	}
	
	/**
	 * Builds an Authenticate.Request and passes it to application.service.authenticate with the
	 * dialogManager and tag, returning the Operation that call produces. On success the response
	 * is cast to Authenticate.Response, and the username, password, token and remember flag are
	 * saved through application.saveUser before successHandler gets the raw response.
	 */
	public static Operation login(final Application application,
			final String username, 
			final String password, 
			final boolean rememberPassword, 
			final GenericHandler successHandler, 
			final GenericHandler failureHandler, 
			final GenericHandler startHandler, 
			BaseDialogManager dialogManager, 
			int uniqueProcessTag) {
		Service.RequestHandler requestHandler = new Service.RequestHandler() {
			
			@Override
			public void onSuccess(Object response) {
				try {
					Authenticate.Response r = (Authenticate.Response) response;
					String authToken = r.authToken;
					application.saveUser(username, password, authToken, rememberPassword);
					
					if (successHandler != null) {
						successHandler.onHandle(response);
					}
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage(), e);

					AppUtils.showToastResource(application, R.string.msg_error_authenticate_user_request);
					
					if (failureHandler != null) {
						failureHandler.onHandle(null);
					}
				}
			}
			
			@Override
			public void onStart() {
				if (startHandler != null) {
					startHandler.onHandle(null);	
				}				
			}
			
			@Override
			public void onError(Object response, int statusCode, String error_msg, Throwable throwable) {
				AppUtils.showToastResource(application, R.string.msg_error_authenticate_user_request);
				
				// Here failureHandler receives the HTTP status code boxed as an Integer, so
				// failure handlers must accept either null or an Integer.
				if (failureHandler != null) {
					failureHandler.onHandle(statusCode);
				}
			}
		};
		
		Authenticate.Request data = new Authenticate.Request(username, password, rememberPassword);
		
		return application.service.authenticate(dialogManager, requestHandler, uniqueProcessTag, data);
	}
	
	/**
	 * On API 26 and up the channel must exist, app notifications must be on and the channel's
	 * importance must not be IMPORTANCE_NONE; an empty channel id or a missing manager gives
	 * false. Below API 26 channelId is ignored and the app-level switch decides.
	 */
	public static boolean isNotificationChannelEnabled(Context context, String channelId) {
 		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
 		    if(!TextUtils.isEmpty(channelId)) {
 		        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
 		        if(manager != null) {
 		            NotificationChannel channel = manager.getNotificationChannel(channelId);
 		            return channel != null && manager.areNotificationsEnabled() && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
 		        }
 		    }
 		    return false;
 		}else{
 		    return NotificationManagerCompat.from(context).areNotificationsEnabled();
 		}
 	}
	
	/**
	 * Checks the current time against the interval, with the start moved earlier by
	 * lowerMarginInMillis and no margin on the end.
	 */
	public static boolean isWithinRange(Date intervalStartDate, int lowerMarginInMillis, Date intervalEndDate) {
		return isDateInRange(new Date(), intervalStartDate, lowerMarginInMillis, intervalEndDate, 0);
	}

	// A missing interval bound means the interval is open on that side
	public static boolean isDateInRange(Date date, Date intervalStartDate, int lowerMarginInMillis, Date intervalEndDate, int higherMarginInMillis) {
		boolean result = false;
		
		if (date == null)
			return result;
		
		long time = date.getTime();
		
		// A null bound becomes an extreme value that the margin arithmetic maps back exactly: for
		// a null start, (Long.MIN_VALUE + m) - m gives Long.MIN_VALUE, and for a null end,
		// (Long.MAX_VALUE - m) + m gives Long.MAX_VALUE, so neither side overflows for a
		// non-negative margin.
		long intervalStart = (intervalStartDate != null ? intervalStartDate.getTime() : (Long.MIN_VALUE + lowerMarginInMillis));
		long intervalEnd = (intervalEndDate != null ? intervalEndDate.getTime() : (Long.MAX_VALUE - higherMarginInMillis));
		
		// Both ends are inclusive. Example: date 9,500 ms, start 10,000 ms, lower margin 1,000 ms,
		// end null: 9,500 >= 9,000 and 9,500 <= Long.MAX_VALUE, so true.
		result = time >= (intervalStart - lowerMarginInMillis) && time <= (intervalEnd + higherMarginInMillis);
		
		return result;
	}

	/**
	 * Does nothing unless context is an Activity, because openNotificationSettings casts it and
	 * starts the settings screen with startActivityForResult.
	 */
	public static void showNotificationsDisabledDialog(Context context,
															int requestCode,
															String channelId,
															GenericHandler cancelHandler,
															String title,
															String message) {
		if (context instanceof Activity) {
			buildSimpleDialog(context, 
					title == null ? context.getString(R.string.notifications_disabled_title) : title, 
					message == null ? context.getString(R.string.notifications_disabled_msg) : message, 
							null, 
							true, 
							new GenericHandler() {

								@Override
								public void onHandle(Object message) {
									openNotificationSettings(context, requestCode, channelId);
								}
							}, 
							cancelHandler == null ? new GenericHandler() {
								
								@Override
								public void onHandle(Object _message) {}
							} : cancelHandler, 
							context.getString(R.string.go_to_notification_settings), 
							context.getString(R.string.alert_dialog_button_cancel), 
							new GenericHandler() {
								
								@Override
								public void onHandle(Object _dialog) {
									// Bolds the first occurrence of the notification_type_name
									// string inside the shown message; if the text doesn't contain
									// it, the message is left as it is.
									MaterialDialog dialog = (MaterialDialog)_dialog;
									if (dialog != null && dialog.getContentView() != null) {
										String boldText = context.getString(R.string.notification_type_name);
										String summary = dialog.getContentView().getText().toString();
										int pos = summary.indexOf(boldText);
										if (pos >= 0) {
											SpannableString spanText = new SpannableString(summary);
											spanText.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
											dialog.getContentView().setText(spanText);
										}
									}
								}
							});
			
		}
	}
	
	/**
	 * context must be an Activity. The target screen depends on the API level. 26 and up: channel
	 * settings while app notifications are on (with the channel id if given), otherwise app
	 * notification settings. 25: app notification settings keyed by EXTRA_APP_PACKAGE. 21 to 24:
	 * the same action with "app_package" and "app_uid" extras. Older: the app details screen via a
	 * "package:" URI. Returns through onActivityResult with requestCode.
	 */
	public static void openNotificationSettings(Context context, int requestCode, String channelId) {
		Activity activity = (Activity)context;
		Intent i = new Intent();
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean notificationsEnabled = manager.areNotificationsEnabled();
			if (notificationsEnabled) {
				i.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
				if (channelId != null)
					i.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
			} else {
				i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			}
			i.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else if (Build.VERSION.SDK_INT >= 25) {
			i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			i.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		} else if (Build.VERSION.SDK_INT >= 21) {
			i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			i.putExtra("app_package", activity.getPackageName());
			i.putExtra("app_uid", activity.getApplicationInfo().uid);
		} else {
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setData(Uri.parse("package:" + activity.getPackageName()));
		}
		
		activity.startActivityForResult(i, requestCode);
	}
	
	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file's URI so the media index picks the
	 * file up; no result is awaited.
	 */
	public static void scanMediaFile(final Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		context.sendBroadcast(intent);
	}
	
	@SuppressWarnings("deprecation")
	public static void setupLineChart(Context context, LineChart chart, List<Entry> values) {
		    
		if(context == null || chart == null) return;    		
			
		chart.setScaleEnabled(false);
		chart.setDrawGridBackground(false);
		chart.setDescription(null);
		
		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setEnabled(true);
		
		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);
        
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        
        LineDataSet dataSet = new LineDataSet(values, context.getString(R.string.profile_chart_lable));
        
        int color = context.getResources().getColor(R.color.line_tracking);
        dataSet.setColor(color);
        dataSet.setDrawCircleHole(false);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(1f);
        dataSet.setDrawCircles(false);
        dataSet.setFillAlpha(205);
        Drawable drawable;
        // From LOLLIPOP_MR1 the drawable is loaded through ContextCompat; older levels use
        // Resources.getDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
        	drawable = ContextCompat.getDrawable(context, R.drawable.chart_gradient);
        }else{
        	drawable = context.getResources().getDrawable(R.drawable.chart_gradient);
        }
        dataSet.setFillDrawable(drawable);
        dataSet.setDrawFilled(true);
        dataSet.setValueTextColor(R.color.icons);
                    
        LineData data = new LineData(dataSet);
        data.setDrawValues(false);            

        chart.setNoDataTextColor(context.getResources().getColor(R.color.text_color_default));
        chart.setNoDataText(context.getString(R.string.profile_chart_no_data));
        chart.setData(data);
        
        // Both bounds start at 0, so maxY is never below 0 and minY never above 0. The top is maxY
        // + 200, and the bottom is max(minY - 200, 0), which works out to 0 for any input.
        // Example: Y values 520 and 860 give a top of 1060 and a bottom of 0.
        Float maxY = 0f;
        Float minY = 0f;
        
        /* Scale the Y axis by retrieving the maximum and minimum values */
        for (Entry e : values) {
        	maxY = Math.max(maxY, e.getY());
        	minY = Math.min(minY, e.getY());
        }
        
        float maxLimit = maxY + 200;
        float minLimit = Math.max(minY - 200, 0f);
        
        chart.getAxisLeft().setAxisMaximum(maxLimit);
        chart.getAxisLeft().setAxisMinimum(minLimit);
	}

	/**
	 * The fragment returns the AlertDialog held in dialog, so that field must be set before the
	 * fragment creates its dialog.
	 */
	public static class AlertDialogFragment extends DialogFragment {
        AlertDialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return this.dialog;
        }
    }
    
    /**
     * Returns the default display's size in pixels as {width, height}, as reported by
     * Display.getSize.
     */
    public static int[] getScreenSize(Activity context) {
		int[] result = new int[2];
		
		Display display = context.getWindowManager().getDefaultDisplay();
	    android.graphics.Point size = new android.graphics.Point();
	    
	    display.getSize(size);
	    
	    result[0] = size.x;
	    result[1] = size.y;
		
		return result;
	}
		
	public static String removeAccents(String input)
	{
	    // NFD splits an accented letter into its base letter plus a combining mark, and the regex
	    // then drops every non-ASCII character, marks included: "camión" becomes "camion", while
	    // characters with no ASCII base are removed entirely.
	    return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	/**
	 * A null message makes showToastWithDuration only cancel the current toast, so no context is
	 * needed.
	 */
	public static void cancelToast() {
		showToastWithDuration(null, null, null);
	}
	
	/**
	 * Downloads fileUrl into the public Downloads folder as fileName, replacing any file of that
	 * name, inside a BaseActivity.RequestAsyncTask. doInBackground returns the file path, or null
	 * on a non-200 reply, on cancellation or on any exception. onPostExecute turns that into a
	 * success or error toast and scans the saved file.
	 */
	public static void downloadFileToDownloads(final BaseActivity activity, final String fileName, final String fileUrl) {
		
		new BaseActivity.RequestAsyncTask<String, Integer, String>(activity){

			String errorMessage = null;
			
		    @Override
		    protected String doInBackground(String... arg) {

		        String downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		        String filePath = downloadsDirectory + "/" + fileName;
		        InputStream input = null;
		        OutputStream output = null;
		        HttpURLConnection connection = null;
		        try {
		            URL url = new URL(fileUrl);
		            connection = (HttpURLConnection) url.openConnection();
		            connection.connect();

		            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
		            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		            	errorMessage = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
		                return null;
		            }

		            // might be -1: server did not report the length
		            int fileLength = connection.getContentLength();

		            // download the file
		            input = connection.getInputStream();
		            
		            File downloadsDirectoryFile = new File(downloadsDirectory);
		            
		            if (!downloadsDirectoryFile.exists()) {
		            	boolean result = downloadsDirectoryFile.mkdirs();
		            	if (!result) {
		            		errorMessage = ((BaseActivity)activityRef.get()).getString(R.string.app_save_file_permission_error);
		            		return null;
		            	}
		            }
		            
		            // writeFile with empty data creates or empties the file, making parent
		            // directories if needed; the FileOutputStream then truncates it again and
		            // receives the bytes.
		            AppUtils.writeFile((BaseActivity)activityRef.get(), filePath, "");		            
	        		output = new FileOutputStream(filePath);

		            
		            byte data[] = new byte[4096];
		            long total = 0;
		            int count;
		            // Copies in 4 KB chunks and publishes whole percentages. Example: with a
		            // length of 20,480 bytes, after two chunks total is 8,192 and 8192 * 100 /
		            // 20480 gives 40. total is a long, so total * 100 doesn't overflow.
		            while ((count = input.read(data)) != -1) {
		                // allow canceling
		                if (isCancelled()) {
		                    input.close();
		                    return null;
		                }
		                total += count;
		                // publishing the progress....
		                if (fileLength > 0) // only if total length is known
		                    publishProgress((int) (total * 100 / fileLength));
		                output.write(data, 0, count);
		            }

		        } catch (Exception e) {
		        	errorMessage = e.toString();
		            return null;
		        } finally {
		            // The finally block runs after every early return too, so the streams are
		            // closed and the connection is dropped; errors while closing are ignored.
		            try {
		                if (output != null)
		                    output.close();
		                if (input != null)
		                    input.close();
		            } catch (IOException ignored) {
		            }

		            if (connection != null)
		                connection.disconnect();
		        }
		       
		        
		        return filePath;
		    }

		    @Override
		    protected void onPostExecute(String filePath) {
		        super.onPostExecute(filePath);

		        // A cancelled task shows nothing.
		        if (!isCancelled()) {
		        	BaseActivity context = (BaseActivity)activityRef.get();
		        	String msg = filePath != null ? String.format(context.getString(R.string.card_file_downloaded_to), filePath) :
		        		context.getString(R.string.error_msg_route_card_fragment_download_file);
		        	
			        if (filePath != null) {
			        	AppUtils.scanMediaFile(context, new File(filePath));
			        }
			        
			        AppUtils.showToastWithDuration(context, msg, Toast.LENGTH_LONG);
		        }
		    }
		}.execute();
		
		
    }
	
	/**
	 * Downloads fileUrl into a content URI through the ContentResolver. doInBackground returns a
	 * string resource id for the toast: the success message, the download error on an exception,
	 * or the save-permission error when uri has no path. A non-200 reply or a cancellation returns
	 * null, which onPostExecute maps to the download error message.
	 */
	public static void downloadFileToUri(final BaseActivity activity, final Uri uri, final String fileUrl) {
		
		new BaseActivity.RequestAsyncTask<String, Integer, Integer>(activity){

			String errorMessage = null;
			
		    @Override
		    protected Integer doInBackground(String... arg) {

		        InputStream input = null;
		        OutputStream output = null;
		        HttpURLConnection connection = null;
		        
		        if (uri.getPath() != null) {
			        try {
			            URL url = new URL(fileUrl);
			            connection = (HttpURLConnection) url.openConnection();
			            connection.connect();
			
			            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
			            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			            	errorMessage = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			                return null;
			            }
			
			            // might be -1: server did not report the length
			            int fileLength = connection.getContentLength();
			
			            // download the file
			            input = connection.getInputStream();
			            
			            output = ((BaseActivity)activityRef.get()).getContentResolver().openOutputStream(uri);
			            
			            byte data[] = new byte[4096];
			            long total = 0;
			            int count;
			            while ((count = input.read(data)) != -1) {
			                // allow canceling
			                if (isCancelled()) {
			                    input.close();
			                    return null;
			                }
			                total += count;
			                // publishing the progress....
			                if (fileLength > 0) // only if total length is known
			                    publishProgress((int) (total * 100 / fileLength));
			                output.write(data, 0, count);
			            }
			
			        } catch (Exception e) {
			        	errorMessage = e.toString();
			            return R.string.error_msg_route_card_fragment_download_file;
			        } finally {
			            // The streams are closed and the connection dropped on every exit from the
			            // try block, including the early returns.
			            try {
			                if (output != null)
			                    output.close();
			                if (input != null)
			                    input.close();
			            } catch (IOException ignored) {
			            }
			
			            if (connection != null)
			                connection.disconnect();
			        }
			       
			        
			        return R.string.card_file_download_success;
		        } else {
		        	return R.string.app_save_file_permission_error;
		        }
		    }


		    @Override
		    protected void onPostExecute(Integer messageId) {
		        super.onPostExecute(messageId);
		        
		        if (!isCancelled()) {
		        	BaseActivity context = (BaseActivity)activityRef.get();
		        	if (messageId == null)
		        		messageId = R.string.error_msg_route_card_fragment_download_file;
		        	
			        AppUtils.showToastWithDuration(context, context.getString(messageId), Toast.LENGTH_LONG);
		        }
		    }

		}.execute();
		
		
    }
}
