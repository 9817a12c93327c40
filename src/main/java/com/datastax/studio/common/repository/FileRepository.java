/*
 * Stores entities as one file per entity in a per-user directory, named by the lower-cased entity
 * id. Each written file starts with a fixed 200-byte header holding the serializer id, padded with
 * zero bytes, followed by that serializer's payload. Files whose header starts with "{" are read
 * as plain JSON instead. At startup `init` creates the user's directory and copies example files
 * once, tracked by marker files. `persistEntity` checks create-versus-update state and name
 * uniqueness, then rewrites the file atomically. Every file name goes through `getFile`, which
 * rejects names resolving outside the target directory.
 */
package com.datastax.studio.common.repository;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.common.model.Entity;
import com.datastax.studio.common.serialization.Serializer;
import com.datastax.studio.common.serialization.SerializerRegistry;
import com.datastax.studio.util.FileUtil;
import com.datastax.studio.util.JacksonUtil;
import com.datastax.studio.util.SessionContextProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class FileRepository<T extends Entity> {

    private static final Logger logger = LoggerFactory.getLogger(FileRepository.class);

    /**
     * Every header written is exactly this many bytes; a serializer id longer than this in bytes
     * is refused on write.
     */
    public static final int MAX_SERIALIZER_ID_BYTES = 200;

    @Value("${userData.baseDirectory}")
    protected String basedir;

    protected ReadWriteLock repoReadWriteLock = new ReentrantReadWriteLock(true);
    private final IOFileFilter fileFilter;
    private final Class<T> storedType;

    @Inject
    private SerializerRegistry serializerRegistry;

    /**
     * Only regular files accepted by UUIDFileFilter are loaded when listing a directory.
     */
    protected FileRepository(Class<T> storedType) {
        this.fileFilter =
            FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
                                new UUIDFileFilter());
        this.storedType = storedType;
    }

    /**
     * Runs after injection. The user directory created here depends on the user that
     * `SessionContextProvider` reports at this moment.
     */
    @PostConstruct
    public void init() {
        basedir = FileUtil.replaceHomeDirectoryReferences(basedir);
        createDirectoryIfNecessary(getUserDataDirectory());
        if (!StringUtils.isEmpty(getExamplesDirectory())) {
            File examplesDirectory = new File(getExamplesDirectory());
            copyExamples(examplesDirectory);
        }
    }

    /**
     * Copy examples
     */
    private void copyExamples(File examplesDirectory) {
        if (!examplesDirectory.exists()) return;

        if (!examplesDirectory.isDirectory()) {
            logger.error("Found an example {} directory configured, but the file is not a directory",
                         examplesDirectory.getPath());
        } else {
            Collection<File> exampleFiles = FileUtils.listFiles(
                    examplesDirectory,
                    FileFilterUtils.and(FileFilterUtils.fileFileFilter(),
                            new UUIDFileFilter()), null);
            exampleFiles.stream().forEach(exampleFile -> {

                // The marker ".<name>.example" records that this example was already copied. Once
                // the marker exists the example is skipped, so later edits or deletions by the
                // user are not undone at the next start.
                File copiedFileMarker = getFile(getUserDataDirectory(),
                        "."+exampleFile.getName() + ".example");
                if (copiedFileMarker.exists()) return;
                try {
                    FileUtils.copyFileToDirectory(exampleFile, new File(getUserDataDirectory()));
                    // The marker is created only after a successful copy; if creating it fails,
                    // this is only logged and the example is copied again next time.
                    if (!copiedFileMarker.createNewFile()) {
                        logger.error(String.format("Could not create example file copied marker %s",
                                        copiedFileMarker.getName()));
                    }
                    // Hook for subclasses, called once per example actually copied.
                    postCopyExample(exampleFile);
                } catch (IOException e) {
                    // A failed copy is logged and the loop continues; with no marker created, the
                    // copy is retried on the next init.
                    logger.error(String.format("Error copying example file %s", exampleFile.getName()));
                }
            });
        }
    }

    protected void postCopyExample(File exampleFile) {
        return;
    }

    public abstract String getRepositoryDataDirectory();

    public String getBaseDataDirectory() {
        // if null or empty, use default ${user.home}/.datastax_studio
        if (StringUtils.isEmpty(basedir)) {
            String userHomeDir = System.getProperty("user.home");
            final File dir = new File(userHomeDir);
            if (userHomeDir == null || !dir.exists()) {
                // Home directory unknown, so use a directory with probably read-write access.
                basedir =  "userdata";
            } else {
                basedir = userHomeDir + File.separator + ".datastax_studio";
            }
        }
        // The repository directory is appended directly, with no separator added.
        return basedir + getRepositoryDataDirectory();
    }
    public abstract String getExamplesDirectory();

    public String getUserDataDirectory() {
        // For example, base /data/notebooks and user bob give /data/notebooks/bob.
        return getBaseDataDirectory() + File.separator
                + SessionContextProvider.getCurrentUser();
    }

    /**
     * Creates any missing parents; a path that exists but is not a directory is an error.
     */
    protected void createDirectoryIfNecessary(String dataDirectory) {
        File directory = new File(dataDirectory);
        if(!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IllegalStateException(String.format("Cannot create data directory: %s",dataDirectory));
            }
        } else if (!directory.isDirectory()) {
            throw new IllegalStateException(String.format("Configured data directory %s, is not a directory", directory));
        }
    }

    public List<T> loadAllFromDirectory() {
        return loadAllFromDirectory(getUserDataDirectory());
    }

    public List<T> loadAllFromDirectory(String dataDirectory) {
        // With a null directory filter, subdirectories are not searched.
        Collection<File> files = FileUtils.listFiles(new File(dataDirectory), fileFilter, null);
        return loadEntitiesFromFiles(files);
    }

    private List<T> loadEntitiesFromFiles(Collection<File> files) {
        List<T> entities = new ArrayList<T>();
        // Each file is loaded on its own, and a failure is logged and skipped. The result can
        // therefore be shorter than the file list; `loadEntity` treats an empty result as not
        // found.
        files.stream().forEach(f -> {
            try (FileInputStream fileInputStream = new FileInputStream(f)) {
                // Reading the header advances the stream past the first 200 bytes. The JSON branch
                // therefore re-reads the file from the start by path rather than from this stream.
                String serializerID = consumeFormat(fileInputStream);
                if (serializerID == null || serializerID.startsWith("{")) {
                    logger.debug("Cannot find serializerID file, attempting pure jackson deserialization");
                    // files without a serializer id header are plain JSON
                    entities.add(JacksonUtil.JSON_MAPPER.readValue(f, storedType));
                } else {
                    loadEntitiesWithKnownFormat(entities, fileInputStream, serializerID);
                }
            } catch (Exception e) {
                logger.error(String.format("Error loading file %s", f.getName()), e);
            }
        });
        return entities;
    }

    private String consumeFormat(FileInputStream fileInputStream) throws IOException {
        byte[] bytes = new byte[MAX_SERIALIZER_ID_BYTES];
        // A short read leaves the rest of the buffer zero. `trim` strips those zero characters
        // along with whitespace, so "json" followed by 196 zero bytes yields "json". Decoding uses
        // the platform default charset.
        fileInputStream.read(bytes);
        return new String(bytes).trim();
    }

    /**
     * The stream is already positioned after the header. An unknown id or IOException becomes an
     * unchecked exception, which the caller logs before skipping the file.
     */
    private void loadEntitiesWithKnownFormat(List<T> entities, FileInputStream inputStream, String serializerID) {
        try {
            Serializer<T> serializer = serializerRegistry.getSerializerByID(serializerID);
            if (serializer == null) {
                throw new IllegalStateException(String.format("Cannot deserialize with no registered serializer with id %s", serializerID));
            }
            entities.add(serializer.deserialize(inputStream));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the directory as a side effect. The name is lower-cased and trimmed, so " ABC "
     * becomes "abc".
     */
    protected File getFile(String directory, String fileName) {
        createDirectoryIfNecessary(directory);
        File file = new File(directory + File.separator
                        + fileName.toLowerCase().trim());
        // Names such as "../x" that resolve outside the directory are rejected.
        if (!isInsideDirectory(new File(directory), file)) {
            throw StudioError.invalidRequest(String.format("Invalid file name: %s", fileName));
        }
        return file;
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            Path base = directory.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            // Canonical paths resolve ".." and symbolic links. The directory itself does not count
            // as inside, so "." or an empty name is rejected, and a canonicalisation failure
            // rejects the name too.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    public T loadEntity(String entityId) {
        return loadEntity(entityId, getUserDataDirectory());
    }

    protected T loadEntity(String entityId, String dataDirectory) {

        // the id is the filename
        File file = getFile(dataDirectory, entityId);
        // A one-element collection lets the shared loader be reused. A missing file and an
        // unreadable file both end in notFound.
        Collection<File> files = new ArrayBlockingQueue<File>(1);
        files.add(file);
        List<T> entities = loadEntitiesFromFiles(files);
        if(entities.size() > 0) {
            return entities.get(0);
        } else {
            throw StudioError.notFound(entityId);
        }
    }

    public void deleteEntity(String entityId) {
        deleteEntity(entityId, getUserDataDirectory());
    }

    protected void deleteEntity(String entityId, String dataDirectory) {
        // The null check comes first so null gets its own message before the empty check.
        if (entityId == null) throw StudioError.invalidRequest("Null id provided");
        if (StringUtils.isEmpty(entityId)) throw StudioError.invalidRequest("Id cannot be empty");
        File file = getFile(dataDirectory, entityId);
        if(!file.exists()) throw StudioError.notFound(entityId);
        // A file that exists but cannot be deleted raises an unchecked exception rather than a
        // Studio error.
        if(!file.delete()) {
            throw new RuntimeException(String.format("Failed to delete file: %s",file.getName()));
        }
    }

    public void persistEntity(T entity, boolean isUpdate) {
        persistEntity(entity, getUserDataDirectory(), isUpdate);
    }

    protected void persistEntity(T entity, String dataDirectory, boolean isUpdate) {
        if (entity == null) {
            throw StudioError.invalidRequest("Cannot persist Null entity");
        }
        if (StringUtils.isEmpty(entity.getName())) {
            throw StudioError.invalidRequest("Entity name cannot be empty");
        }
        // An update must name the file it replaces; the existence checks below then decide
        // conflict or notFound.
        if (isUpdate && entity.getId() == null) {
            throw StudioError.invalidRequest("Cannot update without providing an entity id");
        }

        File file = getFile(dataDirectory, entity.getId());

        // enforce that if caller specified create and the file exists, error otherwise
        // if caller specified update and the file does NOT exist, also error
        if(file.exists() && !isUpdate)
            throw StudioError.conflict(entity.getClass().getSimpleName(), entity.getId());
        if(!file.exists() && isUpdate)
            throw StudioError.notFound(entity.getClass().getSimpleName(), entity.getId());

        // ensure name is unique
        if (isUpdate) {
            // On update the full scan for duplicate names runs only when the name differs from the
            // stored one.
            T existing = loadEntity(entity.getId());
            if (!existing.getName().equals(entity.getName())) {
                validateEntityIsUnique(entity);
            }
        } else {
            validateEntityIsUnique(entity);
        }

        // write out the file, re-writing atomically instead of writing directly to the file
        FileUtil.rewriteAtomically(file, f -> {
            serializeEntityToFile(entity, f);
        });
    }

    private void validateEntityIsUnique(T entity) {
        List<T> existingEntities = loadAllFromDirectory();
        // Scans every entity in the current user's directory. A matching name with a different id
        // is a conflict, while a matching id is the entity being saved.
        existingEntities.forEach(existingNotebook -> {
            if (entity.getName().equals(existingNotebook.getName())
                    && !existingNotebook.getId().equals(entity.getId())) {
                throw StudioError.conflict(existingNotebook.getName(), existingNotebook.getId());
            }
        });
    }

    private void serializeEntityToFile(T entity, File f) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(f)){
            @SuppressWarnings("unchecked")
            Serializer<T> serializer = (Serializer<T>) serializerRegistry.getSerializerForType(entity.getClass());
            // The length is measured in bytes of the default charset, not characters.
            if (serializer.id().getBytes().length > MAX_SERIALIZER_ID_BYTES) {
                throw new IllegalStateException(String.format("Cannot write a serializer id > %d bytes", MAX_SERIALIZER_ID_BYTES));
            }
            // The buffer starts zero-filled; for example, a 4-byte id leaves 196 zero bytes, which
            // the reader's trim removes.
            byte[] bytes = new byte[MAX_SERIALIZER_ID_BYTES];
            byte[] idBytes = serializer.id().getBytes();
            System.arraycopy(idBytes, 0, bytes, 0, idBytes.length);
            fileOutputStream.write(bytes);
            // The serializer payload follows the fixed-size header directly in the same stream.
            serializer.serialize(entity, fileOutputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
