// Stand-in: the manager's data, read from the JSON files of a folder.
package com.belnovik.fluo.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads the stand-in's data folder: each file is JSON read with Jackson into the catalogue types.
 */
public class ManagerData {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    public final File folder;

    public ManagerData(File folder) {
        this.folder = folder;
    }

    /**
     * Whether a box of this id is known: boxes/&lt;id&gt;/ exists.
     */
    public boolean isBox(String id) {
        return id != null && new File(folder, "boxes/" + id).isDirectory();
    }

    /**
     * The content of the named file, or null when the file does not exist.
     */
    public <T> T read(String name, TypeReference<T> type) {
        File file = new File(folder, name);
        try {
            return file.exists() ? MAPPER.readValue(file, type) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
