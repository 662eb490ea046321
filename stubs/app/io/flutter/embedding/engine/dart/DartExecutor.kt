// Stand-in for Flutter's embedding, the host that loads this code (not served): the Dart side of an
// engine, reached through its messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
