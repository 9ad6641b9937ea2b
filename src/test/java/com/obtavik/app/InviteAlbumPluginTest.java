/*
 * Runs InviteAlbumPlugin through a fully started MainActivity's bridge, so it writes through
 * Robolectric's shadow content resolver. Each test builds PageCall objects and invokes saveImage
 * through the PluginHandle. It then checks the answer each call caught against what the shadow
 * recorded: the insert statements, and the bytes written to output streams registered in advance.
 */
package com.obtavik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class InviteAlbumPluginTest {

    /** A page's call: what the plugin answers is kept instead of sent back to JavaScript. */
    private static final class PageCall extends PluginCall {
        JSObject resolved;
        String rejected;

        /**
         * The message handler is null, which only works because resolve and reject are overridden
         * and never send anything through it.
         */
        PageCall(String data, String fileName) {
            super(null, "InviteAlbum", "1", "saveImage", new JSObject().put("data", data).put("fileName", fileName));
        }

        @Override
        public void resolve(JSObject data) {
            resolved = data;
        }

        /**
         * The tests rely on the plugin's shorter reject calls landing in this overload, and
         * compare only the message text.
         */
        @Override
        public void reject(String msg, String code, Exception ex, JSObject data) {
            rejected = msg;
        }
    }

    /**
     * DeviceHost.prepare must run before the activity is built, because startup needs an installed
     * WebView package. After setup, the bridge has registered the plugin under its annotation
     * name.
     */
    private PluginHandle startAndGetPlugin() {
        DeviceHost.prepare();
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getPlugin("InviteAlbum");
    }

    /**
     * The shadow resolver answers successive inserts with the collection URI plus 1, then 2, so
     * these URIs match what saveImage gets back.
     */
    private static Uri albumEntry(int id) {
        return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    @Test
    public void savesEachImageUnderItsName() throws Exception {
        PluginHandle plugin = startAndGetPlugin();
        ShadowContentResolver resolver = shadowOf(plugin.getInstance().getContext().getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Streams are registered before invoking, because saveImage opens the stream right after
        // its insert.
        resolver.registerOutputStream(albumEntry(1), png);
        resolver.registerOutputStream(albumEntry(2), jpeg);
        // Bare base64 of {1,2,3} is AQID, with no data URL prefix, so the MIME type falls back to
        // image/png.
        PageCall first = new PageCall(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}), "invite-a.png");
        // The prefix is cut at its marker, which gives image/jpeg and leaves only the base64 of
        // {9,8} to decode.
        PageCall second = new PageCall("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(new byte[] {9, 8}), "invite-b.jpg");
        plugin.invoke("saveImage", first);
        plugin.invoke("saveImage", second);

        assertEquals(albumEntry(1).toString(), first.resolved.getString("uri"));
        assertEquals(albumEntry(2).toString(), second.resolved.getString("uri"));
        assertArrayEquals(new byte[] {1, 2, 3}, png.toByteArray());
        assertArrayEquals(new byte[] {9, 8}, jpeg.toByteArray());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        ContentValues a = inserts.get(0).getContentValues();
        ContentValues b = inserts.get(1).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("invite-a.png image/png", a.get(MediaStore.Images.Media.DISPLAY_NAME) + " " + a.get(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("invite-b.jpg image/jpeg", b.get(MediaStore.Images.Media.DISPLAY_NAME) + " " + b.get(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void rejectsImagesItCannotSave() throws Exception {
        PluginHandle plugin = startAndGetPlugin();
        ShadowContentResolver resolver = shadowOf(plugin.getInstance().getContext().getContentResolver());
        // An empty string decodes to zero bytes and hits the empty check. The asterisk is outside
        // the base64 alphabet, so decoding throws and the not-base64 branch answers. Both paths
        // reject before any insert.
        PageCall empty = new PageCall("", "empty.png");
        PageCall garbled = new PageCall("not*base64", "garbled.png");
        plugin.invoke("saveImage", empty);
        plugin.invoke("saveImage", garbled);
        assertEquals("Image data is empty", empty.rejected);
        assertEquals("Image data is not base64", garbled.rejected);
        assertEquals(0, resolver.getInsertStatements().size());
    }
}
