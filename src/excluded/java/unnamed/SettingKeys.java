/*
 * Holds the three SettingKey constants in a fixed order as one list, built once when the class is
 * initialized.
 */
package unnamed;

public abstract class SettingKeys {
    public static final RegularStringList keys;

    static {
        StringListIterator iterator = StringList.DEFAULT_ITERATOR;
        Object[] objArr = {SettingKey.PRIMARY, SettingKey.SECONDARY, SettingKey.TERTIARY};
        // Throws if any of the three is null, so the list never holds a null entry.
        ArrayChecks.checkElementsNotNull(objArr, 3);
        keys = StringList.ofArray(objArr, 3);
    }
}
