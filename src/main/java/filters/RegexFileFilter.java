package filters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files whose whole name matches a regular expression.
 */
public class RegexFileFilter implements FilenameFilter {
    private final Pattern pattern;

    public RegexFileFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }
}
