package com.renvolor.util;

/**
 * 输入检索
 */
public class FuzzyMatcher {

    /**
     * 模糊搜索 target在source中  模糊 匹配(或者包含)
     *
     * @param source
     * @param target
     * @return
     */
    public static boolean matchesFuzzy(String source, String target) {
        boolean containsChinese = false;
        if (source == null || target == null)
            return containsChinese;
        // A target longer than source can never be contained, so it returns false at once.
        if (target.length() > source.length())
            return containsChinese;
        if (target.length() == 0)
            return true;
        int n = 0;
        int p = 0;
        // Matching is contiguous. After a partial match, a mismatch restarts matching one
        // character after where that partial match began. For example, "ab" in "xab" skips 'x',
        // matches 'a' then 'b', and returns true.
        do {
            if (isPolyphonic(source.charAt(p))
                    && isPolyphonicTarget(target.charAt(n))) {
                if (target.charAt(n) == normalizeChar(source.charAt(p))) {
                    n++;
                    p++;
                    continue;
                } else {
                    if (n > 0) {
                        break;
                    } else {
                        p++;
                        continue;
                    }
                }
            }

            if (target.charAt(n) == source.charAt(p)) {
                n++;
                p++;
                continue;
            }

            if (n > 0) {
                p = p - n + 1;
                n = 0;
                continue;
            }
            p++;
        } while (p < source.length() && n < target.length());
        if (n == target.length())
            containsChinese = true;

        return containsChinese;
    }

    private static boolean isPolyphonicTarget(char ch) {
        return false;
    }

    private static boolean isPolyphonic(char ch) {
        return false;
    }

    private static char normalizeChar(char ch) {
        return ch;
    }
}
