/*
 * The three routes a wave of compute jobs can take; results report route.name.lowercase().
 */
package com.taldefen.launcher

enum class Route {
    LOCAL,
    COLLECTIVE,
    COMBINED,
}
