// Stand-in for PictureSelector's LocalMedia: a picked image's local copy.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String compressPath;

    public LocalMedia(String compressPath) {
        this.compressPath = compressPath;
    }

    /**
     * Here this gives the uncompressed copy, not a compressed file as in PictureSelector.
     */
    public String getCompressPath() {
        return compressPath;
    }
}
