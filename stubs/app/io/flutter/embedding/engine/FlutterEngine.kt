// Stand-in for Flutter's embedding, the host that loads this code (not served): the engine that an
// activity runs, with its Dart executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Made without a Context here, though the real engine's constructors all take one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
