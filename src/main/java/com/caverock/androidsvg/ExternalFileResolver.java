package com.caverock.androidsvg;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * This class allows the user of the library to customise how they load
 * external resources such as images, style sheets, and fonts.
 * The default implementation loads nothing.
 */
public class ExternalFileResolver
   {

   /**
    * Loads the image referenced by the given file name.
    * 
    * @param filename A reference to the Bitmap to load.
    * @return A Bitmap object, or null if no image is available.
    */
   public Bitmap  loadImage(String filename)
   {
      // The default loads nothing. Override to return a Bitmap for the reference.
      return null;
   }


   /**
    * Tells whether a given file name can be resolved or not.
    * 
    * @param filename a reference to a resource
    * @return true if the resource can be retrieved, false if it should be ignored.
    */
   public boolean  isResolvable(String filename)
   {
      // The default treats every reference as unresolvable. Override to accept references.
      return false;
   }


   /**
    * Loads the style sheet referenced by the given file name.
    * 
    * @param filename A reference to a CSS file to load.
    * @return The CSS source code, or null if it is not available.
    */
   public String  loadStyleSheet(String filename)
   {
      // The default returns null, so no external style sheet is applied.
      return null;
   }


   /**
    * Loads a font for the given font-family, font-weight and font-style.
    * 
    * @param fontFamily The font-family value.
    * @param fontWeight The font-weight value.
    * @param fontStyle The font-style value.
    * @return A Typeface, or null if no font is provided.
    */
   public Typeface  loadFont(String fontFamily, int fontWeight, String fontStyle)
   {
      // The default returns null, so no custom Typeface is supplied.
      return null;
   }

   }
