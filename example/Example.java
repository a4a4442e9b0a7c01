import java.io.File;
import java.nio.file.Files;
import java.util.function.Function;

import pluginloader.PluginLoader;

/** Loads each plugin named on the command line as a Function and applies it to a word. */
public class Example {

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    PluginLoader loader = new PluginLoader();
    for (String name : args) {
      File file = new File(name).getAbsoluteFile();
      try {
        Function<String, String> plugin = name.endsWith(".java")
          ? loader.load(Files.readString(file.toPath()), Function.class)
          : loader.load(Function.class, file);
        System.out.printf("%s: %s%n", name, plugin.apply("plugin"));
      } catch (PluginLoader.LoadingException e) {
        System.out.printf("%s: %s%n", name, e.getMessage());
      }
    }
  }
}
