// Stand-in for Square's event bus: only its default instance is used.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
