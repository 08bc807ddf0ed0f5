package ch.fendenix.stv.taxmeev.starter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Klasse, welche für das Starten des Programmes zuständig ist
 */
public class ApplicationStarter {

    private static String startupClass = null;
    private static URL[] classPaht = null;

    private ApplicationStarter() {

    }

    /**
     * kopiert source nach target
     * @param source
     * @param target
     * @throws IOException
     * @throws FileNotFoundException
     */
    private static void copy(File source, File target) throws IOException, FileNotFoundException {
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(source));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target));
        byte[] buffer = new byte[4096];
        int read = 0;
        while ((read = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, read);
        }
        inputStream.close();
        outputStream.close();

    }

    /**
     * Läd die Startklasse und die Klassen-lade-Pfade aus der classLoader.txt Datei
     * @return
     * @throws IOException
     * @throws FileNotFoundException
     * @throws MalformedURLException
     */
    private static URL[] getClasspath() throws IOException, FileNotFoundException, MalformedURLException {
        List<URL> classPathList = new ArrayList<URL>();
        File file = new File("taxClasses/classLoader.txt");
        File canonicalFile = new File(".").getCanonicalFile();

        FileReader fileReader = new FileReader(file.getAbsolutePath());
        BufferedReader reader = new BufferedReader(fileReader);
        String line = null;
        // erste Zeile: Name der Startklasse, danach die Klassenpfade
        startupClass = reader.readLine();
        while ((line = reader.readLine()) != null) {
            // Each later line is a path relative to the canonical working directory.
            File f = new File(canonicalFile, line);
            classPathList.add(f.toURL());
        }
        reader.close();
        classPaht = new URL[classPathList.size()];
        for (int i = 0; i < classPathList.size(); i++) {
            classPaht[i] = classPathList.get(i);
        }
        return classPaht;
    }

    /**
     * @param args werden an die main-Methode der Startklasse weitergereicht
     * */
    public static void main(String[] args) throws Throwable {

        // The pending update is applied first, so that this start already reads an updated
        // classLoader.txt and loads the new versions. getClasspath() then fills startupClass and
        // classPaht, which the loading below reads.
        moveUpdatedJarsToClasses();
        getClasspath();

        Class class1 = new URLClassLoader(classPaht).loadClass(startupClass);

        // The args array is wrapped in Object[] so invoke passes it as the single String[]
        // argument instead of spreading it. The target is null because main is static.
        class1.getMethod("main", String[].class).invoke(null, new Object[]{args});
    }

    /**
     * Kopiert neue Programmdateien, sofern welche vorliegen aus dem temp Verzeichnis in das Programm-Verzeichnis
     * @throws IOException
     * @throws FileNotFoundException
     */
    private static void moveUpdatedJarsToClasses() throws IOException, FileNotFoundException {
        File tempDir = new File("./update/temp");
        File taxClasses = new File("./taxClasses");
        if (tempDir.exists()) {
            File[] files = tempDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Subdirectories in the temp folder are ignored. A copied file overwrites any file
                // of the same name in taxClasses.
                if (files[i].isFile()) {
                    copy(files[i], new File(taxClasses, files[i].getName()));
                    // The name is matched case-insensitively. The archive is unpacked from the
                    // temp copy before that copy is deleted.
                    if (files[i].getName().toLowerCase().equals("valorendb.zip")) {
                        unzip(files[i].getAbsolutePath());
                    }
                    files[i].delete();
                }
            }
        }
    }

    /**
     * entpackt die Zip-Datei, welche sich an zipPath befindet, in das Verzeichnis db
     * @param zipPath
     * @throws NullPointerException
     * @throws IOException
     * @throws FileNotFoundException
     */
    private static void unzip(String zipPath) throws NullPointerException, IOException, FileNotFoundException {


        ZipFile zipFile = new ZipFile(zipPath);
        Enumeration<?> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream in = zipFile.getInputStream(entry);

            String entryName = "";
            entryName = new StringBuffer("db/").append(entry.getName()).toString();
            // Entries that would land outside db are skipped, and their stream is closed first.
            if (!isInside(new File("db"), new File(entryName))) {
                in.close();
                continue;
            }
            if (!entry.isDirectory()) {
                // The parent is never null, because every entryName starts with "db/".
                new File(entryName).getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(entryName);
                byte[] buffer = new byte[1024];
                int bytes_read = 0;
                long size = 0;
                while ((bytes_read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytes_read);
                    size += bytes_read;
                    out.flush();
                }
                out.close();
            } else {
                new File(entryName).mkdirs();
            }
            in.close();
        }
        zipFile.close();
    }

    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator suffix keeps a sibling such as "db2" from counting as inside "db".
        // Canonical paths resolve "..", so an entry cannot climb out of base.
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

}
