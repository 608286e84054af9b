/*
 * Adds a gallery title and subtitle to a ForecastImage; as plain fields of a Serializable class
 * they are serialized along with the inherited image data.
 */
package com.evlalor.myauroraforecast.models;

public class GalleryImage extends ForecastImage{

    private String galleryTitle, gallerySubtitle;

    public String getGallerySubtitle() {
        return gallerySubtitle;
    }

    public String getGalleryTitle() {
        return galleryTitle;
    }

    public void setGallerySubtitle(String gallerySubtitle) {
        this.gallerySubtitle = gallerySubtitle;
    }

    public void setGalleryTitle(String galleryTitle) {
        this.galleryTitle = galleryTitle;
    }

}
