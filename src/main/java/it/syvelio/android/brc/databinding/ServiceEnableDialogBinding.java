/*
 * Data-binding class for the service-enable dialog; it binds nothing and only wraps the root view
 * that DataBindingUtil inflates.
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
 * Binding of layout/dialog_service_enable; it binds no variables.
 */
public class ServiceEnableDialogBinding extends ViewDataBinding {

    public ServiceEnableDialogBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observed local fields, matching a layout with no bound variables.
        super(bindingComponent, root, 0);
    }

    public static ServiceEnableDialogBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.dialog_service_enable, root, attachToRoot);
    }
}
