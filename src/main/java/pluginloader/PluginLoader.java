package pluginloader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles Java source in memory against the running class path and creates the class of a given
 * type from it.
 */
public class PluginLoader {

    public static class LoadingException extends Exception {
        public LoadingException(String message) {
            super(message);
        }
    }

    /**
     * Holds the source in memory; any public class name is accepted for it.
     */
    private static class SourceFile extends SimpleJavaFileObject {
        private final String sourceCode;

        private SourceFile(String sourceCode) {
            super(URI.create("string:///Plugin.java"), Kind.SOURCE);
            this.sourceCode = sourceCode;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return sourceCode;
        }

        @Override
        public boolean isNameCompatible(String simpleName, Kind kind) {
            return kind == Kind.SOURCE;
        }
    }

    /**
     * Keeps the compiled class files in memory by class name
     */
    private static class ClassFiles extends ForwardingJavaFileManager<JavaFileManager> {
        private final Map<String, ByteArrayOutputStream> classFiles = new HashMap<>();

        private ClassFiles(JavaFileManager fileManager) {
            super(fileManager);
        }

        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
            return new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + kind.extension), kind) {
                @Override
                public OutputStream openOutputStream() {
                    ByteArrayOutputStream classFile = new ByteArrayOutputStream();
                    classFiles.put(className, classFile);
                    return classFile;
                }
            };
        }
    }

    /**
     * Defines the compiled classes on top of the class loader of this program
     */
    private static class CompiledClassLoader extends ClassLoader {
        private final Map<String, ByteArrayOutputStream> classFiles;

        private CompiledClassLoader(Map<String, ByteArrayOutputStream> classFiles) {
            super(PluginLoader.class.getClassLoader());
            this.classFiles = classFiles;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            ByteArrayOutputStream classFile = classFiles.get(name);
            if (classFile == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes = classFile.toByteArray();
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * @param sourceCode Java source of a compilation unit
     * @param type the type of the class to create
     * @return a new instance of the class of the given type
     * @throws LoadingException if the source does not compile, holds no class of the type, or its
     *                          no-arg constructor fails
     */
    public <T> T load(String sourceCode, Class<T> type) throws LoadingException {
        if (sourceCode == null) {
            throw new LoadingException("No source code given");
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new LoadingException("No Java compiler available; run the server on a JDK");
        }

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        ClassFiles classFiles = new ClassFiles(compiler.getStandardFileManager(diagnostics, null, null));
        List<String> options = List.of("-classpath", System.getProperty("java.class.path"));

        boolean compiled = compiler.getTask(null, classFiles, diagnostics, options, null, List.of(new SourceFile(sourceCode))).call();
        if (!compiled) {
            throw new LoadingException(diagnostics.getDiagnostics().stream()
                    .filter(diagnostic -> diagnostic.getKind() == Diagnostic.Kind.ERROR)
                    .map(diagnostic -> String.format("line %d: %s", diagnostic.getLineNumber(), diagnostic.getMessage(null)))
                    .collect(Collectors.joining("\n")));
        }

        ClassLoader classLoader = new CompiledClassLoader(classFiles.classFiles);
        for (String className : classFiles.classFiles.keySet()) {
            try {
                Class<?> loadedClass = classLoader.loadClass(className);
                if (type.isAssignableFrom(loadedClass) && !loadedClass.isInterface()
                        && !Modifier.isAbstract(loadedClass.getModifiers())) {
                    return type.cast(loadedClass.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException | LinkageError exception) {
                throw new LoadingException(String.format("Could not create %s: %s", className, exception));
            }
        }
        throw new LoadingException(String.format("Source code holds no class of type %s", type.getName()));
    }
}
