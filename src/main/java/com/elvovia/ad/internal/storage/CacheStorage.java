/*
 * Keeps the ad cache's bookkeeping in memory and mirrors the small pieces of state to files in the
 * content storage. Cache handles are created on demand or rebuilt by restore. restore also purges
 * files on an sdk version change, deletes orphans and reloads the newest user setting, the sdk
 * header static data and all metadata. Setters update the in-memory state under lock and post the
 * file write to the IO handler; each write then rechecks that state under lock to decide which
 * file to keep and which to delete. Until restore has run, the getters see only defaults and
 * handles created on demand.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.UserSetting;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributes;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.OperationResult;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// cache storage on top of the content storage.
// keeps cache handles, the user setting, the sdk header static data and metadata.
public class CacheStorage {
    // lock to guard the mutable state of this instance.
    @NonNull
    public final Object lock = new Object();
    // handles of priority cache entries
    @NonNull
    public final Map<String, CacheManager> cacheHandles = new HashMap<>();
    // handles of lru cache entries
    @NonNull
    public final Map<String, CacheManager> lruHandles = new HashMap<>();

    // content storage
    @NonNull
    public final StorageManager fileStore;
    // clock
    @NonNull
    public final Clock clock;
    // handler for cache storage, used to handle cache operations asynchronously.
    @NonNull
    public final HandlerProvider ioHandlerProvider;
    // error reporter
    @NonNull
    public final ErrorReporter errorReporter;

    // current user setting
    @NonNull
    public UserSetting userSetting;
    // the file as the current user setting cache, if it exists.
    @Nullable
    public String userSettingFile;


    // the time when we created sdk header static cache file
    public long sdkHeaderStaticTimeMs;
    // stuff we want to write to sdk header static
    @Nullable
    public byte[] sdkHeaderStatic;
    // the file as the current sdk header static cache, if it exists.
    @Nullable
    public String sdkHeaderStaticFile;

    // metadata cache
    @NonNull
    public final Map<String, String> metadata;
    // the time of the newest metadata. files associated to old metadata are deleted.
    public long metadataTimeMs;

    public CacheStorage(@NonNull StorageManager fileStore, @NonNull HandlerProvider ioHandlerProvider, @NonNull Clock clock, @NonNull ErrorReporter errorReporter) {
        this.fileStore = fileStore;
        this.ioHandlerProvider = ioHandlerProvider;

        this.clock = clock;
        this.errorReporter = errorReporter;

        this.userSetting = UserSetting.DEFAULT;
        this.userSettingFile = null;

        this.sdkHeaderStaticTimeMs = 0;
        this.sdkHeaderStatic = null;
        this.sdkHeaderStaticFile = null;

        this.metadata = new HashMap<>();
        this.metadataTimeMs = 0;
    }

    /**
     * Builds a handle over two directories in the content root: one named by the uuid for the
     * entry and one under its derived name for associated data. hasPrefetch tells the handle
     * whether that derived data already exists.
     */
    @NonNull
    public final CacheManager createHandle(@NonNull String uuid, boolean hasPrefetch) {
        StorageDirectory ad = new StorageDirectory(this.fileStore.contentStorage, uuid, this.fileStore.contentStorage.root);
        StorageDirectory metadata = new StorageDirectory(this.fileStore.contentStorage, FileNames.derivedName(uuid), this.fileStore.contentStorage.root);
        return new CacheManager(
                this.ioHandlerProvider.getHandler(),
                ad,
                metadata,
                hasPrefetch);
    }

    @NonNull
    public CacheManager getHandle(@NonNull Ad ad) {
        String uuid = FileNames.cacheName(ad);
        // Priority ads and LRU ads are looked up in separate maps, so one cache name can have a
        // handle in each. A missing handle is created with hasPrefetch false and stored, so later
        // calls return the same instance.
        Map<String, CacheManager> handles = ad.isPriorityCache ? this.cacheHandles : this.lruHandles;
        // Lookup and insert share one lock, so concurrent callers cannot create two handles for
        // the same name.
        synchronized (this.lock) {
            CacheManager h = handles.get(uuid);
            if (h == null) {
                h = this.createHandle(uuid, false);
                handles.put(uuid, h);
            }
            return h;
        }
    }

    public final void deleteFile(@NonNull String fileName) {
        // Failures are reported rather than thrown, so the many deletes in restore carry on after
        // one fails.
        Result e = fileStore.contentStorage.delete(fileName);
        if (!e.isSuccess) {
            errorReporter.reportError(e.error);
        }
    }

    @NonNull
    public List<String> getAllCacheIds() {
        synchronized (this.lock) {
            // Only LRU handles are listed; priority cache entries are not included.
            List<String> cacheIds = new ArrayList<>();
            for (CacheManager handle : this.lruHandles.values()) {
                cacheIds.add(handle.getId());
            }
            return cacheIds;
        }
    }

    public final void saveUserSetting(@NonNull final UserSetting setting) {
        // Each save writes a new file named from the current time, so the previous file stays
        // intact until the new one has been written.
        String settingName = FileNames.userSettingName(clock.now());
        byte[] saveData = setting.toString().getBytes();
        OperationResult writeResult = this.fileStore.contentStorage.write(settingName, saveData);
        if (!writeResult.isSuccess) {
            errorReporter.reportMessage("fail to save user setting with error " + writeResult.error.getDescription());
            return;
        }
        // we have successfully saved the setting.
        String oldUserSettingFile;
        // The file name is swapped under lock and the old file is deleted after the lock is
        // released, so the lock is not held during file I/O. With no earlier file, nothing is
        // deleted.
        synchronized (lock) {
            oldUserSettingFile = userSettingFile;
            userSettingFile = settingName;
        }
        // delete the previous user setting file.
        if (oldUserSettingFile != null) {
            deleteFile(oldUserSettingFile);
        }
    }

    public final void saveSdkHeaderStatic(@NonNull final byte[] bytes, final long time) {
        String fileName = FileNames.userDataName(time);
        OperationResult writeResult = this.fileStore.contentStorage.write(fileName, bytes);
        if (!writeResult.isSuccess) {
            errorReporter.reportError(writeResult.error);
            return;
        }
        String oldSdkHeaderStaticFile;
        // commit the new file only if it is still the latest one; otherwise the file just written is obsolete and gets deleted.
        synchronized (lock) {
            // Example: updateAttribute at time 100 and then at 200 posts two saves. The save for
            // 100 finds sdkHeaderStaticTimeMs at 200, so its own file is deleted. The save for 200
            // matches, becomes the current file and deletes the one before it.
            if (sdkHeaderStaticTimeMs == time) {
                oldSdkHeaderStaticFile = sdkHeaderStaticFile;
                sdkHeaderStaticFile = fileName;
            } else {
                oldSdkHeaderStaticFile = fileName;
            }
        }
        if (oldSdkHeaderStaticFile != null) {
            deleteFile(oldSdkHeaderStaticFile);
        }
    }

    public void updateAttribute(@NonNull MediaUserAttributes attribute) {
        final byte[] sdkHeaderStatic = attribute.toBytes();
        final long now = clock.now();
        // A null encoding leaves both memory and disk unchanged.
        if (sdkHeaderStatic == null) {
            return;
        }
        // The bytes and their time are set together, so saveSdkHeaderStatic can tell from the time
        // whether its write is still the latest.
        synchronized (lock) {
            this.sdkHeaderStatic = sdkHeaderStatic;
            this.sdkHeaderStaticTimeMs = now;
        }
        this.ioHandlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                saveSdkHeaderStatic(sdkHeaderStatic, now);
            }
        });
    }

    public boolean isSameAttribute(@NonNull MediaUserAttributes attribute) {
        byte[] sdkHeaderStatic = attribute.toBytes();
        // A null encoding counts as unchanged, matching updateAttribute, which ignores it. A
        // stored null compares as different from any non-null encoding.
        if (sdkHeaderStatic == null) {
            return true;
        }
        synchronized (lock) {
            return this.sdkHeaderStatic != null && Arrays.equals(this.sdkHeaderStatic, sdkHeaderStatic);
        }
    }

    public void setUserSetting(@NonNull final UserSetting setting) {
        // The in-memory setting changes even when no IO handler is available; in that case it is
        // not saved, and a later restore reads back the previous file.
        synchronized (lock) {
            userSetting = setting;
        }
        Handler handler = this.ioHandlerProvider.getHandler();
        if (handler == null) {
            errorReporter.reportMessage("fail to get IO thread handler");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                CacheStorage.this.saveUserSetting(setting);
            }
        });
    }

    public UserSetting getUserSetting() {
        synchronized (lock) {
            return userSetting;
        }
    }

    public final void saveMetadataAndPurge(@NonNull String fileName, @NonNull String value, long time) {
        OperationResult writeResult = this.fileStore.contentStorage.write(fileName, value.getBytes());
        if (!writeResult.isSuccess) {
            errorReporter.reportError(writeResult.error);
            return;
        }

        List<String> filesToDelete = new ArrayList<>();
        synchronized (lock) {
            // When this write is the newest, every other metadata entry is removed from the map
            // and its file deleted, leaving only this one. Otherwise this file and its entry are
            // removed. Example: putMetadata for key a at time 100 and for b at time 200: the save
            // for a finds 200, so a's file and entry go; the save for b matches and deletes
            // anything else still listed.
            if (metadataTimeMs == time) {
                for (String key : metadata.keySet()) {
                    if (!key.equals(fileName)) {
                        filesToDelete.add(key);
                    }
                }
            } else {
                // a newer metadata exists, so the newly created metadata file is cleaned up.
                filesToDelete.add(fileName);
            }
            // Entries leave the map under lock, but their files are deleted only after the lock is
            // released.
            for(String key : filesToDelete) {
                metadata.remove(key);
            }
        }
        for (String key : filesToDelete) {
            deleteFile(key);
        }
    }

    public void putMetadata(@NonNull String key, @NonNull final String value) {
        final String fileName = FileNames.metadataName(key);
        final long now = this.clock.now();
        synchronized (this.lock) {
            // A file name already in the map is not saved again, so its value is never overwritten
            // and metadataTimeMs does not move.
            if (this.metadata.containsKey(fileName)) {
                return;
            }
            this.metadata.put(fileName, value);
            this.metadataTimeMs = now;
        }
        this.ioHandlerProvider.getHandler().post(new Runnable() {
            @Override
            public void run() {
                CacheStorage.this.saveMetadataAndPurge(fileName, value, now);
            }
        });
    }

    @Nullable
    public String getMetadata(@NonNull String key) {
        // Reads memory only; once a newer putMetadata has purged an earlier key, that key returns
        // null.
        String fileName = FileNames.metadataName(key);
        synchronized (this.lock) {
            return this.metadata.get(fileName);
        }
    }

    public OperationResult removeFile(@NonNull String uuid) {
        // clear lru layer
        synchronized (this.lock) {
            // Only the LRU map is cleared; a priority handle with this uuid stays in cacheHandles.
            this.lruHandles.remove(uuid);
        }

        // delete the cache entry and its derived data synchronously.
        Result e = fileStore.contentStorage.delete(uuid);
        if (!e.isSuccess) {
            return OperationResult.failure(e.error);
        }

        // The derived data is deleted only after the entry delete succeeded, and the first failure
        // is returned.
        String metadataName = FileNames.derivedName(uuid);
        e = fileStore.contentStorage.delete(metadataName);
        if (!e.isSuccess) {
            return OperationResult.failure(e.error);
        }

        return OperationResult.success();
    }

    public OperationResult restore(final int sdkVersion) {
        // A failed initialization stops restore before any state is changed.
        OperationResult initializeResult = fileStore.contentStorage.initialize();
        if (!initializeResult.isSuccess) {
            return initializeResult;
        }

        // purge stored files when there is no version file or the stored sdk version differs
        Result readResult = this.fileStore.contentStorage.exists(FileNames.VERSION);
        // A missing version file, or one whose text differs from sdkVersion as a decimal string,
        // means purge; a failed existence check or read stops restore. Example: a stored 41 with
        // sdkVersion 42 purges, and a stored 42 does not.
        if (readResult.isSuccess) {
            if (!(Boolean) readResult.value) {
                // we don't have a version file.
                readResult = Result.success(true);
            } else {
                Result versionResult = fileStore.contentStorage.read(FileNames.VERSION);
                if (!versionResult.isSuccess) {
                    readResult = Result.failure(versionResult.error);
                } else {
                    FileContent versionRecord = (FileContent) versionResult.value;
                    String existingSdkVersion = versionRecord.asString();
                    readResult = Result.success(!existingSdkVersion.equals("" + sdkVersion));
                }
            }
        }
        if (!readResult.isSuccess) {
            return OperationResult.failure(readResult.error);
        }
        boolean shouldPurge = (Boolean) readResult.value;
        if (shouldPurge) {
            Result listResult = fileStore.contentStorage.list();
            OperationResult purgeResult;
            if (!listResult.isSuccess) {
                purgeResult = OperationResult.failure(listResult.error);
            } else {
                List<String> entries = (List<String>) listResult.value;
                // Delete failures here are only reported, so purgeResult fails only when the
                // listing itself fails.
                for (String entry : entries) {
                    // user setting files are kept between sdk updates
                    if (FileNames.typeOf(entry) == FileNames.FileType.USER_SETTING) {
                        continue;
                    }
                    deleteFile(entry);
                }
                purgeResult = OperationResult.success();
            }
            if (!purgeResult.isSuccess) {
                return purgeResult;
            }
            // The version is written only after the purge, so a later restore with the same
            // sdkVersion finds a match and does not purge again.
            OperationResult r = fileStore.contentStorage.write(FileNames.VERSION, ("" + sdkVersion).getBytes());
            if (!r.isSuccess) {
                return r;
            }
        }

        // The files are listed again because the purge may have removed entries from the first
        // listing.
        readResult = fileStore.contentStorage.list();
        if (!readResult.isSuccess) {
            return OperationResult.failure(readResult.error);
        }

        List<String> fileList = (List<String>) readResult.value;
        List<String> cacheFiles = new ArrayList<>();
        List<String> lruCacheFiles = new ArrayList<>();
        List<String> assetFiles = new ArrayList<>();
        List<String> userSettingFiles = new ArrayList<>();
        List<String> userDataFiles = new ArrayList<>();
        List<String> metadataFiles = new ArrayList<>();
        List<String> otherFiles = new ArrayList<>();
        // classify the files by their storage type; the version file is left alone
        for (String file : fileList) {
            switch (FileNames.typeOf(file)) {
                case OTHER:
                    otherFiles.add(file);
                    break;
                case PRIORITY_CACHE:
                    cacheFiles.add(file);
                    break;
                case LRU_CACHE:
                    lruCacheFiles.add(file);
                    break;
                case DERIVED:
                    assetFiles.add(file);
                    break;
                case USER_SETTING:
                    userSettingFiles.add(file);
                    break;
                case USER_DATA:
                    userDataFiles.add(file);
                    break;
                case METADATA:
                    metadataFiles.add(file);
                    break;
                default:
                    break;
            }
        }

        // delete derived files whose cache entry no longer exists.
        for (String assetFile : assetFiles) {
            // The owner is the derived file's base name, checked against both priority and LRU
            // entries.
            String owner = FileNames.baseName(assetFile);
            if (!cacheFiles.contains(owner) && !lruCacheFiles.contains(owner)) {
                deleteFile(assetFile);
            }
        }
        for (String otherFile : otherFiles) {
            // this is unused. delete without the second thought.
            deleteFile(otherFile);
        }

        // Keeps only the newest readable user setting file, ranked by the number after its first
        // three characters. Names without a valid number get -1 and are deleted, since the maximum
        // starts at 0. Example: numbers 100, 300 and 200 in that order: 100 is chosen, then
        // deleted when 300 replaces it, and 200 is deleted as older. On a tie, the file seen later
        // wins.
        long maxUserSettingVersion = 0;
        UserSetting userSetting = UserSetting.DEFAULT;
        String userSettingFile = null;
        for (String userSettingFileCandidate : userSettingFiles) {
            long version = -1;
            if (FileNames.isUserSettingName(userSettingFileCandidate)) {
                try {
                    version = Long.parseLong(userSettingFileCandidate.substring(3));
                } catch (NumberFormatException e) {
                }
            }
            if (version < maxUserSettingVersion) {
                // we don't need this file.
                deleteFile(userSettingFileCandidate);
                continue;
            }
            // An unreadable file is deleted and does not replace the current choice.
            readResult = fileStore.contentStorage.read(userSettingFileCandidate);
            if (!readResult.isSuccess) {
                deleteFile(userSettingFileCandidate);
                continue;
            }
            FileContent userSettingCandidate = (FileContent) readResult.value;
            String userSettingCandidateText = userSettingCandidate.asString();
            SoundSetting soundSetting = SoundSetting.UNSPECIFIED;
            // Each line is a key:value pair. Lines without exactly one colon are skipped, and only
            // soundEnabled is used; it stays UNSPECIFIED when the value is not a SoundSetting
            // constant name, because valueOf throws and the error is swallowed.
            for (String keyValue : userSettingCandidateText.split("\n")) {
                String[] keyAndValue = keyValue.split(":");
                if (keyAndValue.length != 2) {
                    continue;
                }
                String key = keyAndValue[0];
                String value = keyAndValue[1];
                switch (key) {
                    case "soundEnabled":
                        // this may throw
                        try {
                            soundSetting = SoundSetting.valueOf(value);
                        } catch(Throwable e) {
                        }
                        break;
                }
            }
            // The newly chosen file replaces the previous choice, whose file is deleted.
            if (userSettingFile != null) {
                deleteFile(userSettingFile);
            }
            userSetting = new UserSetting(soundSetting);
            userSettingFile = userSettingFileCandidate;
            maxUserSettingVersion = version;
        }

        // Same selection for sdk header static files, using the number after the first four
        // characters. The winning number becomes sdkHeaderStaticTimeMs, which stays 0 with null
        // data when no file survives.
        long maxSdkHeaderStaticVersion = 0;
        String sdkHeaderStaticFile = null;
        byte[] sdkHeaderStatic = null;
        for (String userDataFileCandidate : userDataFiles) {
            long version = -1;
            if (FileNames.isUserDataName(userDataFileCandidate)) {
                try {
                    version = Long.parseLong(userDataFileCandidate.substring(4));
                } catch (NumberFormatException e) {
                }
            }
            if (version < maxSdkHeaderStaticVersion) {
                // we don't need this file.
                deleteFile(userDataFileCandidate);
                continue;
            }
            readResult = fileStore.contentStorage.read(userDataFileCandidate);
            if (!readResult.isSuccess) {
                deleteFile(userDataFileCandidate);
                continue;
            }
            FileContent sdkHeaderStaticCandidate = (FileContent) readResult.value;
            if (sdkHeaderStaticFile != null) {
                deleteFile(sdkHeaderStaticFile);
            }
            sdkHeaderStaticFile = userDataFileCandidate;
            sdkHeaderStatic = sdkHeaderStaticCandidate.bytes;
            maxSdkHeaderStaticVersion = version;
        }
        final Map<String, String> metadata = new HashMap<>();
        // Every readable metadata file is loaded regardless of age, and unreadable ones are
        // deleted.
        for (String metadataFile : metadataFiles) {
            readResult = fileStore.contentStorage.read(metadataFile);
            if (!readResult.isSuccess) {
                deleteFile(metadataFile);
                continue;
            }
            FileContent metadataCandidate = (FileContent) readResult.value;
            metadata.put(metadataFile, metadataCandidate.asString());
        }

        // All parsed state is published in one locked section. The maps are added to, not cleared,
        // and metadataTimeMs is set to the current time rather than to a file's time.
        long now = clock.now();
        synchronized (this.lock) {
            for (String cacheFile : cacheFiles) {
                // An entry counts as prefetched when its derived file was among the listed files.
                boolean hasPrefetch = assetFiles.contains(FileNames.derivedName(cacheFile));
                this.cacheHandles.put(cacheFile, this.createHandle(cacheFile, hasPrefetch));
            }
            for (String lruCacheFile : lruCacheFiles) {
                boolean hasPrefetch = assetFiles.contains(FileNames.derivedName(lruCacheFile));
                this.lruHandles.put(lruCacheFile, this.createHandle(lruCacheFile, hasPrefetch));
            }
            this.userSetting = userSetting;
            this.userSettingFile = userSettingFile;
            this.sdkHeaderStaticTimeMs = maxSdkHeaderStaticVersion;
            this.sdkHeaderStatic = sdkHeaderStatic;
            this.sdkHeaderStaticFile = sdkHeaderStaticFile;
            this.metadata.putAll(metadata);
            this.metadataTimeMs = now;
        }
        return OperationResult.success();
    }
}
