/*
 * Runs the QR scan screen under Robolectric with native graphics. Each code is a ZXing matrix of
 * SIZE pixels, fed in one of two ways: as a luminance preview frame through the shadow camera, or
 * as a PNG answering an album pick. start() opens a local school server before each test and
 * stop() closes it. Scanned texts are built on that server's base, so a code can name a school
 * that binds, an id the server rejects, or a server that has stopped. A bind is checked through
 * the saved settings and the next started activity; a failure through the latest alert dialog.
 */
package com.renvovia.plugins.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.data.MyApplication;

import com.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.view.GeneralCordovalActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import local.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static cn.tallezo.jxgj.Pages.drainThreadPool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a school by its QR code: camera frames and album images through the ZBar replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureActivityPortraitTest.DeviceAlbum.class)
public class CaptureActivityPortraitTest {
    /** The album's image as a device decodes it (Robolectric's getBitmap answers a blank stub). */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceAlbum {
        /**
         * Decodes whatever bytes the content resolver serves for the uri, so the PNG registered in
         * pickFromAlbum reaches the screen as real pixels; try-with-resources closes the stream,
         * and bytes that are no image give null from BitmapFactory.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Side in pixels of every QR matrix, preview frame and album image; preview size and surface
     * size are both set to it so one frame byte matches one pixel.
     */
    private static final int SIZE = 240;
    private HttpServer schools;
    private String base;
    private org.robolectric.android.controller.ActivityController<CaptureActivityPortrait> controller;
    private CaptureActivityPortrait capture;

    @Before
    public void start() throws Exception {
        // Gives every media source an empty MediaInfo, which ShadowMediaPlayer needs before a data
        // source can be set on any player the screen creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        schools = LocalServers.startSchoolServer();
        // The server picks its own port, so the base is built at run time and tests append paths
        // such as /qrcode/1.
        base = "http://127.0.0.1:" + schools.getAddress().getPort();
        // setup() takes the activity through create, start and resume, so the camera and preview
        // fields read below already exist.
        controller = Robolectric.buildActivity(CaptureActivityPortrait.class).setup();
        capture = controller.get();
    }

    @After
    public void stop() {
        schools.stop(0);
    }

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
    }

    /** The camera shows a frame (luminance, as the preview gives it) holding that text's QR code. */
    private void showToCamera(String text) throws Exception {
        // Reads the activity's private fields by name; renaming mCamera or mPreview there breaks
        // these tests with a reflection error.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        CameraPreview preview = ReflectionHelpers.getField(capture, "mPreview");
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Replays what a device does when the preview surface appears: every registered callback
        // gets created, then changed at SIZE by SIZE, matching the preview size set just above.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, SIZE, SIZE);
        }
        BitMatrix code = qr(text);
        byte[] frame = new byte[SIZE * SIZE];
        // Row-major layout: index i is x = i % SIZE, y = i / SIZE, so i = 241 is x 1, y 1; dark
        // modules become luminance 0 and light ones 255.
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (code.get(i % SIZE, i / SIZE) ? 0 : 255);
        }
        // Hands the frame to the preview callback the camera holds; the assertions that follow
        // expect decoding and binding to be done once drainThreadPool returns.
        shadowOf(camera).invokePreviewCallback(frame);
        drainThreadPool();
    }

    /** The album hands back an image: that text's QR code, or a blank one for null. */
    private void pickFromAlbum(String text) throws Exception {
        // The album button must start an ACTION_PICK intent, and that same intent is what
        // receiveResult answers below.
        capture.findViewById(R.id.open_album).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // new BitMatrix(SIZE) is square with no bit set, so a null text gives an all-white image
        // with no code in it.
        BitMatrix code = text == null ? new BitMatrix(SIZE) : qr(text);
        int[] pixels = new int[SIZE * SIZE];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = code.get(i % SIZE, i / SIZE) ? 0xff000000 : 0xffffffff;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless (the quality 100 is ignored for it), so DeviceAlbum decodes exactly the
        // black and white pixels written above.
        Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/1");
        // Registers the PNG under the uri so openInputStream in DeviceAlbum returns it; the pick
        // then comes back with RESULT_OK and the uri as its data.
        shadowOf(capture.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        drainThreadPool();
    }

    private void assertBoundAndMainOpened() {
        // The values the local server gives for school 1; a bind must also start MainActivity and
        // finish this screen.
        assertEquals("阳光驾校", MyApplication.getInstance().settings.getString("school_name", null));
        assertEquals("kemu1", MyApplication.getInstance().settings.getString("course", null));
        assertEquals(MainActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
        assertTrue(capture.isFinishing());
    }

    private static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Joins title and message with "|" so an empty part stays visible as an empty side; null
        // when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void cameraFrameBindsTheSchool() throws Exception {
        showToCamera(base + "/qrcode/1");
        assertBoundAndMainOpened();
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        // Takes the activity through pause, stop and destroy so the release check covers the real
        // lifecycle.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void albumImageBindsTheSchool() throws Exception {
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        pickFromAlbum(base + "/qrcode/1");
        assertBoundAndMainOpened();
        // the stopped preview is not restarted while the school is bound
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void albumImageWithoutCode() throws Exception {
        pickFromAlbum(null);
        assertEquals("没有识别出二维码|", latestDialog());
        assertNull(MyApplication.getInstance().settings.getString("school_name", null));
    }

    @Test
    public void codesThatBindNothing() throws Exception {
        // A code pointing away from the school server, an id the server rejects (99), and a
        // stopped server must each end in a dialog and leave no school_name.
        showToCamera("http://example.com/school/1");
        assertEquals("|无法识别此二维码", latestDialog());
        showToCamera(base + "/qrcode/99");
        assertEquals("绑定驾校出错|请确保网络连接正常，否则请联系客服！", latestDialog());
        schools.stop(0);
        // The second and third cases show the same text, so without reset the check below could
        // pass on the dialog the second case left.
        ShadowAlertDialog.reset();
        showToCamera(base + "/qrcode/1");
        assertEquals("绑定驾校出错|请确保网络连接正常，否则请联系客服！", latestDialog());
        assertNull(MyApplication.getInstance().settings.getString("school_name", null));
    }

    @Test
    public void buttons() {
        // One button opens the bind page in GeneralCordovalActivity; the other skips binding,
        // starting MainActivity and finishing this screen.
        capture.findViewById(R.id.btn_select_school).performClick();
        Intent select = shadowOf(capture).getNextStartedActivity();
        assertEquals(GeneralCordovalActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("file:///android_asset/www/bind/index.html", select.getStringExtra("url"));
        capture.findViewById(R.id.btn_skip_bind).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
        assertTrue(capture.isFinishing());
    }

    /** A device whose camera can't be opened. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Throws the way Camera.open does when the camera service can't be reached, so the
            // screen's failure path runs during setup.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void noCamera() {
        // Clears dialogs from earlier tests so the dialog read below is the one this setup shows.
        ShadowAlertDialog.reset();
        CaptureActivityPortrait noCamera = Robolectric.buildActivity(CaptureActivityPortrait.class).setup().get();
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("获取相机失败，请重试！", shadowOf(failure).getTitle());
        // The album stays usable while the failure dialog is open.
        noCamera.findViewById(R.id.open_album).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(noCamera).getNextStartedActivity().getAction());
        // Its positive button finishes the screen; idling the main looper lets any work posted by
        // the click run before isFinishing is checked.
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(noCamera.isFinishing());
    }
}
