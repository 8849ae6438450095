package com.calralia.build

/**
 * What a subproject of an Eclipse PDE workspace is, as ProjectTypeScannerPlugin finds it.
 */
enum class ProjectType {
    BUNDLE, TARGET_PLATFORM, CLT, UNKNOWN
}
