package com.melsalin.zala;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melsalin.zala.helpers.UriDeserializer;
import com.melsalin.zala.helpers.UriSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Picked attachments keep their Uri through Gson as AttachmentsHelper registers the adapters. */
@RunWith(RobolectricTestRunner.class)
public class UriJsonTest {
    static class Picked {
        Uri uri;
    }

    @Test
    public void uriSurvivesJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Uri.class, new UriSerializer())
                .registerTypeAdapter(Uri.class, new UriDeserializer())
                .create();
        Picked picked = new Picked();
        picked.uri = Uri.parse("content://com.melsalin.zala.libs.FilePicker.provider/files/a%20b.jpg");
        String json = gson.toJson(picked);
        assertEquals("{\"uri\":\"content://com.melsalin.zala.libs.FilePicker.provider/files/a%20b.jpg\"}", json);
        assertEquals(picked.uri, gson.fromJson(json, Picked.class).uri);
    }
}
