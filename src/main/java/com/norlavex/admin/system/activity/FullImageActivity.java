/*
 * Shows one image full screen, taken either from a local file path or from a URL, with a return
 * button that closes the screen. A local path is read first and wins when both extras are present.
 * With neither extra, the image view stays empty but the return button still works.
 */
package com.norlavex.admin.system.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.admin.R;
import com.norlavex.admin.system.library.view.FullImageView;

import java.io.File;

public class FullImageActivity extends Activity {

    private ImageButton btnReturn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_imagefull);
        FullImageView imageDetail = (FullImageView) findViewById(R.id.system_imagefull_image);
        if (getIntent().hasExtra("image_path")) {
            String imagePath = getIntent().getStringExtra("image_path");
            // The path becomes a file URI so the view can decode the image straight from storage.
            Uri uri = Uri.fromFile(new File(imagePath));
            imageDetail.setImageURI(uri);
        } else if (getIntent().hasExtra("image_url")) {
            String imageUrl = getIntent().getStringExtra("image_url");
            // This uses the shared loader instance, which the library needs to be configured
            // before any display call.
            ImageLoader.getInstance().displayImage(imageUrl, imageDetail);
        }

        btnReturn = (ImageButton) findViewById(R.id.system_imagefull_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
