/*
 * Hosts the Capacitor web app and registers three native plugins before super.onCreate builds the
 * bridge that needs them.
 */
package com.talvelor.pos;

import android.os.Bundle;

import com.evderex.cardreader.CardReaderPlugin;
import com.evderex.escpos.EscPosPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SecondaryDisplayPlugin.class);
    registerPlugin(CardReaderPlugin.class);
    registerPlugin(EscPosPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
