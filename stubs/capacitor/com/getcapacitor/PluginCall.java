// Stand-in for Capacitor's PluginCall (Capacitor's Android runtime is not served in a form that builds here).
package com.getcapacitor;

/**
 * One call from the web app into a plugin method: its data, and its single answer, which may come
 * later from another thread. The caller polls isDone() and then reads toString().
 */
public class PluginCall {
    private final JSObject data;
    private volatile String outcome;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        settle("resolved " + result);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, Exception exception) {
        reject(message, null, exception);
    }

    public void reject(String message, String code, Exception exception) {
        settle("rejected" + (code == null ? "" : " " + code) + ": " + message);
    }

    private synchronized void settle(String answer) {
        if (outcome == null) outcome = answer;
    }

    public boolean isDone() {
        return outcome != null;
    }

    /** "resolved <json>" or "rejected <code>: <message>"; null while the call is pending. */
    @Override
    public String toString() {
        return outcome;
    }
}
