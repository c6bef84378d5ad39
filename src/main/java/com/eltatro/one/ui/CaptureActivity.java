package com.eltatro.one.ui;

/**
 * The scanner screen that AddNetworkFragment launches, declared in the app's manifest.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
