// Stands in for the Capacitor runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

public enum PermissionState {
    GRANTED, DENIED, PROMPT
}
