package com.sylerio.caminossobrarbe.api.model.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.rennera.ada.annotations.TableField;

import java.io.ByteArrayOutputStream;

/**
 * A picture: its remote url, its local file path, its size and, once preloaded, its image kept in
 * the table as PNG bytes. EventPhoto extends it.
 */
public class Picture extends EntityBase {

    public static final String FIELD_URL = "url";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_BITMAP = "bitmap";

    @TableField(datatype = 7, name = FIELD_URL)
    public String url;

    @TableField(datatype = 7, name = FIELD_PATH)
    public String path;

    @TableField(datatype = 2, name = FIELD_WIDTH)
    public Integer width;

    @TableField(datatype = 2, name = FIELD_HEIGHT)
    public Integer height;

    @JsonIgnore
    @TableField(datatype = 8, name = FIELD_BITMAP)
    public byte[] bitmap;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * Null while the picture has not been preloaded.
     */
    @JsonIgnore
    public Bitmap getBitmap() {
        return bitmap != null ? BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length) : null;
    }

    /**
     * The image is copied, so the caller may recycle the bitmap afterwards.
     */
    @JsonIgnore
    public void setBitmap(Bitmap image) {
        if (image == null) {
            bitmap = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap = out.toByteArray();
    }
}
