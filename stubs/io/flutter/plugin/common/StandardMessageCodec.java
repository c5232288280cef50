// Stand-in for Flutter's StandardMessageCodec: the messenger passes values as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
