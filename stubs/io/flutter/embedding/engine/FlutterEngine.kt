// Stand-in for Flutter's engine: no Dart VM or renderer, only the executor whose messenger the
// channels use.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
