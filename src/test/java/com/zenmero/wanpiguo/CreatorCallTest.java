/*
 * Exercises the static CreatorCall entry points that the game's JS reaches, each against a fully
 * started AppActivity under Robolectric. Outcomes are checked in three ways: the last JS line the
 * bridge writes to the log, read back by lastJs; intents and permission requests recorded on the
 * activity's shadow; and files left in a per-test temporary folder. Picker results are fed back
 * with receiveResult, which goes through AppActivity.onActivityResult to ImageCutter, so each
 * album or camera test opens its picker first to get the intent and request code. Robolectric
 * shadows play the recorder and player, and MediaProvider answers the camera output scan.
 */
package com.zenmero.wanpiguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** The game's calls into Java, made on the started app. */
@RunWith(RobolectricTestRunner.class)
public class CreatorCallTest {

    /**
     * A fresh folder for every test, deleted afterwards, so recordings and saved images never
     * carry over from one test to another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppActivity app;
    /**
     * Shadow of app, where started activities, activities started for result and permission
     * requests are read back.
     */
    private ShadowActivity shadowApp;

    @Before
    public void startApp() {
        // setup() runs onCreate, which records app as Cocos2dxActivity's context and initialises
        // ImageCutter, PermissionMgr and the WeChat API before any test body runs.
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowApp = shadowOf(app);
    }

    /**
     * The bridge logs each JS line under its tag, so the newest log item is the latest callback;
     * null when nothing was sent. A call that sends nothing leaves the previous line in place.
     */
    private static String lastJs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Creates dir and any missing parents, then writes size zero bytes, so the file's length is
     * exactly size.
     */
    private File writeFile(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * A blank ARGB_8888 bitmap saved as PNG, so a decoder reports exactly width by height.
     */
    private File writePng(String name, int width, int height) throws IOException {
        File file = tmp.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void folderSizeSumsFilesInSubfoldersAndFormats() throws IOException {
        File dir = tmp.newFolder("cache");
        writeFile(dir, "a.bin", 1024);
        writeFile(new File(dir, "sub"), "b.bin", 512);
        // 1024 + 512 = 1536 bytes across the folder and its subfolder, and 1536 / 1024 = 1.5,
        // shown with two decimals and a KB suffix.
        assertEquals("1.50KB", CreatorCall.getDirSize(dir.getPath()));
        // An empty folder and a path that doesn't exist both give 0KB rather than an error.
        assertEquals("0KB", CreatorCall.getDirSize(tmp.newFolder("empty").getPath()));
        assertEquals("0KB", CreatorCall.getDirSize(new File(dir, "missing").getPath()));
    }

    @Test
    public void deleteRemovesFileOrWholeTree() throws IOException {
        File dir = tmp.newFolder("tree");
        File file = writeFile(dir, "a.bin", 10);
        writeFile(new File(dir, "sub/deeper"), "b.bin", 10);
        assertTrue(CreatorCall.DeleteFolder(file.getPath()));
        assertFalse(file.exists());
        // A folder is removed with everything below it, here two levels deep; deleting it again
        // returns false because the path is gone.
        assertTrue(CreatorCall.DeleteFolder(dir.getPath()));
        assertFalse(dir.exists());
        assertFalse(CreatorCall.DeleteFolder(dir.getPath()));
    }

    @Test
    public void recordVoiceAsksPermissionRecordsAndCallsBack() throws IOException {
        // Nothing is granted yet, so the first call asks the system for RECORD_AUDIO alone.
        CreatorCall.requestRecorderPermisson();
        ShadowActivity.PermissionsRequest asked = shadowApp.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CreatorCall.requestRecorderPermisson();
        // Once granted, the second call makes no new request: the last request is still the same
        // object.
        assertSame(asked, shadowApp.getLastRequestedPermission());

        // The voice folder is not created here, yet startRecord is expected to leave the file
        // inside it.
        File dir = new File(tmp.getRoot(), "voice");
        CreatorCall.setRecorderParam(dir.getPath(), 60);
        CreatorCall.startRecord("rec1.aac");
        assertTrue(new File(dir, "rec1.aac").exists());
        // Success is reported with the bare file name, not the full path; a second end with
        // nothing recording reports false for the same name.
        CreatorCall.endRecord(true);
        assertEquals("audioRecorder.internalRecordCallback(true, \"rec1.aac\");", lastJs());
        CreatorCall.endRecord(true);
        assertEquals("audioRecorder.internalRecordCallback(false, \"rec1.aac\");", lastJs());
    }

    /** A microphone that another app holds: the recorder fails as it starts. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Throwing from start models a recorder that can't begin because the microphone is taken.
         */
        @Implementation
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordVoiceReportsFailureWhenTheMicrophoneIsBusy() {
        CreatorCall.setRecorderParam(tmp.getRoot().getPath(), 60);
        CreatorCall.startRecord("rec3.aac");
        // startRecord itself reports false at once, and the later endRecord also reports false
        // rather than success.
        assertEquals("audioRecorder.internalRecordCallback(false, \"rec3.aac\");", lastJs());
        CreatorCall.endRecord(true);
        assertEquals("audioRecorder.internalRecordCallback(false, \"rec3.aac\");", lastJs());
    }

    @Test
    public void playVoiceCallsBackOnCompletionOrFailure() throws IOException {
        CreatorCall.setRecorderParam(tmp.getRoot().getPath(), 60);
        CreatorCall.startRecord("rec2.aac");
        CreatorCall.endRecord(true);
        // rec1.aac is never written; the shadow player only needs media info registered for this
        // path.
        String played = new File(tmp.getRoot(), "rec1.aac").getPath();
        // A 1000 ms clip: idling the main looper for 2 s lets it finish, and completion reports
        // true with the bare name.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        CreatorCall.playRecord(played);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("audioRecorder.internalPlayRecordCallback(true, \"rec1.aac\");", lastJs());

        String broken = new File(tmp.getRoot(), "broken.aac").getPath();
        // setDataSource on this path throws, so failure is reported at once, without idling the
        // looper.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unplayable"));
        CreatorCall.playRecord(broken);
        assertEquals("audioRecorder.internalPlayRecordCallback(false, \"broken.aac\");", lastJs());

        // Now a 60 s clip, stopped straight away; after 61 s of looper time the last line is still
        // the broken.aac failure, so neither stopPlay nor the stopped clip sends a callback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        CreatorCall.playRecord(played);
        CreatorCall.stopPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("audioRecorder.internalPlayRecordCallback(false, \"broken.aac\");", lastJs());
    }

    @Test
    public void clipboardGivesBackCopiedTextOrEmpty() {
        // Before anything is copied the clipboard reads as an empty string, not null.
        assertEquals("", CreatorCall.getClipboardContent());
        CreatorCall.CopyToClipBoard("房间号 1234");
        assertEquals("房间号 1234", CreatorCall.getClipboardContent());
    }

    @Test
    public void avatarFromAlbumIsSavedAsPngAndReported() throws IOException {
        // Avatar permissions are storage write, storage read and camera, asked together in this
        // order.
        CreatorCall.requestHeadPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadowApp.getLastRequestedPermission().requestedPermissions);

        File saveDir = tmp.newFolder("save");
        CreatorCall.setImageCutterSavePath(saveDir.getPath());
        CreatorCall.openAlbum();
        ShadowActivity.IntentForResult pick = shadowApp.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ConstDefine.OPEN_ALBUM, pick.requestCode);

        File picked = writePng("picked", 40, 30);
        shadowApp.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Exactly one PNG is expected under an imagecutter folder inside the save path.
        File[] saved = new File(saveDir, "imagecutter").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        // The callback carries the saved path, with a double slash before the name, and the
        // image's 40 by 30 size.
        assertEquals(String.format("photoCutter.internalCutterCallback(true, \"%s/imagecutter//%s\",40,30);",
                saveDir.getPath(), saved[0].getName()), lastJs());

        // A cancelled pick reports false with an empty path and a 0,0 size.
        shadowApp.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("photoCutter.internalCutterCallback(false, \"\",0,0);", lastJs());
    }

