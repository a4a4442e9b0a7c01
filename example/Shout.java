/*
 * Function plugin that upper-cases a word and appends an exclamation mark.
 */
import java.util.function.Function;

public class Shout implements Function<String, String> {

  public String apply(String word) {
    // Uses the default locale, e.g. "plugin" becomes "PLUGIN!".
    return word.toUpperCase() + "!";
  }
}
