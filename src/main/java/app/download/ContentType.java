/*
 * A plain enum of six constants with no members of its own.
 */
package app.download;

public enum ContentType {
    downloads, images, video, audio, files, external
}
