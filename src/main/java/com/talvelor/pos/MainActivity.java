package com.talvelor.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SecondaryDisplayPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
