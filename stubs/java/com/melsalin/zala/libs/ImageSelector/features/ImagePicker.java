/*
 * Small working replacement for the image selector library: getImages reads the images out of a
 * picker's result intent, one Image per file path in its data or clip data (file Uris and bare
 * paths; see PickerResultFragment.readPaths).
 */
package com.melsalin.zala.libs.ImageSelector.features;

import android.content.Intent;

import com.melsalin.zala.libs.FilePicker.PickerResultFragment;
import com.melsalin.zala.libs.ImageSelector.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private ImagePicker() {
    }

    public static List<Image> getImages(Intent intent) {
        ArrayList<Image> images = new ArrayList<>();
        for (String path : PickerResultFragment.readPaths(null, intent)) {
            images.add(new Image(new File(path).getName(), path));
        }
        return images;
    }
}
