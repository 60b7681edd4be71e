// Stands in for the Capacitor runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed between the page and a plugin. */
public class JSArray extends JSONArray {
}
