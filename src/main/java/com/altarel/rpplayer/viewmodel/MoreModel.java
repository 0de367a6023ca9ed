/*
 * Holds one image resource id and one text resource id, set either through the setters or in one
 * call by the static create factory.
 */
package com.altarel.rpplayer.viewmodel;

/**
 * Pairs an image resource id with a text resource id.
 */
public class MoreModel {

    private int resImage;
    private int resText;

    public int getResImage() {
        return resImage;
    }

    public void setResImage(int resImage) {
        this.resImage = resImage;
    }

    public int getResText() {
        return resText;
    }

    public void setResText(int resText) {
        this.resText = resText;
    }

    /**
     * Fills a new instance through both setters, without checking either id.
     */
    public static MoreModel create(int resImage, int resText) {
        MoreModel moreModel = new MoreModel();
        moreModel.setResImage(resImage);
        moreModel.setResText(resText);
        return moreModel;
    }
}
