/**
 * All the app's tests share one Robolectric configuration, so they run in one sandbox and the
 * stand-in server AppTestSupport starts serves them all: native graphics (pictures are drawn,
 * encoded and decoded as on a device) and, by this package's robolectric.properties, a gallery
 * that gives back the pictures it holds (GalleryPictures).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.renvovan.rainbowchat;

import org.robolectric.annotation.GraphicsMode;
