/*
 * Tests that CacheStorage keeps its data across restarts within one temporary folder. Each restore
 * builds a new CacheStorage over the same folder, sharing one HandlerProvider for IO, and calls
 * restore with an SDK version. Restoring with the same version brings back the user setting, media
 * user attributes, metadata and completed cache entries. A different version leaves only the user
 * setting and the version file. A second test checks that removing a cache entry deletes both its
 * file and its derived file.
 */
package com.elvovia.ad.internal.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.UserSetting;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributes;
import com.elvovia.ad.internal.util.Clock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheStorageTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final HandlerProvider io = new HandlerProvider();

    /**
     * A fresh instance over the same folder acts as a restart, since nothing passes between
     * instances except what is on disk; restore must report success.
     */
    private CacheStorage restored(int sdkVersion) {
        CacheStorage storage = new CacheStorage(new StorageManager(folder.getRoot()), io, new Clock(), new ErrorReporter());
        assertTrue(storage.restore(sdkVersion).isSuccess);
        return storage;
    }

    // a cache entry whose movie is stored and completed
    private String cached(CacheStorage storage, Ad ad) {
        // The movie bytes are written under the handle's id, and that id is also the file name the
        // removal test looks for in the folder.
        CacheManager handle = storage.getHandle(ad);
        assertTrue(storage.fileStore.contentStorage.write(handle.getId(), new byte[]{1, 2, 3}).isSuccess);
        assertTrue(handle.complete().isSuccess);
        return handle.getId();
    }

    /**
     * Posting to the shared IO handler and waiting makes sure writes queued there earlier have
     * run; if the post does not run within 5 seconds the test fails.
     */
    private void drainIo() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        io.getHandler().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void restoreGivesBackWhatWasStoredAndAnotherVersionKeepsOnlyTheUserSetting() throws Exception {
        Ad ad = new Ad("ad1", "http://movies/ad1.mp4", true);
        CacheStorage storage = restored(7);
        storage.setUserSetting(new UserSetting(SoundSetting.ENABLED));
        storage.updateAttribute(new MediaUserAttributes(Map.of("age", "30")));
        storage.putMetadata("campaign", "spring");
        cached(storage, ad);
        // Writes queued on the IO handler are drained here so the second instance reads a folder
        // that already holds them.
        drainIo();

        CacheStorage again = restored(7);
        assertEquals(SoundSetting.ENABLED, again.getUserSetting().soundSetting);
        // The attributes come back as the JSON bytes of the stored map, here {"age":"30"}.
        assertArrayEquals("{\"age\":\"30\"}".getBytes(), again.sdkHeaderStatic);
        assertEquals("spring", again.getMetadata("campaign"));
        assertTrue(again.getHandle(ad).isComplete());

        // Version 8 differs from the stored 7, so restore clears the rest of the folder: exactly
        // two files remain, the version file and the user setting file, and metadata and the
        // completed entry are gone.
        CacheStorage updated = restored(8);
        List<String> files = Arrays.asList(folder.getRoot().list());
        assertEquals(2, files.size());
        assertTrue(files.contains("sdk.version"));
        assertTrue(files.contains(updated.userSettingFile));
        assertEquals(SoundSetting.ENABLED, updated.getUserSetting().soundSetting);
        assertNull(updated.getMetadata("campaign"));
        assertFalse(updated.getHandle(ad).isComplete());
    }

    @Test
    public void removeFileDeletesAnEntryAndItsDerivedFile() {
        CacheStorage storage = restored(7);
        String id = cached(storage, new Ad("ad2", "http://movies/ad2.mp4", false));
        // Before removal the storage lists exactly this one entry.
        assertEquals(List.of(id), storage.getAllCacheIds());

        assertTrue(storage.removeFile(id).isSuccess);

        // Both the entry's own file and the file named by FileNames.derivedName must be gone
        // afterwards, and the id list must be empty.
        assertFalse(new File(folder.getRoot(), id).exists());
        assertFalse(new File(folder.getRoot(), FileNames.derivedName(id)).exists());
        assertEquals(List.of(), storage.getAllCacheIds());
    }
}
