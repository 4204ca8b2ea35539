/*
 * Stand-in for libstlport_shared, the C++ runtime that Mars xlog's native half needs. XLogTree
 * loads it; nothing here uses C++, so this library holds nothing.
 */
