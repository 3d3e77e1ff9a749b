/*
 * Keeps the account's message options, language, sound, signature and auto-response preferences in
 * memory as plain fields behind getters and setters. Priority, restricted, acknowledge and expiry
 * are ints here, while MessageControlParameters carries the same options as text. No setter checks
 * its input, so any int, or null for a string, is stored as given.
 */
package solutions.safecom.securemessenger.model;

/**
 * The one row of the settings table. Every int starts at -1 (off, none) and every text at "",
 * as the screens that make a fresh model set them.
 */
public class SettingsModel {
    /**
     * A getter returns -1 until its setter runs, so callers must read -1 as unset, not as a chosen
     * value.
     */
    int priority = -1;
    int restricted = -1;
    int expiryMinuts = -1;
    int expiryStatus = -1;
    int acknowledge = -1;
    /**
     * Text fields start as "" rather than null, so callers can call String methods on a fresh
     * model; a setter given null loses that.
     */
    String language = "";
    int hibernationTime = -1;
    int rememberStatus = -1;
    int playSound = -1;
    String signature = "";
    String autoResponseMessage = "";
    int autoResponseStatus = -1;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRestricted() {
        return restricted;
    }

    public void setRestricted(int restricted) {
        this.restricted = restricted;
    }

    public int getExpiryMinuts() {
        return expiryMinuts;
    }

    public void setExpiryMinuts(int expiryMinuts) {
        this.expiryMinuts = expiryMinuts;
    }

    public int getExpiryStatus() {
        return expiryStatus;
    }

    public void setExpiryStatus(int expiryStatus) {
        this.expiryStatus = expiryStatus;
    }

    public int getAcknowledge() {
        return acknowledge;
    }

    public void setAcknowledge(int acknowledge) {
        this.acknowledge = acknowledge;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getHibernationTime() {
        return hibernationTime;
    }

    public void setHibernationTime(int hibernationTime) {
        this.hibernationTime = hibernationTime;
    }

    public int getRememberStatus() {
        return rememberStatus;
    }

    public void setRememberStatus(int rememberStatus) {
        this.rememberStatus = rememberStatus;
    }

    public int getPlaySound() {
        return playSound;
    }

    public void setPlaySound(int playSound) {
        this.playSound = playSound;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAutoResponseMessage() {
        return autoResponseMessage;
    }

    public void setAutoResponseMessage(String autoResponseMessage) {
        this.autoResponseMessage = autoResponseMessage;
    }

    public int getAutoResponseStatus() {
        return autoResponseStatus;
    }

    public void setAutoResponseStatus(int autoResponseStatus) {
        this.autoResponseStatus = autoResponseStatus;
    }
}
