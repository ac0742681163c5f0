/*
 * Declares an empty request type with no properties or behavior.
 */
package de.tellavio

class UpdateBadgeCountRequest()
