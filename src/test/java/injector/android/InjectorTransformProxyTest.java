/*
 * Compiles the fixture sources once, then lays out a fresh class folder and jar for each test and
 * drives InjectorTransformProxy through fake inputs made from dynamic proxies and a folder-backed
 * output provider. Results are read back from the output folder: which classes came out carrying a
 * mark field, which came out byte-identical, and which class names the system property injected
 * lists. The last three tests call ClassFinder, InjectUtil and InputFilter directly, without a
 * transform run.
 */
package injector.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.utils.FileUtils;
import com.google.common.io.ByteStreams;

import injector.android.handler.ClassFinder;
import injector.android.handler.InputFilter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javassist.bytecode.ClassFile;
import javassist.bytecode.FieldInfo;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs InjectorTransformProxy as the Transform does, on a class folder (scope project) and a jar
 * (scope subProject) compiled from src/test/fixtures, which are not on the test's class path: the
 * factory, filter and callbacks in package cfg are found and loaded from the inputs alone.
 */
public class InjectorTransformProxyTest {
    /**
     * Shared by all tests, so the fixtures are compiled once; tests only copy or read from it.
     */
    @ClassRule
    public static TemporaryFolder compiled = new TemporaryFolder();
    /**
     * Fresh for each test, holding in/classes, in/lib.jar and out.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The content types that both fake inputs report.
     */
    private static final Set<QualifiedContent.ContentType> CLASSES = Collections.singleton(QualifiedContent.DefaultContentType.CLASSES);
    private File dir;
    private File jar;
    private File out;

