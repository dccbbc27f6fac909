/*
 * Persists the driver's session across two stores. A private SharedPreferences file holds login,
 * driver id, last location, cancellation counting and blocking, and regularization. SnappyStorage
 * TextPair records, keyed by name, hold registration, availability, credits, city, race flags and
 * search distance, with booleans written as "1"/"0" through AppHelper. When nothing is stored,
 * getters fall back to defaults that differ by key: most give false, but isTestAccount and
 * hasNewLastRace give true.
 */
package com.gartara.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.gartara.data.SnappyStorage;
import com.gartara.data.TextPair;

import java.util.Date;

public class SessionPreferences {
    private SnappyStorage dataStore;

    private Context context;

    private int mode = Context.MODE_PRIVATE;

    private SharedPreferences prefs;
    /**
     * This editor is created once in the constructor and shared by every setter. Each setter calls
     * commit, which writes synchronously before returning.
     */
    private SharedPreferences.Editor editor;

    private static final String PREFS_NAME = "motaxisSharedPreferences";
    private boolean initialized = true;

    private static String loginKey = "is_login";
    private static String taxistaIdKey = "taxistaId";
    private static String registrationKey = "cadastro";
    private static String cancelCountKey = "cancelaments";
    private static String cancelBlockKey = "is_block_cancelament";
    private static String cancelDateKey = "date_of_cancelament";
    private static String lastIncrementKey = "date_last_increment";
    private static String regularizedKey = "flag_regularized";

    public SessionPreferences(Context cont) {
        context = cont;
        prefs = context.getSharedPreferences(PREFS_NAME, mode);
        editor = prefs.edit();
        dataStore = SnappyStorage.getInstance(cont);
    }

    public void saveLocation(LatLng latLong) {

        // SharedPreferences has no double type, so each coordinate is stored as its raw long bits;
        // longBitsToDouble restores the exact value.
        editor.putLong("latitude", Double.doubleToLongBits(latLong.getLatitude()));
        editor.putLong("longitude", Double.doubleToLongBits(latLong.getLongitude()));

        editor.commit();
    }

