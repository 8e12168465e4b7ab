/*
 * Reads and writes the app's files under basePath. lastuser.pb and pendinglogout.pb sit at the
 * root. Each user has a folder named by the user id, or anonymous for a null or empty id, holding
 * resources.pb, <id>.pb objects, <id>.pb.tmp files, a resources folder and a tmp folder. Protobuf
 * messages are written with writeTo and read with parseFrom, and most failures are logged and
 * turned into null, false, an empty string or an empty map instead of being thrown. The later
 * methods are further names for the earlier ones, plus a small cache that maps keys to source
 * files and copies those files into the store.
 */
package com.belrazo.binder.storage;

import com.belrazo.binder.util.MimeTypes;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.ResourceIndex;
import com.belrazo.proto.BelrazoMessages.ResourceList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For storing data in application
 *
 */
public class LocalFileStore {
    private static final Logger LOG = LoggerFactory
            .getLogger(LocalFileStore.class);
    /**
     * Root of every path built here, joined with File.separator. put and remove also treat a key
     * that starts with this string as a file of this store.
     */
    private String basePath = null;
    /**
     * Cache keys (local paths handed out by createKey and buildCacheUrl) mapped to the file each
     * one was last registered with.
     */
    private final Map<String, String> cacheLinks = new ConcurrentHashMap<String, String>();

