// Stand-in for Apache Tika's Metadata (tika-core also holds ExternalParser, so it stays off the class path): the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package org.apache.tika.metadata;

/**
 * An empty class in this stub, unlike Tika's Metadata, which stores multi-valued string properties
 * by name.
 */
public class Metadata {}
