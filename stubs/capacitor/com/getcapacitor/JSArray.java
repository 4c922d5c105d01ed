// Stand-in for Capacitor's JSArray (Capacitor's Android runtime is not served in a form that builds here).
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed back to the web app. */
public class JSArray extends JSONArray {
}
