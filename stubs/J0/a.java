// Stand-in for J0.a, a renamed work-runtime class: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package J0;

public class a {}
