// Stand-in for the data binding runtime's DataBindingUtil (not served by any registry): sets an
// activity's layout and finds its binding through the DataBinderMapperImpl that data binding
// generates inside the app.
package androidx.databinding;

import android.app.Activity;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapperImpl sMapper = new DataBinderMapperImpl();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Only child 0 is bound; the library binds all added children.
        return (T) sMapper.getDataBinder(content.getChildAt(0), layoutId);
    }
}
