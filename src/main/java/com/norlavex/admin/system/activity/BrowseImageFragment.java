package com.norlavex.admin.system.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.admin.system.library.view.FullImageView;

/**
 * One page of BrowseImageActivity: the image of the argument "image_url", whole and zoomable.
 */
public class BrowseImageFragment extends Fragment {

    private static final String ARG_IMAGE_URL = "image_url";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FullImageView image = new FullImageView(getActivity());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        String url = getArguments().getString(ARG_IMAGE_URL);
        ImageLoader.getInstance().displayImage(url, image);
        return image;
    }
}
