/*
 * Keeps the single account profile record and routes every operation to one of two mappers chosen
 * by isProfileEnc. With the flag set, the profile is serialized as a JSON object whose keys mirror
 * the model fields, and that text is passed with the account id to DBLomentUserDataMapper;
 * otherwise the model goes straight to DBLomentDataMapper. The update methods read the stored
 * JSON, overwrite only the keys they own and write the whole object back, so a profile must be
 * inserted first. getLomentData also copies a profile found only in the column-based table into
 * the JSON store.
 */
package solutions.safecom.securemessenger.database;

import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.database.mappers.DBLomentDataMapper;
import solutions.safecom.securemessenger.database.mappers.DBLomentUserDataMapper;
import solutions.safecom.securemessenger.model.LomentDataModel;

public class ProfileStore {
	
	private static ProfileStore instance;
	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static ProfileStore getInstance() {
		if (instance == null) {
			try {
				instance = new ProfileStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return instance;
	}
	
	/**
	 * Selects the storage path for every method: true uses the JSON record mapper, false the
	 * column-based mapper. Nothing in this class changes it.
	 */
	private static boolean isProfileEnc = true;
	
	/**
	 * Returns the mapper's result, or -1 when building the JSON fails. In the JSON path the
	 * account id is stored under the key record1 and is also passed separately to the mapper.
	 */
	public long insert(LomentDataModel lomentDataModel) {
		long result = 0;
		if (! isProfileEnc) {
			DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
			result = lomentDataMapper.insert(lomentDataModel);
		} else {
			DBLomentUserDataMapper lomentUserDataMapper = DBLomentUserDataMapper.getInstance();
			JSONObject jObject = new JSONObject();
			try {
				// org.json's put removes the key when the value is null, so a null field leaves
				// its key out of the stored JSON rather than storing a null.
				jObject.put("username", lomentDataModel.getUsername());
				jObject.put("password", lomentDataModel.getPassword());
				jObject.put("record1", lomentDataModel.getLomentId());
				jObject.put("email", lomentDataModel.getEmail());
				jObject.put("mobilenumber", lomentDataModel.getMobileNumber());
				jObject.put("countrycode", lomentDataModel.getCountryCode());
				jObject.put("country_abbr", lomentDataModel.getCountryAbbr());
				jObject.put("device_name", lomentDataModel.getDeviceName());
				jObject.put("device_id", lomentDataModel.getDeviceId());
				jObject.put("subscription_id", lomentDataModel.getSubscriptionId());
				jObject.put("subscription_type", lomentDataModel.getSubscriptionType());
				jObject.put("subscription_status", lomentDataModel.getSubscriptionStatus());
				jObject.put("start_date", lomentDataModel.getStartDate());
				jObject.put("end_date", lomentDataModel.getEndDate());
				result = lomentUserDataMapper.insert(lomentDataModel.getLomentId(), jObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				result = -1;
			}
			
		}
		return result;
	}

	/**
	 * In the JSON path this returns a new model even when nothing is stored, copying in only keys
	 * that are present and non-null. The fallback below can replace it with the legacy mapper's
	 * result, which may be null.
	 */
	public LomentDataModel getLomentData() {
		LomentDataModel lomentDataModel = null;
		if (! isProfileEnc) {
			DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
			lomentDataModel = lomentDataMapper.getLomentData();
		} else {
			lomentDataModel = new LomentDataModel();
			DBLomentUserDataMapper lomentUserDataMapper = DBLomentUserDataMapper.getInstance();
			String lomentData = lomentUserDataMapper.getLomentData();
			try{
				// A null, empty or blank stored string skips parsing, which leaves the model's id
				// unset so the fallback runs.
				if (lomentData != null && ! lomentData.trim().equals("")) { 
					JSONObject jObject = new JSONObject(lomentData);
					if (jObject.has("username") && ! jObject.isNull("username")) {
						lomentDataModel.setUsername(jObject.getString("username"));
					}
					if (jObject.has("password") && ! jObject.isNull("password")) {
						lomentDataModel.setPassword(jObject.getString("password"));
					}
					if (jObject.has("record1") && ! jObject.isNull("record1")) {
						lomentDataModel.setLomentId(jObject.getString("record1"));
					}
					if (jObject.has("email") && ! jObject.isNull("email")) {
						lomentDataModel.setEmail(jObject.getString("email"));
					}
					if (jObject.has("mobilenumber") && ! jObject.isNull("mobilenumber")) {
						lomentDataModel.setMobileNumber(jObject.getString("mobilenumber"));
					}
					if (jObject.has("countrycode") && ! jObject.isNull("countrycode")) {
						lomentDataModel.setCountryCode(jObject.getString("countrycode"));
					}
					if (jObject.has("country_abbr") && ! jObject.isNull("country_abbr")) {
						lomentDataModel.setCountryAbbr(jObject.getString("country_abbr"));
					}
					if (jObject.has("device_name") && ! jObject.isNull("device_name")) {
						lomentDataModel.setDeviceName(jObject.getString("device_name"));
					}
					if (jObject.has("device_id") && ! jObject.isNull("device_id")) {
						lomentDataModel.setDeviceId(jObject.getString("device_id"));
					}
					if (jObject.has("subscription_id") && ! jObject.isNull("subscription_id")) {
						lomentDataModel.setSubscriptionId(jObject.getString("subscription_id"));
					}
					if (jObject.has("subscription_type") && ! jObject.isNull("subscription_type")) {
						lomentDataModel.setSubscriptionType(jObject.getString("subscription_type"));
					}
					if (jObject.has("subscription_status") && ! jObject.isNull("subscription_status")) {
						lomentDataModel.setSubscriptionStatus(jObject.getString("subscription_status"));
					}
					if (jObject.has("start_date") && ! jObject.isNull("start_date")) {
						lomentDataModel.setStartDate(jObject.getString("start_date"));
					}
					if (jObject.has("end_date") && ! jObject.isNull("end_date")) {
						lomentDataModel.setEndDate(jObject.getString("end_date"));
					}
				}
				
				// With no id in the JSON store, the method looks in the column-based table. If
				// that table holds a profile with an id, it copies the profile in through insert.
				// It clears the old table only when insert returned a positive result, so a failed
				// copy keeps the old row for the next call.
				if (lomentDataModel == null || lomentDataModel.getLomentId() == null || lomentDataModel.getLomentId().trim().equals("")) {
					DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
					boolean isTableExists = lomentDataMapper.isTableLomentDataExists();
					if (isTableExists) {
						lomentDataModel = lomentDataMapper.getLomentData();
						
						if (lomentDataModel != null && lomentDataModel.getLomentId() != null && !lomentDataModel.getLomentId().trim().equals("")) {
							long result = this.insert(lomentDataModel);
							if (result > 0) {
								lomentDataMapper.deleteAll();
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return lomentDataModel;
	}
	
	/**
	 * Changes only the device and subscription keys; the other stored keys, including username and
	 * password, keep their values. Returns -1 when the stored text is not valid JSON, for example
	 * an empty string.
	 */
	public int updateLomentData(LomentDataModel lomentDataModel) {
		int result = 0;
		if (! isProfileEnc) {
			DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
			result = lomentDataMapper.updateLomentData(lomentDataModel);
		} else {
			DBLomentUserDataMapper lomentUserDataMapper = DBLomentUserDataMapper.getInstance();
			String lomentData = lomentUserDataMapper.getLomentData();
			JSONObject jObject;
			try {
				jObject = new JSONObject(lomentData);
				jObject.put("device_name", lomentDataModel.getDeviceName());
				jObject.put("device_id", lomentDataModel.getDeviceId());
				jObject.put("subscription_id", lomentDataModel.getSubscriptionId());
				jObject.put("subscription_type", lomentDataModel.getSubscriptionType());
				jObject.put("subscription_status", lomentDataModel.getSubscriptionStatus());
				jObject.put("start_date", lomentDataModel.getStartDate());
				jObject.put("end_date", lomentDataModel.getEndDate());
				// The account id goes to the mapper as the record key; record1 inside the JSON is
				// left as it was stored.
				result = lomentUserDataMapper.updateLomentData(lomentDataModel.getLomentId(), jObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				result = -1;
			}
			
		}
		return result;
	}
	
	/**
	 * Rewrites just the password key in the stored JSON, keeping every other key.
	 */
	public int updateLomentAccountPassword(LomentDataModel lomentDataModel) {
		int result = 0;
		if (! isProfileEnc) {
			DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
			result = lomentDataMapper.updateLomentAccountPassword(lomentDataModel);
		} else {
			DBLomentUserDataMapper lomentUserDataMapper = DBLomentUserDataMapper.getInstance();
			String lomentData = lomentUserDataMapper.getLomentData();
			JSONObject jObject;
			try {
				jObject = new JSONObject(lomentData);
				jObject.put("password",lomentDataModel.getPassword());
				result = lomentUserDataMapper.updateLomentData(lomentDataModel.getLomentId(), jObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * Overwrites type, status and both dates but keeps device_name, device_id and subscription_id
	 * as stored.
	 */
	public int updateSubscriptionData(LomentDataModel lomentDataModel) {
		int result = 0;
		if (! isProfileEnc) {
			DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
			result = lomentDataMapper.updateSubscriptionData(lomentDataModel);
		} else {
			DBLomentUserDataMapper lomentUserDataMapper = DBLomentUserDataMapper.getInstance();
			String lomentData = lomentUserDataMapper.getLomentData();
			JSONObject jObject;
			try {
				jObject = new JSONObject(lomentData);
				jObject.put("subscription_type", lomentDataModel.getSubscriptionType());
				jObject.put("subscription_status", lomentDataModel.getSubscriptionStatus());
				jObject.put("start_date", lomentDataModel.getStartDate());
				jObject.put("end_date", lomentDataModel.getEndDate());
				result = lomentUserDataMapper.updateLomentData(lomentDataModel.getLomentId(),  jObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * Username is replaced only when non-blank. A non-blank mobile number replaces mobilenumber,
	 * countrycode and country_abbr together, so a null country code there removes the countrycode
	 * key. A blank mobile leaves all three untouched. For example, a set username with a null
	 * mobile changes only username.
	 */
	public int updateProfileData(LomentDataModel lomentDataModel) {
		int result = 0;
		if (! isProfileEnc) {
			DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
			result = lomentDataMapper.updateSubscriptionData(lomentDataModel);
		} else {
			DBLomentUserDataMapper lomentUserDataMapper = DBLomentUserDataMapper.getInstance();
			String lomentData = lomentUserDataMapper.getLomentData();
			JSONObject jObject;
			try {
				jObject = new JSONObject(lomentData);
				String username = lomentDataModel.getUsername();
				if (username != null && ! username.trim().equals("")) {
					jObject.put("username", username);	
				}
				String mobile = lomentDataModel.getMobileNumber();
				if (mobile != null && ! mobile.trim().equals("")) {
					jObject.put("mobilenumber", lomentDataModel.getMobileNumber());
					jObject.put("countrycode", lomentDataModel.getCountryCode());
					jObject.put("country_abbr", lomentDataModel.getCountryAbbr());
				}
				result = lomentUserDataMapper.updateLomentData(lomentDataModel.getLomentId(), jObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * Clears whichever store the flag selects; any exception yields -1.
	 */
	public int deleteAll() {
		int result = 0;
		try {
			if (! isProfileEnc) {
				DBLomentDataMapper lomentDataMapper = DBLomentDataMapper.getInstance();
				result = lomentDataMapper.deleteAll();
			} else {
				DBLomentUserDataMapper lomentUserDataMapper = DBLomentUserDataMapper.getInstance();
				result = lomentUserDataMapper.deleteAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

}
