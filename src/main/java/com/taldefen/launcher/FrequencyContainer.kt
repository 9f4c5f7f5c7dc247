/*
 * Models a frequency as a fundamental times two to the octave power, so 440 Hz at octave 2 is 1760
 * Hz. child keeps the fundamental and adds one octave, so harmonicRatio of a child to its parent
 * is 2.0.
 */
package com.taldefen.launcher

import kotlin.math.pow

/// Frequency container: a fundamental frequency raised by octaves, with an
/// optional parent link.
data class FrequencyContainer(
    val id: Long,
    val fundamentalHz: Double,
    val octave: Int = 0,
    val parentId: Long? = null,
) {
    val frequencyHz: Double
        get() = fundamentalHz * 2.0.pow(octave.toDouble())

    /** Child container at octave + 1, parented to this one. */
    fun child(id: Long): FrequencyContainer = FrequencyContainer(
        id = id,
        fundamentalHz = fundamentalHz,
        octave = octave + 1,
        parentId = this.id,
    )

    /** Harmonic relationship via frequency ratio. */
    fun harmonicRatio(other: FrequencyContainer): Double = frequencyHz / other.frequencyHz
}
