/*
 * Passes a selected destination id from one activity to the next. onCreate reads it from the
 * starting intent's selected_destination extra, and every startActivity or startActivityForResult
 * call adds the current value to the outgoing intent.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.caminossobrarbe.api.model.entities.Destination;

public class BaseAppCompatActivity extends AppCompatActivity {

	Integer selectedDestination = Destination.NO_DESTINATION;


	protected void setSelectedDestination(int selectedDestination) {
		this.selectedDestination = selectedDestination;
	}

	public int getSelectedDestination() {
		return selectedDestination;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra stores -1, not Destination.NO_DESTINATION; that default stays only
			// when there is no intent.
			setSelectedDestination(intent.getIntExtra("selected_destination", -1));
		}
	}

	@Override
	public void startActivity(Intent intent) {
		if (intent != null) {
			intent.putExtra("selected_destination", selectedDestination);
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (intent != null) {
			intent.putExtra("selected_destination", selectedDestination);
		}
		super.startActivityForResult(intent, requestCode);
	}

}
