// Stand-in for Apache Tika's ExternalParser: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package org.apache.tika.parser.external;

import java.io.InputStream;

import org.apache.tika.metadata.Metadata;

public class ExternalParser {
    public static void c(ExternalParser parser, InputStream stream, Metadata metadata) {}
}
