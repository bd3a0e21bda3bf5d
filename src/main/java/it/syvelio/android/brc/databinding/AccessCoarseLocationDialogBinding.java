/*
 * Data-binding class for the forced coarse-location dialog layout; since the layout binds no
 * variables it only holds the root view, and inflate leaves the inflating and building to
 * DataBindingUtil.
 */
package it.syvelio.android.brc.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.syvelio.android.brc.lexter.cipherlabrs30.R;

/**
 * Binding of layout/dialog_access_coarse_location_forced; it binds no variables.
 */
public class AccessCoarseLocationDialogBinding extends ViewDataBinding {

    public AccessCoarseLocationDialogBinding(DataBindingComponent bindingComponent, View root) {
        // Zero is the count of observed local fields, since nothing in the layout is bound.
        super(bindingComponent, root, 0);
    }

    public static AccessCoarseLocationDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.dialog_access_coarse_location_forced, root, attachToRoot);
    }
}
