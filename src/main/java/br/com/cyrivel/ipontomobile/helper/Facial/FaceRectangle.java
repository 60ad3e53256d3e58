/*
 * Mutable face box, corner x1,y1 and opposite corner x2,y2.
 */
package br.com.cyrivel.ipontomobile.helper.Facial;

public class FaceRectangle {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
}
