/*
 * Shows a profile screen for the conversation named in the launching intent. If
 * Helper.getGroupDetails finds a group for the "groupId" extra, the list shows its members with
 * the owner marked, and the local owner gets actions to remove members, hand over ownership and
 * rename the group; otherwise the header and list show the people from the "from" and "to" extras.
 * Each group action builds a GroupModel with an operation code and passes it to
 * SenderHandler.sendGroup on a worker thread. The thread then reloads the stored group every two
 * seconds, up to six times, waiting for the change. On success the screen is rebuilt on the UI
 * thread and isChange is set, so going up returns GROUP_OPERATION to the caller.
 */
package solutions.safecom.securemessenger.activities.list;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.GroupCreateActivity;
import solutions.safecom.securemessenger.adapter.GroupParticipentsListAdapter;
import solutions.safecom.securemessenger.adapter.ParticipentsListAdapter;
import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.sender.SenderHandler;
import solutions.safecom.securemessenger.util.ContactPhotoHandler;
import solutions.safecom.securemessenger.util.Helper;

/**
 * Fields used here but not declared in this class, such as idleTime and context, come from
 * CashewnutActivity.
 */
public class GroupProfileActivity extends CashewnutActivity {

	/**
	 * Serves as the request code when starting GroupCreateActivity and as the result code handed
	 * back to the caller through setResult.
	 */
	public static final int GROUP_OPERATION = 12;

