// Stand-in for com.google.android.gms.internal.ads.Iy, a renamed outside class: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package com.google.android.gms.internal.ads;

public class Iy {
    public Object b;
}
