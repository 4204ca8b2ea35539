/*
 * Stand-in for libmarsxlog, Tencent Mars xlog's native half (no registry serves it). XLogTree
 * loads it; the logging itself is done by the Java stand-in in stubs/java/com/tencent/mars/xlog,
 * so this library holds nothing.
 */