	ListView listView;
	/**
	 * Typed as Object because it holds a ParticipentsListAdapter after setData or a
	 * GroupParticipentsListAdapter after setGroupData, and is cast at each setAdapter call.
	 */
	Object listAdapter;
	/**
	 * Assigned only when onCreateOptionsMenu inflates the admin menu; setAsAdmin uses it to hide
	 * the add item after ownership moves.
	 */
	private Menu menu;
	private ArrayList<String> adapterToVector = null;
	private String adapterFrom = "";
	private String groupId = "";
	/**
	 * The local account's id, which is compared against the group owner, the member ids and
	 * context-menu rows.
	 */
	String cashewnutId = "";
	/**
	 * Backs whichever adapter is current, and context-menu positions index into it, so each
	 * rebuild clears it, refills it and then attaches a new adapter over it.
	 */
	ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();
	boolean isGroupMember = false;
	boolean isAdmin = false;
	/**
	 * Set after a confirmed remote change, or when a RESULT_OK from GroupCreateActivity finds a
	 * group; the home button sets the GROUP_OPERATION result only when this is true.
	 */
	boolean isChange;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.group_profile);
		// Starts the idle timer from the moment the screen is created.
		idleTime = System.currentTimeMillis();
		listView = (ListView) findViewById(R.id.list);

		listView.getDrawingCache(false);
		listView.setScrollingCacheEnabled(false);
		// A cache color hint of 0 is transparent, so the list background shows while scrolling.
		listView.setCacheColorHint(0);
		Intent intent = getIntent();
		adapterFrom = intent.getStringExtra("from");
		adapterToVector = intent.getStringArrayListExtra("to");
		groupId = intent.getStringExtra("groupId");

		// The field starts as an empty string, so on creation the id is always read from the
		// stored account.
		if (cashewnutId == null || cashewnutId.trim().equals("")) {
			DBAccountsMapper accountsMapper = DBAccountsMapper.getInstance();
			AccountsModel accountsModel = accountsMapper.getAccount();
			cashewnutId = accountsModel.getCashewnutId();
		}

		// setGroupData computes isAdmin and setData never sets it, so the context menu below
		// exists only for the owner of a known group.
		GroupModel groupModel = Helper.getGroupDetails(groupId);
		if(groupModel != null) {
			setGroupData(groupModel);
		} else {
			setData();
		}
		
		if(isAdmin) {
			
			registerForContextMenu(listView);
		}
	}

	/**
	 * Builds the view for a conversation that isn't a stored group. Example: from=A (not the local
	 * user), to=[me] puts A in the header and me in the list; from=me, to=[B] puts B in the header
	 * and me in the list; from=me, to=[B,C] puts me in the header and B and C in the list.
	 */
	private void setData() {
		arraylist.clear();
		String lomentPhoneNo = "";
		TextView groupName = (TextView) findViewById(R.id.name);
		
		
		TextView id = (TextView) findViewById(R.id.cashewnutId);
		ImageView from_image = (ImageView) findViewById(R.id.icon);

		DBContactsMapper profileMapper = DBContactsMapper.getInstance();

		// When the local user didn't send, the header shows the sender, and a lone recipient
		// becomes the only list row.
		if (!cashewnutId.equals(adapterFrom)) {

			id.setText(adapterFrom);
			ContactsModel contactsModel = profileMapper.getContact(adapterFrom);
			lomentPhoneNo = contactsModel.getPhone();
			groupName.setText(contactsModel.getFirstName());

			if (adapterToVector.size() == 1) {
				ContactsModel cModel = new ContactsModel();
				cModel.setCashewnutId(adapterToVector.get(0));
				arraylist.add(cModel);
				
			}
		} 
		else if (adapterToVector.size() == 1) {
				id.setText(adapterToVector.get(0));
				ContactsModel contactsModel = profileMapper
						.getContact(adapterToVector.get(0));			
				lomentPhoneNo = contactsModel.getPhone();
				groupName.setText(contactsModel.getFirstName());
				
				ContactsModel cModel = new ContactsModel();
				cModel.setCashewnutId(adapterFrom);
				arraylist.add(cModel);
		} else {
			
			id.setText(adapterFrom);
			ContactsModel contactsModel = profileMapper.getContact(adapterFrom);
			lomentPhoneNo = contactsModel.getPhone();
			groupName.setText(contactsModel.getFirstName());
		}

		// With more than one recipient, every recipient is listed, whichever branch chose the
		// header.
		if (adapterToVector.size() > 1) {

			for (int i = 0; i < adapterToVector.size(); i++) {
				ContactsModel cModel = new ContactsModel();
				cModel.setCashewnutId(adapterToVector.get(i));
				arraylist.add(cModel);

			}
		}

		

		// The header photo is looked up by phone number; with no number the default user icon is
		// used, and with a number but no bitmap the image is left as it is.
		if (lomentPhoneNo != null && !lomentPhoneNo.equals("")) {
			ContactPhotoHandler contactPhotoHandler = new ContactPhotoHandler();
			Bitmap bitmap = contactPhotoHandler.getUserImage(context,
					lomentPhoneNo, true);
			if (bitmap != null) {
				from_image.setImageBitmap(bitmap);
			}
		}else{
			
			from_image.setBackgroundResource(R.drawable.usericon);
		}

		listAdapter = new ParticipentsListAdapter(this, arraylist);
		listView.setAdapter((ParticipentsListAdapter) listAdapter);
	}
	/**
	 * Both flags are reset first so that a refresh after losing ownership or membership doesn't
	 * keep stale rights. isAdmin must be decided before setGroupNameContainer, which reads it.
	 */
	private void setGroupData(GroupModel gModel) {
		isGroupMember = false;
		isAdmin = false;
		arraylist.clear();
		if(gModel.getOwner() != null && gModel.getOwner().trim().equals(cashewnutId)) {
			isAdmin = true;
		}
		setGroupNameContainer(gModel);
		try {
			// Each member id becomes a row; the owner's row is labelled "(Group Admin)" and the
			// others get blank spaces. A JSONException stops the loop, but the rows added so far
			// are still shown.
			JSONArray members = gModel.getMembers();
			for(int i=0; i < members.length(); i++) {
				ContactsModel cModel  = new ContactsModel();
				cModel.setCashewnutId(members.getString(i));
				if(gModel.getOwner() != null && gModel.getOwner().trim().equals(members.getString(i))) {
					cModel.setType("(Group Admin)");
				} else {
					cModel.setType("  ");
				}
				if(cashewnutId != null && cashewnutId.trim().equals(members.getString(i))) {
					isGroupMember = true;
				}
				arraylist.add(cModel);
			}
		} catch (JSONException e) {
          e.printStackTrace();
		}
        listAdapter = new GroupParticipentsListAdapter(this, arraylist);
        listView.setAdapter((GroupParticipentsListAdapter) listAdapter);

        Button exit = (Button) findViewById(R.id.exit);
        RelativeLayout not_group_member = (RelativeLayout) findViewById(R.id.not_group_member);

        // A member who is the owner gets no exit button, and other members get one that removes
        // only themselves through deleteMember. Non-members see the not_group_member notice and no
        // exit button.
        if(isGroupMember) {
        	not_group_member.setVisibility(View.GONE);
			if(isAdmin) {
				exit.setVisibility(View.GONE);
			} else {
				exit.setVisibility(View.VISIBLE);
				exit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							
							ContactsModel contactModel  = new ContactsModel();
							contactModel.setCashewnutId(cashewnutId);
							ArrayList<ContactsModel> contactList = new ArrayList<ContactsModel>();
							contactList.add(contactModel);
							deleteMember(contactList);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}
        } else {
        	exit.setVisibility(View.GONE);
        	not_group_member.setVisibility(View.VISIBLE);
        }

        // Hidden for non-owners; this method never makes it visible again.
        if(!isAdmin) {
        	TextView edit_ok = (TextView) findViewById(R.id.edit_ok);
        	edit_ok.setVisibility(View.GONE);
        }
	}

	/**
	 * Only the owner can tap the name to rename. Clearing the listener otherwise removes that
	 * action after a refresh that ends ownership. A blank name falls back to a placeholder.
	 */
	private void setGroupNameContainer(GroupModel gModel) {
		TextView name = (TextView) findViewById(R.id.name);
		if(isAdmin) {
			name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					changeGroupName();
				}
				
			});
		} else {
			name.setOnClickListener(null);
		}
		if(gModel.getGroupName() != null && !gModel.getGroupName().trim().equals("")) {
			name.setText(gModel.getGroupName());
		} else {
			name.setText("  ..  ");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.position indexes arraylist directly, which holds because the adapter is always
		// built over that same list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ContactsModel	contactModel = arraylist.get(info.position);
			// The owner gets actions on any row except their own; nobody else gets any items.
			if(cashewnutId !=null && isAdmin && !cashewnutId.trim().equals(contactModel.getCashewnutId())) {
				menu.add(0, v.getId(), 0, getString(R.string.delete_member));
				menu.add(0, v.getId(), 1, getString(R.string.send_message));
				menu.add(0, v.getId(), 2, getString(R.string.set_group_admin));
			} 
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// All items share the view's id, so they are told apart by title; true is returned
		// whatever the title.
		String val = (String) item.getTitle();
		if (getString(R.string.contextual_view).equals(item.getTitle())) {

		} else if (getString(R.string.delete_member).equals(val)) {
			try {
				
				ContactsModel contactModel = arraylist.get(info.position);
				ArrayList<ContactsModel> contactList = new ArrayList<ContactsModel>();
				contactList.add(contactModel);
				deleteMember(contactList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getString(R.string.set_group_admin).equals(val)) {
			try {
				
				ContactsModel contactModel = arraylist.get(info.position);
				ArrayList<ContactsModel> contactList = new ArrayList<ContactsModel>();
				contactList.add(contactModel);
				setAsAdmin(contactList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Sends a request to remove the given ids and then confirms it from the local store. An empty
	 * list still passes the check, since size() is never negative. The stored group is found by
	 * server id, and its member count before the request is kept in size for the comparison later.
	 */
	public void deleteMember(final ArrayList<ContactsModel> contactList) {
		try {
			if (!CashewnutApplication.isNetworkConnected()) {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
			} else {
				if (contactList != null && contactList.size() >= 0 &&  groupId != null && !groupId.trim().equalsIgnoreCase("")) {
					final GroupModel storedGModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
					if (storedGModel != null && storedGModel.getGroupId() > -1) {
						final int size = storedGModel.getMembers().length();
						
						JSONArray members = new JSONArray();
						for(int i = 0 ; i < contactList.size(); i++) {
							members.put(contactList.get(i).getCashewnutId());
						}
						final GroupModel gModel = new GroupModel();
						gModel.setGroupId(storedGModel.getGroupId());
						gModel.setServerGroupId(groupId);
						gModel.setMembers(members);
						gModel.setOperation(3);
						// The send and the wait run on a worker thread; the toast and the refresh
						// are posted to the UI thread.
						new Thread(new Runnable() {
							public void run() {

								try {

									SenderHandler.getInstance().sendGroup(gModel);

									// poll the stored group until the change shows up or the retries run out
									int loopCount = 0;
									boolean isChanged = false;
									while (true) {
										Thread.sleep(2000);
										// Re-read by the local numeric id as a string, whereas the
										// first lookup used the server id.
										GroupModel gModel = DBGroupsMapper.getInstance().getGroup("" + storedGModel.getGroupId(), false);

										// A stored group with no server id yet counts as
										// unconfirmed, and polling goes on.
										if(gModel.getServerGroupId() == null || gModel.getServerGroupId().equals("")) {
										} else {
											// Confirmed once the stored member count drops below
											// the count before the request. Example: size=4, and a
											// read showing 3 members ends the loop.
											if(gModel.getMembers().length() < size) {
												isChanged = true;

											} else {
												isChanged = false;
											}
											if(isChanged) {
												break;
											}
										}
                                        if(isChanged) break;
										// loopCount is checked before it is incremented, so the
										// loop breaks on the sixth read (loopCount 5), about 12
										// seconds after sending. A timeout shows nothing to the
										// user.
										if (loopCount++ >= 5) {

											break;
										}
									}
									// Views may only be touched on the UI thread, so the toast and
									// the rebuild are posted there.
									if(isChanged) runOnUiThread(new Runnable() { public void run() {
										CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.member_deleted_successfully));
										GroupModel groupModel = Helper.getGroupDetails(groupId);
										if(groupModel != null) {
											setGroupData(groupModel);
										} else {
											setData();
										}
										isChange = true;
									}});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Hands ownership to the id in the list. The loop overwrites the owner each time, so with
     * several entries the last one wins.
     */
    public void setAsAdmin(final ArrayList<ContactsModel> contactList) {
        try {
            if (!CashewnutApplication.isNetworkConnected()) {
                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
            } else {
                if (contactList != null && contactList.size() >= 0 &&  groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                    final GroupModel storedGModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
                    if (storedGModel != null && storedGModel.getGroupId() > -1) {

                        // The previous owner is kept so that polling can detect the switch.
                        final String admin = storedGModel.getOwner();

                        final GroupModel gModel = new GroupModel();
                        gModel.setGroupId(storedGModel.getGroupId());
                        gModel.setServerGroupId(groupId);
                        for(int i = 0 ; i < contactList.size(); i++) {
							gModel.setOwner(contactList.get(i).getCashewnutId());
                        }
                        gModel.setOperation(4);
                        new Thread(new Runnable() {
                            public void run() {

                                try {

                                    SenderHandler.getInstance().sendGroup(gModel);

                                    int loopCount = 0;
                                    boolean isChanged = false;
                                    while (true) {
                                        Thread.sleep(2000);
                                        GroupModel gModel = DBGroupsMapper.getInstance().getGroup("" + storedGModel.getGroupId(), false);

                                        if(gModel.getServerGroupId() == null || gModel.getServerGroupId().equals("")) {
                                        } else {
                                            // Confirmed once the stored owner differs from the
                                            // owner before the request.
                                            if(!gModel.getOwner().equals(admin)) {
                                                isChanged = true;

                                            } else {
                                                isChanged = false;
                                            }
                                            if(isChanged) {
                                                break;
                                            }
                                        }
                                        if(isChanged) break;
                                        if (loopCount++ >= 5) {

                                            break;
                                        }
                                    }
                                    if(isChanged) runOnUiThread(new Runnable() { public void run() {
                                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.admin_changed));
                                    	// The options menu isn't rebuilt here, so the add item is
                                    	// hidden directly.
                                    	menu.findItem(R.id.add).setVisible(false);
                                        GroupModel groupModel = Helper.getGroupDetails(groupId);
                                        if(groupModel != null) {
                                            setGroupData(groupModel);
                                        } else {
                                            setData();
                                        }
                                        isChange = true;
                                    }});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Renames the group remotely. Names that are blank after trimming are rejected before anything
	 * is sent.
	 */
	public void editGroupName(final String groupName) {
		try {
			if (!CashewnutApplication.isNetworkConnected()) {
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
			} else {
				if (groupName != null && !groupName.trim().equals("") && groupId != null && !groupId.trim().equalsIgnoreCase("")) {
					final GroupModel storedGModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
					if (storedGModel != null && storedGModel.getGroupId() > -1) {

						final String oldGroupName = storedGModel.getGroupName();

						final GroupModel gModel = new GroupModel();
						gModel.setGroupId(storedGModel.getGroupId());
						gModel.setServerGroupId(groupId);
						gModel.setGroupName(groupName);
						gModel.setOperation(5);
						new Thread(new Runnable() {
							public void run() {

								try {

                                    SenderHandler.getInstance().sendGroup(gModel);

									int loopCount = 0;
									boolean isChanged = false;
									while (true) {
										Thread.sleep(2000);
										GroupModel gModel = DBGroupsMapper.getInstance().getGroup("" + storedGModel.getGroupId(), false);

										if(gModel.getServerGroupId() == null || gModel.getServerGroupId().equals("")) {
										} else {
											// Confirmed once the stored name differs from the old
											// one. If the new name equals the old name, this never
											// becomes true, so polling times out and no toast
											// appears.
											if(!gModel.getGroupName().equals(oldGroupName)) {
												isChanged = true;

											} else {
												isChanged = false;
											}
											if(isChanged) {
												break;
											}
										}
                                        if(isChanged) break;
										if (loopCount++ >= 5) {

											break;
										}
									}
									if(isChanged) runOnUiThread(new Runnable() { public void run() {
										CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.groupname_changed));
										GroupModel groupModel = Helper.getGroupDetails(groupId);
										if(groupModel != null) {
											setGroupData(groupModel);
										} else {
											setData();
										}
										isChange = true;
									}});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The menu is inflated only if isAdmin holds when the framework asks for it; a non-owner gets
	 * an empty menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		if(isAdmin) {
			(getSupportMenuInflater()).inflate(R.menu.group_profile_menu, menu);
			this.menu = menu;
			super.onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A RESULT_OK from GroupCreateActivity reloads the group. isChange is set only when the
		// group is found.
		case GROUP_OPERATION:
			if (resultCode == RESULT_OK) {
				GroupModel groupModel = Helper.getGroupDetails(groupId);
				if(groupModel != null) {
					setGroupData(groupModel);
					isChange = true;
				} else {
					setData();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns GROUP_OPERATION only when something changed on this screen.
			if(isChange) {
				setResult(GROUP_OPERATION);
			}
			finish();
			break;
		case R.id.add:

			// Opens GroupCreateActivity for this group with status 2; any RESULT_OK comes back
			// through onActivityResult under GROUP_OPERATION.
			Intent intent = new Intent(GroupProfileActivity.this, GroupCreateActivity.class);
			intent.putExtra("status", 2);
			intent.putExtra("group_id", groupId);
			startActivityForResult(intent, GROUP_OPERATION);

			break;
		default:
			break;
		}
		// false is returned even after an item has been handled.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Unlike the home button, the back key returns GROUP_OPERATION whether or not anything
		// changed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				setResult(GROUP_OPERATION);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else
			return super.onKeyDown(keyCode, keyEvent);
	}
	
	/**
	 * Shows a dialog to rename the group. Cancel only dismisses it.
	 */
	public void changeGroupName() {
		try {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.change_group_name);
			dialog.setTitle(getString(R.string.change_group_name_hint));
			final EditText editName = (EditText) dialog.findViewById(R.id.name);
			editName.setTypeface(CashewnutApplication.setRobotoFont());
			Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);

			ProfileStore headerMapper = ProfileStore.getInstance();
			headerMapper.getLomentData();

			dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			// The listener is attached after show(), which still works because clicks arrive later
			// on the UI thread.
			dialogButtonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = editName.getText().toString();
					// An empty name, or no network connection, leaves the dialog open with no
					// message. Untrimmed text is passed on, and editGroupName rejects names that
					// are only spaces.
					if(!name.equals("") && CashewnutApplication.isNetworkConnected()) {
						editGroupName(name);
						dialog.dismiss();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
