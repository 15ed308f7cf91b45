package com.zenrivo.easysquare.controller.imagefieldcontroller.imageedit;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.util.ImageUtils;

/**
 * Edit page of one image of an image field ("session_id", "fieldUUID", "image" index, "s_id").
 */
public class ImageEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageField imageField = (ImageField) EditSessionProvider.getInstance()
                .getEditSession(getIntent().getStringExtra("session_id"))
                .getFormElementWithUUID(getIntent().getStringExtra("fieldUUID"));
        Image image = imageField.getImages().get(getIntent().getIntExtra("image", 0));
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        ImageUtils.loadImageToImageView(image, imageView, getIntent().getStringExtra("s_id"));
    }
}