    public LocalFileStore(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Return base path
     *
     * @return
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * Store a protobuf item to local file
     *
     * @param filePath
     * @param item
     */
    private void writeProtoFile(String filePath, CachedObject item) {
        // An empty path is ignored. A null item deletes the file at filePath instead of writing.
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        BufferedOutputStream outFile = null;
        // The message goes to filePath plus .tmp and is renamed over filePath only after writeTo
        // and flush succeed. A failed write therefore leaves the previous file in place, though
        // the .tmp file may remain.
        final String tmpPath = filePath + ".tmp";
        try {
            if (item != null) {

                outFile = new BufferedOutputStream(new FileOutputStream(tmpPath, false));
                item.writeTo(outFile);
                outFile.flush();
                renameFile(tmpPath, filePath);
            } else {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        // Runs whether or not the write above failed, so the stream is closed in both cases.
        try {
            if (outFile != null) {
                outFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Load protobuf item from a file
     *
     * @param filePath
     * @return
     */
    private CachedObject readProtoFile(String filePath) {
        // Returns null for an empty path, a path that is not an existing file, or content that
        // parseFrom rejects; only the last case is logged as an error.
        if (filePath == null || filePath.length() == 0) {
            return null;
        }
        File fin = new File(filePath);
        if (!fin.isFile() || !fin.exists()) {
            LOG.debug("file not exist or not a valid file at " + filePath);
            return null;
        }
        CachedObject result = null;
        BufferedInputStream inFile = null;
        ByteArrayOutputStream os = null;
        try {
            inFile = new BufferedInputStream(new FileInputStream(filePath));
            result = CachedObject.parseFrom(inFile);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (inFile != null) {
                inFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Store last login user to local file
     *
     * @param user
     */
    public void saveLastUser(CachedObject user) {
        try {
            // The root must exist before writeProtoFile opens its .tmp file. If the root can't be
            // made, the IOException is logged and nothing is written.
            ensureDir(basePath);
            String filePath = basePath + File.separator + "lastuser.pb";
            writeProtoFile(filePath, user);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * load information of last user who logged in from local storage
     *
     * @return
     */
    public CachedObject loadLastUser() {
        // Reading creates no folder; a missing file gives null through readProtoFile.
        String filePath = basePath + File.separator + "lastuser.pb";
        return readProtoFile(filePath);
    }

    /**
     * Store pending logout to local file
     *
     * @param event
     */
    public void savePendingLogout(CachedObject event) {
        try {
            ensureDir(basePath);
            String filePath = basePath + File.separator + "pendinglogout.pb";
            writeProtoFile(filePath, event);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Load pending logout from local storage
     *
     * @return
     */
    public CachedObject loadPendingLogout() {
        String filePath = basePath + File.separator + "pendinglogout.pb";
        return readProtoFile(filePath);
    }

    /**
     * Clear pending logout
     */
    public void clearPendingLogout() {
        // deleteFile logs an error and returns false when there is no pending logout; that result
        // is ignored here.
        String filePath = basePath + File.separator + "pendinglogout.pb";
        deleteFile(filePath);
    }

    /**
     * Return the file list of user's resource directory
     *
     * @param userId
     * @return
     */
    public Map<String, File> listResources(String userId) {
        // Maps each entry name in <user>/resources to its File, folders included. An empty map
        // comes back when the folder is missing or can't be listed.
        Map<String, File> list;
        try {
            if (userId == null || userId.length() == 0) {
                userId = "anonymous";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(basePath).append(File.separator).append(userId)
                    .append(File.separator).append("resources");
            File dir = new File(sb.toString());
            File[] fileList = dir.listFiles();
            list = new HashMap<String, File>();
            for (File file : fileList) {
                list.put(file.getName(), file);
            }
            if (fileList == null) {
                list = new HashMap<String, File>();
            }
        } catch (Exception e) {
            LOG.error(e.toString());
            list = new HashMap<String, File>();
        }
        return list;
    }

    /**
     * Store list of user's resources to local file
     *
     * @param list
     * @param userId
     */
    public void saveResources(ResourceList list, String userId) {
        // Writes list.toByteArray straight into <user>/resources.pb, without the .tmp and rename
        // step that writeProtoFile uses; a null list deletes the file. saveResourceIndex and
        // loadResourceIndex use the same file.
        BufferedOutputStream outFile = null;
        try {
            if (userId == null || userId.length() == 0) {
                userId = "anonymous";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(basePath).append(File.separator).append(userId);
            final String userPath = sb.toString();
            // Only the user folder is created; the file itself is then opened in truncate mode.
            ensureDir(userPath);
            sb.append(File.separator).append("resources.pb");
            final String fileName = sb.toString();
            if (list != null) {

                outFile = new BufferedOutputStream(
                        new FileOutputStream(fileName, false));
                outFile.write(list.toByteArray());
                outFile.flush();
            } else {
                File file = new File(fileName);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (outFile != null) {
                outFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Load list of user's resources from local file
     *
     * @param userId
     * @return
     */
    public ResourceList loadResources(String userId) {
        // Reads the whole file into memory in 16384-byte chunks, then parses it. A 40,000-byte
        // file takes reads of 16384, 16384 and 7232 bytes before -1 ends the loop. A missing file
        // or bad content is logged and gives null.
        final int bufferSize = 16384;
        ResourceList result = null;
        BufferedInputStream inFile = null;
        ByteArrayOutputStream os = null;
        try {
            if (userId == null || userId.length() == 0) {
                userId = "anonymous";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(basePath).append(File.separator).append(userId)
                    .append(File.separator).append("resources.pb");
            final String fileName = sb.toString();
            inFile = new BufferedInputStream(new FileInputStream(fileName));

            byte[] temp = new byte[bufferSize];
            os = new ByteArrayOutputStream();
            int size = 0;
            while ((size = inFile.read(temp)) != -1) {
                os.write(temp, 0, size);
            }
            result = ResourceList.parseFrom(os
                    .toByteArray());
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (inFile != null) {
                inFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Save content to local file
     *
     * @param content
     * @param fileName
     * @param userId
     * @return Absolute path of new file, or null while failure
     */
    public String saveText(String content, String fileName, String userId) {
        // The file goes into the user's tmp folder, overwriting any file of that name, and content
        // is encoded with the platform default charset, the same one readText decodes with. Only a
        // successful write returns the path; null content deletes the file and returns null.
        String result = null;
        BufferedOutputStream outFile = null;
        try {
            String userPath = getTmpDir(userId);
            ensureDir(userPath);
            StringBuilder sb = new StringBuilder();
            // getTmpDir already ends with a separator, so this path has two in a row, e.g.
            // base/u/tmp//a.txt, which still names the same file.
            sb.append(userPath).append(File.separator).append(fileName);
            final String filePath = sb.toString();
            if (content != null) {
                outFile = new BufferedOutputStream(new FileOutputStream(filePath,
                        false));
                outFile.write(content.getBytes());
                outFile.flush();
                result = filePath;
            } else {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (outFile != null) {
                outFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Read all content from local file
     *
     * @param filePath
     * @return
     */
    public String readText(String filePath) {
        // Any failure returns the empty string rather than null, so an unreadable file and an
        // empty one look the same to the caller. os.toString decodes with the platform default
        // charset.
        final int bufferSize = 16384;
        BufferedInputStream inFile = null;
        ByteArrayOutputStream os = null;
        String result = "";
        try {
            inFile = new BufferedInputStream(new FileInputStream(filePath));
            byte[] temp = new byte[bufferSize];
            os = new ByteArrayOutputStream();
            int size = 0;
            while ((size = inFile.read(temp)) != -1) {
                os.write(temp, 0, size);
            }
            result = os.toString();
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (inFile != null) {
                inFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Protobuf Item to local temp file
     *
     * @param item
     * @param id
     * @param userId
     * @return Absolute path of new file, or null while failure
     */
    public String saveProtoTemp(final com.google.protobuf.MessageLite item, String id, String userId) {

        // Writes straight to <user>/<id>.pb.tmp, not to the tmp folder, and returns that path
        // after a successful write; a null item deletes the file and returns null. The file keeps
        // its .tmp suffix, while loadProto and loadBoardObject read <id>.pb.
        String result = null;
        BufferedOutputStream outFile = null;
        try {
            if (userId == null || userId.length() == 0) {
                userId = "anonymous";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(basePath).append(File.separator).append(userId);
            final String userPath = sb.toString();
            ensureDir(userPath);
            sb.append(File.separator).append(id).append(".pb.tmp");
            final String filePath = sb.toString();
            if (item != null) {
                outFile = new BufferedOutputStream(new FileOutputStream(filePath,
                        false));
                item.writeTo(outFile);
                outFile.flush();
                result = filePath;
            } else {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (outFile != null) {
                outFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Load protobuf item from local file by ID
     *
     * @param id
     * @param userId
     * @return
     */
    public CachedObject loadProto(String id, String userId) {

        // Reads <user>/<id>.pb. A missing file is logged only at debug level. Other I/O errors,
        // including InvalidProtocolBufferException from parseFrom (a subclass of IOException), are
        // logged as errors. Both cases give null.
        CachedObject result = null;
        BufferedInputStream inFile = null;
        ByteArrayOutputStream os = null;
        try {
            if (userId == null || userId.length() == 0) {
                userId = "anonymous";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(basePath).append(File.separator).append(userId)
                    .append(File.separator).append(id).append(".pb");
            final String fileName = sb.toString();
            inFile = new BufferedInputStream(new FileInputStream(fileName));
            result = CachedObject.parseFrom(inFile);
        } catch (FileNotFoundException e) {
            LOG.debug(e.getMessage());
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
        try {
            if (inFile != null) {
                inFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Get a temp folder
     * <p>USERID/tmp
     *
     * @return
     */
    public String getTmpDir(String userId) {
        // Creates <user>/tmp/ and returns it with a trailing separator, or null when the folder
        // can't be made.
        try {
            if (userId == null || userId.length() == 0) {
                userId = "anonymous";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(basePath).append(File.separator).append(userId)
                    .append(File.separator).append("tmp").append(File.separator);
            final String tmpPath = sb.toString();
            ensureDir(tmpPath);
            return tmpPath;
        } catch (IOException e) {
            LOG.error(e.toString(), e);
            return null;
        }
    }

    /**
     * Return a tmp file without ext
     *
     * @param userId
     * @return Absolute path of the tmp file
     */
    public String newTmpPath(String prefix, String userId) {
        // Builds <user>/tmp/ followed by a random UUID, without creating the folder or file; for a
        // null user under root /d the result starts with /d/anonymous/tmp/. openOutputStream,
        // copyFile and renameFile create a destination's parent folder, but a bare
        // FileOutputStream does not.
        if (userId == null || userId.length() == 0) {
            userId = "anonymous";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(basePath).append(File.separator).append(userId)
                .append(File.separator).append("tmp").append(File.separator)
                .append(UUID.randomUUID());
        final String tmpPath = sb.toString();
        return tmpPath;
    }

    /**
     * Return a tmp file with the ext of the given mime type, if any
     *
     * @param userId
     * @return Absolute path of the tmp file
     */
    public String newTmpPathWithExt(String mime, String userId) {
        // Same as newTmpPath plus a dot and the extension MimeTypes gives for mime. A null mime
        // leaves the name without an extension.
        if (userId == null || userId.length() == 0) {
            userId = "anonymous";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(basePath).append(File.separator).append(userId)
                .append(File.separator).append("tmp").append(File.separator)
                .append(UUID.randomUUID());
        if (mime != null) {
            sb.append(".").append(MimeTypes.getExtension(mime));
        }
        return sb.toString();
    }

    /**
     * Get absolute path of the resources
     *
     * @param name
     * @param userId
     * @return
     */
    public String resourcePath(String name, String userId) {
        if (userId == null || userId.length() == 0) {
            userId = "anonymous";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(basePath).append(File.separator).append(userId)
                .append(File.separator).append("resources").append(File.separator)
                .append(name);
        return sb.toString();
    }

    /**
     * Move a file
     *
     * @param srcFile
     * @param dstFile
     * @return true if the file has been renamed; false otherwise
     */
    public boolean renameFile(String srcFile, String dstFile) {
        // The source must be an existing file, and the destination's parent folder is created
        // first. The result is that of File.renameTo, which is false, for instance, when the two
        // paths lie on different file systems.
        try {
            File file = new File(srcFile);
            if (!file.exists()) {
                LOG.error("Resource not exist: " + file);
                return false;
            }
            if (!file.isFile()) {
                LOG.error("Resource is not a file: " + file);
                return false;
            }
            File outFile = new File(dstFile);
            ensureDir(outFile.getParent());
            final boolean result = file.renameTo(outFile);
            return result;
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Remove a file
     *
     * @param filePath
     * @return true if and only if the file was successfully delete;
     * false otherwise
     */
    public boolean deleteFile(String filePath) {
        // A missing path or a folder gives false and logs an error. Callers that delete a file
        // that may be absent, such as clearPendingLogout, therefore leave an error in the log.
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                LOG.error("Resource not exist: " + filePath);
                return false;
            }
            if (!file.isFile()) {
                LOG.error("Resource is not a file: " + filePath);
                return false;
            }
            final boolean result = file.delete();
            return result;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Copy srcFile to dstFile
     *
     * @param srcFile
     * @param dstFile
     * @return true if success; false otherwise
     */
    public boolean copyFile(String srcFile, String dstFile) {
        // Copies in 1024-byte blocks after creating the destination's parent folder, overwriting
        // any existing destination. Any failure, including a failed close, makes the result false.
        // A copy that fails midway can leave a partial destination file.
        BufferedInputStream inFile = null;
        BufferedOutputStream outFile = null;
        boolean result = true;
        try {
            File outFileParent = new File(dstFile);
            ensureDir(outFileParent.getParent());
            inFile = new BufferedInputStream(new FileInputStream(srcFile));
            outFile = new BufferedOutputStream(new FileOutputStream(dstFile,
                    false));
            int size = 0;
            byte[] tmp = new byte[1024];
            size = inFile.read(tmp);
            while (size != -1) {
                outFile.write(tmp, 0, size);
                size = inFile.read(tmp);
            }
            outFile.flush();
        } catch (Exception e) {
            LOG.error(e.getMessage());
            result = false;
        }
        try {
            if (inFile != null) {
                inFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            result = false;
        }
        try {
            if (outFile != null) {
                outFile.close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Get file size
     *
     * @param filePath
     * @return
     */
    public static long fileSize(String filePath) {
        // Returns 0 for a missing path or a folder, the same as for an empty file.
        File file = new File(filePath);
        if (!file.exists()) {
            LOG.error("Resource not exist: " + filePath);
            return 0;
        }
        if (!file.isFile()) {
            LOG.error("Resource is not a file: " + filePath);
            return 0;
        }
        return file.length();
    }

    /**
     * Return stream to write
     *
     * @param filePath
     * @return
     */
    public static OutputStream openOutputStream(String filePath) {
        // The stream truncates an existing file, and the caller must close it. Null comes back on
        // failure, including for a filePath with no parent folder, whose null parent makes
        // ensureDir throw.
        BufferedOutputStream outFile;
        try {
            File outFileParent = new File(filePath);
            ensureDir(outFileParent.getParent());
            outFile = new BufferedOutputStream(new FileOutputStream(filePath,
                    false));
        } catch (Exception e) {
            LOG.error(e.getMessage());
            outFile = null;
        }
        return outFile;
    }

    /**
     * Return stream to read
     *
     * @param filePath
     * @return
     */
    public static InputStream openInputStream(String filePath) {
        // Null when the file can't be opened; otherwise the caller owns the stream and closes it.
        BufferedInputStream fileStream;
        try {
            fileStream = new BufferedInputStream(new FileInputStream(
                    filePath));
        } catch (Exception e) {
            LOG.error(e.getMessage());
            fileStream = null;
        }
        return fileStream;
    }

    /**
     * Returns true if the file exists false otherwise
     *
     * @param filePath
     * @return
     */
    public static boolean fileExists(String filePath) {
        // A folder at the path counts as not existing.
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * create folder
     *
     * @param path
     * @throws IOException
     */
    private static void ensureDir(String path) throws IOException {
        File dir = new File(path);
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells the two apart. A plain file at the path makes this throw.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Path not exist: " + path);
        }
    }

    /**
     * Copies an existing file into the user's tmp folder under its own name and returns the new
     * path. An empty name, or a path that is not a file, gives null. A file of the same name
     * already in tmp is overwritten.
     */
    public String importFile(String userId, String fileName) {
        String result = null;
        if (!StringUtils.isEmpty(fileName)) {
            String dir = getTmpDir(userId);
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                result = dir + File.separator + file.getName();
                copyFile(fileName, result);
            }
        }
        return result;
    }

    public static String getFileName(String fullPath) {
        // Null for a null or empty path; otherwise the last path element, so /a/b/c.png gives
        // c.png.
        return StringUtils.isEmpty(fullPath) ? null : new File(fullPath).getName();
    }

    /*
     * The names the resource and cache managers call.
     */

    public String getResourcePath(String name, String userId) {
        return resourcePath(name, userId);
    }

    /**
     * tag names the resource; null gives the resources folder's "null" entry, as its text does.
     */
    public String getResourcePath(Object tag, String userId) {
        return resourcePath(String.valueOf(tag), userId);
    }

    public String getTmpPath(String prefix, String userId) {
        return newTmpPath(prefix, userId);
    }

    public boolean moveFile(String srcFile, String dstFile) {
        return renameFile(srcFile, dstFile);
    }

    public Map<String, File> listResourceFiles(String userId) {
        return listResources(userId);
    }

    /**
     * The index lives in resources.pb, the file saveResources writes.
     */
    public ResourceIndex loadResourceIndex(String userId) {
        if (userId == null || userId.length() == 0) {
            userId = "anonymous";
        }
        String filePath = basePath + File.separator + userId + File.separator + "resources.pb";
        // A missing file returns null without logging, unlike loadResources, which logs the
        // FileNotFoundException. Parse failures are logged and also give null.
        if (!fileExists(filePath)) {
            return null;
        }
        InputStream in = null;
        ResourceIndex result = null;
        try {
            in = new BufferedInputStream(new FileInputStream(filePath));
            result = ResourceIndex.parseFrom(in);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Writes the index into resources.pb; a null index removes the file.
     */
    public void saveResourceIndex(ResourceIndex index, String userId) {
        if (userId == null || userId.length() == 0) {
            userId = "anonymous";
        }
        String userPath = basePath + File.separator + userId;
        String filePath = userPath + File.separator + "resources.pb";
        if (index == null) {
            // deleteFile logs an error when there is no file to remove.
            deleteFile(filePath);
            return;
        }
        OutputStream out = null;
        try {
            // Unlike writeProtoFile, this writes directly into resources.pb, with no .tmp file and
            // rename.
            ensureDir(userPath);
            out = new BufferedOutputStream(new FileOutputStream(filePath, false));
            index.writeTo(out);
            out.flush();
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Reads the object that <id>.pb holds under the user's folder, or null when there is none.
     */
    public CachedObject loadBoardObject(String id, String userId) {
        if (userId == null || userId.length() == 0) {
            userId = "anonymous";
        }
        String filePath = basePath + File.separator + userId + File.separator + id + ".pb";
        // Checked first, so a missing object gives null without the debug entry that loadProto
        // writes.
        if (!fileExists(filePath)) {
            return null;
        }
        InputStream in = null;
        CachedObject result = null;
        try {
            in = new BufferedInputStream(new FileInputStream(filePath));
            result = CachedObject.parseFrom(in);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
        return result;
    }

    /**
     * Writes the object to <id>.pb.tmp, as saveProtoTemp does, and returns that path.
     */
    public String writeTempObject(CachedObject object, String id, String userId) {
        return saveProtoTemp(object, id, userId);
    }

    /*
     * The current user is the last user that logged in.
     */

    public CachedObject loadCurrentUser() {
        return loadLastUser();
    }

    /**
     * A null user removes lastuser.pb.
     */
    public void saveUser(CachedObject user) {
        saveLastUser(user);
    }

    /**
     * Same write as saveUser: lastuser.pb is replaced through the .tmp file and rename in
     * writeProtoFile.
     */
    public void replaceUser(CachedObject user) {
        saveLastUser(user);
    }

    /**
     * Drops the pending logout once the logout request has completed.
     */
    public void clear() {
        clearPendingLogout();
    }

    /**
     * Where the video of a session resource is kept: the resource's key under the user's
     * resources folder.
     */
    public String getVideoPath(String key, String userId) {
        // The file name is key plus .mp4, so key abc for user u under root /d gives
        // /d/u/resources/abc.mp4. The folder is not created.
        return resourcePath(key + ".mp4", userId);
    }

    /**
     * A new local path for a file of the given name: a unique name in the user's tmp folder that
     * keeps the name's extension.
     */
    public String createKey(String name, String userId) {
        // Starts from a fresh newTmpPath, so two calls with the same name give different keys. A
        // dot and extension are added only when MimeTypes gives a non-empty extension for name; a
        // null name gets none. The tmp folder is not created.
        String path = newTmpPath(null, userId);
        String ext = name == null ? null : MimeTypes.getExtension(name);
        if (!StringUtils.isEmpty(ext)) {
            path = path + "." + ext;
        }
        return path;
    }

    /**
     * The local path under which the file of a page's vector path is exposed: its name under the
     * user's resources folder.
     */
    public String buildCacheUrl(String path, String userId) {
        // Keeps only the last element of path, so /x/a/p.png and /y/p.png both map to
        // <user>/resources/cache/p.png. An empty path yields cache/null.
        return resourcePath("cache" + File.separator + getFileName(path), userId);
    }

    /**
     * Registers source under key and, when key is a path of this store that does not hold a file
     * yet, copies the source file there.
     */
    public void put(String source, String key) {
        // An empty source or key does nothing. Otherwise the key is registered, replacing any
        // earlier source for it, even when no copy is made.
        if (StringUtils.isEmpty(source) || StringUtils.isEmpty(key)) {
            return;
        }
        cacheLinks.put(key, source);
        // A copy is made only for a key under basePath that is not a file yet and a source that
        // is; an existing file at the key is never overwritten. For example, key
        // /d/u/resources/cache/p.png with an existing source /s/p.png and no file at the key gets
        // the copy.
        if (key.startsWith(basePath) && !fileExists(key) && fileExists(source)) {
            try {
                ensureDir(new File(key).getParent());
                copyFile(source, key);
            } catch (IOException e) {
                // The registration made above stays in place even when the folder can't be
                // created.
                LOG.error(e.getMessage());
            }
        }
    }

    public void putCache(String localPath, String cacheUrl) {
        // localPath becomes the source and cacheUrl the key.
        put(localPath, cacheUrl);
    }

    /**
     * Unregisters key and deletes the copy that put made for it.
     */
    public void remove(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // The file is deleted only when key was registered, differs from its source and lies under
        // basePath. A source registered under its own path therefore survives, and a key never
        // passed to put keeps its file.
        String source = cacheLinks.remove(key);
        if (source != null && !key.equals(source) && key.startsWith(basePath)) {
            deleteFile(key);
        }
    }
}
