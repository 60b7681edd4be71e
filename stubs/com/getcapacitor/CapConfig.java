// Stands in for the Capacitor runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import android.content.Context;

import org.json.JSONObject;

/** What the bridge loads: the server URL and start path (else the bundled pages), and colours. */
public class CapConfig {
    private String serverUrl;
    private String startPath;
    private String backgroundColor;
    private JSONObject pluginsConfiguration = new JSONObject();

    public String getServerUrl() {
        return serverUrl;
    }

    public String getStartPath() {
        return startPath;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public static class Builder {
        private final CapConfig config = new CapConfig();

        public Builder(Context context) {
        }

        public Builder setServerUrl(String serverUrl) {
            config.serverUrl = serverUrl;
            return this;
        }

        public Builder setStartPath(String startPath) {
            config.startPath = startPath;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            config.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setPluginsConfiguration(JSONObject pluginsConfiguration) {
            config.pluginsConfiguration = pluginsConfiguration;
            return this;
        }

        public CapConfig create() {
            return config;
        }
    }
}
