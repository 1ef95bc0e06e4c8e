// Stand-in for the data binding runtime's ViewDataBinding (not served by any registry): the base
// of the bindings that data binding generates, holding the root view and the lifecycle owner.
package androidx.databinding;

import android.view.View;
import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
    private final View mRoot;
    private LifecycleOwner mLifecycleOwner;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        // Only stored; the library also observes the owner's lifecycle to update LiveData.
        mLifecycleOwner = lifecycleOwner;
    }
}
