/*
 * Supplies app settings from the remote Parse config, with hard-coded defaults. It starts from the
 * locally cached config and asks for a fresh one in the background. On success, the fresh config
 * replaces the cached one and applyConfig copies it into the fields. Each getter reads the config
 * first and falls back to the field, so results can change once the fetch completes. A failed
 * fetch keeps the cached config and the defaults.
 */
package com.gartara.utils;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

public class RemoteConfig {

    //Default values
    private boolean shareCodeEnabled = false;
    private int acceptTimeout = 25000;
    private String supportPhone = "(00) 900000000";
    private boolean whatsappEnabled = true;

    private String shareMessage = "Envie seu código de indicação para amigos e clientes" +
    " experimentarem a Ridehub. Você ganhará 2 créditos quando eles se cadastrarem no " +
    "aplicativo utilizando seu código de indicação.";

    private ParseConfig config =  ParseConfig.getCurrentConfig();

    public RemoteConfig() {

        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig parseConfig, ParseException e) {
                if (e == null) {
                    config = parseConfig;
                    applyConfig(parseConfig);
                }
            }
        });
    }

    /**
     * Overwrites each field the given config holds a value for; a missing key keeps the field.
     */
    public void applyConfig(ParseConfig config) {

        this.whatsappEnabled = config.getBoolean(AppConstants.keyWhatsapp, this.whatsappEnabled);
        this.supportPhone = config.getString(AppConstants.keySupportPhone, this.supportPhone);

        this.acceptTimeout = config.getInt(AppConstants.keyAcceptTimeout, this.acceptTimeout);

        this.shareCodeEnabled = config.getBoolean(AppConstants.keyShareCodeActive, this.shareCodeEnabled);
        this.shareMessage = config.getString(AppConstants.keyShareMessage, this.shareMessage);

    }

    public String getSupportPhone() {
        if (config != null && config.getString(AppConstants.keySupportPhone) != null)
            return config.getString(AppConstants.keySupportPhone);

        return this.supportPhone;
    }

    public boolean getWhatsappEnabled() {
        // getBoolean with no default gives false when the key is absent, so only a true value
        // returns here. A false value falls through to the field, which holds the default until a
        // successful fetch copies the remote value into it.
        if (config != null && config.getBoolean(AppConstants.keyWhatsapp))
            return config.getBoolean(AppConstants.keyWhatsapp);

        return this.whatsappEnabled;
    }

    public int getAcceptTimeout() {
        // getNumber gives null when the key is absent, and intValue truncates any fractional part.
        if (config != null && config.getNumber(AppConstants.keyAcceptTimeout) != null)
            return config.getNumber(AppConstants.keyAcceptTimeout).intValue();

        return this.acceptTimeout;
    }

    public boolean getShareCodeEnabled() {
        if (config != null && config.getBoolean(AppConstants.keyShareCodeActive))
            return config.getBoolean(AppConstants.keyShareCodeActive);

        return this.shareCodeEnabled;
    }

    public String getShareMessage() {
        if (config != null && config.getString(AppConstants.keyShareMessage) != null)
            return config.getString(AppConstants.keyShareMessage);

        return this.shareMessage;
    }
}