    @BeforeClass
    public static void compileFixtures() throws IOException {
        // The test's own class path goes to javac, so the fixtures compile against whatever this
        // test can see, such as the injector types.
        List<String> args = new ArrayList<>(Arrays.asList("-d", compiled.getRoot().getPath(), "-cp", System.getProperty("java.class.path")));
        try (Stream<Path> sources = Files.walk(Paths.get("src/test/fixtures"))) {
            sources.filter(path -> path.toString().endsWith(".java")).forEach(path -> args.add(path.toString()));
        }
        // javac returns 0 only on success, and a failure in a class setup method fails every test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    @Before
    public void layOutInputs() throws IOException {
        dir = temp.newFolder("in", "classes");
        out = temp.newFolder("out");
        FileUtils.copyDirectory(compiled.getRoot(), dir);
        // Added is held back, so the incremental test can add it later as a new file.
        Files.delete(new File(dir, "sample/app/Added.class").toPath());
        // The jar carries L plus a non-class resource, so injecting a jar must also copy the
        // entries it does not inject.
        jar = new File(temp.getRoot(), "in/lib.jar");
        try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar))) {
            jarOut.putNextEntry(new ZipEntry("sample/lib/L.class"));
            jarOut.write(Files.readAllBytes(new File(dir, "sample/lib/L.class").toPath()));
            jarOut.putNextEntry(new ZipEntry("sample/lib/data.txt"));
            jarOut.write("data".getBytes());
        }
        // L is then removed from the folder, so it exists only in the jar.
        FileUtils.deletePath(new File(dir, "sample/lib"));
        // injected() reads this property, so a value left by an earlier test would leak into the
        // next one.
        System.clearProperty("injected");
    }

    /**
     * changedFiles becomes the folder input's getChangedFiles answer and jarStatus the jar input's
     * getStatus answer; the proxy gets no context, no project and an empty boot class path.
     */
    private void transform(String configsClass, boolean incremental, Map<File, Status> changedFiles, Status jarStatus, Object... params) throws Exception {
        Map<String, Object> dirAnswers = content("classes", dir, QualifiedContent.Scope.PROJECT);
        dirAnswers.put("getChangedFiles", changedFiles);
        Map<String, Object> jarAnswers = content("lib.jar", jar, QualifiedContent.Scope.SUB_PROJECTS);
        jarAnswers.put("getStatus", jarStatus);
        Map<String, Object> inputAnswers = new HashMap<>();
        inputAnswers.put("getDirectoryInputs", Collections.singleton(fake(DirectoryInput.class, dirAnswers)));
        inputAnswers.put("getJarInputs", Collections.singleton(fake(JarInput.class, jarAnswers)));
        // Outputs land in out: a jar named X goes to out/X.jar and a folder named X to out/X;
        // deleteAll empties out, which the stale-file check relies on.
        TransformOutputProvider outputProvider = new TransformOutputProvider() {
            @Override
            public void deleteAll() throws IOException {
                FileUtils.deleteDirectoryContents(out);
            }

            @Override
            public File getContentLocation(String name, Set<QualifiedContent.ContentType> types, Set<? super QualifiedContent.Scope> scopes, Format format) {
                return new File(out, format == Format.JAR ? name + ".jar" : name);
            }
        };
        ConfigsClass configs = new ConfigsClass();
        configs.setConfigsClass(configsClass);
        new InjectorTransformProxy(null, Collections.singleton(fake(TransformInput.class, inputAnswers)), outputProvider,
                incremental, configs.setParams(params), null).transform(Collections.<File>emptyList());
    }

    private static Map<String, Object> content(String name, File file, QualifiedContent.Scope scope) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getName", name);
        answers.put("getFile", file);
        answers.put("getContentTypes", CLASSES);
        answers.put("getScopes", Collections.singleton(scope));
        return answers;
    }

    /**
     * Every call is answered from the map by method name alone; unlisted methods answer null, and
     * one returning a primitive would then throw NullPointerException.
     */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> answers.get(method.getName())));
    }

    private void fullBuild(Object... params) throws Exception {
        // A non-incremental run through cfg.Factory with no changed files and the jar marked
        // unchanged.
        transform("cfg.Factory", false, Collections.<File, Status>emptyMap(), Status.NOTCHANGED, params);
    }

    private static Set<String> injected() {
        // Trims, then splits on spaces, so "sample.app.A sample.app.B " gives {sample.app.A,
        // sample.app.B}; an unset property gives {""}, not an empty set.
        return new HashSet<>(Arrays.asList(System.getProperty("injected", "").trim().split(" ")));
    }

    private static Set<String> fields(InputStream classFile) throws IOException {
        try (InputStream in = classFile) {
            // Parses the raw class bytes with javassist's ClassFile without loading the class, and
            // closes the stream it is given.
            return new ClassFile(new DataInputStream(in)).getFields().stream().map(FieldInfo::getName).collect(Collectors.toSet());
        }
    }

    private File outClass(String name) {
        return new File(out, "classes/" + name + ".class");
    }

    private File outJar() {
        // Only the lib_ prefix of the output jar name is checked; null means none or more than
        // one, which the incremental test uses to show that no jar was written.
        File[] jars = out.listFiles((parent, name) -> name.startsWith("lib_") && name.endsWith(".jar"));
        return jars.length == 1 ? jars[0] : null;
    }

    @Test
    public void fullBuildCopiesEveryInputAndInjectsTheSelectedClasses() throws Exception {
        // One config for both scopes, so classes in the folder and in the jar should all be
        // injected.
        fullBuild("cfg.FirstMark=project,subProject");

        // Exactly A, B and L reached a callback, and none of the other classes did.
        assertEquals(new HashSet<>(Arrays.asList("sample.app.A", "sample.app.B", "sample.lib.L")), injected());
        assertEquals(Collections.singleton("FirstMark"), fields(Files.newInputStream(outClass("sample/app/A").toPath())));
        // Each listed class must come out byte-identical, that is, copied untouched.
        for (String name : new String[]{"sample/app/R", "sample/app/R$string", "sample/app/BuildConfig", "sample/app/Iface",
                "sample/app/Kind", "sample/app/Note", "sample/app/Skipped", "sample/app/excluded/E", "cfg/Factory"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(dir, name + ".class").toPath()), Files.readAllBytes(outClass(name).toPath()));
        }
        try (JarFile jarFile = new JarFile(outJar())) {
            assertEquals(Collections.singleton("FirstMark"), fields(jarFile.getInputStream(jarFile.getEntry("sample/lib/L.class"))));
            // The resource in the jar passes through with its bytes intact.
            assertArrayEquals("data".getBytes(), ByteStreams.toByteArray(jarFile.getInputStream(jarFile.getEntry("sample/lib/data.txt"))));
        }
    }

    @Test
    public void eachConfigInjectsTheFilesOfItsOwnTargetScopes() throws Exception {
        // Two configs with disjoint scopes: the folder class should carry only FirstMark and the
        // jar class only SecondMark.
        fullBuild("cfg.FirstMark=project", "cfg.SecondMark=subProject");

        assertEquals(Collections.singleton("FirstMark"), fields(Files.newInputStream(outClass("sample/app/A").toPath())));
        try (JarFile jarFile = new JarFile(outJar())) {
            assertEquals(Collections.singleton("SecondMark"), fields(jarFile.getInputStream(jarFile.getEntry("sample/lib/L.class"))));
        }
    }

    @Test
    public void incrementalBuildHandlesOnlyChangesUnlessAnInjectorClassChanged() throws Exception {
        fullBuild("cfg.FirstMark=project,subProject");
        // Simulates an edit: Added appears, B is deleted, A is reported changed and the jar is
        // reported removed.
        Files.copy(new File(compiled.getRoot(), "sample/app/Added.class").toPath(), new File(dir, "sample/app/Added.class").toPath());
        Files.delete(new File(dir, "sample/app/B.class").toPath());
        Map<File, Status> changed = new HashMap<>();
        changed.put(new File(dir, "sample/app/Added.class"), Status.ADDED);
        changed.put(new File(dir, "sample/app/A.class"), Status.CHANGED);
        changed.put(new File(dir, "sample/app/B.class"), Status.REMOVED);
        System.clearProperty("injected");

        transform("cfg.Factory", true, changed, Status.REMOVED, "cfg.FirstMark=project,subProject");

        // Only the changed classes are injected again: Iface is not reprocessed yet its output
        // from the full build stays, B's output is deleted, and the removed jar leaves no output
        // jar.
        assertEquals(new HashSet<>(Arrays.asList("sample.app.A", "sample.app.Added")), injected());
        assertEquals(Collections.singleton("FirstMark"), fields(Files.newInputStream(outClass("sample/app/Added").toPath())));
        assertFalse(outClass("sample/app/B").exists());
        assertTrue(outClass("sample/app/Iface").exists());
        assertEquals(null, outJar());

        // A file that no run writes shows whether the next run wiped out.
        File stale = new File(out, "stale.txt");
        Files.write(stale.toPath(), "stale".getBytes());
        System.clearProperty("injected");
        // A change to the factory class itself must force a full rebuild: out is emptied and every
        // class is injected again, L from the unchanged jar included; B is gone from the inputs by
        // now.
        transform("cfg.Factory", true, Collections.singletonMap(new File(dir, "cfg/Factory.class"), Status.CHANGED), Status.NOTCHANGED,
                "cfg.FirstMark=project,subProject");

        assertFalse(stale.exists());
        assertEquals(new HashSet<>(Arrays.asList("sample.app.A", "sample.app.Added", "sample.lib.L")), injected());
    }

    @Test
    public void withoutAFactoryClassOrAnyConfigEveryInputIsCopiedAndNothingInjected() throws Exception {
        // cfg.Missing is in neither input, so no factory class can be found; either way every
        // input must come out as it went in.
        for (String configsClass : new String[]{"cfg.Missing", "cfg.Factory"}) {
            // Emptied on each pass, so outJar sees only this pass's jar.
            FileUtils.deleteDirectoryContents(out);
            // cfg.Factory returns no config when given no params.
            transform(configsClass, false, Collections.<File, Status>emptyMap(), Status.NOTCHANGED);

            // The property is still unset, so no callback ran at all.
            assertEquals(null, System.getProperty("injected"));
            assertArrayEquals(Files.readAllBytes(new File(dir, "sample/app/A.class").toPath()), Files.readAllBytes(outClass("sample/app/A").toPath()));
            // With nothing to inject, the jar is copied whole, byte for byte.
            assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(outJar().toPath()));
        }
    }

    @Test(expected = TransformException.class)
    public void aClassThatCannotBeInjectedFailsTheBuild() throws Exception {
        // Rewrites lib.jar with a single entry whose bytes are not a class file, so L is gone and
        // injecting the jar must fail.
        try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar))) {
            jarOut.putNextEntry(new ZipEntry("sample/lib/Broken.class"));
            jarOut.write("not a class".getBytes());
        }
        fullBuild("cfg.FirstMark=project,subProject");
    }

    @Test
    public void aClassIsFoundByItsWholeNameAndNotAsPartOfALongerOne() throws Exception {
        // Added's entry path starts with sample/app/A, so a match on prefix alone would take it
        // for A.
        File classes = temp.newFile("classes.jar");
        try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(classes))) {
            for (String name : new String[]{"sample/app/Added", "sample/app/A", "sample/lib/L"}) {
                jarOut.putNextEntry(new ZipEntry(name + ".class"));
                jarOut.write(Files.readAllBytes(new File(compiled.getRoot(), name + ".class").toPath()));
            }
        }
        InjectClassLoader loader = new InjectClassLoader(getClass().getClassLoader());

        // load is expected to return true, with both named classes present in the jar.
        assertTrue(new ClassFinder(loader, new HashSet<>(Arrays.asList("sample.app.A", "sample.lib.L"))).load(classes));
        assertEquals("sample.app.A", loader.loadClass("sample.app.A").getName());
    }

    @Test
    public void pathFiltersSkipResourceClassesAndApplyIncludesAndExcludes() {
        // Resource classes R, R$string and BuildConfig and non-class files are skipped; MyR shows
        // the match is on the whole simple name, not on its ending.
        assertTrue(InjectUtil.skipThisClassForFile("/out/com/a/R.class"));
        assertTrue(InjectUtil.skipThisClassForFile("/out/com/a/R$string.class"));
        assertTrue(InjectUtil.skipThisClassForFile("/out/com/a/BuildConfig.class"));
        assertTrue(InjectUtil.skipThisClassForFile("/out/com/a/data.txt"));
        assertFalse(InjectUtil.skipThisClassForFile("/out/com/a/MyR.class"));

        // The packages are given dotted, yet they are matched against file paths: com.a covers
        // /out/com/a/X.class but not /out/com/c/X.class.
        Set<String> includes = InjectUtil.formatPaths(new HashSet<String>(), Collections.singleton("com.a"));
        Set<String> excludes = InjectUtil.formatPaths(new HashSet<String>(), Collections.singleton("com.a.b"));
        assertTrue(InjectUtil.isIncluded("/out/com/a/X.class", includes));
        assertFalse(InjectUtil.isIncluded("/out/com/c/X.class", includes));
        // An exclude of com.a.b leaves com/a/X alone; either exclude argument may be null, and a
        // class can also be excluded by its slash-separated name.
        assertFalse(InjectUtil.isExcluded("/out/com/a/X.class", excludes, null));
        assertTrue(InjectUtil.isExcluded("/out/com/a/b/Y.class", excludes, null));
        assertTrue(InjectUtil.isExcluded("/out/com/a/Y.class", null, Collections.singleton("com/a/Y")));
    }

    @Test
    public void aFileGoesToEachConfigWhoseTargetScopesCoverAllOfItsScopes() {
        // One config covers only project, the other covers project and subProject.
        InjectorConfigWrapper projectOnly = new InjectorConfigWrapper();
        projectOnly.setTargetScopes(Collections.singleton(QualifiedContent.Scope.PROJECT));
        InjectorConfigWrapper both = new InjectorConfigWrapper();
        both.setTargetScopes(new HashSet<>(Arrays.asList(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS)));
        InputFilter filter = new InputFilter(new HashSet<>(Arrays.asList(projectOnly, both)), new HashSet<File>());
        File project = new File("project");
        File mixed = new File("mixed");

        // A project file fits both configs; a file spanning both scopes fits only the config whose
        // target scopes include each of its scopes.
        filter.addFile(project, Collections.singleton(QualifiedContent.Scope.PROJECT));
        filter.addFile(mixed, new HashSet<>(Arrays.asList(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS)));

        assertEquals(Collections.singleton(project), projectOnly.getTargetFiles());
        assertEquals(new HashSet<>(Arrays.asList(project, mixed)), both.getTargetFiles());
    }
}
