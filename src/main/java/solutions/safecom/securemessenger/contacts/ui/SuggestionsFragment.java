/*
 * Shows a sorted list of contact suggestions: device contacts that a server lookup matched to
 * accounts. A SearchTask collects the device contacts' email addresses and phone numbers through
 * ContactsDataReceiver. It sends them as JSON with the stored profile credentials and stores each
 * match in the phone, email and suggestion tables before adding it to the list.
 * loadSuggestionsList rebuilds the list from the suggestion table, and setContact turns one device
 * contact id into a list row through the contacts provider. The search runs automatically while a
 * stored flag is set, and again from the sync menu item; after each parsed reply, updateDB sets
 * acceptance statuses on its own thread.
 */
package solutions.safecom.securemessenger.contacts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.contacts.ContactsDataReceiver;
import solutions.safecom.securemessenger.contacts.ContactsRecord;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactSuggestionsMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.EmailIdMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.PhoneNumberMapper;
import solutions.safecom.securemessenger.contacts.jsonModel.ContactsJson;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

public class SuggestionsFragment extends SherlockFragment {
	/**
	 * Adapter over contacts_names; it is told to redraw after each change to that list.
	 */
	SuggestionsAdapter contactsAdapter = null;
	ListView mListView;
	/**
	 * The rows shown. This same list object is handed to the adapter, so it is changed in place
	 * (cleared, appended to by setContact, sorted) and never replaced.
	 */
	ArrayList<ContactsRecord> contacts_names = new ArrayList<ContactsRecord>();
	Button button;
	private static String cashewnutId = "";
	int value = 0;
	View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contact_list, container, false);

		setHasOptionsMenu(true);

		// The flag defaults to true, so the first opening of this screen starts a server search.
		// Clearing it right away means later openings only read stored suggestions until the user
		// picks sync.
		if (isContactsSyncTrue()) {
			// execute runs onPreExecute now, but onPostExecute is delivered on the main thread, so
			// it cannot run before this method has created the adapter below.
			new SearchTask().execute("");
			saveSyncStatus(false);
		}

		mListView = (ListView) rootView.findViewById(R.id.list);
		contactsAdapter = new SuggestionsAdapter(getSherlockActivity(),
				R.layout.contacts_invite, contacts_names);
		mListView.setAdapter(contactsAdapter);
		// The work is posted to the main thread's queue, so it runs after this method returns.
		loadSuggestionsList();

		return rootView;
	}

	/**
	 * Sets acceptance statuses in the suggestion table on a background thread, in two passes.
	 * First, each id from getCashewIdList is resolved to a device contact id, by phone and, only
	 * when that gives nothing, by email; that contact is marked 1. Second, each row of
	 * getContactId(0) resolves its phone (column 0) or email (column 1) to a contact id and marks
	 * it 0. Because the second pass runs later, a contact hit by both passes ends with 0.
	 */
	private void updateDB() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				List<String> cashewIdList = DBContactsMapper.getInstance()
						.getCashewIdList();
				if (cashewIdList.size() > 0) {
					for (int i = 0; i < cashewIdList.size(); i++) {
						String cashewId = cashewIdList.get(i);

						String phoneContactId = PhoneNumberMapper.getInstance()
								.getContactIdByCashewId(cashewId);

						String emailContactId = "";
						// Null and empty both count as no phone match, which sends the lookup to
						// the email table.
						if (phoneContactId != null
								&& !phoneContactId.equals("")) {
							ContactSuggestionsModel cModel = new ContactSuggestionsModel();
							System.out.println("Phone=====>" + phoneContactId);
							cModel.setAcceptanceStatus(1);
							cModel.setContactId(phoneContactId);
							ContactSuggestionsMapper.getInstance().update(
									cModel, phoneContactId);
						} else {
							emailContactId = EmailIdMapper.getInstance()
									.getContactIdByCashewId(cashewId);
							if (emailContactId != null
									&& !emailContactId.equals("")) {
								ContactSuggestionsModel cModel = new ContactSuggestionsModel();
								System.out.println("Email=====>" + emailContactId);
								cModel.setAcceptanceStatus(1);
								cModel.setContactId(emailContactId);
								ContactSuggestionsMapper.getInstance().update(
										cModel, emailContactId);
							}
						}
					}

				}
				// Any exception here is printed and stops the rest of this pass; updates already
				// made by either pass stay.
				try {
					Cursor cursor = ContactMessageMapper.getInstance()
							.getContactId(0);
					int size = cursor.getCount();
					System.out.println("The size of cursor is :" + size);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							String phone = cursor.getString(0);
							String email = cursor.getString(1);
							String phoneContactId = "";
							// Phone wins over email: a row with both is looked up by phone only,
							// and its email is ignored even when the phone finds no contact.
							if (phone != null && !phone.equals("")) {
								phoneContactId = PhoneNumberMapper.getInstance()
										.getContactIdByPhone(phone);

								if (phoneContactId != null
										&& !phoneContactId.equals("")) {
									ContactSuggestionsModel cModel = new ContactSuggestionsModel();
									cModel.setAcceptanceStatus(0);
									cModel.setContactId(phoneContactId);
									ContactSuggestionsMapper.getInstance()
											.update(cModel, phoneContactId);
								}
							} else if (email != null && !email.equals("")) {
								String emailContactId = EmailIdMapper.getInstance()
										.getContactIdByEmail(email);
								if (emailContactId != null && !emailContactId.equals("")) {
									ContactSuggestionsModel cModel = new ContactSuggestionsModel();
									cModel.setAcceptanceStatus(0);
									cModel.setContactId(emailContactId);
									ContactSuggestionsMapper.getInstance()
											.update(cModel, emailContactId);
								}
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * With no stored value this returns true, which is what makes a fresh install search on first
	 * open.
	 */
	public boolean isContactsSyncTrue() {
		SharedPreferences prefs = CashewnutApplication.app
				.getSharedPreferences("ContactsPrefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("contacts", true);
	}

	/**
	 * commit writes synchronously on the calling thread, so the flag is stored before onCreateView
	 * continues.
	 */
	public void saveSyncStatus(boolean isSyncTrue) {
		SharedPreferences prefs = CashewnutApplication.app
				.getSharedPreferences("ContactsPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("contacts", isSyncTrue);
		editor.commit();
	}

	/**
	 * Rebuilds contacts_names from the suggestion table. The Handler is bound to the thread that
	 * creates it, here the main thread from onCreateView, so the runnable runs on the main thread
	 * once the current callback returns. Each row gives a contact id (column 1) and acceptance
	 * status (column 2) to setContact, which appends at most one record; the result is then sorted
	 * by getCashewName.
	 */
	private void loadSuggestionsList() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// Clearing first keeps repeated loads from duplicating rows.
				contacts_names.clear();
				Cursor cursor = ContactSuggestionsMapper.getInstance()
						.getContactsData();
				cursor.getCount();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String id = cursor.getString(1);
						System.out.println("=====>" + id);
						int status = cursor.getInt(2);
						setContact(id, status);
					} while (cursor.moveToNext());
				}
				cursor.close();
				Collections.sort(contacts_names,
						new Comparator<ContactsRecord>() {
							public int compare(ContactsRecord contactsModel1,
									ContactsRecord contactsModel2) {
								return contactsModel1.getCashewName()
										.compareTo(
												contactsModel2.getCashewName());
							}
						});
				// This already runs on the main thread, so runOnUiThread executes the notify
				// immediately.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						contactsAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Adds one list row for a device contact id, named from the contacts provider. If the id has
	 * any phone data rows, the first one's display name, trimmed, names the row; otherwise the
	 * first email data row's display name is used untrimmed. An id with neither kind of row, or a
	 * null or blank id, adds nothing. status becomes the record's acceptance status. Exceptions
	 * are printed and swallowed, so one bad contact does not stop the callers' loops.
	 */
	private void setContact(final String id, int status) {
		try {
			if (id != null && !id.trim().equals("")) {
				ContentResolver mContentResolver = CashewnutApplication.app
						.getContentResolver();
				// Query to get contact name
				Cursor contactcursor = mContentResolver.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, "contact_id = ?", new String[] { id }, null);
				Cursor emailCur = mContentResolver.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ " = ?", new String[] { id }, null);
				int contactsize = contactcursor.getCount();
				// if it is phone contact
				if (contactsize > 0) {
					if (contactcursor.moveToNext()) {
						// Contacts.DISPLAY_NAME names the display_name column, which phone and
						// email data rows also carry from their contact.
						String name = contactcursor
								.getString(contactcursor
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						ContactsRecord contacts = new ContactsRecord(
								name.trim());
						contacts.setAcceptanceStatus(status);
						contacts.setContactId(id);
						contacts_names.add(contacts);
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								contactsAdapter.notifyDataSetChanged();
							}
						});
					}
				}
				// if it is email contact
				else {
					if (emailCur.moveToNext()) {
						String email = emailCur
								.getString(emailCur
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						ContactsRecord contacts = new ContactsRecord(email);
						contacts.setAcceptanceStatus(status);
						contacts.setContactId(id);
						contacts_names.add(contacts);
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								contactsAdapter.notifyDataSetChanged();
							}
						});
					}
				}
				emailCur.close();
				contactcursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.contacts_invite, menu);

	}

	/**
	 * Returns true for every item, including ones not handled here, so each selection is reported
	 * as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		// Up navigation ends the activity with RESULT_OK, so its caller sees a normal return.
		case android.R.id.home:

			getSherlockActivity().setResult(Activity.RESULT_OK);
			getSherlockActivity().finish();
			break;

		// A manual sync runs a new search regardless of the stored flag and leaves the flag
		// unchanged.
		case R.id.sync:

			new SearchTask().execute("");
			break;
			
		default:
			break;

		}
		return true;

	}

	/**
	 * Sends the device contacts to the server and stores each matched contact as a suggestion.
	 * doInBackground fills emailIds and phoneNumbers, maps from an email address or phone number
	 * to a device contact id. onPostExecute, on the main thread, uses them to turn each server
	 * match back into a contact id.
	 */
	private class SearchTask extends AsyncTask<String, Void, String> {
		protected ProgressDialog _pd;
		HashMap<String, String> emailIds = null, phoneNumbers = null;

		@Override
		protected void onPreExecute() {
			try {
				Resources res = getActivity().getResources();
				// Indeterminate and not cancelable, so the user waits until onPostExecute
				// dismisses it; a failure to show is printed and leaves _pd null.
				_pd = ProgressDialog.show(getActivity(), "",
						res.getString(R.string.searchin_on_server), true,
						false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			StringBuilder json = new StringBuilder();

			ContactsDataReceiver receiver = new ContactsDataReceiver();
			ContentResolver cr = CashewnutApplication.app.getContentResolver();
			Cursor contactcursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, null);
			
			emailIds = receiver.getContactsEmailIds(cr, contactcursor);
			// Each receiver call is given its own fresh query over the contacts table.
			contactcursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, null);
			
			phoneNumbers = receiver.getContactPhoneNumbers(cr, contactcursor);

			JSONObject jsonString = ContactsJson.setContactsModel(phoneNumbers,
					emailIds);
			System.out.println("The JSON STRING IS :" + jsonString);

			// The stored profile's email and password go with the JSON to getCashewId, whose reply
			// string is returned unchanged to onPostExecute.
			LomentDataModel dataModel = ProfileStore.getInstance()
					.getLomentData();

			String primaryEmail = dataModel.getEmail();
			String password = dataModel.getPassword();
			
			String response = AccountHandler.getInstance().getCashewId(
						primaryEmail, password, jsonString);
			System.out.println("The response from json string is :" + response);
			return response;
		}

		@Override
		protected void onPostExecute(String response) {

			// An empty reply skips all parsing and updateDB; only the dialog is dismissed.
			if (!response.equals("")) {
				try {
					JSONObject jsonMessageObject = new JSONObject(response);
					int status = jsonMessageObject.getInt("status");
					// Only status 0 stores matches; any other status goes straight to updateDB.
					if (status == 0) {

						JSONObject contact = jsonMessageObject
								.getJSONObject("contacts");
						Map<String, ContactSuggestionsModel> emailModel = ContactsJson
								.getContactsModelFromEmail(contact, null);

						// The email map is passed into the number parse, and the result is what
						// the first loop walks.
						Map<String, ContactSuggestionsModel> numberModel = ContactsJson
								.getContactsModelFromNumber(contact,
										emailModel);

						if (numberModel != null && numberModel.size() > 0) {
							Iterator<Entry<String, ContactSuggestionsModel>> it = numberModel
									.entrySet().iterator();
							while (it.hasNext()) {
								try {
									Map.Entry<String, ContactSuggestionsModel> entry = it
											.next();
									ContactSuggestionsModel contactsModel = entry
											.getValue();
									// phoneNumbers maps a number back to the device contact id it
									// came from; a number with no entry there is skipped.
									String id = phoneNumbers.get(contactsModel
											.getPhoneNumber());
									if (id != null) {
										contactsModel.setRequestId(id);
										contactsModel.setContactId(id);
										String phoneNumber = contactsModel
												.getPhoneNumber();
										contactsModel.setPhoneNumber(phoneNumber);
										// -1 is stored as both individual and acceptance status
										// for a new match; updateDB, run after this, may set the
										// acceptance status in the suggestion table to 1 or 0.
										int status1 = -1;
										contactsModel.setIndividualStatus(status1);
										contactsModel
												.setAcceptanceStatus(status1);
										Vector<ContactSuggestionsModel> cmodel = PhoneNumberMapper
												.getInstance()
												.getContactDetails(
														contactsModel
																.getPhoneNumber(),
														contactsModel
																.getCashewId());
										// Inserts into the phone table only when no row has this
										// phone number and cashew id, so repeated searches do not
										// duplicate it.
										if (cmodel != null
												&& cmodel.size() == 0) {
											PhoneNumberMapper.getInstance()
													.insert(contactsModel);
										}
										Vector<ContactSuggestionsModel> suggestionRows = ContactSuggestionsMapper
												.getInstance()
												.getContactFromPhoneId(
														contactsModel
																.getContactId());
										// A contact id already in the suggestion table is neither
										// inserted again nor added to the list, so a contact
										// reached through several numbers, or through both phone
										// and email, appears once from this task.
										if (suggestionRows != null
												&& suggestionRows.size() == 0
												&& id != null) {
											ContactSuggestionsMapper
													.getInstance().insert(
															contactsModel);
											// The row's status comes from getContactIdByPhone for
											// this number, not from the -1 stored above.
											setContact(
													id,
													ContactMessageMapper.getInstance()
															.getContactIdByPhone(
																	phoneNumber));
										}
									}
								} catch (Exception e) {
									// A failing entry is printed, and the loop goes on with the
									// next one.
									e.printStackTrace();
								}
							}
						}

						if (emailModel != null
								&& emailModel.size() > 0) {
							Iterator<Entry<String, ContactSuggestionsModel>> iter = emailModel
									.entrySet().iterator();
							while (iter.hasNext()) {
								try {
									Map.Entry<String, ContactSuggestionsModel> entry = iter
											.next();
									ContactSuggestionsModel contactsModel = entry
											.getValue();
									// emailIds plays the role phoneNumbers plays above, keyed by
									// email address.
									String id = emailIds.get(contactsModel
											.getEmailId());
									if (id != null) {
										contactsModel.setRequestId(id);
										contactsModel.setContactId(id);
										String emailId = contactsModel
												.getEmailId();
										contactsModel.setEmailId(emailId);
										int status2 = -1;
										contactsModel.setIndividualStatus(status2);
										contactsModel
												.setAcceptanceStatus(status2);
										Vector<ContactSuggestionsModel> cmodel = EmailIdMapper
												.getInstance()
												.getContactDetails(
														contactsModel
																.getEmailId(),
														contactsModel
																.getCashewId());
										if (cmodel != null
												&& cmodel.size() == 0) {
											EmailIdMapper.getInstance().insert(
													contactsModel);
										}
										// Email matches are also checked by contact id through
										// getContactFromPhoneId, so this check sees rows the phone
										// loop just inserted.
										Vector<ContactSuggestionsModel> suggestionRows = ContactSuggestionsMapper
												.getInstance()
												.getContactFromPhoneId(
														contactsModel
																.getContactId());
										if (suggestionRows != null
												&& suggestionRows.size() == 0
												&& id != null) {
											ContactSuggestionsMapper
													.getInstance().insert(
															contactsModel);
											setContact(
													id,
													ContactMessageMapper.getInstance()
															.getContactIdByEmail(
																	emailId));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// Rows appended by setContact are sorted again by getCashewName.
						Collections.sort(contacts_names,
								new Comparator<ContactsRecord>() {
									public int compare(
											ContactsRecord contactsModel1,
											ContactsRecord contactsModel2) {
										return contactsModel1
												.getCashewName()
												.compareTo(
														contactsModel2
																.getCashewName());
									}
								});
						// Once the screen is left the fragment has no activity, and nothing is shown.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									contactsAdapter.notifyDataSetChanged();
								}
							});
						}
					}
					// Runs after any reply that parses, whatever its status. It works on its own
					// thread, so the dialog is dismissed without waiting for it.
					updateDB();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A screen left meanwhile took its dialog's window along, so there is nothing to dismiss.
			if (getActivity() != null) {
				_pd.dismiss();
			}
		}
	}
}