    public LatLng getLocation() {

        // With nothing saved, both defaults are 0 bits, which decode to 0.0, so the result is (0,
        // 0).
        return new LatLng(Double.longBitsToDouble(prefs.getLong("latitude", 0)), Double.longBitsToDouble(prefs.getLong("longitude", 0)));


    }

    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean(loginKey, isLoggedIn);
        editor.commit();
    }

    public void setTaxistaId(String id) {
        editor.putString(taxistaIdKey, id);
        editor.commit();
    }

    /**
     * The registration flag goes to dataStore, not to the preferences file, so clearPreferences
     * leaves it untouched.
     */
    public void markRegistered(boolean b) {
        TextPair textPair = new TextPair(registrationKey, b ? "1" : "0");
        dataStore.save(textPair);
    }

    public boolean isCancelBlocked() {
        return prefs.getBoolean(cancelBlockKey, false);
    }

    /**
     * The flag and its timestamp go out in one commit, so the two values are written together.
     */
    public void setCancelBlockedSince(boolean cancelBlocked, long cancelDateInMiliseconds) {
        editor.putBoolean(cancelBlockKey, cancelBlocked);
        editor.putLong(cancelDateKey, cancelDateInMiliseconds);
        editor.commit();
    }

    public void setCancelBlocked(boolean blocked) {
        editor.putBoolean(cancelBlockKey, blocked);
        editor.commit();
    }

    /**
     * With no stored date, this returns the epoch, new Date(0).
     */
    public Date getCancelDate() {
        return new Date(prefs.getLong(cancelDateKey, 0));
    }

    public void resetCancelCount() {
        editor.putInt(cancelCountKey, 0);
        editor.commit();
    }

    /**
     * Reads the count, stores count + 1 along with the current time, and returns the re-read
     * value; a stored 2 becomes 3 and returns 3.
     */
    public int incrementCancelCount() {
        int qtdeCancel = prefs.getInt(cancelCountKey, 0);
        editor.putInt(cancelCountKey, (qtdeCancel + 1));
        editor.putLong(lastIncrementKey, new Date().getTime());
        editor.commit();

        return prefs.getInt(cancelCountKey, 0);
    }

    public void setLastRaceId(String idRace) {
        TextPair textPair = new TextPair(AppConstants.keyLastRaceId, idRace);
        dataStore.save(textPair);
    }

    /**
     * Returns an empty string when nothing was saved, whereas getCityId returns null.
     */
    public String getLastRaceId() {

        TextPair res = dataStore.getById(TextPair.class, AppConstants.keyLastRaceId);
        if (res != null) {

            return res.second;
        }

        return "";
    }

    public Date getLastIncrementDate() {
        return new Date(prefs.getLong(lastIncrementKey, 0));
    }

    public int getCancelCount() {
        return prefs.getInt(cancelCountKey, 0);
    }

    public boolean isRegistered() {

        TextPair cadastro = dataStore.getById(TextPair.class, registrationKey);
        if (cadastro != null) {
            return AppHelper.isFlagTrue(cadastro.second);
        }

        return false;
    }

    public String getTaxistaId() {
        return prefs.getString(taxistaIdKey, "");
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(loginKey, false);
    }

    /**
     * Availability is read from the AppConstants.keyStatusDriver record and is false when no
     * record exists.
     */
    public boolean isAvailable() {

        TextPair onOfRes = dataStore.getById(TextPair.class, AppConstants.keyStatusDriver);

        if (onOfRes != null) {

            return AppHelper.isFlagTrue(onOfRes.second);
        }

        return false;
    }


    public void setAvailable(boolean driverEnabled) {

        TextPair statusDriverValue = new TextPair(AppConstants.keyStatusDriver, AppHelper.booleanToFlag(driverEnabled));
        if (statusDriverValue != null) {

            dataStore.save(statusDriverValue);
        }
    }

    /**
     * Clears only the SharedPreferences file. No dataStore record is removed, so registration,
     * credits, city, availability and the race flags survive.
     */
    public void clearPreferences() {
        prefs.edit().clear().commit();

    }

    public void setRegularized(boolean val) {
        editor.putBoolean(regularizedKey, val);
        editor.commit();
    }

    public boolean isRegularized() {
        return prefs.getBoolean(regularizedKey, false);
    }

    public void setCredits(int amount) {

        TextPair texto = new TextPair(AppConstants.fieldCredits, String.valueOf(amount));
        dataStore.save(texto);
    }

    /**
     * The stored string is parsed with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException. When no record exists, the result is 0.
     */
    public int getCredits() {

        TextPair dataSaved = dataStore.getById(TextPair.class, AppConstants.fieldCredits);
        if (dataSaved != null) {
            return Integer.valueOf(dataSaved.second);
        }
        return 0;
    }

    public void setTestAccount(boolean testAccount) {

        TextPair texto = new TextPair(AppConstants.fieldTestAccount, AppHelper.booleanToFlag(testAccount));

        dataStore.save(texto);

    }

    /**
     * An account counts as a test account when no record exists.
     */
    public boolean isTestAccount() {

        TextPair result = dataStore.getById(TextPair.class, AppConstants.fieldTestAccount);
        if (result != null) {
            return AppHelper.isFlagTrue(result.second);
        }
        return true;
    }

    /**
     * The race flag is kept under AppConstants.keyMeetingRequest.
     */
    public boolean isInRace() {

        TextPair answer = dataStore.getById(TextPair.class, AppConstants.keyMeetingRequest);
        if (answer != null) {
            return AppHelper.isFlagTrue(answer.second);
        }
        return false;
    }


    public void setInRace(boolean inRace) {

        TextPair texto = new TextPair(AppConstants.keyMeetingRequest, AppHelper.booleanToFlag(inRace));

        dataStore.save(texto);
    }

    public void setCityId(String cityId) {
        TextPair texto = new TextPair(AppConstants.keyCityId, cityId);
        dataStore.save(texto);

    }

    /**
     * Unlike getLastRaceId, this returns null when nothing was saved.
     */
    public String getCityId() {

        TextPair ref = dataStore.getById(TextPair.class, AppConstants.keyCityId);
        if (ref != null) {
            return ref.second;

        }
        return null;
    }

    public void setCityName(String cityName) {
        TextPair texto = new TextPair(AppConstants.keyCityName, cityName);
        dataStore.save(texto);
    }

    /**
     * Returns null when nothing was saved.
     */
    public String getCityName() {
        TextPair ref = dataStore.getById(TextPair.class, AppConstants.keyCityName);
        if (ref != null) {
            return ref.second;
        }
        return null;
    }

    /**
     * Only the presence of the "installation" record is checked, so any saved value counts as
     * invalid, and nothing in this class removes the record.
     */
    public boolean isInstallationInvalid() {

        TextPair texto = dataStore.getById(TextPair.class, "installation");

        return texto != null;
    }

    /**
     * The value written is always "true", whatever the argument.
     */
    public void markInstallationInvalid(boolean param) {
        TextPair texto = new TextPair("installation", "true");
        dataStore.save(texto);
    }

    public void setHasNewLastRace(boolean done) {
        TextPair texto = new TextPair(AppConstants.keyHasNewLastRace, AppHelper.booleanToFlag(done));
        dataStore.save(texto);


    }

    /**
     * With no record, this reports true.
     */
    public boolean hasNewLastRace() {

        TextPair header = dataStore.getById(TextPair.class, AppConstants.keyHasNewLastRace);
        if (header != null) {

            return AppHelper.isFlagTrue(header.second);

        }

        return true;
    }

    public boolean isLoadRaceBackground() {

        TextPair header = dataStore.getById(TextPair.class, AppConstants.keyLoadRaceBackground);
        if (header != null) {
            return AppHelper.isFlagTrue(header.second);
        }

        return false;
    }

    public void setLoadRaceBackground(boolean enabled) {
        TextPair texto = new TextPair(AppConstants.keyLoadRaceBackground, AppHelper.booleanToFlag(enabled));

        dataStore.save(texto);

    }

    /**
     * The distance is stored as a decimal string; getSearchDistance parses it back.
     */
    public void setSearchDistance(int i) {
        TextPair texto = new TextPair(AppConstants.keySearchDistance, String.valueOf(i));
        dataStore.save(texto);


    }

    /**
     * With no stored value, this falls back to AppConstants.defaultSearchDistance; a non-numeric
     * stored value throws NumberFormatException.
     */
    public int getSearchDistance() {

        TextPair texto = dataStore.getById(TextPair.class, AppConstants.keySearchDistance);
        if (texto != null) {
            return Integer.valueOf(texto.second);

        }

        return AppConstants.defaultSearchDistance;
    }
}
