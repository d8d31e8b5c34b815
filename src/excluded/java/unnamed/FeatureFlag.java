/*
 * Base for named flags that add themselves to a static registry when constructed. A flag is on
 * when its tag is in the allowed set, or, on eng and userdebug builds only, when the tag with
 * ":dev" appended is.
 */
package unnamed;

import android.os.Build;

import java.util.HashSet;

public abstract class FeatureFlag {
    public static final HashSet REGISTRY = new HashSet<>();
    public final  String name;
    public final  String tag;

    public boolean isEnabled() {
        HashSet allowed = KeySetHolder.ALLOWED;
        if (allowed.contains(tag)) {
            return true;
        }
        String str = Build.TYPE;
        return ("eng".equals(str) || "userdebug".equals(str)) && allowed.contains(tag.concat(":dev"));
    }

    public abstract boolean checkAvailable();

    public FeatureFlag(    String str,     String str2) {
        this.name = str;
        this.tag = str2;
        REGISTRY.add(this);
    }
}
