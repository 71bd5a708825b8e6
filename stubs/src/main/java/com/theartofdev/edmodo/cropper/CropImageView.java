// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView (not served);
// only its Guidelines setting is used. The stand-in crops without showing a crop view.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
