// Stand-in for android.databinding.ViewDataBinding of the data binding runtime
// (com.android.databinding:library, not served): the base of the app's hand-written binding
// classes, which hold the views of one inflated layout.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View mRoot;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        // The layouts carry their "layout/<name>_0" tag only for the mapper to check.
        mRoot.setTag(null);
    }

    /** The outermost view of the layout this binding wraps. */
    public View getRoot() {
        return mRoot;
    }
}
