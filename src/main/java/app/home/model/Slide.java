/*
 * Holds the image and link read for one slide or link entry.
 */
package app.home.model;

public class Slide {

    public String image;
    public String link;
}
