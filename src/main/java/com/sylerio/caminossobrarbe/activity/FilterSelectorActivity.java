/*
 * Abstract screen that lists filter options with checkboxes and returns the chosen ones to the
 * caller. A subclass supplies `FilterData`: a title, the current selection joined with "###", and
 * the options from a string array resource or a plain array. `onCreate` builds one `FilterOption`
 * per option and narrows zone options to the selected destination when asked. It hands the options
 * and the `selectedValues` list to `FilterCustomAdapter`. The adapter's click listeners change
 * that same list and `selectedPosition`. `saveResultSelection` joins the list back with "###" when
 * the user leaves through back or home, and option 0 acts as the "all" entry.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Destination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * Clase que muestra un selector para filtrar elementos
 * 
 */
@SuppressWarnings("unchecked")
public abstract class FilterSelectorActivity extends BaseAppCompatActivity {

	/**
	 * Holds one option's state plus whichever row views currently show it; the setters keep the
	 * checkbox and the bold label in step with `selected`.
	 */
	protected static class FilterOption {
		int position;
		String name;
		Boolean selected;
		TextView labelView;
		CheckBox checkBox;

		private void applyTypeface(boolean isBold) {
			if (labelView != null) {
				labelView.setTypeface(null, isBold ? Typeface.BOLD
						: Typeface.NORMAL);
			}
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			if (checkBox != null) {
				checkBox.setChecked(this.selected);
			}
			applyTypeface(this.selected);
		}

		/**
		 * Applies the typeface when a row is bound, so a recycled row shows this option's state at
		 * once.
		 */
		public void setLabelView(TextView labelView) {
			this.labelView = labelView;
			applyTypeface(this.selected);
		}

		public void setCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
		}

		FilterOption(String name, int position, boolean selected) {
			this.name = name;
			this.selected = selected;
			this.position = position;
			checkBox = null;
		}

		public String getName() {
			return name;
		}

		public int getPosition() {
			return position;
		}

		@SuppressWarnings("unused")
		public TextView getTextView() {
			return labelView;
		}

