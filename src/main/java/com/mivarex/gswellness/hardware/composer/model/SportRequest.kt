/*
 * Carries a sport id and sport type as two read-only values.
 */
package com.mivarex.gswellness.hardware.composer.model

class SportRequest(val sportId: Long, val sportType: Int) {

}
