/*
 * Declares a final class with no fields, constructors or methods.
 */
package app.download;

public final class EmptyHolder {}
