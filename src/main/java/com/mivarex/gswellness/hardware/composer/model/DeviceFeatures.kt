/*
 * Wraps a nullable list of integer feature codes for a device.
 */
package com.mivarex.gswellness.hardware.composer.model

class DeviceFeatures(val features: List<Int>?)
