/*
 * A single tile: its position number in the grid and its bitmap.
 */
package com.telnonor.client.bitmap;

import android.graphics.Bitmap;

public class ImagePiece {
    public int index = 0;
    public Bitmap bitmap = null;
}
