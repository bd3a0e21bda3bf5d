/*
 * Maps layout resource ids to data binding classes for three dialog layouts. A static table turns
 * each supported layout id into a small index. getDataBinder looks that index up, checks the root
 * view's tag against the expected layout tag and builds the matching binding class. Layouts it
 * doesn't know yield null, so the framework can fall back to the mappers returned by
 * collectDependencies.
 */
package it.syvelio.android.brc;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import it.syvelio.android.brc.databinding.AccessCoarseLocationDialogBinding;
import it.syvelio.android.brc.databinding.ReadPhoneStateDialogBinding;
import it.syvelio.android.brc.databinding.ServiceEnableDialogBinding;
import it.syvelio.android.brc.lexter.cipherlabrs30.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Sized for exactly three entries. SparseIntArray.get returns 0 for a missing key, so the
     * indexes start at 1 and 0 means the layout is unsupported.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(3);

    static {
        layoutIds.put(R.layout.dialog_access_coarse_location_forced, 1);
        layoutIds.put(R.layout.dialog_read_phone_state_forced, 2);
        layoutIds.put(R.layout.dialog_service_enable, 3);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A supported layout whose root view has no tag can't be matched to a layout variant,
            // so it fails at once.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1: {
                    // Only the tag ending in _0 is accepted. Any other tag on this layout throws
                    // instead of building a binding for the wrong view structure.
                    if("layout/dialog_access_coarse_location_forced_0".equals(tag)) {
                        return new AccessCoarseLocationDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_access_coarse_location_forced is invalid. Received: " + tag);
                }
                case  2: {
                    if("layout/dialog_read_phone_state_forced_0".equals(tag)) {
                        return new ReadPhoneStateDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_read_phone_state_forced is invalid. Received: " + tag);
                }
                case  3: {
                    if("layout/dialog_service_enable_0".equals(tag)) {
                        return new ServiceEnableDialogBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_service_enable is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Adds the library's base adapters mapper, so bindings known only to it are still found.
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
