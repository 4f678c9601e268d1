/*
 * Wraps one Person in a single immutable value under the field user.
 */
package com.obdevex.ringsdk.bean

data class UpdateUser(val user: Person)
