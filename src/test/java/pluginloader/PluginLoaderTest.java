/*
 * Checks that PluginLoader turns Java source text or a compiled class file into a working Greeter,
 * and that failures surface as a LoadingException with a fixed message. Plugin sources implement
 * Greeter through its dotted name in GREETER.
 */
package pluginloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PluginLoaderTest {

  public interface Greeter {
    String greet(String name);
  }

  /**
   * Generated classes sit outside this class, so Greeter and its enclosing class must both be
   * public for them to implement it.
   */
  private static final String GREETER = "pluginloader.PluginLoaderTest.Greeter";

  private final PluginLoader loader = new PluginLoader();

  @Test
  void loadsSourceAndDeletesItsFolder() throws Exception {
    // Characters outside ASCII and Latin-1 must come through the source file unchanged.
    int before = new File(".").list().length;
    Greeter greeter = loader.load("public class Hello implements " + GREETER
      + " { public String greet(String n) { return Helper.text(n); } }"
      + " class Helper { static String text(String n) { return \"Grüße \" + n + \" €\"; } }", Greeter.class);

    assertEquals("Grüße Welt €", greeter.greet("Welt"));
    // An unchanged entry count shows that loading from source left nothing behind in the working
    // directory.
    assertEquals(before, new File(".").list().length);
  }

  @Test
  void loadsCompiledClassFile(@TempDir Path dir) throws Exception {
    Path source = dir.resolve("Twice.java");
    Files.writeString(source, "public class Twice implements " + GREETER
      + " { public String greet(String n) { return n + n; } }");
    // The system compiler writes Twice.class next to the source, and exit code zero means
    // compilation succeeded.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));

    assertEquals("abab", loader.load(Greeter.class, dir.resolve("Twice.class").toFile()).greet("ab"));
  }

  @Test
  void failuresEndInLoadingException(@TempDir Path dir) {
    assertTrue(failure("public class {").startsWith("Parsing source file failed:\n"));
    assertEquals("Did not found a public top level class in the source code", failure("import java.util.List;"));
    assertEquals("Found multiple public top level classes in the source code", failure("public class A {} public class B {}"));
    assertEquals("Public class C in the source code can not be assigned to " + GREETER, failure("public class C {}"));
    assertEquals("Public class D in the source code has no constructor without arguments",
      failure("public class D implements " + GREETER + " { public D(int x) {} public String greet(String n) { return n; } }"));
    // The package declaration makes the class file's name p/F disagree with the requested name F.
    assertEquals("java.lang.NoClassDefFoundError: F (wrong name: p/F)", failure("package p; public class F {}"));
    // missing() cannot compile, yet the reported error is that class E was not found.
    assertEquals("java.lang.ClassNotFoundException: E", failure("public class E { void f() { missing(); } }"));
    // A nonexistent class file is reported by its name without the .class suffix.
    assertEquals("java.lang.ClassNotFoundException: Missing", assertThrows(PluginLoader.LoadingException.class,
      () -> loader.load(Greeter.class, dir.resolve("Missing.class").toFile())).getMessage());
  }

  /**
   * Requires a LoadingException from loading the source as a Greeter and returns its message.
   */
  private String failure(String plugin) {
    return assertThrows(PluginLoader.LoadingException.class, () -> loader.load(plugin, Greeter.class)).getMessage();
  }
}
