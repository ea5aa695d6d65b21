/*
 * Reuses the embedded scanner library's CaptureActivity unchanged under this class name.
 */
package com.norlavex.admin.system.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRCodeCaptureActivity extends CaptureActivity {
}
