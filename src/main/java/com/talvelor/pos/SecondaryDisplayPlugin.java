/*
 * Exposes a "SecondaryDisplay" Capacitor plugin whose calls report on, open and close a
 * customer-facing view on a second screen. findSecondaryDisplay picks the target screen for both
 * the status and the open calls. The single presentation field is the shared state: open replaces
 * it and close clears it. Open and close run on the UI thread and resolve from there, so the call
 * may return before their work finishes.
 */
package com.talvelor.pos;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SecondaryDisplay")
public class SecondaryDisplayPlugin extends Plugin {

    /**
     * The one presentation this plugin owns. It is null when none has been opened or after close,
     * and it is only written from the UI thread.
     */
    private CustomerPresentation presentation;

    @PluginMethod
    public void getStatus(PluginCall call) {
        Display secondary = findSecondaryDisplay();
        JSObject ret = new JSObject();

        if (secondary != null) {
            ret.put("available", true);
            // This reads true only while a presentation exists and still reports showing, so one
            // dismissed some other way reads false.
            ret.put("active", presentation != null && presentation.isShowing());
            ret.put("displayId", secondary.getDisplayId());
            ret.put("name", secondary.getName());
        } else {
            ret.put("available", false);
            ret.put("active", false);
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void openCustomerDisplay(PluginCall call) {
        // When the caller passes no route, it falls back to "/customer-display".
        String route = call.getString("route", "/customer-display");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The screen is looked up inside the runnable, so the choice reflects the
                    // displays present when it runs; with none found, the call resolves rather
                    // than rejects.
                    Display secondary = findSecondaryDisplay();
                    if (secondary == null) {
                        JSObject ret = new JSObject();
                        ret.put("available", false);
                        ret.put("active", false);
                        call.resolve(ret);
                        return;
                    }

                    // Dismiss existing presentation
                    if (presentation != null) {
                        presentation.dismissAndCleanup();
                        presentation = null;
                    }

                    presentation = new CustomerPresentation(getContext(), secondary, route);
                    presentation.show();

                    JSObject ret = new JSObject();
                    ret.put("available", true);
                    ret.put("active", true);
                    ret.put("displayId", secondary.getDisplayId());
                    ret.put("name", secondary.getName());
                    call.resolve(ret);
                } catch (Exception e) {
                    // Any exception thrown while creating or showing the presentation reaches the
                    // web layer as a rejection carrying its message.
                    call.reject("Failed to open customer display: " + e.getMessage(), e);
                }
            }
        });
    }

    @PluginMethod
    public void closeCustomerDisplay(PluginCall call) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closing when nothing is open still resolves, so repeated close calls are
                // harmless.
                if (presentation != null) {
                    presentation.dismissAndCleanup();
                    presentation = null;
                }
                call.resolve();
            }
        });
    }

    /**
     * Prefers the first display in the presentation category, then the first display whose id is
     * not the default, and returns null if neither exists. For example, with ids 0 and 2 and none
     * in that category, it returns display 2.
     */
    private Display findSecondaryDisplay() {
        DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return null;

        Display[] presentationDisplays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays != null && presentationDisplays.length > 0) {
            return presentationDisplays[0];
        }

        Display[] all = dm.getDisplays();
        if (all == null) return null;
        for (Display d : all) {
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) return d;
        }
        return null;
    }
}
