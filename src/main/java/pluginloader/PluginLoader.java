package pluginloader;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

/** Dynamic loading of Plugins */
public class PluginLoader {

  public static  class LoadingException extends Exception {

    public LoadingException(String message) {
      super(message);
    }

    public LoadingException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Compiles the plugin and try to initialize it.
   *
   * @param plugin          The complete source code of the plugin.
   * @param pluginInterface The interface the plugin implements.
   * @param <OBJECT>        Same as pluginInterface.
   * @return The created plugin.
   * @throws LoadingException The plugin could not be compiled or initialized.
   */
  public <OBJECT> OBJECT load(String plugin, Class<OBJECT> pluginInterface) throws LoadingException {

    // Gets the name of the single public top level class in the plugin
    String className = parseClassName(plugin);

    // The folder is named by System.nanoTime() and created under the working directory, so each
    // call gets its own folder and the source file name matches the class name, as javac requires
    // of a public class.
    File sourceFile = writeSourceCodeToFile(plugin, className);

    //Compiles java file
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // The result code is ignored; a failed compile leaves no class file, so it shows up as a load
    // failure below.
    compiler.run(null, null, null, "-encoding", "UTF-8", sourceFile.getAbsolutePath());

    File classFile = sourceFile.toPath().getParent().resolve(String.format("%s.class", className)).toFile();

    // The folder is deleted even when loading throws, and a failed delete replaces the returned
    // plugin or the original exception.
    try {
      OBJECT result = load(pluginInterface, classFile);
      // Nested and helper classes compiled beside it are loaded before the folder is deleted, as the
      // plugin would look them up there only on first use.
      for (File file : classFile.getParentFile().listFiles((folder, name) -> name.endsWith(".class")))
        Class.forName(getClassName(file), false, result.getClass().getClassLoader());
      return result;
    } catch (ClassNotFoundException e) {
      throw new LoadingException(e);
    } finally {
      deleteTempFolder(sourceFile.getParentFile());
    }
  }

  private void deleteTempFolder(File tempFolder) throws LoadingException {
    try {
      FileUtils.deleteDirectory(tempFolder);
    } catch (IOException e) {
      throw new LoadingException(String.format("Could not delete temp directory: %s", tempFolder.getAbsolutePath()));
    }
  }

  private File writeSourceCodeToFile(String sourceCode, String className) throws LoadingException {
    File tempDir = new File(Long.toString(System.nanoTime())).getAbsoluteFile();
    File sourceFile = new File(tempDir, String.format("%s.java",className)).getAbsoluteFile();


    //Create temporary directory for source code
    try {
      Files.createDirectory(tempDir.toPath());
      if (!tempDir.exists())
        throw new LoadingException("Could not create temp directory: " + tempDir.getAbsolutePath());
    } catch (IOException e) {
      throw new LoadingException("Could not create temp directory: " + tempDir.getAbsolutePath());
    }

    //Create source file for plugin
    try {
      Files.createFile(sourceFile.toPath());
      if (!sourceFile.exists())
        throw new LoadingException(String.format("Could not create temp file: %s", sourceFile.getAbsolutePath()));
    } catch (IOException e) {
      throw new LoadingException(String.format("Could not create temp file: %s", sourceFile.getAbsolutePath()));
    }

    //Write source code into file
    try (DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(sourceFile))) {
      outputStream.write(sourceCode.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new LoadingException(String.format("Could not create temp file: %s", sourceFile.getAbsolutePath()));
    }
    return sourceFile;
  }

  private String parseClassName(String plugin) throws LoadingException {
    JavaParser javaParser = new JavaParser();
    ParseResult<CompilationUnit> parseResult = javaParser.parse(plugin);

    if (!parseResult.isSuccessful()) {
      StringBuilder message = new StringBuilder();
      message.append("Parsing source file failed:\n");
      parseResult.getProblems().forEach(problem -> message.append(String.format("%s\n", problem.getVerboseMessage())));
      throw new LoadingException(message.toString());
    }
    assert parseResult.getResult().isPresent();

    Set<TypeDeclaration<?>> publicTopLevelClasses = parseResult.
      getResult().get()
      .getTypes()
      .stream()
      .filter(TypeDeclaration::isTopLevelType)
      .filter(TypeDeclaration::isPublic)
      .collect(Collectors.toSet());

    // Exactly one candidate is required, because its name becomes the file name.
    if (publicTopLevelClasses.isEmpty())
      throw new LoadingException("Did not found a public top level class in the source code");
    if (publicTopLevelClasses.size() > 1)
      throw new LoadingException("Found multiple public top level classes in the source code");

    return publicTopLevelClasses.iterator().next().getName().asString();
  }

  /**
   * Try to load the plugin.
   *
   * @param pluginInterface The interface the plugin implements.
   * @param plugin          File with the compiled plugin class
   * @param <OBJECT>        Same as pluginInterface.
   * @return The loaded plugin.
   * @throws LoadingException The plugin could not be loaded.
   */
  public <OBJECT> OBJECT load(Class<OBJECT> pluginInterface, File plugin) throws LoadingException {
    try {
      String className = getClassName(plugin);

      //Load class
      URL classUrl = plugin.getParentFile().toURI().toURL();
      URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{classUrl});
      classLoader.loadClass(className);

      //Check if class fulfills constraints
      Class<?> compiledClass = Class.forName(className, false, classLoader);
      if (!pluginInterface.isAssignableFrom(compiledClass))
        throw new LoadingException(String.format("Public class %s in the source code can not be assigned to %s",
          className, pluginInterface.getCanonicalName()));
      // getConstructors() returns only public constructors, matching getConstructor() below.
      if (!Arrays.asList(compiledClass.getConstructors())
        .parallelStream()
        .anyMatch(constructor -> constructor.getParameterCount() == 0))
        throw new LoadingException(String.format("Public class %s in the source code has no constructor without arguments",
          className));

      //Instantiate class
      // The isAssignableFrom check above guarantees this cast holds.
      return (OBJECT) compiledClass.getConstructor().newInstance();
    } catch (MalformedURLException | ReflectiveOperationException | LinkageError e) {
      throw new LoadingException(e);
    }
  }

  private String getClassName(File plugin) {
    // Text up to the first dot, e.g. "Foo.class" gives "Foo"; the class is looked up by this bare
    // name in the file's folder, so it must be in the default package.
    return plugin.getName().substring(0, plugin.getName().indexOf("."));
  }
}
