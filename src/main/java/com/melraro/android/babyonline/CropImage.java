/*
 * Crop screen that loads the image at the original-img-path Uri into the crop view. onOK writes
 * the cropped bitmap as JPEG to the croped-img-path Uri and returns that Uri. The activity
 * finishes after OK whether or not the write worked. RESULT_OK is set only when the output stream
 * opened, so otherwise the caller sees the default cancelled result.
 */
package com.melraro.android.babyonline;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.melraro.android.kfkt.R;
import com.melraro.android.lnas.babyonline.databinding.CropBinding;

import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends AppCompatActivity {
    private CropBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_crop_image);
        setSupportActionBar(binding.toolbar);

        final Uri img = getIntent().getParcelableExtra("original-img-path");
        binding.cropImageView.setImageUriAsync(img);
    }

    public void onOK(View v) {
        final Bitmap bitmap = binding.cropImageView.getCroppedImage();

        OutputStream os = null;
        final Uri croped_img_path = getIntent().getParcelableExtra("croped-img-path");
        try {
            os = getContentResolver().openOutputStream(croped_img_path);
            if (os != null) {
                // The JPEG is written at quality 90 out of 100, and the same output Uri is handed
                // back in the result intent.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                final Intent ret = new Intent();
                ret.putExtra("croped-img-path", croped_img_path);
                setResult(RESULT_OK, ret);
            }
        } catch (IOException e) {
            Log.e("CropImage", "Cannot open file: " + croped_img_path, e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // finish runs here in finally, so it happens after a successful write, a null stream,
            // or a failed open.
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button finishes with any pending activity transition instead of using
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
