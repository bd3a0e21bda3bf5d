// Stand-in for the data binding runtime (com.android.databinding:library), which no registry
// serves: only what this project calls. The app's generated mapper and the mappers it depends on
// create the bindings, as the generated merged mapper does in a real build.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private static final DataBinderMapper appMapper = new it.syvelio.android.brc.DataBinderMapperImpl();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                        ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Always binds the last child, even when several are added; the library passes those on as
        // a view array.
        if (attachToParent && parent != null) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        ViewDataBinding binding = appMapper.getDataBinder(null, view, layoutId);
        for (DataBinderMapper mapper : appMapper.collectDependencies()) {
            if (binding == null) {
                binding = mapper.getDataBinder(null, view, layoutId);
            }
        }
        return (T) binding;
    }
}
