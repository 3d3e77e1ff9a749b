/*
 * Loads the country rows once in onCreate from a CSV asset into countryList, hands that list to
 * SearchListViewAdapter, and filters again on every keystroke in the search box. The list must be
 * fully read before the adapter is built. If the asset read fails, the list stays empty and the
 * screen still opens.
 */
package solutions.safecom.securemessenger.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.adapter.SearchListViewAdapter;
import solutions.safecom.securemessenger.search.CSVReader;
import solutions.safecom.securemessenger.search.CountryModal;

/**
 * Country picker for the sign-up and phone-number screens. It lists the rows of countries.csv
 * (name, abbreviation, dial code); a tap on a row returns "Country", "Code" and "Abbr" through
 * SearchListViewAdapter, and Up or Back returns nothing, keeping the caller's country.
 */
public class CountrySearchActivity extends CashewnutActivity {

	List<CountryModal> countryList = new ArrayList<CountryModal>();
	SearchListViewAdapter adapter;
	private EditText editsearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		try {
			CSVReader reader = new CSVReader(new InputStreamReader(getAssets()
					.open("countries.csv")));
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				// Rows with fewer than three columns are skipped. The dial code (column 2) is
				// passed to the constructor before the abbreviation (column 1).
				if (nextLine.length > 2) {
					countryList.add(new CountryModal(nextLine[0], nextLine[2], nextLine[1]));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The adapter keeps its own full copy and filters countryList in place.
		adapter = new SearchListViewAdapter(this, countryList);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);

		editsearch = (EditText) findViewById(R.id.search_country);
		editsearch.setTypeface(CashewnutApplication.setRobotoFont());
		editsearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter uses the box's whole current text, not just the change, so deleting
				// characters widens the list again.
				adapter.filter(editsearch.getText().toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes without setting a result. Every other item is consumed and does nothing.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
}
