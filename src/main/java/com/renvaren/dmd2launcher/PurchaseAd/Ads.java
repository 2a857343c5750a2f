package com.renvaren.dmd2launcher.PurchaseAd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.R;

/**
 * The "ads" screen FragmentChange shows while nothing is bought. No ad service is rebuilt: it shows
 * a plain placeholder panel.
 */
public class Ads extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.purchase_ad, container, false);
    }
}
