package com.evlalor.myauroraforecast.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The bitmap is transient. It is written by hand as PNG bytes after the default fields.
 */
public class ForecastImage implements Serializable {

    private String imageURL;
    private transient Bitmap data;
    private int imageID;



    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        //always perform the default de-serialization first
        aInputStream.defaultReadObject();

        //now we can read the bitmap first
        byte[] data = (byte[]) aInputStream.readObject();
        // A null or empty byte array leaves data null.
        if (data != null && data.length > 0) {
            this.data = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

    }

    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        //perform the default serialization for all non-transient, non-static fields
        aOutputStream.defaultWriteObject();
        // readObject always reads one object: null stands for no bitmap or a failed compression.
        byte[] bytes = null;
        if (data != null) {

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            boolean success = data.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            if (success) {
                bytes = byteStream.toByteArray();
            }

        }
        aOutputStream.writeObject(bytes);
    }




    public Bitmap getData() {
        return data;
    }

    public int getImageID() {
        return imageID;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setData(Bitmap data) {
        this.data = data;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

}
