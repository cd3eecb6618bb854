/*
 * Says whether text may wrap onto further lines or must stay unwrapped.
 */
package com.belrivio.core.shared.layout.font

enum class WrapMode
{
	WRAP,
	NO_WRAP
}
