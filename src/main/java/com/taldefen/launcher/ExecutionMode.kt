/*
 * Four named execution modes, with no data or behaviour attached.
 */
package com.taldefen.launcher

enum class ExecutionMode {
    CONVENTIONAL_LOCAL,
    PACKED_LOCAL,
    ADAPTIVE_LOCAL,
    AUTO_COLLECTIVE,
}
