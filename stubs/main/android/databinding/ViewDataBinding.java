// Stand-in for the data binding runtime (com.android.databinding:library), which no registry
// serves: only what this project calls.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View root;

    /**
     * Keeps only root; the library also keeps bindingComponent.
     */
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
