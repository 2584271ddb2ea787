/*
 * Unpacks a zip stream into a destination folder, reporting progress after each file, and fails
 * unless the two required marker files exist afterwards; it also deletes a staging folder
 * recursively. extract returns the total number of uncompressed bytes written. clearStaging
 * removes a folder only when it sits directly in the given parent and has one fixed name.
 */
package com.valbezo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class AssetInstaller {
    public interface Progress {
        void update(long bytes, int entries);
    }

    public static long extract(InputStream source, File destination, Progress progress) throws IOException {
        if (!destination.isDirectory() && !destination.mkdirs()) throw new IOException("Nao foi possivel criar a pasta de recursos");
        // The trailing separator stops a sibling folder whose name merely starts with the
        // destination's name from passing the prefix check below.
        String root = destination.getCanonicalPath() + File.separator;
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(source, 65536))) {
            byte[] buffer = new byte[65536];
            int entries = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; zip.closeEntry()) {
                File output = new File(destination, entry.getName());
                // Reject entries that would escape the destination folder
                if (!output.getCanonicalPath().startsWith(root)) throw new IOException("Caminho de recurso invalido");
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) throw new IOException("Erro criando pasta");
                    continue;
                }
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Erro criando pasta");
                try (OutputStream file = new BufferedOutputStream(new FileOutputStream(output), 65536)) {
                    // total keeps counting across entries, so each progress call gets the running
                    // sum: files of 10 and 20 bytes report 10, then 30.
                    for (int read; (read = zip.read(buffer)) != -1; total += read) file.write(buffer, 0, read);
                }
                // Folder entries skip this call through continue, so entries counts only files.
                progress.update(total, ++entries);
            }
        }
        if (!new File(destination, "init.lua").isFile() || !new File(destination, ".package-version").isFile()) throw new IOException("Recursos incompletos");
        return total;
    }

    public static void clearStaging(File staging, File parent) throws IOException {
        if (!staging.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile()) || !staging.getName().equals("game_data.preparing-153")) {
            throw new IOException("Pasta temporaria invalida");
        }
        erase(staging);
    }

    private static void erase(File target) throws IOException {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("Erro lendo temporarios");
            for (File child : children) {
                // Each child's canonical path must stay under its parent's, so a symbolic link
                // that resolves elsewhere aborts the delete instead of being followed.
                if (!child.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) throw new IOException("Link inesperado");
                erase(child);
            }
        }
        // A target that does not exist is not an error, so clearing a staging folder that was
        // never created succeeds.
        if (target.exists() && !target.delete()) throw new IOException("Erro removendo temporarios incompletos");
    }
}
