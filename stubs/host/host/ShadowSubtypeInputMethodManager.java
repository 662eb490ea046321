// Stand-in for the device's input method service where Robolectric does not model it: each input
// method's enabled subtypes are the subtypes its InputMethodInfo declares.
package host;

import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.List;

@Implements(InputMethodManager.class)
public class ShadowSubtypeInputMethodManager extends ShadowInputMethodManager {

    @Implementation
    protected List<InputMethodSubtype> getEnabledInputMethodSubtypeList(InputMethodInfo imi,
                                                                      boolean allowsImplicitlySelectedSubtypes) {
        // Every declared subtype counts and the flag is ignored; a device returns only the enabled
        // ones.
        List<InputMethodSubtype> subtypes = new ArrayList<>();
        for (int i = 0; i < imi.getSubtypeCount(); i++) {
            subtypes.add(imi.getSubtypeAt(i));
        }
        return subtypes;
    }
}
