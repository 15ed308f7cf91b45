/*
 * Fills one intro page from three parallel resource arrays, using the page index stored in the
 * fragment arguments. The index is written once by the index constructor and read back in
 * onCreateView, so it is still there when the framework recreates the fragment.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrivo.easysquare.R;

/**
 * One intro page: image, title and text of the page index, taken from the intro arrays.
 */
public class OnBoardingIntroFragment extends Fragment {
    private static final String ARG_INDEX = "intro_index";

    /**
     * The framework calls this one when it restores the fragment, and the arguments saved earlier
     * still hold the index.
     */
    public OnBoardingIntroFragment() {
        // Required empty public constructor for restoring
    }

    public OnBoardingIntroFragment(int index) {
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_intro, container, false);
        // With no arguments the page falls back to index 0.
        int index = getArguments() != null ? getArguments().getInt(ARG_INDEX) : 0;
        // Each array is wrapped on its own length. For example, with three titles, index 4 shows
        // titles[1], so arrays of different lengths still never go out of range.
        String[] titles = getResources().getStringArray(R.array.intro_titles);
        String[] texts = getResources().getStringArray(R.array.intro_texts);
        TypedArray images = getResources().obtainTypedArray(R.array.intro_images);
        ((TextView) view.findViewById(R.id.intro_title)).setText(titles[index % titles.length]);
        ((TextView) view.findViewById(R.id.intro_text)).setText(texts[index % texts.length]);
        ((ImageView) view.findViewById(R.id.intro_image)).setImageResource(images.getResourceId(index % images.length(), 0));
        // The TypedArray must be recycled once the ids are read. An entry that is not a resource
        // gives id 0 from getResourceId.
        images.recycle();
        return view;
    }
}
