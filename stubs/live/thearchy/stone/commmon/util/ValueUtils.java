// Stand-in for the maker's unpublished common library: checks on string values.
package live.thearchy.stone.commmon.util;

public class ValueUtils {
    public static boolean isNull(String value) {
        return value == null || value.isBlank();
    }

    public static Long isLongNull(String value) {
        return isNull(value) ? 0L : Long.valueOf(value.trim());
    }
}