    @Test
    public void avatarFromCameraReportsTheFileUnderTheStorageRoot() throws IOException {
        CreatorCall.setImageCutterSavePath(tmp.newFolder("save").getPath());
        // With external storage unmounted, openCamera starts no capture activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CreatorCall.openCamera();
        assertNull(shadowApp.getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        CreatorCall.openCamera();
        ShadowActivity.IntentForResult capture = shadowApp.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(ConstDefine.OPEN_CAMERA, capture.requestCode);
        // Android hands the file:// output to the media provider as it leaves the app.
        assertEquals(MediaProvider.SCANNED, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The path the provider was handed is the camera output: a file directly under the
        // external storage root, named with digits and .jpg.
        File output = new File(media.scanned);
        assertEquals(Environment.getExternalStorageDirectory(), output.getParentFile());
        assertTrue(output.getName().matches("\\d+\\.jpg"));

        // The camera result carries no data, so the path reported is the output chosen before
        // capture, with a 0,0 size.
        shadowApp.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(String.format("photoCutter.internalCutterCallback(true, \"%s\",0,0);", output), lastJs());
        shadowApp.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals("photoCutter.internalCutterCallback(false, \"\",0,0);", lastJs());
    }

    /** The device's media provider: answers the scan of a file:// camera output with a content Uri. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The content Uri every scan is answered with, compared above against the capture intent's
         * output.
         */
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
        /**
         * Path from the most recent call(); null until one arrives.
         */
        String scanned;

        /**
         * Keeps call's second argument as the scanned path and replies with SCANNED under
         * EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }

        /**
         * The remaining overrides answer nothing; the camera test relies only on call().
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailIsSampledNear128PixelsAndNullForNoImage() throws IOException {
        // With native graphics the PNG really decodes: 1024x768 divided by 8 gives 128x96, keeping
        // the 4:3 shape.
        Bitmap thumb = ImageCutter.getInstance().createImageThumbnail(writePng("big", 1024, 768).getPath());
        assertEquals(128, thumb.getWidth());
        assertEquals(96, thumb.getHeight());
        // 100 zero bytes are no image, so the result is null rather than an exception.
        File text = writeFile(tmp.getRoot(), "notes.txt", 100);
        assertNull(ImageCutter.getInstance().createImageThumbnail(text.getPath()));
    }

    @Test
    public void browserAndDialerAreOpened() {
        CreatorCall.openBrowser("https://example.com/game");
        Intent view = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/game"), view.getData());

        // The number becomes a tel: Uri under ACTION_DIAL, which opens the dialer without placing
        // the call.
        CreatorCall.takeAPhoneCall("10086");
        Intent dial = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
    }

    @Test
    public void savePhotoCopiesToStorageRootAndScansTheCopy() throws IOException {
        File source = writeFile(tmp.getRoot(), "shot.png", 300);
        // No permission is granted beforehand, yet this one call is expected both to ask for
        // storage access and to make the copy.
        CreatorCall.savePhoto(source.getPath(), "share.png");
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowApp.getLastRequestedPermission().requestedPermissions);
        File copy = new File(Environment.getExternalStorageDirectory(), "share.png");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        List<Intent> broadcasts = shadowOf(app.getApplication()).getBroadcastIntents();
        // The last broadcast asks the media scanner to index the copy, not the source.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
    }
}
