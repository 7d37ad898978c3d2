/*
 * Holds a list of hinted languages, a maximum count and an allow-others flag, created only through
 * the nested Builder because the constructor is private. Equality and the hash code both use all
 * three fields, so two hints match only when their lists, counts and flags all match.
 */
package app.language;

import com.google.android.gms.common.internal.Objects;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class LanguageHints {
  public static class Builder {
    /**
     * The builder starts from an empty list, a count of 1 and other languages disallowed.
     */
    private List<String> languages = new ArrayList<>();
    private int maxCount = 1;
    private boolean allowOthers = false;
    public LanguageHints build() {
      return new LanguageHints(languages, maxCount, allowOthers);
    }
  }

  private final List<String> hintedLanguages;
  private final int maxLanguages;
  private final boolean allowOthers;

  /**
   * checkNotNull throws on a null list; the list is stored as given, so getHintedLanguages returns
   * that same list object.
   */
  private LanguageHints(List<String> languages, int maxCount, boolean allowOthers) {
    Preconditions.checkNotNull(languages, "Provided hinted languages can not be null");
    this.hintedLanguages = languages;
    this.maxLanguages = maxCount;
    this.allowOthers = allowOthers;
  }

  public List<String> getHintedLanguages() {
    return this.hintedLanguages;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof LanguageHints)) {
      return false;
    }
    LanguageHints that = (LanguageHints) other;
    // List equality is order-sensitive, so ["en","fr"] and ["fr","en"] are not equal.
    return this.hintedLanguages.equals(that.getHintedLanguages())
        && this.maxLanguages == that.maxLanguages
        && this.allowOthers == that.allowOthers;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.hintedLanguages, this.maxLanguages, this.allowOthers);
  }
}
