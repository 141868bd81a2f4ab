/*
 * Declares an empty abstract base class with no members or behavior.
 */
package app.download;

public abstract class AbstractRecord {}
