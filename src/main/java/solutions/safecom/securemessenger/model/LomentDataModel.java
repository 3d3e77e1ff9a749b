/*
 * Plain data holder for account profile data: sign-in fields, a mobile number with country
 * details, device details and subscription state. An empty constructor leaves every field null. A
 * second constructor takes the sign-in and contact data, and a third takes the account key with
 * the device id and name. Every other field is then set through setters.
 */
package solutions.safecom.securemessenger.model;

/**
 * The account profile: the sign-in data, device and subscription. lomentId is the account key
 * (stored as record1). Unset fields stay null.
 */
public class LomentDataModel {
    /**
     * userId has a setter but no getter, so outside the model package it can be written but not
     * read back.
     */
    String userId;
    String username;
    String password;
    String lomentId;
    String email;
    /**
     * mobileNumber, countryCode and countryAbbr are separate strings, and nothing here checks that
     * they agree.
     */
    String mobileNumber;
    String countryCode;
    String countryAbbr;
    String deviceName;
    String deviceId;
    String subscriptionId;
    String subscriptionType;
    /**
     * The subscription fields and the start and end dates are plain strings, so this class does no
     * date or status parsing.
     */
    String subscriptionStatus;
    String startDate;
    String endDate;

    /**
     * Leaves every field null, for callers that fill the profile through setters.
     */
    public LomentDataModel() {
    }

    /**
     * Takes email before lomentId, the reverse of the field order, so callers must pass arguments
     * in this order; the device and subscription fields stay null.
     */
    public LomentDataModel(String username, String password, String email, String lomentId,
            String mobileNumber, String countryCode, String countryAbbr, String userId) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.lomentId = lomentId;
        this.mobileNumber = mobileNumber;
        this.countryCode = countryCode;
        this.countryAbbr = countryAbbr;
        this.userId = userId;
    }

    /**
     * Sets only the account key and the device id and name, with deviceId before deviceName; every
     * other field stays null.
     */
    public LomentDataModel(String lomentId, String deviceId, String deviceName) {
        this.lomentId = lomentId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLomentId() {
        return lomentId;
    }

    public void setLomentId(String lomentId) {
        this.lomentId = lomentId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryAbbr() {
        return countryAbbr;
    }

    public void setCountryAbbr(String countryAbbr) {
        this.countryAbbr = countryAbbr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
