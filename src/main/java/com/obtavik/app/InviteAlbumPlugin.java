package com.obtavik.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves an invite image that the page hands over as base64 into the phone's photo album. From
 * Android 10 the media store needs no runtime permission for an app's own images.
 */
@CapacitorPlugin(name = "InviteAlbum")
public class InviteAlbumPlugin extends Plugin {

    private static final String BASE64_MARKER = ";base64,";

    @PluginMethod
    public void saveImage(PluginCall call) {
        String data = call.getString("data", "");
        String mimeType = "image/png";
        // A data URL's prefix gives the MIME type; bare base64 is taken as PNG.
        int marker = data.indexOf(BASE64_MARKER);
        if (data.startsWith("data:") && marker > 0) {
            mimeType = data.substring("data:".length(), marker);
            data = data.substring(marker + BASE64_MARKER.length());
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Image data is not base64", e);
            return;
        }
        // A missing or empty data option decodes to no bytes.
        if (bytes.length == 0) {
            call.reject("Image data is empty");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, call.getString("fileName", "invite_" + System.currentTimeMillis()));
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            call.reject("The photo album gave no entry for the image");
            return;
        }
        try (OutputStream output = resolver.openOutputStream(uri)) {
            if (output == null) throw new IOException("No output stream for " + uri);
            output.write(bytes);
        } catch (IOException e) {
            call.reject("Could not write the image to the photo album", e);
            return;
        }
        JSObject result = new JSObject();
        result.put("uri", uri.toString());
        call.resolve(result);
    }
}
