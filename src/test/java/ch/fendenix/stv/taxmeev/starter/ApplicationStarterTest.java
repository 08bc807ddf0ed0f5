/*
 * Checks the starter end to end by building an installation folder in a temporary directory,
 * compiling small start classes into it, and launching the starter in a child JVM with that folder
 * as its working directory. Helpers compile sources in a separate build folder, then write jars,
 * zips and text files under the installation folder, and start returns what the child printed. The
 * three tests cover launching through classLoader.txt, applying an update from update/temp, and
 * unpacking ValorenDB.zip into db.
 */
package ch.fendenix.stv.taxmeev.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the starter as a user does: in a child JVM whose working directory is an installation folder.
 */
class ApplicationStarterTest {

    /**
     * Every relative path written by the helpers and read by the starter resolves against this
     * folder.
     */
    @TempDir
    Path install;

    /**
     * Holds sources and compiled classes apart from the installation, and doubles as the compile
     * classpath so later sources can refer to earlier classes.
     */
    @TempDir
    Path build;

    @Test
    void launchesStartClassThroughJarAndFolderWithArgumentsUnchanged() throws Exception {
        // Helper.class is placed only in the lib folder and Main.class only in the jar, so the
        // output proves that both classpath entries were loaded.
        byte[] helper = compile("Helper", "public class Helper { static String tag(String s) { return \"[\" + s + \"]\"; } }");
        zip("taxClasses/main.jar", Map.of("Main.class", compile("Main",
                "public class Main { public static void main(String[] a) { for (String s : a) System.out.println(Helper.tag(s)); } }")));
        write("taxClasses/lib/Helper.class", helper);
        // The first line names the start class and each further line is a classpath entry relative
        // to the installation folder.
        write("taxClasses/classLoader.txt", "Main\ntaxClasses/main.jar\ntaxClasses/lib\n");

        // "a b" must arrive as one argument and the empty string as an empty argument, printed as
        // "[]".
        assertEquals(List.of("[a b]", "[]", "[c]"), start("a b", "", "c"));
    }

    @Test
    void appliesUpdateFromTempBeforeReadingClassLoaderTxt() throws Exception {
        program("taxClasses/old.jar", "Old");
        write("taxClasses/classLoader.txt", "Old\ntaxClasses/old.jar\n");
        program("update/temp/new.jar", "New");
        // This classLoader.txt points at taxClasses/new.jar, so New can only start if the update
        // moved the jar and this file before the starter read its class path.
        write("update/temp/classLoader.txt", "New\ntaxClasses/new.jar\n");
        write("update/temp/sub/keep.txt", "stays");

        assertEquals(List.of("New"), start());
        assertTrue(Files.exists(install.resolve("taxClasses/new.jar")));
        // Top-level files are moved out of update/temp while the subdirectory is left in place.
        assertEquals(List.of("sub"), List.of(install.resolve("update/temp").toFile().list()));
        assertEquals("stays", Files.readString(install.resolve("update/temp/sub/keep.txt")));
        assertFalse(Files.exists(install.resolve("db")), "only valorendb.zip is unpacked");
    }

    @Test
    void unpacksValorenDbZipIntoDbAndSkipsEntriesOutsideIt() throws Exception {
        program("taxClasses/app.jar", "App");
        write("taxClasses/classLoader.txt", "App\ntaxClasses/app.jar\n");
        // Holds a directory entry with no content and two entries whose "../" would land outside
        // db, one next to db and one in a sibling db2.
        zip("update/temp/ValorenDB.zip", Map.of("a.txt", "A".getBytes(), "dir/", new byte[0], "dir/b.txt", "B".getBytes(),
                "../outside.txt", "X".getBytes(), "../db2/x.txt", "X".getBytes()));

        assertEquals(List.of("App"), start());
        assertEquals("A", Files.readString(install.resolve("db/a.txt")));
        assertEquals("B", Files.readString(install.resolve("db/dir/b.txt")));
        assertFalse(Files.exists(install.resolve("outside.txt")));
        assertFalse(Files.exists(install.resolve("db2")));
        assertTrue(Files.exists(install.resolve("taxClasses/ValorenDB.zip")));
        assertEquals(0, install.resolve("update/temp").toFile().list().length);
    }

    /** Writes a jar holding a start class that prints its own name. */
    private void program(String jar, String name) throws IOException {
        zip(jar, Map.of(name + ".class", compile(name,
                "public class " + name + " { public static void main(String[] a) { System.out.println(\"" + name + "\"); } }")));
    }

    private byte[] compile(String name, String source) throws IOException {
        Path file = Files.writeString(build.resolve(name + ".java"), source);
        // A result of 0 means the compile succeeded, and the null streams send any compiler errors
        // to the test's own console.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", build.toString(), "-d", build.toString(), file.toString()));
        return Files.readAllBytes(build.resolve(name + ".class"));
    }

    private void zip(String path, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(newFile(path))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    private void write(String path, String text) throws IOException {
        write(path, text.getBytes());
    }

    private void write(String path, byte[] bytes) throws IOException {
        try (OutputStream out = newFile(path)) {
            out.write(bytes);
        }
    }

    private OutputStream newFile(String path) throws IOException {
        Path file = install.resolve(path);
        Files.createDirectories(file.getParent());
        // An existing file is overwritten.
        return Files.newOutputStream(file);
    }

    /** Runs the starter in a child JVM from the installation folder and returns the lines it printed. */
    private List<String> start(String... args) throws Exception {
        // Uses the same java as the test, with the classpath set to wherever ApplicationStarter
        // was loaded from.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", Path.of(ApplicationStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                ApplicationStarter.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into the output, so a stack trace from the child becomes part
        // of the failure message.
        Process process = new ProcessBuilder(command).directory(install.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output.lines().toList();
    }
}
