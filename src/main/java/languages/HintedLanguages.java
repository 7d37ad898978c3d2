package languages;

import app.common.HashUtils;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of hinted languages together with a flag.
 */
public class HintedLanguages {
    private final boolean enabled;
    private final List<String> languages;

    /**
     * The list is kept by reference, not copied, so later changes to the caller's list or to
     * getLanguages show up here. A null list throws.
     */
    private HintedLanguages(List<String> languages, boolean enabled) {
        Preconditions.checkNotNull(languages, "Provided hinted languages can not be null");
        this.languages = languages;
        this.enabled = enabled;
    }

    public List<String> getLanguages() {
        return this.languages;
    }

    /**
     * Compares this hinted language instance with the specified instance for equality.
     *
     * @param obj object to be compared with
     * @return <code>true</code> if given object is equal to this one
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof HintedLanguages)) {
            return false;
        }
        HintedLanguages other = (HintedLanguages) obj;
        // Equal when the list contents and the flag match; hashCode uses the same two fields, so
        // equal instances hash alike.
        return (this.languages.equals(other.getLanguages()) &&
                    this.enabled == other.enabled);
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(languages, enabled);
    }

    /**
     * This builder enables the construction of a {@code HintedLanguages} instance.
     */
    public static class Builder {
        /**
         * With these defaults, build gives an empty, disabled instance.
         */
        private List<String> languages = new ArrayList<>();
        private boolean enabled = false;

        /**
         * Returns a {@link HintedLanguages} object constructed with the parameters provided
         * to this builder.
         */
        public HintedLanguages build() {
            return new HintedLanguages(languages, enabled);
        }
    }
}