		@SuppressWarnings("unused")
		public View getView() {
			return checkBox;
		}
	}

	/**
	 * `title` must be non-null because `onCreate` calls `isEmpty` on it; `arrayResId` takes
	 * precedence over `values`.
	 */
	public static class FilterData {
		String title = null;
		String selectedValues = null;
		Integer arrayResId = null;
		String[] values = null;
	}

	String filterKey = null;
	/**
	 * The same list instance is passed to the adapter as `selectedNames`, so clicks update it
	 * directly.
	 */
	ArrayList selectedValues;
	Integer selectedResultCode = null;
	boolean selectAllByDefault = true;
	boolean toggleSelection = false;
	/**
	 * Index of the chosen option in single-select mode; toggling it off sets
	 * `AdapterView.INVALID_POSITION`.
	 */
	protected int selectedPosition = 0;

	FilterCustomAdapter adapter = null;

	/**
	 * Método que indica si el filtro permitirá selección multiple
	 * 
	 */
	protected boolean allowsMultiSelect() {
		return isMultiSelect();
	}

	/**
	 * Recupera los datos del filtro a presentar con este selector.
	 * 
	 * @return el objeto que contiene los datos del filtro
	 */
	public abstract FilterData buildFilterData();

	/**
	 * Método que indica si el campo de búsqueda permite selección múltiple
	 * 
	 * @return true si el filtro permite selección múltiple, false en otro caso
	 */
	protected boolean isMultiSelect() {
		// Every key except "event_type_filter", including a null key, gives multi-select.
		return (filterKey == null || filterKey.compareTo("event_type_filter") != 0);
	}

	/**
	 * Indicamos a la actividad si selecciona la primera opción por defecto
	 * cuando no hay valores seleccionados.
	 * 
	 * @return Por defecto, devuelve true. Devolver false en otro caso
	 */
	protected boolean isSelectAllByDefault() {
		return selectAllByDefault;
	}

	/**
	 * Indicamos a la actividad si un elemento seleccionado puede
	 * deseleccionarse al pulsarlo de nuevo.
	 * 
	 * @return Por defecto, devuelve false, en otro caso devuelve true.
	 */
	protected boolean isToggleSelection() {
		return toggleSelection;
	}

	/**
	 * Indicamos si se debe filtrar la lista de zonas en función del
	 * destino seleccionado
	 * 
	 * @return true si se deben filtrar las zonas
	 */
	protected abstract boolean shouldFilterZones();

	/**
	 * Método que maneja las acciones a realizar cuando se completa el enlace de
	 * los datos asociados al elemento de la lista. Útil para controlar la vista
	 * asociada al elemento de la lista.
	 * 
	 * @param v
	 *            la vista creada a partir del layout asociado al item
	 * @param position
	 *            la posición de la asociación de los datos
	 */
	protected void onItemBound(View v, int position) {
	}

	protected void saveResultSelection() {
		int resultCode = RESULT_OK;

		// preparamos los datos de retorno
		Intent returnIntent = new Intent();
		if (filterKey != null) {
			// When `filterKey` is set, `selectedResultCode` must be non-null, because it is
			// unboxed here.
			resultCode = selectedResultCode;

			// Joins the selection, for example ["A","B"] becomes "A###B" and an empty list becomes
			// "".
			StringBuilder selectedOptions = new StringBuilder();
			for (String item : (ArrayList<String>)selectedValues) {
				if (selectedOptions.length() > 0) {
					selectedOptions.append("###");
				}
				selectedOptions.append(item);
			}

			returnIntent.putExtra(filterKey, selectedOptions.toString());
		}

		setResult(resultCode, returnIntent);
	}

	protected int getLoadErrorResId() {
		return R.string.error_msg_load_info;
	}

	@Override
	public void onBackPressed() {
		saveResultSelection();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_selector);
		getSupportActionBar().setBackgroundDrawable(
				ContextCompat.getDrawable(this, R.drawable.ab_gradient));

		FilterData f = buildFilterData();
		if (f == null) {
			AppUtils.showToastResource(getApplicationContext(),
					getLoadErrorResId());
			finish();
			return;
		}

		String title = f.title;
		String selValues = f.selectedValues;
		Integer optsArrayResId = f.arrayResId;
		String[] optsArray = f.values;

		if (!title.isEmpty()) {
			setTitle(title.toUpperCase());
		}

		selectedValues = new ArrayList();
		if (selValues != null && !selValues.isEmpty()) {
			// The inverse of the join in `saveResultSelection`: "A###B" becomes ["A","B"].
			selectedValues.addAll(Arrays.asList(selValues.split("###")));
		}

		// cargar array de la configuración o de los datos
		String[] options = null;
		if (optsArrayResId != null) {
			options = getResources().getStringArray(optsArrayResId);
		} else {
			if (optsArray != null) {
				options = optsArray;
			}
		}
		// Always keeps `options[0]`, then keeps option i only when i-1 is among the destination's
		// zone indexes. For example, indexes {0,2} turn [All, Z1, Z2, Z3] into [All, Z1, Z3].
		if (options != null && "zone_filter".equals(filterKey)
				&& shouldFilterZones()) {
			int[] zonesIndexes = Destination
					.zoneIndexByDestination(getSelectedDestination());
			List zonesList = new ArrayList();
			List zonesIndexesList = CollectionUtils.arrayToList(zonesIndexes);
			zonesList.add(options[0]);
			int len = options.length;
			for (int i = 1; i < len; i++) {
				if (zonesIndexesList.contains(i - 1)) {
					zonesList.add(options[i]);
				}
			}
			options = new String[zonesList.size()];
			zonesList.toArray(options);
		}

		if (options == null) {
			AppUtils.showToast(getApplicationContext(),
					getString(R.string.error_msg_filter_selector_activity));
			finish();
			return;
		}

		ArrayList opts = new ArrayList();
		int selValuesLen = selectedValues.size();
		boolean isSelectAll = isSelectAllByDefault();
		int optsLen = options.length;
		for (int i = 0; i < optsLen; i++) {
			boolean selected;
			// With no stored selection, only option 0 is selected (when select-all is on), yet
			// `selectedValues` stays empty; otherwise options match by trimmed text.
			if (selValuesLen == 0) {
				selected = (i == 0) ? isSelectAll : false;
			} else {
				selected = selectedValues.contains(options[i].trim());
			}
			opts.add(new FilterOption(options[i], i, selected));
			// In single-select mode, the last matching index becomes `selectedPosition`.
			if (selected && !isMultiSelect()) {
				selectedPosition = i;
			}
		}

		adapter = new FilterCustomAdapter(this, R.layout.filter_option,
				opts, selectedValues);
		ListView filterListView = (ListView) findViewById(R.id.filter_list_view);
		filterListView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		filterKey = null;
		if (selectedValues!=null)
			selectedValues.clear();
		selectedValues = null;
		selectedResultCode = null;
		if (adapter!=null)
			adapter.clearData();
		adapter = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				saveResultSelection();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public class FilterCustomAdapter extends ArrayAdapter<FilterOption> {
		private class ViewHolder {
			TextView label;
			CheckBox checkBox;
		}

		ArrayList options;
		Integer layoutResId;
		ArrayList selectedNames;

		public void clearData() {
			if (options!=null)
				options.clear();
			options = null;
			layoutResId = null;
			if (selectedNames!=null)
				selectedNames.clear();
			selectedNames = null;
			singleSelectListener = null;
		}

		public FilterCustomAdapter(Context context, int textViewResourceId,
				ArrayList<FilterOption> options, ArrayList<String> selectedNames) {
			super(context, textViewResourceId, options);

			// The options are copied into a new list, but `selectedNames` is kept by reference so
			// the activity sees every change.
			this.options = new ArrayList<FilterOption>();
			this.options.addAll(options);
			this.layoutResId = textViewResourceId;
			if (selectedNames == null)
				this.selectedNames = new ArrayList<String>();
			else
				this.selectedNames = selectedNames;
		}

		protected View.OnClickListener multiSelectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = null;
				if (v instanceof CheckBox)
					checkBox = (CheckBox) v;
				else {
					try {
						checkBox = ((ViewHolder) v.getTag()).checkBox;
					} catch (Exception excep) {
						return;
					}
				}

				// The tag is the `FilterOption` that `getView` last bound to this checkbox.
				FilterOption option = (FilterOption) checkBox.getTag();

				boolean selected = !option.isSelected();

				// Clicking "all" clears the other options and then always reselects "all", so it
				// cannot be switched off by clicking it.
				if (option.getPosition() == 0) {
					if (selected) {
						int opSize = options.size();
						for (int i = 1; i < opSize; i++) {
							((FilterOption) options.get(i)).setSelected(false);
						}
					}
				} else {
					option.setSelected(selected);
					if (selected) {
						selectedNames.add(option.getName());
						
						// deseleccionar 'todos'
						FilterOption allOption = (FilterOption) options.get(0);
						if (allOption.isSelected()) {
							allOption.setSelected(false);
							selectedNames.remove(allOption.getName());
						}

						// For example, with [All, A, B, C], selecting A, B and C gives 3 == 4-1
						// names, so the three are cleared and the selection falls back to "all".
						if (!allowsMultiSelect()
								|| selectedNames.size() != options.size() - 1) {
							return;
						}

						// todas las opciones seleccionadas: se vuelve a 'todos'
						int opSize = options.size();
						for (int i = 1; i < opSize; i++) {
							((FilterOption) options.get(i)).setSelected(false);
						}
					} else {
						selectedNames.remove(option.getName());
						// Removing the last named option falls through, so "all" becomes the
						// selection again.
						if (!selectedNames.isEmpty()) {
							return;
						}
					}
					option = (FilterOption) options.get(0);
				}

				option.setSelected(true);

				// Resets the names to the single option now selected, either "all" or the clicked
				// one.
				selectedNames.clear();
				selectedNames.add(option.getName());
			}
		};

		protected View.OnClickListener singleSelectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = null;
				if (v instanceof CheckBox)
					checkBox = (CheckBox) v;
				else {
					try {
						checkBox = ((ViewHolder) v.getTag()).checkBox;
					} catch (Exception excep) {
						return;
					}
				}

				FilterOption option = (FilterOption) checkBox.getTag();
				int optionPos = option.getPosition();

				// Without toggling, clicking the current option only re-confirms it; the name is
				// added when the list started empty, as after a default select-all.
				if (!isToggleSelection()) {
					int prevSelPos = outerActivity().selectedPosition;
					if (prevSelPos == optionPos) {
						option.setSelected(true);
						if (selectedNames.isEmpty()) {
							selectedNames.add(option.getName());
						}
						return;
					}

					// deseleccionar la opción anterior
					if (prevSelPos != AdapterView.INVALID_POSITION) {
						FilterOption prevSelOption = (FilterOption) options
								.get(prevSelPos);
						prevSelOption.setSelected(false);
					}
				} else {
					// toggling
					boolean currentSelection = option.isSelected();
					int prevSelPos = outerActivity().selectedPosition;
					// With toggling, clicking the current selected option clears it entirely and
					// leaves no selection.
					if (prevSelPos == optionPos) {
						if (currentSelection) {
							option.setSelected(false);
							outerActivity().selectedPosition = AdapterView.INVALID_POSITION;
							selectedNames.clear();
							return;
						}
					} else if (prevSelPos != AdapterView.INVALID_POSITION) {
						FilterOption prevSelOption = (FilterOption) options
								.get(prevSelPos);
						prevSelOption.setSelected(false);
					}
				}

				selectedNames.clear();
				selectedNames.add(option.getName());
				// Same field as `outerActivity().selectedPosition`, reached through the
				// inner-class scope.
				selectedPosition = optionPos;

				option.setSelected(true);
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			FilterOption filterOption = (FilterOption) options.get(position);
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layoutResId, null);

				holder = new ViewHolder();
				holder.label = (TextView) v
						.findViewById(R.id.filter_option_label);
				holder.checkBox = (CheckBox) v
						.findViewById(R.id.filter_option_selected);
				v.setTag(holder);

				// The listener is chosen once, when the row is inflated, from `isMultiSelect`.
				View.OnClickListener listener = isMultiSelect() ? multiSelectListener
						: singleSelectListener;
				v.setOnClickListener(listener);
				holder.checkBox.setOnClickListener(listener);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// When a row is recycled, the option it last showed is detached from its views. This
			// only happens if that option still points at this checkbox, so a later `setSelected`
			// on it cannot repaint a row now showing another option.
			FilterOption previousOption = (FilterOption) holder.checkBox.getTag();
			if (previousOption != null && previousOption != filterOption
					&& previousOption.checkBox == holder.checkBox) {
				previousOption.setCheckBox(null);
				previousOption.setLabelView(null);
			}
			filterOption.setCheckBox(holder.checkBox);
			filterOption.setLabelView(holder.label);
			// `getItem` reads the `ArrayAdapter`'s own list, which holds the same objects in the
			// same order as `options`.
			FilterOption opt = (FilterOption) getItem(position);
			holder.label.setText(opt.getName());
			holder.label.setSelected(filterOption.isSelected());
			holder.checkBox.setChecked(filterOption.isSelected());
			holder.checkBox.setTag(filterOption);

			// Subclass hook that runs after each row is fully bound.
			onItemBound(v, position);

			return v;
		}

        final FilterSelectorActivity outerActivity() {
			return FilterSelectorActivity.this;
		}
	}

}
