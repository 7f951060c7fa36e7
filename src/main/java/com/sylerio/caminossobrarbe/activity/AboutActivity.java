/*
 * About screen whose two text lines are filled with HTML built from string resources around the
 * base URL and made tappable. A third line opens a licenses dialog, and taps on two logos open
 * their links in a browser. onCreate wires all the views. The dialog is built only when tapped,
 * through AppUtils, whose handler gets the MaterialDialog and restyles its custom view. Running
 * out of memory while building the screen closes it, and so does the action-bar Home item.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.AppUtils.GenericHandler;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import config.AppConfig;

public class AboutActivity extends AppCompatActivity {
	
	private Application application;
	
	/**
	 * The handler runs with the built dialog: it underlines the two captions and turns each listed
	 * text from HTML into clickable links, skipping any id the layout lacks.
	 */
	private void showLicensesDialog() {
		
		AppUtils.showDialogWithResIds(this, R.string.licenses_title_text, null,
				R.layout.licenses_layout, true, null, null, null, null, new GenericHandler() {
			
			@Override
			public void onHandle(Object dialogObj) {
				
				MaterialDialog dialog = (MaterialDialog) dialogObj;
				
				if (dialog != null) {
					
					View customView = dialog.getCustomView();
					
					if (customView != null) {
						
						TextView textView;
						
						for (int id : new int[] { R.id.licenses_data_caption, R.id.licenses_software_caption }) {
							textView = (TextView) customView.findViewById(id);
							if (textView != null) {
								textView.setPaintFlags(textView.getPaintFlags()
										| Paint.UNDERLINE_TEXT_FLAG);
							}
						}
						
						for (int id : new int[] { R.id.data_google_api_content, R.id.data_google_api_link,
								R.id.software_adaframework_link, R.id.software_material_dialogs_link,
								R.id.software_universal_image_loader_link, R.id.software_imagezoom_link,
								R.id.software_springframework_link, R.id.software_fasterxml_link,
								R.id.software_mpandroidchart_link }) {
							
							textView = (TextView) customView.findViewById(id);
							
							if (textView != null) {
								
								// The layout text is read as HTML source, so anchors in it become
								// link spans that LinkMovementMethod below makes tappable.
								textView.setText(AppConfig.fromHtml(textView
										.getText().toString()));
								
								textView.setMovementMethod(LinkMovementMethod.getInstance());
								
								// Not focusable, and any focus a tap leaves is cleared, so the
								// line does not keep focus after a link is tapped.
								textView.setFocusable(false);
								
								textView.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										v.clearFocus();
									}
									
								});
								
							}
							
						}
						
					}
					
				}
				
			}
		
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Layout inflation and HTML parsing run inside this try so that an OutOfMemoryError ends
		// the screen instead of the app.
		try {

			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.activity_about);
			
			TextView moreInfoText = (TextView) findViewById(R.id.about_more_info_text_value);
			if (moreInfoText != null) {

				// The base URL is passed as the format argument, and the filled text is then
				// parsed as HTML.
				moreInfoText.setText(AppConfig.fromHtml(
						String.format(getString(R.string.about_more_info_text), getString(R.string.base_url))));

				moreInfoText.setMovementMethod(LinkMovementMethod.getInstance());

				moreInfoText.setFocusable(false);

				moreInfoText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.clearFocus();
					}

				});

			}
			
			TextView manualText = (TextView) findViewById(R.id.about_manual_text_value);
			if (manualText != null) {

				manualText.setText(AppConfig.fromHtml(
						String.format(getString(R.string.about_manual_text), getString(R.string.base_url))));

				manualText.setMovementMethod(LinkMovementMethod.getInstance());

				manualText.setFocusable(false);
				
				manualText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						v.clearFocus();
					}
					
				});
				
			}
			
			final TextView licensesText = (TextView) findViewById(R.id.about_licenses_text_value);
			if (manualText != null) {

				// A tap opens the licenses dialog, then drops this line's focus.
				licensesText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						showLicensesDialog();
						
						licensesText.clearFocus();
						
					}
					
				});
				
			}
			
			View logoTronzadora = findViewById(R.id.about_logo_tronzadora);
			if (logoTronzadora != null) {

				logoTronzadora.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An ACTION_VIEW intent marked BROWSABLE, with the URL from resources,
						// lets the system pick an app to open the link.
						Intent webIntent = new Intent();
						webIntent.setAction(Intent.ACTION_VIEW);
						webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						webIntent.setData(Uri.parse(getString(R.string.config_url_link_tronzadora)));
						startActivity(webIntent);
					}

				});

			}

			View logoZonaZero = findViewById(R.id.about_logo_zona_zero);
			if (logoZonaZero != null) {

				logoZonaZero.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent webIntent = new Intent();
						webIntent.setAction(Intent.ACTION_VIEW);
						webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						webIntent.setData(Uri.parse(getString(R.string.config_url_link_zona_zero)));
						startActivity(webIntent);
					}

				});

			}

		} catch (OutOfMemoryError e) {
			
			// After logging, a collection is requested and the partly built screen is closed.
			e.printStackTrace();
			
			System.gc();
			
			finish();
			
		}
		
	}

	@Override
	protected void onDestroy() {
		application = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen rather than navigating to a declared parent.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
