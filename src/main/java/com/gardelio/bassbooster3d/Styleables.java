package com.gardelio.bassbooster3d;

/**
 * Attribute arrays that the views read with obtainStyledAttributes.
 */
final class Styleables {
    static final class Views {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
