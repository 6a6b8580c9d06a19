// Stand-in for ARCore's Pose, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

/** A rigid transform: [translation] is (x, y, z) in metres, [rotation] is the quaternion (x, y, z, w). */
class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)

    fun tx() = t[0]
    fun ty() = t[1]
    fun tz() = t[2]
    fun qx() = q[0]
    fun qy() = q[1]
    fun qz() = q[2]
    fun qw() = q[3]
}
